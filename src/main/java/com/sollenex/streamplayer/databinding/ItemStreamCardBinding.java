/*
 * Binds one card-style stream row whose root is a MaterialCardView, keeping its badge, desc,
 * newBadge, thumb and title views in final fields. Callers either inflate, which loads the card
 * layout and calls bind, or call bind on a view they already have; bind resolves the five children
 * by id and refuses to build a partial binding.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.sollenex.streamplayer.R;

/**
 * Binding for item_stream_card.xml — card-based stream list row.
 */
public final class ItemStreamCardBinding implements ViewBinding {

    /**
     * bind casts the root view to MaterialCardView, so a layout with any other root type fails
     * there with ClassCastException.
     */
    @NonNull
    private final MaterialCardView rootView;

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

    private ItemStreamCardBinding(
            @NonNull MaterialCardView rootView,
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
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemStreamCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent false the card is returned detached but carrying layout params for
     * parent; with true it is also appended as parent's last child.
     */
    @NonNull
    public static ItemStreamCardBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_stream_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Any view whose descendants carry these five ids can be bound, for example one already
     * inflated elsewhere; nothing is inflated here.
     */
    @NonNull
    public static ItemStreamCardBinding bind(@NonNull View view) {
        int id;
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
            return new ItemStreamCardBinding((MaterialCardView) view, badge, desc, newBadge, thumb,
                    title);
        }
        // Reached only through a break, so id names the first missing child; getResourceName turns
        // it into the full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(id)));
    }
}
