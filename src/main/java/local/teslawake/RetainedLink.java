/*
 * Holds at most one closeable link, created on demand by borrow and tied to a key string. A
 * changed key or a failed health check closes the link and builds another. Every method shares one
 * monitor. invalidate compares by identity, so a caller holding an old link cannot close its
 * replacement.
 */
package local.teslawake;

import java.io.IOException;

/** 保持串行资源，但只允许拥有者失效自己曾经借出的资源。 */
final class RetainedLink<T extends AutoCloseable> {
    interface Factory<T> { T create() throws Exception; }
    interface Health<T> { boolean alive(T link); }

    private boolean enabled;
    private T link;
    private String key = "";

    synchronized void enable() {
        enabled = true;
    }

    synchronized boolean enabled() {
        return enabled;
    }

    synchronized T borrow(String key, Factory<T> factory, Health<T> health) throws Exception {
        if (!enabled) throw new IOException("保持连接已关闭，请重新开启");
        if (link != null && (!this.key.equals(key) || !health.alive(link))) drop();
        if (link == null) {
            link = factory.create();
            this.key = key;
        }
        return link;
    }

    synchronized boolean owns(T candidate) {
        return enabled && link == candidate;
    }

    /** 只失效仍是当前链路的资源，不影响之后新建的链路。 */
    synchronized void invalidate(T candidate) {
        if (link == candidate) drop();
    }

    synchronized void disable() {
        enabled = false;
        drop();
    }

    /**
     * The fields are cleared before close, so the link is gone even if close throws, and close
     * errors are swallowed.
     */
    private void drop() {
        T old = link;
        link = null;
        key = "";
        if (old != null) try { old.close(); } catch (Exception ignored) {}
    }
}
