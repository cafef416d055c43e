/*
 * Builds the dialog from the stored int clamped into min..max, with the bar's progress counted
 * from zero and minValue added back on each move, so a stored 150 with min 10 and max 100 opens at
 * progress 90. Closing drops the value text view, so later setCurrentValueText calls only record
 * the text for the next dialog.
 */
package com.mnm.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Stand-in for com.mnm.seekbarpreference (not served): a preference whose dialog holds a seek bar
 * from the min to the max value, with the current value's text above it and the min and max texts
 * below. Each move goes to the SeekBarListener; OK tells the change listener and stores the value
 * (an int under the key) only when the listener accepts it.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private int minValue;
    private int maxValue = 100;
    private int defaultValue;
    private int currentValue;
    private String minText = "";
    private String maxText = "";
    private String currentValueText = "";
    private TextView currentValueView;
    private SeekBarListener seekBarListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinText(String minText) {
        this.minText = minText;
    }

    public void setMaxText(String maxText) {
        this.maxText = maxText;
    }

    public void setCurrentValueText(String text) {
        currentValueText = text;
        if (currentValueView != null) {
            currentValueView.setText(text);
        }
    }

    /** The value on the open dialog's bar, else the stored one. */
    public int getCurrentValue() {
        return getDialog() != null && getDialog().isShowing() ? currentValue : getPersistedInt(defaultValue);
    }

    public void setSeekBarListener(SeekBarListener seekBarListener) {
        this.seekBarListener = seekBarListener;
    }

    @Override
    public void setDefaultValue(Object value) {
        super.setDefaultValue(value);
        defaultValue = (Integer) value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        defaultValue = a.getInt(index, 0);
        return defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        currentValue = Math.max(minValue, Math.min(maxValue, getPersistedInt(defaultValue)));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        currentValueView = new TextView(context);
        currentValueView.setText(currentValueText);
        layout.addView(currentValueView);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar);
        LinearLayout limits = new LinearLayout(context);
        TextView min = new TextView(context);
        min.setText(minText);
        limits.addView(min, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView max = new TextView(context);
        max.setText(maxText);
        limits.addView(max);
        layout.addView(limits);
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentValue = progress + minValue;
        if (seekBarListener != null) {
            seekBarListener.onSeekBarListener(currentValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(currentValue)) {
            persistInt(currentValue);
        }
        currentValueView = null;
    }
}
