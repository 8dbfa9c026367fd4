/*
 * Finds the views of the activity_stream_detail layout by id and keeps each one in a typed public
 * field, with the layout's ScrollView root held privately and exposed through getRoot. Both
 * inflate overloads inflate the layout and hand its root to bind. Bind performs all thirty-one
 * child lookups before calling the private constructor, so an instance exists only when every one
 * of those views was found. A missing view stops bind with a NullPointerException naming the first
 * absent id, and no partial binding is returned.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sollenex.streamplayer.R;

public final class ActivityStreamDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree, reached through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below holds the descendant whose id has the same name as the field; bind
   * sets it once and it is never null.
   */
  @NonNull
  public final TextView badge;

  @NonNull
  public final MaterialButton chatButton;

  @NonNull
  public final EditText commentInput;

  @NonNull
  public final LinearLayout commentInputRow;

  @NonNull
  public final LinearLayout commentsContainer;

  @NonNull
  public final TextView commentsHeader;

  @NonNull
  public final TextView description;

  @NonNull
  public final MaterialButton downloadButton;

  @NonNull
  public final MaterialButton downloadDeleteButton;

  @NonNull
  public final MaterialButton downloadPlayButton;

  @NonNull
  public final LinearProgressIndicator downloadProgress;

  @NonNull
  public final LinearLayout downloadSection;

  @NonNull
  public final TextView downloadStatus;

  @NonNull
  public final TextView emptyComments;

  @NonNull
  public final ImageButton favoriteButton;

  @NonNull
  public final ImageButton likeButton;

  @NonNull
  public final TextView likeCount;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final LinearLayout loginPromptGroup;

  @NonNull
  public final TextView metaView;

  @NonNull
  public final LinearLayout photos;

  @NonNull
  public final HorizontalScrollView photosScroll;

  @NonNull
  public final MaterialButton playButton;

  @NonNull
  public final LinearLayout relatedContainer;

  @NonNull
  public final TextView relatedHeader;

  @NonNull
  public final LinearLayout relatedSection;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final LinearLayout socialSection;

  @NonNull
  public final TextView statusMsg;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView translateButton;

  /**
   * Called only from bind, after every lookup has succeeded. The arguments are positional and
   * eleven of them are TextViews, so swapping two of those in the call at the end of bind would
   * still compile but leave fields pointing at the wrong views.
   */
  private ActivityStreamDetailBinding(@NonNull ScrollView rootView, @NonNull TextView badge,
      @NonNull MaterialButton chatButton, @NonNull EditText commentInput,
      @NonNull LinearLayout commentInputRow, @NonNull LinearLayout commentsContainer,
      @NonNull TextView commentsHeader, @NonNull TextView description,
      @NonNull MaterialButton downloadButton, @NonNull MaterialButton downloadDeleteButton,
      @NonNull MaterialButton downloadPlayButton, @NonNull LinearProgressIndicator downloadProgress,
      @NonNull LinearLayout downloadSection, @NonNull TextView downloadStatus,
      @NonNull TextView emptyComments, @NonNull ImageButton favoriteButton,
      @NonNull ImageButton likeButton, @NonNull TextView likeCount,
      @NonNull MaterialButton loginButton, @NonNull LinearLayout loginPromptGroup,
      @NonNull TextView metaView, @NonNull LinearLayout photos,
      @NonNull HorizontalScrollView photosScroll, @NonNull MaterialButton playButton,
      @NonNull LinearLayout relatedContainer, @NonNull TextView relatedHeader,
      @NonNull LinearLayout relatedSection, @NonNull ImageButton sendButton,
      @NonNull LinearLayout socialSection, @NonNull TextView statusMsg, @NonNull TextView title,
      @NonNull TextView translateButton) {
    this.rootView = rootView;
    this.badge = badge;
    this.chatButton = chatButton;
    this.commentInput = commentInput;
    this.commentInputRow = commentInputRow;
    this.commentsContainer = commentsContainer;
    this.commentsHeader = commentsHeader;
    this.description = description;
    this.downloadButton = downloadButton;
    this.downloadDeleteButton = downloadDeleteButton;
    this.downloadPlayButton = downloadPlayButton;
    this.downloadProgress = downloadProgress;
    this.downloadSection = downloadSection;
    this.downloadStatus = downloadStatus;
    this.emptyComments = emptyComments;
    this.favoriteButton = favoriteButton;
    this.likeButton = likeButton;
    this.likeCount = likeCount;
    this.loginButton = loginButton;
    this.loginPromptGroup = loginPromptGroup;
    this.metaView = metaView;
    this.photos = photos;
    this.photosScroll = photosScroll;
    this.playButton = playButton;
    this.relatedContainer = relatedContainer;
    this.relatedHeader = relatedHeader;
    this.relatedSection = relatedSection;
    this.sendButton = sendButton;
    this.socialSection = socialSection;
    this.statusMsg = statusMsg;
    this.title = title;
    this.translateButton = translateButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView object that bind received, so showing it shows exactly the views
    // these fields refer to.
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes get no container to build layout
   * params from, and the view is left detached for the caller to attach.
   */
  @NonNull
  public static ActivityStreamDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because it is dereferenced
   * for addView. With attachToParent false, parent may be null.
   */
  @NonNull
  public static ActivityStreamDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params of the parent's
    // type from the root's attributes while keeping the view detached. Attaching by hand below
    // means bind always receives the layout root; attaching through the inflater would return
    // parent instead.
    View root = inflater.inflate(R.layout.activity_stream_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view from any source, such as one inflated elsewhere. rootView must be a ScrollView
   * whose descendants carry all thirty-one ids, or the method throws.
   */
  @NonNull
  public static ActivityStreamDetailBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The block is left either by the return with a finished binding or by a break. The code after
    // the block runs only on the break path, where id still holds the value set just before the
    // failed lookup.
    missingId: {
      // Lookups run in field order, so when several views are absent the earliest is reported. For
      // example, with both badge and title missing, bind stops at badge and the message names
      // badge.
      id = R.id.badge;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches. Its result is cast to the declared type, so a view of the wrong
      // class under this id throws ClassCastException here instead of the missing-view error.
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.chatButton;
      MaterialButton chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.commentInput;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.commentInputRow;
      LinearLayout commentInputRow = ViewBindings.findChildViewById(rootView, id);
      if (commentInputRow == null) {
        break missingId;
      }

      id = R.id.commentsContainer;
      LinearLayout commentsContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentsContainer == null) {
        break missingId;
      }

      id = R.id.commentsHeader;
      TextView commentsHeader = ViewBindings.findChildViewById(rootView, id);
      if (commentsHeader == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      MaterialButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.downloadDeleteButton;
      MaterialButton downloadDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadDeleteButton == null) {
        break missingId;
      }

      id = R.id.downloadPlayButton;
      MaterialButton downloadPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadPlayButton == null) {
        break missingId;
      }

      // LinearProgressIndicator is the Material class, so the layout must declare that class or a
      // subclass under this id; a plain ProgressBar there would fail the cast.
      id = R.id.downloadProgress;
      LinearProgressIndicator downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.downloadSection;
      LinearLayout downloadSection = ViewBindings.findChildViewById(rootView, id);
      if (downloadSection == null) {
        break missingId;
      }

      id = R.id.downloadStatus;
      TextView downloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatus == null) {
        break missingId;
      }

      id = R.id.emptyComments;
      TextView emptyComments = ViewBindings.findChildViewById(rootView, id);
      if (emptyComments == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.likeButton;
      ImageButton likeButton = ViewBindings.findChildViewById(rootView, id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.likeCount;
      TextView likeCount = ViewBindings.findChildViewById(rootView, id);
      if (likeCount == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginPromptGroup;
      LinearLayout loginPromptGroup = ViewBindings.findChildViewById(rootView, id);
      if (loginPromptGroup == null) {
        break missingId;
      }

      id = R.id.metaView;
      TextView metaView = ViewBindings.findChildViewById(rootView, id);
      if (metaView == null) {
        break missingId;
      }

      id = R.id.photos;
      LinearLayout photos = ViewBindings.findChildViewById(rootView, id);
      if (photos == null) {
        break missingId;
      }

      id = R.id.photosScroll;
      HorizontalScrollView photosScroll = ViewBindings.findChildViewById(rootView, id);
      if (photosScroll == null) {
        break missingId;
      }

      id = R.id.playButton;
      MaterialButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.relatedContainer;
      LinearLayout relatedContainer = ViewBindings.findChildViewById(rootView, id);
      if (relatedContainer == null) {
        break missingId;
      }

      id = R.id.relatedHeader;
      TextView relatedHeader = ViewBindings.findChildViewById(rootView, id);
      if (relatedHeader == null) {
        break missingId;
      }

      id = R.id.relatedSection;
      LinearLayout relatedSection = ViewBindings.findChildViewById(rootView, id);
      if (relatedSection == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.socialSection;
      LinearLayout socialSection = ViewBindings.findChildViewById(rootView, id);
      if (socialSection == null) {
        break missingId;
      }

      id = R.id.statusMsg;
      TextView statusMsg = ViewBindings.findChildViewById(rootView, id);
      if (statusMsg == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.translateButton;
      // Declared as TextView, so any TextView subclass under this id, a button included, satisfies
      // the cast.
      TextView translateButton = ViewBindings.findChildViewById(rootView, id);
      if (translateButton == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all lookups pass. A root of another type throws
      // ClassCastException here even though every child was found.
      return new ActivityStreamDetailBinding((ScrollView) rootView, badge, chatButton, commentInput,
          commentInputRow, commentsContainer, commentsHeader, description, downloadButton,
          downloadDeleteButton, downloadPlayButton, downloadProgress, downloadSection,
          downloadStatus, emptyComments, favoriteButton, likeButton, likeCount, loginButton,
          loginPromptGroup, metaView, photos, photosScroll, playButton, relatedContainer,
          relatedHeader, relatedSection, sendButton, socialSection, statusMsg, title,
          translateButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so a missing
    // title view is reported with a name ending in :id/title.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches this exception, so it propagates out of bind and out of both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
