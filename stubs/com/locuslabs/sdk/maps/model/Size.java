package com.locuslabs.sdk.maps.model;

/**
 * Stand-in for the LocusLabs SDK's pixel size of a marker icon (com.locuslabs.sdk.maps.model.Size).
 */
public class Size {
    final int _width;
    final int _height;

    public Size(int width, int height) {
        _width = width;
        _height = height;
    }
}
