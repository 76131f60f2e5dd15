package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Manages an undo stack, and constructs the procedure to undo operations. An object of this class will execute
 * and undo actions through the ShoppingItem class, which will update the database.
 */
abstract class UndoManager {
  /**
   * Callback for when items change through the UndoManager (not just during undo(),) and for when
   * undo becomes possible again or no longer possible.
   */
  interface UndoListener {
    /**
     * Called when undo may have become possible or no longer possible.
     * @param canUndo set to true when the undo stack is not empty.
     */
    void onUndoStackChanged(boolean canUndo);

    /**
     * Called when an action is applied to an item. Price and aisle changes are not applied to an item without a store.
     * @param who             Just passed in as is, so the caller knows which object triggered the change to the item.
     * @param item            The item that was just updated. Reflects current changes.
     * @param updateType      What type of update happened.
     * @param undoing         Set if this change was just an undo.
     */
    void onActionApplied(Object who, ShoppingItem item, ItemUndoRecord.ChangeType updateType, boolean undoing);
  }

  /**
   * saveState and the restoring constructor must use the same two keys.
   */
  private static final String ICUS_UNDO_STACK = "ICUS_UNDO_STACK";
  private static final String ICUS_SS_LIST_UUID = "ICUS_SS_LIST_UUID";

  protected final ArrayList undoStack;
  private final DatabaseSession store;
  private UndoListener listener;

  /**
   * Creates a new UndoManager with an empty undo stack and no listener set.
   * @param context         A context object to track down a DatabaseSession.
   */
  UndoManager(@NonNull Context context) {
    store = new DatabaseSession(context);
    undoStack = new ArrayList(10);
  }

  /**
   * Restores a previously saved UndoManager.
   * @param context         A context object to track down a DatabaseSession.
   * @param savedInstance   A Bundle object possibly containing an undo stack written by saveState().
   */
  UndoManager(@NonNull Context context, @NonNull Bundle savedInstance) {
    // The session is reopened on the saved list uuid. The stack is restored as a Parcelable list,
    // so its entries must be Parcelable.
    store = new DatabaseSession(context, savedInstance.getString(ICUS_SS_LIST_UUID));
    ArrayList list = savedInstance.getParcelableArrayList(ICUS_UNDO_STACK);
    undoStack = ((list == null) ? new ArrayList(10) : list);
  }

  /**
   * Clears the undo stack of all items.
   */
  void clear() {
    // The listener is told only when the stack had entries, so clearing an empty stack sends
    // nothing.
    if (undoStack.size() > 0) {
      if (listener != null) {
        listener.onUndoStackChanged(false);
      }
    }

    undoStack.clear();
  }

  /**
   * Removes any items with the given rowId.
   * @param rowId       The rowId of the item that was just deleted, should it be in the stack.
   */
  void removeById(long rowId) {
    // Each removal ends the scan and restarts it. Removing inside the for-each would throw
    // ConcurrentModificationException.
    for ( ; ; ) {
      ItemUndoRecord compare = null;

      for (Object _item : undoStack) {
        ItemUndoRecord item = (ItemUndoRecord)_item;

        if (item.rowId == rowId) {
          compare = item;
          break;
        }
      }

      if (compare == null) {
        break;
      }
      else {
        undoStack.remove(compare);
      }
    }

    // The listener is notified even when nothing was removed.
    if (listener != null) {
      listener.onUndoStackChanged(undoStack.size() > 0);
    }
  }

  /**
   * Sets the callback to notify of undos and changes that have not undone.
   * @param listener The new listener to bind, or null to remove the previous listener.
   */
  void setListener(@Nullable UndoListener listener) {
    this.listener = listener;

    if (listener != null) {
      listener.onUndoStackChanged(undoStack.size() > 0);
    }
  }

  /**
   * Returns the rowId of the topmost item that can be undone.
   * @return the rowId of the topmost item that can be undone, or 0 if no action can be undone.
   */
  long getTopId() {
    // 0 also means empty, so an entry whose rowId is 0 looks the same as an empty stack.
    return (undoStack.size() == 0)? 0 : ((ItemUndoRecord)undoStack.get(undoStack.size() - 1)).rowId;
  }

