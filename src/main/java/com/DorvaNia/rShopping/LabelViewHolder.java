package com.DorvaNia.rShopping;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of LabelPickerFragment (layout label_option): a check box named for the label, ticked
 * while the item's label set holds it. Ticking adds the label to the set, unticking removes it.
 * The part of the name that matches the search text is shown in bold.
 */
class LabelViewHolder extends RecyclerView.ViewHolder {
    private final CheckBox checkBox;
    private long labelId;

    LabelViewHolder(View view) {
        super(view);
        checkBox = view.findViewById(R.id.label_check);
    }

    void bind(DatabaseSession session, long labelId, String name, String filterText,
              final ItemLabelSet labels) {
        this.labelId = labelId;
        SpannableString text = new SpannableString(name == null ? "" : name);
        if (name != null && filterText != null && filterText.length() > 0) {
            int start = name.toLowerCase().indexOf(filterText.toLowerCase());
            if (start >= 0) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + filterText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(text);
        checkBox.setChecked(labels != null && name != null && labels.containsLabel(name));
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            if (labels == null || name == null) {
                return;
            }
            if (checked) {
                labels.addLabel(name);
            } else {
                labels.removeLabel(name);
            }
        });
    }
}
