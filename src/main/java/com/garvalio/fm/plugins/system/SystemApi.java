/*
 * Exposes device, app and update services to the host page under the plugin name "fm.system",
 * answering requests through PluginResponse callbacks and pushing events through onResult. The
 * ActivityEvent built in the constructor drives setup: its onCreate loads the i18n preferences and
 * string table, registers the battery and locale receiver and a keyboard layout listener, wraps
 * the window content in a touch-capturing RootView, and creates the VersionManager.
 * VersionManager.prepare unpacks module zips into filesDir/modules and keeps the module list in
 * fmVersionManager.json; 10 s after it finishes, checkVersion queries the server. checkPackage may
 * prompt for an APK download, while checkModule stages a module zip and change list in the cache
 * dir for the next prepare to apply. Microphone level and visualizer streams run on background
 * work and are stopped whenever a new page starts loading.
 */
package com.garvalio.fm.plugins.system;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SystemApi extends PluginBase {
    /**
     * 触摸捕获层只添加一次
     */
    private boolean isAddGesture = false;
    /**
     * Created inside startDetectMIC's background loop; stopped, released and set back to null by
     * that same loop once isCanRecord turns false.
     */
    private AudioRecord audioRecord;
    /**
     * Replaced with a fresh instance on every startWave call, after releasing the old one;
     * stopWave only disables it, so the last instance stays allocated.
     */
    private Visualizer visualizer;
    /**
     * The touch-capture layer that wraps the window's content; built once in onCreate, so
     * setGestureEnable does nothing before then.
     */
    private RootView rootView;
    /**
     * Points at the "i18n" preferences file, where the chosen language is kept under the key
     * "locale"; it is null until onCreate runs.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Translation table filled by initResources; entries are added or overwritten and never
     * cleared, so a key missing from the newly loaded locale file keeps the value from the earlier
     * one.
     */
    private HashMap<String, String> resources;
    /**
     * BUFFER_SIZE is the minimum byte buffer AudioRecord reports for 8000 Hz, the default input
     * channel and 16-bit PCM; the same number is also used as the short-array length and read
     * count in the mic loop.
     */
    private final int SAMPLE_RATE_IN_HZ = 8000, BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Assigned in onCreate; every version-management entry point below dereferences it, so those
     * requests need onCreate to have run.
     */
    private VersionManager versionManager;
    /**
     * Built lazily by showSplash and reused afterwards; hideSplash does nothing while it is still
     * null.
     */
    private Dialog splash;
    /**
     * Holds the one-shot 10 s timer that runs the automatic version check; onDestroy cancels it so
     * the check cannot fire after the activity is gone.
     */
    private Timer timer;
    /**
     * Keeps the microphone loop alive: the worker sets it true before recording and stopDetectMIC
     * clears it, which ends the loop on its next pass.
     */
    private boolean isCanRecord = false;
    /**
     * Used only as the monitor for the 100 ms timed wait between microphone reads; nothing calls
     * notify on it, so each wait always runs its full time.
     */
    private final Object lock = new Object();

    @Override
    public String name() {
        return "fm.system";
    }

    /**
     * Stops both the decibel stream and the visualizer stream, so callbacks registered by the
     * previous page stop getting data once navigation starts.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        stopDetectMIC();
        stopWave();
    }

    // <editor-fold defaultstate="collapsed" desc="版本管理">
    private void setCustomUIEnable(PluginRequest request) {
        // These three setters forward to VersionManager, which saves the flag in
        // fmVersionManager.json only when the value actually changes.
        versionManager.setCustomUIEnable(request);
    }

    private void setAutoCheckPackageEnable(PluginRequest request) {
        versionManager.setAutoCheckPackageEnable(request);
    }

    private void setAutoCheckModuleEnable(PluginRequest request) {
        versionManager.setAutoCheckModuleEnable(request);
    }

    /**
     * Reads checkPackageUrl from the manifest meta-data and answers with the raw server JSON; the
     * response fires only after the full body has been read and parsed with versionName and
     * versionCode present.
     */
    private void checkPackage(final PluginResponse response) {
        versionManager.checkPackage(versionManager.getMetaData("checkPackageUrl"), new Callback() {
            @Override
            void onFinished(String result) {
                super.onFinished(result);
                response.onSuccess(result);
            }
        });
    }

    /**
     * Same as checkPackage but for checkModuleUrl; the raw JSON is returned once the versions have
     * been compared, whether or not a module download follows.
     */
    private void checkModule(final PluginResponse response) {
        versionManager.checkModule(versionManager.getMetaData("checkModuleUrl"), new Callback() {
            @Override
            void onFinished(String result) {
                super.onFinished(result);
                response.onSuccess(result);
            }
        });
    }

    /**
     * Owns update and module handling: local module unpacking, remote version checks, APK download
     * and install, and the persisted VersionConfig; all file and network work goes through its
     * single executor.
     */
    private class VersionManager {
        /**
         * A single worker thread, so prepare and every request run strictly one after another; a
         * request queued from inside another request's callback starts only after that request
         * finishes.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor();
        private VersionConfig versionConfig;
        /**
         * Built together with VersionManager, and its constructor attaches it, hidden, to the
         * activity's content view; context must therefore already be set when VersionManager is
         * created.
         */
        FloatView floatView = new FloatView(context);

        /**
         * Queues module setup on the executor; callback.onFinished(boolean) always runs at the
         * end, with false if any step threw.
         */
        private void prepare(final Callback callback) {
            executor.execute(new Runnable() {
                // Linear search of the module list for an entry whose name and type both match;
                // returns -1 when none does.
                private int findIndex(JSONArray array, String name, String type) throws Throwable {
                    int result = -1;
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.getJSONObject(i);
                        String mName = item.getString("name");
                        String mType = item.getString("type");
                        if (name.equals(mName) && type.equals(mType)) {
                            result = i;
                            break;
                        }
                    }
                    return result;
                }

                // Applies one section of a change list. A positive flag copies each module
                // directory from the temp tree and appends its entry; zero replaces the directory
                // and overwrites the entry found at its index; a negative flag deletes the
                // directory and drops the entry. For example, {"type":"page","name":"home"} maps
                // to the directory page/home under both trees. With flag zero the item is expected
                // to already be in the list.
                private void modify(File from, File to, JSONArray array, int flag) throws Throwable {
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.getJSONObject(i);
                        String type = item.getString("type"), name = item.getString("name");
                        int index = findIndex(versionConfig.modules, name, type);
                        String dir = type + File.separator + name;
                        File src = new File(from, dir);
                        File dst = new File(to, dir);
                        // The index is looked up before anything changes, so for a changed item it
                        // names the old entry that put(index, item) overwrites.
                        if (flag > 0) {
                            copy(src, dst);
                            versionConfig.modules.put(item);
                        } else if (flag == 0) {
                            delete(dst);
                            copy(src, dst);
                            versionConfig.modules.put(index, item);
                        } else {
                            delete(dst);
                            remove(versionConfig.modules, index);
                        }
                    }
                }

                // An index that is out of range, including -1, or an empty or null array is
                // ignored. JSONArray.remove exists only from KitKat on; older releases reach into
                // the private "values" list of the platform's JSONArray by reflection.
                private void remove(JSONArray array, int index) throws Throwable {
                    if (array != null && array.length() >= 1 && index >= 0 && index < array.length()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            array.remove(index);
                        } else {
                            Field field = JSONArray.class.getDeclaredField("values");
                            field.setAccessible(true);
                            @SuppressWarnings("unchecked")
                            List<Object> values = (List<Object>) field.get(array);
                            values.remove(index);
                        }
                    }
                }

                // Order: load config, unpack the bundled zip on first launch, drop a downloaded
                // APK for the installed version, unpack any staged zip, merge the module list,
                // clear the temp tree, then save the config if anything changed.
                @Override
                public void run() {
                    boolean result = true;
                    try {
                        // Must come first, since every later step reads or changes versionConfig.
                        VersionManager.this.readConfig();
                        boolean isFirst = versionConfig.firstLaunch;
                        if (isFirst) {
                            // On first launch the bundled assets/modules.zip is copied to
                            // cache/modules.zip, where the steps below pick it up as from.
                            result = copyData();
                            versionConfig.firstLaunch = false;
                        }
                        // Removes the APK whose file name matches the installed version, i.e. an
                        // update package that has already been installed.
                        delete(VersionManager.this.getSaveFile(VersionManager.this.getVersionInfo(null)));
                        File from = VersionManager.this.getZipModuleFile();
                        File changedModuleConfigFile = VersionManager.this.getChangedModuleConfigFile();
                        File base = context.getFilesDir();
                        // On first launch the zip is unpacked straight into modules; later runs
                        // unpack into modules_tmp, and only the modules named in the change list
                        // are copied across.
                        File tempFile = new File(base, "modules_tmp"), destFile = new File(base, "modules"), to = isFirst ? destFile : tempFile;
                        if (from.exists()) {
                            // unZipFile already deletes the zip when it succeeds; the delete that
                            // follows also removes it after a failed extraction, so a bad archive
                            // is not retried on the next run.
                            result &= unZipFile(from.getAbsolutePath(), to.getAbsolutePath());
                            delete(from);
                        }
                        // hasChanged decides whether the config is written back; on first launch
                        // it is always true, because firstLaunch has just been set to false.
                        boolean hasChanged = isFirst;
                        if (isFirst) {
                            // On first launch the module list comes from the modules.json shipped
                            // inside the zip, which is then removed from the modules directory.
                            File tmp = new File(to, "modules.json");
                            String modules = new String(readFile(tmp));
                            versionConfig.modules = new JSONArray(modules);
                            delete(tmp);
                        } else if (changedModuleConfigFile.exists()) {
                            String moduleConfig = new String(readFile(changedModuleConfigFile));
                            JSONObject config = new JSONObject(moduleConfig);
                            if (config.has("added")) {
                                modify(tempFile, destFile, config.getJSONArray("added"), 1);
                            }
                            if (config.has("changed")) {
                                modify(tempFile, destFile, config.getJSONArray("changed"), 0);
                            }
                            if (config.has("deleted")) {
                                modify(tempFile, destFile, config.getJSONArray("deleted"), -1);
                            }
                            // The change list is deleted after it is applied so the next launch
                            // does not apply it again.
                            VersionManager.this.delete(changedModuleConfigFile);
                            hasChanged = true;
                        }
                        // The temp tree is cleared on every run, whether or not anything was
                        // unpacked into it.
                        VersionManager.this.delete(tempFile);
                        if (hasChanged) {
                            VersionManager.this.writeFile(VersionManager.this.getConfigFile(), versionConfig.toString().getBytes());
                        }
                    } catch (Throwable e) {
                        // Any failure sets the result to false; the finally block still runs the
                        // callback, so the timed version check in onCreate is scheduled either
                        // way.
                        result = false;
                    } finally {
                        if (callback != null) {
                            callback.onFinished(result);
                        }
                    }
                }
            });
        }

        /**
         * 删除文件或目录
         */
        private boolean delete(File file) {
            // Deletes depth first and stops at the first child that cannot be deleted, returning
            // false and leaving the rest in place; a path that does not exist also returns false.
            boolean success = false;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File item : files) {
                    success = delete(item);
                    if (!success) {
                        return success;
                    }
                }
            }
            success = file.delete();
            return success;
        }

        /**
         * 复制文件
         */
        private void copy(File from, File to) throws IOException {
            // A missing source is silently skipped. Directories are copied recursively, and a file
            // copied onto an existing directory keeps its own name inside it.
            if (from.exists()) {
                if (from.isDirectory()) {
                    to.mkdirs();
                    File[] files = from.listFiles();
                    for (File item : files) {
                        copy(item, new File(to, item.getName()));
                    }
                } else {
                    if (to.isDirectory()) {
                        to = new File(to, from.getName());
                    }
                    byte[] bytes = readFile(from);
                    writeFile(to, bytes);
                }
            }
        }

        /**
         * 解压
         */
        private boolean unZipFile(String zipFile, String outPath) {
            // Extracts every entry under outPath and deletes the zip on success; any exception, or
            // a zip that does not exist, gives false, and entries already written stay on disk.
            boolean success;
            try {
                File tmp = new File(zipFile);
                if (!tmp.exists()) {
                    success = false;
                } else {
                    // Creates only the parents of outPath; file entries create their own parent
                    // directories through createFile.
                    mkParentFile(new File(outPath));
                    ZipFile zipStream = new ZipFile(zipFile);
                    final Enumeration<? extends ZipEntry> enumeration = zipStream.entries();
                    while (enumeration.hasMoreElements()) {
                        ZipEntry zipEntry = enumeration.nextElement();
                        InputStream inputStream = zipStream.getInputStream(zipEntry);
                        String fileEntry = outPath + File.separator + zipEntry.getName();
                        fileEntry = new String(fileEntry.getBytes("GB2312"), "8859_1");
                        File entryFile = new File(fileEntry);
                        // Entries whose canonical path lands outside outPath, for example through
                        // "../", are skipped and their stream is closed.
                        if (!isInsideDir(new File(outPath), entryFile)) {
                            inputStream.close();
                            continue;
                        }
                        if (zipEntry.isDirectory()) {
                            // For a directory entry only its parent chain is created here; the
                            // directory itself appears once a file inside it is written.
                            mkParentFile(entryFile);
                        } else {
                            createFile(entryFile);
                            FileOutputStream outputStream = new FileOutputStream(entryFile);
                            final int BUFF_SIZE = 8192;
                            byte buff[] = new byte[BUFF_SIZE];
                            int number;
                            while ((number = inputStream.read(buff)) > 0) {
                                outputStream.write(buff, 0, number);
                            }
                            outputStream.close();
                            inputStream.close();
                        }
                    }
                    zipStream.close();
                    delete(tmp);
                    success = true;
                }
            } catch (Throwable throwable) {
                success = false;
            }
            return success;
        }

        /**
         * Canonical paths resolve "..", "." and symbolic links before comparing. A separator is
         * added to the base, so with base /files/modules the path /files/modules2/x is rejected
         * while /files/modules/page/x is accepted.
         */
        private boolean isInsideDir(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }

        /**
         * 复制数据
         */
        private boolean copyData() {
            boolean result = true;
            try {
                AssetManager assetManager = context.getAssets();
                String name = "modules.zip";
                List<String> names = Arrays.asList(assetManager.list(""));
                if (names.contains(name)) {
                    InputStream inputStream = assetManager.open(name);
                    File outputFile = getZipModuleFile();
                    createFile(outputFile);
                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                    final int BUFF_SIZE = 8192;
                    byte buff[] = new byte[BUFF_SIZE];
                    int number;
                    while ((number = inputStream.read(buff)) > 0) {
                        outputStream.write(buff, 0, number);
                    }
                    outputStream.close();
                    inputStream.close();
                }
            } catch (Throwable e) {
                result = false;
            }
            return result;
        }

        /**
         * Compares the local module list with the server list and sorts server entries into added,
         * changed and deleted. For example, local {page, home, 1.0.1} against server {page, home,
         * 1.0.2} lands in changed, while server {page, news, 1.0.0} with no local match lands in
         * added. Both arrays must be non-null and the server list non-empty, otherwise an empty
         * object is returned.
         */
        private JSONObject findChangedModules(JSONArray mArray, JSONArray array) {
            JSONObject result = new JSONObject();
            if (mArray != null && array != null && array.length() > 0) {
                try {
                    JSONArray added = new JSONArray(), changed = new JSONArray(), deleted = new JSONArray();
                    int length = array.length(), mLength = mArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.getJSONObject(i);
                        // When the local list is empty every server entry counts as added,
                        // including ones marked deleted.
                        if (mLength >= 1) {
                            String type = item.getString("type"), name = item.getString("name"), version = item.getString("version");
                            boolean isAdded = true;
                            // An entry flagged "deleted":true goes to deleted only if it exists
                            // locally; an unmatched deleted entry is dropped entirely.
                            boolean isDeleted = item.has("deleted") && item.getBoolean("deleted");
                            for (int j = 0; j < mLength; j++) {
                                JSONObject mItem = mArray.getJSONObject(j);
                                String mType = mItem.getString("type"), mName = mItem.getString("name"), mVersion = mItem.getString("version");
                                if (mType.equals(type) && mName.equals(name)) {
                                    isAdded = false;
                                    if (isDeleted) {
                                        deleted.put(item);
                                        break;
                                    } else if (mVersion.compareToIgnoreCase(version) < 0) {
                                        changed.put(item);
                                    }
                                }
                            }
                            if (isAdded && !isDeleted) {
                                added.put(item);
                            }
                        } else {
                            added.put(item);
                        }
                    }
                    result.put("added", added);
                    result.put("changed", changed);
                    result.put("deleted", deleted);
                } catch (Throwable e) {

                }
            }
            return result;
        }

        /**
         * Persistent config in the app's internal files dir; it survives restarts, unlike the
         * staging files in the cache dir.
         */
        private File getConfigFile() {
            return new File(context.getFilesDir(), "fmVersionManager.json");
        }

        private File getZipModuleFile() {
            // Staging location for the module zip, written by copyData on first launch or by a
            // module download, and consumed by prepare.
            return new File(context.getCacheDir(), "modules.zip");
        }

        private File getChangedModuleConfigFile() {
            // Staging location for the change list computed by findChangedModules; not the same
            // file as the modules.json shipped inside the zip.
            return new File(context.getCacheDir(), "modules.json");
        }

        /**
         * If no config file exists yet, defaults are created and saved at once, which is how
         * firstLaunch starts out true.
         */
        private void readConfig() {
            File file = getConfigFile();
            if (file.exists()) {
                versionConfig = new VersionConfig(new String(readFile(file)));
            } else {
                versionConfig = new VersionConfig();
                writeFile(getConfigFile(), versionConfig.toString().getBytes());
            }
        }

        /**
         * Returns "" only when the app's own package cannot be found; otherwise Bundle.getString
         * returns null for a key that is not present.
         */
        private String getMetaData(String name) {
            PackageManager packageManager = context.getPackageManager();
            String value = "";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                value = packageInfo.applicationInfo.metaData.getString(name);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return value;
        }

        /**
         * The server JSON must hold versionName and versionCode, and for a prompt also url and
         * description, with an optional force flag. compare > 0 means the server version is newer;
         * the callback gets that boolean first, then the raw text.
         */
        private void checkPackage(String url, final Callback callback) {
            request(url, "get", new ResponseCallback() {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                @Override
                void onGetProgress(long total, long current, byte[] data) {
                    System.out.println(current + "___" + total + "________" + new String(data));
                    outputStream.write(data, 0, data.length);
                    // Only the final call has current >= total; when the length is unknown,
                    // request ends with an empty chunk where current equals total.
                    if (current >= total) {
                        try {
                            String result = new String(outputStream.toByteArray());
                            outputStream.close();
                            System.out.println("_______________" + result);
                            JSONObject object = new JSONObject(result);
                            VersionInfo info = new VersionInfo(object.getString("versionName"), object.getInt("versionCode"));
                            VersionInfo versionInfo = VersionManager.this.getVersionInfo(null);
                            int compare = info.compare(versionInfo);
                            if (callback != null) {
                                callback.onFinished(compare > 0);
                                callback.onFinished(result);
                            }
                            // The built-in prompt appears only when custom UI is off; force makes
                            // the dialog non-cancelable with no negative button.
                            if (compare > 0 && !versionConfig.customUIEnable) {
                                final String link = object.getString("url");
                                final String description = object.getString("description");
                                boolean force = object.has("force") && object.getBoolean("force");
                                VersionManager.this.showDialog(!force, "发现新版本", description, "更新", "算了", new ClickCallback() {
                                    @Override
                                    void onClick() {
                                        VersionManager.this.download2Install(link, info);
                                    }
                                }, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Here the installed version is compared with the server's: a lower installed version
         * prompts an app update through a cancelable dialog, equal versions lead to a module diff,
         * and a higher one does nothing beyond the callback.
         */
        private void checkModule(String url, final Callback callback) {
            request(url, "get", new ResponseCallback() {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                @Override
                void onGetProgress(long total, long current, byte[] data) {
                    outputStream.write(data, 0, data.length);
                    if (current >= total) {
                        String result = new String(outputStream.toByteArray());
                        try {
                            outputStream.close();
                            JSONObject object = new JSONObject(result);
                            VersionInfo info = new VersionInfo(object.getString("versionName"), object.getInt("versionCode"));
                            int compare = VersionManager.this.getVersionInfo(null).compare(info);
                            if (callback != null) {
                                callback.onFinished(compare < 0);
                                callback.onFinished(result);
                            }
                            if (compare < 0) {
                                if (!versionConfig.customUIEnable) {
                                    final String link = object.getString("url");
                                    VersionManager.this.showDialog(true, "发现新版本", "为了正常使用,请您更新应用", "好的", "算了", new ClickCallback() {
                                        @Override
                                        void onClick() {
                                            VersionManager.this.download2Install(link, info);
                                        }
                                    }, null);
                                }
                            } else if (compare == 0 && object.has("modules")) {
                                JSONObject changed = VersionManager.this.findChangedModules(versionConfig.modules, object.getJSONArray("modules"));
                                boolean isChanged = (changed.has("added") && changed.getJSONArray("added").length() > 0) || (changed.has("changed") && changed.getJSONArray("changed").length() > 0),
                                        hasDeleted = changed.has("deleted") && changed.getJSONArray("deleted").length() > 0;
                                // When only deletions are found, no download is needed: the change
                                // list is staged at once and the next prepare removes those
                                // modules.
                                if (!isChanged && hasDeleted) {
                                    VersionManager.this.writeFile(VersionManager.this.getChangedModuleConfigFile(), changed.toString().getBytes());
                                }
                                // For additions or changes the module zip at moduleUrl is
                                // downloaded; the zip and change list are written only after the
                                // whole body has arrived, so a partial download never stages
                                // anything.
                                if (isChanged) {
                                    String moduleUrl = object.getString("moduleUrl");
                                    VersionManager.this.request(moduleUrl, "get", new ResponseCallback() {
                                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                        @Override
                                        void onGetProgress(long total, long current, byte[] data) {
                                            outputStream.write(data, 0, data.length);
                                            if (current >= total) {
                                                // The zip is written before the change list, so by
                                                // the time the change list exists its zip is already
                                                // in place.
                                                VersionManager.this.writeFile(VersionManager.this.getZipModuleFile(), outputStream.toByteArray());
                                                VersionManager.this.writeFile(VersionManager.this.getChangedModuleConfigFile(), changed.toString().getBytes());
                                                try {
                                                    outputStream.close();
                                                } catch (IOException ignored) {
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            });
        }

        /**
         * A request with no "enable" key turns custom UI off, while the two auto-check setters
         * below default to on; the file is rewritten only on a real change.
         */
        private void setCustomUIEnable(PluginRequest request) {
            boolean enable = request.getBoolean("enable", false);
            if (enable != versionConfig.customUIEnable) {
                versionConfig.customUIEnable = enable;
                writeFile(getConfigFile(), versionConfig.toString().getBytes());
            }
        }

        private void setAutoCheckPackageEnable(PluginRequest request) {
            boolean enable = request.getBoolean("enable", true);
            if (enable != versionConfig.autoCheckPackage) {
                versionConfig.autoCheckPackage = enable;
                writeFile(getConfigFile(), versionConfig.toString().getBytes());
            }
        }

        private void setAutoCheckModuleEnable(PluginRequest request) {
            boolean enable = request.getBoolean("enable", true);
            if (enable != versionConfig.autoCheckModule) {
                versionConfig.autoCheckModule = enable;
                writeFile(getConfigFile(), versionConfig.toString().getBytes());
            }
        }

        /**
         * Reuses an existing APK for this version when its archive version is at least the
         * target's and asks before installing; otherwise it downloads with the progress bubble and
         * installs as soon as the download completes.
         */
        private void download2Install(final String url, final VersionInfo info) {
            final File file = getSaveFile(info);
            if (file.exists() && getVersionInfo(file.getAbsolutePath()).compare(info) >= 0) {
                showDialog(true, "安装提示", "升级包已准备好,是否现在安装?", "是", "否", new ClickCallback() {
                    @Override
                    void onClick() {
                        VersionManager.this.install(file);
                    }
                }, null);
            } else {
                try {
                    request(url, "get", new ResponseCallback() {
                        // The output stream is opened when this callback object is built, before
                        // the request is queued, which is why FileNotFoundException is caught
                        // outside the request call.
                        FileOutputStream outputStream = new FileOutputStream(file);

                        @Override
                        void onGetProgress(long total, long current, byte[] data) {
                            try {
                                outputStream.write(data, 0, data.length);
                                if (current < total) {
                                    if (!floatView.isShowing()) {
                                        floatView.show();
                                    }
                                    // Percent is integer arithmetic, e.g. 512000 of 2048000 bytes
                                    // gives 25; with an unknown length total is Long.MAX_VALUE, so
                                    // the ring stays at 0 until the final call installs.
                                    floatView.drawProgress((int) (current * 100 / total));
                                } else {
                                    outputStream.flush();
                                    outputStream.close();
                                    floatView.hide();
                                    VersionManager.this.install(file);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Posts the dialog to the UI thread because callers run on the executor; a non-cancelable
         * dialog gets no negative button and ignores back presses.
         */
        private void showDialog(final boolean cancelable, final String title, final String message, final String ok, final String cancel, final ClickCallback positive, final ClickCallback negative) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (positive != null) {
                                positive.onClick();
                            }
                        }
                    }).setCancelable(cancelable);
                    if (cancelable) {
                        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (negative != null) {
                                    negative.onClick();
                                }
                            }
                        });
                    }
                    builder.create().show();
                }
            });
        }

        private void install(File file) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(Uri.fromFile(file));
            context.startActivity(intent);
        }

        /**
         * The file name follows packageName_versionCode_versionName.apk, e.g. pkg_12_1.2.0.apk; it
         * goes to the app's external files dir when the external storage root is writable, and to
         * the internal files dir otherwise.
         */
        private File getSaveFile(VersionInfo info) {
            String name = context.getPackageName() + "_" + info + ".apk";
            return Environment.getExternalStorageDirectory().canWrite() ? new File(context.getExternalFilesDir(null), name) : new File(context.getFilesDir(), name);
        }

        /**
         * Never returns null: a null or missing file, or a read error, gives an empty array.
         */
        private byte[] readFile(File file) {
            byte[] result = new byte[0];
            if (file != null && file.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    final int BUFF_SIZE = 8192;
                    byte buff[] = new byte[BUFF_SIZE];
                    int number;
                    while ((number = inputStream.read(buff)) > 0) {
                        outputStream.write(buff, 0, number);
                    }
                    result = outputStream.toByteArray();
                    outputStream.close();
                    inputStream.close();
                } catch (Throwable e) {

                }
            }
            return result;
        }

        /**
         * Creates the file and its parents if needed, then overwrites it; returns false for a null
         * file or a failed write.
         */
        private boolean writeFile(File file, byte[] data) {
            boolean success = false;
            if (file != null) {
                createFile(file);
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(data);
                    outputStream.close();
                    success = true;
                } catch (Throwable ignored) {
                }
            }
            return success;
        }

        /**
         * mkdirs also returns false when the directories already exist, so callers ignore this
         * result.
         */
        private boolean mkParentFile(File file) {
            return file.getParentFile().mkdirs();
        }

        /**
         * Returns true only when a new file was created; an existing file is left untouched and
         * gives false.
         */
        private boolean createFile(File file) {
            boolean success = false;
            if (file != null && !file.exists()) {
                try {
                    mkParentFile(file);
                    file.createNewFile();
                    success = true;
                } catch (IOException ignored) {
                }
            }
            return success;
        }

        /**
         * A null path reads the installed app; otherwise the APK archive at that path is read. Any
         * failure, including an archive the package manager cannot parse, falls back to version
         * 1.0.0 with code 1.
         */
        private VersionInfo getVersionInfo(String archivePath) {
            VersionInfo info;
            try {
                PackageManager packageManager = context.getPackageManager();
                String packageName = context.getPackageName();
                PackageInfo packageInfo;
                if (archivePath == null) {
                    packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                } else {
                    packageInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
                }
                info = new VersionInfo(packageInfo.versionName, packageInfo.versionCode);
            } catch (Throwable e) {
                e.printStackTrace();
                info = new VersionInfo("1.0.0", 1);
            }
            return info;
        }

        /**
         * Runs the HTTP call on the executor and streams the body: each onGetProgress gets only
         * the newest chunk of up to 8192 bytes, with current as the running total. A null callback
         * queues nothing, and an IOException ends the download silently, so the callback never
         * sees completion.
         */
        private void request(final String link, final String method, final ResponseCallback callback) {
            if (callback != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(link);
                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setDoInput(true);
                            httpURLConnection.setRequestMethod(method.toUpperCase());
                            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                            InputStream inputStream = httpURLConnection.getInputStream();
                            // When the server sends no Content-Length, total becomes
                            // Long.MAX_VALUE so the "current >= total" test cannot pass
                            // mid-stream; the extra call after the loop marks the end.
                            long length = httpURLConnection.getContentLength(), total = length < 0 ? Long.MAX_VALUE : length, current = 0;
                            final int BUFF_SIZE = 8192;
                            byte buff[] = new byte[BUFF_SIZE];
                            int number;
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            while ((number = inputStream.read(buff)) > 0) {
                                // The buffer is reused, and reset before each write makes
                                // toByteArray return only this chunk, not everything read so far.
                                outputStream.reset();
                                outputStream.flush();
                                outputStream.write(buff, 0, number);
                                callback.onGetProgress(total, current += number, outputStream.toByteArray());
                            }
                            if (length < 0) {
                                callback.onGetProgress(current, current, new byte[0]);
                            }
                            outputStream.close();
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            }
        }

        /**
         * The persisted state kept in fmVersionManager.json. Fresh instances start with the
         * installed version, custom UI off, both auto-checks on, firstLaunch true and an empty
         * module list.
         */
        private class VersionConfig {
            private VersionInfo version = VersionManager.this.getVersionInfo(null);
            private boolean customUIEnable = false, autoCheckPackage = true, autoCheckModule = true, firstLaunch = true;
            private JSONArray modules = new JSONArray();

            private VersionConfig() {
            }

            /**
             * Parsing stops at the first missing or mistyped key, and later fields keep their
             * defaults; a file without firstLaunch, for example, also keeps the empty default
             * module list.
             */
            private VersionConfig(String config) {
                try {
                    JSONObject object = new JSONObject(config);
                    version = new VersionInfo(object.getString("versionName"), object.getInt("versionCode"));
                    customUIEnable = object.getBoolean("customUIEnable");
                    autoCheckPackage = object.getBoolean("autoCheckPackage");
                    autoCheckModule = object.getBoolean("autoCheckModule");
                    firstLaunch = object.getBoolean("firstLaunch");
                    modules = object.getJSONArray("modules");
                } catch (JSONException ignored) {
                }
            }

            @Override
            public String toString() {
                return toObject().toString();
            }

            /**
             * Any JSONException yields an empty object, which readConfig would later load as all
             * defaults.
             */
            private JSONObject toObject() {
                JSONObject object;
                try {
                    object = new JSONObject();
                    object.put("versionName", version.versionName);
                    object.put("versionCode", version.versionCode);
                    object.put("customUIEnable", customUIEnable);
                    object.put("autoCheckPackage", autoCheckPackage);
                    object.put("autoCheckModule", autoCheckModule);
                    object.put("firstLaunch", firstLaunch);
                    object.put("modules", modules);
                } catch (JSONException e) {
                    object = new JSONObject();
                }
                return object;
            }
        }

        /**
         * A version pair read from the server JSON, an APK archive or the installed package.
         */
        private class VersionInfo {
            private String versionName;
            private int versionCode;

            private VersionInfo(String name, int code) {
                versionName = name;
                versionCode = code;
            }

            private int compare(VersionInfo info) {
                // versionCode decides first, e.g. 12 against 10 gives 2; only equal codes fall
                // back to a case-insensitive name comparison. A null argument counts as -1.
                return info == null ? -1 : versionCode != info.versionCode ? versionCode - info.versionCode : versionName.compareToIgnoreCase(info.versionName);
            }

            @Override
            public String toString() {
                // This string makes up part of the downloaded APK's file name, so it must match
                // between getSaveFile calls for the same version.
                return versionCode + "_" + versionName;
            }
        }

        /**
         * Receives each chunk together with the expected total and the running byte count; see
         * request for the end-of-stream rule.
         */
        private abstract class ResponseCallback {
            abstract void onGetProgress(long total, long current, byte[] data);
        }

        private abstract class ClickCallback {
            abstract void onClick();
        }

        /**
         * A draggable round progress bubble shown during APK downloads; the methods called from
         * other threads post their work to the view's own queue.
         */
        private class FloatView extends View {
            private int percent;
            /**
             * The screen measurements are taken once at construction through the outer class, so a
             * later rotation is not reflected in drag limits.
             */
            float screenWidth = getScreenWidth(), statusBarHeight = getStatusBarHeight(), screenHeight = getScreenHeight();

            public FloatView(Context context) {
                this(context, null);
            }

            public FloatView(Context context, AttributeSet attrs) {
                this(context, attrs, 0);
            }

            public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                addView();
            }

            /**
             * Adds a 50 dp square at the right edge, vertically centred, starting hidden.
             */
            private void addView() {
                if (getParent() == null) {
                    float size = getDipSize(50);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) size, (int) size);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    context.addContentView(this, layoutParams);
                    setVisibility(GONE);
                }
            }

            /**
             * Posted because the download callback calls it from the executor thread.
             */
            public void hide() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                });
            }

            public boolean isShowing() {
                return getVisibility() == VISIBLE;
            }

            public float getDipSize(float value) {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
            }

            /**
             * bringToFront keeps the bubble above content added after it, before it becomes
             * visible.
             */
            public void show() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        bringToFront();
                        setVisibility(VISIBLE);
                    }
                });
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // While dragging, the bubble follows the finger centred under it, with y kept
                // between the status bar and screenHeight minus its own height. On release it
                // snaps to the nearer side, e.g. with a width of 1080 a release at x 400 sets X to
                // 0. Returning true consumes every touch.
                float x = event.getRawX(), y = event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        y = y < statusBarHeight ? statusBarHeight : y > (screenHeight - getHeight()) ? (screenHeight - getHeight()) : y;
                        setX(x - getWidth() / 2f);
                        setY(y - getHeight() / 2f);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (x < screenWidth / 2) {
                            setX(0);
                        } else {
                            setX(screenWidth - getWidth());
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    default:
                        break;
                }
                return true;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                refresh(canvas);
            }

            /**
             * Draws a yellow filled disk, the green percent text, a grey ring and a blue arc
             * starting at 0 degrees and sweeping 3.6 degrees per percent, so 25 draws 90 degrees;
             * the disk and ring radius is half the width minus 5 dp.
             */
            private void refresh(Canvas canvas) {
                Paint paint = new Paint();
                PointF center = new PointF(getWidth() / 2f, getHeight() / 2f);
                float strokeLength = getDipSize(5);
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(center.x, center.y, center.x - strokeLength, paint);
                paint.setColor(Color.GREEN);
                paint.setFakeBoldText(true);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(getDipSize(16));
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                // The baseline is shifted by half the sum of the font's top and bottom, which
                // centres the glyph box vertically on the circle.
                float startY = center.y - (fontMetrics.bottom + fontMetrics.top) / 2f;
                canvas.drawText(String.valueOf(percent), center.x, startY, paint);
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(strokeLength);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(center.x, center.y, center.x - strokeLength, paint);
                paint.setColor(Color.BLUE);
                RectF oval = new RectF(strokeLength, strokeLength, getWidth() - strokeLength, getHeight() - strokeLength);
                canvas.drawArc(oval, 0, percent * 3.6f, false, paint);
            }

            /**
             * Posted so the field is changed and redrawn on the UI thread, even though callers run
             * on the executor.
             */
            public void drawProgress(final int percent) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        FloatView.this.percent = percent;
                        invalidate();
                    }
                });
            }
        }
    }

    /**
     * Both overloads do nothing by default, so each caller overrides only the form it needs;
     * checkPackage and checkModule call the boolean one first, then the string one.
     */
    private abstract class Callback {
        void onFinished(boolean result) {

        }

        void onFinished(String result) {

        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="国际化">
    private String getLocale() {
        // A stored choice wins; with none saved, the system's language code is used, e.g. "en".
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                String locale = sharedPreferences.getString("locale", "");
                if (locale.isEmpty()) {
                    locale = Locale.getDefault().getLanguage();
                }
                return locale;
            }
        });
    }

    private void changeLocale(final PluginRequest request) {
        // When "language" is missing, the current locale is written back. It saves the choice,
        // updates the resource configuration, reloads the string table and then fires
        // localeChanged.
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String language = request.getString("language", SystemApi.this.getLocale());
                sharedPreferences.edit().putString("locale", language).apply();
                Resources resource = context.getResources();
                DisplayMetrics displayMetrics = resource.getDisplayMetrics();
                Configuration configuration = resource.getConfiguration();
                configuration.locale = new Locale(language);
                resource.updateConfiguration(configuration, displayMetrics);
                initResources();
                onResult("localeChanged", language);
            }
        });
    }

    private String localeString(final PluginRequest request) {
        // An unknown key comes back unchanged, so looking up "title" with no entry returns
        // "title".
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                String key = request.getString("key", "");
                return resources.containsKey(key) ? resources.get(key) : key;
            }
        });
    }

    /**
     * Loads assets/<locale>.strings line by line. A line like "hello"="Hi"; loses its trailing
     * semicolon, '=' is at index 7, key = substring(1, 6) = hello and value = substring(9,
     * length-1) = Hi, so the parser assumes no spaces around '='. A missing file leaves the table
     * as it was.
     */
    private void initResources() {
        try {
            String fileName = getLocale() + ".strings";
            InputStream inputStream = context.getAssets().open(fileName);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            for (String line; (line = bufferedReader.readLine()) != null; ) {
                // Lines of one character or less, or without '=', are skipped.
                if (line.length() > 1 && line.contains("=")) {
                    line = line.replaceAll(";\\s*$", "");
                    int index = line.indexOf("=");
                    resources.put(line.substring(1, index - 1), line.substring(index + 2, line.length() - 1));
                }
            }
            bufferedReader.close();
        } catch (IOException e) {

        }
    }

    // </editor-fold>
    private void showSplash() {
        // The dialog style is looked up by name at runtime; if the app has no FullScreenDialog
        // style, getIdentifier returns 0 and the dialog uses the default theme. The dialog cannot
        // be cancelled by the user, so only hideSplash closes it.
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                if (splash == null) {
                    int theme = context.getResources().getIdentifier("FullScreenDialog", "style", context.getPackageName());
                    splash = new Dialog(context, theme);
                    splash.setCancelable(false);
                }
                if (!splash.isShowing()) {
                    splash.show();
                }
            }
        });
    }

    private void hideSplash() {
        // Does nothing if the splash was never created.
        if (splash != null) {
            async(null, new AsyncBlock() {
                @Override
                public void run() throws Throwable {
                    splash.dismiss();
                }
            });
        }
    }

    private void exit() {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                context.finish();
            }
        });
    }

    /**
     * 接收处理意图
     */
    private void dealIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();
            String type = intent.getType();
            String uriStr = Uri.decode(intent.getDataString());
            if (action != null && extras != null && action.equals(Intent.ACTION_SEND) && extras.containsKey(Intent.EXTRA_TEXT)) {
                try {
                    onResult("receiveLinkUrl", extras.getString(Intent.EXTRA_TEXT));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                uriStr = ((Uri) extras.getParcelable(Intent.EXTRA_STREAM)).getPath();
            }
            if (uriStr != null) {
                String filePath = uriStr;
                if (!filePath.contains("file://")) {
                    Uri uriPath = Uri.parse(uriStr);
                    if (!uriStr.contains("content://media")) {
                        uriPath = Uri.parse("content://media" + uriStr);
                        filePath = uriPath.getPath();
                    }
                    if (type != null && type.matches("image/.*") && !filePath.contains("file://")) {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        ContentResolver contentResolver = context.getContentResolver();
                        try {
                            Cursor cursor = contentResolver.query(uriPath, proj, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                filePath = cursor.getString(columnIndex);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            onResult("receiveFiles", filePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    onResult("receiveFiles", filePath);
                }
            }
        }
    }

    /**
     * A FrameLayout placed between the window's decor view and its content, so it sees every touch
     * first and reports gestures while detection is on.
     */
    private class RootView extends FrameLayout {
        private boolean isDetect = false;

        public RootView(Context context) {
            this(context, null);
        }

        public RootView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public RootView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            addRootView();
        }

        public void setGestureEnable(PluginRequest request) {
            // A request without "enable" turns detection off.
            isDetect = request.getBoolean("enable", false);
        }

        private void onResult(String key, Object value) {
            if (isDetect) {
                SystemApi.this.onResult(key, value);
            }
        }

        /**
         * Gesture detection runs before the children get the event; the method always reports the
         * event as consumed, and exceptions from either step are dropped.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            try {
                detector(ev);
                super.dispatchTouchEvent(ev);
            } catch (Throwable ignored) {
            }
            return true;
        }

        /**
         * Only MOVE events with more than one historical sample are used; deltaTime runs from the
         * oldest sample to now, in seconds. With two fingers, a distance change above 5 px reports
         * zoomed: for example, 200 px against 180 px over 0.016 s gives scale 1.111 and velocity
         * about 69.4. A turn of more than one degree reports rotated. With one finger, a move of
         * more than 5 px reports moved with per-second velocities.
         */
        private void detector(MotionEvent event) throws Throwable {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                int historySize = event.getHistorySize();
                if (historySize > 1) {
                    float deltaTime = 1f * (event.getEventTime() - event.getHistoricalEventTime(0)) / 1000;
                    if (event.getPointerCount() > 1) {
                        PointF delta = new PointF(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                        PointF previousDelta = new PointF(event.getHistoricalX(0, 0) - event.getHistoricalX(1, 0), event.getHistoricalY(0, 0) - event.getHistoricalY(1, 0));
                        double dis = Math.hypot(delta.x, delta.y), previousDis = Math.hypot(previousDelta.x, previousDelta.y);
                        double radian = Math.atan2(delta.y, delta.x), previousRadian = Math.atan2(previousDelta.y, previousDelta.x);
                        // scale is the ratio of the current distance to the earliest historical
                        // one, not to the previous event.
                        double scale = dis / previousDis;
                        final double unity = 5;
                        if (Math.abs(dis - previousDis) > unity) {
                            double velocity = scale / deltaTime;
                            onResult("zoomed", getJSONObject(new String[]{"scale", "velocity"}, new Object[]{scale, velocity}));
                        }
                        if (Math.abs(previousRadian - radian) > Math.toRadians(1)) {
                            double deltaRadian = radian - previousRadian;
                            onResult("rotated", getJSONObject(new String[]{"radian", "velocity"}, new Object[]{deltaRadian, deltaRadian / deltaTime}));
                        }
                    } else {
                        PointF delta = new PointF(event.getX() - event.getHistoricalX(0), event.getY() - event.getHistoricalY(0));
                        if (Math.hypot(delta.x, delta.y) > 5) {
                            PointF velocity = new PointF(delta.x / deltaTime, delta.y / deltaTime);
                            onResult("moved", getJSONObject(new String[]{"deltaX", "deltaY", "velocityX", "velocityY"}, new Object[]{delta.x, delta.y, velocity.x, velocity.y}));
                        }
                    }
                }
            }
        }

        /**
         * Moves each decor child, keeping its layout params, into this layer, always taking index
         * 0 until the decor is empty, then adds itself as the decor's only child. Any failure is
         * dropped, and the view stays detached.
         */
        private void addRootView() {
            if (getParent() == null) {
                try {
                    ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                    while (decorView.getChildCount() > 0) {
                        View rootView = decorView.getChildAt(0);
                        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                        decorView.removeView(rootView);
                        addView(rootView, layoutParams);
                    }
                    decorView.addView(this);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void setGestureEnable(PluginRequest request) {
        // Guarded because rootView exists only after onCreate.
        if (rootView != null) {
            rootView.setGestureEnable(request);
        }
    }

    private void stopDetectMIC() {
        // Clearing the flag is enough: the loop sees it after its current read or 100 ms wait,
        // then stops and releases the recorder itself.
        isCanRecord = false;
    }

    private void startDetectMIC(final PluginResponse response) {
        // A call while recording is already running is ignored and never answered.
        if (!isCanRecord) {
            requestPermissions(Permission.MICROPHONE, 21, new Permission.PermissionReceiver() {
                @Override
                public void onRequestPermissionsResult(boolean granted) {
                    if (!granted) {
                        response.onError("permission denied");
                    } else {
                        SystemApi.this.async(new AsyncBlock() {
                            @Override
                            public void run() throws Throwable {
                                // Each pass reads up to BUFFER_SIZE samples, averages their
                                // squares and reports 10·log10 of that mean. Samples all at 1000
                                // give a mean of 1,000,000, i.e. 60 dB; pure silence gives
                                // log10(0), which is negative infinity. A read that returns
                                // nothing sends no value.
                                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
                                isCanRecord = true;
                                audioRecord.startRecording();
                                short[] buffer = new short[BUFFER_SIZE];
                                int readed;
                                long vol;
                                double volume, decibel;
                                while (isCanRecord) {
                                    readed = audioRecord.read(buffer, 0, BUFFER_SIZE);
                                    vol = 0;
                                    for (int i = 0; i < readed; i++) {
                                        vol += buffer[i] * buffer[i];
                                    }
                                    if (readed > 0) {
                                        // vol / readed is long division, so the fractional part of
                                        // the mean square is dropped before the logarithm.
                                        volume = vol / readed;
                                        decibel = 10 * Math.log10(volume);
                                        response.onSuccess(decibel);
                                    }
                                    synchronized (lock) {
                                        try {
                                            lock.wait(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                audioRecord.stop();
                                audioRecord.release();
                                audioRecord = null;
                            }
                        }, response);
                    }
                }
            });
        }
    }

    private void choseFile(String filter, final String callback) {
    }

    private void stopWave() {
        // Only disables capture; the listener stays registered but ignores data while the
        // visualizer is disabled, and the instance is freed on the next startWave.
        if (visualizer != null) {
            sync(new SyncBlock<String>() {
                @Override
                public String run() throws Throwable {
                    visualizer.setEnabled(false);
                    return "";
                }
            }, null);
        }
    }

    private void startWave(final PluginRequest request, final PluginResponse response) {
        // Uses the same permission request code, 21, as startDetectMIC.
        requestPermissions(Permission.MICROPHONE, 21, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {
                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            boolean isFrequency = request.getBoolean("isFrequency", false);
                            if (visualizer != null) {
                                visualizer.release();
                            }
                            // Session 0 attaches to the global output mix. The smallest capture
                            // size is used, capture runs at half the maximum rate, and isFrequency
                            // picks either the FFT callback or the waveform callback, never both.
                            visualizer = new Visualizer(0);
                            visualizer.setEnabled(false);
                            // Capture size can only be changed while disabled, which is why
                            // setEnabled(false) comes first.
                            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                @Override
                                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                                    if (visualizer.getEnabled()) {
                                        response.onSuccess(Arrays.toString(waveform));
                                    }
                                }

                                @Override
                                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                                    // Packs the FFT into magnitudes: slot 0 takes |fft[1]| and
                                    // each later slot holds hypot(real, imag) of the next pair, so
                                    // 3 and 4 give 5. For a 128-byte capture the pairs from index
                                    // 2 fill slots 1 to 63 of a 65-byte array, and the last slot
                                    // stays 0.
                                    if (visualizer.getEnabled()) {
                                        //需要重新封装一下字节数组
                                        byte[] data = new byte[fft.length / 2 + 1];
                                        data[0] = (byte) Math.abs(fft[1]);
                                        // 压缩计算,每对实部和虚部取模
                                        for (int a = 2, b = 1; a < fft.length - 1; ) {
                                            int sqrt = (int) Math.hypot(fft[a], fft[a + 1]);
                                            //存储到数组中
                                            data[b] = (byte) sqrt;
                                            b++;
                                            a += 2;
                                        }
                                        response.onSuccess(Arrays.toString(data));
                                    }
                                }
                            }, Visualizer.getMaxCaptureRate() / 2, !isFrequency, isFrequency);
                            visualizer.setEnabled(true);
                        }
                    }, response);
                }
            }
        });
    }

    /**
     * Sends a chooser for an ACTION_SEND intent with the receivers and carbonCopy lists; the
     * result of request code 16 is only logged, never returned to the page.
     */
    private void mail(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, JSONArray2Array(request.getJSONArray("receivers", new JSONArray())));
                intent.putExtra(Intent.EXTRA_CC, JSONArray2Array(request.getJSONArray("carbonCopy", new JSONArray())));
                intent.putExtra(Intent.EXTRA_SUBJECT, request.getString("subject", ""));
                intent.putExtra(Intent.EXTRA_TEXT, request.getString("content", ""));
                intent = Intent.createChooser(intent, request.getString("title", ""));
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, 16) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        boolean canceled = resultCode == Activity.RESULT_CANCELED;
                        FmLog.i("send mail been " + (canceled ? "cancelled" : "succeed"));
                    }
                });
            }
        });
    }

    private void browser(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // The url goes straight into an ACTION_VIEW intent; an empty string still starts
                // the intent.
                String url = request.getString("url", "");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    private void phone(final PluginRequest request) {
        // ACTION_CALL places the call directly rather than opening the dialer, which is why the
        // phone permission is requested first; a denial is only logged.
        requestPermissions(Permission.PHONE, 22, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.i("permission denied");
                } else {
                    async(null, new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            String number = request.getString("number", "");
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                            context.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    private void sms(final PluginRequest request) {
        // Opens the messaging app through a smsto: Uri with the text pre-filled under sms_body;
        // nothing is sent without the user.
        requestPermissions(Permission.SMS, 24, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.i("permission denied");
                } else {
                    async(null, new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            String num = request.getString("phoneNum", ""), content = request.getString("content", "");
                            Uri uri = Uri.parse("smsto:" + num);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                            intent.putExtra("sms_body", content);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    /**
     * Does nothing if the file is missing. The extension is everything after the last dot, e.g.
     * "a/b.tar.gz" gives "gz", and a path without a dot yields the whole path. HTML goes through a
     * content Uri on the htmlfileprovider authority, mp3/MP3/m4a and mp4/avi through audio and
     * video types, and everything else through the lookup table, matched in lower case.
     */
    private void openFile(final PluginRequest request) {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                String path = request.getString("path", "");
                File file = new File(path);
                if (file.exists()) {
                    String type = path.replaceAll(".*\\.(.+$)", "$1");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (type.equals("htm") || type.equals("html")) {
                        Uri uri = Uri.parse(path).buildUpon().encodedAuthority("com.android.htmlfileprovider").scheme("content").encodedPath(path).build();
                        intent.setDataAndType(uri, "text/html");
                    } else if (type.equals("mp3") || type.equals("MP3") || type.equals("m4a")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("oneshot", 0);
                        intent.putExtra("configchange", 0);
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "audio/*");
                    } else if (type.equals("mp4") || type.equals("avi")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("oneshot", 0);
                        intent.putExtra("configchange", 0);
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "video/*");
                    } else {
                        String fileTypes = "{\"bmp\":\"image/*\",\"jpeg\":\"image/*\",\"jpg\":\"image/*\",\"gif\":\"image/*\",\"pdf\":\"application/pdf\",\"txt\":\"text/plain\",\"js\":\"text/javascript\",\"xml\":\"text/xml\",\"css\":\"text/css\",\"chm\":\"application/x-chm\",\"doc\":\"application/msword\",\"docx\":\"application/msword\",\"xls\":\"application/vnd.ms-excel\",\"xlsx\":\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\",\"ppt\":\"application/vnd.ms-powerpoint\",\"pptx\":\"application/vnd.openxmlformats-officedocument.presentationml.presentation\"}\"";
                        JSONObject obj = new JSONObject(fileTypes);
                        String strMime = obj.optString(type.toLowerCase(Locale.ROOT), null);
                        // An extension missing from the table leaves the intent without data or
                        // type, and it is still started below.
                        if (strMime != null) {
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromFile(file);
                            intent.setDataAndType(uri, strMime);
                        }
                    }
                    context.startActivity(intent);
                }
            }
        });
    }

    private void vibrate(final PluginRequest request) {
        sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    // Length is in milliseconds, 500 when the request gives none.
                    vib.vibrate(request.getInt("length", 500));
                }
                return "";
            }
        });
    }

    private void saveImgToGallery(final PluginRequest request, final PluginResponse response) {
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // Decodes the file at path and inserts it into MediaStore with an empty title,
                // then asks MediaStore for the stored file path so the media scanner can be
                // pointed at it. true is returned even when no path could be read back.
                String path = (String) request.get("path", "");
                String fileName = "";
                Bitmap image = BitmapFactory.decodeFile(path);
                String imageUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, fileName, "");
                Uri uriPath = Uri.parse(imageUri);
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uriPath, proj, null, null, null);
                // 游标为空时跳过,避免闪退
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String tempPath = cursor.getString(columnIndex);
                    // 将文件扫描到媒体库
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + tempPath)));
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    cursor.close();
                }
                response.onSuccess(true);
            }
        }, response);
    }

    private void installApk(final PluginRequest request) {
        // Uses request code 17. A denial is only logged, and a path that does not exist does
        // nothing.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.i("permission denied");
                } else {
                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            String path = request.getString("path", "");
                            File file = new File(path);
                            if (file.exists()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                context.startActivity(intent);
                            }
                        }
                    }, null);
                }
            }
        });
    }

    private String getVersion() {
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return packageInfo.versionName;
            }
        });
    }

    private boolean isInstalledApp(final PluginRequest request) {
        // Boolean.valueOf turns anything except "true" (ignoring case), including null, into
        // false.
        return Boolean.valueOf(sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                String packageName = request.getString("package", "");
                return String.valueOf(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES) != null);
            }
        }));
    }

    private boolean moveToBack(final PluginRequest request) {
        return Boolean.valueOf(sync(new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                boolean limit = request.getBoolean("limit", false);
                // limit is passed as moveTaskToBack's nonRoot flag: false moves the task only when
                // this activity is the task root, true moves it from any activity.
                return String.valueOf(context.moveTaskToBack(limit));
            }
        }, null));
    }

    /**
     * Uses the phone permission, request code 22, the same one phone() uses.
     */
    private void deviceId(final PluginResponse response) {
        requestPermissions(Permission.PHONE, 22, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                } else {
                    async(new AsyncBlock() {
                        @Override
                        public void run() throws Throwable {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String deviceId = telephonyManager.getDeviceId();
                            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                            // The most significant bits are the device id's hash, sign-extended;
                            // the least significant bits are the ANDROID_ID hash shifted into the
                            // upper half, so the low 32 bits are always zero. Hashes 1 and 2 give
                            // 00000000-0000-0001-0000-000200000000.
                            response.onSuccess(new UUID(deviceId.hashCode(), ((long) androidId.hashCode()) << 32).toString());
                        }
                    }, response);
                }
            }
        });
    }

    private String getMobileInfo() {
        return sync(null, new SyncBlock<String>() {
            @Override
            public String run() throws Throwable {
                // Sizes go through formatFileSize, so memory and disk values arrive as rounded
                // strings such as "3GB" rather than byte counts.
                JSONObject obj = new JSONObject();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                obj.put("model", Build.MODEL);
                obj.put("systemVersion", Build.VERSION.RELEASE);
                obj.put("androidSdkVision", Build.VERSION.SDK);
                obj.put("scaleWidth", context.getWindowManager().getDefaultDisplay().getWidth());
                obj.put("scaleHeight", context.getWindowManager().getDefaultDisplay().getHeight());
                String carrierName = null;
                if (telephonyManager != null) {
                    carrierName = telephonyManager.getSimOperatorName();
                }
                obj.put("carrierName", carrierName);
                obj.put("batteryLevel", 0);
                obj.put("memorySize", formatFileSize(getTotalMemorySize()));
                obj.put("availableMemorySize", formatFileSize(getAvailableMemory(context)));
                obj.put("diskSize", formatFileSize(getTotalInternalMemorySize()));
                obj.put("availableDiskSize", formatFileSize(getAvailableInternalMemorySize()));
                obj.put("userPhoneName", "");
                return obj.toString();
            }
        });
    }

    /**
     * Free space on the data partition, as available blocks times block size.
     */
    private long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    private long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Reports 0 unless external storage is emulated, i.e. backed by internal storage.
     */
    private long getAvailableExternalMemorySize() {
        long size;
        if (Environment.isExternalStorageEmulated()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = availableBlocks * blockSize;
        } else {
            size = 0;
        }
        return size;
    }

    private long getTotalExternalMemorySize() {
        long size;
        if (Environment.isExternalStorageEmulated()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            size = totalBlocks * blockSize;
        } else {
            size = 0;
        }
        return size;
    }

    /**
     * Reads only the first line of /proc/meminfo, strips every non-digit and multiplies the kB
     * figure by 1024, so "MemTotal: 3882464 kB" gives 3882464 × 1024 bytes; a read error gives 0.
     */
    private long getTotalMemorySize() {
        long size;
        String dir = "/proc/meminfo";
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));
            br.close();
            size = Integer.parseInt(subMemoryLine.replaceAll("\\D+", "")) * 1024L;
        } catch (IOException e) {
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    private long getAvailableMemory(Context context) {// 获取android当前可用内存大小
        // If ActivityManager is unavailable, the unfilled MemoryInfo reports 0 available bytes.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
        }
        return memoryInfo.availMem;
    }

    /**
     * Rounds to whole units with DecimalFormat's default half-even mode: 1536 gives "2KB",
     * 3221225472 gives "3GB". Zero and negative sizes skip the byte branch, so 0 gives "0KB".
     */
    private String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#0");
        String fileSizeString;
        if (size < 1024 && size > 0) {
            fileSizeString = df.format(size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "KB";
        } else if (size < (1024 * 1024 * 1024)) {
            fileSizeString = df.format((double) size / (1024 * 1024)) + "MB";
        } else {
            fileSizeString = df.format((double) size / (1024 * 1024 * 1024)) + "GB";
        }
        return fileSizeString;
    }

    /**
     * getString also turns numbers and booleans into strings; if an element cannot be read, that
     * element and the rest stay null.
     */
    private String[] JSONArray2Array(JSONArray jsonArray) {
        String[] array = new String[jsonArray.length()];
        try {
            for (int i = 0; i < array.length; i++) {
                array[i] = jsonArray.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    public SystemApi() {
        // 监听页面生命周期、按键和意图
        new ActivityEvent() {
            // Battery percent is level × 100 / scale in integer math, e.g. 45 of 50 gives 90;
            // scale defaults to 100. Registering for the sticky battery broadcast delivers the
            // current level right away.
            private BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                            SystemApi.this.onResult("localeChanged", Locale.getDefault().getLanguage());
                        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                            int percent = (level * 100) / scale;
                            SystemApi.this.onResult("batteryChanged", percent);
                        }
                    }
                }
            };

            // The keyboard counts as shown when the visible frame ends more than a quarter of the
            // screen height above the layout bottom: with a 1920 px screen, a visible bottom of
            // 1100 against 1920 reports keyboardShown. keyboardHidden fires only once after a
            // shown state.
            private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
                boolean isKeyboardShown = false;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Rect size = new Rect();
                    v.getWindowVisibleDisplayFrame(size);
                    if (size.bottom < bottom - SystemApi.this.getScreenHeight() / 4) {
                        isKeyboardShown = true;
                        SystemApi.this.onResult("keyboardShown", size.bottom);
                    } else if (isKeyboardShown) {
                        isKeyboardShown = false;
                        SystemApi.this.onResult("keyboardHidden", size.bottom);
                    }
                }
            };

            // Detects a Qt host by the presence of the QtActivity class; only then is the splash
            // dialog shown at startup.
            private boolean isQtContext() {
                boolean result;
                try {
                    Class.forName("org.qtproject.qt5.android.bindings.QtActivity");
                    result = true;
                } catch (ClassNotFoundException e) {
                    result = false;
                }
                return result;
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                SystemApi.this.context.unregisterReceiver(receiver);
                View decorView = SystemApi.this.context.getWindow().getDecorView();
                decorView.removeOnLayoutChangeListener(layoutChangeListener);
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void onCreate() {
                super.onCreate();
                sharedPreferences = SystemApi.this.context.getSharedPreferences("i18n", Context.MODE_PRIVATE);
                resources = new HashMap<>();
                //注册广播接收
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                SystemApi.this.context.registerReceiver(receiver, intentFilter);
                initResources();
                View decorView = SystemApi.this.context.getWindow().getDecorView();
                decorView.addOnLayoutChangeListener(layoutChangeListener);
                // The flag keeps the content from being wrapped twice if onCreate runs again on
                // this plugin instance.
                if (!isAddGesture) {
                    // 将根标签里面的内容,移动至触摸捕获层,之后,再把触摸捕获层,添加至根标签
                    rootView = new RootView(SystemApi.this.context);
                    isAddGesture = true;
                }
                if (isQtContext()) {
                    showSplash();
                }
                (versionManager = new VersionManager()).prepare(new Callback() {
                    // With auto package check on, modules are checked only when the package check
                    // finds no newer app version; otherwise modules are checked when auto module
                    // check is on. Both URLs come from manifest meta-data.
                    private void checkVersion() {
                        String checkPackageUrl = versionManager.getMetaData("checkPackageUrl");
                        String checkModuleUrl = versionManager.getMetaData("checkModuleUrl");
                        if (versionManager.versionConfig.autoCheckPackage) {
                            versionManager.checkPackage(checkPackageUrl, new Callback() {
                                @Override
                                void onFinished(boolean result) {
                                    if (!result) {
                                        versionManager.checkModule(checkModuleUrl, null);
                                    }
                                }
                            });
                        } else {
                            if (versionManager.versionConfig.autoCheckModule) {
                                versionManager.checkModule(checkModuleUrl, null);
                            }
                        }
                    }

                    @Override
                    void onFinished(boolean result) {
                        (timer = new Timer()).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                checkVersion();
                            }
                        }, 10000);
                    }
                });
            }

            @Override
            public void onKeyDown(KeyEvent event) {
                super.onKeyDown(event);
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        SystemApi.this.onResult("home", keyCode);
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        SystemApi.this.onResult("back", keyCode);
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        SystemApi.this.onResult("menu", keyCode);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        SystemApi.this.onResult("volumeUp", keyCode);
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        SystemApi.this.onResult("volumeDown", keyCode);
                        break;
                    case KeyEvent.KEYCODE_POWER:
                        SystemApi.this.onResult("power", keyCode);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNewIntent(Intent intent) {
                // Only intents delivered to the running activity are passed to dealIntent here.
                super.onNewIntent(intent);
                dealIntent(intent);
            }
        };
    }
}
