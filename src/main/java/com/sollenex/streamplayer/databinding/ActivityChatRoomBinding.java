/*
 * Holds non-null typed references to the views of activity_chat_room, checked once when the
 * binding is made. inflate only inflates and optionally attaches; bind does the lookups and the
 * root cast. Code that already has the inflated view can therefore call bind directly. Any missing
 * id stops bind with a NullPointerException that names it.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_chat_room: a LinearLayout root and 10 views, all required.
 */
public final class ActivityChatRoomBinding implements ViewBinding {
    /**
     * getRoot hands it out as a LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * backButton and recycler use the same ids as in activity_chat_rooms; each bind searches only
     * its own root, so they do not clash.
     */
    public final ImageButton backButton;
    public final ImageButton emojiButton;
    public final TextView emptyText;
    public final EditText input;
    public final LinearLayout inputRow;
    public final TextView notice;
    public final TextView onlineCount;
    /**
     * Typed as RecyclerView, so an adapter and layout manager can be set without a cast.
     */
    public final RecyclerView recycler;
    public final TextView roomName;
    public final ImageButton sendButton;

    /**
     * Only bind calls this, after every lookup has succeeded.
     */
    private ActivityChatRoomBinding(
            LinearLayout rootView,
            ImageButton backButton,
            ImageButton emojiButton,
            TextView emptyText,
            EditText input,
            LinearLayout inputRow,
            TextView notice,
            TextView onlineCount,
            RecyclerView recycler,
            TextView roomName,
            ImageButton sendButton
    ) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.emojiButton = emojiButton;
        this.emptyText = emptyText;
        this.input = input;
        this.inputRow = inputRow;
        this.notice = notice;
        this.onlineCount = onlineCount;
        this.recycler = recycler;
        this.roomName = roomName;
        this.sendButton = sendButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityChatRoomBinding inflate(LayoutInflater inflater) {
        // Same as inflating with no parent and no attach.
        return inflate(inflater, null, false);
    }

    public static ActivityChatRoomBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached so the returned view is the layout root that bind expects;
        // the optional addView follows and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_chat_room, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityChatRoomBinding bind(View rootView) {
        // Holds the id of the current lookup so missing() names the one that failed.
        int id;

        // Ids are checked alphabetically, backButton first and sendButton last; the first absent
        // one is the one reported.
        id = R.id.backButton;
        ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
        if (backButton == null) throw missing(rootView, id);

        id = R.id.emojiButton;
        ImageButton emojiButton = ViewBindings.findChildViewById(rootView, id);
        if (emojiButton == null) throw missing(rootView, id);

        id = R.id.emptyText;
        TextView emptyText = ViewBindings.findChildViewById(rootView, id);
        if (emptyText == null) throw missing(rootView, id);

        id = R.id.input;
        EditText input = ViewBindings.findChildViewById(rootView, id);
        if (input == null) throw missing(rootView, id);

        id = R.id.inputRow;
        LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
        if (inputRow == null) throw missing(rootView, id);

        id = R.id.notice;
        TextView notice = ViewBindings.findChildViewById(rootView, id);
        if (notice == null) throw missing(rootView, id);

        id = R.id.onlineCount;
        TextView onlineCount = ViewBindings.findChildViewById(rootView, id);
        if (onlineCount == null) throw missing(rootView, id);

        id = R.id.recycler;
        RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
        if (recycler == null) throw missing(rootView, id);

        id = R.id.roomName;
        TextView roomName = ViewBindings.findChildViewById(rootView, id);
        if (roomName == null) throw missing(rootView, id);

        id = R.id.sendButton;
        ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
        if (sendButton == null) throw missing(rootView, id);

        // Casting last means a root that is not a LinearLayout surfaces as ClassCastException only
        // when every id was found.
        return new ActivityChatRoomBinding((LinearLayout) rootView, backButton, emojiButton, emptyText, input, inputRow, notice, onlineCount, recycler, roomName, sendButton);
    }

    /**
     * The exception is built here, not thrown; each caller throws it, so the compiler sees the
     * branch end.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
