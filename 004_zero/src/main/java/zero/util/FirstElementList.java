package zero.util;

import java.util.List;

/**
 * A list that the global context reads as its first element when no value path is given
 * (e.g. request headers and parameters); "#*" reads the whole list.
 */
public interface FirstElementList<E> extends List<E> {
}