  /**
   * Returns a description of the topmost undo.
   * @param cxt             A context through which the descriptions are fetched.
   * @return A description of the undo, or null if the undo stack is empty.
   */
  @Nullable
  String getTopDescription(@NonNull Context cxt) {
    if (undoStack.size() == 0) {
      return null;
    }

    ItemUndoRecord item = (ItemUndoRecord)undoStack.get(undoStack.size() - 1);
    switch(item.type) {
      case ICUET_STATE_COUPON:
        // The description is chosen by the state that was applied: 1, 2, or anything else.
        switch(item.stateSecond) {
          case 1:
            return cxt.getString(R.string.undo_coupon);
          case 2:
            return cxt.getString(R.string.undo_done_coupon);
        }
        return cxt.getString(R.string.undo_undone_coupon);

      case ICUET_COUPON:
        return cxt.getString(R.string.undo_coupon_desc);

      case ICUET_LABELS:
        return cxt.getString(R.string.undo_labels_desc);

      case ICUET_QUANTITY:
        return cxt.getString(R.string.undo_quantity);

      case ICUET_UNITS:
        return cxt.getString(R.string.undo_units_desc);

      case ICUET_PRICE:
        return cxt.getString(R.string.undo_price_desc);

      case ICUET_PRICE_QUANTITY:
        return cxt.getString(R.string.undo_price_quantity_desc);

      case ICUET_PRICE_QUANTITY_UNITS:
        return cxt.getString(R.string.undo_price_quantity_units_desc);

      case ICUET_QUANTITY_UNITS:
        return cxt.getString(R.string.undo_quantity_units_desc);

      case ICUET_PRICE_UNITS:
        return cxt.getString(R.string.undo_price_units_desc);

      case ICUET_NAME:
        return cxt.getString(R.string.undo_rename_desc);

      case ICUET_TAXABLE:
        return cxt.getString(R.string.undo_taxable_desc);

      case ICUET_GROUP:
        return cxt.getString(R.string.undo_group_desc);

      case ICUET_CODES:
        return cxt.getString(R.string.undo_codes_desc);

      case ICUET_AISLE:
        return cxt.getString(R.string.undo_aisle_desc);

      case ICUET_PRIORITIES:
        return cxt.getString(R.string.undo_priorities);

      case ICUET_NOTE:
        return cxt.getString(R.string.undo_note_desc);

      // Types without a description give "" rather than null; null only means the stack is empty.
      default:
        return "";
    }
  }

