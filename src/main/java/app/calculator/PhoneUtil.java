/*
 * Static helpers for the launcher's built-in shortcuts and contact entries. getIconId maps a fixed
 * set of internal shortcut names to drawable resource ids as text and returns null for any other
 * name. queryContact looks up a phone-data row by its _id and returns its contact details, caching
 * the contacts-permission check in permissionState. When the row no longer exists, it deletes the
 * matching istelnumber shortcut from programlist.
 */
package app.calculator;

import android.Manifest;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.example.oldmanphone.R;

public class PhoneUtil {
    public static int permissionState = -1;

    public static String getIconId(String packageName) {
        int iconId;
        if (packageName.equals("sms")) {
            iconId = R.drawable.sms;
        } else if (packageName.equals("message")) {
            iconId = R.drawable.message;
        } else if (packageName.equals("soscall")) {
            iconId = R.drawable.sos;
        } else if (packageName.equals("mylocation")) {
            iconId = R.drawable.location;
        } else if (packageName.equals("sanyanggjbtn")) {
            iconId = R.drawable.favicon;
        } else if (packageName.equals("Magnifying")) {
            iconId = R.drawable.magnifying;
        } else if (!packageName.equals("jisuan")) {
            return null;
        } else {
            iconId = R.drawable.jisuan;
        }
        // The resource id is returned in decimal text form, not as an int.
        return String.valueOf(iconId);
    }

    public static String[] queryContact(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // Checked once: -1 unknown, 0 not allowed, 1 allowed
        if (permissionState == -1) {
            // Set to 0 before checking, so a denial is remembered and not rechecked; later calls
            // return null at once.
            permissionState = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContactHelper.checkPermissions(new String[]{Manifest.permission.READ_CONTACTS})) {
                permissionState = 1;
            } else {
                return null;
            }
        }
        if (permissionState != 1) {
            return null;
        }
        try {
            // The result array holds display name, number with the country code stripped, photo_id
            // and contact_id, in that order.
            String[] projectionArray = new String[]{"photo_id", "display_name", "data1", "contact_id"};
            Cursor c = ContactHelper.activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionArray, "_id = ?", new String[]{phoneNumber}, null);
            // No cursor means the provider could not answer, which says nothing of the contact
            if (c == null) {
                return null;
            }
            try {
                if (c.moveToFirst()) {
                    return new String[]{c.getString(c.getColumnIndex("display_name")), ContactHelper.stripCountryCode(c.getString(c.getColumnIndex("data1"))), c.getString(c.getColumnIndex("photo_id")), c.getString(c.getColumnIndex("contact_id"))};
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            // A failed lookup says nothing of the contact either, so its shortcut stays
            return null;
        }
        // The contact is gone, so drop its shortcut entry
        DbHelper dbHelper = new DbHelper();
        // Shortcut rows of type istelnumber are matched through their versionCode column against
        // the looked-up id.
        String[] args = {"istelnumber", phoneNumber};
        dbHelper.ensureOpen();
        DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
        DbHelper.db.execSQL("delete from  programlist where packageName=? and versionCode=?", args);
        dbHelper.checkOpen();
        return null;
    }
}
