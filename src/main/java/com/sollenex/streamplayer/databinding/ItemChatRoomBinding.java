/*
 * Binds a chat room row from item_chat_room, holding its icon, meta, name and online text views
 * next to the LinearLayout root. The inflate overloads build the row and pass it to bind, which
 * requires all four children and throws a NullPointerException naming the first one missing.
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

public final class ItemChatRoomBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Even the icon is a TextView, so it shows text rather than an image.
     */
    public final TextView roomIcon;
    public final TextView roomMeta;
    public final TextView roomName;
    public final TextView roomOnline;

    private ItemChatRoomBinding(
            LinearLayout rootView,
            TextView roomIcon,
            TextView roomMeta,
            TextView roomName,
            TextView roomOnline
    ) {
        this.rootView = rootView;
        this.roomIcon = roomIcon;
        this.roomMeta = roomMeta;
        this.roomName = roomName;
        this.roomOnline = roomOnline;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemChatRoomBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemChatRoomBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attach false the inflater returns the row, not the parent, while the parent still
        // sets its layout params. A true attachToParent requires a non-null parent.
        View root = inflater.inflate(R.layout.item_chat_room, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemChatRoomBinding bind(View rootView) {
        // Each id is stored before its lookup so the same value reaches missing. The first absent
        // id ends the method.
        int id;

        id = R.id.roomIcon;
        TextView roomIcon = ViewBindings.findChildViewById(rootView, id);
        if (roomIcon == null) throw missing(rootView, id);

        id = R.id.roomMeta;
        TextView roomMeta = ViewBindings.findChildViewById(rootView, id);
        if (roomMeta == null) throw missing(rootView, id);

        id = R.id.roomName;
        TextView roomName = ViewBindings.findChildViewById(rootView, id);
        if (roomName == null) throw missing(rootView, id);

        id = R.id.roomOnline;
        TextView roomOnline = ViewBindings.findChildViewById(rootView, id);
        if (roomOnline == null) throw missing(rootView, id);

        // The root cast follows all lookups and throws ClassCastException if the root is not a
        // LinearLayout.
        return new ItemChatRoomBinding((LinearLayout) rootView, roomIcon, roomMeta, roomName, roomOnline);
    }

    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
