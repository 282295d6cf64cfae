/*
 * Drives the bundled self-update library from start to install. Each test starts the server and
 * boots the host, then opens the catalogue through the client helper. It then polls notification
 * id 0 for the library's titles. A download starts only when the test passes an offer
 * notification's intent to DownloadService. The test then checks the install notification and
 * compares the cached APK with the server's copy byte for byte. All tests share one AppHost and
 * the NotificationManager fetched in setUp.
 */
package com.dralatro.studydownloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.utils.studyManagerDownload;
import com.velbetix.update.DialogActivity;
import com.velbetix.update.DownLoadSavePrg;
import com.velbetix.update.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bundled update library: the check when the catalogue opens, the APK download, the install.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * The same file name is used for the server's APK and for the downloaded copy in the app's
     * external cache.
     */
    private static final String APK = "studydownloadmanager-2.apk";
    /**
     * Relative to the server data folder, under appstore/apk/<package>/, the folder the update
     * check scans for this app's package.
     */
    private static final String APK_PATH = "appstore/apk/com.dralatro.studydownloadmanager/" + APK;

    /**
     * Gives the forced-update test its own server root, so its .force marker never touches the
     * shared server data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * Read through its shadow by waitForNotification and sameVersionOffersNothing.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        host.setUpDevice().installAppStore();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the host and server started by that test are shut down.
        host.shutDown();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        host.startServer().boot();
        openCatalogue();
        Notification offer = waitForNotification("发现新版本,建议您及时更新!");
        // Nothing else in this test starts the download.
        startDownloadService(offer);
        Notification done = waitForNotification("下载完成，点击安装");
        // The same cache file that cachedCompleteApkIsOfferedForInstall and
        // interruptedApkDownloadContinues seed by hand.
        File apk = new File(host.app.getExternalCacheDir(), APK);
        assertArrayEquals(Files.readAllBytes(new File(AppHost.SERVER_DATA, APK_PATH).toPath()),
                Files.readAllBytes(apk.toPath()));
        // The install notification's intent views the cached file's Uri with the package-archive
        // MIME type.
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        host.startServer().boot();
        // Set after boot and before the catalogue opens, so the check made on opening compares
        // against versionCode 2.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 2;
        openCatalogue();
        // A first server request shows the check has been made; the extra 500 ms gives any offer
        // time to appear before asserting there is none.
        AppHost.idleUntil(() -> !host.server().requests().isEmpty(), 20000);
        AppHost.pass(500);
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void cachedCompleteApkIsOfferedForInstall() throws Exception {
        host.startServer().boot();
        Files.copy(new File(AppHost.SERVER_DATA, APK_PATH).toPath(),
                new File(host.app.getExternalCacheDir(), APK).toPath());
        openCatalogue();
        waitForNotification("下载完成，点击安装");
        // The only request is the update check, so the complete cached APK was not fetched again.
        assertEquals(1, host.server().requests().size());
    }

    @Test
    public void interruptedApkDownloadContinues() throws Exception {
        host.startServer().boot();
        byte[] whole = Files.readAllBytes(new File(AppHost.SERVER_DATA, APK_PATH).toPath());
        FileOutputStream part = new FileOutputStream(new File(host.app.getExternalCacheDir(), APK));
        part.write(whole, 0, 100);
        part.close();
        // The saved progress of 100 bytes matches the 100-byte partial file, and the test then
        // expects the continue offer rather than a fresh one.
        new DownLoadSavePrg(host.app).save(APK, "2", 0, 100);
        openCatalogue();
        startDownloadService(waitForNotification("发现未完成下载，是否继续下载!"));
        waitForNotification("下载完成，点击安装");
        // The resumed fetch asks for the rest from byte 100 with an open-ended range.
        assertTrue(host.server().requests().contains("GET /" + APK_PATH + " Range: bytes=100-"));
        // Matching the whole file shows the remainder was appended after the 100 kept bytes.
        assertArrayEquals(whole, Files.readAllBytes(new File(host.app.getExternalCacheDir(), APK).toPath()));
    }

    @Test
    public void forcedUpdateClosesTheAppAndOpensTheStore() throws Exception {
        File root = folder.newFolder("server");
        File apk = new File(root, APK_PATH);
        apk.getParentFile().mkdirs();
        Files.copy(new File(AppHost.SERVER_DATA, APK_PATH).toPath(), apk.toPath());
        // An empty marker beside the APK makes the server report the update as forced.
        new File(apk.getPath() + ".force").createNewFile();
        // An installed package under the store's name, whose ShopActivity the forced update is
        // expected to open.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.dralatro.appstore";
        shadowOf(host.app.getPackageManager()).installPackage(store);
        host.startServer(root).boot();

        MainActivity catalogue = openCatalogue();
        // Peeks without consuming, so startNextActivity below still gets the dialog.
        AppHost.idleUntil(() -> {
            Intent next = shadowOf(host.app).peekNextStartedActivity();
            return next != null && DialogActivity.class.getName().equals(next.getComponent().getClassName());
        }, 20000);
        DialogActivity dialog = host.startNextActivity();
        android.widget.Button ok = findButton(dialog.getWindow().getDecorView());
        AppHost.tap(ok);
        // Confirming a forced update finishes the catalogue and starts the store's ShopActivity
        // with extra AppStore=update.
        assertTrue(catalogue.isFinishing());
        Intent shop = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.dralatro.appstore.ShopActivity", shop.getComponent().getClassName());
        assertEquals("update", shop.getStringExtra("AppStore"));
    }

    private MainActivity openCatalogue() throws Exception {
        // Opened from another app's context, as an outside caller would do.
        studyManagerDownload.openDownload(host.otherApp(), "同步课本", null);
        MainActivity catalogue = host.startNextActivity();
        // Waits for the books, so callers act on a loaded catalogue.
        AppHost.waitForBooks(catalogue);
        return catalogue;
    }

    /**
     * Polls for up to 20 s until the title or the text of notification 0 equals the given string.
     * String.valueOf turns a missing extra into "null" instead of throwing.
     */
    private Notification waitForNotification(final String title) {
        AppHost.idleUntil(() -> {
            Notification note = shadowOf(notifications).getNotification(0);
            return note != null && Arrays.asList(String.valueOf(note.extras.get(Notification.EXTRA_TITLE)),
                    String.valueOf(note.extras.get(Notification.EXTRA_TEXT))).contains(title);
        }, 20000);
        return shadowOf(notifications).getNotification(0);
    }

    /**
     * Tapping the notification starts the download service with the intent it holds.
     */
    private void startDownloadService(Notification offer) {
        Intent intent = shadowOf(offer.contentIntent).getSavedIntent();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Depth-first search returning the first Button in the view tree, or null when there is none.
     */
    private static android.widget.Button findButton(android.view.View view) {
        if (view instanceof android.widget.Button) {
            return (android.widget.Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.Button found = findButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
