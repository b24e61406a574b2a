/*
 * Edits a device's display name and returns it to the caller as the activity result. The starting
 * text comes from the "name" extra, and "is_connected" says whether a device link is open; in that
 * case the cancel button is hidden and Back disconnects. Done with a non-blank trimmed name
 * returns RESULT_OK carrying "customName", "is_connected" and "isAutoConnect" set to false, while
 * a blank name shows an error dialog and stays open. Cancel, Back, Bluetooth turning off and link
 * loss all return RESULT_CANCELED. Touches outside the field hide the soft keyboard.
 */
package com.ralteto.fanmax;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralteto.fanmax.custom_view.MyEditText;
import com.ralteto.fanmax.variable.Variable;
import com.dalrito.library.CustomVariable;
import com.dalrito.protocol.FanMaxComm;
import com.dalrito.protocol.IOTComm;

import java.util.Map;

public class RenameActivity extends BaseActivity implements FanMaxComm.OnCommandListener {
    public static final String TAG = "FanMax-" + RenameActivity.class.getSimpleName();
    private MyEditText rename_edittext;
    private TextView cancel_textview, done_textview;
    private ImageView delete_imageview;
    /**
     * Starts true. Tapping the field sets it again, and IME Done or a tap-away hide clears it.
     * dispatchTouchEvent only tries to hide the keyboard while it is true.
     */
    private boolean isKeyboardShown = true;
    /**
     * Comes from the "is_connected" extra and is passed back unchanged in the OK result.
     */
    private boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        findViews();
        initParams();
        setListeners();
    }

    /**
     * Registering here makes link-loss statuses close this screen instead of reaching the previous
     * listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        Variable.fanMaxComm.setOnCommandListener(this);
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back while a link is open also drops that link, not just the edit.
        if(isConnected) {
            Variable.fanMaxComm.disconnect();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void findViews() {
        cancel_textview = (TextView) findViewById(R.id.cancel_textview);
        done_textview = (TextView) findViewById(R.id.done_textview);
        rename_edittext = (MyEditText) findViewById(R.id.rename_edittext);
        delete_imageview = (ImageView) findViewById(R.id.delete_imageview);
    }

    @Override
    protected void initParams() {
        TextView title_textview = (TextView) findViewById(R.id.title_textview);
        title_textview.setTypeface(title_textview.getTypeface(), Typeface.BOLD);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/gothic_0.ttf");
        rename_edittext.setTypeface(typeface);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        Log.d("test-----", "name = " + name);
        if (name != null) {
            rename_edittext.setText(name);
        }

        // Puts the cursor after any prefilled text, or at 0 when there is none.
        rename_edittext.setSelection(rename_edittext.getText().toString().length());

        // Defaults to false when the caller sends no "is_connected" extra.
        isConnected = intent.getBooleanExtra("is_connected", false);
        if(isConnected){
            cancel_textview.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListeners() {
        cancel_textview.setOnClickListener(mOnClick);
        done_textview.setOnClickListener(mOnClick);
        rename_edittext.setOnClickListener(mOnClick);
        delete_imageview.setOnClickListener(mOnClick);
        rename_edittext.setOnEditorActionListener(OnEditorListener);
    }

    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_textview:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.done_textview:
                    // Trimming makes a whitespace-only entry such as "   " count as empty, and the
                    // saved name carries no surrounding spaces.
                    String customName = rename_edittext.getText().toString().trim();
                    if(customName.equals("")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(RenameActivity.this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.enter_name);
                        builder.show();
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("is_connected", isConnected);
                        intent.putExtra("customName", customName);
                        intent.putExtra("isAutoConnect", false);
                        Log.d("test-----", "customName = " + customName);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case R.id.rename_edittext:
                    isKeyboardShown = true;
                    break;
                case R.id.delete_imageview:
                    rename_edittext.setText("");
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener OnEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                isKeyboardShown = false;
            }
            return false;
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. MyEditText.isShouldHideInput decides whether the touch is
        // away from the field, and the event is always passed on to super so normal touch handling
        // still happens.
        if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            if (isKeyboardShown) {
                if(rename_edittext.isShouldHideInput(getCurrentFocus(), ev)){
                    isKeyboardShown = false;
                    rename_edittext.hideSoftInput(this, getCurrentFocus().getWindowToken());
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {
        // Disconnecting here leads to the link-loss handling in connectionStatus if that status is
        // delivered.
        Variable.fanMaxComm.disconnect();
    }

    @Override
    public void onBtStateChanged(boolean isBtOn) {
        if(!isBtOn) {
            Variable.fanMaxComm.disconnect();
            Toast.makeText(this, "bluetooth is not enable!", Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void scanResult(String mac, String name, int rssi) {

    }

    @Override
    public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
        CustomVariable.printLog("d", TAG, "connectionStatus status = " + connectStatus);
        // Any of the three link-loss statuses shows a toast and returns RESULT_CANCELED. Connected
        // and other statuses are ignored.
        switch (connectStatus){
            case Disconnect:
            case ConnectTimeout:
            case CommTimeout:
                Toast.makeText(this, "disconnected!", Toast.LENGTH_SHORT).show();

                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onDataResult(int status, String errorMessage, Map<String, String> resultMap) {

    }

    @Override
    public void onPollingResult(String message, Map<String, String> resultMap) {

    }
}
