/*
 * Shows the splash layout, then opens Login_Activity and finishes, either SPLASH_TIME milliseconds
 * later through a one-shot Handler post or at once when the screen is touched. The isFinishing
 * check in jump keeps the second trigger from opening a second login screen.
 */
package com.pelnorex.rccRed.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.pelnorex.rccRed.R;

public class SplashSscreen_Activity extends Activity
{
	private static final long SPLASH_TIME = 100; // 設定計時器時間 (毫秒)
	Handler mHandler;
	Runnable mJumpRunnable;
	Bundle _savedInstanceState;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_screen);
		
		mJumpRunnable = new Runnable()
		{
			// 在 Runnable 裡頭定義所設定執行序要做的動作
			public void run()
			{
				jump();
			}
		};
		
		mHandler = new Handler(); // 創建 Handler
		// 使用 Handler 的 postDelayed 方法執行 mRunnable 作一次性的排程
		mHandler.postDelayed(mJumpRunnable, SPLASH_TIME);
	}
	
	private void jump()
	{
		// finish() makes isFinishing return true, so whichever of the timer and the touch fires
		// later does nothing.
		if (!SplashSscreen_Activity.this.isFinishing())
		{
			// 啟動登入畫面
			Intent mainIntent = new Intent(SplashSscreen_Activity.this, Login_Activity.class);
			
			SplashSscreen_Activity.this.startActivity(mainIntent);
			SplashSscreen_Activity.this.finish();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// 在 SPLASH_TIME 時間內使用者點擊螢幕，直接跳轉到登入畫面
		jump();
		// Consumes every touch event, so each tap calls jump.
		return true;
	}
	
}
