/*
 * Receives events from NotificationMonitor. For type 1 only, it raises the numsNew counter of the
 * programlist row whose packageName matches, then tells the activity's pager adapter to refresh.
 * Other types are ignored.
 */
package app.calculator;

import com.example.oldmanphone.MainActivity;
import com.example.oldmanphone.NotificationMonitor;

public class NotificationCallback implements NotificationMonitor.NotificationListener {
    public final MainActivity activity;

    public NotificationCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onNotification(String packageName, int type) {
        if (type == 1) {
            DbHelper dbHelper = new DbHelper();
            String[] args = {packageName};
            dbHelper.ensureOpen();
            // Creating the table first keeps the update from failing on a database where
            // programlist does not exist yet.
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            // ifnull treats a never-set counter as 0, so the first event stores 1; an unlisted
            // package matches no row and nothing changes.
            DbHelper.db.execSQL("update programlist set numsNew=ifnull(numsNew,0)+1 where packageName=?", args);
            this.activity.pagerAdapter.notifyDataSetChanged();
        }
    }
}
