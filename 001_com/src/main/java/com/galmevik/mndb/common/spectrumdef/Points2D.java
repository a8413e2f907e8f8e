/*
 * Holds a two-dimensional float grid indexed points[x][y], where numPointsX counts the outer JSON
 * arrays and numPointsY the values in each. The JsonNode constructor fills the grid row by row and
 * stops at the declared sizes. It logs warnings for short or overlong input instead of failing.
 * readFromJSON wraps this constructor and returns an empty 0×0 grid when parsing fails.
 */
package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;

public class Points2D extends Points {

    private int 	    sizeX;
    private int 	    sizeY;
    private float[][]   points;

    public int getNumPointsX() { return sizeX; }
    public int getNumPointsY() { return sizeY; }
    @Override
    public int getNumPoints()  { return sizeX * sizeY; }
    public float[][] getPoints() {
        return points;
    }

    private Points2D() {
        this.sizeX = 0;
        this.sizeY = 0;
        this.points = new float[0][0];
    }

    private Points2D(int sizeX, int sizeY, float[][] points) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.points = points;
    }

    private Points2D(JsonNode node) {
        this.sizeX = node.path("numPointsX").asInt();
        this.sizeY = node.path("numPointsY").asInt();
        // The grid is sized from the declared counts, so any cell the JSON leaves out stays 0.0.
        this.points = new float[this.sizeX][this.sizeY];

        int indexX = 0;
        int count = 0;
        JsonNode pointsNodeX = node.path("points");
        Iterator<JsonNode> elementsX = pointsNodeX.elements();
        // Example: numPointsX 2 and numPointsY 3 with [[1,2,3],[4,5]] fills five cells, leaves
        // points[1][2] at 0.0 and logs count=5 against sizes 2 and 3.
        while (indexX < this.sizeX && elementsX.hasNext()) {
            JsonNode pointsNodeY = elementsX.next();
            int indexY = 0;
            Iterator<JsonNode> elementsY = pointsNodeY.elements();
            while (indexY < this.sizeY && elementsY.hasNext()) {
                JsonNode pointNode = elementsY.next();
                this.points[indexX][indexY++] = pointNode.floatValue();
                count++;
            }
            // Checked after each row, so every overlong inner array gets its own warning.
            if (elementsY.hasNext()) {
                logger.warn("Incongruency in Points2D X array: found trailing points.");
            }
            indexX++;
        }
        if (count != (this.sizeX * this.sizeY)) {
            logger.warn(String.format("Incongruency in points array: count=%d sizeX=%d sizeY=%d", count, this.sizeX, this.sizeY));
        }
        if (elementsX.hasNext()) {
            logger.warn("Incongruency in Points2D X array: found trailing points.");
        }
    }

    public static Points2D readFromJSON(String jsonString)
    {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            if (rootNode != null) {
                return new Points2D(rootNode);
            }
        }
        catch (IOException ex) {
            logger.error(ex);
        }
        // Return an empty Points2D
        return new Points2D();
    }

}
