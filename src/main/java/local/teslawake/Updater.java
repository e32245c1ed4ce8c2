/*
 * Checks a JSON release manifest from the fixed HTTPS host and offers a newer version in a dialog.
 * It then downloads the APK into the cache, checks its SHA-256 and package identity, and hands it
 * to the system installer. check and download run on background threads and share the checking
 * flag, so a second request is ignored while one is running; results come back through
 * runOnUiThread. pending holds the verified manifest between download and install, and
 * awaitingPermission carries an install across a trip to the unknown-sources settings screen.
 */
package local.teslawake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

// 应用自动更新。更新下载和车辆操作互斥，安装包必须通过签名与版本降级校验。
final class Updater {
    final Activity activity;
    /**
     * Set on the calling thread and cleared in the worker's finally block, so the flag stays up
     * until a network job ends, whether it succeeded or failed.
     */
    volatile boolean checking;
    JSONObject pending;
    boolean awaitingPermission;

    Updater(Activity a) {
        activity = a;
    }

    static String version(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "未知";
        }
    }

    /**
     * From API 28 the long version code is used, which includes the high 32 bits; older releases
     * fall back to the int versionCode.
     */
    static long code(PackageInfo p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    void toast(String s) {
        // Background threads post toasts after the activity may have gone, so a destroyed activity
        // is skipped.
        if (!activity.isDestroyed()) Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    // 只接受应用自己的 HTTPS release.json 和同域 APK 路径，避免更新清单被重定向到其他来源。
    byte[] fetch(String path, int limit) throws Exception {
        // The path is appended as-is after the host, so it must match the whole pattern: a
        // downloads path with a dotted numeric version and .apk passes, while "/../x" or anything
        // with a query string fails.
        if (!path.matches("/(release\\.json|downloads/Tesla-BLE-Control-[0-9.]+\\.apk)"))
            throw new IOException("无效更新地址");
        URL url = new URL("https://updates.example" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            // With redirects off, a 3xx answer reaches the status check below and fails as
            // non-200.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IOException("下载响应 HTTP " + c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 封顶读取，避免异常服务器返回超大内容占满内存。
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    // Checked before each write, so with the 8192-byte manifest limit a body of
                    // 8193 bytes fails even when only the last chunk crosses it.
                    if (out.size() + n > limit) throw new IOException("更新文件过大");
                    out.write(buf, 0, n);
                }
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    // notifyUser 为 true 表示手动检查；后台检查最多每 24 小时一次。
    void check(boolean notifyUser) {
        if (checking) return;
        SharedPreferences p = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
        // A manual check should always ask the server.
        if (!notifyUser && System.currentTimeMillis() - p.getLong("checked", 0) < 86_400_000L) return;
        checking = true;
        new Thread(() -> {
            try {
                JSONObject r = new JSONObject(new String(fetch("/release.json", 8192), "UTF-8"));
                long current = code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                // Saved only after the fetch and the package lookup succeed, so a failed
                // background check is retried on the next call.
                p.edit().putLong("checked", System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed()) return;
                    // optLong yields 0 when versionCode is missing, so such a manifest never shows
                    // the dialog.
                    if (r.optLong("versionCode") > current) {
                        new AlertDialog.Builder(activity)
                                .setTitle("新版本 " + r.optString("versionName"))
                                .setMessage("下载后由系统确认覆盖安装，保留车辆钥匙和配对。安装会中断网关，请等待车辆操作结束，安装后打开 App 并重新开启网关。")
                                .setPositiveButton("下载更新", (d, w) -> download(r))
                                .setNegativeButton("稍后", null)
                                .show();
                    } else if (notifyUser) toast("当前已是最新版本 " + version(activity));
                });
            } catch (Exception e) {
                if (notifyUser) activity.runOnUiThread(() -> toast("检查更新失败：" + e.getMessage()));
            } finally {
                checking = false;
            }
        }, "app-update-check").start();
    }

    boolean vehicleBusy() {
        // True when any thread holds the lane lock or, if the host is MainActivity, its busy flag
        // is set.
        return VehicleLane.busy() || (activity instanceof MainActivity && ((MainActivity) activity).busy);
    }

    // 下载和校验完成后才切回 UI 线程；安装入口会再次检查车辆占用和签名。
    void download(JSONObject release) {
        if (vehicleBusy()) { toast("车辆操作中，请稍后更新"); return; }
        if (checking) return;
        checking = true;
        toast("正在下载并校验安装包");
        new Thread(() -> {
            try {
                // The manifest's path still goes through fetch's whitelist, and the APK may be up
                // to 30 MiB.
                byte[] bytes = fetch(release.getString("path"), 30 * 1024 * 1024);
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                // The hex comparison ignores case, so an upper-case digest in the manifest still
                // matches.
                if (!Crypto.hex(digest).equalsIgnoreCase(release.getString("sha256")))
                    throw new IOException("安装包 SHA256 不匹配");
                File apk = new File(activity.getCacheDir(), "verified-update.apk");
                // Synced to disk before verify so the package manager parses the complete file;
                // each download overwrites the same cache file.
                try (FileOutputStream out = new FileOutputStream(apk)) { out.write(bytes); out.getFD().sync(); }
                verify(apk, release);
                // Only reached after both the hash and verify pass.
                pending = release;
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) install(); });
            } catch (Exception e) {
                activity.runOnUiThread(() -> toast("更新失败：" + e.getMessage()));
            } finally {
                checking = false;
            }
        }, "app-update-download").start();
    }

    // 相同签名是 Android 更新覆盖安装的身份要求；版本号必须严格增加，避免旧 APK 重放。
    void verify(File apk, JSONObject release) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int f = PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), f);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), f);
        // candidate is null when the archive cannot be parsed. The APK's version must equal the
        // manifest's and exceed the installed one: with 12 installed and 13 in the manifest, an
        // APK carrying 13 passes, one carrying 12 or 14 fails.
        if (candidate == null || !current.packageName.equals(candidate.packageName)
                || code(candidate) != release.getLong("versionCode") || code(candidate) <= code(current)
                || !Arrays.equals(candidate.signatures, current.signatures))
            throw new SecurityException("包名、版本或安装签名不匹配，拒绝更新");
    }

    void install() {
        if (activity.isDestroyed()) return;
        if (vehicleBusy()) { toast("车辆操作中；稍后请重新点击检查更新"); return; }
        try {
            if (pending == null) return;
            File apk = new File(activity.getCacheDir(), "verified-update.apk");
            // The cache file is checked again here because time may pass between download and
            // install, for example during the permission detour.
            verify(apk, pending);
            // Without install permission pending is kept, so resumeInstall can call install again
            // with the same manifest.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                awaitingPermission = true;
                toast("请允许此应用安装更新，返回后继续");
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // Cleared only after the installer activity starts; if startActivity throws, pending
            // stays and the error is shown.
            pending = null;
        } catch (Exception e) {
            toast("无法启动安装：" + e.getMessage());
        }
    }

    void resumeInstall() {
        // Only install sets the flag, so this does nothing unless a permission request is
        // outstanding; it is cleared first so a repeat call cannot loop through settings again.
        if (awaitingPermission) {
            awaitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else toast("未允许安装，当前版本继续运行");
        }
    }
}
