/*
 * Robolectric tests of the remote gateway, driven through Host by tapping visible labels, with
 * host.console as the web console and host.car as the vehicle. Each test starts from
 * PhoneKeyTest's enrolled key through sheet() or paired(), then checks the outcome in the
 * "gateway" preferences, the static GatewayService.running flag, the notices and the console's
 * command records. ran() queues a command at the console and waits for the phone's report. The
 * flag and the console's command list outlive one test, so close() resets both after each.
 */
package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    Host host;

    @After public void close() throws Exception {
        if (host != null) host.close();
        GatewayService.running = false;
        Console console = Console.start();
        // Cleared under the console's lock, so this test's commands never reach the next test,
        // whose lookups such as commands.get(0) expect an empty start.
        synchronized (console) { console.commands.clear(); }
    }

    SharedPreferences gateway() { return host.app.getSharedPreferences("gateway", Context.MODE_PRIVATE); }

    /**
     * Gives "" until a status is stored; tests pass it as the assertion message so a failure shows
     * the gateway's last status.
     */
    String status() { return gateway().getString("status", ""); }

    /** Whether the console holds the phone's result for the command. */
    boolean reported(String id) { try { return host.console.find(id).has("status"); } catch (Exception e) { return false; } }

    /**
     * Needs a live service object as well as the static flag, which PhoneKeyTest sets by hand.
     */
    boolean running() { return host.service(GatewayService.class) != null && GatewayService.running; }

    /** The phone key added, the gateway screen open and the pairing sheet showing. */
    void sheet() {
        // A fresh PhoneKeyTest serves only as a helper; its @After never runs here, so this
        // class's close() closes the Host.
        host = new PhoneKeyTest().enrolled();
        host.tap("设置");
        host.tap("远程网关  →");
        host.tap("网页配对与设置");
    }

    /** Paired with the console's code; pairing starts the gateway. */
    void paired() {
        sheet();
        host.type(host.console.code);
        host.tap("配对网页控制台");
        assertTrue(status(), host.until(this::running, 10));
    }

    /** Queues a command at the console and waits for the phone's result. */
    JSONObject ran(String line) throws Exception {
        // The id is the third space-separated word of the console's reply, so a reply "a b X"
        // gives "X".
        String id = host.console.command(line).split(" ")[2];
        // A longer limit than pairing's 10: the phone must fetch the command, run it on the car
        // and report back.
        assertTrue(status(), host.until(() -> reported(id), 40));
        return host.console.find(id);
    }

    @Test public void pairsWithTheConsoleCodeOnlyAndOpensTheConsolePage() {
        sheet();
        String code = host.console.code;
        // Any 16-character code other than the console's: if that code were 0123456789abcdef, the
        // reversed string is typed.
        host.type("0123456789abcdef".equals(code) ? "fedcba9876543210" : "0123456789abcdef");
        host.tap("配对网页控制台");
        assertTrue(host.texts(), host.until(() -> host.texts().contains("配对失败：配对码无效或已过期"), 10));
        assertFalse(running());
        // The valid code with a dash after eight characters and the rest upper-cased, e.g.
        // 0123456789abcdef typed as 01234567-89ABCDEF, must still pair.
        host.type(code.substring(0, 8) + "-" + code.substring(8).toUpperCase());
        host.tap("配对网页控制台");
        assertTrue(status(), host.until(this::running, 10));
        assertTrue(host.notices(), host.notices().contains("车辆远程网关运行中"));
        host.tap("网页配对与设置");
        host.tap("打开车辆控制网页");
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW + " https://gateway.example/", page.getAction() + " " + page.getDataString());
    }

    @Test public void runsQueuedCommandsOnTheCarReportsThemAndSendsHeartbeats() throws Exception {
        paired();
        // Cleared so the wait below proves a heartbeat was sent after this point.
        host.console.heartbeat = null;
        assertEquals("confirmed", ran("unlock").getString("status"));
        assertFalse(host.car.locked);
        assertEquals("confirmed", ran("lock").getString("status"));
        assertTrue(host.car.locked);
        assertEquals("confirmed", ran("honk").getString("status"));
        assertEquals(1, host.car.honks);
        JSONObject climate = ran("climate_on");
        assertTrue(climate.getString("message"), climate.getString("status").equals("confirmed") && host.car.climate);
        assertEquals("confirmed", ran("temperature 24").getString("status"));
        assertEquals(24f, host.car.driverTemp, 0.01);
        assertTrue(gateway().getString("lastResult", "").startsWith("temperature · 车辆已认证响应"));
        assertTrue(host.until(() -> host.console.heartbeat != null, 10));
        assertEquals(VehicleLink.snapshot(PhoneKeyTest.VIN).phase, host.console.heartbeat.getString("vehiclePhase"));
    }

    @Test public void stopsByButtonOrNotificationAndAutoStartsOnlyWhenSwitchedOn() throws Exception {
        paired();
        host.tap("停止远程网关");
        assertFalse(running());
        host.tap("返回");
        assertFalse(running());
        host.tap("设置");
        host.tap("远程网关  →");
        host.tap("打开 APP 自动开启网页网关");
        assertTrue(host.until(this::running, 5));
        assertTrue(host.act("停止网关"));
        assertFalse(running() || GatewayAuto.enabled(host.app));
        GatewayAuto.enabled(host.app, true);
        host.tap("返回");
        assertTrue("MainActivity's resume starts it", host.until(this::running, 5));
    }

    @Test public void aRevokedTokenStopsTheService() throws Exception {
        paired();
        host.console.command("revoke");
        assertTrue(status(), host.until(() -> !running(), 10));
        assertEquals("网关授权已撤销，请重新配对网站", status());
        assertFalse(host.notices(), host.notices().contains("车辆远程网关运行中"));
    }

    @Test public void resendsAPendingResultAndDropsOneForACommandThatIsGone() throws Exception {
        paired();
        host.tap("停止远程网关");
        String id = host.console.command("flash").split(" ")[2];
        // Marked started, like a command the phone took before its run was cut short; it never
        // runs, so flashes stays 0.
        host.console.find(id).put("state", "started");
        // commit() writes synchronously, so the record is stored before the gateway starts and
        // reads it.
        gateway().edit()
                .putString("pending", new JSONObject().put("id", id).put("status", "unknown").put("message", "手机执行中断").toString()).commit();
        host.tap("开启远程网关");
        assertTrue(host.until(() -> reported(id), 10));
        assertEquals("unknown", host.console.find(id).getString("status"));
        host.tap("停止远程网关");
        gateway().edit()
                .putString("pending", new JSONObject().put("id", "gone").put("status", "unknown").toString()).commit();
        host.tap("开启远程网关");
        assertTrue("dropped on the 404", host.until(() -> gateway().getString("pending", "").isEmpty(), 10));
        assertTrue(running());
        assertEquals(0, host.car.flashes);
    }

    @Test public void anUnknownActionIsReportedAndNotRun() throws Exception {
        paired();
        host.console.command("dance");
        assertTrue(host.texts(), host.until(() -> host.texts().contains("等待重连：服务器下发未知动作"), 10));
        assertEquals("queued", host.console.commands.get(0).getString("state"));
    }
}
