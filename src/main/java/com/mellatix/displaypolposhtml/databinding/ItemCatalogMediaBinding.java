/*
 * Wraps one inflated item_catalog_media layout and keeps typed references to its four child views,
 * so an adapter can fill a cell without repeated lookups. Both inflate overloads build the view
 * tree and pass it to bind, which resolves every child by ID before constructing the binding. bind
 * expects a root that is a LinearLayout.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

/**
 * Binding for one item_catalog_media cell: the image thumbnail, the indicator shown in its place
 * for videos, and the name and info text views. All four are non-null once bind returns; the
 * root itself takes the cell's click.
 */
public final class ItemCatalogMediaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivMediaThumbnail;

  @NonNull
  public final LinearLayout llVideoIndicator;

  @NonNull
  public final TextView tvFileInfo;

  @NonNull
  public final TextView tvFileName;

  private ItemCatalogMediaBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivMediaThumbnail, @NonNull LinearLayout llVideoIndicator,
      @NonNull TextView tvFileInfo, @NonNull TextView tvFileName) {
    this.rootView = rootView;
    this.ivMediaThumbnail = ivMediaThumbnail;
    this.llVideoIndicator = llVideoIndicator;
    this.tvFileInfo = tvFileInfo;
    this.tvFileName = tvFileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the parent only supplies layout params; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.item_catalog_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogMediaBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // Each failed lookup breaks out of this block with id still holding that view's ID, so the
    // constructor below is skipped.
    missingId: {
      id = R.id.ivMediaThumbnail;
      ImageView ivMediaThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaThumbnail == null) {
        break missingId;
      }

      id = R.id.llVideoIndicator;
      LinearLayout llVideoIndicator = ViewBindings.findChildViewById(rootView, id);
      if (llVideoIndicator == null) {
        break missingId;
      }

      id = R.id.tvFileInfo;
      TextView tvFileInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFileInfo == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new ItemCatalogMediaBinding((LinearLayout) rootView, ivMediaThumbnail,
          llVideoIndicator, tvFileInfo, tvFileName);
    }
    // Turns the numeric ID into its resource name so the exception names the view, for example
    // "…:id/tvFileName".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
