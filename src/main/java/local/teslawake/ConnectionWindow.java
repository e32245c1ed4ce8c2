/*
 * Tracks an inactivity deadline: open sets the duration and starts the clock, touch pushes the
 * deadline forward, and expired and remaining report on it. A duration of 0 means no limit, and a
 * closed window never expires and reports 0 remaining.
 */
package local.teslawake;

final class ConnectionWindow {
    private long duration;
    private long deadline;
    private boolean enabled;

    synchronized void open(long now, long milliseconds) {
        duration = milliseconds;
        enabled = true;
        touch(now);
    }

    synchronized void touch(long now) {
        if (enabled)
            deadline = duration == 0 ? Long.MAX_VALUE : now + duration;
    }

    synchronized boolean expired(long now) {
        return enabled && duration > 0 && now >= deadline;
    }

    synchronized void close() {
        enabled = false;
    }

    synchronized long remaining(long now) {
        if (!enabled)
            return 0;
        return duration == 0 ? Long.MAX_VALUE : Math.max(0, deadline - now);
    }
}
