/*
 * Stores per-vehicle state as one JSON string per VIN in the vehicle-state preferences, with one
 * object per category holding save time, vehicle sample time, fields, last attempt time, transport
 * and any error. body and read fetch categories from a Vehicle and send each result to save or
 * failed, which both read, modify and write back the whole VIN entry under the class lock. The
 * remaining helpers read a snapshot and turn it into checks or user-facing text.
 */
package local.teslawake;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Synchronized cache of the vehicle state categories, kept in shared preferences per vehicle.
final class VehicleState {
    /**
     * Parses a new object from storage on each call, so callers may change it freely; an unknown
     * VIN yields an empty object.
     */
    synchronized static JSONObject snapshot(Context context, String vin) {
        // A corrupted preference falls back to an empty state.
        try { return new JSONObject(context.getSharedPreferences("vehicle-state", Context.MODE_PRIVATE).getString(vin, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    synchronized static void save(Context context, String vin, StateData update) {
        try {
            JSONObject root = snapshot(context, vin);
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, String> field : update.fields.entrySet())
                fields.put(field.getKey(), field.getValue().substring(0, Math.min(100, field.getValue().length())));
            // Replacing the whole group object drops any earlier error key, so one success clears
            // a previous failure for that category.
            root.put(update.group, new JSONObject().put("at", System.currentTimeMillis())
                    .put("sourceAt", update.sourceAt)
                    .put("fields", fields)
                    .put("attemptAt", System.currentTimeMillis()).put("transport", update.transport));
            context.getSharedPreferences("vehicle-state", Context.MODE_PRIVATE).edit().putString(vin, root.toString()).apply();
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    synchronized static void failed(Context context, String vin, String group, Exception error) {
        try {
            JSONObject root = snapshot(context, vin), old = root.optJSONObject(group);
            // With no earlier entry, a placeholder with at 0 is stored so fresh stays false and
            // details reports no data; otherwise the last good fields and times are kept and shown
            // beside the error.
            if (old == null) old = new JSONObject().put("at", 0).put("sourceAt", 0).put("fields", new JSONObject());
            // A null message appears as the text null; the reason is cut to 160 characters.
            String reason = error.getClass().getSimpleName() + " · " + error.getMessage();
            old.put("error", reason.substring(0, Math.min(160, reason.length()))).put("attemptAt", System.currentTimeMillis());
            root.put(group, old);
            context.getSharedPreferences("vehicle-state", Context.MODE_PRIVATE).edit().putString(vin, root.toString()).apply();
        } catch (JSONException cacheError) { throw new IllegalStateException(cacheError); }
    }

    static void body(Context context, Vehicle vehicle) throws Exception {
        // The failure is recorded under the body group and the original exception is still
        // rethrown to the caller.
        try { save(context, vehicle.vin, vehicle.readBody()); }
        catch (Exception error) { failed(context, vehicle.vin, "车身", error); throw error; }
    }

    static void extended(Context context, Vehicle vehicle) throws Exception {
        // Reads seven category codes in this order, sharing a 65,000 ms budget.
        read(context, vehicle, new int[] { 2, 7, 3, 8, 4, 14, 17 }, 65_000);
    }

    static void read(Context context, Vehicle vehicle, int[] categories, long maxMillis) throws Exception {
        // Each category publishes independently. The saved timestamp, not an active
        // connection, tells the user whether a value is current or historical.
        long deadline = SystemClock.elapsedRealtime() + maxMillis;
        Exception lastError = null; int completed = 0;
        for (int index = 0; index < categories.length; index++) {
            int category = categories[index]; String group = Vehicle.categoryName(category);
            try {
                // The deadline is checked only before starting a category, so one begun just in
                // time may run past it; later categories each get their own timeout failure
                // record.
                if (SystemClock.elapsedRealtime() >= deadline)
                    throw new IOException("本轮读取时间已到，稍后刷新");
                StateData data = vehicle.readCategory(category);
                save(context, vehicle.vin, data); completed++;
                vehicle.log.line(group + "读取完成，字段数 " + data.fields.size());
            }
            catch (Exception error) {
                lastError = error; failed(context, vehicle.vin, group, error);
                vehicle.log.line(group + "读取失败：" + error.getMessage());
                // The interrupt flag is restored and the remaining categories are left untouched,
                // without failure records.
                if (error instanceof InterruptedException) { Thread.currentThread().interrupt(); throw error; }
                // An unrecoverable link stops the cycle and marks the remaining categories as failed.
                if (vehicle.ble.closed || vehicle.ble.failure != null || vehicle.key == null) {
                    for (int pending = index + 1; pending < categories.length; pending++)
                        failed(context, vehicle.vin, Vehicle.categoryName(categories[pending]), lastError);
                    break;
                }
            }
        }
        // Any success makes the call return normally; for example three of seven read means no
        // exception.
        if (completed == 0 && lastError != null) throw lastError;
    }

    static boolean fresh(JSONObject state, String category) {
        JSONObject item = state.optJSONObject(category);
        // Fresh means saved less than 90,000 ms ago with no error key, so a failure after a good
        // read makes even recent values stale.
        return item != null && item.optLong("at") > 0
                && System.currentTimeMillis() - item.optLong("at") < 90_000
                && !item.has("error");
    }
    static boolean on(JSONObject state, String category, String field) {
        // Only an exact match on the stored text counts as on; a missing field or stale category
        // gives false.
        return fresh(state, category) && "开启".equals(value(state, category, field));
    }
    static boolean windowsOpen(JSONObject state) {
        return fresh(state, "车窗") && (on(state, "车窗", "左前窗") || on(state, "车窗", "右前窗")
                || on(state, "车窗", "左后窗") || on(state, "车窗", "右后窗"));
    }
    static float temperature(JSONObject state) {
        // Parses the text before the first space of the driver setting; a placeholder or
        // unparsable value returns NaN.
        try { return Float.parseFloat(value(state, "空调", "主驾设定").split(" ")[0]); }
        catch (Exception ignored) { return Float.NaN; }
    }
    static String value(JSONObject state, String category, String field) {
        JSONObject item = state.optJSONObject(category), fields = item == null ? null
                : item.optJSONObject("fields");
        // A missing category, fields object or field all give the same dash placeholder.
        return fields == null ? "—" : fields.optString(field, "—");
    }

    // Only claims the centre-screen state when a fresh window reading includes it.
    static String screenFeedback(Context context, String vin) {
        JSONObject state = snapshot(context, vin);
        return fresh(state, "车窗")
                ? "车机唤醒已响应；中控屏反馈：" + value(state, "车窗", "中控屏")
                : "车机唤醒已响应；屏幕状态未取得，不能确认亮屏";
    }

    // Reports the window or climate values read since the given time, if any.
    static String feedback(Context context, String vin, boolean windows, long since) {
        JSONObject state = snapshot(context, vin);
        String group = windows ? "车窗" : "空调";
        JSONObject item = state.optJSONObject(group);
        // Only a reading saved at or after since counts; with since 1000 and at 999 the
        // not-returned message is used.
        if (item == null || item.optLong("at") < since) return "设置已接受；未返回本次" + group + "状态，请稍后刷新";
        return windows
                ? "本次读取：左前窗 " + value(state, group, "左前窗") + "，右前窗 " + value(state, group, "右前窗")
                + "，左后窗 " + value(state, group, "左后窗") + "，右后窗 " + value(state, group, "右后窗")
                : "本次读取：空调 " + value(state, group, "空调") + "，设定 " + value(state, group, "主驾设定")
                + "，车内 " + value(state, group, "车内温度");
    }

    static String details(Context context, String vin) {
        JSONObject root = snapshot(context, vin);
        StringBuilder builder = new StringBuilder();
        builder.append("连接期间轮流读取车身、电量、位置等状态。每项独立查询，失败原因显示在对应项目。断开后仅显示上次数据。\n");
        builder.append("位置来自车辆，不是手机 GPS。\n");
        for (String category : new String[] { "车身", "电量", "空调", "行驶", "位置", "车窗", "胎压", "车机软件" }) {
            JSONObject item = root.optJSONObject(category);
            builder.append("\n").append(category).append("\n");
            if (item == null) { builder.append("尚未读取\n"); continue; }
            if (item.has("error")) builder.append("最近读取失败：").append(item.optString("error")).append("\n");
            // An at of 0 marks an entry holding only a failure, so no times or fields follow it.
            if (item.optLong("at") == 0) { builder.append("尚未取得数据\n"); continue; }
            if (item.has("transport")) builder.append(item.optString("transport")).append("\n");
            long savedAt = item.optLong("at"), sourceAt = item.optLong("sourceAt");
            // Dates use the device time zone; readings older than 90,000 ms are marked as
            // historical.
            builder.append("读取 ")
                    .append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date(savedAt)))
                    .append(System.currentTimeMillis() - savedAt > 90_000 ? " · 历史数据" : "").append("\n");
            // The vehicle sample time is shown only when the reading supplied a positive one.
            if (sourceAt > 0)
                builder.append("车辆采样 ")
                        .append(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date(sourceAt)))
                        .append("\n");
            JSONObject fields = item.optJSONObject("fields");
            if (fields == null || fields.length() == 0) { builder.append("未返回可展示字段\n"); continue; }
            Iterator<String> keys = fields.keys();
            // Fields are listed in the iteration order of the stored JSON object.
            while (keys.hasNext()) {
                String key = keys.next();
                builder.append(key).append("：").append(fields.optString(key)).append("\n");
            }
        }
        return builder.toString();
    }

    static String mapUrl(JSONObject state) {
        JSONObject item = state.optJSONObject("位置"), fields = item == null ? null : item.optJSONObject("fields");
        if (fields == null) return null;
        // Values that are missing or not numeric become NaN and make the method return null.
        double lat = fields.optDouble("纬度", Double.NaN), lng = fields.optDouble("经度", Double.NaN);
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        // Coordinates are flagged as GCJ only when the stored coordinate system starts with that
        // prefix; any other value is passed as GPS.
        String system = fields.optString("坐标系").startsWith("GCJ") ? "gaode" : "gps";
        return "https://uri.amap.com/marker?position=" + lng + "," + lat + "&name=Tesla&coordinate="
                + system + "&callnative=0";
    }
}
