/*
 * Binds a chat message row from item_chat_message. bind resolves the avatar image, the text, time
 * and user labels, and the reactions container, each required, and stores them beside the
 * LinearLayout root. Both inflate overloads funnel into bind, so a layout missing any of these ids
 * fails when the binding is created rather than later when a field is used.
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

public final class ItemChatMessageBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView avatar;
    public final TextView msgText;
    public final TextView msgTime;
    public final TextView msgUser;
    /**
     * Held as a LinearLayout, so the binding exposes a container here rather than a single view of
     * text.
     */
    public final LinearLayout reactions;

    private ItemChatMessageBinding(
            LinearLayout rootView,
            ImageView avatar,
            TextView msgText,
            TextView msgTime,
            TextView msgUser,
            LinearLayout reactions
    ) {
        this.rootView = rootView;
        this.avatar = avatar;
        this.msgText = msgText;
        this.msgTime = msgTime;
        this.msgUser = msgUser;
        this.reactions = reactions;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemChatMessageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemChatMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach stays false so the returned view is the row itself, which bind needs. A true
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.item_chat_message, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemChatMessageBinding bind(View rootView) {
        // Lookups go in field order through the shared id variable, so the first absent id is the
        // one named and later ones are not checked.
        int id;

        id = R.id.avatar;
        ImageView avatar = ViewBindings.findChildViewById(rootView, id);
        if (avatar == null) throw missing(rootView, id);

        id = R.id.msgText;
        TextView msgText = ViewBindings.findChildViewById(rootView, id);
        if (msgText == null) throw missing(rootView, id);

        id = R.id.msgTime;
        TextView msgTime = ViewBindings.findChildViewById(rootView, id);
        if (msgTime == null) throw missing(rootView, id);

        id = R.id.msgUser;
        TextView msgUser = ViewBindings.findChildViewById(rootView, id);
        if (msgUser == null) throw missing(rootView, id);

        id = R.id.reactions;
        LinearLayout reactions = ViewBindings.findChildViewById(rootView, id);
        if (reactions == null) throw missing(rootView, id);

        return new ItemChatMessageBinding((LinearLayout) rootView, avatar, msgText, msgTime, msgUser, reactions);
    }

    /**
     * getResourceName gives a name like package:id/msgTime for the message, and throws
     * Resources.NotFoundException for an id not in the resources.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
