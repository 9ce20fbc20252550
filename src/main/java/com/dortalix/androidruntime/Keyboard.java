/*
 * Shows and hides the soft keyboard for native code, which LinkWithNDK hands this object to. The
 * private show_keyboard and hide_keyboard methods are not called from Java here. They post
 * runnables to mHandler, so the InputMethodManager work runs on the looper of the thread that
 * constructed this Keyboard and not on the caller's thread.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantLock;

public class Keyboard
{

	private String[] keyPresses = new String[100];
	private int keyPressCount = 0;
	private final ReentrantLock lock = new ReentrantLock();
	
	final Handler mHandler = new Handler();
	final Runnable mShowKeyboard = new Runnable() {
        public void run() {
        	showTheKeyboard();
        }
    };
	final Runnable mHideKeyboard = new Runnable() {
        public void run() {
        	hideTheKeyboard();
        }
    };	
	private SlamActivity mSlamActivity = null;
	private EditText mEditText = null;
	private TextView mTextView = null;

	public Keyboard(SlamActivity app)
	{
		mSlamActivity = app;
	}

	public void LinkWithNDK()
	{
		initializeNDK(this);
	}

    private void show_keyboard()
	{
		Log.i("slam.runtime.java", "Keyboard: show_keyboard()");
		mHandler.post(mShowKeyboard);
	}    
    
    private void hide_keyboard()
	{
		Log.i("slam.runtime.java", "Keyboard: hide_keyboard()");
		mHandler.post(mHideKeyboard);
	}    

    private void showTheKeyboard()
	{	
    	InputMethodManager imm = (InputMethodManager) mSlamActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null)
    	{
    		View v = mSlamActivity.getWindow().getDecorView(); // Use window decor view as the target
    		if (v != null )
    		{
    			// Focus is moved to the decor view first, so the soft input has a focused view in
    			// this window to attach to.
    			v.requestFocus();
    			imm.showSoftInput(v,InputMethodManager.SHOW_FORCED); // Forcing it in the moment, we should do more checking here...
    		}
    	}		
	}
    
    private void hideTheKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)mSlamActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if (imm != null)
    	{
    		View v = mSlamActivity.getWindow().getDecorView();
    		if (v != null)
    		{
    			// Passing flags 0 hides the keyboard even when it was opened with SHOW_FORCED,
    			// which the hide-only-if-implicit or not-always flags would not.
    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    		}
    	}
    }

	private native void initializeNDK(Keyboard keyboard);
	private native void keyPressed(String keysPressed);
	
}
