package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.filters.Data2DFilterException;
import com.jalnenor.chemistry.chemlib.filters.Data2DFilterInterface;
import com.jalnenor.chemistry.chemlib.filters.Data2DFilterListener;
import com.jalnenor.chemistry.chemlib.filters.SpectrumFilter;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumClass;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>SpectrumViewer is a subclass of Data2DViewer which allows the display of one or
 * more plotted spectra. A SpectrumViewer must display a spectrum of a certain class, as defined
 * in the SpectrumClass interface.  The actual class of spectrum that the SpectrumViewer 
 * will display is chosen when the SpectrumViewer is instantiated.  
 * An attempt to add a spectrum that is not congruent with the viewer's class causes
 * an IllegalArgumentException.</p>
 * 
 * <p>Any data that is added to a SpectrumViewer is also passed through any
 * filters added to the SpectrumViewer.  A filter is applied to the data when
 * <code> filter.willPassThrough(data) </code> returns false and
 * <code> filter.willBeFiltered(data) </code> returns true.</p>
 * 
 */

public class SpectrumViewer extends Data2DViewer implements SpectrumClass
{
  static final long serialVersionUID = -4543671347451402416L;  // for serialization

  // Local variables

  /** the class of spectrum */
  protected int spectrum_class = 0;
  /** a list of filters connected to the viewer */
  protected Vector<Data2DFilterInterface> filters = new Vector<Data2DFilterInterface>();
  /** a list of listeners that have been added to the viewer */
  protected Vector<Data2DFilterListener> listeners = new Vector<Data2DFilterListener>();
  /** controls the multiplicity labels on SpectrumPanes */
  protected boolean show_multiplicities = true;

  /**
   * Creates a viewer that displays one pane, on which a spectrum can be displayed.
   * @param spectrum_class a mask of the contents that spectra must have
   * to be displayed.
   */
  protected SpectrumViewer(int spectrum_class)
  {
    super();
    this.spectrum_class = spectrum_class;

    // A new viewer always starts with exactly one pane.
    setPaneCount(1);
  }

  public boolean getShowUserControls()
  {
    return xaxis.getShowUserControls();
  }

  public void setShowUserControls(boolean show_user_controls)
  {
    boolean old = xaxis.getShowUserControls();
    xaxis.setShowUserControls(show_user_controls);
    firePropertyChange("showUserControls", old, show_user_controls);
  }

  /**
   * Sets the state of showing multiplicity labels for every pane
   * in the viewer.
   * @param show_multiplicities If true, instructs the viewer to draw multiplicity labels as
   * given
   */
  public void setShowMultiplicities(boolean show_multiplicities)
  {
    boolean old;

    old = this.show_multiplicities;
    this.show_multiplicities = show_multiplicities;
    // The loop walks a copy of the pane list. Every pane is assumed to hold a SpectrumPane.
    Vector<?> list = (Vector<?>)panes.clone();
    SpectrumPane pane;
    
    for (Enumeration<?> e = list.elements(); e.hasMoreElements();) {
      pane = (SpectrumPane)((Pane) e.nextElement()).pane;
      pane.setShowMultiplicities(show_multiplicities);
    }
    firePropertyChange("showMultiplicities", old, show_multiplicities);
  }

  /** Returns true if the viewer displays multiplicity labels */
  public boolean getShowMultiplicities()
  {
    return this.show_multiplicities;
  }


  /**
   * Sets the number of spectrum panes, removing or adding panes at the end.
   * @param num_panes a count of the number of panes to be managed by SpectrumViewer.
   */
  public synchronized void setPaneCount(int num_panes)
  {
    // A count of zero removes every pane and returns without firing the property change.
    if (num_panes == 0) {
      removeAllPanes();
      return;
    }
    int n = getPaneCount();
    int old = n;

    // The count is read again after every change. Surplus panes are removed from the end and
    // missing ones are appended.
    for (; n > num_panes; n = getPaneCount()) {
      removePane(paneAt(n-1));
    }
    for (; n < num_panes; n = getPaneCount()) {
      addPane("SPECTRUM");
    }
    firePropertyChange("paneCount", old, num_panes);
  }


  /**
   * Adds a Filter Listener to the Viewer.
   * @param listener a listener to be added to each filter attached to the Viewer.
   */
  public synchronized void addFilterListener(Data2DFilterListener listener)
  {
    // Every listener is registered on every filter. addFilter does the reverse wiring, so the
    // result is the same whichever is added first.
    listeners.addElement(listener);
    Enumeration<Data2DFilterInterface> e = filters.elements();
    while (e.hasMoreElements()) {
      e.nextElement().addData2DFilterListener(listener);
    }
  }

  /**
   * Removes a Filter Listener from the Viewer.
   * @param listener a listener to be removed from each filter attached to the Viewer.
   */
  public synchronized void removeFilterListener(Data2DFilterListener listener)
  {
    listeners.removeElement(listener);
    Enumeration<Data2DFilterInterface> e = filters.elements();
    while (e.hasMoreElements()) {
      e.nextElement().removeData2DFilterListener(listener);
    }
  }


