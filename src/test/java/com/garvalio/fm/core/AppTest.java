/*
 * Base for Robolectric tests that launch the activity the launcher starts and drive its page
 * bridge by reflection, exactly as the page would. Every script the activity evaluates is recorded
 * instead of run. Each test starts from a freshly written config file and an empty script list.
 * launch waits for the version manager's executor, and await runs the main looper until an
 * expected script appears. Subclasses add shadows and build on these helpers.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Starts MainActivity and calls jobs through its page bridge as the page does; keeps every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ScriptRecorder.class)
public abstract class AppTest {
    /**
     * Static because Robolectric, not the test, creates the shadow that fills it; copy-on-write
     * lets worker threads add scripts while await iterates.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    ActivityController<? extends MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded, never run, so assertions compare exact script text.
            scripts.add(script);
        }
    }

    /**
     * Starts with the version manager's auto checks off, so that no check runs ten seconds into a test.
     */
    @Before
    public void start() throws Exception {
        // Cleared before launch so scripts from an earlier test cannot match.
        scripts.clear();
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fmVersionManager.json");
        // Written before the activity starts so the version manager reads it on launch.
        Files.write(config.toPath(), "{\"versionName\":\"1.0.0\",\"versionCode\":1,\"customUIEnable\":false,\"autoCheckPackage\":false,\"autoCheckModule\":false,\"firstLaunch\":true,\"modules\":[]}".getBytes());
        launch();
    }

    @After
    public void stop() {
        // Destroying clears the shared ActivityEvent list, so no listener leaks into the next
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Launches the app as the launcher does, and waits until the version manager has prepared the modules.
     */
    void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the launch intent, so the test covers whichever MainActivity
        // subclass the manifest launches; setup runs the activity through create, start and
        // resume.
        controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher).setup();
        activity = controller.get();
        // The WebView is the only child of the content view, placed there by setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        drain();
    }

    /**
     * Waits until the version manager's worker has done what was given to it so far.
     */
    void drain() throws Exception {
        ((ExecutorService) field(activity, "plugin", "versionManager", "executor")).submit(() -> { }).get();
    }

    /**
     * Starts again against the same files, so state written to disk carries over while in-memory
     * listeners are gone.
     */
    void relaunch() throws Exception {
        stop();
        launch();
    }

    /**
     * Reads a chain of private fields, as a page can't but a test must (the plugin, its visualizer, its config).
     */
    static Object field(Object target, String... names) throws Exception {
        for (String name : names) {
            // getDeclaredField searches only the runtime class at each step, so every name must be
            // declared by that exact class.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            target = field.get(target);
        }
        return target;
    }

    /**
     * The page's call: fmBridge.call("fm.system", method, arguments, callbackId), with the method name as callback id
     */
    String call(String method, String arguments) throws Exception {
        return call("fm.system", method, arguments);
    }

    String call(String plugin, String method, String arguments) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("fmBridge");
        // Called reflectively because Bridge is a private inner class.
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        // The method name doubles as the callback id, so replies read fm.onSuccess("method",...).
        return (String) call.invoke(bridge, plugin, method, arguments, method);
    }

    /**
     * The user's answer to the last permission request, delivered as the system does.
     */
    void answerPermissions(boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The permission request shows up as a started activity carrying the permission names, so
        // the answer is built from those same names.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application as well keeps later checkSelfPermission calls
            // consistent with the answer.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // receiveResult reaches the activity's onRequestPermissionsResult the way a system answer
        // would.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, answer);
    }

    void idle() {
        // Runs pending main-looper work, including the posts made by evaluate's runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until a script sent to the page contains the text; answers that script.
     */
    String await(String text) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, running the main looper each round so scripts posted
        // from worker threads get evaluated.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String script : scripts) {
                // The first recorded match wins, so an earlier script with the same text hides
                // later ones until the list is cleared.
                if (script.contains(text)) {
                    return script;
                }
            }
        }
        fail("no script with " + text + " in " + scripts);
        return null;
    }
}
