/*
 * Shows a DLVideoAd inside a fixed-size PopupWindow floating over an activity's root view, placed
 * at a caller-given point. Each public call except isReadyToShow runs its work through
 * runOnUiThread, and the constructor queues init there, so the ad, container and popup exist only
 * once that first UI-thread step has run. Layout listeners on the root view and on the container
 * keep the popup in place while it shows, and destroy removes them again. show opens the popup
 * only when the ad reports ready; hide and show can alternate because the popup object is kept.
 */
package com.daldato.dl.ad.video;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.daldato.common.toolbox.R;
import com.daldato.dl.ad.base.Ad;
import com.duapps.ad.PopupUtils;
import com.duapps.ad.base.LogHelper;

public class DLVideoAdWrapper implements Ad {
    private static final String TAG = DLVideoAdWrapper.class.getSimpleName();
    private Activity activity;
    private DLVideoAd videoAd;
    /**
     * -1 selects absolute placement from posX and posY; any other value hands placement to
     * PopupUtils in calculatePosition.
     */
    private int anchorMode = -1;
    private int posX;
    private int posY;
    private PopupWindow popupWindow;
    private FrameLayout container;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View.OnLayoutChangeListener layoutChangeListener;

    public DLVideoAdWrapper(Activity activity, int x, int y) {
        this.activity = activity;
        posX = x;
        posY = y;
        init();
    }

    /**
     * 计算 PopupWindow 显示位置
     * @param view 用来定位的 View
     */
    private Point calculatePosition(View view) {
        if (anchorMode == -1) {
            // showAsDropDown and update offset from the anchor's bottom-left, so subtracting the
            // root height makes posY a distance from the top: a root 1920 px tall and posY 300
            // give y -1620.
            return new Point(posX, posY - view.getHeight());
        }
        return new Point(PopupUtils.getOffsetX(anchorMode, getPopupWidth(), view.getWidth()),
                PopupUtils.getOffsetY(anchorMode, getPopupHeight(), view.getHeight()));
    }

    private void init() {
        // runOnUiThread runs at once when already on the UI thread, otherwise it queues; later
        // public calls post to the same queue, so they run after this setup.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAd = new DLVideoAd(activity);
                container = new FrameLayout(activity.getApplicationContext());
                setupListeners();
                createPopup();
            }
        });
    }

    private void setupListeners() {
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The root view fires this on each relayout, e.g. when its size changes, so the
                // popup is moved only while it is shown.
                if (popupWindow.isShowing()) {
                    updatePosition();
                }
            }
        };
        activity.getWindow().getDecorView().getRootView()
                        .addOnLayoutChangeListener(layoutChangeListener);

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePosition();
            }
        };
        // The container's global layout fires whenever the ad view inside it relays out, and
        // updatePosition returns early while the popup is hidden.
        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * 创建 PopupWindow
     */
    private void createPopup() {
        // Dismissing any previous popup keeps a second createPopup from leaving an orphan window
        // on screen.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(container,
                getPopupWidth(), getPopupHeight());

        popupWindow.getContentView().setSystemUiVisibility(
                activity.getWindow().getAttributes().flags);
        // A sub-panel type makes the popup a child window layered above the activity's own window.
        PopupUtils.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    }

    private void updatePosition() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }
        View view = activity.getWindow().getDecorView().getRootView();
        Point p = calculatePosition(view);
        LogHelper.d(TAG, "x : " + p.x + ", y : " + p.y
                + ", width : " + popupWindow.getWidth() + ", height : " + popupWindow.getHeight());
        // update with an anchor re-anchors the way showAsDropDown does and keeps the current size,
        // so calculatePosition's offsets stay valid.
        popupWindow.update(view, p.x, p.y, popupWindow.getWidth(), popupWindow.getHeight());
    }

    private int getPopupWidth() {
        return (int) activity.getResources().getDimension(R.dimen.dl_vd_parent_width);
    }

    private int getPopupHeight() {
        return (int) activity.getResources().getDimension(R.dimen.dl_vd_parent_height);
    }

    private void showPopup() {
        View view = activity.getWindow().getDecorView().getRootView();
        Point p = calculatePosition(view);
        popupWindow.showAsDropDown(view, p.x, p.y);
    }

    @Override
    public void destroy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This assumes the posted init has already created videoAd; the ad is destroyed
                // before its popup is dismissed and its container detached.
                videoAd.destroy();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                if (container != null) {
                    ViewParent parent = container.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(container);
                    }
                }
                // Listener removal runs on the UI thread too, after the posted init that added
                // them.
                activity.getWindow().getDecorView().getRootView()
                        .removeOnLayoutChangeListener(layoutChangeListener);

                if (container != null) {
                    // removeOnGlobalLayoutListener exists only from API 16; older releases offer
                    // just the earlier removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                    } else {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                    }
                }
            }
        });
    }

    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    @Override
    public boolean isReadyToShow() {
        // videoAd stays null until the posted init runs, which counts as not ready.
        if (videoAd != null) {
            return videoAd.isReadyToShow();
        }
        return false;
    }

    @Override
    public void loadAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAd.loadAd();
            }
        });
    }

    public void setAdListener(final VideoAdListener l) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoAd.setAdListener(l);
            }
        });
    }

    public void setPosition(final int x, final int y) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new point switches back to absolute mode and moves a showing popup at once; a
                // hidden popup picks it up at the next show.
                anchorMode = -1;
                posX = x;
                posY = y;
                updatePosition();
            }
        });
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoAd.isReadyToShow()) {
                    if (popupWindow != null) {
                        // setTouchable takes effect on a showing popup only after update(), hence
                        // the call right after it.
                        popupWindow.setTouchable(true);
                        popupWindow.update();
                        if (!popupWindow.isShowing()) {
                            showPopup();
                        }
                    }
                }
                // The ad is handed the container even when it is not ready, so it may draw into a
                // popup that is not showing.
                videoAd.show(container);
            }
        });
    }
}
