/*
 * Stateless helpers for the download manager. They build a saved file name from book data, pick an
 * icon by subject, and pad lists with empty placeholder items so grids stay full. They also cut a
 * slice of resources for one grid and broadcast status intents with action
 * "com.rb.studymanager.action.SENDMESSAGE".
 */
package com.dralatro.studydownloadmanager.controls;

import android.content.Context;
import android.content.Intent;

import com.dralatro.studydownloadmanager.R;
import com.dralatro.studydownloadmanager.download.DownItem;
import com.dralatro.studydownloadmanager.download.DownloadingItemForUI;
import com.dralatro.studydownloadmanager.download.Resource;

import java.util.ArrayList;
import java.util.List;

public class StudyManagerCommon {

    /**
     * Builds the base name first, then adds the md5 suffix when MachineLimit asks for it for
     * layer, then adds the extension unless the name already ends with it.
     */
    static public String getFilename(String layer,
                                     String bookName,
                                     String fileName,
                                     String pubCompany,
                                     String pubInfo) {
        String newFileName, extension = fileName;
        // idx is the first '.'. For example, "a.b.pdf" gives base "a" and extension ".b.pdf".
        // fileName must contain a '.' unless pubCompany is 小学奥数, since substring(0, -1) throws.
        // pubCompany must not be null.
        int idx = extension.indexOf('.');
        if (pubCompany.equals("小学奥数"))
            newFileName = bookName;
        else
            newFileName = fileName.substring(0, idx);
        // With no '.', which works only for the 小学奥数 case, the whole fileName becomes the
        // extension. For example, bookName "B" and fileName "x" give "Bx".
        if (idx != -1) {
            extension = extension.substring(idx);
        }
        // Only the base name goes through removeInvalidSeprator. The suffix and the extension are
        // added afterwards and are not processed.
        newFileName = Utils.removeInvalidSeprator(newFileName);
        if (MachineLimit.isFileNameNeedChange(layer)) {
            // The suffix is the last four characters of the md5 of pubCompany + pubInfo. The same
            // title under different publisher data therefore gets different names.
            String md5 = Utils.getMd5(pubCompany + pubInfo);
            int md5length = md5.length();
            newFileName = newFileName + "_"
                    + md5.substring(md5length - 4, md5length);
        }
        // Keeps the extension from doubling, for example bookName "Math.pdf" with extension
        // ".pdf".
        if (!newFileName.endsWith(extension))
            newFileName = newFileName + extension;
        return newFileName;
    }

    /**
     * Matching is exact. Each of the ten listed subject names has its own icon, and null or any
     * other text falls back to bookicon11.
     */
    static public int getBookIcon(String bookType) {
        int bookIconId = R.drawable.bookicon11;
        if (bookType == null) {
            bookIconId = R.drawable.bookicon11;
        } else if (bookType.equals("语文")) {
            bookIconId = R.drawable.bookicon01;
        } else if (bookType.equals("数学")) {
            bookIconId = R.drawable.bookicon02;
        } else if (bookType.equals("英语")) {
            bookIconId = R.drawable.bookicon03;
        } else if (bookType.equals("政治")) {
            bookIconId = R.drawable.bookicon04;
        } else if (bookType.equals("物理")) {
            bookIconId = R.drawable.bookicon05;
        } else if (bookType.equals("化学")) {
            bookIconId = R.drawable.bookicon06;
        } else if (bookType.equals("历史")) {
            bookIconId = R.drawable.bookicon07;
        } else if (bookType.equals("地理")) {
            bookIconId = R.drawable.bookicon08;
        } else if (bookType.equals("生物")) {
            bookIconId = R.drawable.bookicon09;
        } else if (bookType.equals("科学")) {
            bookIconId = R.drawable.bookicon10;
        } else {
            bookIconId = R.drawable.bookicon11;
        }
        return bookIconId;
    }

