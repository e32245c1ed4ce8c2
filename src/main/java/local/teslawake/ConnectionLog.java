/*
 * Keeps a rolling, time-stamped connection history and the latest status in private preferences.
 * write appends one line and history reads the text back.
 */
package local.teslawake;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ConnectionLog {
    /**
     * Synchronized so the read, append and write sequence does not lose lines between callers.
     * Past 14,000 characters only the last 12,000 are kept, so trimming happens rarely.
     */
    static synchronized void write(Context context, String state) {
        SharedPreferences preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        String value = preferences.getString("history", "") + "\n" + stamp + " " + state;
        if (value.length() > 14_000)
            value = value.substring(value.length() - 12_000);
        preferences.edit().putString("status", state).putString("history", value).apply();
    }

    /**
     * Returns a placeholder text until something has been written.
     */
    static String history(Context context) {
        return context.getSharedPreferences("connection", Context.MODE_PRIVATE)
                .getString("history", "暂无后台记录");
    }
}
