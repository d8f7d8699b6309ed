// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.geometry;

/**
 * A point of a detected barcode, in view coordinates.
 */
public class Point {

    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