  /**
   * Adds a filter (ie FFT filter) to the SpectrumViewer.  All filters added to the SpectrumViewer
   * will be applied to any data_model (spectrum) that is added to the viewer.
   * @param filter the filter to be added.
   */
  public synchronized void addFilter(Data2DFilterInterface filter)
  {
    filters.addElement(filter);
    Enumeration<Data2DFilterListener> e = listeners.elements();
    while (e.hasMoreElements()) {
      filter.addData2DFilterListener(e.nextElement());
    }
  }

  /**
   * Removes a filter (ie FFT filter) from the SpectrumViewer.
   * @param filter the filter to be removed.
   */
  public synchronized void removeFilter(Data2DFilterInterface filter)
  {
    filters.removeElement(filter);
    Enumeration<Data2DFilterListener> e = listeners.elements();
    while (e.hasMoreElements()) {
      filter.removeData2DFilterListener(e.nextElement());
    }
  }


  /**
   * Removes all filters attached to the spectrum viewer.
   */
  public synchronized void removeAllFilters()
  {
    // Listeners stay registered on the removed filters.
    filters.removeAllElements();
  }


  /**
   * Adds a spectrum to a new SpectrumPane in the SpectrumViewer.
   * Equivalent to
   * <code>
   * addSpectrum(spectrum, -1)
   * </code>
   * @param spectrum the spectrum to be added to the viewer
   * @exception IllegalArgumentException if 'spectrum' is not of the class
   * displayed by the viewer.
   * @exception Data2DFilterException if a filter has thrown Data2DFilterException.
   */
  public synchronized SpectrumInterface addSpectrum(SpectrumInterface spectrum)
 throws Data2DFilterException
  {
    return addSpectrum(spectrum, -1);
  }


  /**
   * Adds a spectrum to the indicated SpectrumPane in the SpectrumViewer.
   * The spectrum is passed to any spectrum filters
   * that have been added to the SpectrumViewer.
   *
   *
   * @param spectrum the spectrum to be added to the viewer
   * @param index the index of the SpectrumPane where the spectrum is to be displayed.
   * Specify -1 to add a new SpectrumPane that contains only the new spectrum.
   * @return A reference to the (filtered) spectrum.
   * @exception IllegalArgumentException if 'spectrum' is not of the class
   * displayed by the viewer.
   * @exception Data2DFilterException if a filter has thrown Data2DFilterException.
   */
  public synchronized SpectrumInterface addSpectrum(SpectrumInterface spectrum, int index)
 throws Data2DFilterException, IllegalArgumentException
  {
    SpectrumPane pane;
    SpectrumFilter filter = null;

    // Every bit of spectrum_class must be present in the contents mask. For example, class 0101
    // accepts mask 0111 but rejects 0011. A class of 0 accepts every spectrum.
    if ((spectrum.getContentsMask() & spectrum_class) != spectrum_class) {
      throw new IllegalArgumentException("Cannot view this type of spectrum.");
    }

    // The new pane is appended, so its index is the old pane count.
    if (index < 0) {
      index = getPaneCount();     // index of the new pane
      setPaneCount(index+1);      // adds the new pane
    }
    pane = (SpectrumPane) paneAt(index).pane;

    // Filters run in the order they were added, each on the previous filter's output. Every entry
    // must be a SpectrumFilter, or the cast fails.
    for (int i = 0; i < filters.size(); i++) {
      filter = (SpectrumFilter) filters.elementAt(i);
      if (!filter.willPassThrough(spectrum) && filter.willBeFiltered(spectrum)) {
        spectrum = (SpectrumInterface) spectrum.filter(filter);
      }
    }

    // The viewer's multiplicity setting is pushed to the target pane on every add, including panes
    // added later.
    pane.setShowMultiplicities(this.show_multiplicities);
    return pane.addSpectrum(spectrum);
  }


  public void setUnitsX(String units)
    throws Data2DFilterException, IllegalArgumentException
  {
    int num_spectra;
    SpectrumPane pane;
    String old = null;


    // Every spectrum is taken out and added back through addSpectrum, so it passes through the
    // current filters and ordinate normalization again.
    for (int i = 0; i < getPaneCount(); i++) {
      pane = (SpectrumPane) paneAt(i).pane;
      if ((num_spectra = pane.getNumDataModels()) != 0) {
        SpectrumInterface[] saved_spectra;
        saved_spectra = new SpectrumInterface[num_spectra];
        for (int j = 0; j < num_spectra; j++) {
          saved_spectra[j] = (SpectrumInterface) pane.dataModelAt(j);
        }
        pane.removeAllDataModels();
        for (int j = 0; j < num_spectra; j++) {
          addSpectrum(saved_spectra[j], i);
        }
        // The old value comes from the first spectrum of the last non-empty pane. It stays null
        // when all panes are empty.
        old = saved_spectra[0].getUnitsX();
      }
    }
    
    firePropertyChange("unitsX", old, units);
  }


}
