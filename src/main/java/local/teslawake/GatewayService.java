/*
 * Runs a foreground Android service that links a web server to the vehicle. A worker thread polls
 * the server about every three seconds and runs any command it returns over the shared vehicle
 * link. A heartbeat thread posts vehicle state every eight seconds. Both threads stamp lastContact
 * on success and set networkFailed on error, and connectionSummary turns these into a status line.
 * Before acting on the car, execute saves the command id and a provisional "unknown" result, so an
 * interrupted run still leaves a result to resend on the next loop.
 */
package local.teslawake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GatewayService extends Service {
    /**
     * Set only by onDestroy; both threads and the command checks read it to stop before sending
     * further vehicle actions.
     */
    volatile boolean stopping;
    Thread worker, heartbeat;
    PowerManager.WakeLock wakeLock;
    SharedPreferences prefs;
    /**
     * Link borrowed for the command in progress, kept here so onDestroy can close it and unblock a
     * waiting action.
     */
    volatile Ble active;
    public static volatile boolean running;
    /**
     * The live instance, read by the static connectionSummary; onDestroy clears it only while it
     * still points at this instance.
     */
    private static volatile GatewayService current;
    volatile boolean networkFailed;
    /**
     * Elapsed-realtime milliseconds of the last successful server call; 0 means no call has
     * succeeded yet.
     */
    volatile long lastContact;

    @Override public IBinder onBind(Intent intent) { return null; }

    static String connectionSummary(){
        GatewayService service=current;
        if(!running||service==null) return "网页网关：未开启 · 手机可直接控制";
        if(service.stopping) return "网页网关：正在停止";
        if(service.networkFailed) return "网页网关：网络断开 · 正在重连";
        if(service.lastContact==0) return "网页网关：正在连接服务器";
        // With a poll every three seconds and a heartbeat every eight, the 20-second window allows
        // a few missed calls; for example, contact 25 000 ms ago gives the "awaiting confirmation"
        // text.
        long age=SystemClock.elapsedRealtime()-service.lastContact;
        return age<20_000?"网页网关：在线 · 手机控制可用":"网页网关：运行中 · 联网待确认";
    }

    /**
     * apply() writes asynchronously, which is enough for display text; state that must survive a
     * crash uses commit() instead.
     */
    void status(String value){prefs.edit().putString("status",value).apply();}
    void contact(){networkFailed=false;lastContact=SystemClock.elapsedRealtime();}

    @Override public int onStartCommand(Intent intent,int flags,int startId) {
        // The notification's stop button arrives here, turning off automatic start before the
        // service ends itself.
        if(intent!=null&&"stop".equals(intent.getAction())){
            GatewayAuto.enabled(this,false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Ensures a second start request never spawns another worker while one is running.
        if(running) return START_NOT_STICKY;
        prefs=getSharedPreferences("gateway",MODE_PRIVATE);
        NotificationManager manager=getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("gateway","车辆远程网关",NotificationManager.IMPORTANCE_LOW));
        // Request codes 0 and 1 keep the open and stop intents distinct, so neither replaces the
        // other.
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,GatewayActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,GatewayService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification=new Notification.Builder(this,"gateway")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("车辆远程网关运行中")
                .setContentText("网页与手机均可控制，车辆操作按顺序执行")
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,"停止网关",stop).build())
                .build();
        // On Q and later the foreground type must be given; both branches post notification 22.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(22,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(22,notification);
        current=this;running=true;stopping=false;
        wakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"teslawake:gateway");
        // The wake lock times out after ten minutes; the loop re-acquires it whenever it is no
        // longer held.
        wakeLock.acquire(10*60*1000L);
        worker=new Thread(this::loop,"tesla-web-gateway");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread; every exit, including a revoked token, passes through finally and
     * stops the service.
     */
    void loop(){
        try{
            String token=GatewaySecrets.load(this);
            if(token.isEmpty()) throw new Exception("网关尚未配对");
            String vin=getSharedPreferences("MainActivity",MODE_PRIVATE).getString("vin","");
            // Accepts exactly 17 characters of digits and capitals other than I, O and Q.
            if(!vin.matches("[A-HJ-NPR-Z0-9]{17}")) throw new Exception("缺少有效 VIN");
            heartbeat=new Thread(()->{
                while(!stopping) try{
                    Thread.sleep(8000);
                    VehicleLink.Snapshot s=VehicleLink.snapshot(vin);
                    GatewayNet.post("/api/device/heartbeat",token,new JSONObject().put("vehiclePhase",s.phase).put("vehicleDetail",s.detail).put("keepConnected",SharedVehicle.enabled()).put("appVersion",Updater.version(this)).put("vehicleState",VehicleState.snapshot(this,vin)));
                    // Heartbeat errors only set networkFailed; interruption is its only way out
                    // besides stopping.
                    contact();
                }catch(InterruptedException ignored){return;}catch(Exception ignored){networkFailed=true;}
            },"gateway-heartbeat");
            heartbeat.start();
            int failureCount=0;
            while(!stopping){
                try{
                    if(!wakeLock.isHeld()) wakeLock.acquire(10*60*1000L);
                    // A saved result from an earlier run is resent before polling; a 404 or 409
                    // reply also discards it, so it is not retried forever.
                    String pending=prefs.getString("pending","");
                    if(!pending.isEmpty()) try{GatewayNet.post("/api/device/result",token,new JSONObject(pending));contact();prefs.edit().remove("pending").commit();}
                        catch(GatewayNet.Failure reported){if(reported.status!=404&&reported.status!=409)throw reported;prefs.edit().remove("pending").commit();}
                    VehicleLink.Snapshot snapshot=VehicleLink.snapshot(vin);
                    JSONObject response=GatewayNet.post("/api/device/poll",token,new JSONObject().put("vehiclePhase",snapshot.phase).put("vehicleDetail",snapshot.detail).put("keepConnected",SharedVehicle.enabled()).put("appVersion",Updater.version(this)).put("vehicleState",VehicleState.snapshot(this,vin)));
                    contact();
                    failureCount=0;
                    // An absent command means the server has nothing queued.
                    JSONObject command=response.optJSONObject("command");
                    if(command!=null) execute(command,token,vin);
                    else status("网关在线 · 手机与网页控制可用");
                    Thread.sleep(3000);
                } catch(GatewayNet.Failure f){
                    networkFailed=true;
                    if(f.status==401){status("网关授权已撤销，请重新配对网站");return;}
                    // Back-off grows by three seconds per consecutive failure up to 30 seconds:
                    // the first failure waits 3 s, the fourth 12 s, the tenth and later 30 s; a
                    // successful poll resets the count.
                    status("网络响应："+f.getMessage());failureCount++;Thread.sleep(Math.min(30_000,failureCount*3000L));
                } catch(InterruptedException e){return;} catch(Exception e){networkFailed=true;status("等待重连："+e.getMessage());failureCount++;Thread.sleep(Math.min(30_000,failureCount*3000L));}
            }
        } catch(Exception e){status("网关停止："+e.getMessage());}
        finally{stopSelf();}
    }

    void execute(JSONObject command,String token,String vin) throws Exception {
        String id=command.getString("id"),action=command.getString("action");
        // Whitelist of actions the switch below can run; anything else aborts before any state is
        // written.
        List<String> actions=Arrays.asList("lock","unlock","wake","trunk","frunk","refresh","climate_on","climate_off","temperature","vent","windows_close","charge_open","charge_close","honk","flash");
        if(!actions.contains(action)) throw new Exception("服务器下发未知动作");
        // The remaining time is turned into an elapsed-realtime deadline, so later checks are
        // unaffected by wall-clock changes.
        long expiresAt=SystemClock.elapsedRealtime()+command.getLong("remainingMs");
        // Expired commands and ones already started are skipped
        if(command.getLong("remainingMs")<=0||id.equals(prefs.getString("lastId",""))) return;
        // The id is committed before the start call, so a crash after this point can never replay
        // the same command; a failed start call takes it back, so the next poll can run it.
        if(!prefs.edit().putString("lastId",id).commit()) throw new Exception("无法记录命令，未执行");
        try{GatewayNet.post("/api/device/start",token,new JSONObject().put("id",id));}catch(Exception e){prefs.edit().remove("lastId").commit();throw e;}contact();
        // Stays as the pending result unless the action completes, so an interrupted run reports
        // "unknown" rather than nothing.
        JSONObject result=new JSONObject().put("id",id).put("status","unknown").put("message","手机执行中断，车辆结果未确认");
        if(!prefs.edit().putString("pending",result.toString()).commit()) throw new Exception("无法保存结果状态，未执行");
        try{
            if(stopping||Thread.currentThread().isInterrupted()) throw new InterruptedException("网关已停止，未发送动作");
            VehicleConnectionService.start(this);status("网页命令等待车辆通道："+action);
            // The lease wait is bounded by the time left before the deadline, and the deadline is
            // checked again once it is granted.
            try(VehicleLane.Lease lease=VehicleLane.acquire("网页 · "+action,expiresAt-SystemClock.elapsedRealtime())){
            if(stopping||SystemClock.elapsedRealtime()>=expiresAt) throw new Exception("命令已过期或网关已停止，未发送动作");
            status("正在执行网页命令："+action);
            Ble ble=null;
            try{
             // Publishing the link in active lets onDestroy close it mid-action.
             ble=SharedVehicle.borrow(this,vin,this::status);active=ble;
             if(stopping||SystemClock.elapsedRealtime()>=expiresAt) throw new Exception("命令过期或网关停止，未发送车辆动作");
            Vehicle vehicle=new Vehicle(ble,KeyVault.loadKeys(this),vin,this::status);
            switch(action){case "lock"->vehicle.lock();case "unlock"->vehicle.unlock();case "wake"->vehicle.wake();case "trunk"->vehicle.trunk();case "frunk"->vehicle.frunk();case "charge_open"->vehicle.chargePort(true);case "charge_close"->vehicle.chargePort(false);case "climate_on"->vehicle.climate(true);case "climate_off"->vehicle.climate(false);case "temperature"->vehicle.temperature((float)command.getJSONObject("parameters").getDouble("celsius"));case "vent"->vehicle.windows(true);case "windows_close"->vehicle.windows(false);case "honk"->vehicle.honk();case "flash"->vehicle.flash();case "refresh"->{vehicle.wake();try{VehicleState.body(this,vehicle);}catch(Exception f){status("车身读取失败："+f.getMessage());}try{VehicleState.extended(this,vehicle);}catch(Exception f){status("状态读取失败："+f.getMessage());}}}
            // Reported before the follow-up reads, so a failed read below does not count as a
            // failed operation.
            SharedVehicle.completed(ble);
            String message=action.equals("refresh")?"；分项结果和失败原因见状态详情":"";
            if(action.equals("wake"))try{VehicleState.read(this,vehicle,new int[]{8,2,7,3},65_000);}catch(Exception f){status("电量/位置读取："+f.getMessage());}
            // Climate and window actions read back one state group and report what the car shows;
            // a failed read still marks the command confirmed with a softer message.
            if(Arrays.asList("climate_on","climate_off","temperature","vent","windows_close").contains(action))try{long actionAt=System.currentTimeMillis();VehicleState.read(this,vehicle,new int[]{action.equals("vent")||action.equals("windows_close")?8:3},30_000);message="；"+VehicleState.feedback(this,vin,action.equals("vent")||action.equals("windows_close"),actionAt);}catch(Exception f){message="；设置已接受，实际状态暂未读取，请稍后刷新";}
            if(!action.equals("refresh"))try{VehicleState.body(this,vehicle);if(action.startsWith("charge_"))message="；充电口反馈："+VehicleState.value(VehicleState.snapshot(this,vin),"车身","充电口");}catch(Exception f){status("动作已确认，状态刷新暂不可用");}
            // Overwrites any charge-port text, though wake never sets one.
            if(action.equals("wake"))message="；"+VehicleState.screenFeedback(this,vin);
            // Only reached when the action and its lease succeed; every failure path leaves status
            // "unknown".
            result.put("status","confirmed").put("message","车辆已认证响应"+message);
            }catch(Exception e){SharedVehicle.operationFailed(ble,e);throw e;}
            finally{SharedVehicle.release(ble);active=null;}
            }
        } catch(Exception e){if(e instanceof InterruptedException)Thread.currentThread().interrupt();String report="结果未确认："+e.getMessage();result.put("status","unknown").put("message",report.substring(0,Math.min(480,report.length())));}
        // The message kept for the server is cut to 480 characters; saving the final result must
        // succeed before it is posted.
        if(!prefs.edit().putString("pending",result.toString()).putString("lastResult",action+" · "+result.getString("message")).putLong("lastResultAt",System.currentTimeMillis()).commit()) throw new Exception("结果保存失败，请检查实车");
        // If this post throws, pending stays saved and the loop resends it on its next pass.
        GatewayNet.post("/api/device/result",token,result);contact();prefs.edit().remove("pending").commit();status(result.getString("message"));
    }

    @Override public void onDestroy() {
        // Closing the active link and interrupting both threads breaks them out of blocking calls
        // so they notice stopping.
        stopping=true;Ble ble=active;if(ble!=null)ble.close();if(worker!=null)worker.interrupt();if(heartbeat!=null)heartbeat.interrupt();
        if(current==this){running=false;current=null;}
        // The lock may already have expired after its ten-minute timeout, hence the isHeld check.
        if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();
        stopForeground(true);super.onDestroy();
    }
}
