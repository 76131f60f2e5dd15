package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/*
    Display and change a group of flags comprising one page of preferences.

    Each instance of this class knows which paged it represents, allowing the parent activity
    to scroll directly to a page when searching for a preference.
 */
abstract class PagedPreferenceFragment extends Fragment {
    protected RecyclerView recyclerView;

    private int currentPage;

    /*
        Construct this fragment for the default page.
     */
    public PagedPreferenceFragment(){
        super();
    }

    /*
        Construct this fragment for a specific page.
     */
    PagedPreferenceFragment(int page) {
        super();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field so the page survives fragment recreation.
        args.putInt("PFA_page", page);
        this.setArguments(args);
    }

    //  Return the list of flags controlled by this page.
    abstract Prefs.FeatureFlag[] getChoices();

    //  Briefly highlight one preference item in the list to show the user that this is what they
    //  are editing (or not).
    private void highlightItem(int position){
        // Null when the row is not laid out yet, for example if the scroll has not reached it.
        SettingViewHolder svh = (SettingViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
        if(svh != null)
            svh.flashPress();
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        // Pairs with the registration in onViewCreated, so the activity never keeps a detached
        // page.
        if(activity instanceof  PreferencesActivity)
            ((PreferencesActivity)activity).unregisterFragment(this);
        super.onDetach();
    }

    /*
        Find the position in the display of a control that may have been hidden or moved to another
        page.
     */
    protected int indexOfVisibleItem(final Prefs.FeatureFlag target,
                                     final Prefs.FeatureFlag[] choiceList,
                                     final PreferenceListAdapter adapter){
        // Only flags the adapter shows as initially checked take a row. Example: choices [A, B, C]
        // with B unchecked, target C gives 1; an unshown target gives -1.
        int rval = 0;

        for(int ii = 0; ii < choiceList.length; ++ii){
            final Prefs.FeatureFlag currFlag = choiceList[ii];
            if(adapter.isInitiallyChecked(currFlag)) {
                if (currFlag == target)
                    return rval;
                ++rval;
            }
        }
        return -1;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Missing arguments give -1. Arguments without the key give 0, which counts as a real
        // page.
        currentPage = args == null ? -1 : args.getInt("PFA_page");

        Context context = view.getContext();
        if(currentPage > -1 && context instanceof PreferencesActivity){
            //  Register our page number with the activity.
            PreferencesActivity activity = (PreferencesActivity)context;
            activity.registerFragment(currentPage, this);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Try to find the given preference on this page and highlight it if found.
     * @param page  The page we're looking for.
     * @param flag  The preference we're looking to highlight.
     * @return  True if the specified page matches this one and the preference was found.
     */
    boolean highlightPage(int page, Prefs.FeatureFlag flag){
        // recyclerView is null until a subclass sets it, and a page other than this one is never
        // searched.
        if(recyclerView != null && page == currentPage){
            int index = indexOfVisibleItem(flag, getChoices(), (PreferenceListAdapter)recyclerView.getAdapter());
            if(index != -1) {
                recyclerView.smoothScrollToPosition(index);
                // The one-second delay lets the smooth scroll bring the row on screen before it
                // flashes.
                recyclerView.postDelayed(() -> highlightItem(index), 1000);
                return true;
            }
        }
        return false;
    }
}
