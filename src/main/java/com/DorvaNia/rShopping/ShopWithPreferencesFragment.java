/*
 * Shows the ShopWith preference rows through ShopWithPreferenceAdapter and keeps them in step with
 * two SharedPreferences files and the subscription state from the billing repository. onResume()
 * installs a new adapter and subscribes to both sources; onPause() undoes both subscriptions. The
 * state listener keeps the highest state code it has seen and, while that code is below 300, two
 * runnables take turns pressing the billing and primary rows. Turning the enable switch on starts
 * account sign-in; turning it off signs out and restarts the activity. Row actions end in
 * showStatusDialog, which maps a choice number to a purchase or one of four dialogs.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.lang.ref.WeakReference;

/** Preferences page for the ShopWith account and subscription. */
public class ShopWithPreferencesFragment extends PagedPreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener, BackgroundTaskDialogFragment.TaskCallbacks
{
	/**
	 * Recorded by onRowBound and pressed by the refresh runnables.
	 */
	private SettingViewHolder		billingRow;
	private SettingViewHolder		primaryRow;
	/**
	 * Highest-coded state received since the last account change; null before the first state and
	 * after the account flag changes.
	 */
	private SubscriptionBilling.SubState subscriptionStatus;

	private PreferenceListAdapter	adapter;

	/**
	 * Static and weak: set in onDialogAttached, read and cleared by dismissPendingDialog, and it
	 * does not by itself keep the dialog reachable.
	 */
	private static WeakReference	fragmentRef;

	// The billing and primary rows are refreshed in turn while the state code is below 300.
	private final Runnable			refreshBillingTask	= new Runnable()
														{
															@Override
															public void run()
															{
																if (subscriptionStatus != null
																		&& subscriptionStatus.getCode() < 300)
																{
																	if (billingRow != null)
																		billingRow.press();
																	// Example: a state of 200 posts the billing task
																	// after 1000 ms; it presses billing and posts this
																	// task 1000 ms later, which presses primary and
																	// posts billing 1500 ms later, so the pair repeats
																	// every 2.5 s until the code reaches 300 or more.
																	recyclerView.postDelayed(refreshPrimaryTask,
																			1000);
																}
															}
														};

	private final Runnable			refreshPrimaryTask	= new Runnable()
														{
															@Override
															public void run()
															{
																if (subscriptionStatus != null
																		&& subscriptionStatus.getCode() < 300)
																{
																	if (primaryRow != null)
																		primaryRow.press();
																	recyclerView.postDelayed(refreshBillingTask,
																			1500);
																}
															}
														};

	private final SubscriptionBilling.SubStateListener	statusListener		= new SubscriptionBilling.SubStateListener()
														{
															@Override
															public String getKey()
															{
																return "ShopWith";
															}

															@Override
															public void onState(SubscriptionBilling.SubState state)
															{
																// Does nothing while no account is set
																// (before sign-in).
																Context context = getContext();
																if (!Prefs.FeatureFlag.RSS_SW_ACCOUNT.isSet(context))
																	return;
																// Code 50 switches ShopWith off, writing only when
																// it is currently on; that write in turn reaches
																// onSharedPreferenceChanged and takes its switch-off
																// path.
																if (state.getCode() == 50)
																{
																	if (Prefs.FeatureFlag.RSS_SW_ENABLED
																			.isEnabled(context))
																		Prefs.FeatureFlag.RSS_SW_ENABLED
																				.put(context, false).commit();
																}
																else if (subscriptionStatus == null
																		|| state.getCode() > subscriptionStatus
																				.getCode())
																{
																	// Only a higher code replaces the stored state, so a
																	// 200 arriving after a 300 is ignored. Both tasks
																	// are removed before a new post, so only one refresh
																	// chain is ever queued.
																	subscriptionStatus = state;
																	if (adapter != null)
																		adapter.notifyDataSetChanged();
																	recyclerView.removeCallbacks(refreshPrimaryTask);
																	recyclerView.removeCallbacks(refreshBillingTask);
																	if (subscriptionStatus.getCode() < 300)
																		recyclerView.postDelayed(refreshBillingTask,
																				1000);
																}
															}
														};

	/**
	 * Returned by getChoices, this gives the adapter its rows in this order.
	 */
	private final Prefs.FeatureFlag[]	prefKeys	= { Prefs.FeatureFlag.RSS_SW_ABOUT,
			Prefs.FeatureFlag.RSS_SW_ENABLED, Prefs.FeatureFlag.RSS_SW_ACCOUNT,
			Prefs.FeatureFlag.RSS_SW_BILLING_STATUS, Prefs.FeatureFlag.RSS_SW_PRIMARY_UID };

