/*
 * Binds a search result row from item_search_result: a thumbnail image plus title, description and
 * meta text views under a LinearLayout root. Both inflate overloads pass the new row to bind,
 * which requires all four children and throws a NullPointerException naming the first absent one.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

public final class ItemSearchResultBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView description;
    public final TextView meta;
    public final ImageView thumb;
    public final TextView title;

    private ItemSearchResultBinding(
            LinearLayout rootView,
            TextView description,
            TextView meta,
            ImageView thumb,
            TextView title
    ) {
        this.rootView = rootView;
        this.description = description;
        this.meta = meta;
        this.thumb = thumb;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemSearchResultBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemSearchResultBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach stays false so inflate returns the row rather than the parent. The parent still
        // sets layout params, and a true attachToParent needs it non-null.
        View root = inflater.inflate(R.layout.item_search_result, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemSearchResultBinding bind(View rootView) {
        // The shared id variable carries each id into missing. Lookups run in field order, so if
        // only thumb and title are absent the error names thumb.
        int id;

        id = R.id.description;
        TextView description = ViewBindings.findChildViewById(rootView, id);
        if (description == null) throw missing(rootView, id);

        id = R.id.meta;
        TextView meta = ViewBindings.findChildViewById(rootView, id);
        if (meta == null) throw missing(rootView, id);

        id = R.id.thumb;
        ImageView thumb = ViewBindings.findChildViewById(rootView, id);
        // The inferred cast requires an ImageView or a subclass under this id, or it throws
        // ClassCastException.
        if (thumb == null) throw missing(rootView, id);

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) throw missing(rootView, id);

        return new ItemSearchResultBinding((LinearLayout) rootView, description, meta, thumb, title);
    }

    /**
     * Returned for the caller to throw, so the compiler sees each failing branch end.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
