/*
 * Shows a dialog while a barcode is looked up on a remote XML-RPC service on a background thread.
 * It then closes the dialog and passes the product name and image value, or the fallback name, to
 * a listener. The dialog, the listener and the running task are held in static fields, with weak
 * references for the first two, so a recreated fragment can still be closed and a result still
 * delivered. Results are posted to the main thread and delivered only by the task that is still
 * active. Delivery clears all three fields, so after a cancel the later network result is dropped.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class UpcLookupFragment extends BaseFragment {

	private static volatile WeakReference pendingFragment;
	private static volatile WeakReference resultListener;
	private static LookupTask activeTask;

	abstract static class LookupTask implements Runnable {
		abstract void notifyNotFound();
	}

	private LookupTask createLookupTask(String barcode, String name) {
		return new LookupTask() {

			private void postResult(String productName, String imageUrl) {
				HandlerThreads.mainHandler.post(() -> {
					// A task that has been replaced or has already delivered is ignored here.
					if (activeTask == this) deliver(productName, barcode, name, imageUrl);
				});
			}

			// Runs on the main thread: closes the fragment and hands the result to the listener.
			private static void deliver(String productName, String barcode, String name, String imageUrl) {
				if (pendingFragment != null) {
					UpcLookupFragment frag = (UpcLookupFragment) pendingFragment.get();
					if (frag != null) frag.dismiss();
					pendingFragment = null;
				}
				if (resultListener != null) {
					LookupListener listener = (LookupListener) resultListener.get();
					if (listener != null) {
						// When there is no product name, whether from not found, failure or
						// cancel, the caller's name is returned with no image.
						if (productName == null)
							listener.onLookupResult(barcode, name, null);
						else
							listener.onLookupResult(barcode, productName, imageUrl);
					}
					resultListener = null;
				}
				activeTask = null;
			}

			@Override
			void notifyNotFound() {
				postResult(null, null);
			}

			@Override
			public void run() {
				String productName = null;
				String imageUrl    = null;
				XmlRpc.Client xmlClient = null;

				try {
					xmlClient = new XmlRpc.Client("https://www.upcdatabase.com/xmlrpc");
					HashMap params = new HashMap();
					params.put("rpc_key", "YOUR_UPCDATABASE_RPC_KEY");

					// For example, 12345670 becomes '0' + 123456 + 0000 + 70, which is the 13
					// digits 0123456000070.
					if (barcode.length() == 8)
						// Expand an 8-digit code to a 13-digit EAN.
						params.put("ean", '0' + barcode.substring(0, 6).concat("0000").concat(barcode.substring(6)));
					else if (barcode.length() == 13)
						// 13-number barcode is an EAN code.
						params.put("ean", barcode);
					else
						// All other barcodes are assumed to be UPC codes.
						params.put("upc", barcode);

					Object result = null;
					try {
						result = xmlClient.call("lookup", params);
					} catch (XmlRpc.CallException e) {
						// treated as not found
					}

					// A reply without the found message gives no product; a reply with no message
					// at all throws, and the outer catch turns that into not found.
					if (result instanceof HashMap && ((String) (((HashMap) result).get("message"))).equalsIgnoreCase("Database entry found")) {
						productName = (String) (((HashMap) result).get("description"));
						imageUrl = (String) (((HashMap) result).get("size"));
					}
				} catch (Throwable e) {
					// reported as not found below
				}
				// Posted whether or not the lookup succeeded, so every finished run reports back,
				// with nulls on failure.
				postResult(productName, imageUrl);
				if(xmlClient != null) xmlClient.close();
			}
	    };
	}

	interface LookupListener {
		void onLookupResult(String barcode, String name, String imageUrl);
	}

	static UpcLookupFragment newInstance(String barcode, String name) {
		Bundle args = new Bundle();
		if (name != null && name.length() != 0) {
			args.putString("DBS.failure_name", name);
		}
		args.putString("DBS.barcode", barcode);
		UpcLookupFragment f = new UpcLookupFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view replaces the static reference, so after recreation a result closes the
		// current instance.
		pendingFragment = new WeakReference(this);
		final Context context = getContext();
		// The listener is the target fragment if it implements LookupListener, otherwise the
		// parent fragment, otherwise the host context.
		if (getTargetFragment() instanceof LookupListener) {
			resultListener = new WeakReference((LookupListener) getTargetFragment());
		} else if (getParentFragment() instanceof LookupListener) {
			resultListener = new WeakReference((LookupListener) getParentFragment());
		} else if (context instanceof LookupListener) {
			resultListener = new WeakReference((LookupListener) context);
		}
		View fragView = inflateDialogWithTitle(inflater, container, R.layout.upc_lookup_fragment, getString(R.string.dialog_item_lookup_running), null);

		// Cancelling reports "not found", which closes the fragment.

		final TextView cancel = (TextView) fragView.findViewById(R.id.lookup_cancel);
		cancel.setTextColor(ThemeColors.getOrCreate(context).tintColor);

		cancel.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				if (activeTask != null)
					activeTask.notifyNotFound();
			}
		});

		// If the fragment is restored while a task is still running, only the view is rebuilt, and
		// the result still arrives through the static fields.
		if (savedInstanceState == null) {
			BaseBundle args = getArguments();
			String barcode = args.getString("DBS.barcode");
			String name = args.getString("DBS.failure_name");
			// Only a fresh start begins a lookup; the task is stored before it is posted, so its
			// results pass the activeTask check.
			HandlerThreads.post2("sentence credit goal", activeTask = createLookupTask(barcode, name));
		} else if (activeTask == null) {
			// Restored with no lookup running: close.
			dismiss();
			pendingFragment = null;
			resultListener = null;
		}

		return fragView;
	}
}
