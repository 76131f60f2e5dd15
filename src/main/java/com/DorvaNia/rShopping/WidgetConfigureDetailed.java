/*
 * Configuration screen for the detailed widget; it marks its launching intent as widget type 2.
 */
package com.DorvaNia.rShopping;

import android.content.Intent;
import android.os.Bundle;

public class WidgetConfigureDetailed extends WidgetConfigureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Set before super.onCreate, so the extra is present when the inherited setup runs.
        intent.putExtra("WC_EXTRA_WIDGET_TYPE", 2);
        super.onCreate(savedInstanceState);
    }
}
