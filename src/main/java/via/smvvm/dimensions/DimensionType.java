/*
 * Names which screen edge a Dimension's size and offset count from.
 */
package via.smvvm.dimensions;

public enum DimensionType {
    TOP,
    BOTTOM
}
