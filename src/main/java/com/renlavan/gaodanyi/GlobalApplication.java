package com.renlavan.gaodanyi;

import android.app.Activity;
import android.app.Application;

import com.renlavan.global.GloablDef;

/**
 * 应用入口: 在主线程创建唯一的 GloablDef, 供 JS 回调发送消息.
 */
public class GlobalApplication extends Application {
    /**
     * 正在运行的 WebViewActivity.
     */
    public static Activity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // The new object is not stored here, so only its constructor's side effects matter.
        new GloablDef();
    }
}
