package com.jalnenor.chemistry.chemlib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * This interactor defines the rubber box mode, where a rectangle
 * follows the mouse while dragging.  The rectangle is reported on done().
 *
 * <P>Override the done() method to get the changes.
 */

public class RubberBoxMode
  extends RubberBandMode
{
  protected static final int     MIN_SIZE  = 3;
  protected Cursor               cursor    = null;

  public RubberBoxMode(Component comp, Color color)
  {
    super(comp, color);
  }

  public void mousePressed(MouseEvent e)
  {
    // Only a button-1 press starts a box.
    if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0) return;
    cursor = comp.getCursor();
    comp.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
    super.mousePressed(e);

    // Starts with a MIN_SIZE box so something shows before the first drag.
    x2 = x1 + MIN_SIZE;
    y2 = y1 + MIN_SIZE;
    gc.drawRect(x1, y1, x2-x1, y2-y1);
  }

  public void mouseReleased(MouseEvent e)
  {
    // Only a button-1 release ends a box.
    if (e.getButton() != MouseEvent.BUTTON1) return;
    // Drawing the last box again in XOR mode erases it.
    gc.drawRect(x1, y1, x2-x1, y2-y1);
    super.mouseReleased(e);

    comp.setCursor(cursor);

    // min and max keep width and height non-negative whatever the drag direction.
    x1 = Math.min(x0, e.getX());
    x2 = Math.max(x0, e.getX());
    y1 = Math.min(y0, e.getY());
    y2 = Math.max(y0, e.getY());

    gc.setPaintMode();

    // Both sides must exceed MIN_SIZE, so a plain click or a thin drag reports nothing.
    if (x2-x1 > MIN_SIZE && y2-y1 > MIN_SIZE) {
      done(new Rectangle(x1, y1, x2-x1, y2-y1));
    }
  }

  public void mouseDragged(MouseEvent e)
  {
    // Erases the previous box before drawing the new one.
    gc.drawRect(x1, y1, x2-x1, y2-y1);
    x1 = Math.min(x0, e.getX());
    x2 = Math.max(x0, e.getX());
    y1 = Math.min(y0, e.getY());
    y2 = Math.max(y0, e.getY());
    gc.drawRect(x1, y1, x2-x1, y2-y1);
  }

  public void done(Rectangle r)
  {
  }
}
