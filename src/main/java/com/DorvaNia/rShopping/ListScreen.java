package com.DorvaNia.rShopping;

interface ListScreen {
    /**************************************************************************
     * Callback to process a request.
     * @param request The object requesting the operation.
     * @return {@code true} if the request was handled; otherwise {@code false}.
     *************************************************************************/
    boolean handleRequest(ItemEditFragment request);

    void refreshListAfterChange();
    void onBasketChanged();
    void showError(int messageText);

    UndoManager getPresenter();

    void onScanItemCode(long itemId);
    void onItemRenamed(long itemId, String name);
}
