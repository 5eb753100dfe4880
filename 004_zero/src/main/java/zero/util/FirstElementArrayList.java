package zero.util;

import java.util.ArrayList;

/**
 * ArrayList implementation of FirstElementList.
 */
public class FirstElementArrayList<E> extends ArrayList<E> implements FirstElementList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * @return the first element as text ("" when there is none), e.g. the value of a request
     *         parameter read with "#*"
     */
    @Override
    public String toString() {
        return isEmpty() ? "" : String.valueOf(get(0));
    }
}
