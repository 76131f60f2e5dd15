/*
 * Builds and answers a store's export dialog. newInstance reads the store's name, item count,
 * total price and coupon count, then writes the message and buttons and stores a coupon flag and
 * the store id in the arguments. onDialogResult reads those arguments back and, when the positive
 * button is chosen, clears the coupons. It then passes the result to a listener that onAttach took
 * from the parent fragment or, failing that, from the host context.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.Bundle;

//
// Export dialog for a store: shows the item count and price, and offers to use the
// store's coupons when there are any.
//
public class CouponDialogFragment extends ConfigurableDialogFragment
		implements ConfigurableDialogFragment.DialogListener {
	interface CouponListener {
		void onCouponSelected(int whatClicked);
	}
	/**
	 * Stays null when neither the parent fragment nor the context implements CouponListener, and
	 * onDialogResult then reports nothing.
	 */
	private CouponDialogFragment.CouponListener couponListener;

	@Override
	public void onAttach(Context context) {
		// The parent fragment is checked first, so it wins over the host activity when both
		// implement the listener.
		if (getParentFragment() instanceof CouponDialogFragment.CouponListener) {
			couponListener = (CouponDialogFragment.CouponListener) getParentFragment();
		} else if (context instanceof CouponDialogFragment.CouponListener) {
			couponListener = (CouponDialogFragment.CouponListener)context;
		}

		super.onAttach(context);
	}
	static CouponDialogFragment newInstance(Context context, int requestCode, long storeId) {
		CouponDialogFragment fragment = new CouponDialogFragment();
		StoreRecord storeRecord = new StoreRecord(new DatabaseSession(context), storeId);
		int couponCount = storeRecord.clearOrCountCoupons(false);

		Builder builder = new Builder(context, requestCode).
				setTitle(context.getString(R.string.export_title).
						replace("[store]", storeRecord.getName()));
		int stringId;
		PerStoreRecords.StoreSummary summary = storeRecord.createItemPager(2);
		double amount = summary.totalPrice;

		// The wording depends on price and count: a total price of 0 with itemCount 1 picks
		// export_prefix_unpriced_single, while a positive price with 3 items picks
		// export_prefix_priced.
		if (amount > 0) {
			stringId = (summary.itemCount == 1) ? R.string.export_prefix_priced_single :
					R.string.export_prefix_priced;
		} else {
			stringId = (summary.itemCount == 1) ? R.string.export_prefix_unpriced_single :
					R.string.export_prefix_unpriced;
		}

		Amount price = new Amount(amount);
		StringBuilder builder2 = new StringBuilder(280);
		builder2.append(context.getString(stringId).
				replace("[price]", price.formatCurrency(context)).
				replace("[item_count]", String.valueOf(summary.itemCount)));
		if (couponCount > 0) {
			// One coupon, two coupons, and three or more each get their own text, and
			// [coupon_count] receives the number, e.g. "3".
			if (couponCount == 1) {
				stringId = R.string.export_coupon_single;
			} else if (couponCount == 2) {
				stringId = R.string.export_coupon_paired;
			} else {
				stringId = R.string.export_coupon_multiple;
			}

			builder2.append("\n\n");
			builder2.append(context.getString(stringId).
					replace("[coupon_count]", String.valueOf(couponCount)));
			builder.setPositiveResource(R.string.dialog_button_use). // coupon
					setNegativeResource(R.string.dialog_button_hold); // coupon
		} else {
			builder.setPositiveResource(R.string.dialog_button_ok);
		}
		builder.setMessage(builder2.toString());

		Bundle args = builder.getArgs();
		// onDialogResult decides from this flag rather than from a fresh count, so it acts on what
		// the dialog showed.
		args.putBoolean("DCA.coupons", ((couponCount > 0) ? true : false));
		args.putLong("DCA.store_id", storeId);

		fragment.setArguments(args);
		return fragment;
	}
	public void onDialogResult(int what, boolean success, ConfigurableDialogFragment parent) {
		if (isCancelled()) return;

		Bundle args = requireArguments();
		if (args.getBoolean("DCA.coupons")) {
			// With coupons, the listener hears of both buttons, so holding is reported too;
			// without coupons, it hears only of a positive result.
			if (success) {
				// Use the store's coupons.
				DatabaseSession dbHelper = new DatabaseSession(getContext());
				StoreRecord storeRecord = new StoreRecord(dbHelper, args.getLong("DCA.store_id"));
				storeRecord.clearOrCountCoupons(true);
			}
			if (couponListener != null) couponListener.onCouponSelected(what);
		} else if (couponListener != null && success) {
			couponListener.onCouponSelected(what);
		}
	}
}
