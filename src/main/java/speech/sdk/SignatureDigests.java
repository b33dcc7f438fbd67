/*
 * Computes the key that identifies an installed app: its package name paired with a hex SHA-1
 * digest of the public key in its first signing certificate. Two caches sit in front of the
 * package manager: a timed cache of digests per package, and an LRU cache of digests per
 * Signature. Repeated checks of a package therefore skip both the lookup and the hashing. The
 * X.509 certificate factory is created once at class load.
 */
package speech.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.LruCache;

import com.torsazo.wear.util.TimedCacheMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureDigests {
    /**
     * Keyed by Signature, whose equality compares certificate bytes, so one certificate shared by
     * several packages is hashed once.
     */
    private static final LruCache<Signature, String> digestCache = new LruCache<>(100);
    private static final TimedCacheMap<String> packageDigestCache = new TimedCacheMap<>(100);
    private static CertificateFactory certificateFactory;

    static {
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            AppLog.debug("AppKeyGen", "init certificate factory failed.", e);
        }
    }

    public static AppKey getAppKey(Context context, String pkg) throws PackageManager.NameNotFoundException {
        String digest = packageDigestCache.getCache(pkg);
        if (digest == null) {
            // Flag 64 is PackageManager.GET_SIGNATURES. Only signatures[0] is used. A missing
            // package throws NameNotFoundException, while missing signature data throws
            // IllegalArgumentException instead.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    pkg, 64);
            if (packageInfo == null ||
                    packageInfo.signatures == null ||
                    packageInfo.signatures.length == 0 ||
                    packageInfo.signatures[0] == null) {
                throw new IllegalArgumentException("Fail to get signature: " + pkg);
            }
            digest = digestOf(packageInfo.signatures[0]);
            if (digest == null) {
                throw new IllegalArgumentException("Fail to get signature digest: " + pkg);
            }
            packageDigestCache.putCache(pkg, digest, 5000L);
        }
        return AppKey.of(pkg, digest);
    }

    /**
     * Returns null for empty input, or when the bytes fail to parse as an X.509 certificate, in
     * which case the error is logged.
     */
    private static PublicKey toPublicKey(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        PublicKey key;
        try {
            InputStream encoded = new ByteArrayInputStream(bytes);
            key = ((X509Certificate)certificateFactory.generateCertificate(encoded)).getPublicKey();
            encoded.close();
            return key;
        } catch (Exception e) {
            AppLog.error("AppKeyGen", "Fail to get public key.", e);
            return null;
        }
    }

    // SHA-1 of the certificate's public key, as lower-case hex.
    private static String digestOf(Signature signature) {
        String digest = digestCache.get(signature);
        if (digest != null) {
            return digest;
        }
        // Only the encoded public key is hashed, not the whole certificate, so two certificates
        // with the same key give the same digest.
        byte[] encoded = toPublicKey(signature.toByteArray()).getEncoded();
        MessageDigest messageDigest;
        try {
            // "SHA1" is a standard algorithm name; if no provider has it, the error is rethrown as
            // unrecoverable.
            messageDigest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Not found the proper crypto", e);
        }
        digest = toHex(messageDigest.digest(encoded));
        digestCache.put(signature, digest);
        return digest;
    }

    /**
     * Null input returns null. For a byte argument, %02x prints the unsigned value, so -85 becomes
     * "ab", and every byte takes exactly two characters.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = bytes.length;
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02x", bytes[i]));
        }
        return sb.toString();
    }
}
