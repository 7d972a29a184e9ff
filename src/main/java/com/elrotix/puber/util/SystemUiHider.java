/*
 * Toggles a caller-chosen set of system UI visibility flags on an anchor view. setup replaces the
 * view's flags with the layout-stable, hide-navigation-layout and fullscreen-layout flags, so
 * content is laid out as if the bars were already gone and does not jump when they hide. hide ORs
 * the chosen flags in, and show masks them out, leaving every other bit as it was.
 */
package com.elrotix.puber.util;

import android.app.Activity;
import android.view.View;

//显示/隐藏系统栏: hide()给anchor加上flags, show()去掉
public class SystemUiHider {

    private final View mAnchorView;
    private final int mFlags;

    private SystemUiHider(View anchorView, int flags) {
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        // The activity argument is not used, and each call creates a new instance.
        return new SystemUiHider(anchorView, flags);
    }

    public void setup() {
        mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void show() {
        mAnchorView.setSystemUiVisibility(mAnchorView.getSystemUiVisibility() & ~mFlags);
    }

    public void hide() {
        mAnchorView.setSystemUiVisibility(mAnchorView.getSystemUiVisibility() | mFlags);
    }
}
