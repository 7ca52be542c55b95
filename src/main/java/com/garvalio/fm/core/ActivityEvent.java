/*
 * Fans activity callbacks out to listeners. Every instance adds itself to one shared list when it
 * is constructed, and MainActivity walks that list for each lifecycle, key, intent, result and
 * permission callback. The list is copy-on-write, so a listener may remove itself while a dispatch
 * loop is running, as ActivityReceiver does. MainActivity clears the list when it is destroyed.
 */
package com.garvalio.fm.core;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 页面生命周期、按键、意图和结果的监听,创建即注册,由 MainActivity 转发
 */
public abstract class ActivityEvent {
    /**
     * Shared by all instances. Iteration works on a snapshot, so a removal during dispatch does
     * not throw and does not affect the loop in progress.
     */
    static final List<ActivityEvent> events = new CopyOnWriteArrayList<>();

    public ActivityEvent() {
        events.add(this);
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onKeyDown(KeyEvent event) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * 只接收自己请求码的结果,接收一次后注销
     */
    public abstract static class ActivityReceiver extends ActivityEvent {
        final Intent intent;
        final int requestCode;

        public ActivityReceiver(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes pass by, and this receiver stays registered for
            // them.
            if (requestCode == this.requestCode) {
                events.remove(this);
                // The boxed overload is the subclass hook; boxing the ints picks it instead of
                // recursing into this method.
                onActivityResult(Integer.valueOf(requestCode), Integer.valueOf(resultCode), data);
            }
        }

        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
