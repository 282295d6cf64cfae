/*
 * Manages one SQLite file that holds a resource catalogue, found as G12 or else ResData, alongside
 * two tables this class creates: EdenDownload, one row per download task linked to a catalogue
 * entry by refId, and downloadTmp, one row per byte range of a task with its current position. The
 * constructor opens the file, settles which catalogue table to use and creates the task tables,
 * missing columns and index; later calls then work through the single connection in db until
 * recycle closes it. Most methods that touch db take the mlocker monitor and raise isLocked while
 * they run, and getMlocker polls that flag to wait for a quiet moment. Catalogue queries come from
 * a four-slot filter list turned into placeholders by newGetLayer, with arguments gathered in the
 * same order. downLoadDatTrans prepares another catalogue file, updateDatabase copies both task
 * tables into a given file, and matchingRefId, findUpdata, checkSameId and coverOldFile reconcile
 * task rows with catalogue entries.
 */
package com.dralatro.studydownloadmanager.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.dralatro.studydownloadmanager.AppConfig;
import com.dralatro.studydownloadmanager.controls.MachineLimit;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbHelper {
    /**
     * Name of the catalogue index built by createIndex. downLoadDatTrans rebuilds the same index
     * by a literal name, so the two must stay equal.
     */
    static final String LAYER_INDEX = "queryIndex" ;
    /**
     * Set while a getMlocker call is polling, so a second caller arriving during that wait gets
     * true at once instead of starting a wait of its own.
     */
    volatile boolean isGetMlocker = false;
    /**
     * Task table, one row per download task. refId holds a catalogue entry's ID: findResources,
     * findUpdata and matchingRefId all join on catalogue ID = refId.
     */
    public static final String TABLE_ALL = "EdenDownload" ;
    public static final String A_COL_ID = "id" ;
    public static final String A_COL_REFID = "refId" ;
    public static final String A_COL_SOURCE = "source" ;
    public static final String A_COL_SAVEPATH = "savePath" ;
    public static final String A_COL_FILENAME = "fileName" ;
    public static final String A_COL_FILESIZE = "fileSize" ;
    public static final String A_COL_STARTTIME = "startTime" ;
    public static final String A_COL_ENDTIME = "endTime" ;
    public static final String A_COL_STATUS = "status" ;
    public static final String A_COL_PREFERURL = "preferUrl" ;
    /**
     * createTabAllExp appends the seven Ta columns to tables that lack them, in this declaration
     * order, which is also their order in createDownload.
     */
    public static final String A_COL_BOOKNAME = "TaBookName" ;
    public static final String A_COL_UPTIME = "TaUpTime";
    public static final String A_COL_CLASSID = "TaClassId" ;
    public static final String A_COL_SUBJECT = "TaSubject" ;
    public static final String A_COL_PUBCOMPANY = "TaPubCompany" ;
    public static final String A_COL_LAYER = "TaLayer" ;
    public static final String A_COL_OLDFILENAME = "TaOldFileName" ;

    /**
     * Segment table: each row is one byte range of a task. refDId points at EdenDownload.id, as
     * the join in findUnFinishedTasksForUI and the subquery in findItems show, while refResId
     * carries the task's refId, which deleteTaskInHelper and matchingRefId rely on.
     */
    public static final String TABLE_TMP = "downloadTmp" ;
    public static final String T_COL_ID = "id" ;
    public static final String T_COL_REFDID = "refDId" ;
    public static final String T_COL_REFRID = "refResId" ;
    /**
     * curPos minus startPos is the number of bytes written for a range; findUnFinishedTasksForUI
     * sums it per task.
     */
    public static final String T_COL_STARTPOS = "startPos" ;
    public static final String T_COL_CURPOS = "curPos" ;
    public static final String T_COL_ENDPOS = "endPos" ;
    /**
     * -1 also means no limit for the len argument of findResources and is the default taskId in
     * deleteTaskById.
     */
    public static final int INVALIDVALUE = -1;
    /**
     * Task states stored in the status column. findUnFinishedTasks resumes 0, 1 and 2, while the
     * download screen query hides 4, 10, 11 and 13.
     */
    public static final  int STATUS_NOTSTART = 0 ;
    public static final  int STATUS_DOWNLOADING = 1 ;
    public static final  int STATUS_DOWNLOAD_PENDING = 2 ;
    public static final  int STATUS_DOWNLOAD_PAUSED = 3 ;
    public static final  int STATUS_DOWNLOAD_SUCCESS = 4 ;
    public static final  int STATUS_DOWNLOAD_ERROR_HTTP = 5 ;
    public static final  int STATUS_DOWNLOAD_ERROR_UNKNOW = 6 ;
    public static final  int STATUS_DOWNLOAD_ERROR_NOSTORAGE = 7 ;
    public static final  int STATUS_DOWNLOAD_ERROR_MAXRETRYTIMES = 8 ;
    public static final  int STATUS_DOWNLOAD_ERROR_WRITEFILE = 9 ;
    /**
     * A task row in this state or in STATUS_HAVE_UPDATA makes isTaskExist report false, so addTask
     * inserts a further row for that refId.
     */
    public static final  int STATUS_HAVE_DELETE = 10 ;
    /**
     * findUpdata sets this on finished tasks whose catalogue entry carries a newer UpTime, and
     * findResources lists such rows ahead of the rest.
     */
    public static final  int STATUS_HAVE_UPDATA = 11 ;
    public static final  int STATUS_UPDATAING = 12 ;
    /**
     * coverOldFile picks up rows in this state and moves them to success once the replacement file
     * has been renamed into place.
     */
    public static final  int STATUS_WAITCOVER = 13 ;
    public static final  int STATUS_WAITNETWORK = 14 ;
    public static final  int STATUS_WAITNETWORKING = 15 ;
    /**
     * The one connection every method uses; it is null after a failed constructor or after
     * recycle, which the db == null guards check.
     */
    SQLiteDatabase db = null ;
    private boolean initFailed = false ;
    Handler handler ;
    /**
     * Catalogue table name spliced into the catalogue queries. The constructor keeps it when that
     * table exists and otherwise switches it to ResData.
     */
    private String resTableName = "G12" ;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private final static String TAG = "DbHelper" ;
    private String dataBaseName = "" ;

    /**
     * Monitor that serialises use of db across threads; each data method holds it for the whole of
     * its query or update.
     */
    private Object mlocker = new Object() ;
    /**
     * Advisory flag raised while a method holds mlocker and lowered when it finishes. getMlocker
     * polls it. It is a plain volatile field, not a lock, so it blocks nothing by itself.
     */
    public volatile boolean isLocked = false ;

    /**
     * Adds any missing Ta column to an existing EdenDownload. A cursor knows its column list even
     * when the table has no rows, so select * is enough to probe the layout. ALTER TABLE appends
     * at the end in the order below, which matches createDownload, so positional copies in
     * insertDownloadTable line up for upgraded and fresh tables alike.
     */
    private void createTabAllExp(){
        Cursor cursorT = db.rawQuery("select * from " + TABLE_ALL + " where 1=1 " , new String[]{}) ;
        if(cursorT.getColumnIndex(A_COL_BOOKNAME) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_BOOKNAME + " nvarchar(255)") ;
        }
        if(cursorT.getColumnIndex(A_COL_UPTIME) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_UPTIME + " nvarchar(50)") ;
        }
        if(cursorT.getColumnIndex(A_COL_CLASSID) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_CLASSID + " nvarchar(50)") ;
        }
        if(cursorT.getColumnIndex(A_COL_SUBJECT) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_SUBJECT + " nvarchar(50)") ;
        }
        if(cursorT.getColumnIndex(A_COL_PUBCOMPANY) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_PUBCOMPANY + " nvarchar(50)") ;
        }
        if(cursorT.getColumnIndex(A_COL_LAYER) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_LAYER + " nvarchar(50)") ;
        }
        if(cursorT.getColumnIndex(A_COL_OLDFILENAME) == -1){
            db.execSQL("ALTER TABLE " + TABLE_ALL + " ADD COLUMN " + A_COL_OLDFILENAME + " nvarchar(255)") ;
        }

        if(cursorT != null){
            cursorT.close() ;
        }
    }

    /**
     * Opens the database file at the given path and prepares it for use. isDbInit asks for the
     * catalogue to be pruned to this machine's rows, which happens only on the ResData path. Any
     * failure closes the connection and rethrows, so the caller never receives a half-opened
     * instance.
     */
    public DbHelper(String db_local_full_path , boolean isDbInit) throws Exception {
        this.dataBaseName = db_local_full_path ;
        Cursor cursor = null ;
        try {
                // NO_LOCALIZED_COLLATORS opens the file without Android's localized collator
                // setup.
                db = SQLiteDatabase.openDatabase(dataBaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Held through table detection and creation so no other thread can query while the
                // schema is being set up.
                synchronized (mlocker) {
                    isLocked = true;
                    boolean isTableExist = false;
                    // resTableName still holds "G12" at this point.
                    cursor = db.rawQuery("select count(*) from sqlite_master where tbl_name = ? ", new String[]{resTableName});
                    // count(*) always returns one row; a value of 1 or more means a table of that
                    // name is present.
                    if (cursor.moveToNext()) {
                        isTableExist = cursor.getInt(0) >= 1;
                    }
                    cursor.close();

                    if(!isTableExist) {
                        String tableName = "ResData";
                        // resTableName switches before the existence check, so all later catalogue
                        // queries use ResData even when that table is missing.
                        resTableName = tableName ;
                        cursor = db.rawQuery("select count(*) from sqlite_master where tbl_name = ? ", new String[]{tableName});
                        if (cursor.moveToNext()) {
                            isTableExist = cursor.getInt(0) >= 1;
                            // Pruning runs only when ResData exists and the caller asked for it; a
                            // catalogue found under the first name is not pruned here.
                            if (isDbInit) {
                                selectMachineTypeFile(db);
                            }
                        }
                        cursor.close();
                    }

                    // Task tables and the index are created only when a catalogue table was found.
                    // createDownload must run before createTabAllExp, which probes the table it
                    // creates, and createIndex targets ResData.
                    if (isTableExist) {
                        createDownloadTmp(db);
                        createDownload(db);
                        createTabAllExp() ;
                        createIndex(db);
                        isLocked = false;
                    }
                }
        }catch(Exception ex){
            // The instance is abandoned: the flag is set, the connection closed and the exception
            // rethrown to the caller.
            initFailed = true ;
            LogHelper.e(getClass().getSimpleName(),"init: " + ex.toString()) ;
            if(db != null){
                db.releaseReference();
                db.close() ;
                db = null ;
            }
            throw ex ;
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * The index always targets the table named ResData, whatever resTableName holds. Its columns
     * follow the Layer1, Subject, ClassId, PubCompany order that newGetLayer filters on.
     */
    private void createIndex(SQLiteDatabase downloadTmpDb) {
        // IF NOT EXISTS lets the constructor and downLoadDatTrans call this on a file that already
        // holds the index without an error.
        String indexSqlString = "CREATE INDEX IF NOT EXISTS \""+ LAYER_INDEX +"\" ON \"ResData\" (\"Layer1\", \"Subject\", \"ClassId\", \"PubCompany\")";
        downloadTmpDb.execSQL(indexSqlString);
    }

    /**
     * Creates the task table with all seventeen columns when it is missing; an existing table is
     * left alone and createTabAllExp fills its gaps. This column order is the order
     * insertDownloadTable reads by position.
     */
    private void createDownload(SQLiteDatabase downloadTmpDb){
        StringBuffer stringBuffer = new StringBuffer(200) ;
        stringBuffer.delete(0, stringBuffer.length()) ;
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ") ;
        stringBuffer.append(TABLE_ALL) ;
        stringBuffer.append(" (") ;
        stringBuffer.append(A_COL_ID) ;
        stringBuffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT,") ;
        stringBuffer.append(A_COL_REFID);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(A_COL_SOURCE);
        stringBuffer.append(" VARCHAR(1000), ");
        stringBuffer.append(A_COL_SAVEPATH);
        stringBuffer.append(" VARCHAR(256), ");
        stringBuffer.append(A_COL_FILENAME);
        stringBuffer.append(" VARCHAR(256), ");
        stringBuffer.append(A_COL_FILESIZE);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(A_COL_STARTTIME);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(A_COL_ENDTIME);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(A_COL_STATUS);
        stringBuffer.append(" INTEGER , ");
        stringBuffer.append(A_COL_PREFERURL);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_BOOKNAME);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_UPTIME);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_CLASSID);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_SUBJECT);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_PUBCOMPANY);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_LAYER);
        stringBuffer.append(" VARCHAR(256),");
        stringBuffer.append(A_COL_OLDFILENAME);
        stringBuffer.append(" VARCHAR(256))");
        downloadTmpDb.execSQL(stringBuffer.toString());
    }
    /**
     * Creates the segment table when missing. insertDownloadTmpTable copies rows by position in
     * this column order.
     */
    private void createDownloadTmp(SQLiteDatabase downloadTmpDb){
        StringBuffer stringBuffer = new StringBuffer(200) ;
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ") ;
        stringBuffer.append(TABLE_TMP) ;
        stringBuffer.append(" (") ;
        stringBuffer.append(T_COL_ID) ;
        stringBuffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT,") ;
        stringBuffer.append(T_COL_REFDID);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(T_COL_REFRID);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(T_COL_STARTPOS);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(T_COL_CURPOS);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(T_COL_ENDPOS);
        stringBuffer.append(" INTEGER)") ;
        downloadTmpDb.execSQL(stringBuffer.toString());
    }

    /**
     * Trims a catalogue to the rows that belong to this machine. A row belongs when its LocalPath
     * contains the machine name followed by '-' or by a backslash; no ESCAPE clause is given, so
     * the backslash in the second pattern is matched literally. Errors are caught and the cursor
     * closed, leaving the catalogue as it was and the caller unaware.
     */
    private void selectMachineTypeFile(SQLiteDatabase cdb){
        Cursor cursor = null ;
        try{
            LogHelper.i("selectMachineTypeFile" , "machineName:" + AppConfig.machineName) ;
            String machineID =  "%" + AppConfig.machineName + "-%" ;
            String machineID2 =  "%" + AppConfig.machineName + "\\%" ;
            String checkSql = "select count (*) from ResData where LocalPath like ? or LocalPath like ? " ;

            cursor = cdb.rawQuery(checkSql , new String[]{machineID , machineID2}) ;
            boolean isMachineInRes = false ;
            if(cursor.moveToNext()) {
                LogHelper.i("selectMachineTypeFile" , "ResDataCount:" + cursor.getInt(0)) ;
                isMachineInRes = cursor.getInt(0) >= 1;
            }
            cursor.close() ;
            cursor = null ;

            LogHelper.i("selectMachineTypeFile" , "isTestMode:" + AppConfig.isTestMode + "  isMacInRes:" + isMachineInRes) ;
            // Rows are deleted only outside test mode and only when at least one row matches, so a
            // catalogue with no rows for this machine is kept whole rather than emptied.
            if(!AppConfig.isTestMode && isMachineInRes) {
                cdb.execSQL("delete from ResData where LocalPath not like ? and LocalPath not like ? ", new String[]{machineID, machineID2});
            }
        }catch (Exception e){
            if(cursor != null){
                cursor.close() ;
            }
        }
    }

    /**
     * Prepares a downloaded catalogue file at path through its own short-lived connection: prunes
     * it to this machine, adds the index and refreshes statistics. Returns false for a null path,
     * a missing file or an SQL error in the index steps; pruning errors are swallowed inside
     * selectMachineTypeFile and do not change the result.
     */
    public boolean downLoadDatTrans(String path){
        if(path == null){
            return false ;
        }
        boolean isSuccess = false ;
        File tmpFile = new File(path) ;
        if(!tmpFile.exists()){
            return false ;
        }

        long start = System.currentTimeMillis() ;
        SQLiteDatabase downLoadDb =  null ;
        try {
            downLoadDb =  SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Pruning comes first so the index rebuild and the ANALYZE statistics cover only the
            // rows that remain.
            selectMachineTypeFile(downLoadDb) ;
            createIndex(downLoadDb);
            // The literal index name here must match LAYER_INDEX.
            downLoadDb.execSQL("reindex queryIndex");
            downLoadDb.execSQL("ANALYZE");
            isSuccess = true ;
            LogHelper.d("dbupdate", "UpdateDb successed.");
        } catch (Exception e) {
            LogHelper.e("updateDB" , "updateDb Failed=" + e.toString()) ;
        }finally {
            LogHelper.d("dbupdate", "cost=" + (System.currentTimeMillis() - start));
            if(downLoadDb != null){
                downLoadDb.close();
            }
        }
        return isSuccess ;
    }

    /**
     * Copies downloadTmp and EdenDownload from the live db into the file at dstPath, creating the
     * tables there first, so that file carries the current tasks and segment progress.
     */
    public synchronized boolean updateDatabase(String dstPath){
        boolean isSuccess = false ;
        long start = System.currentTimeMillis() ;
        SQLiteDatabase updateDb =  null ;
        Cursor cursor = null ;
        try {
            // The destination gets its own connection, while both copies run under mlocker so the
            // source tables cannot change mid-copy. The method is also synchronized on this, the
            // monitor optimizeDb uses.
            updateDb =  SQLiteDatabase.openDatabase(dstPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            synchronized (mlocker) {
                isLocked = true;
                // Each create runs just before its copy so the destination table exists with the
                // column order the positional copy expects.
                createDownloadTmp(updateDb);
                cursor = db.rawQuery("select * from " + TABLE_TMP + " where 1=1", new String[]{});
                // insertDownloadTmpTable takes ownership of the cursor and closes it before
                // returning.
                insertDownloadTmpTable(updateDb, cursor);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                createDownload(updateDb);
                cursor = db.rawQuery("select * from " + TABLE_ALL + " where 1=1", new String[]{});
                insertDownloadTable(updateDb, cursor);
                isLocked = false;
            }
            isSuccess = true ;
            LogHelper.d("dbupdate", "UpdateDb successed.");
        } catch (Exception e) {
            LogHelper.e("updateDB" , "updateDb Failed=" + e.toString()) ;
        }finally {
            LogHelper.d("dbupdate", "cost=" + (System.currentTimeMillis() - start));
            if(cursor != null){
                cursor.close();
            }
            if(updateDb != null){
                updateDb.close();
            }
        }
        return isSuccess ;
    }

    /**
     * Copies every row of a task-table cursor into db inside one transaction, keeping the original
     * ids. The cursor is read by position, so its columns must follow createDownload's order. A
     * row whose id already exists in the target is not copied, since insert reports that conflict
     * by returning -1 and the loop carries on; an exception rolls back every row. The cursor is
     * closed here before returning.
     */
    private boolean insertDownloadTable(SQLiteDatabase db , Cursor cursor){
        boolean isSuccess = false ;
        db.beginTransaction();
        try{
            ContentValues values = new ContentValues() ;
            while(cursor.moveToNext()) {
                values.clear();

                int index = 0;
                values.put(A_COL_ID, cursor.getInt(index++));
                values.put(A_COL_REFID, cursor.getInt(index++));
                values.put(A_COL_SOURCE, cursor.getString(index++));
                values.put(A_COL_SAVEPATH, cursor.getString(index++));
                values.put(A_COL_FILENAME, cursor.getString(index++));
                values.put(A_COL_FILESIZE, cursor.getInt(index++));
                values.put(A_COL_STARTTIME, cursor.getLong(index++));
                values.put(A_COL_ENDTIME, cursor.getLong(index++));
                values.put(A_COL_STATUS, cursor.getInt(index++));
                values.put(A_COL_PREFERURL, cursor.getString(index++));
                values.put(A_COL_BOOKNAME, cursor.getString(index++));
                values.put(A_COL_UPTIME, cursor.getString(index++));
                values.put(A_COL_CLASSID, cursor.getString(index++));
                values.put(A_COL_SUBJECT, cursor.getString(index++));
                values.put(A_COL_PUBCOMPANY, cursor.getString(index++));
                values.put(A_COL_LAYER, cursor.getString(index++));
                values.put(A_COL_OLDFILENAME, cursor.getString(index++));

                db.insert(TABLE_ALL, null, values);
            }
            // Reached only when every row has been processed; otherwise endTransaction rolls the
            // whole copy back.
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            LogHelper.e("commit service error", e.toString());
        } finally {
            db.endTransaction(); // 处理完成
        }
        cursor.close() ;
        return isSuccess;
    }

    /**
     * Same copy as insertDownloadTable for segment rows: one transaction, ids kept, columns read
     * in createDownloadTmp's order, cursor closed before returning.
     */
    private boolean insertDownloadTmpTable(SQLiteDatabase db , Cursor cursor){
        boolean isSuccess = false ;
        db.beginTransaction();
        try{
            ContentValues values = new ContentValues() ;
            while(cursor.moveToNext()) {
                values.clear();

                int index = 0;
                values.put(T_COL_ID, cursor.getInt(index++));
                values.put(T_COL_REFDID, cursor.getInt(index++));
                values.put(T_COL_REFRID, cursor.getInt(index++));
                values.put(T_COL_STARTPOS, cursor.getInt(index++));
                values.put(T_COL_CURPOS, cursor.getInt(index++));
                values.put(T_COL_ENDPOS, cursor.getInt(index++));

                db.insert(TABLE_TMP, null, values);
            }
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            LogHelper.e("commit service error", e.toString());
        } finally {
            db.endTransaction(); // 处理完成
        }
        cursor.close() ;
        return isSuccess;
    }

    /**
     * Turns four filter slots into a WHERE fragment made of placeholders only. Slot 0 filters
     * Layer1, 1 Subject, 2 ClassId and 3 PubCompany with LIKE; each slot is either * for no filter
     * or values joined by '-', one placeholder per value. Callers bind the values in that order
     * and wrap slot 3 in %. Returns null for a null or empty list; a list of one to three slots
     * raises IndexOutOfBoundsException.
     */
    public String newGetLayer(List<String> layers){
        String layer = null ;
        if(layers != null && layers.size() > 0){
            StringBuffer stringBuffer = new StringBuffer(300);
            if(!layers.get(0).equals("*")){
                // For example "A-B" splits into two values and yields Layer1 in ( ? , ? ).
                String[] layer1 = layers.get(0).split("-");
                stringBuffer.append(" Layer1 in ( ");
                for (int i = 0 ; i < layer1.length ; i++){
                    if(i == 0){
                        stringBuffer.append(" ? ");
                    }else{
                        stringBuffer.append(" , ? ");
                    }
                }
                stringBuffer.append(" ) and ");
            }if(!layers.get(1).equals("*")){
                String[] subject = layers.get(1).split("-");
                stringBuffer.append(" Subject in ( ");
                for (int i = 0 ; i < subject.length ; i++){
                    if(i == 0){
                        stringBuffer.append(" ? ");
                    }else {
                        stringBuffer.append(" , ? ");
                    }
                }
                stringBuffer.append(" ) and ");
            }if(!layers.get(2).equals("*")){
                String[] grade = layers.get(2).split("-");
                stringBuffer.append(" ClassId in ( ");
                for (int i = 0 ; i < grade.length ; i++) {
                    if (i == 0) {
                        stringBuffer.append(" ? ");
                    } else {
                        stringBuffer.append(" , ? ");
                    }
                }
                stringBuffer.append(" ) and ");
            }if(!layers.get(3).equals("*")){
                String[] pub = layers.get(3).split("-");
                stringBuffer.append(" ( ");
                for (int i = 0 ; i < pub.length ; i++){
                    if(i == 0){
                        stringBuffer.append(" PubCompany like ? ");
                    }else{
                        stringBuffer.append(" or PubCompany like ? ");
                    }
                }
                stringBuffer.append(" ) and ");
            }

            // Every group ends with "and", so cutting from its last occurrence drops the trailing
            // joiner. When all four slots are *, nothing was appended, lastIndexOf gives -1 and
            // the result is an empty string, which the query methods treat as no condition.
            if(stringBuffer.lastIndexOf("and") > 0) {
                stringBuffer.delete(stringBuffer.lastIndexOf("and"), stringBuffer.length());
            }
            // For ["A-B", "*", "3", "*"] the fragment reads roughly " Layer1 in ( ? , ? ) and
            // ClassId in ( ? ) ", with three arguments to bind.
            layer = stringBuffer.toString();
            stringBuffer.delete(0 , stringBuffer.length()) ;
        }
        return layer;
    }

    /**
     * Builds OR groups joined by "and": layerSize Layer1 tests, gradeSize ClassId tests, then
     * subjectSize (Subject, PubCompany like) pairs. Arguments go in that order, two per pair. For
     * example, sizes 1, 1, 1 give roughly "(Layer1 = ?) and (ClassId = ?) and ((Subject = ? and
     * PubCompany like ?))" with four arguments.
     */
    public String RecomGetLayer(final int layerSize, final int gradeSize, final int subjectSize) {
        StringBuffer stringBuffer = new StringBuffer(150) ;
        if (layerSize > 0) {
            stringBuffer.append("( ") ;
        }
        for (int i = 0; i < layerSize; i++) {
            stringBuffer.append(" Layer1 = ? " + "or ") ;
        }
        // At this point the buffer holds only the Layer1 group, so the last " or" is the trailing
        // joiner of its final test.
        if (stringBuffer.lastIndexOf(" or") > 0) {
            stringBuffer.delete(stringBuffer.lastIndexOf(" or"), stringBuffer.length()) ;
        }
        if (layerSize > 0) {
            stringBuffer.append(") and ") ;
        }

        if (gradeSize > 0) {
            stringBuffer.append("( ") ;
        }
        for (int i = 0; i < gradeSize; i++) {
            stringBuffer.append(" ClassId = ? " + "or ") ;
        }
        // The gradeSize check matters: with no ClassId tests the buffer already ends in ") and ",
        // and cutting at its last " or" would strip the end of the Layer1 group instead.
        if (gradeSize > 0 && stringBuffer.lastIndexOf(" or") > 0) {
            stringBuffer.delete(stringBuffer.lastIndexOf(" or"), stringBuffer.length()) ;
        }
        if (gradeSize > 0) {
            stringBuffer.append(") and ") ;
        }

        if (subjectSize > 0) {
            stringBuffer.append("( ") ;
        }
        for (int i = 0; i < subjectSize; i++) {
            stringBuffer.append("( Subject = ? and")  ;
            stringBuffer.append(" PubCompany like ?) " + "or ");
        }
        // Same guard for the subject pairs, which end in "or " just like the other groups.
        if (subjectSize > 0 && stringBuffer.lastIndexOf(" or") > 0) {
            stringBuffer.delete(stringBuffer.lastIndexOf(" or"), stringBuffer.length()) ;
        }
        // A subject group closes the fragment with no trailing joiner; otherwise the "and " left
        // by the last group is cut. Sizes 2, 0, 0 give "(  Layer1 = ? or  Layer1 = ?) ", and all
        // zeros give an empty string.
        if (subjectSize > 0) {
            stringBuffer.append(") ") ;
        } else if (stringBuffer.lastIndexOf("and") > 0) {
            stringBuffer.delete(stringBuffer.lastIndexOf("and"), stringBuffer.length()) ;
        }
        String recommendLayer = stringBuffer.toString() ;
        stringBuffer.delete(0 , stringBuffer.length()) ;
        return recommendLayer ;
    }

    /**
     * Returns the distinct values of the given column among catalogue rows passing the four
     * filters. They are ordered ascending by orderColumn, or by id when orderColumn is null. Null
     * layers gives an empty list.
     */
    public List<String> getSpinnerInfoByLinks(List<String> layers, String column , String orderColumn) {
        List<String> spinnerInfo = new ArrayList<String>() ;
        if (layers != null) {
            List<String> linkList = new ArrayList<String>() ;
            for (int i = 0; i < layers.size(); i++) {
                // Arguments are gathered in slot order so they line up with newGetLayer's
                // placeholders, and slot 3 gets % on both sides for its LIKE tests. Example: ["A",
                // "*", "3-4", "X"] gives A, 3, 4, %X%.
                if (!layers.get(i).equals("*")) {
                    String[] layer = layers.get(i).split("-");
                    for (int k = 0; k < layer.length; k++) {
                        if(i == 3){
                            linkList.add("%" + layer[k] + "%") ;
                        }else{
                            linkList.add(layer[k]) ;
                        }
                    }
                }
            }
            String[] linkArray = new String[linkList.size()];
            linkList.toArray(linkArray);

            spinnerInfo = findGroupItem(newGetLayer(layers), linkArray, column , orderColumn);
        }
        return spinnerInfo;
    }

    /**
     * Counts catalogue rows passing the four filter slots, building the arguments the same way as
     * getSpinnerInfoByLinks. There is no null check here, so a null list throws
     * NullPointerException before any query runs.
     */
    public int getCountForResource(List<String> layers){
        List<String> linkList = new ArrayList<String>() ;
        for (int i = 0; i < layers.size(); i++){
            if(!layers.get(i).equals("*")){
                String[] layer = layers.get(i).split("-") ;
                for (int k = 0; k < layer.length; k++) {
                    if(i == 3){
                        linkList.add("%" + layer[k] + "%") ;
                    }else{
                        linkList.add(layer[k]) ;
                    }
                }
            }
        }
        String[] linkArray = new String[linkList.size()] ;
        linkList.toArray(linkArray) ;
        return getCountForResources(newGetLayer(layers),linkArray);
    }

    /**
     * Runs select count(*) on the catalogue with an optional WHERE fragment and its bound
     * arguments. Returns 0 when the connection is unusable or the query fails. The count query
     * yields a single row, so the loop reads it once, and the order by clause has no effect on the
     * number.
     */
    public int getCountForResources(String condition , String[] args){
        int count = 0 ;
        if(db == null || initFailed){
            return 0 ;
        }
        synchronized (mlocker) {
            isLocked = true;
            Cursor cursor = null;

            try {
                StringBuffer stringBuffer = new StringBuffer(200);
                stringBuffer.append(" select count(*) ");

                stringBuffer.append(" from ");
                stringBuffer.append(resTableName);

                if (condition != null && !condition.isEmpty()){
                    stringBuffer.append(" where ");
                    // String.replace is case-sensitive. "ClassId" is left alone, but every
                    // lowercase "id" anywhere in the condition, including inside other names,
                    // becomes resTableName + ".id".
                    condition = condition.replace("id" , resTableName + ".id") ;
                }
                stringBuffer.append(condition);

                stringBuffer.append(" order by ");
                stringBuffer.append(A_COL_ID);
                stringBuffer.append(" asc ");
                cursor = db.rawQuery(stringBuffer.toString(), args);

                while (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;
        }
        return count ;
    }

    /**
     * Returns one page of catalogue entries merged with their task status. Tasks marked
     * STATUS_HAVE_UPDATA come first, from a query that starts at the task table; the remaining
     * entries follow from a query that starts at the catalogue and skips rows in that state.
     * Returns an empty list when the connection is unusable and the entries gathered so far on an
     * error.
     */
    public List<Resource> findResources(String condition , String[] args , int startPos , int len){
        if(db == null || initFailed){
            return new ArrayList<>() ;
        }
        synchronized (mlocker) {
            isLocked = true;

            List<Resource> resourceList = new ArrayList<>();
            Cursor cursor = null;
            Resource res = new Resource() ;
            try {
                StringBuffer stringBuffer = new StringBuffer(200) ;
                stringBuffer.append(" select ");
                stringBuffer.append(resTableName);
                stringBuffer.append(".*, ");
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_STATUS);
                stringBuffer.append(" from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" left join ");
                stringBuffer.append(resTableName);
                stringBuffer.append(" on ");
                stringBuffer.append(resTableName);
                stringBuffer.append(".ID = ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_REFID);

                if (condition != null && !condition.isEmpty()){
                    stringBuffer.append(" where ");
                    condition = condition.replace("id" , resTableName + ".id");
                }
                stringBuffer.append(condition);
                stringBuffer.append(" order by ");
                stringBuffer.append(A_COL_ID);
                stringBuffer.append(" asc ");
                // len of -1 means no limit; otherwise startPos and len become the offset and count
                // of SQLite's LIMIT.
                if (len != -1) {
                    stringBuffer.append(" limit ");
                    stringBuffer.append(startPos);
                    stringBuffer.append(",");
                    stringBuffer.append(len);
                }
                cursor = db.rawQuery(stringBuffer.toString(), args);

                while (cursor.moveToNext()) {
                    res = addDataForResource(cursor);
                    // This pass keeps only rows in the updated state; the second pass skips rows
                    // in that state.
                    if(res.getDownloadState() != DbHelper.STATUS_HAVE_UPDATA){
                        continue;
                    }
                    // Rows whose catalogue ID equals INVALIDVALUE are not added.
                    if (res.getID() != INVALIDVALUE){
                        res = MachineLimit.changeSaveFilePath(res);
                        resourceList.add(res);
                        // Each row kept here uses up one place on the page: len shrinks, so the
                        // second query's LIMIT asks only for the rest. With len at -1 it stays -1
                        // and no limit applies. Example: len 20 with 3 updated rows leaves 17 for
                        // the second query.
                        if(len != INVALIDVALUE) {
                            len-- ;
                        }
                    }
                }

                stringBuffer.delete(0, stringBuffer.length()) ;

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                stringBuffer.append(" select ");
                stringBuffer.append(resTableName);
                stringBuffer.append(".*, ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_STATUS);
                stringBuffer.append(" from ");
                stringBuffer.append(resTableName);
                stringBuffer.append(" left join ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" on ");
                stringBuffer.append(resTableName);
                stringBuffer.append(".ID = ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_REFID);
                // condition already carries the id replacement made for the first query, so it is
                // not applied again here.
                if (condition != null && !condition.isEmpty()){
                    stringBuffer.append(" where ");
                }
                stringBuffer.append(condition);
                stringBuffer.append(" order by ");
                stringBuffer.append(A_COL_ID);
                stringBuffer.append(" asc ");
                if (len != -1) {
                    stringBuffer.append(" limit ");
                    stringBuffer.append(startPos);
                    stringBuffer.append(",");
                    stringBuffer.append(len);
                }
                cursor = db.rawQuery(stringBuffer.toString(), args);

                while (cursor.moveToNext()) {
                    res = addDataForResource(cursor);
                    // Rows without a task have a NULL status, which addDataForResource leaves
                    // unset on the Resource.
                    if(res.getDownloadState() == DbHelper.STATUS_HAVE_UPDATA){
                        continue;
                    }
                    res = MachineLimit.changeSaveFilePath(res);
                    resourceList.add(res);
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;
            return resourceList;
        }
    }

    /**
     * Maps one joined row to a Resource purely by position: the catalogue columns are expected in
     * the order read here, 25 of them from ID to Layer8, followed by the task status selected
     * after the catalogue's *. A NULL status, meaning no task row, leaves the download state as
     * the new Resource holds it.
     */
    private Resource addDataForResource(Cursor cursor) {
        int index = 0;
        Resource res = new Resource();
        res.setID(cursor.getInt(index++));
        res.setBookName(cursor.getString(index++));
        res.setClassId(cursor.getString(index++));
        res.setSubject(cursor.getString(index++));
        res.setPubCompany(cursor.getString(index++));
        res.setPubInfo(cursor.getString(index++));
        res.setTeacher(cursor.getString(index++));
        res.setUpTime(cursor.getString(index++));
        res.setFileName(cursor.getString(index++));
        res.setFileSize(cursor.getString(index++));
        res.setHash(cursor.getString(index++));
        res.setMachineStyle(cursor.getInt(index++));
        res.setMacDirStyle(cursor.getInt(index++));
        res.setResPath(cursor.getString(index++));
        res.setLocalPath(cursor.getString(index++));
        res.setHasWebInfo(cursor.getInt(index++));
        res.setResInfo(cursor.getString(index++));
        res.setLayer1(cursor.getString(index++));
        res.setLayer2(cursor.getString(index++));
        res.setLayer3(cursor.getString(index++));
        res.setLayer4(cursor.getString(index++));
        res.setLayer5(cursor.getString(index++));
        res.setLayer6(cursor.getString(index++));
        res.setLayer7(cursor.getString(index++));
        res.setLayer8(cursor.getString(index++));
        if (!cursor.isNull(index)) {
            res.setDownloadState(cursor.getInt(index));
        }
        return res;
    }

    /**
     * Pages through catalogue entries matching the four filter slots; the arguments are built as
     * in getSpinnerInfoByLinks and handed with newGetLayer's fragment to findResources. A null
     * list throws NullPointerException.
     */
    public List<Resource> getResourceByLinks(List<String> layers, int startPos , int len) {
        List<String> linkList = new ArrayList<String>() ;
        for (int i = 0; i < layers.size(); i++) {
            if (!layers.get(i).equals("*")) {
                String[] layer = layers.get(i).split("-");
                for (int k = 0; k < layer.length; k++) {
                    if (i == 3) {
                        linkList.add("%" + layer[k] + "%");
                    } else {
                        linkList.add(layer[k]);
                    }
                }
            }
        }
        String[] arrayLink = new String[linkList.size()];
        linkList.toArray(arrayLink);

        return findResources(newGetLayer(layers) , arrayLink , startPos , len);
    }

    /**
     * where and orderBy are spliced in as written, so values must go through bindValue. Returns an
     * empty list when the connection is unusable, and the rows read so far when an error occurs.
     */
    public List<DownItem> queryDownload(String where , String orderBy , String[] bindValue){
        if(db == null || initFailed){
            return new ArrayList<>() ;
        }
        synchronized (mlocker) {
            isLocked = true;

            List<DownItem> itemList = new ArrayList<DownItem>();
            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(300);
                stringBuffer.append(" select ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".* ");

                stringBuffer.append("from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" where ");
                stringBuffer.append(where);

                stringBuffer.append(" order by ");
                stringBuffer.append(orderBy);

                // Column positions are looked up on the first row and cached, so later rows skip
                // getColumnIndex; -1 marks a slot not yet looked up. Seventeen of the 19 slots are
                // filled.
                int[] cursorColIndex = new int[19];
                for(int i = 0 ; i < cursorColIndex.length ; i++){
                    cursorColIndex[i] = -1 ;
                }

                cursor = db.rawQuery(stringBuffer.toString(), bindValue);

                while (cursor.moveToNext()) {
                    int index = 0;
                    DownItem item = new DownItem();

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_ID);
                    }
                    item.id = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_STARTTIME);
                    }
                    item.startTime = cursor.getLong(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_ENDTIME);
                    }
                    item.endTime = cursor.getLong(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_FILENAME);
                    }
                    item.setFileName(cursor.getString(cursorColIndex[index++]));

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_FILESIZE);
                    }
                    item.fileSize = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_PREFERURL);
                    }
                    item.preferSite = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_REFID);
                    }
                    item.refId = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_SAVEPATH);
                    }
                    item.savePath = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_SOURCE);
                    }
                    item.source = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_STATUS);
                    }
                    item.status = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_BOOKNAME);
                    }
                    item.BookName = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_UPTIME);
                    }
                    item.UpTime = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_CLASSID);
                    }
                    item.ClassId = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_SUBJECT);
                    }
                    item.Subject = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_PUBCOMPANY);
                    }
                    item.PubCompany = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_LAYER);
                    }
                    item.Layer = cursor.getString(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(A_COL_OLDFILENAME);
                    }
                    item.OldFilename = cursor.getString(cursorColIndex[index++]);

                    itemList.add(item);
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "queryDownload:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            LogHelper.d(">>", "endQueryDownload_itemsize:" + itemList.size());
            isLocked = false;

            return itemList;
        }
    }

    /**
     * Returns the task row for a catalogue entry, the one with the lowest id when several rows
     * share the refId, or null when none is found or the query failed.
     */
    public DownItem findTask(int refId){
        List<DownItem> itemList = queryDownload(A_COL_REFID + " =?" , A_COL_ID + " asc " , new String[]{String.valueOf(refId)}) ;
        if(!itemList.isEmpty()){
            return itemList.get(0) ;
        }
        return null ;
    }

    /**
     * Despite the parameter name this matches on refId, like findTask; it orders by refId, which
     * is the same for every matched row, so which of several rows comes first is left to SQLite.
     */
    public DownItem getDownloadItemById(int id){
        List<DownItem> itemList = queryDownload(A_COL_REFID + " = ?" , A_COL_REFID + " asc " , new String[]{String.valueOf(id)}) ;
        if(itemList != null && itemList.size() > 0){
            return itemList.get(0) ;
        }
        return null ;
    }

    /**
     * Lists finished tasks, newest end time first. A non-null selectStr is matched as a substring
     * against file name, layer, subject and publisher; % or _ inside it act as LIKE wildcards.
     */
    public List<DownItem> findDownloadedTasks(String selectStr){
        List<DownItem> downItemList = null ;
        if (selectStr == null){
            downItemList = queryDownload(A_COL_STATUS +" in (?)" , A_COL_ENDTIME + " desc " , new String[]{String.valueOf(STATUS_DOWNLOAD_SUCCESS)}) ;
        }else {
            String searchStr = "%" + selectStr + "%";
            downItemList = queryDownload(A_COL_STATUS + " in (?) and "
                            + " ( " + A_COL_FILENAME + " like ? or " + A_COL_LAYER + " like ? or "
                            + A_COL_SUBJECT + " like ? or " + A_COL_PUBCOMPANY + " like ? ) ",
                    A_COL_ENDTIME + " desc ",
                    new String[]{String.valueOf(STATUS_DOWNLOAD_SUCCESS), searchStr, searchStr, searchStr, searchStr});
        }
        return downItemList ;
    }

    //find unfinished download tasks
    public List<DownItem> findUnFinishedTasks(){
        // Statuses downloading, pending and not started, lowest row id first; paused, waiting and
        // error states are left out.
        return queryDownload(A_COL_STATUS +" in (?,?,?)" , A_COL_ID + " asc " , new String[]{String.valueOf(DbHelper.STATUS_DOWNLOADING),String.valueOf(DbHelper.STATUS_DOWNLOAD_PENDING),String.valueOf(DbHelper.STATUS_NOTSTART)}) ;
    }
    //下载情况查看界面获取下载中的item
    public List<DownloadingItemForUI> findUnFinishedTasksForUI(String searchStr){
        // Builds one row per unfinished task for the download screen: task columns plus the sum of
        // curPos minus startPos over its segments, which is the bytes written so far. Example:
        // segments starting at 0 with curPos 500 and at 1000 with curPos 1200 give 500 + 200 =
        // 700. The left join keeps tasks that have no segment rows yet.
        synchronized (mlocker) {
            isLocked = true;

            List<DownloadingItemForUI> itemList = new ArrayList<>();
            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(400);
                stringBuffer.append("select ");

                //first part, from download
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_FILENAME);
                stringBuffer.append(", ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_SAVEPATH);
                stringBuffer.append(", ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_SOURCE);
                stringBuffer.append(", ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_STATUS);
                stringBuffer.append(", ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_FILESIZE);
                stringBuffer.append(", sum(");

                //second part, from tmp
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(".");
                stringBuffer.append(T_COL_CURPOS);
                stringBuffer.append("-");
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(".");
                stringBuffer.append(T_COL_STARTPOS);

                //add id
                stringBuffer.append("),");
                //first part
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_REFID);

                // The segment id and refDId are not aggregated, so under the group by SQLite takes
                // them from one of the task's segment rows.
                stringBuffer.append(',');
                //second part
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(".");
                stringBuffer.append(T_COL_ID);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(".");
                stringBuffer.append(T_COL_REFDID);
                stringBuffer.append(',');

                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_BOOKNAME);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_UPTIME);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_CLASSID);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_SUBJECT);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_PUBCOMPANY);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_LAYER);
                stringBuffer.append(',');
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append('.');
                stringBuffer.append(A_COL_OLDFILENAME);

                stringBuffer.append(" from ");
                //first part
                stringBuffer.append(TABLE_ALL);
                //2nd part left join
                stringBuffer.append(" left join ");
                //right source
                stringBuffer.append(TABLE_TMP);

                stringBuffer.append(" on ");
                //first part
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_ID);

                stringBuffer.append(" = ");
                //2nd part right
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(".");
                stringBuffer.append(T_COL_REFDID);

                // Finished, deleted, updated and waiting-to-cover tasks are excluded; these state
                // numbers are spliced in as text, not bound.
                stringBuffer.append(" where ");
                //第一部分
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_STATUS);
                stringBuffer.append(" not in ");
                stringBuffer.append("(");
                stringBuffer.append(STATUS_DOWNLOAD_SUCCESS);
                stringBuffer.append(" , ");
                stringBuffer.append(STATUS_HAVE_DELETE);
                stringBuffer.append(" , ");
                stringBuffer.append(STATUS_HAVE_UPDATA);
                stringBuffer.append(" , ");
                stringBuffer.append(STATUS_WAITCOVER);
                stringBuffer.append(")");

                String[] searchArgs = null;
                // When searchStr is null, searchArgs stays null and no placeholder is added, so
                // nothing is bound.
                if (searchStr != null){
                    String likeStr = "%" + searchStr + "%";
                    searchArgs = new String[]{likeStr, likeStr, likeStr, likeStr};
                    stringBuffer.append(" and ");
                    stringBuffer.append("(");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append('.');
                    stringBuffer.append(A_COL_FILENAME);
                    stringBuffer.append(" like ");
                    stringBuffer.append("?");
                    stringBuffer.append(" or ");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append('.');
                    stringBuffer.append(A_COL_LAYER);
                    stringBuffer.append(" like ");
                    stringBuffer.append("?");

                    stringBuffer.append(" or ");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append('.');
                    stringBuffer.append(A_COL_SUBJECT);
                    stringBuffer.append(" like ");
                    stringBuffer.append("?");

                    stringBuffer.append(" or ");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append('.');
                    stringBuffer.append(A_COL_PUBCOMPANY);
                    stringBuffer.append(" like ");
                    stringBuffer.append("?");

                    stringBuffer.append(")");
                }

                // Grouping by task id is what folds a task's segment rows into the single summed
                // row.
                stringBuffer.append(" group by ");
                //first part
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_ID);

                cursor = db.rawQuery(stringBuffer.toString(), searchArgs);

                if (cursor == null) {
                    return new ArrayList<>() ;
                }

                while (cursor.moveToNext()) {
                    int index = 0;
                    DownloadingItemForUI item = new DownloadingItemForUI() ;

                    // Positions follow the select list: 0 fileName, 1 savePath, 2 source, 3
                    // status, 4 fileSize as total, 5 the sum as downloaded, 6 EdenDownload.refId
                    // stored in refResId, 7 segment id, 8 segment refDId stored in refId, then the
                    // seven Ta columns.
                    item.setFileName(cursor.getString(index++)) ;
                    item.savePath = cursor.getString(index++) ;
                    item.source = cursor.getString(index++) ;
                    item.status = cursor.getInt(index++) ;

                    item.total = cursor.getInt(index++) ;
                    item.downloaded = cursor.getInt(index++) ;

                    item.refResId = cursor.getInt(index++) ;
                    item.id = cursor.getInt(index++) ;

                    item.refId = cursor.getInt(index++) ;

                    item.BookName = cursor.getString(index++) ;
                    item.UpTime = cursor.getString(index++) ;
                    item.ClassId = cursor.getString(index++) ;
                    item.Subject = cursor.getString(index++) ;
                    item.PubCompany = cursor.getString(index++) ;
                    item.Layer = cursor.getString(index++) ;
                    item.oldFilename = cursor.getString(index++) ;

                    itemList.add(item) ;
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "findUnFinishedTasksForUI:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return itemList ;
        }
    }

    /**
     * Returns the segments of the task whose refId matches. The subquery turns that refId into the
     * task row id that refDId holds; as a scalar subquery it uses the first matching task row and
     * yields NULL, hence no segments, when there is none. Errors are logged and the rows read so
     * far returned.
     */
    public List<DownloadingItem> findItems(int refId){
        synchronized (mlocker) {
            isLocked = true;
            List<DownloadingItem> itemList = new ArrayList<DownloadingItem>();

            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(200);

                //table tmp
                stringBuffer.append("select * from ");
                stringBuffer.append(TABLE_TMP);
                stringBuffer.append(" where ");
                //table tmp
                stringBuffer.append(T_COL_REFDID);
                stringBuffer.append(" = ( select ");
                stringBuffer.append(A_COL_ID);
                stringBuffer.append(" from ");
                //table download
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" where ");
                //from download
                stringBuffer.append(A_COL_REFID);
                stringBuffer.append(" =?) ");

                // Positions are cached as in queryDownload; five of the ten slots are used.
                int[] cursorColIndex = new int[10];
                for(int i = 0 ; i < cursorColIndex.length ; i++){
                    cursorColIndex[i] = -1 ;
                }
                cursor = db.rawQuery(stringBuffer.toString(), new String[]{String.valueOf(refId)});

                while (cursor.moveToNext()) {
                    int index = 0;
                    DownloadingItem item = new DownloadingItem();

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(T_COL_ID);
                    }
                    item.id = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(T_COL_CURPOS);
                    }
                    item.curPos = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(T_COL_ENDPOS);
                    }
                    item.endPos = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(T_COL_REFDID);
                    }
                    item.refId = cursor.getInt(cursorColIndex[index++]);

                    if(cursorColIndex[index] == -1) {
                        cursorColIndex[index] = cursor.getColumnIndex(T_COL_REFRID);
                    }
                    item.refResId = cursor.getInt(cursorColIndex[index++]);

                    itemList.add(item);
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.d(getClass().getSimpleName(), "findItems:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
            return itemList;
        }
    }

    /**
     * Removes a task's segment and task rows under mlocker, and its file too unless isUpdate is
     * set. Errors are handled inside deleteTaskInHelper, which reports nothing back, so the result
     * is true whenever no exception escapes.
     */
    public boolean deleteTask(int id , boolean isUpdate){
        synchronized (mlocker) {
            isLocked = true;
            boolean isSuccess = false;
            deleteTaskInHelper(id, isUpdate);
            isSuccess = true;
            isLocked = false;
            return isSuccess;
        }
    }

    /**
     * Does the work without taking mlocker, so coverOldFile can call it while already holding the
     * monitor and keep isLocked raised; deleteTask would set the flag false when it finished. id
     * is a refId: the saved path is looked up by refId, segments are deleted by refResId and task
     * rows by refId.
     */
    private void deleteTaskInHelper(int id , boolean isUpdate){
        StringBuffer Buf = new StringBuffer(100) ;
        Buf.append("select ") ;
        Buf.append(TABLE_ALL) ;
        Buf.append(".") ;
        Buf.append(A_COL_ID) ;
        Buf.append(",") ;
        Buf.append(TABLE_ALL) ;
        Buf.append(".") ;
        Buf.append(A_COL_SAVEPATH) ;
        Buf.append(",") ;
        Buf.append(TABLE_ALL) ;
        Buf.append(".") ;
        Buf.append(A_COL_FILENAME) ;
        Buf.append(" from ") ;
        Buf.append(TABLE_ALL) ;
        Buf.append(" where ") ;
        Buf.append(A_COL_REFID) ;
        Buf.append(" =? ") ;
        Cursor cursor = null ;
        try {
            // The lookup and both deletes share one transaction; the finally always ends it,
            // committing only when setTransactionSuccessful was reached.
            db.beginTransaction();
            cursor = db.rawQuery(Buf.toString(), new String[]{String.valueOf(id)});
            String s = null;
            if (cursor.moveToNext()) {
                // savePath and fileName form the full file path; if no task row exists, s stays
                // null and no files are touched.
                s = cursor.getString(1)+"/"+cursor.getString(2);
            }
            Buf.delete(0, Buf.length());
            Buf.append("delete from ") ;
            Buf.append(TABLE_TMP) ;
            Buf.append(" where ") ;
            Buf.append(T_COL_REFRID) ;
            Buf.append("=?") ;
            // Segments are matched on refResId, which holds the task's refId, so no join with the
            // task table is needed.
            db.execSQL(Buf.toString(), new Object[]{id});
            Buf.delete(0, Buf.length());
            Buf.append("delete from ") ;
            Buf.append(TABLE_ALL) ;
            Buf.append(" where ") ;
            Buf.append(A_COL_REFID) ;
            Buf.append("=?") ;
            // Files are removed only for a real deletion, and the sibling folder is tried only
            // when the file itself existed.
            if(!isUpdate && s != null) {
                File fi = new File(s);
                if (fi.exists()) {
                    fi.delete();
                    // The folder name is the path cut at the file name's last '.', so
                    // "/sd/books/a.pdf" gives "/sd/books/a"; a name without one gives no folder.
                    int dot = s.lastIndexOf('.');
                    fi = new File(dot > s.lastIndexOf('/') ? s.substring(0, dot) : s);
                    if(fi.isDirectory()) {
                        File[] chFis = fi.listFiles();
                        // Only the folder's direct children are deleted before the folder itself.
                        for (int i = 0; chFis != null && i < chFis.length; i++) {
                            chFis[i].delete();
                        }
                        fi.delete();
                    }
                }
            }
            db.execSQL(Buf.toString(), new Object[]{id});
            db.setTransactionSuccessful();
            cursor.close() ;
            cursor = null ;
        } catch (Exception e) {
            LogHelper.e(getClass().getSimpleName(), "deleteTask:" + e.toString());
        }finally{
            db.endTransaction();
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Deletes the segment rows by refResId and the task rows by refId as two separate statements,
     * with no transaction and no file removal. An SQL error is not caught and reaches the caller.
     */
    public boolean deleteTaskDownloaded(int refId){
        synchronized (mlocker) {
            isLocked = true;
            StringBuffer Buf = new StringBuffer(100);

            Buf.append(" delete from ");
            Buf.append(TABLE_TMP);
            Buf.append(" where ");
            Buf.append(T_COL_REFRID);
            Buf.append(" =?");
            db.execSQL(Buf.toString(), new Object[]{refId});

            Buf.delete(0, Buf.length());
            Buf.append("delete from ");
            Buf.append(TABLE_ALL);
            Buf.append(" where ");
            Buf.append(A_COL_REFID);
            Buf.append("=?");
            db.execSQL(Buf.toString(), new Object[]{refId});

            isLocked = false;
            return true;
        }
    }

    /**
     * Removes a task's rows only when exactly one task row has this refId; with none or several
     * nothing happens. The selected refId equals the argument, so taskId ends up as refId.
     * deleteTask runs after mlocker is released and with isUpdate true, so files on disk stay.
     */
    public void deleteTaskById(int refId){
        int taskId = DbHelper.INVALIDVALUE ;
        boolean isFound = false;
        synchronized (mlocker) {
            isLocked = true;
            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append("select ");
                buffer.append("count(*)");
                buffer.append(" , ");
                buffer.append(TABLE_ALL);
                buffer.append(".");
                buffer.append(A_COL_REFID);
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =? ");
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(refId)});

                if (cursor.moveToNext()) {
                    if (cursor.getInt(0) == 1) {
                        taskId = cursor.getInt(1);
                        isFound = true;
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "isTaskExist:"+e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;
        }
        if(isFound){
            deleteTask(taskId , true) ;
        }
    }

    /**
     * Marks a task finished: the segment rows of each task row with this refId are removed, then
     * status becomes success and endTime the current time. A refId with no rows changes nothing;
     * errors are logged and swallowed.
     */
    public void taskEnd(int id){
        synchronized (mlocker) {
            isLocked = true;

            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append(" select ");
                buffer.append(A_COL_ID);
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =?");
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(id)});

                // Segment rows point at the task row id, so the refId is first mapped to row ids,
                // with one delete per task row.
                while (cursor.moveToNext()) {
                    int uid = cursor.getInt(0);
                    buffer.delete(0, buffer.length());
                    buffer.append("delete from ");
                    buffer.append(TABLE_TMP);
                    buffer.append(" where ");
                    buffer.append(T_COL_REFDID);
                    buffer.append(" =?");
                    db.execSQL(buffer.toString(), new Object[]{uid});
                }

                buffer.delete(0, buffer.length());
                buffer.append("update ");
                buffer.append(TABLE_ALL);
                buffer.append(" set ");
                buffer.append(A_COL_STATUS);
                buffer.append("=?, ");
                buffer.append(A_COL_ENDTIME);
                buffer.append(" =? where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =?");
                // endTime is milliseconds since the epoch, bound as text like the other values.
                db.execSQL(buffer.toString(), new String[]{String.valueOf(STATUS_DOWNLOAD_SUCCESS), String.valueOf(System.currentTimeMillis()), String.valueOf(id)});
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "taskEnd:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
        }
    }

    /**
     * Creates the task row for item unless an active one already exists, then returns that row's
     * id. New rows always start in STATUS_NOTSTART whatever item.status holds. Returns -1 for a
     * null item, on error, or when no row is found afterwards.
     */
    public int addTask(DownItem item){
        synchronized (mlocker) {
            isLocked = true;
            int id = -1;
            Cursor cursor = null;

            if (item == null) {
                isLocked = false;
                return id ;
            }

            try {
                StringBuffer buffer = new StringBuffer(200);
                // isTaskExist ignores rows marked deleted or updated and needs exactly one row, so
                // in those cases a further row is inserted beside the existing ones.
                if (!isTaskExist(item.refId)) {
                    buffer.append("insert into ");
                    buffer.append(TABLE_ALL);
                    buffer.append("(");
                    buffer.append(A_COL_ENDTIME);
                    buffer.append(", ");
                    buffer.append(A_COL_FILENAME);
                    buffer.append(", ");
                    buffer.append(A_COL_FILESIZE);
                    buffer.append(", ");
                    buffer.append(A_COL_PREFERURL);
                    buffer.append(",");
                    buffer.append(A_COL_REFID);
                    buffer.append(",");
                    buffer.append(A_COL_SAVEPATH);
                    buffer.append(",");
                    buffer.append(A_COL_SOURCE);
                    buffer.append(",");
                    buffer.append(A_COL_STARTTIME);
                    buffer.append(",");
                    buffer.append(A_COL_STATUS);

                    buffer.append(",");
                    buffer.append(A_COL_BOOKNAME);
                    buffer.append(",");
                    buffer.append(A_COL_UPTIME);
                    buffer.append(",");
                    buffer.append(A_COL_CLASSID);
                    buffer.append(",");
                    buffer.append(A_COL_SUBJECT);
                    buffer.append(",");
                    buffer.append(A_COL_PUBCOMPANY);
                    buffer.append(",");
                    buffer.append(A_COL_LAYER);
                    buffer.append(",");
                    buffer.append(A_COL_OLDFILENAME);

                    buffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    // Numbers are bound as strings; the INTEGER affinity of those columns stores
                    // them as integers.
                    db.execSQL(buffer.toString(), new String[]{String.valueOf(item.endTime), item.getFileName(),
                            String.valueOf(item.fileSize), item.preferSite, String.valueOf(item.refId), item.savePath,
                            item.source, String.valueOf(item.startTime), String.valueOf(STATUS_NOTSTART), item.BookName,
                            item.UpTime, item.ClassId, item.Subject, item.PubCompany, item.Layer , item.OldFilename});
                }
                buffer.delete(0, buffer.length());
                buffer.append("select  ");
                buffer.append(A_COL_ID);
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append("=?");
                // The id is read back by refId; when several rows share it, which one comes first
                // is up to SQLite.
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(item.refId)});

                if (cursor.moveToNext()) {
                    id = cursor.getInt(0);
                }
                cursor.close() ;
                cursor = null ;
            } catch (Exception e) {
                id = -1;
                LogHelper.e(getClass().getSimpleName(), "addTask:" + e.toString());
            }finally {
                if(cursor != null){
                    cursor.close() ;
                }
            }
            isLocked = false;
            return id;
        }
    }

    /**
     * Inserts the segment rows of a task in one transaction and writes each new row's id back into
     * its DownloadingItem. A segment already present with the same refDId and startPos is skipped
     * and its item keeps its id. Any error rolls back every insert of this call and returns false;
     * an empty list commits nothing and returns true.
     */
    public boolean addTaskItems(List<DownloadingItem> itemList){
        synchronized (mlocker) {
            isLocked = true;
            boolean isSuccess = false;
            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                db.beginTransaction();
                for (DownloadingItem item : itemList) {
                    boolean ishave = false;
                    buffer.delete(0, buffer.length());
                    buffer.append(" select ");
                    buffer.append(" count (*) ");
                    buffer.append(" from ");
                    buffer.append(TABLE_TMP);
                    buffer.append(" where ");
                    buffer.append(T_COL_REFDID);
                    buffer.append(" =? and ");
                    buffer.append(T_COL_STARTPOS);
                    buffer.append(" =?");
                    // A segment is identified by task row id plus start position; an existing pair
                    // means the range was already stored.
                    cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(item.refId), String.valueOf(item.startPos)});
                    if (cursor.moveToNext()) {
                        if (cursor.getInt(0) > 0) {
                            ishave = true;
                        }
                    }
                    if (ishave) {
                        cursor.close();
                        cursor = null;
                        continue;
                    }
                    buffer.delete(0, buffer.length());
                    buffer.append("insert into ");
                    buffer.append(TABLE_TMP);
                    buffer.append("(");
                    buffer.append(T_COL_REFDID);
                    buffer.append(", ");
                    buffer.append(T_COL_REFRID);
                    buffer.append(", ");
                    buffer.append(T_COL_CURPOS);
                    buffer.append(", ");
                    buffer.append(T_COL_STARTPOS);
                    buffer.append(",");
                    buffer.append(T_COL_ENDPOS);
                    buffer.append(") values(?,?,?,?,?)");
                    db.execSQL(buffer.toString(), new Object[]{item.refId, item.refResId, item.curPos, item.startPos, item.endPos});

                    buffer.delete(0, buffer.length());
                    buffer.append(" select ");
                    buffer.append(T_COL_ID);
                    buffer.append(" from ");
                    buffer.append(TABLE_TMP);
                    buffer.append(" where ");
                    buffer.append(T_COL_REFDID);
                    buffer.append(" =? and ");
                    buffer.append(T_COL_STARTPOS);
                    buffer.append(" =?");
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    // The new row is found again by the same (refDId, startPos) pair the duplicate
                    // check just kept unique.
                    cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(item.refId), String.valueOf(item.startPos)});
                    if (cursor.moveToNext()) {
                        item.id = cursor.getInt(0);
                    }
                    cursor.close();
                    cursor = null;
                }
                db.setTransactionSuccessful();
                isSuccess = true;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "addTaskItems:" + e.toString());
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;
            return isSuccess;
        }
    }


    /**
     * Saves a segment's progress. The first argument is matched against the segment row id, not
     * against a refId. Returns quietly when the connection is closed; SQL errors are logged.
     */
    public void updateDb(int refId , int curPos){
        if(db == null || !db.isOpen()){
            return ;
        }
        synchronized (mlocker) {
            isLocked = true;
            try {
                StringBuffer buffer = new StringBuffer(50);
                buffer.append("update ");
                buffer.append(TABLE_TMP);
                buffer.append(" set ");
                buffer.append(T_COL_CURPOS);
                buffer.append(" =? where ");
                buffer.append(T_COL_ID);
                buffer.append(" =?");
                db.execSQL(buffer.toString(), new Object[]{curPos, refId});
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "updateDb:" + e.toString());
            }
            isLocked = false;
        }
    }


    /**
     * Sets fileSize on every task row with this refId; skipped when the connection is closed. The
     * logged text is the SQL with placeholders, not the values.
     */
    public void updateAllSize(int refId , int fileSize){
        if(db == null || !db.isOpen()){
            return ;
        }
        synchronized (mlocker) {
            isLocked = true;
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append("update ");
                buffer.append(TABLE_ALL) ;
                buffer.append(" set ");
                buffer.append(A_COL_FILESIZE);
                buffer.append(" =? where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =?");
                db.execSQL(buffer.toString(), new Object[]{fileSize, String.valueOf(refId)});
                LogHelper.i(getClass().getSimpleName() , buffer.toString()) ;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "updateAllSize:" + e.toString());
            }
            isLocked = false;
        }
    }

    /**
     * Status of the first task row with this refId, or -1 when there is none or the query fails.
     */
    public int getTaskState(int refId){
        synchronized (mlocker) {
            isLocked = true;
            int state = -1;
            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append("select ");
                buffer.append(A_COL_STATUS);
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =? ");
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(refId)});
                if (cursor.moveToNext()) {
                    state = cursor.getInt(0);
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "updateTaskState:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return state;
        }
    }

    /**
     * Sets status on every task row with this refId. Returns false only on an SQL error; a refId
     * with no rows still returns true.
     */
    public boolean updateTaskState(int refId , int state){
        synchronized (mlocker) {
            isLocked = true;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append("update ");
                buffer.append(TABLE_ALL);
                buffer.append(" set ");
                buffer.append(A_COL_STATUS);
                buffer.append(" =? ");
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =? ");
                db.execSQL(buffer.toString(), new Object[]{state, String.valueOf(refId)});
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "updateTaskState:"+e.toString());
                isLocked = false;
                return false;
            }
            isLocked = false;
            return true;
        }
    }

    /**
     * True when any task row, in any state, has this refId. Compare isTaskExist: two rows sharing
     * a refId make this true and isTaskExist false.
     */
    public boolean isRefIdUsed(int refId){
        boolean isTaskExist = false;
        synchronized (mlocker) {
            isLocked = true;

            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append("select ");
                buffer.append("count(*)");
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =? ");
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(refId)});
                if (cursor.moveToNext() && cursor.getInt(0) >= 1) {
                    isTaskExist = true;
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                isTaskExist = false;

                LogHelper.e(getClass().getSimpleName(), "isTaskExist:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;

            return isTaskExist;
        }
    }

    /**
     * True only when exactly one task row has this refId and it is not marked deleted or updated;
     * errors give false.
     */
    public boolean isTaskExist(int refId){
        boolean isTaskExist = false;
        synchronized (mlocker) {
            isLocked = true;
            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append("select ");
                buffer.append("count(*)");
                buffer.append(" , ");
                buffer.append(TABLE_ALL);
                buffer.append(".");
                buffer.append(A_COL_STATUS);
                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" where ");
                buffer.append(A_COL_REFID);
                buffer.append(" =? ");
                cursor = db.rawQuery(buffer.toString(), new String[]{String.valueOf(refId)});
                if (cursor.moveToNext()) {
                    if (cursor.getInt(0) == 1) {
                        int status = cursor.getInt(1);
                        if (status == STATUS_HAVE_DELETE
                                || status == STATUS_HAVE_UPDATA) {
                            isTaskExist = false;
                        } else {
                            isTaskExist = true;
                        }
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                isTaskExist = false;

                LogHelper.e(getClass().getSimpleName(), "isTaskExist:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return isTaskExist;
        }
    }

    /**
     * Among rows sharing resId, keeps the one with the latest UpTime by Utils.compareTimes and
     * deletes the others by (refId, UpTime). Rows tied on UpTime are all kept.
     */
    public void checkSameId(int resId){
        synchronized (mlocker) {
            isLocked = true;

            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(200);
                stringBuffer.append(" select ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_UPTIME);
                stringBuffer.append(" from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" where ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_REFID);
                stringBuffer.append(" = ?");
                cursor = db.rawQuery(stringBuffer.toString(), new String[]{String.valueOf(resId)});

                String first = null;
                while (cursor.moveToNext()) {
                    String first1 = null;
                    String news = cursor.getString(0);
                    if (first == null) {
                        first = news;
                    }
                    // first holds the UpTime kept so far. A negative compareTimes(first, news)
                    // makes news the kept value and deletes the old one; a positive result deletes
                    // news. Example: values a, b, c with compareTimes(a, b) > 0 and
                    // compareTimes(a, c) < 0 delete b at the second row and a at the third,
                    // leaving c.
                    if (Utils.compareTimes(first, news) < 0) {
                        first1 = first;
                        first = news;
                    } else if (Utils.compareTimes(first, news) > 0) {
                        first1 = news;
                    }

                    if (first1 != null) {
                        stringBuffer.delete(0, stringBuffer.length());
                        stringBuffer.append("delete from ");
                        stringBuffer.append(TABLE_ALL);
                        stringBuffer.append(" where ");
                        stringBuffer.append(A_COL_REFID);
                        stringBuffer.append(" =? and ");
                        stringBuffer.append(A_COL_UPTIME);
                        stringBuffer.append(" =?");
                        // Deleting by (refId, UpTime) removes every row carrying that UpTime,
                        // duplicates included.
                        db.execSQL(stringBuffer.toString(), new Object[]{resId, first1});
                    }
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "findUpdata:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
        }
    }

    /**
     * Read from dslcfg afresh on every call.
     */
    public List<String> findUpdateServer(){
        return queryConfigTable("DBUpdateServer") ;
    }

    /**
     * Cache for findDownloadServer. Any list, even an empty one, counts as loaded, so after the
     * first call the query is not repeated.
     */
    private List<String> downloadServer = null  ;

    public List<String> findDownloadServer(){
        if(downloadServer == null){
            downloadServer = queryConfigTable("ResServer") ;
        }
        return downloadServer ;
    }

    /**
     * Returns the identname values of one dslcfg section, trimmed, with blank entries and the
     * strings null and (null) in any case dropped. A NULL identname throws on trim, which ends the
     * loop and returns the entries read so far.
     */
    private List<String> queryConfigTable(String identName){
        synchronized (mlocker) {
            isLocked = true;

            List<String> dataList = new ArrayList<String>();
            if(db == null || initFailed){
                isLocked = false;
                return dataList ;
            }
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select identname from dslcfg where sectionname=?", new String[]{identName});
                while (cursor.moveToNext()) {
                    String identStr = cursor.getString(0).trim();
                    if (!identStr.isEmpty() && !identStr.equalsIgnoreCase("(null)") && !identStr.equalsIgnoreCase("null")) {
                        dataList.add(identStr);
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return dataList ;
        }
    }

    /**
     * Gives every finished task one fixed UpTime literal, updating by refId. findUpdata later
     * compares this value with the catalogue's UpTime, so any catalogue entry that compareTimes
     * ranks after it marks the task as updated.
     */
    public void changeAlltoUpdata(){
        synchronized (mlocker) {
            isLocked = true;
            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(200);
                stringBuffer.append(" select ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_REFID);
                stringBuffer.append(" from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" where ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_STATUS);
                stringBuffer.append(" = ");
                stringBuffer.append(DbHelper.STATUS_DOWNLOAD_SUCCESS);
                cursor = db.rawQuery(stringBuffer.toString(), null);
                while (cursor.moveToNext()) {
                    int refId = cursor.getInt(0);
                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append("update ");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append(" set ");
                    stringBuffer.append(A_COL_UPTIME);
                    stringBuffer.append(" =? ");
                    stringBuffer.append(" where ");
                    stringBuffer.append(A_COL_REFID);
                    stringBuffer.append(" =? ");
                    db.execSQL(stringBuffer.toString(), new Object[]{"2000-11-01", refId});
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "changeAlltoUpdata:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;
        }
    }


    /**
     * After the catalogue is replaced, this re-points each download row to the catalogue entry
     * with the same Layer1, publisher, and book or file name. It rewrites refId in EdenDownload
     * and refResId in downloadTmp together, row by row id, and rows that find no entry get
     * negative refIds.
     */
    public void matchingRefId(){
        synchronized (mlocker) {
            isLocked = true;
            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer(200);
                stringBuffer.append(" select ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_REFID);
                stringBuffer.append(" , ") ;
                stringBuffer.append(A_COL_ID);
                stringBuffer.append(" from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" where 1=1") ;

                cursor = db.rawQuery(stringBuffer.toString(), new String[]{});
                // Every refId and its row id are collected up front and each row matched below is
                // removed, so what remains afterwards is the unmatched set.
                ArrayList<Integer> provideRefId = new ArrayList<Integer>() ;
                ArrayList<Integer> provideId = new ArrayList<Integer>() ;
                while (cursor.moveToNext()) {
                    provideRefId.add(cursor.getInt(0)) ;
                    provideId.add(cursor.getInt(1)) ;
                }
                cursor.close() ;

                stringBuffer.delete(0, stringBuffer.length()) ;
                stringBuffer.append(" select ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_REFID);
                stringBuffer.append(" , ") ;
                stringBuffer.append(resTableName) ;
                stringBuffer.append(".ID") ;

                stringBuffer.append(" , ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_FILENAME);
                stringBuffer.append(" , ") ;
                stringBuffer.append(resTableName) ;
                stringBuffer.append(".FileName") ;
                stringBuffer.append(" , ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_ID);

                stringBuffer.append(" from ");
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(" inner join ");
                stringBuffer.append(resTableName) ;
                stringBuffer.append(" on ") ;
                stringBuffer.append(resTableName) ;
                stringBuffer.append(".Layer1 = ") ;
                stringBuffer.append(TABLE_ALL);
                stringBuffer.append(".");
                stringBuffer.append(A_COL_LAYER);
                // The join needs the catalogue's Layer1 to equal the task's layer, then either
                // both publisher columns equal the two bound literals or the publishers are equal,
                // and finally the same book name or a catalogue file name equal to the task's old
                // file name.
                stringBuffer.append(" and (") ;

                stringBuffer.append(" ( ") ;
                stringBuffer.append(resTableName) ;
                stringBuffer.append(".PubCompany = ?") ;
                stringBuffer.append(" and ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_PUBCOMPANY);
                stringBuffer.append(" = ? )") ;
                stringBuffer.append(" or ") ;
                stringBuffer.append(resTableName) ;
                stringBuffer.append(".PubCompany = ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_PUBCOMPANY);
                stringBuffer.append(" ) and (") ;


                stringBuffer.append(resTableName) ;
                stringBuffer.append(".BookName = ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_BOOKNAME);
                stringBuffer.append(" or ") ;

                stringBuffer.append(resTableName) ;
                stringBuffer.append(".FileName = ") ;
                stringBuffer.append(TABLE_ALL) ;
                stringBuffer.append(".") ;
                stringBuffer.append(A_COL_OLDFILENAME);
                stringBuffer.append(" ) ") ;
                // The two literals fill the PubCompany placeholders in order: the first for the
                // catalogue side, the second for the task side.
                cursor = db.rawQuery(stringBuffer.toString(), new String[]{"" , "暂无信息"});

                while (cursor.moveToNext()) {
                    // Positions are: 0 EdenDownload.refId, 1 catalogue ID, 2
                    // EdenDownload.fileName, 3 catalogue FileName, 4 EdenDownload.id.
                    String oldFileName = cursor.getString(2) ;
                    String newFileName = cursor.getString(3) ;

                    String oldFileDex = "" ;
                    String newFileDex = "" ;

                    int oldLen = -1 ;
                    int newLen = -1 ;
                    // Only matches whose file extensions agree, ignoring case, are used. Example:
                    // a.PDF and b.pdf give .PDF and .pdf, which pass; if either name is NULL both
                    // extensions stay empty and the row passes.
                    if(oldFileName != null && newFileName != null) {
                        oldLen = oldFileName.lastIndexOf(".");
                        newLen = newFileName.lastIndexOf(".");
                        if (oldLen >= 0) {
                            oldFileDex = oldFileName.substring(oldLen, oldFileName.length());
                        }
                        if (newLen >= 0) {
                            newFileDex = newFileName.substring(newLen, newFileName.length());
                        }
                    }

                    LogHelper.d("oldFilename", oldFileName) ;
                    LogHelper.d("newFileName", newFileName) ;
                    LogHelper.d("olddex", oldFileDex) ;
                    LogHelper.d("newdex", newFileDex) ;
                    if(!oldFileDex.equalsIgnoreCase(newFileDex)){
                        continue;
                    }

                    int newRefId = cursor.getInt(0);
                    int resId = cursor.getInt(1) ;
                    int rowId = cursor.getInt(4) ;
                    // The matched row leaves the unmatched lists; if the join returns it again for
                    // another catalogue entry it is not found a second time. Each passing join row
                    // still runs the updates below, so the last one read decides the row's refId.
                    for(int i = 0 ; i < provideId.size() ; i++){
                        if(provideId.get(i) == rowId){
                            provideRefId.remove(i);
                            provideId.remove(i);
                            break;
                        }
                    }

                    // Column 0 is the task's current refId and column 1 the matched catalogue ID;
                    // rows already pointing at that ID are left alone. Both tables get the same
                    // value so refResId in the segments keeps following refId.
                    if(newRefId != resId) {
                        stringBuffer.delete(0, stringBuffer.length());
                        stringBuffer.append("update ");
                        stringBuffer.append(TABLE_ALL);
                        stringBuffer.append(" set ");
                        stringBuffer.append(A_COL_REFID);
                        stringBuffer.append(" =? ");
                        stringBuffer.append(" where ");
                        stringBuffer.append(A_COL_ID);
                        stringBuffer.append(" =? ");
                        db.execSQL(stringBuffer.toString(), new Object[]{resId, rowId});

                        stringBuffer.delete(0, stringBuffer.length());
                        stringBuffer.append("update ");
                        stringBuffer.append(TABLE_TMP);
                        stringBuffer.append(" set ");
                        stringBuffer.append(T_COL_REFRID);
                        stringBuffer.append(" =? ");
                        stringBuffer.append(" where ");
                        stringBuffer.append(T_COL_REFDID);
                        stringBuffer.append(" =? ");
                        db.execSQL(stringBuffer.toString(), new Object[]{resId, rowId});
                    }
                }
                cursor.close() ;
                cursor = null ;

                // refIds without a match get unique negative values
                int numberRefId = 0 ;
                // For each unmatched row numberRefId moves down by one, and the inner loop
                // restarts whenever the value equals a refId still held by an unmatched row.
                // Example: unmatched refIds -1 and 7: the first row gets -2 because -1 is taken,
                // the second gets -3.
                for(int i = 0 ; i < provideRefId.size() ; i++){
                    numberRefId-- ;
                    for(int j = 0 ; j < provideRefId.size() ; j++){
                        if(provideRefId.get(j) == numberRefId){
                            numberRefId-- ;
                            j = -1 ;
                        }
                    }

                    stringBuffer.delete(0, stringBuffer.length()) ;
                    stringBuffer.append("update ");
                    stringBuffer.append(TABLE_ALL);
                    stringBuffer.append(" set ");
                    stringBuffer.append(A_COL_REFID);
                    stringBuffer.append(" =? ");
                    stringBuffer.append(" where ");
                    stringBuffer.append(A_COL_ID);
                    stringBuffer.append(" =? ");
                    db.execSQL(stringBuffer.toString(), new Object[]{numberRefId, provideId.get(i)});

                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append("update ");
                    stringBuffer.append(TABLE_TMP);
                    stringBuffer.append(" set ");
                    stringBuffer.append(T_COL_REFRID);
                    stringBuffer.append(" =? ");
                    stringBuffer.append(" where ");
                    stringBuffer.append(T_COL_REFDID);
                    stringBuffer.append(" =? ");
                    db.execSQL(stringBuffer.toString(), new Object[]{numberRefId, provideId.get(i)});
                }
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "findUpdata:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
        }
    }

    /**
     * Marks finished tasks whose catalogue entry has moved on. Each task is joined to the entry
     * with ID = refId and kept when the two UpTime values differ; a task with no entry drops out
     * because a comparison with NULL is never true. The task becomes STATUS_HAVE_UPDATA when
     * compareTimes(task UpTime, catalogue UpTime) is negative.
     */
    public void findUpdata(){
        synchronized (mlocker) {
            isLocked = true;

            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append(" select ");
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_REFID);

                buffer.append(" , ");
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_UPTIME);
                buffer.append(" , ") ;
                buffer.append(resTableName) ;
                buffer.append(".UpTime") ;

                buffer.append(" from ");
                buffer.append(TABLE_ALL);
                buffer.append(" left join ") ;
                buffer.append(resTableName) ;
                buffer.append(" on ") ;
                buffer.append(resTableName) ;
                buffer.append(".ID = ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_REFID);

                buffer.append(" where ") ;
                buffer.append(resTableName) ;
                buffer.append(".UpTime != ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_UPTIME);

                buffer.append(" and ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_STATUS);
                buffer.append(" = ") ;
                buffer.append(DbHelper.STATUS_DOWNLOAD_SUCCESS);
                cursor = db.rawQuery(buffer.toString(), null);

                while (cursor.moveToNext()) {
                    int refId = cursor.getInt(0);
                    String fileUpTime = cursor.getString(1) ;
                    String dbUpTime = cursor.getString(2) ;

                    LogHelper.d("cmopareTimes", "fileTime:" + fileUpTime + "    dbTime:" + dbUpTime);
                    if (Utils.compareTimes(fileUpTime, dbUpTime) < 0) {
                        buffer.delete(0, buffer.length());
                        buffer.append("update ");
                        buffer.append(TABLE_ALL);
                        buffer.append(" set ");
                        buffer.append(A_COL_STATUS);
                        buffer.append(" =? ");
                        buffer.append(" where ");
                        buffer.append(A_COL_REFID);
                        buffer.append(" =? ");
                        db.execSQL(buffer.toString(), new Object[]{String.valueOf(DbHelper.STATUS_HAVE_UPDATA), refId});
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "findUpdata:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
        }
    }

    /**
     * Finishes tasks left in STATUS_WAITCOVER by putting the replacement file in place of the old
     * one. For each row it deletes savePath/fileName, then looks in the same folder for the name
     * Utils.formatFileName gives; if that file exists it is renamed to fileName and the task
     * becomes a success, otherwise the task's rows are removed.
     */
    public void coverOldFile(){
        synchronized (mlocker) {
            isLocked = true;

            Cursor cursor = null;
            try{
                StringBuffer buffer = new StringBuffer(200) ;
                buffer.append(" select ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_REFID);

                buffer.append(" , ") ;
                //保存路徑
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_SAVEPATH);

                //文件名
                buffer.append(" , ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_FILENAME);

                //资源id
                buffer.append(" , ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_REFID);

                buffer.append(" from ");
                buffer.append(TABLE_ALL);

                buffer.append(" where ") ;
                buffer.append(TABLE_ALL) ;
                buffer.append(".") ;
                buffer.append(A_COL_STATUS);
                buffer.append(" = ") ;
                buffer.append(DbHelper.STATUS_WAITCOVER);
                cursor = db.rawQuery(buffer.toString(), null);

                while(cursor.moveToNext()){
                    //id
                    int tmpId = cursor.getInt(0) ;
                    //路径
                    String path = cursor.getString(1) ;
                    String fileName = cursor.getString(2) ;
                    File folder = new File(path, fileName) ;
                    boolean isExists = true ;
                    // A file that exists but cannot be deleted leaves the row untouched for a
                    // later call; a missing file counts as deleted.
                    if(folder.exists() && !folder.delete()) {
                        isExists = false ;
                    }
                    if(isExists){
                        // Columns 0 and 3 both hold the task's refId; the candidate replacement
                        // name comes from Utils.formatFileName.
                        String tmpFile = Utils.formatFileName(fileName) ;
                        folder = new File(path, tmpFile);
                        if(!folder.exists()){
                            int deleteId = cursor.getInt(3) ;
                            // The task's file was just removed above, so deleteTaskInHelper finds
                            // nothing on disk and only deletes the rows. The helper is used
                            // instead of deleteTask so isLocked stays raised for the rest of this
                            // loop.
                            deleteTaskInHelper(deleteId , false) ;
                        }else {
                            // A failed rename leaves the status at STATUS_WAITCOVER, so the row is
                            // tried again on a later call.
                            if (folder.renameTo(new File(path, fileName))) {
                                buffer.delete(0, buffer.length());
                                buffer.append("update ");
                                buffer.append(TABLE_ALL);
                                buffer.append(" set ");
                                buffer.append(A_COL_STATUS);
                                buffer.append(" =? where ");
                                buffer.append(A_COL_REFID);
                                buffer.append(" =? ");
                                db.execSQL(buffer.toString(), new Object[]{DbHelper.STATUS_DOWNLOAD_SUCCESS, tmpId});
                            }
                        }
                    }
                }

                cursor.close() ;
                cursor = null ;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "coverOldFile:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;
        }
    }

    /**
     * Returns the distinct Layer1 values of catalogue rows whose LocalPath contains machineName. An
     * empty name becomes "%%", which matches every non-NULL LocalPath.
     */
    private List<String> getLayerListFromRes(String machineName){
        synchronized (mlocker) {
            isLocked = true;

            List<String> items = new ArrayList<String>();

            Cursor cursor = null;
            machineName = "%" + machineName + "%";
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append(" select Layer1 from ");
                buffer.append(resTableName);
                buffer.append(" where LocalPath like ? group by Layer1");
                cursor = db.rawQuery(buffer.toString(), new String[]{machineName});
                while (cursor.moveToNext()) {
                    items.add(cursor.getString(0));
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), "findUpdata:" + e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            isLocked = false;

            return items;
        }
    }

    /**
     * Layer1 values listed for one machine id in the Layer1Res section of dslcfg, filtered like
     * queryConfigTable; an unusable connection gives an empty list.
     */
    private List<String> getLayerResFromCfg(int machineid){
        synchronized (mlocker) {
            isLocked = true;

            List<String> dataList = new ArrayList<String>();
            if(db == null || initFailed){
                isLocked = false;
                return dataList ;
            }
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select identname from dslcfg where sectionname = ? and valuename = ?", new String[]{"Layer1Res" , String.valueOf(machineid)});
                while (cursor.moveToNext()) {
                    String identStr = cursor.getString(0).trim();
                    if (!identStr.isEmpty() && !identStr.equalsIgnoreCase("(null)") && !identStr.equalsIgnoreCase("null")) {
                        dataList.add(identStr);
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return dataList ;
        }
    }

    /**
     * Returns the Layer1 values that are both present in the catalogue and allowed by the config
     * for machineId, in catalogue order. Catalogue values come from rows whose LocalPath names
     * this machine, or from every row when none do. Example: catalogue A, B, C and config C, A
     * give A, C; a value listed twice in the config appears twice.
     */
    public List<String> getLayer(int machineId){
        List<String> layerRes = getLayerListFromRes(AppConfig.machineName) ;
        if(layerRes.size() == 0){
           layerRes = getLayerListFromRes("") ;
        }
        List<String> layerCfg = getLayerResFromCfg(machineId) ;
        List<String> layerFin = new ArrayList<>() ;
        for(int i = 0 ; i < layerRes.size() ; i++){
            for(int j = 0 ; j < layerCfg.size() ; j++){
                if(layerRes.get(i).equals(layerCfg.get(j))){
                    layerFin.add(layerRes.get(i)) ;
                }
            }
        }

        return layerFin ;
    }


    /**
     * column is spliced in as both the selected and the grouped column, and orderColumn as the
     * order column, always ascending. Only the first column is read.
     */
    public List<String> findGroupItem(String condition , String[] args , String column , String orderColumn){
        if(db == null || initFailed){
            return new ArrayList<>() ;
        }
        synchronized (mlocker) {
            isLocked = true;

            List<String> stringList = new ArrayList<String>();
            Cursor cursor = null;
            try {
                StringBuffer buffer = new StringBuffer(200);
                buffer.append(" select ");
                buffer.append(column);
                buffer.append(" from ");
                buffer.append(resTableName);

                if (condition != null && !condition.isEmpty()){
                    buffer.append(" where ");
                    condition = condition.replace("id" , resTableName + ".id");
                }
                buffer.append(condition);

                buffer.append(" group by ");
                buffer.append(column);

                buffer.append(" order by ");
                if(orderColumn == null){
                    buffer.append(A_COL_ID);
                }else{
                    buffer.append(orderColumn);
                }

                buffer.append(" asc ");

                cursor = db.rawQuery(buffer.toString(), args);

                while (cursor.moveToNext()) {
                    stringList.add(cursor.getString(0));
                }

                cursor.close();
                cursor = null;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            isLocked = false;

            return stringList;
        }
    }

    /**
     * True when the DslCfg table has at least one section, false when it is empty or the query
     * fails.
     */
    public boolean getDbCount() {
        boolean dbTmp = false ;
        synchronized (mlocker) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select sectionname from DslCfg where 1=1 group by sectionname", new String[]{});
                Log.e("cursor.getCount()", "DslCfg:" + cursor.getCount());
                if (cursor.getCount() > 0) {
                    dbTmp = true;
                }

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            } catch (Exception e) {
                LogHelper.e("updateDB" , "updateDb Failed=" + e.toString()) ;
            }finally {
                if(cursor != null){
                    cursor.close() ;
                }
            }

            return dbTmp;
        }
    }

    /**
     * Rebuilds the segment table's indexes, compacts the file and refreshes planner statistics. It
     * synchronizes on this, the monitor updateDatabase uses, not on mlocker. An error at any step
     * is logged and the remaining steps are skipped.
     */
    public synchronized void optimizeDb(){
        if(db == null || initFailed){
            return ;
        }
        long start = System.currentTimeMillis() ;
        try {
            db.execSQL("REINDEX " + TABLE_TMP);
            db.execSQL("VACUUM");
            db.execSQL("ANALYZE");
        }catch (Exception e){
            LogHelper.e("RunOptimizeDb" , e.toString()) ;
        }
        LogHelper.e("RunOptimizeDb" , "cost=" + (System.currentTimeMillis() - start)) ;
    }

    /**
     * Waits up to about one second, in ten 100 ms sleeps, for isLocked to drop, and returns
     * whether it is still raised. Example: a flag cleared after 250 ms ends the wait at the fourth
     * check and returns false. A call made while another is waiting returns true at once. It only
     * reads the flag and never takes mlocker.
     */
    public boolean getMlocker(){
        if(isGetMlocker){
            return true ;
        }
        isGetMlocker = true ;
        int count = 0 ;
        while(true){
            try{
                if(count < 10 && isLocked){
                    count++ ;
                    Thread.sleep(100) ;
                }else{
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isGetMlocker = false ;

        return isLocked ;
    }

    /**
     * ID of the first catalogue entry whose Layer8 equals bookId, or -1 when there is none, the
     * connection is unusable or the query fails.
     */
    public int getResIdByBookId(String bookId) {
        int resId = -1 ;
        if(db == null || initFailed){
            return resId ;
        }
        synchronized (mlocker) {
            isLocked = true;
            Cursor tprCursor = null;
            try {
                StringBuffer buffer = new StringBuffer(100);
                buffer.append(" select ");
                buffer.append("id");
                buffer.append(" from ");
                buffer.append(resTableName);
                buffer.append(" where Layer8=? ");
                tprCursor = db.rawQuery(buffer.toString(), new String[]{bookId});
                if (tprCursor.moveToNext()) {
                    resId = tprCursor.getInt(0);
                }
                tprCursor.close();
                tprCursor = null ;
            } catch (Exception e) {
                LogHelper.e(getClass().getSimpleName(), e.toString());
            }finally {
                if(tprCursor != null){
                    tprCursor.close() ;
                }
            }
            isLocked = false;
            return resId;
        }
    }

    /**
     * Closes the connection for good: afterwards db is null and methods guarding on db == null
     * return empty results. Taking mlocker first lets a running query finish before the close.
     * SQLiteDatabase.releaseMemory is static and frees SQLite memory for the whole process.
     */
    public void recycle() {
        if (db == null) {
            return;
        }
        synchronized (mlocker) {
            isLocked = true;
            Log.v("dbhelper", "recycle");
            SQLiteDatabase.releaseMemory();
            db.releaseReference();
            db.close();
            db = null;
            isLocked = false;
        }
    }
}
