package com.duapps.ad.stats;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.daldato.dl.utils.DLReportHelper;

/**
 * Opens an ad's click link: Google Play links in Google Play, other links in a browser.
 */
public abstract class BaseClickHandler {
    protected static final String TAG = "ClickHandler";

    protected final Context context;
    /** Set once a click has opened something or been reported. */
    protected boolean reported;

    public BaseClickHandler(Context context) {
        this.context = context;
    }

    /**
     * @param reportClick whether the click is reported here; callers that reported it pass false
     */
    public void handleClick(ClickInfo info, boolean reportClick) {
        if (reportClick) {
            // This runs before the link opens, so the click is reported even if opening throws.
            DLReportHelper.reportClick(context, info);
        }
        String url = info.getUrl();
        // A null or empty url is not a Play link and goes to startBrowser.
        if (isPlayUrl(url)) {
            startGooglePlay(info, url);
        } else {
            startBrowser(info, url);
        }
    }

    protected abstract void startBrowser(ClickInfo clickInfo, String url);

    public abstract void startGooglePlay(ClickInfo clickInfo, String url);

    private static boolean isPlayUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Matches market: links, and play.google.com links whatever their path.
        return "market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost());
    }

    /**
     * A web link to the app's Play page becomes the market:// link that the Play Store opens; a
     * link without the app's id gets the ad's package.
     */
    protected Uri filterUri(String pkg, String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().scheme("market").authority("details").path("");
        // An id already in the link wins over pkg.
        if (TextUtils.isEmpty(uri.getQueryParameter("id"))) {
            builder.appendQueryParameter("id", pkg);
        }
        return builder.build();
    }

    protected void showToast(final int resId) {
        // Posted to the main looper, so callers on worker threads can use it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
