/*
 * Hosts the controller for a connected fan: a ViewPager holding fan/light, sleep-timer,
 * light-timer and settings fragments, with a bottom row of text tabs kept in step with it. While
 * started, it is the FanMaxComm listener and runs polling with startPolling(1000). Each poll
 * result is decoded into public status fields, and the first three fragments are told to refresh.
 * Losing the link or Bluetooth sends the user to ConnectionActivity with auto-connect on. A link
 * loss reported while the screen is off sends it with auto-connect off.
 */
package com.ralteto.fanmax;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralteto.fanmax.adapter.FragmentAdapter;
import com.ralteto.fanmax.fragment.FanLightFragment;
import com.ralteto.fanmax.fragment.FanTimerFragment;
import com.ralteto.fanmax.fragment.LightTimerFragment;
import com.ralteto.fanmax.fragment.SettingsFragment;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements FanMaxComm.OnCommandListener{
    public static final String TAG = "FanMax-" + MainActivity.class.getSimpleName();
    private ViewPager viewPager;
    private TextView fan_light_textview, sleep_timer_textview, light_timer_textview, settings_textview, title_textview;

    private FanLightFragment fanLightFm;
    private FanTimerFragment sleepTimerFm;
    private LightTimerFragment lightTimerFm;
    private SettingsFragment settingsFm;

    public Resources resources;
    /**
     * Set by onScreenOff before it disconnects, so the status callback that follows can tell a
     * screen-off disconnect from a real link loss.
     */
    private boolean isScreenOff = false;
    /**
     * Device state decoded from the latest poll. These fields are public, and they are refreshed
     * right before each fragment's updateStatus call.
     */
    public boolean fanOnOffStatus;
    /**
     * Holds the last non-zero fan speed. A poll that reports 0 clears fanOnOffStatus but leaves
     * this value, and it stays 1 until a non-zero speed arrives.
     */
    public int fanSegments = 1;
    public boolean lightOnOffStatus;
    public int lightSegments;
    public int sleepTiming;
    public int lightTiming;
    public boolean isSleepTimerOn;
    public boolean isLightTimerOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViews();
        initParams();
        setListeners();
    }

    /**
     * Without a link the screen cannot work, so it moves on to ConnectionActivity with
     * auto-connect. Otherwise it takes over the shared listener from the previous screen and
     * starts polling.
     */
    @Override
    public void onStart() {
        super.onStart();
        CustomVariable.printLog("d", TAG, "onStart");

        if (Variable.fanMaxComm.isConnected() == false) {
            goConnectionPage(true);
        }else {
            Variable.fanMaxComm.setOnCommandListener(this);
            Variable.fanMaxComm.startPolling(1000);
        }
    }

    /**
     * Stops the polling started in onStart, so poll results are not handled while the screen is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        CustomVariable.printLog("d", TAG, "onStop");

        Variable.fanMaxComm.cancelPolling();
    }

    @Override
    protected void findViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        title_textview = (TextView) findViewById(R.id.title_textview);
        fan_light_textview = (TextView) findViewById(R.id.fan_light_textview);
        sleep_timer_textview = (TextView) findViewById(R.id.sleep_timer_textview);
        light_timer_textview = (TextView) findViewById(R.id.light_timer_textview);
        settings_textview = (TextView) findViewById(R.id.settings_textview);
    }

    @Override
    protected void initParams() {
        resources = getResources();

        initViewPager();
    }

    @Override
    protected void setListeners() {
        fan_light_textview.setOnClickListener(mOnClick);
        sleep_timer_textview.setOnClickListener(mOnClick);
        light_timer_textview.setOnClickListener(mOnClick);
        settings_textview.setOnClickListener(mOnClick);
    }

    @Override
    public void onScreenOn() {
        isScreenOff = false;
    }

    /**
     * The flag is set before disconnect, so the Disconnect status that follows opens the
     * connection screen with auto-connect off.
     */
    @Override
    public void onScreenOff() {
        isScreenOff = true;
        Variable.fanMaxComm.disconnect();
    }

    @Override
    public void onBtStateChanged(boolean isBtOn) {
        // Only a change to off matters; turning Bluetooth on is ignored here.
        if(!isBtOn) {
            Variable.fanMaxComm.disconnect();
            Toast.makeText(this, "bluetooth is not enable!", Toast.LENGTH_SHORT).show();

            goConnectionPage(true);
        }
    }

    @Override
    public void scanResult(String mac, String name, int rssi) {

    }

    /**
     * All three link-loss statuses leave this screen, and the toast is shown only when the screen
     * is on. Connected restarts polling.
     */
    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        CustomVariable.printLog("d", TAG, "connectionStatus status = " + connectStatus);
        switch (connectStatus){
            case Disconnect:
            case ConnectTimeout:
            case CommTimeout:
                if(isScreenOff){
                    goConnectionPage(false);
                }else{
                    Toast.makeText(this, "disconnected!", Toast.LENGTH_SHORT).show();

                    goConnectionPage(true);
                }
                break;
            case Connected:
                Variable.fanMaxComm.startPolling(1000);
                break;
        }
    }

    @Override
    public void onDataResult(int status, String errorMessage, Map<String, String> resultMap) {

    }

    /**
     * Each field is parsed in its own try block, so one bad value does not stop the others. For
     * example, wind_segments_current "3" sets the fan on at speed 3, while "0", a missing value or
     * a non-numeric value leaves fanSegmentsCurrent at 0 and turns the fan off. A failed timer
     * parse keeps the previous sleepTiming or lightTiming.
     */
    @Override
    public void onPollingResult(String message, Map<String, String> resultMap) {
        CustomVariable.printLog("d", TAG, "onPollingResult error = " + message + " , message = " + resultMap);

        int fanSegmentsCurrent = 0;
        try {
            fanSegmentsCurrent = Integer.parseInt(resultMap.get("wind_segments_current"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fanSegmentsCurrent != 0) {
            fanOnOffStatus = true;
            fanSegments = fanSegmentsCurrent;
        } else {
            fanOnOffStatus = false;
        }
        CustomVariable.printLog("d", TAG, "onDataResult " + (fanOnOffStatus ? ("現在風速 = " + fanSegments + " 段") : "風扇未開啟"));

        int lightSegmentsCurrent = 0;
        try {
            lightSegmentsCurrent = Integer.parseInt(resultMap.get("brightness_under_percent"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the exact string "0" means off, so a missing brightness_under_onoff value counts as
        // on.
        if ("0".equals(resultMap.get("brightness_under_onoff"))) {
            lightOnOffStatus = false;
        } else {
            lightOnOffStatus = true;
        }
        // Brightness is copied even when the light is off, and becomes 0 if the percentage fails
        // to parse.
        lightSegments = lightSegmentsCurrent;
        CustomVariable.printLog("d", TAG, "onDataResult " + (lightOnOffStatus ? ("現在燈亮度 = " + lightSegments) : "燈具未開啟"));

        try {
            sleepTiming = Integer.parseInt(resultMap.get("control_timing_on"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A timer counts as running whenever its minute count is non-zero.
        isSleepTimerOn = sleepTiming != 0;
        CustomVariable.printLog("d", TAG, "onDataResult Sleep Timing 時間 = " + sleepTiming + " 分鐘");

        try {
            lightTiming = Integer.parseInt(resultMap.get("control_timing_off"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        isLightTimerOn = lightTiming != 0;
        CustomVariable.printLog("d", TAG, "onDataResult Light Timer 時間 = " + lightTiming + " 分鐘");

        // settingsFm is not refreshed from polling; only these three fragments receive
        // updateStatus.
        fanLightFm.updateStatus();
        sleepTimerFm.updateStatus();
        lightTimerFm.updateStatus();
    }

    /**
     * Tab i selects page i, matching the fragment order in initViewPager. The highlight is set
     * here directly, and onPageSelected sets it again when the page actually changes.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fan_light_textview:
                    setBottomSelectStatus(0);
                    viewPager.setCurrentItem(0, true);
                    break;
                case R.id.sleep_timer_textview:
                    setBottomSelectStatus(1);
                    viewPager.setCurrentItem(1, true);
                    break;
                case R.id.light_timer_textview:
                    setBottomSelectStatus(2);
                    viewPager.setCurrentItem(2, true);
                    break;
                case R.id.settings_textview:
                    setBottomSelectStatus(3);
                    viewPager.setCurrentItem(3, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the bottom tabs in step when the user swipes between pages instead of tapping.
     */
    private ViewPager.OnPageChangeListener mOnPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setBottomSelectStatus(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * First resets all four tabs to the unselected background and black text, then highlights the
     * one given and sets the title. An id outside 0–3 leaves every tab unselected and the title
     * unchanged.
     */
    private void setBottomSelectStatus(int id) {
        fan_light_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_0);
        sleep_timer_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_0);
        light_timer_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_0);
        settings_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_0);
        fan_light_textview.setTextColor(resources.getColor(R.color.black));
        sleep_timer_textview.setTextColor(resources.getColor(R.color.black));
        light_timer_textview.setTextColor(resources.getColor(R.color.black));
        settings_textview.setTextColor(resources.getColor(R.color.black));
        switch (id) {
            case 0:
                title_textview.setText(R.string.fan_light_up);
                fan_light_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_1);
                fan_light_textview.setTextColor(resources.getColor(R.color.white));
                break;
            case 1:
                title_textview.setText(R.string.fan_timer_up);
                sleep_timer_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_1);
                sleep_timer_textview.setTextColor(resources.getColor(R.color.white));
                break;
            case 2:
                title_textview.setText(R.string.light_timer_up);
                light_timer_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_1);
                light_timer_textview.setTextColor(resources.getColor(R.color.white));
                break;
            case 3:
                title_textview.setText(R.string.settings_up);
                settings_textview.setBackgroundResource(R.drawable.main_toolbar_a_btn_1);
                settings_textview.setTextColor(resources.getColor(R.color.white));
                break;
        }
    }

    /**
     * The order in which fragments are added fixes page indices 0–3, which the tab clicks and
     * setBottomSelectStatus rely on. The fragment fields are kept so onPollingResult can call
     * updateStatus on them.
     */
    private void initViewPager() {
        List<Fragment> fragmentList = new ArrayList<>();
        fanLightFm = new FanLightFragment();
        sleepTimerFm = new FanTimerFragment();
        lightTimerFm = new LightTimerFragment();
        settingsFm = new SettingsFragment();

        fragmentList.add(fanLightFm);
        fragmentList.add(sleepTimerFm);
        fragmentList.add(lightTimerFm);
        fragmentList.add(settingsFm);

        FragmentManager fm = getSupportFragmentManager();
        FragmentAdapter adapter = new FragmentAdapter(fm, fragmentList);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(mOnPageChange);
        viewPager.setCurrentItem(0);//設置第一頁為預設頁面
    }

    /**
     * Passes isAutoConnect to ConnectionActivity in the "isAutoConnect" extra. finish() takes this
     * screen off the back stack.
     */
    private void goConnectionPage(boolean isAutoConnect) {
        Intent intent = new Intent();
        intent.putExtra("isAutoConnect", isAutoConnect);
        startActivity(intent, MainActivity.this, ConnectionActivity.class);
        finish();
    }
}
