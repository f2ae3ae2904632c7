// Stand-in for the UVC camera library (stubs/): settings of the preview.
package com.herohan.uvcapp;

public class PreviewConfig {
    private int rotation;

    public PreviewConfig setRotation(int rotation) {
        this.rotation = rotation;
        return this;
    }

    public int getRotation() {
        return rotation;
    }
}
