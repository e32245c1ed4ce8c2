package local.teslawake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    Host host;

    @After public void close() throws Exception {
        if (host != null) host.close();
        Console.start().apk = new File("target/update.apk");
    }

    /** Checks from the settings sheet until the dialog or a toast answers. */
    void check() {
        ShadowToast.reset();
        host = Host.open(MainActivity.class);
        host.tap("设置");
        host.tap("软件 1.0 · 检查更新");
        assertTrue(host.until(() -> host.texts().contains("新版本 1.1") || ShadowToast.getTextOfLatestToast() != null, 10));
    }

    boolean toasted(String text) { return host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10); }

    @Test public void offersNothingForAVersionThatIsNotNewer() throws Exception {
        Console console = Console.start();
        console.apk = new File("target/app.ap_");
        check();
        assertTrue(toasted("当前已是最新版本 1.0"));
    }

    @Test public void theProviderServesOnlyTheVerifiedFileForReading() throws Exception {
        host = Host.open(MainActivity.class);
        Files.write(new File(host.app.getCacheDir(), "verified-update.apk").toPath(), new byte[]{1, 2, 3});
        android.content.ContentResolver resolver = host.app.getContentResolver();
        try (android.database.Cursor row = resolver.query(UpdateProvider.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(3, row.getLong(1));
        }
        assertNull(resolver.query(Uri.parse("content://local.teslawake.update/other.apk"), null, null, null, null));
        for (String mode : new String[]{"w", "rw"})
            try { resolver.openFileDescriptor(UpdateProvider.URI, mode); throw new AssertionError(mode); } catch (java.io.FileNotFoundException refused) {}
        try { resolver.openFileDescriptor(Uri.parse("content://local.teslawake.update/../shared_prefs/gateway.xml"), "r"); throw new AssertionError(); } catch (java.io.FileNotFoundException refused) {}
    }
}
