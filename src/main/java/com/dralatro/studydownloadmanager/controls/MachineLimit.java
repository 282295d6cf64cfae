/*
 * Static rules keyed on a layer name or on AppConfig.machineName decide how a download is handled:
 * whether to unpack it, rename it, move its save path, or show a notification.
 */
package com.dralatro.studydownloadmanager.controls;

import com.dralatro.studydownloadmanager.AppConfig;
import com.dralatro.studydownloadmanager.download.Resource;

public class MachineLimit {
    /**
     * Machine names compared case-insensitively with AppConfig.machineName; a match turns the
     * notification off.
     */
    static final String[] UNSWITCHACT = {"Q5", "Q2", "F300"};

    public static String getUnionLink(String oldstr) {
        return oldstr;
    }

    /**
     * 小歌手层级下载后的文件不用解压
     */
    public static boolean isFileNeedDecompression(String layer) {
        // A null layer counts as needing decompression, and this match is case-sensitive.
        return layer == null || !layer.equals("小歌手");
    }

    /**
     * 是否创建一个新的文件夹来存放解压后的文件
     */
    public static boolean isNeedCreatDecFolder(String layer) {
        return false;
    }

    /**
     * 把下载文件的路径进行变换
     */
    public static Resource changeSaveFilePath(Resource resource) {
        String saveFilePath = null;
        // replace rewrites every occurrence of the layer name in the path. The same Resource is
        // changed in place and returned, and other layers keep their path.
        if (resource.getLayer1().equals("趣味故事")) {
            saveFilePath = resource.getLocalPath().replace("趣味故事", "故事乐园");

            resource.setLocalPath(saveFilePath);
        } else if (resource.getLayer1().equals("趣味积木")) {

            saveFilePath = resource.getLocalPath().replace("趣味积木", "趣味积木/update");

            resource.setLocalPath(saveFilePath);


        }

        return resource;
    }

    /**
     * 判断是否需要更改文件名
     * 下载文件名称切换开关
     */
    public static boolean isFileNameNeedChange(String layer) {

        // Case-insensitive, unlike isFileNeedDecompression; a null layer throws
        // NullPointerException.
        return !layer.equalsIgnoreCase("趣味故事") &&
                !layer.equalsIgnoreCase("八戒学唐诗") &&
                !layer.equalsIgnoreCase("小歌手") &&
                !layer.equalsIgnoreCase("拍拍鼓") &&
                !layer.equalsIgnoreCase("趣味积木");

    }

    /**
     * 是否需要展示下载通知栏开关
     */
    public static boolean isNotificationSwitch() {

        // A null machineName matches no entry, so the switch stays on.
        for (int i = 0; i < UNSWITCHACT.length; i++) {
            if (UNSWITCHACT[i].equalsIgnoreCase(AppConfig.machineName)) {
                return false;
            }
        }
        return true;
    }
}
