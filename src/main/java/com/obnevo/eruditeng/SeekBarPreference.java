/*
 * Shows a title, a seek bar and a numeric readout in one row, and stores the chosen value as an
 * int under the preference key. Values snap to multiples of interval between 0 and maximum.
 * oldValue holds the last accepted value: onSetInitialValue sets it, the view uses it as the
 * starting progress, and a change rejected by the listener restores it. Each accepted move is
 * saved through the editor and followed by notifyChanged.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Both limits are static and so shared by every instance; they are read when a view is built,
	 * so a later change affects only views created afterwards.
	 */
	public static int maximum = 100;
	public static int interval = 5;

	/**
	 * Stays 50 until onSetInitialValue supplies the persisted or default value.
	 */
	private float oldValue = 50;
	private TextView monitorBox;
	

	public SeekBarPreference(Context context) {
		super(context);
	}
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txtParams.gravity = Gravity.LEFT;
		txtParams.weight = 1.0f;
		// Fixed sizes are in pixels, so the seek bar is 80 and the readout 30 pixels wide on every
		// screen density.
		LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT);
		sbParams.gravity = Gravity.RIGHT;
		LinearLayout.LayoutParams monParams = new LinearLayout.LayoutParams(30, LinearLayout.LayoutParams.WRAP_CONTENT);
		monParams.gravity = Gravity.CENTER;

		layout.setPadding(15,5,10,5);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView tv = new TextView(getContext());
		tv.setText(getTitle());
		tv.setTextSize(18);
		tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		tv.setGravity(Gravity.LEFT);
		tv.setLayoutParams(txtParams);

		SeekBar sb = new SeekBar(getContext());
		sb.setMax(maximum);
		sb.setProgress((int)oldValue);
		sb.setLayoutParams(sbParams);
		sb.setOnSeekBarChangeListener(this);

		monitorBox = new TextView(getContext());
		monitorBox.setTextSize(12);
		monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
		monitorBox.setLayoutParams(monParams);
		monitorBox.setPadding(2,5,0,0);
		monitorBox.setText(sb.getProgress() + "");

		layout.addView(tv);
		layout.addView(sb);
		layout.addView(monitorBox);

		
		layout.setId(android.R.id.widget_frame);

		
		return layout;
	
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A missing XML default becomes 50. A given one is clamped or snapped: 47 gives
		// round(9.4)=9, times 5 is 45.
		return validateValue(a.getInt(index, 50));
	}
	
	/**
	 * Каллбэк из Preference Framework
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// A missing persisted value reads as 50; otherwise the default is saved at once so that
		// later reads find it.
		int value = restorePersistedValue ? getPersistedInt(50) : (Integer) defaultValue;
		if (!restorePersistedValue) {
			persistInt(value);
		}
		oldValue = value;

	}
	
	/**
	 * Каллбэк из SeekBar при изменении положения
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Snaps to the nearest step: 37 gives round(7.4)=7, which is 35; 38 gives round(7.6)=8,
		// which is 40.
		int newValue = Math.round((float)progress/interval)*interval;
		if(!callChangeListener(newValue))
		{
			seekBar.setProgress((int)oldValue);
			return;
		}
		else
		{
			// When the value changes, setProgress calls back into this method; the nested call
			// receives an already snapped value, so its own setProgress changes nothing and the
			// recursion stops.
			seekBar.setProgress(newValue);
			oldValue = newValue;
		}
		monitorBox.setText(newValue + "");

		updatePreference(newValue);
		notifyChanged();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar){}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){}
	
	/**
	 * Проверка значения на попадание в допустимый диапазон
	 */
	private int validateValue(int value)
	{
		// Values out of range are clamped without snapping, for example 120 becomes 100; only
		// values inside the range are rounded to a step.
		if(value > maximum)
		{
			value = maximum;
		}
		else if(value < 0)
		{
			value = 0;
		}
		else if (value % interval != 0)
		{
			value = Math.round((float)value/interval)*interval;
		}
		
		return value;
	}
	
	/**
	 * Непосредственное сохранение настроечных данных
	 */
	private void updatePreference(int newValue)
	{
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		// apply() writes in the background, so the stored value may lag briefly behind oldValue.
		editor.apply();
	}
	
}
