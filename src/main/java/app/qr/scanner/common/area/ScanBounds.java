/*
 * Holds the scan box's four edges in static fields, so every reader and writer shares one box for
 * the whole process.
 */
package app.qr.scanner.common.area;

/**
 * The box at the centre of the framing rect, set by DecodeHandler.
 */
public class ScanBounds {
    public static char left;
    public static char top;
    public static char right;
    public static char bottom;
}
