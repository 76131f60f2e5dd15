/*
 * Builds a dialog that either confirms removing a group or lets the user type a new group name.
 * newInstance stores the mode and the group in the fragment arguments so onDialogResult can read
 * them back later. When the dialog closes, the change is applied through
 * ShoppingItem.setGroupByUuid or handed to a listener taken in onAttach. The ResultListener
 * receives (dialogId, old group, new group): the new group is null for a removed group, and both
 * groups are null for a cancel.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.ArrayAdapter;

/**
 * Dialog that renames or deletes a group.
 */
public class GroupEditDialog
        extends ConfigurableDialogFragment
        implements ConfigurableDialogFragment.AdapterDialogListener {

    /**
     * deleteTag picks the mode. True gives a delete confirmation with the group name replacing
     * "[group]" in the warning. False gives a rename title plus an edit field set up from a hint
     * resource and the group.
     */
    static GroupEditDialog newInstance( Context context, int dialogId, boolean deleteTag, String group ) {
        GroupEditDialog.Builder args = new GroupEditDialog.Builder( context, dialogId );
        if ( deleteTag ) {
            args.setTitleResource( R.string.dialog_title_group_edit_delete )
                    .setWarningResourceReplaced( R.string.warning_group_edit, "[group]", group )
                    .setPositiveResource( R.string.button_delete ) ;
        } else {
            args.setTitleResourceReplaced( R.string.dialog_title_group_edit_rename, "[group]", group )
                    .setEditTextResource( R.string.edit_hint_group_edit, group );
        }

        // The mode and group are added to the builder's own argument bundle so they stay with the
        // fragment, and onDialogResult reads them back by key. The keys written here and read
        // there must match.
        Bundle arg = args.getArgs();
        arg.putInt( "DGMA.dialog_id", dialogId );
        arg.putBoolean( "DGMA.delete", deleteTag );
        arg.putString( "DGMA.group", group );

        GroupEditDialog dialog = new GroupEditDialog();
        dialog.setArguments( arg );
        return dialog;
    }

    private SearchDialog.ResultListener listener12;
    private SearchDialog.ValueListener editListener;

    @Override
    public void onAttach( Context context ) {
        // Each listener is taken from getParentFragment() when that implements the interface, otherwise from the
        // context. Either may stay null, and every use checks for null.
        if ( getParentFragment() instanceof SearchDialog.ResultListener )  {
            listener12 = (SearchDialog.ResultListener) getParentFragment();
        } else if ( context instanceof SearchDialog.ResultListener ) {
            listener12 = (SearchDialog.ResultListener) context;
        }
        if ( getParentFragment() instanceof SearchDialog.ValueListener )  {
            editListener = (SearchDialog.ValueListener) getParentFragment();
        } else if ( context instanceof SearchDialog.ValueListener ) {
            editListener = (SearchDialog.ValueListener) context;
        }
        super.onAttach( context );
    }

    @Override
    public ArrayAdapter getDropdownAdapter( int dialogId ) {
        Context context = getContext();
        // A new session is opened on each call, and the dropdown lists the existing group names.
        DatabaseSession db_session = new DatabaseSession( context );
        return new ItemListAdapter( context, android.R.layout.simple_dropdown_item_1line,
                ShoppingItem.getGroupNames( db_session, true ) );
    }

    @Override
    public void onDialogResult( int dialogId, boolean isPositive, ConfigurableDialogFragment fragment ) {
        if ( isPositive ) {
            BaseBundle bundle = getArguments();
            boolean deleteGroup = bundle.getBoolean( "DGMA.delete" );
            String currentGroup = bundle.getString( "DGMA.group" );
            DatabaseSession db_session = new DatabaseSession( getContext() );
            if ( deleteGroup ) {
                ShoppingItem.setGroupByUuid( db_session, currentGroup, null );
                if ( listener12 != null ) {
                    listener12.onResult( dialogId, currentGroup, null );
                }
            } else {
                // The text is trimmed before comparing, so " Fruit " against "Fruit" counts as
                // unchanged, and then no callback fires at all.
                String editedGroup = getEditText().getText().toString().trim();
                if ( ! currentGroup.equals( editedGroup ) ) {
                    if ( editedGroup.length() == 0 ) {
                        editedGroup = null;
                    }
                    // An empty name means removal. With a ValueListener, the decision goes to
                    // onValueSelected and nothing is written here; without one, the group is
                    // cleared directly.
                    if ( editedGroup == null ) {
                        if ( editListener != null ) {
                            editListener.onValueSelected(  dialogId, currentGroup );
                            return;
                        } else {
                            ShoppingItem.setGroupByUuid( db_session, currentGroup, null );
                        }
                    } else {
                        // Renaming to a name that already exists goes to the ValueListener as
                        // onValueChanged when one is attached. Otherwise the rename is written at
                        // once.
                        if ( ShoppingItem.existsByUuid( db_session, editedGroup )
                                && editListener != null ) {
                            editListener.onValueChanged( dialogId, currentGroup, editedGroup );
                            return;
                        } else {
                            ShoppingItem.setGroupByUuid( db_session, currentGroup, editedGroup );
                        }
                    }
                    // Reached only after a direct database write, because the early returns above
                    // skip this report.
                    if ( listener12 != null ) {
                        listener12.onResult( dialogId, currentGroup, editedGroup );
                    }
                }
            }
        } else if ( listener12 != null ) {
            listener12.onResult( dialogId, null, null );
        }
    }

}
