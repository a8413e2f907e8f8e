package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.filters.Data2DFilterException;
import com.jalnenor.chemistry.chemlib.filters.SpectrumFilter;
import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PeakInterface;
import com.jalnenor.chemistry.chemlib.interfaces.PointInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;
import com.jalnenor.chemistry.chemlib.util.RangeModel1D;
import com.jalnenor.chemistry.chemlib.util.StringRenderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

/**
 * SpectrumPane is a subclass of Data2DPane which allows the display of one or
 * more spectra. A SpectrumPane is created by <code>SpectrumViewer</code> when
 * a spectrum is added to a new pane, or when panes are added using
 * {@link SpectrumViewer#setPaneCount}.
 * 
 */

public class SpectrumPane extends Data2DPane
{
  /**
   * Kept fixed so that serialized panes stay readable after the class changes.
   */
  static final long serialVersionUID = 3811629182515669096L;  // for serialization

  // Local variables

  /** If true, peaks will be labelled with their multiplicity, if possible. */
  protected boolean show_multiplicities = false;
  /** If true, peaks will be draw with a width of two pixels. */
  protected boolean bold_lines = true;

  /**
   * Creates a pane that highlights the peak nearest to the mouse and
   * sets binary markers on shift/control clicks.
   */
  public SpectrumPane()
  {
    super();
    addMouseListener(new HighlightingMode());
    addMouseMotionListener(new HighlightingMode());
    addMouseListener(new SetBinaryMarkersMode()); 
  }


  /**
   * Counts every data model added to this pane, whatever kind of spectrum it is.
   */
  public int getNumSpectra()
  {
    return data_models.size();
  }

  /**
   * Adds a spectrum to the pane.
   * @param spectrum the spectrum to be added
   * @return A pointer to the spectrum added to the SpectrumPane.
   */
  public SpectrumInterface addSpectrum(SpectrumInterface spectrum)
  {
    // Ordinates are normalized before the pane stores the spectrum, so the stored model always has
    // normalized y values.
    spectrum.normalizeOrdinates();
    return (SpectrumInterface) addDataModel(spectrum);
  }

  /**
   * Filters and adds a spectrum to the pane.
   * @param spectrum the spectrum to be added
   * @param filter a Data2DFilter to be used on the spectrum.
   * @return A pointer to the filtered spectrum added to the SpectrumPane.
   */
  public SpectrumInterface addSpectrum(SpectrumInterface spectrum, SpectrumFilter filter)
 throws Data2DFilterException
  {
    if (filter == null) {
      return addSpectrum(spectrum);
    }
    else {
      // The pane stores the filtered result, not the spectrum passed in.
      return addSpectrum((SpectrumInterface) spectrum.filter(filter));
    }
  }

  /**
   * Removes a spectrum from the pane.
   * @param spectrum the spectrum to be removed
   */
  public void removeSpectrum(SpectrumInterface spectrum) {
    removeDataModel(spectrum);
  }

  /**
   * Removes all spectra from the pane.
   */
  public void removeAllSpectra() {
    removeAllDataModels();
  }


  /**
   * Returns the spectrum added to this pane at index 'i.'
   * @return the spectrum added to this pane at index 'i.'
   */
  public SpectrumInterface spectrumAt(int i) {
    return (SpectrumInterface) data_models.elementAt(i);
  }

