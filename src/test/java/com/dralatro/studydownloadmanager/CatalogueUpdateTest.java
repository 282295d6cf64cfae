/*
 * Runs the catalogue update flow. MainActivity, opened with isCheckUpdate, asks the server for a
 * newer catalogue and shows CheckDbUpBookDialog. Once the user confirms, it downloads the zip and
 * swaps the new catalogue in. Each test prepares the device, boots against a server, answers the
 * dialog and waits for the toast that names the outcome. It then checks the book count for LAYER,
 * the stored version or the saved file. Two tests use a local HttpServer on the server's port to
 * cut the zip's answer short or to send it without a length.
 */
package com.dralatro.studydownloadmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.dralatro.dialog.CheckDbUpBookDialog;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.Resource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Updating the catalogue database from the update server.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueUpdateTest {
    /**
     * Every test counts this query: all 同步课本 books, 22 before an update and 23 after.
     */
    private static final List<String> LAYER = Arrays.asList("同步课本", "*", "*", "*");
    /**
     * The zip's path on the server. The local HttpServer and the Range check both match requests
     * against it.
     */
    private static final String ZIP = "/DSLUpdate/XiaoGuanJia_Unicode.zip";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Unlike AppTest, setUp here only prepares the device. Each test boots on its own, against the
     * server it needs.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        host.setUpDevice();
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Test
    public void newerCatalogueIsConfirmedDownloadedAndSwappedIn() throws Exception {
        host.startServer().boot();
        // Book 1 is downloaded first, so the test can check that its finished task and its end
        // time survive the swap.
        long ended = host.download(1).endTime;
        MainActivity activity = openWithCheck();
        CheckDbUpBookDialog ask = waitForQuestion();
        AppHost.tap(ask.tv_update_sure);
        AppHost.idleUntil(() -> ShadowToast.showedToast("课本目录数据已更新完成"), 30000);
        // Then the "update finished" notification, the catalogue's reload and the end of the wait.
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification id of -1 is the one checked for the update notice. The loading image only
        // goes once the catalogue has reloaded.
        AppHost.idleUntil(() -> shadowOf(nm).getNotification(-1) != null
                && activity.findViewById(R.id.img_loading).getVisibility() == android.view.View.GONE, 10000);
        AppHost.pass(300);

        DbHelper db = host.binder.getDbHelper_binder();
        // The update adds 语文八年级上册, bringing the count to 23 and the version to 20171201. The grid
        // shows the new book at row 22 once it pages past row 19.
        assertEquals(23, db.getCountForResource(LAYER));
        assertEquals(4, db.findTask(1).status);
        assertEquals(ended, db.findTask(1).endTime);
        assertEquals("20171201", host.binder.getCurVersion_binder());
        GridView grid = (GridView) activity.findViewById(R.id.skip_gridItems);
        grid.setSelection(19);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 23, 10000);
        assertEquals("语文八年级上册", ((Resource) grid.getAdapter().getItem(22)).getBookName());
    }

    @Test
    public void sameVersionReportsNoUpdate() throws Exception {
        host.startServer().boot();
        // Storing the server's version 20171201 as the current one makes the check report 已是最新数据
        // without asking.
        host.binder.writeNewVal_binder("20171201", 0L);
        openWithCheck();
        AppHost.idleUntil(() -> ShadowToast.showedToast("已是最新数据"), 20000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CheckDbUpBookDialog);
    }

    @Test
    public void interruptedDownloadResumesFromItsStoredPosition() throws Exception {
        host.startServer().boot();
        // At 500 bytes per second, the zip arrives slowly enough to stop partway. The test waits
        // until curPos in dlVerInfo records some progress.
        host.server().setBytesPerSecond(500);
        openWithCheck();
        AppHost.tap(waitForQuestion().tv_update_sure);
        AppHost.idleUntil(() -> host.app.getSharedPreferences("dlVerInfo", 0).getInt("curPos", 0) > 0, 20000);
        // Stopping the server and destroying the screen cut the download short. The position read
        // afterwards is the point the resume must start from.
        host.stopServer();
        host.controller(MainActivity.class).pause().stop().destroy();
        int stored = host.app.getSharedPreferences("dlVerInfo", 0).getInt("curPos", 0);

        host.startServer();
        openWithCheck();
        CheckDbUpBookDialog ask = waitForQuestion();
        // When the screen is reopened, the dialog asks whether to continue the unfinished
        // download. The server's log must then show a Range request from the stored position up to
        // 1986.
        assertEquals("有未完成的数据下载，是否继续？", ((android.widget.TextView) ask.findViewById(R.id.tv_update_message)).getText().toString());
        AppHost.tap(ask.tv_update_sure);
        AppHost.idleUntil(() -> ShadowToast.showedToast("课本目录数据已更新完成"), 30000);
        assertTrue(host.server().requests().contains("GET " + ZIP + " Range: bytes=" + stored + "-1986"));
        assertEquals(23, host.binder.getDbHelper_binder().getCountForResource(LAYER));
    }

    @Test
    public void brokenZipLeavesTheLiveCatalogue() throws Exception {
        // This server root has the real version file but plain text in place of the zip. The
        // update fails with 更新数据下载失败, and the catalogue keeps 22 books and version 20170428.
        File root = folder.newFolder("server");
        File versions = new File(root, "DSLUpdate/reaboy_server.xml");
        versions.getParentFile().mkdirs();
        Files.copy(new File(AppHost.SERVER_DATA, "DSLUpdate/reaboy_server.xml").toPath(), versions.toPath());
        FileWriter broken = new FileWriter(new File(root, ZIP));
        broken.write("this is no zip file");
        broken.close();
        host.startServer(root).boot();
        openWithCheck();
        AppHost.tap(waitForQuestion().tv_update_sure);
        AppHost.idleUntil(() -> ShadowToast.showedToast("更新数据下载失败"), 30000);
        assertEquals(22, host.binder.getDbHelper_binder().getCountForResource(LAYER));
        assertEquals("20170428", host.binder.getCurVersion_binder());
    }

    @Test
    public void catalogueStreamThatEndsEarlyIsFetchedOnAndSwappedIn() throws Exception {
        // No startServer call is made here: this HttpServer holds the server's port and serves the
        // app instead. Its first ranged answer is cut, yet the app must fetch the rest and swap in
        // 23 books.
        HttpServer server = updateServer(false);
        try {
            host.boot();
            openWithCheck();
            AppHost.tap(waitForQuestion().tv_update_sure);
            AppHost.idleUntil(() -> ShadowToast.showedToast("课本目录数据已更新完成"), 30000);
            assertEquals(23, host.binder.getDbHelper_binder().getCountForResource(LAYER));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void catalogueOfUnknownLengthIsNotDownloaded() throws Exception {
        // The saved file is deleted first, so its absence afterwards shows that nothing was
        // written.
        File saved = new File(AppConfig.DBSAVEDIR, AppConfig.DBFILENAME);
        saved.delete();
        HttpServer server = updateServer(true);
        try {
            host.boot();
            openWithCheck();
            AppHost.tap(waitForQuestion().tv_update_sure);
            AppHost.idleUntil(() -> ShadowToast.showedToast("更新数据下载失败"), 30000);
            assertFalse(saved.exists());
        } finally {
            server.stop(0);
        }
    }

    /**
     * An update server with the stand-in's files, whose catalogue zip comes without a length or,
     * withoutLength false, whose first ranged answer ends after half of what was asked.
     */
    private static HttpServer updateServer(final boolean withoutLength) throws Exception {
        // Set by the first ranged request, so only that request is cut.
        final AtomicBoolean cut = new AtomicBoolean();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = Files.readAllBytes(new File(AppHost.SERVER_DATA, path).toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int code = 200;
            long length = body.length;
            if (path.equals(ZIP) && range != null) {
                // Takes N from "bytes=N-..." and serves from byte N to the end with code 206. For
                // example, "bytes=500-1986" serves from byte 500 onwards. The end of the range is
                // ignored.
                body = Arrays.copyOfRange(body, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")), body.length);
                code = 206;
                length = body.length;
                if (cut.compareAndSet(false, true)) {
                    // Sends half of the remaining bytes. A length of 0 makes HttpServer answer
                    // with chunked encoding, which carries no Content-Length.
                    body = Arrays.copyOf(body, body.length / 2);
                    length = 0;
                }
            } else if (path.equals(ZIP) && withoutLength) {
                // Sends the whole zip with a length of 0, so no Content-Length is given, and the
                // app must refuse to save it.
                length = 0;
            }
            exchange.sendResponseHeaders(code, length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private MainActivity openWithCheck() throws Exception {
        // The isCheckUpdate extra makes the screen run the update check as it opens.
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName())
                .putExtra("layer", "同步课本").putExtra("isCheckUpdate", true));
        final MainActivity activity = host.startNextActivity();
        // The loading image stays while the check runs; the books show beneath it.
        AppHost.idleUntil(() -> {
            GridView grid = (GridView) activity.findViewById(R.id.skip_gridItems);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        }, 30000);
        return activity;
    }

    private static CheckDbUpBookDialog waitForQuestion() {
        // Requires the dialog to be both the latest and showing, since the latest dialog can be
        // one that was already dismissed.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CheckDbUpBookDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return (CheckDbUpBookDialog) ShadowDialog.getLatestDialog();
    }
}
