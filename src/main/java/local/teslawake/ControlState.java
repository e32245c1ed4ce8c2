/*
 * Turns lock and panel status strings into display text, modes and highlight flags. Without
 * authentication every method returns its unconfirmed result.
 */
package local.teslawake;

final class ControlState {
    static int lockMode(String lock, boolean authenticated) {
        if (!authenticated)
            return -1;
        // Two lock strings give 4, two others give 3, and any other value gives -1, which lockText
        // shows as pending.
        return "已锁车".equals(lock) || "内部锁定".equals(lock) ? 4
                : "已解锁".equals(lock) || "部分解锁".equals(lock) ? 3 : -1;
    }

    static String lockText(String lock, boolean authenticated) {
        return lockMode(lock, authenticated) >= 0 ? lock : "状态待确认";
    }

    static String panelText(String value, boolean authenticated) {
        if (!authenticated)
            return "待确认";
        // The closed and open values get their own labels, and other values pass through unchanged.
        if ("关闭".equals(value))
            return "已关闭";
        return "开启".equals(value) ? "已开启" : value;
    }

    static boolean highlighted(String value, boolean authenticated) {
        return authenticated && ("开启".equals(value) || "未关严".equals(value)
                || "开启中".equals(value) || "关闭中".equals(value));
    }
}
