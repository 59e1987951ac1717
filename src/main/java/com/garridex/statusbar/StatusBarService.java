/*
 * Bound service that lets clients hide or restore the system status bar through Messenger
 * messages. A message with what 0 hides the bar only if the sender's uid maps to a package in the
 * allowlist, and it also starts a timer that restores the bar after a delay. A message with what 1
 * restores it. Unbinding, destruction and low memory also restore the bar.
 */
package com.garridex.statusbar;

import android.app.Service;
import android.app.StatusBarManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBarService extends Service {
	private static final ArrayList<String> allowedPackages = new ArrayList<String>() {{
		add("com.garridex.fte");
		add("com.garridex.setupwizard");
		add("com.kobobooks.android");
	}};
	
	/**
	 * Milliseconds before the failsafe restore runs (600000 is ten minutes). The field is static,
	 * so a delay set by one client applies to later requests.
	 */
	static private int failsafeDelay = 600000;
	private Timer failsafeTimer;

	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
            	// Several packages can share one uid, so a match on any of them is enough.
            	int uid = msg.sendingUid;
            	String[] packages = getPackageManager().getPackagesForUid(uid);
            	if (packages == null)
            		return;
            	for(int i=0; i < packages.length; i++) {
            		String p_name = packages[i];
            		if(allowedPackages.contains(p_name)) {
            			// An arg1 of 0 keeps the current delay rather than scheduling an immediate
            			// restore.
            			if (msg.arg1 != 0)
            				failsafeDelay = msg.arg1;
            			disableStatusBar();
            			return;
            		}        		
            	}
            	return;
            }
            if (msg.what == 1) {
            	enableStatusBar();
            }
        }
    }
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	protected void enableStatusBar() {        
        StatusBarManager sbm = (StatusBarManager)  getSystemService("statusbar"); 
        sbm.disable(StatusBarManager.DISABLE_NONE);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		enableStatusBar();
	}
	
	@Override 
	public void onLowMemory(){
		super.onLowMemory();
		enableStatusBar();
	}
	
	@Override 
	public boolean onUnbind(Intent intent){
		enableStatusBar();
		return super.onUnbind(intent);
	}
	
	protected void disableStatusBar() {
		// Raw StatusBarManager disable flag mask (0x17F0000)
		int disableStatusBarFlags = 25100288;
				 
	    StatusBarManager sbm = (StatusBarManager) 
	            getSystemService("statusbar");
	    sbm.disable(disableStatusBarFlags);
	    // Re-enable the status bar after the failsafe delay in case no enable request arrives
	    if (failsafeTimer != null)
	    	failsafeTimer.cancel();
	    failsafeTimer = new Timer();
	    failsafeTimer.schedule(new TimerTask() {
			public void run() {
				enableStatusBar();
			}
	    }, failsafeDelay);
	}
}
