/*
 * Decides whether the gateway foreground service may be started without the user, and keeps the
 * auto-start flag in the "gateway" preferences, which reads as true when it was never set.
 * startIfReady returns without any message unless all of these hold: the flag is on, the service
 * is not running, a valid 17-character VIN is saved, every permission for this API level is
 * granted, and a non-empty token is stored. Only an exception while loading the token or starting
 * the service is recorded as status text.
 */
package local.teslawake;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

final class GatewayAuto {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("gateway",Context.MODE_PRIVATE)
                .getBoolean("autoEnabled",true);
    }
    static void enabled(Context context, boolean value) {
        context.getSharedPreferences("gateway",Context.MODE_PRIVATE).edit()
                .putBoolean("autoEnabled",value).apply();
    }
    static String[] permissions() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.POST_NOTIFICATIONS};
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)return new String[]{
                Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
    static void startIfReady(Context context) {
        if(!enabled(context)||GatewayService.running)return;
        String vin=context.getSharedPreferences("MainActivity",Context.MODE_PRIVATE)
                .getString("vin","");
        if(!vin.matches("[A-HJ-NPR-Z0-9]{17}"))return;
        // Missing permissions are not requested here, because this path has only a Context. It
        // simply returns.
        for(String permission:permissions())
            if(context.checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)
                return;
        try {
            if(GatewaySecrets.load(context).isEmpty())return;
            context.startForegroundService(new Intent(context,GatewayService.class));
        } catch(Exception exception) {
            context.getSharedPreferences("gateway",Context.MODE_PRIVATE).edit()
                    .putString("status","网关未启动："+exception.getMessage()).apply();
        }
    }
}
