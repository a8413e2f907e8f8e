package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.util.Axis;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Lays out the components of a Data2DViewer object and handles all spacing
 * within the viewer.<br>
 * <br>
 * The x axis runs along the bottom. Above it, the views are stacked from the
 * bottom up, each with its title on top and its y axis to the left.<br>
 * <br>
 *
 * @see Data2DViewer
 */
public class Data2DViewerLayout
		implements LayoutManager
{
    protected Component xaxis          = null;
    protected Vector<Component> yaxes  = new Vector<Component>();
    protected Vector<Component> views  = new Vector<Component>();
    protected Vector<Component> titles = new Vector<Component>();

    public Data2DViewerLayout() {}


    /**
     * Adds the specified component to the viewer with the specified name
     * according to its usage. Expected parameters are "x-axis", "y-axis",
     * "title", or "view". Name matches are not case sensitive.
     *
     * @param name the type of component being added, as documented above
     * @param comp the component which is being added
     */
    public void addLayoutComponent( String name, Component comp )
    {
        // While an x axis is held, a second "x-axis" component fails the first test and falls
        // through to the last branch, becoming a view. Any unrecognised name also becomes a view.
        if ( name.equalsIgnoreCase( "x-axis" ) && xaxis == null )
            xaxis = comp;

        else if ( name.equalsIgnoreCase( "y-axis" ) )
            yaxes.addElement( comp );

        else if ( name.equalsIgnoreCase( "title" ) )
            titles.addElement( comp );

        else
            views.addElement( comp );
    }

    /** Removes the specified component from the layout manager. */
    public void removeLayoutComponent( Component comp )
    {
        // The lists are checked in order, and the first list holding the component loses it.
        if ( views.contains( comp ) )
            views.removeElement( comp );

        else if ( titles.contains( comp ) )
            titles.removeElement( comp );

        else if ( yaxes.contains( comp ) )
            yaxes.removeElement( comp );

        else if ( xaxis == comp )
            xaxis = null;
    }

    /** Determines the proper layout of the components and lays them out. */
    public void layoutContainer( Container parent )
    {
        // With no views, nothing is positioned, and even the x axis keeps its old bounds.
        if ( views.size() == 0 )
            return;

        Insets is = parent.getInsets();
        Insets isa = null;
        Dimension dc = parent.getSize();
        Dimension dx = preferredSizeOfXAxis();
        Dimension dy = preferredSizeOfYAxis();

        if ( xaxis != null && xaxis instanceof Axis )
            isa = ( (Axis)xaxis ).getInsets();
        else
            isa = new Insets( 0, 0, 0, 0 );

        // The x axis's right inset is taken off the whole usable width, so every component ends
        // that far short of the right edge.
        Rectangle r = new Rectangle( is.left,
                is.top,
                dc.width - is.left - is.right - isa.right,
                dc.height - is.top - is.bottom
        );
        // Example: a 400x300 viewer with zero insets, a 40-wide y axis column, a 30-high x axis
        // and 2 views gives x=40, w=360, y=270, h=270 and dh=135.
        int x = r.x + dy.width;
        int w = r.width - dy.width;
        int y = r.y + r.height - dx.height;
        int h = r.height - dx.height;
        // Dividing by the larger count gives both stacks the same row height. The integer
        // remainder, such as 1 pixel of 271/2, stays unused at the top.
        int dh = h / Math.max( views.size(), yaxes.size() );
        int i;

        if ( xaxis != null )
            xaxis.setBounds( x, y, w, dx.height );

        // Go back and compute the heights of the titles, then adjust

        int[] theight = new int[titles.size()];
        for ( i = 0; i < titles.size(); i++ )
        {
            Dimension d = titles.elementAt( i ).getPreferredSize();
            theight[i] = d.height;
        }

        // Now set the component positions

        x = r.x;
        // Rows are filled from the bottom up, so element 0 sits just above the x axis and later
        // elements stack higher.
        y = r.y + r.height - dx.height;
        for ( i = 0; i < yaxes.size(); i++ )
        {
            y -= dh;
            int yy = y;
            int dhh = dh;
            // A y axis is shortened by its row's title height so it lines up with the view under
            // the title. Rows beyond the title count use the full row.
            if ( i < theight.length )
            {
                yy += theight[i];
                dhh -= theight[i];
            }

            yaxes.elementAt( i ).setBounds( x, yy, dy.width, dhh );
        }

        x = r.x + dy.width;
        y = r.y + r.height - dx.height;
        for ( i = 0; i < views.size(); i++ )
        {
            y -= dh;
            int yy = y;
            int dhh = dh;
            if ( i < theight.length )
            {
                // The title takes the top strip of the row, at the views' x and width, and the
                // view fills the rest.
                titles.elementAt( i ).setBounds( x, y, w, theight[i] );

                yy += theight[i];
                dhh -= theight[i];
            }

            views.elementAt( i ).setBounds( x, yy, w, dhh );
        }

    }

    /** Returns the smallest reasonable size of the container. */
    public Dimension minimumLayoutSize( Container parent )
    {
        // This is a fixed size regardless of content.
        return new Dimension( 100, 100 );
    }

    /** Returns the preferred layout size of the container. */
    public Dimension preferredLayoutSize( Container parent )
    {
        Dimension dx = preferredSizeOfXAxis();
        Dimension dy = preferredSizeOfYAxis();
        Dimension dv = preferredSizeOfViews();
        Dimension dt = preferredSizeOfTitles();

        // The width ignores the titles and the x axis. The height sums the x axis, all views and
        // all titles, and the y axes' summed height is not used.
        return new Dimension
                (
                        dy.width + dv.width,
                        dx.height + dv.height + dt.height
                );
    }


    /** Returns the preferred size of the X axis. */
    protected Dimension preferredSizeOfXAxis()
    {
        if ( xaxis != null )
            return xaxis.getPreferredSize();
        else
            return new Dimension( 0, 0 );
    }

    /**
     * Returns the preferred size of the combined y axes (vertical
     * size is the sum of the sizes of each axis).
     */
    protected Dimension preferredSizeOfYAxis()
    {
        // The column is at least 30 pixels wide even with no y axes, and layoutContainer reserves
        // that width.
        int width = 30;     // Minimum width for the y axes
        int height = 0;

        for ( int i = 0; i < yaxes.size(); i++ )
        {
            Dimension d = yaxes.elementAt( i ).getPreferredSize();

            width = Math.max( width, d.width );
            height += d.height;
        }

        return new Dimension( width, height );
    }

    /**
     * Returns the preferred size of the combined views
     * (vertical size is the sum of the sizes of each view).
     */
    protected Dimension preferredSizeOfViews()
    {
        int width = 0;
        int height = 0;

        for ( int i = 0; i < views.size(); i++ )
        {
            Dimension d = views.elementAt( i ).getPreferredSize();

            width = Math.max( width, d.width );
            height += d.height;
        }

        return new Dimension( width, height );
    }

    /**
     * Returns the preferred size of the combined titles
     * (vertical size is the sum of the sizes of each title).
     */
    protected Dimension preferredSizeOfTitles()
    {
        int width = 0;
        int height = 0;

        for ( int i = 0; i < titles.size(); i++ )
        {
            Dimension d = titles.elementAt( i ).getPreferredSize();

            width = Math.max( width, d.width );
            height += d.height;
        }

        return new Dimension( width, height );
    }

} // END Data2DViewerLayout class
