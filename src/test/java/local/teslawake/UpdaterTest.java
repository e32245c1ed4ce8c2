/*
 * Robolectric tests of the update path, with host.console also serving the release file named by
 * console.apk. check() points it at a file and taps the update check, and offered() waits for
 * release 1.1 to be shown. An accepted download ends in two outside intents, the unknown-sources
 * settings and a viewer of UpdateProvider's URI; a hash or signature mismatch ends in a toast
 * instead. The last test queries UpdateProvider straight through the ContentResolver.
 */
package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    Host host;

    @After public void close() {
        if (host == null) return;
        host.close();
        // Puts the default file back in case a test served another; skipped when no Host was
        // opened.
        host.console.apk = new File("target/update.apk");
    }

    /** Opens the app with the update host serving this file and taps the settings sheet's update check. */
    void check(File apk) {
        host = Host.open(MainActivity.class);
        host.console.apk = apk;
        host.tap("设置");
        host.tap("软件 1.0 · 检查更新");
    }

    /** Checks for updates; says whether the file's release, 1.1, was offered. */
    boolean offered(File apk) {
        check(apk);
        return host.until(() -> host.find("新版本 1.1") != null, 10);
    }

    @Test public void installsTheNewerReleaseThroughTheProviderAfterTheUserAllowsInstalls() {
        assertTrue(offered(new File("target/update.apk")));
        host.tap("下载更新");
        assertTrue(host.until(() -> host.outside.size() == 2, 10));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.outside.get(0).getAction());
        Intent installer = host.outside.get(1);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(UpdateProvider.URI, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void refusesAFileWithAnotherHashOrWithoutTheAppsSignature() {
        File unsigned = new File("target/unsigned-update.apk");
        assertTrue(offered(new File("target/update.apk")));
        // Another file of the same version is served in place of the one that release.json named.
        host.console.apk = unsigned;
        host.tap("下载更新");
        assertTrue(host.until(() -> "更新失败：安装包 SHA256 不匹配".equals(ShadowToast.getTextOfLatestToast()), 10));
        host.close();
        // A fresh Host serves the unsigned file as the release itself, so this refusal comes from
        // the package, version or signature check.
        assertTrue(offered(unsigned));
        host.tap("下载更新");
        assertTrue(host.until(() -> "更新失败：包名、版本或安装签名不匹配，拒绝更新".equals(ShadowToast.getTextOfLatestToast()), 10));
        // The second Host sent no intent, not even the settings one.
        assertTrue(host.outside.isEmpty());
    }

    @Test public void offersNothingForAVersionThatIsNotNewer() {
        // This file's version is 1.0, not newer than the running 1.0, so only a toast appears.
        check(new File("target/app.ap_"));
        assertTrue(host.until(() -> "当前已是最新版本 1.0".equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test public void theProviderServesOnlyTheVerifiedFileForReading() throws Exception {
        host = Host.open(MainActivity.class);
        // Three bytes under the name the provider serves, so column 1 reads the file's length, 3.
        Files.write(new File(host.app.getCacheDir(), "verified-update.apk").toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(UpdateProvider.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3, row.getLong(1));
        }
        // Any other name under the provider's authority yields null.
        assertNull(resolver.query(Uri.parse("content://local.teslawake.update/other.apk"), null, null, null, null));
        // Write modes are refused even for the served file.
        for (String mode : new String[]{"w", "rw"})
            assertThrows(mode, FileNotFoundException.class, () -> resolver.openFileDescriptor(UpdateProvider.URI, mode));
        // A path that climbs out of the cache to the gateway preferences is refused as well.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://local.teslawake.update/../shared_prefs/gateway.xml"), "r"));
    }
}
