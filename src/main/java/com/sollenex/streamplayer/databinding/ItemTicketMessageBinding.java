/*
 * Binds one ticket message bubble, holding the bubble, msgAttachments, msgAuthor, msgText and
 * msgTime views plus bubbleRow, which is the root LinearLayout. inflate loads the message layout
 * and delegates to bind; bind resolves bubble first, takes the root as bubbleRow, then resolves
 * the rest, throwing for the first absent id. rootView and bubbleRow always end up as the same
 * object.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for item_ticket_message.xml — a single ticket message bubble.
 */
public final class ItemTicketMessageBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bubble;

    /**
     * Not looked up by id: bind sets it to the root view, so it is the same object getRoot returns
     * and changes made through either apply to both.
     */
    @NonNull
    public final LinearLayout bubbleRow;

    @NonNull
    public final LinearLayout msgAttachments;

    @NonNull
    public final TextView msgAuthor;

    @NonNull
    public final TextView msgText;

    @NonNull
    public final TextView msgTime;

    private ItemTicketMessageBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout bubble,
            @NonNull LinearLayout bubbleRow,
            @NonNull LinearLayout msgAttachments,
            @NonNull TextView msgAuthor,
            @NonNull TextView msgText,
            @NonNull TextView msgTime) {
        this.rootView = rootView;
        this.bubble = bubble;
        this.bubbleRow = bubbleRow;
        this.msgAttachments = msgAttachments;
        this.msgAuthor = msgAuthor;
        this.msgText = msgText;
        this.msgTime = msgTime;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTicketMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTicketMessageBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps the returned View the message root; when attachToParent is true the root is
        // added to parent next, which then must be non-null.
        View root = inflater.inflate(R.layout.item_ticket_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTicketMessageBinding bind(@NonNull View view) {
        int id;
        missingId: {
            id = R.id.bubble;
            LinearLayout bubble = ViewBindings.findChildViewById(view, id);
            if (bubble == null) {
                break missingId;
            }
            // The root view itself is the bubble row.
            LinearLayout bubbleRow = (LinearLayout) view;

            // Once bubble is found, the cast above has already run, so a root that is not a
            // LinearLayout fails with ClassCastException before msgAttachments and the other ids
            // are checked.
            id = R.id.msgAttachments;
            LinearLayout msgAttachments = ViewBindings.findChildViewById(view, id);
            if (msgAttachments == null) {
                break missingId;
            }
            id = R.id.msgAuthor;
            TextView msgAuthor = ViewBindings.findChildViewById(view, id);
            if (msgAuthor == null) {
                break missingId;
            }
            id = R.id.msgText;
            TextView msgText = ViewBindings.findChildViewById(view, id);
            if (msgText == null) {
                break missingId;
            }
            id = R.id.msgTime;
            TextView msgTime = ViewBindings.findChildViewById(view, id);
            if (msgTime == null) {
                break missingId;
            }
            // Example: when all five ids resolve, the root is passed twice, as rootView and
            // bubbleRow, so the seven fields hold six distinct views.
            return new ItemTicketMessageBinding(bubbleRow, bubble, bubbleRow,
                    msgAttachments, msgAuthor, msgText, msgTime);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(id)));
    }
}
