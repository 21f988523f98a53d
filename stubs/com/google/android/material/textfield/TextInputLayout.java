// Stand-in for com.google.android.material.textfield.TextInputLayout: a vertical platform
// LinearLayout around an EditText; the hint goes to that EditText. Only the members this app
// calls; usable from layout XML.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {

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

    /** The EditText's hint, or null when there is no EditText. */
    public CharSequence getHint() {
        EditText editText = getEditText();
        return editText == null ? null : editText.getHint();
    }

    /** Sets the EditText's hint; without an EditText child it does nothing. */
    public void setHint(CharSequence hint) {
        EditText editText = getEditText();
        if (editText != null) editText.setHint(hint);
    }
}
