/*
 * Wraps the drawer_header layout, whose root is a LinearLayout with no child views referenced, so
 * the binding carries only that root.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.sollenex.streamplayer.R;

public final class DrawerHeaderBinding implements ViewBinding {
    private final LinearLayout rootView;

    private DrawerHeaderBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static DrawerHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DrawerHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.drawer_header, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Checks only for null and the root type. There are no child lookups, so any LinearLayout
     * binds, and other view types fail the cast with ClassCastException.
     */
    public static DrawerHeaderBinding bind(View rootView) {
        if (rootView == null) throw new NullPointerException("rootView");
        return new DrawerHeaderBinding((LinearLayout) rootView);
    }
}
