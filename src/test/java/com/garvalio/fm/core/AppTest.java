package com.garvalio.fm.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts MainActivity and calls jobs through its page bridge as the page does; keeps every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ScriptRecorder.class)
public abstract class AppTest {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    @Before
    public void start() {
        scripts.clear();
        launch();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The page's call: fmBridge.call("fm.system", method, arguments, callbackId)
     */
    String call(String method, String arguments) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("fmBridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, "fm.system", method, arguments, method);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until a script sent to the page contains the text; answers that script.
     */
    String await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String script : scripts) {
                if (script.contains(text)) {
                    return script;
                }
            }
        }
        fail("no script with " + text + " in " + scripts);
        return null;
    }
}
