/*
 * Binds a row of the item_category_order layout, giving typed access to its handle and name text
 * views under a LinearLayout root. inflate builds the row and passes it to bind, which resolves
 * both children or throws on the first one absent.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

public final class ItemCategoryOrderBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView handle;
    public final TextView name;

    private ItemCategoryOrderBinding(LinearLayout rootView, TextView handle, TextView name) {
        this.rootView = rootView;
        this.handle = handle;
        this.name = name;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemCategoryOrderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attach false keeps inflate returning the row itself for bind. A true attachToParent needs a
     * non-null parent.
     */
    public static ItemCategoryOrderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_category_order, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemCategoryOrderBinding bind(View rootView) {
        // One id variable feeds both the lookup and the error call, so the reported name always
        // matches the view that was searched for.
        int id;

        id = R.id.handle;
        TextView handle = ViewBindings.findChildViewById(rootView, id);
        if (handle == null) throw missing(rootView, id);

        id = R.id.name;
        TextView name = ViewBindings.findChildViewById(rootView, id);
        if (name == null) throw missing(rootView, id);

        // The root cast runs last. A root that is not a LinearLayout throws ClassCastException
        // here.
        return new ItemCategoryOrderBinding((LinearLayout) rootView, handle, name);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
