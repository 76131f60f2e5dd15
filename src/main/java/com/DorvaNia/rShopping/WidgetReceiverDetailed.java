package com.DorvaNia.rShopping;

/**************************************************************************
 * Receiver for the detailed widget; all handling is inherited.
 * @see IntentReceiver
 *************************************************************************/
public class WidgetReceiverDetailed extends IntentReceiver {
}
