package com.jalnenor.chemistry.chemlib.util;

import java.util.Enumeration;

/**
 * Specifies an interface for iterating over major and minor ticks
 * and their corresponding legitimate tick labels from a scale model.
 * @see ScaleModel#majorTicks
 * @see ScaleModel#minorTicks
 */
public interface TickIterator extends Enumeration<Double>
   {
   /**
   Returns the first tick of the set. This usually resets the iterator
   so that the following call to nextTick returns the tick at
   the beginning of the range.
   @return the double value of the first tick in the iterator's
   set. This pertains regardless of the iteration step.
   */
   public double firstTick();
   /**
   Returns the last tick of the iterator
   @return last tick in the set. This pertains regardless of the
   iteration step.
   */
   public double lastTick();
   /**
   Returns the next tick in the set.
   @return next tick in the set.
   */
   public double nextTick();
   /**
   Gets first tick position in view coordinates.
   @return integral tick position in view coordinates
   @see #firstTick()
   @see #getPosition()
   */
   public int firstPosition();
   /**
   Gets last tick position in view coordinates.
   @return last tick position in view coordinates
   @see #lastTick()
   @see #getPosition()
   */
   public int  lastPosition();
   /**
   Gets next tick position in view coordinates.
   @return next tick number corresponding to the view coordinates
   @see #nextTick()
   @see #getPosition()
   */
   public int nextPosition();
   /**
   Returns current tick position in view coordinates
   @return current tick number corresponding to the view coordinates.
   @see #nextPosition()
   @see #nextTick()
   */
   public int getPosition();
   }
