package com.jalnenor.chemistry.chemlib.util;

/**
A Shape3D is an abstract class for objects that occupy a volume
in a space. A shape's boundary can have arbirarily odd shapes. Shapes
support containment testing for points and intersection testing
for lines.
*/
public abstract class Shape3D implements Cloneable
   {
   /**
    * Creates 3D shape
    */
   protected Shape3D()
      {
      }
   /**
    * Checks whether one object is equal to this shape. The default
    * implementation tests for identity.
    * 
    * @param obj object to compare
    * @return <code>true</code> when objects are equal.
    */
   public boolean equals(Object obj)
      {
      // Object identity. Subclasses that redefine equality must also override hashCode, which this
      // class leaves to Object.
      return super.equals(obj);
      }
   /**
   Tests whether this shape contains a 3D point
   @param point point to test
   @return <samp>true</samp> if point is contained within shape. The default implementation
   always returns false.
   */
   public boolean contains(Point3D point)
      {
      // The base shape contains no point. Subclasses must override this.
      return false;
      }
/**
   Tests whether this shape intersects a 3D line
   @param line line to test
   @return <samp>true</samp> if line intersects shape. The default implementation
   always returns false.
   */
   public boolean intersects(Line3D line)
      {
      return false;
      }
   /**
   Gets the points where a 3D line intersects this shape
   @param line line to test
   @return list of points (in an array) that intersect the line. The default is <samp>null</samp>.
   */
   public Point3D[] pointsOfIntersection(Line3D line)
      {
      // Returns null rather than an empty array, so callers must check for null before iterating.
      return null;
      }
   }
