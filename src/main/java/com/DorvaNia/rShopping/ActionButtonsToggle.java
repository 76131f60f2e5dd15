package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/*
    Option button that switches the display of action buttons and cycles the selection state.
 */
class ActionButtonsToggle extends ItemStateButton {
    /**
     * Only 0, 1 or 2; updateView forces anything else to 1. Clicking cycles 0→1→2→0 when the
     * basket is allowed, otherwise 0→1→0.
     */
    private int state;
    private boolean showActionButtons;
    private final TextView titleView;
    private final TextView subtitleView;
    AnimatorSet animatorSet;
    final boolean basketAllowed;

    ActionButtonsToggle(View rootView, Bundle savedInstanceState){
        super(rootView);

        final Context context = rootView.getContext();

        titleView = rootView.findViewById(R.id.text1);
        subtitleView = rootView.findViewById(R.id.text2);

        basketAllowed = Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context);

        // Same keys as saveState; without saved state the action-button flag comes from
        // preferences.
        state = savedInstanceState == null ? 0 : savedInstanceState.getInt("DABEBSS_STATE");
        showActionButtons = savedInstanceState == null ? Prefs.FeatureFlag.RSS_ACTION_BUTTONS.isEnabled(context)
                : savedInstanceState.getBoolean("DABEBSS_ACTION_BUTTONS");
    }

    /*
        Animate changing the text in the main title and subtitle.
     */
    private void animateTextChange(final boolean animate, final String newTitle, final String newSub){
        AnimatorSet firstHalf = new AnimatorSet();
        AnimatorSet rest = new AnimatorSet();
        // Ending the running set first fires its end listener, so stale text is written before the
        // new animation replaces it.
        if(animatorSet != null && animatorSet.isRunning())
            animatorSet.end();
        animatorSet = new AnimatorSet();
        // Text shrinks to a quarter of its size before growing back.
        final float blur = 0.25f;
        if(animate){
            //  Shrink the text and then grow it back.
            firstHalf.playTogether(ObjectAnimator.ofFloat(titleView, "scaleX", 1.0f, blur),
                    ObjectAnimator.ofFloat(titleView, "scaleY", 1.0f, blur),
                    ObjectAnimator.ofFloat(subtitleView, "scaleX", 1.0f, blur),
                    ObjectAnimator.ofFloat(subtitleView, "scaleY", 1.0f, blur));
            rest.playTogether(ObjectAnimator.ofFloat(titleView, "scaleX", blur, 1.0f),
                    ObjectAnimator.ofFloat(titleView, "scaleY", blur, 1.0f),
                    ObjectAnimator.ofFloat(subtitleView, "scaleX", blur, 1.0f),
                    ObjectAnimator.ofFloat(subtitleView, "scaleY", blur, 1.0f));
        } else {
            //  Fade out and back in.
            firstHalf.playTogether(ObjectAnimator.ofFloat(titleView, "alpha", 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(subtitleView, "alpha", 1.0f, 0.0f));
            rest.playTogether(ObjectAnimator.ofFloat(titleView, "alpha", 0.0f, 1.0f),
                    ObjectAnimator.ofFloat(subtitleView, "alpha", 0.0f, 1.0f));
        }
        // The text swaps at the midpoint, while it is smallest or fully transparent, so the change
        // is hidden.
        firstHalf.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                //  Change the displayed text when the first half is done.
                titleView.setText(newTitle);
                subtitleView.setText(newSub);
            }
        });
        firstHalf.setInterpolator(new DecelerateInterpolator());
        rest.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playSequentially(firstHalf, rest);
        animatorSet.start();
    }

    //  Either initialize the control or respond to a state change.
    private void updateView(boolean animate){

        int nextPos;
        //  Update basic operation in case this isn't initial setup.
        applyStateVisuals(state, true, showActionButtons);

        String mainText;
        String subText;

        final Context context = titleView.getContext();
        //  The string we want to use to show the current state.
        int stateStringId;
        //  The string used to show the state we'll be switching to.
        int nextStringId;
        switch(state){
            case 0:
                stateStringId = R.string.button_state_none;
                nextStringId = R.string.button_state_basket;
                nextPos = 1;
                break;
            case 2:
                stateStringId = R.string.button_state_basket;
                nextStringId = R.string.button_state_buy;
                nextPos = 0;
                break;
            default:
                // Any out-of-range value, such as one from a bad saved state, is treated as 1.
                if(state != 1)
                    //  Invalid.
                    state = 1;
                //  Shown state and next state depend on whether the option to put items in a
                //  basket is active.
                stateStringId = basketAllowed ? R.string.button_state_buy : R.string.button_state_basket;
                nextStringId = R.string.button_state_clear;
                nextPos = basketAllowed ? 2 : 0;
        }
        // Main text names the action a tap on the card gives. While buttons show, it reads "off"
        // with the current state. Otherwise it reads "on" with the next state. The subtitle holds
        // the other phrase.
        if(showActionButtons) {
            mainText = context.getString(R.string.text_action_buttons_off).
                    replace("[state]", context.getString(stateStringId));
            subText = "(" + context.getString(R.string.text_action_buttons_on).
                    replace("[state]", context.getString(nextStringId)) + ")";
        } else {
            mainText = context.getString(R.string.text_action_buttons_on).
                    replace("[state]", context.getString(nextStringId));
            subText = "(" + context.getString(R.string.text_action_buttons_off).
                    replace("[state]", context.getString(stateStringId)) + ")";
        }
        animateTextChange(animate, mainText, subText);
        // Copied to a final local for the listener; each updateView replaces the listener, so a
        // click always uses the latest next state.
        final int clickState = nextPos;
        rootView.setOnClickListener(new DebouncedClickListener() {
            @Override public void onClick(View v) {
                super.onClick(v);
                state = clickState;
                // Clicks fade the text; only changes made elsewhere use the shrink animation.
                updateView(false);
            }
        });
    }

    //  The hosting activity is telling us that the user changed the state
    //  of the action buttons card via some other control. Change the text of this button.
    void setShowActionButtons(boolean showThem){
        // Showing the buttons steps the state back one place in the click cycle and hiding steps
        // it forward. With the basket allowed, showing turns 0 into 2 and hiding turns 1 into 2.
        if(showThem != showActionButtons){
            showActionButtons = showThem;
            if(showActionButtons){
                //  Action buttons were just enabled.
                switch(state){
                    case 0:
                        state = basketAllowed ? 2 : 1;
                        break;
                    case 2:
                        state = 1;
                        break;
                    default:
                        state = 0;
                }
            } else {
                //  Action buttons were just hidden.
                switch(state){
                    case 0:
                        state = 1;
                        break;
                    case 2:
                        state = 0;
                        break;
                    default:
                        state = basketAllowed ? 2 : 0;
                        break;
                }
            }
            // Only an actual change animates with scaling; otherwise the text is refreshed with a
            // fade.
            updateView(true);
        } else
            updateView(false);
    }

    void saveState(Bundle instanceState){
        instanceState.putInt("DABEBSS_STATE", state);
        instanceState.putBoolean("DABEBSS_ACTION_BUTTONS", showActionButtons);
    }
}
