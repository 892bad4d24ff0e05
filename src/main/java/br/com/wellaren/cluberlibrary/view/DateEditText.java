/*
 * Tapping opens a DatePickerDialog seeded from the field's own text. Focus, long press and cursor
 * are turned off so taps are the only way in, and the pick is written back as text and then
 * reported.
 */
package br.com.wellaren.cluberlibrary.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Date;

/**
 * Date field picked from a calendar: a tap opens a date picker on the date shown (today when the text
 * isn't a date); the date picked is written with AppUtil.formatDate and reported to the listener.
 */
public class DateEditText extends TextInputEditText implements View.OnClickListener {

    public interface OnDateSelectedListener {
        void onDateSelectedListener(View view, Date date);
    }

    private OnDateSelectedListener mOnDateSelectedListener;

    public DateEditText(Context context) {
        this(context, null);
    }

    public DateEditText(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.editTextStyle);
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setLongClickable(false);
        setCursorVisible(false);
        setOnClickListener(this);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mOnDateSelectedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Starts at now and stays there when parseDate returns null, so an empty or unreadable
        // field opens on today.
        Calendar calendar = Calendar.getInstance();
        Date atual = AppUtil.parseDate(getText().toString());
        if (atual != null) calendar.setTime(atual);

        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            Calendar escolhida = Calendar.getInstance();
            // clear() drops the time of day, so picking 5 March yields 5 March 00:00:00.000 local
            // time. month arrives zero-based from the picker, which is what Calendar.set expects.
            escolhida.clear();
            escolhida.set(year, month, day);
            Date date = escolhida.getTime();
            setText(AppUtil.formatDate(date));
            // Runs after setText, so a listener that reads the field already sees the new date.
            if (mOnDateSelectedListener != null) mOnDateSelectedListener.onDateSelectedListener(this, date);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
