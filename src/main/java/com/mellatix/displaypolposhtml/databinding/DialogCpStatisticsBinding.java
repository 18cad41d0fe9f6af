/*
 * Binds the dialog_cp_statistics layout to typed fields. The inflate methods build the view tree
 * and hand it to bind, which finds the six child views by ID and only then creates the binding. A
 * layout missing any of them ends in a NullPointerException naming the first missing ID, so any
 * binding that exists has all six fields set.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;
import com.google.android.material.button.MaterialButton;

public final class DialogCpStatisticsBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; its LinearLayout type is fixed by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearAll;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final RecyclerView recyclerViewStatistics;

  @NonNull
  public final TextView tvEmptyMessage;

  @NonNull
  public final TextView tvRowCount;

  private DialogCpStatisticsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearAll, @NonNull ImageButton btnClose,
      @NonNull LinearLayout headerRow, @NonNull RecyclerView recyclerViewStatistics,
      @NonNull TextView tvEmptyMessage, @NonNull TextView tvRowCount) {
    this.rootView = rootView;
    this.btnClearAll = btnClearAll;
    this.btnClose = btnClose;
    this.headerRow = headerRow;
    this.recyclerViewStatistics = recyclerViewStatistics;
    this.tvEmptyMessage = tvEmptyMessage;
    this.tvRowCount = tvRowCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is passed, so the root's layout_* attributes are not applied.
   */
  @NonNull
  public static DialogCpStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCpStatisticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterwards keeps root as the layout's own root;
    // inflate with true would return parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.dialog_cp_statistics, parent, false);
    // Callers passing true must also pass a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCpStatisticsBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // IDs are tried in the order btnClearAll, btnClose, headerRow, recyclerViewStatistics,
    // tvEmptyMessage, tvRowCount, and the first null among them is the one reported.
    missingId: {
      id = R.id.btnClearAll;
      // A view of another class under this ID throws ClassCastException at this assignment instead
      // of breaking to the missing-view error.
      MaterialButton btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.headerRow;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.recyclerViewStatistics;
      RecyclerView recyclerViewStatistics = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewStatistics == null) {
        break missingId;
      }

      id = R.id.tvEmptyMessage;
      TextView tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessage == null) {
        break missingId;
      }

      id = R.id.tvRowCount;
      TextView tvRowCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRowCount == null) {
        break missingId;
      }

      // rootView is cast only after all six lookups, so a wrong root type throws
      // ClassCastException rather than the missing-view error.
      return new DialogCpStatisticsBinding((LinearLayout) rootView, btnClearAll, btnClose, headerRow,
          recyclerViewStatistics, tvEmptyMessage, tvRowCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