  /**
   * Pops off the top ItemUndoRecord element and reverses the update to the item.
   * @param who             Passed to the listener, as a way of identifying what component asked for this change.
   * @return The type of undo that was just applied, or null if nothing was done. If the undo was done, the item was applied to the listener, if present.
   */
  ItemUndoRecord.ChangeType undo(@NonNull Object who) {
    if (!canUndo()) {
      return null;
    }

    // The entry is popped before the change is applied, so it is gone even if a setter below
    // throws.
    ItemUndoRecord i = (ItemUndoRecord)undoStack.remove(undoStack.size() - 1);
    // The item is rebuilt from the rowId and storeId saved in the entry, not from a live object.
    ShoppingItem item = new ShoppingItem(store, i.rowId, i.storeId);
    ItemUndoRecord.ChangeType retval = i.type;

    switch(i.type) {
      case ICUET_NAME:
        // Name, aisle, group, codes and note all keep their old value in the units field.
        item.setName(i.units);
        break;
      case ICUET_COUPON:
        // Coupon and taxable flags share the taxable field.
        item.setCoupon(i.taxable);
        break;
      case ICUET_STATE_COUPON:
        item.setStateAndCoupon(i.stateFirst, i.taxable);
        break;
      case ICUET_LABELS:
        // The label set built from the saved labels is not kept.
        new ItemLabelSet(store, item.resolveId(), i.labels, true);
        break;
      case ICUET_QUANTITY:
        item.setQuantity(i.quantity);
        break;
      case ICUET_UNITS:
        item.setUnits(i.units);
        break;
      case ICUET_PRICE:
        item.setPrice(i.unitPrice);
        break;
      case ICUET_PRICE_UNITS:
        // The old price is restored only for an item with a store; units are always restored.
        if (item.getStoreId() != 0) {
          item.setPrice(i.unitPrice);
        }
        item.setUnits(i.units);
        break;
      case ICUET_PRICE_QUANTITY:
        if (item.getStoreId() != 0) {
          item.setPriceAndQuantity(i.unitPrice, i.quantity);
        }
        else {
          item.setQuantity(i.quantity);
        }
        break;
      case ICUET_PRICE_QUANTITY_UNITS:
        if (item.getStoreId() != 0) {
          item.setPriceQuantityUnits(i.unitPrice, i.quantity, i.units);
        }
        else {
          item.setQuantityUnits(i.quantity, i.units);
        }
        break;
      case ICUET_QUANTITY_UNITS:
        item.setQuantityUnits(i.quantity, i.units);
        break;
      case ICUET_AISLE:
        item.setAisle(i.units);
        break;
      case ICUET_PRIORITIES:
        item.setPriorities(i.priorities);
        break;
      case ICUET_TAXABLE:
        item.setTaxable(i.taxable);
        break;
      case ICUET_GROUP:
        item.setGroup(i.units);
        break;
      case ICUET_CODES:
        item.setCodes(i.units);
        break;
      case ICUET_NOTE:
        item.setInfoNote(i.units);
        break;
      default:
        // Any other type restores state and coupon, the same as ICUET_STATE_COUPON.
        item.setStateAndCoupon(i.stateFirst, i.taxable);
        break;
      }

    // onUndoStackChanged(false) fires only when this pop emptied the stack.
    if (listener != null) {
      listener.onActionApplied(who, item, i.type, true);

      if (undoStack.size() == 0) {
        listener.onUndoStackChanged(false);
      }
    }

    return retval;
  }

