/*
 * Replaces the preference row with a horizontal layout that holds one button, and a tap asks the
 * settings screen to show dialog 100 through the static SettingsActivity.Instance. No value is
 * kept: the default is 0, and restoring the initial value does nothing.
 */
package com.obnevo.eruditeng;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ButtonPreference extends Preference {

	public ButtonPreference(Context context) {
		super(context);
	}
	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// The base view is built but not used; only the layout returned below is shown for this
		// row.
		super.onCreateView(parent);
		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnParams.gravity = Gravity.LEFT;
		btnParams.weight = 1.0f;

		layout.setPadding(15,5,10,5);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		Button button = new Button(getContext());
		button.setText("Wipe (Full clear)");
		button.setTextSize(14);
		button.setGravity(Gravity.NO_GRAVITY);
		button.setLayoutParams(btnParams);

		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// SettingsActivity.Instance must be set by the time of the click, or this throws a
				// NullPointerException.
				SettingsActivity.Instance.showDialog(100);
			}
		});
		

		layout.addView(button);
		
		layout.setId(android.R.id.widget_frame);

		
		return layout;
	
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The default read from XML is ignored and 0 is always returned, since the button has no
		// setting of its own.
		return 0;
	}
	
	private void updatePreference(int newValue)
	{

	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{

	}
	
}
