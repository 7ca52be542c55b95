package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The version manager's jobs and start-up against an update server on this machine, which the manifest's setting points at.
 */
public class VersionManagerTest extends AppTest {
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = served.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : path.endsWith(".apk") ? 0 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("checkPackageUrl", base + "/package.json");
        metaData.putString("checkModuleUrl", base + "/module.json");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        served.put(path, body.getBytes());
    }

    private String version(String name, int code, String more) {
        return "{\"versionName\":\"" + name + "\",\"versionCode\":" + code + ",\"url\":\"" + base + "/app.apk\"" + more + "}";
    }

    private JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "fmVersionManager.json").toPath())));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), path).toPath()));
    }

    /**
     * Calls a check and waits for its answer and for what the check does after it.
     */
    private String check(String job) throws Exception {
        scripts.clear();
        call(job, "{}");
        String answer = await(job);
        drain();
        drain();
        idle();
        return answer;
    }

    @Test
    public void settingsAreKeptAndReadBackAtTheNextStart() throws Exception {
        call("setCustomUIEnable", "{\"enable\":true}");
        call("setAutoCheckPackageEnable", "{\"enable\":true}");
        call("setAutoCheckModuleEnable", "{\"enable\":true}");
        JSONObject config = config();
        assertTrue(config.getBoolean("customUIEnable") && config.getBoolean("autoCheckPackage") && config.getBoolean("autoCheckModule"));
        call("setAutoCheckPackageEnable", "{\"enable\":false}");
        call("setAutoCheckModuleEnable", "{\"enable\":false}");
        assertFalse(config().getBoolean("autoCheckPackage") || config().getBoolean("autoCheckModule"));
        relaunch();
        assertEquals(true, field(activity, "plugin", "versionManager", "versionConfig", "customUIEnable"));
    }

    @Test
    public void firstStartInstallsTheBundledModules() throws Exception {
        assertEquals("<p>home</p>\n", read("modules/page/home/index.html"));
        assertFalse(new File(activity.getFilesDir(), "modules/modules.json").exists());
        assertFalse(new File(activity.getCacheDir(), "modules.zip").exists());
        JSONObject config = config();
        assertFalse(config.getBoolean("firstLaunch"));
        assertEquals("[{\"type\":\"page\",\"name\":\"home\",\"version\":\"1.0.0\"}]", config.getJSONArray("modules").toString());
    }

    @Test
    public void checkPackageOffersANewerVersionAndInstallsIt() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9.0";
        serve("/package.json", version("1.9.0", 1, ",\"description\":\"same\""));
        assertTrue(check("checkPackage").startsWith("fm.onSuccess(\"checkPackage\",\"{\\\"versionName\\\":\\\"1.9.0\\\""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        serve("/package.json", version("1.10.0", 2, ",\"description\":\"newer\""));
        served.put("/app.apk", new byte[20000]);
        assertTrue(check("checkPackage").contains("1.10.0"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("newer", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        drain();
        View floatView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        while (floatView.getVisibility() != View.VISIBLE && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, floatView.getVisibility());
        idle();
        assertEquals(View.GONE, floatView.getVisibility());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(20000, new File(install.getData().getPath()).length());
    }

    private byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void checkModuleAsksAnOlderAppToUpdateAndFetchesChangedModules() throws Exception {
        serve("/module.json", version("2.0.0", 2, ""));
        check("checkModule");
        assertEquals("为了正常使用,请您更新应用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String home = "{\"type\":\"page\",\"name\":\"home\",\"version\":\"1.0.1\"}", news = "{\"type\":\"page\",\"name\":\"news\",\"version\":\"1.0.0\"}";
        serve("/module.json", version("1.0.0", 1, ",\"modules\":[" + home + "," + news + "],\"moduleUrl\":\"" + base + "/modules.zip\""));
        check("checkModule");
        relaunch();
        assertEquals("<p>home</p>\n", read("modules/page/home/index.html"));
        assertEquals(1, config().getJSONArray("modules").length());
        served.put("/modules.zip", zip("page/home/index.html", "home 1.0.1", "page/news/index.html", "news"));
        check("checkModule");
        JSONObject changed = new JSONObject(new String(Files.readAllBytes(new File(activity.getCacheDir(), "modules.json").toPath())));
        assertEquals("{\"added\":[" + news + "],\"changed\":[" + home + "],\"deleted\":[]}", changed.toString());
        assertTrue(new File(activity.getCacheDir(), "modules.zip").exists());
        relaunch();
        assertEquals("home 1.0.1", read("modules/page/home/index.html"));
        assertEquals("news", read("modules/page/news/index.html"));
        assertEquals("[" + home + "," + news + "]", config().getJSONArray("modules").toString());
        requests.clear();
        serve("/module.json", version("1.0.0", 1, ",\"modules\":[" + home + ",{\"type\":\"page\",\"name\":\"news\",\"version\":\"1.0.0\",\"deleted\":true}]"));
        check("checkModule");
        assertEquals(List.of("/module.json"), requests);
        relaunch();
        assertFalse(new File(activity.getFilesDir(), "modules/page/news").exists());
        assertEquals("[" + home + "]", config().getJSONArray("modules").toString());
    }

    private void awaitRequests(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; requests.size() < count && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    /**
     * The page turns the check on; the next start reads it back and checks, and the Activity it replaced checks nothing.
     */
    @Test
    public void startUpChecksPackageThenModulesOnlyWhenEnabled() throws Exception {
        serve("/package.json", version("1.0.0", 1, ",\"description\":\"same\""));
        serve("/module.json", version("1.0.0", 1, ""));
        call("setAutoCheckPackageEnable", "{\"enable\":true}");
        relaunch();
        awaitRequests(2);
        Thread.sleep(2000);
        assertEquals(List.of("/package.json", "/module.json"), requests);
        call("setAutoCheckPackageEnable", "{\"enable\":false}");
        relaunch();
        requests.clear();
        Thread.sleep(11000);
        assertTrue(requests.isEmpty());
    }
}
