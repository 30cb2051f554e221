package com.daldato.example;

import android.app.Application;

import com.brinoto.DuAppsFlyerLog;
import com.daldato.dl.ad.states.DLAdInit;
import com.du.splashscreen.DuScreenSetting;
import com.du.splashscreen.DuSplashActivity;

/**
 * The example app's Application: it starts the SDK the way an app does.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        // ConfiguredApp writes the SDK's settings before it calls this, so the init calls below
        // find them already stored.
        super.onCreate();
        DLAdInit.init(this);
        DuAppsFlyerLog.getInstance().init("example-dev-key", this);
        DuScreenSetting.loadConfig(this);
        DuSplashActivity.setMainPage(DuScreenSetting.Theme.WHITE, MainActivity.class);
    }
}
