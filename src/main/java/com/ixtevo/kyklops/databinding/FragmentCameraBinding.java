/*
 * Binds the camera screen layout's views to typed fields, so the screen code can work with its
 * preview, control cells and recording indicators directly. inflate creates the view tree from the
 * layout resource and passes the root to bind. bind looks up fourteen required children by id, one
 * after another, and stops at the first one missing by throwing an exception that names it. Only
 * when all are found does it build the binding around a FrameLayout root. The fields are final, so
 * a binding stays tied to the one view tree it was built from.
 */
package com.ixtevo.kyklops.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixtevo.kyklops.R;
import com.serenegiant.widget.AspectRatioTextureView;

/**
 * Through ViewBinding, generic code can get the root view without knowing this binding's type.
 */
public final class FragmentCameraBinding implements ViewBinding {
  /**
   * Private; getRoot returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The constructor assigns these public fields once from views bind has already checked against
   * null, so code using them needs no null checks.
   */
  @NonNull
  public final LinearLayout cellPhoto;

  @NonNull
  public final LinearLayout cellResolution;

  @NonNull
  public final LinearLayout cellRotation;

  @NonNull
  public final LinearLayout cellSettings;

  @NonNull
  public final LinearLayout cellVideo;

  @NonNull
  public final LinearLayout controlBar;

  @NonNull
  public final TextView hintTv;

  @NonNull
  public final TextView labelVideo;

  /**
   * Typed as the serenegiant AspectRatioTextureView, so the view under this id in the layout must
   * be that class or a subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final AspectRatioTextureView previewView;

  @NonNull
  public final LinearLayout recBar;

  /**
   * Only typed as View, so callers get plain View methods on it, such as visibility or background,
   * with no cast.
   */
  @NonNull
  public final View recDot;

  @NonNull
  public final TextView recText;

  @NonNull
  public final TextView recTimer;

  @NonNull
  public final TextView resText;

  /**
   * Private, leaving bind as the only way to build one, so no instance can hold a view that was
   * not found.
   */
  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout cellPhoto,
      @NonNull LinearLayout cellResolution, @NonNull LinearLayout cellRotation,
      @NonNull LinearLayout cellSettings, @NonNull LinearLayout cellVideo,
      @NonNull LinearLayout controlBar, @NonNull TextView hintTv, @NonNull TextView labelVideo,
      @NonNull AspectRatioTextureView previewView, @NonNull LinearLayout recBar, @NonNull View recDot,
      @NonNull TextView recText, @NonNull TextView recTimer, @NonNull TextView resText) {
    this.rootView = rootView;
    this.cellPhoto = cellPhoto;
    this.cellResolution = cellResolution;
    this.cellRotation = cellRotation;
    this.cellSettings = cellSettings;
    this.cellVideo = cellVideo;
    this.controlBar = controlBar;
    this.hintTv = hintTv;
    this.labelVideo = labelVideo;
    this.previewView = previewView;
    this.recBar = recBar;
    this.recDot = recDot;
    this.recText = recText;
    this.recTimer = recTimer;
    this.resText = resText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root takes no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root is handed to addView below only on request, while the
    // parent still shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    // Needs a non-null parent when true, because addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with id holding that view's id.
    int id;
    missingId: {
      // The lookup order matters for errors: if cellPhoto and recBar were both absent, the message
      // would name cellPhoto, because it comes first in this order.
      id = R.id.cellPhoto;
      LinearLayout cellPhoto = ViewBindings.findChildViewById(rootView, id);
      if (cellPhoto == null) {
        break missingId;
      }

      id = R.id.cellResolution;
      LinearLayout cellResolution = ViewBindings.findChildViewById(rootView, id);
      if (cellResolution == null) {
        break missingId;
      }

      id = R.id.cellRotation;
      LinearLayout cellRotation = ViewBindings.findChildViewById(rootView, id);
      if (cellRotation == null) {
        break missingId;
      }

      id = R.id.cellSettings;
      LinearLayout cellSettings = ViewBindings.findChildViewById(rootView, id);
      if (cellSettings == null) {
        break missingId;
      }

      id = R.id.cellVideo;
      LinearLayout cellVideo = ViewBindings.findChildViewById(rootView, id);
      if (cellVideo == null) {
        break missingId;
      }

      id = R.id.controlBar;
      LinearLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.hintTv;
      TextView hintTv = ViewBindings.findChildViewById(rootView, id);
      if (hintTv == null) {
        break missingId;
      }

      id = R.id.labelVideo;
      TextView labelVideo = ViewBindings.findChildViewById(rootView, id);
      if (labelVideo == null) {
        break missingId;
      }

      id = R.id.previewView;
      AspectRatioTextureView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recBar;
      LinearLayout recBar = ViewBindings.findChildViewById(rootView, id);
      if (recBar == null) {
        break missingId;
      }

      id = R.id.recDot;
      View recDot = ViewBindings.findChildViewById(rootView, id);
      if (recDot == null) {
        break missingId;
      }

      id = R.id.recText;
      TextView recText = ViewBindings.findChildViewById(rootView, id);
      if (recText == null) {
        break missingId;
      }

      id = R.id.recTimer;
      TextView recTimer = ViewBindings.findChildViewById(rootView, id);
      if (recTimer == null) {
        break missingId;
      }

      id = R.id.resText;
      TextView resText = ViewBindings.findChildViewById(rootView, id);
      if (resText == null) {
        break missingId;
      }

      // The root must be a FrameLayout; with any other root type this cast throws
      // ClassCastException after the lookups have all passed.
      return new FragmentCameraBinding((FrameLayout) rootView, cellPhoto, cellResolution,
          cellRotation, cellSettings, cellVideo, controlBar, hintTv, labelVideo, previewView,
          recBar, recDot, recText, recTimer, resText);
    }
    // Reached only by a break, with id still set to the view that was not found; getResourceName
    // gives its full resource name, so the message reads like one ending in id/recTimer rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
