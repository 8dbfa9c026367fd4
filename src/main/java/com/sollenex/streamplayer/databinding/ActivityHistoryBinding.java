/*
 * Holds typed, non-null references to the views of activity_history, found by bind. Both inflate
 * overloads call bind after inflating the layout unattached. A missing id stops bind with a
 * NullPointerException naming it, and the root is cast to LinearLayout only after the lookups.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_history: a LinearLayout root and 3 views, all required.
 */
public final class ActivityHistoryBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button clearButton;
    /**
     * container is typed LinearLayout, so views can be added to it directly.
     */
    public final LinearLayout container;
    public final TextView emptyText;

    /**
     * Only bind constructs it.
     */
    private ActivityHistoryBinding(
            LinearLayout rootView,
            Button clearButton,
            LinearLayout container,
            TextView emptyText
    ) {
        this.rootView = rootView;
        this.clearButton = clearButton;
        this.container = container;
        this.emptyText = emptyText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityHistoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Unattached inflate, then addView when asked; a null parent with attachToParent true
        // fails at addView.
        View root = inflater.inflate(R.layout.activity_history, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityHistoryBinding bind(View rootView) {
        int id;

        // Checked in alphabetical order: clearButton, container, emptyText.
        id = R.id.clearButton;
        Button clearButton = ViewBindings.findChildViewById(rootView, id);
        if (clearButton == null) throw missing(rootView, id);

        id = R.id.container;
        LinearLayout container = ViewBindings.findChildViewById(rootView, id);
        if (container == null) throw missing(rootView, id);

        id = R.id.emptyText;
        TextView emptyText = ViewBindings.findChildViewById(rootView, id);
        if (emptyText == null) throw missing(rootView, id);

        // Reached only when all three views were found.
        return new ActivityHistoryBinding((LinearLayout) rootView, clearButton, container, emptyText);
    }

    /**
     * Returned for the caller to throw, with the resource name in the message.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
