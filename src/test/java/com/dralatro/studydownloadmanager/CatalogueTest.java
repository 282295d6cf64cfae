/*
 * Drives MainActivity and BookinfoActivity as another app would open them, on a device booted by
 * AppTest with the server running. Each test starts the screen through
 * studyManagerDownload.openDownload or an explicit intent and lets AppHost build the activity the
 * app asked for. It then runs the main looper until the grid shows books before it picks menu
 * entries, taps rows or delivers new intents. Helpers read the grid's Resource rows back as book
 * names or marks, so the assertions can compare plain lists.
 */
package com.dralatro.studydownloadmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dralatro.dialog.NetWorkDialog;
import com.dralatro.encrypt.Encryption;
import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.download.Resource;
import com.utils.studyManagerDownload;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing a category's catalogue as another app opens it.
 */
public class CatalogueTest extends AppTest {

    @Test
    public void browseFilterPageAndOpenDetails() throws Exception {
        // The first page holds 20 of the 22 books. Selecting row 19, the last one shown, loads the
        // next page and brings the count to 22.
        MainActivity activity = open("同步课本", null);
        GridView grid = AppHost.waitForBooks(activity);
        assertEquals(20, grid.getAdapter().getCount());
        grid.setSelection(19);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 22, 10000);

        // Grade and then publisher narrow the same grid: first to five first-grade books, then to
        // the three of them from that publisher, in catalogue order.
        pick(activity, R.id.grid_grad, "小学一年级");
        assertEquals(Arrays.asList("语文一年级上册", "语文一年级下册", "数学一年级上册", "数学一年级下册", "英语一年级上册"),
                books(grid));
        pick(activity, R.id.grid_pub, "人民教育出版社");
        assertEquals(Arrays.asList("语文一年级上册", "语文一年级下册", "数学一年级下册"), books(grid));

