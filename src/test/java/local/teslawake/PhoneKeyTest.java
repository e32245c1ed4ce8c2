/*
 * Robolectric tests of the phone key on MainActivity, driven through Host by tapping visible
 * labels and answered by host.car over simulated Bluetooth. The helpers stack: withVin() opens the
 * app and saves VIN, addKey() walks the add-key sheet, and enrolled() joins them into the start
 * that GatewayTest also uses. Commands run in the background, so settle() and logged() wait for
 * MainActivity.busy to clear before reading the log. Connection tests read ConnectionLog's
 * history, the notices and SharedVehicle; close() resets the static GatewayService.running flag,
 * which one test sets by hand.
 */
package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneKeyTest {
    static final String VIN = "5YJ3E1EA7KF000001";
    Host host;

    @After public void close() {
        if (host != null) host.close();
        GatewayService.running = false;
    }

    static String savedVin(Host host) {
        // Gives "" when nothing has been saved.
        return host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("vin", "");
    }

    /** Opens the phone key with the VIN saved; the settings sheet stays open. */
    Host withVin() {
        host = Host.open(MainActivity.class);
        host.tap("设置");
        host.type(VIN);
        host.tap("保存车辆");
        return host;
    }

    /**
     * Casts the top activity, so it only works while MainActivity is in front.
     */
    String log() { return ((MainActivity) host.top()).logs.getText().toString(); }

    /** Waits for the running command to end. */
    void settle() { host.until(() -> !((MainActivity) host.top()).busy, 30); }

    /** Waits for the running command to end, then says whether the log holds the text. */
    boolean logged(String text) {
        settle();
        return log().contains(text);
    }

    void addKey(String way) {
        host.tap("设置");
        host.tap("添加车辆钥匙");
        host.tap(way);
        host.tap("开始添加");
    }

    /** Adds this phone's key and goes back to the main screen. */
    Host enrolled() {
        withVin();
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("绑定已确认"));
        host.back();
        return host;
    }

    void confirm(String control) {
        // tap() returns whether the label was found, so a missing control fails here with the
        // screen texts as message.
        assertTrue(host.texts(), host.tap(control));
        assertTrue(host.texts(), host.tap("确认"));
        settle();
    }

    @Test public void bothScreensOpenWithTheirControls() {
        host = Host.open(MainActivity.class);
        assertTrue(host.texts(), host.texts().contains("[唤醒亮屏]") && host.texts().contains("[设置]"));
        host.tap("设置");
        host.type(VIN);
        host.tap("远程网关  →");
        // Screens are named in texts() by "—— " and the activity's class name.
        assertTrue(host.texts(), host.texts().contains("—— GatewayActivity") && host.texts().contains("[开启远程网关]"));
        host.tap("返回");
        assertTrue(host.texts(), host.texts().contains("—— MainActivity"));
    }

    @Test public void savesAValidVinAndShowsTheErrorForOthers() {
        host = Host.open(MainActivity.class);
        host.tap("设置");
        host.type("");
        host.tap("保存车辆");
        assertTrue(host.texts(), host.texts().contains("[车辆 VIN · 17 位]  ！请输入 17 位有效 VIN"));
        // Seventeen characters, but the last is the letter O, which VINs never use; it is refused
        // and nothing is saved.
        host.type("5YJ3E1EA7KF00000O");
        host.tap("保存车辆");
        assertTrue(host.texts(), host.texts().contains("[5YJ3E1EA7KF00000O]  ！请输入 17 位有效 VIN"));
        assertEquals("", savedVin(host));
        // A lower-case copy is accepted and stored upper-cased, equal to VIN.
        host.type(VIN.toLowerCase());
        host.tap("保存车辆");
        assertEquals(VIN, savedVin(host));
        assertFalse(host.texts(), host.texts().contains("！"));
    }

    @Test public void addsAKeyBothWaysAndIsRefusedWhileTheGatewayRuns() {
        withVin();
        addKey("官方示例方式（已实测完成登记）");
        assertTrue(log(), logged("绑定已确认：新钥匙通过车辆安全域认证。"));
        // Car.enroll adds an unseen key while accept is true.
        assertEquals(1, host.car.keys.size());
        addKey("安卓驾驶员钥匙");
        // The same key again: Car.enroll finds it in its set and answers information 13.
        assertTrue(log(), logged("钥匙已在车辆列表，请使用验证绑定"));
        host.car.keys.clear();
        // With the list empty and accept false, Car.enroll answers 24 and adds nothing.
        host.car.accept = false;
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("车辆报告车屏拒绝授权"));
        assertTrue(host.car.keys.isEmpty());
        host.tap("设置");
        host.tap("添加车辆钥匙");
        host.tap("安卓驾驶员钥匙");
        // Set by hand, with no gateway started, to check the refusal; close() clears it.
        GatewayService.running = true;
        host.tap("开始添加");
        assertTrue(log(), log().endsWith("添加钥匙前请先停止远程网关。"));
    }

    @Test public void verifiesTheConnectionThenReadsBatteryAndLocation() {
        enrolled();
        // Woken first: Car.handshake refuses domain 3 with fault 11 while asleep.
        host.car.asleep = false;
        host.tap("蓝牙已连接");
        assertTrue(log(), logged("车辆连接已验证"));
        assertTrue(log(), log().contains("位置读取完成"));
        // Car's battery of 80 shows as 80.0%.
        assertTrue(host.texts(), host.texts().contains("[电量 80.0%"));
    }

    @Test public void handshakeRefusalsReachTheUserAsTheAppsMessages() {
        withVin();
        host.back();
        host.tap("未连接");
        assertTrue(log(), logged("钥匙尚未登记/授权，请先绑定"));
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("绑定已确认"));
        // With phoneAccess off, Car.handshake answers fault 21, which the app names in its
        // message.
        host.car.phoneAccess = false;
        host.tap("蓝牙");
        assertTrue(log(), logged("认证错误码 21；请确认钥匙已登记"));
        host.car.phoneAccess = true;
        // Car then tags its session info over the VIN plus "?", so the phone's check of the tag
        // fails.
        host.car.badSessionTag = true;
        host.tap("蓝牙");
        assertTrue(log(), logged("车辆握手签名验证失败"));
    }

    @Test public void wakesLocksUnlocksAndOpensFrunkAndTrunk() {
        enrolled();
        host.tap("唤醒亮屏");
        assertTrue(log(), logged("中控屏反馈：开启"));
        assertFalse(host.car.asleep);
        // Lock controls are labelled with the current state and toggle it: "已锁车" unlocks, then
        // "已解锁" locks.
        confirm("已锁车");
        assertFalse(host.car.locked);
        confirm("已解锁");
        assertTrue(host.car.locked);
        confirm("前备箱");
        confirm("后备箱");
        assertTrue(host.car.frunk && host.car.trunk);
        assertTrue(host.texts(), host.texts().contains("前备箱\n已开启") && host.texts().contains("后备箱\n已开启"));
    }

    @Test public void anUnknownLockStateAsksWhatToDo() {
        enrolled();
        // Forgetting the stored vehicle state leaves the lock state unknown, so the lock control
        // asks which way to go.
        host.app.getSharedPreferences("vehicle-state", 0).edit().clear().commit();
        host.tap("锁车");
        assertTrue(host.texts(), host.texts().contains("车锁状态待确认"));
        host.tap("明确执行解锁");
        host.tap("确认");
        settle();
        assertFalse(host.car.locked);
    }

    @Test public void honksAndFlashesAfterConfirming() {
        enrolled();
        confirm("鸣笛");
        host.tap("闪灯");
        host.tap("取消");
        // Cancelling sends nothing, so flashes stays 0 until the confirmed flash below.
        assertEquals(0, host.car.flashes);
        confirm("闪灯");
        assertEquals(1, host.car.honks);
        assertEquals(1, host.car.flashes);
    }

    @Test public void chargePortClimateAndWindowsReportWhatTheCarSays() {
        enrolled();
        host.tap("充电口开启");
        assertTrue(log(), logged("充电口反馈：开启"));
        assertTrue(host.car.chargePort);
        host.tap("充电口关闭");
        assertTrue(log(), logged("充电口反馈：关闭"));
        host.tap("空调开启");
        // Car's driverTemp starts at 22f, read back as 22.0.
        assertTrue(log(), logged("本次读取：空调 开启，设定 22.0"));
        assertTrue(host.car.climate);
        host.tap("通风开启");
        assertTrue(log(), logged("本次读取：左前窗 开启"));
        assertTrue(host.texts(), host.texts().contains("[空调已开启]") && host.texts().contains("[通风已开启]"));
        // The toggled labels now switch vent and climate off; the charge port was closed above.
        host.tap("通风已开启");
        settle();
        host.tap("空调已开启");
        settle();
        assertFalse(host.car.chargePort || host.car.climate || host.car.vent);
    }

    @Test public void sendsTheTemperatureDraftAndDropsItWhenAnotherCommandRuns() {
        enrolled();
        // The "›" control is missing until climate is on, so tap() returns false.
        assertFalse(host.texts(), host.tap("›"));
        host.tap("空调开启");
        settle();
        host.tap("›");
        // Each "›" raises the draft by 0.5: 22.0, 22.5, 23.0.
        host.tap("›");
        assertTrue(host.texts(), host.texts().contains("23.0"));
        host.until(() -> host.car.driverTemp == 23f, 10);
        settle();
        assertEquals(23f, host.car.driverTemp, 0);
        host.tap("‹");
        assertTrue(host.texts(), host.texts().contains("22.5"));
        // Another command drops the 22.5 draft: after run(1.5) the car still holds 23 and the
        // screen shows 23.0 again.
        host.tap("唤醒亮屏");
        settle();
        host.run(1.5);
        assertEquals(23f, host.car.driverTemp, 0);
        assertTrue(host.texts(), host.texts().contains("23.0"));
    }

    @Test public void refreshFillsTheStateSheetAndItsMapLinkOpensTheLocation() {
        enrolled();
        host.tap("电量");
        assertTrue(host.texts(), host.texts().contains("电量\n尚未读取"));
        host.tap("地图查看车辆位置");
        // With no location read yet, the map link sends nothing outside.
        assertTrue(host.outside.isEmpty());
        host.tap("唤醒并刷新状态");
        assertTrue(log(), logged("本轮分项查询完成"));
        assertTrue(host.texts(), host.texts().contains("前备箱\n已关闭"));
        host.tap("电量");
        String sheet = host.texts();
        // Each line matches Car's state; latitude 31.2304f shows with six decimals as 31.230400.
        for (String shown : new String[]{"车锁：已锁车", "前备箱：关闭", "充电口：关闭", "空调：关闭", "左前窗：关闭", "电量：80.0%", "纬度：31.230400"})
            assertTrue(shown + "\n" + sheet, sheet.contains(shown));
        host.tap("地图查看车辆位置");
        host.tap("打开地图");
        assertTrue(host.outside.get(0).getDataString(), host.outside.get(0).getDataString().contains("position=121.4737"));
    }

    @Test public void theRecordsSheetCopiesTheLogAndCancelsARunningOperation() {
        withVin();
        // A different VIN is saved, and the honk is still in progress after run(1), so it can be
        // cancelled.
        host.type("5YJ3E1EA7KF000002");
        host.tap("保存车辆");
        host.back();
        host.tap("鸣笛");
        host.tap("确认");
        host.run(1);
        assertTrue(host.texts(), host.texts().contains("鸣笛中"));
        host.tap("记录");
        host.tap("取消当前操作");
        assertTrue(log(), logged("操作已取消"));
        host.tap("复制记录");
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("操作已取消"));
    }

    @Test public void keepsThePaletteAndHoldTimeAndShowsTheUsage() {
        host = Host.open(MainActivity.class);
        host.tap("设置");
        host.tap("开启状态配色");
        host.tap("柔紫");
        // "柔紫" is stored as palette index 2.
        assertEquals(2, host.app.getSharedPreferences("MainActivity", 0).getInt("activePalette", 0));
        host.tap("空闲断开");
        host.tap("2 分钟");
        // "2 分钟" is stored as 120 seconds.
        assertEquals(120, host.app.getSharedPreferences("MainActivity", 0).getInt("holdSeconds", 0));
        assertTrue(host.texts(), host.texts().contains("[空闲断开：2 分钟后断开]"));
        host.tap("使用说明");
        assertTrue(host.texts(), host.texts().contains("蓝牙控制需要手机在车辆附近"));
    }

    String history() { return ConnectionLog.history(host.app); }

    /**
     * Needs both the service object and SharedVehicle's switch.
     */
    boolean keeping() { return host.service(VehicleConnectionService.class) != null && SharedVehicle.enabled(); }

    @Test public void keepingTheConnectionHoldsTheLinkForCommandsUntilDisconnected() {
        enrolled();
        host.tap("设置");
        // Dropped first, so the next tap must build a new held connection.
        host.tap("立即断开车辆");
        assertFalse(keeping());
        host.tap("连接车辆");
        assertTrue(host.notices(), keeping() && host.notices().contains("车辆连接管理已开启 · 手机与网页共用蓝牙；空闲 10 分钟后断开"));
        assertTrue(history(), host.until(() -> host.texts().contains("[蓝牙已连接 · 未认证]"), 20));
        host.back();
        host.tap("唤醒亮屏");
        assertTrue(log(), logged("复用已建立的车辆蓝牙连接"));
        host.tap("设置");
        host.tap("立即断开车辆");
        assertFalse(keeping());
        // Disconnecting also removes the notice, so notices() is empty.
        assertEquals("", host.notices());
    }

    @Test public void theIdleHoldTimeEndsTheConnection() {
        enrolled();
        host.tap("设置");
        host.tap("空闲断开");
        host.tap("30 秒");
        // run(1) lets the 30-second hold begin; the main looper's clock then moves 31 seconds, one
        // past the limit.
        host.run(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(history(), host.until(() -> history().contains("空闲计时结束，已自动断开车辆"), 5));
        assertFalse(SharedVehicle.enabled());
        assertTrue(host.texts(), host.texts().contains("[连接车辆]"));
    }

    @Test public void theNotificationsStopActionEndsTheService() throws Exception {
        enrolled();
        assertTrue(host.notices(), host.act("断开车辆"));
        assertFalse(keeping());
        assertEquals("", host.notices());
    }

    @Test public void aLostLinkIsReconnected() {
        enrolled();
        // enrolled() already left a held link that later commands reuse.
        assertTrue(history(), host.until(() -> history().contains("复用已建立的车辆蓝牙连接"), 5));
        host.car.dropLink();
        assertTrue(host.texts(), host.until(() -> host.texts().contains("[蓝牙断开 · 正在重连]"), 5));
        // Moves the main looper's clock 8 seconds so work it has delayed, such as a reconnect,
        // comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(history(), host.until(() -> history().contains("建立持续蓝牙连接") && host.texts().contains("[蓝牙已连接"), 20));
        assertTrue(keeping());
    }
}
