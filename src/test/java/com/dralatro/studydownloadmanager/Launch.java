/*
 * Boots the app on Robolectric with native graphics, opens the catalogue as another app would,
 * with the layer and optional subject taken from system properties, and prints what the screen
 * shows. After the books load, it prints the toolbar's texts, the texts of the view holding the
 * subject, and one line per grid card with name, subject, size and status. It then draws the
 * window's decor view into a bitmap saved as target/launch.png. The @After method shuts the host
 * down even when the test fails.
 */
package com.dralatro.studydownloadmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.utils.studyManagerDownload;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as the device: run it by name,
 * mvn -B test -Dtest=Launch [-Dlayer=同步课本] [-Dsubject=数学]
 * The device boots, the service starts, and the catalogue opens as another app opens it. It prints
 * the screen's texts and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Test
    public void start() throws Exception {
        // The device, app store and server must be set up and the app booted before another app
        // can open the catalogue.
        host.setUpDevice().installAppStore().startServer().boot();
        // The layer defaults to 同步课本; the subject is null when no property is given.
        studyManagerDownload.openDownload(host.otherApp(), System.getProperty("layer", "同步课本"),
                System.getProperty("subject"));
        MainActivity activity = host.startNextActivity();
        GridView grid = AppHost.waitForBooks(activity);

        System.out.println(texts(activity.findViewById(R.id.main_toolbar), new StringBuilder()));
        System.out.println(texts((View) activity.findViewById(R.id.tv_subject).getParent(), new StringBuilder()));
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Calling getView with no recycled view builds every card, including those off screen,
            // so all books print.
            View card = adapter.getView(i, null, grid);
            System.out.println(text(card, R.id.gridBookName) + " | " + text(card, R.id.gridSubject)
                    + " | " + text(card, R.id.gridBookSize) + " | " + text(card, R.id.tv_down_status));
        }

        View root = activity.getWindow().getDecorView();
        // Native graphics mode makes drawing into this bitmap produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launch.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * The texts of the visible text views under the view, each in brackets.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        } else if (view instanceof ViewGroup) {
            // The walk goes depth-first through the children, appending each visible text in
            // layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static CharSequence text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText();
    }
}
