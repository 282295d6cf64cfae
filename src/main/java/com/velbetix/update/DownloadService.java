/*
 * Each start runs a download on its own thread, resuming where possible from the offset
 * DownLoadSavePrg kept, through an HTTP Range request, and recording progress after every read.
 * Progress, success and failure share one notification id, so each one replaces the previous. A
 * finished download clears its progress rows, while a failed one keeps them for the retry that the
 * failure notification triggers.
 */
package com.velbetix.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads the APK named by the "url" extra into StorageUtils.getCacheDirectory, continuing an
 * interrupted download from the progress DownLoadSavePrg kept, then offers it for install: at
 * once with "popinstall", else through a notification.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final int NOTIFICATION_ID = 0;
    private static final int THREAD_ID = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without a URL there is nothing to download, and NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        if (intent == null || intent.getStringExtra("url") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // onStartCommand runs on the main thread, so the network work moves to a new thread.
        new Thread() {
            @Override
            public void run() {
                // A missing versioncode becomes the text "null", which then serves as the version
                // key for the progress rows.
                download(intent.getStringExtra("url"), String.valueOf(intent.getStringExtra("versioncode")),
                        intent.getBooleanExtra("popinstall", false), intent);
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void download(String url, String version, boolean popInstall, Intent retry) {
        // The file name is the URL's last path segment, so ".../a/app-2.apk" gives "app-2.apk".
        String apkName = url.substring(url.lastIndexOf('/') + 1);
        File dir = StorageUtils.getCacheDirectory(this);
        File apk = new File(dir, apkName);
        DownLoadSavePrg prg = new DownLoadSavePrg(this);
        Map<Integer, Integer> done = prg.getData(apkName, version);
        // Resumes only when a saved offset exists and the partial file is still there; otherwise
        // it starts at byte 0.
        int start = done.containsKey(THREAD_ID) && apk.exists() ? done.get(THREAD_ID) : 0;
        if (start == 0) {
            // A new download: older APKs would be the ones UpdateApkCheck finds first.
            File[] old = dir.listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                if (old[i].getName().endsWith(".apk")) {
                    old[i].delete();
                }
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            // A server that ignores Range answers 200 with the whole file, so the download
            // restarts from 0.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
            }
            if (code / 100 != 2) {
                throw new Exception("HTTP " + code);
            }
            // Only the remaining bytes are counted here, so resuming at 4000 with 6000 left gives
            // a total of 10000.
            long total = start + conn.getContentLength();
            InputStream in = conn.getInputStream();
            RandomAccessFile out = new RandomAccessFile(apk, "rw");
            try {
                // Cuts the file to the offset so that a restarted download leaves no stale bytes
                // past what it writes.
                out.setLength(start);
                out.seek(start);
                byte[] buffer = new byte[8192];
                int len;
                int pos = start;
                int lastPercent = -1;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    pos += len;
                    // Saving after each read lets an interrupted run resume at the last written
                    // byte.
                    prg.save(apkName, version, THREAD_ID, pos);
                    int percent = total > 0 ? (int) (pos * 100L / total) : 0;
                    // The notification is refreshed only when the whole-number percent changes,
                    // rather than on every read.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notify(String.format(UpdateChecker.DOWNLOAD_PROGRESS, percent), null, percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Progress rows are removed only after the file is complete, so any failure above
            // keeps them for a resume.
            prg.delete(apkName, version);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (popInstall) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                startActivity(install);
            } else {
                notify(UpdateChecker.DOWNLOAD_SUCCESS,
                        PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_UPDATE_CURRENT), -1);
            }
        } catch (Exception e) {
            Log.e(TAG, "download " + url + " failed", e);
            // Tapping the failure notification restarts this service with the original intent,
            // which retries the download.
            notify(UpdateChecker.DOWNLOAD_ERROR_CONTENT,
                    PendingIntent.getService(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT), -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * percent -1 shows no progress bar and lets a tap on the notification clear it.
     */
    private void notify(String text, PendingIntent action, int percent) {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setContentText(text)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(percent < 0);
        // A progress notification is ongoing, so the user cannot swipe it away while bytes arrive.
        if (percent >= 0) {
            builder.setProgress(100, percent, false).setOngoing(true);
        }
        if (action != null) {
            builder.setContentIntent(action);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
