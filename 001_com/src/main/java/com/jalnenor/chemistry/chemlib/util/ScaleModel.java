package com.jalnenor.chemistry.chemlib.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;

/**
A scale model is a data model containing the set of labeled
ticks mapped to the 1D interpolating function specified
by a range model. The model is specified by a minimum and maximum
number; a starting tick position, step, and number of major ticks
between start and end; and an additional number of minor ticks
between major ticks. The model supports automatic scaling
to suggest sensible choices for the tick positions and range
model interpolation.
@see RangeModel1D
@see TickIterator
*/
public class ScaleModel
   {
   /// Allow adjustment of scale minimum
   public static final int ADJUST_SCALE_MINIMUM =  1;
   /// Allow adjustment of scale maximum
   public static final int ADJUST_SCALE_MAXIMUM =  2;
   /// Allow adjustment of scale increment
   public static final int ADJUST_SCALE_INCREMENT = 4;
   /// Allow adjustment of scale increment to integer value
   public static final int ADJUST_SCALE_INT_INCREMENT = 8;
   /// Allow adjustment of interpolation function minimum
   public static final int ADJUST_MINIMUM =  16;
   /// Allow adjustment of interpolation function maximum
   public static final int ADJUST_MAXIMUM =  32;
   /// Enable all scale adjustment modes
   public static final int ADJUST_SCALE_ALL = 255;

   /// Scale increment values tested during scale adjustment
   protected static double inc[] = {0.1,0.125,0.2,0.25,0.5,1,1.25,2,2.5,5,10,12.5,20,25,50,100};
   /// Initial scale minimum
   protected double minimum0 = 0;
   /// Initial scale maximum
   protected double maximum0 = 100;
   /// Initial scale increment
   protected double increment0 = 10;
   /// Range model used to map scale positions
   RangeModel1D range_model = null;
   /// Lowest possible tick
   protected double minimum = 0;
   /// Highest possible tick
   protected double maximum = 100;
   /// Step between ticks
   protected double increment = 10;
   /// Spacing between minor ticks
   protected double increment_minor;
   /// Number of displayable major ticks
   protected int num_major_ticks = 11;
   /// Number of displayable minor ticks
   protected int num_minor_ticks = 1;
   /// Maximum allowed major ticks
   protected int max_major_ticks = 11;
   /// Maximum allowed minor ticks
   protected int max_minor_ticks = 1;
   /// Scale adjustment flags--combination of ADJUST_... flags
   protected int adjustment = ADJUST_SCALE_ALL;
   /// Use floating point labels
   protected int float_labels;
   /**
   Margin with which to clamp the interpolation mapping function. That is,
   after the the function world minimum and maximum are determined
   from the scale minimum and maximum, they are adjusted by
   this number multiplied by the scale increment. This results in a
   margin between the scale minimum and maximum and the end points of
   the interpolation function.
   */
   protected static final double scale_margin = 0.3333333;
   /// Format of the scale labels
   DecimalFormat format = null,
                 format2 = null;
   /**
   Iterates over major tick values for model
   */
   public class MajorTickIterator implements TickIterator
      {
      /**
       * Index of the next major tick, counted in increments from the scale minimum. The tick value
       * is minimum + increment*index.
       */
      int index;
      int istart, iend;
      int istep;
      double pos;

      protected MajorTickIterator()
         {
         this(1);
         }

      /**
       * The index range is computed once here. Tick values are still recomputed from the current
       * minimum and increment on every call.
       */
      protected MajorTickIterator(int step)
         {
         int indices[] = new int[2];
         
         computeMajorTickIndices(indices);
         istart = index = indices[0];
         iend = indices[1];
         istep = step;
         // pos is primed so getPosition returns a usable value before the first nextTick call.
         pos = minimum + increment*index;
         }

      public boolean hasMoreElements()
         {
         // With a step above 1 the last returned tick can fall short of iend, because iteration
         // stops once index passes it. Example: istart 0, iend 5 and step 2 return indices 0, 2
         // and 4.
         return index <= iend;
         }

      public Double nextElement()
         {
         return nextTick();
         }

      public double nextTick()
         {
         pos = minimum + increment*index;
         // Returns the tick at the current index and then advances, so index always points one
         // stride past pos.
         index += istep;
         return pos;
         }

      public double firstTick()
         {
         index = istart;
         return nextTick();
         }

      public double lastTick()
         {
         // After lastTick the index is past iend, so hasMoreElements reports false until firstTick
         // resets it.
         index = iend;
         return nextTick();
         }

      public int nextPosition()
         {
         return range_model.transform(nextTick());
         }
      
      public int firstPosition()
         {
         return range_model.transform(firstTick());
         }
      
      public int lastPosition()
         {
         return range_model.transform(lastTick());
         }
      
      public int getPosition()
         {
         return range_model.transform(pos);
         }
      }
   /**
   Iterates over minor tick values for model
   */
   public class MinorTickIterator implements TickIterator
      {
      /**
       * Index in minor tick units, where the tick value is minimum + increment_minor*index. Every
       * (max_minor_ticks + 1)th index falls on a major tick.
       */
      int index;
      int istart, iend;
      double pos;

      protected MinorTickIterator()
         {
         int indices[] = new int[2];
         
         computeMinorTickIndices(indices);
         istart = index = indices[0];
         iend = indices[1];
         pos = minimum + increment_minor*index;
         }

      public boolean hasMoreElements()
         {
         return index <= iend;
         }

      public Double nextElement()
         {
         return nextTick();
         }

      public double nextTick()
         {
         // Major positions are skipped so only minor ticks are returned. Example: with one minor
         // tick per gap, indices 0, 2 and 4 are major and only 1, 3 and 5 are returned.
         while (isMajorTick(index))
            ++index;
         pos = minimum + increment_minor*index++;
         return pos;
         }

      public double firstTick()
         {
         index = istart;
         return nextTick();
         }

      public double lastTick()
         {
         // computeMinorTickIndices moves iend off a major tick when the range allows, so this
         // normally lands on a minor tick.
         index = iend;
         return nextTick();
         }

      public int nextPosition()
         {
         return range_model.transform(nextTick());
         }
      
      public int firstPosition()
         {
         return range_model.transform(firstTick());
         }
      
      public int lastPosition()
         {
         return range_model.transform(lastTick());
         }
      
      public int getPosition()
         {
         return range_model.transform(pos);
         }
      }
   /**
   Iterates over labels for tick values for model
   */
   public class LabelIterator implements Enumeration<String>
      {
      /**
       * Labels follow the major ticks only, with the same stride.
       */
      TickIterator ticks;
      
      protected LabelIterator()
         {
         this(1);
         }

      protected LabelIterator(int istep)
         {
         ticks = new MajorTickIterator(istep);
         }

      public boolean hasMoreElements()
         {
         return ticks.hasMoreElements();
         }

      public String nextElement()
         {
         // Uses the label format set by the last adjustScale, so labels carry the fraction digits
         // the current increment needs.
         return format.format(ticks.nextTick());
         }

      public String nextLabel()
         {
         return format.format(ticks.nextTick());
         }

      public String firstLabel()
         {
         return format.format(ticks.firstTick());
         }

      public String lastLabel()
         {
         return format.format(ticks.lastTick());
         }

      public int getPosition()
         {
         return ticks.getPosition();
         }
      }
   /**
   Allocates component and creates a scale model whose scale
   is computed from the world range of the range model.
   @param range_model range model
   */
   public ScaleModel(RangeModel1D range_model)
      {
      // Both formats must exist before setScale runs, because adjustScale reformats them through
      // optimalLabelFormat.
      format = (DecimalFormat)DecimalFormat.getInstance();
      format2 = (DecimalFormat)DecimalFormat.getInstance();
      this.range_model = range_model;
      // Needs a non-null range model. The initial scale is taken from its world range, with the
      // field default increment of 10.
      setScale();
      }
   /**
   Returns data model to which tick iterators respond
   @return range model
   */
   public final RangeModel1D getRangeModel1D()
      {
      return range_model;
      }
   /**
   Gets default scale minimum
   @return default scale minimum
   */
   public final double getDefaultScaleMinimum()
      {
      return minimum0;
      }
   /**
   Gets default scale maximum
   @return default scale maximum
   */
   public final double getDefaultScaleMaximum()
      {
      return maximum0;
      }
   /**
   Gets default scale increment
   @return default scale increment
   */
   public final double getDefaultScaleIncrement()
      {
      return increment0;
      }
   /**
   Gets minimum data value
   @return minimum data value of data model
   */
   public final double getMinimum()
      {
      return range_model.getWorldMinimum();
      }
   /**
   Gets maximum data value
   @return maximum data value of data model
   */
   public final double getMaximum()
      {
      return range_model.getWorldMaximum();
      }
   /**
   Gets minimum tick value
   @return lowest possible tick
   */
   public final double getScaleMinimum()
      {
      return minimum;
      }
   /**
   Gets maximum tick value
   @return highest possible tick
   */
   public final double getScaleMaximum()
      {
      return maximum;
      }
   /**
   Gets tick deltas
   @return step between ticks
   */
   public final double getScaleIncrement()
      {
      return increment;
      }
   /**
   Gets largest displayable number of major ticks
   @return maximum major ticks
   */
   public final int getMaxMajorTicks()
      {
      return max_major_ticks;
      }
   /**
   Gets largest displayable number of minor ticks
   @return maximum minor ticks
   */
   public final int getMaxMinorTicks()
      {
      return max_minor_ticks;
      }
   /**
   Gets current number of displayable major ticks
   @return current number of major ticks
   */
   public final int getNumMajorTicks()
      {
      return num_major_ticks;
      }
   /**
   Gets current number of displayable minor ticks
   @return current number of minor ticks
   */
   public final int getNumMinorTicks()
      {
      return num_minor_ticks;
      }
   /**
   Retrieves whether to auto-adjust data model minimum
   @return <samp>true</samp> if model minimum is auto-adjusted
   */
   public final boolean adjustMinimum()
      {
      return (adjustment & ADJUST_MINIMUM) != 0;
      }
   /**
   Retrieves whether to auto-adjust data model maximum
   @return <samp>true</samp> if model maximum is auto-adjusted
   */
   public final boolean adjustMaximum()
      {
      return (adjustment & ADJUST_MAXIMUM) != 0;
      }
   /**
   Retrieves whether to auto-adjust scale minimum
   @return <samp>true</samp> if scale minimum is auto-adjusted
   */
   public final boolean adjustScaleMinimum()
      {
      return (adjustment & ADJUST_SCALE_MINIMUM) != 0;
      }
   /**
   Retrieves whether to auto-adjust scale maximum
   @return <samp>true</samp> if scale maximum is auto-adjusted
   */
   public final boolean adjustScaleMaximum()
      {
      return (adjustment & ADJUST_SCALE_MAXIMUM) != 0;
      }
   /**
   Retrieves whether to auto-adjust scale increment
   @return <samp>true</samp> if scale increment is auto-adjusted
   */
   public final boolean adjustScaleIncrement()
      {
      return (adjustment & ADJUST_SCALE_INCREMENT) != 0;
      }
   /**
   Retrieves whether to auto-adjust scale increment as an integer
   @return <samp>true</samp> if the integer increment adjustment flag is set
    */
   public final boolean adjustScaleIntIncrement()
      {
      return (adjustment & ADJUST_SCALE_INT_INCREMENT) != 0;
      }
   /**
   Gets data value of specified major tick
   @param i index of major tick. <samp>0</samp> corresponds to the
   lowest possible tick.
   @return data value corresponding to specified major tick index
   */
   public final double getMajorTick(int i)
      {
      return minimum + i*increment;
      }
   /**
   Determines whether the specified minor tick is a major tick
   @param i minor tick index
   @return <samp>true</samp> if minor tick is a major tick, <samp>false</samp> otherwise
   */
   public final boolean isMajorTick(int i)
      {
      // Minor index i lies on a major tick when it is a multiple of max_minor_ticks + 1. Example:
      // with 4 minor ticks, indices 0, 5 and 10 are major.
      return i % (max_minor_ticks + 1) == 0;
      }
   /**
   Gets scale adjustment flags
   @return OR combination of ADJUST_... constants
   */
   public final int getAdjustmentFlags()
      {
      return adjustment;
      }
   /**
   Sets scale adjustment flags
   @param flags OR combination of ADJUST_... constants
   */
   public final void setAdjustmentFlags(int flags)
      {
      adjustment = flags;
      }
   /**
   Sets the largest allowable number of major ticks. The exact number of
   major ticks can change as the scale increment is changed.
   @param max_major_ticks maximum number of major ticks.
   */
   public void setMaxMajorTicks(int max_major_ticks)
      {
      this.max_major_ticks = max_major_ticks;
      // Readjusts right away. With increment adjustment on, the range is divided by
      // max_major_ticks - 1, so values above 1 are required.
      adjustScale(-1);
      }
   /**
   Sets the largest allowable number of minor ticks between major ticks.
   @param max_minor_ticks maximum number of minor ticks.
   */
   public void setMaxMinorTicks(int max_minor_ticks)
      {
      this.max_minor_ticks = max_minor_ticks;
      // The minor increment and the major-tick test both depend on this count. A zoom of -1 rounds
      // to ratio 0 and leaves the increment as computed.
      adjustScale(-1);
      }
   /**
   Sets the data-model range of the range model.
   @param minimum data-model minimum
   @param maximum data-model maximum
   */
   public final void setWorld(double minimum, double maximum)
      {
      range_model.setWorld(minimum, maximum);
      }
   /**
   Sets the view range of the range model.
   @param minimum view minimum
   @param maximum view maximum
   @see ScaleModel#setWorld
   */
   public final void setView(int minimum, int maximum)
      {
      range_model.setView(minimum, maximum);
      }
   /**
   Formats a value with the label format.
   @param value tick value
   @return formatted value string
   */
   public final String format(double value)
      {
      return format.format(value);
      }
   /**
    * format2 - alternatve formatting with one more fraction digit
    *
    * @param value the value to format
    * @return a string containing the formatted value
    */
   public final String format2(double value)
      {
      return format2.format(value);
      }
   /**
   Computes a reasonable scale increment by dividing the default
   increment by a rounded form of the given zoom ratio.
   @param ratio zoom ratio
   @return reasonable increment
   */
   protected double newIncrement(int ratio)
      {
      int div;
      
      // Ratios below 1 are treated as 1, which returns the default increment unchanged.
      ratio = Math.max(ratio, 1);
      
      // Odd ratios above 1 are rounded down to an even value. Example: 7 becomes 6.
      if (ratio > 1 && ratio % 2 != 0)
         ratio--;
      
      // Strips decimal digits until one leading digit remains in div. ratio then counts the digits
      // removed. Example: 34 leaves div 3 and ratio 1.
      for (div = ratio, ratio = 0; div/10 > 0; ++ratio, div /= 10);
      
      // The leading digit is snapped to 4, 2 or 1. Example: ratio 6 keeps no removed digits, gets
      // div 4, and returns increment0/4.
      if (div >= 4)
         div = 4;
      else if (div >= 2)
         div = 2;
      else
         div = 1;
      if (ratio == 0)
         ratio = div;
      else
         {
         double z;
         int iz;
         
         z = MathX.exp10(ratio);
         // Rounded to an int so the divisor is exact.
         iz = (int)Math.rint(z);
         ratio = div*iz;
         }
      return increment0/ratio;
      }
   /**
   Determines the number of major and minor ticks given the scale
   minimum, maximum, and an increment.
   */
   protected void computeTicks()
      {
      // Truncation drops a partial step at the top. Example: minimum 0, maximum 100 and increment
      // 10 give 11 major ticks, and with one minor tick per gap, 10 minor ticks.
      num_major_ticks = (int)((maximum - minimum)/increment) + 1;
      // Counts only the minor ticks inside the gaps between major ticks.
      num_minor_ticks = (num_major_ticks - 1)*max_minor_ticks;
      }
   /**
   Creates a format displaying just the needed accuracy of the tick values.
   */
   protected void optimalLabelFormat()
      {
      String s;
      DecimalFormatSymbols sym;
      char sep;
      int i, ifrac;
      
      sym = format.getDecimalFormatSymbols();
      sep = sym.getDecimalSeparator();
      // Eight fraction digits are printed first so the significant digits of the increment can be
      // counted. Any finer digits are rounded away.
      format.setMinimumFractionDigits(8);
      format.setMaximumFractionDigits(8);
      s = format.format(increment);
      // Walks back over trailing zeros and stops at the decimal separator.
      for (i = s.length() - 1, ifrac = 0; i > 0 && s.charAt(i) == '0' && s.charAt(i) != sep; --i);
      // Counts the remaining digits back to the separator. Example: an increment of 0.25 prints as
      // 0.25000000 and yields 2 digits. An increment of 10 yields 0.
      for (; i > 0 && s.charAt(i) != sep; --i, ++ifrac);
      format.setMinimumFractionDigits(ifrac);
      format.setMaximumFractionDigits(ifrac);
      // format2 keeps one extra digit and is used for the longest-label estimate.
      format2.setMinimumFractionDigits(ifrac + 1);
      format2.setMaximumFractionDigits(ifrac + 1);
      }
   /**
   Resets the scale to its default minimum, maximum, and increment
   without applying any scale adjustment.
   */
   public void resetScale()
      {
      // Clearing the flags makes the defaults apply as given, with no rounding and no change to
      // the world range. The caller's flags are restored afterwards.
      int adjustment_save = adjustment;
      
      adjustment = 0;
      setScale(minimum0, maximum0, increment0);
      adjustment = adjustment_save;
      }
   /**
    * Computes the scale and world to values from the range_model. This
    * is a convenience function and is equivalent to:
    * setScale(range_model.getWorldMinimum(),
    *          range_model.getWorldMaximum(),
    *          increment);
    */
   public void setScale()
      {
      // Passes the current increment so the step is kept unless the adjustment flags replace it.
      setScale(range_model.getWorldMinimum(),
               range_model.getWorldMaximum(),
               increment);
      }
   /**
   Sets the scale components including the increment. This is a convenience function
   and is equivalent to:
   <pre>
   setScale(minimum, maximum, 0)
   </pre>
   @param minimum lowest possible tick
   @param maximum highest possible tick
   @see #setScale(double, double, double)
   */
   public void setScale(double minimum, double maximum)
      {
      setScale(minimum, maximum, 0);
      }
   /**
   Sets the scale components including the increment.
   @param minimum lowest possible tick
   @param maximum highest possible tick
   @param increment step between ticks or 0 to keep the step unchanged.
   @see #setScale(double, double)
   */
   public void setScale(double minimum, double maximum, double increment)
      {
      this.minimum = minimum;
      this.maximum = maximum;
      // Zero means keep the current step.
      if (increment != 0)
         this.increment = increment;
      // Adjustment runs before the margin is computed, so the margin uses the final increment.
      adjustScale(-1);
      if (adjustMinimum() || adjustMaximum())
         {
         /*
         Compute the interpolation end points around the scale
         minimum and maximum points offset by the minimum margin.
         */
         double margin = this.increment*scale_margin;
         // Example: an increment of 10 gives a margin of about 3.33, so a scale from 0 to 100 maps
         // a world range of about -3.33 to 103.33. An end that is not adjusted keeps the range
         // model's current world value.
         double w_minimum = getMinimum(),
                w_maximum = getMaximum();
         
         if (adjustMinimum())
            w_minimum = this.minimum - margin;
         if (adjustMaximum())
            w_maximum = this.maximum + margin;
         setWorld(w_minimum, w_maximum);
         }
      }
   /**
   Sets default scale parameters. This is the value that is
   returned to when <samp>resetScale</samp> is called.
   @param minimum lowest possible tick
   @param maximum highest possible tick
   @param increment step between ticks
   */
   public void setDefaultScale(double minimum, double maximum, double increment)
      {
      this.minimum0 = minimum;
      this.maximum0 = maximum;
      // Only stored here. The current scale is unchanged until resetScale is called.
      this.increment0 = increment;
      }
   /**
   Adjusts scale minimum, maximum, and increment based on an optional zoom
   factor and the current adjustment flags. Labels are formatted with the
   minimum number of decimal digits needed, taking into account the tick
   increment.
   
   @param zoom zoom factor. When <samp>zoom/100</samp> rounds to a positive
   ratio, the increment is derived from the default increment divided by
   that ratio; otherwise the zoom factor has no effect.
   @see #setAdjustmentFlags */
   public void adjustScale(int zoom)
      {
      double zmin = minimum,
             zmax = maximum;
      // Rounds zoom to hundreds. Values such as -1 or 49 give 0 and leave the increment alone.
      // Example: 150 gives ratio 2.
      int ratio = (int)Math.rint(zoom/100.);
      
      // Only an exactly zero span passes this test, because Double.MIN_VALUE is the smallest
      // positive double. The working range is widened by 1 on each side so the step search and
      // rounding get a nonzero span. The stored minimum and maximum are not changed here.
      if (Math.abs(zmin - zmax) < Double.MIN_VALUE)
         {
         --zmin;
         ++zmax;
         }
      if (adjustScaleIncrement())
         {
         double zmindiff, zinc;
         int i, index;
         double zfac;
         
         // The target step divides the range into max_major_ticks - 1 gaps. zfac scales the
         // candidate steps in inc to the magnitude of that target.
         for (i = 0, index = 0, zmindiff = Double.MAX_VALUE,
                  zinc = Math.abs(zmax - zmin)/(max_major_ticks - 1),
                  zfac = Math.floor(MathX.log10(zinc)),
                  zfac = MathX.exp10(zfac); i < 16; ++i)
            {
            // Keeps the candidate nearest the target. On a tie the earlier, smaller candidate wins
            // because the comparison is strict.
            double zdiff = Math.abs(inc[i]*zfac - zinc);
            if (zdiff < zmindiff)
               {
               zmindiff = zdiff;
               index = i;
               }
            }
         increment = inc[index]*zfac;
         // A reversed range gets a negative step, so ticks still run from zmin toward zmax.
         if (zmax - zmin < 0)
            increment = -increment;
         // The chosen step becomes the base that newIncrement divides when zooming.
         increment0 = increment;
         }
      // newIncrement works from increment0, which the block above has just refreshed when
      // increment adjustment is on.
      if (ratio > 0)
         increment = newIncrement(ratio);
      /*
      Set minor tick increment
      */
      increment_minor = increment/(max_minor_ticks + 1);
      /*
      Adjust minimum and maximum. The nearest major tick
      points on or below the specified minimum and above or on
      the specified maximum points are chosen.
      */
      if (adjustScaleMinimum())
         {
         // Rounds down to a multiple of the step. Example: zmin 3 with step 10 gives 0. The check
         // below covers a product that lands just above zmin.
         minimum = Math.floor(zmin/increment)*increment;
         if (minimum > zmin)
            minimum -= increment;
         }
      if (adjustScaleMaximum())
         {
         // Rounds up to a multiple of the step. Example: zmax 97 with step 10 gives 90, which is
         // then raised to 100.
         maximum = Math.floor(zmax/increment)*increment;
         if (maximum < zmax)
            maximum += increment;
         }
      // The label format and tick counts depend on the final increment and limits, so they are
      // updated last.
      optimalLabelFormat();
      computeTicks();
      }
   /**
   Gets a iterator object for iterating over the labels.
   @see LabelIterator
   @see #majorTicks
   @see #minorTicks
   */
   public LabelIterator labels()
      {
      return new LabelIterator();
      }
   /**
   Returns an iterator object for iterating over the labels.
   @param istep increment of tick points traversed by iterator
   @see LabelIterator
   */
   public LabelIterator labels(int istep)
      {
      return new LabelIterator(istep);
      }
   /**
   Returns an iterator for iterating over major ticks.
   <pre>
   Enumeration<Double> ticks = model.majorTicks();
   
   while (ticks.hasMoreElements())
      System.out.println(ticks.nextElement());
   </pre>
   @see MajorTickIterator
   */
   public TickIterator majorTicks()
      {
      return new MajorTickIterator();
      }
   /**
   Returns an iterator for iterating over minor ticks.
   @see MinorTickIterator
   */
   public TickIterator minorTicks()
      {
      return new MinorTickIterator();
      }
   /**
   <p>
   Gets the minor tick range for all minor ticks visible within the visible range
   defined by the data model. The ticks are ordered as
   <pre>
   start,start+1,...,end-1,end
   </pre>
   </p>
   @param indices array returned
   */
   protected void computeMinorTickIndices(int indices[])
      {
      int i, imin, imax, istart, iend, num_ticks;

      // Number of minor tick slots from minimum to maximum inclusive. abs covers a negative step.
      num_ticks = Math.abs((int)((maximum - minimum)/increment_minor)) + 1;
      /*
      Find the tick range of the visible range
      */
      imin = range_model.getViewMinimum();
      // Each view end point is mapped through the range model and turned into a minor tick index
      // relative to the scale minimum. Truncation rounds toward zero.
      imin = (int)((range_model.transform(imin) - minimum)/increment_minor);
      imax = range_model.getViewMaximum();
      imax = (int)((range_model.transform(imax) - minimum)/increment_minor);
      // Ordered so a reversed view still gives start <= end.
      istart = Math.min(imin, imax);
      iend = Math.max(imin, imax);
      /*
      Include neighbors of endpoints
      */
      imin = istart - 2;
      imax = iend + 2;
      /*
      Clip the range to the number of legal ticks
      */
      istart = Math.max(imin, 0);
      // Clipped so no index beyond the last tick is examined.
      iend = Math.min(iend, num_ticks - 1);
      /*
      Now find which ticks in the range fall within the range itself.
      */
      for (i = istart; i <= iend && !range_model.inside(range_model.transform(minimum + i*increment_minor)); ++i);
      istart = i;
      for (i = iend; i >= istart && !range_model.inside(range_model.transform(minimum + i*increment_minor)); --i);
      iend = i;
      /*
      Skip end indices that coincide with major ticks.
      */
      for (; isMajorTick(istart) && istart < iend; ++istart);
      for (; isMajorTick(iend) && iend > istart; --iend);
      indices[0] = istart;
      indices[1] = iend;
      }
   /**
   <p>
   Gets major tick ranges for all major ticks visible within the visible range of
   the major tick point defined by the data model. The ticks are ordered as
   <pre>
   start,start+1,...,end-1,end
   </pre>
   </p>
   @param indices array returned
   @return number of visible ticks
   */
   protected int computeMajorTickIndices(int indices[])
      {
      int i, imin, imax, istart, iend;
      int num_ticks;

      num_ticks = Math.abs((int)((maximum - minimum)/increment)) + 1;
      /*
      Find the tick range of the visible range
      */
      imin = range_model.getViewMinimum();
      // Same mapping as for minor ticks, in major tick units.
      imin = (int)((range_model.transform(imin) - minimum)/increment);
      imax = range_model.getViewMaximum();
      imax = (int)((range_model.transform(imax) - minimum)/increment);
      istart = Math.min(imin, imax);
      iend = Math.max(imin, imax);
      imin = istart;
      imax = iend;
      /*
      Clip the range to the number of legal ticks
      */
      istart = Math.max(imin, 0);
      iend = Math.min(iend, num_ticks - 1);
      /*
      Now find which ticks in the range fall within the range itself.
      */
      for (i = istart; i <= iend && !range_model.inside(range_model.transform(getMajorTick(i))); ++i);
      istart = i;
      for (i = iend; i >= istart && !range_model.inside(range_model.transform(getMajorTick(i))); --i);
      iend = i;
      indices[0] = istart;
      indices[1] = iend;
      // Clamped so an empty range reports 0 rather than a negative count.
      return Math.max(iend - istart + 1, 0);
      }
   /**
    * Computes the longest label string that wll result from the min, max
    * and increment values. This should be used for performing centering
    * of labels on the scale.
    * 
    * @return longest label that can result from the min, max, incr values
    */
    public String getLongestLabel()
    {
      String label1, label2;

      // Uses format2, which has one extra fraction digit. Only the two ends are compared, and on
      // equal length the maximum's label is returned.
      label1 = format2.format(minimum);
      label2 = format2.format(maximum);
      return label1.length() > label2.length() ? label1 : label2;
    }

   }
