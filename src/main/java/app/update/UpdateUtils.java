/*
 * Static helpers for update handling: a version code that works across API levels, async Handlers,
 * Icon and notification-action accessors, and two checks on a downloaded APK. verifySha256 streams
 * the file through SHA-256 and compares the hex digest with an expected value. verifyApkSignature
 * collects SHA-256 hex digests of the signing certificates of both the installed app and the APK
 * through PackageManager, and passes when the two sets share one digest. Both checks use the same
 * two-digit-per-byte lowercase hex form, and both rethrow checked exceptions unchanged through
 * sneakyThrow instead of returning false.
 */
package app.update;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;

/** Helpers for package info, notification icons and verifying downloaded APKs. */
public abstract class UpdateUtils {
    /** `versionCode` on API < 28, `longVersionCode` on API 28+. */
    public static final Number versionCodeOf(PackageInfo info) {
        // On API 28 and up the long code also includes versionCodeMajor in its upper 32 bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        // Returns a boxed Integer here but a Long above, so compare results with longValue()
        // rather than equals.
        return info.versionCode;
    }

    public static Handler createAsyncHandler(Looper looper) {
        // Messages from an async Handler are not held back by synchronous barriers; needs API 28
        // and up.
        return Handler.createAsync(looper);
    }

    public static Handler createAsyncHandlerAlt(Looper looper) {
        // Identical to createAsyncHandler.
        return Handler.createAsync(looper);
    }

    public static String sha256Hex(Signature sig) throws IOException, NoSuchAlgorithmException {
        // Hashes the encoded certificate bytes, giving 32 bytes.
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte's unsigned value as two lowercase digits, e.g. (byte) -1 becomes
            // "ff", so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static int iconResId(Object icon) {
        // Throws ClassCastException for a non-Icon; getResId is valid only for resource icons.
        return ((Icon) icon).getResId();
    }

    public static String iconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static int iconType(Object icon) {
        return ((Icon) icon).getType();
    }

    public static Uri iconUri(Object icon) {
        // getUri is valid only for URI-based icons.
        return ((Icon) icon).getUri();
    }

    /** Mark an action as having no semantic action. */
    public static void setSemanticActionNone(Notification.Action.Builder builder) {
        // SEMANTIC_ACTION_NONE needs API 28 and up.
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }

