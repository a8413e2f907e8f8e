package com.galmevik.mndb.common.spectrumdef;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.StringTokenizer;

public class QueryPeak
{
  /**
   * Every bound starts as NaN, so a range that the clause never sets reads as NaN rather than 0.
   */
  private double m_px1=Double.NaN, m_px2=Double.NaN;
  private double m_py1=Double.NaN, m_py2=Double.NaN;
  private double m_wx1=Double.NaN, m_wx2=Double.NaN;
  private double m_wy1=Double.NaN, m_wy2=Double.NaN;
  private double m_i1=Double.NaN, m_i2=Double.NaN;
  private String m_type=null;
  private String m_flags=null;
  private Peak1a.PeakMultiplicity m_multiplicity = Peak1a.PeakMultiplicity.UNKNOWN;

  public static QueryPeak parsePeakLine(String line)
  {
    QueryPeak   qp=new QueryPeak();

    // Tokens are split on whitespace; the first one is the peak index and is discarded.
    StringTokenizer tok=new StringTokenizer(line);
    // Skip the leading peak index
    if(tok.hasMoreTokens())
      tok.nextToken();

    while(tok.hasMoreTokens())
    {
      String qualifier=tok.nextToken();
      // Lower-casing makes "Px:" and "px:" equivalent; a token that matches no case below is
      // skipped.
      qualifier=qualifier.toLowerCase();
      switch(qualifier)
      {
        case "px:":
        {
          // Each range qualifier takes exactly two tokens; a line that ends early throws
          // NoSuchElementException and a non-number throws NumberFormatException. Example: "Px:
          // 1.01 1.02" gives m_px1 1.01 and m_px2 1.02, and a repeated qualifier overwrites the
          // earlier pair.
          qp.m_px1=Double.parseDouble(tok.nextToken());
          qp.m_px2=Double.parseDouble(tok.nextToken());
          break;
        }
        case "py:":
        {
          qp.m_py1=Double.parseDouble(tok.nextToken());
          qp.m_py2=Double.parseDouble(tok.nextToken());
          break;
        }
        case "wx:":
        {
          qp.m_wx1=Double.parseDouble(tok.nextToken());
          qp.m_wx2=Double.parseDouble(tok.nextToken());
          break;
        }
        case "wy:":
        {
          qp.m_wy1=Double.parseDouble(tok.nextToken());
          qp.m_wy2=Double.parseDouble(tok.nextToken());
          break;
        }
        case "i:":
        {
          qp.m_i1=Double.parseDouble(tok.nextToken());
          qp.m_i2=Double.parseDouble(tok.nextToken());
          break;
        }
        case "t:":
        {
          qp.m_type=tok.nextToken();
          break;
        }
        case "f:":
        {
          qp.m_flags=tok.nextToken();
          //todo: parse flag string
          break;
        }
        case "c:":
        {
          qp.m_multiplicity=Peak1a.PeakMultiplicity.fromString(tok.nextToken());
          break;
        }
      }
    }
    return qp;
  }

  public double getPosX1() { return m_px1; }
  public double getPosX2() { return m_px2; }
  /**
   * Midpoint of the range, so 1.01 and 1.02 give 1.015; the result is NaN if either bound is
   * unset.
   */
  public double getPosX() { return (m_px1+m_px2)/2.0; }
  public double getWidthX1() { return m_wx1; }
  public double getWidthX2() { return m_wx2; }
  public double getPosY1() { return m_py1; }
  public double getPosY2() { return m_py2; }
  public double getPosY() { return (m_py1+m_py2)/2.0; }
  public double getWidthY1() { return m_wy1; }
  public double getWidthY2() { return m_wy2; }
  public double getIntensity1() { return m_i1; }
  public double getIntensity2() { return m_i2; }
  public String getType() { return m_type; }
  public String getFlags() { return m_flags; }
  public String getMultiplicity() { return m_multiplicity.toString(); }

  /**
   * r must not be null; its min becomes the lower bound and its max the upper bound.
   */
  @JsonProperty("I")
  public void setI(DRange r) {
    m_i1 = r.getMin();
    m_i2 = r.getMax();
  }

  @JsonProperty("Px")
  public void setPx(DRange r) {
    m_px1 = r.getMin();
    m_px2 = r.getMax();
  }

  @JsonProperty("Py")
  public void setPy(DRange r) {
    m_py1 = r.getMin();
    m_py2 = r.getMax();
  }

  @JsonProperty("Wx")
  public void setWx(DRange r) {
    m_wx1 = r.getMin();
    m_wx2 = r.getMax();
  }

  @JsonProperty("Wy")
  public void setWy(DRange r) {
    m_wy1 = r.getMin();
    m_wy2 = r.getMax();
  }

  @JsonProperty("T")
  public void setType(String type) {
    m_type = type;
  }

  @JsonProperty("F")
  public void setFlags(String flags) {
    m_flags = flags;
  }

  @JsonProperty("C")
  public void setMultiplicity(String multiplicity) {
    m_multiplicity = Peak1a.PeakMultiplicity.fromString(multiplicity);
  }

  @Override
  public String toString() {
    // Unset bounds print as NaN and unset type or flags as null, for example "px1:1.01 px2:1.02
    // py1:NaN ...".
    return ""
            + toString("px1", this.getPosX1())
            + toString("px2", this.getPosX2())
            + toString("py1", this.getPosY1())
            + toString("py2", this.getPosY2())
            + toString("wx1", this.getWidthX1())
            + toString("wx2", this.getWidthX2())
            + toString("wy1", this.getWidthY1())
            + toString("wy2", this.getWidthY2())
            + toString("i1", this.getIntensity1())
            + toString("i2", this.getIntensity2())
            + " t:" + this.getType()
            + " f:" + this.getFlags()
            + " c:" + this.getMultiplicity();
  }

  private static String toString(String label, double value) {
    return label + ":" + value + " ";
  }
}
