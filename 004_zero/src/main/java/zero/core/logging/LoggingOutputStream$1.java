/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package zero.core.logging;

class LoggingOutputStream$1 {
}
