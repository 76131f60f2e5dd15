/*
 * Holds the views of one RecyclerView row that shows a file entry. Text sizes and colours are set
 * once, at construction, from preferences and the theme. bind fills the label, date and file-name
 * text from an entry and installs open, edit and delete handlers. Each handler forwards the entry
 * to an ItemListener after a short delay. sortKey joins the same three strings into one lowercase
 * key for ordering entries. A null entry is accepted everywhere and shows as empty text.
 */
package com.DorvaNia.rShopping;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Date;

class FileRowHolder extends RecyclerView.ViewHolder {
    private final View itemView;
    private final ImageView icon;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView detailView;
    private final View editButton;
    private final View deleteButton;

    private final ItemListener listener;

    public FileRowHolder(View itemView, ItemListener listener) {
        super(itemView);

        this.listener = listener;

        final Context context = itemView.getContext();
        this.itemView = itemView;

        icon = (ImageView)itemView.findViewById(R.id.image_view);

        nameView = (TextView)itemView.findViewById(R.id.primary_text_view);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Prefs.FeatureFlag.RSS_ITEM_NAME_SIZE.getTextSize(context, true));

        dateView = (TextView)itemView.findViewById(R.id.tertiary_text_view);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, true));
        dateView.setTextColor(ThemeColors.getOrCreate(context).hintColor);

        detailView = (TextView)itemView.findViewById(R.id.secondary_text_view);
        detailView.setTextColor(ThemeColors.getOrCreate(context).hintColor);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Prefs.FeatureFlag.RSS_ITEM_DESCRIPTION_SIZE.getTextSize(context, false));

        editButton = itemView.findViewById(R.id.edit_button);
        deleteButton = itemView.findViewById(R.id.delete_button);
    }

    /**
     * Uses the default locale's short date and time style on the file's last-modified time, so the
     * text differs between locales. A null entry gives an empty string rather than throwing.
     */
    private static String formatDate(FileEntry fileEntry) {
        if (fileEntry == null) return "";
        final Date date = new Date(fileEntry.file.lastModified());
        final int style = DateFormat.SHORT;
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(style, style);
        return dateFormat.format(date);
    }

    private static String fileName(FileEntry fileEntry) {
        return (fileEntry == null) ?
                "" :
                fileEntry.file.getName();
    }

    private static String label(FileEntry fileEntry) {
        return (fileEntry == null) ?
                "" :
                fileEntry.group;
    }

    /**
     * The key joins label, formatted date and file name, in that order, and lowercases the result.
     * Sorting by it groups entries by label first and then compares the date text as a string. For
     * example, group "Home" with file "A.db" yields "home", then the date text, then "a.db". A
     * null entry yields an empty key.
     */
    static String sortKey(FileEntry fileEntry) {
        return label(fileEntry)
                .concat(formatDate(fileEntry))
                .concat(fileName(fileEntry))
                .toLowerCase();
    }

    void bind(FileEntry fileEntry) {
        nameView.setText(label(fileEntry));
        dateView.setText(formatDate(fileEntry));
        detailView.setText(fileName(fileEntry));
        // A null entry falls back to sequence 4 and counts as edit-disabled, so the icon lookup
        // below still receives values.
        final int sequence = (fileEntry == null) ?
                4 :
                fileEntry.sequence;
        final boolean editDisabled = (fileEntry == null) || fileEntry.hidden;

        // Each of the three listeners captures this call's entry. Binding the holder again
        // replaces all three, so later clicks dispatch the newly bound entry.
        itemView.setOnClickListener(new DebouncedClickListener() {
            private void dispatch(FileEntry fEntry) {
                if ((listener != null) && (fEntry != null)) {
                    listener.onOpen(fEntry);
                }
            }

            @Override
            public void onClick(View v) {
                // The base listener's handling runs first. The open callback is then posted 100 ms
                // later on the row view. dispatch drops the call if no listener was given or the
                // entry is null.
                super.onClick(v);
                itemView.postDelayed(
                        () -> dispatch(fileEntry),
                        100);
            }
        });
        icon.setImageResource(ListCursorProvider.themeResourceFor(sequence, editDisabled));
        editButton.setOnClickListener(new DebouncedClickListener() {
            private void dispatch(FileEntry fEntry) {
                if ((listener != null) && (fEntry != null)) {
                    listener.onEdit(fEntry);
                }
            }

            @Override
            public void onClick(View v) {
                // Same pattern as the row click: base handling first, then a 100 ms delayed call
                // to onEdit with the captured entry.
                super.onClick(v);
                itemView.postDelayed(
                        () -> dispatch(fileEntry),
                        100);
            }
        });
        deleteButton.setOnClickListener(new DebouncedClickListener() {
            private void dispatch(FileEntry fEntry) {
                if ((listener != null) && (fEntry != null)) {
                    listener.onDelete(fEntry);
                }
            }

            @Override
            public void onClick(View v) {
                // Same pattern again, routed to onDelete. A null entry or a missing listener means
                // nothing is dispatched.
                super.onClick(v);
                itemView.postDelayed(
                        () -> dispatch(fileEntry),
                        100);
            }
        });
    }

    /**
     * Receives the row's three actions. Each call gets the non-null entry that was bound when the
     * click's listener was installed.
     */
    interface ItemListener {
        void onOpen(FileEntry fileEntry);
        void onEdit(FileEntry fileEntry);
        void onDelete(FileEntry fileEntry);
    }
}
