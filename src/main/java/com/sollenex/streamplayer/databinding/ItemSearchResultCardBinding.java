/*
 * Wraps one inflated search result row and holds its description, meta, thumb and title views as
 * final fields. Both inflate methods load the row layout and pass its root to bind, which looks up
 * each child by id and either builds the binding or throws, naming the first id it could not find.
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
 * Binding for item_search_result_card.xml — search result row.
 */
public final class ItemSearchResultCardBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView meta;

    @NonNull
    public final ImageView thumb;

    @NonNull
    public final TextView title;

    private ItemSearchResultCardBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView description,
            @NonNull TextView meta,
            @NonNull ImageView thumb,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.description = description;
        this.meta = meta;
        this.thumb = thumb;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSearchResultCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSearchResultCardBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToParent false so the returned View is the row, not the parent;
        // parent still supplies the layout params, and attaching is done below.
        View root = inflater.inflate(R.layout.item_search_result_card, parent, false);
        // If attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSearchResultCardBinding bind(@NonNull View view) {
        int id;
        // id tracks the lookup in progress, so a break leaves it set to the first missing view and
        // later lookups are skipped.
        missingId: {
            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(view, id);
            if (description == null) {
                break missingId;
            }
            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(view, id);
            if (meta == null) {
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
            // The root must itself be a LinearLayout; any other root type makes this cast throw
            // ClassCastException instead of returning a binding.
            return new ItemSearchResultCardBinding((LinearLayout) view, description, meta, thumb,
                    title);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(id)));
    }
}
