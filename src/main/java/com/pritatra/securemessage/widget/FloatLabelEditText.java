package com.pritatra.securemessage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatra.securemessage.StyleableAttrs;

/**
 * An EditText with a small label above it: the hint moves into the label once text is entered,
 * and the label colour follows the focus.
 */
public class FloatLabelEditText extends LinearLayout {
    private TextView label;
    private EditText editText;
    private int hintColorFocused;
    private int hintColorUnFocused;

    public FloatLabelEditText(Context context) {
        this(context, null);
    }

    public FloatLabelEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        editText = new EditText(context);
        addView(label, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(editText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.FloatLabelEditText);
        try {
            CharSequence hint = a.getText(StyleableAttrs.Styleable.FloatLabelEditText_hint);
            label.setText(hint);
            editText.setHint(hint);
            editText.setText(a.getText(StyleableAttrs.Styleable.FloatLabelEditText_text));

            boolean singleLine = a.getBoolean(StyleableAttrs.Styleable.FloatLabelEditText_singleLine, false);
            int type = InputType.TYPE_CLASS_TEXT;
            if (a.getInt(StyleableAttrs.Styleable.FloatLabelEditText_inputType, 0) == 1) {
                type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            if (!singleLine) {
                type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }
            editText.setInputType(type);

            int maxLength = a.getInt(StyleableAttrs.Styleable.FloatLabelEditText_maxLength, -1);
            if (maxLength >= 0) {
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            }
            if (a.hasValue(StyleableAttrs.Styleable.FloatLabelEditText_gravity)) {
                editText.setGravity(a.getInt(StyleableAttrs.Styleable.FloatLabelEditText_gravity, 0));
            }
            if (a.hasValue(StyleableAttrs.Styleable.FloatLabelEditText_textSize)) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        a.getDimension(StyleableAttrs.Styleable.FloatLabelEditText_textSize, 0));
            }
            // full = the screen's width, half = half of it
            int fit = a.getInt(StyleableAttrs.Styleable.FloatLabelEditText_fitScreenWidth, 0);
            if (fit > 0) {
                editText.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels / fit;
            }
            hintColorUnFocused = a.getColor(StyleableAttrs.Styleable.FloatLabelEditText_textColorHintUnFocused,
                    editText.getCurrentHintTextColor());
            hintColorFocused = a.getColor(StyleableAttrs.Styleable.FloatLabelEditText_textColorHintFocused,
                    hintColorUnFocused);
        } finally {
            a.recycle();
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateLabel();
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateLabel();
            }
        });
        updateLabel();
    }

    // The label shows only while the field holds text, since the empty field shows the hint itself
    private void updateLabel() {
        label.setVisibility(editText.length() > 0 ? VISIBLE : INVISIBLE);
        label.setTextColor(editText.hasFocus() ? hintColorFocused : hintColorUnFocused);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * @return the entered text, empty when nothing was entered
     */
    public String getText() {
        return editText.getText().toString();
    }
}
