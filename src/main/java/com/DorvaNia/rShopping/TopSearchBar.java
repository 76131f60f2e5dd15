/*
 * The bar is hidden by moving it up by its own measured height and shown again by animating it
 * back to zero. Until the first layout gives a nonzero height, expand does nothing, collapse only
 * runs its callback, and isActive reports the saved startExpanded value. Showing and hiding the
 * bar also shows or hides the keyboard, enables or disables the search, and fades the next view in
 * or out. The expanded state is saved in a Bundle under a key per search scope, and the
 * constructor reads it back from savedInstanceState.
 */
package com.DorvaNia.rShopping;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Manages a search bar at the top of the screen that slides in/out of view. It also manages a
 * "next to the search bar" view that can be clicked. For this implementation, clicking the "next
 * view" will collapse/close the search bar.
 */
abstract class TopSearchBar extends SearchViews
{
	final protected View root;
	private final View nextView;
	private final String prefKey;
	private final boolean startExpanded;
	final protected RecyclerView recyclerView;
	/**
	 * Stays 0 until the layout listener sees a nonzero height; every translation uses it as the
	 * hidden offset.
	 */
	private int measuredHeight;
	private final float elevation;

	private void expand()
	{
		if (measuredHeight == 0)    // not ready yet
			return;
		if (nextView != null)
		{
			nextView.setVisibility(View.VISIBLE);
			nextView.setAlpha(0);
		}
		updateKeyboard(true);
		root.setElevation(elevation);
		// With no sticky text, the field is cleared before the bar slides in.
		if (getStickyText().length() == 0)
			clearText();
		root.setAlpha(1);
		root.animate()
				.translationY(0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						if (nextView != null)
							nextView.animate().alpha(1);
					}
					@Override public void onAnimationEnd(Animator animation)
					{
					}
					@Override public void onAnimationCancel(Animator animation)
					{
					}
					@Override public void onAnimationRepeat(Animator animation)
					{
					}
				});
	}
	private void focusAndShowKeyboard()
	{
		// The restored sticky text is fully selected, so typing replaces it.
		editText.setText(getStickyText());
		editText.selectAll();
		editText.requestFocus();
		KeyboardUtils.showKeyboard(editText.getContext(), editText);
	}
	protected TopSearchBar(final View root, View alternativeView, int hintID, SearchScope searchScope, Bundle savedInstanceState)
	{
		super((EditText) root.findViewById(R.id.top_search_text), searchScope, true);
		final Context context = root.getContext();
		this.root = root;
		this.nextView = alternativeView;
		this.editText.setHint(hintID);
		// One key per search scope, e.g. ordinal 2 gives "SearchUIAtTop.2", so each scope keeps
		// its own expanded state.
		this.prefKey = "SearchUIAtTop." + Integer.toString(searchScope.ordinal());
		this.elevation = context.getResources().getDimension(R.dimen.elevation_popup);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// At the first nonzero height the listener removes itself; if the bar did not
				// start expanded it is moved fully above, e.g. height 120 gives translationY -120,
				// and its elevation is dropped.
				measuredHeight = root.getHeight();
				if (measuredHeight != 0)
				{
					root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (!startExpanded)
					{
						root.setTranslationY(-measuredHeight);
						root.setElevation(0);
						onExpanded();
					}
				}
			}
		});
		{    // shade the bar background slightly, depending on dark mode
			final ThemeColors colors = ThemeColors.getOrCreate(context);
			final int bg = colors.backgroundColor;
			root.setBackgroundColor(colors.dark ? ThemeColors.darken(bg, 0.05f) : ThemeColors.lighten(bg, 0.05f));
		}

		// the close button collapses the bar; the next view forwards its clicks to it
		{
			final View closeButton = root.findViewById(R.id.search_close_button);
			if (closeButton != null)
			{
				closeButton.setOnClickListener(new DebouncedClickListener()
				{
					private void collapseNow() { collapse(null); }
					@Override
					public void onClick(View v)
					{
						super.onClick(v);
						// The collapse waits 150 ms after the click.
						TopSearchBar.this.root.postDelayed(this::collapseNow, 150);
					}
				});
				if (nextView != null)
					nextView.setOnClickListener((vx)-> clickView(closeButton, vx));
			}
		}
		root.findViewById(R.id.search_text_clear).setOnClickListener((va)-> onCloseClicked(context, va));
		this.recyclerView = (RecyclerView) root.findViewById(R.id.search_list);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
		// Set after the layout listener is added; the listener reads this value when it fires.
		this.startExpanded = savedInstanceState != null && savedInstanceState.getBoolean(prefKey);
		updateKeyboard(this.startExpanded);
		if (startExpanded && nextView != null)
		{
			nextView.setVisibility(View.VISIBLE);
			nextView.setAlpha(1);
		}
	}
	private static void clickView(View view, View rx)
	{
		view.performClick();
	}
	private void onCloseClicked(Context context, View view)
	{
		HapticHelper.performHaptic(view);
		clearText();
		editText.requestFocus();
		KeyboardUtils.showKeyboard(context, editText);
	}
	protected void updateKeyboard(boolean visible)
	{
		// Posted so the focus and keyboard request run after the views currently queued for
		// layout.
		if (visible)
			editText.post(this::focusAndShowKeyboard);
		else
			KeyboardUtils.hideKeyboard(editText.getContext(), editText);
		markSearchTime();
		setEnabled(visible);
	}
	protected void onExpanded() {}
	/**
	 * r runs at once when the bar is not measured or not active; otherwise it runs when the
	 * collapse animation ends.
	 */
	protected void collapse(final Runnable r)
	{
		if (measuredHeight == 0)
		{
			if (r != null) r.run();
			return;
		}
		if (!isActive())
		{
			if (r != null) r.run();
			return;
		}
		updateKeyboard(false);
		root.setElevation(0);
		if (nextView != null)
			nextView.setAlpha(1);

		root.setAlpha(1);
		root.animate()
				.translationY(-measuredHeight)
				.alpha(0)
				.setInterpolator(new DecelerateInterpolator())
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						if (nextView != null)
							nextView.animate().alpha(0);
					}
					@Override
					public void onAnimationEnd(Animator animation)
					{
						if (nextView != null)
							nextView.setVisibility(View.GONE);
						if (r != null)
							r.run();
					}
					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
	}
	@Override
	protected void setActive(boolean active, boolean animate)
	{
		// With animate true, the bar jumps straight to its position and the keyboard is updated;
		// with false, expand or collapse runs its animation.
		if (animate)
		{
			if (measuredHeight != 0)
			{
				root.setTranslationY(active ? 0 : -measuredHeight);
				updateKeyboard(active);
			}
		}
		else
		{
			if (active) expand();
			else collapse(null);
		}
	}
	@Override
	protected boolean isActive()
	{
		// With height 120, translationY -120 means collapsed; -60 (part way through an animation)
		// still counts as active.
		return measuredHeight == 0 ? startExpanded : root.getTranslationY() > -measuredHeight;
	}
	@Override
	protected void saveToBundle(Bundle bundle)
	{
		bundle.putBoolean(prefKey, isActive());
	}
}
