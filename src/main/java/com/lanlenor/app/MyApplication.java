/*
 * Starts the app by installing crash handling and then setting up the Tencent X5 web engine, whose
 * settings and download rules are applied before its environment is initialized; both init
 * callbacks only log.
 */
package com.lanlenor.app;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashUtils.init(this);
        initTbs();
    }

    public void initTbs() {

        //x5内核初始化接口
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(46110);
        // Loader options are gathered and handed over before initX5Environment, so they are in
        // place when the engine starts.
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                // 内核初始化完成
                Log.e("initTbs", "onCoreInitFinished========");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                // x5内核初始化完成的回调，isX5 表示是否加载了x5内核
                Log.e("initTbs", "isX5========" + isX5);
            }
        });
    }
}
