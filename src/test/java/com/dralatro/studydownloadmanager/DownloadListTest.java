/*
 * Drives the download list screen, reached from the catalogue's list button, through its two tabs:
 * the running-downloads tab with pause and continue, and the finished tab with per-row delete,
 * edit mode, select all and bulk delete. openList opens the catalogue as another app, waits for
 * the books, taps into the list and waits for the finished list view to exist. rowStatus idles the
 * looper first, so the first row is laid out before its status text is read. Further tests cover
 * the running tab's polling across resumes and destroy, a lost service binding, files gone from
 * disk, the storage permission and the network dialog.
 */
package com.dralatro.studydownloadmanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.NetWorkDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.utils.studyManagerDownload;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab download list, opened from the catalogue.
 */
public class DownloadListTest extends AppTest {
    /**
     * Set by openList, which every test here calls before touching the screen.
     */
    private DownloadListActivity list;

    @Test
    public void tabsPauseContinueEditAndDelete() throws Exception {
        DownItem first = host.download(1);
        DownItem second = host.download(2);
        // Id 16 is the 3 MiB video (position 15 plus one). At 50 KiB a second it needs about 61
        // seconds, so it stays unfinished while it is listed, paused and continued.
        host.server().setBytesPerSecond(50 * 1024);
        // Starts id 16 directly through the service binder, not from a card.
        host.binder.downloadFileById_binder(16);
        // Waits for the task row to exist with status 1 before opening the list, so the running
        // tab shows this one task.
        AppHost.idleUntil(() -> db.findTask(16) != null && db.findTask(16).status == 1, 20000);
        openList();

        ListView downloading = (ListView) list.findViewById(R.id.skipingListItems);
        // Books 1 and 2 are finished, so only id 16 appears in the running tab.
        assertEquals(1, downloading.getAdapter().getCount());
        AppHost.tap(rowStatus(downloading));
        AppHost.tap(((SelectDownLoadDialog) ShadowDialog.getLatestDialog()).btn_pause);
        // Pausing sets status 3 and relabels the row 继续; tapping that label again resumes without
        // going through the dialog.
        AppHost.idleUntil(() -> db.findTask(16).status == 3 && "继续".contentEquals(rowStatus(downloading).getText()), 10000);
        AppHost.tap(rowStatus(downloading));
        AppHost.idleUntil(() -> db.findTask(16).status != 3, 10000);

        // Switches to the finished tab; the 300 ms pass gives it time to load.
        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        ListView done = (ListView) list.findViewById(R.id.listItems);
        assertEquals(2, done.getAdapter().getCount());
        AppHost.tap(list.findViewById(R.id.tv_downlist_edit));
        // The edit controls are looked up from the list's parent view.
        View controls = (View) done.getParent();
        assertEquals(View.VISIBLE, controls.findViewById(R.id.relative_skiping_control).getVisibility());
        AppHost.tap(controls.findViewById(R.id.tv_select_all));
        AppHost.tap(controls.findViewById(R.id.tv_delete_control));
        AppHost.pass(300);
        assertNull(db.findTask(1));
        assertNull(db.findTask(2));
        assertFalse(new File(first.getFullName()).exists());
        assertFalse(new File(second.getFullName()).exists());
        assertEquals(0, done.getAdapter().getCount());
        // After the bulk delete the list is empty and edit mode has ended, which hides the
        // controls.
        assertEquals(View.GONE, controls.findViewById(R.id.relative_skiping_control).getVisibility());
    }

    @Test
    public void deleteOneDownloadedBookFromItsRow() throws Exception {
        DownItem book = host.download(1);
        openList();
        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        AppHost.tap(rowStatus((ListView) list.findViewById(R.id.listItems)));
        AppHost.idle();
        DeleteBookDialog confirm = (DeleteBookDialog) ShadowDialog.getLatestDialog();
        // The confirmation quotes the catalogue file name, without the _a3c1 suffix that the saved
        // file gets.
        assertEquals("确定删除“语文一年级上册.txt”课本吗？", confirm.tv_bookname.getText().toString());
        AppHost.tap(confirm.tv_boodelete);
        assertNull(db.findTask(1));
        assertFalse(new File(book.getFullName()).exists());
    }

    @Test
    public void selectAllTakesTheBooksTheListShowsNow() throws Exception {
        host.download(1);
        host.download(2);
        openList();
        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        ListView done = (ListView) list.findViewById(R.id.listItems);
        // Book 1 is deleted from its row and book 3 is then downloaded. The list must refresh to
        // books 2 and 3 before select all, so the selection is taken from what is shown now and
        // not from the first load.
        AppHost.tap(rowStatus(done));
        AppHost.tap(((DeleteBookDialog) ShadowDialog.getLatestDialog()).tv_boodelete);
        host.download(3);
        AppHost.idleUntil(() -> done.getAdapter().getCount() == 2, 10000);

        AppHost.tap(list.findViewById(R.id.tv_downlist_edit));
        View controls = (View) done.getParent();
        AppHost.tap(controls.findViewById(R.id.tv_select_all));
        AppHost.tap(controls.findViewById(R.id.tv_delete_control));
        AppHost.pass(300);
        // Only the two books on show are checked; book 1 was already gone.
        assertNull(db.findTask(2));
        assertNull(db.findTask(3));
    }

