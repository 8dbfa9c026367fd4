/*
 * Binds one ticket list row, holding its ticketMeta, ticketRef, ticketStatus, ticketSubject and
 * ticketUnread text views in final fields beside the LinearLayout root. inflate loads the row
 * layout and calls bind; bind looks up the five children in order and either returns a complete
 * binding or throws for the first child it cannot find, so a caller never gets a binding with a
 * null field.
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
 * Binding for item_ticket.xml — one ticket row.
 */
public final class ItemTicketBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView ticketMeta;

    @NonNull
    public final TextView ticketRef;

    @NonNull
    public final TextView ticketStatus;

    @NonNull
    public final TextView ticketSubject;

    @NonNull
    public final TextView ticketUnread;

    /**
     * Private, so every instance comes from bind, which passes only non-null views it has found.
     */
    private ItemTicketBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView ticketMeta,
            @NonNull TextView ticketRef,
            @NonNull TextView ticketStatus,
            @NonNull TextView ticketSubject,
            @NonNull TextView ticketUnread) {
        this.rootView = rootView;
        this.ticketMeta = ticketMeta;
        this.ticketRef = ticketRef;
        this.ticketStatus = ticketStatus;
        this.ticketSubject = ticketSubject;
        this.ticketUnread = ticketUnread;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflate with a null parent and no attaching.
     */
    @NonNull
    public static ItemTicketBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTicketBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false here keeps the return value the row itself, since inflating with attach
        // true would return parent instead.
        View root = inflater.inflate(R.layout.item_ticket, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTicketBinding bind(@NonNull View view) {
        int id;
        // Lookup order matches the constructor's argument order: ticketMeta, ticketRef,
        // ticketStatus, ticketSubject, ticketUnread. If ticketStatus is missing, id stays at
        // R.id.ticketStatus and the later two are not searched.
        missingId: {
            id = R.id.ticketMeta;
            TextView ticketMeta = ViewBindings.findChildViewById(view, id);
            if (ticketMeta == null) {
                break missingId;
            }
            id = R.id.ticketRef;
            TextView ticketRef = ViewBindings.findChildViewById(view, id);
            if (ticketRef == null) {
                break missingId;
            }
            id = R.id.ticketStatus;
            TextView ticketStatus = ViewBindings.findChildViewById(view, id);
            if (ticketStatus == null) {
                break missingId;
            }
            id = R.id.ticketSubject;
            TextView ticketSubject = ViewBindings.findChildViewById(view, id);
            if (ticketSubject == null) {
                break missingId;
            }
            id = R.id.ticketUnread;
            TextView ticketUnread = ViewBindings.findChildViewById(view, id);
            if (ticketUnread == null) {
                break missingId;
            }
            return new ItemTicketBinding((LinearLayout) view, ticketMeta, ticketRef, ticketStatus,
                    ticketSubject, ticketUnread);
        }
        // Only reachable by break; the exception type is NullPointerException even though the
        // cause is a missing view.
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(id)));
    }
}
