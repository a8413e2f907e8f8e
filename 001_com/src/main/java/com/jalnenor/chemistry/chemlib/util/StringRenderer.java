package com.jalnenor.chemistry.chemlib.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Class that renders a string to the context of a component with possible
 * rotation and alignment of the text surrounding the string's location
 * point.
 */
public class StringRenderer
   {
   /// Align string horizontally. This is one of HLEFT, HCENTER, HRIGHT
   public static final short HLEFT = 1,
                             HCENTER = 2,
                             HRIGHT = 4,
   /**
   Align string vertically. This is one of VTOP, VCENTER, VBOTTOM
   @see #VBASELINE
   */
                             VTOP = 16,
                             VCENTER = 32,
                             VBOTTOM = 64,
   /**
   Same as VBOTTOM but with the baseline as the reference point for the string.
   @see #VBOTTOM
   */
                             VBASELINE = 256,
   /**
   Rotate the string UP. This causes the string to be rendered reading
   from bottom to top. This parameters overrides DOWN if
   both are specified
   @see #DOWN
   */
                             UP = 512,
   /**
   Rotate the string DOWN. This causes the string to be rendered in a manner similar
   to UP except falling <i>down</i> instead of rising up.
   @see #UP
   */
                             DOWN = 1024,
   /**
   Specify that the string is not drawn unless it fits within the
   parent component.
   */
                             CLIP = 2048;
   /**
   Rotate pixel buffer up
   @param pixels packed pixels to rotate
   @param w    width of pixels
   @param h    height of pixels
   */
   protected static int[] rotateUp(int pixels[], int w, int h)
      {
      int i, j, offset;
      int w1 = w - 1;
      // The output has the transposed size, h wide and w tall, so the image built from it must
      // swap width and height.
      int rpixels[] = new int[w*h];

      for (j = 0; j < h; ++j)
         {
         offset = w*j;

         // Source pixel (i, j) goes to row w1 - i, column j. This is a quarter turn
         // counterclockwise, so text reads bottom to top. Example: w 3 and h 2 put the first
         // source pixel at index 4, the bottom-left corner.
         for (i = 0; i < w; ++i)
            rpixels[(w1-i)*h + j] = pixels[offset + i];
         }
      return rpixels;
      }
   /**
   Rotate pixel buffer down
   @param pixels packed pixels to rotate
   @param w    width of pixels
   @param h    height of pixels
   */
   protected static int[] rotateDown(int pixels[], int w, int h)
      {
      int i, j, offset1, offset2;
      int rpixels[] = new int[w*h];

      for (j = 0; j < h; ++j)
         {
         offset1 = w*j;
         // Source row j becomes output column h - j - 1, so the top row ends up on the right.
         offset2 = h-j-1;

         // Source pixel (i, j) goes to row i, a quarter turn clockwise. Example: w 3 and h 2 put
         // the first source pixel at index 1, the top-right corner.
         for (i = 0; i < w; ++i)
            rpixels[offset2 + i*h] = pixels[offset1 + i];
         }
      return rpixels;
      }
   /**
   Computes the bounding box of a string rendered at a specified location.
   <p>Text rendering can be difficult to control at times. One common
   problem is the location (0, 0) of the rendered data. Fonts come in
   all kinds of shapss and sizes. Just because a
   string is to be rendered at (0, 0) doesn't mean the string will be
   drawn in the upper left-hand corner, which would be implied
   by the coordinates. It's not uncommon for components that draw
   text to be confusing because they don't account for these
   factors, possibly for these reasons:
   <ol>
   <li>The lowest point of the font metric leaves room for characters
   that have a descent like <samp>y</samp>. Letters such as <samp>b</samp>
   are drawn in their entirety with all their pixels falling above
   the lowest point.
   </li>
   <li>The default coordinates of characters are not in accord
   with how the character outline is specified. Consider
   the rectangular character
   <pre>
    rrrrrrrrrr
    rr      rr
    rr      rr
    rr      rr
    rrrrrrrrrr
    *
   </pre>
   The character is rendered starting at the dotted position.
   The same character drawn increasing the Y coordinate will
   position its bounding box above and to the right of its
   original position.
   </li>
   <li>Individual characters require certain amount of margin
   such as between a T and an E. This occurs in overlapping
   kerns and shapes where characters such as the letter W are
   usually underhangs.
   </li>
   </ol>
   <p>To further complicate things, other graphics mechanisms exist
   (such as Java's) on how images are drawn, so graphics
   routines must know how strings are being rendered to properly draw
   strings under the accepted norm.
   @param fm font metrics of text
   @param s string to rendered
   @param x string's x location in component's space
   @param y string's y location in component's space
   @param align string alignment flags
   @return a rectangle defining the strings bounding box
   */
   public static Rectangle stringBoundary(FontMetrics fm, String s, int x, int y, int align)
      {
      Rectangle r;
      int sign;

      // For rotated text the box is turned: its width is the font height, its height is the string
      // width, and the vertical alignment offsets are negated.
      if ((align & (UP|DOWN)) != 0)
         {
         r = new Rectangle(x, y, fm.getHeight(), fm.stringWidth(s));
         sign = -1;
         }
      else
         {
         // The height is the ascent only, so descenders fall below the box.
         r = new Rectangle(x, y, fm.stringWidth(s), fm.getAscent());
         sign = 1;
         }
      // HCENTER is checked before HRIGHT. With neither set, as for HLEFT, x stays as given.
      if ((align & HCENTER) != 0)
         r.x -= r.width / 2;
      else if ((align & HRIGHT) != 0)
         r.x -= r.width;
      // Vertical flags are checked in the order VCENTER, VBOTTOM, VTOP, and the first one set
      // wins. r.y is the baseline, so VTOP moves it down by the box height to put the top of the
      // ascent at y. With no vertical flag, as for VBASELINE, y stays the baseline.
      if ((align & VCENTER) != 0)
         r.y += sign*r.height / 2;
      else if ((align & VBOTTOM) != 0)
         r.y -= sign*fm.getDescent();
      else if ((align & VTOP) != 0)
         r.y += sign*r.height;
      return r;
      }
   /**
   Computes a pixel-buffered image containing the specified string.
   @param comp Component used to create the image buffer
   @param background background Color of text
   @param g graphics context to string's font and foreground color
   @param s string rendered
   @param mask flags defining how the text is to be rotated
   @return an Image containing the rendered string
   @see StringRenderer
   */
   protected static Image getImage(Component comp, Color background, Graphics g, String s, int mask)
      {
      Image img;
      Graphics gi;
      int pixels[], rot_pixels[];
      int x, y, w, h;
      PixelGrabber pg;
      FontMetrics fm;
      
      fm = g.getFontMetrics();
      rot_pixels = null;
      x = 0;
      // The buffer is sized from the font metrics. The baseline sits at the ascent, so nothing
      // above it is cut off.
      w = fm.stringWidth(s);
      y = fm.getAscent();
      h = fm.getHeight();
      img = comp.createImage(w, h);
      gi = img.getGraphics();
      gi.setFont(g.getFont());
      gi.setColor(background);
      // The background is filled because the grabbed pixels are copied unchanged. The rotated
      // image therefore has no transparent areas.
      gi.fillRect(0, 0, w, h);
      gi.setColor(g.getColor());
      gi.drawString(s, x, y);
      pixels = new int[w*h];
      // Grabs into the default RGB model, one packed int per pixel, with a row stride of w.
      pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
      try
         {
         pg.grabPixels();
         }
      catch (InterruptedException ex)
         {
         // On interruption the unrotated image is returned.
         return img;
         }
      // UP takes precedence over DOWN. Both callers reach this only with one of them set.
      if ((mask & UP) != 0)
         rot_pixels = rotateUp(pixels, w, h);
      else if ((mask & DOWN) != 0)
         rot_pixels = rotateDown(pixels, w, h);
      // Width and height are swapped to match the rotated buffer, whose scan line is h pixels.
      return comp.createImage(new MemoryImageSource(h, w, rot_pixels, 0, h));
      }
   /**
   Draws a string at a position in the context of the parent component.
   This method must be used with text that is to be rendered at arbitrary
   angles, but can also be used to supply an irregular positioning technique
   for text in any orientation.
   <p>Text rendering can be difficult to control at times. One common
   problem is the location (0, 0) of the rendered data. Fonts come in
   all kinds of shapes and sizes. Just because a
   string is to be rendered at (0, 0) doesn't mean the string will be
   drawn in the upper left-hand corner, which would be implied
   by the coordinates. It's not uncommon for components that draw
   text to be confusing because they don't account for these
   factors, possibly for these reasons:
   <ol>
   <li>The lowest point of the font metric leaves room for characters
   that have a descent like <samp>y</samp>. Letters such as <samp>b</samp>
   are drawn in their entirety with all pixels falling above
   the lowest point of the font metric.
   </li>
   <li>The default coordinates of characters are not in accord
   with how the outline of a character is defined. Consider
   the rectangular character
   <pre>
    rrrrrrrrrr
    rr      rr
    rr      rr
    rr      rr
    rrrrrrrrrr
    *
   </pre>
   The character is rendered starting at the dotted position.
   The same character drawn increasing the Y coordinate will
   position its bounding box above its original position.
   </li>
   <li>Individual characters require certain amount of margin
   such as between letters which don't have a surface on the
   right or left side as required.
   </li>
   </ol>
   To further complicate things, other graphics mechanisms exist
   (such as Java's) on how images are drawn, so graphics
   routines must know how strings are being rendered to properly draw
   strings under the accepted norm.
   @param comp component in which graphics is to be drawn
   @param g Graphics context
   @param s string to be rendered
   @param x string's x location in component's coordinates
   @param y string's y location in component's coordinates
   @param align string alignment flags. Any combination of HLEFT|HCENTER|HRIGHT, VTOP|VCENTER|VBOTTOM|VBASELINE, UP|DOWN
   */
   public static void drawString(Component comp, Graphics g, String s, int x, int y, int align)
      {
      Rectangle r, rc;
      
      // Compute bounding box of string
      r = stringBoundary(g.getFontMetrics(), s, x, y , align);
      // Check limits
      if ((align & CLIP) != 0)
         {
         // Clipping tests the box against the component's own size, with its origin at 0, 0.
         rc = new Rectangle(comp.getSize());
         
         // r.y is the bottom edge and the box extends upward, so the corners tested are
         // bottom-left and top-right. The string is skipped unless both lie inside.
         if (!rc.contains(r.x, r.y) || !rc.contains(r.x+r.width, r.y-r.height))
            return;
         }
      // Unrotated text is drawn directly with r.y as the baseline. Rotated text is drawn from an
      // image whose top-left corner is placed at r.x, r.y.
      if ((align & (UP|DOWN)) == 0)
         g.drawString(s, r.x, r.y);
      else
         g.drawImage(getImage(comp, comp.getBackground(), g, s, align),
                     r.x,
                     r.y,
                     null);
      }
   /**
   Draws a string at a position in the context of the parent component.
   This method must be used with text that is to be rendered at arbitrary
   angles, but can also be used to supply an irregular positioning technique
   for text in any orientation.
   <p>Text rendering can be difficult to control at times. One common
   problem is the location (0, 0) of the rendered data. Fonts come in
   all kinds of shapes and sizes. Just because a
   string is to be rendered at (0, 0) doesn't mean the string will be
   drawn in the upper left-hand corner, which would be implied
   by the coordinates. It's not uncommon for components that draw
   text to be confusing because they don't account for these
   factors, possibly for these reasons:
   <ol>
   <li>The lowest point of the font metric leaves room for characters
   that have a descent like <samp>y</samp>. Letters such as <samp>b</samp>
   are drawn in their entirety with all pixels falling above
   the lowest point of the font metric.
   </li>
   <li>The default coordinates of characters are not in accord
   with how the outline of a character is defined. Consider
   the rectangular character
   <pre>
    rrrrrrrrrr
    rr      rr
    rr      rr
    rr      rr
    rrrrrrrrrr
    *
   </pre>
   The character is rendered starting at the dotted position.
   The same character drawn increasing the Y coordinate will
   position its bounding box above its original position.
   </li>
   <li>Individual characters require certain amount of margin
   such as between letters which don't have a surface on the
   right or left side as required.
   </li>
   </ol>
   To further complicate things, other graphics mechanisms exist
   (such as Java's) on how images are drawn, so graphics
   routines must know how strings are being rendered to properly draw
   strings under the accepted norm.
   @param comp component in which graphics is to be drawn
   @param background background Color of text
   @param g Graphics context
   @param s string to be rendered
   @param x string's x location in component's coordinates
   @param y string's y location in component's coordinates
   @param align string alignment flags. Any combination of HLEFT|HCENTER|HRIGHT, VTOP|VCENTER|VBOTTOM|VBASELINE, UP|DOWN
   */
   public static void drawImageString(Component comp, Color background, Graphics g, String s, int x, int y, int align)
      {
      Rectangle r, rc;
      
      // Compute bounding box of string
      r = stringBoundary(g.getFontMetrics(), s, x, y , align);
      // Check limits
      if ((align & CLIP) != 0)
         {
         rc = new Rectangle(comp.getSize());
         
         if (!rc.contains(r.x, r.y) || !rc.contains(r.x+r.width, r.y-r.height))
            return;
         }
      // Rotated text gets its background through the image itself, without an outline.
      if ((align & (UP|DOWN)) == 0)
         {
         Color foreground;
         
         foreground = g.getColor();
         g.setColor(background);
         // The box runs from 3 pixels left of the text to 1 pixel past its right end, and from the
         // top of the ascent to 1 pixel below the baseline. It is filled before the text so the
         // text stays on top.
         g.fillRect(r.x - 3, r.y - r.height, r.width + 4, r.height + 1);
         // The caller's colour is restored, so the outline and text use it and g keeps its
         // original colour.
         g.setColor(foreground);
         g.drawRect(r.x - 3, r.y - r.height, r.width + 4, r.height + 1);
         g.drawString(s, r.x, r.y);
         }
      else
         g.drawImage(getImage(comp, background, g, s, align), r.x, r.y, null);
      }
   }
