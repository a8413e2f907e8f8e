package com.jalnenor.chemistry.chemlib.util;

/**
 * A line in the plane, the argument type of Shape2D.
 */
public class Line2D {
}
