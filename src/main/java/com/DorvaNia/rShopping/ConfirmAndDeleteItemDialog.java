package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

/** Dialog asking the user to confirm deleting an item.  If the item name is
 * empty or null, the item record is queried.  If the item still does not have
 * a name, then a default placeholder is used.
 * 
 * On confirmation the item is deleted and the {@link ItemDeletedListener} is notified.
 */
public class ConfirmAndDeleteItemDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
	public interface ItemDeletedListener {	
		void onItemDeleted(long id);
	}
	
	private ItemDeletedListener listener9;
	
	static ConfirmAndDeleteItemDialog newInstance(Context context, int messageView, long itemId, String itemName) {
		ConfirmAndDeleteItemDialog dialog = new ConfirmAndDeleteItemDialog();
		
		// The record is queried only for a nonzero id. If the trimmed name is still empty, a
		// string resource is used.
		if (itemName == null || itemName.length() == 0) {
			if (itemId != 0) {
				DatabaseSession session = new DatabaseSession(context);
				itemName = new ShoppingItem(session, itemId, 0).getName().trim();
			}
			if (itemName == null || itemName.length() == 0)
				itemName = context.getString(2131886891);
		}
		
		Bundle args = new Builder(context, messageView)
			.setTitleResourceReplaced(2131886200, "[item]", itemName)
			.setWarningResourceReplaced(2131886199, "[item]", itemName)
			.setPositiveResource(2131886997)
			.setNegativeResource(2131886639)
			.getArgs();
		
		// onDialogResult reads the id back from the arguments under this same key.
		args.putLong("DFI.item_id", itemId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		// getParentFragment() is preferred over the context. If neither implements ItemDeletedListener, listener9
		// stays null and deletion happens without notice.
		if (getParentFragment() instanceof ItemDeletedListener)
			listener9 = (ItemDeletedListener) getParentFragment();
		else if (context instanceof ItemDeletedListener)
			listener9 = (ItemDeletedListener) context;
		super.onAttach(context);
	}

	@Override
	public void onDialogResult(int messageView, boolean accepted, ConfigurableDialogFragment dialog) {
		if (accepted) {
			Bundle args = requireArguments();
			long itemId = args.getLong("DFI.item_id");

			// An id of 0 deletes nothing and notifies no one. The listener hears only about a
			// delete that was actually made.
			if (itemId != 0) {
				DatabaseSession session = new DatabaseSession(this.getContext());
				ShoppingItem item = new ShoppingItem(session, itemId, 0);
				
				item.delete(true);
				if (listener9 != null) 
					listener9.onItemDeleted(itemId);
			}
		}
	}	
}
