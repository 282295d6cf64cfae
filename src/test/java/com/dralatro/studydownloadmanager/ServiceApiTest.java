/*
 * Uses the app from another app's context, without its screens. Requests go out as STUSER_ACTION
 * broadcasts carrying a "flag" extra. Answers are read back from the app's broadcasts with the
 * ANSWER action and a matching flag. ask runs AppHost.idle after sending, so an answer is in place
 * before answer or last scans for it. host and db come from AppTest; a test that recycles and
 * reinitialises the binder reads db from it again. Other tests cover the boot receiver, the
 * provider through a ContentResolver, the launcher broadcast after a data update, and message
 * forwarding by studyManagerDownload.
 */
package com.dralatro.studydownloadmanager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.dralatro.service.StudyService;
import com.utils.studyManagerDownload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What other apps use without this app's screens: the service's broadcast API, the boot receiver,
 * the download provider and the client helper.
 */
public class ServiceApiTest extends AppTest {
    /**
     * The action of every answer the app broadcasts; answer matches on it together with the flag.
     */
    private static final String ANSWER = "com.rb.studymanager.action.SENDMESSAGE";

    @Test
    public void otherAppsAskDownloadAndListBooksByBroadcast() throws Exception {
        ask(request("getdownloadstatus").putExtra("bookId", "B001"));
        // A known book with no task answers 0, an unknown one -1 and a downloaded one 3. The
        // default -100 shows up when resultType is missing.
        assertEquals(0, answer("getstatebybookid").getIntExtra("resultType", -100));

        ask(request("downloadnativeFile").putExtra("bookId", "B001"));
        // Task 1 is taken to be B001's. In the task table a finished download holds status 4,
        // while the broadcast answers 3 for the same book.
        AppHost.idleUntil(() -> db.findTask(1) != null && db.findTask(1).status == 4, 20000);
        ask(request("getdownloadstatus").putExtra("bookId", "B001"));
        assertEquals(3, answer("getstatebybookid").getIntExtra("resultType", -100));

        ask(request("getresources").putExtra("layer", "同步课本").putExtra("subject", "语文").putExtra("count", 3));
        // The resources come as Base64 text of a JSON object, which decode unpacks.
        JSONObject resources = decode(answer("getresources").getStringExtra("resources"));
        JSONArray list = resources.getJSONArray("resources");
        assertEquals(3, list.length());
        assertEquals("语文一年级上册", list.getJSONObject(0).getString("bookName"));
        // The first book carries its task's status 4 and full save path; the second has no task
        // and reports -1.
        assertEquals(4, list.getJSONObject(0).getInt("status"));
        assertEquals(db.findTask(1).getFullName(), list.getJSONObject(0).getString("savePath"));
        assertEquals(-1, list.getJSONObject(1).getInt("status"));

        ask(request("getbookname").putExtra("layer", "同步课本").putExtra("count", 2));
        JSONArray names = decode(answer("getbookname").getStringExtra("bookNames")).getJSONArray("bookNames");
        assertEquals(2, names.length());
        assertEquals("语文一年级上册", names.getJSONObject(0).getString("name"));

        studyManagerDownload.openDownload(host.otherApp(), "同步课本", null);
        MainActivity catalogue = host.startNextActivity();
        AppHost.waitForBooks(catalogue);
        // The flag keeps the app's spelling; the open catalogue finishes.
        ask(request("colseactivity"));
        assertTrue(catalogue.isFinishing());
    }

    @Test
    public void unknownBooksAreAnsweredAsSuch() {
        ask(request("getdownloadstatus").putExtra("bookId", "X999"));
        assertEquals(-1, answer("getstatebybookid").getIntExtra("resultType", -100));
        ask(request("downloadnativeFile").putExtra("bookId", "X999"));
        // A failed add answers with the book id and resultType 2.
        Intent fail = answer("addfail");
        assertEquals("X999", fail.getStringExtra("bookId"));
        assertEquals(2, fail.getIntExtra("resultType", -100));
    }

    @Test
    public void requestsWhileTheCatalogueIsClosedAreAnsweredWhenItReopens() {
        // With the helper recycled, a request gets no answer until reinit, which then answers the
        // request held meanwhile.
        host.binder.helperRecycle_binder();
        ask(request("getdownloadstatus").putExtra("bookId", "B002"));
        assertNull(answer("getstatebybookid"));
        host.binder.helperReInit_binder();
        assertEquals(0, answer("getstatebybookid").getIntExtra("resultType", -100));

        host.binder.helperRecycle_binder();
        // Here the book is named by resId instead of bookId.
        ask(request("downloadnativeFile").putExtra("resId", 2));
        host.binder.helperReInit_binder();
        // Reads the helper from the binder again after reinit, so the poll uses the one now in
        // use.
        db = host.binder.getDbHelper_binder();
        AppHost.idleUntil(() -> db.findTask(2) != null && db.findTask(2).status == 4, 20000);

        // The same request by a start of the service.
        host.binder.helperRecycle_binder();
        host.otherApp().startService(new Intent().setClassName(host.app, StudyService.class.getName())
                .putExtra("flag", "getdownloadstatus").putExtra("bookId", "B002"));
        // A request by service start while the helper is recycled is also held, then answered with
        // 3 because task 2 was downloaded above.
        host.deliverStartCommand();
        host.binder.helperReInit_binder();
        assertEquals(3, answer("getstatebybookid").getIntExtra("resultType", -100));
    }

