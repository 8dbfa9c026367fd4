/*
 * Binds a download row from item_download, exposing its title and meta text, a Material linear
 * progress indicator, and the cancel, delete, play and resume Material buttons. bind resolves all
 * seven by id and throws a NullPointerException naming the first missing one; otherwise it stores
 * them with the LinearLayout root. Both inflate overloads end in bind.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sollenex.streamplayer.R;

public final class ItemDownloadBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Each of the four action buttons is required, so the layout must hold all of them; a binding
     * cannot be created with one left out.
     */
    public final MaterialButton dlCancel;
    public final MaterialButton dlDelete;
    public final TextView dlMeta;
    public final MaterialButton dlPlay;
    public final LinearProgressIndicator dlProgress;
    public final MaterialButton dlResume;
    public final TextView dlTitle;

    private ItemDownloadBinding(
            LinearLayout rootView,
            MaterialButton dlCancel,
            MaterialButton dlDelete,
            TextView dlMeta,
            MaterialButton dlPlay,
            LinearProgressIndicator dlProgress,
            MaterialButton dlResume,
            TextView dlTitle
    ) {
        this.rootView = rootView;
        this.dlCancel = dlCancel;
        this.dlDelete = dlDelete;
        this.dlMeta = dlMeta;
        this.dlPlay = dlPlay;
        this.dlProgress = dlProgress;
        this.dlResume = dlResume;
        this.dlTitle = dlTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemDownloadBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the row itself for bind. The parent still provides
        // layout params, and a true attachToParent needs it non-null.
        View root = inflater.inflate(R.layout.item_download, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemDownloadBinding bind(View rootView) {
        // Each id goes through one variable into both the lookup and missing, so the error names
        // the view actually searched. Lookups run in field order, and the first absent id stops
        // the method.
        int id;

        id = R.id.dlCancel;
        MaterialButton dlCancel = ViewBindings.findChildViewById(rootView, id);
        if (dlCancel == null) throw missing(rootView, id);

        id = R.id.dlDelete;
        MaterialButton dlDelete = ViewBindings.findChildViewById(rootView, id);
        if (dlDelete == null) throw missing(rootView, id);

        id = R.id.dlMeta;
        TextView dlMeta = ViewBindings.findChildViewById(rootView, id);
        if (dlMeta == null) throw missing(rootView, id);

        id = R.id.dlPlay;
        MaterialButton dlPlay = ViewBindings.findChildViewById(rootView, id);
        if (dlPlay == null) throw missing(rootView, id);

        id = R.id.dlProgress;
        // The inferred cast needs the view under this id to be a LinearProgressIndicator or a
        // subclass, or the assignment throws ClassCastException.
        LinearProgressIndicator dlProgress = ViewBindings.findChildViewById(rootView, id);
        if (dlProgress == null) throw missing(rootView, id);

        id = R.id.dlResume;
        MaterialButton dlResume = ViewBindings.findChildViewById(rootView, id);
        if (dlResume == null) throw missing(rootView, id);

        id = R.id.dlTitle;
        TextView dlTitle = ViewBindings.findChildViewById(rootView, id);
        if (dlTitle == null) throw missing(rootView, id);

        return new ItemDownloadBinding(
                (LinearLayout) rootView,
                dlCancel,
                dlDelete,
                dlMeta,
                dlPlay,
                dlProgress,
                dlResume,
                dlTitle
        );
    }

    /**
     * Builds, rather than throws, the exception. getResourceName supplies a name like
     * package:id/dlResume and throws Resources.NotFoundException for an unknown id.
     */
    private static NullPointerException missing(View rootView, int id) {
        return new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id)
        );
    }
}
