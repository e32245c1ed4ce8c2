/*
 * Shares one static Ble connection across vehicle operations: RetainedLink owns the link and
 * ConnectionWindow limits how long it stays enabled. enable opens both, and borrow connects or
 * reuses the link. completed, maintained, release and operationFailed detach the per-call log and
 * either record use or drop a dead link. expireIdle and stop close everything.
 */
package local.teslawake;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** 多个车辆操作复用同一条 BLE 连接。 */
final class SharedVehicle {
    private static final RetainedLink<Ble> cache = new RetainedLink<>();
    private static final ConnectionWindow window = new ConnectionWindow();
    private static volatile long lastUse;

    static synchronized void enable(long durationMillis) {
        window.open(SystemClock.elapsedRealtime(), durationMillis);
        cache.enable();
    }

    static boolean enabled() { return cache.enabled(); }

    static synchronized void stop() {
        window.close();
        cache.disable();
        lastUse = 0;
    }

    /** 到期时不回收仍被其他操作占用的链路。 */
    static boolean expireIdle() {
        synchronized (SharedVehicle.class) {
            if (!window.expired(SystemClock.elapsedRealtime())) return false;
            // While an operation other than the connection-maintenance one holds the lane, expiry
            // waits for a later call.
            if (VehicleLane.busy() && !VehicleLane.current().equals("车辆连接维护")) return false;
            stop();
            return true;
        }
    }

    static long remaining() { return window.remaining(SystemClock.elapsedRealtime()); }
    static void invalidate(Ble ble) { cache.invalidate(ble); }

    static void operationFailed(Ble ble, Exception cause) {
        if (ble == null) return;
        if (ble.closed || ble.failure != null || cause instanceof InterruptedException) {
            invalidate(ble);
            return;
        }
        ble.log = line -> {};
        if (cause instanceof GeneralSecurityException) {
            VehicleLink.phase(ble, "已连接", "认证未通过，请查看连接记录");
        }
    }

    static void release(Ble ble) {
        if (ble == null) return;
        ble.log = line -> {};
        if (ble.closed || ble.failure != null) invalidate(ble);
    }

    static boolean maintenanceDue(String tag) {
        return !VehicleLink.snapshot(tag).phase.equals("已认证")
                || SystemClock.elapsedRealtime() - lastUse >= 30_000;
    }

    /**
     * The tag is the cache key, so a different tag closes the old link. Ownership is checked again
     * after connect because the cache lock is not held while connecting, and stop may have run
     * meanwhile. Any failure here invalidates only this link.
     */
    static Ble borrow(Context context, String tag, Vehicle.Log log) throws Exception {
        Ble ble = cache.borrow(tag, () -> new Ble(context.getApplicationContext(), log),
                candidate -> !candidate.closed && candidate.failure == null);
        ble.log = log;
        try {
            if (!ble.ready) {
                log.line("建立持续蓝牙连接…");
                ble.connect(tag);
            } else log.line("复用已建立的车辆蓝牙连接");
            if (!cache.owns(ble)) throw new IOException("车辆连接已手动断开");
            ble.check();
            ble.clearMessages();
            return ble;
        } catch (Exception cause) {
            cache.invalidate(ble);
            throw cause;
        }
    }

    static synchronized void completed(Ble ble) {
        ble.log = line -> {};
        if (!cache.owns(ble)) return;
        lastUse = SystemClock.elapsedRealtime();
        window.touch(lastUse);
    }

    /**
     * Unlike completed, this leaves the window untouched, so maintenance does not extend how long
     * the connection stays enabled.
     */
    static void maintained(Ble ble) {
        ble.log = line -> {};
        if (cache.owns(ble)) lastUse = SystemClock.elapsedRealtime();
    }
}
