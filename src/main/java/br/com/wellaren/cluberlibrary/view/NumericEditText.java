/*
 * Decimal input built around one NumberFormat of the default locale. Its symbols decide which keys
 * are accepted, and the same format parses and writes the value, so text set here is read back
 * with the same rules.
 */
package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Decimal number field written in the device's locale (pt-BR: 1.234,5): digits, the grouping and the
 * decimal separator only.
 */
public class NumericEditText extends TextInputEditText {

    private final NumberFormat mFormat = NumberFormat.getNumberInstance();

    public NumericEditText(Context context) {
        this(context, null);
    }

    public NumericEditText(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.editTextStyle);
    }

    public NumericEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DecimalFormatSymbols symbols = ((DecimalFormat) mFormat).getDecimalFormatSymbols();
        // Only this locale's separators can be typed, e.g. '.' and ',' for pt-BR. A minus sign is
        // not in the set, so negative numbers can't be typed.
        setKeyListener(DigitsKeyListener.getInstance("0123456789" + symbols.getGroupingSeparator() + symbols.getDecimalSeparator()));
        setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /** The value written, or NaN when the text is empty or not a number. */
    public double getNumericValue() {
        String text = getText() == null ? "" : getText().toString().trim();
        ParsePosition position = new ParsePosition(0);
        Number number = mFormat.parse(text, position);
        // parse stops at the first character it can't read, so "12,5x" would give 12.5 on its own.
        // Comparing the stop index with the length turns such a partial read into NaN.
        return number == null || position.getIndex() != text.length() ? Double.NaN : number.doubleValue();
    }

    public double getNumericValue(double defaultValue) {
        double value = getNumericValue();
        return Double.isNaN(value) ? defaultValue : value;
    }

    public void setNumericValue(double value) {
        // The default number format keeps at most three fraction digits, so 1.23456 is written as
        // 1,235 in pt-BR.
        setText(mFormat.format(value));
    }
}
