/*
 * Small string helpers: a test against several prefixes, and a search of paths by their file name.
 */
package com.briritro.framecapture;

import java.util.List;

public class Strings {

    /**
     * Returns false for an empty prefix array.
     */
    public static boolean startsWith(String[] prefixes, String s) {
        for (String prefix : prefixes) {
            if (s.startsWith(prefix))
                return true;
        }
        return false;
    }

    /**
     * Index of the first path whose last segment equals name, or -1.
     */
    public static int containsName(List<String> paths, String name) {
        for (int i = 0; i < paths.size(); i++) {
            if (Util.getFileNameFromPath(paths.get(i)).equals(name))
                return i;
        }
        return -1;
    }
}
