package com.DorvaNia.rShopping;

/**
 * Counts shown on the three filter tabs of ItemChooseFilterTabs: needed (item tab), in basket
 * (store tab) and purchased (label tab).
 */
final class TabState {
    final int itemCount;
    final int storeCount;
    final int labelCount;

    TabState(int itemCount, int storeCount, int labelCount) {
        this.itemCount = itemCount;
        this.storeCount = storeCount;
        this.labelCount = labelCount;
    }
}
