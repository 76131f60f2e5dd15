/*
 * Shows one search result as a row with its name, an optional info line and a thumbnail. bind
 * starts a BackgroundJob whose callback builds the thumbnail and then posts a runnable through the
 * given Handler to put it on the ImageView. The imageLoader field marks the newest callback, so
 * results that arrive after the holder has been rebound are dropped. The text sizes, the
 * placeholder bitmap and the Resources are static, so all holders share them, and the first
 * constructor that runs sets them.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row showing an item's name, an optional info line and a thumbnail. The thumbnail is created in a
 * BackgroundJob and applied through a posted runnable.
 */
class ItemThumbnailRowHolder extends RecyclerView.ViewHolder {
	interface ItemClickListener {
		void onItemClick(SearchResultEntry item);
	}
	
	/**
	 * A value of -1 means the size has not been worked out yet. The constructor checks only
	 * descriptionTextSize, and it sets both sizes together.
	 */
	private static float nameTextSize = -1f;
	private static float descriptionTextSize = -1f;
	private static Bitmap placeholderBitmap = null;
	/**
	 * This comes from the context of the first holder that is built. The image callback uses it to
	 * decode the theme fallback resource.
	 */
	private static Resources resources;

	private final TextView nameView;
	private final TextView descriptionView;
	private final ImageView imageView;
	
	private SearchResultEntry item;
	/**
	 * This holds the newest callback. When bind makes a new callback, any earlier one that is
	 * still running no longer matches, so its bitmap is thrown away.
	 */
	private BackgroundJob.HandlerCallback imageLoader;
	private ItemClickListener listener;
	
	ItemThumbnailRowHolder(View itemView) {
		super(itemView);
		Context context = itemView.getContext();
		
		// Each size comes from whichever flag has the larger int value. For example, if the item
		// description flag is 3 and the store label flag is 2, the item flag's text size is used.
		// A tie goes to the store label flag.
		if (descriptionTextSize < 0f) {
			descriptionTextSize = Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getInt(context) > Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE.getInt(context)
							? Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, false)
							: Prefs.FeatureFlag.RSS_STORE_LABEL_DESCRIPTION_SIZE.getTextSize(context, false);
			nameTextSize = Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getInt(context) > Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE.getInt(context)
							? Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getTextSize(context, true)
							: Prefs.FeatureFlag.RSS_STORE_LABEL_NAME_SIZE.getTextSize(context, true);
		}
		
		nameView = (TextView) itemView.findViewById(2131296520);
		nameView.setSingleLine();
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);

		descriptionView = (TextView) itemView.findViewById(2131296516);
		descriptionView.setSingleLine();
		descriptionView.setTextColor(ThemeColors.getOrCreate(context).hintColor);
		descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionTextSize);
		
		imageView = (ImageView) itemView.findViewById(2131296517);
		
		itemView.setOnClickListener((v) -> onItemClicked(v));

		// The placeholder is decoded only once and shared by every holder.
		if (placeholderBitmap == null) {		
			ItemThumbnailRowHolder.resources = context.getResources();
			placeholderBitmap = BitmapFactory.decodeResource(ItemThumbnailRowHolder.resources, android.R.drawable.ic_menu_gallery);		
		}
	}
	
	/**
	 * The view's size is read when bind is called, and the image is hidden until the callback
	 * shows it again. The store image record and the fallback theme resource are also fixed at
	 * this point, before the background work starts.
	 */
	private BackgroundJob.HandlerCallback createImageCallback(SearchResultEntry item) {
		int height = imageView.getHeight();
		int width = imageView.getWidth();
		
		// The view may not be laid out yet, so fall back to an arbitrary image size
		if (width == 0)
			width = 640;
		if (height == 0)
			height = 640;
		
		final int thumbWidth = width;
		final int thumbHeight = height;
		
		// Hide the image while it is being loaded
		imageView.setVisibility(View.INVISIBLE);

		final Context context = imageView.getContext();
		final ShopImageStore shopImageStore = new ShopImageStore(context, item.getDetailRecord());
		// Entries of type 4 get no theme fallback (0). Other entries use the theme resource from
		// the preferences of their store key.
		int defaultResId = item.getType() == 4 ? 0
						: ListCursorProvider.themeResourceFromContext(context,	item.getStoreKey());
		
		return new BackgroundJob.HandlerCallback() { 
			private void applyBitmap(BackgroundJob.HandlerCallback callback, Bitmap bitmap) {
				// A stale callback does nothing here, so the view keeps its hidden state until the
				// current loader finishes.
				if (imageLoader == callback) {						
					imageLoader = null;
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);					
					// The view is made visible even when bitmap is null, and it then keeps
					// whatever image it held before.
					imageView.setVisibility(View.VISIBLE);
	
				}
			}
			
			@Override
			public void onReady(Handler handler) {
				// There are three fallbacks, tried in order: the generated thumbnail, then the
				// theme resource (if it is nonzero and decodes), then the shared placeholder.
				Bitmap bitmap = shopImageStore.createThumbnail(thumbWidth, thumbHeight);
				if (bitmap == null) {
					if (defaultResId != 0)
						bitmap = BitmapFactory.decodeResource(resources, defaultResId);						
					if (bitmap == null)
						bitmap = placeholderBitmap;
				}

				final BackgroundJob.HandlerCallback callback = this;
				final Bitmap finalBitmap = bitmap;
				// The bitmap is applied on the handler's thread. The callback reference goes with
				// it, so applyBitmap can check that it is still current.
				handler.post(() -> applyBitmap(callback, finalBitmap));
			}	
		};
	}
	
	/**
	 * The haptic feedback always plays, even when no item or listener is bound yet.
	 */
	private void onItemClicked(View v) {
		HapticHelper.performHaptic(v);
		if (item != null && listener != null) 
			listener.onItemClick(item);
	}
	
	/**
	 * A new image load is started on every bind. It replaces imageLoader first, so loads from an
	 * earlier binding of this recycled row cannot overwrite the new image.
	 */
	void bind(ItemClickListener listener, SearchResultEntry item, String listId) {
		this.listener = listener;
		this.item = item;
		
		imageLoader = createImageCallback(item);
		new BackgroundJob(imageLoader).execute();
		
		nameView.setText(item.getDisplayName());
		
		String info = item.resolveInfo(listId);
		// When the info is null or empty, the line is set to GONE rather than INVISIBLE, so the
		// row does not keep space for it.
		if (info == null || info.length() == 0) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(info);
			descriptionView.setVisibility(View.VISIBLE);
		}
	}
	

}
