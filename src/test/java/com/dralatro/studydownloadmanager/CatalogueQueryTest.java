/*
 * Checks DbHelper's catalogue queries against a fresh copy of the shipped catalogue, which is
 * copied from target/assets/base.db before each test and recycled after it. open copies the file
 * to a path keyed by its firstCopy flag, so a first-copy helper and a kept helper can work on
 * separate files side by side. The tests compare the IDs returned for link filters, paging and
 * profile recommendations, and check that stored tasks follow their books when the catalogue
 * renumbers them.
 */
package com.dralatro.studydownloadmanager;

import android.database.sqlite.SQLiteDatabase;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.controls.DevicePath;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.Resource;
import com.dralatro.studydownloadmanager.download.SkipItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The catalogue queries the screens rest on, on the shipped catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueQueryTest {
    /**
     * The helper opened as a first copy, built again for each test.
     */
    private DbHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = open(true);
    }

    @After
    public void tearDown() {
        helper.recycle();
    }

    /**
     * StudyService.devicePath is a static field and is set before the helper is built. Deleting
     * the old file first means each call starts from the shipped rows, not from rows a previous
     * test changed.
     */
    static DbHelper open(boolean firstCopy) throws Exception {
        StudyService.devicePath = new DevicePath(RuntimeEnvironment.getApplication());
        File db = new File(path(firstCopy));
        db.delete();
        Utils.copyFile("target/assets/base.db", db.getPath());
        return new DbHelper(db.getPath(), firstCopy);
    }

    /**
     * Gives two names, catalogue-true.db and catalogue-false.db, so the two helpers in
     * otherMachinesBooksGoOnlyOnTheFirstCopy never share a file.
     */
    private static String path(boolean firstCopy) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalogue-" + firstCopy + ".db").getPath();
    }

    @Test
    public void alternativesAndWildcardsFilterTheCatalogue() {
        // Each entry filters one column. A "-" joins alternatives and "*" leaves a column open, so
        // this asks for the 数学 books of either layer from either publisher. All seven fit in the
        // 20-row page, so the count equals the list's length.
        List<String> links = Arrays.asList("同步课本-课本点读", "数学", "*", "人民教育出版社-江苏教育出版社");
        assertEquals(Arrays.asList(4, 10, 14, 16, 18, 22, 32), ids(helper.getResourceByLinks(links, 0, 20)));
        assertEquals(7, helper.getCountForResource(links));
        assertEquals(Arrays.asList("小学一年级", "小学二年级", "小学三年级"),
                helper.getSpinnerInfoByLinks(Arrays.asList("同步课本", "英语-科学", "*", "*"), "ClassId", null));
    }

    @Test
    public void pagesStartAtTheirOffset() {
        List<String> links = Arrays.asList("同步课本", "*", "*", "*");
        // With offset 20 and page size 20 over 22 books, the page holds only the last two books,
        // IDs 21 and 22. The count still reports all 22.
        assertEquals(Arrays.asList(21, 22), ids(helper.getResourceByLinks(links, 20, 20)));
        assertEquals(22, helper.getCountForResource(links));
    }

    @Test
    public void otherMachinesBooksGoOnlyOnTheFirstCopy() throws Exception {
        List<String> links = Arrays.asList("同步课本", "*", "*", "*");
        assertEquals(22, helper.getCountForResource(links));
        // The same links count 24 on a copy opened with firstCopy false, against 22 on the first
        // copy. The first opening therefore leaves out two books that a kept copy lists.
        DbHelper kept = open(false);
        assertEquals(24, kept.getCountForResource(links));
        kept.recycle();
    }

    @Test
    public void profileRecommendationsWithoutGradesOrSubjects() {
        // Each query from RecomGetLayer runs with its own array of values. The first array has a
        // publisher pattern and returns the link filter's seven books above, less ID 14. The
        // second array names only a layer and a grade, and returns the five first-grade books.
        assertEquals(Arrays.asList(4, 10, 16, 18, 22, 32), ids(helper.findResources(helper.RecomGetLayer(2, 0, 1),
                new String[]{"同步课本", "课本点读", "数学", "%人民教育出版社%"}, 0, -1)));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(helper.findResources(helper.RecomGetLayer(1, 1, 0),
                new String[]{"同步课本", "小学一年级"}, 0, -1)));
    }

    @Test
    public void tasksFollowTheirBooksWhenTheCatalogueSwapsTheirIds() {
        // Both tasks are stored under their refIds before the catalogue changes under them.
        helper.addTask(task(1, "语文一年级上册"));
        helper.addTask(task(2, "语文一年级下册"));
        SQLiteDatabase catalogue = SQLiteDatabase.openDatabase(path(true), null, SQLiteDatabase.OPEN_READWRITE);
        // Moving both rows out to 101 and 102 first lets them swap IDs without two rows ever
        // holding the same ID.
        catalogue.execSQL("UPDATE ResData SET ID = ID + 100 WHERE ID IN (1, 2)");
        catalogue.execSQL("UPDATE ResData SET ID = 2 WHERE ID = 101");
        catalogue.execSQL("UPDATE ResData SET ID = 1 WHERE ID = 102");
        catalogue.close();
        // After matching, the task for 语文一年级上册 that was stored under 1 is found under 2, and the
        // other task is found under 1.
        helper.matchingRefId();
        assertEquals("语文一年级上册", helper.findTask(2).BookName);
        assertEquals("语文一年级下册", helper.findTask(1).BookName);
    }

    /**
     * Sets only the fields these tests rely on. refId is the link to a catalogue row.
     */
    private static DownItem task(int refId, String bookName) {
        DownItem item = new DownItem();
        item.refId = refId;
        item.BookName = bookName;
        item.Layer = "同步课本";
        item.PubCompany = "人民教育出版社";
        item.setFileName(bookName + ".txt");
        item.fileSize = 143;
        item.savePath = "/books";
        return item;
    }

    @Test
    public void skipItemDefaultsAndLayers() {
        // A new item shows the "all" defaults for layer, grade and publisher. A single layer gives
        // one entry, while a "-" joined layer is split into its parts after 全部类别.
        SkipItem item = new SkipItem();
        assertEquals("全部类别", item.getLayer());
        assertEquals("全部年级", item.getGrade());
        assertEquals("全部出版社", item.getPubCompany());
        assertArrayEquals(new String[]{"全部类别"}, item.getLayers());
        item.setLayer("同步课本");
        assertArrayEquals(new String[]{"同步课本"}, item.getLayers());
        item.setLayer("同步课本-趣味故事");
        assertArrayEquals(new String[]{"全部类别", "同步课本", "趣味故事"}, item.getLayers());
    }

    /**
     * Keeps the result order, so the assertions check both which books come back and their order.
     */
    private static List<Integer> ids(List<Resource> resources) {
        List<Integer> ids = new ArrayList<>();
        for (Resource resource : resources) {
            ids.add(resource.getID());
        }
        return ids;
    }
}
