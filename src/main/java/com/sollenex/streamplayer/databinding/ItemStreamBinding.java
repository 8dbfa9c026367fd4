/*
 * Binds one inflated stream list row, holding its badge, desc, newBadge, thumb and title views in
 * final fields that stay fixed for the binding's life. inflate loads the row layout, optionally
 * adds it to a parent, and delegates to bind; bind checks the five child ids in a fixed order and
 * fails with a NullPointerException on the first one that is absent.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for item_stream.xml — the stream list row (thumbnail + title/desc + badge).
 */
public final class ItemStreamBinding implements ViewBinding {

    /**
     * Returned by getRoot; it is the same view passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView badge;

    @NonNull
    public final TextView desc;

    @NonNull
    public final TextView newBadge;

    @NonNull
    public final ImageView thumb;

    @NonNull
    public final TextView title;

    private ItemStreamBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView badge,
            @NonNull TextView desc,
            @NonNull TextView newBadge,
            @NonNull ImageView thumb,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.badge = badge;
        this.desc = desc;
        this.newBadge = newBadge;
        this.thumb = thumb;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout attributes on the XML root are not turned into layout
     * params; a caller that attaches the row later has to supply them.
     */
    @NonNull
    public static ItemStreamBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemStreamBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // parent is passed only to generate layout params; attach is forced false so the method
        // returns the row itself, which is then added by hand below when requested.
        View root = inflater.inflate(R.layout.item_stream, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemStreamBinding bind(@NonNull View view) {
        int id;
        // Example: if badge and desc resolve but newBadge does not, id is left as R.id.newBadge
        // and the break jumps straight to the throw, skipping thumb and title.
        missingId: {
            id = R.id.badge;
            TextView badge = ViewBindings.findChildViewById(view, id);
            if (badge == null) {
                break missingId;
            }
            id = R.id.desc;
            TextView desc = ViewBindings.findChildViewById(view, id);
            if (desc == null) {
                break missingId;
            }
            id = R.id.newBadge;
            TextView newBadge = ViewBindings.findChildViewById(view, id);
            if (newBadge == null) {
                break missingId;
            }
            id = R.id.thumb;
            ImageView thumb = ViewBindings.findChildViewById(view, id);
            if (thumb == null) {
                break missingId;
            }
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(view, id);
            if (title == null) {
                break missingId;
            }
            return new ItemStreamBinding((LinearLayout) view, badge, desc, newBadge, thumb, title);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(id)));
    }
}
