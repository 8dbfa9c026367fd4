/*
 * Gives typed, non-null access to the views of activity_complete_profile, resolved once by bind.
 * The inflate overloads only produce the root view and then rely on bind. bind checks each id,
 * throws a NullPointerException naming the first one missing, and casts the root to ScrollView
 * last.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_complete_profile: a ScrollView root and 6 views, all required.
 */
public final class ActivityCompleteProfileBinding implements ViewBinding {
    /**
     * Exposed through getRoot as a ScrollView.
     */
    private final ScrollView rootView;

    public final EditText birthDate;
    public final TextView errorText;
    public final ProgressBar progressBar;
    public final MaterialButton saveButton;
    /**
     * Bound as a Spinner, so its adapter and selection are reachable without a cast.
     */
    public final Spinner sex;
    public final EditText username;

    /**
     * Private: bind, after its checks, is the only caller.
     */
    private ActivityCompleteProfileBinding(
            ScrollView rootView,
            EditText birthDate,
            TextView errorText,
            ProgressBar progressBar,
            MaterialButton saveButton,
            Spinner sex,
            EditText username
    ) {
        this.rootView = rootView;
        this.birthDate = birthDate;
        this.errorText = errorText;
        this.progressBar = progressBar;
        this.saveButton = saveButton;
        this.sex = sex;
        this.username = username;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityCompleteProfileBinding inflate(LayoutInflater inflater) {
        // Passes a null parent with attach false, the only combination for which a null parent is
        // allowed.
        return inflate(inflater, null, false);
    }

    public static ActivityCompleteProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, so it returns the layout root; addView then does
        // the attaching when requested.
        View root = inflater.inflate(R.layout.activity_complete_profile, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityCompleteProfileBinding bind(View rootView) {
        // Reassigned before each lookup so the exception names the id that failed.
        int id;

        // Checked in alphabetical order, birthDate first and username last.
        id = R.id.birthDate;
        EditText birthDate = ViewBindings.findChildViewById(rootView, id);
        if (birthDate == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.saveButton;
        MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
        if (saveButton == null) throw missing(rootView, id);

        id = R.id.sex;
        Spinner sex = ViewBindings.findChildViewById(rootView, id);
        if (sex == null) throw missing(rootView, id);

        id = R.id.username;
        EditText username = ViewBindings.findChildViewById(rootView, id);
        if (username == null) throw missing(rootView, id);

        // Every field is non-null at this point; a root of another type throws ClassCastException.
        return new ActivityCompleteProfileBinding((ScrollView) rootView, birthDate, errorText, progressBar, saveButton, sex, username);
    }

    /**
     * Returns rather than throws, so each check reads as throw missing(...).
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
