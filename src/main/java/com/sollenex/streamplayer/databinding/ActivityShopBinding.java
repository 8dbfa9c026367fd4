/*
 * Binds the shop screen: an empty-state text, a new-order button, a container for order rows and a
 * progress bar, all under a LinearLayout root. inflate builds the tree and calls bind. bind finds
 * the four views by id and throws on the first that is absent, so a returned binding has every
 * field set.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_shop: a LinearLayout root and 4 views, all required.
 */
public final class ActivityShopBinding implements ViewBinding {
    /**
     * Unlike the other bindings here, this root is a LinearLayout, and getRoot returns it with
     * that type.
     */
    private final LinearLayout rootView;

    public final TextView emptyText;
    public final MaterialButton newOrderButton;
    public final LinearLayout ordersContainer;
    public final ProgressBar progressBar;

    private ActivityShopBinding(
            LinearLayout rootView,
            TextView emptyText,
            MaterialButton newOrderButton,
            LinearLayout ordersContainer,
            ProgressBar progressBar
    ) {
        this.rootView = rootView;
        this.emptyText = emptyText;
        this.newOrderButton = newOrderButton;
        this.ordersContainer = ordersContainer;
        this.progressBar = progressBar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityShopBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only provides layout params during inflation. addView runs only when attachToParent
     * is true, and it needs a non-null parent.
     */
    public static ActivityShopBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_shop, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityShopBinding bind(View rootView) {
        int id;

        // The id local tracks the current lookup so that missing() reports the right name.
        id = R.id.emptyText;
        TextView emptyText = ViewBindings.findChildViewById(rootView, id);
        if (emptyText == null) throw missing(rootView, id);

        id = R.id.newOrderButton;
        MaterialButton newOrderButton = ViewBindings.findChildViewById(rootView, id);
        if (newOrderButton == null) throw missing(rootView, id);

        id = R.id.ordersContainer;
        LinearLayout ordersContainer = ViewBindings.findChildViewById(rootView, id);
        if (ordersContainer == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        // rootView and ordersContainer are both LinearLayouts, but only the root is cast here; the
        // container already comes typed from its lookup.
        return new ActivityShopBinding((LinearLayout) rootView, emptyText, newOrderButton, ordersContainer, progressBar);
    }

    private static NullPointerException missing(View rootView, int id) {
        // getResourceName turns the int id into a name such as
        // com.sollenex.streamplayer:id/emptyText for the message.
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
