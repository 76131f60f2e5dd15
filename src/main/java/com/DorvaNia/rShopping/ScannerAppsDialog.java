/*
 * Offers three barcode scanner apps in a dialog; each of its three buttons opens the app store
 * page for one package. newInstance puts the title, message and three button label resources into
 * the fragment arguments through the parent builder. onCreateView lets the parent build the views,
 * then gives the negative, neutral and positive buttons one store-opening listener each.
 */
package com.DorvaNia.rShopping;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScannerAppsDialog extends ConfigurableDialogFragment {
  /**
   * Builds a click listener that dismisses the dialog, then starts ACTION_VIEW on a market:
   * details URI for the given package. If no activity can handle that URI, the click does nothing
   * more.
   */
  private View.OnClickListener marketListener(final String packageName) {
    return new DebouncedClickListener() {
      @Override
      public void onClick(View v) {
        super.onClick(v);
        ScannerAppsDialog.this.dismiss();
        Intent goMarket = new Intent(Intent.ACTION_VIEW);
        goMarket.setData(Uri.parse("market://details?id=" + packageName));
        try {
          ScannerAppsDialog.this.startActivity(goMarket);
        } catch (ActivityNotFoundException ex) {
          return;
        }
      }
    };
  }

  static ScannerAppsDialog newInstance(Context context, int rid) {
    ScannerAppsDialog fragment = new ScannerAppsDialog();
    ConfigurableDialogFragment.Builder builder = new ConfigurableDialogFragment.Builder(context, rid);
    final int stringT = R.string.scanner_app_question_title,
      stringM = R.string.zxingcge_message,
      stringB0 = R.string.about_zxing,
      stringB1 = R.string.about_pic2shop,
      stringB2 = R.string.about_bcs;
    builder.setTitleResource(stringT).setMessageResource(stringM).
      setNegativeResource(stringB0).setNeutralResource(stringB1).setPositiveResource(stringB2);
    fragment.setArguments(builder.getArgs());
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent's view setup runs before the three button fields are read below.
    final View result = super.onCreateView(inflater, container, savedInstanceState);
    negativeView.setOnClickListener(marketListener("com.google.zxing.client.android"));
    neutralView.setOnClickListener(marketListener("com.visionsmarts.pic2shop"));
    positiveView.setOnClickListener(marketListener("com.atharok.barcodescanner"));
    return result;
  }
}
