/*
 * Builds the example main page in code and wires each ad to a button, reporting every ad event
 * through say(), which appends to the shared LOG and prints it. onCreate lays out the views, logs
 * analytics events, starts loading the video and interstitial ads and sets the notification
 * callback. A single click listener then picks the action by comparing the tapped view with each
 * button. Most view fields are package-private so ExampleRun can tap the buttons and read the
 * popup directly.
 */
package com.daldato.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoto.DuAppEventsLogger;
import com.brinoto.DuAppsFlyerLog;
import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.interstitial.DLInterstitialAd;
import com.daldato.dl.ad.interstitial.InterstitialAdListener;
import com.daldato.dl.ad.video.DLVideoAd;
import com.daldato.dl.ad.video.DLVideoAdWrapper;
import com.daldato.dl.ad.video.VideoAdListener;
import com.daldato.outerads.ad.notification.INotificationCallback;
import com.daldato.outerads.ad.notification.NotificationAdController;
import com.duapps.ad.AdError;
import com.duapps.ad.video.AdResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example app's main page: a video ad in a container and in a popup, an interstitial, a
 * notification ad and a few analytics events, with a button for each ad.
 */
public class MainActivity extends Activity {
    /** What happened, in order. */
    static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Package-private so ExampleRun can call performClick on them.
     */
    Button videoButton;
    Button popupButton;
    Button interstitialButton;
    Button notificationButton;
    FrameLayout videoContainer;
    /**
     * Null until the popup button is first tapped; each tap replaces it, and onDestroy destroys
     * whichever one is held then.
     */
    DLVideoAdWrapper popup;
    private DLVideoAd videoAd;
    private DLInterstitialAd interstitialAd;
    private DuAppEventsLogger events;

    /**
     * ExampleRun.await matches these lines exactly, so their texts, such as "video ad loaded",
     * must stay as ExampleRun expects.
     */
    static void say(String line) {
        LOG.add(line);
        System.out.println("[example] " + line);
    }

    /**
     * For code 3002 this yields "error 3002 (Blocked By Show Strategy)", the form ExampleRun waits
     * for.
     */
    private static String error(AdError error) {
        return "error " + error.getErrorCode() + " (" + error.getErrorMessage() + ")";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        videoButton = button(root, "Video ad");
        popupButton = button(root, "Popup video ad");
        interstitialButton = button(root, "Interstitial ad");
        notificationButton = button(root, "Notification ad");
        videoContainer = new FrameLayout(this);
        videoContainer.setId(View.generateViewId());
        // The container's height comes from dl_vd_parent_height, the space the video ad is shown
        // in.
        root.addView(videoContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.dl_vd_parent_height)));
        setContentView(root);

        // These analytics events are logged once per creation of the page.
        events = new DuAppEventsLogger(this);
        events.logPageShowEvent("main", "splash");
        events.logLevelEntryEvent(1);
        DuAppsFlyerLog.getInstance().startPlayGame(this);

        videoAd = new DLVideoAd(this);
        // The listener is set before loadAd so the load's result has somewhere to go.
        videoAd.setAdListener(videoListener("video ad"));
        videoAd.loadAd();

        interstitialAd = new DLInterstitialAd(this);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(DLInterstitialAd ad) {
                say("interstitial ad loaded");
            }

            @Override
            public void onError(DLInterstitialAd ad, AdError adError) {
                say("interstitial ad " + error(adError));
            }

            @Override
            public void onAdClicked(DLInterstitialAd ad) {
                say("interstitial ad clicked");
                // The method name is the logger's own spelling.
                DuAppsFlyerLog.getInstance().clickInnterstitialAd(MainActivity.this);
            }

            @Override
            public void onInterstitialDisplayed(DLInterstitialAd ad) {
                say("interstitial ad displayed");
                DuAppsFlyerLog.getInstance().showInterstitialAd(MainActivity.this);
            }

            @Override
            public void onInterstitialDismissed(DLInterstitialAd ad) {
                say("interstitial ad dismissed");
            }
        });
        interstitialAd.load();

        // Set on the controller's singleton, so a later tap on the notification reaches this
        // page's callback.
        NotificationAdController.getInstance(this).setCallback(new INotificationCallback() {
            @Override
            public void result(AdResult result) {
                say("notification video played to its end");
                DuAppsFlyerLog.getInstance().clickNotificationBar(MainActivity.this);
            }
        });
    }

    private Button button(LinearLayout root, String text) {
        Button button = new Button(this);
        button.setText(text);
        // clicks is a field initializer, so it is already set when onCreate calls this method.
        button.setOnClickListener(clicks);
        root.addView(button);
        return button;
    }

    private final View.OnClickListener clicks = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap is logged as a page click with the button's text before its action runs.
            events.logPageClickEvent("main", ((Button) view).getText().toString());
            if (view == videoButton) {
                say("video ad ready: " + videoAd.isReadyToShow());
                // show either fills the container or reports to the listener why not; tv_title is
                // found only when it filled, so the shown line and the reward event are logged
                // only then.
                videoAd.show(videoContainer);
                if (videoContainer.findViewById(R.id.tv_title) != null) {
                    say("video ad shown: " + ((TextView) videoContainer.findViewById(R.id.tv_title)).getText()
                            + " / " + ((TextView) videoContainer.findViewById(R.id.tv_action)).getText());
                    DuAppsFlyerLog.getInstance().showRewardVideo(MainActivity.this);
                }
            } else if (view == popupButton) {
                // A new wrapper is made and loaded on each tap; it is shown from onAdLoaded.
                popup = new DLVideoAdWrapper(MainActivity.this, 0, 0);
                popup.setAdListener(videoListener("popup video ad"));
                popup.loadAd();
            } else if (view == interstitialButton) {
                // Called without a ready check: a blocked show comes back through onError, as
                // ExampleRun's 3002 step relies on.
                interstitialAd.show();
            } else if (view == notificationButton) {
                NotificationAdController.getInstance(MainActivity.this).loadNotifyAd();
            }
        }
    };

    private VideoAdListener videoListener(final String name) {
        return new VideoAdListener() {
            @Override
            public void onAdLoaded(DLVideoAd ad) {
                say(name + " loaded");
                // Only the listener named "popup video ad" shows on load; the inline video ad
                // waits for the user's tap.
                if (name.startsWith("popup")) {
                    popup.show();
                    popup.setPosition(0, 100);
                }
            }

            @Override
            public void onError(DLVideoAd ad, AdError error) {
                say(name + " " + error(error));
            }

            @Override
            public void onAdClicked(DLVideoAd ad) {
                say(name + " clicked");
                DuAppsFlyerLog.getInstance().clickRewardVideo(MainActivity.this);
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Null when the popup button was never tapped.
        if (popup != null) {
            popup.destroy();
        }
        super.onDestroy();
    }
}
