/*
 * Holds non-null references to the player view and error text of activity_native_player. bind
 * finds both under the root, throws a NullPointerException naming whichever is missing first, and
 * then casts the root to FrameLayout. The inflate overloads inflate unattached and call bind.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_native_player: a FrameLayout root and 2 views, all required.
 */
public final class ActivityNativePlayerBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView errorText;
    /**
     * A media3 PlayerView, so a player can be attached to it with no cast.
     */
    public final PlayerView playerView;

    private ActivityNativePlayerBinding(
            FrameLayout rootView,
            TextView errorText,
            PlayerView playerView
    ) {
        this.rootView = rootView;
        this.errorText = errorText;
        this.playerView = playerView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityNativePlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent only triggers addView afterwards; it needs a non-null parent.
     */
    public static ActivityNativePlayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_native_player, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityNativePlayerBinding bind(View rootView) {
        int id;

        // errorText is checked before playerView.
        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.playerView;
        PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
        if (playerView == null) throw missing(rootView, id);

        // A root that is not a FrameLayout throws ClassCastException here.
        return new ActivityNativePlayerBinding((FrameLayout) rootView, errorText, playerView);
    }

    /**
     * Returned so the caller throws it; the message shows the id's resource name.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
