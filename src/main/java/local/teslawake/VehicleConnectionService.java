/*
 * Runs a foreground service that keeps the shared vehicle session alive. start enables
 * SharedVehicle before starting the service; onStartCommand posts the notification, takes a
 * time-limited wake lock, and launches a worker thread plus a one-second idle timer on the main
 * looper. The worker borrows the shared BLE link under a non-blocking VehicleLane lease, reads
 * body state and one status category per round, and backs off after failures. current and running
 * are static, so only the instance that reached the foreground resets them and stops the session
 * in onDestroy.
 */
package local.teslawake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

// 前台服务持续维持网页与本机共享的 BLE 会话。
public class VehicleConnectionService extends Service {
    public static volatile boolean running;
    /**
     * Volatile because the worker thread and the main-thread idle check both poll it after
     * onDestroy sets it.
     */
    private volatile boolean stopping;
    private PowerManager.WakeLock wakeLock;
    private Thread worker;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable idleCheck = new Runnable() {
        @Override public void run() {
            if (stopping) return;
            if (SharedVehicle.expireIdle())
                log("空闲计时结束，已自动断开车辆；新命令会重新连接。");
            // Poll the idle timer once per second.
            timer.postDelayed(this, 1_000);
        }
    };
    /**
     * Lets onDestroy tell whether this instance is the one that published running.
     */
    private static volatile VehicleConnectionService current;

    @Override public IBinder onBind(Intent i) { return null; }

    static int holdSeconds(Context c) {
        int value = c.getSharedPreferences("MainActivity", MODE_PRIVATE)
                .getInt("holdSeconds", 600);
        // Any stored value outside 0, 30, 120, 300 and 600 falls back to 600; a stored 45, for
        // example, gives 600.
        return value == 0 || value == 30 || value == 120 || value == 300 || value == 600 ? value : 600;
    }

    static String holdLabel(Context c) {
        int value = holdSeconds(c);
        // 0 gives the keep-connected label, 30 gives a seconds label, and 120 gives 120 / 60 = 2
        // minutes.
        return value == 0 ? "一直保持" : value < 60 ? value + " 秒后断开" : value / 60 + " 分钟后断开";
    }

    static void start(Context c) {
        // The session is enabled before the service starts; if the start call throws, the catch
        // disables it again so no session stays enabled without a service.
        SharedVehicle.enable(holdSeconds(c) * 1000L);
        try {
            c.startForegroundService(new Intent(c, VehicleConnectionService.class));
        } catch (RuntimeException e) {
            SharedVehicle.stop();
            throw e;
        }
    }

    static void stop(Context c) {
        SharedVehicle.stop();
        // SharedVehicle is stopped here and again in onDestroy when this instance is current.
        c.stopService(new Intent(c, VehicleConnectionService.class));
    }

