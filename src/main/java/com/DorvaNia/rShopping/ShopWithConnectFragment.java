/*
 * Links this client with another through pass-codes carried by a SessionSyncTask. refreshView
 * picks one of two modes: entry mode (alternate user, or no subscription state with code 300),
 * where typed codes start a user-entered exchange, and primary mode, where a new exchange's key is
 * shown for the other client to type. The exchange reports back through exchangeCallback on the
 * main handler, which saves the identity it got and shows child dialog 1, 2 or 3 via showDialog;
 * their results arrive in onDialogResult. Lifecycle callbacks pair the auth listener
 * (onStart/onStop) and the exchange and subscription listener (onResume/onDestroyView), and
 * onSaveInstanceState keeps the exchange key and identity across recreation.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Dialog for linking clients by pass-codes: either this client shows its pass-codes for another
 * client to enter, or the pass-codes of another client are entered here.
 */
public class ShopWithConnectFragment extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
    /**
     * Null when no exchange exists. isPrimary reports the flag given as its second constructor
     * argument, which is saved and restored as the user-entered flag.
     */
    private SessionSyncTask exchange;
    /**
     * Identity from the last successful exchange, set together with email and displayName; dialog
     * 2 shows it.
     */
    private String google_uid;
    private String email;
    private String displayName;
    /**
     * True when the signed-in account is not the primary account, or after the unlink button flips
     * it; true selects entry mode.
     */
    private boolean alternateUser;
    /**
     * Holds the error state with the highest code seen while this fragment exists; a code of 300
     * together with a false alternateUser selects primary mode.
     */
    private SubscriptionBilling.SubState connectionInfo;
    /**
     * Show actions that threw IllegalStateException wait here until onResume posts them to the main
     * handler.
     */
    private final ConcurrentLinkedQueue pendingDialogs = new ConcurrentLinkedQueue();
    private final SubscriptionBilling.SubStateListener connectionListener = new SubscriptionBilling.SubStateListener() {

        @Override
        public String getKey() {
            return "ShopWithConnect";
        }

        @Override
        public void onState(SubscriptionBilling.SubState substate) {
            // States without showError are ignored, and a code equal to or below the held one
            // never replaces it.
            if (substate.showError && ((connectionInfo == null) ||
                    (substate.getCode() > connectionInfo.getCode()))) {
                connectionInfo = substate;
                refreshView();
            }
        }
    };
    final private SessionSyncTask.SyncCallback exchangeCallback =
            new SessionSyncTask.SyncCallback() {
        @Override
        public Handler getHandler() {
            return HandlerThreads.mainHandler;
        }

        @Override
        public void onResult(boolean result, String google_uid, String email, String displayName) {
            Context appContext = getContext();
            // The stored primary user is cleared on every result, so only the uid-mismatch branch
            // below leaves one saved.
            new PrimaryUserStore().savePrimary(appContext, null, null, null);
            // A failed sync or a missing uid shows dialog 3 instead. The identity fields kept here
            // are used by dialog 2 and saved by onSaveInstanceState.
            if (result && (google_uid != null)) {
                ShopWithConnectFragment.this.google_uid = google_uid;
                ShopWithConnectFragment.this.email = email;
                ShopWithConnectFragment.this.displayName = displayName;
                final PreferencesActivity parent;
                if (getActivity() instanceof PreferencesActivity)
                    parent = (PreferencesActivity) getActivity();
                else
                    parent = null;
                // Three outcomes: primary mode with code 300 saves the user info and sets result
                // 4396; a uid different from the signed-in one is saved as primary with result
                // 4397; a matching uid saves nothing. initBilling and dialog 2 follow in every
                // case.
                if ((!alternateUser) && (connectionInfo != null) &&
                        (connectionInfo.getCode() == 300)) {
                    UserInfoUpdater schemeManager =
                            new UserInfoUpdater(google_uid, email, displayName);
                    schemeManager.saveUserInfo(appContext);
                    if (parent != null)
                        parent.setResultCode(4396);
                } else if (!google_uid.equals(FirebaseAccountManager.getCurrentUid())) {
                    new PrimaryUserStore().savePrimary(appContext, google_uid, email, displayName);
                    if (parent != null)
                        parent.setResultCode(4397);
                }
                ShopWithApplication.getRepository().initBilling();
                showDialog(2);
            } else
                showDialog(3);
        }
    };
    final private FirebaseAccountManager.AuthStateCallback authListener =
            new FirebaseAccountManager.AuthStateCallback() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    // Recomputed on every auth change, which overrides any flip made by the unlink
                    // button.
                    alternateUser = !FirebaseAccountManager.isPrimaryAccount(
                            ShopWithConnectFragment.this.getContext());
                    refreshView();
                }
            };

    private void showDialog(final int which) {
        // While a child dialog is up, auth changes no longer redraw this view; onDialogResult
        // registers the listener again for results other than 2 and 3.
        FirebaseAccountManager.unregisterAuthListener(authListener);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        DialogFragment fragment;

        boolean hideAnyOpenDialog = false;
        // Ids 1 to 3 use the tag format of showDialogFragment, so any dialog already open under
        // them is passed to tx.remove. commit is called only when one was found.
        for (int i = 1; i < 4; ++i) {
            // Tags "DSWC_DIALOG_TAG.1" to ".3", the same format showDialogFragment uses.
            String tag = "DSWC_DIALOG_TAG.".concat(Integer.toString(i));
            Fragment openDialog = manager.findFragmentByTag(tag);
            if (openDialog != null) {
                tx.remove(openDialog);
                hideAnyOpenDialog = true;
            }
        }
        if (hideAnyOpenDialog)
            tx.commit();
        Context appContext = getContext();

        switch (which) {
            case 1:
                // Dialog 1 shows the exchange key in place of "[codes]", so exchange must be set
                // first, as the entry-mode listener does before calling this.
                fragment = new ConfigurableDialogFragment.Builder(appContext,
                        which).setTitleResource(R.string.share_with)
                        .setMessageResourceReplaced(R.string.dshopwith_b, "[codes]",
                                exchange.getKey()).setPositiveResource(android.R.string.cancel)
                        .build();
                break;
            case 2:
                int id;
                // The message follows the same test that chose the save branch in onResult.
                if ((!alternateUser) && (connectionInfo != null) &&
                        (connectionInfo.getCode() == 300))
                    id = R.string.s_saved;
                else
                    id = R.string.s_s_done;

                // displayName and email must both be non-null here, or concat throws
                // NullPointerException.
                String supplement = displayName.concat(" <").concat(email).concat(">");
                fragment = new ConfigurableDialogFragment.Builder(appContext,
                        which).setTitleResource(R.string.login_menu_option)
                        .setMessageResourceReplaced(id,
                                "[name]", supplement)
                        .setPositiveResource(R.string.continue_button).build();
                break;
            case 3:
                // A failed sync says so; its OK closes this dialog, as a result of 3 does.
                fragment = new ConfigurableDialogFragment.Builder(appContext,
                        which).setTitleResource(R.string.share_with)
                        .setMessageResource(R.string.operation_failed)
                        .setPositiveResource(R.string.Alert_DIALOG_OK_BUTTON).build();
                break;
            // Any other id shows nothing beyond clearing the open dialogs.
            default:
                fragment = null;
                break;
        }
        if (fragment != null) {
            DialogFragment theFragment = fragment;
            int theWhich = which;
            // Wrapped in a Runnable so the same show can be replayed later.
            Runnable showFragment = () -> showDialogFragment(theFragment, theWhich);
            // FragmentManager throws IllegalStateException when a show comes after the state was
            // saved; the Runnable then waits in pendingDialogs for onResume.
            try {
                showFragment.run();
            } catch (final IllegalStateException exception) {
                // shown once the fragment resumes
                pendingDialogs.add(showFragment);
            }
        }
    }

    private void refreshView() {
        Context appContext = getContext();
        // Nothing is updated once getContext returns null.
        if (appContext == null)
            return;
        final AutoCompleteTextView editText = getEditText();
        final TextView header = warningView;
        // With no signed-in uid, dismiss is called instead.
        if (FirebaseAccountManager.getCurrentUid() != null) {
            // Stops the exchange only when leaving primary mode, flips alternateUser and redraws,
            // switching between the two modes.
            DebouncedClickListener logoutListener = new DebouncedClickListener() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    if ((!alternateUser) && (exchange != null))
                        exchange.stop();
                    alternateUser = !alternateUser;
                    refreshView();
                }
            };

            if ((alternateUser) || (connectionInfo == null) || (connectionInfo.getCode() !=
                    300)) {
                // Entry mode stops a task made with a false second argument (the code-showing one)
                // and keeps a user-entered one running.
                if ((exchange != null) && (!exchange.isPrimary()))
                    exchange = exchange.stop();
                header.setVisibility(View.GONE);
                DebouncedClickListener primaryListener = new DebouncedClickListener() {
                    @Override
                    public void onClick(View view) {
                        super.onClick(view);
                        // An empty key clears the stored primary user and restarts the activity
                        // when hosted by PreferencesActivity; otherwise it does nothing.
                        String key = getEditText().getText().toString().trim();
                        if (!key.isEmpty()) {
                            if (exchange != null)
                                exchange.stop();
                            // Any running exchange is stopped before the new one replaces it, then
                            // dialog 1 reads the new key.
                            exchange = new SessionSyncTask(key, true, exchangeCallback);
                            ShopWithConnectFragment.this.showDialog(1);
                        } else if (getActivity() instanceof PreferencesActivity) {
                            new PrimaryUserStore().savePrimary(appContext, null, null, null);
                            ((PreferencesActivity)getActivity()).restartActivity(true, true);
                        }
                    }
                };
                // use simple text edit box to enter pass-codes
                editText.setHint(R.string.dshopwith_sessionkey);
                editText.setVisibility(View.VISIBLE);
                // Typed codes are upper-cased as they are entered.
                editText.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Every editor action, not only Done, runs the continue listener.
                editText.setOnEditorActionListener((v, actionId, event) ->
                        onEditorAction(primaryListener, v, actionId, event));
                editText.requestFocus();
                KeyboardUtils.showKeyboard(appContext, editText);
                progressBar.setVisibility(View.GONE);
                positiveView.setVisibility(View.VISIBLE);
                positiveView.setText(R.string.continue_button);
                positiveView.setOnClickListener(primaryListener);
                // Reached only in entry mode, so code 300 here means an alternate user; that user
                // gets an unlink button.
                if ((connectionInfo != null) && (connectionInfo.getCode() ==
                                        300)) {
                    negativeView.setVisibility(View.VISIBLE);
                    negativeView.setText(R.string.lso_unlink);
                    negativeView.setOnClickListener(logoutListener);
                } else
                    negativeView.setVisibility(View.GONE);
                messageView.setText(R.string.dshopwith_d);
            } else {   // Account is primary client
                // The reverse of entry mode: a user-entered task is stopped, and one with no key
                // is created when none remains; its getKey supplies the codes shown.
                if ((exchange != null) && (exchange.isPrimary()))
                    exchange = exchange.stop();
                if (exchange == null)
                    exchange = new SessionSyncTask(null, false, exchangeCallback);
                header.setVisibility(View.VISIBLE);
                String passCodes = getString(R.string.dshopwith_a);
                passCodes = passCodes.replace("[codes]", exchange.getKey());
                header.setText(passCodes);
                editText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                positiveView.setVisibility(View.VISIBLE);
                positiveView.setText(R.string.lso_unlink);
                positiveView.setOnClickListener(logoutListener);
                negativeView.setVisibility(View.GONE);
                messageView.setText(R.string.dshopwith_c);
            }
            messageView.setVisibility(View.VISIBLE);
            // the button row (okCancelLayout), which the base class shows only for a positive text
            ((View) positiveView.getParent()).setVisibility(View.VISIBLE);
        } else
            dismiss();
   }

    /**
     * The tag format must match the one showDialog searches for.
     */
    private void showDialogFragment(DialogFragment fragment, int dialogId) {
        String tag = "DSWC_DIALOG_TAG.".concat(Integer.toString(dialogId));
        fragment.show(getChildFragmentManager(), tag);
    }

    private static boolean onEditorAction(final View.OnClickListener listener,
                                          TextView textView, int actionId, KeyEvent event) {
        // The listener receives null instead of a view; the result true consumes the action.
        listener.onClick(null);
        return true;
    }

    static ShopWithConnectFragment newInstance(Context appContext, int dialogId) {
        ShopWithConnectFragment fragment = new ShopWithConnectFragment();
        // Only the title and custom menu are set here; the mode is chosen later by refreshView.
        Bundle args = new Builder(appContext, dialogId).setTitleResource(R.string.share_with)
                .setCustomMenu(R.menu.shopwithconnect).getArgs();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The exchange is rebuilt from the saved key and user-entered flag. It is started in
        // onResume, not here.
        if (savedInstanceState != null) {
            // The exchange is rebuilt from the saved key and user-entered flag. It is started in
            // onResume, not here.
            if (savedInstanceState.containsKey("DSWCSS_EXCHANGE_KEY"))
                exchange = new SessionSyncTask(savedInstanceState.getString("DSWCSS_EXCHANGE_KEY"),
                        savedInstanceState.getBoolean("DSWCSS_USER_ENTERED"), exchangeCallback);
            // A missing key leaves the field null and a missing secondary-user flag reads back as
            // false.
            google_uid = savedInstanceState.getString("DSWCSS_UID");
            email = savedInstanceState.getString("DSWCSS_EMAIL");
            displayName = savedInstanceState.getString("DSWCSS_NAME");
            alternateUser = savedInstanceState.getBoolean("DSWCSS_SECONDARY_USER");
        }

        if (rootView != null) {
            // The menu expand button is assumed to exist in the base layout; it is shown only when
            // a view was created.
            View button = rootView.findViewById(R.id.btn_menu_expand);
            button.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with onResume, which restarts the exchange and adds the listener back.
        if (exchange != null)
            exchange.stop();
        ShopWithApplication.getRepository().unsubscribe(connectionListener);
    }

    /**
     * Restarts the exchange, listens for subscription state and shows the dialogs that could not
     * be shown before.
     */
    @Override
    public void onResume() {
       super.onResume();
       // Covers both a running exchange and one just restored in onCreateView.
       if (exchange != null)
           exchange.reattachListener();
       ShopWithApplication.getRepository().subscribe(connectionListener);
       Runnable pendingDialog;
       // Drains the queue; each show is posted to the main handler, so it runs after onResume
       // returns.
       for(;;) {
           pendingDialog = (Runnable) pendingDialogs.poll();
           if (pendingDialog != null)
               HandlerThreads.mainHandler.post(pendingDialog);
           else
               break;
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each group is written only when set, so restoring falls back to null or false for
        // whatever is absent.
        if (exchange != null) {
            outState.putString("DSWCSS_EXCHANGE_KEY", exchange.getKey());
            outState.putBoolean("DSWCSS_USER_ENTERED", exchange.isPrimary());
        }
        if (google_uid != null) {
            outState.putString("DSWCSS_UID", google_uid);
            outState.putString("DSWCSS_EMAIL", email);
            outState.putString("DSWCSS_NAME", displayName);
        }
        if (alternateUser)
            outState.putBoolean("DSWCSS_SECONDARY_USER", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // onStart and onStop pair the auth listener registration.
        FirebaseAccountManager.registerAuthListener(authListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Removes the listener that onStart registered, matching the pair.
        FirebaseAccountManager.unregisterAuthListener(authListener);
        super.onStop();
    }

    @Override
    public void onDialogResult(int resultCode, boolean cancelled, ConfigurableDialogFragment form) {
        // A result of 1 stops the exchange and keeps whatever stop returns.
        if (resultCode == 1) {
            if (exchange != null)
                exchange = exchange.stop();
        }
        // Results 2 and 3 call dismiss. Any other result re-registers the auth listener that showDialog
        // removed.
        if ((resultCode != 2) && (resultCode != 3))
            FirebaseAccountManager.registerAuthListener(authListener);
        else
            dismiss();
    }
}
