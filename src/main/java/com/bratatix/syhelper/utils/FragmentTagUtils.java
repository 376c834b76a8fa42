/*
 * Makes tags by appending a static counter to the prefix, so successive calls give different tags,
 * for example "a1" and then "a2".
 */
package com.bratatix.syhelper.utils;

public class FragmentTagUtils {
    private static int index = 0;

    public static String getTag(String tag) {
        return tag + (++index);
    }
}
