/*
 * Serialises vehicle operations with one fair process-wide lock; a Lease from either acquire
 * method releases it on close, and source holds the holder's name until then.
 */
package local.teslawake;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// 车辆操作互斥锁；公平锁按请求顺序分配占用。
final class VehicleLane {
    private static final ReentrantLock lock = new ReentrantLock(true);
    private static volatile String source = "";

    static Lease acquire(String name, long timeoutMs) throws InterruptedException, IOException {
        // A zero or negative timeout fails at once without trying the lock.
        if (timeoutMs <= 0 || !lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS))
            throw new IOException("等待车辆操作结束超时，未发送新动作");
        source = name;
        return new Lease();
    }

    static Lease tryAcquire(String name) throws InterruptedException {
        // The timed form with zero wait still honours fairness, so it fails when other threads are
        // already queued.
        if (!lock.tryLock(0, TimeUnit.MILLISECONDS)) return null;
        source = name;
        return new Lease();
    }

    static String current() { return source; }

    static boolean busy() { return lock.isLocked(); }

    static final class Lease implements AutoCloseable {
        private boolean closed;

        @Override public void close() {
            if (closed) return;
            closed = true;
            source = "";
            // ReentrantLock requires the unlock to run on the thread that acquired the lease.
            lock.unlock();
        }
    }
}
