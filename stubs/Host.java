/*
 * Stand-in for the Android system around the app (Robolectric is the host here): it keeps the
 * activity stack, creates, starts and destroys the services that the app starts and stops, lets
 * the main looper and the app's own threads run, and finds and taps views by their text, as a
 * user would on a device. The start and the tests drive the app through it.
 *
 * The start (stubs/start): main runs Start under Robolectric, which opens MainActivity, or the
 * activity named by the argument, and takes one command a line on standard input:
 *   tap TEXT · type TEXT · back · run SECONDS · show · png FILE · car · # comment
 *   console ACTION [CELSIUS] · console revoke · code
 */
package local.teslawake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (maps, the browser, the installer, system settings), as the user would see them open. */
    final List<Intent> outside = new ArrayList<>();
    /** The car stand-in in Bluetooth range, for the VIN in the system property car.vin. */
    Car car;
    /** The web console and update host stand-in. */
    Console console;

    /** Opens the activity with the device's keystore in place, the app's runtime permissions granted and today's update check done. */
    public static Host open(Class<? extends Activity> type) {
        AndroidKeyStore.install();
        Host host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        try {
            host.car = Car.install(host.app, System.getProperty("car.vin", "5YJ3E1EA7KF000001"));
            host.console = Console.start();
            // Installed as the build signed it: with the release key that signs the update too.
            KeyStore release = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("target/release.p12")) { release.load(in, "changeit".toCharArray()); }
            shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
                    new Signature[]{new Signature(release.getCertificate("release").getEncoded())};
        }
        catch (Exception e) { throw new IllegalStateException(e); }
        // Opens as after today's background update check, so no update dialog comes up unasked; the
        // settings sheet's check button still asks the update host.
        host.app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).commit();
        host.activities.add(Robolectric.buildActivity(type).setup());
        host.pump();
        return host;
    }

    public Activity top() { return activities.get(activities.size() - 1).get(); }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs what is due on the main looper and carries out the activity and service requests made so far. */
    @SuppressWarnings("unchecked")
    public void pump() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
                String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
                if (target == null || !target.startsWith(app.getPackageName())) {
                    outside.add(intent);
                    System.out.println("[打开外部] " + intent.getAction() + " " + intent.getDataString());
                    // The user allows installs from this app on the settings screen and comes back.
                    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
                        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                        activities.get(activities.size() - 1).pause().resume();
                    }
                    continue;
                }
                try {
                    activities.get(activities.size() - 1).pause();
                    activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target), intent).setup());
                } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                try {
                    if (controller == null) services.put(name, controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
                controller.withIntent(intent).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) controller.destroy();
            }
            for (String name : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) { services.remove(name).destroy(); changed = true; }
            ActivityController<? extends Activity> last = activities.get(activities.size() - 1);
            if (activities.size() > 1 && last.get().isFinishing()) {
                last.pause().stop().destroy();
                activities.remove(activities.size() - 1);
                activities.get(activities.size() - 1).resume();
                changed = true;
            }
            if (!changed) return;
        }
    }

    /** Ends the session as the system would: activities and services destroyed, their threads stopped. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).pause().stop().destroy();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        SharedVehicle.stop();
    }

    /** Lets the app and its threads run for this long: the main looper's clock follows the wall clock. */
    public void run(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            pump();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        pump();
    }

    /** Runs until the condition holds, for at most this long; says whether it held. */
    public boolean until(BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            pump();
            if (condition.getAsBoolean()) return true;
            run(.05);
        }
        return condition.getAsBoolean();
    }

    /** The windows on screen, the topmost first: showing dialogs and sheets, then the top activity. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View window = dialogs.get(i).getWindow().getDecorView();
            if (dialogs.get(i).isShowing() && !out.contains(window)) out.add(window);
        }
        out.add(top().getWindow().getDecorView());
        return out;
    }

    static List<View> views(View window) {
        List<View> out = new ArrayList<>();
        collect(window, out);
        return out;
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    static String label(View view) {
        CharSequence text = !(view instanceof TextView t) ? view.getContentDescription()
                : t.getText().length() > 0 ? t.getText() : t.getHint() != null ? t.getHint() : t.getContentDescription();
        return text == null ? "" : text.toString();
    }

    /** Finds a view on the topmost window that has it, by its whole text or description, else by its start. */
    public View find(String text) {
        for (View window : windows()) {
            List<View> views = views(window);
            for (View view : views) if (label(view).equals(text)) return clickable(view);
            for (View view : views) if (!(view instanceof EditText) && label(view).startsWith(text)) return clickable(view);
        }
        return null;
    }

    static View clickable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View p ? p : null) if (v.isClickable()) return v;
        return view;
    }

    /** Taps a view, or a dialog's list item, by its whole text, else by its start; says whether one was found. */
    public boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog alert && alert.isShowing() && alert.getListView() != null) {
            CharSequence[] items = shadowOf(alert).getItems();
            for (int pass = 0; pass < 2; pass++)
                for (int i = 0; items != null && i < items.length; i++)
                    if (pass == 0 ? items[i].toString().equals(text) : items[i].toString().startsWith(text)) { shadowOf(alert).clickOnItem(i); pump(); return true; }
        }
        View view = find(text);
        if (view == null || !view.isEnabled()) return false;
        view.performClick();
        pump();
        return true;
    }

    /** Types into the first text field on the topmost window. */
    public boolean type(String text) {
        for (View window : windows()) {
            List<View> views = views(window);
            for (View view : views) if (view instanceof EditText field) { field.setText(text); pump(); return true; }
        }
        return false;
    }

    /** The back key: closes the topmost dialog or sheet, else the top activity. */
    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) { dialogs.get(i).cancel(); pump(); return; }
        top().onBackPressed();
        pump();
    }

    /** The visible texts of the windows on screen, top window first, one per line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View window : windows()) {
            List<View> views = views(window);
            out.append("—— ").append(window == top().getWindow().getDecorView() ? top().getClass().getSimpleName() : "对话框").append('\n');
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog alert && alert.isShowing() && alert.getListView() != null && window == alert.getWindow().getDecorView()) {
                CharSequence[] items = shadowOf(alert).getItems();
                for (int i = 0; items != null && i < items.length; i++) out.append("· ").append(items[i]).append('\n');
            }
            for (View view : views) {
                String label = label(view);
                if (label.isEmpty() || !(view instanceof TextView) && !view.isClickable()) continue;
                out.append(view.isClickable() ? (view.isEnabled() ? "[" + label + "]" : "[" + label + "·不可用]") : label);
                if (view instanceof TextView t && t.getError() != null) out.append("  ！").append(t.getError());
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** The app's notifications: title, text and action titles. */
    public String notices() {
        StringBuilder out = new StringBuilder();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) out.append("  [").append(a.title).append(']');
            out.append('\n');
        }
        return out.toString();
    }

    /** Taps a notification action by its title. */
    public boolean act(String title) throws Exception {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.actions != null) for (Notification.Action a : n.actions)
                if (a.title.toString().equals(title)) { a.actionIntent.send(); pump(); return true; }
        return false;
    }

    /** Saves the screen as a PNG: the top activity with its dialogs and sheets drawn over it. */
    public void png(File file) throws Exception {
        View screen = top().getWindow().getDecorView();
        int width = screen.getWidth(), height = screen.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<View> windows = windows();
        for (int i = windows.size() - 2; i >= 0; i--) {
            View window = windows.get(i);
            canvas.drawColor(0x66000000);
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, width, window.getMeasuredHeight());
            int save = canvas.save();
            canvas.translate(0, Math.max(0, height - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    public static void main(String[] args) {
        System.setProperty("start.activity", args.length > 0 ? args[0] : "MainActivity");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that the start runs inside Robolectric: each typed line is one user step. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Start {
        @Test @SuppressWarnings("unchecked")
        public void session() throws Exception {
            Host host = open((Class<? extends Activity>) Class.forName("local.teslawake." + System.getProperty("start.activity")));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] step = line.strip().split(" ", 2);
                String rest = step.length > 1 ? step[1] : "";
                System.out.println("> " + line.strip());
                switch (step[0]) {
                    case "tap" -> { if (!host.tap(rest) && !host.act(rest)) System.out.println("找不到：" + rest); }
                    case "type" -> { if (!host.type(rest)) System.out.println("没有输入框"); }
                    case "back" -> host.back();
                    case "run" -> host.run(Double.parseDouble(rest));
                    case "show" -> {
                        String toast = ShadowToast.getTextOfLatestToast();
                        System.out.print(host.texts() + host.notices() + (toast == null ? "" : "最近提示：" + toast + "\n"));
                    }
                    case "png" -> host.png(new File(rest));
                    case "car" -> System.out.println(host.car);
                    case "console" -> System.out.println(host.console.command(rest));
                    case "code" -> host.type(host.console.code);
                    case "", "#" -> { }
                    default -> System.out.println("未知命令：" + step[0]);
                }
            }
        }
    }
}