	public ShopWithPreferencesFragment()
	{
		super();
	}

	ShopWithPreferencesFragment(int initialPage)
	{
		super(initialPage);
	}

	@Override
	boolean highlightPage(int page, Prefs.FeatureFlag key)
	{
		// While ShopWith is off, rows other than the switch and About highlight the switch.
		if (key != Prefs.FeatureFlag.RSS_SW_ENABLED
				&& key != Prefs.FeatureFlag.RSS_SW_ABOUT
				&& !Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(getContext()))
			key = Prefs.FeatureFlag.RSS_SW_ENABLED;
		return super.highlightPage(page, key);
	}

	@Override
	Prefs.FeatureFlag[] getChoices()
	{
		return prefKeys;
	}

	@Override
	public void onDialogAttached(int dialogType, BackgroundTaskDialogFragment dialogFragment)
	{
		fragmentRef = new WeakReference<>(dialogFragment);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (sharedPreferences != null && key != null && adapter != null)
		{
			Prefs.FeatureFlag accessKey = Prefs.fromKey(key);
			if (accessKey != null)
			{
				Context context = getContext();
				// The switch state is copied to the three dependent rows. Each setChecked call
				// sits to the left of ||, so every call runs even after an earlier one returned
				// true.
				if (accessKey == Prefs.FeatureFlag.RSS_SW_ENABLED)
				{
					boolean isChecked = accessKey.isEnabled(context);
					boolean isChanged =
							adapter.setChecked(Prefs.FeatureFlag.RSS_SW_ACCOUNT, isChecked);
					isChanged = adapter.setChecked(Prefs.FeatureFlag.RSS_SW_BILLING_STATUS,
							isChecked)
							|| isChanged;
					isChanged = adapter.setChecked(Prefs.FeatureFlag.RSS_SW_PRIMARY_UID, isChecked)
							|| isChanged;

					// On: the account row's action, handleAccountSignIn, runs 151 ms later. Off:
					// the background task dialog is shown, the pending billing state is cleared,
					// and closeAndRefresh runs once sign-out finishes.
					if (isChecked)
					{
						Runnable action = adapter.createAction(Prefs.FeatureFlag.RSS_SW_ACCOUNT);
						if (action != null)
							recyclerView.postDelayed(action, 151);
					}
					else
					{
						showStatusDialog(5);
						SubscriptionBilling billingRepository = ShopWithApplication.getRepository();
						billingRepository.clearStateIfMatches(billingRepository.createPendingState());
						FirebaseAccountManager.signOutAndRun(() -> closeAndRefresh());
					}

					// When any dependent row changed, the full refresh below is skipped.
					if (isChanged)
						return;
				}
				// A changed account forgets the known subscription state.
				else if (accessKey == Prefs.FeatureFlag.RSS_SW_ACCOUNT)
					subscriptionStatus = null;

				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.recycler_view, container, false);
		recyclerView = result.findViewById(R.id.recycler);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		// 1 is LinearLayoutManager.VERTICAL.
		layoutManager.setOrientation(1);
		recyclerView.setLayoutManager(layoutManager);
		return result;
	}

	@Override
	public void onResume()
	{
		Context context = getContext();
		Bundle args = getArguments();
		// A new adapter is built on each resume, starting at the "PFA_page" argument; without
		// arguments or a PreferencesActivity, the adapter from an earlier resume is kept.
		if (getPreferencesActivity() != null && args != null)
			recyclerView.setAdapter(
					adapter = new ShopWithPreferenceAdapter(args.getInt("PFA_page")));

		// Both preference files are watched. onPause() unregisters the same two and unsubscribes the
		// status listener.
		Prefs.getPrefs(context).registerOnSharedPreferenceChangeListener(this);
		Prefs.getPrefs(context, true).registerOnSharedPreferenceChangeListener(this);

		// Subscribed on every resume and unsubscribed in onPause(), so the listener only gets
		// states while the page is in the foreground.
		ShopWithApplication.getRepository().subscribe(statusListener);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		Context context = getContext();
		Prefs.getPrefs(context).unregisterOnSharedPreferenceChangeListener(this);
		Prefs.getPrefs(context, true).unregisterOnSharedPreferenceChangeListener(this);
		ShopWithApplication.getRepository().unsubscribe(statusListener);
		super.onPause();
	}

	// Dismiss the attached dialog, if it is still around.
	private void dismissPendingDialog()
	{
		// The reference is cleared whether or not a dialog was dismissed, so a second call does
		// nothing.
		if (fragmentRef != null && fragmentRef.get() != null)
			((DialogFragment) fragmentRef.get()).dismissAllowingStateLoss();
		fragmentRef = null;
	}

	/**
	 * Runs after sign-out: any attached task dialog is closed, the result code is set to -1 and
	 * the activity restarts.
	 */
	private void closeAndRefresh()
	{
		dismissPendingDialog();
		setResultOk(false);
		PreferencesActivity activity = (PreferencesActivity) getActivity();
		if (activity != null)
			activity.restartActivity(true, true);
	}

	// Null-safe Activity getter.
	private PreferencesActivity getPreferencesActivity()
	{
		return getActivity() instanceof PreferencesActivity
				? (PreferencesActivity) getActivity()
				: null;
	}

	private class ShopWithPreferenceAdapter extends PreferenceListAdapter
	{
		ShopWithPreferenceAdapter(int initialPage)
		{
			super(getPreferencesActivity(), initialPage, getChoices());
		}

		@Override
		Runnable createAction(Prefs.FeatureFlag key)
		{
			// Captured when the action is built, not when it runs.
			Context context = getContext();
			Runnable action = null;
			if (key == Prefs.FeatureFlag.RSS_SW_ACCOUNT)
				action = this::handleAccountSignIn;
			else if (key == Prefs.FeatureFlag.RSS_SW_PRIMARY_UID)
				action = this::handlePrimaryUid;
			else if (key == Prefs.FeatureFlag.RSS_SW_BILLING_STATUS)
				action = () ->
				{
					// 300 opens the Play subscriptions page, 200 starts a purchase.
					if (subscriptionStatus != null)
					{
						setResultOk(true);
						if (subscriptionStatus.getCode() == 300)
						{
							try
							{
								if (context != null)
									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/"
													+ "store/account/subscriptions")));
							}
							catch (Throwable t)
							{
							}
						}
						else if (subscriptionStatus.getCode() == 200)
							showStatusDialog(1);
					}
				};
			else if (key == Prefs.FeatureFlag.RSS_SW_ABOUT)
				action = this::showSupportDialog;
			else
				action = super.createAction(key);
			return action;
		}

		@Override
		Runnable createSecondaryAction(Prefs.FeatureFlag key)
		{
			// About has a second action: when ShopWith is on it shows the event log dialog,
			// otherwise the same support dialog as its main action.
			return key == Prefs.FeatureFlag.RSS_SW_ABOUT ? this::handleAboutTap
					: super.createSecondaryAction(key);
		}

		private void handleAboutTap()
		{
			if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(activity))
				showStatusDialog(4);
			else
				showSupportDialog();
		}

		@Override
		boolean isInitiallyChecked(Prefs.FeatureFlag key)
		{
			// Every dependent row starts checked exactly when the enable switch is on.
			if (key == Prefs.FeatureFlag.RSS_SW_ENABLED || key == Prefs.FeatureFlag.RSS_SW_ABOUT)
				return super.isInitiallyChecked(key);
			else
				return Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(getContext());
		}

		@Override
		void onRowBound(Prefs.FeatureFlag key, SettingViewHolder holder)
		{
			if (key == Prefs.FeatureFlag.RSS_SW_BILLING_STATUS)
				billingRow = holder;
			else if (key == Prefs.FeatureFlag.RSS_SW_PRIMARY_UID)
				primaryRow = holder;
		}

		@Override
		String bindSubtitle(Prefs.FeatureFlag key, String subtitle)
		{
			Context context = getContext();
			String title = null;
			if (key == Prefs.FeatureFlag.RSS_SW_PRIMARY_UID)
			{
				// Another account is primary: show its name and e-mail.
				if (!FirebaseAccountManager.isPrimaryAccount(context)
						&& FirebaseAccountManager.getPrimaryUid(context) != null)
				{
					String name = Prefs.FeatureFlag.RSS_SW_PRIMARY_NAME.getString(context);
					String email = Prefs.FeatureFlag.RSS_SW_PRIMARY_EMAIL.getString(context);
					title = (name == null || name.isEmpty()
							? getString(R.string.firebase_subscription_name)
							: name) + " <"
							+ (email == null || email.isEmpty()
									? getString(R.string.firebase_subscription_name)
									: email)
							+ ">";
				}
				else if (FirebaseAccountManager.isPrimaryAccount(context) && subscriptionStatus != null
						&& subscriptionStatus.getCode() == 300)
					title = getString(R.string.firebase_claimed_subscription_unknown);
				else
					title = getString(R.string.firebase_claimed_current_user);
			}
			else if (key == Prefs.FeatureFlag.RSS_SW_BILLING_STATUS)
				title = subscriptionStatus == null ? getString(R.string.firebase_subscription_name)
						: subscriptionStatus.getMessage(context);
			else if (key == Prefs.FeatureFlag.RSS_SW_ACCOUNT)
			{
				com.google.firebase.auth.FirebaseUser user = FirebaseAccountManager.getCurrentUser();
				String account;
				if (user != null)
				{
					String name = user.getDisplayName();
					String email = user.getEmail();
					// A missing name falls back to firebase_subscription_name and a missing e-mail
					// to a fixed placeholder, so a user without a name gives "<that string> <their
					// e-mail>".
					account = (name == null ? getString(R.string.firebase_subscription_name) : name)
							+ " <" + (email == null ? "???@???.com" : email) + ">";
				}
				else
					account = getString(R.string.firebase_subscription_name);

				// The "[email]" token in the string resource is replaced by the account text.
				title = getString(R.string.firebase_attached_user).replace("[email]", account);
			}
			else
				return super.bindSubtitle(key, subtitle);
			// The subtitle shown is whatever searchController.setItemValue returns for the title
			// built above.
			return activity.searchController.setItemValue(key, category, title);
		}

		private void handleAccountSignIn()
		{
			// Shows the background task dialog, signs out, then starts sign-in once sign-out
			// finishes.
			showStatusDialog(5);
			FirebaseAccountManager.signOutAndRun(() -> finishAfterRefresh());
		}

		// Dismiss the attach dialog and start the sign-in flow.
		private void finishAfterRefresh()
		{
			dismissPendingDialog();
			PreferencesActivity preferencesActivity = getPreferencesActivity();
			if (preferencesActivity != null)
				FirebaseAccountManager.requestSignIn(preferencesActivity,
						preferencesActivity.resultLauncher);
		}

		private void handlePrimaryUid()
		{
			// Does nothing unless a user is signed in.
			if (FirebaseAccountManager.getCurrentUid() != null)
			{
				setResultOk(true);
				showStatusDialog(2);
			}
		}

		private void showSupportDialog()
		{
			showStatusDialog(3);
		}
	}

	void setResultOk(boolean withSuccess)
	{
		PreferencesActivity preferencesActivity =
				getActivity() instanceof PreferencesActivity ? (PreferencesActivity) getActivity()
						: null;
		// 4398 on success, -1 otherwise.
		if (preferencesActivity != null)
			preferencesActivity.setResultCode(withSuccess ? 4398 : -1);
	}

	/**
	 * 1 launches the purchase flow and shows no dialog; 2 to 5 build the connect, support message,
	 * event log and background task dialogs. Any other value does nothing. Each dialog gets the
	 * tag "ShopWith" plus the choice, for example "ShopWith5", and the choice is also passed to
	 * the dialog factories.
	 */
	private void showStatusDialog(int choice)
	{
		Context context = getContext();
		FragmentActivity activity = getActivity();
		DialogFragment dialog = null;
		switch (choice)
		{
			case 1:
				if (context != null && activity != null)
					ShopWithApplication.getRepository().launchPurchase(activity);
				break;
			case 2:
				dialog = ShopWithConnectFragment.newInstance(context, choice);
				break;
			case 3:
				dialog = MessageDialogFragment.newInstance(choice, R.string.firebase_sign_in_mesaage,
						R.string.firebase_sign_in, R.string.firebase_read_only);
				break;
			case 4:
				dialog = new ConfigurableDialogFragment.Builder(context, choice)
						.setTitleResource(R.string.firebase_sending_log)
						.setMessage(EventLog.getInstance().dump())
						.setPositiveResource(R.string.done).build();
				break;
			case 5:
				dialog = BackgroundTaskDialogFragment.newInstance(choice, null);
				break;
		}
		if (dialog != null)
			dialog.show(getChildFragmentManager(), "ShopWith" + choice);
	}
}
