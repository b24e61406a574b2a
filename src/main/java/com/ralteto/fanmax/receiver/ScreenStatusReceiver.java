/*
 * Wraps a receiver registered at runtime for screen-on and screen-off broadcasts and forwards each
 * one to a single listener. Callers set the listener, register with a Context, and unregister with
 * the same Context. The inner receiver instance is created once and reused.
 */
package com.ralteto.fanmax.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrito.library.CustomVariable;

public class ScreenStatusReceiver {
	private OnScreenStatusListener mOnScreenStatusListener;
    private ScreenStatusBoardcastReveiver receiver;
    
	public interface OnScreenStatusListener {
		abstract void onScreenOn();
		abstract void onScreenOff();
    }
	
    public void setOnScreenStatusListener(OnScreenStatusListener listener){
    	mOnScreenStatusListener = listener;
    }
	
	public void registerScreenStatusListener(Context context) {
		
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        if(receiver == null){
        	receiver = new ScreenStatusBoardcastReveiver();
        }
        
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterScreenStatusListener(Context context) {
    	if(receiver != null){
    		  // A receiver that is not registered with this Context makes unregisterReceiver throw
    		  // IllegalArgumentException; it is ignored so repeated unregistering is harmless.
    		  try{
              	context.unregisterReceiver(receiver);
              }catch(IllegalArgumentException e){  }
    	}
    }
	
	private class ScreenStatusBoardcastReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Both branches call the listener without a null check, so setOnScreenStatusListener
			// must be called before registerScreenStatusListener.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				CustomVariable.printLog("e", "ScreenStatusReceiver", "Screen On===========" );
				mOnScreenStatusListener.onScreenOn();  
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				CustomVariable.printLog("e", "ScreenStatusReceiver", "Screen Off===========" );
				mOnScreenStatusListener.onScreenOff();
			} 
	   }
	}
}
