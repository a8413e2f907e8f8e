/*
 * Picks the pane class from a type string, giving a SpectrumPane for any type containing
 * "SPECTRUM" and passing other types to the parent factory.
 */
package com.jalnenor.chemistry.chemlib.viewers;

public class SpectrumPaneFactory extends Data2DPaneFactory
{
  public Data2DPane createPane(String type)
  {
    // The match is a case-sensitive substring test, so "SPECTRUM" anywhere in the type qualifies.
    if (type.indexOf("SPECTRUM") >= 0) {
      return new SpectrumPane();
    }
    else {
      return super.createPane(type);
    }
  }
}