    @Test
    public void startingTheServiceWithARequestDownloadsOnce() {
        host.otherApp().startService(new Intent().setClassName(host.app, StudyService.class.getName())
                .putExtra("flag", "downloadnativeFile").putExtra("resId", 2));
        host.deliverStartCommand();
        AppHost.idleUntil(() -> db.findTask(2) != null && db.findTask(2).status == 4, 20000);
        // The catalogue swap closes and reopens the catalogue; the request is not made again.
        host.binder.helperRecycle_binder();
        host.binder.helperReInit_binder();
        AppHost.pass(500);
        assertFalse(ShadowToast.showedToast("语文一年级下册_a3c1.txt:已在下载列表中"));
    }

    @Test
    public void bootStartsTheService() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(StudyService.class.getName(), started.getComponent().getClassName());
        // The boot receiver starts the service with isFirstOpen set.
        assertTrue(started.getBooleanExtra("isFirstOpen", false));
    }

    @Test
    public void launcherIsToldWhichScreenShowsNewData() throws Exception {
        // An array, so the anonymous listener can set the flag.
        final boolean[] ready = new boolean[1];
        host.binder.checkUpDateBySelf_binder(new StudyService.DataUpdateListener() {
            @Override
            public void updateCheckInfo(int msgId) {
                // After a successful check the same listener starts the database download. Once
                // NEEDUPDATE has been seen, |= keeps ready true.
                if (msgId == StudyService.UPDATE_STATE_CHECKSUCCESS) {
                    host.binder.startDawnloadDb_binder(this);
                }
                ready[0] |= msgId == StudyService.UPDATE_STATE_NEEDUPDATE;
            }

            @Override
            public void updateDownloadProgress(String newVersion, int curPro, int maxPro) {
            }
        });
        AppHost.idleUntil(() -> ready[0], 30000);
        // The latest launcher broadcast carries JSON whose package and class must name an activity
        // the package manager resolves.
        JSONObject tutor = new JSONObject(last("com.dralatro.tutor.action.TUTOR_UPDATA").getStringExtra("tutor"));
        assertTrue(tutor.getBoolean("type"));
        Intent open = new Intent().setClassName(tutor.getString("package"), tutor.getString("class"));
        assertNotNull(host.app.getPackageManager().resolveActivity(open, 0));
    }

    @Test
    public void providerReadsAndWritesTheTasks() {
        Uri all = Uri.parse("content://com.dralatro.download.resource/resource");
        ContentValues values = new ContentValues();
        values.put("refId", 5);
        values.put("fileName", "英语一年级上册.txt");
        values.put("status", 3);
        // Inserting into the collection uri returns the uri of the single new task.
        Uri one = host.app.getContentResolver().insert(all, values);
        assertEquals(3, db.findTask(5).status);

        values.clear();
        values.put("status", 2);
        assertEquals(1, host.app.getContentResolver().update(one, values, null, null));
        Cursor cursor = host.app.getContentResolver().query(one, new String[]{"refId", "status"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(5, cursor.getInt(0));
        assertEquals(2, cursor.getInt(1));
        cursor.close();
        // No task has the id one past the inserted one, so nothing is deleted.
        Uri other = ContentUris.withAppendedId(all, ContentUris.parseId(one) + 1);
        assertEquals(0, host.app.getContentResolver().delete(other, null, null));

        // A selection on one task's uri stays within that task, whatever its "or".
        values.put("refId", 6);
        host.app.getContentResolver().insert(all, values);
        String either = "refId=? or refId=?";
        String[] both = {"5", "6"};
        // One row, although the selection alone matches both tasks.
        cursor = host.app.getContentResolver().query(one, null, either, both, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        values.clear();
        values.put("status", 3);
        assertEquals(1, host.app.getContentResolver().update(one, values, either, both));
        // Task 6 keeps status 2, so the update touched only task 5.
        assertEquals(2, db.findTask(6).status);
        assertEquals(1, host.app.getContentResolver().delete(one, either, both));
        assertNotNull(db.findTask(6));

        // On the collection uri the selection applies as given; task 5 was already deleted through
        // its own uri.
        assertEquals(1, host.app.getContentResolver().delete(all, "refId=?", new String[]{"6"}));
        assertNull(db.findTask(5));
    }

    @Test
    public void clientHelperForwardsUpdatesUntilUnregistered() {
        final List<Object> layers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                layers.add(msg.obj);
            }
        };
        // Each forwarded message carries the updated layer name as obj.
        studyManagerDownload client = new studyManagerDownload(host.otherApp(), handler, 42);
        host.download(1);
        AppHost.idleUntil(() -> !layers.isEmpty(), 10000);
        assertEquals("同步课本", layers.get(0));
        client.unRegister();
        layers.clear();
        host.download(2);
        // 300 ms without a message after unRegister shows forwarding stopped.
        AppHost.pass(300);
        assertTrue(layers.isEmpty());
    }

    private static Intent request(String flag) {
        return new Intent(StudyService.STUSER_ACTION).putExtra("flag", flag);
    }

    private void ask(Intent request) {
        host.otherApp().sendBroadcast(request);
        AppHost.idle();
    }

    /**
     * Scans every broadcast sent so far and keeps the last match, so a repeated request yields its
     * latest answer; null when none matches.
     */
    private Intent answer(String flag) {
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (ANSWER.equals(intent.getAction()) && flag.equals(intent.getStringExtra("flag"))) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Like answer, but matching on the action alone.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Decodes Base64 with the DEFAULT flags, then reads the bytes as UTF-8 JSON.
     */
    private static JSONObject decode(String base64) throws Exception {
        return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8"));
    }
}
