/*
 * Declares a final class with no members or behavior.
 */
package ads.metadata;

public final class EmptyHolder {
}
