package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

public class LabelStateDialog extends ConfigurableDialogFragment implements ConfigurableDialogFragment.DialogListener {
	// Get the message for the state transition from state1 to state2
	private static int applyDialogTexts(Builder args, int state1, int state2) {
		int title;
		int message;
		// Get the dialog messages
		switch (state2) {
		default:
			title = R.string.dlsp_le_basket_title;
			message = R.string.dlsp_le_basket_message;
			break;
		case 2:
			title = R.string.dlsp_le_locked_title;
			message = R.string.dlsp_le_locked_message;
			break;
		case 0:
			title = R.string.dlsp_le_hidden_title;
			message = state1 == 2 ? R.string.dlsp_le_hidden_message_removal
			: R.string.dlsp_le_hidden_message_addition;
			break;
		}

		args.setTitleResource(title).setMessageResource(message);
		return state2;// Return the second state that should be applied
	}
	// Build a dialog with the correct title and text to transition labels from state1 to state2
	static LabelStateDialog newInstance(Context context, int theme, long labelId, int state1, int state2) {
		Builder args = new Builder(context, theme).setPositiveResource(2131886997).setNegativeResource(R.string.cancel);
		// If no target state is provided, create a sensible default using the inbasket feature flag
		if (state2 == -1) {
			switch (state1) {
			case 0:
				state2 = applyDialogTexts(args, state1, 1);
				break;
			case 2:
				state2 = applyDialogTexts(args, state1, 0);
				break;
			case 1:
				// Skip the in-basket state if we should
				if (Prefs.FeatureFlag.RSS_IN_BASKET_ALLOWED.isEnabled(context)) {
					state2 = applyDialogTexts(args, state1, 2);
				} else {
					state2 = applyDialogTexts(args, state1, 0);
				}

				break;
			}
		} else {
			applyDialogTexts(args, state1, state2);
		}
		// Make sure we have the correct information for onDialogResult
		Bundle bundle = args.getArgs();
		bundle.putLong("DLSP.label_id", labelId);
		bundle.putInt("DLSP.state_from", state1);
		bundle.putInt("DLSP.state_to", state2);
		LabelStateDialog dialog = new LabelStateDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		// A listener from getParentFragment() takes precedence over the context.
		if (getParentFragment() instanceof LabelStateListener) {
			listener13 = (LabelStateListener) getParentFragment();
		} else if (context instanceof LabelStateListener) {
			listener13 = (LabelStateListener) context;
		}

		super.onAttach(context);
	}

	@Override
	public void onDialogResult(int whichButton, boolean positive, ConfigurableDialogFragment sourceFragment) {
		// We are changing the label's state
		if (positive) {
			Bundle args = requireArguments();

			if (listener13 != null) {
				listener13.onLabelStateChanged(args.getLong("DLSP.label_id"), 
						args.getInt("DLSP.state_from"), args.getInt("DLSP.state_to"));
			}
		}
	}

	static interface LabelStateListener {
		void onLabelStateChanged(long labelId, int state1, int state2);
	}

	private LabelStateListener listener13;
}
