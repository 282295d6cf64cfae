/*
 * Starts downloads from the catalogue cards and the details screen, then checks the results
 * through the database, the saved files, notifications, dialogs and toasts. The helpers work on
 * the grid that openCatalogue opens: card scrolls a position into view and returns its child view,
 * tapStatus and status act on its status area, waitStatus polls a task's status by id, and
 * downloaded reads the progress of the first unfinished task. startVideo slows the resource server
 * before opening the catalogue, so the 3 MiB video stays unfinished long enough to pause, cancel
 * or lose the network. Two tests replace the server with faultyServer on the same port so that it
 * answers badly.
 */
package com.dralatro.studydownloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.LLDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.DownloadingItem;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.sun.net.httpserver.HttpServer;
import com.utils.studyManagerDownload;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloading books from the catalogue through the service and its download pool.
 */
public class DownloadTest extends AppTest {
    /** Catalogue positions (ids are one more) of a plain book, a zip holding one file, the 3 MiB video. */
    static final int PLAIN = 0, ZIP = 2, VIDEO = 15;
    /**
     * The video's path under the server data, used for comparing the finished file.
     */
    static final String VIDEO_FILE = "res/tongbu/数学五年级同步视频.mp4";

    /**
     * Set by openCatalogue; the card, tapStatus and status helpers need it.
     */
    private GridView grid;

    @Test
    public void downloadPlainAndZipBooksFromTheCatalogue() throws Exception {
        openCatalogue();
        tapStatus(PLAIN);
        // waitStatus takes the id, which is the position plus one. Status 4 is reached once the
        // file is complete, as the byte comparison below confirms.
        waitStatus(PLAIN + 1, 4);
        DownItem plain = db.findTask(PLAIN + 1);
        // The file is saved under its subject folder with a suffix added to the catalogue name.
        assertTrue(plain.getFullName().endsWith("/同步课本/语文/语文一年级上册_a3c1.txt"));
        assertArrayEquals(serverFile("res/tongbu/语文一年级上册.txt"), Files.readAllBytes(new File(plain.getFullName()).toPath()));
        AppHost.idleUntil(() -> "删除".contentEquals(status(PLAIN)), 10000);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.idleUntil(() -> shadowOf(nm).getNotification(PLAIN + 1) != null, 10000);
        Notification done = shadowOf(nm).getNotification(PLAIN + 1);
        // The finished notification's text names the saved file, suffix included.
        assertEquals("语文一年级上册_a3c1.txt", done.extras.getString(Notification.EXTRA_TEXT));

        AppHost.pass(1000); // the catalogue ignores a second tap within a second
        tapStatus(ZIP);
        waitStatus(ZIP + 1, 4);
        File zip = new File(db.findTask(ZIP + 1).getFullName());
        assertTrue(zip.exists());
        // The zip's single file is extracted into the same folder as the zip.
        assertTrue(new File(zip.getParent(), "数学一年级上册.txt").exists());
    }

    @Test
    public void pausedDownloadResumesFromItsStoredRanges() throws Exception {
        // At 100 KiB a second the 3 MiB video takes about 31 seconds, leaving time to see progress
        // and pause.
        startVideo(100 * 1024);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for more than 200000 bytes and a progress notification before pausing, so block 0
        // holds bytes to mark.
        AppHost.idleUntil(() -> downloaded() > 200000 && shadowOf(nm).getNotification(VIDEO + 1) != null, 20000);
        Notification progress = shadowOf(nm).getNotification(VIDEO + 1);
        assertEquals(R.layout.notification_view, progress.contentView.getLayoutId());
        // The progress notification uses the app's own layout and is flagged as ongoing.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        tapStatus(VIDEO);
        ((SelectDownLoadDialog) ShadowDialog.getLatestDialog()).btn_pause.performClick();
        waitStatus(VIDEO + 1, 3);
        AppHost.idleUntil(() -> "继续".contentEquals(status(VIDEO)), 10000);

        // Mark what block 0 already holds: a resumed download keeps it, a new one would overwrite it.
        DownloadingItem first = db.findItems(VIDEO + 1).get(0);
        // Block 0 must have advanced past its start; otherwise there would be nothing to mark.
        assertTrue(first.curPos > first.startPos);
        // Until the download completes, its data sits in a .tmp file beside the final name.
        File tmp = new File(db.findTask(VIDEO + 1).savePath, db.findTask(VIDEO + 1).getFileName() + ".tmp");
        byte[] mark = new byte[first.curPos - first.startPos];
        Arrays.fill(mark, (byte) 0x5A);
        RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
        // Overwrites exactly the range that block 0 records as done, from startPos up to curPos.
        raf.seek(first.startPos);
        raf.write(mark);
        raf.close();

        host.server().setBytesPerSecond(0);
        tapStatus(VIDEO);
        waitStatus(VIDEO + 1, 4);
        byte[] got = Files.readAllBytes(new File(db.findTask(VIDEO + 1).getFullName()).toPath());
        byte[] want = serverFile(VIDEO_FILE);
        // The expected file is the server's file with the mark in block 0's range. For example,
        // with startPos 0 and curPos 200000, bytes 0 to 199999 are 0x5A, because a resume fetches
        // only from curPos on.
        System.arraycopy(mark, 0, want, first.startPos, mark.length);
        assertArrayEquals(want, got);
    }

