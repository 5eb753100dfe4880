package zero.test.util;

/**
 * Represents an operation that can be executed against all elements of a {@link Iterable} object (i.e. a traversable object).
 */
public interface Visitor<T> {

  /**
   * Visits an element of an {@link Iterable} object.
   * 
   * @param element
   *          element to visit
   */
  void visit(T element);

}
