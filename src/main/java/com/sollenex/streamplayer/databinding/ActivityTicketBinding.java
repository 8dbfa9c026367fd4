/*
 * Binds the activity_ticket layout, whose root is a LinearLayout, by finding each of its thirteen
 * named descendants and keeping them in typed public fields. The inflate overloads inflate the
 * layout and pass the root to bind. Bind constructs the binding only when every lookup succeeds;
 * otherwise it throws a NullPointerException naming the first id it could not find.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenex.streamplayer.R;

public final class ActivityTicketBinding implements ViewBinding {
  /**
   * Layout root; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton attachButton;

  @NonNull
  public final TextView attachInfo;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final EditText input;

  @NonNull
  public final LinearLayout inputRow;

  @NonNull
  public final TextView notice;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final Button resolveButton;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final TextView ticketRef;

  @NonNull
  public final TextView ticketStatus;

  @NonNull
  public final TextView ticketSubject;

  /**
   * Private and called from bind alone. The five TextView parameters are positional, so their
   * order here must match the argument order at the end of bind.
   */
  private ActivityTicketBinding(@NonNull LinearLayout rootView, @NonNull ImageButton attachButton,
      @NonNull TextView attachInfo, @NonNull ImageButton backButton, @NonNull EditText input,
      @NonNull LinearLayout inputRow, @NonNull TextView notice, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recycler, @NonNull Button resolveButton,
      @NonNull ImageButton sendButton, @NonNull TextView ticketRef,
      @NonNull TextView ticketStatus, @NonNull TextView ticketSubject) {
    this.rootView = rootView;
    this.attachButton = attachButton;
    this.attachInfo = attachInfo;
    this.backButton = backButton;
    this.input = input;
    this.inputRow = inputRow;
    this.notice = notice;
    this.progressBar = progressBar;
    this.recycler = recycler;
    this.resolveButton = resolveButton;
    this.sendButton = sendButton;
    this.ticketRef = ticketRef;
    this.ticketStatus = ticketStatus;
    this.ticketSubject = ticketSubject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Leaves the root detached and without parent layout params; the caller must attach it.
   */
  @NonNull
  public static ActivityTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, which is dereferenced for addView.
   */
  @NonNull
  public static ActivityTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using parent for layout params but attaching separately keeps the returned view the layout
    // root, so bind receives the LinearLayout rather than parent.
    View root = inflater.inflate(R.layout.activity_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A rootView that is not a LinearLayout still passes every lookup and then fails with
   * ClassCastException at the final cast.
   */
  @NonNull
  public static ActivityTicketBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.attachButton;
      ImageButton attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.attachInfo;
      TextView attachInfo = ViewBindings.findChildViewById(rootView, id);
      if (attachInfo == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.inputRow;
      LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
      if (inputRow == null) {
        break missingId;
      }

      id = R.id.notice;
      TextView notice = ViewBindings.findChildViewById(rootView, id);
      if (notice == null) {
        break missingId;
      }

      // Lookup order follows field order; it only decides which id is reported when several views
      // are absent.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.resolveButton;
      // Declared as android.widget.Button, so the view under resolveButton may be any Button
      // subclass, Material buttons included.
      Button resolveButton = ViewBindings.findChildViewById(rootView, id);
      if (resolveButton == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.ticketRef;
      TextView ticketRef = ViewBindings.findChildViewById(rootView, id);
      if (ticketRef == null) {
        break missingId;
      }

      id = R.id.ticketStatus;
      TextView ticketStatus = ViewBindings.findChildViewById(rootView, id);
      if (ticketStatus == null) {
        break missingId;
      }

      id = R.id.ticketSubject;
      TextView ticketSubject = ViewBindings.findChildViewById(rootView, id);
      if (ticketSubject == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null views of the declared types.
      return new ActivityTicketBinding((LinearLayout) rootView, attachButton, attachInfo,
          backButton, input, inputRow, notice, progressBar, recycler, resolveButton, sendButton,
          ticketRef, ticketStatus, ticketSubject);
    }
    // With both ticketStatus and ticketSubject missing, bind stops at ticketStatus because it is
    // checked first, so the message names ticketStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
