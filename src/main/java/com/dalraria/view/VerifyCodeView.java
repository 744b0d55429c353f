package com.dalraria.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Entry for a 6-digit verification code (one EditText, the view's only child). Typing calls textComplete(); the sixth digit also calls
 * inputComplete(); removing a digit calls deleteContent(). setEditContent restores a code without
 * calling the listener.
 */
public class VerifyCodeView extends LinearLayout {
    public static final int CODE_LENGTH = 6;

    public interface InputCompleteListener {
        void textComplete();

        void inputComplete();

        void deleteContent();
    }

    private final EditText editText;
    private InputCompleteListener listener;
    private boolean restoring;
    private int lastLength;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setGravity(Gravity.CENTER);
        editText.setLetterSpacing(0.8f);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length before the change tells a deletion from an entry.
                int previous = lastLength;
                // Updated before the listener and restoring checks, so the next change compares
                // with the real length even after a restore.
                lastLength = s.length();
                if (listener == null || restoring) {
                    return;
                }
                // Only the net length counts: replacing a digit with another of equal length calls
                // nothing.
                if (s.length() < previous) {
                    listener.deleteContent();
                } else if (s.length() > previous) {
                    listener.textComplete();
                    // inputComplete follows textComplete only when the sixth digit arrives; the
                    // LengthFilter keeps the text at 6 characters or fewer.
                    if (s.length() == CODE_LENGTH) {
                        listener.inputComplete();
                    }
                }
            }
        });
    }

    public String getEditContent() {
        return editText.getText().toString();
    }

    public void setEditContent(String content) {
        // setText runs afterTextChanged before returning, so the flag is set for exactly that call
        // and a restored code fires no callback.
        restoring = true;
        // null clears the field; longer text is cut to 6 characters by the filter.
        editText.setText(content == null ? "" : content);
        restoring = false;
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }
}
