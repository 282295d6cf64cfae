package com.dralatro.studydownloadmanager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralatro.dialog.DeleteBookDialog;
import com.dralatro.dialog.NetWorkDialog;
import com.dralatro.dialog.SelectDownLoadDialog;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.utils.studyManagerDownload;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab download list, opened from the catalogue.
 */
public class DownloadListTest extends AppTest {
    private DownloadListActivity list;

    @Test
    public void tabsPauseContinueEditAndDelete() throws Exception {
        DownItem first = host.download(1);
        DownItem second = host.download(2);
        host.server().setBytesPerSecond(50 * 1024);
        host.binder.downloadFileById_binder(16);
        AppHost.idleUntil(() -> db.findTask(16) != null && db.findTask(16).status == 1, 20000);
        openList();

        ListView downloading = (ListView) list.findViewById(R.id.skipingListItems);
        assertEquals(1, downloading.getAdapter().getCount());
        AppHost.tap(rowStatus(downloading));
        AppHost.tap(((SelectDownLoadDialog) ShadowDialog.getLatestDialog()).btn_pause);
        AppHost.idleUntil(() -> db.findTask(16).status == 3 && "继续".contentEquals(rowStatus(downloading).getText()), 10000);
        AppHost.tap(rowStatus(downloading));
        AppHost.idleUntil(() -> db.findTask(16).status != 3, 10000);

        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        ListView done = (ListView) list.findViewById(R.id.listItems);
        assertEquals(2, done.getAdapter().getCount());
        AppHost.tap(list.findViewById(R.id.tv_downlist_edit));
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
        assertEquals("确定删除“语文一年级上册.txt”课本吗？", confirm.tv_bookname.getText().toString());
        AppHost.tap(confirm.tv_boodelete);
        assertNull(db.findTask(1));
        assertFalse(new File(book.getFullName()).exists());
    }

    @Test
    public void booksWhoseFileIsGoneLeaveTheList() throws Exception {
        DownItem book = host.download(1);
        assertTrue(new File(book.getFullName()).delete());
        openList();
        AppHost.tap(list.findViewById(R.id.status_downloanded));
        AppHost.pass(300);
        assertEquals(0, ((ListView) list.findViewById(R.id.listItems)).getAdapter().getCount());
        assertNull(db.findTask(1));
    }

    @Test
    public void grantingTheStoragePermissionKeepsTheListOpen() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openList();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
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
        AppHost.idleUntil(() -> list.findViewById(R.id.listItems) != null, 10000);
        AppHost.pass(300);
    }

    private static TextView rowStatus(ListView listView) {
        AppHost.idle();
        return (TextView) listView.getChildAt(0).findViewById(R.id.tv_down_item_status);
    }
}
