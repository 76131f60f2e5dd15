/*
 * Base for this app's dialog fragments: it inflates a layout, colours its toolbar from
 * ThemeColors, and turns the toolbar's cancel and finish items into a single cancel path and a
 * finish action. Subclasses call one of the inflateDialog methods, which chain down to
 * inflateLayout and then setupToolbar; setupToolbar stores the finish and cancel actions and
 * installs the menu and cancel listener. The cancelled and dismissed flags are shared by the menu
 * listener, the cancel listener, the Dialog subclass, dismiss() and onResume(). A dismissal asked
 * for while the fragment is not resumed only sets dismissed, and onResume() completes it.
 */
package com.DorvaNia.rShopping;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.MenuRes;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/** DialogFragment with a themed toolbar and cancel handling. */
abstract class BaseFragment extends DialogFragment
{
	/**
	 * Inflated by setupToolbar, so setToolbarMenu must run before setupToolbar for a different
	 * menu to be used.
	 */
	private int													menuResId			=
			R.menu.generic_toolbar;
	/**
	 * Gets every menu item click other than menu_cancel and menu_finish.
	 */
	private Toolbar.OnMenuItemClickListener						menuListener;
	/**
	 * Set once a cancel has been handled and never reset here, so the cancel listener's steps run
	 * at most once per instance.
	 */
	private boolean												cancelled;
	/**
	 * Set by the Dialog subclass's dismiss, by dismissSafely and by dismiss(); onResume() reads it
	 * to repeat a dismissal that was skipped.
	 */
	private boolean												dismissed;
	private Runnable											primaryAction;

	Toolbar														toolbar;

	/**
	 * Beyond being the cancel action, a non-null value is what makes setupToolbar inflate the
	 * toolbar menu.
	 */
	Runnable													secondaryAction;
	boolean														hasToolbar;

	/**
	 * inflateDialogFull passes this as the finish action.
	 */
	final Runnable												dismissRunnable		= this::dismissSafely;

	boolean														showCancelToast		= true;
	/**
	 * inflateDialogFull passes this as the cancel action only when showCancel is true.
	 */
	final Runnable												cancelAction		=
			this::cancelDialog;

