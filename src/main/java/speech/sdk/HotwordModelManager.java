/*
 * Finds hotword model files and records the active one for the whole process as a singleton.
 * Default models are unzipped from a raw resource into appGlobalDataDir/hotword, and each file's
 * version prefix is read through HotwordController. Imported models live under
 * filesDir/hotword_hotupdate_models, named by content md5 plus "." and the type. getModelPath
 * prefers exactly one verified imported file and otherwise falls back to the default path for the
 * type and device. initHotwordModels must run first, because default lookups throw
 * IllegalStateException until defaultModelPath is set. A read/write lock makes imports and
 * deletions exclusive against lookups and activation.
 */
package speech.sdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.torsazo.be.speech.hotword.jni.HotwordController;
import com.torsazo.speech.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manager of hotword models: the default models unpacked from the raw resource, and
 * hot-updated models stored under the files dir in "hotword_hotupdate_models".
 */

public class HotwordModelManager {
    // Dir name of default hotword model files.
    private static final String MODEL_DIR = "hotword";

    private static final HotwordModelManager instance = new HotwordModelManager();

    /**
     * importModel and deleteModels take the write lock; lookups, setModelType and
     * loadModelVersions take the read lock.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Empty until copyDefaultModel runs; getDefaultModelPath and loadModelVersions throw
     * IllegalStateException until then.
     */
    private volatile String defaultModelPath;

    /**
     * Null until loadModelVersions succeeds; it is replaced as a whole set, and getModelVersions
     * throws while it is null.
     */
    private Set<String> modelVersions;

    /**
     * Checked by installModel to decide whether an import is activated at once.
     */
    private volatile String currentType;

    private HotwordModelManager() {
    }

    public static HotwordModelManager getInstance() {
        return instance;
    }

    /**
     * The unzip and version scan must come before setModelType, since the default path lookup
     * depends on them; both steps log their failures instead of throwing.
     */
    public void initHotwordModels(Context context, String appGlobalDataDir) {
        copyDefaultModel(context, appGlobalDataDir);

        HotwordModelManager manager = getInstance();
        final String defaultHotwordType = manager.getDefaultModelType(context);
        try {
            manager.setModelType(context, defaultHotwordType);
        } catch (Throwable e) {
            DebugLogger.errorWithThrowable("HotwordModelMgr", "setHotwordModelType failed ", e);
        }
    }

    private void copyDefaultModel(Context context, String appGlobalDataDir) {
        try {
            File defaultModelParentDir = new File(appGlobalDataDir, MODEL_DIR);
            // The path is assigned before unzipping, so a failed unzip still leaves it set, while
            // loadModelVersions is skipped and modelVersions stays null.
            defaultModelPath = defaultModelParentDir.getAbsolutePath();
            ZipUtils.unzipRawResource(context,
                    R.raw.hotword, defaultModelPath);
            loadModelVersions();
        } catch (Exception e) {
            DebugLogger.errorWithThrowable("HotwordModelMgr", "set default hotword model fail", e);
        }
    }

