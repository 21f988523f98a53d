/*
 * Base for background sync jobs that each produce a list of FileSync results, plus static helpers
 * around the "SyncTask" shared preferences. doInBackground fixes the order: open, upload,
 * readFiles, record the task's name, then syncFiles; close runs whatever happens. The static _back
 * and lock track the current task, and execute cancels an unfinished predecessor before
 * registering itself. The stored name later picks the subclass built by newTaskSync and the screen
 * opened by newIntentSync, while writeLogs, readLogs and eq save and compare file timestamps to
 * detect changes.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.FTPLoginAct;
import com.belviria.movil.movilpost.app.conf.GoogleDriveActivity;
import com.belviria.movil.movilpost.storage.AppPref;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import juno.concurrent.AbstractAsync;
import juno.util.Strings;

import org.json.JSONObject;

public abstract class TaskSync extends AbstractAsync<List<FileSync>> implements Closeable {

    private static final String TAG = TaskSync.class.getSimpleName();
    protected static TaskSync _back;
    protected static final Object lock = new Object();


    /**
     * A previous task is cancelled only if it is neither cancelled nor done. Holding lock keeps
     * SyncTimer's change check from overlapping the handover.
     */
    public void execute(){
        Log.d(TAG,"execute");
        synchronized (lock){
            if(TaskSync._back != null && !TaskSync._back.isCancelled() && !TaskSync._back.isDone()) {
                TaskSync._back.cancel(true);
            }
            TaskSync._back = this;
            super.execute();
        }
    }



    public void open() throws Exception{

    }

    @Override
    public void close(){

    }

    /**
     * Goes through delivery rather than calling onMsg directly. onMsg is an empty hook for
     * subclasses.
     */
    protected void msg(String msg){
        delivery(() -> onMsg(msg));
    }

    public void onMsg(String msg){

    }
    @Override
    public List<FileSync> doInBackground() throws Exception{
        try{
            open();
            msg("Subiendo registros locales");
            upload();
            msg("Explorando archivos...");
            readFiles();
            // The name is saved after readFiles succeeds and before syncFiles runs, so it is
            // recorded even if syncFiles later throws.
            App.getSharedPreferences("SyncTask").edit().putString("name",name()).apply();
            return syncFiles();
        }
        finally {
            close();
        }
    }







    public abstract String name();

    protected void upload() throws Exception{

    }

    public abstract void readFiles() throws Exception;

    protected abstract List<FileSync> syncFiles() throws Exception;



    /**
     * Only files with no error get an entry. For example, with three files where one failed, two
     * entries are stored, and a later eq against three current files fails on the size check.
     */
    public static boolean writeLogs(List<FileSync> files) throws Exception{
        JSONObject logs = new JSONObject();
        for (FileSync file : files) {
            if(file.error == null)
                logs.put(file.name,file.timestamp);
        }
        return writeLogs(logs);
    }

    public static boolean writeLogs(JSONObject logs){
        String val = logs.toString();
        Log.d(TAG,"writeLogs["+val+"]");
        // commit writes synchronously and reports success, unlike apply.
        return App.getSharedPreferences("SyncTask").edit().putString("files.logs", val).commit();
    }

    public static JSONObject readLogs(){

        String val = App.getSharedPreferences("SyncTask").getString("files.logs",null);

        try{
            // A missing, empty or malformed stored value all produce an empty JSONObject.
            return Strings.isEmpty(val) ? new JSONObject() : new JSONObject(val);
        }
        catch (Exception e){
            // malformed logs are treated as empty
        }
        return new JSONObject();
    }

    /**
     * Returns true only when the counts match and every current name maps to the same timestamp.
     * For example, logs {"a":10,"b":20} against a@10 and b@25 pass the size check but fail on b.
     */
    public static boolean eq(Set<FileSync> currents, JSONObject logs){
             if (logs.length() != currents.size()) return false;

             for (FileSync file : currents) {
                 if (logs.optLong(file.name) != file.timestamp) {
                     return false;
                 }
             }

             return true;
    }

    public static boolean eq(Set<FileSync> currents) throws Exception{
        return eq(currents, readLogs());
    }



    /**
     * Only the stored name "ftp" selects the FTP task. Any other value, including the default
     * "none", selects the Drive task.
     */
    public static TaskSync newTaskSync(){
        String taskSyncName = App.getSharedPreferences("SyncTask").getString("name","none");
        if(taskSyncName.equals("ftp")){
            return new DbFtpSync();
        }
        else return new DbDriveSync();
    }



    /**
     * There are three cases: "ftp" opens the FTP screen; "none" with a non-empty saved FTP pass
     * also opens it; anything else opens the Drive screen. Each intent carries sync=true.
     */
    public static Intent newIntentSync(){
        String taskSyncName = App.getSharedPreferences("SyncTask").getString("name","none");
        if(taskSyncName.equals("ftp")){
            return new Intent(App.getAppContext(), FTPLoginAct.class).putExtra("sync", true);
        }
        else if(taskSyncName.equals("none") && Strings.isNotEmpty(App.getSharedPreferences("FTPLogin").getString("pass",null))){
            return new Intent(App.getAppContext(),FTPLoginAct.class).putExtra("sync",true);
        }
        else return new Intent(App.getAppContext(),GoogleDriveActivity.class).putExtra("sync",true);
    }


    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
         // close runs before cancellation, so a cancelled task releases what open acquired. close
         // may run again from doInBackground's finally block and must tolerate repeated calls.
         close();
        return super.cancel(mayInterruptIfRunning);
    }

    public void onResponse(List<FileSync> data) throws Exception {
        super.onResponse(data);
        App.notifica(1, App.crearNotificacion()
                .setSmallIcon(R.drawable.ic_action_check_dark)
                .setContentTitle("Sincronización " + name())
                .setContentText("Sincronización completada")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build());
    }

    @Override
    public void onFailure(Exception ex) {
        super.onFailure(ex);
    }





    /**
     * Colons in the device id become dots, so an id "AA:BB" gives "up-AA.BB.csv".
     */
    public static String upfilename(){
        return "up-"+AppPref.get().deviceId().replace(":",".")+".csv";
    }

}
