package com.jalnenor.chemistry.chemlib.util;

/**
 * A point in space, the argument type of Shape3D.
 */
public class Point3D {
}
