/*
 * Creates or edits one phone contact in the system contacts provider: a name, one number, an
 * optional photo and membership in a group whose title is the attentiontext string. onCreate loads
 * an existing entry when the intent carries a positive contactid and an _id, and stores the raw
 * contact id and data row id as tags on the save button. savePhone reads those tags to decide
 * between updating and inserting rows. It first makes sure write-contacts permission is held,
 * asking if needed and resuming through onRequestPermissionsResult or onActivityResult, then
 * writes number, name, photo and group rows, rewrites the old number in three local SQLite tables,
 * and finishes with a result code. confirmsave compares the fields with the loaded values to
 * decide whether leaving needs a prompt.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BookAdd extends Activity implements OnClickListener {

	public ImageView photoV;//照片
	public TextView nameT;//姓名
	public TextView phoneT;//电话
	public CheckBox groupckb;//是否属于关注组
	public Button delpbn;//删除照片按钮
	public Button editbtn;//保存按钮
	/**
	 * "0" or null means no photo row is known, so savePhone inserts a new Photo row instead of
	 * updating one.
	 */
	public String photoId = "0";//联系人的照片id
	/**
	 * Loaded values that savePhone and confirmsave compare against, so unchanged fields are not
	 * written and leaving without edits needs no prompt; both stay empty in add mode.
	 */
	public String oldname = "";//原来的姓名
	public String oldtel = "";//原来的号码
	public String pretel = "";//修改前的号码
	/**
	 * Holds the start time when a permission request is sent, then the callback replaces it with
	 * the elapsed milliseconds.
	 */
	public long requesttime=0;//请求权限的时长
	
	/**
	 * Static forwarders to the instance methods of the same name.
	 */
	public static boolean savePhone(BookAdd bookAdd, boolean showtishi) {
		return bookAdd.savePhone(showtishi);
	}

	public static boolean confirmsave(BookAdd bookAdd) {
		return bookAdd.confirmsave();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_add);
		this.oldname = "";
		this.oldtel = "";
		nameT=findViewById(R.id.name);//姓名
		phoneT=findViewById(R.id.phonenumber);//电话
		photoV=findViewById(R.id.photo);//照片
		// Tag 0 means the photo is unchanged and 1 means it was replaced or removed; savePhone
		// writes the photo only when the tag reads "1", and confirmsave treats "1" as an unsaved
		// change.
		photoV.setTag(0);
		photoV.setOnClickListener(this);
		groupckb=findViewById(R.id.checkBox1);//是否属于关注组
		// Records whether the contact was in the group at load time ("0" or "1"), so confirmsave
		// can detect a toggled checkbox.
		groupckb.setTag(0);
		Button setPhotoButton=findViewById(R.id.setphotobtn);//设置照片按钮
		setPhotoButton.setOnClickListener(this);
		delpbn=findViewById(R.id.delphotobtn);//删除照片按钮
		delpbn.setVisibility(View.GONE);
		delpbn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the image with tag 1 makes savePhone write an empty photo blob, because
				// a null drawable leaves the byte stream empty.
				photoV.setImageBitmap(null);
				photoV.setTag(1);
				view.setVisibility(View.GONE);
			}
		});
		
		editbtn=findViewById(R.id.editbtn);//保存
		ImageButton btnreturn=findViewById(R.id.returnbtn);//返回键
		btnreturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes only when nothing changed; otherwise confirmsave shows the save prompt
				// and the screen stays open.
				if(confirmsave(BookAdd.this)) finish();
			}
		});
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			//显示联系人信息
			long contactId = bundle.getLong("contactid") ;
			String dataId=bundle.getString("_id");
			// A positive contactid means edit mode; otherwise the screen acts as add, though a
			// "tel" extra can still prefill the number.
			if (contactId > 0L){
				//修改
				TextView navi=findViewById(R.id.navigationTitle);
				navi.setText(R.string.editbtn);

				//加载联系人信息
				Cursor cursor = null;
				// Selects the single phone data row that matches both the contact id and the data
				// row _id from the intent.
				cursor=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { 
						ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,//姓名
						ContactsContract.CommonDataKinds.Phone.NUMBER,//号码
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},//档案号
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId + " and "
						+ ContactsContract.CommonDataKinds.Phone._ID + " = " + dataId , null, null);
				if (cursor != null) {
					String raw_contact_id=null;
					if (cursor.moveToFirst()) {
						this.oldname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						this.photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
						raw_contact_id=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                        // The number is stripped of its country code before it becomes oldtel, so
                        // later comparisons are against the stripped form.
                        this.oldtel=ContactHelper.stripCountryCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        pretel=oldtel;
						if (!TextUtils.isEmpty(oldtel)) {
							phoneT.setText(pretel);
							// The tag keeps the stripped original number; in edit mode savePhone
							// uses it to find the entries to rewrite in the local tables.
							phoneT.setTag(oldtel);
						} 
						nameT.setText(oldname);
						Drawable drawable=ContactHelper.loadContactPhoto(contactId,oldtel,photoId);
						if(drawable!=null) {
							photoV.setImageDrawable(drawable);
							delpbn.setVisibility(View.VISIBLE);
						}
						// These two tags carry the raw contact id and data id into savePhone;
						// their presence is what switches savePhone into update mode.
						editbtn.setTag(R.id.tag_first, raw_contact_id);
						editbtn.setTag(R.id.tag_second, dataId);
					}
					cursor.close();
					
					//判断是否我关注组的联系人
					String[] arrStr=new String[1];
					arrStr[0]=getString(R.string.attentiontext);
					// The group is looked up by title; if no group has that title, the checkbox
					// stays unchecked.
					Cursor cur=getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID },ContactsContract.Groups.TITLE+"=?", arrStr, null); 
					if(cur!=null&&cur.moveToFirst()){
						long mGroupId = cur.getLong(cur.getColumnIndex(ContactsContract.Groups._ID));
						// Membership exists when a GroupMembership data row for this raw contact
						// has DATA1 equal to the group id.
						String groupMembershipWhere = ContactsContract.Data.RAW_CONTACT_ID + "='" + raw_contact_id +"' AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " =" + mGroupId;	  
						Cursor cursor2 = getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
								new String[] {ContactsContract.CommonDataKinds.GroupMembership.DATA1}, groupMembershipWhere, null, null);
						if(cursor2!=null){
							if(cursor2.moveToFirst()){
								groupckb.setChecked(true);
								groupckb.setTag(1);
							}
							cursor2.close();
						}	
					}
					if (cur != null) cur.close();
				}
			}
			// A "tel" extra replaces the number text in both modes.
			String hastel=bundle.getString("tel");
			if(hastel!=null){
				phoneT.setText(hastel);
			}
		}
		
		//单击保存联系人
		editbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				savePhone(true);
			}
		});
	}

	//保存按钮
	public final boolean savePhone(boolean showtishi){
		// With showtishi true, a message box with a set-permission button is shown and the save
		// stops. With false, permission is requested under code 30 with a hint text, and the save
		// stops unless it is already granted; onRequestPermissionsResult calls savePhone(false)
		// again on grant.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&!requestContactPermission(new String[]{Manifest.permission.WRITE_CONTACTS},true,0,null)){//没有写入联系人权限
					if(showtishi) {
						ContactHelper.showMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.save_contacts_no),
								getString(R.string.setpermission),"取消", 3,"",30);
						return false;
					}else{
						if(!requestContactPermission(new String[]{Manifest.permission.WRITE_CONTACTS},false,30,getString(R.string.save_contacts_no))) return false;
					}
			}
		}
		// Outcome code: 0 success, 1 number write failed, 10 name write failed, 100 photo write
		// failed. Later steps run only while it is 0, and the final branch picks the message from
		// it.
		int back=0;
		//获取要保存的联系人信息
		String name=nameT.getText().toString().trim();
		String phone=phoneT.getText().toString().trim();
		//名字不能为空
		if (name.equals("")){
			nameT.requestFocus();
			ContactHelper.showMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.cannotnull)+getString(R.string.name),"","",1,"",0);
			return false;
		}
		//电话不能为空
		if (phone.equals("")){
			phoneT.requestFocus();
			ContactHelper.showMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.cannotnull)+getString(R.string.tel),"","",1,"",0);
			return false;
		}

		ContentResolver resolver = this.getContentResolver();
		String raw_contact_id=null;
		String dataId=null;
		if(editbtn.getTag(R.id.tag_first)!=null){
			raw_contact_id = editbtn.getTag(R.id.tag_first).toString();
			dataId=editbtn.getTag(R.id.tag_second).toString();
		}

		// Add mode only: normalizeNumbers gives several formats, and one "REPLACE(data1,' ','')
		// =?" clause is OR-ed per format. For example, three formats give four arguments, the
		// first being the phone MIME type.
		if(raw_contact_id==null){
			//查看新的号码是否存在
			String[] phoneProjection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
			String stripdata[]=ContactHelper.normalizeNumbers(phone);
			String testselection = "";
			for(int i=0;i<stripdata.length;i++){
				if(!testselection.isEmpty()) testselection=testselection + " or ";
				testselection=testselection + " REPLACE(data1,' ','') =?";
			}
			testselection=ContactsContract.CommonDataKinds.Phone.MIMETYPE + "=? and (" + testselection + ") ";
			//第一个参数为类型，其余为各种格式的号码
			String[] testargs=new String[stripdata.length+1];
			testargs[0]=ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			for(int i=0;i<stripdata.length;i++){
				testargs[i+1]=stripdata[i];
			}
			Cursor testcur;
			testcur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
					testselection,testargs,null);
			// A null cursor skips the duplicate check and the save goes ahead.
			if(testcur!=null) {
				int testc=testcur.getCount();
				testcur.close();
				if (testc>0) {
					phoneT.requestFocus();
					ContactHelper.showMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.phoneisexists),"","",1,"",0);
					return false;
				}
			}
		}
		
		ContentValues values = new ContentValues(); 
		// Disabled while writing so a second tap cannot start another save; it is re-enabled only
		// on the failure path, since success finishes the activity.
		editbtn.setEnabled(false);
		if(raw_contact_id!=null){
			//更新联系人的数据
			try{
				// The update targets the exact data row by raw contact id, MIME type and data id;
				// zero updated rows counts as failure (back=1).
				if(!phone.equals(oldtel)) {
					//修改电话
					values.clear();
					values = new ContentValues();
					values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
					values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
					int result2 = resolver.update(ContactsContract.Data.CONTENT_URI, values,
										ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND "
										+ ContactsContract.Data.MIMETYPE + "=?" + " and " + ContactsContract.CommonDataKinds.Phone._ID+"=?",
										new String[]{ raw_contact_id,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,dataId});
					if(result2==0){
						back=1;
					}else back=0;
				}else back=0;
			}catch(Exception ex){
				back=1;
			}
			//姓名
			if(back==0){
				//修改姓名
				if(!name.equals(oldname)) {
					try{
						values.clear();
						values = new ContentValues();
						values.put( ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
						values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
						values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
						int result1 = resolver.update(ContactsContract.Data.CONTENT_URI, values,
										ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=?" + " AND "
										+ ContactsContract.Data.MIMETYPE + "=?",
										new String[]{ raw_contact_id,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
						//如果更新 失败则重新添加
						if(result1==0){
							//添加联系人姓名的相关数据到data表中
							values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
							values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
							values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
							values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
							resolver.insert(ContactsContract.Data.CONTENT_URI, values);
						}
					}catch(Exception ex){
						back=10;
					}
				}
			}
			// Runs when back is 0 or 10, even if the number did not change. Entries in the local
			// tables matching any format of the original number are set to the new number.
			if(back!=1){//电话修改成功
				//更新信息位置表
				String sql="update locationmenber set phoneNumber=? "+ " where ";
				String mwhere;
				String stripdata[]=ContactHelper.normalizeNumbers(phoneT.getTag().toString());
				mwhere="";
				for(int i=0;i<stripdata.length;i++){
					if(!mwhere.isEmpty()) mwhere=mwhere + " or ";
					mwhere=mwhere + " REPLACE(phoneNumber,' ','') =?";
				}
				sql=sql + mwhere;
				//新号码作为第一个参数，其余为原号码的各种格式
				String[] sqlargs=new String[stripdata.length+1];
				sqlargs[0]=phone;
				System.arraycopy(stripdata,0,sqlargs,1,stripdata.length);
				DbHelper mydb=new DbHelper();
				mydb.ensureOpen();
				// Each table is created if missing so the update cannot fail on a fresh database,
				// and ensureOpen is called before each table's statements.
				DbHelper.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
				DbHelper.db.execSQL(sql,sqlargs);
				
				//更新求救联系人
				sql="update sos set phoneNumber=? where"+mwhere;
				mydb.ensureOpen();
				DbHelper.db.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
				DbHelper.db.execSQL(sql,sqlargs);

				//更新安心设置
				sql="update safety set phoneNumber=? where"+mwhere;
				mydb.ensureOpen();
				DbHelper.db.execSQL("create table if not exists safety(ID integer primary key,phoneNumber text)");
				DbHelper.db.execSQL(sql,sqlargs);
				mydb.checkOpen();
			}
		}else{
			//添加新联系人
			//首先在rawcontacts表里面添加一条rawcontactId，然后在data表里面，对应的rawcontactId下显示该联系人的信息
			Uri uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
			raw_contact_id=String.valueOf(ContentUris.parseId(uri));
			//添加联系人电话
			try{
				values.clear();
				values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  raw_contact_id);
				values.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				resolver.insert(ContactsContract.Data.CONTENT_URI, values);
			}catch(Exception ex){
				back=1;
			}
			//添加联系人姓名
			if(back==0){
				try{
					values.clear();
					values = new ContentValues();
					values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
					values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "");
					values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
					resolver.insert(ContactsContract.Data.CONTENT_URI, values);
				}catch(Exception ex){
					back=10;
				}
			}
		} 
		//照片
		if(photoV.getTag().toString().equals("1") && back==0){
			Bitmap photo = null;
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();            
				// The drawable is cast to BitmapDrawable; a removed photo leaves photo null and an
				// empty blob is stored.
				photo= photoV.getDrawable()==null ? null : ((BitmapDrawable)photoV.getDrawable()).getBitmap();
				if(photo!=null)
					photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				values.clear();
				values = new ContentValues();
				values.put(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,baos.toByteArray()); 
				// With no known photo row, a row is inserted; otherwise the existing Photo row is
				// updated, falling back to an insert when the update matched nothing.
				if(photoId==null||photoId.equals("0")){
					values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
					resolver.insert(ContactsContract.Data.CONTENT_URI, values);
				}else{
					int photoResult = resolver.update(ContactsContract.Data.CONTENT_URI, values,
								ContactsContract.Data.RAW_CONTACT_ID + "=?" + " AND "
								+ ContactsContract.Data.MIMETYPE + "=?", new String[]{ raw_contact_id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
					//如果更新失败则重新添加
					if(photoResult == 0) {
						values.put(ContactsContract.Data.RAW_CONTACT_ID,  raw_contact_id);
						resolver.insert(ContactsContract.Data.CONTENT_URI, values);
					}
				}

			}catch(Exception ex){
				back=100;
			}
						
			//删除原有的照片
			if(!phone.equals(oldtel)){
				File file1 = new File(AppSettings.contactPhotoDir +"/"+ oldtel+".jpg");
				if(file1.exists()){
					file1.delete();
				}
			}
			File file = new File(AppSettings.contactPhotoDir +"/"+ phone+".jpg");
			if(file.exists()){
				file.delete();
			}
			//保存新的照片拷贝
			if(photo != null){
				try{
					file.createNewFile();
					BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
					photo.compress(Bitmap.CompressFormat.JPEG, 80, bos); 
					bos.flush();
					bos.close();
				}catch(IOException e){
				}
			}
			
		}

		//增加联系人到我关注组
		if(back==0) {
			try {
				long mGroupId=-1;
				//获得关注组的ID
				String[] arrStr=new String[1];
				arrStr[0]=getString(R.string.attentiontext);
				Cursor cur=getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[] {ContactsContract.Groups._ID },ContactsContract.Groups.TITLE+"=?", arrStr, null);
				if(cur!=null){
					if(cur.moveToFirst()) {
						mGroupId = cur.getLong(cur.getColumnIndex(ContactsContract.Groups._ID));
						cur.close();
					}else{
						cur.close();
						values.clear();
						values = new ContentValues();
						values.put(ContactsContract.Groups.TITLE, getString(R.string.attentiontext));
						Uri uri = resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
						if(uri!=null)
							mGroupId=ContentUris.parseId(uri);
					}
				}
				//根据勾选状态加入或移出关注组
				if (mGroupId != -1) {
					// When checked, a membership row is added only if none exists yet, so repeated
					// saves add no duplicates. When unchecked, any membership rows for this raw
					// contact and group are deleted.
					if(groupckb.isChecked()){
						String groupMembershipWhere = ContactsContract.Data.RAW_CONTACT_ID + "='" + raw_contact_id +"' AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.DATA1 + " =" + mGroupId;
						Cursor cursor2 = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
								new String[] {ContactsContract.CommonDataKinds.GroupMembership.DATA1}, groupMembershipWhere, null,null);
						if(cursor2!=null){
							if (cursor2.getCount()== 0) {
								// 没有分组，添加组
								values.clear();
								values = new ContentValues();
								values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, raw_contact_id);
								values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, mGroupId);
								values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE,ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								resolver.insert(ContactsContract.Data.CONTENT_URI, values);
							}
							cursor2.close();
						}
					}else{
						resolver.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID
								+ "=? and " +
								ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+ "=? and " +
								ContactsContract.Data.MIMETYPE + "=?",
								new String[]{ raw_contact_id + "",mGroupId+"",
										ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE });
					}
				}
			}catch (Exception ex){
			}
		}

		// Edit mode returns result 5; add mode returns 1 with the saved number in the "Number"
		// extra.
		if(back==0){
			if(editbtn.getTag(R.id.tag_first)!=null){
				this.setResult(5);
			}else{
				Intent intent = new Intent();
				intent.putExtra("Number", phone);
				setResult(1,intent);
			}
			finish();
			return true;
		}else{
			//显示消息框
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (back == 100) {
					ContactHelper.showMessageBox(ContactHelper.activity, getString(R.string.MessageTitle),
							"照片" + getString(R.string.savefail), "", "", 1, "", 0);
				} else if (back == 10) {
					ContactHelper.showMessageBox(ContactHelper.activity, getString(R.string.MessageTitle),
							"姓名" + getString(R.string.savefail), "", "", 1, "", 0);
				} else {
					ContactHelper.showMessageBox(ContactHelper.activity, getString(R.string.MessageTitle),
							getString(R.string.savefail), "", "", 1, "", 0);
				}
			}else{
				ContactHelper.showMessageBox(ContactHelper.activity, getString(R.string.MessageTitle),
						getString(R.string.save_contacts_no), "", "", 1, "", 0);
			}
			editbtn.setEnabled(true);
			return false;
		}
	}
	
    @Override
    public void onPause() {
      super.onPause();
    //隐藏输入法
      InputMethodManager imm =(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
      // Hides the soft keyboard when the screen pauses, if a decor view exists.
      View view = this.getWindow().peekDecorView();
      if(view != null){
          imm.hideSoftInputFromWindow(view.getWindowToken(),0);
      }
    }
    
	//退出
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	//权限申请回调
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Turns the stored start time into the elapsed time of the permission dialog.
		requesttime=System.currentTimeMillis()-requesttime;
		// Code 30 is the request savePhone sends for write-contacts permission.
		if (requestCode == 30){//请求写入联系人
			boolean grant=true;
			for(int result:grantResults){
				if(result== PackageManager.PERMISSION_DENIED) grant=false;
			}
			if(grant){
				savePhone(false);
			}else{
				// After a denial, a false rationale result is treated as requests being
				// suppressed.
				boolean canAskAgain=true;
				for(String p:permissions){
					if(!ActivityCompat.shouldShowRequestPermissionRationale(this, p)){//若是勾选了不再提醒按钮
						canAskAgain=false;
						break;
					}
				}
				//系统很快直接拒绝时，打开应用设置页
				if(!canAskAgain){
					// When requests are suppressed and the answer came in under 800 ms, the app
					// details settings page opens with code 32, which onActivityResult ignores.
					if(requesttime<800){
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.parse("package:" + this.getPackageName()));
						this.startActivityForResult(intent, 32);
					}
				}
			}
		}
	}

	//指定了操作系统是23以上版本才会执行这个方法（因为checkSelfPermission方法在API 23才引用到）。
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean requestContactPermission(String[] permissions,boolean ifcheck,int whatRequest,String inf) {
		//定义一个数组存放所有要申请的权限(方便使用原生请求)
		ArrayList<String> arrlist=new ArrayList<String>();
		//将要申请的权限查出来
		for(String permission:permissions){
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				arrlist.add(permission);
			}
		}
		if(arrlist.size()==0) {
			return true;
		}else if(!ifcheck) {
			String[] permissionArray=new String[arrlist.size()];
			arrlist.toArray(permissionArray);
			requesttime=System.currentTimeMillis();//记录请求前的时间毫秒数
			requestPermissions(permissionArray, whatRequest);
			if(inf!=null) {
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(BookAdd.this, Tishibox.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("tishitext", inf);
						startActivity(intent);
					}
				};
				handler.postDelayed(runnable, 300);
			}
		}
		return false;
	}

	//检查是否要保存
	public final boolean confirmsave(){
		//获取要保存的联系人信息
		String name=nameT.getText().toString().trim();
		String phone=phoneT.getText().toString().trim();
		String preckb=groupckb.getTag().toString();
		String nowckb="0";
		if(groupckb.isChecked()) nowckb="1";
		if(name.equals(oldname)&&phone.equals(oldtel)&&!photoV.getTag().toString().equals("1")&&nowckb.equals(preckb)){
			return true;
		}else{
			ContactHelper.showMessageBox(BookAdd.this, getString(R.string.MessageTitle), getString(R.string.savechange),
					""+getString(R.string.button_yes), ""+getString(R.string.button_nosave), 0,"",0);
			return false;
		}
	}
	
	//返回键
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed while the save prompt is shown, so the activity does not close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!confirmsave()) return true;
		} 
		return super.onKeyDown(keyCode, event);	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// For request 20000, result 20000 saves without the permission message box and result
		// 20001 closes the screen without saving.
		if (requestCode==20000)
		{
			if (resultCode==20000)
			{
				savePhone(false);
			}else if(resultCode==20001) {
				finish();
			}
		}else if (requestCode!=32) {
			// Any other request returning 1, including the Selphoto request 1, loads the image
			// left at baseUrl/imagecuttmp.jpg and marks the photo as changed.
			if (resultCode == 1) {
				String path = AppSettings.cacheDir + "/imagecuttmp.jpg";
				Drawable drawable = Drawable.createFromPath(path);
				photoV.setImageDrawable(drawable);
				photoV.setTag(1);
				delpbn.setVisibility(View.VISIBLE);
			}else if (resultCode == 30) {
				savePhone(false);
			}
		}
	}

	//选择照片	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClass(BookAdd.this, Selphoto.class);
		startActivityForResult(intent, 1);
	}
}