    /**
     * The running-downloads tab polls on one loop while the screen lives, however often it
     * resumes, and on none once it is closed.
     */
    @Test
    public void theDownloadsTabPollsOnceAndStopsWithTheScreen() throws Exception {
        openList();
        FragmentSkiping tab = null;
        // Finds the running tab among the attached fragments. Its listener is then wrapped to
        // count flashDownLoadingItems calls, and every call is passed on to the screen's own
        // listener.
        for (android.support.v4.app.Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentSkiping) {
                tab = (FragmentSkiping) fragment;
            }
        }
        final FragmentSkiping.IDownloadingListener screen = tab.getListener();
        final AtomicInteger polls = new AtomicInteger();
        tab.setListener(new FragmentSkiping.IDownloadingListener() {
            @Override
            public List<DownloadingItemForUI> getData() {
                return screen.getData();
            }

            @Override
            public void flashDownLoadingItems(String filter) {
                polls.incrementAndGet();
                screen.flashDownLoadingItems(filter);
            }

            @Override
            public void deleteItem(int id, String name) {
                screen.deleteItem(id, name);
            }

            @Override
            public long getCurrentSpeed() {
                return screen.getCurrentSpeed();
            }
        });
        // If each resume added a loop, three pause/resume cycles would leave several loops
        // polling.
        for (int i = 0; i < 3; i++) {
            host.controller(DownloadListActivity.class).pause().resume();
        }
        // Resetting after the cycles counts only the polls of the next second; more than one loop
        // would push the count past 7.
        polls.set(0);
        AppHost.pass(1000);
        assertTrue(polls.get() + " polls", polls.get() <= 7);
        // After destroy, a 300 ms pass lets any poll already scheduled run; no call may come in
        // the 500 ms after that.
        host.controller(DownloadListActivity.class).pause().stop().destroy();
        AppHost.pass(300);
        polls.set(0);
        AppHost.pass(500);
        assertEquals(0, polls.get());
    }

    /**
     * When the service goes away, the screens close and let go of their bindings.
     */
    @Test
    public void screensLetGoOfALostService() throws Exception {
        openList();
        ((GridView) host.controller(MainActivity.class).get().findViewById(R.id.skip_gridItems)).performItemClick(null, 0, 0);
        host.startNextActivity();
        AppHost.pass(300);
        // Simulates the service dying by calling onServiceDisconnected on every bound connection.
        for (ServiceConnection conn : shadowOf(host.app).getBoundServiceConnections()) {
            conn.onServiceDisconnected(new ComponentName(host.app, StudyService.class));
        }
        // Each screen must already be finishing; once all are destroyed, no binding may remain.
        for (Class<?> screen : new Class<?>[]{BookinfoActivity.class, DownloadListActivity.class, MainActivity.class}) {
            assertTrue(host.controller(screen).get().isFinishing());
            host.controller(screen).pause().stop().destroy();
        }
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void booksWhoseFileIsGoneLeaveTheList() throws Exception {
        DownItem book = host.download(1);
        // Removing the file outside the app must make the finished tab drop the book and delete
        // its task.
        assertTrue(new File(book.getFullName()).delete());
        openList();
        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        assertEquals(0, ((ListView) list.findViewById(R.id.listItems)).getAdapter().getCount());
        assertNull(db.findTask(1));
    }

    @Test
    public void grantingTheStoragePermissionKeepsTheListOpen() throws Exception {
        // With the permission denied, opening the list makes the screen request it.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openList();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Feeds the grant back as the system would; the screen must stay open afterwards.
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(list.isFinishing());
    }

    @Test
    public void losingTheNetworkShowsTheNetworkDialog() throws Exception {
        openList();
        host.setNetwork(-1);
        host.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        // Going off, back to Wi-Fi and off again; the dialog must be showing after the last loss.
        host.setNetwork(-1);
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NetWorkDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void openList() throws Exception {
        studyManagerDownload.openDownload(host.otherApp(), "同步课本", null);
        MainActivity main = host.startNextActivity();
        AppHost.waitForBooks(main);
        AppHost.tap(main.findViewById(R.id.tv_downlist));
        list = host.startNextActivity();
        // Waits until the finished list view exists, then 300 ms more for it to fill.
        AppHost.idleUntil(() -> list.findViewById(R.id.listItems) != null, 10000);
        AppHost.pass(300);
    }

    private static TextView rowStatus(ListView listView) {
        // Idling first applies pending layout and adapter updates before the first row is read.
        AppHost.idle();
        return (TextView) listView.getChildAt(0).findViewById(R.id.tv_down_item_status);
    }
}
