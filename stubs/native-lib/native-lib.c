/*
 * Stand-in for native-lib, the mesh engine's native library, which is not part of this project
 * and cannot be had. It gives MeshCommon's natives only: data passes through as it is (no
 * decryption, no encryption), and there is no session to keep or drop.
 */
#include <jni.h>
#include <string.h>

#define HOME_ID_LEN 4
#define CREATE_DATA_LEN 11
#define MAX_PASSWORD_LEN 64

static jbyte home_id[HOME_ID_LEN];
static jbyte password[MAX_PASSWORD_LEN];
static int home_id_set = 0;

static jbyteArray copy_of(JNIEnv *env, jbyteArray data, jint len)
{
    jbyteArray out;
    jbyte *bytes;

    if (data == NULL || len < 0)
        return NULL;
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    out = (*env)->NewByteArray(env, len);
    if (out == NULL)
        return NULL;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_setHomeidPassword(JNIEnv *env, jobject thiz,
        jbyteArray homeId, jbyteArray passwd)
{
    jsize len = (*env)->GetArrayLength(env, passwd);

    if (len > MAX_PASSWORD_LEN)
        len = MAX_PASSWORD_LEN;
    memset(password, 0, sizeof(password));
    (*env)->GetByteArrayRegion(env, homeId, 0, HOME_ID_LEN, home_id);
    (*env)->GetByteArrayRegion(env, passwd, 0, len, password);
    home_id_set = 1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_processData(JNIEnv *env, jobject thiz,
        jbyteArray src, jbyteArray data, jint len)
{
    return copy_of(env, data, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_sendEncry(JNIEnv *env, jobject thiz,
        jbyteArray src, jbyteArray data, jint len)
{
    return copy_of(env, data, len);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_meshExited(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_deviceDisconnected(JNIEnv *env, jobject thiz,
        jbyteArray src)
{
}

/* The set data for a device being added: the home id, then the password, zero-filled. */
JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_genCreateData(JNIEnv *env, jobject thiz,
        jbyteArray passwd, jint len)
{
    jbyte create_data[CREATE_DATA_LEN];
    jbyteArray out;

    if (!home_id_set)
        return NULL;
    if (len > CREATE_DATA_LEN - HOME_ID_LEN)
        len = CREATE_DATA_LEN - HOME_ID_LEN;
    memset(create_data, 0, sizeof(create_data));
    memcpy(create_data, home_id, HOME_ID_LEN);
    (*env)->GetByteArrayRegion(env, passwd, 0, len, create_data + HOME_ID_LEN);
    out = (*env)->NewByteArray(env, CREATE_DATA_LEN);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, CREATE_DATA_LEN, create_data);
    return out;
}
