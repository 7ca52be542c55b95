/*
 * Hosts the page in a WebView and connects it to a single plugin. The page calls fmBridge.call
 * with a plugin name, a method, JSON arguments and a callback id. The bridge hands the call to the
 * plugin and sends its replies back as fm.onSuccess or fm.onError scripts keyed by that id. Plugin
 * events arrive through onResult as fm.onResult scripts. Activity callbacks are forwarded to every
 * registered ActivityEvent.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvalio.fm.plugins.system.SystemApi;

import org.json.JSONObject;

/**
 * 启动页:WebView 显示页面,页面经 fmBridge 按名字调用插件,应答和事件经 evaluateJavascript 回到页面
 */
public class MainActivity extends Activity implements PluginBase.EventReceiver {
    static final String START_PAGE = "file:///android_asset/index.html";
    private WebView webView;
    private PluginBase plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Methods marked @JavascriptInterface run on a WebView thread, not the UI thread, which is
        // why every reply goes through evaluate.
        webView.addJavascriptInterface(new Bridge(), "fmBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, including reloads, reaches the plugin; the tests rely on this
                // to end running microphone and wave streams.
                plugin.onPageStarted(url, favicon);
            }
        });
        setContentView(webView);
        // The plugin is built after the view exists but before listeners get onCreate and before
        // the page loads. Any ActivityEvent created while building it therefore still gets
        // onCreate, and a page call never finds plugin null.
        plugin = new SystemApi();
        plugin.context = this;
        plugin.eventReceiver = this;
        for (ActivityEvent event : ActivityEvent.events) {
            event.onCreate();
        }
        webView.loadUrl(START_PAGE);
    }

    @Override
    protected void onDestroy() {
        for (ActivityEvent event : ActivityEvent.events) {
            event.onDestroy();
        }
        // Clearing drops every listener, including receivers still waiting for an answer, so none
        // outlives this activity and the next launch starts empty.
        ActivityEvent.events.clear();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (ActivityEvent activityEvent : ActivityEvent.events) {
            activityEvent.onKeyDown(event);
        }
        // Listeners cannot consume a key; the default handling always runs after them.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (ActivityEvent event : ActivityEvent.events) {
            event.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityEvent event : ActivityEvent.events) {
            event.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityEvent event : ActivityEvent.events) {
            event.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResult(String key, Object value) {
        // The key is quoted as a JS string, so an event "moved" with a map value becomes
        // fm.onResult("moved",{...}).
        evaluate("fm.onResult(" + JSONObject.quote(key) + "," + toJson(value) + ")");
    }

    private void evaluate(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A WebView may only be driven from the UI thread, so every script is posted
                // there, whichever thread produced it.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private static String toJson(Object value) {
        Object json = JSONObject.wrap(value);
        // wrap turns maps, collections and arrays into JSON types. A plain string would otherwise
        // be emitted bare, so it is quoted: abc becomes "abc", while true or 20.0 pass through as
        // literals and null prints as null.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    private class Bridge {
        @JavascriptInterface
        public String call(String pluginName, String method, String arguments, String callbackId) {
            // Quoted once and shared by both reply paths of this call.
            final String id = JSONObject.quote(callbackId);
            PluginResponse response = new PluginResponse() {
                @Override
                public void onSuccess(Object value) {
                    evaluate("fm.onSuccess(" + id + "," + toJson(value) + ")");
                }

                @Override
                public void onError(String message) {
                    evaluate("fm.onError(" + id + "," + JSONObject.quote(message) + ")");
                }
            };
            try {
                // Only the one plugin's name is accepted. Any other name fails as
                // ClassNotFoundException, whose text names the plugin that was asked for.
                if (!plugin.name().equals(pluginName)) {
                    throw new ClassNotFoundException(pluginName);
                }
                // The return value goes straight back to the page as JSON text, separate from any
                // replies the method later sends through response.
                return toJson(plugin.call(method, new JSONObject(arguments), response));
            } catch (Exception e) {
                // Any failure, including one raised by the invoked method, reaches the page as
                // fm.onError with the exception's text, and the direct return is null.
                response.onError(String.valueOf(e));
                return null;
            }
        }
    }
}
