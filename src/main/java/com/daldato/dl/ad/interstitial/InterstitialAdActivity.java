/*
 * Shows one interstitial ad full screen from the ad JSON passed in its start intent, and reports
 * show, click and close both to DLReportHelper and to InterstitialControler's internal listener,
 * which passes them on to the app. startActivity turns the ad into a string with toString, and
 * onCreate parses it back into a new AdData. A show is reported only on a fresh creation, and a
 * dismissal only when the screen is finishing.
 */
package com.daldato.dl.ad.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.AdData;
import com.daldato.dl.utils.DLClickHandler;
import com.daldato.dl.utils.DLReportHelper;
import com.daldato.dl.utils.ImageLoaderHelper;
import com.duapps.ad.stats.ClickInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插屏广告展示页: the ad's background image, title and button text, and a close control.
 */
public class InterstitialAdActivity extends Activity {
    private static final String EXTRA_AD = "ad_info";

    private AdData adData;

    public static void startActivity(Context context, AdData adData) {
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.putExtra(EXTRA_AD, adData.adInfo.toString());
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            adData = new AdData(new JSONObject(getIntent().getStringExtra(EXTRA_AD)));
        } catch (JSONException e) {
            // Unparsable JSON ends the screen before any layout or report; adData stays null,
            // which onDestroy checks before reporting a close.
            finish();
            return;
        }
        setContentView(R.layout.dl_interstitial_layout);
        ImageView image = (ImageView) findViewById(R.id.iv_bkg);
        ImageLoaderHelper.getInstance(this).displayImage(adData.getBkgImg(), image, ImageLoaderHelper.getDefaultOptions());
        ((TextView) findViewById(R.id.tv_title)).setText(adData.getTitle());
        ((TextView) findViewById(R.id.tv_action)).setText(adData.getButtonDes());

        // The image and the button share this listener: it reports the click, hands the link to
        // DLClickHandler, and then tells the controller.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickInfo info = new ClickInfo(adData.adInfo);
                DLReportHelper.reportClick(InterstitialAdActivity.this, info);
                new DLClickHandler(InterstitialAdActivity.this).handleClick(info, false);
                InterstitialControler.getInstance().internalListener.onAdClicked();
            }
        };
        image.setOnClickListener(click);
        findViewById(R.id.tv_action).setOnClickListener(click);
        findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() leads to onDestroy with isFinishing() true, where the close is
                // reported.
                finish();
            }
        });

        // Only a new screen is a show; one rebuilt after a configuration change is not.
        if (savedInstanceState == null) {
            DLReportHelper.reportShow(this, adData, 0);
            InterstitialControler.getInstance().internalListener.onInterstitialDisplayed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing by the close control or the back key both end here.
        if (isFinishing() && adData != null) {
            DLReportHelper.reportClose(this, adData);
            InterstitialControler.getInstance().internalListener.onInterstitialDismissed();
        }
    }
}