    @Test
    public void cancelInTheDetailsLeavesNoFileOrTask() throws Exception {
        startVideo(50 * 1024);
        // The card reads 下载中 while the download runs.
        AppHost.idleUntil(() -> "下载中".contentEquals(status(VIDEO)), 20000);
        DownItem task = db.findTask(VIDEO + 1);
        grid.performItemClick(null, VIDEO, 0);
        BookinfoActivity info = host.startNextActivity();
        TextView infoStatus = (TextView) info.findViewById(R.id.bookinfo_down_status);
        AppHost.idleUntil(() -> "下载中".contentEquals(infoStatus.getText()), 10000);
        // In the details, tapping the running status opens the pause/cancel dialog; cancel then
        // asks for a delete confirmation.
        infoStatus.performClick();
        AppHost.idle();
        ((SelectDownLoadDialog) ShadowDialog.getLatestDialog()).btn_cancel.performClick();
        ((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete.performClick();
        assertNull(db.findTask(VIDEO + 1));
        assertFalse(new File(task.savePath, task.getFileName() + ".tmp").exists());
        // Neither the task, the .tmp file nor the final file may remain.
        assertFalse(new File(task.getFullName()).exists());
    }

    /**
     * Tasks other apps write through the provider: ones marked deleted (10) download again from
     * their card and from the details, and a paused one without a size shows its details.
     */
    @Test
    public void tasksWrittenThroughTheProviderShowAndDownload() throws Exception {
        // The provider's resource URI, written as another app would write it.
        Uri all = Uri.parse("content://com.dralatro.download.resource/resource");
        ContentValues values = new ContentValues();
        values.put("refId", 5);
        values.put("fileName", "英语一年级上册.txt");
        // RefId 5, which is position 4, is inserted paused with status 3 and no size; its details
        // must show 继续.
        values.put("status", 3);
        host.app.getContentResolver().insert(all, values);
        host.download(1);
        host.download(2);
        values.clear();
        values.put("status", 10);
        // Marking books 1 and 2 with status 10 turns their cards back to 下载.
        host.app.getContentResolver().update(all, values, "refId in (1, 2)", null);
        openCatalogue();
        AppHost.idleUntil(() -> "下载".contentEquals(status(PLAIN)), 10000);
        tapStatus(PLAIN);
        waitStatus(1, 4);

        TextView details = detailsStatus(1);
        AppHost.idleUntil(() -> "下载".contentEquals(details.getText()), 10000);
        AppHost.tap(details);
        waitStatus(2, 4);
        // Closes the details before another book's details are opened.
        host.controller(BookinfoActivity.class).pause().stop().destroy();

        // Position 4 is refId 5, the row inserted without a size.
        TextView paused = detailsStatus(4);
        AppHost.idleUntil(() -> "继续".contentEquals(paused.getText()), 10000);
    }

    @Test
    public void upperCaseZipIsExtracted() throws Exception {
        File root = Files.createTempDirectory("server").toFile();
        File zip = new File(root, "res/tongbu/数学一年级上册.ZIP");
        zip.getParentFile().mkdirs();
        // A copy of the zip under an upper-case .ZIP name is served from a fresh server root, and
        // catalogue row 3 (position 2) is pointed at it.
        Files.copy(new File(AppHost.SERVER_DATA, "res/tongbu/数学一年级上册.zip").toPath(), zip.toPath());
        host.stopServer();
        host.startServer(root);
        host.catalogue("UPDATE ResData SET FileName = '数学一年级上册.ZIP' WHERE ID = 3");
        File saved = new File(host.download(ZIP + 1).getFullName());
        // Extraction must still happen despite the upper-case extension.
        AppHost.idleUntil(() -> new File(saved.getParent(), "数学一年级上册.txt").exists(), 10000);
    }

    @Test
    public void mobileDataAsksBeforeDownloading() throws Exception {
        // With mobile data already on, the first tap must ask before any task is created.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        openCatalogue();
        tapStatus(PLAIN);
        LLDialog question = (LLDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertNull(db.findTask(PLAIN + 1));
        // Agreeing starts the download, which then completes.
        question.mText_sure.performClick();
        waitStatus(PLAIN + 1, 4);
    }

    @Test
    public void switchingToMobileDataPausesDownloads() throws Exception {
        startVideo(50 * 1024);
        // Switching to mobile data while the video runs pauses it with status 3.
        host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        waitStatus(VIDEO + 1, 3);
    }

    @Test
    public void failedDownloadsStayPausedWithoutNetwork() throws Exception {
        startVideo(50 * 1024);
        host.setNetwork(-1);
        host.stopServer();
        waitStatus(VIDEO + 1, 3);
        // With no network and no server the download fails into status 3, and it must still be 3
        // after the pass.
        AppHost.pass(1500); // an automatic resume would come after one second
        assertEquals(3, db.findTask(VIDEO + 1).status);
    }

    @Test
    public void serverIgnoringRangesFailsTheCheckAtTheEnd() throws Exception {
        host.stopServer();
        // faultyServer(false) ignores ranges and answers 200 with the whole file. The task must
        // end up removed together with its final and .tmp files.
        HttpServer server = faultyServer(false);
        try {
            openCatalogue();
            tapStatus(VIDEO);
            AppHost.idleUntil(() -> db.findTask(VIDEO + 1) != null, 20000);
            DownItem task = db.findTask(VIDEO + 1);
            // Allows up to 30 seconds for the check at the end to drop the task.
            AppHost.idleUntil(() -> db.findTask(VIDEO + 1) == null, 30000);
            assertFalse(new File(task.getFullName()).exists());
            assertFalse(new File(task.savePath, task.getFileName() + ".tmp").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverSizeUnlikeTheCatalogueDropsTheTask() throws Exception {
        host.stopServer();
        // Every answer is 500 bytes, which differs from the size the catalogue lists, so the app
        // shows the error toast and keeps no task.
        HttpServer server = faultyServer(true);
        try {
            openCatalogue();
            tapStatus(PLAIN);
            AppHost.idleUntil(() -> ShadowToast.showedToast("语文一年级上册.txt下载资源异常,服务器处理中，请稍候"), 20000);
            assertNull(db.findTask(PLAIN + 1));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A resource server that answers every request with the whole file and 200, or, wrongSize,
     * with 500 bytes whatever the file.
     */
    private static HttpServer faultyServer(final boolean wrongSize) throws Exception {
        // Binds the port of the usual resource server, so the app reaches this server with no
        // other change.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash is the file's path under the server data.
            byte[] body = wrongSize ? new byte[500] : serverFile(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        // A cached thread pool lets several requests be answered at once.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Starts the video's download from the catalogue, the server slowed to this many bytes a
     * second, and waits until bytes arrive.
     */
    private void startVideo(long bytesPerSecond) throws Exception {
        host.server().setBytesPerSecond(bytesPerSecond);
        openCatalogue();
        tapStatus(VIDEO);
        // Returns only once the first unfinished task has received bytes.
        AppHost.idleUntil(() -> downloaded() > 0, 20000);
    }

    private TextView detailsStatus(int position) throws Exception {
        grid.performItemClick(null, position, 0);
        BookinfoActivity info = host.startNextActivity();
        return (TextView) info.findViewById(R.id.bookinfo_down_status);
    }

    private void openCatalogue() throws Exception {
        studyManagerDownload.openDownload(host.otherApp(), "同步课本", null);
        grid = AppHost.waitForBooks(host.startNextActivity());
    }

    private View card(int position) {
        grid.setSelection(position);
        AppHost.idle();
        // The grid holds children only for visible items, so the child index is relative to the
        // first visible position; for example, position 15 with 12 first visible is child 3.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private void tapStatus(int position) {
        card(position).findViewById(R.id.relatice_status).performClick();
        AppHost.idle();
    }

    private CharSequence status(int position) {
        return ((TextView) card(position).findViewById(R.id.tv_down_status)).getText();
    }

    private int downloaded() {
        // A null filter lists every unfinished task. With one download running, the first entry is
        // that download; with none, the result is 0.
        List<DownloadingItemForUI> tasks = db.findUnFinishedTasksForUI(null);
        return tasks.isEmpty() ? 0 : tasks.get(0).downloaded;
    }

    private void waitStatus(final int refId, final int status) {
        // Polls for up to 30 seconds for the task row to exist with the wanted status.
        AppHost.idleUntil(() -> db.findTask(refId) != null && db.findTask(refId).status == status, 30000);
    }

    static byte[] serverFile(String path) throws java.io.IOException {
        return Files.readAllBytes(new File(AppHost.SERVER_DATA, path).toPath());
    }
}
