/*
 * Binds a comment row from item_comment: the author, meta and body text, the like icon and count,
 * and the reply, edit, delete and report controls. bind requires all nine children and stops with
 * a NullPointerException naming the first absent one; otherwise it wraps them with the
 * LinearLayout root. The constructor is private and only bind calls it, so a binding never exists
 * with a missing field.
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

public final class ItemCommentBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView author;
    /**
     * The delete, edit, reply and report controls are typed as TextView rather than Button. Since
     * Button extends TextView, either kind in the layout passes the lookup.
     */
    public final TextView deleteButton;
    public final TextView editButton;
    public final TextView likeCountText;
    /**
     * The only image view in the row; the like count beside it is text.
     */
    public final ImageView likeIcon;
    public final TextView meta;
    public final TextView replyButton;
    public final TextView reportButton;
    public final TextView text;

    private ItemCommentBinding(
            LinearLayout rootView,
            TextView author,
            TextView deleteButton,
            TextView editButton,
            TextView likeCountText,
            ImageView likeIcon,
            TextView meta,
            TextView replyButton,
            TextView reportButton,
            TextView text
    ) {
        this.rootView = rootView;
        this.author = author;
        this.deleteButton = deleteButton;
        this.editButton = editButton;
        this.likeCountText = likeCountText;
        this.likeIcon = likeIcon;
        this.meta = meta;
        this.replyButton = replyButton;
        this.reportButton = reportButton;
        this.text = text;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemCommentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemCommentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach false keeps the row as the return value for bind while the parent supplies layout
        // params. A true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.item_comment, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemCommentBinding bind(View rootView) {
        // The shared id variable carries each lookup's id into missing, so the message names the
        // exact view searched. Lookups follow field order, and the first absent one ends the
        // method.
        int id;

        id = R.id.author;
        TextView author = ViewBindings.findChildViewById(rootView, id);
        if (author == null) throw missing(rootView, id);

        id = R.id.deleteButton;
        TextView deleteButton = ViewBindings.findChildViewById(rootView, id);
        if (deleteButton == null) throw missing(rootView, id);

        id = R.id.editButton;
        TextView editButton = ViewBindings.findChildViewById(rootView, id);
        if (editButton == null) throw missing(rootView, id);

        id = R.id.likeCountText;
        TextView likeCountText = ViewBindings.findChildViewById(rootView, id);
        if (likeCountText == null) throw missing(rootView, id);

        id = R.id.likeIcon;
        ImageView likeIcon = ViewBindings.findChildViewById(rootView, id);
        if (likeIcon == null) throw missing(rootView, id);

        id = R.id.meta;
        TextView meta = ViewBindings.findChildViewById(rootView, id);
        if (meta == null) throw missing(rootView, id);

        id = R.id.replyButton;
        TextView replyButton = ViewBindings.findChildViewById(rootView, id);
        if (replyButton == null) throw missing(rootView, id);

        id = R.id.reportButton;
        TextView reportButton = ViewBindings.findChildViewById(rootView, id);
        if (reportButton == null) throw missing(rootView, id);

        id = R.id.text;
        TextView text = ViewBindings.findChildViewById(rootView, id);
        if (text == null) throw missing(rootView, id);

        // Reached only when all nine views were found. The root cast throws ClassCastException if
        // the root is not a LinearLayout.
        return new ItemCommentBinding(
                (LinearLayout) rootView,
                author,
                deleteButton,
                editButton,
                likeCountText,
                likeIcon,
                meta,
                replyButton,
                reportButton,
                text
        );
    }

    /**
     * Returned for the caller to throw. The name comes from getResourceName, for example
     * package:id/likeIcon, which throws Resources.NotFoundException if the id is unknown.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
