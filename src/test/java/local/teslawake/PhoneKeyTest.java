package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneKeyTest {
    static final String VIN = "5YJ3E1EA7KF000001";

    static String savedVin(Host host) {
        return host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("vin", "");
    }

    @Test public void bothScreensOpenWithTheirControls() {
        Host host = Host.open(MainActivity.class);
        assertTrue(host.texts(), host.texts().contains("[唤醒亮屏]") && host.texts().contains("[设置]"));
        host.tap("设置");
        host.type(VIN);
        host.tap("远程网关  →");
        assertTrue(host.texts(), host.texts().contains("—— GatewayActivity") && host.texts().contains("[开启远程网关]"));
        host.tap("返回");
        assertTrue(host.texts(), host.texts().contains("—— MainActivity"));
    }

    @Test public void savesAValidVinAndShowsTheErrorForOthers() {
        Host host = Host.open(MainActivity.class);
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
        assertTrue(host.texts(), !host.texts().contains("！"));
    }
}
