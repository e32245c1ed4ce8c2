/*
 * Converts protobuf state responses into display groups. Each StateData is a titled group of
 * ordered label and value strings, plus a sample time in milliseconds and a note on how the data
 * arrived. body decodes the lock and closure message under field 1 into one group. extended
 * decodes field 2 and adds a group for each of seven sub-messages that is present, formatting
 * values through number, flag, choice, one and time. Absent values are mostly skipped, but a
 * missing top-level field throws IOException.
 */
package local.teslawake;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StateData {
    final String group;
    /**
     * Insertion order is display order; putting the same label again replaces its value but keeps
     * its first position.
     */
    final Map<String, String> fields = new LinkedHashMap<>();
    long sourceAt;
    String transport = "车机认证响应";

    StateData(String group) { this.group = group; }

    void put(String name, String value) { fields.put(name, value); }

    /**
     * Maps an enum number to the name at that index, or to unknown when it is negative or past the
     * end. For example, choice(2, "a", "b", "c") gives "c" and choice(3, ...) gives unknown.
     */
    static String choice(long reported, String... names) {
        return reported >= 0 && reported < names.length ? names[(int) reported] : "未知";
    }

    /**
     * For a oneof-style message, returns the name of the lowest-numbered field present, counting
     * from 1, so a message holding only field 4 gives names[3].
     */
    static String one(Proto.Fields message, String... names) {
        for (int index = 1; index <= names.length; index++) if (message.has(index)) return names[index - 1];
        return "未知";
    }

    /**
     * Takes the low 32 bits of the stored number and either reinterprets them as a float or uses
     * them as an integer, then scales the value and prints one decimal. Example: float bits for
     * 100.0 with multiplier 1.609344 and suffix " km" give "160.9 km".
     */
    void number(Proto.Fields message, int field, String name,
                        double multiplier, String suffix, boolean decodeFloat) {
        if (!message.has(field)) return;
        int raw = (int) message.n(field);
        double value = decodeFloat ? Float.intBitsToFloat(raw) : raw;
        value *= multiplier;
        // 跳过非有限数。
        if (Double.isFinite(value)) put(name, String.format(Locale.ROOT, "%.1f%s", value, suffix));
    }

    void flag(Proto.Fields message, int field, String name, String yes, String no) {
        if (message.has(field)) put(name, message.n(field) == 0 ? no : yes);
    }

    /**
     * The field holds a nested message whose field 1 is seconds; an absent nested field gives 0.
     */
    void time(Proto.Fields message, int field) throws Exception {
        if (message.has(field)) sourceAt = Proto.parse(message.b(field)).n(1) * 1000;
    }

    static StateData body(byte[] responseBody) throws Exception {
        Proto.Fields root = Proto.parse(responseBody);
        if (!root.has(1)) throw new java.io.IOException("未返回车身状态");
        Proto.Fields state = Proto.parse(root.b(1));
        StateData data = new StateData("车身");
        data.transport = "车身只读响应（会话已认证，状态报文本身未签名）";
        // n returns 0 for an absent field, so a missing state shows the first name rather than
        // unknown.
        data.put("车锁", choice(state.n(2), "已解锁", "已锁车", "内部锁定", "部分解锁"));
        data.put("车机", choice(state.n(3), "未知", "已唤醒", "休眠"));
        data.put("车内人员", choice(state.n(4), "未知", "无人", "有人"));
        if (state.has(1)) {
            Proto.Fields closures = Proto.parse(state.b(1));
            String[] names = {"左前门", "右前门", "左后门", "右后门", "后备箱", "前备箱", "充电口"};
            // Closure fields 1 to 7 follow the order of names; an absent one reads 0 and so shows
            // as closed.
            for (int i = 0; i < names.length; i++) data.put(names[i], choice(
                    closures.n(i + 1), "关闭", "开启", "未关严", "未知",
                    "解锁失败", "开启中", "关闭中"));
        }
        return data;
    }

    static List<StateData> extended(byte[] responseBody) throws Exception {
        Proto.Fields root = Proto.parse(responseBody);
        if (!root.has(2)) throw new java.io.IOException("未返回车辆数据（固件或权限不支持）");
        Proto.Fields vehicle = Proto.parse(root.b(2));
        List<StateData> groups = new ArrayList<>();
        // ids and names are parallel: sub-message field 3 becomes the group named names[0], and so
        // on.
        int[] ids = {3, 4, 5, 8, 9, 19, 23};
        String[] names = {"电量", "空调", "行驶", "位置", "车窗", "胎压", "车机软件"};
        for (int index = 0; index < ids.length; index++) {
            if (!vehicle.has(ids[index])) continue;
            Proto.Fields data = Proto.parse(vehicle.b(ids[index]));
            StateData group = new StateData(names[index]);
            switch (ids[index]) {
                case 3: {
                    group.time(data, 44);
                    group.number(data, 114, "电量", 1, "%", false);
                    // Range is a float scaled from miles to kilometres.
                    group.number(data, 111, "续航", 1.609344, " km", true);
                    group.number(data, 104, "充电上限", 1, "%", false);
                    group.number(data, 122, "充电功率", 1, " kW", false);
                    group.number(data, 119, "充电电压", 1, " V", false);
                    group.number(data, 121, "充电电流", 1, " A", false);
                    if (data.has(1)) group.put("充电状态", one(Proto.parse(data.b(1)),
                            "未知", "未插枪", "无电源", "准备充电", "充电中",
                            "已充满", "已停止", "校准中"));
                    break;
                }
                case 4: {
                    group.time(data, 33);
                    group.number(data, 101, "车内温度", 1, " ℃", true);
                    group.number(data, 102, "车外温度", 1, " ℃", true);
                    group.flag(data, 110, "空调", "开启", "关闭");
                    group.number(data, 103, "主驾设定", 1, " ℃", true);
                    group.number(data, 104, "副驾设定", 1, " ℃", true);
                    group.number(data, 109, "风量档位", 1, "", false);
                    break;
                }
                case 5: {
                    group.time(data, 4);
                    // The integer odometer is scaled by 1.609344 / 100, so a raw 123456 prints as
                    // 1986.8 km.
                    group.number(data, 105, "里程", 0.01609344, " km", false);
                    boolean hasSpeedFloat = data.has(106);
                    // Uses the float speed in field 106 when it is present, otherwise the integer
                    // in field 102.
                    int speedField = hasSpeedFloat ? 106 : 102;
                    group.number(data, speedField, "车速", 1.609344, " km/h", hasSpeedFloat);
                    break;
                }
                case 8: {
                    group.time(data, 11);
                    // 值为0时沿用上面读取的采样时间。
                    if (data.has(104) && data.n(104) > 0) group.sourceAt = data.n(104) * 1000;
                    // When field 8 is absent, b returns an empty array, which parses to an empty
                    // Fields, so gps.has is false.
                    Proto.Fields gps = Proto.parse(data.b(8));
                    int latField = 0, lonField = 0; String crs = "";
                    // && binds tighter than ||: the fix counts as rough when field 120 is a float
                    // above 100, or when field 119 is present and zero.
                    boolean roughWifi = data.has(120) && Float.intBitsToFloat((int) data.n(120)) > 100
                            || data.has(119) && data.n(119) == 0;
                    // 定位粗略时优先使用原始GPS坐标。
                    if (roughWifi && data.has(114) && data.has(115)) { latField = 114; lonField = 115; crs = "WGS84 原始GPS"; }
                    else if (data.n(105) != 0 && data.has(106) && data.has(107) && (gps.has(1) || gps.has(2))) {
                        // This branch is reached only when field 105 is nonzero and the gps
                        // message has field 1 or 2. Field 1 marks the pair as GCJ02, otherwise it
                        // is WGS84.
                        latField = 106; lonField = 107; crs = gps.has(1) ? "GCJ02" : "WGS84";
                    } else if (data.has(109) && data.has(110)) { latField = 109; lonField = 110; crs = "GCJ02"; }
                    else if (data.has(101) && data.has(102)) { latField = 101; lonField = 102; crs = "WGS84"; }
                    else if (data.has(114) && data.has(115)) { latField = 114; lonField = 115; crs = "WGS84 原始GPS"; }
                    // latField stays 0 when no coordinate pair was complete, and then no position
                    // is shown.
                    if (latField > 0) {
                        double latitude = Float.intBitsToFloat((int) data.n(latField));
                        double longitude = Float.intBitsToFloat((int) data.n(lonField));
                        // 只保留有效的经纬度。
                        if (Double.isFinite(latitude) && Double.isFinite(longitude)
                                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                                && (latitude != 0 || longitude != 0)) {
                            group.put("纬度", String.format(Locale.ROOT, "%.6f", latitude));
                            group.put("经度", String.format(Locale.ROOT, "%.6f", longitude));
                            group.put("坐标系", crs);
                        }
                    }
                    if (data.has(113)) group.put("区域", new String(data.b(113), StandardCharsets.UTF_8));
                    break;
                }
                case 9: {
                    group.time(data, 2000);
                    if (data.has(15)) group.put("中控屏", one(Proto.parse(data.b(15)),
                            "关闭", "低亮度", "配件模式", "开启", "驾驶画面",
                            "充电画面", "锁屏画面", "哨兵画面", "宠物画面", "娱乐画面"));
                    String[] windows = {"左前窗", "右前窗", "左后窗", "右后窗"};
                    // The window flags sit in consecutive fields 107 to 110.
                    for (int i = 0; i < windows.length; i++) group.flag(data, 107 + i, windows[i], "开启", "关闭");
                    break;
                }
                case 19: {
                    group.time(data, 1);
                    String[] tires = {"左前胎", "右前胎", "左后胎", "右后胎"};
                    // Pressures are float fields 2 to 5. Fields 6 to 9 hold per-tire sample
                    // messages whose field 1 is seconds; these are formatted in the default time
                    // zone and skipped when 0.
                    for (int i = 0; i < 4; i++) {
                        group.number(data, 2 + i, tires[i], 1, " bar", true);
                        if (!data.has(6 + i)) continue;
                        Proto.Fields sample = Proto.parse(data.b(6 + i));
                        long sampleAt = sample.n(1) * 1000;
                        if (sampleAt > 0) group.put(tires[i] + "采样",
                                new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date(sampleAt)));
                    }
                    break;
                }
                case 23: {
                    group.time(data, 108);
                    if (data.has(107)) group.put("待更新版本",
                            new String(data.b(107), StandardCharsets.UTF_8));
                    if (data.has(1)) group.put("更新状态", one(Proto.parse(data.b(1)),
                            "未知", "安装中", "已计划", "可更新", "等待Wi-Fi", "下载中"));
                    break;
                }
                default:
            }
            // A group is added even when none of its values were present, so it can hold no
            // fields.
            groups.add(group);
        }
        // Thrown only when none of the seven sub-messages is present.
        if (groups.isEmpty()) throw new java.io.IOException("车辆未返回任何请求的状态");
        return groups;
    }
}