    /**
     * Stream-hash [file] with SHA-256 and compare case-insensitively to [expectedSha256] (a
     * hex digest).
     */
    public static boolean verifySha256(File file, String expectedSha256) {
        try {
            // Locale.ROOT keeps the lowercasing locale-independent; the lowered value is what the
            // mismatch log prints.
            String expected = expectedSha256.toLowerCase(Locale.ROOT);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // If the file cannot be opened, the exception propagates through sneakyThrow instead
            // of returning false.
            FileInputStream stream = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8 * 1024];
                while (true) {
                    // Reads 8 KiB at a time until -1 marks the end, so memory use stays fixed
                    // whatever the file size.
                    int read = stream.read(buffer);
                    if (read == -1) break;
                    // Only the bytes actually read are hashed, so a short final chunk does not mix
                    // in stale buffer contents.
                    digest.update(buffer, 0, read);
                }
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    CloseableKt.closeFinally(stream, t);
                }
            }
            // The success path closes the stream here; the catch above closes it only on failure.
            stream.close();

            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            String actual = hex.toString();
            // The match ignores case, so an expected "ABC..." equals a computed "abc..."; an
            // expected value that is not a 64-digit digest never matches.
            boolean matches = actual.equalsIgnoreCase(expected);
            if (!matches) {
                Log.e("AppUpdate", "SHA-256 mismatch: expected=" + expected + " actual=" + actual);
            }
            return matches;
        } catch (Throwable thrown) {
            // I/O and digest errors reach the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Check whether the APK [file] is signed with one of the installed app's signing certificates.
     *
     * @return true if a signing certificate of the APK matches one of the installed app's.
     */
    public static boolean verifyApkSignature(Context context, File file) {
        try {
            PackageManager apkPackageManager = context.getPackageManager();

            // Get installed app's signing certs as lowercase SHA-256 hex
            Set installed;
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            // API 28 and up reads signingInfo; older levels read the signatures array.
            int flags = sdkInt >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            Signature[] sigs = null;
            if (sdkInt >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName, flags).signingInfo;
                if ((signingInfo != null)) {
                    // With several signers the current signer set is used; with one signer the
                    // rotation history is used, so an APK signed with any certificate in that
                    // lineage can match.
                    if (signingInfo.hasMultipleSigners()) {
                        sigs = signingInfo.getApkContentsSigners();
                    } else {
                        sigs = signingInfo.getSigningCertificateHistory();
                    }
                }
            } else {
                sigs = packageManager.getPackageInfo(packageName, flags).signatures;
            }
            // If the signatures cannot be read, installed stays null and the check fails below.
            if (sigs != null) {
                ArrayList hex = new ArrayList(sigs.length);
                for (Signature sig : sigs) {
                    hex.add(sha256Hex(sig));
                }
                installed = CollectionsKt.toSet(hex);
            } else {
                installed = null;
            }

            if (installed == null) {
                Log.e("AppUpdate", "Cannot read installed app signatures");
                return false;
            }

            // Get downloaded APK's signing certs as lowercase SHA-256 hex
            PackageManager pm = apkPackageManager;
            String absolutePath = file.getAbsolutePath();
            int sdkInt1 = Build.VERSION.SDK_INT;
            int archiveFlags = sdkInt1 >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            Set signers = SetsKt.emptySet();
            if (sdkInt1 >= Build.VERSION_CODES.P) {
                // getPackageArchiveInfo returns null for an APK it cannot parse, which leaves
                // signers empty.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(absolutePath, archiveFlags);
                SigningInfo signingInfo = pkgInfo != null ? pkgInfo.signingInfo : null;
                if ((signingInfo != null)) {
                    // The APK side uses the same multiple-signer versus history rule as the
                    // installed app.
                    Signature[] archiveSigs = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                    if (archiveSigs != null) {
                        ArrayList apkHex = new ArrayList(archiveSigs.length);
                        for (Signature sig : archiveSigs) {
                            apkHex.add(sha256Hex(sig));
                        }
                        signers = CollectionsKt.toSet(apkHex);
                    }
                }
            } else {
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(absolutePath, archiveFlags);
                Signature[] archiveSigs = pkgInfo != null ? pkgInfo.signatures : null;
                if (archiveSigs != null) {
                    ArrayList apkHex = new ArrayList(archiveSigs.length);
                    for (Signature sig : archiveSigs) {
                        apkHex.add(sha256Hex(sig));
                    }
                    signers = CollectionsKt.toSet(apkHex);
                }
            }
            Set apkSignatures;
            if (signers != null) {
                apkSignatures = signers;
            } else {
                apkSignatures = SetsKt.emptySet();
            }

            // An APK with no readable signers is rejected even when installed certificates are
            // known.
            if (apkSignatures.isEmpty()) {
                Log.e("AppUpdate", "Cannot read signatures from downloaded APK");
                return false;
            }

            // Check if any APK signer matches one of the installed app's signers
            boolean trusted = false;
            // A single shared digest is enough, e.g. installed {a, b} and APK {b} gives true.
            if (!apkSignatures.isEmpty()) {
                Iterator it = apkSignatures.iterator();
                while (it.hasNext()) {
                    if (installed.contains((String) it.next())) {
                        trusted = true;
                        break;
                    }
                }
            }

            if (!trusted) {
                // Logs both digest sets to show which certificates differed.
                Log.e("AppUpdate", "Signing cert mismatch: installed=" + installed + " apk=" + apkSignatures);
            }
            return trusted;
        } catch (Throwable thrown) {
            // Errors such as NameNotFoundException for this package reach the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows [thrown] unchanged without declaring checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
