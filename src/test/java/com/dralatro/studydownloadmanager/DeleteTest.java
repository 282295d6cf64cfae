/*
 * Drives the catalogue screen and the book details screen to delete a downloaded book through its
 * confirmation dialog, then checks the database task, the file on disk, the broadcast to other
 * apps and the notification. The setup downloads book 1 through the host before opening the
 * catalogue as another app would, so each test starts with that book's card showing 删除. The shared
 * assertDeleted helper holds the checks that all three tests make after confirming.
 */
package com.dralatro.studydownloadmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.utils.studyManagerDownload;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Deleting a downloaded book from the catalogue and from its details.
 */
public class DeleteTest extends AppTest {
    private DownItem book;
    private GridView grid;

    @Before
    public void openCatalogueWithADownloadedBook() throws Exception {
        // Downloading before the catalogue opens means the first card already shows this book as
        // downloaded.
        book = host.download(1);
        studyManagerDownload.openDownload(host.otherApp(), "同步课本", null);
        grid = AppHost.waitForBooks(host.startNextActivity());
    }

    @Test
    public void deleteFromTheCatalogueCard() {
        TextView status = (TextView) grid.getChildAt(0).findViewById(R.id.tv_down_status);
        assertEquals("删除", status.getText().toString());
        // Tapping the card's status area opens the delete confirmation, and tapping its delete
        // text confirms; only the confirmation removes the task.
        AppHost.tap(grid.getChildAt(0).findViewById(R.id.relatice_status));
        AppHost.tap(((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete);
        assertDeleted();
        // The card's label turns back to 下载 asynchronously, so this polls for up to 10 seconds
        // instead of reading the label once.
        AppHost.idleUntil(() -> "下载".contentEquals(((TextView) grid.getChildAt(0).findViewById(R.id.tv_down_status)).getText()), 10000);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under the book's id, 1, must be cancelled along with the task.
        assertNull(shadowOf(nm).getNotification(1));
    }

    /**
     * The folder deleted beside a book is the one named after it: an empty one goes with the
     * task, and a dot higher up in another book's path does not pick this book's folder.
     */
    @Test
    public void deleteTakesOnlyTheBooksOwnFolder() {
        // A folder named after the book's file, minus .txt, sits beside the file; only the second
        // delete, which is of this book, may remove it.
        assertTrue(new File(book.getFullName().replace(".txt", "")).mkdir());
        // Book 2's path gets a dot in a directory name. Deleting book 2 must still leave book 1's
        // file in place, which the checks below assert.
        host.catalogue("UPDATE ResData SET LocalPath = 'G300\\同步课本\\语文.v2' WHERE ID = 2");
        DownItem other = host.download(2);
        // Book 2's card shows 删除 only once its download is registered, so this waits before
        // tapping it.
        AppHost.idleUntil(() -> "删除".contentEquals(((TextView) grid.getChildAt(1).findViewById(R.id.tv_down_status)).getText()), 10000);
        AppHost.tap(grid.getChildAt(1).findViewById(R.id.relatice_status));
        AppHost.tap(((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete);
        assertNull(db.findTask(2));
        assertFalse(new File(other.getFullName()).exists());
        assertTrue(new File(book.getFullName()).exists());

        AppHost.tap(grid.getChildAt(0).findViewById(R.id.relatice_status));
        AppHost.tap(((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete);
        assertDeleted();
        assertFalse(new File(book.getFullName().replace(".txt", "")).exists());
    }

    @Test
    public void deleteFromTheDetails() throws Exception {
        // Clicking position 0 of the grid opens the details screen for book 1.
        grid.performItemClick(null, 0, 0);
        BookinfoActivity info = host.startNextActivity();
        TextView status = (TextView) info.findViewById(R.id.bookinfo_down_status);
        AppHost.idleUntil(() -> "删除".contentEquals(status.getText()), 10000);
        AppHost.tap(status);
        AppHost.tap(((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete);
        assertDeleted();
        assertEquals("下载", status.getText().toString());
    }

    /**
     * The task and its file are gone, and other apps are told that the layer changed.
     */
    private void assertDeleted() {
        assertNull(db.findTask(1));
        assertFalse(new File(book.getFullName()).exists());
        // The loop keeps the last broadcast with this action, so the checks read the one sent by
        // the delete rather than any earlier one.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if ("com.rb.studymanager.action.SENDMESSAGE".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals("upDate", last.getStringExtra("flag"));
        assertEquals("同步课本", last.getStringExtra("layer"));
        // The update notice names the layer and carries no file name.
        assertNull(last.getStringExtra("filename"));
    }
}
