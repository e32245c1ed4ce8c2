/*
 * Builds a single-screen controller for one saved vehicle and runs each requested action in the
 * background over a shared Bluetooth link. Buttons map user choices to integer mode codes, and
 * every command goes through start(mode). start() saves and checks the VIN, then submits the work
 * to a single worker thread. That work takes a VehicleLane lease, borrows a link from
 * SharedVehicle, wraps it in a Vehicle with the stored keys, dispatches on the mode, and follows
 * up with state reads. The volatile busy flag blocks a second command until the worker's finally
 * block clears it on the UI thread. A 350 ms tick redraws every control from the cached state
 * snapshot. Temperature presses are held as a draft and sent one second after the last press.
 */
package local.teslawake;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class MainActivity extends Activity {
    EditText vin;
    Button climateToggle, ventToggle, tempDown, tempUp, frontControl, rearControl, bind, verify, delay, keep, save;
    View lockControl, chargeControl, honkControl, flashControl;
    TextView status, logs, portCaption, vehicleMeta, connection, tempValue, backgroundLogs, stateSummary, stateDetails;
    TextView gatewayStatus;
    /**
     * Custom view redrawn from the state snapshot on every tick through car.state().
     */
    AppUi.Car car;
    AppUi.Sheet stateSheet, settingsSheet, recordsSheet;
    /**
     * Future of the latest submitted operation; the records sheet's cancel button and onDestroy
     * cancel it with interruption.
     */
    Future<?> task;
    /**
     * -1 while idle; otherwise the running mode. updateControls reads it to show the honk (7) or
     * flash (8) button as in progress.
     */
    int operationMode = -1;
    /**
     * Set true on the UI thread in start() and cleared only from the worker's finally block via
     * runOnUiThread. Other code reads it to refuse new commands while one is queued or running.
     */
    volatile boolean busy;
    /**
     * Starts at 22 and is overwritten from the draft just before start(13). start() copies it into
     * requestedTemperature when the task is submitted, so later presses cannot change a queued
     * send.
     */
    float selectedTemperature = 22f;
    /**
     * Holds the not-yet-sent temperature while the user is still pressing the arrows;
     * cancelTemperature() clears it.
     */
    final TemperatureDraft temperatureDraft = new TemperatureDraft();
    /**
     * VIN saved when the current draft began. sendTemperature and updateControls drop the draft if
     * the saved VIN no longer matches.
     */
    String draftVin = "";
    // Sends the pending temperature once adjusting has paused, if the vehicle and climate state still allow it.
    final Runnable sendTemperature = new Runnable() { @Override public void run() {
        // The draft decides whether enough quiet time has passed. If it is not ready, this run
        // does nothing.
        if (!temperatureDraft.ready(SystemClock.elapsedRealtime())) return;
        // The checks from adjustTemperature are repeated here, because during the one-second delay
        // a command may have started, the VIN may have changed, or climate may have turned off.
        boolean current = !busy && !VehicleLane.busy() && draftVin.equals(getPreferences(MODE_PRIVATE).getString("vin", ""))
                && VehicleState.on(currentState(), "空调", "空调");
        if (!current) { cancelTemperature(); return; }
        // take() moves the draft value into selectedTemperature. start(13) is the only mode that
        // skips cancelTemperature(), so the value survives into the task.
        selectedTemperature = temperatureDraft.take(); start(13);
    } };
    /**
     * Buttons enabled and dimmed together by the busy flag: the two panel buttons, lock, location,
     * wake, charge, honk and flash.
     */
    final ArrayList<View> controls = new ArrayList<>();
    /**
     * One thread, so submitted operations run one at a time in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime at the last start(). Together with busy, it limits the local honk/flash "in
     * progress" look to 120 seconds.
     */
    long operationAt;
    Updater updater;
    /**
     * Reposts itself every 350 ms. onResume starts it and onPause/onDestroy remove it, so it runs
     * only while the activity is in the foreground.
     */
    final Runnable tick = new Runnable() { @Override public void run() { updateControls(); uiHandler.postDelayed(this, 350); } };

    void cancelTemperature() {
        // Both steps are needed: removing the callback stops a scheduled send, and cancel()
        // discards the value so the display falls back to the vehicle's reported temperature.
        uiHandler.removeCallbacks(sendTemperature); temperatureDraft.cancel();
    }

    /**
     * The link the worker is using right now, published so the UI thread can close it to unblock a
     * cancelled operation. The worker's finally block resets it to null.
     */
    volatile Ble active;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = AppUi.fixedPage(this);
        // Screens under 480 dp tall get a shorter header, no brand line, narrower command tiles
        // and no version footer.
        boolean compactHeight = getResources().getConfiguration().screenHeightDp < 480;
        // Only a screen that is both short and wider than 600 dp counts as wide; on it, all
        // command tiles share one row.
        boolean wideScreen = getResources().getConfiguration().screenWidthDp > 600 && compactHeight;
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, compactHeight ? 48 : 62)));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        header.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!compactHeight) {
            TextView brand = AppUi.text(titleBox, "TESLA / PERSONAL CONTROL", 8, AppUi.MUTED);
            brand.setLetterSpacing(.12f); brand.setPadding(0, 0, 0, AppUi.dp(this, 4));
        }
        TextView title = AppUi.text(titleBox, "我的 Model 3", 22, AppUi.TEXT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setPadding(0,0,0,0);
        header.addView(AppUi.navButton(this, "记录", () -> recordsSheet.show()), new LinearLayout.LayoutParams(AppUi.dp(this, 54), AppUi.dp(this, 42)));
        LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams(AppUi.dp(this, 54), AppUi.dp(this, 42));
        settingsLp.leftMargin = AppUi.dp(this, 6); header.addView(AppUi.navButton(this, "设置", () -> settingsSheet.show()), settingsLp);
        connection = AppUi.text(root, "车辆：未连接 · 点此检测", 12, AppUi.BLUE); connection.setGravity(Gravity.CENTER); connection.setMaxLines(1);
        connection.setEllipsize(TextUtils.TruncateAt.END); connection.setPadding(AppUi.dp(this, 10), AppUi.dp(this, 8), AppUi.dp(this, 10), AppUi.dp(this, 8));
        connection.setBackground(AppUi.shape(0xffe9eff5, 14, this)); connection.setOnClickListener(v -> start(1));
        connection.setFocusable(true); connection.setContentDescription("车辆连接状态，点击检测连接");
        vehicleMeta = AppUi.text(root, "尚未验证连接", 10, AppUi.MUTED); vehicleMeta.setGravity(Gravity.CENTER);
        vehicleMeta.setMaxLines(1); vehicleMeta.setEllipsize(TextUtils.TruncateAt.END);
        gatewayStatus = AppUi.text(root, "网页网关：未开启", 11, AppUi.MUTED); gatewayStatus.setGravity(Gravity.CENTER);
        gatewayStatus.setMaxLines(1); gatewayStatus.setEllipsize(TextUtils.TruncateAt.END);
        // Opening the gateway screen is ignored while a phone command is running.
        gatewayStatus.setOnClickListener(v -> { if (!busy) startActivity(new Intent(this, GatewayActivity.class)); });

        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setGravity(Gravity.CENTER);
        // Zero height with weight 1 lets the car area take all vertical space left over by the
        // fixed rows.
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        FrameLayout carFrame = new FrameLayout(this); hero.addView(carFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        car = new AppUi.Car(this); carFrame.addView(car, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        frontControl = AppUi.navButton(this, "前备箱\n开启", () -> panelAction(true));
        rearControl = AppUi.navButton(this, "后备箱\n开启", () -> panelAction(false));
        frontControl.setTextSize(11); rearControl.setTextSize(11); controls.add(frontControl); controls.add(rearControl);
        FrameLayout.LayoutParams frontLp = new FrameLayout.LayoutParams(WRAP_CONTENT, AppUi.dp(this, 40), Gravity.TOP | Gravity.LEFT);
        FrameLayout.LayoutParams rearLp = new FrameLayout.LayoutParams(WRAP_CONTENT, AppUi.dp(this, 40), Gravity.TOP | Gravity.RIGHT);
        frontLp.leftMargin = AppUi.dp(this, 8); rearLp.rightMargin = AppUi.dp(this, 8); carFrame.addView(frontControl, frontLp); carFrame.addView(rearControl, rearLp);
        // Keeps the panel buttons level with the drawn car, which scales with the frame width.
        carFrame.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            float scale = carFrame.getWidth() / 700f;
            float top = Math.max(0, carFrame.getHeight() - scale * 210f - AppUi.dp(this, 36));
            frontControl.setTranslationY(top); rearControl.setTranslationY(top);
        });
        stateSummary = AppUi.text(hero, "电量 — · 车辆详情 ›", 15, AppUi.BLUE); stateSummary.setMaxLines(1); stateSummary.setEllipsize(TextUtils.TruncateAt.END);
        stateSummary.setGravity(Gravity.CENTER); stateSummary.setOnClickListener(v -> showState());
        stateSummary.setBackground(AppUi.shape(0xffeaf0f5, 16, this)); stateSummary.setPadding(AppUi.dp(this, 15), AppUi.dp(this, 12), AppUi.dp(this, 15), AppUi.dp(this, 12));
        stateSummary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        LinearLayout comfort = new LinearLayout(this); comfort.setGravity(Gravity.CENTER_VERTICAL); comfort.setPadding(AppUi.dp(this, 4),0,AppUi.dp(this, 4),0);
        root.addView(comfort, new LinearLayout.LayoutParams(MATCH_PARENT, AppUi.dp(this, compactHeight ? 38 : 44)));
        climateToggle = AppUi.navButton(this, "空调 · 开启", () -> toggleClimate());
        ventToggle = AppUi.navButton(this, "通风 · 开启", () -> toggleVent());
        climateToggle.setTextSize(10); ventToggle.setTextSize(10); climateToggle.setPadding(0,0,0,0); ventToggle.setPadding(0,0,0,0);
        comfort.addView(climateToggle, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        LinearLayout temperature = new LinearLayout(this); temperature.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams temperatureLp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.5f);
        temperatureLp.setMargins(AppUi.dp(this, 5), 0, AppUi.dp(this, 5), 0); comfort.addView(temperature, temperatureLp);
        tempDown = AppUi.navButton(this, "‹", () -> adjustTemperature(-.5f));
        tempUp = AppUi.navButton(this, "›", () -> adjustTemperature(.5f));
        tempDown.setTextSize(27); tempUp.setTextSize(27); tempDown.setPadding(0,0,0,0); tempUp.setPadding(0,0,0,0);
        temperature.addView(tempDown, new LinearLayout.LayoutParams(AppUi.dp(this, 34), MATCH_PARENT));
        tempValue = new TextView(this); tempValue.setText("—"); tempValue.setTextSize(20); tempValue.setTextColor(AppUi.TEXT); tempValue.setGravity(Gravity.CENTER);
        temperature.addView(tempValue, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)); temperature.addView(tempUp, new LinearLayout.LayoutParams(AppUi.dp(this, 34), MATCH_PARENT));
        tempDown.setContentDescription("降低温度0.5度"); tempUp.setContentDescription("提高温度0.5度");
        comfort.addView(ventToggle, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        // Spacer with weight 0.12 on normal screens; on compact screens it collapses to nothing.
        root.addView(new View(this), new LinearLayout.LayoutParams(MATCH_PARENT,0, compactHeight ? 0 : .12f));
        LinearLayout commands = AppUi.row(root); int commandWidth = compactHeight ? 56 : 76;
        lockControl = AppUi.control(commands, "锁车", "lock", commandWidth, () -> toggleLock());
        controls.add(lockControl);
        controls.add(AppUi.control(commands, "车辆位置", "location", commandWidth, () -> showState()));
        controls.add(AppUi.control(commands, "唤醒亮屏", "wake", commandWidth, () -> start(2)));
        // Only the row switch depends on wideScreen. The charge control is always created, either
        // in a new second row or in the existing row.
        if (!wideScreen) commands = AppUi.row(root); chargeControl = AppUi.control(commands, "充电口", "charge", commandWidth, () -> toggleCharge()); controls.add(chargeControl);
        // Each control is a LinearLayout whose second child is its caption; updateControls
        // rewrites this caption to show the port action.
        portCaption = (TextView)((LinearLayout)chargeControl).getChildAt(1);
        honkControl = AppUi.control(commands, "鸣笛", "honk", commandWidth, () -> confirmAction("鸣笛", 7));
        flashControl = AppUi.control(commands, "闪灯", "flash", commandWidth, () -> confirmAction("闪灯", 8));
        controls.add(honkControl); controls.add(flashControl);
        LinearLayout operationCard = new LinearLayout(this); operationCard.setOrientation(LinearLayout.VERTICAL);
        operationCard.setPadding(AppUi.dp(this, 13), AppUi.dp(this, 8), AppUi.dp(this, 13), AppUi.dp(this, 8));
        operationCard.setBackground(AppUi.shape(0xffeaf0f5, 16, this));
        LinearLayout.LayoutParams operationLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); operationLp.topMargin = AppUi.dp(this, 8);
        root.addView(operationCard, operationLp);
        // The spaces inside the string push "查看记录 ›" toward the right edge of the card.
        AppUi.text(operationCard, "最近操作                                      查看记录  ›", 10, AppUi.MUTED).setPadding(0,0,0,AppUi.dp(this, 4));
        status = AppUi.text(operationCard, "尚未执行操作", 12, AppUi.TEXT);
        status.setPadding(0,0,0,0); status.setMaxLines(2); status.setEllipsize(TextUtils.TruncateAt.END);
        operationCard.setOnClickListener(v -> recordsSheet.show()); operationCard.setFocusable(true);
        if (!compactHeight) AppUi.text(root, "软件版本 · " + Updater.version(this), 9, AppUi.MUTED).setGravity(Gravity.CENTER);

        // Created before buildSettings() because the settings sheet shows Updater.version and its
        // button calls updater.check(true).
        updater = new Updater(this);
        // buildRecords() must run before the line() call below. line() runs at once on the UI
        // thread and writes into logs, which buildRecords creates.
        buildSettings(); buildRecords();
        line("版本 " + Updater.version(this) + " · 状态配色与快捷控制");
        // This first updateControls call needs vin, bind, verify and the other settings views to
        // exist, so it comes after buildSettings().
        status.setText("点击上方按钮连接车辆"); updateControls();
    }

    void buildSettings() {
        settingsSheet = new AppUi.Sheet(this, "设置"); LinearLayout panel = settingsSheet.content;
        AppUi.button(panel, "开启状态配色", false, () -> new AlertDialog.Builder(this)
                .setTitle("开启状态配色")
                .setSingleChoiceItems(new String[]{"雾蓝（默认）", "青绿", "柔紫"},
                        getPreferences(MODE_PRIVATE).getInt("activePalette", 0),
                        (dialog, which) -> { getPreferences(MODE_PRIVATE).edit().putInt("activePalette", which).apply(); updateControls(); dialog.dismiss(); })
                .setNegativeButton("取消", null).show());
        AppUi.text(panel, "已解锁为柔和橙色，执行中为浅黄色；配色保存在本机。", 11, AppUi.MUTED);

        AppUi.text(panel, "连接设置", 16, AppUi.TEXT);
        keep = AppUi.button(panel, "连接车辆", true, () -> {
            // The same button disconnects when SharedVehicle is enabled and connects otherwise;
            // its caption is switched in updateControls.
            if (SharedVehicle.enabled()) { VehicleConnectionService.stop(this); line("已手动断开车辆；新的手机或网页命令会重新连接。"); }
            else enableConnection(); updateControls();
        });
        delay = AppUi.button(panel, "空闲断开：" + VehicleConnectionService.holdLabel(this), false, () -> new AlertDialog.Builder(this)
                .setTitle("最后一次操作后保持多久")
                .setItems(new String[]{"30 秒", "2 分钟", "5 分钟", "10 分钟（默认）", "一直保持"}, (dialog, which) -> {
                    // The array follows the menu order. Example: "2 分钟" is index 1, so 120 is
                    // stored and 120000 ms is passed to an active connection. The last choice
                    // stores 0.
                    int seconds = new int[]{30, 120, 300, 600, 0}[which];
                    getPreferences(MODE_PRIVATE).edit().putInt("holdSeconds", seconds).apply();
                    // A changed hold time is pushed to the live connection only when one is
                    // enabled; otherwise it is read from preferences when the next connection
                    // starts.
                    if (SharedVehicle.enabled()) SharedVehicle.enable(seconds * 1000L);
                    updateControls();
                }).show());
        AppUi.text(panel, "新操作会重新计时，网页轮询不会续期。一直保持可能影响车辆休眠；断开不保证车辆立即休眠。", 11, AppUi.MUTED);

        AppUi.text(panel, "车辆与钥匙", 16, AppUi.TEXT);
        AppUi.text(panel, "已绑定过的手机无需重新添加钥匙", 12, AppUi.MUTED);
        vin = new EditText(this); AppUi.input(vin); vin.setHint("车辆 VIN · 17 位");
        vin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Caps the field at 17 characters; saveVin still checks the exact length and characters.
        vin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        vin.setText(getPreferences(MODE_PRIVATE).getString("vin", "")); panel.addView(vin, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        save = AppUi.button(panel, "保存车辆", true, () -> { if (saveVin()) { line("车辆 VIN 已保存"); Toast.makeText(this,"车辆已保存",Toast.LENGTH_SHORT).show(); } });
        // Both key actions save a valid VIN first and close the sheet so their results show on the
        // main screen.
        verify = AppUi.button(panel, "验证手机钥匙", false, () -> { if (saveVin()) { settingsSheet.dismiss(); start(1); } });
        bind = AppUi.button(panel, "添加车辆钥匙", false, () -> { if (saveVin()) { settingsSheet.dismiss(); pairDialog(); } });

        AppUi.text(panel, "网页远程控制", 16, AppUi.TEXT);
        AppUi.text(panel, "配对网页后，将这台手机留在车旁并保持联网。", 12, AppUi.MUTED);
        AppUi.button(panel, "远程网关  →", false, () -> {
            if (busy) { Toast.makeText(this, "请等待当前操作结束", Toast.LENGTH_SHORT).show(); return; }
            // While the gateway is running, the screen opens without saving the VIN, since saveVin
            // would refuse a different VIN at that point anyway.
            if (GatewayService.running || saveVin()) { settingsSheet.dismiss(); startActivity(new Intent(this, GatewayActivity.class)); }
        });
        AppUi.button(panel, "车辆状态与位置", false, () -> { settingsSheet.dismiss(); showState(); });
        AppUi.button(panel, "软件 " + Updater.version(this) + " · 检查更新", false, () -> updater.check(true));
        AppUi.button(panel, "使用说明", false, () -> new AlertDialog.Builder(this).setTitle("使用说明")
                .setMessage("蓝牙控制需要手机在车辆附近。\n\n远程网关运行时，手机也可以控制；手机与网页命令按顺序执行。手机与网页共用蓝牙。默认最后一次操作后 10 分钟自动断开，新操作重新计时；网页轮询不续期。连接窗口内断线只重连，不自动重发车辆动作。\n\n卸载或清除数据会丢失手机钥匙，请覆盖安装更新。\n\n每次主动车辆控制先普通唤醒一次，最后一次操作后重新计时10分钟。自动状态读取不唤醒、不续期。\n\n唤醒亮屏会读取中控屏反馈；当前协议没有单独强制亮屏命令，是否亮屏由车辆决定。")
                .setPositiveButton("知道了", null).show());
    }

    /**
     * Always keyed by the saved VIN, never the text in the input field, so unsaved edits do not
     * change what is shown.
     */
    JSONObject currentState() { return VehicleState.snapshot(this, getPreferences(MODE_PRIVATE).getString("vin", "")); }

    void toggleLock() {
        JSONObject snapshot = currentState();
        // A negative result means the lock state cannot be trusted. Otherwise the result is the
        // mode to send: 3 (lock) or 4 (unlock).
        int cached = ControlState.lockMode(VehicleState.value(snapshot,"车身","车锁"), VehicleState.fresh(snapshot,"车身"));
        if (cached < 0) new AlertDialog.Builder(this).setTitle("车锁状态待确认")
                .setItems(new String[]{"明确执行锁车", "明确执行解锁", "刷新车辆状态"}, (d, which) -> {
                    // Index 2 refreshes state through mode 10 instead of sending a lock command.
                    if (which == 2) start(10); else confirmAction(which == 0 ? "锁车" : "解锁", which == 0 ? 3 : 4);
                }).show();
        else confirmAction(cached == 4 ? "解锁" : "锁车", cached);
    }

    void panelAction(boolean front) {
        JSONObject snapshot = currentState(); String label = front ? "前备箱" : "后备箱";
        // Only a fresh body reading that shows the panel as anything other than "关闭" blocks the
        // request. A stale or closed reading leads to the open confirmation: mode 9 for the front,
        // 6 for the rear.
        if (VehicleState.fresh(snapshot,"车身") && !"关闭".equals(VehicleState.value(snapshot,"车身",label))) {
            new AlertDialog.Builder(this).setTitle(label).setMessage("车辆反馈："+VehicleState.value(snapshot,"车身",label)+"。请在车辆处关闭；此按钮不会发送关盖命令。")
                    .setPositiveButton("知道了",null).show();
        } else confirmAction("开启"+label, front ? 9 : 6);
    }

    /**
     * Each of these three toggles sends the opposite of the cached state without a confirmation
     * dialog. Example: climate reported on leads to mode 12, which turns it off.
     */
    void toggleClimate() { if (!busy) start(VehicleState.on(currentState(), "空调", "空调") ? 12 : 11); }
    void toggleVent() { if (!busy) start(VehicleState.windowsOpen(currentState()) ? 15 : 14); }
    void toggleCharge() { if (!busy) start(VehicleState.on(currentState(), "车身", "充电口") ? 17 : 16); }
    /**
     * Nothing happens while any command runs, while climate is off, or while no finite set
     * temperature is cached. Each press reposts sendTemperature one second out, so the send fires
     * one second after the last press.
     */
    void adjustTemperature(float step) { JSONObject snapshot = currentState(); float base = VehicleState.temperature(snapshot); if (busy || VehicleLane.busy() || !VehicleState.on(snapshot,"空调","空调") || !Float.isFinite(base)) return; draftVin = getPreferences(MODE_PRIVATE).getString("vin",""); temperatureDraft.adjust(base, step, SystemClock.elapsedRealtime()); uiHandler.removeCallbacks(sendTemperature); uiHandler.postDelayed(sendTemperature, 1000); updateControls(); }

    void showState() {
        // Built once and reused. The details text is refreshed on every open, and by
        // updateControls while the sheet is showing.
        if (stateSheet == null) {
            stateSheet = new AppUi.Sheet(this, "车辆状态");
            AppUi.button(stateSheet.content, "唤醒并刷新状态", true, () -> { stateSheet.dismiss(); start(10); });
            AppUi.button(stateSheet.content, "地图查看车辆位置", false, () -> {
                JSONObject snapshot = VehicleState.snapshot(this, getPreferences(MODE_PRIVATE).getString("vin", ""));
                // A null URI means no usable position is cached, and the user is asked to refresh
                // first.
                String uri = VehicleState.mapUrl(snapshot);
                if (uri == null) { Toast.makeText(this, "车辆尚未返回有效位置，请先刷新", Toast.LENGTH_LONG).show(); return; }
                new AlertDialog.Builder(this).setTitle("打开车辆上次位置")
                        .setMessage("请核对下方车辆采样时间；此操作将车辆坐标交给高德地图。断开车辆后不能持续追踪。")
                        .setPositiveButton("打开地图", (d, w) -> {
                            // startActivity throws when no app can handle the URI; the exception
                            // is logged instead of crashing the activity.
                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))); }
                            catch (Exception ex) { line("无法打开地图：" + ex.getMessage()); }
                        }).setNegativeButton("取消", null).show();
            });
            stateDetails = AppUi.text(stateSheet.content, "", 13, AppUi.TEXT); stateDetails.setTextIsSelectable(true);
        }
        stateDetails.setText(VehicleState.details(this, getPreferences(MODE_PRIVATE).getString("vin", "")));
        stateSheet.show();
    }

    void buildRecords() {
        recordsSheet = new AppUi.Sheet(this, "连接记录");
        LinearLayout panel = recordsSheet.content;
        AppUi.button(panel, "复制记录", false, () -> {
            ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("蓝牙控制日志", logs.getText() + "\n后台读取记录：\n" + ConnectionLog.history(this)));
            Toast.makeText(this,"连接记录已复制",Toast.LENGTH_SHORT).show();
        });
        // Interrupting the future alone may not unblock a wait on the link, so the active link is
        // also closed. Requests already sent to the vehicle are not recalled.
        AppUi.button(panel, "取消当前操作", false, () -> { if (task != null) task.cancel(true); Ble link = active; if (link != null) link.close(); });
        AppUi.text(panel, "已发送的车辆请求无法撤回，结果不确定时请检查实车。", 11, AppUi.MUTED);
        logs = AppUi.text(panel, "", 11, AppUi.MUTED); logs.setTextIsSelectable(true);
        AppUi.text(panel, "后台连接与分项读取", 14, AppUi.TEXT);
        backgroundLogs = AppUi.text(panel, "", 11, AppUi.MUTED); backgroundLogs.setTextIsSelectable(true);
    }

    boolean saveVin() {
        // Normalises input before checking. Example: " 5yj3e1ea7kf000001 " becomes
        // "5YJ3E1EA7KF000001", which passes the pattern.
        String code = vin.getText().toString().trim().toUpperCase(Locale.ROOT);
        // Exactly 17 characters from A–Z and 0–9, excluding I, O and Q.
        if (!code.matches("[A-HJ-NPR-Z0-9]{17}")) {
            line("请在设置中输入 17 位有效 VIN，不含 I、O、Q。");
            // Opens settings when needed so the user can see the error on the field.
            if (!settingsSheet.isShowing()) settingsSheet.show();
            vin.setError("请输入 17 位有效 VIN"); return false;
        }
        // Re-saving the same VIN is allowed; switching to another VIN is refused while the gateway
        // or a shared connection is active.
        if ((GatewayService.running || SharedVehicle.enabled()) && !code.equals(getPreferences(MODE_PRIVATE).getString("vin", ""))) {
            line("更换车辆前请先关闭网关并断开车辆。"); return false;
        }
        // Stored in this activity's own preferences file, which every other VIN lookup here also
        // reads.
        getPreferences(MODE_PRIVATE).edit().putString("vin", code).apply(); vin.setError(null); return true;
    }

    void updateControls() {
        boolean enabled = !busy;
        for (View button : controls) { button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .45f); }
        // Guards against calls made before buildSettings has created the settings views.
        if (vin == null) return;
        vin.setEnabled(!busy && !GatewayService.running && !SharedVehicle.enabled());
        bind.setEnabled(!busy && !GatewayService.running); verify.setEnabled(!busy); save.setEnabled(!busy && !GatewayService.running && !SharedVehicle.enabled()); connection.setEnabled(!busy);
        String savedVin = getPreferences(MODE_PRIVATE).getString("vin", "");
        JSONObject snapshot = currentState();
        // Labels the body data as missing, historical (more than 90 s old, taken from its "at"
        // timestamp) or last read.
        JSONObject body = snapshot.optJSONObject("车身"); String age = body == null ? "暂无数据" : System.currentTimeMillis() - body.optLong("at") > 90_000 ? "历史" : "上次读取";
        stateSummary.setText("电量 " + VehicleState.value(snapshot,"电量","电量") + "   ·   车辆详情 ›");
        stateSummary.setContentDescription("电量 "+VehicleState.value(snapshot,"电量","电量")+"，"+age+"，点击查看车辆信息");
        car.state(snapshot);
        if (stateSheet != null && stateSheet.isShowing()) stateDetails.setText(VehicleState.details(this, savedVin));
        VehicleLink.Snapshot link = VehicleLink.snapshot(savedVin);
        boolean climateOn = VehicleState.on(snapshot, "空调", "空调"), windowsOpen = VehicleState.windowsOpen(snapshot), chargeOpen = VehicleState.on(snapshot, "车身", "充电口");
        // Drops a pending temperature when climate reads off or the saved VIN has changed since
        // the draft started.
        if (!climateOn || (!savedVin.equals(draftVin) && temperatureDraft.pending())) cancelTemperature();
        // Shows the draft while one is pending; otherwise shows the reported temperature.
        float temperature = temperatureDraft.value(VehicleState.temperature(snapshot));
        // The comfort buttons are also disabled while the lane runs an operation labelled "网页".
        // Phone operations use the "手机 · " prefix set in start().
        boolean comfortIdle = !busy && !VehicleLane.current().startsWith("网页");
        climateToggle.setText(climateOn ? "空调已开启" : "空调开启"); ventToggle.setText(windowsOpen ? "通风已开启" : "通风开启");
        climateToggle.setActivated(climateOn); ventToggle.setActivated(windowsOpen); climateToggle.setEnabled(comfortIdle); ventToggle.setEnabled(comfortIdle);
        tempValue.setText(Float.isFinite(temperature) ? String.format(Locale.ROOT,"%.1f",temperature) : "—");
        tempValue.setTextColor(temperatureDraft.pending()?AppUi.BLUE:AppUi.TEXT);
        tempValue.setContentDescription(temperatureDraft.pending() ? "待发送温度，停止点击1秒后提交" : "车辆返回设定温度");
        // The arrows stop at the range ends. Example: at 16.0 only the up arrow is enabled.
        boolean tempOn = comfortIdle && climateOn && Float.isFinite(temperature); tempDown.setEnabled(tempOn && temperature > 16); tempUp.setEnabled(tempOn && temperature < 28); tempValue.setAlpha(climateOn?1f:.4f);
        portCaption.setText(chargeOpen?"充电口关闭":"充电口开启"); chargeControl.setActivated(chargeOpen);
        String cachedLock = VehicleState.value(snapshot, "车身", "车锁"); boolean freshBody = VehicleState.fresh(snapshot, "车身");
        ((TextView)((LinearLayout)lockControl).getChildAt(1)).setText(ControlState.lockText(cachedLock,freshBody));
        int palette = getPreferences(MODE_PRIVATE).getInt("activePalette", 0);
        // Mode 3 means the next action would be lock, so the car reads as unlocked and gets style
        // 2. The settings text describes this as the orange unlocked colour.
        AppUi.stateStyle(lockControl, palette, ControlState.lockMode(cachedLock,freshBody)==3 ? 2 : 0);
        AppUi.stateStyle(chargeControl, palette, chargeOpen ? 1 : 0);
        AppUi.stateStyle(climateToggle, palette, climateOn ? 1 : 0);
        AppUi.stateStyle(ventToggle, palette, windowsOpen ? 1 : 0);
        Button[] panels = {frontControl, rearControl}; String[] labels = {"前备箱","后备箱"};
        for (int i=0;i<2;i++){String cached=VehicleState.value(snapshot,"车身",labels[i]);panels[i].setText(labels[i]+"\n"+ControlState.panelText(cached,freshBody));AppUi.stateStyle(panels[i],palette,ControlState.highlighted(cached,freshBody)?1:0);}
        // Honk and flash are reset to idle on every tick and then re-marked below when they are in
        // progress.
        AppUi.stateStyle(honkControl,palette,0);AppUi.stateStyle(flashControl,palette,0);((TextView)((LinearLayout)honkControl).getChildAt(1)).setText("鸣笛");((TextView)((LinearLayout)flashControl).getChildAt(1)).setText("闪灯");
        // The local "in progress" look lasts at most 120 s after start(), even if busy stays true
        // longer.
        boolean localAlert=busy&&SystemClock.elapsedRealtime()-operationAt<120_000;
        // A web-gateway honk or flash also shows here, found by its exact lane label.
        String lane=VehicleLane.current(); boolean honkBusy=(localAlert&&operationMode==7)||lane.equals("网页 · honk"); boolean flashBusy=(localAlert&&operationMode==8)||lane.equals("网页 · flash");
        if(honkBusy){AppUi.stateStyle(honkControl,palette,3);honkControl.setAlpha(1f);((TextView)((LinearLayout)honkControl).getChildAt(1)).setText("鸣笛中");}
        if(flashBusy){AppUi.stateStyle(flashControl,palette,3);flashControl.setAlpha(1f);((TextView)((LinearLayout)flashControl).getChildAt(1)).setText("闪灯中");}
        if (recordsSheet != null && recordsSheet.isShowing()) backgroundLogs.setText(ConnectionLog.history(this));
        // Turns the link phase into a caption. While a shared connection is enabled, "未连接" is
        // shown as reconnecting; any other phase is shown unchanged.
        String linkLabel=link.phase.equals("未连接")&&SharedVehicle.enabled()?"蓝牙断开 · 正在重连":link.phase.equals("已认证")?"蓝牙已连接 · 钥匙已认证":link.phase.equals("已连接")?"蓝牙已连接 · 未认证":link.phase;
        connection.setText(linkLabel + (busy ? " · 操作中" : "")); keep.setText(SharedVehicle.enabled() ? "立即断开车辆" : "连接车辆"); delay.setText("空闲断开：" + VehicleConnectionService.holdLabel(this));
        boolean ready=link.phase.equals("已认证")||link.phase.equals("已连接"); connection.setTextColor(ready?0xff468574:AppUi.BLUE); connection.setBackground(AppUi.shape(ready?0xffe6f1ed:0xffe9eff5,14,this));
        String verified=link.verifiedAt>0?"上次认证 "+new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date(link.verifiedAt)):"本次打开尚未认证";
        // Remaining milliseconds are rounded up to whole seconds. Example: 1500 ms shows 2 s and
        // 1000 ms shows 1 s. Long.MAX_VALUE means the connection is held with no limit.
        vehicleMeta.setText(VehicleLane.busy() ? "正在执行："+VehicleLane.current() : link.phase.equals("已认证")?verified+(SharedVehicle.enabled()?(SharedVehicle.remaining()==Long.MAX_VALUE?" · 一直保持":" · "+((SharedVehicle.remaining()+999)/1000)+"秒后断开"):" · 新操作自动连接"):link.detail);
        gatewayStatus.setText(GatewayService.connectionSummary());
        SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
        long finished = preferences.getLong("lastResultAt",0);
        // Each gateway result is logged once. Results that finish while busy are not marked as
        // seen, so they are logged on the first tick after the command ends. The field starts at
        // 0, so the last stored result is logged once after launch.
        if (finished > lastGatewayResult && !busy) { lastGatewayResult = finished; line("网页操作："+preferences.getString("lastResult","")); }
    }
    /**
     * finishedAt of the last gateway result written to the log.
     */
    long lastGatewayResult;

    void confirmAction(String label, int mode) {
        if(busy)return;
        // The busy check happens before the dialog opens; start() checks again when the user
        // confirms.
        new AlertDialog.Builder(this).setTitle(label).setMessage("确认向当前车辆发送此操作？手机需要在车辆蓝牙范围内。")
                .setPositiveButton("确认",(d,w)->start(mode)).setNegativeButton("取消",null).show();
    }

    void pairDialog() {
        if(busy)return;
        new AlertDialog.Builder(this).setTitle("选择钥匙类型")
                .setItems(new String[]{"官方示例方式（已实测完成登记）", "安卓驾驶员钥匙"}, (d, which) ->
                        new AlertDialog.Builder(this).setTitle("添加手机钥匙").setMessage((which == 0
                                        ? "此方式申请车主级权限，包括管理其他钥匙。" : "此方式申请驾驶员权限。") +
                                "请求发出后直接放实体卡，再按车屏提示确认；不需要等待先弹窗。继续使用本机现有密钥。")
                                .setPositiveButton("开始添加", (dialog, option) -> start(which == 0 ? 5 : 0))
                                .setNegativeButton("取消", null).show()).show();
    }

    void line(String text) {
        // Callable from the worker thread; the text is applied on the UI thread and dropped once
        // the activity is destroyed.
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            String output = logs.getText().toString();
            // Once the log passes 14000 characters, only the last 10000 are kept. The next trim
            // happens only after it grows past 14000 again.
            if (output.length() > 14000) output = output.substring(output.length() - 10000);
            logs.setText(output + "\n" + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "  " + text);
            // The status card always shows the most recent line.
            status.setText(text);
        });
    }

    boolean permissions() {
        // API 31 and later also need the runtime scan and connect permissions; older versions need
        // only fine location.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // Requests the whole set if any one is missing and returns false. The command is not
        // retried after a grant, so the user has to tap again.
        for (String permission:needed) if (checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED) { requestPermissions(needed,10); line("请授予蓝牙/定位权限，然后再次点击操作。"); return false; }
        return true;
    }

    boolean enableConnection() {
        // The VIN is validated and saved before permissions are requested, so a bad VIN never
        // triggers a permission prompt.
        if (!saveVin() || !permissions()) return false;
        try { VehicleConnectionService.start(this); return true; }
        catch (Exception ex) { line("无法开启后台连接：" + ex.getMessage()); return false; }
    }

    void start(int mode) {
        // Any other command discards a pending temperature; mode 13 is itself the send of that
        // draft.
        if (mode != 13) cancelTemperature();
        // Adding a key (modes 0 and 5) is refused while the remote gateway is running.
        if ((mode==0||mode==5) && GatewayService.running) { line("添加钥匙前请先停止远程网关。"); return; }
        // enableConnection() also saves the VIN, so the value read on the next line is the
        // validated one.
        if (busy || !enableConnection()) return;
        final String savedVin = getPreferences(MODE_PRIVATE).getString("vin", "");
        final float requestedTemperature = selectedTemperature;
        // busy is set before submit and controls are redrawn right away, so a second tap in the
        // same frame finds busy true.
        operationMode=mode; operationAt=SystemClock.elapsedRealtime(); busy = true; updateControls(); line("已加入车辆操作队列，优先复用已连接蓝牙。");
        task = worker.submit(() -> {
            String labelText = modeLabel(mode);
            // The lease label carries the phone prefix and the mode name, and is shown in
            // vehicleMeta while held. try-with-resources releases the lease however the block
            // exits.
            try (VehicleLane.Lease lease=VehicleLane.acquire("手机 · "+labelText,30_000)) {
                Ble ble = null;
                try {
                    // Reuses an existing shared link where possible; log messages come back
                    // through line().
                    ble = SharedVehicle.borrow(this, savedVin, this::line);
                    active = ble; Vehicle vehicle = new Vehicle(ble, loadKeys(), savedVin, this::line);
                    // Mode 8 and any unlisted mode fall through to flash in the final else,
                    // matching modeLabel's default.
                    if (mode==0||mode==5) vehicle.enroll(mode==5);
                    else if (mode==1) { vehicle.handshake(); line("车辆连接已验证，空闲 "+VehicleConnectionService.holdLabel(this)+"。"); }
                    else if (mode==2) vehicle.wake();
                    else if (mode==3) vehicle.lock();
                    else if (mode==4) vehicle.unlock();
                    else if (mode==6) vehicle.trunk();
                    else if (mode==7) vehicle.honk();
                    else if (mode==16) vehicle.chargePort(true);
                    else if (mode==17) vehicle.chargePort(false);
                    else if (mode==11) vehicle.climate(true);
                    else if (mode==12) vehicle.climate(false);
                    else if (mode==13) vehicle.temperature(requestedTemperature);
                    else if (mode==14) vehicle.windows(true);
                    else if (mode==15) vehicle.windows(false);
                    else if (mode==9) vehicle.frunk();
                    else if (mode==10) {
                        // Refresh wakes the car, then reads body and extended state in separate
                        // try blocks so that a failure in one does not skip the other.
                        vehicle.wake();
                        try { VehicleState.body(this, vehicle); }
                        catch (Exception ex) { line("车身读取失败："+ex.getMessage()); }
                        try { VehicleState.extended(this, vehicle); line("本轮分项查询完成，结果及错误见状态详情。"); }
                        catch (Exception ex) { line("详细状态读取失败："+ex.getMessage()); }
                    }
                    else vehicle.flash();
                    // The action is reported as completed before the follow-up reads, so their
                    // failures are only logged and do not reach operationFailed.
                    runOnUiThread(() -> { operationMode=-1; if(!isDestroyed())updateControls(); }); SharedVehicle.completed(ble);
                    // Comfort modes 11 to 15 read back the affected state group, 8 for windows and
                    // 3 otherwise, to report the outcome. A failed read is logged as "accepted but
                    // not yet read".
                    if (mode>=11&&mode<=15) {
                        try { long actionAt=System.currentTimeMillis(); VehicleState.read(this, vehicle, new int[]{mode==14||mode==15?8:3}, 30000L); line(VehicleState.feedback(this, savedVin, mode==14||mode==15, actionAt)); }
                        catch (Exception ignored) { line("设置已接受；实际状态暂未读到，请稍后刷新。"); }
                    }
                    else if (mode==1||mode==2) { try { VehicleState.read(this, vehicle, new int[]{8,2,7,3}, 65000); } catch (Exception ex) { line("电量/位置读取："+ex.getMessage()); } }
                    // Every mode except refresh, which already read the body, refreshes body state
                    // afterwards. For the charge port modes, the new port reading is logged.
                    if (mode!=10) { try { VehicleState.body(this, vehicle);
                        if (mode==16||mode==17) line("车辆已接受设置；充电口反馈："+VehicleState.value(VehicleState.snapshot(this,savedVin),"车身","充电口"));
                    } catch (Exception ex) { line("操作已确认，状态暂未刷新："+ex.getMessage()); } }
                    if (mode==2) line(VehicleState.screenFeedback(this, savedVin));
                } catch (Exception ex) {
                    // Reports the failure for this link and rethrows, so the outer catch writes
                    // the message to the log.
                    SharedVehicle.operationFailed(ble, ex);
                    throw ex;
                } finally {
                    // Runs on success and failure alike, handing the link back and clearing active
                    // so later cancels do not close a link that has been returned.
                    SharedVehicle.release(ble);
                    active = null;
                }
            } catch (InterruptedException ex) { line("操作已取消；已发送的车辆请求无法撤回，不会自动重发。"); Thread.currentThread().interrupt(); }
            catch (Exception ex) { line("未完成："+ex.getClass().getSimpleName()+" · "+ex.getMessage()); }
            finally { runOnUiThread(() -> { busy=false; operationMode=-1; if(!isDestroyed())updateControls(); }); }
        });
    }

    /**
     * Gives each mode a label for the lane; 8 and any unknown mode map to flash, like the dispatch
     * in start().
     */
    static String modeLabel(int mode) {
        if (mode == 1) return "检测连接";
        if (mode == 0 || mode == 5) return "添加钥匙";
        if (mode == 2) return "唤醒亮屏";
        if (mode == 3) return "锁车";
        if (mode == 4) return "解锁";
        if (mode == 6) return "后备箱";
        if (mode == 7) return "鸣笛";
        if (mode == 9) return "前备箱";
        if (mode == 10) return "刷新状态";
        if (mode == 11) return "开启空调";
        if (mode == 12) return "关闭空调";
        if (mode == 13) return "设定温度";
        if (mode == 14) return "车窗通风";
        if (mode == 15) return "关闭车窗";
        if (mode == 16) return "打开充电口";
        if (mode == 17) return "关闭充电口";
        return "闪灯";
    }

    KeyPair loadKeys() throws Exception { return KeyVault.loadKeys(this); }

    /**
     * tick is posted here and removed in onPause, so only one copy runs per foreground period.
     */
    @Override protected void onResume() { super.onResume(); GatewayAuto.startIfReady(this); uiHandler.post(tick); if (updater!=null){ updater.resumeInstall(); updater.check(false);} }
    /**
     * Drops an unsent temperature so it cannot be sent while the screen is away.
     */
    @Override protected void onPause() { cancelTemperature(); uiHandler.removeCallbacks(tick); super.onPause(); }
    /**
     * Dismisses the sheets to avoid leaked windows, cancels and interrupts the running task,
     * closes any active link, then stops the worker thread.
     */
    @Override protected void onDestroy() { cancelTemperature(); uiHandler.removeCallbacks(tick); if(stateSheet!=null)stateSheet.dismiss(); if(settingsSheet!=null)settingsSheet.dismiss(); if(recordsSheet!=null)recordsSheet.dismiss(); if(task!=null)task.cancel(true); Ble link=active; if(link!=null)link.close(); worker.shutdownNow(); super.onDestroy(); }
}
