/*
 * Connects to a vehicle over Bluetooth LE and exchanges length-prefixed frames with it. connect
 * scans for an advertised name derived from the VIN, opens a GATT connection, discovers the
 * service and subscribes to RX notifications. GATT callbacks arrive asynchronously and pass status
 * codes to the calling thread through one blocking queue per step, which waitOk waits on.
 * Notifications are rebuilt into whole messages by receive and queued for next, while send splits
 * outgoing frames into TX writes. The closed and failure flags are shared by callbacks and
 * callers, and check turns them into exceptions so a disconnect or scan error aborts whatever step
 * is waiting.
 */
package local.teslawake;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Ble implements AutoCloseable {
    /**
     * Service and characteristic UUIDs looked up after discovery: TX is written by send and RX
     * delivers notifications. CCC is the standard Client Characteristic Configuration descriptor,
     * which must be written before notifications flow.
     */
    static final UUID SERVICE = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e");
    static final UUID TX = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e");
    static final UUID RX = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each queue carries status codes from one callback kind to waitOk. On disconnect every one of
     * them receives -1, so a blocked step fails at once instead of waiting out its 12-second
     * timeout.
     */
    final BlockingQueue<Integer> connected = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> discovered = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> descriptor = new LinkedBlockingQueue<>();
    final BlockingQueue<Integer> written = new LinkedBlockingQueue<>();
    /**
     * Bounded at 64 so a flood of frames cannot grow without limit; receive sets failure instead
     * of blocking when it is full.
     */
    final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>(64);
    final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt value, int status, int state) {
            // Once close has run, late callbacks are ignored so they cannot overwrite the failure
            // or post phases.
            if (closed)
                return;
            // A connected state with a non-success status matches neither branch and offers
            // nothing, so the connect step ends by timeout.
            if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                VehicleLink.phase(Ble.this, "已连接", "蓝牙已连接，正在准备服务");
                connected.offer(0);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                // Setting failure makes every later check throw, so send, next and waitOk stop on
                // their next pass.
                ready = false;
                failure = "蓝牙已断开，状态 " + status;
                VehicleLink.disconnect(Ble.this, failure);
                connected.offer(-1);
                discovered.offer(-1);
                descriptor.offer(-1);
                written.offer(-1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt value, int status) {
            discovered.offer(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt value, BluetoothGattDescriptor item, int status) {
            descriptor.offer(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt value, BluetoothGattCharacteristic item, int status) {
            written.offer(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt value, BluetoothGattCharacteristic item) {
            // Older callback form: the payload is read from the characteristic.
            receive(item.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt value, BluetoothGattCharacteristic item, byte[] data) {
            // Newer callback form: the payload is passed as an argument.
            receive(data);
        }
    };

    final Context context;
    volatile Vehicle.Log log;
    volatile BluetoothGatt gatt;
    /**
     * Set by connect once the service is found and used by send; it is null until connect has
     * reached that point.
     */
    BluetoothGattCharacteristic tx;
    volatile boolean ready;

    volatile boolean closed;
    volatile String failure;
    /**
     * Holds the bytes of a frame that is still incomplete. Together with lastRx (elapsed-realtime
     * of the last notification), it is only touched under this object's monitor.
     */
    byte[] input = new byte[0];
    long lastRx;

    Ble(Context value, Vehicle.Log output) {
        context = value;
        log = output;
    }

    /**
     * Cancellation takes precedence over a recorded failure.
     */
    void check() throws IOException {
        if (closed)
            throw new IOException("已取消");
        if (failure != null)
            throw new IOException(failure);
    }

    /**
     * Checks before and after the wait because a disconnect can arrive while polling. A 12-second
     * timeout gives null and a disconnect gives -1, and both are reported with the step name and
     * the status.
     */
    void waitOk(BlockingQueue<Integer> queue, String step) throws Exception {
        check();
        Integer status = queue.poll(12, TimeUnit.SECONDS);
        check();
        if (status == null || status != BluetoothGatt.GATT_SUCCESS)
            throw new IOException(step + "失败/超时：" + status);
    }

    /**
     * Reassembles notification packets into frames made of a two-byte length followed by that many
     * bytes. A single packet may hold part of a frame or several frames.
     */
    synchronized void receive(byte[] packet) {
        if (closed || packet == null)
            return;
        long now = SystemClock.elapsedRealtime();
        // A gap of over 1.5 s drops any leftover partial frame, so a fragment of an abandoned
        // frame cannot prefix the next one.
        if (now - lastRx > 1500)
            input = new byte[0];
        lastRx = now;
        input = Proto.join(input, packet);
        while (input.length >= 2) {
            // Big-endian length: header bytes 0x00 0x05 need 7 bytes in input before a 5-byte
            // message is cut out.
            int size = ((input[0] & 255) << 8) | (input[1] & 255);
            // A zero or over-1024 length cannot be resynchronised, so the buffer is dropped and
            // failure stops the session.
            if (size > 1024 || size == 0) {
                failure = "车辆帧长度异常";
                input = new byte[0];
                return;
            }
            // An incomplete frame stays in input until more packets arrive.
            if (input.length < size + 2)
                return;
            byte[] message = Arrays.copyOfRange(input, 2, size + 2);
            input = Arrays.copyOfRange(input, size + 2, input.length);
            // offer never blocks the callback thread. On a full queue, the undelivered remainder
            // stays in input and failure ends the session.
            if (!messages.offer(message)) {
                failure = "接收队列已满";
                return;
            }
        }
    }

    void connect(String vin) throws Exception {
        check();
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();
        VehicleLink.begin(this, vin);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null || !adapter.isEnabled())
            throw new IOException("请先打开手机蓝牙");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            throw new IOException("蓝牙扫描不可用");

        // Expected name is S, then the first 8 bytes of the VIN's SHA-1 as 16 lowercase hex
        // digits, then C. The scan regex below matches that shape for any vehicle.
        String local = "S" + Crypto.hex(Arrays.copyOf(Crypto.hash("SHA-1", Crypto.utf(vin)), 8)) + "C";
        log.line("扫描诊断 " + Updater.version(context) + " · " + Build.MANUFACTURER + " "
                + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " / API "
                + Build.VERSION.SDK_INT);
        log.line("目标广播名称：" + local + "；请保持系统定位开启和应用前台亮屏。");

        // Capacity 1 keeps the first matching device; later offers fail and log nothing.
        BlockingQueue<BluetoothDevice> matched = new LinkedBlockingQueue<>(1);
        // One-element arrays let the scan callback bump counters. These counters and sets are read
        // for the statistics line only after stopScan.
        final int[] advertisements = {0};
        final int[] unnamed = {0};
        final Set<String> addresses = new HashSet<>();
        final Set<String> candidates = new HashSet<>();
        ScanCallback scan = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are replayed one by one through the single-result path.
                for (ScanResult result : results)
                    onScanResult(0, result);
            }

            @Override
            public void onScanResult(int type, ScanResult result) {
                advertisements[0]++;
                addresses.add(result.getDevice().getAddress());
                ScanRecord record = result.getScanRecord();
                String advertised = record == null ? null : record.getDeviceName();
                String cached = null;
                // Reading the cached name can throw SecurityException when permission is missing;
                // matching then relies on the advertised name alone.
                try {
                    cached = result.getDevice().getName();
                } catch (SecurityException ignored) {
                }
                if (advertised == null)
                    unnamed[0]++;
                boolean tesla = record != null && record.getServiceUuids() != null
                        && record.getServiceUuids().contains(new ParcelUuid(SERVICE));
                boolean pattern = advertised != null && advertised.matches("(?i)S[0-9a-f]{16}C")
                        || cached != null && cached.matches("(?i)S[0-9a-f]{16}C");
                // Logs at most 30 distinct address and name combinations of devices that advertise
                // the service or carry a name of the expected shape.
                if ((tesla || pattern) && candidates.size() < 30
                        && candidates.add(result.getDevice().getAddress() + advertised + cached))
                    log.line("Tesla 候选：广播=" + advertised + "，缓存=" + cached + "，Tesla服务=" + tesla
                            + "，RSSI=" + result.getRssi());
                // Either the advertised or the cached name may match, compared case-insensitively.
                if (local.equalsIgnoreCase(advertised) || local.equalsIgnoreCase(cached))
                    if (matched.offer(result.getDevice()))
                        log.line("已匹配目标车辆，RSSI=" + result.getRssi());
            }

            @Override
            public void onScanFailed(int error) {
                // Recording the failure makes the next check in the polling loop throw.
                failure = "扫描失败：" + error;
            }
        };
        BluetoothDevice device = null;
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
            // No filters are passed, so every advertisement reaches the callback, which does its
            // own matching.
            scanner.startScan(null, settings, scan);
            long deadline = SystemClock.elapsedRealtime() + 25_000;
            // Polls in 500 ms slices so check can abort the scan, and gives up after 25 s.
            while (SystemClock.elapsedRealtime() < deadline && device == null) {
                check();
                device = matched.poll(500, TimeUnit.MILLISECONDS);
            }
        } finally {
            // In finally so scanning stops even when check throws or the wait is interrupted.
            scanner.stopScan(scan);
        }
        log.line("扫描统计：广播=" + advertisements[0] + "，设备=" + addresses.size()
                + "，无广播名称=" + unnamed[0] + "，候选记录=" + candidates.size());
        check();
        if (device == null)
            throw new IOException("未匹配目标车辆；请复制本次目标名称、候选和统计日志");
        VehicleLink.phase(this, "连接中", "已发现车辆，正在连接蓝牙");
        // Shares the monitor with close: either close ran first and check throws, or gatt is
        // assigned before close reads it, so close will release it.
        synchronized (this) {
            check();
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        }
        waitOk(connected, "连接");

        // Each GATT request is awaited before the next is issued: discovery, then the notification
        // subscription.
        if (!gatt.discoverServices())
            throw new IOException("无法发现服务");
        waitOk(discovered, "发现服务");
        BluetoothGattService service = gatt.getService(SERVICE);
        if (service == null)
            throw new IOException("未发现 Tesla BLE 服务");
        tx = service.getCharacteristic(TX);
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
        if (tx == null || rx == null)
            throw new IOException("缺少蓝牙特征");
        // Enabling notification locally only routes callbacks; the CCC descriptor write asks the
        // remote side to send them.
        if (!gatt.setCharacteristicNotification(rx, true))
            throw new IOException("无法启用通知");
        BluetoothGattDescriptor ccc = rx.getDescriptor(CCC);
        if (ccc == null)
            throw new IOException("缺少通知描述符");
        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(ccc))
            throw new IOException("无法订阅通知");
        waitOk(descriptor, "通知订阅");
        // ready gates the phase update in authenticating.
        ready = true;
        VehicleLink.phase(this, "已连接", "蓝牙服务就绪，等待钥匙认证");
    }

    // Prefixes the message with its two-byte length and writes it in 20-byte chunks.
    void send(byte[] message) throws Exception {
        // Same 1024-byte cap that receive enforces on incoming frames.
        if (message.length > 1024)
            throw new IOException("报文过大");
        // A 300-byte message becomes a 302-byte frame with header 0x01 0x2C, sent as 15 writes of
        // 20 bytes and a final write of 2.
        byte[] framed = Proto.join(new byte[]{(byte) (message.length >> 8), (byte) message.length}, message);
        for (int offset = 0; offset < framed.length; offset += 20) {
            check();
            // Stale statuses are discarded so waitOk reads the result of this write. Default write
            // type asks for a response, and onCharacteristicWrite reports it.
            written.clear();
            tx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            tx.setValue(Arrays.copyOfRange(framed, offset, Math.min(framed.length, offset + 20)));
            if (!gatt.writeCharacteristic(tx))
                throw new IOException("GATT 写入未启动");
            waitOk(written, "GATT 写入");
        }
    }

    /**
     * deadline is an absolute elapsedRealtime value. The queue is polled in slices of at most 500
     * ms and at least 1 ms, so check runs regularly while waiting.
     */
    byte[] next(long deadline) throws Exception {
        while (SystemClock.elapsedRealtime() < deadline) {
            check();
            byte[] value = messages.poll(Math.min(500, Math.max(1, deadline - SystemClock.elapsedRealtime())),
                    TimeUnit.MILLISECONDS);
            if (value != null)
                return value;
        }
        throw new IOException("等待车辆响应超时；结果未确认，可重新尝试");
    }

    /**
     * Synchronized so it cannot interleave with receive rebuilding input.
     */
    synchronized void clearMessages() {
        messages.clear();
        input = new byte[0];
    }

    void authenticating() {
        if (ready && !closed && failure == null)
            VehicleLink.phase(this, "已连接", "蓝牙已连接，正在验证钥匙");
    }

    void authenticated() {
        if (!closed && failure == null)
            VehicleLink.authenticated(this);
    }

    /**
     * Marks the link closed before tearing it down so callbacks stop reacting. It shares the
     * monitor with connect's gatt assignment, and disconnect comes before close releases the GATT
     * client.
     */
    @Override
    public synchronized void close() {
        closed = true;
        ready = false;
        VehicleLink.disconnect(this, failure == null ? "车辆连接已断开" : failure);
        BluetoothGatt active = gatt;
        if (active != null) {
            active.disconnect();
            active.close();
            gatt = null;
        }
    }
}
