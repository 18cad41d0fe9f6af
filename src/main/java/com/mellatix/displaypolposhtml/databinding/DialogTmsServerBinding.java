/*
 * Turns the inflated TMS server dialog layout into one object of typed view fields. The inflate
 * overloads inflate dialog_tms_server detached, add it to the parent themselves when asked, and
 * hand the root to bind. bind checks the 32 IDs one at a time in alphabetical order inside the
 * block labelled missingId. The first ID not found ends the block and becomes the text of a
 * NullPointerException; only when all are found does bind call the private constructor. After that
 * the object holds only final fields, so a binding never points at a different view.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Typed handles to the views of dialog_tms_server: the three tab buttons with their icons and
 * labels, the ViewFlipper holding the Status, Config and Logs pages (in that child order), and
 * the views of each page. Only bind creates instances, and only after all 32 child views are
 * found, so every public field is non-null for the life of the binding.
 */
public final class DialogTmsServerBinding implements ViewBinding {
  /**
   * The view handed to bind, narrowed to LinearLayout and returned as is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClearLogs;

  /**
   * The close control is an ImageButton, not a MaterialButton, so MaterialButton-only methods are
   * not available on it.
   */
  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnDisconnect;

  @NonNull
  public final MaterialButton btnRefreshSettings;

  @NonNull
  public final MaterialButton btnTestConnection;

  /**
   * An ImageButton like btnClose, not a MaterialButton; the layout must declare it as an
   * ImageButton or a subclass for bind to succeed.
   */
  @NonNull
  public final ImageButton btnToggleApiKey;

  /**
   * One of five EditText fields; what is read from them is whatever text the user typed, with no
   * checks in this class.
   */
  @NonNull
  public final EditText etApiKey;

  @NonNull
  public final EditText etMerchantId;

  @NonNull
  public final EditText etPosId;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etStoreId;

  /**
   * Typed as View, so callers get only View methods on it without casting further.
   */
  @NonNull
  public final View statusDot;

  /**
   * SwitchMaterial comes from the Material Components library; a layout entry of a class that does
   * not extend it fails the cast in bind.
   */
  @NonNull
  public final SwitchMaterial switchAutoConnect;

  /**
   * Each tab is a LinearLayout container with a separate icon field and label field, so a caller
   * can style the three parts of one tab on their own.
   */
  @NonNull
  public final LinearLayout tabConfig;

  @NonNull
  public final ImageView tabConfigIcon;

  @NonNull
  public final TextView tabConfigLabel;

  @NonNull
  public final LinearLayout tabLogs;

  @NonNull
  public final ImageView tabLogsIcon;

  @NonNull
  public final TextView tabLogsLabel;

  @NonNull
  public final LinearLayout tabStatus;

  @NonNull
  public final ImageView tabStatusIcon;

  @NonNull
  public final TextView tabStatusLabel;

  /**
   * The tvInfo fields are plain TextView labels, separate from the etMerchantId, etPosId,
   * etStoreId and etServerUrl inputs, so editing an input does not change them unless a caller
   * copies the text over.
   */
  @NonNull
  public final TextView tvInfoMid;

  @NonNull
  public final TextView tvInfoPosId;

  @NonNull
  public final TextView tvInfoStoreId;

  @NonNull
  public final TextView tvInfoUrl;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvLogs;

  /**
   * tvStatus and tvStatusBadge are two separate TextViews, so setting one leaves the other
   * unchanged.
   */
  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStatusBadge;

  /**
   * ViewFlipper shows one child at a time, chosen by index, so the child order given in the class
   * comment fixes which index shows which page; reordering the layout's children changes that
   * mapping.
   */
  @NonNull
  public final ViewFlipper viewFlipper;

