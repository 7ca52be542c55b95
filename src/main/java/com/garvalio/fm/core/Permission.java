/*
 * Groups the runtime permissions that plugin jobs request together, and declares the callback that
 * receives one combined granted-or-not answer per request.
 */
package com.garvalio.fm.core;

import android.Manifest;

/**
 * 权限组
 */
public final class Permission {
    public static final String[] PHONE = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    public static final String[] SMS = {Manifest.permission.SEND_SMS};
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public interface PermissionReceiver {
        void onRequestPermissionsResult(boolean granted);
    }
}