    /**
     * Pads the list in place with empty Resource objects and returns how many it added. Up to
     * maxFallItem it fills to exactly maxFallItem: 3 items with max 8 adds 5. Above that it only
     * evens the count: 9 adds 1 and 10 adds 0. A null list returns 0.
     */
    static public int RepairSpace(int maxFallItem, List<Resource> resourcesItem) {
        int addedCount = 0;
        int i = 0;
        if (resourcesItem == null)
            return addedCount;
        if (resourcesItem.size() <= maxFallItem) {
            addedCount = maxFallItem - resourcesItem.size();
            for (i = 0; i < addedCount; i++) {
                Resource resource = new Resource();
                resourcesItem.add(resource);
            }
        } else {
            if (resourcesItem.size() % 2 != 0) {
                Resource resource = new Resource();
                resourcesItem.add(resource);
                addedCount = 1;
            }
        }
        return addedCount;
    }

    /**
     * Same fill-up as RepairSpace, but a list longer than maxFallItem is left as it is. downItems
     * must not be null.
     */
    static public int RepairSpaceForDownItem(int maxFallItem,
                                             List<DownItem> downItems) {
        int addedCount = 0;
        int i = 0;
        if (downItems.size() <= maxFallItem) {
            addedCount = maxFallItem - downItems.size();
            for (i = 0; i < addedCount; i++) {
                DownItem resource = new DownItem();
                downItems.add(resource);

            }
        }
        return addedCount;
    }

    /**
     * Same rule as RepairSpaceForDownItem, applied to downloading rows. downloadingItems must not
     * be null.
     */
    static public int RepairSpaceForDownloading(int maxFallItem,
                                                List<DownloadingItemForUI> downloadingItems) {
        int addedCount = 0;
        int i = 0;
        if (downloadingItems.size() <= maxFallItem) {
            addedCount = maxFallItem - downloadingItems.size();
            for (i = 0; i < addedCount; i++) {
                DownloadingItemForUI resource = new DownloadingItemForUI();
                downloadingItems.add(resource);
            }
        }
        return addedCount;
    }

    /**
     * Copies items startPos up to (not including) endPos, clamped to the list size. For example,
     * size 10 with 8..12 gives items 8 and 9. It returns an empty list when the source is null or
     * startPos is at or past the end.
     */
    static public List<Resource> getDataPutInGrid(
            List<Resource> dataResources, int startPos, int endPos) {
        List<Resource> dataResourceIn = new ArrayList<Resource>();
        if (dataResources == null)
            return dataResourceIn;

        if (dataResources.size() <= startPos)
            return dataResourceIn;

        if (dataResources.size() < endPos)
            endPos = dataResources.size();
        for (int i = startPos; i < endPos; i++) {
            dataResourceIn.add(dataResources.get(i));
        }

        return dataResourceIn;
    }

    /**
     * Returns the smaller value: 6 per grid with 4 in total gives 4.
     */
    static public int CheckItemInGrid(int itemInGrid, int total) {
        if (total < itemInGrid)
            return total;
        else
            return itemInGrid;
    }

    static public int getSize(List<Resource> dataResources) {
        return (dataResources != null) ? dataResources.size() : 0;
    }

    public static void sendMessageToFlashOthers(Context context, String url, String flag, String layer, String fileName, boolean isOpen) {
        // Nothing is sent when layer is null. url, flag and fileName are put as given, even when
        // null.
        if (null == layer) return;
        Intent intent = new Intent();
        intent.putExtra("flag", flag);
        intent.putExtra("url", url);
        intent.putExtra("layer", layer);
        intent.putExtra("filename", fileName);
        intent.putExtra("isOpen", isOpen);
        intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
        context.sendBroadcast(intent);
    }

    public static void sendMessageToFlashOthers(Context context, String flag, String bookId, int resId, int resultType) {
        Intent intent = new Intent();
        intent.putExtra("flag", flag);
        intent.putExtra("bookId", bookId);
        // resId is stored under the key "refId", so receivers must read that key.
        intent.putExtra("refId", resId);
        intent.putExtra("resultType", resultType);
        intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
        context.sendBroadcast(intent);
    }

    public static void sendErrorToOthers(Context context, String url) {
        // Uses the fixed flag "downloadError". A null url sends nothing.
        if (null == url) return;
        Intent intent = new Intent();
        intent.putExtra("flag", "downloadError");
        intent.putExtra("url", url);
        intent.setAction("com.rb.studymanager.action.SENDMESSAGE");
        context.sendBroadcast(intent);
    }
}
