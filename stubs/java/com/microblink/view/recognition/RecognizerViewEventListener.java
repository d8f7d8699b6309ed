// Stand-in for the barcode recognizer SDK (com.microblink), which no registry here serves.
package com.microblink.view.recognition;

import com.microblink.geometry.Point;
import com.microblink.geometry.Quadrilateral;

import java.util.List;

public interface RecognizerViewEventListener {

    void onNothingDetected();

    void onDisplayPointsOfInterest(List<Point> points, DetectionStatus detectionStatus);

    void onDisplayQuadrilateralObject(Quadrilateral quad, DetectionStatus detectionStatus);
}
