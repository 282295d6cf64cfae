package com.dream.readdata;

import android.content.Context;

import com.dralatro.encrypt.Encryption;

/**
 * Stand-in for the user-profile app's store. It reads the same plain profile file as the
 * Encryption stand-in and turns its "grade=&lt;id&gt;" line into the grade name.
 */
public class UserInfoDb {
    private static final int[] GRADE_IDS = {513, 514, 515, 516, 517, 518, 519, 520, 521, 769, 770, 771};
    private static final String[] GRADE_NAMES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "七年级", "八年级", "九年级", "高一", "高二", "高三"};
    private static UserInfoDb instance;

    public static synchronized UserInfoDb getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoDb();
        }
        return instance;
    }

    /**
     * Throws when there is no profile or it names no known grade.
     */
    public UserInfo getUserInfo() throws Exception {
        String profile = Encryption.jiemiTest();
        if (profile == null) {
            throw new Exception("no user profile");
        }
        for (String line : profile.split("\n")) {
            String[] pair = line.trim().split("=");
            if (pair.length == 2 && pair[0].equals("grade")) {
                int id = Integer.parseInt(pair[1].trim());
                for (int i = 0; i < GRADE_IDS.length; i++) {
                    if (GRADE_IDS[i] == id) {
                        UserInfo info = new UserInfo();
                        info.gradeStr = GRADE_NAMES[i];
                        info.stage = i < 6 ? 1 : 2;
                        return info;
                    }
                }
            }
        }
        throw new Exception("no grade in the user profile");
    }
}
