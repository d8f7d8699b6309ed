// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.geometry;

/**
 * The four corners of a detected barcode.
 */
public class Quadrilateral {

    private final Point[] corners;

    public Quadrilateral(Point upperLeft, Point upperRight, Point lowerRight, Point lowerLeft) {
        this.corners = new Point[]{upperLeft, upperRight, lowerRight, lowerLeft};
    }

    public Point[] getCorners() {
        return corners;
    }
}
