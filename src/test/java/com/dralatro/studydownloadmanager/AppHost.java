package com.dralatro.studydownloadmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.dralatro.service.StudyService;
import com.dralatro.studydownloadmanager.download.DbHelper;
import com.dralatro.studydownloadmanager.download.DownItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AppStoreProvider;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: a device with mounted storage, a network and the
 * permissions granted; the stand-in server; the broadcasts, services and activities that the app
 * asks for, created and joined as Android would.
 */
public class AppHost {
    public static final String BIND_ACTION = "com.dralatro.service.STUDY_SERVICE";
    public static final File SERVER_DATA = new File("target/server").getAbsoluteFile();

    public final Application app = RuntimeEnvironment.getApplication();
    public StudyService service;
    private ServiceController<StudyService> serviceController;
    public StudyService.StuManBinder binder;
    private StandInServer server;
    private final Map<Class<?>, ActivityController<?>> controllers = new HashMap<>();

    public AppHost setUpDevice() {
        if (Boolean.getBoolean("appLog")) {
            ShadowLog.stream = System.out;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // StatFs reports nothing free until told; 4 GiB free on the external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                1 << 20, 1 << 20, 1 << 20);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        return this;
    }

    /**
     * type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; -1 for no network at all.
     */
    public void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo info = type == -1 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public AppHost startServer() throws Exception {
        return startServer(SERVER_DATA);
    }

    public AppHost startServer(File root) throws Exception {
        server = new StandInServer(root);
        server.start();
        return this;
    }

    /**
     * Installs the stand-in app store's provider, which points the update check at the server.
     */
    public AppHost installAppStore() {
        Robolectric.setupContentProvider(AppStoreProvider.class, AppStoreProvider.AUTHORITY);
        return this;
    }

    public StandInServer server() {
        return server;
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Ends what the test started, as the device does at shutdown: the activities and the service
     * close (which ends their polling loops) and the server stops.
     */
    public void shutDown() {
        for (ActivityController<?> controller : controllers.values()) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        stopServer();
        idle();
    }

    /**
     * Delivers BOOT_COMPLETED; creates and starts the service that the receiver asks for, hands its
     * binder to the activities' binds, and waits until the service has its catalogue open.
     */
    public StudyService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return startService(shadowOf(app).getNextStartedService());
    }

    public StudyService startService(Intent intent) {
        serviceController = Robolectric.buildService(StudyService.class, intent);
        service = serviceController.create().startCommand(0, 1).get();
        Intent bind = new Intent(BIND_ACTION).setPackage(app.getPackageName());
        binder = (StudyService.StuManBinder) service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, StudyService.class), binder);
        idleUntil(() -> binder.isGetDbHelper_binder(), 20000);
        return service;
    }

    /**
     * Hands the next startService intent to the running service, as Android does.
     */
    public void deliverStartCommand() {
        serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    /**
     * Downloads a catalogue book through the service, as the screens ask for it, and waits until
     * its task is done (status 4) and its "download complete" notification is up.
     */
    public DownItem download(final int refId) {
        binder.downloadFileById_binder(refId);
        final DbHelper db = binder.getDbHelper_binder();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        idleUntil(() -> db.findTask(refId) != null && db.findTask(refId).status == 4
                && shadowOf(nm).getNotification(refId) != null, 30000);
        return db.findTask(refId);
    }

    /**
     * Changes the live catalogue file as a catalogue with other rows would have it.
     */
    public void catalogue(String sql, Object... args) {
        SQLiteDatabase catalogue = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), ".base.tm").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        catalogue.execSQL(sql, args);
        catalogue.close();
    }

    /**
     * A screen of another app, the context that app calls this app's helpers from.
     */
    public Activity otherApp() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Starts the activity that the app (or another app) last asked for, with that intent.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T startNextActivity() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.put(type, controller);
        return controller.setup().get();
    }

    /**
     * Hands the next started intent to the running activity it names (MainActivity is singleTask).
     */
    public void deliverNewIntent() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        controllers.get(Class.forName(intent.getComponent().getClassName())).newIntent(intent);
    }

    public ActivityController<?> controller(Class<?> type) {
        return controllers.get(type);
    }

    /**
     * Waits until the catalogue screen shows books and its loading image is gone.
     */
    public static GridView waitForBooks(final Activity activity) {
        idleUntil(() -> {
            GridView grid = (GridView) activity.findViewById(R.id.skip_gridItems);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                    && activity.findViewById(R.id.img_loading).getVisibility() == View.GONE;
        }, 30000);
        return (GridView) activity.findViewById(R.id.skip_gridItems);
    }

    /**
     * Taps the view and lets the main looper handle what the tap posts.
     */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with short sleeps for the background threads, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
        }
    }

    /**
     * Lets this much time pass for the background threads and for the main looper's clock.
     */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
