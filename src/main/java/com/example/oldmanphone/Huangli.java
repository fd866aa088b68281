/*
 * Shows one day's date, weekday and lunar date, starting from the current date. A date picked in
 * Seldate replaces it: the text passed back is parsed into day and shown. The weekday is then
 * computed from the date rather than taken from the extra.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.calculator.LunarCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The almanac page opened from the desktop clock: the day's date, weekday and lunar date. It
 * starts on today (weekday from extra "week"); another day is picked through Seldate, whose result
 * 1 brings it back as "datestring" (yyyy-MM-dd).
 */
public class Huangli extends Activity {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, and DAY_OF_WEEK counts from Sunday = 1, so Sunday
     * reads week7 and Monday reads week1.
     */
    public static final int[] WEEK_NAMES = {R.string.week7, R.string.week1, R.string.week2,
            R.string.week3, R.string.week4, R.string.week5, R.string.week6};
    /**
     * Locale.US keeps the digits plain ASCII, so the string exchanged with Seldate parses the same
     * under any device locale.
     */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public Calendar day = Calendar.getInstance();
    public TextView dateText, dayText, weekText, lunarText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huangli);
        dateText = findViewById(R.id.huangli_date);
        dayText = findViewById(R.id.huangli_day);
        weekText = findViewById(R.id.huangli_week);
        lunarText = findViewById(R.id.huangli_lunar);
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.seldatebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Huangli.this, Seldate.class);
                // Seldate opens on the day now shown.
                intent.putExtra("date", dayFormat.format(day.getTime()));
                startActivityForResult(intent, 1);
            }
        });
        showDay(getIntent().getCharSequenceExtra("week"));
    }

    /** Shows the day held in day; a null week is worked out from the date. */
    public final void showDay(CharSequence week) {
        // Calendar.MONTH counts from 0, hence the +1: March gives 2 + 1 = 3.
        dateText.setText(day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + getString(R.string.month)
                + day.get(Calendar.DAY_OF_MONTH) + getString(R.string.day));
        dayText.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        weekText.setText(week != null ? week : getString(WEEK_NAMES[day.get(Calendar.DAY_OF_WEEK) - 1]));
        // LunarCalendar gets a copy, so day stays as it is whatever that constructor does with its
        // calendar.
        lunarText.setText(getString(R.string.yinli) + new LunarCalendar((Calendar) day.clone()).toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == 1 && data != null) {
            try {
                // A missing or malformed datestring throws, is swallowed, and leaves the page on
                // the day it already showed.
                day.setTime(dayFormat.parse(data.getStringExtra("datestring")));
                showDay(null);
            } catch (Exception e) {
            }
        }
    }
}