  /** Accounts for peaks in determining the maximum amplitude of the data. */
  public double getMaxY()
  {
    SpectrumInterface spectrum;
    boolean add_margin = false;

    double ymax = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < data_models.size(); i++) {
      spectrum = (SpectrumInterface) data_models.elementAt(i);
      if (spectrum.isPeak() || spectrum.isPattern()) {
        add_margin = true;
      }
      ymax = Math.max(ymax, spectrum.getMaxY());
    }
    if (ymax == Double.NEGATIVE_INFINITY) {
      ymax = 100.0d;
    }
    // Peak and pattern spectra get extra room above the tallest stick for their labels.
    if (add_margin) {
      // add extra margin for peak labels
      int ytop = range_model.getRangeModel1DY().transform(ymax)-getFontMetrics(getFont()).getAscent();
      ymax = range_model.getRangeModel1DY().transform(ytop);
    }
    return ymax;
  }

  /**
   * Sets the flag to show multiplicities
   */
  public void setShowMultiplicities(boolean show_multiplicities) {
    this.show_multiplicities = show_multiplicities;
  }

  /**
   * Returns the state of the flag which controls showing multiplicities
   */
  public boolean getShowMultiplicities() {
    return this.show_multiplicities;
  }

  /**
   * Draws all data models ('spectra') that have been added to the pane.
   * @param g the Graphics context to draw on.
   */
  public void drawData(Graphics g)
  {
    SpectrumInterface spectrum;
    int i;
    // The caller's colour is restored at the end, because each pass changes it.
    Color foreground = g.getColor();

    for (i = 0; i < data_models.size(); i++) {
      spectrum = (SpectrumInterface) data_models.elementAt(i);
      if (spectrum.isCurve()) {
        g.setColor(colors[i % colors.length]);
        drawCurve(g, spectrum);
      }
    }

    for (i = 0; i < data_models.size(); i++) {
      spectrum = (SpectrumInterface) data_models.elementAt(i);
      if (spectrum.isPeak()) {
        g.setColor(colors[i % colors.length]);
        drawPeaks(g, spectrum);
      }
    }

    for (i = 0; i < data_models.size(); i++) {
      spectrum = (SpectrumInterface) data_models.elementAt(i);
      if (spectrum.isPattern()) {
        g.setColor(colors[i % colors.length]);
        drawPattern(g, spectrum);
      }
    }
    g.setColor(foreground);
  }

  /**
   * Draws the data points of 'spectrum' as a connected curve.
   * @param g the Graphics context to draw on.
   * @param spectrum the spectrum to be drawn
   */
  protected void drawCurve(Graphics g, SpectrumInterface spectrum)
  {
    Polygon p;

    // The spectrum is validated before its points are read.
    spectrum.validate();

    // The units test ignores case and matches any units string that contains "TRANSMITT".
    if (spectrum.isIR() && (spectrum.getUnitsY().toUpperCase().indexOf("TRANSMITT") > -1)) {
      // IR transmittance is drawn with the y direction temporarily switched
      RangeModel1D r = range_model.getRangeModel1DY();
      int dir = r.getDirection();
      // The previous direction is saved and restored right after the transform, so later drawing
      // sees the pane's normal y direction.
      r.setDirection(2);

      p = range_model.transform(spectrum.getPoints(), true, true);
      r.setDirection(dir);
    }
    else {
      p = range_model.transform(spectrum.getPoints(), true, true);
    }

    g.drawPolyline(p.xpoints, p.ypoints, p.npoints);
  }

  /**
   * Draws 'spectrum' as a collection of sticks.  If the peaks have multiplicities,
   * these will be drawn as well.
   * @param g the Graphics context to draw on.
   * @param spectrum the spectrum to be drawn
   */
  protected void drawPeaks(Graphics g, SpectrumInterface spectrum)
  {
    spectrum.validate();
    // Every stick starts at the pixel row of y = 0 and rises to the peak's pixel.
    Point point0 = range_model.transform(0.0d, 0.0d);
    PeakInterface peak;
    RangeModel1D range = range_model.getRangeModel1DX();

    for (Enumeration<PointInterface> e = spectrum.peaks(); e.hasMoreElements();) {
      peak = (PeakInterface) e.nextElement();
      drawPeak(g, range, point0, peak);
    }
  }

  /**
   * Draws a spectrum pattern that is part of 'spectrum'.
   * The pattern will be drawn as a collection of sticks.
   * 
   * @param g the Graphics context to draw on.
   * @param spectrum the spectrum to be drawn
   */
  protected void drawPattern(Graphics g, SpectrumInterface spectrum)
  {
    spectrum.validate();
    Point point0 = range_model.transform(0.0d, 0.0d);
    PeakInterface peak;
    RangeModel1D range = range_model.getRangeModel1DX();

    for (Enumeration<PointInterface> e = spectrum.pattern(); e.hasMoreElements();) {
      peak = (PeakInterface) e.nextElement();
      drawPeak(g, range, point0, peak);
    }
  }

  /**
   * Draws a peak
   * @param g the Graphics context to draw on.
   * @param range the x range model, used to skip peaks outside the visible range.
   * @param point0 is the RangeModel's transform applied to the point (0,0),
   * be it top, bottom, or whatever.  It is computed once by the caller, so 
   * the extra computation is avoided.
   * @param peak the peak
   */
  protected void drawPeak(Graphics g, RangeModel1D range, Point point0, PeakInterface peak)
  {
    Point point;
    int cindex = 0;
    String label;

    // Visibility is tested on the transformed pixel x, so peaks outside the x range are not drawn
    // at all.
    point = range_model.transform(peak.getX(), peak.getY());
    if (!range.inside(point.x)) {
      return;
    }
    // With multiplicity labels shown, S, D, T and Q choose colours 0 to 3 and any other label
    // chooses 4, so colors needs at least five entries. The highlight colour wins over the select
    // colour, which wins over the multiplicity colour.
    if (show_multiplicities && (label = peak.getMultiplicity()) != null) {
      if (label.equalsIgnoreCase("S")) {
        cindex = 0;
      }
      else if (label.equalsIgnoreCase("D")) {
        cindex = 1;
      }
      else if (label.equalsIgnoreCase("T")) {
        cindex = 2;
      }
      else if (label.equalsIgnoreCase("Q")) {
        cindex = 3;
      }
      else {
        cindex = 4;
      }
      if (peak.isHighlighted()) {
        g.setColor(getHighlightColor());
      }
      else if (peak.isSelected()) {
        g.setColor(getSelectColor());
      }
      else {
        g.setColor(colors[cindex]);
      }
      g.drawLine(point.x, point0.y, point.x, point.y);
      // The bold stick is widened by a second line one pixel to the right.
      if (bold_lines) {
        g.drawLine(point.x + 1, point0.y, point.x + 1, point.y);
      }
      StringRenderer.drawString(this, g, label, point.x, point.y, 66);
    }
    else {
      // Without labels, a peak that is neither highlighted nor selected keeps whatever colour is
      // current on g.
      if (peak.isHighlighted()) {
        g.setColor(getHighlightColor());
      }
      else if (peak.isSelected()) {
        g.setColor(getSelectColor());
      }
      g.drawLine(point.x, point0.y, point.x, point.y);
    }
  }


  /**
   * Returns the closest peak horizontally within 10 pixels of the point 'p' below 'p'
   * in any of the SpectrumClass.PEAK_LIST or SpectrumClass.PATTERN data models.
   * @return the closest peak within 10 pixels of the point 'p' below 'p,' or null
   * if there are no peaks in 'p''s immediate vicinity.
   */
  protected PeakInterface findClosestPeak(Point p)
  {
    SpectrumInterface spectrum;
    Enumeration<Data2DInterface> m;
    Enumeration<PointInterface> e;
    Enumeration<PointInterface> e1;
    PeakInterface peak, closest;
    int x, y, delta;

    RangeModel1D rx = range_model.getRangeModel1DX();
    RangeModel1D ry = range_model.getRangeModel1DY();

    closest = null;
    x = p.x;
    // A peak qualifies only if its top pixel lies above p.y + 5. The pointer may be over the
    // stick, above its top, or up to 5 pixels below it.
    y = p.y + 5;  // return peaks that are within 5 pixels of the mousedown

    for (m = data_models.elements(); m.hasMoreElements();) {
      spectrum = (SpectrumInterface) m.nextElement();
      if (spectrum.isPeak() || spectrum.isPattern()) {
        for (e = spectrum.peaks(); e.hasMoreElements();) {
          peak = (PeakInterface) e.nextElement();
          delta = Math.abs(rx.transform(peak.getX()) - x);
          // The horizontal distance must be under 10 pixels. Because the comparison is strict, the
          // first peak found wins a tie.
          if ((delta < 10) && (y > ry.transform(peak.getY()))) {
            if (closest != null) {
              if (delta < Math.abs(rx.transform(closest.getX()) - x)) {
                closest = peak;
              }
            }
            else {
              closest = peak;
            }
          }
        }
        for (e1 = spectrum.pattern(); e1.hasMoreElements();) {
          peak = (PeakInterface) e1.nextElement();
          delta = Math.abs(rx.transform(peak.getX()) - x);
          if ((delta < 10) && (y > ry.transform(peak.getY()))) {
            if (closest != null) {
              if (delta < Math.abs(rx.transform(closest.getX()) - x)) {
                closest = peak;
              }
            }
            else {
              closest = peak;
            }
          }
        }
      }
    }
    return closest;
  }

  /**
   * Changes the highlighted peak to 'peak_to_be_highlighted,' removing highlighting on the
   * old highlighted peak (if any).
   * @param peak_to_be_highlighted the peak to be highlighted,
   * or null
   */
  protected void highlightPeak(PeakInterface peak_to_be_highlighted)
  {
    SpectrumInterface spectrum;
    Enumeration<Data2DInterface> m;
    Enumeration<PointInterface> e;
    Enumeration<PointInterface> e1;
    PeakInterface peak;
    int changes = 0;

    // Returning early when the peak is already highlighted avoids a repaint on every mouse move
    // over the same peak.
    if ((peak_to_be_highlighted != null) && peak_to_be_highlighted.isHighlighted()) {
      return;
    }
    if (peak_to_be_highlighted != null) {
      peak_to_be_highlighted.setState(peak_to_be_highlighted.getState() | 1);
      changes++;
    }

    for (m = data_models.elements(); m.hasMoreElements();) {
      spectrum = (SpectrumInterface) m.nextElement();
      if (spectrum.isPeak() || spectrum.isPattern()) {
        for (e = spectrum.peaks(); e.hasMoreElements();) {
          peak = (PeakInterface) e.nextElement();
          if ((peak != peak_to_be_highlighted) && peak.isHighlighted()) {
            peak.setState(peak.getState() & ~1);
            changes++;
          }
        }
        for (e1 = spectrum.pattern(); e1.hasMoreElements();) {
          peak = (PeakInterface) e1.nextElement();
          if ((peak != peak_to_be_highlighted) && peak.isHighlighted()) {
            peak.setState(peak.getState() & ~1);
            changes++;
          }
        }
      }
    }
    // The pane repaints only when some flag actually changed.
    if (changes > 0) {
      repaint();
    }
  }

  /**
   * Highlight mode: highlights the closest peak within 10 pixels or so of
   * the mouse and marks its position on the axes.
   */
  protected class HighlightingMode extends MouseAdapter implements MouseMotionListener  {
    public void mouseDragged(MouseEvent e)
    {
    }
    public void mouseMoved(MouseEvent e)
    {
      PeakInterface peak;

      // The axis markers follow the found peak's coordinates and are cleared when no peak is near.
      peak = findClosestPeak(e.getPoint());
      if (peak == null) {
        if (axis_x != null)
          axis_x.removeAllMarkers();
        if (axis_y != null)
          axis_y.removeAllMarkers();
      }
      else {
        if (axis_x != null) {
          axis_x.setMarker(peak.getX());
        }
        if (axis_y != null) {
          axis_y.setMarker(peak.getY());
        }
      }
      highlightPeak(peak);
    }
    public void mouseExited(MouseEvent e)
    {
      if (axis_x != null)
        axis_x.removeAllMarkers();
      if (axis_y != null)
        axis_y.removeAllMarkers();
      // Passing null clears every highlight when the mouse leaves the pane.
      highlightPeak(null);
    }
  };


  /**
   * Sets or removes binary markers on the x axis on shift/control clicks.
   */
  protected class SetBinaryMarkersMode extends MouseAdapter {
    private boolean validModifiers(MouseEvent e) 
    {
      if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
        return false;
      }
      if (!e.isShiftDown()) {
        return false;
      }
      return true;
    }
    public void mouseClicked(MouseEvent e)
    {
      double position;

      // the button is already released when the click is reported
      if ((axis_x == null) || (e.getButton() != MouseEvent.BUTTON1)) {
        return;
      }

      // The click's pixel x is converted to a data value on the x axis.
      position = range_model.getRangeModel1DX().transform(e.getX());

      // Shift plus control clears all markers. Shift alone sets a marker with true and control
      // alone sets one with false. A plain click does nothing.
      if (e.isShiftDown() && e.isControlDown()) {
        axis_x.removeAllBinaryMarkers();
      }
      else if (e.isShiftDown()) {
        axis_x.setBinaryMarker(position, true);
      }
      else if (e.isControlDown())   {
        axis_x.setBinaryMarker(position, false);
      }
    }
  };

}
