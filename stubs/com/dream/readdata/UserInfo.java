package com.dream.readdata;

/**
 * Stand-in for the profile record of the user-profile app: the grade as its app shows it
 * (一年级 … 九年级, 高一 … 高三) and the school stage (1 primary, 2 secondary).
 */
public class UserInfo {
    public String gradeStr;
    public int stage;
}
