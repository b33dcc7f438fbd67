/*
 * Points a Context's preferences, files, databases and cache directories at a fresh folder under
 * external storage. It does this by writing private fields of the ContextWrapper's base context
 * through reflection. Any existing folder is deleted first, so each call starts with an empty
 * tree. MockWearableService calls it before its parent's onCreate runs.
 */
package speech.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;

public class DirectoryRedirector {
    
    /**
     * 将 Context 的 preference、files、database、cache 目录重定向到
     * 外部存储下的 fakePackageName 目录中，已存在的目录会先被清空。
     */
    public static void redirectStorage(String fakePackageName, Context appContext) {
        try {
            // 得到 mBase 对象，从而通过 mBase 对变量进行控制
            Field field = ContextWrapper.class.getDeclaredField("mBase");
            field.setAccessible(true);
            // getDeclaredField on obj.getClass() searches only the class of this base context and
            // not its superclasses.
            Object obj = field.get(appContext);

            // Example: "com.torsazo.test.mobile" gives <external
            // storage>/com.torsazo.test.mobile/, and the trailing slash lets subfolder names such
            // as "shared_prefs" be appended directly.
            String newStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fakePackageName + "/";
            File newStorage = new File(newStoragePath);
            // 如果存在目录，删除原有文件
            if (newStorage.exists()) {
                deleteRecursively(newStorage);
                AppLog.debug("change_dir", "remove the existing files");
            }
            // 重新创建目录
            newStorage.mkdirs();

            // 重定向变量 preference
            Field preference = obj.getClass().getDeclaredField("mPreferencesDir");
            preference.setAccessible(true);
            preference.set(obj, new File(newStoragePath + "shared_prefs"));
            AppLog.debug("change_dir", "preference: " + preference.get(obj));
            
            // 重定向变量 file

            Field file = obj.getClass().getDeclaredField("mFilesDir");
            file.setAccessible(true);
            file.set(obj, new File(newStoragePath + "files"));
            AppLog.debug("change_dir", "file: " + file.get(obj));


            // 重定向变量 database

            Field database = obj.getClass().getDeclaredField("mDatabasesDir");
            database.setAccessible(true);
            database.set(obj, new File(newStoragePath + "database"));
            AppLog.debug("change_dir", "databse: " + database.get(obj));

            // 重定向变量 cache
            Field cache = obj.getClass().getDeclaredField("mCacheDir");
            cache.setAccessible(true);
            cache.set(obj, new File(newStoragePath + "cache"));
            AppLog.debug("change_dir", "databse: " + cache.get(obj));

        } catch (NoSuchFieldException e) {
            AppLog.debug("change_dir_error", "", e);
        } catch (IllegalArgumentException e) {
            AppLog.debug("change_dir_error", "", e);
        } catch (IllegalAccessException e) {
            AppLog.debug("change_dir_error", "", e);
        }
    }

    /**
     * Depth-first: the contents of each directory are removed before the directory itself. Only
     * the result of deleting the top-level file is returned.
     */
    private static boolean deleteRecursively(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        // Also removes a plain file passed in directly.
        return file.delete();
    }
}
