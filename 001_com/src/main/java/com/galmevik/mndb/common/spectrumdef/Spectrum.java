/*
 * Serializable holder for a spectrum's type label, its peak objects and a metadata string. The
 * peaks array is stored untyped and read back either as peaks or as multiplets.
 */
package com.galmevik.mndb.common.spectrumdef;

import java.io.Serializable;

public class Spectrum implements Serializable {
  /**
   * Kept fixed so that previously serialized instances stay readable.
   */
  public static final long serialVersionUID = -2367661876344084993L;

  private String type;
  Object[] peaks;
  private String metaData;

  public Spectrum(String type) {
    this.type = type;
  }

  public Spectrum() {
    this.type="UNDEFINED";
  }

  public String getType() { return type; }
  /**
   * Each cast succeeds only if the stored array was created with a matching component type;
   * otherwise it throws ClassCastException.
   */
  public PeakInterface[] getPeaks() { return (PeakInterface[])peaks; }
  public Multiplet1a[] getMultiplets() { return (Multiplet1a[])peaks; }
  public void setPeaks(Object[] peaks) { this.peaks=peaks; }
  public String getMetaData() {
    return metaData;
  }
  public void setMetaData(String md) {
    this.metaData = md;
  }
  @Override
  public String toString() {
    return "Spectrum of type "+type;
  }
}
