package com.DorvaNia.rShopping;

import android.content.Intent;
import android.os.Bundle;

public class WidgetConfigureOverview extends WidgetConfigureActivity {
    /**************************************************************************
     * Method to prepare the object to handle the lifecycle events.
     * @param savedInstanceState A bundle mapping containing the previous
     *                           states of the object.
     *************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("WC_EXTRA_WIDGET_TYPE", 1);

        super.onCreate(savedInstanceState);
    }
}
