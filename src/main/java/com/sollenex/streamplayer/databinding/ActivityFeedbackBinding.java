/*
 * Holds typed, non-null references to the views of activity_feedback, including a RadioGroup and
 * three RadioButtons bound as separate fields. inflate only creates the root and hands it to bind.
 * bind checks every id, throws a NullPointerException naming the first missing one, and casts the
 * root to ScrollView last.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_feedback: a ScrollView root and 9 views, all required.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
    /**
     * Handed out by getRoot as a ScrollView.
     */
    private final ScrollView rootView;

    public final EditText contact;
    public final TextView errorText;
    public final EditText message;
    public final ProgressBar progressBar;
    public final MaterialButton sendButton;
    /**
     * Each RadioButton is its own field, so one can be checked or read without searching
     * typeGroup.
     */
    public final RadioButton typeAvis;
    /**
     * typeGroup is typed RadioGroup, so its checked id can be compared with the ids of the buttons
     * bound here.
     */
    public final RadioGroup typeGroup;
    public final RadioButton typeSuggestion;
    public final RadioButton typeSupport;

    /**
     * Private: instances come only from bind, once every lookup has passed.
     */
    private ActivityFeedbackBinding(
            ScrollView rootView,
            EditText contact,
            TextView errorText,
            EditText message,
            ProgressBar progressBar,
            MaterialButton sendButton,
            RadioButton typeAvis,
            RadioGroup typeGroup,
            RadioButton typeSuggestion,
            RadioButton typeSupport
    ) {
        this.rootView = rootView;
        this.contact = contact;
        this.errorText = errorText;
        this.message = message;
        this.progressBar = progressBar;
        this.sendButton = sendButton;
        this.typeAvis = typeAvis;
        this.typeGroup = typeGroup;
        this.typeSuggestion = typeSuggestion;
        this.typeSupport = typeSupport;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityFeedbackBinding inflate(LayoutInflater inflater) {
        // Null parent and no attach: layout_ attributes on the root are not applied as layout
        // params.
        return inflate(inflater, null, false);
    }

    public static ActivityFeedbackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Not attached by the inflater, so bind receives the layout root; attachToParent true
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_feedback, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityFeedbackBinding bind(View rootView) {
        // Reused for each lookup so missing() receives the id that failed.
        int id;

        // Lookups are alphabetical; with typeAvis and typeSupport both absent, the message names
        // typeAvis.
        id = R.id.contact;
        EditText contact = ViewBindings.findChildViewById(rootView, id);
        if (contact == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.message;
        EditText message = ViewBindings.findChildViewById(rootView, id);
        if (message == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.sendButton;
        MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
        if (sendButton == null) throw missing(rootView, id);

        id = R.id.typeAvis;
        RadioButton typeAvis = ViewBindings.findChildViewById(rootView, id);
        if (typeAvis == null) throw missing(rootView, id);

        id = R.id.typeGroup;
        RadioGroup typeGroup = ViewBindings.findChildViewById(rootView, id);
        if (typeGroup == null) throw missing(rootView, id);

        id = R.id.typeSuggestion;
        RadioButton typeSuggestion = ViewBindings.findChildViewById(rootView, id);
        if (typeSuggestion == null) throw missing(rootView, id);

        id = R.id.typeSupport;
        RadioButton typeSupport = ViewBindings.findChildViewById(rootView, id);
        if (typeSupport == null) throw missing(rootView, id);

        // The ScrollView cast runs only after all nine lookups, so a wrong root type shows as
        // ClassCastException.
        return new ActivityFeedbackBinding((ScrollView) rootView, contact, errorText, message, progressBar, sendButton, typeAvis, typeGroup, typeSuggestion, typeSupport);
    }

    /**
     * Returned, not thrown, so callers end each branch with throw; the message uses
     * getResourceName rather than the numeric id.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
