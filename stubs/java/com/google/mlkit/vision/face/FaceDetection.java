// Stand-in of com.google.mlkit.vision.face.FaceDetection (ML Kit) for this machine.
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient() {
        return new FaceDetector();
    }
}
