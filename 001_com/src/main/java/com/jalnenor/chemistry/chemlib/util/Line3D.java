package com.jalnenor.chemistry.chemlib.util;

/**
 * A line in space, the argument type of Shape3D.
 */
public class Line3D {
}
