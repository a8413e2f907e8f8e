/*
 * Mouse interactor that tracks a drag from its press point, leaving the drawing to subclasses. A
 * press subscribes it to motion events and opens an XOR graphics context, and a release
 * unsubscribes it, so drags only arrive between the two.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Base interactor for rubber band modes.  It records the press point and
 * follows the mouse while dragging, with the graphics context in XOR mode.
 */

public class RubberBandMode
  extends MouseAdapter
  implements MouseMotionListener
{
  protected Component comp  = null;
  protected Color     color = Color.red;

  /**
   * x0,y0 keep the press point; x1,y1 and x2,y2 are corners that subclasses update.
   */
  protected int x0, y0;
  protected int x1, y1;
  protected int x2, y2;
  protected Graphics gc = null;

  protected RubberBandMode(Component comp, Color color)
  {
    this.comp  = comp;
    this.color = color;
  }

  public void reset()
  {
  }

  public void mousePressed(MouseEvent e)
  {
    comp.addMouseMotionListener(this);
    gc = comp.getGraphics();
    // XOR with background^color shows the color over the background, and drawing the same shape
    // again erases it.
    gc.setXORMode(new Color(comp.getBackground().getRGB()^color.getRGB()) );

    x0 = x1 = x2 = e.getX();
    y0 = y1 = y2 = e.getY();
  }

  public void mouseReleased(MouseEvent e)
  {
    comp.removeMouseMotionListener(this);
    x2 = e.getX();
    y2 = e.getY();
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseDragged(MouseEvent e)
  {
    if (gc == null) return;
    x2 = e.getX();
    y2 = e.getY();
  }

  public void mouseMoved(MouseEvent e)
  {
  }
}
