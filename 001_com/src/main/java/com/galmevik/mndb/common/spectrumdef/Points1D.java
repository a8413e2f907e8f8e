/*
 * Holds a one-dimensional array of float samples with its bounding limits, built from JSON by
 * readFromJSON. The private JsonNode constructor sizes the array from numPoints, fills it from the
 * points list, and on any mismatch logs a warning but keeps going. The no-argument constructor
 * supplies the empty fallback that is returned when parsing fails.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;

public class Points1D extends Points {

    private int 	    size;
    private float[]     points;
    private RectF 	    limits;

    @Override
    public int getNumPoints() {
        return size;
    }

    public float[] getPoints() {
        return points;
    }

    public RectF getLimits() {
        return limits;
    }

    private Points1D() {
        size = 0;
        points = new float[0];
        limits = new RectF();
    }

    private Points1D(JsonNode node) {
        // A missing numPoints reads as 0, which gives an empty array whatever the points list
        // holds.
        this.size = node.path("numPoints").asInt();
        this.points = new float[this.size];

        JsonNode pointsNode = node.path("points");
        Iterator<JsonNode> elements = pointsNode.elements();
        int index = 0;
        while (elements.hasNext() && index < this.size)
        {
            JsonNode pointNode = elements.next();
            this.points[index++] = pointNode.floatValue();
        }
        // Example: numPoints 4 with three values leaves points[3] at 0.0 and logs "got 3 points".
        if (index < this.size) {
            logger.warn(String.format("Incongruency in Points1D array: size is %d but got %d points.", this.size, index));
        }
        if (elements.hasNext()) {
            logger.warn("Incongruency in Points1D array: found trailing points.");
        }

        JsonNode limitsNode = node.path("limits");
        if (limitsNode.isMissingNode()) {
            logger.warn("Constructing RectF from missing node.");
        }
        // A missing limits node still yields a RectF, with all four coordinates 0.
        this.limits = new RectF(limitsNode);
    }

    public static Points1D readFromJSON(String jsonString)
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Starts as the empty instance so that an IOException or a null tree still returns a
        // usable object.
        Points1D    result = new Points1D();

        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            if (rootNode != null) {
                result = new Points1D(rootNode);
            }
        }
        catch (IOException ex) {
            logger.error(ex);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("Points1D (%d points) Limits=%s", this.size, limits.toString());
    }
}
