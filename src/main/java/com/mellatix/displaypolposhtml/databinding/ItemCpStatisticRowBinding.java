/*
 * Binds the item_cp_statistic_row layout, whose root is a HorizontalScrollView, to one
 * LinearLayout and ten TextViews. Either inflate method builds the tree and passes it to bind.
 * bind looks up all eleven children by ID, stops at the first one missing and throws, and builds
 * the binding only when every lookup succeeds. The fields are final, so one binding stays tied to
 * one inflated row for its whole life.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

public final class ItemCpStatisticRowBinding implements ViewBinding {
  /**
   * The root is a HorizontalScrollView, unlike the LinearLayout roots of the other bindings, so
   * getRoot returns that type and bind casts to it.
   */
  @NonNull
  private final HorizontalScrollView rootView;

  @NonNull
  public final LinearLayout rowContainer;

  /**
   * The ten TextViews below are bound only by ID; the binding sets no text, so every value shown
   * in a row comes from the caller.
   */
  @NonNull
  public final TextView tvCatalogName;

  @NonNull
  public final TextView tvCreateDate;

  @NonNull
  public final TextView tvCycleCount;

  @NonNull
  public final TextView tvEndDate;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvInterruptCount;

  @NonNull
  public final TextView tvInterruptTime;

  @NonNull
  public final TextView tvSchedulerName;

  @NonNull
  public final TextView tvStartDate;

  @NonNull
  public final TextView tvTotalRunningTime;

  /**
   * Private: only bind calls it, after checking every argument for null.
   */
  private ItemCpStatisticRowBinding(@NonNull HorizontalScrollView rootView,
      @NonNull LinearLayout rowContainer, @NonNull TextView tvCatalogName,
      @NonNull TextView tvCreateDate, @NonNull TextView tvCycleCount, @NonNull TextView tvEndDate,
      @NonNull TextView tvId, @NonNull TextView tvInterruptCount, @NonNull TextView tvInterruptTime,
      @NonNull TextView tvSchedulerName, @NonNull TextView tvStartDate,
      @NonNull TextView tvTotalRunningTime) {
    this.rootView = rootView;
    this.rowContainer = rowContainer;
    this.tvCatalogName = tvCatalogName;
    this.tvCreateDate = tvCreateDate;
    this.tvCycleCount = tvCycleCount;
    this.tvEndDate = tvEndDate;
    this.tvId = tvId;
    this.tvInterruptCount = tvInterruptCount;
    this.tvInterruptTime = tvInterruptTime;
    this.tvSchedulerName = tvSchedulerName;
    this.tvStartDate = tvStartDate;
    this.tvTotalRunningTime = tvTotalRunningTime;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  /**
   * Builds a row with no parent, so the root's layout_* attributes are not applied; pass the
   * parent through the other overload when they matter.
   */
  @NonNull
  public static ItemCpStatisticRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCpStatisticRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater, so the value returned is always the
    // HorizontalScrollView root that bind needs, not the parent.
    View root = inflater.inflate(R.layout.item_cp_statistic_row, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCpStatisticRowBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // The eleven lookups run in alphabetical order of ID name; with tvEndDate and tvStartDate both
    // absent, tvEndDate is reported because it is checked first.
    missingId: {
      id = R.id.rowContainer;
      // A view of another class under this ID throws ClassCastException at this assignment rather
      // than breaking to the missing-view error.
      LinearLayout rowContainer = ViewBindings.findChildViewById(rootView, id);
      if (rowContainer == null) {
        break missingId;
      }

      id = R.id.tvCatalogName;
      TextView tvCatalogName = ViewBindings.findChildViewById(rootView, id);
      if (tvCatalogName == null) {
        break missingId;
      }

      id = R.id.tvCreateDate;
      TextView tvCreateDate = ViewBindings.findChildViewById(rootView, id);
      if (tvCreateDate == null) {
        break missingId;
      }

      id = R.id.tvCycleCount;
      TextView tvCycleCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCycleCount == null) {
        break missingId;
      }

      id = R.id.tvEndDate;
      TextView tvEndDate = ViewBindings.findChildViewById(rootView, id);
      if (tvEndDate == null) {
        break missingId;
      }

      id = R.id.tvId;
      TextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tvInterruptCount;
      TextView tvInterruptCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInterruptCount == null) {
        break missingId;
      }

      id = R.id.tvInterruptTime;
      TextView tvInterruptTime = ViewBindings.findChildViewById(rootView, id);
      if (tvInterruptTime == null) {
        break missingId;
      }

      id = R.id.tvSchedulerName;
      TextView tvSchedulerName = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedulerName == null) {
        break missingId;
      }

      id = R.id.tvStartDate;
      TextView tvStartDate = ViewBindings.findChildViewById(rootView, id);
      if (tvStartDate == null) {
        break missingId;
      }

      id = R.id.tvTotalRunningTime;
      TextView tvTotalRunningTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalRunningTime == null) {
        break missingId;
      }

      // The HorizontalScrollView cast runs after all lookups, so a root of another type throws
      // ClassCastException, not the missing-view error.
      return new ItemCpStatisticRowBinding((HorizontalScrollView) rootView, rowContainer,
          tvCatalogName, tvCreateDate, tvCycleCount, tvEndDate, tvId, tvInterruptCount,
          tvInterruptTime, tvSchedulerName, tvStartDate, tvTotalRunningTime);
    }
    // Resolves the stored int ID to its full resource name, so the message says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