        // Position 2 of the narrowed list is 数学一年级下册. The tap only asks for the details activity,
        // and startNextActivity builds it from the intent the grid sent.
        grid.performItemClick(null, 2, 0);
        BookinfoActivity info = host.startNextActivity();
        // The fields are filled after the screen binds, so the test waits for the name before it
        // checks the subject and the 下载 status.
        AppHost.idleUntil(() -> "数学一年级下册.txt".contentEquals(text(info, R.id.bookinfo_BookName)), 10000);
        assertEquals("数学", text(info, R.id.bookinfo_Subject));
        assertEquals("下载", text(info, R.id.bookinfo_down_status));
    }

    /**
     * The details screen binds on a background thread while the service's helper may be busy (a
     * running download holds its lock); the screen's poller must wait for the bind to finish.
     */
    @Test
    public void detailsOpenWhileTheServiceIsBusy() throws Exception {
        MainActivity activity = open("同步课本", null);
        AppHost.waitForBooks(activity).performItemClick(null, 0, 0);
        // Reflection reaches the helper's lock mlocker and the screen's bound helper acthelper.
        // This lets the test hold the lock while watching the bind.
        Field helperLock = db.getClass().getDeclaredField("mlocker");
        helperLock.setAccessible(true);
        Field boundHelper = BookinfoActivity.class.getDeclaredField("acthelper");
        boundHelper.setAccessible(true);
        BookinfoActivity info;
        // Holding mlocker does what a running download does: the bind completes and acthelper is
        // set, yet the helper stays busy for a further 500 ms.
        synchronized (helperLock.get(db)) {
            info = host.startNextActivity();
            AppHost.idleUntil(() -> {
                try {
                    return boundHelper.get(info) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 10000);
            AppHost.pass(500);
        }
        // Once the lock is released, the screen must still fill in its name and keep its 下载
        // status. The extra 300 ms lets any late poll run before the check.
        AppHost.idleUntil(() -> "语文一年级上册.txt".contentEquals(text(info, R.id.bookinfo_BookName)), 10000);
        AppHost.pass(300);
        assertEquals("下载", text(info, R.id.bookinfo_down_status));
    }

    @Test
    public void userProfilePresetsTheGrade() throws Exception {
        // The profile file is written before the screen opens. With subject 语文 added, only 语文二年级上册
        // is left, and the grade label reads 二年级.
        FileWriter profile = new FileWriter(Encryption.profileFile());
        profile.write("grade=514\nchinese=12\n");
        profile.close();
        MainActivity activity = open("同步课本", "语文");
        assertEquals(Arrays.asList("语文二年级上册"), books(AppHost.waitForBooks(activity)));
        assertEquals("二年级", text(activity, R.id.tv_grade));
    }

    @Test
    public void seekBookMarksTheBook() throws Exception {
        // The seekbook flag names a book. Row 10 of the full 同步课本 grid holds that book, with its
        // select mark set.
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName())
                .putExtra("layer", "同步课本").putExtra("flag", "seekbook").putExtra("bookName", "英语三年级上册"));
        MainActivity activity = host.startNextActivity();
        GridView grid = AppHost.waitForBooks(activity);
        Resource marked = (Resource) grid.getAdapter().getItem(10);
        assertEquals("英语三年级上册", marked.getBookName());
        assertTrue(marked.getSelect());

        // A later seek whose list is shorter than the old mark's row, then one naming no layer.
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName())
                .putExtra("layer", "同步课本").putExtra("subject", "数学").putExtra("flag", "seekbook")
                .putExtra("bookName", "数学二年级上册"));
        // The second seek reaches the running screen as a new intent. Its list is filtered to 数学,
        // so it has fewer than 10 rows, and the mark must land on the named book within that
        // shorter list.
        host.deliverNewIntent();
        AppHost.idleUntil(() -> grid.getAdapter().getCount() < 10 && selected(grid).contains("数学二年级上册"), 10000);
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName())
                .putExtra("flag", "seekbook").putExtra("bookName", "数学二年级上册"));
        // A seek with no layer must not finish the screen. The 300 ms lets anything the intent
        // posted run before the check.
        host.deliverNewIntent();
        AppHost.pass(300);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void readAlongLayerListsItsEnglishBooksToo() throws Exception {
        // Besides its own books, the 课本点读 layer lists 英语三年级全解, which comes from the second source
        // exercised below.
        GridView grid = AppHost.waitForBooks(open("课本点读", null));
        assertEquals(Arrays.asList("语文一年级上册点读", "英语一年级上册点读", "数学二年级上册点读", "英语三年级全解"), books(grid));
    }

    @Test
    public void readAlongLayerPagesThroughBothSources() throws Exception {
        // Twenty-five books go into 课本点读 and three into 英语全解. With the four shipped books that
        // makes 32.
        for (int i = 0; i < 25; i++) {
            addBook(1000 + i, "课本点读", "点读课本" + i);
        }
        for (int i = 0; i < 3; i++) {
            addBook(2000 + i, "英语全解", "英语全解" + i);
        }
        // The first page shows 24 books. Scrolling to its last row must bring in the rest, with no
        // name twice, which the HashSet's size of 32 checks.
        GridView grid = AppHost.waitForBooks(open("课本点读", null));
        assertEquals(24, grid.getAdapter().getCount());
        grid.setSelection(23);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() >= 32, 10000);
        AppHost.pass(300);
        assertEquals(32, new HashSet<>(books(grid)).size());
    }

    @Test
    public void serviceLostBeforeItsDataArrivesClosesTheCatalogue() throws Exception {
        MainActivity activity = open("同步课本", null);
        AppHost.idle();
        // Sleeps without running the main looper, so MSG_GETSERVICEDATA stays queued. The
        // disconnect then reaches the screen before the data does.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.handler.hasMessages(MainActivity.MSG_GETSERVICEDATA)) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Every bound connection hears that the service is gone, and the screen must then be
        // finishing.
        for (ServiceConnection conn : shadowOf(host.app).getBoundServiceConnections()) {
            conn.onServiceDisconnected(new ComponentName(host.app, StudyService.class));
        }
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noLayerShowsAnEmptyCatalogue() throws Exception {
        // With no layer, the test waits only for loading to end. After that, both the book grid
        // and the subject menu are empty.
        MainActivity activity = open(null, "数学");
        AppHost.idleUntil(() -> activity.findViewById(R.id.img_loading).getVisibility() != android.view.View.VISIBLE, 20000);
        assertEquals(0, ((GridView) activity.findViewById(R.id.skip_gridItems)).getAdapter().getCount());
        assertEquals(0, ((GridView) activity.findViewById(R.id.grid_sub)).getAdapter().getCount());
    }

    @Test
    public void severalLayersFillTheMenusAndPickAKind() throws Exception {
        // Two layers passed in the "layers" extra show four books and the kind label. Picking 趣味故事
        // and then the subject 故事 leaves 小红帽.
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName())
                .putExtra("layers", new String[]{"课本点读", "趣味故事"}));
        MainActivity activity = host.startNextActivity();
        GridView grid = AppHost.waitForBooks(activity);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tv_kind).getVisibility());
        pick(activity, R.id.grid_kind, "趣味故事");
        pick(activity, R.id.grid_sub, "故事");
        assertEquals(Arrays.asList("小红帽"), books(grid));
    }

    @Test
    public void bareIntentKeepsTheGridAndItsDetails() throws Exception {
        MainActivity activity = open("同步课本", null);
        GridView grid = AppHost.waitForBooks(activity);
        // An intent with no extras reaches the running screen. A tap on the grid afterwards must
        // still start BookinfoActivity, so the grid and its rows stay in place.
        host.otherApp().startActivity(new Intent().setClassName(host.app, MainActivity.class.getName()));
        host.deliverNewIntent();
        AppHost.idle();
        grid.performItemClick(null, 0, 0);
        assertEquals(BookinfoActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void losingTheNetworkAsksToSetItUp() throws Exception {
        MainActivity activity = open("同步课本", null);
        AppHost.waitForBooks(activity);
        // Passing -1 clears the active network and sends the connectivity broadcast. The screen
        // answers with NetWorkDialog, whose settings link starts the Wi-Fi settings.
        host.setNetwork(-1);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NetWorkDialog && dialog.isShowing());
        ((NetWorkDialog) dialog).tv_net_set.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    /**
     * The call is made from another app's activity. The intent it starts is then built into
     * MainActivity by AppHost.
     */
    private MainActivity open(String layer, String subject) throws Exception {
        studyManagerDownload.openDownload(host.otherApp(), layer, subject);
        return host.startNextActivity();
    }

    /**
     * Picks an entry in one of the filter menus, as a tap on it does.
     */
    private static void pick(MainActivity activity, int menuId, String entry) {
        // Entries are matched with equals against the adapter's items, so the menus hold plain
        // strings. The position is passed as both position and id.
        GridView menu = (GridView) activity.findViewById(menuId);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError(entry + " is not in the menu");
    }

    /**
     * Adds a first-grade 英语 book to the live catalogue file. The five ? marks fill in the ID, the
     * name, the .prd file name, the layer inside LocalPath, and Layer1.
     */
    private void addBook(int id, String layer, String name) {
        host.catalogue("INSERT INTO ResData (ID, BookName, ClassId, Subject, PubCompany, FileName, FileSize, ResPath,"
                + " LocalPath, Layer1) VALUES (?, ?, '小学一年级', '英语', '人民教育出版社', ?, '100', '\\res\\diandu\\',"
                + " 'G300\\' || ? || '\\英语', ?)", id, name, name + ".prd", layer, layer);
    }

    /**
     * Returns the names of marked rows in grid order, or an empty list when no row is marked.
     */
    private static List<String> selected(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Resource book = (Resource) grid.getAdapter().getItem(i);
            if (book.getSelect()) {
                names.add(book.getBookName());
            }
        }
        return names;
    }

    /**
     * Covers only the rows loaded so far, so the result grows as pages load.
     */
    private static List<String> books(GridView grid) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Resource) adapter.getItem(i)).getBookName());
        }
        return names;
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
