/*
 * Provides the sleep timer screen. Two wheels pick hours (0–11) and minutes (0–59), and the
 * start/stop button sends a timer command through Variable.fanMaxComm and flips
 * activity.isSleepTimerOn. Wheel listeners keep hoursValue and minsValue current. Starting
 * converts them to total minutes stored in activity.sleepTiming, and updateStatus splits that
 * total back onto the wheels and locks them while the timer runs.
 */
package com.ralteto.fanmax.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralteto.fanmax.MainActivity;
import com.ralteto.fanmax.R;
import com.ralteto.fanmax.custom_wheel.NumberPicker;
import com.ralteto.fanmax.variable.Variable;

public class FanTimerFragment extends Fragment {
	
	private static final int HOURS_MIN = 0;
	private static final int HOURS_MAX = 11;
	private static final int MINS_MIN = 0;
	private static final int MINS_MAX = 59;
	
	private MainActivity activity;
	private TextView timer_on_off_textview;
	private NumberPicker hoursPicker, minsPicker;
	/**
	 * Cached wheel positions, updated by the change listeners and by updateStatus; they feed the
	 * minutes total when the timer starts.
	 */
	private int hoursValue, minsValue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		activity = (MainActivity)getActivity();
		// Setting Content
        View rootView = inflater.inflate(R.layout.timer_fragment, container, false);
        timer_on_off_textview = (TextView)rootView.findViewById(R.id.timer_on_off_textview);
        // Setting Listener
        timer_on_off_textview.setOnClickListener(mOnClick);
        // Setting Room Name
        TextView room_name_textview = (TextView)rootView.findViewById(R.id.room_name_textview);
        room_name_textview.setText(Variable.customName);
        // Setting Settings
        initWheelView(rootView);
        setHours();
        setMins();
        
        // Seeds the cached values from the freshly set wheels, so starting without touching them
        // gives 0 h 1 min.
        hoursValue = hoursPicker.getValue();
        minsValue = minsPicker.getValue();
        // Setting View Status
        updateStatus();
        
		return rootView;
	}
	// initiate wheel view
	private void initWheelView(View rootView) {
		hoursPicker = (NumberPicker)rootView.findViewById(R.id.hoursPicker);
		minsPicker = (NumberPicker)rootView.findViewById(R.id.minsPicker);
	}
	// set hours
	private void setHours() {
		hoursPicker.setMaxValue(HOURS_MAX);
		hoursPicker.setMinValue(HOURS_MIN);
		hoursPicker.setValue(HOURS_MIN);
		// Wrapping lets the wheel roll from 11 back to 0 and the reverse.
		hoursPicker.setWrapSelectorWheel(true);
		hoursPicker.setFocusableInTouchMode(true);
		hoursPicker.setFocusable(true);
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            	hoursValue = newVal;
            }
        });
	}
	// set mins
	private void setMins() {
		minsPicker.setMaxValue(MINS_MAX);
		minsPicker.setMinValue(MINS_MIN);
		// Minutes start at 1 rather than 0, so the default timer is one minute long.
		minsPicker.setValue(MINS_MIN+1);
		minsPicker.setWrapSelectorWheel(true);
		minsPicker.setFocusableInTouchMode(true);
		minsPicker.setFocusable(true);
		minsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            	minsValue = newVal;
            }
        });
	}
	
	/*******************************************************************************************
	 * Global OnClick Listener
	 *******************************************************************************************/
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.timer_on_off_textview:
					// Stopping sends a duration of 0 and leaves the old activity.sleepTiming in
					// place.
					if (activity.isSleepTimerOn) Variable.fanMaxComm.setSleepTimer(false, 0);
					else {
						// Example: 2 h 15 min gives 2*60+15 = 135; the largest reachable value is
						// 11*60+59 = 719.
						activity.sleepTiming = (hoursValue*60 + minsValue);
						Variable.fanMaxComm.setSleepTimer(true, activity.sleepTiming);
					}
					break;
			}
			// Flipped after the command, so the branch above sees the state from before the tap.
			activity.isSleepTimerOn = activity.isSleepTimerOn ? false : true;
			updateStatus();
		}
	};
	
	/*******************************************************************************************
	 * Update View Status Function
	 *******************************************************************************************/
	synchronized public void updateStatus() {
		// activity is set only in onCreateView, so calls made before the view exists do nothing.
		if (activity==null) return;
		if (activity.isSleepTimerOn) {
			timer_on_off_textview.setBackgroundResource(R.drawable.all_btn_a_bg_1);
			timer_on_off_textview.setTextColor(activity.resources.getColor(R.color.white));
			timer_on_off_textview.setText(R.string.stop);
			hoursPicker.setEnabled(false);
			minsPicker.setEnabled(false);
			// Splits the stored total back onto the wheels. For example, 45 shows 0 h 45 min, and
			// 135 shows 135/60 = 2 h and 135%60 = 15 min.
			if (activity.sleepTiming<60) {
				minsValue = activity.sleepTiming;
				hoursPicker.setValue(HOURS_MIN);
				minsPicker.setValue(minsValue);
			} else {
				hoursValue = activity.sleepTiming/60;
				hoursPicker.setValue(hoursValue);
				minsValue = activity.sleepTiming%60;
				minsPicker.setValue(minsValue);
			}
		} else {
			timer_on_off_textview.setBackgroundResource(R.drawable.all_btn_a_bg_0);
			timer_on_off_textview.setTextColor(activity.resources.getColor(R.color.black));
			timer_on_off_textview.setText(R.string.start);
			// Stopping unlocks the wheels but leaves them on the last timer value.
			hoursPicker.setEnabled(true);
			minsPicker.setEnabled(true);
		}
	}
}
