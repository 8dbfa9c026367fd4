/*
 * Binds a related-stream row from item_related_stream, holding a thumbnail image plus title and
 * subtitle text under a LinearLayout root. inflate builds the row, and bind resolves the three
 * children by id, throwing a NullPointerException that names the first one absent.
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

public final class ItemRelatedStreamBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView subtitle;
    public final ImageView thumb;
    public final TextView title;

    private ItemRelatedStreamBinding(
            LinearLayout rootView,
            TextView subtitle,
            ImageView thumb,
            TextView title
    ) {
        this.rootView = rootView;
        this.subtitle = subtitle;
        this.thumb = thumb;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemRelatedStreamBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemRelatedStreamBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach false keeps the return value the row for bind. A true attachToParent needs a
        // non-null parent for addView.
        View root = inflater.inflate(R.layout.item_related_stream, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemRelatedStreamBinding bind(View rootView) {
        // Lookups run subtitle, thumb, title, so with both subtitle and title absent only subtitle
        // is reported.
        int id;

        id = R.id.subtitle;
        TextView subtitle = ViewBindings.findChildViewById(rootView, id);
        if (subtitle == null) throw missing(rootView, id);

        id = R.id.thumb;
        ImageView thumb = ViewBindings.findChildViewById(rootView, id);
        if (thumb == null) throw missing(rootView, id);

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) throw missing(rootView, id);

        // Casts the root last. A root other than a LinearLayout throws ClassCastException here.
        return new ItemRelatedStreamBinding((LinearLayout) rootView, subtitle, thumb, title);
    }

    /**
     * getResourceName turns the id into a name like package:id/thumb, and throws
     * Resources.NotFoundException if the id is not in the resources.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
