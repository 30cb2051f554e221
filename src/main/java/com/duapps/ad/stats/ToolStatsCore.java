/*
 * Sends each stat event as its own JSON POST to the stats URL from AdSettings, with the event text
 * nested under content beside its type and priority. The work runs on a TaskExecutor thread, so
 * reportEvent returns at once and failures reach only the debug log.
 */
package com.duapps.ad.stats;

import android.content.Context;

import com.duapps.ad.RequestManager;
import com.duapps.ad.base.AdSettings;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Posts stat events to the stats server, one request an event, as
 * {"type": ..., "priority": ..., "content": {the event}}.
 */
public class ToolStatsCore {
    private static final String TAG = "ToolStatsCore";
    private static final int NAMESPACE = 1;

    private final Context context;

    private ToolStatsCore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ToolStatsCore getInstance(Context context) {
        return new ToolStatsCore(context);
    }

    /**
     * Sends on a TaskExecutor thread, since RequestManager.send blocks until the server answers.
     */
    public void reportEvent(final String type, final String content, final int priority) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // content is parsed back into an object so it nests as JSON rather than as an
                    // escaped string. Content that is not valid JSON throws here, and the event is
                    // dropped after a debug log.
                    byte[] body = new JSONObject().put("type", type).put("priority", priority)
                            .put("content", new JSONObject(content)).toString().getBytes("UTF-8");
                    // The system http.agent property gives the user agent; an empty string is sent
                    // when it is unset.
                    String ua = System.getProperty("http.agent");
                    int status = RequestManager.getInstance().send(context, NAMESPACE,
                            AdSettings.getInstance(context).getStatsUrl(), body,
                            Collections.singletonMap("Content-Type", "application/json"), ua == null ? "" : ua);
                    // The status is only logged and nothing is retried.
                    LogHelper.d(TAG, "report " + type + " -> " + status);
                } catch (JSONException | java.io.UnsupportedEncodingException e) {
                    LogHelper.d(TAG, "report " + type + " failed", e);
                }
            }
        });
    }
}
