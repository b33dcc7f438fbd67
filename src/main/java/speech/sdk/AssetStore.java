/*
 * Stores asset files in a per-app subdirectory of the app's files directory. Each file is named by
 * its asset id plus ".asset"; locally put assets use a URL-safe Base64 SHA-1 digest of their
 * content as the id. New assets arrive in three ways: as byte arrays, as file descriptors copied
 * through a temporary cache file, or as already-received files committed by rename. Each new file
 * gets a matching record in AssetStorage, and deleting an asset removes both. Every path lookup
 * goes through resolveAssetFile, which rejects ids whose canonical path would leave the app's
 * asset directory. init must run before getInstance returns a non-null store.
 */
package speech.sdk;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.torsazo.android.wearable.Asset;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Responsible for handling of assets, including:
 * <br/> 1. copy asset file from another process
 * <br/> 2. calculate asset's checksum
 * <br/> 3. maintain records of asset's checksums
 * <br/> 4. read asset file
 */
public class AssetStore {
    private final Context context;
    /**
     * Set by init and cleared by release, so getInstance returns null outside that window.
     */
    private static AssetStore instance;

    AssetStore(Context context) {
        this.context = context;
    }

    public static void init(Context appContext) {
        instance = new AssetStore(appContext);
    }

    public static void release() {
        instance = null;
    }

    public static AssetStore getInstance() {
        return instance;
    }

    /**
     * The read buffer for hashing is 256 * 1024 = 262144 bytes; copyToTempFile uses its own
     * 4096-byte buffer.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    private static final String LOG_TAG = "assetService";

    /**
     * SHA-1 yields 20 bytes, which encodeBase64 turns into 27 characters because padding is
     * dropped.
     */
    private static final String CHECKSUM_ALGORITHM_NAME = "SHA1";

    /**
     * Returns null both for an id that resolves outside the app directory and for an asset not yet
     * on disk. onDataItemReady treats either case as a missing asset that must be fetched.
     */
    public File getAssetFile(AssetKey assetKey) {
        File assetFile = resolveAssetFile(assetKey.appKey, assetKey.entry.getId());
        if (assetFile != null && assetFile.exists()) {
            return assetFile;
        } else {
            return null;
        }
    }

    /**
     * The DigestInputStream updates the digest as bytes pass through, so the loop body is empty:
     * reading to the end is the whole job. Any failure, such as a missing file or an I/O error, is
     * logged and the method returns null.
     */
    private static String computeDigest(File file) {
        DigestInputStream is = null;
        try {
            is = new DigestInputStream(new FileInputStream(file), newSha1Digest());
            byte[] buf = new byte[BUFFER_SIZE];

            while (is.read(buf) >= 0) {
            }
            byte[] digest = is.getMessageDigest().digest();

            return encodeBase64(digest);
        } catch (Exception e) {
            TransferLogger.info(LOG_TAG, "get digest from stream failed.", e);
        } finally {
            IoUtils.closeQuietly((Closeable) is);
        }

        return null;
    }

    /**
     * Hashes the whole array in one call. putBytesAsset uses the result as the asset id, so
     * identical bytes from the same app map to the same file.
     */
    public static String digest2(byte[] data) {
        MessageDigest md = newSha1Digest();
        byte[] digest = md.digest(data);

        return encodeBase64(digest);
    }

