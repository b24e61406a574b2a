/*
 * Settings screen for the connected device, keyed by Variable.macAddress. Two image buttons choose
 * whether its light is dimmable, a switch stores a seasonal flag, and an edit row returns to
 * ConnectionActivity. Choices are written straight to Variable.bluetoothDB and read back from it
 * by updateStatus. FanLightFragment reads the same dimmable flag.
 */
package com.ralteto.fanmax.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralteto.fanmax.ConnectionActivity;
import com.ralteto.fanmax.MainActivity;
import com.ralteto.fanmax.R;
import com.ralteto.fanmax.custom_switch.SwitchButton;
import com.ralteto.fanmax.variable.Variable;

public class SettingsFragment extends Fragment {
	
	private MainActivity activity;
	private ImageView dimmer_imageview, on_off_imageview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		activity = (MainActivity)getActivity();
		// Setting Content
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        // Each section title keeps its current typeface and adds the BOLD style.
        TextView light_diming_textview = (TextView)rootView.findViewById(R.id.light_diming_textview);
        light_diming_textview.setTypeface(light_diming_textview.getTypeface(), Typeface.BOLD); 
        TextView my_synced_textview = (TextView)rootView.findViewById(R.id.my_synced_textview);
        my_synced_textview.setTypeface(my_synced_textview.getTypeface(), Typeface.BOLD); 
        TextView notification_textview = (TextView)rootView.findViewById(R.id.notification_textview);
        notification_textview.setTypeface(notification_textview.getTypeface(), Typeface.BOLD);
        // Loads a font bundled in the app's assets for the autofit text view.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/gothic_0.ttf");
        ((TextView)rootView.findViewById(R.id.autofit_textview)).setTypeface(tf);
        RelativeLayout edit_relativelayout = (RelativeLayout)rootView.findViewById(R.id.edit_relativelayout);
        edit_relativelayout.setOnClickListener(mOnClick);
        dimmer_imageview = (ImageView)rootView.findViewById(R.id.dimmer_imageview);
        on_off_imageview = (ImageView)rootView.findViewById(R.id.on_off_imageview);
        // Setting View Status
        updateStatus();
        // Setting Listener
        dimmer_imageview.setOnClickListener(mOnClick);
        on_off_imageview.setOnClickListener(mOnClick);
        // Set the Seasonal switch
        SwitchButton switchBut = (SwitchButton) rootView.findViewById(R.id.switch_button);
        switchBut.setOnCheckedChangeListener(mOnCheck);
		// A stored value of 1 means seasonal is on; any other value leaves the switch off.
		if(Variable.bluetoothDB.cursorSeasonal(Variable.macAddress) == 1){
			switchBut.setChecked(true);
		}else{
			switchBut.setChecked(false);
		}
		
        return rootView;
	}
	
	/*******************************************************************************************
	 * Global OnClick Listener
	 *******************************************************************************************/
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.edit_relativelayout:
					goConnectionPage();
					break;
				case R.id.dimmer_imageview:
					// The two images act as a pair: tapping either writes the flag, and
					// updateStatus then highlights exactly one of them.
					Variable.bluetoothDB.updateDimmable(Variable.macAddress, true);
					updateStatus();
					break;
				case R.id.on_off_imageview:
					Variable.bluetoothDB.updateDimmable(Variable.macAddress, false);
					updateStatus();
					break;
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mOnCheck =
	        new CompoundButton.OnCheckedChangeListener() {

	            @Override
	            public void onCheckedChanged(CompoundButton buttonView,
	                                         boolean isChecked) {
	            	// Each toggle is saved immediately for the current device address.
	            	Variable.bluetoothDB.updateSeasonal(Variable.macAddress, isChecked);
	            }
	};
	/*******************************************************************************************
	 * Go Connection Page Function
	 *******************************************************************************************/
	private void goConnectionPage() {
    	Intent intent = new Intent();
        // The connection screen receives isAutoConnect set to false; this activity is then
        // finished so going back does not return to it.
        intent.putExtra("isAutoConnect", false);
        activity.startActivity(intent, activity, ConnectionActivity.class);
        activity.finish();
	}
	
	private void updateStatus() {
		// Both images are reset to unselected, then one is selected: the incandescent image when
		// cursorDimmable returns 1, otherwise the CFL image.
		dimmer_imageview.setImageResource(R.drawable.setting_btn_a_incandescent_0);
		on_off_imageview.setImageResource(R.drawable.setting_btn_a_cfl_0);
		if (Variable.bluetoothDB.cursorDimmable(Variable.macAddress)==1) dimmer_imageview.setImageResource(R.drawable.setting_btn_a_incandescent_1);
		else on_off_imageview.setImageResource(R.drawable.setting_btn_a_cfl_1);
	}
}
