package com.dralatro.studydownloadmanager.controls;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dralatro.studydownloadmanager.download.DownloadPool;
import com.dralatro.utils.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by the screens, the service and the download pool.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Unbounded: several endless polling loops share it with the download threads.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Catalogue grade names in school order; orderClassId puts unknown names after them.
     */
    private static final List<String> CLASS_ORDER = Arrays.asList("学前一年级", "学前二年级", "学前三年级",
            "小学一年级", "小学二年级", "小学三年级", "小学四年级", "小学五年级", "小学六年级",
            "初中一年级", "初中二年级", "初中三年级", "高中一年级", "高中二年级", "高中三年级", "高中全年级");

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * A null handler sends nothing.
     */
    public static void sendMessageWithDetails(Handler handler, int what, Object obj, int arg1,
                                              int arg2, long delayMillis) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Callers run on worker threads too, so the toast is posted to the handler's thread.
     */
    public static void showToast(Handler handler, final Context context, final int resId) {
        if (handler == null || context == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 1 Wi-Fi (or any other network), 2 mobile data, -1 none.
     */
    public static int getNetStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    /**
     * Whether the service that answers the bind action of this package is running.
     */
    public static boolean isServiceWork(Context context, String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (info == null || info.serviceInfo == null || am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service.getClassName().equals(info.serviceInfo.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String getSizeText(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Per mille of total, so (total, total) is the bar's max and (done, total) its progress.
     */
    public static int getSizeInProgress(int value, int total) {
        if (total <= 0) {
            return 0;
        }
        return (int) (value * 1000L / total);
    }

    public static int getBookIcon(String subject) {
        return StudyManagerCommon.getBookIcon(subject);
    }

    public static void sendMessageToFlashOthers(Context context, String url, String flag, String layer,
                                                String fileName, boolean isOpen) {
        StudyManagerCommon.sendMessageToFlashOthers(context, url, flag, layer, fileName, isOpen);
    }

    public static String getFilename(String layer, String bookName, String fileName, String pubCompany) {
        return StudyManagerCommon.getFilename(layer, bookName, fileName, pubCompany, null);
    }

    /**
     * Drops null and empty entries; the result is a new, mutable list.
     */
    public static List<String> removeNullItem(List<String> list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String item : list) {
                if (item != null && !item.trim().isEmpty()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * An entry naming several publishers ("A、B", "A,B", "A/B") becomes one entry each, without
     * repeats, in first-seen order.
     */
    public static List<String> changeMulStringToMore(List<String> list) {
        List<String> result = new ArrayList<String>();
        for (String item : list) {
            for (String part : item.split("[,，、/;；]")) {
                part = part.trim();
                if (!part.isEmpty() && !result.contains(part)) {
                    result.add(part);
                }
            }
        }
        return result;
    }

    /**
     * Sorts grade names in school order, in place; names it does not know keep their order at the
     * end.
     */
    public static void orderClassId(List<String> list) {
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return rank(a) - rank(b);
            }

            private int rank(String name) {
                int idx = CLASS_ORDER.indexOf(name);
                return idx == -1 ? CLASS_ORDER.size() : idx;
            }
        });
    }

    /**
     * The name a file has while it downloads; taskFinished strips the ".tmp" again.
     */
    public static String formatFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        return fileName + ".tmp";
    }

    /**
     * Makes the parent folders and a file of exactly size bytes.
     */
    public static void createNewFile(File file, int size) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            raf.setLength(size);
        } finally {
            raf.close();
        }
    }

    /**
     * Percent-encodes (UTF-8) every character that may not stand in a URL as it is, spaces and
     * Chinese included; existing escapes and the URL's delimiters are kept.
     */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : url.getBytes("UTF-8")) {
                int c = b & 0xff;
                if (c > 0x20 && c < 0x7f && c != '"' && c != '<' && c != '>' && c != '\\'
                        && c != '^' && c != '`' && c != '{' && c != '|' && c != '}') {
                    sb.append((char) c);
                } else {
                    sb.append('%').append(String.format("%02X", c));
                }
            }
        } catch (IOException e) {
            return url;
        }
        return sb.toString();
    }

    /**
     * A GET connection, not yet connected, or null when the URL cannot be opened.
     */
    public static HttpURLConnection getNormalCon(String url) throws IOException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(CONNECT_TIMEOUT);
            conn.setRequestMethod("GET");
            return conn;
        } catch (Exception e) {
            LogHelper.e(TAG, "getNormalCon " + url + ": " + e);
            return null;
        }
    }

    /**
     * Whether the server answers the (not yet encoded) URL with a success code.
     */
    public static boolean analysisUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = getNormalCon(formatUrl(url));
            if (conn == null) {
                return false;
            }
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            LogHelper.e(TAG, "analysisUrl " + url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Compares two upload times ("2017-04-28" or "2017-04-28 10:20:30"); negative when t1 is the
     * earlier. A missing time counts as earlier than any time.
     */
    public static int compareTimes(String t1, String t2) {
        if (t1 == null || t2 == null) {
            return t1 == null ? (t2 == null ? 0 : -1) : 1;
        }
        Date d1 = parseTime(t1.trim());
        Date d2 = parseTime(t2.trim());
        if (d1 == null || d2 == null) {
            return t1.trim().compareTo(t2.trim());
        }
        return d1.compareTo(d2);
    }

    private static Date parseTime(String time) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"}) {
            ParsePosition pos = new ParsePosition(0);
            Date date = new SimpleDateFormat(pattern).parse(time, pos);
            if (date != null && pos.getIndex() == time.length()) {
                return date;
            }
        }
        return null;
    }

    public static boolean findChinese(String str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= '\u4e00' && c <= '\u9fa5') {
                    return true;
                }
            }
        }
        return false;
    }

    public static void LogListArray(String tag, List<String> list) {
        Decompression.LogListArray(tag, list);
    }

    /**
     * Copies the asset only when dest does not exist yet; true when it was copied.
     */
    public static boolean CopyAssets(Context context, String assetName, String dest) {
        File destFile = new File(dest);
        if (destFile.exists()) {
            return false;
        }
        try {
            return copyStream(context.getAssets().open(assetName), destFile);
        } catch (IOException e) {
            LogHelper.e(TAG, "CopyAssets " + assetName + ": " + e);
            return false;
        }
    }

    public static boolean copyFile(String src, String dest) {
        try {
            return copyStream(new FileInputStream(src), new File(dest));
        } catch (IOException e) {
            LogHelper.e(TAG, "copyFile " + src + ": " + e);
            return false;
        }
    }

    private static boolean copyStream(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Deletes everything inside the folder; the folder itself stays.
     */
    public static void delAllFile(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    delAllFile(file.getPath());
                }
                file.delete();
            }
        }
    }

    /**
     * true when external storage is not usable.
     */
    public static boolean checkthesdcard() {
        return DownloadPool.checkthesdcard();
    }

    public static String getMachineModule() {
        return Build.MODEL;
    }

    public static boolean getOrientionIsLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A file name short enough for a notification line.
     */
    public static String getStrShowSize(String fileName) {
        if (fileName == null || fileName.length() <= 20) {
            return fileName;
        }
        return fileName.substring(0, 18) + "…";
    }

    /**
     * Removes the characters a file name may not hold.
     */
    public static String removeInvalidSeprator(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
