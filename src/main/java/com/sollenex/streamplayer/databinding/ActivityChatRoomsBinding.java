/*
 * Holds typed, non-null references to the views of activity_chat_rooms, checked when bind runs.
 * inflate creates the view unattached, adds it to parent if asked, and then binds it. bind stops
 * at the first missing id with a NullPointerException naming it.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_chat_rooms: a LinearLayout root and 4 views, all required.
 */
public final class ActivityChatRoomsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageButton backButton;
    /**
     * A MaterialButton, so Material-only setters are available without a cast.
     */
    public final MaterialButton createRoomButton;
    public final TextView disabledText;
    public final RecyclerView recycler;

    /**
     * Reachable only through bind, after all four lookups have passed.
     */
    private ActivityChatRoomsBinding(
            LinearLayout rootView,
            ImageButton backButton,
            MaterialButton createRoomButton,
            TextView disabledText,
            RecyclerView recycler
    ) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.createRoomButton = createRoomButton;
        this.disabledText = disabledText;
        this.recycler = recycler;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityChatRoomsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityChatRoomsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_chat_rooms, parent, false);
        // Needs a non-null parent when attachToParent is true.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityChatRoomsBinding bind(View rootView) {
        // Reused across lookups so missing() gets the failing id.
        int id;

        // Order is alphabetical: backButton, createRoomButton, disabledText, recycler.
        id = R.id.backButton;
        ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
        if (backButton == null) throw missing(rootView, id);

        id = R.id.createRoomButton;
        MaterialButton createRoomButton = ViewBindings.findChildViewById(rootView, id);
        if (createRoomButton == null) throw missing(rootView, id);

        id = R.id.disabledText;
        TextView disabledText = ViewBindings.findChildViewById(rootView, id);
        if (disabledText == null) throw missing(rootView, id);

        id = R.id.recycler;
        RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
        if (recycler == null) throw missing(rootView, id);

        // A root that is not a LinearLayout throws ClassCastException here, after the id checks.
        return new ActivityChatRoomsBinding((LinearLayout) rootView, backButton, createRoomButton, disabledText, recycler);
    }

    /**
     * The message carries the resource name, such as the entry name for R.id.recycler, rather than
     * the raw number.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
