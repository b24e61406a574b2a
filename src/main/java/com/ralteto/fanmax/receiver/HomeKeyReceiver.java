/*
 * Wraps a receiver registered at runtime for the close-system-dialogs broadcast and turns its
 * "reason" extra into home-key or recent-apps callbacks on one listener. Callers set the listener,
 * register with a Context, and later unregister with that same Context. The inner receiver is
 * created on first registration and reused afterwards, so unregistering always targets the
 * instance that was registered.
 */
package com.ralteto.fanmax.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrito.library.CustomVariable;

public class HomeKeyReceiver {
	private OnHomeKeyListener mOnHomeKeyListener;
    private HomeKeyBoardcastReveiver receiver;
    
	public interface OnHomeKeyListener {
		abstract void onHomeKeyPressed();
		abstract void onHomeKeyLongPressed();
    }
	
    public void setOnHomeKeyListener(OnHomeKeyListener listener){
    	mOnHomeKeyListener = listener;
    }

    public void registerHomeListener(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if(receiver == null){
        	receiver = new HomeKeyBoardcastReveiver();
        }
        
        // The inner class is non-static and reads mOnHomeKeyListener at delivery time, so a
        // listener set after registering is still used.
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterHomeListener(Context context) {
    	if(receiver != null){
    		  // unregisterReceiver throws IllegalArgumentException when the receiver is not
    		  // registered with this Context, for example on a second unregister; swallowing it
    		  // lets callers unregister more than once.
    		  try{
              	context.unregisterReceiver(receiver);
              }catch(IllegalArgumentException e){  }
    	}
    }

    private class HomeKeyBoardcastReveiver extends BroadcastReceiver {

    	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Broadcasts without a reason extra, or arriving before a listener is set, are
				// ignored.
				if (reason != null && mOnHomeKeyListener != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						CustomVariable.printLog("d", "HomeKeyBoardcastReveiver", "HOME===========");
						mOnHomeKeyListener.onHomeKeyPressed();
		
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						CustomVariable.printLog("d", "HomeKeyBoardcastReveiver", "LONG HOME===========");
						mOnHomeKeyListener.onHomeKeyLongPressed();
					}
				}
				
			}
		}
    }
}
