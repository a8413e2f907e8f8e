package com.jalnenor.chemistry.chemlib.util;

/**
 * A point in the plane, the argument type of Shape2D.
 */
public class Point2D {
}
