/*
 * Holds at most one unsent temperature, with NaN meaning none. adjust starts from the pending
 * value or the actual one, clamps the result to 16–28 and sets readiness one second later. Each
 * new adjustment pushes readiness back until take clears it.
 */
package local.teslawake;

/** 暂存待提交的温度，调整一秒后才可提交。 */
final class TemperatureDraft {
    private float value = Float.NaN;
    private long due;

    boolean pending() { return Float.isFinite(value); }
    float value(float actual) { return pending() ? value : actual; }

    float adjust(float actual, float delta, long now) {
        value = Math.max(16f, Math.min(28f, value(actual) + delta));
        due = now + 1_000;
        return value;
    }

    boolean ready(long now) { return pending() && now >= due; }
    float take() { float ready = value; cancel(); return ready; }
    void cancel() { value = Float.NaN; due = 0; }
}
