package com.DorvaNia.rShopping;

/**************************************************************************
 * Receiver for the overview widget; all handling is inherited.
 * @see IntentReceiver
 *************************************************************************/
public class WidgetReceiverOverview extends IntentReceiver {
}
