/*
 * Screen for running the remote gateway. It lets the user start or stop GatewayService, turn
 * auto-start on or off, and pair with the web console from a sheet. Pairing posts the entered code
 * on a worker thread, then stores the returned token through GatewaySecrets and the device id in
 * the "gateway" preferences, then starts the gateway. start() checks the saved VIN, then a stored
 * token, then runtime permissions, before handing off to GatewayAuto.startIfReady. While the
 * screen is resumed, a 500 ms loop redraws the status from the service summary, the vehicle phase
 * and the stored status text.
 */
package local.teslawake;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

public class GatewayActivity extends Activity {
    EditText code;
    TextView state;
    TextView pairFeedback;
    AppUi.Sheet pairingSheet;
    /**
     * Written on the worker thread and read on the UI thread. While it is true, both start() and a
     * second pair() return early.
     */
    volatile boolean pairing;
    final Handler handler = new Handler();
    /**
     * Reposts itself every 500 ms. onResume posts it and onPause removes it, so it runs only while
     * the screen is in the foreground.
     */
    final Runnable refresh = new Runnable() {
        @Override public void run() {
            // The VIN and the status are read from preferences on every tick, so values saved
            // elsewhere show up here without reopening the screen.
            state.setText(GatewayService.connectionSummary()
                    + "\n车辆：" + VehicleLink.snapshot(getSharedPreferences("MainActivity",MODE_PRIVATE).getString("vin","")).phase
                    + "\n" + getSharedPreferences("gateway", MODE_PRIVATE).getString("status", "尚未配对"));
            handler.postDelayed(this,500);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = AppUi.fixedPage(this);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,AppUi.dp(this,56)));
        TextView title=new TextView(this); title.setText("远程网关");
        title.setTextSize(24); title.setTextColor(AppUi.TEXT); bar.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        bar.addView(AppUi.navButton(this,"返回",this::finish),new LinearLayout.LayoutParams(AppUi.dp(this,60),AppUi.dp(this,44)));
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL); center.setGravity(Gravity.CENTER);
        root.addView(center,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        AppUi.text(center,"GATEWAY.EXAMPLE",11,AppUi.BLUE).setGravity(Gravity.CENTER);
        // The vehicle drawing is added only on screens taller than 500 dp.
        if(getResources().getConfiguration().screenHeightDp>500)
            center.addView(new AppUi.Car(this),new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        state=AppUi.text(center,"",13,AppUi.BLUE);
        state.setGravity(Gravity.CENTER); state.setMaxLines(4);
        state.setEllipsize(TextUtils.TruncateAt.END);
        AppUi.button(root,"开启远程网关",true,() -> start());
        // Auto-start is cleared before the service is stopped, so opening the app does not start
        // the gateway again.
        AppUi.button(root,"停止远程网关",false,() -> {
            GatewayAuto.enabled(this,false);
            stopService(new Intent(this,GatewayService.class));
        });
        Switch auto = new Switch(this);
        auto.setText("打开 APP 自动开启网页网关"); auto.setTextSize(13); auto.setTextColor(AppUi.TEXT);
        auto.setChecked(GatewayAuto.enabled(this)); root.addView(auto);
        // Turning the switch on stores the flag and tries to start right away; turning it off only
        // stores the flag.
        auto.setOnCheckedChangeListener((view,on)->{GatewayAuto.enabled(this,on); if(on) start();});
        // The lambda reads pairingSheet when it is clicked, so it does not matter that the sheet
        // is built only below.
        AppUi.button(root,"网页配对与设置",false,() -> pairingSheet.show());
        AppUi.text(root,"手机与网页共用蓝牙；空闲按设置自动断开",11,AppUi.MUTED).setGravity(Gravity.CENTER);
        pairingSheet = new AppUi.Sheet(this,"网页配对");
        LinearLayout box=pairingSheet.content;
        AppUi.text(box,"在网页“设置”中生成配对码，然后输入下方。",13,AppUi.MUTED);
        code=new EditText(this); AppUi.input(code); code.setHint("输入网页配对码"); box.addView(code);
        AppUi.button(box,"配对网页控制台",true,this::pair);
        pairFeedback=AppUi.text(box,"",12,AppUi.BLUE);
        AppUi.button(box,"打开车辆控制网页",false,()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://gateway.example/"))));
        AppUi.text(box,"在 realme 系统设置中允许后台运行。系统杀后台或网络中断时，网页将显示离线。",12,AppUi.MUTED);
        AppUi.text(box,"更换配对前请停止网关；已经开始的车辆操作无法撤回。",12,AppUi.MUTED);
    }

    void pair() {
        // Pairing is refused while a request is in flight or the service is running.
        if(pairing||GatewayService.running){pairFeedback.setText("请先停止网关并等待当前操作结束");return;}
        // Dashes and whitespace are stripped before the check, so "0123-4567 89ab-cdef" becomes
        // "0123456789abcdef". That passes, because exactly 16 hex digits are required in either
        // case.
        String value=code.getText().toString().replaceAll("[-\\s]","");
        if(!value.matches("(?i)[a-f0-9]{16}")){pairFeedback.setText("请输入网页生成的 16 位配对码");return;}
        pairing=true; pairFeedback.setText("正在配对…");
        new Thread(() -> {
            try {
                // A null token sends the request without an Authorization header. The device model
                // is sent as the device name.
                JSONObject response=GatewayNet.post("/api/device/pair",null,
                        new JSONObject().put("code",value).put("name",Build.MODEL));
                // The token is saved before the preferences are written, so the success status is
                // stored only after the token is on disk. A failure in save() goes to the catch
                // block.
                GatewaySecrets.save(this,response.getString("token"));
                getSharedPreferences("gateway",MODE_PRIVATE).edit()
                        .putString("device",response.getString("id"))
                        .putString("status","网站配对成功，可以开启网关").commit();
                runOnUiThread(() -> {
                    if(isDestroyed()) return;
                    code.setText(""); pairFeedback.setText("配对成功");
                    // pairing is cleared before start(), because start() returns at once while it
                    // is true.
                    pairingSheet.dismiss(); pairing=false;
                    GatewayAuto.enabled(this,true);
                    start();
                });
            } catch(Exception exception) {
                // The failure is also written to preferences, so the refresh loop keeps showing it
                // after the sheet is closed.
                String message="配对失败："+exception.getMessage();
                getSharedPreferences("gateway",MODE_PRIVATE).edit()
                        .putString("status",message).apply();
                runOnUiThread(() -> {
                    if(!isDestroyed()) pairFeedback.setText(message);
                });
            } finally {
                // The flag is reset on both the success path and the failure path.
                pairing=false;
            }
        }).start();
    }

    void start() {
        if(pairing||GatewayService.running)return;
        // A VIN must be 17 uppercase letters or digits, with I, O and Q excluded.
        if(!getSharedPreferences("MainActivity",MODE_PRIVATE).getString("vin","")
                .matches("[A-HJ-NPR-Z0-9]{17}")){
            state.setText("请先在首页设置中保存 VIN 并确认车辆已绑定");return;
        }
        // A missing token (an empty string) and a failed load are both treated as not paired.
        try{if(GatewaySecrets.load(this).isEmpty())throw new Exception();}catch(Exception ignored){
            state.setText("请先配对网站");return;
        }
        String[] needed;
        // The required permissions depend on the API level: 33 and up adds notifications, 31 and
        // up needs Bluetooth scan and connect, and below 31 only fine location is needed. These
        // lists match GatewayAuto.permissions().
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)needed=new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS};
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)needed=new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.ACCESS_FINE_LOCATION};
        else needed=new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for(String permission:needed)
            if(checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED){
                // If any permission is missing, the whole set is requested. The request code 20 is
                // matched in onRequestPermissionsResult.
                requestPermissions(needed,20);return;
            }
        // The flag is set first because startIfReady returns early when auto-start is disabled.
        GatewayAuto.enabled(this,true);
        GatewayAuto.startIfReady(this);
    }

    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){
        super.onRequestPermissionsResult(code,permissions,results);
        if(code==20){
            // A single denied entry stops here. Otherwise start() runs all of its checks again.
            for(int result:results)if(result!=PackageManager.PERMISSION_GRANTED)return;
            start();
        }
    }

    @Override protected void onDestroy() {
        // The sheet is dismissed so its window does not stay attached to a destroyed activity.
        if(pairingSheet!=null) pairingSheet.dismiss();
        super.onDestroy();
    }
    @Override protected void onPause() {handler.removeCallbacks(refresh);super.onPause();}
    @Override protected void onResume() {super.onResume();handler.post(refresh);}
}
