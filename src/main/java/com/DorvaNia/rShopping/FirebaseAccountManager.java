/*
 * Signs the app into Firebase with a Google ID token and keeps the signed-in user, the database
 * backend and the sync listeners in static state. Interactive sign-in (requestSignIn, then
 * handleSignInResult) and silent sign-in (ensureSignedIn) both end in signInWithAccount. That
 * method stores the token, attaches authStateListener and signs in with the token as a credential.
 * Each auth change is handled on the named background handler thread: the backend and repository
 * subscription are replaced, then AuthStateCallback listeners are notified. signOutAndRun undoes
 * this, signing out of Firebase and Google and clearing the stored prefs before running its
 * callback on the main thread.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.Query;

abstract class FirebaseAccountManager
{
	/**
	 * Holds AuthStateCallback listeners; each one receives the FirebaseAuth instance after every
	 * handled auth change.
	 */
	private static final EventDispatcher authListeners = new EventDispatcher();
	/**
	 * Cached copy that only applyAuthState updates, so getCurrentUser and getCurrentUid lag behind
	 * Firebase until the background handler has run.
	 */
	private static com.google.firebase.auth.FirebaseUser currentUser;
	/**
	 * Backend for the signed-in user, replaced on every sign-in and set to null on sign-out.
	 */
	private static ShopSyncer database;
	private static final FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener()
	{
		@Override
		public void onAuthStateChanged(FirebaseAuth firebaseAuth)
		{
			// Moves the work onto the named handler thread, so backend swaps and pref writes
			// happen one after another instead of on the calling thread.
			runInBackground(()-> applyAuthState(firebaseAuth));
		}
		private static void applyAuthState(FirebaseAuth firebaseAuth)
		{
			final Context context = firebaseAuth.getApp().getApplicationContext();
			final EventLog log = EventLog.getInstance();

			currentUser = firebaseAuth.getCurrentUser();
			if (currentUser != null)
			{
				// The previous backend is unregistered before the new one is installed, so only
				// one stays registered.
				if (database != null)
					database.unregister();
				DbCoupler.setBackend(database = new ShopSyncer(com.google.firebase.database.FirebaseDatabase.getInstance()));
				// commit writes the uid synchronously before the account is logged and listeners
				// are notified.
				Prefs.FeatureFlag.RSS_SW_ACCOUNT.put(context, getCurrentUid()).commit();
				final String uid = lastFiveChars(getCurrentUid());
				log.append2("Account = " + uid + " (" + (isPrimaryAccount(context) ? "primary" : "secondary") + ")");
				// Any earlier listener is unsubscribed and detached (detach returns null) before a
				// fresh one is subscribed, so one listener is active per sign-in.
				if (syncListener != null)
				{
					ShopWithApplication.getRepository().unsubscribe(syncListener);
					syncListener = syncListener.detach(context);
				}

				ShopWithApplication.getRepository().subscribe(syncListener = new FirebaseSyncListener());
			}
			else
			{
				log.append2("Auth: logged out");
				if (database != null)
				{
					database.unregister();
					database = null;
				}
			}
			// Dispatch comes after currentUser and the backend are updated, so listeners that read
			// them see the new state.
			authListeners.dispatch(firebaseAuth);

			// Runs on sign-in and on sign-out alike.
			ShopWithApplication.getRepository().initBilling();
		}
	};

	/**
	 * Created lazily in FirebaseSyncListener.onState once a uid exists; signOutAndRun detaches it
	 * and clears the field.
	 */
	private static PrimarySubscriptionListener cloudListeners;
	private static boolean persistenceEnabled = false;
	/**
	 * Returns true only when the activity result is OK, the Google result succeeded and
	 * signInWithAccount found a token; in every other case it returns false.
	 */
	static boolean handleSignInResult(Context context, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			final com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result != null && result.isSuccess())
				return signInWithAccount(context, result.getSignInAccount());

		}
		return false;
	}
	/**
	 * If the stored primary uid is null or empty, the current uid is used instead, so an account
	 * with no stored primary counts as its own primary.
	 */
	static String getPrimaryUid(Context context)
	{
		final String primaryUid = context != null ? Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.getString(context) : (String) Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.defaultValue;
		return primaryUid == null || primaryUid.isEmpty() ? getCurrentUid() : primaryUid;
	}
	static void ensureSignedIn()
	{
		final Context context = FirebaseAuth.getInstance().getApp().getApplicationContext();
		if (getCurrentUser() != null)
			return;
		runInBackground(()-> silentSignIn(context));
	}
	/**
	 * The sign-in intent is launched only once persistence could be enabled; if that call throws,
	 * nothing is launched.
	 */
	static void requestSignIn(Context context, androidx.activity.result.ActivityResultLauncher launcher)
	{
		if (enablePersistence())
		{
			Intent signInIntent = getGoogleClient(context).getSignInIntent();
			launcher.launch(signInIntent);
		}
	}
	static void signOutAndRun(final Runnable r)
	{
		// Quits the same named handler thread that runInBackground and the sync listener post to,
		// before the listeners are detached.
		HandlerThreads.quitHandler("tease recovery confuse");
		final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
		final Context context = firebaseAuth.getApp().getApplicationContext();
		if (syncListener != null) syncListener = syncListener.detach(context);
		if (cloudListeners != null) cloudListeners = cloudListeners.detach();
		final Runnable afterSignOut = ()->signOut2(firebaseAuth, context, r);

		// All three primary prefs must be set; if any one is missing, savePrimary is called with
		// nulls and sign-out waits for that task to finish.
		final boolean hasPrimary = Prefs.FeatureFlag.RSS_SW_PRIMARY_EMAIL.isSet(context) && Prefs.FeatureFlag.RSS_SW_PRIMARY_UID.isSet(context) && Prefs.FeatureFlag.RSS_SW_PRIMARY_NAME.isSet(context);
		final Task<Void> removeTask = hasPrimary ? null : new PrimaryUserStore().savePrimary(context, null, null, null);
		if (removeTask != null)
			removeTask.addOnCompleteListener((svc)-> runAfterTask(afterSignOut, svc));
		else
			afterSignOut.run();
	}
	/**
	 * False when no primary can be found; for example, with no stored primary and a signed-in uid
	 * "abc", getPrimaryUid returns "abc" and the result is true.
	 */
	static boolean isPrimaryAccount(Context context)
	{
		final String primary = getPrimaryUid(context);
		final String current = getCurrentUid();
		return primary != null  && primary.equals(current);
	}
	static com.google.firebase.auth.FirebaseUser getCurrentUser()
	{
		return currentUser;
	}
	static String getCurrentUid()
	{
		if (currentUser == null)
			return null;
		return currentUser.getUid();
	}
	/**
	 * Turns the dispatcher's untyped onEvent2 into a typed onAuthStateChanged call.
	 */
	interface AuthStateCallback extends EventDispatcher.Listener
	{
		default void handleAuthChanged(FirebaseAuth firebaseAuth)
		{
			onAuthStateChanged(firebaseAuth);
		}
		@Override
		default void onEvent2(Object firebaseAuth)
		{
			handleAuthChanged((FirebaseAuth)firebaseAuth);
		}
		void onAuthStateChanged(FirebaseAuth firebaseAuth);
	}
	static void registerAuthListener(AuthStateCallback c)
	{
		// The current FirebaseAuth is sent straight away only when register returns true, so a new
		// listener learns the present state without waiting for a change.
		if (authListeners.register(c))
			authListeners.dispatchTo(c, FirebaseAuth.getInstance());
	}
	static void unregisterAuthListener(AuthStateCallback c)
	{
		authListeners.unregister(c);
	}
	/**
	 * Returns the last five characters, e.g. "abcdefgh" gives "defgh"; null or strings shorter
	 * than 5 give "(undefined)".
	 */
	static String lastFiveChars(String s)
	{
		if (s == null || s.length() < 5)
			return "(undefined)";
		return s.substring(s.length() - 5);
	}
	static void runInBackground(Runnable r)
	{
		HandlerThreads.post2("tease recovery confuse", r);
	}
	private static void signInWithToken(String token, FirebaseAuth firebaseAuth)
	{
		// The returned task is not observed; the outcome reaches authStateListener instead.
		firebaseAuth.signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(token, null));
	}
	private static void onGoogleAccount(Context context, GoogleSignInAccount account)
	{
		signInWithAccount(context, account);
	}
	/**
	 * On failure, signInWithAccount gets null and falls back to the token stored from an earlier
	 * sign-in.
	 */
	private static void onGoogleAccountError(Context context, Exception e)
	{
		signInWithAccount(context, null);
	}

	private static void silentSignIn(final Context context)
	{
		// Needs the enabled flag and working persistence; the user is checked again here because
		// an auth change may have run since ensureSignedIn.
		if (Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(context) && enablePersistence())
		{
			if (getCurrentUser() != null)
				return;
			final com.google.android.gms.auth.api.signin.GoogleSignInClient client = getGoogleClient(context);
			client.silentSignIn()
					.addOnSuccessListener((account)-> onGoogleAccount(context, account))
					.addOnFailureListener((err)-> onGoogleAccountError(context, err));
		}
	}

	private static void onSignedOut(Context context, Runnable r)
	{
		clearStoredCredentials(context);
		if (r != null)
			r.run();
	}
	private static void onSignOutComplete(Context context, Runnable r, Task<Void> task)
	{
		// Posted to the main handler so the stored credentials are cleared and the callback runs
		// on the main thread; the task result is ignored.
		HandlerThreads.mainHandler.post(()-> onSignedOut(context, r));
	}
	private static void signOut2(FirebaseAuth firebaseAuth, Context context, Runnable r)
	{
		firebaseAuth.signOut();
		com.google.android.gms.auth.api.signin.GoogleSignInClient client = getGoogleClient(context);
		client.signOut()
				.addOnCompleteListener((svc)-> onSignOutComplete(context, r, svc));
	}
	/**
	 * Runs r on the main thread whether the task succeeded or not.
	 */
	private static void runAfterTask(Runnable r, Task<Void> task)
	{
		HandlerThreads.mainHandler.post(r);
	}
	private static void clearStoredCredentials(Context context)
	{
		Prefs.remove(context, Prefs.FeatureFlag.RSS_SW_ACCOUNT, Prefs.FeatureFlag.RSS_SW_ID_TOKEN, Prefs.FeatureFlag.RSS_SW_PRIMARY_UID, Prefs.FeatureFlag.RSS_SW_PRIMARY_NAME, Prefs.FeatureFlag.RSS_SW_PRIMARY_EMAIL);
	}
	private static void startCloudMessaging(Context context)
	{
		// setStore's return value is the listener that gets attached, and it is attached only when
		// that value and the user query are both non-null.
		if (ShopWithApplication.getStore(context) == null)
		{
			PermissionSyncListener listener = new PermissionSyncListener(context);
			listener = ShopWithApplication.setStore(context, listener);
			final Query root = PermissionDatabase.getUserRef(context, null);
			if (listener != null && root != null)
				root.addChildEventListener(listener);
		}
	}
	private static boolean enablePersistence()
	{
		// Firebase allows setPersistenceEnabled only before the database is used; if it throws,
		// false is returned and the next call tries again.
		if (!persistenceEnabled)
		{
			try
			{
				com.google.firebase.database.FirebaseDatabase.getInstance().setPersistenceEnabled(true);
				persistenceEnabled = true;
			}
			catch (Throwable ignore)
			{
				// ignored; retried on the next call
			}
		}
		return persistenceEnabled;
	}
	private static void stopCloudMessaging(Context context)
	{
		final PermissionSyncListener listener = ShopWithApplication.getStore(context);
		if (listener != null)
		{
			listener.clearAll();
			final Query root = PermissionDatabase.getUserRef(context, null);
			// The store entry is cleared only when the user query exists; otherwise the cleared
			// listener stays stored.
			if (root != null)
			{
				root.removeEventListener(listener);
				ShopWithApplication.setStore(context, null);
			}
		}
	}
	static boolean signInWithAccount(Context context, GoogleSignInAccount account)
	{
		// With no account, the token saved by storeTokenAndSignIn is reused; a null or empty token
		// leads to a full sign-out and a false result.
		final String token = account != null ? account.getIdToken() : Prefs.FeatureFlag.RSS_SW_ID_TOKEN.getString(context);
		if (token == null || token.isEmpty())
		{
			signOutAndRun(null);
			return false;
		}
		storeTokenAndSignIn(context, token);
		return true;
	}
	private static com.google.android.gms.auth.api.signin.GoogleSignInClient getGoogleClient(Context context)
	{
		final GoogleSignInOptions gso =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
						.requestEmail()
						.build();
		return com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, gso);
	}
	private static void storeTokenAndSignIn(Context context, String token)
	{
		Prefs.FeatureFlag.RSS_SW_ID_TOKEN.put(context, token).commit();
		final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
		// Removing before adding keeps the listener registered once, even across repeated
		// sign-ins.
		firebaseAuth.removeAuthStateListener(authStateListener);
		firebaseAuth.addAuthStateListener(authStateListener);
		HandlerThreads.mainHandler.post(() -> signInWithToken(token, firebaseAuth));
	}
	private static FirebaseSyncListener syncListener;
	/**
	 * Reacts to billing state changes on the named handler thread, saving user info and status,
	 * and adding Firebase listeners that depend on the state code.
	 */
	private static class FirebaseSyncListener implements SubscriptionBilling.SubStateListener
	{
		private RefListenerRegistry authSession = null;
		private final PrimaryUserStore gateway = new PrimaryUserStore();

		@Override
		public String getKey()
		{
			return "Firebase";
		}
		@Override
		public Handler getHandler()
		{
			return HandlerThreads.getHandler("tease recovery confuse");
		}
		@Override
		public void onState(SubscriptionBilling.SubState data)
		{
			final Context context = FirebaseAuth.getInstance().getApp().getApplicationContext();

			// A shown error with a nonzero code saves the user's info and forwards the state
			// through the gateway, but only while a user is signed in.
			if (data.showError && data.getCode() != 0)
			{
				final String currentUid = getCurrentUid();
				if (currentUid == null)
					return;
				final UserInfoUpdater info = new UserInfoUpdater(currentUid, currentUser.getEmail(), currentUser.getDisplayName());
				info.saveUserInfoAt(context, false);
				gateway.sendStatus(context, data);
			}

            // Cloud listeners are created once a user is signed in. signOutAndRun detaches them and
            // clears the field.
            if (cloudListeners == null && getCurrentUid() != null)
            {
	            cloudListeners = new PrimarySubscriptionListener();
	            EventLog.getInstance().append2("FB SubL: add cloud listeners");
            }

			// Code 300 schedules the keep-alive work and starts cloud messaging; other nonzero
			// codes act only for the primary account.
			if (data.getCode() == 300)
			{
				KeepFirebaseAlive.enqueueWork(context);
				startCloudMessaging(context);
			}
			else if (data.getCode() != 0 && isPrimaryAccount(context))
			{
				// An existing session receives the new code; otherwise a new one is built with the
				// code and attached to the permissions root, if that root exists.
				if (data.showError)
					if (authSession != null)
					{
                        authSession.onStatusChanged(data.getCode());
	                }
					else
					{
						final Query root = PermissionDatabase.getPermissionsRoot(context);
						if (root != null)
							root.addChildEventListener(authSession = new RefListenerRegistry(data.getCode()));
					}
			}
		}

		/**
		 * Removes the session listener and stops cloud messaging; it returns null so callers can
		 * clear their field with the result.
		 */
		FirebaseSyncListener detach(Context context)
		{
			ShopWithApplication.getRepository().unsubscribe(this);
			final Query root = PermissionDatabase.getPermissionsRoot(context);
			if (root != null)
			{
				if (authSession != null)
				{
					root.removeEventListener(authSession);
					authSession = null;
				}
			}
			stopCloudMessaging(context);
			return null;
		}
	}
}
