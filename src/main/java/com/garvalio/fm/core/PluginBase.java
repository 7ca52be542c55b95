/*
 * Base for plugins that the page calls by method name. call picks a declared method by its name
 * and parameter types, fills the parameters, and returns the method's result to the bridge. The
 * sync and async helpers run blocks on the caller's thread, on a Handler's thread or on a shared
 * worker pool, turning a throw into an error reply or a null. requestPermissions and
 * startActivityForResult rely on one-shot ActivityEvent listeners and on context, which
 * MainActivity sets right after construction.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 插件基类:页面按名字调用插件的私有方法,参数 PluginRequest 填入页面的具名参数,PluginResponse 填入应答,返回值即结果
 */
public abstract class PluginBase {
    /**
     * Cached pool shared by all plugins: threads are created as needed and reused, so concurrent
     * async jobs never queue behind each other.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool();
    protected Activity context;
    /**
     * 接收插件事件的一方,由 MainActivity 设置
     */
    EventReceiver eventReceiver;

    public abstract String name();

    public void onPageStarted(String url, Bitmap favicon) {
    }

    /**
     * Events are dropped without notice while no receiver is set.
     */
    protected void onResult(String key, Object value) {
        if (eventReceiver != null) {
            eventReceiver.onResult(key, value);
        }
    }

    /**
     * 按名字调用方法,只认参数全是 PluginRequest 或 PluginResponse 的方法
     */
    Object call(String methodName, JSONObject arguments, PluginResponse response) throws Exception {
        // getDeclaredMethods covers the concrete class's own methods, private ones included but
        // none inherited. Its order is unspecified, so with overloads the first usable one found
        // wins.
        for (Method method : getClass().getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean callable = method.getName().equals(methodName);
            for (int i = 0; i < types.length && callable; i++) {
                // Each PluginRequest parameter gets its own wrapper of the same arguments, and
                // every other slot gets the response. The next line then rejects the method if
                // that slot was not a PluginResponse.
                values[i] = types[i] == PluginRequest.class ? new PluginRequest(arguments) : response;
                callable = types[i] == PluginRequest.class || types[i] == PluginResponse.class;
            }
            // A name match with no parameters is callable as well and is invoked with an empty
            // array.
            if (callable) {
                method.setAccessible(true);
                // invoke wraps anything the method throws in InvocationTargetException; the
                // bridge's catch turns it into an error reply.
                return method.invoke(this, values);
            }
        }
        // Reached when no method matches both the name and the parameter rule, including a name
        // that exists only with other parameter types.
        throw new NoSuchMethodException(name() + "." + methodName);
    }

    /**
     * 在调用线程上执行,出错时返回 null
     */
    protected <T> T sync(SyncBlock<T> block, PluginResponse response) {
        try {
            // Throwable is caught, so errors as well as exceptions end in a null result; with a
            // null response the failure leaves no other trace.
            return block.run();
        } catch (Throwable e) {
            if (response != null) {
                response.onError(String.valueOf(e));
            }
            return null;
        }
    }

    /**
     * 在 handler 的线程上执行并等待,handler 为 null 时是 UI 线程;出错时返回 null
     */
    protected <T> T sync(Handler handler, final SyncBlock<T> block) {
        FutureTask<T> task = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() {
                // With a null response, a failure shows only as a null from task.get, never as a
                // reply.
                return sync(block, null);
            }
        });
        // post runs the task at once when already on that looper's thread, so get below does not
        // wait on itself. From any other thread, get blocks until the handler has run it.
        post(handler, task);
        try {
            return task.get();
        } catch (Exception e) {
            // Interruption or an execution failure also yields null.
            return null;
        }
    }

    /**
     * 在工作线程上执行,出错时交给 response.onError
     */
    protected void async(final AsyncBlock block, final PluginResponse response) {
        // A throw reaches response.onError on the worker thread. A normal finish sends nothing, so
        // the block must reply by itself.
        workers.execute(toRunnable(block, response));
    }

    /**
     * 在 handler 的线程上执行,handler 为 null 时是 UI 线程
     */
    protected void async(Handler handler, AsyncBlock block) {
        // No response here, so a throw from the block is swallowed.
        post(handler, toRunnable(block, null));
    }

    private Runnable toRunnable(final AsyncBlock block, final PluginResponse response) {
        return new Runnable() {
            @Override
            public void run() {
                sync(new SyncBlock<Object>() {
                    @Override
                    public Object run() throws Throwable {
                        block.run();
                        return null;
                    }
                }, response);
            }
        };
    }

    private void post(Handler handler, Runnable runnable) {
        // Without a handler, a new main-looper Handler is made on each call.
        handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * 申请权限:都已授予时立即回答 true,否则等用户回答这个请求码
     */
    protected void requestPermissions(String[] permissions, final int requestCode, final Permission.PermissionReceiver receiver) {
        // When every permission is already held, the answer comes synchronously on the caller's
        // thread and no listener is registered.
        if (isGranted(context, permissions)) {
            receiver.onRequestPermissionsResult(true);
            return;
        }
        // The listener registers itself in its constructor, and it must exist before the system
        // can answer, hence before context.requestPermissions.
        new ActivityEvent() {
            @Override
            public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
                if (code == requestCode) {
                    // Removal on the first matching code makes the listener one-shot; answers for
                    // other codes leave it waiting.
                    ActivityEvent.events.remove(this);
                    // An empty result array, as for a cancelled request, counts as denied.
                    // Otherwise every entry must be granted: {GRANTED, DENIED} gives false.
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        granted &= result == PackageManager.PERMISSION_GRANTED;
                    }
                    receiver.onRequestPermissionsResult(granted);
                }
            }
        };
        context.requestPermissions(permissions, requestCode);
    }

    private static boolean isGranted(Activity context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 启动意图,结果回给 receiver 自己的请求码
     */
    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        // The receiver registered itself when it was constructed, so the result finds it; it
        // removes itself once its code comes back.
        context.startActivityForResult(receiver.intent, receiver.requestCode);
    }

    protected int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    protected int getStatusBarHeight() {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimension by name and gives 0 when no such
        // resource exists.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    protected JSONObject getJSONObject(String[] keys, Object[] values) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            // Keys and values are paired by index; values must be at least as long as keys, and
            // extra values are ignored.
            object.put(keys[i], values[i]);
        }
        return object;
    }

    interface EventReceiver {
        void onResult(String key, Object value);
    }

    public interface SyncBlock<T> {
        T run() throws Throwable;
    }

    public interface AsyncBlock {
        void run() throws Throwable;
    }
}
