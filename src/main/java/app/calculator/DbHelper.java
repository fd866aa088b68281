/*
 * Keeps one static SQLite connection, shared by every instance and opened on first use from
 * dbPath. Callers pass a create-table statement to run before each query, so the queried table
 * always exists. Results come back as a Cursor already placed on its first row. The two check
 * methods probe the schema and turn any exception into false.
 */
package app.calculator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbHelper {
    public static SQLiteDatabase db = null;
    public static String dbPath;
    /**
     * Runs createSql before execSql so the table exists. A non-empty cursor is returned on its
     * first row; an empty one already reports isAfterLast. The caller must close it.
     */
    public Cursor query(String createSql,String execSql)
    {
        ensureOpen();

        db.execSQL(createSql);
        Cursor cur = db.rawQuery(execSql, null);
        if(cur.getCount()>0)
            cur.moveToFirst();
        return cur;
    }

    public Cursor queryWithArgs(String createSql,String execSql,String[] args)
    {
        ensureOpen();

        db.execSQL(createSql);
        Cursor cur = db.rawQuery(execSql, args);
        if(cur.getCount()>0)
            cur.moveToFirst();
        return cur;
    }
    /* 仅检查数据库是否打开，不做其他处理 */
    public void checkOpen()
    {
        if (db != null && db.isOpen()) {
            // 数据库已打开，不关闭
        }
    }
    /**
     * Reads at most one row just to learn the column names. getColumnIndex gives -1 for an absent
     * column, and any exception, such as a missing table, leaves the result false.
     */
    public boolean hasColumn(String table,String column)
    {
        ensureOpen();
        boolean isok=false;
        Cursor cur=null;
        try {
            cur = db.rawQuery("select * from " + table + " limit 0,1", null);
            int i = cur != null ? cur.getColumnIndex(column) : -1;
            cur.close();
            if (i != -1)
                isok = true;

        }catch(Exception e){}
        return isok;
    }
    /**
     * Counts sqlite_master entries of type table with the trimmed name, bound as an argument; a
     * count above zero means true.
     */
    public boolean tableExists(String table)
    {
        ensureOpen();
        boolean isok=false;
        Cursor cur=null;
        try {
            cur = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name =?", new String[]{table.trim()});
            int i=0;
            if(cur.moveToNext())
                i=cur.getInt(0);
            cur.close();
            if( i > 0)
                isok = true;

        }catch(Exception e){}
        return isok;
    }

    /**
     * Opens or creates oldmanphone.db under dbPath once, so dbPath must be set before the first
     * call. Always returns true.
     */
    public boolean ensureOpen()
    {
        // 数据库尚未创建时打开它
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(dbPath + "/oldmanphone.db", null);
        }
        return true;
    }
}