  /**
   * Reached only from bind, after all 32 lookups succeeded; the parameter list follows the field
   * order, which is alphabetical after rootView.
   */
  private DialogTmsServerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearLogs, @NonNull ImageButton btnClose,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnDisconnect,
      @NonNull MaterialButton btnRefreshSettings, @NonNull MaterialButton btnTestConnection,
      @NonNull ImageButton btnToggleApiKey, @NonNull EditText etApiKey,
      @NonNull EditText etMerchantId, @NonNull EditText etPosId, @NonNull EditText etServerUrl,
      @NonNull EditText etStoreId, @NonNull View statusDot,
      @NonNull SwitchMaterial switchAutoConnect, @NonNull LinearLayout tabConfig,
      @NonNull ImageView tabConfigIcon, @NonNull TextView tabConfigLabel,
      @NonNull LinearLayout tabLogs, @NonNull ImageView tabLogsIcon, @NonNull TextView tabLogsLabel,
      @NonNull LinearLayout tabStatus, @NonNull ImageView tabStatusIcon,
      @NonNull TextView tabStatusLabel, @NonNull TextView tvInfoMid, @NonNull TextView tvInfoPosId,
      @NonNull TextView tvInfoStoreId, @NonNull TextView tvInfoUrl, @NonNull TextView tvLastSync,
      @NonNull TextView tvLogs, @NonNull TextView tvStatus, @NonNull TextView tvStatusBadge,
      @NonNull ViewFlipper viewFlipper) {
    this.rootView = rootView;
    this.btnClearLogs = btnClearLogs;
    this.btnClose = btnClose;
    this.btnConnect = btnConnect;
    this.btnDisconnect = btnDisconnect;
    this.btnRefreshSettings = btnRefreshSettings;
    this.btnTestConnection = btnTestConnection;
    this.btnToggleApiKey = btnToggleApiKey;
    this.etApiKey = etApiKey;
    this.etMerchantId = etMerchantId;
    this.etPosId = etPosId;
    this.etServerUrl = etServerUrl;
    this.etStoreId = etStoreId;
    this.statusDot = statusDot;
    this.switchAutoConnect = switchAutoConnect;
    this.tabConfig = tabConfig;
    this.tabConfigIcon = tabConfigIcon;
    this.tabConfigLabel = tabConfigLabel;
    this.tabLogs = tabLogs;
    this.tabLogsIcon = tabLogsIcon;
    this.tabLogsLabel = tabLogsLabel;
    this.tabStatus = tabStatus;
    this.tabStatusIcon = tabStatusIcon;
    this.tabStatusLabel = tabStatusLabel;
    this.tvInfoMid = tvInfoMid;
    this.tvInfoPosId = tvInfoPosId;
    this.tvInfoStoreId = tvInfoStoreId;
    this.tvInfoUrl = tvInfoUrl;
    this.tvLastSync = tvLastSync;
    this.tvLogs = tvLogs;
    this.tvStatus = tvStatus;
    this.tvStatusBadge = tvStatusBadge;
    this.viewFlipper = viewFlipper;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so the root needs no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTmsServerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_width and layout_height are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTmsServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the returned view is the layout root that bind expects;
    // the parent, when given, still shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_tms_server, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true while parent is null, since parent
      // is only marked @Nullable.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTmsServerBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // A break leaves id holding the ID that was just searched for, and the return at the block's
    // end means the throw after it runs only after a break. With btnClearLogs and btnClose present
    // but btnConnect absent, the third lookup breaks and the message names btnConnect.
    missingId: {
      // Lookups run in alphabetical ID order, not layout order, so with both btnClose and
      // viewFlipper missing only btnClose is reported; fixing it and binding again then reports
      // viewFlipper.
      id = R.id.btnClearLogs;
      // findChildViewById is generic, so this assignment casts to MaterialButton; a view with the
      // right ID but another class throws ClassCastException instead.
      MaterialButton btnClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      MaterialButton btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnRefreshSettings;
      MaterialButton btnRefreshSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshSettings == null) {
        break missingId;
      }

      id = R.id.btnTestConnection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.btnToggleApiKey;
      ImageButton btnToggleApiKey = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleApiKey == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etMerchantId;
      EditText etMerchantId = ViewBindings.findChildViewById(rootView, id);
      if (etMerchantId == null) {
        break missingId;
      }

      id = R.id.etPosId;
      EditText etPosId = ViewBindings.findChildViewById(rootView, id);
      if (etPosId == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      EditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.etStoreId;
      EditText etStoreId = ViewBindings.findChildViewById(rootView, id);
      if (etStoreId == null) {
        break missingId;
      }

      // Declared as plain View, so a view of any class with this ID satisfies the lookup.
      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.switchAutoConnect;
      SwitchMaterial switchAutoConnect = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoConnect == null) {
        break missingId;
      }

      id = R.id.tabConfig;
      LinearLayout tabConfig = ViewBindings.findChildViewById(rootView, id);
      if (tabConfig == null) {
        break missingId;
      }

      id = R.id.tabConfigIcon;
      ImageView tabConfigIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabConfigIcon == null) {
        break missingId;
      }

      id = R.id.tabConfigLabel;
      TextView tabConfigLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabConfigLabel == null) {
        break missingId;
      }

      id = R.id.tabLogs;
      LinearLayout tabLogs = ViewBindings.findChildViewById(rootView, id);
      if (tabLogs == null) {
        break missingId;
      }

      id = R.id.tabLogsIcon;
      ImageView tabLogsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabLogsIcon == null) {
        break missingId;
      }

      id = R.id.tabLogsLabel;
      TextView tabLogsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabLogsLabel == null) {
        break missingId;
      }

      id = R.id.tabStatus;
      LinearLayout tabStatus = ViewBindings.findChildViewById(rootView, id);
      if (tabStatus == null) {
        break missingId;
      }

      id = R.id.tabStatusIcon;
      ImageView tabStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabStatusIcon == null) {
        break missingId;
      }

      id = R.id.tabStatusLabel;
      TextView tabStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabStatusLabel == null) {
        break missingId;
      }

      id = R.id.tvInfoMid;
      TextView tvInfoMid = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoMid == null) {
        break missingId;
      }

      id = R.id.tvInfoPosId;
      TextView tvInfoPosId = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoPosId == null) {
        break missingId;
      }

      id = R.id.tvInfoStoreId;
      TextView tvInfoStoreId = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoStoreId == null) {
        break missingId;
      }

      id = R.id.tvInfoUrl;
      TextView tvInfoUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoUrl == null) {
        break missingId;
      }

      id = R.id.tvLastSync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tvLogs;
      TextView tvLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvLogs == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusBadge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      id = R.id.viewFlipper;
      // Last of the 32 lookups; reaching the return below means every field will be non-null.
      ViewFlipper viewFlipper = ViewBindings.findChildViewById(rootView, id);
      if (viewFlipper == null) {
        break missingId;
      }

      // The layout's root element must be a LinearLayout. Any other root type fails here with
      // ClassCastException rather than the missing-view exception.
      return new DialogTmsServerBinding((LinearLayout) rootView, btnClearLogs, btnClose, btnConnect,
          btnDisconnect, btnRefreshSettings, btnTestConnection, btnToggleApiKey, etApiKey,
          etMerchantId, etPosId, etServerUrl, etStoreId, statusDot, switchAutoConnect, tabConfig,
          tabConfigIcon, tabConfigLabel, tabLogs, tabLogsIcon, tabLogsLabel, tabStatus,
          tabStatusIcon, tabStatusLabel, tvInfoMid, tvInfoPosId, tvInfoStoreId, tvInfoUrl,
          tvLastSync, tvLogs, tvStatus, tvStatusBadge, viewFlipper);
    }
    // getResourceName converts the numeric ID to its package:type/name form; an ID with no
    // resource name throws Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException marks a layout that lacks a required view; concat puts the resolved
    // name after the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
