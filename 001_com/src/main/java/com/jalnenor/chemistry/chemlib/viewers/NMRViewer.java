package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.filters.Data2DFilterException;
import com.jalnenor.chemistry.chemlib.filters.HertzToPpmFilter;
import com.jalnenor.chemistry.chemlib.filters.NMRIntegralFilter;
import com.jalnenor.chemistry.chemlib.filters.PpmToHertzFilter;
import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.interfaces.SpectrumInterface;
import com.jalnenor.chemistry.chemlib.util.Axis;

import java.util.Enumeration;

/**
 * <p>An NMRViewer is a Data2DViewer with support for NMR SPECTRA, ppm units,
 * Hz units, and integral spectra.</p>
 */
public class NMRViewer
		extends SpectrumViewer
{
    static final long serialVersionUID = 7966183424567235505L;

    /**
     * One integral filter instance is shared by all NMRViewers.
     */
    protected static final NMRIntegralFilter integral_filter = new NMRIntegralFilter();

    /**
     * The default scales are used only when the units change while no datasets are present.
     */
    public static Axis.ScaleConfiguration default_ppm_units = new Axis.ScaleConfiguration
            (
                    -0.3,  true,      // Min
                    10.3,  true,      // Max
                    0, true,          // Origin
                    10.0,  true,      // Extent
                    1.0,   true       // Tick spacing
            );

    public static Axis.ScaleConfiguration default_hz_units = new Axis.ScaleConfiguration
            (
                    -30.0,          true,      // Min
                    4030.0,         true,      // Max
                    0,              true,      // Origin
                    4000.0,         true,      // Extent
                    500.0,          true       // Tick spacing
            );

    protected boolean show_integrals = true;
    /**
     * Constructs an empty NMRViewer. Spectra can be added with addSpectrum.
     */
    public NMRViewer()
    {
        super( 256 );
        try
        {
            // Exceptions are only printed. With no datasets yet, this installs the ppm filter and
            // the default ppm scale.
            setUnitsX( "ppm" );
        }
        catch ( Exception e )
        {
            System.out.println( e );
        }
    }

    /**
     * Gets whether integral spectra will be drawn for any added plot-based
     * spectra.
     */
    public boolean getShowIntegrals()
    {
        return show_integrals;
    }

    /**
     * Determines whether or not integral spectra will be shown for any plot-based
     * spectra added to this viewer.
     */
    public void setShowIntegrals( boolean show_integrals )
    {
        // Only the flag is stored. It affects spectra added afterwards through addSpectrum, and
        // integrals already added stay.
        if ( this.show_integrals == show_integrals )
            return;

        this.show_integrals = show_integrals;
    }

    /**
     * Adds a spectrum to this viewer. <br>
     * <br>
     * If integrals are shown and the spectrum is a curve that is not itself an
     * integral, its integral is added to the same pane as well.
     *
     * @param spectrum SpectrumInterface object to view
     * @param index the index of the pane at which to add the spectrum; if
     *              negative, the integral goes to the last pane
     * @return the spectrum as added by the superclass
     *
     */
    public synchronized SpectrumInterface addSpectrum( SpectrumInterface spectrum,
                                                       int index )
            throws Data2DFilterException, IllegalArgumentException
    {
        SpectrumInterface s = super.addSpectrum( spectrum, index );

        // The integral is taken from s, the spectrum as the superclass returned it, not from the
        // argument. Integral spectra are skipped, so an integral is never integrated again.
        if ( getShowIntegrals() && spectrum.isCurve() && !spectrum.isIntegral() )
        {
            // A negative index is resolved to the last pane present after the superclass call.
            if ( index < 0 ) index = getPaneCount() - 1;

            super.addSpectrum( (SpectrumInterface)s.filter( integral_filter ),
                    index );
        }

        return s;
    }

    /**
     * Changes the units for the x axis. Acceptable values are ppm (parts per
     * million) and hz (frequency in Hertz).
     */
    public void setUnitsX( String units )
            throws Data2DFilterException, IllegalArgumentException
    {
        /* Temporarily turn off the integrals while the units change. */

        boolean show_integrals_save = getShowIntegrals();
        setShowIntegrals( false );

        // This is used only to test whether any datasets exist. It is never advanced, so the test
        // at the end gives the same answer as the one below.
        Enumeration<Data2DInterface> e = datasets();
        Axis.ScaleConfiguration d = getCurrentScaleConfigurationX();

        // The auto-adjust flags are saved because the conversion turns them off, so the converted
        // range is not recomputed. They are restored after super.setUnitsX.
        boolean adjust_minimum = d.getAdjustMinimum();
        boolean adjust_maximum = d.getAdjustMaximum();

        double frequency = getSpectrometerFrequency();
        double reference = getReferencePoint();

        units = units.trim();

        removeAllFilters();

        if ( units.equalsIgnoreCase( "ppm" ) )
        {
            addFilter( new HertzToPpmFilter() );

            if ( e.hasMoreElements() )
            {
                /* Adjust the scale configuration to fit the new units. */

                d.setMinimum( ( d.getMinimum() - reference ) / frequency );
                d.setAdjustMinimum( false );
                d.setMaximum( ( d.getMaximum() - reference ) / frequency );
                d.setAdjustMaximum( false );

                xaxis.setWorld( d );
            }
            else
            {
                // If there are no datasets, just set ppm appropriate defaults

                setDefaultScaleConfigurationX( default_ppm_units );
            }

            // Binary markers stay in Hz, with the spectrometer frequency passed as their factor;
            // in Hz mode the factor is 1.0.
            xaxis.setBinaryMarkerUnits( " Hz", frequency );
        }
        else if ( units.equalsIgnoreCase( "Hz" ) )
        {
            addFilter( new PpmToHertzFilter() );

            if ( e.hasMoreElements() )
            {
                /* Adjust the scale configuration to fit the new units. */

                d.setMinimum( d.getMinimum() * frequency + reference );
                d.setAdjustMinimum( false );
                d.setMaximum( d.getMaximum() * frequency + reference );
                d.setAdjustMaximum( false );

                xaxis.setWorld( d );
            }
            else
            {
                // If there are no datasets, just set hz appropriate defaults

                setDefaultScaleConfigurationX( default_hz_units );
            }

            xaxis.setBinaryMarkerUnits( " Hz", 1.0 );
        }

        else
        {
            // When this is thrown, removeAllFilters has already run and show_integrals is still
            // false.
            throw new IllegalArgumentException
                    (
                            "The specified units '" + units
                                    + "' are not supported by this viewer."
                    );
        }

        super.setUnitsX( units );

        if ( e.hasMoreElements() )
        {
            d.setAdjustMinimum( adjust_minimum );
            d.setAdjustMaximum( adjust_maximum );

            xaxis.setWorld( d );
        }

        /* Restore the integrals setting. */

        setShowIntegrals( show_integrals_save );

        repaint();
    }

    /**
     * Toggles the units drawn on the x axis among the several that this viewer
     * supports: Hz and ppm.
     */
    public void toggleUnitsX()
    {
        // The x axis title is taken as the current unit name. Any other title makes the toggle do
        // nothing.
        String units = xaxis.getTitle();

        if ( units.equalsIgnoreCase( "ppm" ) )
        {
            try
            {
                setUnitsX( "Hz" );
            }

            catch ( Exception e )
            {
                System.out.println( e );
            }
        }

        else if ( units.equalsIgnoreCase( "Hz" ) )
        {
            try
            {
                setUnitsX( "ppm" );
            }

            catch ( Exception e )
            {
                System.out.println( e );
            }
        }
    }

    /**
     * Returns the greatest nonzero frequency of the models contained in this
     * viewer, or 300 if there is none.
     */
    protected double getSpectrometerFrequency()
    {
        // This is the largest frequency found. A magnitude below 0.1 counts as none and 300 is
        // used instead, so the ppm and Hz conversions never divide by zero.
        double freq = 0.0;
        Enumeration<Data2DInterface> e = datasets();

        while ( e.hasMoreElements() )
        {
            SpectrumInterface s = (SpectrumInterface)e.nextElement();

            freq = Math.max( freq, s.getSpectrometerFrequency() );
        }

        /* See if any spectrum produced a nonzero frequency - if not,
         * default to 300 Mhz */

        if ( Math.abs( freq ) < 0.1 )
            freq = 300.0;

        return freq;
    }

    /** Returns the smallest reference point of all models in this viewer. */
    protected double getReferencePoint()
    {
        // Starting at infinity lets any model lower the value. With no models, the reference
        // becomes 0.
        double ref = Double.POSITIVE_INFINITY;
        Enumeration<Data2DInterface> e = datasets();

        while ( e.hasMoreElements() )
        {
            SpectrumInterface s = (SpectrumInterface)e.nextElement();

            ref = Math.min( ref, s.getReferencePoint() );
        }

        if ( ref == Double.POSITIVE_INFINITY ) ref = 0.0;

        return ref;
    }

} // END NMRViewer class
