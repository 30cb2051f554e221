package com.duapps.ad;

import android.os.Build;
import android.view.Gravity;
import android.widget.PopupWindow;

/**
 * Popup helpers. An anchor mode is a Gravity value: where the popup sits in the anchor view, as
 * offsets for PopupWindow.showAsDropDown (x from the anchor's left, y from its bottom).
 */
public class PopupUtils {
    /** x offset: left (default), right or centred horizontally. */
    public static int getOffsetX(int anchorMode, int popupWidth, int viewWidth) {
        switch (anchorMode & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                // For example, a view of 300 and a popup of 100 give 200, which puts the popup's
                // right edge on the anchor's.
                return viewWidth - popupWidth;
            case Gravity.CENTER_HORIZONTAL:
                // A popup wider than the view gives a negative offset, which places it left of the
                // anchor.
                return (viewWidth - popupWidth) / 2;
            default:
                return 0;
        }
    }

    /** y offset: top (default), bottom or centred vertically. */
    public static int getOffsetY(int anchorMode, int popupHeight, int viewHeight) {
        switch (anchorMode & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                // showAsDropDown starts below the anchor, so -popupHeight puts the popup's bottom
                // on the anchor's bottom.
                return -popupHeight;
            case Gravity.CENTER_VERTICAL:
                // For example, a view of 200 and a popup of 100 give -150, which centres the popup
                // on the anchor.
                return -(viewHeight + popupHeight) / 2;
            default:
                return -viewHeight;
        }
    }

    /** Sets the popup's window type, such as WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL. */
    public static void setWindowLayoutType(PopupWindow popupWindow, int windowType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setWindowLayoutType(windowType);
        } else {
            try {
                // Before Android 6.0 the method is not public API, so it is found by reflection.
                // If that fails, the default type stays.
                PopupWindow.class.getMethod("setWindowLayoutType", int.class).invoke(popupWindow, windowType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
