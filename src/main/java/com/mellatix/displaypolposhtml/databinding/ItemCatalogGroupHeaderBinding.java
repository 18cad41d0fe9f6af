/*
 * Binds the item_catalog_group_header layout to its two TextViews. Either inflate method ends in
 * bind, which needs both IDs under a LinearLayout root and throws before construction otherwise.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class ItemCatalogGroupHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvGroupCount;

  @NonNull
  public final TextView tvGroupTitle;

  private ItemCatalogGroupHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvGroupCount, @NonNull TextView tvGroupTitle) {
    this.rootView = rootView;
    this.tvGroupCount = tvGroupCount;
    this.tvGroupTitle = tvGroupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogGroupHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_* attributes are not applied; the
    // three-argument form takes the parent that resolves them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogGroupHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams; attaching happens in the next step so
    // that the returned root is the header view itself.
    View root = inflater.inflate(R.layout.item_catalog_group_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogGroupHeaderBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    missingId: {
      // tvGroupCount is checked before tvGroupTitle, so if both are absent the message names
      // tvGroupCount.
      id = R.id.tvGroupCount;
      TextView tvGroupCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCount == null) {
        break missingId;
      }

      id = R.id.tvGroupTitle;
      TextView tvGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupTitle == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root that is not a LinearLayout throws
      // ClassCastException.
      return new ItemCatalogGroupHeaderBinding((LinearLayout) rootView, tvGroupCount,
          tvGroupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