    void log(String message) { ConnectionLog.write(this, message); }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "stop".equals(intent.getAction())) {
            // 来自通知中“断开车辆”按钮的请求。
            stop(this);
            // START_NOT_STICKY here and below means the system does not recreate the service after
            // killing it.
            return START_NOT_STICKY;
        }
        // 已启动时不重新调用 startForeground()。
        if (running) return START_NOT_STICKY;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vehicle-link",
                "车辆持续蓝牙连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, VehicleConnectionService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "vehicle-link")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("车辆连接管理已开启")
                .setContentText("手机与网页共用蓝牙；空闲 " + holdLabel(this))
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "断开车辆", stop).build());
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(23, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(23, notification);
        // 只有成功进入前台后才公开运行标志，避免系统拒绝启动时显示为已开启。
        current = this;
        running = true;
        stopping = false;
        // 未启用时按设置的空闲时长启用共享会话。
        if (!SharedVehicle.enabled()) SharedVehicle.enable(holdSeconds(this) * 1000L);
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "teslawake:vehicle-link");
        // Not reference-counted: the worker and onDestroy may both release it, and a second
        // release must not throw.
        wakeLock.setReferenceCounted(false);
        // 限时持有；维护循环会在释放后重新获取。
        wakeLock.acquire(10 * 60 * 1000L);
        worker = new Thread(this::maintain, "tesla-persistent-ble");
        worker.start();
        timer.post(idleCheck);
        return START_NOT_STICKY;
    }

    void maintain() {
        final int[] categories = new int[]{2, 7, 3, 8, 4, 14, 17};
        int failures = 0, nextCategory = 0;
        long lastRound = 0, lastBody = 0;
        while (!stopping) {
            try {
                if (SharedVehicle.expireIdle())
                    log("空闲计时结束，已自动断开车辆；新命令会重新连接。");
                if (!SharedVehicle.enabled()) {
                    // Released while the session is disabled so the device can sleep; the next
                    // enabled round reacquires it below.
                    if (wakeLock.isHeld()) wakeLock.release();
                    Thread.sleep(1_000);
                    continue;
                }
                if (!wakeLock.isHeld()) wakeLock.acquire(10 * 60 * 1000L);
                String vin = getSharedPreferences("MainActivity", MODE_PRIVATE).getString("vin", "");
                // Seventeen digits or upper-case letters without I, O and Q; an empty or unsaved
                // VIN throws and goes through the failure backoff.
                if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) throw new Exception("请先保存有效 VIN");
                // A lastRound of 0 forces the first round; after that the block runs once at
                // least 7 seconds have passed, while the loop itself wakes each second.
                if (SharedVehicle.enabled() && (lastRound == 0
                        || SystemClock.elapsedRealtime() - lastRound >= 7_000)) {
                    // tryAcquire does not wait, so when another operation holds the lane this
                    // round is skipped and retried after the sleep; the lease is released when the
                    // block ends, including on return or continue.
                    try (VehicleLane.Lease lease = VehicleLane.tryAcquire("车辆连接维护")) {
                        if (lease != null) {
                            if (stopping) return;
                            if (!SharedVehicle.enabled()) continue;
                            Ble ble = null;
                            try {
                                ble = SharedVehicle.borrow(this, vin, this::log);
                                Vehicle v = new Vehicle(ble, KeyVault.loadKeys(this), vin, this::log);
                                // 车身状态最多每 30 秒读取一次。
                                if (SystemClock.elapsedRealtime() - lastBody >= 30_000) {
                                    lastBody = SystemClock.elapsedRealtime();
                                    try {
                                        VehicleState.body(this, v);
                                    } catch (Exception e) {
                                        log("车身读取失败：" + e.getMessage());
                                        if (e instanceof InterruptedException) throw e;
                                    }
                                }
                                // Set before the status read, so a failed or slow read still waits
                                // 7 seconds before the next round.
                                lastRound = SystemClock.elapsedRealtime();
                                // 车机休眠时跳过状态读取；否则每轮轮流读取一个状态域。
                                if (!"休眠".equals(VehicleState.value(VehicleState.snapshot(this, vin),
                                        "车身", "车机"))) try {
                                    // nextCategory advances each round, so the seven entries are
                                    // read one at a time in order, starting over after the last.
                                    VehicleState.read(this, v, new int[]{
                                            categories[nextCategory++ % categories.length]}, 30_000);
                                } catch (Exception e) {
                                    log("状态读取未完成：" + e.getMessage());
                                    // Read errors are logged and swallowed except interrupts,
                                    // which are rethrown so the outer loop can exit on shutdown.
                                    if (e instanceof InterruptedException) throw e;
                                }
                                ble.check();
                                SharedVehicle.maintained(ble);
                            } catch (Exception e) {
                                // ble is still null here if borrow itself threw.
                                SharedVehicle.operationFailed(ble, e);
                                throw e;
                            }
                            // Reset only after a full successful round, so the backoff grows
                            // across consecutive failures.
                            failures = 0;
                        }
                    }
                }
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                failures++;
                log("车辆连接中断，等待重连：" + e.getMessage());
                try {
                    // Waits 3 s × failures, capped at 30 s: one failure waits 3 s, four wait 12 s,
                    // ten or more wait 30 s.
                    Thread.sleep(Math.min(30_000, 3_000L * failures));
                } catch (InterruptedException x) {
                    break;
                }
            }
        }
    }

    @Override public void onDestroy() {
        stopping = true;
        timer.removeCallbacks(idleCheck);
        // Wakes the worker out of its sleep so it sees stopping and exits.
        if (worker != null) worker.interrupt();
        if (current == this) {
            current = null;
            running = false;
            // 服务结束时停止共享车辆会话。
            SharedVehicle.stop();
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // 移除前台通知。
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
