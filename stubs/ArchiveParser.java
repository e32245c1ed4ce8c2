/*
 * Stand-in for the system's APK signature check, which can't run under Robolectric: a shadow of
 * the package manager (robolectric.properties names it) whose getPackageArchiveInfo parses the
 * archive as the system does, and for GET_SIGNATURES checks its v1 (JAR) signature with the JDK.
 * Every entry outside META-INF must be signed, by one certificate; an unsigned or tampered archive
 * yields null, as the system's parser does.
 */
package local.teslawake;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {
    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        Certificate[] signer = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The digests are checked while the entry is read, and its signers are known after.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || signer != null && !Arrays.equals(signer, certificates)) return null;
                signer = certificates;
            }
            if (signer == null) return null;
            info.signatures = new Signature[]{new Signature(signer[0].getEncoded())};
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
