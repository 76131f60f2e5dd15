/*
 * Hosts an ArrangeDialogFragment in an empty container to arrange items for the store and label
 * ids given in the intent, each defaulting to 0. Back presses ask the dialog for confirmation, and
 * confirmation code 3 finishes with result 0. After recreation, onCreate adds no new fragment, and
 * onResumeFragments finds the restored one by its tag.
 */
package com.DorvaNia.rShopping;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class ItemArrangeActivity extends AppCompatActivity
								  implements ConfirmDialogFragment.ConfirmListener{
	private ArrangeDialogFragment arrangeDialog;

	void setArrangeDialog(ArrangeDialogFragment newDialog){
		arrangeDialog = newDialog;
	}

	/**
	 * The result code is set before finish so the caller receives it. Result 0 also shows the undo
	 * toast.
	 */
	void finishWithResult(int resultCode){
	    setResult(resultCode);
		finish();
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_bottom);
        if (resultCode == 0) {
            Toast.makeText(this, R.string.remove_undo, Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// After recreation onCreate does not set the field, so the fragment that the manager
		// restored under the tag is used.
		if (arrangeDialog == null) {
			arrangeDialog = (ArrangeDialogFragment) getSupportFragmentManager().findFragmentByTag("ItemArrangeDialog");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		ThemeColors.apply(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_fragment_activity);
		// Only on first creation, so recreation does not add a second dialog.
		if(savedInstanceState == null){
		    Intent popUp = getIntent();
		    arrangeDialog = ArrangeDialogFragment.newInstance(new DatabaseSession(this), false,
			    										      popUp.getLongExtra("IAA.store_id", 0),
														      popUp.getLongExtra("IAA.label_id", 0));
			getSupportFragmentManager().beginTransaction().add(R.id.main, arrangeDialog, "ItemArrangeDialog")
		            .commit();
		}
		// Back asks first: the arrange dialog's confirm (action 3) reaches onConfirmed(3).
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true){
			@Override
			public void handleOnBackPressed(){
				arrangeDialog.showArrangeDialog(3);
			}
		});
	}

	@Override
	protected void onPause(){
		ShortcutRefresher.markBusy(this, false);

		super.onPause();
	}

	@Override
	protected void onResume(){
		ShortcutRefresher.markBusy(this, true);

		super.onResume();
	}

	@Override
	public void onConfirmed(int choiceCode){
		// Other choice codes are ignored, leaving the activity open.
		if(choiceCode == 3){
			finishWithResult(0);
	    }
	}
}
