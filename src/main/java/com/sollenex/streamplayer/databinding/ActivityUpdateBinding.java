/*
 * Binds the activity_update layout. The inflate overloads build the view tree and hand it to bind,
 * which resolves five required children by id, fails on the first one absent, and keeps them with
 * the LinearLayout root. The result is a fixed set of references to the action button, the notes,
 * status and title texts, and the progress bar.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

public final class ActivityUpdateBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final Button actionButton;
    public final TextView notes;
    public final ProgressBar progress;
    public final TextView status;
    public final TextView title;

    private ActivityUpdateBinding(
            LinearLayout rootView,
            Button actionButton,
            TextView notes,
            ProgressBar progress,
            TextView status,
            TextView title
    ) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.notes = notes;
        this.progress = progress;
        this.status = status;
        this.title = title;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUpdateBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Attach is left false so the inflated root, not the parent, comes back for bind. When
        // attachToParent is true, the parent must be non-null for addView.
        View root = inflater.inflate(R.layout.activity_update, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUpdateBinding bind(@NonNull View view) {
        // findChildViewById is generic, so the target type is inferred. A view of another type
        // under this id throws ClassCastException at this assignment.
        Button actionButton = ViewBindings.findChildViewById(view, R.id.actionButton);
        if (actionButton == null) {
            throw missingId(view, R.id.actionButton);
        }

        TextView notes = ViewBindings.findChildViewById(view, R.id.notes);
        if (notes == null) {
            throw missingId(view, R.id.notes);
        }

        ProgressBar progress = ViewBindings.findChildViewById(view, R.id.progress);
        if (progress == null) {
            throw missingId(view, R.id.progress);
        }

        TextView status = ViewBindings.findChildViewById(view, R.id.status);
        if (status == null) {
            throw missingId(view, R.id.status);
        }

        TextView title = ViewBindings.findChildViewById(view, R.id.title);
        if (title == null) {
            throw missingId(view, R.id.title);
        }

        // Reached only when all five lookups succeed. The root cast throws ClassCastException if
        // the layout root is not a LinearLayout.
        return new ActivityUpdateBinding(
                (LinearLayout) view,
                actionButton,
                notes,
                progress,
                status,
                title
        );
    }

    /**
     * Builds the exception for the caller to throw. getResourceName turns the id into a name such
     * as package:id/title, and throws Resources.NotFoundException if the id is unknown to these
     * resources.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View view, int idRes) {
        String name = view.getResources().getResourceName(idRes);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
