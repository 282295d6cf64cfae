package com.dralatro.encrypt;

/**
 * Stand-in for the device licence check of the maker's encrypt library, which can't be had.
 * It always refuses; the service ignores the answer, as it always has.
 */
public class Encrypt {

    public static boolean macCheck() {
        return false;
    }
}
