/*
 * Drives the fan and light control screen. Taps and seek-bar releases become commands sent through
 * Variable.fanMaxComm, while the on/off flags, fan speed and light level live on the host
 * MainActivity. Each click handler sends its command, flips or stores the matching activity field,
 * then calls updateStatus. updateStatus redraws every control from those fields and from the
 * dimmable flag stored for Variable.macAddress. The waitCount counter delays resyncing the seek
 * bar from activity.lightSegments for several updateStatus calls after a user command, and
 * isSeeking blocks the resync while the thumb is held.
 */
package com.ralteto.fanmax.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralteto.fanmax.MainActivity;
import com.ralteto.fanmax.R;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;

public class FanLightFragment extends Fragment {
	
	/**
	 * Host activity, assigned only in onCreateView; updateStatus returns early while it is still
	 * null.
	 */
	private MainActivity activity;
	private TextView fan_textview, light_textview;
	private View fan_segments1_view, fan_segments2_view, fan_segments3_view;
	private SeekBar seekbar;
	/**
	 * isSeeking is true between touch start and stop on the seek bar. isDimmable caches the stored
	 * dimmable flag; it is refreshed on each updateStatus and read by the light click.
	 */
	private boolean isSeeking, isDimmable;
	private FrameLayout seekbar_framelayout;
	/**
	 * Counts updateStatus calls since the last command, capped at 5; the seek bar is only resynced
	 * once the count passes 3.
	 */
	private int waitCount;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The cast assumes the host is MainActivity, whose state fields this fragment reads and
		// writes directly.
		activity = (MainActivity)getActivity();
		// Setting Content
        View rootView = inflater.inflate(R.layout.fanlight_fragment, container, false);
        fan_textview = (TextView)rootView.findViewById(R.id.fan_textview);
        fan_segments1_view = rootView.findViewById(R.id.fan_segments1_view);
        fan_segments2_view = rootView.findViewById(R.id.fan_segments2_view);
        fan_segments3_view = rootView.findViewById(R.id.fan_segments3_view);
        light_textview = (TextView)rootView.findViewById(R.id.light_textview);
        seekbar_framelayout = (FrameLayout)rootView.findViewById(R.id.seekbar_framelayout);
        seekbar = (SeekBar)rootView.findViewById(R.id.seekbar);
        // Setting Listener
        fan_textview.setOnClickListener(mOnClick);
        fan_segments1_view.setOnClickListener(mOnClick);
        fan_segments2_view.setOnClickListener(mOnClick);
        fan_segments3_view.setOnClickListener(mOnClick);
        light_textview.setOnClickListener(mOnClick);
        seekbar.setOnSeekBarChangeListener(mOnSeekBarChange);
        // Setting Room Name
        TextView room_name_textview = (TextView)rootView.findViewById(R.id.room_name_textview);
        room_name_textview.setText(Variable.customName);
        // Setting View Status
        updateStatus();
        