	private final Toolbar.OnMenuItemClickListener				menuItemListener	=
			new Toolbar.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					// The listener is called directly as well as through dialog.cancel(), so the
					// cancel steps also run when there is no Dialog; whichever call comes second
					// finds cancelled set and does nothing.
					if (menuItem.getItemId() == R.id.menu_cancel)
					{
						Dialog dialog = getDialog();
						if (dialog != null)
							dialog.cancel();
						cancelListener.onCancel(dialog);
						return true;
					}
					else if (menuItem.getItemId() == R.id.menu_finish)
					{
						primaryAction.run();
						return true;
					}
					else if (menuListener != null)
						return menuListener.onMenuItemClick(menuItem);
					else
						return false;
				}
			};

	private final DialogInterface.OnCancelListener				cancelListener		=
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissal comes first, then the subclass's cancel action, then the optional
					// toast.
					if (!cancelled)
					{
						cancelled = true;
						dismissRunnable.run();
						if (secondaryAction != null)
							secondaryAction.run();
						if (showCancelToast)
							Toast.makeText(requireContext(), R.string.cancelled, Toast.LENGTH_SHORT)
									.show();
					}
				}
			};

	boolean isCancelled()
	{
		return cancelled;
	}

	boolean isDismissed()
	{
		return dismissed;
	}

	/**
	 * Only takes effect if called before setupToolbar inflates the menu.
	 */
	void setToolbarMenu(@MenuRes int menuResId, Toolbar.OnMenuItemClickListener listener)
	{
		this.menuResId = menuResId;
		this.menuListener = listener;
	}

	View inflateLayout(LayoutInflater inflater, ViewGroup parent, @LayoutRes int layoutId,
			boolean attachToRoot)
	{
		return inflater.inflate(layoutId, parent, attachToRoot);
	}

	private void popBackStack(Context context)
	{
		// Only a FragmentActivity has a fragment manager to pop; any other Context is ignored.
		if (context instanceof FragmentActivity)
			((FragmentActivity) context).getSupportFragmentManager().popBackStack();
	}

	/** Dismiss the Dialog, or pop the back stack when there is no Dialog. */
	private void dismissSafely()
	{
		// With a Dialog, the overridden Dialog.dismiss sets dismissed; without one it is set here,
		// so a second call does not pop another back stack entry.
		if (!dismissed)
		{
			Context context = requireContext();

			Dialog dialog = getDialog();
			if (dialog != null)
				dialog.dismiss();
			else
			{
				popBackStack(context);
				dismissed = true;
			}
		}
	}

	/**
	 * Cancels the Dialog if there is one; without a Dialog it pops the back stack, but only while
	 * the fragment still has a Context.
	 */
	private void cancelDialog()
	{
		cancelled = true;

		Dialog dialog = getDialog();
		if (dialog != null)
		{
			dialog.cancel();
			cancelListener.onCancel(dialog);
		}
		else if (getContext() != null)
			popBackStack(requireContext());
	}

	void hideKeyboard(Context context, View view)
	{
		Dialog dialog = getDialog();
		Window window = dialog == null ? null : dialog.getWindow();
		// The Dialog's window is preferred; the Activity's window is used when there is no Dialog
		// window.
		if (window == null && getActivity() != null)
			window = getActivity().getWindow();
		// A window that cannot take focus has no keyboard to hide.
		if (window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
				!= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
			KeyboardUtils.hideKeyboard(context, view.findFocus());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Dialog dialog = getDialog();
		Window window = dialog == null ? null : dialog.getWindow();
		// Gives the window the DialogAnimation style for its enter and exit transitions.
		if (window != null)
			window.getAttributes().windowAnimations = R.style.DialogAnimation;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A dismissal requested while not resumed is finished here.
		if (dismissed)
			dismiss();
	}

	View setupToolbar(View dialogLayout, String title, String subTitle, Runnable finishAction,
			Runnable cancelAction)
	{
		ThemeColors themeColors = ThemeColors.getOrCreate(dialogLayout.getContext());
		// Only a CardView root gets the theme background colour.
		if (dialogLayout instanceof androidx.cardview.widget.CardView)
			((CardView) dialogLayout).setCardBackgroundColor(themeColors.backgroundColor);

		this.primaryAction = finishAction;
		this.secondaryAction = cancelAction;

		Dialog dialog = getDialog();
		toolbar = dialogLayout.findViewById(R.id.toolbar);
		// Layouts without a toolbar view skip all toolbar setup but still get the Dialog settings
		// below.
		hasToolbar = toolbar != null;

		if (hasToolbar)
		{
			if (title != null)
				toolbar.setTitle(title);
			if (subTitle != null)
				toolbar.setSubtitle(subTitle);
			// Without a cancel action there is no menu.
			if (secondaryAction != null)
			{
				toolbar.inflateMenu(menuResId);
				toolbar.setOnMenuItemClickListener(menuItemListener);
			}
			toolbar.setTitleTextColor(themeColors.primaryTextColor);
			toolbar.setSubtitleTextColor(themeColors.secondaryTextColor);
			toolbar.setBackgroundColor(themeColors.accentColor);
			// With cancel but no finish item, touches outside do not cancel.
			Menu menu = toolbar.getMenu();
			if (dialog != null && menu.findItem(R.id.menu_cancel) != null
					&& menu.findItem(R.id.menu_finish) == null)
				dialog.setCanceledOnTouchOutside(false);
		}
		// The cancel listener goes on the Dialog whether or not there is a toolbar, so back
		// presses and outside touches run the same cancel steps as the menu item.
		if (dialog != null)
		{
			dialog.setOnCancelListener(cancelListener);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		return dialogLayout;
	}

	/**
	 * Example: attachToRoot true, no title or subtitle, showCancel false; the finish action is
	 * dismissRunnable, the cancel action is null, and so no menu is inflated.
	 */
	View inflateDialog(LayoutInflater inflater, ViewGroup parent, int layoutId)
	{
		return inflateDialogWithTitle(inflater, parent, layoutId, null, null);
	}

	View inflateDialogWithTitle(LayoutInflater inflater, ViewGroup parent, int layoutId,
			String title, String subtitle)
	{
		return inflateDialogFull(inflater, parent, layoutId, true, title, subtitle, false);
	}

	View inflateDialogFull(LayoutInflater inflater, ViewGroup parent, int layoutId,
			boolean attachToRoot, String title, String subtitle, boolean showCancel)
	{
		return inflateDialogWithListeners(inflater, parent, layoutId, attachToRoot, title, subtitle,
				dismissRunnable, showCancel ? cancelAction : null);
	}

	View inflateDialogWithListeners(LayoutInflater inflater, ViewGroup parent, int layoutId,
			boolean attachToRoot, String title, String subtitle, Runnable finishAction,
			Runnable cancelAction)
	{
		View root = setupToolbar(inflateLayout(inflater, parent, layoutId, attachToRoot), title,
				subtitle, finishAction, cancelAction);

		return root;
	}

	/** Dialog that hides the keyboard the first time it is dismissed. */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Setting dismissed here is what lets dismissSafely and dismiss() skip hiding the keyboard
		// again; super.dismiss() runs on every call.
		Dialog dialog = new Dialog(requireContext(), getTheme())
		{
			@Override
			public void dismiss()
			{
				if (!dismissed)
				{
					hideKeyboard(requireContext(), requireView());
					dismissed = true;
				}
				super.dismiss();
			}
		};
		return dialog;
	}

	/** Dismiss only while added and resumed; otherwise onResume() dismisses later. */
	@Override
	public void dismiss()
	{
		if (isAdded() && isResumed())
		{
			if (!dismissed)
				hideKeyboard(requireContext(), requireView());
			super.dismiss();
		}
		// Set even when the dismissal is skipped, so the check in onResume() calls this again.
		dismissed = true;
	}
}
