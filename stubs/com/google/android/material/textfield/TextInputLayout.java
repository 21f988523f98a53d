// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical platform
// LinearLayout around an EditText; the hint and error go to that EditText. Only the members this
// app calls; usable from layout XML.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

    private CharSequence hint;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The first EditText child, or null. */
    public EditText getEditText() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
        }
        return null;
    }

    public CharSequence getHint() {
        return hint;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        EditText editText = getEditText();
        if (editText != null) editText.setHint(hint);
    }

    public void setError(CharSequence error) {
        EditText editText = getEditText();
        if (editText != null) editText.setError(error);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (hint != null && child instanceof EditText) ((EditText) child).setHint(hint);
    }
}
