package com.DorvaNia.rShopping;

interface ListScreen {
    /**************************************************************************
     * Callback to process a request.
     * @param request The object requesting the operation.
     * @return {@code true} if the request was handled; otherwise {@code false}.
     *************************************************************************/
    boolean handleRequest(ItemEditFragment request);

    void refresh();
    void showEmpty();
    void showError(int messageText);

    UndoManager getPresenter();

    void removeItem(long itemId);
    void renameItem(long itemId, String name);
}
