/*
 * Gives the profile screen typed handles on its ten views: four text fields, a sex spinner,
 * contact and error texts, save and logout buttons, and a progress bar. inflate creates the tree
 * and passes it to bind, and bind may also wrap a root inflated elsewhere. Each view is found by
 * id in field order, and the first absent one aborts with a NullPointerException naming it. A
 * returned binding never holds a null field.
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
 * Binding for activity_profile: a ScrollView root and 10 views, all required.
 */
public final class ActivityProfileBinding implements ViewBinding {
    /**
     * Reached through getRoot, which returns it already typed as ScrollView.
     */
    private final ScrollView rootView;

    public final EditText birthDate;
    public final TextView contactInfo;
    public final TextView errorText;
    public final EditText firstName;
    public final EditText lastName;
    public final MaterialButton logoutButton;
    public final ProgressBar progressBar;
    public final MaterialButton saveButton;
    public final Spinner sex;
    public final EditText username;

    private ActivityProfileBinding(
            ScrollView rootView,
            EditText birthDate,
            TextView contactInfo,
            TextView errorText,
            EditText firstName,
            EditText lastName,
            MaterialButton logoutButton,
            ProgressBar progressBar,
            MaterialButton saveButton,
            Spinner sex,
            EditText username
    ) {
        this.rootView = rootView;
        this.birthDate = birthDate;
        this.contactInfo = contactInfo;
        this.errorText = errorText;
        this.firstName = firstName;
        this.lastName = lastName;
        this.logoutButton = logoutButton;
        this.progressBar = progressBar;
        this.saveButton = saveButton;
        this.sex = sex;
        this.username = username;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent the root gets no layout params from a container, and the caller attaches it,
     * for example with setContentView.
     */
    public static ActivityProfileBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation is always detached, and attaching happens on the next line. With
        // attachToParent true, a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_profile, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityProfileBinding bind(View rootView) {
        // id is reassigned before every lookup so that a throw reports the absent view, for
        // example com.sollenex.streamplayer:id/sex when the spinner is missing.
        int id;

        id = R.id.birthDate;
        EditText birthDate = ViewBindings.findChildViewById(rootView, id);
        if (birthDate == null) throw missing(rootView, id);

        id = R.id.contactInfo;
        TextView contactInfo = ViewBindings.findChildViewById(rootView, id);
        if (contactInfo == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.firstName;
        EditText firstName = ViewBindings.findChildViewById(rootView, id);
        if (firstName == null) throw missing(rootView, id);

        id = R.id.lastName;
        EditText lastName = ViewBindings.findChildViewById(rootView, id);
        if (lastName == null) throw missing(rootView, id);

        id = R.id.logoutButton;
        MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
        if (logoutButton == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.saveButton;
        MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
        if (saveButton == null) throw missing(rootView, id);

        id = R.id.sex;
        // The spinner is looked up like the text views. If the view under this id is not a
        // Spinner, the assignment throws ClassCastException instead of reaching missing().
        Spinner sex = ViewBindings.findChildViewById(rootView, id);
        if (sex == null) throw missing(rootView, id);

        id = R.id.username;
        EditText username = ViewBindings.findChildViewById(rootView, id);
        if (username == null) throw missing(rootView, id);

        // Reached only once all ten views exist. The root cast then requires a ScrollView at the
        // top of the layout.
        return new ActivityProfileBinding((ScrollView) rootView, birthDate, contactInfo, errorText, firstName, lastName, logoutButton, progressBar, saveButton, sex, username);
    }

    private static NullPointerException missing(View rootView, int id) {
        // The exception is returned for the caller to throw, which lets each check end in a throw
        // statement the compiler can follow.
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
