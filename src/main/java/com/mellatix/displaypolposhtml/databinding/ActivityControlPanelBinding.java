/*
 * Turns the inflated control panel layout into one object of typed view fields. The inflate
 * overloads inflate activity_control_panel without attaching it, add it to the parent themselves
 * when asked, and pass the root to bind. bind looks up each ID in alphabetical order inside the
 * block labelled missingId. It then either calls the private constructor with all 17 views or
 * throws NullPointerException naming the first ID it could not find. Nothing changes after
 * construction: every field is final and set once.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;

/**
 * Typed handles to the views of activity_control_panel: the toolbar, the device info labels,
 * the brightness and volume seek bars with their percentage labels, the TMS badge and the seven
 * tappable rows. Only bind creates instances, and only after all 17 child views are found, so
 * every public field is non-null for the life of the binding.
 */
public final class ActivityControlPanelBinding implements ViewBinding {
  /**
   * The exact view bind was given, narrowed to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowBluetooth;

  @NonNull
  public final LinearLayout rowCatalogue;

  @NonNull
  public final LinearLayout rowConnectivity;

  @NonNull
  public final LinearLayout rowDateTime;

  @NonNull
  public final LinearLayout rowNetwork;

  @NonNull
  public final LinearLayout rowStatistics;

  @NonNull
  public final LinearLayout rowTmsStatus;

  @NonNull
  public final SeekBar seekBrightness;

  @NonNull
  public final SeekBar seekVolume;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvBrightness;

  @NonNull
  public final TextView tvIpAddress;

  @NonNull
  public final TextView tvSerialNo;

  @NonNull
  public final TextView tvTmsBadge;

  @NonNull
  public final TextView tvTmsLastSync;

  @NonNull
  public final TextView tvVolume;

  /**
   * Reached only from bind, after every lookup succeeded; the arguments follow the same order as
   * the fields.
   */
  private ActivityControlPanelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowBluetooth, @NonNull LinearLayout rowCatalogue,
      @NonNull LinearLayout rowConnectivity, @NonNull LinearLayout rowDateTime,
      @NonNull LinearLayout rowNetwork, @NonNull LinearLayout rowStatistics,
      @NonNull LinearLayout rowTmsStatus, @NonNull SeekBar seekBrightness,
      @NonNull SeekBar seekVolume, @NonNull Toolbar toolbar, @NonNull TextView tvAppVersion,
      @NonNull TextView tvBrightness, @NonNull TextView tvIpAddress, @NonNull TextView tvSerialNo,
      @NonNull TextView tvTmsBadge, @NonNull TextView tvTmsLastSync, @NonNull TextView tvVolume) {
    this.rootView = rootView;
    this.rowBluetooth = rowBluetooth;
    this.rowCatalogue = rowCatalogue;
    this.rowConnectivity = rowConnectivity;
    this.rowDateTime = rowDateTime;
    this.rowNetwork = rowNetwork;
    this.rowStatistics = rowStatistics;
    this.rowTmsStatus = rowTmsStatus;
    this.seekBrightness = seekBrightness;
    this.seekVolume = seekVolume;
    this.toolbar = toolbar;
    this.tvAppVersion = tvAppVersion;
    this.tvBrightness = tvBrightness;
    this.tvIpAddress = tvIpAddress;
    this.tvSerialNo = tvSerialNo;
    this.tvTmsBadge = tvTmsBadge;
    this.tvTmsLastSync = tvTmsLastSync;
    this.tvVolume = tvVolume;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use LinearLayout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityControlPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to generate layout params from, so the root's
    // own layout_width and layout_height attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityControlPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout's own root, which bind
    // needs; passing parent still lets the inflater build layout params for that parent.
    View root = inflater.inflate(R.layout.activity_control_panel, parent, false);
    if (attachToParent) {
      // parent is @Nullable but must be non-null when attachToParent is true, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityControlPanelBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // Each failed lookup breaks out of this block with id still holding the ID it searched for,
    // and the return at the end of the block means the throw below runs only after a break. For
    // example, if rowBluetooth and rowCatalogue are found but rowConnectivity is not, id is
    // R.id.rowConnectivity when the break happens and the message names that ID.
    missingId: {
      // Lookups run in alphabetical ID order, not layout order, so when several views are absent
      // the reported one is the alphabetically first, for example rowBluetooth before tvVolume.
      id = R.id.rowBluetooth;
      // findChildViewById is generic, so the assignment casts to LinearLayout; a view with this ID
      // but another class throws ClassCastException instead of the missing-view exception.
      LinearLayout rowBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (rowBluetooth == null) {
        break missingId;
      }

      id = R.id.rowCatalogue;
      LinearLayout rowCatalogue = ViewBindings.findChildViewById(rootView, id);
      if (rowCatalogue == null) {
        break missingId;
      }

      id = R.id.rowConnectivity;
      LinearLayout rowConnectivity = ViewBindings.findChildViewById(rootView, id);
      if (rowConnectivity == null) {
        break missingId;
      }

      id = R.id.rowDateTime;
      LinearLayout rowDateTime = ViewBindings.findChildViewById(rootView, id);
      if (rowDateTime == null) {
        break missingId;
      }

      id = R.id.rowNetwork;
      LinearLayout rowNetwork = ViewBindings.findChildViewById(rootView, id);
      if (rowNetwork == null) {
        break missingId;
      }

      id = R.id.rowStatistics;
      LinearLayout rowStatistics = ViewBindings.findChildViewById(rootView, id);
      if (rowStatistics == null) {
        break missingId;
      }

      id = R.id.rowTmsStatus;
      LinearLayout rowTmsStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowTmsStatus == null) {
        break missingId;
      }

      id = R.id.seekBrightness;
      SeekBar seekBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekBrightness == null) {
        break missingId;
      }

      id = R.id.seekVolume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      // The appcompat Toolbar, not android.widget.Toolbar: setSupportActionBar takes only
      // this one.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvBrightness;
      TextView tvBrightness = ViewBindings.findChildViewById(rootView, id);
      if (tvBrightness == null) {
        break missingId;
      }

      id = R.id.tvIpAddress;
      TextView tvIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvIpAddress == null) {
        break missingId;
      }

      id = R.id.tvSerialNo;
      TextView tvSerialNo = ViewBindings.findChildViewById(rootView, id);
      if (tvSerialNo == null) {
        break missingId;
      }

      id = R.id.tvTmsBadge;
      TextView tvTmsBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvTmsBadge == null) {
        break missingId;
      }

      id = R.id.tvTmsLastSync;
      TextView tvTmsLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvTmsLastSync == null) {
        break missingId;
      }

      id = R.id.tvVolume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      // The layout's root element must be a LinearLayout (toolbar above the scrolling rows); any
      // other root type fails here with ClassCastException.
      return new ActivityControlPanelBinding((LinearLayout) rootView, rowBluetooth, rowCatalogue,
          rowConnectivity, rowDateTime, rowNetwork, rowStatistics, rowTmsStatus, seekBrightness,
          seekVolume, toolbar, tvAppVersion, tvBrightness, tvIpAddress, tvSerialNo, tvTmsBadge,
          tvTmsLastSync, tvVolume);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message; it
    // throws Resources.NotFoundException if no name exists for that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
