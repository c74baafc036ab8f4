/*
 * Static helpers for fragments: they register or clear a fragment's Handler on MainActivity and
 * stop a shared list of worker threads.
 */
package com.galdador.c5music.utility;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galdador.c5music.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class FragAction {

	private static final String TAG = "FragAction";  
	
	/**
	 * Casts the activity to MainActivity, so any other activity throws ClassCastException. Null
	 * input returns -1.
	 */
	public static Long attatchFragInfo(FragmentActivity activity, Handler handler) {
		// -1 stands for CLOUD_INVALID_MEDIA_SERVER_ID
		Long ret = -1L;
		if (activity != null && handler != null) {
			((MainActivity) activity).setTopFragHandler(handler);
			ret = ((MainActivity) activity).getCloudPCId();
		} else {
			Log.e(TAG, "attachFragInfo() error, null input parameter"
					+ ", return CLOUD_INVALID_MEDIA_SERVER_ID");
		}
		return ret;
	}
	
	/**
	 * Returns -1 whether or not the handler was cleared.
	 */
	public static Long detachFragInfo(FragmentActivity activity, Handler handler) {
		// -1 stands for CLOUD_INVALID_MEDIA_SERVER_ID
		Long ret = -1L;
		if (activity != null && handler != null) {
			((MainActivity) activity).clearTopFragHandler(handler);
		} else {
			Log.e(TAG, "detachFragInfo() error, null input parameter"
					+ ", return CLOUD_INVALID_MEDIA_SERVER_ID");
		}
		return ret;
	}
	
	public static void addThread(ArrayList<Thread> list, Thread thread) {
		// addThread and destroyThread both lock the list, so additions cannot interleave with the
		// sweep.
		synchronized(list) {
			list.add(thread);
		}
	}// addThread
	
	/**
	 * interrupt() only requests a stop, so a thread that ignores interrupts keeps running after
	 * clear().
	 */
	public static void destroyThread(ArrayList<Thread> list){
		synchronized(list) {
			Iterator<Thread> itr = list.iterator();
			Thread tmpThread;
			while(itr.hasNext()) {
				tmpThread = itr.next();
				if(tmpThread.isAlive()){
					tmpThread.interrupt();
				}
			}//while
			list.clear();
		}
	}//destroyThread
	
	
} // FragAction
