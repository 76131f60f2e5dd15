/*
 * Builds a dialog that compares an item's priority store with its cheapest store. A message
 * resource is chosen from whether each store is set, whether they match and whether the item's
 * priority is 1. Placeholders are filled with store names, the priority and the total price, and
 * the chosen button is sent back to a parent fragment or the host.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

public class ItemPriceDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener
{
	interface OnPriceChoiceListener
	{
		void onPriorityChosen(long itemId, int priority);
		void onCheapChosen (long itemId, int cheap);
	}
	private OnPriceChoiceListener listener4;

/**
 * For example, priorityStore 5 with priority 1 gives priority_ok when cheapStore is 5,
 * priority_found_cheaper when it is 7, and priority_other_store_no_price when it is 0.
 */
static ItemPriceDialog newInstance(final Context context, int theme, long itemId, long priorityStore, long cheapStore)
{
	DatabaseSession db = new DatabaseSession(context);
	String store = null;
	ShoppingItem i = null;
	int errorID;
	if (priorityStore != 0)
	{
		i = new ShoppingItem(db, itemId, priorityStore);
		if (i.getPriority() == 1)
		{
			if (cheapStore != 0)
				errorID = cheapStore == priorityStore ? R.string.priority_ok : R.string.priority_found_cheaper;
			else
				errorID = R.string.priority_other_store_no_price;

		}
		else
		{
			if (cheapStore != 0)
				errorID = cheapStore == priorityStore ? R.string.priority_not_necessary : R.string.priority_not_high_but_cheap;
			else
				errorID = R.string.priority_not_high;
		}
	}
	else
	{
		errorID = R.string.price_not_set;
	}
	// The message text may contain [priority_store], [priority], [cheap_store] and [price]; each
	// is replaced only when its store id is nonzero.
	String message = context.getString(errorID);
	if (priorityStore != 0)
	{
		store = new StoreRecord(db, priorityStore).getName();
		if (store == null || store.length() == 0)
			store = context.getString(R.string.without_store_name);
		message = message.replace("[priority_store]", store).replace("[priority]", String.valueOf(i.getPriority()));
	}
	if (cheapStore != 0)
	{
		// when both stores are the same, the priority store's name and item are reused
		if (priorityStore != cheapStore)
		{
			store = new StoreRecord(db, cheapStore).getName();
			if (store == null || store.length() == 0)
				store = context.getString(R.string.without_store_name);
			i = new ShoppingItem(db, itemId, cheapStore);
		}
		// The price is the unit price times the quantity, e.g. 2.5 × 3 gives 7.5, formatted as
		// currency.
		message = message.replace("[cheap_store]", store)
				.replace("[price]", new Amount(i.getPrice() * i.getQuantity()).formatCurrency(context));
	}

	ConfigurableDialogFragment.Builder builder = new ConfigurableDialogFragment.Builder(context, theme)
			.setTitleResource(R.string.item_price_title)
			.setMessage(message)
			.setNegativeResource(R.string.keep_unchanged)
			.setPositiveResource(R.string.set_priority);

	Bundle args = builder.getArgs();
	// The item id travels in the fragment arguments so it is still available in onDialogResult
	// after the fragment is recreated.
	args.putLong("DW.item_id", itemId);
	ItemPriceDialog f = new ItemPriceDialog();
	f.setArguments(args);
	return f;
}

@Override
public void onAttach(Context context)
{
	// prefer the parent fragment as listener, otherwise the host context
	if (getParentFragment() instanceof OnPriceChoiceListener)
	{
		listener4 = (OnPriceChoiceListener) getParentFragment();
	}
	else if (context instanceof OnPriceChoiceListener)
	{
		listener4 = (OnPriceChoiceListener) context;
	}
	super.onAttach(context);
}
/**
 * A successful result goes to onPriorityChosen and any other result to onCheapChosen, each with
 * the button value; nothing happens without a listener.
 */
@Override
public void onDialogResult(int button, boolean success, ConfigurableDialogFragment dialog)
{
	if (listener4 != null)
	{
		long item_id = getArguments().getLong("DW.item_id");
		if (success)
			listener4.onPriorityChosen(item_id, button);
		else
			listener4.onCheapChosen(item_id, button);
	}
}
}