  /**
   * Pushes an undo element on the stack, unless undoing, then applies the change to the item.
   * Price and aisle changes are skipped when the item has no store.
   * @param who             Just passed on to the listener, so the caller knows which object triggered the change to the item.
   * @param item            The item to be altered.
   * @param undoing         Set if it's an undo going on. No undo item will be added.
   * @param type            Type of update to execute on item.
   * @param data            The new values for the given type of update, in order.
   */
  void push(@NonNull Object who, ShoppingItem item, boolean undoing, ItemUndoRecord.ChangeType type, Object... data) {
    // Each case records the item's current values before applying the new ones. Swapping the two
    // steps would save the new value as the undo.
    switch (type) {
      case ICUET_COUPON:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_COUPON, item.resolveId(), item.isCoupon()));
        }

        item.setCoupon((Boolean)data[0]);
        break;

      case ICUET_STATE_COUPON:
        // data[0] is the new state. The entry stores the current state first and the new one
        // second, so undo restores stateFirst.
        int lastState = (Integer)data[0];

        if (!undoing) {
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getState(), lastState, item.isCoupon()));
        }

        item.setStateAndCoupon((Integer)data[0], (Boolean)data[1]);
        break;

      case ICUET_LABELS:
        ItemLabelSet newLabels = (ItemLabelSet)data[0];

        if (!undoing) {
          // Reads the item's current labels from the database before the new ones are saved.
          undoStack.add(new ItemUndoRecord(item.resolveId(), new ItemLabelSet(store, item.resolveId(), true)));
        }

        // The old labels have already been read, so saving the new ones here does not affect the
        // undo entry.
        newLabels.saveLabels();
        break;

      case ICUET_NAME:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_NAME, item.resolveId(), item.getName()));
        }

        // The name is trimmed only here; undo restores the saved name as it was.
        item.setName(((String)data[0]).trim());
        break;

      case ICUET_UNITS:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_UNITS, item.resolveId(), item.getUnits()));
        }

        item.setUnits((String)data[0]);
        break;

      case ICUET_GROUP:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_GROUP, item.resolveId(), item.getGroup()));
        }

        item.setGroup((String)data[0]);
        break;

      case ICUET_NOTE:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_NOTE, item.resolveId(), item.getInfoNote()));
        }

        item.setInfoNote((String)data[0]);
        break;

      case ICUET_QUANTITY:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getQuantity()));
        }

        item.setQuantity((Double)data[0]);
        break;

      case ICUET_PRICE:
        // Without a store the call returns early: no entry, no change, and no listener call.
        if (item.getStoreId() == 0) {
          return;
        }

        if (!undoing) {
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getStoreId(), item.getPrice()));
        }

        item.setPrice((Float) data[0]);
        break;

      case ICUET_PRICE_UNITS:
        if (item.getStoreId() != 0) {
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(item.resolveId(), item.getStoreId(), item.getPrice(), item.getUnits()));
          }

          item.setPrice((Float)data[0]);
        }
        else {
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_UNITS, item.resolveId(), item.getUnits()));
          }
        }

        item.setUnits((String) data[1]);
        break;

      case ICUET_PRICE_QUANTITY:
        if (item.getStoreId() != 0) {
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(item.resolveId(), item.getStoreId(), item.getPrice(), item.getQuantity()));
          }

          item.setPrice((Float)data[0]);
        }
        else {
          // Without a store only the quantity entry is recorded and the price in data[0] is
          // ignored.
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(item.resolveId(), item.getQuantity()));
          }
        }

        item.setQuantity((Double)data[1]);
        break;

      case ICUET_PRICE_QUANTITY_UNITS:
        if (item.getStoreId() != 0) {
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(item.resolveId(), item.getStoreId(), item.getPrice(), item.getQuantity(), item.getUnits()));
          }

          item.setPrice((Float) data[0]);
        }
        else {
          if (!undoing) {
            undoStack.add(new ItemUndoRecord(item.resolveId(), item.getQuantity(), item.getUnits()));
          }
        }

        item.setQuantityUnits((Double) data[1], (String) data[2]);
        break;

      case ICUET_QUANTITY_UNITS:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getQuantity(), item.getUnits()));
        }

        item.setQuantityUnits((Double)data[0], (String)data[1]);
        break;
      
      case ICUET_AISLE:
        if (item.getStoreId() == 0) {
          return;
        }

        if (!undoing) {
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getStoreId(), item.getAisle()));
        }

        item.setAisle((String)data[0]);
        break;

      case ICUET_PRIORITIES:
        int userStore = (Integer)data[0];
        boolean cascadePriorities = (Boolean)data[1];

        if (!undoing) {
          // The whole priority map is saved, though only the priority for userStore is set below.
          undoStack.add(new ItemUndoRecord(item.resolveId(), item.getPriorityMap()));
        }

        item.setPriority(userStore, cascadePriorities);
        break;

      case ICUET_TAXABLE:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_TAXABLE, item.resolveId(), item.isTaxable()));
        }

        item.setTaxable((Boolean)data[0]);
        break;

      case ICUET_CODES:
        if (!undoing) {
          undoStack.add(new ItemUndoRecord(ItemUndoRecord.ChangeType.ICUET_CODES, item.resolveId(), item.getCodes()));
        }

        item.setCodes((String)data[0]);
        break;
    }

    if (listener != null) {
      // first one is being added to an empty stack, say it.
      if (undoStack.size() == 1){
        listener.onUndoStackChanged(true);
      }
      listener.onActionApplied(who, item, type, false);
    }
  }

  /**
   * Returns true if the undo stack has at least one command.
   */
  boolean canUndo() {
    return undoStack.size() > 0;
  }

  /**
   * Writes the undo stack to an outgoing bundle.
   */
  void saveState(Bundle outBundle) {
    outBundle.putParcelableArrayList(ICUS_UNDO_STACK, undoStack);
    // The list uuid is saved so the restoring constructor reopens the same list.
    outBundle.putString(ICUS_SS_LIST_UUID, store.uuid);
  }
}