    /**
     * URL_SAFE replaces '+' and '/' with '-' and '_', and NO_WRAP and NO_PADDING drop line breaks
     * and '='. The digest can therefore serve directly as a file name without a path separator.
     */
    public static String encodeBase64(byte[] buf) {
        return new String(Base64.encode(buf, Base64.URL_SAFE |
                Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /**
     * Converts the checked exception into an unchecked one, so callers such as digest2 need no try
     * block.
     */
    public static MessageDigest newSha1Digest() {
        try {
            return MessageDigest.getInstance(CHECKSUM_ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Not found the proper crypto", e);
        }
    }

    /**
     * Opens the file read-only. Returns null when the asset is absent or the open fails.
     */
    public ParcelFileDescriptor getAssetFd(AssetKey assetKey) {
        File file = getAssetFile(assetKey);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            TransferLogger.info(LOG_TAG, "get fd by asset failed.", e);
            return null;
        }
    }

    /**
     * Only builds the path and does not check that the file exists.
     */
    public File getCacheFile(String fileName) {
        return new File(context.getCacheDir(), fileName);
    }

    /**
     * Deletes the asset files of the given keys together with their records.
     * @param candidates assets to delete
     * @return Removed assets collection
     */
    public Set<AssetKey> collectGarbage(Set<AssetKey> candidates) {
        long startTime = System.currentTimeMillis();
        TransferLogger.info(LOG_TAG, "start assets gc.");

        // Only keys whose deletion succeeded are returned; null candidates give an empty set.
        Set<AssetKey> removedKeys = new HashSet<>();

        if (candidates != null) {
            for (AssetKey key : candidates) {
                if (deleteAsset(key)) {
                    removedKeys.add(key);
                }
            }
        }

        TransferLogger.info(LOG_TAG, "assets gc finished, purge " + removedKeys.size() + " assets, elapse "
                + (System.currentTimeMillis() - startTime) + " ms.");

        return removedKeys;
    }

    /**
     * A file that is already missing counts as success, so its stale record is still dropped. When
     * the id is invalid or the delete fails, the record is kept, so a later collection pass can
     * try again.
     */
    private boolean deleteAsset(AssetKey assetKey) {
        String assetId = assetKey.entry.getId();
        File assetFile = resolveAssetFile(assetKey.appKey, assetId);
        if (assetFile != null && (!assetFile.exists() || assetFile.delete())) {
            AssetStorage.getInstance().deleteRecord(assetKey);
            TransferLogger.info(LOG_TAG, "delete an asset success, asset id = " + assetId);
            return true;
        } else {
            TransferLogger.info(LOG_TAG, "delete an asset failed, asset id = " + assetId);
            return false;
        }
    }

    public String putBytesAsset(AppKey appKey, byte[] data) {
        return writeAsset(AssetKey.of(appKey, AssetStore.digest2(data)), data);
    }

    /**
     * Uses the first available source: an existing digest is returned as-is without writing
     * anything, then raw bytes, then a descriptor. An asset with none of these yields null, and
     * putDataItemInternal leaves it out of the item.
     */
    public String putAsset(AppKey appKey, Asset asset) {
        if (asset.getDigest() != null) {
            return asset.getDigest();
        }
        if (asset.getData() != null) {
            return putBytesAsset(appKey, asset.getData());
        }
        if (asset.getFd() != null) {
            return setAssetFromFd(appKey, asset.getFd());
        }
        return null;
    }

    /**
     * Moves a received file into place by rename. The incoming file is deleted on every path
     * except a successful rename. If the target already exists, the new copy is discarded and the
     * id is still returned, because an equal id is treated as equal content. Returns null only for
     * an invalid id or a failed rename.
     */
    public String commitFile(AssetKey key, File file) {
        File targetFile = resolveAssetFile(key.appKey, key.entry.getId());
        if (targetFile == null) {
            file.delete();
            TransferLogger.info(LOG_TAG, "invalid asset id = " + key.entry.getId());
            return null;
        }
        if (!targetFile.exists()) {
            if (!file.renameTo(targetFile)) {
                file.delete();
                TransferLogger.info(LOG_TAG, "commit asset failed, asset id = " + key.entry.getId());
                return null;
            }
            AssetStorage.getInstance().saveRecord(AssetKey.of(key.appKey, key.entry.getId()));
        } else {
            file.delete();
            TransferLogger.info(LOG_TAG, "asset conflict! asset id = " + key.entry.getId());
        }
        return key.entry.getId();
    }

    /**
     * The record is saved before the bytes are written. On IOException both the partial file and
     * the record are removed, so no record is left pointing at a half-written file. An existing
     * file is logged as a conflict, but its id is still returned.
     */
    public String writeAsset(AssetKey assetKey, byte[] data) {
        File assetFile = resolveAssetFile(assetKey.appKey, assetKey.entry.getId());
        if (assetFile == null) {
            TransferLogger.warn(LOG_TAG, "invalid asset id = " + assetKey.entry.getId());
            return null;
        }
        if (!assetFile.exists()) {
            try {
                AssetStorage.getInstance().saveRecord(AssetKey.of(assetKey.appKey, assetKey.entry.getId()));
                FileOutputStream fos = new FileOutputStream(assetFile);
                try {
                    fos.write(data);
                    TransferLogger.info(LOG_TAG, "set an asset success, asset id = " + assetKey.entry.getId());
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                assetFile.delete();
                AssetStorage.getInstance().deleteRecord(AssetKey.of(assetKey.appKey, assetKey.entry.getId()));
                TransferLogger.info(LOG_TAG, "set an asset failed, asset id = " + assetKey.entry.getId(), e);
                return null;
            }
        } else {
            TransferLogger.warn(LOG_TAG, "asset conflict! asset id = " + assetKey.entry.getId());
        }
        return assetKey.entry.getId();
    }

    private File copyToTempFile(InputStream sourceStream) throws IOException {
        // The name joins the current time in milliseconds and the stream's hash code with "@".
        File cacheFile = new File(context.getCacheDir(), System.currentTimeMillis() + "@" + sourceStream.hashCode());
        OutputStream os = new FileOutputStream(cacheFile);
        try {
            byte[] buf = new byte[4096];
            int size;
            while ((size = sourceStream.read(buf)) >= 0) {
                os.write(buf, 0, size);
            }
            os.flush();
            return cacheFile;
        } finally {
            // Closes the source stream in every case; for an AutoCloseInputStream this also
            // releases the ParcelFileDescriptor.
            IoUtils.closeQuietly((Closeable) sourceStream);
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * The content has to be copied first, because its digest, and therefore the final file name,
     * is only known after hashing. A successful rename moves the temp file away, so the finally
     * block only removes copies left behind by an existing asset or a failure. Any exception is
     * logged and yields null.
     */
    private String setAssetFromFd(AppKey appKey, ParcelFileDescriptor pfd) {
        TransferLogger.info(LOG_TAG, "setAsset fd : " + pfd);
        File tempFile = null;
        try {
            tempFile = copyToTempFile(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
            String digest = computeDigest(tempFile);
            File assetFile = resolveAssetFile(appKey, digest);
            if (assetFile == null) {
                throw new IOException("Invalid asset id " + digest);
            }
            if (!assetFile.exists()) {
                if (!tempFile.renameTo(assetFile)) {
                    throw new RuntimeException("Fail to rename " + tempFile + " to " + assetFile);
                }
                AssetStorage.getInstance().saveRecord(AssetKey.of(appKey, digest));
            }
            return digest;
        } catch (Exception e) {
            TransferLogger.info(LOG_TAG, "set asset from fd failed.", e);
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return null;
    }

    /**
     * Whitelisted system packages share the directory "0"; every other app uses the decimal string
     * of its AppKey.hashCode(). mkdirs runs on each call so the directory exists before any write,
     * and its result is ignored.
     */
    private File getAssetDir(AppKey appKey) {
        String dirName;
        if (AppWhitelist.isSystemPackage(appKey.packageName)) {
            dirName = "0";
        } else {
            dirName = appKey.hashCode() + "";
        }
        File dir = new File(new File(context.getFilesDir(), "assets"), dirName);
        dir.mkdirs();
        return dir;
    }

    private static String toAssetFileName(String assetId) {
        return assetId + ".asset";
    }

    /**
     * Canonicalising resolves ".." and symbolic links. For example, id "../x" becomes
     * "../x.asset", whose canonical parent is the "assets" directory rather than the app's
     * directory, so the method returns null. An IOException from canonicalisation also yields
     * null.
     */
    private File resolveAssetFile(AppKey appKey, String assetId) {
        File dir = getAssetDir(appKey);
        File file = new File(dir, toAssetFileName(assetId));
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(dir.getCanonicalFile())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
