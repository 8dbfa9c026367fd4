/*
 * Binds the phone-verification screen: a code field, a pair of new-password fields, a title, a
 * hint, error text, a resend link, a progress bar and a verify button, all under a scroll root.
 * The activity obtains it through inflate, which runs bind on the new tree. bind checks the nine
 * views one by one in field order and throws on the first that is absent. The layout must
 * therefore contain all nine views for bind to succeed.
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
 * Binding for activity_phone_verify: a ScrollView root and 9 views, all required.
 */
public final class ActivityPhoneVerifyBinding implements ViewBinding {
    /**
     * Private field, returned by getRoot already typed as ScrollView, so callers need no cast.
     */
    private final ScrollView rootView;

    public final EditText code;
    public final EditText confirmNewPassword;
    public final TextView errorText;
    public final TextView hint;
    public final EditText newPassword;
    public final ProgressBar progressBar;
    public final TextView resendLink;
    public final TextView title;
    public final MaterialButton verifyButton;

    private ActivityPhoneVerifyBinding(
            ScrollView rootView,
            EditText code,
            EditText confirmNewPassword,
            TextView errorText,
            TextView hint,
            EditText newPassword,
            ProgressBar progressBar,
            TextView resendLink,
            TextView title,
            MaterialButton verifyButton
    ) {
        this.rootView = rootView;
        this.code = code;
        this.confirmNewPassword = confirmNewPassword;
        this.errorText = errorText;
        this.hint = hint;
        this.newPassword = newPassword;
        this.progressBar = progressBar;
        this.resendLink = resendLink;
        this.title = title;
        this.verifyButton = verifyButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityPhoneVerifyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The tree is inflated detached and added to parent only when attachToParent is true. parent's
     * layout params apply either way, and parent must not be null when attaching.
     */
    public static ActivityPhoneVerifyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_phone_verify, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityPhoneVerifyBinding bind(View rootView) {
        // One id variable serves every lookup, so at each throw it still holds the id that was not
        // found.
        int id;

        // Each lookup searches the views under rootView. A match of the wrong class throws
        // ClassCastException on assignment.
        id = R.id.code;
        EditText code = ViewBindings.findChildViewById(rootView, id);
        if (code == null) throw missing(rootView, id);

        id = R.id.confirmNewPassword;
        EditText confirmNewPassword = ViewBindings.findChildViewById(rootView, id);
        if (confirmNewPassword == null) throw missing(rootView, id);

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) throw missing(rootView, id);

        id = R.id.hint;
        TextView hint = ViewBindings.findChildViewById(rootView, id);
        if (hint == null) throw missing(rootView, id);

        id = R.id.newPassword;
        EditText newPassword = ViewBindings.findChildViewById(rootView, id);
        if (newPassword == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.resendLink;
        TextView resendLink = ViewBindings.findChildViewById(rootView, id);
        if (resendLink == null) throw missing(rootView, id);

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) throw missing(rootView, id);

        id = R.id.verifyButton;
        MaterialButton verifyButton = ViewBindings.findChildViewById(rootView, id);
        if (verifyButton == null) throw missing(rootView, id);

        // Arguments follow field order. Swapping two arguments of the same type, such as code and
        // newPassword, would still compile but bind the wrong views.
        return new ActivityPhoneVerifyBinding((ScrollView) rootView, code, confirmNewPassword, errorText, hint, newPassword, progressBar, resendLink, title, verifyButton);
    }

    private static NullPointerException missing(View rootView, int id) {
        // The exception is built and returned, not thrown, so call sites read throw missing(...)
        // and the compiler treats them as ending the method.
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