    private void loadModelVersions() {
        String path = defaultModelPath;
        if (TextUtils.isEmpty(path)) {
            LogUtil.error("HotwordModelMgr", "Can not find default model path, pls initDefaultHotwordModels first");
            throw new IllegalStateException("Can not find default model path, pls init first");
        }
        final Lock readLock = rwLock.readLock();
        readLock.lock();
        try {
            HotwordController controller = new HotwordController(null);
            File dir = new File(path);
            // Only visible regular files are scanned; listFiles returns null for a missing or
            // unreadable dir, which gives an empty set.
            File[] hotwordModelList = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File modelFile) {
                    return modelFile.isFile() && !modelFile.isHidden();
                }
            });
            Set<String> modelVersions = new ArraySet<>();
            if (hotwordModelList != null) {
                for (File file : hotwordModelList) {
                    // Files without a version are skipped; equal prefixes collapse into one set
                    // entry, and a parseVersion failure propagates to copyDefaultModel's catch.
                    String version = controller.GetModelVersion(file.getAbsolutePath());
                    if (TextUtils.isEmpty(version)) {
                        LogUtil.warn("HotwordModelMgr", "No version in model = " + file.getName());
                    } else {
                        modelVersions.add(parseVersion(version));
                    }
                }
            }
            this.modelVersions = modelVersions;
        } finally {
            readLock.unlock();
        }
    }

    public String getDefaultModelType(Context context) {
        // The context is unused; the type comes from DeviceConfig for the package name.
        return DeviceConfig.wakeWordFor(DeviceConfig.getPackageName());
    }

    @NonNull
    public String getModelPath(Context context, String type) {
        // A null result means no usable imported model, and the default lookup below may throw
        // IllegalStateException despite @NonNull.
        String path = getUpdatedModelPath(context, type);
        if (path != null) {
            return path;
        }
        return getDefaultModelPath(type);
    }

    private String getUpdatedModelPath(final Context context, final String type) {
        final Lock readLock = rwLock.readLock();
        readLock.lock();
        try {
            File dir = getModelDir(context);
            // Without a files dir the caller falls back to the default model.
            if (dir == null) {
                LogUtil.warn("HotwordModelMgr", "Can not get hotword model dir");
                return null;
            }
            return findUpdatedModel(dir, type);
        } finally {
            readLock.unlock();
        }
    }

    @Nullable
    private String findUpdatedModel(@NonNull File dir, final String type) {
        LogUtil.debugFormat("HotwordModelMgr", "getUpdatedHotwordPath, dir = %s, type = %s", dir, type);
        if (!dir.exists()) {
            LogUtil.info("HotwordModelMgr", "The dir not exists");
            return null;
        }
        // Example: type "model" matches "abc.model" but not "abc.models".
        File[] fileList = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith("." + type);
            }
        });
        // Zero matches, or more than one, yields no imported model, so two candidates for one type
        // both go unused.
        if (fileList == null || fileList.length != 1) {
            LogUtil.info("HotwordModelMgr", "Can not find file in list : " + Arrays.toString(fileList));
            LogUtil.info("HotwordModelMgr", "This dir has : " + Arrays.toString(dir.list()));
            return null;
        }
        File file = fileList[0];
        // A file whose name is not the md5 of its content is ignored, and the default model is
        // used instead.
        if (!verifyModelFile(file)) {
            LogUtil.warn("HotwordModelMgr", "Verify file failed: " + file);
            return null;
        }
        return file.getAbsolutePath();
    }

    private String getDefaultModelPath(String type) {
        String path = defaultModelPath;
        if (TextUtils.isEmpty(path)) {
            LogUtil.error("HotwordModelMgr", "Can not find default model path, pls initDefaultHotwordModels first");
            throw new IllegalStateException("Can not find default model path, pls init first");
        }
        // Example: type "t" with device type "d" resolves to <defaultModelPath>/t_d, which must
        // exist or IllegalStateException is thrown.
        File modelDir = new File(path,
                type + "_"
                        + DeviceConfig.deviceTypeFor(DeviceConfig.getPackageName()));

        if (!modelDir.exists()) {
            LogUtil.error("HotwordModelMgr", "Can not find default hotword model for: " + type);
            throw new IllegalStateException("Can not find default hotword model for: " + type);
        }
        return modelDir.getAbsolutePath();
    }

    /**
     * Set the current hotword model type and activate its model.
     *
     * @param modelType hotword model type
     * @throws FileNotFoundException hotword model file not found.
     */
    public void setModelType(Context context, String modelType)
            throws FileNotFoundException {
        // must lock
        final Lock readLock = rwLock.readLock();
        readLock.lock();
        try {
            // The type is recorded before activation, so it stays set even when activateModel
            // throws FileNotFoundException.
            currentType = modelType;
            activateModel(getModelPath(context, modelType));
        } finally {
            readLock.unlock();
        }
    }

    public Set<String> getModelVersions() {
        if (modelVersions == null) {
            LogUtil.error("HotwordModelMgr", "Can not find default models, pls initDefaultHotwordModels first");
            throw new IllegalStateException("Can not find default models, pls init first");
        }
        // Callers get a copy, so they cannot change the stored set.
        return new ArraySet<>(modelVersions);
    }

    /**
     * Change the form to just "abc" when str = "abc_def.model".
     */
    private String parseVersion(String str) {
        if (TextUtils.isEmpty(str)) {
            LogUtil.error("HotwordModelMgr", "version str is empty ");
            throw new IllegalArgumentException("version str is empty ");
        }
        // Example: "abc_def.model" gives "abc"; "_" splits to an empty array and throws; "_abc"
        // gives an empty string.
        String[] arr = str.split("_");
        if (arr == null || arr.length == 0) {
            LogUtil.error("HotwordModelMgr", "version str is empty ");
            throw new IllegalArgumentException("version str is empty ");
        }
        return arr[0];
    }

    /**
     * Whether this detection model is supported (by this SDK)
     */
    public boolean isModelSupported(@NonNull File file) {
        HotwordController controller = new HotwordController(null);
        return controller.IsModelSupported(file.getAbsolutePath());
    }

    /**
     * add model file
     */
    public void importModel(@NonNull Context context, @NonNull String type, @NonNull File file)
            throws IOException {
        final Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            // A null files dir surfaces here as FileNotFoundException rather than a fallback.
            File dir = getModelDir(context);
            if (dir == null) {
                throw new FileNotFoundException("Can not get hotword model dir");
            }
            installModel(file, type, dir);
        } finally {
            writeLock.unlock();
        }
    }

    private void installModel(@NonNull File fromFilePath, @NonNull String type,
                              @NonNull File toDirPath) throws IOException {
        LogUtil.debugFormat("HotwordModelMgr", "updateModelFile, from %s, to %s", fromFilePath, toDirPath);
        if (!fromFilePath.exists() || !fromFilePath.isFile()) {
            throw new FileNotFoundException("fromFilePath is illegal");
        }
        // The target name is md5 plus "." and the type, the same form that verifyModelFile later
        // checks.
        String newFileName = genModelName(fromFilePath, type);
        if (newFileName == null) {
            throw new IllegalArgumentException("Can not get File name");
        }

        if (!toDirPath.exists()) {
            toDirPath.mkdirs();
        }
        File toFile = new File(toDirPath, newFileName);
        // The copy happens first; every other file of the same type is deleted afterwards, leaving
        // exactly one, as findUpdatedModel requires. Importing identical content gives the same
        // name, which is overwritten and kept.
        FileUtils.copyFile(fromFilePath, toFile);
        File[] oldFiles = toDirPath.listFiles();
        if (oldFiles != null) {
            for (File old : oldFiles) {
                if (old.getName().endsWith("." + type) && !old.equals(toFile)) {
                    FileUtils.deleteRecursively(old);
                }
            }
        }
        // An import for a type other than the current one is only stored and takes effect at the
        // next setModelType for that type.
        if (type.equals(currentType)) {
            activateModel(toFile.getAbsolutePath());
        }
    }

    /**
     * delete model file
     */
    public void deleteModels(@NonNull Context context, final String type) throws IOException {
        final Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try {
            File dir = getModelDir(context);
            if (dir == null) {
                throw new FileNotFoundException("Can not get hotword model dir.");
            }
            // Every file whose name ends with "." and the type is removed, verified or not.
            File[] fileList = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith("." + type);
                }
            });
            // Nothing to delete is a silent return; deletion never changes the service key that
            // activateModel set.
            if (fileList == null || fileList.length == 0) {
                LogUtil.info("HotwordModelMgr", "Can not find file in list : " + Arrays.toString(fileList));
                return;
            }
            for (File file : fileList) {
                LogUtil.info("HotwordModelMgr", "File deleted: " + file);
                FileUtils.deleteRecursively(file);
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void activateModel(@NonNull String path) throws FileNotFoundException {
        File model = new File(path);
        if (!model.exists()) {
            throw new FileNotFoundException("no such model " + path + " found!");
        }
        // The active model is recorded as DeviceConfig's service key; this is the only place this
        // class sets it.
        DeviceConfig.setServiceKey(path);
        DebugLogger.info("HotwordModelMgr", "hotword model " + DeviceConfig.getServiceKey());
    }

    private File getModelDir(@NonNull Context context) {
        File parentDir = context.getFilesDir();
        if (parentDir == null) {
            LogUtil.warn("HotwordModelMgr", "Can not get file dir");
            return null;
        }
        return new File(parentDir, "hotword_hotupdate_models");
    }

    /**
     * Checks that the file name (without extension) is the md5 of its content.
     */
    private boolean verifyModelFile(@NonNull File file) {
        String name = file.getName();
        int endIndex = name.lastIndexOf(".");
        // This rejects names without a dot and names starting with one, such as ".model".
        if (endIndex == -1 || endIndex <= 0) {
            return false;
        }
        // Example: "abc.model" passes only if FileHasher.md5 of the file returns "abc".
        String except = name.substring(0, endIndex);
        try {
            return except.equals(FileHasher.md5(file));
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.infoWithThrowable("HotwordModelMgr", "Get md5 failed ", e);
            return false;
        }
    }

    private String genModelName(@NonNull File file, String type) {
        try {
            return FileHasher.md5(file) + "." + type;
        } catch (NoSuchAlgorithmException | IOException e) {
            LogUtil.infoWithThrowable("HotwordModelMgr", "genHotwordModelName failed ", e);
            // A null return makes installModel throw IllegalArgumentException.
            return null;
        }
    }
}
