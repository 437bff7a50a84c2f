/*
 * Null-tolerant checks on lists.
 */
package ro.velsatra.dailybibleapp.utils;

import java.util.List;

public class ListUtils {

    /**
     * A null list counts as empty.
     */
    public static boolean checkListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean checkListValidPosition(List<?> list, int position) {
        if (checkListEmpty(list))
            return false;
        // For a list of size 3, positions 0 to 2 are valid, and 3 or -1 give false.
        return position >= 0 && position < list.size();
    }
}
