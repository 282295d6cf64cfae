package com.dralatro.studydownloadmanager;

import com.dralatro.studydownloadmanager.download.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test on a device that has booted with the stand-in server running: the service is up and its
 * catalogue open.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final AppHost host = new AppHost();
    protected DbHelper db;

    @Before
    public void bootTheDevice() throws Exception {
        host.setUpDevice().startServer().boot();
        db = host.binder.getDbHelper_binder();
    }

    @After
    public void shutDownTheDevice() {
        host.shutDown();
    }
}
