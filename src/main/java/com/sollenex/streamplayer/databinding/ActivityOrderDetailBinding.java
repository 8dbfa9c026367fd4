/*
 * Holds typed references to the order-detail screen's six views, root included. Callers either
 * inflate the layout, which ends in bind, or pass an already inflated root to bind directly. bind
 * resolves each child by id and stops at the first one that is absent, so a returned binding has
 * no null field. All fields are final and set once by the private constructor.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_order_detail: a ScrollView root and 5 views, all required.
 */
public final class ActivityOrderDetailBinding implements ViewBinding {
    private final ScrollView rootView;

    public final LinearLayout detailContainer;
    public final MaterialButton downloadButton;
    public final TextView orderTitle;
    public final MaterialButton payButton;
    public final ProgressBar progressBar;

    private ActivityOrderDetailBinding(
            ScrollView rootView,
            LinearLayout detailContainer,
            MaterialButton downloadButton,
            TextView orderTitle,
            MaterialButton payButton,
            ProgressBar progressBar
    ) {
        this.rootView = rootView;
        this.detailContainer = detailContainer;
        this.downloadButton = downloadButton;
        this.orderTitle = orderTitle;
        this.payButton = payButton;
        this.progressBar = progressBar;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityOrderDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityOrderDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation itself never attaches the root, and parent only supplies layout params. When
        // attachToParent is true, parent must be non-null, because addView is then called on it.
        View root = inflater.inflate(R.layout.activity_order_detail, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityOrderDetailBinding bind(View rootView) {
        int id;

        // id is reused across lookups so that missing() names the id that just failed, for example
        // com.sollenex.streamplayer:id/detailContainer when that view is absent.
        id = R.id.detailContainer;
        LinearLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
        if (detailContainer == null) throw missing(rootView, id);

        id = R.id.downloadButton;
        MaterialButton downloadButton = ViewBindings.findChildViewById(rootView, id);
        if (downloadButton == null) throw missing(rootView, id);

        id = R.id.orderTitle;
        TextView orderTitle = ViewBindings.findChildViewById(rootView, id);
        if (orderTitle == null) throw missing(rootView, id);

        id = R.id.payButton;
        MaterialButton payButton = ViewBindings.findChildViewById(rootView, id);
        if (payButton == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        // The cast runs only after all five lookups succeed, and a root that is not a ScrollView
        // then throws ClassCastException.
        return new ActivityOrderDetailBinding((ScrollView) rootView, detailContainer, downloadButton, orderTitle, payButton, progressBar);
    }

    /**
     * The exception is returned rather than thrown, so each call site can write throw and the
     * compiler sees the branch end.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
