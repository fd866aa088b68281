/*
 * Lets the user either take a photo or pick one from the gallery, passes the image to a cropping
 * screen and reports success to the caller. editbtn runs startCamera, which opens Magnifying under
 * request 2; delbtn runs pickImage, which opens the system image picker under request 1.
 * onActivityResult sends either result to openCropper under request 10, and closes with result 1
 * when the cropper returns result code 10. On Android M and later both paths first check runtime
 * permissions, then show a ContactHelper prompt or request them, and resume from
 * onRequestPermissionsResult.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.calculator.ContactHelper;

import java.util.ArrayList;

public class Selphoto extends Activity implements View.OnClickListener {
	/**
	 * Target crop size passed to openCropper; it is 220 unless extras are present, in which case a
	 * missing key yields 0 from Bundle.getInt.
	 */
	public int  imageWidth   =220;
	public int  imageHeight  =220;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selphoto);

		Button editbtn   =(Button)findViewById(R.id.editbtn);
		Button delbtn    =(Button)findViewById(R.id.delbtn);
		Button cancelbtn =(Button)findViewById(R.id.cancelbtn);
		editbtn.setOnClickListener(this);
		delbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		Bundle  mBundle=this.getIntent().getExtras();
		if(mBundle!=null){
			imageWidth  =mBundle.getInt("imagewidth");
			imageHeight =mBundle.getInt("imageheight");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests 1 and 2 pass the chosen image on to cropping, and a null data Intent for either
		// falls through to closing. Any other request code is judged by resultCode alone: 4 and 5
		// rerun the camera or gallery path without the prompt, 10 reports success, and any other
		// value leaves the activity open.
		switch(requestCode){
			case 1:
				if(data!=null){
					 try{
				    	Uri uri =data.getData();
				    	openCropper(uri,null, imageWidth, imageHeight);
					 }
					 catch(Exception e){
						 e.printStackTrace();
					 }

				     // Returns even when opening the cropper threw, so the activity stays open in
				     // that case.
				     return;
				}
				break;
     		case 2:
     			if(data!=null){
     				openCropper(null,data.getStringExtra("filename"), imageWidth, imageHeight);
     				return;
     			}
     			break;
			default:
				if(resultCode ==4){
					this.startCamera(false);
					return;
				}
				else if(resultCode ==5){
					this.pickImage(false);
					return;
				}
				else if(resultCode !=10){
					return;
				}
				this.setResult(1, new Intent());
				break;
		}
		this.closeActivity();
	}

	public final void closeActivity() {
		this.finish();
		this.overridePendingTransition(-1, -1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.cancelbtn:
		    	this.closeActivity();
		    	break;
		    case R.id.delbtn:
		    	pickImage(true);
		    	break;
		    case R.id.editbtn:
		    	startCamera(true);
		    	break;
		    default:
		    	break;
		}

	}
	public final void startCamera(boolean checkPermission){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String[] permissions={
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // With checkPermission true, a missing permission only shows the prompt. With false,
            // CAMERA is requested first and WRITE_EXTERNAL_STORAGE only once CAMERA is granted.
            // Each grant comes back through request code 4 into startCamera(false), so two grants
            // take two rounds before Magnifying opens.
            if(!hasPermissions(permissions)){
               if(checkPermission) {
                   ContactHelper.showMessageBox(Selphoto.this,getString(R.string.MessageTitle), getString(R.string.phont_no_tishi),
                           getString(R.string.setpermission), "\u53d6\u6d88", 3, "", 4);
                   return;
               }
               if(!this.ensurePermissions(new String[]{Manifest.permission.CAMERA},false,4)){
            	   return;
               }
               if(!this.ensurePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},false,4)){
            	   return;
               }

            }
		}
		Time mTimer=new Time("GMT+8");
		mTimer.setToNow();
		int year    = mTimer.year;
		int month   = mTimer.month+1;
		int day     = mTimer.monthDay;
		int hour    = mTimer.hour;
		int minute  = mTimer.minute;
		int second  = mTimer.second;
		String sDate    = String.valueOf(year);
		 String monStr   = String.valueOf(month);
		 String dayStr   = String.valueOf(day);
		 String hourStr  = String.valueOf(hour);
		 String minuteStr= String.valueOf(minute);
		 String secondStr= String.valueOf(second);

		Intent  mIntent=new Intent();
		mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mIntent.setClass(this, Magnifying.class);
		mIntent.putExtra("is_CAPTURE_CAMEIA", true);
		// Request code 2 sends the returned "filename" extra to openCropper.
		startActivityForResult(mIntent,2);
	}

	 /**
	  * Returns true for an empty array, and false as soon as any permission has no rationale to
	  * show.
	  */
	 public final boolean allShouldShowRationale(String [] permissions) {
		    for (String permission : permissions) {
		        if (ActivityCompat.shouldShowRequestPermissionRationale(this,   permission) == false) {
		            return false;
		        }
		    }
		    return true;
		}

		/**
		 * Return true if all permissions return PERMISSION_GRANTED
		 */
		public final boolean allGranted(int[] grantResults) {
		    // An empty grantResults array counts as all granted.
		    for (int grantResult : grantResults) {
		        if (grantResult == PackageManager.PERMISSION_DENIED) {
		            return false;
		        }
		    }
		    return true;
		}
		public long    lastRequestTime=0;
		/**
		 * Returns true below Android M without checking; otherwise it returns false at the first
		 * permission not yet granted.
		 */
		public final boolean hasPermissions(String[] permissions) {
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				  for (String permission : permissions) {
					   // With checkOnly true this only checks and never requests.
					   if(!this.ensurePermissions(new String[]{permission},true,0)){
						 return false;
					   }
				  }
			  }
			  return true;
		}
		/**
		 * Collects the permissions not yet granted and returns true only when none are missing. If
		 * some are missing and checkOnly is false, it requests just those under requestCode and
		 * stamps lastRequestTime, which onRequestPermissionsResult turns into the elapsed time.
		 * The false return tells callers to wait for that callback.
		 */
		@RequiresApi(api = Build.VERSION_CODES.M)
		public final boolean ensurePermissions(String[] changePermissions,boolean checkOnly,int requestCode){
			ArrayList<String> missing	=new ArrayList<String>();
			for(String ch:changePermissions){
			    if (this.checkSelfPermission(ch)!= PackageManager.PERMISSION_GRANTED) {
			    	 missing.add(ch);
			    }
			}
			if(missing.size()==0){
				return true;
			}
			else if(!checkOnly){
				String[] permissionArray=new String[missing.size()];
				missing.toArray(permissionArray);
				lastRequestTime= System.currentTimeMillis();
				requestPermissions(permissionArray,requestCode);
            }
			return false;
	    }
		@Override
		public void onRequestPermissionsResult(int requestCode,
				String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// From here lastRequestTime holds how long the request took rather than when it
			// started, for example 300 for a reply that came back almost at once.
			lastRequestTime = System.currentTimeMillis()-lastRequestTime;
			switch(requestCode){
			    case 4:
			    	if (allGranted(grantResults)) { //用户授权
			    		this.startCamera(false);
			    		break;
			    	}
			    	else if(this.allShouldShowRationale(permissions)){
			    		//仍可再次询问用户，不做处理
		    	    }
			    	else {
			    		// Denied with no rationale to show: a reply in under 800 ms opens this
			    		// app's details page in system settings under request 6, whose result
			    		// lands in the default branch of onActivityResult.
			    		if( lastRequestTime >= 800 ){
			    			//请求耗时不少于800毫秒时不跳转到设置页
			    			return;
			    		}
			    		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		        	    Uri uri = Uri.fromParts("package", getPackageName(), null);
		        	    intent.setData(uri);
			    		this.startActivityForResult(intent,6);
		    	    }
	    	        break;
			    case 5:
			    	if (allGranted(grantResults)) { //用户授权
			    		this.pickImage(false);
			    		break;
			    	}
			    	else if(this.allShouldShowRationale(permissions)){
			    		//仍可再次询问用户，不做处理
                    }
			    	else {
			    		// The gallery permission is handled the same way, with the settings page
			    		// opened under request 7.
			    		if( lastRequestTime >= 800 ){
			    			//请求耗时不少于800毫秒时不跳转到设置页
			    			return;
			    		}
		    	        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		        	    Uri uri = Uri.fromParts("package", getPackageName(), null);
		        	    intent.setData(uri);
			    		this.startActivityForResult(intent,7);
		    	    }
	    	        break;
			}

		}

		public final void openCropper(Uri uri,String filename,int width,int height){
	   		Intent  mIntent=new Intent();
	   		mIntent.putExtra("uri",uri);
	   		mIntent.putExtra("filename",filename);
	   		mIntent.putExtra("imagewidth", width);
    		mIntent.putExtra("imageheight",height);
	   		mIntent.setClass(this, Imagecut.class);
	   		// Request 10: a result code of 10 from the cropper is what closes this activity with
	   		// result 1.
	   		this.startActivityForResult(mIntent,10);
	   	}

	   	public final void pickImage(boolean checkPermission){
	   		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	                String[] permissions={
	                        Manifest.permission.WRITE_EXTERNAL_STORAGE
	                };
	                if(!hasPermissions(permissions)){
	                   if(checkPermission) {
	                       ContactHelper.showMessageBox(Selphoto.this,getString(R.string.MessageTitle), getString(R.string.write_external_storage_no_tishi),
	                               getString(R.string.setpermission), "\u53d6\u6d88", 3, "", 5);
	                       return;
	                   }
	                   // Only one permission is needed here, so a single grant through request
	                   // code 5 lets pickImage(false) reach the picker.
	                   if(!this.ensurePermissions(permissions,false,5)){
	                	   return;
	                   }
	                }
	   		}
	   		Intent mIntent = new Intent(Intent.ACTION_PICK, null);
            mIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
            // Request 1: the Uri of the picked image arrives in data.getData() and goes to
            // openCropper.
            this.startActivityForResult(mIntent,1);
	   	}
}
