/*
 * Gives the password-change screen typed access to its three password fields, error text, progress
 * bar and save button. inflate builds the view tree and hands it to bind, and bind can also be
 * used on a root inflated elsewhere. Lookups run in field order, and the first absent view ends
 * the bind with a NullPointerException that names it. No field of a returned binding is null.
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
 * Binding for activity_password: a ScrollView root and 6 views, all required.
 */
public final class ActivityPasswordBinding implements ViewBinding {
    private final ScrollView rootView;

    public final EditText confirmNewPassword;
    public final EditText currentPassword;
    public final TextView errorText;
    public final EditText newPassword;
    public final ProgressBar progressBar;
    public final MaterialButton saveButton;

    private ActivityPasswordBinding(
            ScrollView rootView,
            EditText confirmNewPassword,
            EditText currentPassword,
            TextView errorText,
            EditText newPassword,
            ProgressBar progressBar,
            MaterialButton saveButton
    ) {
        this.rootView = rootView;
        this.confirmNewPassword = confirmNewPassword;
        this.currentPassword = currentPassword;
        this.errorText = errorText;
        this.newPassword = newPassword;
        this.progressBar = progressBar;
        this.saveButton = saveButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with no parent and no attachment, so the root carries no
     * layout params from a container.
     */
    public static ActivityPasswordBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPasswordBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand after inflation, so a true value with a null parent
        // fails at addView.
        View root = inflater.inflate(R.layout.activity_password, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityPasswordBinding bind(View rootView) {
        int id;

        id = R.id.confirmNewPassword;
        // findChildViewById returns whatever type the caller assigns it to. A view of another
        // class under this id therefore fails here with ClassCastException rather than reaching
        // missing().
        EditText confirmNewPassword = ViewBindings.findChildViewById(rootView, id);
        if (confirmNewPassword == null) throw missing(rootView, id);

        id = R.id.currentPassword;
        EditText currentPassword = ViewBindings.findChildViewById(rootView, id);
        if (currentPassword == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.newPassword;
        EditText newPassword = ViewBindings.findChildViewById(rootView, id);
        if (newPassword == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.saveButton;
        MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
        if (saveButton == null) throw missing(rootView, id);

        // Reaching this line means all six lookups found a view. The root cast assumes the
        // layout's top element is a ScrollView.
        return new ActivityPasswordBinding((ScrollView) rootView, confirmNewPassword, currentPassword, errorText, newPassword, progressBar, saveButton);
    }

    private static NullPointerException missing(View rootView, int id) {
        // getResourceName yields package:type/entry, such as
        // com.sollenex.streamplayer:id/saveButton, so the message names the layout id rather than
        // a raw number.
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
