/*
 * Summarizes a 2D float grid as a tree of weighted centroids and scores how alike two such trees
 * are. createTree gives cell (i, j) the coordinates (i+1, j+1) and finds the weighted centroid of
 * a window. It then splits the window at that centroid into four quadrants, recursing until
 * windows get too narrow or too light. getSimilarity walks two trees in step, comparing the
 * centroids and sums of matching nodes and blending in the mean score of the four matching child
 * pairs. The array overloads build trees with fixed defaults before comparing.
 */
package com.galmevik.mndb.server.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TreeSimilarity2D {

    private static Logger logger = LogManager.getLogger(TreeSimilarity2D.class.getSimpleName());

    /**
     * Each node covers one window. sum is its total weight and (centerX, centerY) its weighted
     * centroid in grid coordinates. Each child is the quadrant below (0) or above (1) the
     * centroid, X digit first, or null where that quadrant was cut off.
     */
    public static class SimilarityTree {
        public double sum;
        public double centerX;
        public double centerY;

        public SimilarityTree child_00;
        public SimilarityTree child_01;
        public SimilarityTree child_10;
        public SimilarityTree child_11;

        public SimilarityTree(double sum, double centerX, double centerY, SimilarityTree child_00, SimilarityTree child_01, SimilarityTree child_10, SimilarityTree child_11) {
            this.sum = sum;
            this.centerX = centerX;
            this.centerY = centerY;
            this.child_00 = child_00;
            this.child_01 = child_01;
            this.child_10 = child_10;
            this.child_11 = child_11;
        }



        public String toString() {
            return TreeSimilarity2D.toJSON(this);
        }
    }

    /**
     * Needs at least one row, because points[0].length sets the column count. With 3 rows and 7
     * columns the first window is [1,3) by [1,7).
     */
    static SimilarityTree createTree(float[][] points) {
        int[] x = new int[points.length];
        for (int i = 0; i < points.length; ++i) {
            x[i] = i + 1;
        }

        int[] y = new int[points[0].length];
        for (int i = 0; i < points[0].length; ++i) {
            y[i] = i + 1;
        }

        float minWindow = 0.16f;
        float threshold = 0.01f;
        int fromX = x[0];
        int toX = x[x.length - 1];
        int fromY = y[0];
        int toY = y[y.length - 1];

        return createTree(x, y, points, fromX, toX, fromY, toY, minWindow, threshold);
    }

    /**
     *
     * @param minWindow - minimal window width to continue splitting
     * @param threshold - minimal window sum to continue search
     */
    static SimilarityTree createTree(int[] X, int[] Y, float[][] Z, double fromX, double toX, double fromY, double toY, float minWindow, float threshold) {
        if (toX - fromX < minWindow) {
            return null;
        }
        if (toY - fromY < minWindow) {
            return null;
        }

        // A negative search result is complemented into an insertion index, so a window starting
        // between grid points begins at the next point.
        int startX = TreeSimilarity1D.binarySearch(X, fromX);
        if (startX < 0) {
            startX = ~startX;
        }

        int startY = TreeSimilarity1D.binarySearch(Y, fromY);
        if (startY < 0) {
            startY = ~startY;
        }

        double sum = 0;
        double centerX = 0;
        double centerY = 0;
        // A cell counts when fromX <= X < toX, and likewise on Y, so at the top level the last row
        // and column lie outside the window. For main's 3x7 grid each of rows 1..2 adds 10.5 over
        // columns 1..6, giving sum = 21, centerX = 1.5 and centerY = 45.9/10.5 ≈ 4.37.
        for (int x = startX; x < X.length && X[x] < toX; ++x) {
            for (int y = startY; y < Y.length && Y[y] < toY; ++y) {
                sum += Z[x][y];
                centerX += X[x] * Z[x][y];
                centerY += Y[y] * Z[x][y];
            }
        }

        // With the default threshold of 0.01, every node's sum is positive, which keeps this
        // division and the sum ratio in getSimilarity away from zero.
        if (sum < threshold) {
            return null;
        }

        centerX /= sum;
        centerY /= sum;

        // A centroid on an edge would leave a zero-width sub-window, so that case yields null.
        if (centerX - fromX < 0.000001 || toX - centerX < 0.000001 || centerY - fromY < 0.000001 || toY - centerY < 0.000001) {
            return null;
        }

        // If the centroid lies within minWindow/4 (0.04 by default) of an edge, no node is made
        // here. The window is cut at the centroid on that side and retried, in the order low X,
        // high X, low Y, high Y.
        if (centerX - fromX < minWindow / 4.0f) {
            return createTree(X, Y, Z, centerX, toX, fromY, toY, minWindow, threshold);
        } else if (toX - centerX < minWindow / 4.0f) {
            return createTree(X, Y, Z, fromX, centerX, fromY, toY, minWindow, threshold);
        } else if (centerY - fromY < minWindow / 4.0f) {
            return createTree(X, Y, Z, fromX, toX, centerY, toY, minWindow, threshold);
        } else if (toY - centerY < minWindow / 4.0f) {
            return createTree(X, Y, Z, fromX, toX, fromY, centerY, minWindow, threshold);
        } else
            return new SimilarityTree (
                    sum,
                    centerX,
                    centerY,
                    createTree(X, Y, Z, fromX, centerX,  fromY, centerY, minWindow, threshold),
                    createTree(X, Y, Z, fromX, centerX,  centerY, toY, minWindow, threshold),
                    createTree(X, Y, Z, centerX, toX,   fromY, centerY, minWindow, threshold),
                    createTree(X, Y, Z, centerX, toX,   centerY, toY, minWindow, threshold)
                    );
    }

    /**
     * Computes the similarity between two trees
     * @param a - the first 'similarity tree'
     * @param b - the second 'similarity tree'
     * @return the similarity value
     */
    public static double getSimilarity(SimilarityTree a, SimilarityTree b) {
        // alpha weights the sum ratio inside C, beta weights this node against its children, and
        // gamma scales centroid distance in grid units.
        double alpha = 0.1;
        double beta = 0.33;
        double gamma = 0.001;

        if (a == null || b == null) {
            return 0;
        } else {
            // The centroid term uses the sum |dx|+|dy|, so only a match on both axes gives
            // 1. For example, dx=2 and dy=3 give exp(-0.005) ≈ 0.995. The sum ratio lies in (0,1],
            // so C stays within 0..1.
            double C = (1 - alpha) * Math.exp(- gamma * (Math.abs(a.centerX - b.centerX) + Math.abs(a.centerY - b.centerY))) + alpha * Math.min(a.sum, b.sum) / Math.max(a.sum, b.sum);

            // Children are paired by position only, and a missing pair adds 0. So two identical
            // leaves score beta = 0.33, and even identical trees score below 1.
            double child_similarity = ((
                    getSimilarity(a.child_00, b.child_00) +
                    getSimilarity(a.child_01, b.child_01) +
                    getSimilarity(a.child_10, b.child_10) +
                    getSimilarity(a.child_11, b.child_11)
            ) ) / 4.0;

            return beta * C  + (1 - beta) * child_similarity;
        }
    }

    /**
     * If an array fails createTree's default width or weight limits, its tree is null and the
     * similarity is 0.
     */
    public static double getSimilarity(SimilarityTree a, float[][] b) {
        return getSimilarity(a,  createTree(b));
    }

    public static double getSimilarity(float[][] a, SimilarityTree b) {
        return getSimilarity(createTree(a),  b);
    }

    public static double getSimilarity(float[][] a, float[][] b) {
        return getSimilarity(createTree(a),  createTree(b));
    }

    /**
     * On a JsonProcessingException the error is logged and result keeps its initial value.
     */
    private static <T> String toJSON(T anything) {
        String result = "";

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(anything);
        } catch (JsonProcessingException ex) {
            logger.error(ex);
        }

        return result;
    }

    /**
     * by swaps the 0.7/4 and 0.2/5 columns of ay, so both trees have equal sums but different
     * centerY values.
     */
    public static void main(String[] args) {

        System.out.println("Hello world");

        float[][] ay = new float[][]
        {
              { .3f, .7f, 4f, .3f, .2f, 5f, .3f },
              { .3f, .7f, 4f, .3f, .2f, 5f, .3f },
              { .3f, .7f, 4f, .3f, .2f, 5f, .3f },
        };

        float[][] by = new float[][]
        {
              { .3f, 4f, .7f, .3f, 5f, .2f, .3f },
              { .3f, 4f, .7f, .3f, 5f, .2f, .3f },
              { .3f, 4f, .7f, .3f, 5f, .2f, .3f },
        };

        System.out.println("ay = " + toJSON(ay));
        System.out.println("by = " + toJSON(by));

        SimilarityTree A = createTree(ay);
        SimilarityTree B = createTree(by);

        System.out.println("A = " + A.toString());
        System.out.println("B = " + B.toString());

        double ans = getSimilarity(A, by);

        System.out.println("Answer is " + ans);

    }


}
