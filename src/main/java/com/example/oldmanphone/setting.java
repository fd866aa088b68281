/*
 * Builds and runs a settings screen whose rows live in one ArrayList of ItemInfo, filled in a
 * fixed order in onCreate with null entries as separators, and drawn by ItemAdapter in four
 * layouts. Toggle and row clicks store values through SettingsStore under numeric keys, then open
 * sub-screens or system settings pages. The results come back in onActivityResult by request code,
 * and dialog answers from ContactHelper.showMessageBox come back as result codes in its default
 * branch. Overlay and runtime-permission checks gate the launcher, lock-screen, phone and
 * answer-call switches. CacheSizeTask and ClearCacheTask rewrite row 19 and share the
 * isClearingCache and canClearCache flags, while an UpdateChecker starts 200 ms after creation and
 * is cancelled in onDestroy.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import lib.phone.core.CacheHelper;
import app.calculator.SettingUpdateListener;
import app.calculator.ContactHelper;
import app.calculator.UpdateChecker;

import java.util.ArrayList;

public class setting extends Activity {

	/**
	 * handleLauncherChoice fills this before it opens the home settings page. The runnable it
	 * posts reads it 300 ms later to pick one of two messages, so it holds the state from before
	 * the user changed anything.
	 */
	public static boolean isDefaultHome;

	/**
	 * requestPermissionsIfNeeded stores the current time here right before it requests
	 * permissions. onRequestPermissionsResult then replaces it with the elapsed milliseconds, and
	 * uses a value under 800 to decide whether to send the user to the app details page.
	 */
	public long permissionRequestTime = 0L;
	
	/**
	 * Loaded from setting key 45 being "1" in onCreate and changed by the lock results under
	 * request 15. While true, clicks on switch and plain item rows only show a message, and those
	 * rows show a lock icon.
	 */
	public boolean isLocked = false;

	/**
	 * Rebuilt on every measureLineCount call. Only its line count is read.
	 */
	public StaticLayout measureLayout;
	
	/**
	 * One list row. type is one of the ITEM_TYPE_* constants. For switch rows, value "0" means off
	 * and any other string means on; the launcher row stores "2". iconRes holds a drawable id as a
	 * decimal string, or is empty to use the default icon. expanded becomes true once the summary
	 * is shown in full or has been measured to fit.
	 */
	public class ItemInfo {
		public int type = 1;
		public String value = "";
		public String title, summary;
		public boolean hasNewFlag = false;
		public String iconRes = "";
		public boolean expanded = false;

	}
	/**
	 * Holds the child views of an ITEM or ITEM_QR row and is stored as the view's tag, so a
	 * recycled view is rebound without calling findViewById again.
	 */
	public static class ItemHolder 
	{ 
	    public TextView  title, subtitle; 
	    public ImageView qrImage, newFlag ,indexIcon,lockView,moreDetailButton; 
	} 
	/**
	 * The same kind of view cache for switch rows, with the ToggleButton whose click handling is
	 * in ItemAdapter.onClick.
	 */
	public static class SwitchHolder 
	{ 
	    public TextView  title, subtitle; 
	    public ToggleButton toggleButton; 
	    public ImageView newFlag ,indexIcon,lockView,moreDetailButton; 
	} 
	/**
	 * View cache for the version row, where updateButton is shown only together with the new mark.
	 */
	public static class UpdateHolder 
	{ 
	    public TextView  title, subtitle, updateButton; 
	    public ImageView newFlag; 
	} 
	public static class NullHolder 
	{ 
	    public TextView  title; 
	} 
	/**
	 * Reads the outer items list directly, so count and positions follow it exactly. It also
	 * listens for clicks on the toggle and more-detail buttons, which carry their row position as
	 * a tag set during binding.
	 */
	public class ItemAdapter extends BaseAdapter implements View.OnClickListener
	{ 
		 
	    public LayoutInflater inflater; 
	    public TextPaint paint = null ;
	    /**
	     * Converts the 16 dp margin used in line measuring into pixels.
	     */
	    public float density = 1.0f ;
	    public ItemAdapter()
	    { 
	        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    	density = getResources().getDisplayMetrics().density ;
	    } 
	    
	    // Number of lines the text takes at the given width and size
	    public final int measureLineCount(String text, int width, float textSize,  Layout.Alignment alignment)
		    {
		    	paint = new TextPaint() ;
		    	paint.setTextSize( textSize) ;
		    	// Spacing multiplier 1.1, no extra spacing and included padding. Only the wrap
		    	// count matters here, and it is not set on any view.
		    	measureLayout = new StaticLayout(text,  paint, width, alignment,1.1f, 0,true) ;
		    	int lineCount = measureLayout.getLineCount() ;
		    	return lineCount ;
		    }
		    
	    
	    @Override 
	    public int getCount() { 
	        return items.size(); 
	    } 
	 
	    @Override 
	    public Object getItem(int position) { 
	        return position; 
	    } 
	 
	    @Override 
	    public long getItemId(int position) { 
	        return position; 
	    } 
	    
	    @Override 
	    public int getViewTypeCount() { 
	 
	        // Five types cover the ITEM_TYPE_* values 0 through 4. The ListView requires every
	        // getItemViewType result to be below this count.
	        return 5; 
	    } 
	 
	    @Override 
	    public int getItemViewType(int position) { 
	        // Null separator entries fall back to 0, which is ITEM_TYPE_NULL, so they get the
	        // empty layout.
	        int type = 0; 
	        
	        if (items.get(position) != null)
	        	type = items.get(position).type;; 
	 
	        return type; 
	    } 
	    

		@Override
		public void onClick(View v) {
	    	// Binding stores the position as an Integer tag, so toString and parseInt turn it back
	    	// into the row index.
	    	int tag =  Integer.parseInt( v.getTag().toString());

			switch(v.getId())
			{
			case R.id.onoffbtn:
				// Button clicks do not pass through onItemClick, so the lock check is repeated
				// here for toggles.
				if (isLocked && (items.get(tag).type==ITEM_TYPE_SWITCH ||items.get(tag).type==ITEM_TYPE_ITEM ))
				{
				    ContactHelper.showMessageBox( setting.this,  "\u5df2\u9501\u5b9a", getString(R.string.notset), "", "",1, null,0);
				    return ;
				}
				// Flips the state: a stored "0" becomes "1", and any other value, including the
				// launcher's "2", becomes "0".
				String selValue = "0";
				if (items.get(tag).value.equals("0"))
					selValue = "1" ;
				// The tag is the list position, and the cases match the addItem indexes: 0
				// launcher, 1 lock screen, 3 phone, 4 answer call.
				switch(tag) {
				case 0:	// setlauncher
					// When the overlay permission is missing, the dialog's last argument 11 comes
					// back as a result code. The default branch of onActivityResult then opens the
					// overlay settings page with request 100.
					if (Build.VERSION.SDK_INT >= 23 && selValue.equals("1") && !Settings.canDrawOverlays(setting.this)) {
						ContactHelper.showMessageBox( setting.this,  getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),3, "", 11);
					    return ;						
					}
					// The launcher switch stores "2" for on under key 17. Binding treats any value
					// other than "0" as checked.
					if (selValue.equals("1"))
						selValue = "2" ;
					SettingsStore.setSetting(selValue, 17);
					items.get(tag).value = selValue;
					refreshItems()  ;
					
					break;
				case 3: // setphone
					// setEnabledPhone and setAnswerCall update the row and refresh the adapter
					// themselves, and only when permission allows, so this returns without the
					// shared refresh below.
					setEnabledPhone( selValue,true );
					return ;
				case 4: // answercall
					setAnswerCall( selValue,true );
					return ;
				case 1:  // lockscreen
					if (Build.VERSION.SDK_INT >= 23 && selValue.equals("1") && !Settings.canDrawOverlays(setting.this)) {
						// Result code 8 from this dialog becomes request 40, whose handler
						// re-reads the overlay permission for row 1.
						ContactHelper.showMessageBox( setting.this,  getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel),3, "", 8);
					    return ;						
					}
					SettingsStore.setSetting(selValue, 9);
					items.get(tag).value = selValue;
					break;
				default:
					return ;
				}
				break;
			case R.id.moredetailbtn:
				// The next bind sees expanded with the button still visible, so it raises maxLines
				// to 8 and hides the button.
				items.get(tag).expanded = true;
				break;
			default:
				return ;
			}; 
			adapter.notifyDataSetChanged();
		}
		
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) { 
	        // Because getItemViewType and getViewTypeCount agree, a recycled convertView always
	        // carries a holder of the matching class for the cast in the else branch.
	        View v = convertView; 
	        ItemHolder holder = null;
	        NullHolder     nullHolder = null;
	        SwitchHolder   switchHolder = null;
	        UpdateHolder   updateHolder = null;
	        int type = getItemViewType(position); 
	        if (v == null) { 
	            switch (type) { 
	            case ITEM_TYPE_ITEM: 	// item
	            case ITEM_TYPE_ITEM_QR:
	                holder = new ItemHolder(); 
	                v = inflater.inflate(R.layout.activity_item,  parent, false); 
	                holder.title = (TextView)v.findViewById(R.id.textView1); 
	                holder.subtitle = (TextView)v.findViewById(R.id.textView2); 
	                holder.qrImage = (ImageView)v.findViewById(R.id.qrimage); 
	                holder.newFlag = (ImageView)v.findViewById(R.id.newflag); 
	                holder.indexIcon = (ImageView)v.findViewById(R.id.indextxt); 
	                holder.lockView = (ImageView)v.findViewById(R.id.lockview);
	                holder.moreDetailButton = (ImageView)v.findViewById(R.id.moredetailbtn);
	                // Text sizes come from AppSettings.getTextSize with offsets -6 for the title
	                // and -10 for the subtitle, applied in dip.
	                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-6)) ;
	                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-10)) ;
	                // The button starts hidden. Later, its visibility doubles as state: visible
	                // means the summary is collapsed to one line and waiting to be expanded.
	                holder.moreDetailButton.setVisibility(View.GONE);
	                holder.moreDetailButton.setOnClickListener(this);
	                v.setTag(holder); 
	                break; 
	                
	            case ITEM_TYPE_SWITCH:  // setlauncher
		           	 switchHolder = new SwitchHolder(); 
	                v = inflater.inflate(R.layout.activity_setting__launcher,  parent, false); 
	                switchHolder.title = (TextView)v.findViewById(R.id.textView1); 
	                switchHolder.subtitle =  (TextView)v.findViewById(R.id.textView2); 
	                switchHolder.toggleButton = (ToggleButton)v.findViewById(R.id.onoffbtn); 
	                switchHolder.newFlag = (ImageView)v.findViewById(R.id.newflag); 
	                switchHolder.indexIcon = (ImageView)v.findViewById(R.id.indextxt);
	                switchHolder.lockView = (ImageView)v.findViewById(R.id.lockview); 
	                switchHolder.moreDetailButton = (ImageView)v.findViewById(R.id.moredetailbtn);
	                switchHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-6)) ;
	                switchHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-10)) ;
	                switchHolder.moreDetailButton.setVisibility(View.GONE);
	                switchHolder.toggleButton.setOnClickListener(this);
	                switchHolder.moreDetailButton.setOnClickListener(this);
	                v.setTag(switchHolder); 
	                break; 
	            // The version row has no lock icon and no button listener. Taps on it go through
	            // onItemClick at position 17.
	            case ITEM_TYPE_UPDATE:  // update
		           	 updateHolder = new UpdateHolder(); 
	                v = inflater.inflate(R.layout.activity_item2,  parent, false); 
	                updateHolder.title = (TextView)v.findViewById(R.id.textView1); 
	                updateHolder.subtitle =  (TextView)v.findViewById(R.id.textView2); 
	                updateHolder.newFlag = (ImageView)v.findViewById(R.id.newflag); 
	                updateHolder.updateButton = (TextView)v.findViewById(R.id.updatebtn); 
	                updateHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-6)) ;
	                updateHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-10)) ;
	                v.setTag(updateHolder);             

	                break; 
	            // Separator rows are inflated once, and the binding switch leaves them unchanged.
	            case ITEM_TYPE_NULL: // null
		           	 nullHolder = new NullHolder(); 
	                v = inflater.inflate(R.layout.activity_null,  parent, false); 
	                nullHolder.title = (TextView)v.findViewById(R.id.textView1); 
	                v.setTag(nullHolder); 
	                break; 
	            } 
	        } 
	        else { 
	            switch (type) { 
	                case ITEM_TYPE_ITEM:  // item
	                case ITEM_TYPE_ITEM_QR:
	                    holder = (ItemHolder)v.getTag(); 
	                    break; 
	                case ITEM_TYPE_SWITCH:  //  setlauncher
	                    switchHolder = (SwitchHolder)v.getTag(); 
		                break; 
	                case ITEM_TYPE_UPDATE:
	                    updateHolder = (UpdateHolder)v.getTag(); 
		                break; 
	                case ITEM_TYPE_NULL:  // null
	                    nullHolder = (NullHolder)v.getTag(); 
	                    break; 
	                    
	            } 
	        } 
	          
	        switch (type) { 
                case ITEM_TYPE_ITEM:
                case ITEM_TYPE_ITEM_QR:
 	                // Row 21 shows its new mark from AppSettings.unreadInfo instead of its own
 	                // flag. Clicking that row resets unreadInfo to 0.
 	                holder.newFlag.setVisibility(
 	                	(position == 21 ? 
		                	 (AppSettings.unreadInfo >0 ? View.VISIBLE:View.GONE)
		                	:(items.get( position).hasNewFlag ? View.VISIBLE:View.GONE)
			               )	                 	
	                 	)  ;
	                holder.title.setText(items.get(position).title );;
	                
	                // INVISIBLE rather than GONE keeps the row layout width the same as rows that
	                // show the image.
	                if ( position == 19 || position == 23 )  // setting-cache, exit
	                	holder.qrImage.setVisibility(View.INVISIBLE);
	                else
	                	holder.qrImage.setVisibility(View.VISIBLE);
	                // iconRes is a drawable id that addItem received as
	                // String.valueOf(R.drawable...), parsed back to an int.
	                if ( (items.get( position).iconRes.length() > 0 )  )
	                	holder.indexIcon.setImageResource(Integer.parseInt(  items.get( position).iconRes  ));
	                else
		                holder.indexIcon.setImageResource(R.drawable.setup);  
	                
	                // Only plain ITEM rows show the lock icon. ITEM_QR rows (11, 18, 19, 21) also
	                // skip the lock check in onItemClick, so they stay usable while locked.
	                holder.lockView.setVisibility( (type == ITEM_TYPE_ITEM && isLocked) ?    View.VISIBLE:View.INVISIBLE     )  ;    
	                
	                holder.subtitle.setText(items.get(position).summary);
	                // An empty summary hides the subtitle, and the else branch below hides the
	                // more-detail button as well.
	                holder.subtitle.setVisibility(items.get(position).summary.length()>0?View.VISIBLE:View.GONE); 
	                if (holder.subtitle.getVisibility() == View.VISIBLE)
	                {
		                // Worked case: a summary that measures 3 lines gets maxLines 1 and a
		                // visible button. A tap sets expanded, and the next bind shows up to 8
		                // lines and hides the button. A summary of 2 lines or fewer is marked
		                // expanded at once and is never measured again.
		                if (items.get(position).expanded )
		                {
		                	if (holder.moreDetailButton.getVisibility() == View.VISIBLE )
		                	{
		                		holder.subtitle.setMaxLines(8);
		                		holder.moreDetailButton.setVisibility(View.GONE);
		                	}
		                }
		                else if  ( holder.moreDetailButton.getVisibility() != View.VISIBLE)
		                {
			                // Example: a screenWidth of 720 px at density 2.0 gives 720 - 32 = 688
			                // px of text width.
			                int windowWidth = (int) (ContactHelper.screenWidth - 16 * density) ;
		                	if (  measureLineCount(items.get(position).summary, windowWidth,holder.subtitle.getTextSize(),Layout.Alignment.ALIGN_NORMAL)  > 2)
		                	{
		    	                holder.subtitle.setMaxLines(1);
		                		holder.moreDetailButton.setVisibility(View.VISIBLE);
		                	}
		                	else
		                	{
		                		items.get(position).expanded = true;
		    	                holder.moreDetailButton.setVisibility(View.GONE);
		                	}
		                }
	                }
	                else
	                	holder.moreDetailButton.setVisibility(View.GONE);
	                
	                // onClick reads this tag as the row index.
	                holder.moreDetailButton.setTag(position);
	                break; 
	            case ITEM_TYPE_SWITCH:
	            	
	                // Unlike item rows, switch rows always use their own hasNewFlag.
	                switchHolder.newFlag.setVisibility(items.get( position).hasNewFlag ? View.VISIBLE:View.GONE)  ;
	                
	                switchHolder.title.setText(items.get(position).title );
	                if (  (items.get( position).iconRes.length() > 0) )
	                	switchHolder.indexIcon.setImageResource(Integer.parseInt(  items.get( position).iconRes  ));
	                else
	                	switchHolder.indexIcon.setImageResource(R.drawable.setup);   
	                // Only "0" shows unchecked with the noselect background. "1" and the
	                // launcher's "2" both show checked.
	                if  (items.get(position).value.equals("0") )
	                {
	                	switchHolder.toggleButton.setChecked(false);
	                	switchHolder.toggleButton.setBackgroundResource(R.drawable.noselect);
	                }
	                else
	                {
	                	switchHolder.toggleButton.setChecked(true);
	                	switchHolder.toggleButton.setBackgroundResource(R.drawable.select);
	                }
	                // While locked, the lock icon shows on every switch row, matching the click
	                // check in onClick.
	                switchHolder.lockView.setVisibility( isLocked ? View.VISIBLE:View.INVISIBLE     )  ;  
	                
	                switchHolder.subtitle.setText(items.get(position).summary);
	                switchHolder.subtitle.setVisibility(items.get(position).summary.length()>0?View.VISIBLE:View.GONE); 

	                if (switchHolder.subtitle.getVisibility() == View.VISIBLE)
	                {
		                if (items.get(position).expanded )
		                {
		                	if (switchHolder.moreDetailButton.getVisibility() == View.VISIBLE )
		                	{
		                		switchHolder.subtitle.setMaxLines(8);
			                	switchHolder.moreDetailButton.setVisibility(View.GONE);
		                	}
		                }
		                else if  ( switchHolder.moreDetailButton.getVisibility() != View.VISIBLE)
		                {
			                int windowWidth = (int) (ContactHelper.screenWidth - 16 * density) ;
		                	if (  measureLineCount(items.get(position).summary, windowWidth,switchHolder.subtitle.getTextSize(),Layout.Alignment.ALIGN_NORMAL)  > 2)
		                	{
		    	                switchHolder.subtitle.setMaxLines(1);
		                		switchHolder.moreDetailButton.setVisibility(View.VISIBLE);
		                	}
		                	else
		                	{
		                		items.get(position).expanded = true;
		                		switchHolder.moreDetailButton.setVisibility(View.GONE);
		                	}
		                }
	                }	                	
	           
	                // Both buttons get the position so onClick can find the row whichever one was
	                // tapped.
	                switchHolder.toggleButton.setTag( position);
	                switchHolder.moreDetailButton.setTag( position);
	                break; 
	            case ITEM_TYPE_UPDATE: 
	                updateHolder.title.setText(items.get(position).title );
	                updateHolder.subtitle.setText(items.get(position).summary);
	                updateHolder.subtitle.setVisibility(items.get(position).summary.length()>0?View.VISIBLE:View.GONE); 
	                updateHolder.newFlag.setVisibility(items.get( position).hasNewFlag ? View.VISIBLE:View.GONE) ;
	                // The update button copies the new mark's visibility, so it appears only while
	                // hasNewFlag is true. Request 14's handler clears that flag while
	                // AppSettings.isBusy is set.
	                updateHolder.updateButton.setVisibility(updateHolder.newFlag.getVisibility()); 
	                break; 
	            case ITEM_TYPE_NULL:
	                break; 
	        } 

	        return v; 
	    } 

	 
	} 
    
	    
	
	/**
	 * These serve both as ItemInfo.type and as adapter view types, so they must stay within 0 to
	 * 4, below getViewTypeCount's 5.
	 */
	static final int ITEM_TYPE_NULL = 0;	
	static final int ITEM_TYPE_SWITCH = 1;
	static final int ITEM_TYPE_ITEM = 2;
	static final int ITEM_TYPE_UPDATE = 3;
	static final int ITEM_TYPE_ITEM_QR = 4;
	/**
	 * The list index is the row position that every click and result handler hard-codes. Null
	 * entries are separators.
	 */
	public ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	
	public ItemAdapter adapter ;
	public ListView listView;
	public ProgressBar progressBar;
	
	/**
	 * Created 200 ms after onCreate and cancelled in onDestroy through its task field.
	 */
	public UpdateChecker loader = null ;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 

    	// Every branch runs inside this try, and any exception, for example from Integer.valueOf
    	// on a non-numeric stored value, is dropped without changing the screen.
    	try {
	        super.onActivityResult(requestCode, resultCode, data);
	    	switch (requestCode) {
	    	case 1:		    
	    		// Request 1 is the app details page opened by handleLauncherChoice. Calling it
	    		// again with 101 means that, below API 21 with another launcher still set as
	    		// default, it only shows the notcleardefault message instead of reopening that
	    		// page.
	    		handleLauncherChoice(requestCode+100 ) ;
	    		break;
			case 3:
				break;
			case	9: {		// home settings
				// After the home settings page closes, the launcher switch shows "1" when this
				// package is now the default home and "0" otherwise. Nothing is written to
				// SettingsStore here.
				String selValue = isDefaultLauncher() ? "1":"0"; 
				items.get(0).value = selValue ;						
				refreshItems() ; 
				adapter.notifyDataSetChanged();
				break ;
			}
			case 40:        // draw-over-app permission for the lock screen
				if (Build.VERSION.SDK_INT >=23 ) {
			    	// The overlay permission is read 500 ms after returning, and the stored
			    	// lock-screen value under key 9 follows that result.
			    	Handler handler = new Handler();  
			    	Runnable r=new Runnable() {   
			 		    @Override  
			 		    public void run() {   
			 		    	String selValue = "0";
			 		    	if (Settings.canDrawOverlays(setting.this)) 
			 		    		selValue = "1" ;
			 		    	SettingsStore.setSetting(selValue, 9);
			 				items.get(1).value = selValue ;						
			 				adapter.notifyDataSetChanged();
			 				}	   
			 		    };   
				handler.postDelayed(r, 500); 
			    }
	    		break;
			case 70:	// draw-over-app permission for answering calls
	    	case 130:
				// Request 70 comes back from the overlay page and 130 from the app details page
				// opened after a denial. For 130, both runtime permissions must also be granted.
				// hasPermissions only checks, so no new request dialog appears here.
				if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this) && (requestCode != 130 || hasPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG})))
		    		setAnswerCall("1",false);	    		
	    		break ;
	    	case 100:			
	    		if (Build.VERSION.SDK_INT >= 23 )		
			    {
			    	Handler handler = new Handler();  
			    	// Request 100 is the overlay page opened from the launcher switch. Granted
			    	// stores "2" under key 17; otherwise "0" is stored.
			    	Runnable r=new Runnable() {   
			 		    @Override  
			 		    public void run() {   
			 		    	String selValue = "0";
			 		    	if (Settings.canDrawOverlays(setting.this)) 
			 		    		selValue = "2" ;
			 		    	SettingsStore.setSetting(selValue, 17);
			 				items.get(0).value = selValue ;						
			 				refreshItems()  ;
			 				adapter.notifyDataSetChanged();
			 				}	   
			 		    };   
				handler.postDelayed(r, 500); 
			    }
	    		break ;
			case 110:	// draw-over-app permission for the phone
	    	case 120:
				// Request 110 comes from the overlay page (dialog code 12) and 120 from the app
				// details page after a phone permission denial. Only when everything is granted is
				// the phone switch turned on.
				if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this) && (requestCode != 120 || hasPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS})))
		    		setEnabledPhone("1",false);	    		
	    		break ;
			case 6: {   // setting-window
				// Request 6 returns from Setupwindowstype. An empty key 6 counts as "0", only the
				// first line of the chosen string is shown, and a value outside 0 to 2 leaves the
				// summary empty.
				String s = SettingsStore.getSetting(6);
				if (s.equals(""))
					s = "0" ;
				String summary = "";
				switch (Integer.valueOf(s) ) {
				case 0:
					summary = getString(R.string.windowstype1);
					break;
				case 1:
					summary = getString(R.string.windowstype2);
					break;
				case 2:
					summary = getString(R.string.windowstype3);
					break;
				}
				items.get(11).summary  = summary.split("\n")[0]  ; 
				adapter.notifyDataSetChanged();
				break ;
			}
			case 7:
				// Request 7 returns from Baoshisetup, so the hour list is rebuilt from keys 12 and
				// 13.
				items.get(15).summary  = getTimeRangeText(); 
				adapter.notifyDataSetChanged();
				break;
	    	case 14:
	    		// Request 14 returns from Update. While AppSettings.isBusy is set, row 17 shows
	    		// the updating text and drops its new mark, which also hides its update button.
	    		if (AppSettings.isBusy) {
	    	        items.get(17).summary =getString( R.string.updating);
	    	        items.get(17).hasNewFlag = false;
	    	        adapter.notifyDataSetChanged();
	    		}
	    		break;
			case 15: {	// lock settings
				Intent intent;
				// Request 15 returns from Locksel or Lockpassword. Result 1 locks. Result 2
				// unlocks directly only when key 46 is empty; otherwise it opens Lockpassword with
				// dotype 1 and waits on 15 again. Result 3 opens Lockpassword with dotype 2
				// without waiting. Result 22 unlocks.
				switch(resultCode) {
				case 1:
					SettingsStore.setSetting("1", 45);	
					isLocked = true;
					adapter.notifyDataSetChanged();
					break;
				case 2:
					if (!SettingsStore.getSetting(46).equals("")){
						intent = new Intent();    						
						intent.putExtra("dotype", 1);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(setting.this, Lockpassword.class);
						startActivityForResult(intent,15);
						break;
					}
					SettingsStore.setSetting("0", 45);
					isLocked = false;
					adapter.notifyDataSetChanged();
					break;
				case 3:
					intent = new Intent();    						
					intent.putExtra("dotype", 2);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Lockpassword.class);
					startActivity(intent);
					break;
				case 22:
					SettingsStore.setSetting("0", 45);	
					isLocked = false;
					adapter.notifyDataSetChanged();
					break;
				}
				break;
			}
			// The resultCode values here match the last argument passed to
			// ContactHelper.showMessageBox in this class. For example, 8 comes from the
			// lock-screen switch and 11 from the launcher switch.
			default:
				switch (resultCode) {
				// Result code 5 is the last argument of the exit dialog from row 23. It finishes
				// ContactHelper.activity, not this screen.
				case 5:
					ContactHelper.activity.finish();
					break;
				case 8:
				case 10:
				case 11:
				case 12: {
					// One overlay-permission page serves four callers. The result code picks the
					// request code (8 to 40, 10 to 70, 11 to 100, 12 to 110), so the matching case
					// above re-checks the right switch. Tishibox is then started with the
					// ALERT_WINDOW text.
					Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
					intent.setData(Uri.parse("package:" + getPackageName()));
					if (resultCode == 8)
						startActivityForResult(intent, 40);
					else if (resultCode == 10)
						startActivityForResult(intent, 70);
					else if (resultCode == 11)
						startActivityForResult(intent, 100);
					else if (resultCode == 12)
						startActivityForResult(intent, 110);
					Intent tipIntent = new Intent(this, Tishibox.class);
					tipIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					tipIntent.putExtra("tishitext", getString(R.string.ALERT_WINDOW));
					startActivity(tipIntent);
					break;
				}
				// Request 13 has no case of its own, so Fontsize's result code 13 lands here and
				// closes this screen.
				case 13:	// fontsize
					finish();
					break;
				// Codes 50 and 60 are the dialog answers given when the overlay is already
				// allowed. Calling again without the message makes the setter request the missing
				// runtime permissions.
				case 50:
					setEnabledPhone("1",false);
					break;
				case 60:
					setAnswerCall("1",false);
					break;
				case 140:
					// Asks for READ_PHONE_STATE with request code 0 and shows the
					// ReadPhoneState_tishi hint, only on API 23 and above when it is still
					// missing.
					if (Build.VERSION.SDK_INT >= 23) {
						String[] permissions = {Manifest.permission.READ_PHONE_STATE};
						if (!hasPermissions(permissions))
							requestPermissionsIfNeeded(permissions, false, 0, getString(R.string.ReadPhoneState_tishi));
					}
					break;
				}
				break;
	    	}
    	}
    	catch(Exception e) {}
	} 		
    
    @Override 
    public void onDestroy() { 
    
        super.onDestroy(); 
        // Clearing the list signals the cache tasks, whose background and post steps check
        // items.size() before touching row 19.
        items.clear();
        UpdateChecker checker = loader;
        if ( checker != null ) {
        	try {
        		// Cancelling the running check also resets AppSettings.isChecking. Exceptions from
        		// the cancel are ignored and the loader is dropped either way.
        		if (checker.task != null) {
        			checker.task.cancel(true);
        			AppSettings.isChecking = false;
        		}
        	}
        	catch (Exception e) {}
    		loader = null;
    	}
        // Both cache tasks set isClearingCache, so CacheHelper.isCancelled is also raised while
        // CacheSizeTask is only measuring.
        if (isClearingCache)
        	CacheHelper.isCancelled = true;
        
        System.gc();
    } 

    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_setting);

        // The back button just finishes, and the settings button opens the system Settings screen.
        ImageButton return_button  = (ImageButton)(findViewById(R.id.returnbtn));
    	return_button.setOnClickListener(new View.OnClickListener() {
    	@Override
    	public void onClick(View arg0) {
    		finish();			
    	}
        });

    	ImageButton  settingsbtn = (ImageButton)findViewById(R.id.settingsbtn)  ;
    	settingsbtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			Intent setintent=new Intent(android.provider.Settings.ACTION_SETTINGS);
    			startActivity(setintent);
    		}
        });

    	ImageButton  locksettingsbtn= (ImageButton)findViewById(R.id.locksettingbtn)  ;
    	locksettingsbtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			intent.setClass( setting.this, Locksel.class);
    			// Locksel's result arrives under request 15, where result codes 1, 2, 3 and 22
    			// change or confirm the lock.
    			startActivityForResult(intent,15);
    		}
        });

        listView = (ListView)findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
    			// Switch and plain item rows are blocked while locked. Separators, the version row
    			// and ITEM_QR rows still respond. Switch positions 0, 1, 3 and 4 have no case here
    			// because their toggles handle taps.
    			if ( isLocked && items.get(position) != null && (items.get(position).type==ITEM_TYPE_SWITCH ||items.get(position).type==ITEM_TYPE_ITEM ) )
    			{
    			    ContactHelper.showMessageBox( setting.this,  "\u5df2\u9501\u5b9a", getString(R.string.notset), "", "",1, null,0);
    			    return ;
    			}
    			Intent intent = null  ;
    			switch(position)
    			{
    			case 5:
    				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target
    				// screen forward instead of stacking a new one.
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(  setting.this, Telselect.class);
				  	startActivity(intent);
    				break ;
    			case 6:
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(  setting.this, Setupsound.class);
				  	startActivity(intent);
    				break ;
    			case 8:  // locationsetup
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(  setting.this, LocationSetup.class);
				  	startActivity(intent);
					break ;
    			case 9:  // safetysetup
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(  setting.this, Safetysetup.class);
				  	startActivity(intent);
					break ;
    			case	11:
					intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass( setting.this, Setupwindowstype.class);
				  	startActivityForResult(intent,6);
    				break;
    			case	12:
					intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, ProgramList.class);
					// Request 3 is handled as a no-op in onActivityResult.
					startActivityForResult(intent, 3);
    				break;
    			case 13:  // setfontsize
				  	intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(setting.this,Fontsize.class);
					intent.putExtra("returnvalue",13);
				  	startActivityForResult(intent,13);
	    			break ;
    			case	17: // setting-checkversion
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass(  setting.this, Update.class);
				  	startActivityForResult(intent,14);
    				break ;
    			case	15: // setting-time
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass( setting.this, Baoshisetup.class);
					
					startActivityForResult(intent, 7);
	    			break ;
    			case	18: // share
    				intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				  	intent.setClass( setting.this, Share.class);
				  	startActivity(intent);
	    			break ;
    			case 19: // setting-cache
    				// Taps do nothing while either cache task runs, or when the last measurement
    				// was under 2 MiB, because canClearCache is then false.
    				if (isClearingCache) return;
    				if (!canClearCache)
    					return ;
    				ClearCacheTask task = new ClearCacheTask() ;
    				task.execute();
    				break ;
    			case	21: // setting-information
		  		  	intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setClass(  setting.this, Information.class);
					  	startActivity(intent) ;
						// Resetting unreadInfo hides row 21's new mark, since binding reads it for
						// that row.
						AppSettings.unreadInfo = 0 ;
						adapter.notifyDataSetChanged();

    				break ;
    			case	23: 
    				// Confirming this dialog returns result code 5, which finishes
    				// ContactHelper.activity in onActivityResult.
    				ContactHelper.showMessageBox(
    						setting.this,
    						getString(R.string.MessageTitle),
    						getString( R.string.presskeyagaintoexit),
    						getString( R.string.button_yes),getString( R.string.button_no), 0, String.valueOf(5),5);
    			    
    				break ; 
    			}
    		}
    	});

        if (SettingsStore.getSetting(45).equals("1"))
            isLocked = true;
        
        items.clear();
        // If this package is the default home, the launcher row shows "1" and key 18 is set to
        // "1". Otherwise key 17 is used, seeded with "2" the first time. Without the overlay
        // permission the row shows "0" while the stored key keeps its value.
        boolean isDefault = isDefaultLauncher();
        String selValue = isDefault ? "1":"0"; 
        if (selValue.equals("1"))
	       	SettingsStore.setSetting("1", 18);
        else
        {
        	selValue = SettingsStore.getSetting(17);
	        if (selValue.equals("")) {
	        	selValue="2";
	        	SettingsStore.setSetting(selValue, 17);
	        }
	        selValue =  Build.VERSION.SDK_INT >=23 && !Settings.canDrawOverlays(this) ? "0" :selValue;
	    }
        addItem( 0,getString(R.string.setlauncher), selValue, ITEM_TYPE_SWITCH,getString(R.string.setlaunchertxt),false,"",false) ; 


        boolean isNew = false ;
        // Key 9 is seeded with "1" on first run, which also marks the lock-screen row as new. A
        // missing overlay permission shows it as off.
        selValue = SettingsStore.getSetting( 9);
        if (selValue.equals("")) {
        	SettingsStore.setSetting("1", 9);
        	selValue = "1";  
        	isNew = true;
        }
        selValue =  Build.VERSION.SDK_INT >=23 && !Settings.canDrawOverlays(this) ? "0" :selValue;
        addItem(1, getString(R.string.lockscreen), selValue ,  ITEM_TYPE_SWITCH,getString(R.string.lockscreentxt),isNew,  "", false);

        items.add(null); // empty line
        selValue = SettingsStore.getSetting(1);
        if (selValue.equals(""))
        	selValue = "0";
        
        // With dismiss set to true, requestPermissionsIfNeeded only checks. If a permission is
        // missing, the phone row shows "0" while key 1 keeps its stored value.
        if ( selValue.equals("1") && Build.VERSION.SDK_INT >=23 ) {
        	selValue = requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS}, true,0,null) == true  ? selValue : "0" ;
        }
        
        addItem(3, getString(R.string.enabledphone), selValue , ITEM_TYPE_SWITCH,getString(R.string.enabledphonetxt),false, String.valueOf(R.drawable.setphone),false);

        isNew = false ;
        selValue = SettingsStore.getSetting( 5);
        if (selValue.equals("")) {
        	SettingsStore.setSetting("0", 5);
        	selValue = "0";
        	isNew = true;
        }

        // Answer call shows on only when the overlay permission and both phone permissions are
        // present, without prompting.
        if (Build.VERSION.SDK_INT >=23 && !selValue.equals("0")) {	
        	selValue =  !Settings.canDrawOverlays(this) ? "0":selValue ;
        	selValue = requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG}, true,0,null) == true  ? selValue : "0" ;
		}
        addItem(4, getString(R.string.answerCall), selValue , ITEM_TYPE_SWITCH,getString(R.string.answerCalltxt),isNew, String.valueOf(R.drawable.setphone),false);

        isNew = false;
        // Key 19 serves only as a first-run marker for row 5's new mark. Key 48 does the same for
        // row 9 further down.
        if (SettingsStore.getSetting(19).equals("")) {
        	SettingsStore.setSetting("1", 19);
        	isNew = true;
        }
        addItem(5, getString(R.string.telselect), "" ,  ITEM_TYPE_ITEM,getString(R.string.telselecttxt),isNew,String.valueOf(R.drawable.ic_launcher_phone),false);
        addItem(6, getString(R.string.setupsound), "" ,  ITEM_TYPE_ITEM,getString(R.string.definesoundtxt),false,String.valueOf(R.drawable.sound),false);

        items.add(null); // empty line
        addItem(8, getString(R.string.locationsetup), "" ,  ITEM_TYPE_ITEM,getString(R.string.locationtxt),false,String.valueOf(R.drawable.location),false);
        
        isNew = false;
        if  (SettingsStore.getSetting(48).equals(""))
        {
        	SettingsStore.setSetting("0",48);
        	isNew = true;
        }
        
        // date of the last safety check, shown under the summary
        String date = SettingsStore.getSetting(51) ;
        // The date goes on a new line of the summary, which makes it more likely to measure over 2
        // lines and start collapsed.
        String lastDateText = !date.isEmpty() ? "\n" + getString(R.string.lastdate) + date : "";
        
        addItem(9, getString(R.string.safetysetting), "" ,  ITEM_TYPE_ITEM,getString(R.string.safetytxt) + lastDateText,isNew,String.valueOf(R.drawable.safety),false);	// saftysetup        
        items.add(null); // empty line
        String selectValue = SettingsStore.getSetting(6);
        isNew = false;
        if (selectValue.equals(""))
        {
        	SettingsStore.setSetting("0",6);
        	selectValue = "0";
        	isNew = true;
        }
		// Same mapping as request 6 in onActivityResult. Key 6 is seeded with "0" on first run.
		switch(Integer.valueOf(selectValue))
		{
		case 0:	selValue = getString(R.string.windowstype1);break ;
		case 1:	selValue = getString(R.string.windowstype2);break ;
		case 2:	selValue = getString(R.string.windowstype3);break ;
		default:selValue = "" ;	break ;
		}
        addItem(11, getString(R.string.windowstype), "" , ITEM_TYPE_ITEM_QR,selValue.split("\n")[0],isNew,"",false);
        
        // The program-list row shows as new while key 16 is still empty.
        addItem(12, getString(R.string.selectprogram), "" , ITEM_TYPE_ITEM,getString(R.string.selectprogramtxt),SettingsStore.getSetting(16).equals(""), String.valueOf(R.drawable.add),false);
        
        isNew = false;
        if  (SettingsStore.getSetting(24).equals(""))
        {
        	// Key 24 is seeded with "20" the first time, which also marks row 13 as new.
        	SettingsStore.setSetting("20",24);
        	isNew = true;
        }
        
        addItem(13, getString(R.string.setshowformat), "",  ITEM_TYPE_ITEM,getString(R.string.title_activity_fontsize) + "\u3001" + getString(R.string.timeformat),isNew,String.valueOf(R.drawable.font),false);   
        items.add(null); // empty line
        isNew = false;
        // Key 12 is seeded with "1". getTimeRangeText treats only "0" as disabled.
        if (SettingsStore.getSetting(12).equals(""))
        {
	        SettingsStore.setSetting("1",12);
	        isNew = true;
        }
        
        String str = getTimeRangeText();
        addItem(15, getString(R.string.baoshi), "",  ITEM_TYPE_ITEM, str,isNew,String.valueOf(R.drawable.time),false);
    	
        items.add(null); // empty line
        addItem(17, getString(R.string.version) + AppSettings.localVersion,"",ITEM_TYPE_UPDATE,"",false,"",false) ;
        addItem(18, getString(R.string.share), "", ITEM_TYPE_ITEM_QR,getString(R.string.sharetext),false,String.valueOf(R.drawable.downloadapp),false );
        
		// The summary is a placeholder until CacheSizeTask replaces it with the measured size.
		addItem(19,getString(R.string.cache),"", ITEM_TYPE_ITEM_QR ,  getString(R.string.getcachesize) ,false, "",false);
        
        items.add(null);
        addItem(21, getString(R.string.info_name), "",  ITEM_TYPE_ITEM_QR , "", false, String.valueOf(R.drawable.message),false  );
        
        items.add(null);
        
        // When this package is the default home, the exit row and its separator are left out. The
        // list then ends at 22 entries, and positions 23 and 24 never appear.
        if (!isDefaultLauncher()) {
        	addItem(23,getString(R.string.exitsystem),"",ITEM_TYPE_ITEM,"",false,String.valueOf(R.drawable.exit),false);
        	
        	// The list holds exactly 24 entries here, so inserting at 24 appends the closing
        	// separator.
        	items.add(24,null);
        }
        
        // The adapter is created only after the list is complete, since getCount and binding read
        // items directly.
        adapter = new ItemAdapter();  
        listView.setAdapter(adapter); 
        
        
        progressBar = (ProgressBar) findViewById(R.id.busyimage);  
        progressBar.setVisibility(View.GONE) ; 
        
        CacheSizeTask  task = new CacheSizeTask();
   		task.execute();
   		
        // The update check starts 200 ms later. UpdateChecker.callback is a static field, given a
        // SettingUpdateListener bound to this activity.
        new Handler().postDelayed(new Runnable() {  
            @Override  
            public void run() {   
        		loader = new UpdateChecker() ;
        		UpdateChecker.callback = new  SettingUpdateListener(setting.this)   ;
           		loader.checkUpdate(setting.this) ;
               }
        }, 200);	    		
		// The comparison result is not stored, so this line changes nothing on screen.
		SettingsStore.getSetting(58).equals("1");
    } 
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Turns the stored start time into elapsed milliseconds.
        permissionRequestTime= System.currentTimeMillis() - permissionRequestTime;
        Intent intent;
        switch (requestCode) {
            case 50: {
                // Granted turns the phone switch on. If every permission still allows a rationale,
                // the method stops. A denial that took 800 ms or more also stops. Otherwise the
                // app details page opens with request 120, for example after a 150 ms answer with
                // no rationale.
                if (allGranted(grantResults)) {
                    setEnabledPhone("1",false);
                    return;
               	}
                if (shouldShowAllRationale(permissions) )
                        return ;
                long elapsed = permissionRequestTime;
                // a quick answer means the system refused without asking
                if (elapsed  >= 800)
                	return ; 
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            	intent.setData(Uri.parse("package:" + getPackageName()));
    	        startActivityForResult(intent, 120);
                break;
            }
            case 60: 
            	// Same flow for answer call, using request 130 for the app details page.
            	if (allGranted(grantResults ))
            		setAnswerCall("1",false);
	            else {
	                if (shouldShowAllRationale(permissions) )
	    					return ;
	                long elapsed = permissionRequestTime;
	                if (elapsed  >= 800)
	                	return ; 
	                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            	intent.setData(Uri.parse("package:" + getPackageName()));
	    	        startActivityForResult(intent, 130);
	            }
                break;
           }

        
    }

	/**
	 * Returns false as soon as any entry is PERMISSION_DENIED, and true for an empty array.
	 */
	public final boolean allGranted(int[] grantResults) {
		for( int result: grantResults  ) {
		    if (result == PackageManager.PERMISSION_DENIED) {
		        return false;
		    }
		}
		return true;
	}
	/**
	 * True only when a rationale should be shown for every permission, and also for an empty
	 * array.
	 */
	public final boolean shouldShowAllRationale(String[] permissions  ) {
		for( String s: permissions  ) {
		        	 if (!ActivityCompat.shouldShowRequestPermissionRationale(this, s) )
	        			 return false ;
		}
		return true;
	}

	/**
	 * Only checks, one permission at a time, by passing dismiss as true, and stops at the first
	 * missing one. Below API 23 it always returns true.
	 */
	public final boolean hasPermissions(String[] permissions  ) {
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission:permissions) {
                if (requestPermissionsIfNeeded(new String[]{permission},true,0,null ) == false)
                	return false;                
            }
        }
        return true;
    }    
    
	
	// Returns true when all permissions are granted; otherwise requests them unless dismiss is set
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean requestPermissionsIfNeeded(final String[] permissions,final boolean dismiss,final int request,final String message  ) {
	    // Collects only the permissions not yet granted. If none are missing, it returns true
	    // without a request.
	    ArrayList<String> requests = new ArrayList<>();
	    for( String s: permissions  ) {
		    if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
		        requests.add(s);
		    }
	    }
	    if (requests.size() == 0) return true;
	
	    if (!dismiss){
	    	
	    	String[] rs = new String[requests.size()]; 
		    requests.toArray(rs);
		    // Stamped just before requestPermissions so onRequestPermissionsResult can measure how
		    // quickly the answer came.
		    permissionRequestTime =  System.currentTimeMillis();
	    	requestPermissions(rs,request);
		    // When a message is given, Tishibox starts with it 300 ms after the request. Having
		    // requested, the method still returns false, and the outcome arrives in
		    // onRequestPermissionsResult under the given request code.
		    if (message != null) {
		    	Handler h = new Handler()  ;
		        Runnable r=new Runnable() {   
		 		    @Override  
		 		    public void run() { 
                        Intent i = new Intent(setting.this,Tishibox.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("tishitext", message);
                        startActivity(i);
		 		    }   
		        };   
			    h.postDelayed(r, 300); 
		    }
	    }
	    
	    return false;
	 
	}
    
	public final boolean isDefaultLauncher() {
        PackageManager localPackageManager = getPackageManager();
        Intent localIntent = new Intent("android.intent.action.MAIN");
        localIntent.addCategory("android.intent.category.HOME");
        // Resolves the HOME intent limited to default matches and compares the package of the
        // resolved activity with this app's.
        ResolveInfo info = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String defaultLauncher = info.activityInfo.packageName;
		return getPackageName().equals(defaultLauncher);
	}	
	
    
    /**
     * Row positions are fixed: every entry is appended in order, with null separators at 2, 7, 10,
     * 14, 16, 20, 22 and 24. Code that reads items.get(19), get(21) and the like, or switches on
     * position, depends on this exact sequence. Adding or removing a row shifts all later indexes.
     */
    public final void addItem(int index,String title,String val,int type,String summary,boolean isNew,String res,boolean expand){
		// items.add(index, ...) inserts at that position. Because onCreate passes the current list
		// size each time, every call appends; an index larger than the size would throw.
		ItemInfo item = new ItemInfo();
		item.type = type;
		item.value = val;
		item.title = title;
		item.summary = summary;
		item.hasNewFlag = isNew;
		item.iconRes = res;
		item.expanded = expand;
		items.add(index ,item);
	}

    public final void refreshItems() {
	}
    
    @SuppressLint("InlinedApi")
    public final void handleLauncherChoice(final int item) {
		try{
	    	isDefaultHome = isDefaultLauncher() ;
			// On API 21 and above, the system home settings page opens with request 9. A message
			// follows 300 ms later, chosen by whether this app was the default beforehand.
			if (Build.VERSION.SDK_INT >= 21) {
				startActivityForResult(new Intent("android.settings.HOME_SETTINGS"), 9);
				
				Handler handler = new Handler()  ;
		        Runnable r=new Runnable() {   
		 		    @Override  
		 		    public void run() {   
			    		if (!isDefaultHome )
			    			ContactHelper.showMessageBox( setting.this,  getString(R.string.MessageTitle), 
			    					"\u8bf7\u9009\u62e9\u684c\u9762\u4e3a\u8001\u5e74\u4eba\u624b\u673a","","",2, "",0);
							else
				    			ContactHelper.showMessageBox( setting.this,  getString(R.string.MessageTitle), 
			    					"\u8bf7\u5c06\u684c\u9762\u9009\u62e9\u4e3a\u539f\u6765\u9ed8\u8ba4\u7684\u5e94\u7528","","",2, "",0);

		 		    }   
		        };   

				handler.postDelayed(r, 300);
         	
				return  ;
			}
			
	        // Below API 21, "android" as the resolved package is treated as having no default
	        // home. Any other package leads either to a message (item not 1) or to that package's
	        // details page plus the step 1 explanation screen (item 1 and another app is default).
	        // If this app is the default, its preferred-activity setting is cleared.
	        PackageManager localPackageManager = getPackageManager();
	        Intent localIntent = new Intent("android.intent.action.MAIN");
	        localIntent.addCategory("android.intent.category.HOME");
	        ResolveInfo info = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
	        String defaultLauncher = info.activityInfo.packageName;
			if (!defaultLauncher.equals("android") ) {

				if (item != 1) {
					ContactHelper.showMessageBox( this,  getString(R.string.MessageTitle), 
							getString(R.string.notcleardefault),"","",-1,"",0);
					return ;
				}
				
		        if (!getPackageName().equals(defaultLauncher)) {
			        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:"+defaultLauncher));
			        startActivityForResult(intent, 1); 
					
					intent = new Intent();
					intent.setClass(this,Setexplain_launcherl.class);
					intent.putExtra("step", 1);
					startActivity(intent);
					return 	;
		        }
	        	localPackageManager.clearPackagePreferredActivities(defaultLauncher);
			}	
			
	    	// The chooser and explanation screens start from ContactHelper.activity, and the
	    	// explanation uses step 3 when this app was the default, otherwise step 2.
	    	Intent intent = new Intent(Intent.ACTION_MAIN);
	    	intent.addCategory(Intent.CATEGORY_HOME);
            // The home chooser is started from ContactHelper.activity because this screen finishes
            // right after.
            ContactHelper.activity.startActivityForResult(intent,20002);

	    	intent = new Intent();
			intent.setClass(this,Setexplain_launcherl.class);
			intent.putExtra("step", isDefaultHome?3:2);
			ContactHelper.activity.startActivity(intent);
	    	finish() ;
		}
		catch(Exception ex) {}
		
		
    }

	public final boolean setAnswerCall(String value,boolean showNoPermissionMsg ) {
		
        // Turning off is always stored. Turning on at API 23 and above needs the overlay
        // permission plus READ_PHONE_STATE and READ_CALL_LOG. When asked to show a message, it
        // opens a dialog whose code is 60 if the overlay is allowed or 10 if not, then returns
        // false. Without a message, it requests the missing permissions under code 60 and returns
        // false while any are missing.
        if (Build.VERSION.SDK_INT >= 23 && value.equals("1") ) {
        	String[] permissions = {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG};
        	if  (!Settings.canDrawOverlays(this) || !hasPermissions(permissions) ) {
        		if (showNoPermissionMsg) {
	    		    ContactHelper.showMessageBox( setting.this,  
	    		    		getString(R.string.MessageTitle), getString(R.string.phonestateandcall_no_tishi), 
	    		    		getString(R.string.setpermission), getString(R.string.button_cancel),3, "",Settings.canDrawOverlays(this) ? 60:10);
	    			return false  ;	
        		}
        		if (!requestPermissionsIfNeeded(permissions, false, 60, getString(R.string.phonestateandcall_no_tishi)))
        			return false ;
        	}
		}
           	// Key 5 and row 4 change together, and the adapter refresh redraws the toggle.
           	SettingsStore.setSetting(value,5);
        	items.get(4).value = value;
    		
    		adapter.notifyDataSetChanged() ;
    		return true ;
	}


	public final boolean setEnabledPhone(String value,boolean showNoPermissionMsg ) {
		
        // Same gate as setAnswerCall, but with READ_CONTACTS, dialog codes 50 or 12, key 1 and row
        // 3. The two permissions are requested one at a time under code 50, and the second is
        // asked only once the first is already granted.
        if (Build.VERSION.SDK_INT >= 23 && value.equals("1") ) {
        	String[] permissions = {Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS};
        	if  (!Settings.canDrawOverlays(this) || !hasPermissions(permissions) ) {
        		if (showNoPermissionMsg) {
	    		    ContactHelper.showMessageBox( setting.this,  
	    		    		getString(R.string.MessageTitle), getString(R.string.phonestateandcontacts_no_tishi), 
	    		    		getString(R.string.setpermission), getString(R.string.button_cancel),3, "",Settings.canDrawOverlays(this) ? 50:12);
	    			return false  ;	
        		}
        		if (!requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_PHONE_STATE}, false, 50, getString(R.string.phonestateandcontacts_no_tishi)))
        			return false ;
        		if (!requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_CONTACTS}, false, 50, getString(R.string.phonestateandcontacts_no_tishi)))
        			return false ;
        	}
		}
           	SettingsStore.setSetting(value,1);
        	items.get(3).value = value;
    		
    		adapter.notifyDataSetChanged() ;
    		return true ;
	}

    // Lists the hours whose flag is "1", one character per hour of the day
    public final String getTimeRangeText() {
        String s;
		if (SettingsStore.getSetting(12).equals("0")) 
			s = getString(R.string.disableuse);
		else {
    		// An empty key 13 falls back to a default where characters 6 through 22 are "1",
    		// giving "6", "7" and so on up to "22", each followed by the hour string and a space.
    		// The result keeps a trailing space.
    		String range = SettingsStore.getSetting(13);
    		if (range.isEmpty())
    			range =  "000000111111111111111110"  ;
    		s = "";
    		for (int i=0;i<range.length(); i++) {
    			if (range.substring(i,i+1).equals("1"))
    				s +=  String.valueOf(i) +getString(R.string.hour) + " ";
    				
    		}
		} 
		return s;

    }
    
    public class  CacheSizeTask extends AsyncTask<Void, Integer, LinearLayout>  {
    	   @Override
    	   public void onPreExecute() {
    	       // Setting the flag here makes taps on row 19 do nothing while the size is being
    	       // measured.
    	       isClearingCache = true;
    		   super.onPreExecute();
    	   }
    	   @Override
    	   public LinearLayout doInBackground(Void... params) {   

    		   try {
    			   // {cache size in bytes, readable size}
    			   String[] s = CacheHelper.getCacheInfo(setting.this) ;
    			   // An empty list means onDestroy has already run, so row 19 is left alone.
    			   if (items.size() == 0) 
    				   return null ;
   			 		   // canClearCache resets before parsing, so a size that Integer.valueOf
   			 		   // cannot parse ends in the catch with clearing disabled. Below 2*1024*1024
   			 		   // = 2,097,152 bytes the row shows the size, adding the nocache text unless
   			 		   // the size is "0". Anything larger shows clicktoclear and allows clearing.
   			 		   canClearCache = false ;
    				   if (Integer.valueOf(s[0]) < 2*1024*1024) 
       	    		   	   items.get(19).summary = s[1]+(s[0].equals("0")?"":" " +getString(R.string.nocache) );
    	    		   else	{
    	    			   items.get(19).summary =  s[1]+" " + getString(R.string.clicktoclear);  
    	    			   canClearCache = true ;
    	    		   } 
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			   publishProgress(0);
    			   return  null ;
    	   }

    	   @Override
    	   public void onProgressUpdate(Integer... v) {
    		   super.onProgressUpdate(v);
    	   }
    	   
    	   
    	   @Override
    	   public void onPostExecute(LinearLayout v) {
    	       // The flag is reset before the refresh, and the refresh is skipped if onDestroy has
    	       // emptied the list.
    	       isClearingCache = false;
    		   if (items.size() > 0 )
    		   		adapter.notifyDataSetChanged();
    	       super.onPostExecute(v);
    	  
    	   }

    }
	public class  ClearCacheTask   extends AsyncTask<Void, Integer, LinearLayout>  {
 	   @Override
 	   public void onPreExecute() {
 	       isClearingCache = true;
 	      // The spinner and the clearcache text show before the background work starts, on the UI
 	      // thread.
 	      progressBar.setVisibility(View.VISIBLE);
		   items.get(19).summary =  getString(R.string.clearcache) ;
		   adapter.notifyDataSetChanged();
 		 super.onPreExecute();
 	   }
 	   @Override
 	   public LinearLayout doInBackground(Void... params) {   

 		   try {
 			  Context context = setting.this;
 			  // Clears the internal cache directory, and the external one only when storage is
 			  // mounted. Exceptions are ignored, so a failed clear still reports clearcacheok
 			  // afterwards.
 			  CacheHelper.clearDir(context.getCacheDir()) ;

 			  if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
 				  CacheHelper.clearDir(context.getExternalCacheDir()) ;
 		   } catch (Exception e) {
 				}
			   if (items.size() != 0) 
   			   publishProgress(0);	 				 
 			   return  null ;
 	   }

 	   @Override
 	   public void onProgressUpdate(Integer... v) {
 		   super.onProgressUpdate(v);
 	   }
 	   
 	   
 	   @Override
 	   public void onPostExecute(LinearLayout v) {
 	       isClearingCache = false;
 		   // After onDestroy the list is empty, so the progress bar and row 19 are left untouched.
 		   if (items.size() > 0 ) {
 			   progressBar.setVisibility(View.GONE);
 			   items.get(19).summary =	 getString(R.string.clearcacheok) ;
 		   		adapter.notifyDataSetChanged();
 		   }
 	       super.onPostExecute(v);
 	  
 	   }

 }
    /**
     * Both tasks set and reset this in their UI-thread callbacks. onItemClick reads it to ignore
     * cache taps, and onDestroy reads it to signal CacheHelper.
     */
    public boolean isClearingCache = false;
    /**
     * Set only by CacheSizeTask when the cache is 2 MiB or larger, and read by the row 19 click.
     */
    public boolean canClearCache = false;

}
