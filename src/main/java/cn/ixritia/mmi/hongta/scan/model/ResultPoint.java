package cn.ixritia.mmi.hongta.scan.model;

/**
 * Encapsulates a point of interest in an image containing a barcode.
 * 
 */
public interface ResultPoint {

    /**
     * Horizontal position of the point in image coordinates.
     */
    float getX();

    float getY();

}
