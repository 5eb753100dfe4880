package zero.util;

import java.util.ArrayList;

/**
 * ArrayList implementation of FirstElementList.
 */
public class FirstElementArrayList<E> extends ArrayList<E> implements FirstElementList<E> {
    private static final long serialVersionUID = 1L;
}
