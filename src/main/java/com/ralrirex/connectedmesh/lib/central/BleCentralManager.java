/*
 * Drives a single Bluetooth LE central link: scanning for advertisers, connecting to one device,
 * and queuing characteristic writes. One process-wide instance holds the adapter, the current GATT
 * handle, the requested MTU and the write, notify and read UUID lists, and GattEventCallback reads
 * and updates these fields as connection events arrive. Callers run init, optionally scanDevices,
 * then connect, after which the callback negotiates MTU, discovers services, enables notifications
 * and reports READY. Writes go through a FIFO list plus a one-permit semaphore, so only one write
 * is in flight until onCharacteristicWrite frees the permit.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.util.BluetoothGattCallbackBase;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class BleCentralManager
{
    private final static String     TAG                         = "PlBleService";                       //tag for debug

    private BluetoothManager        bluetoothManager            = null;
    private BluetoothAdapter        bluetoothAdapter            = null;
    /**
     * Static so the scanner fetched once in scanDevices is reused by later scan calls.
     */
    private static BluetoothLeScanner leScanner                    = null;
    BluetoothGatt                   gatt                        = null;
    BluetoothDevice                 device                      =   null;

    /**
     * Created when the class loads, so the delayed reconnect, MTU retry and disconnect tasks run
     * on the Looper of that thread.
     */
    static Handler                  mHandler = new Handler();

    CentralEventListener        listener = null;
    ScanResultListener          scanListener = null;

    /**
     * Eagerly created singleton; getInstance always returns this object, so all state fields below
     * are shared by every caller.
     */
    private static BleCentralManager        instance    = new BleCentralManager();

    ArrayList<UUID>             writeUuids          = new ArrayList<UUID>();
    ArrayList<UUID>             readUuids           = new ArrayList<UUID>();
    ArrayList<UUID>             notifyUuids         = new ArrayList<UUID>();
    /**
     * Sum of the three UUID list sizes for the current connection; onServicesDiscovered compares
     * its match count against it.
     */
    int                         expectedCharCount   = 0;
    /**
     * Position in foundCharacteristics of the notification currently being enabled; advanced by
     * onDescriptorWrite.
     */
    int                         charIndex           = 0;
    /**
     * Holds only characteristics matching notifyUuids, in discovery order, so their notifications
     * can be enabled one at a time.
     */
    ArrayList<BluetoothGattCharacteristic>   foundCharacteristics    = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Stores the value passed to requestMtu, which is payload size plus 3; 23 matches a 20-byte
     * payload.
     */
    int                         mtu                 = 23;   //DEFAULT
    private static final int    MAX_CONNECT_RETRY   = 8;    //Max 4 sec
    int                         connectionState     = Util.PL_BLE_STATUS_DISCONNECTED;
    int                         connectIntent       = 1;    //1 => no/stop connection, 0 => connect/reconnect
    /**
     * Counts down once per automatic reconnect; reset by connect and zeroed once the link reaches
     * READY, so a later drop is reported instead of retried.
     */
    int                         retryCount          = MAX_CONNECT_RETRY;
    private static Context      context             = null;

    private boolean             scanning            = false;

    public static BleCentralManager getInstance(){
        return instance;
    }

    /**
     * Caches the system BluetoothManager and adapter for later calls. The context is stored first,
     * so it is set even when an early return follows because no adapter exists or Bluetooth is
     * off; each lookup is skipped if its field is already filled.
     */
    public final void init(final Context ctx){

        context = ctx;
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if(defaultAdapter == null || !defaultAdapter.isEnabled()){
            PlLog.e(TAG, "init fail");
            return;
        }

        if(bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null){
                PlLog.e(TAG, "Bluetooth Manager is null");
                return;
            }
        }

        if(bluetoothAdapter == null){
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                PlLog.e(TAG, "Bluetooth Adapter is null");
                return;
            }
        }
    }

    private void disconnectQuietly()
    {
        disconnect();
    }

    public final void setListener(CentralEventListener l)
    {
        listener = l;
    }

    public final void setScanListener(ScanResultListener sl)
    {
        scanListener = sl;
    }

    /**
     * Starts or stops a low-latency scan, reporting results through scanListener. Falls back to
     * the default adapter when init did not set one, and returns PL_BT_ERR if no adapter or LE
     * scanner is available, otherwise PL_OK.
     */
    public final int scanDevices(boolean enable)
    {
        PlLog.d(TAG,"scanDevices " + enable);
        if(bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null)
                return Util.PL_BT_ERR;
        }

        if(leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null)
                return Util.PL_BT_ERR;
        }

        if(enable == false)
        {
            scanning = enable;
            leScanner.stopScan(leScanCallback);
            return Util.PL_OK;
        }

        //If already scanning, do stop -> start procedure
        if(scanning){
            leScanner.stopScan(leScanCallback);
            Util.sleep(50);
        }

        ScanSettings settings =
                new ScanSettings.Builder()
                        .setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY )
                        .build();

        // The null filter list means every advertiser in range is reported, not only those with a
        // given service or name.
        leScanner.startScan(null, settings, leScanCallback);
        scanning = enable;

        return Util.PL_OK;
    }

    private final ScanCallback leScanCallback =
        new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results are dropped when no scan listener is set; the listener gets the device
                // and the raw advertising bytes.
                if(null != scanListener) {
                    BluetoothDevice scannedDevice = result.getDevice();
                    byte[] scanRecord = result.getScanRecord().getBytes();
                    scanListener.onScanResult(scannedDevice, scanRecord);
                }
            }
        };

    //Service API for bluetooth device connection management


    private BluetoothDevice getDeviceByAddress(String addr)
    {
        return bluetoothAdapter.getRemoteDevice(addr);
    }

    /**
     * Acts only while connectIntent is 0, i.e. after connect and before any disconnect. Decrements
     * retryCount at once and repeats connectInternal with the same arguments 500 ms later on
     * mHandler; callers pass mtu - 3 so connectInternal's +3 restores the stored value, e.g. 23 to
     * 20 back to 23.
     */
    void reconnect(final int mtu,
                   final ArrayList<UUID> write,
                   final ArrayList<UUID> notify,
                   final ArrayList<UUID> read)
    {

        if(connectIntent != 0){
            PlLog.w(TAG, "reconnect ret app status");
            return;
        }

        PlLog.d(TAG, "reconnect " + device.getAddress());
        retryCount--;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlLog.d(TAG, "call connect_internal " + retryCount);
                connectInternal(device, mtu, write, notify, read);
            }
        }, 500);
    }

    /**
     * Starts a GATT connection whose result arrives later in GattEventCallback, so PL_OK only
     * means connectGatt returned a handle. The stored MTU adds the 3-byte ATT header, e.g. payload
     * 20 stores 23.
     */
    public final int connectInternal(final BluetoothDevice device,
                                     final int mtu,
                                     final ArrayList<UUID> write,
                                     final ArrayList<UUID> notify,
                                     final ArrayList<UUID> read)
    {
        PlLog.d(TAG, "connect_internal " + device.getAddress());

        // A still-open handle is torn down first; disconnect nulls gatt, so the same call repeated
        // 500 ms later gets past this check. Returns PL_OK without connecting now.
        if (gatt != null) {
            PlLog.d(TAG, "gatt busy");
            disconnect();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlLog.w(TAG, "busy connect_internal " + retryCount);
                    connectInternal(device, mtu, write, notify, read);
                }
            }, 500);
            return Util.PL_OK;
        }

        // Copies are taken before the fields are cleared because reconnect passes the manager's
        // own lists; clearing writeUuids and then adding from that same list would leave it empty.
        ArrayList<UUID> tmp_char_write = new ArrayList<UUID>();
        ArrayList<UUID> tmp_char_read = new ArrayList<UUID>();
        ArrayList<UUID> tmp_char_notify = new ArrayList<UUID>();

        if(write != null)
            tmp_char_write.addAll(write);

        if(notify != null)
            tmp_char_notify.addAll(notify);

        if(read != null)
            tmp_char_read.addAll(read);

        //Reserve MTU -  ATT HEADER (OP 1 + HANDLE 2)
        this.mtu = mtu + 3;
        writeUuids.clear();
        writeUuids.addAll(tmp_char_write);
        notifyUuids.clear();
        notifyUuids.addAll(tmp_char_notify);
        readUuids.clear();
        readUuids.addAll(tmp_char_read);

        // For example 1 write and 2 notify UUIDs give 3, so discovery must match at least 3
        // characteristics.
        expectedCharCount   = writeUuids.size() + notifyUuids.size() + readUuids.size();
        charIndex           = 0;

        this.device = device;

        // From Android M (API 23) the LE transport is requested explicitly; older releases use the
        // overload without it. autoConnect false asks for a direct connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = this.device.connectGatt(context, false, gattCallback,
                                        BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = this.device.connectGatt(context, false, gattCallback);
        }

        if(gatt == null)
        {
            PlLog.e(TAG, "connect_internal mGatt null");
            return Util.PL_BT_ERR;
        }

        return  Util.PL_OK;
    }



    /**
     * Entry point for a new connection: re-arms automatic reconnection and the full retry budget,
     * then delegates to connectInternal. The read list is passed on as null, so readUuids ends up
     * empty and expectedCharCount counts only write and notify UUIDs.
     */
    public final int connect(final BluetoothDevice device,
                             final int mtu,
                             final ArrayList<UUID> write,
                             final ArrayList<UUID> notify,
                             final ArrayList<UUID> read)
    {
        PlLog.d(TAG, "connect " + device.getAddress());
        connectIntent = 0;    //Allow to occur automatic connection for the failed connection

        retryCount = MAX_CONNECT_RETRY;

        return connectInternal(device, mtu, write, notify, null);
    }

    /**
     * Marks the connection as stopped so callbacks do not reconnect. Drops any queued writes and
     * leaves the write lock with its one permit, so a runner blocked on it can proceed. The GATT is
     * closed later in the disconnected callback.
     */
    public final int disconnect()
    {
        PlLog.d(TAG, "disconnect" + (gatt == null ? "ignore" : ""));

        connectIntent = 1; //STOP CONNECTION

        if(gatt != null)
        {
            gatt.disconnect();
            gatt = null;
        }

        commandQueue.clear();
        // Draining before the release sets the count to exactly one even if a write completion
        // also released it, e.g. 2 drained to 0, then released to 1.
        commandLock.drainPermits();
        commandLock.release();

        return Util.PL_OK;
    }


    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor. PL_OK only means the descriptor write was started; its outcome
     * arrives in onDescriptorWrite, which moves on to the next characteristic. A refused setting,
     * a missing descriptor or a refused write returns PL_BT_ERR.
     */
    int enableNotification(final BluetoothGattCharacteristic chara)
    {
        boolean res = gatt.setCharacteristicNotification(chara, true);
        PlLog.d(TAG, "enableNotification result " + res);

        if(res)
        {
            BluetoothGattDescriptor desc
                    = chara.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
            if(desc != null) {
                if (desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    if(gatt != null && gatt.writeDescriptor(desc))
                        return Util.PL_OK;
                    else
                        return Util.PL_BT_ERR;
                }
            }
        }
        return Util.PL_BT_ERR;
    }

    /**
     * Remaining extra requestMtu attempts; set to 3 on connect and zeroed when an MTU answer
     * arrives or the link drops.
     */
    int mtuRetries = 0;

    final void cancelMtuRetry() {
        mtuRetries = 0;
        mHandler.removeCallbacks(mtuRetryTask);
    }

    /**
     * Each run sends requestMtu again and reschedules itself 500 ms later while retries remain.
     * Started 1500 ms after connect with 3 retries, it fires at 1.5, 2.0 and 2.5 s, and the run at
     * 3.0 s finds 0 and stops.
     */
    Runnable mtuRetryTask = new Runnable() {
        @Override
        public void run() {
            if(mtuRetries > 0) {
                PlLog.d(TAG, "###retry requestMtu " + mtuRetries);
                mtuRetries--;
                if(null != gatt)
                    gatt.requestMtu(mtu);
                mHandler.postDelayed(mtuRetryTask, 500);
            }
        }
    };

    private final BluetoothGattCallback gattCallback =
            new GattEventCallback(this);



    /**
     * Resolves the characteristic under the given service on the current handle and starts a read,
     * whose value arrives in onCharacteristicRead. Returns PL_BT_ERR if not connected or either
     * UUID is absent.
     */
    private int readCharacteristic(UUID serv, UUID chara)
    {
        PlLog.d(TAG, "readChar " + chara.toString());

        if (gatt == null) {
            PlLog.e(TAG, "readChar lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService service = gatt.getService(serv);
        if (service == null) {
            PlLog.e(TAG, "readChar service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic charact = service.getCharacteristic(chara);
        if (charact == null) {
            PlLog.e(TAG, "readChar char not found!");
            return Util.PL_BT_ERR;
        }

        gatt.readCharacteristic(charact);

        return Util.PL_OK;
    }

    /**
     * Checks that the connection, service and characteristic exist before queuing, so a missing
     * target fails here with PL_BT_ERR instead of later inside the write task.
     */
    public final int sendPacket(byte[] pl, int delay, boolean no_response, UUID serv, UUID chara)
    {
        PlLog.w(TAG, "send packet:" + Util.byte2HexStr_haspace(pl));

        if (gatt == null || pl == null) {
            PlLog.e(TAG, "sendPacket lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService service = gatt.getService(serv);
        if (service == null) {
            PlLog.e(TAG, "sendPacket service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic charact = service.getCharacteristic(chara);
        if (charact == null) {
            PlLog.e(TAG, "sendPacket char not found!");
            return Util.PL_BT_ERR;
        }

        // always queued with no delay and without response
        enqueuePacket(pl, 0, true, serv, chara);

        return Util.PL_OK;
    }

    private void enqueuePacket(byte[] data, int delay, boolean no_response, UUID serviceUuid, UUID charactUuid){

        // Captures the current device; the write itself runs later on the executor, not in this
        // call.
        enqueueCommand(new GattWriteTask(data,
                device, delay, no_response,
                serviceUuid, charactUuid));
    }

    //serialized gatt-write queue
    LinkedList<BluetoothGattCallbackBase> commandQueue = new LinkedList<BluetoothGattCallbackBase>();

    /**
     * Fair one-permit lock: a CommandRunner holds it for the whole write, and onCommandComplete or
     * disconnect gives it back.
     */
    Semaphore commandLock = new Semaphore(1, true);

    /**
     * A single worker thread, so runners wait for the permit in the order they were queued.
     */
    private Executor executor = Executors
            .newSingleThreadExecutor();

    final class CommandRunner implements Runnable {
        private BluetoothGattCallbackBase command = null;

        public CommandRunner(BluetoothGattCallbackBase command) {
            this.command = command;
        }

        /**
         * Blocks the worker until the previous write has completed, then hands the command the
         * gatt handle current at that moment. Because gatt is read after the wait, a runner freed
         * by disconnect receives null.
         */
        @Override
        public void run() {
            commandLock.acquireUninterruptibly();
            command.onServicesDiscovered(gatt);
        }
    }

    /**
     * Adding to the list and submitting the runner under one lock keeps list order equal to
     * execution order, so onCommandComplete pops the entry of the write that just finished.
     */
    private void enqueueCommand(BluetoothGattCallbackBase command) {
        synchronized (commandQueue) {
            commandQueue.add(command);
            executor.execute(new CommandRunner(command));
        }
    }

    /**
     * Called from onCharacteristicWrite; removes the head entry, tolerating an empty list after
     * disconnect cleared it, then frees the permit for the next runner.
     */
    protected final void onCommandComplete() {
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                commandQueue.pop();
            }
        }
        commandLock.release();
    }


}
