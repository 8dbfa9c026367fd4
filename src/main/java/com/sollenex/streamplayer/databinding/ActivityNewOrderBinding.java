/*
 * Holds typed, non-null references to the views of activity_new_order, resolved once by bind. Both
 * inflate overloads inflate without attaching, add the root to parent on request, and pass it to
 * bind. bind checks each id, throws a NullPointerException naming the first missing one, and casts
 * the root to ScrollView last.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

/**
 * Binding for activity_new_order: a ScrollView root and 7 views, all required.
 */
public final class ActivityNewOrderBinding implements ViewBinding {
    private final ScrollView rootView;

    public final EditText descInput;
    /**
     * fieldsContainer is a LinearLayout, so rows can be added to it directly.
     */
    public final LinearLayout fieldsContainer;
    public final ProgressBar progressBar;
    public final MaterialButton submitButton;
    public final EditText titleInput;
    public final TextView typeDesc;
    /**
     * typeSpinner is a Spinner, so its adapter and selection are reachable without a cast.
     */
    public final Spinner typeSpinner;

    /**
     * Private: every instance comes from bind and has passed all seven checks.
     */
    private ActivityNewOrderBinding(
            ScrollView rootView,
            EditText descInput,
            LinearLayout fieldsContainer,
            ProgressBar progressBar,
            MaterialButton submitButton,
            EditText titleInput,
            TextView typeDesc,
            Spinner typeSpinner
    ) {
        this.rootView = rootView;
        this.descInput = descInput;
        this.fieldsContainer = fieldsContainer;
        this.progressBar = progressBar;
        this.submitButton = submitButton;
        this.titleInput = titleInput;
        this.typeDesc = typeDesc;
        this.typeSpinner = typeSpinner;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityNewOrderBinding inflate(LayoutInflater inflater) {
        // Null parent and no attach, so the root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    public static ActivityNewOrderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach, so bind always receives the layout root.
        View root = inflater.inflate(R.layout.activity_new_order, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityNewOrderBinding bind(View rootView) {
        // Updated before every lookup so the exception reports the failing id.
        int id;

        // Alphabetical order: descInput first, typeSpinner last.
        id = R.id.descInput;
        EditText descInput = ViewBindings.findChildViewById(rootView, id);
        if (descInput == null) throw missing(rootView, id);

        id = R.id.fieldsContainer;
        LinearLayout fieldsContainer = ViewBindings.findChildViewById(rootView, id);
        if (fieldsContainer == null) throw missing(rootView, id);

        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) throw missing(rootView, id);

        id = R.id.submitButton;
        MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
        if (submitButton == null) throw missing(rootView, id);

        id = R.id.titleInput;
        EditText titleInput = ViewBindings.findChildViewById(rootView, id);
        if (titleInput == null) throw missing(rootView, id);

        id = R.id.typeDesc;
        TextView typeDesc = ViewBindings.findChildViewById(rootView, id);
        if (typeDesc == null) throw missing(rootView, id);

        id = R.id.typeSpinner;
        Spinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
        if (typeSpinner == null) throw missing(rootView, id);

        // A root of another type throws ClassCastException, but only once every id was found.
        return new ActivityNewOrderBinding((ScrollView) rootView, descInput, fieldsContainer, progressBar, submitButton, titleInput, typeDesc, typeSpinner);
    }

    /**
     * Returned, not thrown, so the caller's throw ends the branch.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
