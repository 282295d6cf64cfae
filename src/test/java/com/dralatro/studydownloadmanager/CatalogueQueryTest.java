package com.dralatro.studydownloadmanager;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.controls.DevicePath;
import com.dralatro.studydownloadmanager.controls.Utils;
import com.dralatro.studydownloadmanager.download.DbHelper;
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
    private DbHelper helper;

    @Before
    public void setUp() throws Exception {
        helper = open(true);
    }

    @After
    public void tearDown() {
        helper.recycle();
    }

    static DbHelper open(boolean firstCopy) throws Exception {
        StudyService.devicePath = new DevicePath(RuntimeEnvironment.getApplication());
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "catalogue-" + firstCopy + ".db");
        db.delete();
        Utils.copyFile("target/assets/base.db", db.getPath());
        return new DbHelper(db.getPath(), firstCopy);
    }

    @Test
    public void alternativesAndWildcardsFilterTheCatalogue() {
        List<String> links = Arrays.asList("同步课本-课本点读", "数学", "*", "人民教育出版社-江苏教育出版社");
        assertEquals(Arrays.asList(4, 10, 14, 16, 18, 22, 32), ids(helper.getResourceByLinks(links, 0, 20)));
        assertEquals(7, helper.getCountForResource(links));
        assertEquals(Arrays.asList("小学一年级", "小学二年级", "小学三年级"),
                helper.getSpinnerInfoByLinks(Arrays.asList("同步课本", "英语-科学", "*", "*"), "ClassId", null));
    }

    @Test
    public void pagesStartAtTheirOffset() {
        List<String> links = Arrays.asList("同步课本", "*", "*", "*");
        assertEquals(Arrays.asList(21, 22), ids(helper.getResourceByLinks(links, 20, 20)));
        assertEquals(22, helper.getCountForResource(links));
    }

    @Test
    public void otherMachinesBooksGoOnlyOnTheFirstCopy() throws Exception {
        List<String> links = Arrays.asList("同步课本", "*", "*", "*");
        assertEquals(22, helper.getCountForResource(links));
        DbHelper kept = open(false);
        assertEquals(24, kept.getCountForResource(links));
        kept.recycle();
    }

    @Test
    public void skipItemDefaultsAndLayers() {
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

    private static List<Integer> ids(List<Resource> resources) {
        List<Integer> ids = new ArrayList<>();
        for (Resource resource : resources) {
            ids.add(resource.getID());
        }
        return ids;
    }
}
