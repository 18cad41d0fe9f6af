/*
 * Binds the views of the dialog_catalogue_settings layout to typed, final fields, so callers reach
 * them without their own findViewById calls. Callers either inflate the layout through one of the
 * two inflate methods, both of which end in bind, or pass a tree they already inflated straight to
 * bind. bind resolves all twenty-three child views by ID before calling the private constructor,
 * so any instance that exists has every field non-null. A layout lacking any one of them yields a
 * NullPointerException instead of a partly filled object.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class DialogCatalogueSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree, private and reachable only through getRoot; its LinearLayout type
   * rests on the cast made in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds the view found under the R.id constant of the same name; all are
   * final and set once in the constructor, so a binding stays tied to one view tree for its whole
   * life.
   */
  @NonNull
  public final MaterialButton btnApplyNow;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnDeleteAllSchedulers;

  @NonNull
  public final MaterialButton btnDiscardChanges;

  @NonNull
  public final EditText etAdsInterval;

  @NonNull
  public final EditText etSlidingInterval;

  @NonNull
  public final LinearLayout layoutBottomButtons;

  @NonNull
  public final RadioButton rbStart;

  @NonNull
  public final RadioButton rbStop;

  @NonNull
  public final RecyclerView recyclerViewFiles;

  @NonNull
  public final RecyclerView recyclerViewHtmlPages;

  @NonNull
  public final RecyclerView recyclerViewScheduler;

  @NonNull
  public final RadioGroup rgStartStop;

  /**
   * Typed as a NestedScrollView while sectionHtmlPages and sectionScheduler are LinearLayouts; if
   * the layout puts another view type under this ID, the assignment in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final NestedScrollView sectionCatalog;

  @NonNull
  public final LinearLayout sectionHtmlPages;

  @NonNull
  public final LinearLayout sectionScheduler;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvEmptyFiles;

  @NonNull
  public final TextView tvEmptyScheduler;

  @NonNull
  public final TextView tvFileCount;

  @NonNull
  public final TextView tvHtmlPageCount;

  @NonNull
  public final TextView tvSchedulerCount;

  /**
   * Typed only as View, so any widget under that ID binds, and callers get just the base View API
   * from it.
   */
  @NonNull
  public final View viewLiveIndicator;

  /**
   * Private: instances come only from bind, which has already checked that every argument is a
   * non-null view from the same tree.
   */
  private DialogCatalogueSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnApplyNow, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnDeleteAllSchedulers, @NonNull MaterialButton btnDiscardChanges,
      @NonNull EditText etAdsInterval, @NonNull EditText etSlidingInterval,
      @NonNull LinearLayout layoutBottomButtons, @NonNull RadioButton rbStart,
      @NonNull RadioButton rbStop, @NonNull RecyclerView recyclerViewFiles,
      @NonNull RecyclerView recyclerViewHtmlPages, @NonNull RecyclerView recyclerViewScheduler,
      @NonNull RadioGroup rgStartStop, @NonNull NestedScrollView sectionCatalog,
      @NonNull LinearLayout sectionHtmlPages, @NonNull LinearLayout sectionScheduler,
      @NonNull TabLayout tabLayout, @NonNull TextView tvEmptyFiles,
      @NonNull TextView tvEmptyScheduler, @NonNull TextView tvFileCount,
      @NonNull TextView tvHtmlPageCount, @NonNull TextView tvSchedulerCount,
      @NonNull View viewLiveIndicator) {
    this.rootView = rootView;
    this.btnApplyNow = btnApplyNow;
    this.btnClose = btnClose;
    this.btnDeleteAllSchedulers = btnDeleteAllSchedulers;
    this.btnDiscardChanges = btnDiscardChanges;
    this.etAdsInterval = etAdsInterval;
    this.etSlidingInterval = etSlidingInterval;
    this.layoutBottomButtons = layoutBottomButtons;
    this.rbStart = rbStart;
    this.rbStop = rbStop;
    this.recyclerViewFiles = recyclerViewFiles;
    this.recyclerViewHtmlPages = recyclerViewHtmlPages;
    this.recyclerViewScheduler = recyclerViewScheduler;
    this.rgStartStop = rgStartStop;
    this.sectionCatalog = sectionCatalog;
    this.sectionHtmlPages = sectionHtmlPages;
    this.sectionScheduler = sectionScheduler;
    this.tabLayout = tabLayout;
    this.tvEmptyFiles = tvEmptyFiles;
    this.tvEmptyScheduler = tvEmptyScheduler;
    this.tvFileCount = tvFileCount;
    this.tvHtmlPageCount = tvHtmlPageCount;
    this.tvSchedulerCount = tvSchedulerCount;
    this.viewLiveIndicator = viewLiveIndicator;
  }

  /**
   * Returns the same LinearLayout on every call; this is the view a caller adds to its window or
   * parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes have nothing to be resolved against
   * and are not applied.
   */
  @NonNull
  public static DialogCatalogueSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the addView call below runs on
   * it.
   */
  @NonNull
  public static DialogCatalogueSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attaching, so parent only supplies LayoutParams; with true,
    // inflate would return parent instead of the layout root, and bind would then search the wrong
    // view.
    View root = inflater.inflate(R.layout.dialog_catalogue_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a tree from either inflate or the caller's own inflation; the root must be a
   * LinearLayout that holds all twenty-three IDs.
   */
  @NonNull
  public static DialogCatalogueSettingsBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // The labeled block serves as a forward jump: a null lookup breaks out to the throw below with
    // id still naming the failed lookup, while full success returns from inside the block.
    missingId: {
      // IDs are checked in alphabetical order of name, so when several are missing the error names
      // the first in that order; if btnClose and tabLayout are both absent, the message names
      // btnClose.
      id = R.id.btnApplyNow;
      // The generic lookup returns whatever type the variable expects, so a view of another class
      // under this ID throws ClassCastException at this assignment rather than coming back null.
      MaterialButton btnApplyNow = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyNow == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnDeleteAllSchedulers;
      MaterialButton btnDeleteAllSchedulers = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAllSchedulers == null) {
        break missingId;
      }

      id = R.id.btnDiscardChanges;
      MaterialButton btnDiscardChanges = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscardChanges == null) {
        break missingId;
      }

      id = R.id.etAdsInterval;
      EditText etAdsInterval = ViewBindings.findChildViewById(rootView, id);
      if (etAdsInterval == null) {
        break missingId;
      }

      id = R.id.etSlidingInterval;
      EditText etSlidingInterval = ViewBindings.findChildViewById(rootView, id);
      if (etSlidingInterval == null) {
        break missingId;
      }

      id = R.id.layoutBottomButtons;
      LinearLayout layoutBottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottomButtons == null) {
        break missingId;
      }

      id = R.id.rbStart;
      RadioButton rbStart = ViewBindings.findChildViewById(rootView, id);
      if (rbStart == null) {
        break missingId;
      }

      id = R.id.rbStop;
      RadioButton rbStop = ViewBindings.findChildViewById(rootView, id);
      if (rbStop == null) {
        break missingId;
      }

      id = R.id.recyclerViewFiles;
      RecyclerView recyclerViewFiles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewFiles == null) {
        break missingId;
      }

      id = R.id.recyclerViewHtmlPages;
      RecyclerView recyclerViewHtmlPages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewHtmlPages == null) {
        break missingId;
      }

      id = R.id.recyclerViewScheduler;
      RecyclerView recyclerViewScheduler = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewScheduler == null) {
        break missingId;
      }

      id = R.id.rgStartStop;
      RadioGroup rgStartStop = ViewBindings.findChildViewById(rootView, id);
      if (rgStartStop == null) {
        break missingId;
      }

      id = R.id.sectionCatalog;
      NestedScrollView sectionCatalog = ViewBindings.findChildViewById(rootView, id);
      if (sectionCatalog == null) {
        break missingId;
      }

      id = R.id.sectionHtmlPages;
      LinearLayout sectionHtmlPages = ViewBindings.findChildViewById(rootView, id);
      if (sectionHtmlPages == null) {
        break missingId;
      }

      id = R.id.sectionScheduler;
      LinearLayout sectionScheduler = ViewBindings.findChildViewById(rootView, id);
      if (sectionScheduler == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvEmptyFiles;
      TextView tvEmptyFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyFiles == null) {
        break missingId;
      }

      id = R.id.tvEmptyScheduler;
      TextView tvEmptyScheduler = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyScheduler == null) {
        break missingId;
      }

      id = R.id.tvFileCount;
      TextView tvFileCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFileCount == null) {
        break missingId;
      }

      id = R.id.tvHtmlPageCount;
      TextView tvHtmlPageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvHtmlPageCount == null) {
        break missingId;
      }

      id = R.id.tvSchedulerCount;
      TextView tvSchedulerCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedulerCount == null) {
        break missingId;
      }

      id = R.id.viewLiveIndicator;
      View viewLiveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewLiveIndicator == null) {
        break missingId;
      }

      // rootView is cast only after every child is found, so a root that is not a LinearLayout
      // fails with ClassCastException, not with the missing-view error.
      return new DialogCatalogueSettingsBinding((LinearLayout) rootView, btnApplyNow, btnClose,
          btnDeleteAllSchedulers, btnDiscardChanges, etAdsInterval, etSlidingInterval,
          layoutBottomButtons, rbStart, rbStop, recyclerViewFiles, recyclerViewHtmlPages,
          recyclerViewScheduler, rgStartStop, sectionCatalog, sectionHtmlPages, sectionScheduler,
          tabLayout, tvEmptyFiles, tvEmptyScheduler, tvFileCount, tvHtmlPageCount, tvSchedulerCount,
          viewLiveIndicator);
    }
    // getResourceName turns the int ID into its full package:type/entry name, which tells a reader
    // of the crash which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Only reached via a break, so id holds exactly the ID whose lookup returned null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
