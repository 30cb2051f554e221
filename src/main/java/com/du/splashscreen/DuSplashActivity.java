/*
 * Full-screen splash page that shows a themed mascot plus an optional logo from the assets, then
 * finishes and opens the page registered with setMainPage. setMainPage must run before launch,
 * since the theme and the jump target are static fields read here. The jump is message 0 on
 * handler: in switch mode 0 it is sent at once from onCreate, otherwise the delay posted in
 * onResume controls it. onStop and onDestroy drop pending jumps.
 */
package com.du.splashscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.daldato.common.toolbox.R;
import com.daldato.library.dxbase.IoUtils;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.NetUtils;
import com.duapps.ad.stats.StatsCollector;

import java.io.IOException;
import java.io.InputStream;

public class DuSplashActivity extends Activity {

    private final String TAG = "DuSplashActivity";
    RelativeLayout container;
    PowerImageView mascotView;
    PowerImageView logoView;
    private int orientation;
    private int logoType = 0;//1 adpng, 2 adgif
    private float scaleX;
    private float scaleY;
    private float gifHeight;
    private float gifWidth;
    /**
     * Box of 177.7 by 133.3 dp, about 4:3, turned into pixels; orientation decides which side is
     * the width.
     */
    float longSide = NetUtils.dipToPx(NetUtils.getContext(), 177.7f);
    float shortSide = NetUtils.dipToPx(NetUtils.getContext(), 133.3f);

    private static Class mainActivity;
    private static DuScreenSetting.Theme theme;

    /**
     * Throws NullPointerException when mainPage is null or when no activity in this app's package
     * resolves for its class name; theme and page are stored only after both checks pass.
     */
    public static void setMainPage(DuScreenSetting.Theme duScreenTheme, Class mainPage) {
        if (mainPage == null) {
            throw new NullPointerException("please set your main page");
        }
        Intent intent = new Intent();
        intent.setClassName(NetUtils.getContext().getPackageName(), mainPage.getName());
        // check if the main page is correct.
        if (NetUtils.getContext().getPackageManager().resolveActivity(intent, 0) == null) {
            throw new NullPointerException("please set the correct main page");
        }
        theme = duScreenTheme;
        mainActivity = mainPage;
    }

    @Override
    public void onBackPressed() {
        //do not support back key
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 skips the splash: the jump is queued before any layout is built.
        if (DuScreenSetting.switchMode == 0) {
            handler.sendEmptyMessage(0);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        orientation = getResources().getConfiguration().orientation;
        buildLayout();
    }

    private void buildLayout() {
        LogHelper.d(TAG, "longSide: " + longSide + ", shortSide: " + shortSide);
        InputStream logoPng = null;
        InputStream logoGif = null;
        try {
            logoPng = NetUtils.getContext().getAssets().open("du_logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            logoGif = NetUtils.getContext().getAssets().open("du_logo.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        //judge type of cp logo
        if (logoPng != null) {
            //cp logo is png
            logoView = new PowerImageView(this);
            // The png wins when both assets open; the gif stream is then never read, only closed
            // below.
            logoView.setPath("du_logo.png");
            logoType = 1;

        } else if (logoGif != null) {
            //cp logo is gif
            LogHelper.d(TAG, "cpLogp is gif");
            logoView = new PowerImageView(this);
            logoView.setPath("du_logo.gif");
            logoType = 2;
            // Decoded here only for its pixel size, which layoutLogoImage divides into the box
            // size to get the scale.
            Movie movie = Movie.decodeStream(logoGif);
            gifHeight = movie.height();
            gifWidth = movie.width();
        }
        IoUtils.closeQuietly(logoPng);
        IoUtils.closeQuietly(logoGif);
        mascotView = new PowerImageView(this);
        // This id is the anchor the logo is placed RIGHT_OF or BELOW.
        mascotView.setId(R.id.dulogo);
        // WHITE picks the white layout with the blue mascot; any other value, including a theme
        // never set, gets the black layout with the white mascot.
        if (theme == DuScreenSetting.Theme.WHITE) {
            RelativeLayout.LayoutParams layoutParams;//use for system mascot layout parmas
            setContentView(R.layout.activity_splash_white);
            container = (RelativeLayout) findViewById(R.id.container);
            // Empties whatever the inflated layout put in the container, so it holds only the
            // views added here.
            container.removeAllViews();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = new RelativeLayout.LayoutParams((int) longSide, (int) shortSide);
                mascotView.setPath("xiaoxiong_blue_land.png");

            } else {
                layoutParams = new RelativeLayout.LayoutParams((int) shortSide, (int) longSide);
                mascotView.setPath("xiaoxiong_blue_port.png");
            }
            mascotView.setLayoutParams(layoutParams);
            container.addView(mascotView);

        } else {
            RelativeLayout.LayoutParams layoutParams;
            setContentView(R.layout.activity_splash_black);
            container = (RelativeLayout) findViewById(R.id.container);
            container.removeAllViews();
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams = new RelativeLayout.LayoutParams((int) longSide, (int) shortSide);
                mascotView.setPath("xiaoxiong_white_land.png");
            } else {
                layoutParams = new RelativeLayout.LayoutParams((int) shortSide, (int) longSide);
                mascotView.setPath("xiaoxiong_white_port.png");
            }
            mascotView.setLayoutParams(layoutParams);
            container.addView(mascotView);
        }
        //logo is added only when a png or gif logo was found
        if (logoType != 0) {
            layoutLogoImage();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // SINGLE_TOP reuses the main page if it is already on top of the task.
            if (msg.what == 0) {
                finish();
                Intent i = new Intent(DuSplashActivity.this, mainActivity);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token clears every pending message, including a mode-0 jump not yet handled.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on each resume, so coming back after onStop removed it restarts the full delay.
        // Mode 1 also reports a "show" event each time.
        handler.sendEmptyMessageDelayed(0, DuScreenSetting.showDuration * 1000);
        if (DuScreenSetting.switchMode == 1) {
            StatsCollector.reportEvent(this, "show");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //cancel the pending jump to the main page when stopped
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    /**
     * Places the logo beside the mascot in landscape or below it in portrait, in a box of the same
     * size. A gif is stretched to the box: a 200×150 gif in a 533×400 px box gets scaleX 2.665 and
     * scaleY about 2.667.
     */
    private void layoutLogoImage() {
        RelativeLayout.LayoutParams logoLayoutParams;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoLayoutParams = new RelativeLayout.LayoutParams((int) longSide, (int) shortSide);
            logoLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.dulogo);
            if (logoType == 2) {
                scaleX = longSide / gifWidth;
                scaleY = shortSide / gifHeight;
                logoView.setScale(scaleX, scaleY);
            }

        } else {
            logoLayoutParams = new RelativeLayout.LayoutParams((int) shortSide, (int) longSide);
            logoLayoutParams.addRule(RelativeLayout.BELOW, R.id.dulogo);
            if (logoType == 2) {
                scaleX = shortSide / gifWidth;
                scaleY = longSide / gifHeight;
                logoView.setScale(scaleX, scaleY);
            }
        }
        logoView.setLayoutParams(logoLayoutParams);
        container.addView(logoView);
    }

}
