/*
 * Gives callers typed, non-null references to the views of activity_auth, found once instead of by
 * repeated findViewById. Both inflate overloads inflate the layout unattached, optionally add it
 * to parent, and pass the root to bind. bind looks up every id under that root and throws a
 * NullPointerException naming the first missing one. Only then does it cast the root and build the
 * instance.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_auth: a ScrollView root and 9 views, all required.
 */
public final class ActivityAuthBinding implements ViewBinding {
    /**
     * Returned by getRoot typed as ScrollView, so callers need no cast.
     */
    private final ScrollView rootView;

    /**
     * Filled once by bind; since bind rejects nulls, no field is ever null.
     */
    public final TextView authTitle;
    public final EditText confirmPassword;
    public final TextView errorText;
    public final TextView forgotLink;
    public final EditText identifier;
    public final EditText password;
    public final MaterialButton primaryButton;
    public final ProgressBar progressBar;
    public final TextView toggleLink;

    /**
     * Private, so every instance comes from bind and has passed its checks.
     */
    private ActivityAuthBinding(
            ScrollView rootView,
            TextView authTitle,
            EditText confirmPassword,
            TextView errorText,
            TextView forgotLink,
            EditText identifier,
            EditText password,
            MaterialButton primaryButton,
            ProgressBar progressBar,
            TextView toggleLink
    ) {
        this.rootView = rootView;
        this.authTitle = authTitle;
        this.confirmPassword = confirmPassword;
        this.errorText = errorText;
        this.forgotLink = forgotLink;
        this.identifier = identifier;
        this.password = password;
        this.primaryButton = primaryButton;
        this.progressBar = progressBar;
        this.toggleLink = toggleLink;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityAuthBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not turned into layout params.
        return inflate(inflater, null, false);
    }

    public static ActivityAuthBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is not passed to the inflater, so it returns the layout root rather than
        // parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_auth, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityAuthBinding bind(View rootView) {
        // Reused for each lookup so the throw reports the id that failed.
        int id;

        // Lookups follow alphabetical id order: with identifier and password both missing, the
        // message names identifier.
        id = R.id.authTitle;
        TextView authTitle = ViewBindings.findChildViewById(rootView, id);
        if (authTitle == null) throw missing(rootView, id);

        id = R.id.confirmPassword;
        EditText confirmPassword = ViewBindings.findChildViewById(rootView, id);
        if (confirmPassword == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.forgotLink;
        TextView forgotLink = ViewBindings.findChildViewById(rootView, id);
        if (forgotLink == null) throw missing(rootView, id);

        id = R.id.identifier;
        EditText identifier = ViewBindings.findChildViewById(rootView, id);
        if (identifier == null) throw missing(rootView, id);

        id = R.id.password;
        EditText password = ViewBindings.findChildViewById(rootView, id);
        if (password == null) throw missing(rootView, id);

        id = R.id.primaryButton;
        MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
        if (primaryButton == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.toggleLink;
        TextView toggleLink = ViewBindings.findChildViewById(rootView, id);
        if (toggleLink == null) throw missing(rootView, id);

        // The cast comes after the lookups, so a non-ScrollView root with every id present fails
        // with ClassCastException.
        return new ActivityAuthBinding((ScrollView) rootView, authTitle, confirmPassword, errorText, forgotLink, identifier, password, primaryButton, progressBar, toggleLink);
    }

    /**
     * Returns the exception so call sites write throw missing(...), which ends the branch for the
     * compiler; the message uses the resource name, not the number.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
