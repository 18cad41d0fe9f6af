/*
 * Turns the inflated dialog_wifi_pin layout into typed fields. inflate inflates it detached, adds
 * it to the parent only when asked, and passes the root to bind. bind looks up btnCancel,
 * btnSubmit, etPin and tvForgotPin in alphabetical order. It either builds the binding through the
 * private constructor or throws NullPointerException naming the first ID not found.
 */
package com.mellatix.displaypolposhtml.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mellatix.displaypolposhtml.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for dialog_wifi_pin, the PIN gate in front of the Wi-Fi settings: the PIN field, Submit,
 * Cancel and the "Forgot PIN?" link. All four are non-null once bind returns.
 */
public final class DialogWifiPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final EditText etPin;

  /**
   * A plain TextView, so whether it acts as a link depends on the click listener a caller sets;
   * the binding sets none.
   */
  @NonNull
  public final TextView tvForgotPin;

  private DialogWifiPinBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnSubmit, @NonNull EditText etPin, @NonNull TextView tvForgotPin) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSubmit = btnSubmit;
    this.etPin = etPin;
    this.tvForgotPin = tvForgotPin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWifiPinBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the inflater no parent to build layout params from, so the root's
    // layout_width and layout_height are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWifiPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_wifi_pin, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWifiPinBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one missing is reported by its ID.
    int id;
    // A break leaves id on the ID just searched; with both etPin and tvForgotPin missing, the
    // break comes at etPin and only that ID is named.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.etPin;
      EditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.tvForgotPin;
      TextView tvForgotPin = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPin == null) {
        break missingId;
      }

      // Requires a LinearLayout root; another root type throws ClassCastException here.
      return new DialogWifiPinBinding((LinearLayout) rootView, btnCancel, btnSubmit, etPin,
          tvForgotPin);
    }
    // getResourceName throws Resources.NotFoundException for an ID with no name, instead of
    // building the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
