/*
 * Reply channel for one page call. onSuccess may fire repeatedly to stream values, and each reply
 * becomes a script keyed by the call's callback id.
 */
package com.garvalio.fm.core;

/**
 * 对页面的应答,可多次成功(数据流)
 */
public interface PluginResponse {
    void onSuccess(Object value);

    void onError(String message);
}
