package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.util.Axis;
import com.jalnenor.chemistry.chemlib.util.AxisControlsListener;
import com.jalnenor.chemistry.chemlib.util.DataChangedEvent;
import com.jalnenor.chemistry.chemlib.util.DataChangedListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 *
 * A Data2DViewer is a Swing component holding a number of subcomponents: Data2DPanes, an axis
 * for the X direction and one for each pane in the Y direction, plus a title for each pane. <br>
 * <br>
 * To construct a viewer, create a new Data2DViewer and call addPane to add 2D data panes. <br>
 * <br>
 * To add data to a pane, add Data2DInterface objects to that pane, which is accessed via a
 * Data2DViewer's dataPaneAt(int) method. <br>
 * <br>
 * While it is usually not necessary to do so, all the colors, fonts, axes units, and such can be
 * customized. Items which are unique to each pane, such as the scale configuration of each
 * y-axis, should be manipulated through the pane references.
 *
 *
 */
public class Data2DViewer
        extends JComponent
        implements AxisControlsListener
{
    static final long serialVersionUID = -2485578918562795921L;

    /**
     * Shared by every viewer. Reassigning it changes the pane type that later addPane calls create
     * in all viewers, and leaves panes already added untouched.
     */
    public static Data2DPaneFactory factory = new SpectrumPaneFactory();

    private final Color primary1        = new Color( 102, 102, 153 );
    private final Color primary2        = new Color( 153, 153, 204 );
    private final Color primary3        = new Color( 204, 204, 255 );

    protected Color title_background    = primary3;
    protected Color title_foreground    = primary1.darker();
    protected Font  title_font          = new Font( "helvetica", Font.BOLD, 10 );

    protected Color data_background     = Color.white;
    protected Color major_grid_color    = primary1;
    protected Color minor_grid_color    = primary2;
    protected Color rubber_box_color    = Color.red;

    protected Color axes_slider_color   = primary2;
    protected Color axes_label_color    = primary1.darker();
    protected Color axes_title_color    = primary1.darker();
    protected Color axes_control_color  = primary2;

    protected boolean show_grid         = true;
    protected boolean show_minor_grid   = true;
    protected boolean show_title_y      = true;

    protected Axis xaxis;

    /**
     * Each Pane encapsulates useful information about the "Y" component of a Data2DViewer. In
     * particular, they are implemented to contain the Y axis plus the view pane. A title
     * component is optional.
     */
    protected class Pane
            implements DataChangedListener
    {
        protected Axis yaxis;
        protected JLabel title;
        protected Data2DPane pane;

        /** Creates a new Pane, binding a title, an axis, and a view pane together. The title is optional. */
        protected Pane( JLabel title, Axis yaxis, Data2DPane pane )
        {
            this.title = title;
            this.yaxis = yaxis;
            this.pane = pane;

            // The string names tell Data2DViewerLayout which list each component joins. The layout
            // pairs y axes, views and titles by their position in those lists, so each Pane adds
            // them in the same order.
            Data2DViewer.this.add( "y-axis", this.yaxis );
            Data2DViewer.this.add( "view", this.pane );

            if ( title != null )
            {
                Data2DViewer.this.add( "title", this.title );
            }

            // The x axis notifies both the new y axis and the view, and the y axis notifies the
            // view, so scrolling or zooming either axis reaches the data pane.
            Data2DViewer.this.xaxis.addAxisListener( yaxis );
            Data2DViewer.this.xaxis.addAxisListener( pane );
            yaxis.addAxisListener( pane );

            // Any change to this pane's data re-derives every axis title and scale through
            // adjustAxes.
            pane.addDataChangedListener( this );
        }

        public JLabel getTitle() {
            return title;
        }

        public void dataChanged( DataChangedEvent evt ) {
            // All panes are recomputed, not just this one, because the x axis scale is taken from
            // the first pane.
            Data2DViewer.this.adjustAxes();
        }

        /** Draws (paints) the title, y axis, and view pane of this Pane. */
        public void paintAll( Graphics g ) {
            if ( title != null )
                title.paint( g );

            if ( yaxis != null )
                yaxis.paint( g );

            pane.paint( g );
        }
    }  // END Pane class

    protected Vector<Pane> panes = new Vector<Pane>();

    /**
     * Constructs a new Data2DViewer holding only its x axis. Subcomponent panes,
     * titles, and y axes can be added with calls to the addPane method.
     */
    public Data2DViewer()
    {
        setLayout( new Data2DViewerLayout() );

        // The x axis must exist before any Pane is built, because the Pane constructor registers
        // listeners on it.
        xaxis = new Axis( (byte) 1 );
        xaxis.setBackground( getBackground() );
        xaxis.setForeground( getForeground() );
        xaxis.setSliderColor( getAxesSliderColor() );
        xaxis.setControlColor( getAxesControlColor() );
        xaxis.setLabelColor( getAxesLabelColor() );
        xaxis.setTitleColor( getAxesTitleColor() );
        xaxis.addAxisControlsListener( this );
        add( "x-axis", xaxis );

        // Key events reaching the viewer are forwarded to the x axis, and addPane does the same
        // for each y axis.
        addKeyListener( xaxis );

        // Each x axis property change is refired under the same name with old and new values of
        // true and false. Because these always differ, the event is never dropped as a no-change.
        xaxis.addPropertyChangeListener( new PropertyChangeListener()
                                        {
                                            public void propertyChange( PropertyChangeEvent e )
                                            {
                                              firePropertyChange( e.getPropertyName(), true, false );
                                            }
                                         } );
    }

    /**
     * Always focusable, so the key listeners added for the axes can receive key events.
     */
    public boolean isFocusable() {  return true;  }

    public final Font getTitleFont() {  return title_font;  }

    /** Sets the font that displays the titles of each pane. */
    public void setTitleFont( Font font )
    {
        // Only panes already added are updated here; addPane reads title_font for later panes.
        title_font = font;

        for ( int i = 0; i < panes.size(); i++ )
        {
            Component c = panes.elementAt(i).title;
            if ( c != null )
                c.setFont( font );
        }
    }


    public final Font getAxesFont() {  return xaxis.getFont();  }

    /** Sets the font that is drawn in all axes labels and titles. */
    public void setAxesFont( Font font )
    {
        // The y axes get the font read back from the x axis, so all axes hold whatever the x axis
        // stored.
        xaxis.setFont( font );

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).yaxis.setFont( xaxis.getFont() );
        }
    }


    /** Returns true if the titles of each of the Y scales are shown. */
    public boolean getShowTitleY()
        {  return show_title_y;  }

    /** Toggles the drawing of titles attached to the scale drawn on each pane's Y axis. */
    public void setShowTitleY( boolean show_title_y )
    {
        boolean old = this.show_title_y;
        this.show_title_y = show_title_y;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).yaxis.setShowTitle( show_title_y );
        }

        // Showing or hiding the y titles can change the axes' preferred sizes, so the layout is
        // redone at once.
        invalidate();
        validate();
        firePropertyChange( "showTitleY", old, show_title_y );
    }


    /** Returns true if the major grid is currently showing. */
    public boolean getShowGrid() {
        return show_grid;
    }

    /** Returns true if the minor grid is showing. */
    public boolean getShowMinorGrid() {
        return show_minor_grid;
    }

    /** Toggles the drawing of the major grid. */
    public void setShowGrid( boolean show_grid )
    {
        boolean old = this.show_grid;
        this.show_grid = show_grid;

        xaxis.setShowGrid( show_grid );

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setShowGrid( show_grid );
        }

        firePropertyChange( "showGrid", old, show_grid );
    }


    /** Toggles the drawing of the minor grid. */
    public void setShowMinorGrid( boolean show_grid )
    {
        boolean old = show_minor_grid;
        show_minor_grid = show_grid;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setShowMinorGrid( show_grid );
        }

        firePropertyChange( "showMinorGrid", old, show_grid );
    }

    public void toggleUnitsX() {
        /* No-op in the base class. */
    }

    public void toggleUnitsY() {
        /* No-op in the base class. */
    }

    /** Sets the foreground color of this viewer and of all its axes. */
    public void setForeground( Color color )
    {
        super.setForeground( color );

        xaxis.setForeground( color );

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).yaxis.setForeground( color );
        }
    }


    public Color getGridColor()
        {  return major_grid_color;  }

    /**
     * The color is only stored, so panes already added keep their grid color and only later
     * addPane calls pick up the new one.
     */
    public void setGridColor( Color color )
        {  major_grid_color = color; }

    public Color getMinorGridColor()
        {  return minor_grid_color;  }

    public void setMinorGridColor( Color color )
    {
        minor_grid_color = color;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setMinorGridColor( color );
        }
    }


    public Color getTitleBackground()
        {  return title_background;  }

    public void setTitleBackground( Color color )
    {
        title_background = color;

        for ( int i = 0; i < panes.size(); i++ )
        {
            JLabel title = panes.elementAt(i).title;
            title.setBackground( color );
        }
    }


    public Color getTitleForeground()
        {  return title_foreground;  }

    public void setTitleForeground( Color color )
    {
        title_foreground = color;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).title.setForeground( color );
        }
    }

    public Color getRubberBoxColor()
        {  return rubber_box_color;  }

    public void setRubberBoxColor( Color color )
    {
        rubber_box_color = color;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setRubberBoxColor( color );
        }
    }


    public Color getDataBackground()
        {  return data_background;  }

    public void setDataBackground( Color color )
    {
        data_background = color;

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setBackground( color );
        }
    }

    public Color getMarkersColor()
        {  return xaxis.getMarkersColor();  }

    public void setMarkersColor( Color color )
    {
        xaxis.setMarkersColor( color );

        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).yaxis.setMarkersColor( color );
        }
    }


    public double[] getBinaryMarkers()
        {  return xaxis.getBinaryMarkers();  }

    public Color getBinaryMarkersColor()
        {  return xaxis.getBinaryMarkersColor();  }

    public void setBinaryMarkersColor( Color color )
    {
        xaxis.setBinaryMarkersColor( color );

        // Data panes draw their markers in the binary marker color, as addPane also does with
        // data.setMarkersColor.
        for ( int i = 0; i < panes.size(); i++ )
        {
            panes.elementAt(i).pane.setMarkersColor( color );
        }
    }


    public Color getAxesLabelColor()
        {  return axes_label_color;  }

    public void setAxesLabelColor( Color color )
    {
        axes_label_color = color;

        xaxis.setLabelColor( color );

        for ( int i = 0; i < panes.size(); i++ )
            panes.elementAt(i).yaxis.setLabelColor( color );
    }

    public Color getAxesSliderColor()
        {  return axes_slider_color;  }

    public void setAxesSliderColor( Color color )
    {
        axes_slider_color = color;

        xaxis.setSliderColor( color );

        for ( int i = 0; i < panes.size(); i++ )
            panes.elementAt(i).yaxis.setSliderColor( color );
    }

    public Color getAxesControlColor()
        {  return axes_control_color;  }

    public void setAxesControlColor( Color color )
    {
        axes_control_color = color;

        // Only the x axis is updated; addPane sets no control color on y axes either.
        xaxis.setControlColor( color );
    }

    public Color getAxesTitleColor()
        {  return axes_title_color;  }

    public void setAxesTitleColor( Color color )
    {
        axes_title_color = color;

        xaxis.setTitleColor( color );

        for ( int i = 0; i < panes.size(); i++ )
            panes.elementAt(i).yaxis.setTitleColor( color );
    }


    /** Returns the number of contained panes. */
    public int getPaneCount()
        {  return panes.size();  }

    /** Removes all data panes, axes, and titles from this viewer. */
    public synchronized void removeAllPanes()
    {
        // The loop runs over a clone because removePane deletes from panes, and enumerating panes
        // directly while removing would skip elements.
        Vector v = (Vector)( (Vector)panes ).clone();
        Enumeration e = v.elements();

        while ( e.hasMoreElements() )
        {
            removePane( (Pane)e.nextElement() );
        }

        invalidate();
        validate();
    }

    /** Returns the Pane at the specified index. */
    protected Pane paneAt( int i )
        {  return panes.elementAt( i );  }


    /** Returns the 2D data pane at the specified pane index. */
    public Data2DPane dataPaneAt( int i )
        {  return paneAt(i).pane;  }

    /**
     * Adds a new pane of the given type, together with its own y axis and title, to this
     * viewer. <br>
     * <br>
     * Only the underlying Data2DPane is returned to the caller. <br>
     * <br>
     */
    public Data2DPane addPane( String type )
    {
        // The Pane constructor adds the components and wires the listeners, so the styling below
        // runs on components already in the viewer. The invalidate at the end lets the next
        // validation lay them out.
        Axis yaxis = new Axis( (byte) 2 );
        Data2DPane data = factory.createPane( type );
        // The label starts with the pane's title at creation time; adjustAxes later refreshes it
        // from getTitle.
        JLabel label = new JLabel( data.getTitle() );

        Pane pane = new Pane( label, yaxis, data );

        label.setOpaque( true );
        label.setFont( getTitleFont() );
        label.setBackground( getTitleBackground()  );
        label.setForeground( getTitleForeground() );

        yaxis.setFont( getAxesFont() );
        yaxis.setBackground( getBackground() );
        yaxis.setForeground( getForeground() );
        yaxis.setSliderColor( getAxesSliderColor() );
        yaxis.setLabelColor( getAxesLabelColor() );
        yaxis.setTitleColor( getAxesTitleColor() );
        yaxis.setMarkersColor( getMarkersColor() );
        yaxis.setBinaryMarkersColor( getBinaryMarkersColor() );
        yaxis.setShowTitle( getShowTitleY() );

        addKeyListener( yaxis );

        data.setBackground( getDataBackground() );
        data.setFrameColor( getForeground() );
        data.setGridColor( getGridColor() );
        data.setMinorGridColor( getMinorGridColor() );
        data.setRubberBoxColor( getRubberBoxColor() );
        data.setMarkersColor( getBinaryMarkersColor() );
        data.setShowGrid( getShowGrid() );
        data.setShowMinorGrid( getShowMinorGrid() );

        // The position in panes is the index that paneAt and dataPaneAt use.
        panes.addElement( pane );

        invalidate();

        return  data;
    }

    /** Removes a pane and all its support components and listeners. */
    protected void removePane( Pane p )
    {
        // The listeners the Pane constructor put on the x axis are removed before the components
        // go. The y axis to view listener stays between the two detached objects.
        xaxis.removeAxisListener( p.yaxis );
        xaxis.removeAxisListener( p.pane );

        if ( p.title != null )
            remove( p.title );

        if ( p.yaxis != null )
        {
            removeKeyListener( p.yaxis );
            remove( p.yaxis );
        }

        if ( p.pane != null )
            remove( p.pane );

        panes.removeElement( p );
    }

    /** Sets the default scale configuration for the X axis. */
    public void setDefaultScaleConfigurationX(
            Axis.ScaleConfiguration configuration )
        {  xaxis.setDefaultScaleConfiguration( configuration );  }

    /** Returns the default scale configuration for the X axis. */
    public Axis.ScaleConfiguration getDefaultScaleConfigurationX()
        {  return xaxis.getDefaultScaleConfiguration();  }

    /** Returns the current scale configuration for the X axis. */
    public Axis.ScaleConfiguration getCurrentScaleConfigurationX()
        {  return xaxis.getCurrentScaleConfiguration();  }

    /**
     * Sets the titles and scales of the X and all Y axes from the units and
     * data extents of the panes.
     */
    public void adjustAxes()
    {
        // The x axis title and scale come from the first pane only. With no panes, the x axis is
        // left as it was.
        if ( panes.size() > 0 )
        {
            Pane p = paneAt( 0 );
            xaxis.setTitle( p.pane.getUnitsX() );
            xaxis.setScale( p.pane.getMinX(), p.pane.getMaxX() );
        }

        // Now check all the y axes, too

        for ( int i = 0; i < panes.size(); i++ )
        {
            Pane p = paneAt( i );

            // This dereferences title without a check, relying on addPane always creating a label.
            p.title.setText( p.pane.getTitle() );
            p.yaxis.setTitle( p.pane.getUnitsY() );
            p.yaxis.setScale( p.pane.getMinY(), p.pane.getMaxY() );
        }
    }

    public class DatasetIterator
            implements Enumeration<Data2DInterface>
    {
        private Vector<Data2DInterface> models = new Vector<Data2DInterface>();
        private Enumeration<Data2DInterface> e = null;

        protected DatasetIterator()
        {
            // This is a snapshot. Models are copied pane by pane, in model order within each pane,
            // so panes or models added later are not seen.
            for ( int i = 0; i < panes.size(); i++ )
            {
                Data2DPane p = paneAt( i ).pane;

                for ( int j = 0; j < p.getNumDataModels(); j++ )
                    models.addElement( p.dataModelAt( j ) );
            }

            e = models.elements();
        }

        public boolean hasMoreElements()
            {  return e.hasMoreElements();  }

        public Data2DInterface nextElement()
            {  return e.nextElement();  }
    }

    /**
     * Synchronized on the viewer, the same lock used by removeAllPanes and NMRViewer.addSpectrum.
     */
    public synchronized Enumeration<Data2DInterface> datasets()
        {  return new DatasetIterator();  }


    public void paintIt(Graphics g)
    {
        // Only the first pane is painted.
        Pane pane = panes.isEmpty() ? null : panes.elementAt( 0 );
        if (pane != null)
            pane.paintAll(g);
    }

} // END Data2DViewer class