		return rootView;
	}
	
	/*******************************************************************************************
	 * OnSeekBarChangeListener
	 *******************************************************************************************/
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isSeeking = false;
			// Restart the wait, as every other command does, so the next refreshes don't pull the
			// thumb back to a stale lightSegments.
			waitCount = 0;
			CustomVariable.printLog("d", MainActivity.TAG, "seek bar onStopTrackingTouch");
			// Sends the released position together with the light's current on/off flag.
			int progress = getSeekBarProgress();
    		seekBar.setProgress(progress);
    		switchLight(activity.lightOnOffStatus, progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
			CustomVariable.printLog("d", MainActivity.TAG, "seek bar onStartTrackingTouch");
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {}
	};
	
	/*******************************************************************************************
	 * Global OnClick Listener
	 *******************************************************************************************/
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.fan_textview:
					CustomVariable.printLog("d", MainActivity.TAG, "activity.fanOnOffStatus = " + activity.fanOnOffStatus);
					CustomVariable.printLog("d", MainActivity.TAG, "activity.fanSegments = " + activity.fanSegments);
					// Turning the fan off sends speed 0 but keeps activity.fanSegments, so turning
					// it on again resends the last chosen speed, e.g. 2.
					if (activity.fanOnOffStatus) Variable.fanMaxComm.setWindSegments(0);
					else Variable.fanMaxComm.setWindSegments(activity.fanSegments);
					// The flag is flipped only after the command, so the check above reads the
					// state from before the tap.
					activity.fanOnOffStatus = activity.fanOnOffStatus ? false : true;
					break;
				case R.id.fan_segments1_view:
					setWindSegments(1);
					break;
				case R.id.fan_segments2_view:
					setWindSegments(2);
					break;
				case R.id.fan_segments3_view:
					setWindSegments(3);
					break;
				case R.id.light_textview:
					// Only the off path resets waitCount. The on path sends the slider level when
					// the light is dimmable, otherwise the full level 100.
					if (activity.lightOnOffStatus) {
						waitCount = 0;
						switchLight(false, getSeekBarProgress());
					} else switchLight(true, isDimmable ? getSeekBarProgress() : 100);
					activity.lightOnOffStatus = activity.lightOnOffStatus ? false : true;
					break;
				default:
					break;
			}
			// Runs after every click, including unmatched ids, so the buttons match the fields
			// just changed.
			updateStatus();
		}
	};
	
	/*******************************************************************************************
	 * private void setWindSegments(int segment) {}
	 *******************************************************************************************/
	private void setWindSegments(int segment) {
		// Resets the resync wait, and stores the speed on the activity before sending so that
		// updateStatus highlights it.
		waitCount = 0;
		activity.fanSegments = segment;
		Variable.fanMaxComm.setWindSegments(activity.fanSegments);
	}
	
	/*******************************************************************************************
	 * private int getSeekBarProgress() {}
	 *******************************************************************************************/
	private int getSeekBarProgress() {
		return seekbar.getProgress();
	}
	
	/*******************************************************************************************
	 * private void switchLight(boolean isLightOn, int seekbar_value) {}
	 *******************************************************************************************/
	private void switchLight(boolean isLightOn, int seekbar_value) {
		// Both the light button and the seek bar release send their light commands through here.
		Variable.fanMaxComm.setLightWithDimmer(isLightOn, seekbar_value);
	}
	
	/*******************************************************************************************
	 * Update View Status Function
	 *******************************************************************************************/
	synchronized public void updateStatus() {
		// synchronized on the fragment, so two calls never run their view updates at the same
		// time.
		if (activity==null) return;
		// Reset Fan Segments
		fan_segments1_view.setBackgroundResource(R.drawable.main_btn_a_num1_0);
		fan_segments2_view.setBackgroundResource(R.drawable.main_btn_a_num2_0);
		fan_segments3_view.setBackgroundResource(R.drawable.main_btn_a_num3_0);
		// Update Fan Status Background
		if (activity.fanOnOffStatus) {
			fan_textview.setBackgroundResource(R.drawable.all_btn_a_bg_1);
			fan_textview.setTextColor(activity.resources.getColor(R.color.white));
			fan_segments1_view.setEnabled(true);
			fan_segments2_view.setEnabled(true);
			fan_segments3_view.setEnabled(true);
			switch (activity.fanSegments) {
				case 1:
					fan_segments1_view.setBackgroundResource(R.drawable.main_btn_a_num1_1);
					break;
				case 2:
					fan_segments2_view.setBackgroundResource(R.drawable.main_btn_a_num2_1);
					break;
				case 3:
					fan_segments3_view.setBackgroundResource(R.drawable.main_btn_a_num3_1);
					break;
			}
		} else {
			fan_textview.setBackgroundResource(R.drawable.all_btn_a_bg_0);
			fan_textview.setTextColor(activity.resources.getColor(R.color.black));
			fan_segments1_view.setEnabled(false);
			fan_segments2_view.setEnabled(false);
			fan_segments3_view.setEnabled(false);
		}
		// Indicate whether device is dimming or just light turning off/on
		isDimmable = Variable.bluetoothDB.cursorDimmable(Variable.macAddress)==1;
		// Update Light Status Background
		if (activity.lightOnOffStatus) {
			light_textview.setBackgroundResource(R.drawable.all_btn_a_bg_1);
			light_textview.setTextColor(activity.resources.getColor(R.color.white));
			// The slider only accepts input while the light is on.
			seekbar.setEnabled(true);
		} else {
			light_textview.setBackgroundResource(R.drawable.all_btn_a_bg_0);
			light_textview.setTextColor(activity.resources.getColor(R.color.black));
			seekbar.setEnabled(false);
		}
		// Setting Seekbar
		int seekbar_value = activity.lightSegments;
		
		if (isDimmable) {
			seekbar_framelayout.setVisibility(FrameLayout.VISIBLE);
			
			// Example: after a command sets waitCount to 0, the next three calls raise it to 1, 2
			// and 3 and skip the resync; the fourth raises it to 4 and applies lightSegments. The
			// cap at 5 stops it from growing further.
			waitCount = (waitCount < 5) ? waitCount+1 : waitCount;
			
			if (!isSeeking&&waitCount>3) {
				// Clamp value into the SeekBar range
				seekbar_value = seekbar_value<0 ? 0 : (seekbar_value>seekbar.getMax() ? seekbar.getMax() : seekbar_value);
				// Setting Seekbar Progress
				seekbar.setProgress(seekbar_value);
			}
		}
		else seekbar_framelayout.setVisibility(FrameLayout.GONE);
	}
}
