package zero.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates mutable lists.
 */
public class ListFactory {

    /**
     * @return a new mutable list holding the given elements in order
     */
    public static <T> List<T> create(T[] elements) {
        return new ArrayList<T>(Arrays.asList(elements));
    }
}
