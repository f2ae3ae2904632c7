/*
 * Binds the settings layout's views to typed fields in one pass, so callers reach them without
 * repeated id lookups. inflate builds the view tree from the layout resource and hands its root to
 * bind, which looks up eleven required children by id in a fixed order. bind either returns a
 * binding holding every one of them or throws, naming the first id it could not find. The layout
 * root must be a ScrollView, and an instance never changes once built.
 */
package com.ixtevo.kyklops.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtevo.kyklops.R;

/**
 * Implementing ViewBinding lets generic code reach the inflated root through getRoot without
 * knowing this type.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private; getRoot hands it out already typed as ScrollView, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is final and set once by the constructor, which only bind calls after a
   * null check, so no field is ever null.
   */
  @NonNull
  public final Button btnLicenses;

  @NonNull
  public final Button btnOpenPhotos;

  @NonNull
  public final Button btnOpenVideos;

  @NonNull
  public final Button btnReport;

  @NonNull
  public final Spinner spLanguage;

  @NonNull
  public final TextView tvChangelog;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvReleaseNotes;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvWebsite;

  /**
   * Private so every instance passes through bind, where each view was found first.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnLicenses,
      @NonNull Button btnOpenPhotos, @NonNull Button btnOpenVideos, @NonNull Button btnReport,
      @NonNull Spinner spLanguage, @NonNull TextView tvChangelog, @NonNull TextView tvCredits,
      @NonNull TextView tvEmail, @NonNull TextView tvReleaseNotes, @NonNull TextView tvVersion,
      @NonNull TextView tvWebsite) {
    this.rootView = rootView;
    this.btnLicenses = btnLicenses;
    this.btnOpenPhotos = btnOpenPhotos;
    this.btnOpenVideos = btnOpenVideos;
    this.btnReport = btnReport;
    this.spLanguage = spLanguage;
    this.tvChangelog = tvChangelog;
    this.tvCredits = tvCredits;
    this.tvEmail = tvEmail;
    this.tvReleaseNotes = tvReleaseNotes;
    this.tvVersion = tvVersion;
    this.tvWebsite = tvWebsite;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachToRoot is false so the inflater can give the root
    // layout params suited to that parent; attaching, if asked, is done on its own just below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with id holding that view's id.
    int id;
    missingId: {
      // The ids are checked in this order, so when several views are absent the message names the
      // earliest one in this sequence.
      id = R.id.btnLicenses;
      Button btnLicenses = ViewBindings.findChildViewById(rootView, id);
      if (btnLicenses == null) {
        break missingId;
      }

      id = R.id.btnOpenPhotos;
      Button btnOpenPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPhotos == null) {
        break missingId;
      }

      id = R.id.btnOpenVideos;
      Button btnOpenVideos = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenVideos == null) {
        break missingId;
      }

      id = R.id.btnReport;
      Button btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.spLanguage;
      Spinner spLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spLanguage == null) {
        break missingId;
      }

      id = R.id.tvChangelog;
      TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
      if (tvChangelog == null) {
        break missingId;
      }

      id = R.id.tvCredits;
      TextView tvCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCredits == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvReleaseNotes;
      TextView tvReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (tvReleaseNotes == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvWebsite;
      TextView tvWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsite == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ScrollView; any other root type throws
      // ClassCastException here, even though every lookup succeeded.
      return new ActivitySettingsBinding((ScrollView) rootView, btnLicenses, btnOpenPhotos,
          btnOpenVideos, btnReport, spLanguage, tvChangelog, tvCredits, tvEmail, tvReleaseNotes,
          tvVersion, tvWebsite);
    }
    // Reached only by a break; getResourceName turns the numeric id into its package:type/entry
    // name for the message, such as one ending in id/tvEmail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
