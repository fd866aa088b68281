/*
 * Records a voice clip and stores it in AppSettings.voiceDir under the name passed in the
 * "soundfile" extra. After the RECORD_AUDIO permission is granted on API 23+, countdownTick runs
 * once per second to show 3, 2, 1, shows the microphone layout for 250 ms, then starts
 * AudioController recording and hands off to saveRecording. saveRecording polls every 50 ms until
 * the recording should stop, then copies the temporary soundtmp.amr file to the target name and
 * inserts or updates a row in the sound table with the delay before the first sound. Both handlers
 * check quit, which onDestroy sets, so late callbacks do nothing.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.calculator.AudioController;
import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Record extends Activity {
	/**
	 * Static, so it keeps the name from the last intent that carried extras.
	 */
	public static String soundFile;
	
	public RelativeLayout layoutRelative;
	public TextView textCountdown;
	public TextView textVolume;
	public RelativeLayout layoutHuatong;
	/**
	 * Pre-decremented in countdownTick: ticks show 3, 2 and 1, then 0 shows the microphone, then
	 * -1 starts recording.
	 */
	public int iCountdown = 4;
	/**
	 * Latches true once AudioController.maxVolume exceeds 1, and is reset when recording starts.
	 */
	public boolean soundPlayed = false;
	public boolean  quit=false;
	public final Handler mHandlerCountdown = new Handler();
	public Runnable runnableCountdown = new Runnable(){
		public void run() {    	      
			countdownTick();
		}
	};
	public final Handler mHandlerAutoStop = new Handler();
	public Runnable runnableAutoStop = new Runnable(){
		public void run() {    	      
			saveRecording();
		}
	};
	public final void saveRecording()
	{
		if(quit) return;
		if(soundPlayed == false) soundPlayed = AudioController.maxVolume > 1;
		// Polling continues for up to 10 s while recording, either before any sound is heard or
		// while the volume stays at 2 or more. Example: at 4 s, with sound already heard and
		// volume 1, the loop stops and saves.
		if((System.currentTimeMillis() - AudioController.recordStartTime) < 10000
			&& AudioController.isRecording == true
			&& (soundPlayed == false || AudioController.currentVolume >= 2))
		{
			mHandlerAutoStop.postDelayed(runnableAutoStop, 50);
			return;
		}
		
		mHandlerAutoStop.removeCallbacks(runnableAutoStop);
		
		if(AudioController.isRecording){
			// A return of 0 from stopRecording shows the no-sound message and saves nothing.
			if(AudioController.stopRecording() == 0){				
				ContactHelper.showMessageBox(Record.this, getString(R.string.MessageTitle),
						getString(R.string.nosound),"", "",1, "",0);						 
					
			}else{
				String wavFileTemp = AppSettings.voiceDir + "/soundtmp.amr";
				String wavFile = AppSettings.voiceDir + "/" + soundFile;
				File tempToSave = new File(wavFileTemp);
				// If the temporary file is missing, nothing is saved and no message is shown, but
				// finish still runs.
				if(tempToSave.exists() == true){
					File fileNew = new File(wavFile);
					// Any earlier file with the target name is removed, and the clip is then
					// copied over in 1024-byte chunks.
					if(fileNew.exists() == true)
						fileNew.delete();
					try {
						try (FileInputStream fis = new FileInputStream(wavFileTemp);
							 FileOutputStream fos = new FileOutputStream(wavFile)) {
							byte[] buffer = new byte[1024];
							int count = 0;
							while ((count = fis.read(buffer)) > 0) {
								fos.write(buffer, 0, count);
							}
						}
						
						DbHelper dbHelper = new DbHelper();
						Cursor c = dbHelper.query("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
								"select filename from sound where filename='" + String.valueOf(soundFile).replace("'", "''") + "'");
						String sql;
						// Both statements take playstarttime first and filename second, so the
						// same args array fits either one.
						if(c.getCount() > 0) sql = "update sound set playstarttime=? where filename=?";
						else sql = "insert into sound (playstarttime,filename) values (?,?)";
						c.close();
						c = null;
						
						String[] args = {
								String.valueOf((int)(AudioController.firstSoundTime - AudioController.recordStartTime)),
								soundFile };

						dbHelper.ensureOpen();
						DbHelper.db.execSQL("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)");
						DbHelper.db.execSQL(sql, args);
						dbHelper.checkOpen();
						dbHelper = null;
						
						ContactHelper.showMessageBox(Record.this, getString(R.string.MessageTitle),
								getString(R.string.recorderok),"", "",2, "",0);						 
						Intent data = new Intent();
						// Result 1 is set only after a successful copy and database write.
						setResult(1, data);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ContactHelper.showMessageBox(Record.this, getString(R.string.MessageTitle),
								getString(R.string.recorderfail),"", "", 1,"",0);
					} catch (IOException e) {
						e.printStackTrace();
						ContactHelper.showMessageBox(Record.this, getString(R.string.MessageTitle),
								getString(R.string.recorderfail),"", "", 1,"",0);
					}
				}
			}
		}else{
			ContactHelper.showMessageBox(Record.this, getString(R.string.MessageTitle),
					getString(R.string.recorderfail),"", "", 1,"",0);						 
			
		}
    	// Reached on every path once polling ends, whether the save succeeded or failed.
    	finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_record);
		
		layoutRelative=(RelativeLayout)findViewById(R.id.relativelayout1);
		textCountdown=(TextView)findViewById(R.id.textView1);
		layoutRelative.setVisibility(View.GONE);
		textVolume=(TextView)findViewById(R.id.volume);

		layoutHuatong=(RelativeLayout)findViewById(R.id.layouthuatong);
		layoutHuatong.setVisibility(View.GONE);
		quit=false;
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
		{
			soundFile=bundle.getString("soundfile");
			// On API 23+ a missing permission is requested and onCreate returns; the countdown
			// then starts from onRequestPermissionsResult.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				String p[] = {Manifest.permission.RECORD_AUDIO};
				ArrayList<String> reqPermissions = new ArrayList<String>();
				for(int i = 0; i < p.length; i++){
					if(checkSelfPermission(p[i]) != PackageManager.PERMISSION_GRANTED){
						reqPermissions.add(p[i]);
					}
				}
				if(reqPermissions.size() != 0){
					String[] items = new String[reqPermissions.size()];
					reqPermissions.toArray(items);
					requestPermissions(items, 10);
					return;
				}
			}
			// Called with no extras, the activity finishes without recording.
			countdownTick();
		}
		else
			finish();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending countdown and auto-stop callbacks from acting after the page is destroyed.
		quit=true;
		if(AudioController.isPlaying == true){
			if(AudioController.player != null){
				try{
					// The player is stopped and released only while it is playing, but the
					// reference is dropped in every case.
					if(AudioController.player.isPlaying() == true){
						AudioController.player.stop();
						AudioController.player.release();
					}
				}
				catch(IllegalStateException ise){
				}
				AudioController.player = null;
			}
			AudioController.isPlaying = false;
		}
		if(AudioController.isRecording)
		{
			AudioController.stopRecording();
		}
	}
	
	 @Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if(requestCode == 10){
				boolean ok = true;
				// When every permission is granted, the countdown starts.
				for(int r : grantResults){
					if(r == PackageManager.PERMISSION_DENIED){
						ok = false;
						break;
					}
				}
				if(ok) countdownTick();
				else{
					// When every denied permission can still show a rationale, the page just
					// closes. Otherwise a message box with a settings button is shown under
					// request code 10.
					ok = true;
					for(String p : permissions){
						if(ActivityCompat.shouldShowRequestPermissionRationale(this, p) == false){
							ok = false;
							break;
						}
					}
					if(ok == true)finish();
					else ContactHelper.showMessageBox(this, getString(R.string.MessageTitle),
							getString(R.string.read_Permissions_no),
							getString(R.string.setpermission),
							"取消", 1, "", 10);
				}
			}
		}
	public final void countdownTick(){
		if(--iCountdown > 0){
			layoutRelative.setVisibility(View.VISIBLE);
			textCountdown.setText(String.valueOf(iCountdown));
			mHandlerCountdown.postDelayed(runnableCountdown, 1000);
		}else if(iCountdown == 0){
			layoutRelative.setVisibility(View.GONE);
			layoutHuatong.setVisibility(View.VISIBLE);
			mHandlerCountdown.postDelayed(runnableCountdown, 250);
		}else if(quit == false){
			mHandlerCountdown.removeCallbacks(runnableCountdown);
			AudioController.startRecording(textVolume);
			soundPlayed = false;
			saveRecording();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 10){
			// Result 10 opens this app's system settings page under request 11. Returning from it,
			// or any other result for request 10, closes the page.
			if(resultCode == 10){
				Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settings.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(settings,11);
				return;
			}
			finish();
		}		
		else if(requestCode == 11){
		 	finish();
		}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
