/*
 * Hosts the game in a single landscape activity whose view is an alpha2Canvas, built on the first
 * onResume after onCreate. Static flags coordinate instances and lifecycle callbacks.
 * now_finish_flg makes a new instance spin until teardown ends, and stop_flg with death_mode
 * retires duplicate instances. power_off_flg carries quick-load state into the next canvas. Pause,
 * stop and resume mostly hand timer values and suspend markers to the canvas and its ndk shared
 * memory. dispatchKeyEvent routes back and menu keys to the canvas and can swallow volume keys.
 */
package syronor.execreate.alphadia2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class alpha2 extends Activity{
	
	/**
	 * Set in onCreate to the live instance, as a static context for other code.
	 */
	static Context _context;
	public static int com_pause_flg = 0;
	public static int com_pause_flg_timer = 0;
	/**
	 * crack_flg, finish_flg and the other ints act as booleans, where nonzero means set.
	 */
	static int crack_flg = 0;
	static int now_finish_flg = 0;
	static int finish_flg = 0;
	static int stop_flg = 0;
	static int power_off_flg = 0;
	static int power_off_wait = 0;
	static alpha2Canvas canvas = null;
	/**
	 * Counts dispatchKeyEvent calls in progress. It is nonzero only while a dispatch is nested
	 * inside another.
	 */
	static int dispachKeyFlg = 0;
	static int dispachKeyevent = -1;
	
	public int sys_width;
	public int sys_height;
	/**
	 * Set to 1 when this instance is a duplicate. Every later callback then returns early.
	 */
	int death_mode = 0;
	public boolean onCreate_flg = false;
	
	Handler handler = new Handler();
	Handler resume_handler = new Handler();
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Busy-waits while another instance's onDestroy is tearing down, so this instance sees a
        // settled canvas and stop_flg.
        while(now_finish_flg!=0){
        	Thread.yield();
        }
        // An existing canvas or pending stop means another instance owns the game, so this one
        // finishes itself.
        if(stop_flg!=0 || canvas != null){
        	death_mode=1;
        	finish();
        }
        else if(canvas==null)
        {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			now_finish_flg = 0;
			stop_flg = 0;
			_context = this;
			try{
				Thread.sleep(150);
			}catch(Exception e){}
			// Tells the next onResume to build the canvas and view.
			onCreate_flg=true;
        }
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		if(death_mode != 0){
			return;
		}
		while(now_finish_flg!=0){
			Thread.yield();
		}
		// Pairs with onStop. If onStop set shared byte 2962, the program resumes here and the byte
		// is cleared again.
		if(canvas!=null){
			if(alpha2Canvas.ndk.shared_mem.get(2962)!=0){
				canvas.resume_prog();
				alpha2Canvas.ndk.shared_mem.put(2962, (byte)0);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(death_mode != 0){
			return;
		}
		
		// Never true here, because the check above already returned.
		if(death_mode != 0 ) finish();
		else if(canvas!=null){
			// Setting stop_flg while the canvas exists makes any onCreate during the stop finish
			// as a duplicate.
			stop_flg = 1;
			
			if(alpha2Canvas.ndk.shared_mem.get(2962)==0){
				alpha2Canvas.ndk.shared_mem.put(2962, (byte)1);
				canvas.suspend_flg= 0;
			}
			canvas.app.resume_render_stop=60;
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    	if(death_mode != 0 ){
    		return;
    	}
    }
	
    @Override
    protected void onPause() {
       	// The render-stop timer is set before super.onPause and even in death mode, unlike the
       	// rest of this method.
       	if(canvas!=null){
    		canvas.app.resume_render_stop=30;
    	}
       	super.onPause();
       	if(death_mode != 0){
    		return;
    	}
        if(canvas!=null){

        	alpha2Canvas.pause_wait = 10;
        	
        	// Only when one_run_flg is set does pausing record the suspend time and raise
        	// com_pause_flg, with its timer reset to 0.
        	if(alpha2Canvas.one_run_flg!=0){
        		canvas.resume_fukki_flg = 0;
        		alpha2Canvas.ndk.setSuspendTime(System.currentTimeMillis());
        		com_pause_flg = 1;
        		com_pause_flg_timer = 0;
        	}
        }
    }

    @Override
    public void onResume() {
    	if(death_mode != 0 ){
    		super.onResume();
    		return;
    	}
    	
    	
    	if(onCreate_flg)
    	{
    		// Waits for onDestroy of an earlier instance to finish before building a new canvas.
    		while(power_off_wait!=0)
    		{
    			Thread.yield();
    		}
    		onCreate_flg=false;
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFormat(PixelFormat.TRANSLUCENT);//背景を透過(黒い画面を消す)

	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//フルスクリーン表示かつ、スリープをかけない
		
		            /*
		             *  画面幅，高さを取得しておく
		             */
	        DisplayMetrics DispMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(DispMetrics);
	        sys_width = DispMetrics.widthPixels;
	        sys_height = DispMetrics.heightPixels;
			// The country resource picks the ndk language mode: "JPN" gives Japanese and mode 0,
			// anything else gives English and mode 1.
			if(getString(R.string.country).equals("JPN")){
				alpha2Canvas.english_mode = false;
				alpha2Canvas.ndk = new ndkGameLib(0);
			}
			else{
				alpha2Canvas.english_mode = true;
				alpha2Canvas.ndk = new ndkGameLib(1);
			}

			canvas = new alpha2Canvas(this, this, sys_width, sys_height);				
	        // A nonzero power_off_flg, left by the last onDestroy, enables quick load on the new
	        // canvas and is then cleared.
	        if(power_off_flg!=0){
	        	canvas.quick_load_enable = 1;
	        }
	        power_off_flg=0;
	        try{
	        	Thread.sleep(1000);
	        }catch(Exception e){}
	        setContentView(canvas);
    	}
    	else if(canvas!=null)
    	{
    		
    		alpha2Canvas.pause_wait = 1000;
    		
    		// Both branches reset keys and set the resume timers to 10. With window focus the
    		// canvas is also hidden until the canvas restores it.
    		if(!hasWindowFocus())
    		{
    			alpha2Canvas.pause_wait = 10;
    			try{
    				Thread.sleep(100);
    			}catch(Exception e){}
    			alpha2Canvas.pause_wait = 10;
    			canvas.key_reset();
    			canvas.app.resume_view_flg=true;
    			canvas.app.resume_render_stop=10;
    			canvas.resume_fukki_flg = 10;
    		}
    		else
    		{
    			alpha2Canvas.pause_wait = 10;
    			try{
    				Thread.sleep(100);
    			}catch(Exception e){}
    			alpha2Canvas.pause_wait = 10;
    			canvas.key_reset();
    			canvas.app.resume_render_stop=10;
    			canvas.app.resume_view_flg=true;
    			canvas.setVisibility(View.INVISIBLE);
    			canvas.resume_fukki_flg = 10;
    		}
    		
    	}
    	if(canvas!=null)
    	{
        	death_mode = 0;
        	power_off_wait = 0;
        	canvas.app.resume_scrn_timer = 10;
    	}
        super.onResume();
        canvas.movie_play1_flg = false;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Returns at once if a teardown is already running.
    	if(now_finish_flg!=0)return;
    	if(death_mode != 0 || canvas==null){
    		stop_flg = 0;
    		return;
    	}
		// These flags hold off other instances' onCreate and onRestart, and the next onResume,
		// until the end of this method.
		now_finish_flg = 1;
		power_off_wait = 1;
		
		alpha2Canvas.ndk.shared_mem.put(2962, (byte)0);
		canvas.terminate_flg = true;
		canvas.destroy_flg = true;
		
		int cnt = 0;
		// Polls about every 1 ms, up to 2000 times (about 2 s), for the canvas to clear
		// terminate_flg.
		while(cnt<2000 && canvas.terminate_flg){
			cnt++;
			try{
				Thread.sleep(1);
			}catch(Exception e){}			
		}

        //保存データを読み込んだ履歴を残す
		power_off_flg=0;
		// Because of the reset just above, this records 1 only when the canvas had quick load
		// enabled, for the next onResume.
		if(power_off_flg==0 && canvas.quick_load_enable!=0){
			power_off_flg=1;
		}
		
		power_off_wait = 1;
		
		// With finish_flg set, the canvas is released and the whole process is killed, so the
		// resets after this block run only in the other branch.
		if(finish_flg != 0){
			if(canvas._thread!=null){			
				canvas._thread = null;
			}
			canvas.gpaint = null;
			if(canvas._parent!=null) canvas._parent.finish();
			canvas._parent = null;
			finish_flg = 0;
			
			canvas = null;
			now_finish_flg = 0;
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else{
			if(canvas != null){
				canvas.gpaint = null;
				if(canvas._thread != null){
					canvas._thread.interrupt();
					canvas._thread = null;
				}
				if(canvas._parent!=null){
					canvas._parent.finish();
				}
				canvas = null;
			}
		}
	
		power_off_wait = 0;
		now_finish_flg = 0;
		stop_flg = 0;
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int status=0;
		//dispachKeyFlg	…0以外は連続処理キャンセル
		//dispachKeyevent…連続処理キャンセルキーコード
		int keyCode = event.getKeyCode();
		// The first, outermost call records its key code. A nested call with that same key code is
		// consumed without handling.
		if(dispachKeyFlg==0){
			dispachKeyevent = keyCode;
		}
		else{
			if(keyCode == dispachKeyevent){
				return true;
			}
		}
		dispachKeyFlg++;
		
		try{
			switch(keyCode){
			// MENU sets status 2 and falls into the BACK case. The zero check keeps that 2, so
			// MENU goes to onKeyEventMenu and BACK (status 0 becomes 1) goes to onKeyEventBack.
			case KeyEvent.KEYCODE_MENU:
				status=2;
			case KeyEvent.KEYCODE_BACK:
				if(status == 0){
					status=1;
				}
				switch(status){
				case 1:
					status = canvas.onKeyEventBack(event)?1:0;
					break;
				case 2:
					status = canvas.onKeyEventMenu(event)?1:0;
					break;
				default:
					status=0;
					break;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Volume keys are consumed when the shared int at 1152 is zero, and passed on to
				// the system otherwise.
				if(alpha2Canvas.ndk.shared_mem.getInt(1152)!=0){
					status = 0;
				}
				else{
					status = 1;
				}
				break;
			default:
				status=0;
				break;
			}

			// A status of 1 means the canvas handled the key. Either way the counter is lowered,
			// but never below zero.
			if(status==1){
				if(dispachKeyFlg>0){
					dispachKeyFlg--;
				}
				return true;
			}
			else{
				boolean f_status = super.dispatchKeyEvent(event);
				if(dispachKeyFlg>0){
					dispachKeyFlg--;
				}
				return f_status;
			}
		}catch(Exception e){
			if(dispachKeyFlg>0){
				dispachKeyFlg--;
			}
			return true;
		}
	}
}
