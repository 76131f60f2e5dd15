package com.DorvaNia.rShopping;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

@SuppressWarnings("ConstantConditions")
class LabelTable implements rShoppingProvider.TableHandler {
    private void notifyChanged(rShoppingProvider.RequestInfo requestInfo) {
        IntentReceiver.scheduleWidgetUpdate(requestInfo.context);
    }

    static Uri labelUri(String uuid) {
        return labelUriWithId(uuid, 0L);
    }

    static Uri labelUriWithId(String uuid, long id) {
        return ShoppingContract.buildUri(uuid, "label", id);
    }

    public static Uri labelUriByName(String uuid, String name) {
        return ShoppingContract.buildUriPath(uuid, "label", name, null);
    }

    /**************************************************************************
     * Method to insert a record into the table of this handler.
     * @param requestInfo Context object exchanged between this object and
     *                    the provider hierarchy.
     * @param initialValues A set of column_name/value pairs to add to the database.
     * @return The Uri of the inserted row.
     *************************************************************************/
    @Override
    public Uri insert2(rShoppingProvider.RequestInfo requestInfo, ContentValues initialValues) {
        long key = requestInfo.database.insert("label", null, initialValues);
        Uri result = labelUriWithId(requestInfo.uuid, key);

        notifyChanged(requestInfo);
        return result;
    }

    /**************************************************************************
     * Method to query records from the table of this handler.
     * @param source Context object exchanged between this object and
     *               the provider hierarchy.
     * @param queryArgs Structured information about the request as received
     *                  by the provider.
     * @param projection A list of which columns to return.
     * @param sortOrder How to order the rows.
     * @return A cursor object referring to the selected data rows.
     *************************************************************************/
    @Override
    public Cursor query2(
            rShoppingProvider.RequestInfo source,
            QueryArgs queryArgs,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        long labelId;
        SelectionBuilder assembler;

        if(source.firstId == 0 && source.firstUuid == null && queryArgs.setClause == null) {
            return source.database.query(queryArgs.tableFor("label"), projection, selection, selectionArgs, queryArgs.groupBy, null, sortOrder, queryArgs.limit);
        } else {
            labelId = source.firstId;

            if(source.firstUuid != null) {
                labelId = rShoppingProvider.queryLong(source.database, "label", "label_id", source.firstUuid);
                if (labelId == 0) {
                    return new EmptyCursor(projection);
                }//if
            }//if

            assembler = new SelectionBuilder(selection, selectionArgs, 1);

            if(labelId != 0) {
                assembler.appendEqualsText(ShoppingContract.qualifiedLabelIdSelection, String.valueOf(labelId));
            }//if

            selection = assembler.getSelection();
            selectionArgs = assembler.getSelectionArgs();

            return source.database.query(queryArgs.tableFor("label"), projection, selection, selectionArgs, queryArgs.groupBy, null, sortOrder, queryArgs.limit);
        }//if..else
    }

    @Override
    public int delete2(rShoppingProvider.RequestInfo requestInfo, String selection, String[] selectionArgs) {
        long labelId;
        int result;

        if(requestInfo.firstUuid != null) {
            labelId = rShoppingProvider.queryLong(requestInfo.database, "label", "label_id", requestInfo.firstUuid);
            if (labelId == 0) {
                result = 0;
            } else {
                SelectionBuilder assembler = new SelectionBuilder(selection, selectionArgs, 1);

                if (labelId != 0) {
                    assembler.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
                }//if

                result = requestInfo.database.delete("label", assembler.getSelection(), assembler.getSelectionArgs());
                if (result > 0) {
                    notifyChanged(requestInfo);
                }//if
            }//if..else
        } else {
            labelId = requestInfo.firstId;

            SelectionBuilder assembler = new SelectionBuilder(selection, selectionArgs, 1);

            if (labelId != 0) {
                assembler.appendEqualsText(ShoppingContract.labelIdSelection, String.valueOf(labelId));
            }//if

            result = requestInfo.database.delete("label", assembler.getSelection(), assembler.getSelectionArgs());

            if (result > 0) {
                notifyChanged(requestInfo);
            }//if
        }//if..else

        return result;
    }

    /**************************************************************************
     * Method to hander data updates into the table of this handler.
     * @param source Context object exchanged between this object and
     *               the provider hierarchy.
     * @param queryArgs Structured information about the request as received
     *                  by the provider.
     * @param newData Optional set of column_name/value pairs to add to the database.
     * @param selection Which rows to update.
     * @param selectionArgs A list of values to be inserted into the selection clause
     *                      at the points where a <i>?</i> is present in the {@code selection}
     *                      argument.
     * @return The number of rows that were updated.
     *************************************************************************/
    @Override
    public int update2(
            rShoppingProvider.RequestInfo source,
            QueryArgs queryArgs,
            ContentValues newData,
            String selection,
            String[] selectionArgs) {
        int result;
        long labelId;

        if(source.firstUuid != null) {
            labelId = rShoppingProvider.queryLong(source.database, "label", "label_id", source.firstUuid);
            if (labelId == 0) {
                result = 0;
            } else {
                SelectionBuilder assembler = new SelectionBuilder(selection, selectionArgs, 1);

                if (labelId != 0) {
                    assembler.appendEquals(ShoppingContract.qualifiedLabelIdSelection, labelId);
                }//if

                if (queryArgs.setClause == null) {
                    result = source.database.update("label", newData, assembler.getSelection(), assembler.getSelectionArgs());
                } else {
                    result = rShoppingProvider.executeUpdate(source.database, "UPDATE ".concat("label").concat(" SET ").concat(queryArgs.setClause.replace(';', ' ')).concat(" WHERE ").concat(assembler.getSelection()), assembler.getSelectionArgs());
                }//if..else

                if (result > 0) {
                    notifyChanged(source);
                }//if
            }//if..else
        } else {
            labelId = source.firstId;

            SelectionBuilder assembler = new SelectionBuilder(selection, selectionArgs, 1);

            if (labelId != 0) {
                assembler.appendEquals(ShoppingContract.qualifiedLabelIdSelection, labelId);
            }//if

            if (queryArgs.setClause == null) {
                result = source.database.update("label", newData, assembler.getSelection(), assembler.getSelectionArgs());
            } else {
                result = rShoppingProvider.executeUpdate(source.database, "UPDATE ".concat("label").concat(" SET ").concat(queryArgs.setClause.replace(';', ' ')).concat(" WHERE ").concat(assembler.getSelection()), assembler.getSelectionArgs());
            }//if..else

            if (result > 0) {
                notifyChanged(source);
            }//if
        }//if..else

        return result;
    }
}
