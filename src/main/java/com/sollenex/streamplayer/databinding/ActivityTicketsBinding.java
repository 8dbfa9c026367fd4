/*
 * Ties the activity_tickets layout to typed fields. Both inflate overloads end in bind, which
 * looks up each required child by id and throws a NullPointerException naming the first one
 * absent. Otherwise it wraps the LinearLayout root and its five children in one holder. Callers
 * show getRoot and use the public fields for the two buttons, the empty-state text, the progress
 * bar and the list.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

public final class ActivityTicketsBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final ImageButton backButton;
    public final TextView emptyText;
    public final Button newButton;
    public final ProgressBar progressBar;
    public final RecyclerView recycler;

    private ActivityTicketsBinding(
            LinearLayout rootView,
            ImageButton backButton,
            TextView emptyText,
            Button newButton,
            ProgressBar progressBar,
            RecyclerView recycler) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.emptyText = emptyText;
        this.newButton = newButton;
        this.progressBar = progressBar;
        this.recycler = recycler;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTicketsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTicketsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {

        // Inflating with attach false makes the call return the new root instead of the parent,
        // and bind needs that root, while the parent still supplies layout params. A true
        // attachToParent needs a non-null parent, or addView fails.
        final View root = inflater.inflate(R.layout.activity_tickets, parent, false);

        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static ActivityTicketsBinding bind(@NonNull View view) {

        // Lookups run in field order and stop at the first absent id, so one call reports only one
        // missing view. The explicit cast throws ClassCastException if the view under that id has
        // another type.
        final ImageButton backButton =
                (ImageButton) ViewBindings.findChildViewById(view, R.id.backButton);
        if (backButton == null) {
            throw missingId(view, R.id.backButton);
        }

        final TextView emptyText =
                (TextView) ViewBindings.findChildViewById(view, R.id.emptyText);
        if (emptyText == null) {
            throw missingId(view, R.id.emptyText);
        }

        final Button newButton =
                (Button) ViewBindings.findChildViewById(view, R.id.newButton);
        if (newButton == null) {
            throw missingId(view, R.id.newButton);
        }

        final ProgressBar progressBar =
                (ProgressBar) ViewBindings.findChildViewById(view, R.id.progressBar);
        if (progressBar == null) {
            throw missingId(view, R.id.progressBar);
        }

        final RecyclerView recycler =
                (RecyclerView) ViewBindings.findChildViewById(view, R.id.recycler);
        if (recycler == null) {
            throw missingId(view, R.id.recycler);
        }

        // The root cast runs only after every child is found, so a root that is not a LinearLayout
        // fails here with ClassCastException.
        return new ActivityTicketsBinding(
                (LinearLayout) view,
                backButton,
                emptyText,
                newButton,
                progressBar,
                recycler
        );
    }

    /**
     * Returns instead of throwing so each call site writes throw and the compiler sees the branch
     * end. The message holds a name in the form package:id/recycler.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View view, int viewId) {
        return new NullPointerException("Missing required view with ID: "
                + view.getResources().getResourceName(viewId));
    }
}
