package com.galmevik.mndb.common.spectrumdef;

/**
 * For Points2D, getNumPoints is the product of both dimensions, not the row count.
 */
public interface PointsInterface {

    // Returns the number of points in the Points object
    public int getNumPoints();

    /**
     * Returns a string representation of the object in JSON format.
     * @return JSON string representation of the object.
     */
    String toJSONString();

}
