/*
 * Lets the user draw a zoom rectangle on a component with the left mouse button, then reshape or
 * move it by its handles. A press does one of two things: it starts a new small rectangle at the
 * pointer, or, when it lands on a handle of the existing rectangle, it fixes the opposite edges as
 * the drag anchor. Drags then recompute the bounds through updateBounds, and the release reports
 * the result through the done hook. Between drags the class listens to mouse motion only to change
 * the cursor over handles, and a click reports the current rectangle through the clicked hook;
 * both hooks are empty here for subclasses to override.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public
class ZoomRegionMode extends RubberBandMode
{
    /**
     * Starting width and height of a new rectangle, and the size it must exceed in both directions
     * on release to be kept.
     */
    protected static final int MIN_SIZE = 2;
    /**
     * Rectangle currently shown; null when none exists, which makes drag, move and release return
     * at once.
     */
    protected RectangleWithHandles rect = null;
    /**
     * Handle grabbed at the last press, or -1 when a new rectangle is being drawn; selects the
     * branch taken in updateBounds.
     */
    protected int handle_id = -1;
    /**
     * Component cursor captured at construction; it is restored on release and reset, and used
     * when the pointer is over no handle.
     */
    protected Cursor cursor = null;

    public
    ZoomRegionMode( Component comp, Color color )
    {
        super( comp, color );

        cursor = comp.getCursor();
    }

    public void
    mousePressed( MouseEvent e )
    {
        if( !( (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0 ) )
            return;

        // Motion tracking is dropped for the duration of the drag and added back on release, and
        // the hook is told that no region is current.
        comp.removeMouseMotionListener( this );
        done( null );

        if( rect != null )
        {
            // Repaints the component inside the old rectangle's bounds, clipped to the component
            // size, so the old outline is cleared before the press changes it.
            Graphics gc = comp.getGraphics();
            Rectangle old_clip = gc.getClipBounds();
            Rectangle new_clip = new Rectangle( comp.getSize() );

            new_clip = new_clip.intersection( rect.getBounds() );
            gc.setClip( new_clip.x, new_clip.y, new_clip.width, new_clip.height );
            comp.paint( gc );
            if( old_clip != null )
                gc.setClip( old_clip.x, old_clip.y, old_clip.width, old_clip.height);
        }

        super.mousePressed(e);

        // The new rectangle starts MIN_SIZE pixels right of and below the press point, e.g. a
        // press at (40,30) gives corners (40,30) and (42,32).
        x2 = x1+MIN_SIZE;
        y2 = y1+MIN_SIZE;
        if( rect == null )
        {
            handle_id = -1;
            rect = new RectangleWithHandles( x1, y1, x2-x1, y2-y1 );
        }
        else
        {
            // A press off every handle (negative type) restarts the rectangle at the press point;
            // a press on a handle keeps it for reshaping.
            if( ( handle_id =
                         rect.getHandleType( e.getPoint() ) ) < 0 )
            {
                rect.setBounds( x1, y1, x2-x1, y2-y1 );
            }
            else
            {
                // Anchor the side opposite to the grabbed handle; handle 8 moves the whole rectangle.
                if( handle_id == 5 ||
                        handle_id == 3 ||
                        handle_id == 0 )
                    x0 = x1 = rect.x + rect.width;
                else if( handle_id == 8 )
                    ;
                else
                    x0 = x1 = rect.x;

                // Handles 0, 1 and 2 fix the bottom edge, and every other handle except 8 fixes
                // the top edge. E.g. with rect.y=10 and height=40, handle 1 sets y1=50, so
                // dragging to y=30 gives y=30 and height=20 in updateBounds.
                if( handle_id == 0 ||
                        handle_id == 1 ||
                        handle_id == 2 )
                    y0 = y1 = rect.y + rect.height;
                else if( handle_id == 8 )
                    ;
                else
                    y0 = y1 = rect.y;
            }
        }
        rect.paint( this.gc );

        comp.setCursor( rect.getCursor( e.getPoint() ) );
    }

    public void
    mouseReleased( MouseEvent e )
    {
        if( rect == null || e.getButton() != MouseEvent.BUTTON1 )
            return;

        // Paints the outline at its last bounds before the final bounds update, the same
        // paint-then-update order that mouseDragged uses.
        rect.paint( this.gc );
        super.mouseReleased( e );
        comp.setCursor( cursor );

        updateBounds( e );

        // Restores motion tracking for cursor feedback and returns gc to ordinary paint mode.
        comp.addMouseMotionListener( this );
        this.gc.setPaintMode();

        // Only a rectangle wider and taller than MIN_SIZE is passed on, as a copy; a smaller one
        // is discarded and null is reported instead.
        if( rect.width > MIN_SIZE && rect.height > MIN_SIZE )
            done( new RectangleWithHandles( rect ) );
        else
        {
            rect = null;
            done( null );
        }

        if( rect != null )
        {
            Graphics gc = comp.getGraphics();
            Rectangle old_clip = gc.getClipBounds();
            Rectangle new_clip = new Rectangle( comp.getSize() );

            new_clip = new_clip.intersection( rect.getBounds() );
            gc.setClip( new_clip.x, new_clip.y, new_clip.width, new_clip.height );
            comp.paint( gc );
            if( old_clip != null )
                gc.setClip( old_clip.x, old_clip.y, old_clip.width, old_clip.height);
        }
    }

    public void
    mouseDragged( MouseEvent e )
    {
        if( rect == null )
            return;

        rect.paint( gc );
        updateBounds( e );
        rect.paint( gc );
    }

    public void
    mouseMoved( MouseEvent e )
    {
        if( rect == null )
            return;
        // Shows the handle cursor under the pointer, or the saved cursor when the rectangle gives
        // none, and sets it only when it changes.
        Cursor new_cursor = rect.getCursor( e.getPoint() );
        if( new_cursor == null )
        {
            new_cursor=cursor;
        }
    
        if(new_cursor != comp.getCursor())
            comp.setCursor( new_cursor );
    }

    public void
    mouseClicked( MouseEvent e )
    {
        // Reports a copy of the current rectangle, or null if none exists.
        clicked( rect != null ? new RectangleWithHandles( rect ) : null );
    }

    public void done( RectangleWithHandles r ) { }
    public void clicked( RectangleWithHandles r ) { }

    public void
    reset()
    {
        // Forgets the rectangle and the grabbed handle so that the next press starts a new
        // rectangle.
        rect = null;
        handle_id = -1;
        comp.setCursor(cursor);
    }

    protected void
    updateBounds( MouseEvent e )
    {
        // Handle 8 translates the rectangle by the pointer's movement since the last event: x0=50
        // and x=55 moves rect.x by 5 and sets x0 to 55. Handles 3 and 4 change only the horizontal
        // extent, 1 and 6 only the vertical extent, and any other value spans from the anchor
        // (x1,y1) to the pointer.
        x2 = e.getX();
        y2 = e.getY();
        if( handle_id == 8 )
        {
            rect.x+=e.getX()-x0;
            rect.y+=e.getY()-y0;
            x0 = e.getX();
            y0 = e.getY();
        }
        else if( handle_id == 4 ||
                handle_id == 3 )
        {
            rect.x = Math.min(x1, x2);
            rect.width = Math.max(x1, x2) - rect.x;
        }
        else if( handle_id == 1 ||
                handle_id == 6 )
        {
            rect.y = Math.min(y1, y2);
            rect.height = Math.max(y1, y2) - rect.y;
        }
        else
        {
            rect.x = Math.min(x1, x2);
            rect.y = Math.min(y1, y2);
            rect.width  = Math.max(x1, x2) - rect.x;
            rect.height = Math.max(y1, y2) - rect.y;
        }
    }

}
