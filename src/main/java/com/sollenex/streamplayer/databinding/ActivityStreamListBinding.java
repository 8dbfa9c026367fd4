/*
 * Binds the activity_stream_list layout, whose root is a DrawerLayout, by finding each named
 * descendant once and storing it in a typed public field. Both inflate overloads inflate the
 * layout and pass its root to bind. Bind checks the views one at a time and calls the private
 * constructor only when all of them were found; otherwise it throws a NullPointerException naming
 * the first missing id. The drawerLayout field is not looked up but taken from the root itself, so
 * it and getRoot return the same object.
 */
package com.sollenex.streamplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.sollenex.streamplayer.R;

public final class ActivityStreamListBinding implements ViewBinding {
  /**
   * Layout root, returned by getRoot and also stored as drawerLayout.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ImageButton accountButton;

  @NonNull
  public final TextView brandTitle;

  @NonNull
  public final LinearLayout categorySearchBar;

  @NonNull
  public final TextView categorySearchLabel;

  /**
   * Typed only as View, so any view class under the chatBadge id binds, and callers get just the
   * View API.
   */
  @NonNull
  public final View chatBadge;

  @NonNull
  public final ImageButton chatButton;

  @NonNull
  public final LinearLayout connectionBanner;

  @NonNull
  public final TextView connectionBannerAction;

  @NonNull
  public final TextView connectionBannerText;

  @NonNull
  public final LinearLayout drawer;

  /**
   * Same instance as rootView; bind fills it with the cast root rather than with a lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ExpandableListView drawerList;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ImageButton favoritesButton;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ImageButton viewModeButton;

  @NonNull
  public final TextView viewerCount;

  /**
   * Private and reached only through bind after every check passes. drawerLayout is passed
   * separately from rootView even though both arguments hold the same object.
   */
  private ActivityStreamListBinding(@NonNull DrawerLayout rootView,
      @NonNull ImageButton accountButton, @NonNull TextView brandTitle,
      @NonNull LinearLayout categorySearchBar, @NonNull TextView categorySearchLabel,
      @NonNull View chatBadge, @NonNull ImageButton chatButton,
      @NonNull LinearLayout connectionBanner, @NonNull TextView connectionBannerAction,
      @NonNull TextView connectionBannerText, @NonNull LinearLayout drawer,
      @NonNull DrawerLayout drawerLayout, @NonNull ExpandableListView drawerList,
      @NonNull TextView emptyText, @NonNull ImageButton favoritesButton,
      @NonNull ImageButton menuButton, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recycler, @NonNull TabLayout tabs,
      @NonNull ImageButton viewModeButton, @NonNull TextView viewerCount) {
    this.rootView = rootView;
    this.accountButton = accountButton;
    this.brandTitle = brandTitle;
    this.categorySearchBar = categorySearchBar;
    this.categorySearchLabel = categorySearchLabel;
    this.chatBadge = chatBadge;
    this.chatButton = chatButton;
    this.connectionBanner = connectionBanner;
    this.connectionBannerAction = connectionBannerAction;
    this.connectionBannerText = connectionBannerText;
    this.drawer = drawer;
    this.drawerLayout = drawerLayout;
    this.drawerList = drawerList;
    this.emptyText = emptyText;
    this.favoritesButton = favoritesButton;
    this.menuButton = menuButton;
    this.progressBar = progressBar;
    this.recycler = recycler;
    this.tabs = tabs;
    this.viewModeButton = viewModeButton;
    this.viewerCount = viewerCount;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStreamListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only while attachToParent is false; when it is true, parent is dereferenced
   * for addView.
   */
  @NonNull
  public static ActivityStreamListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params of the parent's type
    // and still returns the layout root, which bind needs. Attaching through the inflater would
    // return parent instead.
    View root = inflater.inflate(R.layout.activity_stream_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException when any of the nineteen looked-up views is absent. It throws
   * ClassCastException when the root is not a DrawerLayout or when a found view has the wrong
   * class.
   */
  @NonNull
  public static ActivityStreamListBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.accountButton;
      // findChildViewById only searches below rootView, so an id carried by the root itself would
      // never be found this way.
      ImageButton accountButton = ViewBindings.findChildViewById(rootView, id);
      if (accountButton == null) {
        break missingId;
      }

      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.categorySearchBar;
      LinearLayout categorySearchBar = ViewBindings.findChildViewById(rootView, id);
      if (categorySearchBar == null) {
        break missingId;
      }

      id = R.id.categorySearchLabel;
      TextView categorySearchLabel = ViewBindings.findChildViewById(rootView, id);
      if (categorySearchLabel == null) {
        break missingId;
      }

      id = R.id.chatBadge;
      View chatBadge = ViewBindings.findChildViewById(rootView, id);
      if (chatBadge == null) {
        break missingId;
      }

      id = R.id.chatButton;
      ImageButton chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.connectionBanner;
      LinearLayout connectionBanner = ViewBindings.findChildViewById(rootView, id);
      if (connectionBanner == null) {
        break missingId;
      }

      id = R.id.connectionBannerAction;
      TextView connectionBannerAction = ViewBindings.findChildViewById(rootView, id);
      if (connectionBannerAction == null) {
        break missingId;
      }

      id = R.id.connectionBannerText;
      TextView connectionBannerText = ViewBindings.findChildViewById(rootView, id);
      if (connectionBannerText == null) {
        break missingId;
      }

      id = R.id.drawer;
      LinearLayout drawer = ViewBindings.findChildViewById(rootView, id);
      if (drawer == null) {
        break missingId;
      }

      // The root cannot be reached by findChildViewById, so it is cast directly. Because this cast
      // runs before the remaining lookups, a root of another type throws ClassCastException here
      // even if drawerList or a later view is also missing.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerList;
      ExpandableListView drawerList = ViewBindings.findChildViewById(rootView, id);
      if (drawerList == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.favoritesButton;
      ImageButton favoritesButton = ViewBindings.findChildViewById(rootView, id);
      if (favoritesButton == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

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

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewModeButton;
      ImageButton viewModeButton = ViewBindings.findChildViewById(rootView, id);
      if (viewModeButton == null) {
        break missingId;
      }

      id = R.id.viewerCount;
      TextView viewerCount = ViewBindings.findChildViewById(rootView, id);
      if (viewerCount == null) {
        break missingId;
      }

      // rootView is cast again here, yielding the same object already held in drawerLayout.
      return new ActivityStreamListBinding((DrawerLayout) rootView, accountButton, brandTitle,
          categorySearchBar, categorySearchLabel, chatBadge, chatButton, connectionBanner,
          connectionBannerAction, connectionBannerText, drawer, drawerLayout, drawerList, emptyText,
          favoritesButton, menuButton, progressBar, recycler, tabs, viewModeButton, viewerCount);
    }
    // Reached only through a break, with id holding the failed lookup's id. For example, with
    // drawerList missing, the message ends in :id/drawerList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
