/*
 * Shows a searchable list of item group names and routes actions on it to edit dialogs. A
 * selection or menu action opens a GroupEditDialog, and a pair change opens an
 * EditAisleGroupDialog, each on the child fragment manager under a tag built from its dialog id.
 * When a pair edit comes back, onPairEdited updates items through ShoppingItem, then onResult
 * reports the change to the parent listener and reloads the group names. Parent listeners are
 * found in onAttach and cleared in onDetach, and the relay methods copy them to locals and skip
 * the call when they are null.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.Locale;

public class GroupPickerFragment extends SearchDialog
        implements SearchDialog.DialogListener, SearchDialog.ResultListener,
        EditAisleGroupDialog.OnPairEditedListener, SearchDialog.ValueListener {

    /**
     * Receives renames under this picker's own dialog id; null before attach and after detach.
     */
    private ResultListener parentListener;
    /**
     * Gets child dialog results and dismissals relayed through onDialogResult and
     * onDialogDismissed.
     */
    private DialogListener itemListener;

    // menu option handler; ids are the entries from getSelectedIndices
    @Override
    public void onMenuItem(final int menuId, final String value, final MenuItem item) {
        // Id 2131886219 opens dialog 2 and 2131886220 opens dialog 1; any other id does nothing.
        switch (item.getItemId()) {
            case 2131886219:
                showItemDialog(2, value);
                return;
            case 2131886220:
                showItemDialog(1, value);
                return;
        }
    }

    // selected list item handler
    @Override
    public void onValueSelected(final int parentId, final String value) {
        // A plain selection opens the same dialog 2 as the first menu entry.
        showItemDialog(2, value);
    }

    @Override
    public void onValueChanged(final int parentId, final String first, final String second) {
        // Id 3 is the only id for which showPairDialog builds a dialog.
        showPairDialog(3, first, second);
    }

    private void showItemDialog(final int dialogId, final String itemValue) {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        final Context context = getContext();
        androidx.fragment.app.DialogFragment newFragment = null;
        // The tag joins a fixed prefix with the id, so dialog 2 is shown as DialogGroups2 and each
        // dialog kind has its own tag in the child fragment manager.
        String fragmentId = "DialogGroups" + Integer.toString(dialogId);

        switch (dialogId) {
            case 1:
            case 2:
                // The boolean argument is true only for dialog 2, so dialogs 1 and 2 differ just
                // in that flag.
                newFragment = GroupEditDialog.newInstance(context,
                        dialogId, (dialogId == 2), itemValue);
                break;
            default:
                break;
        }

        // Any id other than 1 or 2 leaves newFragment null, and nothing is shown.
        if (newFragment != null)
            newFragment.show(fm, fragmentId);
    }

    private void showPairDialog(final int dialogId, final String first, final String second) {
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        androidx.fragment.app.DialogFragment newFragment = null;
        String fragmentId = "DialogGroups" + Integer.toString(dialogId);

        if (dialogId == 3)
            newFragment = EditAisleGroupDialog.newGroupDialog(getContext(), dialogId, first, second);

        if (newFragment != null)
            newFragment.show(fm, fragmentId);
    }

    @Override
    public String getLabel(final int parentId,
            final DatabaseSession session, final String value, final CharSequence filter) {

        final ItemQuery query = new ItemQuery(session.uuid, false, value, filter);
        // When the group name itself contains the filter, the filter is dropped so the label joins
        // the group's item names unfiltered; otherwise it is kept to pick out matching names.
        // Example: value Dairy with filter dai lowercases to dairy, which contains dai, so
        // nameFilter is null. Only the value is lowercased, so a filter with capitals such as Dai
        // never matches here and stays in force.
        final CharSequence nameFilter =
                (filter != null && filter.length() > 0
                && value.toLowerCase(Locale.getDefault()).contains(filter)) ? null : filter;
        final String label = query.joinItemNames(session.resolver, nameFilter);

        query.close();
        return label;
    }

    // custom match filter handler
    @Override
    public boolean matchesFilter(final int parentId, final DatabaseSession sc,
            final String value, final CharSequence filter, final StringMatcher.MatchPredicate matchPred) {
        boolean isFound;

        // filter must not be null, since toString is called on it here.
        final ItemQuery query = new ItemQuery(sc.uuid, false, value, filter.toString());

        // For the contains predicate the plain query decides, and any returned row counts as a
        // match; other predicates are tested through containsItemMatch with the predicate passed
        // along.
        if (matchPred == StringMatcher.containsPredicate) {
            Cursor c = query.query(sc.resolver);
            isFound = c.moveToFirst();
        } else {
            isFound = query.containsItemMatch(sc.resolver, filter, matchPred);
        }

        query.close();
        return isFound;
    }

    static GroupPickerFragment newInstance(final int dialogId, final DatabaseSession session) {
        GroupPickerFragment dialog = new GroupPickerFragment();

        final Context context = session.context;
        final String title = context.getString(R.string.title_groups);
        // The [list] token in the long-click text is replaced with the stores list name.
        final String instructions = context.getString(R.string.txt_long_click).replace("[list]",
                context.getString(R.string.list_stores));

        // The arguments carry the group scope, the two texts above, the number 2131886273 and the
        // group names from ShoppingItem.getGroupNames with its flag set to true.
        Bundle args = buildArgs(dialogId, SearchViews.SearchScope.ST_GROUP, title,
                instructions, null, 2131886273,
                ShoppingItem.getGroupNames(session, true), null);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        // For each listener, getParentFragment() takes precedence over the context. Either listener may stay
        // null.
        if (getParentFragment() instanceof ResultListener) {
            parentListener = (ResultListener) getParentFragment();
        } else if (context instanceof ResultListener) {
            parentListener = (ResultListener) context;
        }
        if (getParentFragment() instanceof DialogListener) {
            itemListener = (DialogListener) getParentFragment();
        } else if (context instanceof DialogListener) {
            itemListener = (DialogListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Dropping the references stops later results from being sent to a parent that is no
        // longer attached.
        parentListener = null;
        itemListener = null;
        super.onDetach();
    }

    @Override
    public void onResult(final int dialogId, final String oldResult, final String newResult) {
        // A null oldResult reports nothing and leaves the list unchanged.
        if (oldResult != null) {
            final Bundle args = getArguments();
            final ResultListener parent = parentListener;
            if (parent != null && args != null) {
                // The id forwarded is this picker's own, read from its arguments, not the child
                // dialog id received here.
                parent.onResult(args.getInt(KEY_DIALOG_ID), oldResult, newResult);
            }

            final Context context = getContext();
            // Reloading needs a context, so once detached the list is left as it was; the names
            // are read through a new DatabaseSession.
            if (context != null)
                setItems(ShoppingItem.getGroupNames(new DatabaseSession(context), true));
        }
    }

    @Override
    public int[] getSelectedIndices(final int parentId) {
        // These two ids are the menu entries that onMenuItem handles.
        return new int[] { 2131886220, 2131886219 };
    }

    @Override
    public void onDialogResult(final int dialogId, final int resultId, final String result) {
        final DialogListener listener = itemListener;
        if (listener != null)
            listener.onDialogResult(dialogId, resultId, result);
    }

    @Override
    public void onDialogDismissed(final int dialogId) {
        final DialogListener listener = itemListener;
        if (listener != null)
            listener.onDialogDismissed(dialogId);
    }

    @Override
    public void onPairEdited(final int dialogId, final String oldGroup, final String newGroup) {
        // If ShoppingItem.isInOtherGroup reports newGroup for menu, setGroupByUuid is first
        // applied with newGroup as both names; only then are oldGroup's items set to newGroup.
        if (ShoppingItem.isInOtherGroup(menu, newGroup)) {
            ShoppingItem.setGroupByUuid(menu, newGroup, newGroup);
        }
        ShoppingItem.setGroupByUuid(menu, oldGroup, newGroup);
        // onResult then reports the old and new names upward and refreshes the list.
        onResult(dialogId, oldGroup, newGroup);
    }
}
