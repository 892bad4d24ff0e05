// Stand-in of com.google.mlkit.vision.face.Face (ML Kit) for this machine: one face found by FaceDetector.
package com.google.mlkit.vision.face;

public class Face {
    Face() {
    }
}
