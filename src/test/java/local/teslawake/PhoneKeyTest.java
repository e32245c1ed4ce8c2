package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        host.type("5YJ3E1EA7KF00000O");
        host.tap("保存车辆");
        assertTrue(host.texts(), host.texts().contains("[5YJ3E1EA7KF00000O]  ！请输入 17 位有效 VIN"));
        assertEquals("", savedVin(host));
        host.type(VIN.toLowerCase());
        host.tap("保存车辆");
        assertEquals(VIN, savedVin(host));
        assertFalse(host.texts(), host.texts().contains("！"));
    }

    @Test public void addsAKeyBothWaysAndIsRefusedWhileTheGatewayRuns() {
        withVin();
        addKey("官方示例方式（已实测完成登记）");
        assertTrue(log(), logged("绑定已确认：新钥匙通过车辆安全域认证。"));
        assertEquals(1, host.car.keys.size());
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("钥匙已在车辆列表，请使用验证绑定"));
        host.car.keys.clear();
        host.car.accept = false;
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("车辆报告车屏拒绝授权"));
        assertTrue(host.car.keys.isEmpty());
        host.tap("设置");
        host.tap("添加车辆钥匙");
        host.tap("安卓驾驶员钥匙");
        GatewayService.running = true;
        host.tap("开始添加");
        assertTrue(log(), log().endsWith("添加钥匙前请先停止远程网关。"));
    }

    @Test public void verifiesTheConnectionThenReadsBatteryAndLocation() {
        enrolled();
        host.car.asleep = false;
        host.tap("蓝牙已连接");
        assertTrue(log(), logged("车辆连接已验证"));
        assertTrue(log(), log().contains("位置读取完成"));
        assertTrue(host.texts(), host.texts().contains("[电量 80.0%"));
    }

    @Test public void handshakeRefusalsReachTheUserAsTheAppsMessages() {
        withVin();
        host.back();
        host.tap("未连接");
        assertTrue(log(), logged("钥匙尚未登记/授权，请先绑定"));
        addKey("安卓驾驶员钥匙");
        assertTrue(log(), logged("绑定已确认"));
        host.car.phoneAccess = false;
        host.tap("蓝牙");
        assertTrue(log(), logged("认证错误码 21；请确认钥匙已登记"));
        host.car.phoneAccess = true;
        host.car.badSessionTag = true;
        host.tap("蓝牙");
        assertTrue(log(), logged("车辆握手签名验证失败"));
    }

    @Test public void wakesLocksUnlocksAndOpensFrunkAndTrunk() {
        enrolled();
        host.tap("唤醒亮屏");
        assertTrue(log(), logged("中控屏反馈：开启"));
        assertFalse(host.car.asleep);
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
        host.app.getSharedPreferences("vehicle-state", 0).edit().clear().commit();
        host.tap("锁车");
        assertTrue(host.texts(), host.texts().contains("车锁状态待确认"));
        host.tap("明确执行解锁");
        host.tap("确认");
        settle();
        assertFalse(host.car.locked);
    }
}
