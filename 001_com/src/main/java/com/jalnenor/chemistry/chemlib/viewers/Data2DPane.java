/*
 * Displays two-dimensional data against a pair of axes. Each paint draws the background, grid,
 * data, x-axis markers, pending zoom rectangle and frame in that order, through an off-screen
 * image when one exists. Once both axes are set, their one-dimensional range models are combined
 * into a RangeModel2D, and the first data model added fixes the direction of both ranges. Axis
 * scroll events switch buffering on or off, and axis zoom events clear the zoom rectangle. Inner
 * mouse handlers turn a dragged or clicked rectangle into a zoom request on the x axis, or on the
 * y axis if no x axis is set, and listeners receive the combined data bounds after a model is
 * added or removed.
 */
package com.jalnenor.chemistry.chemlib.viewers;

import com.jalnenor.chemistry.chemlib.interfaces.Data2DInterface;
import com.jalnenor.chemistry.chemlib.util.Axis;
import com.jalnenor.chemistry.chemlib.util.AxisEvent;
import com.jalnenor.chemistry.chemlib.util.AxisListener;
import com.jalnenor.chemistry.chemlib.util.DataChangedEvent;
import com.jalnenor.chemistry.chemlib.util.DataChangedListener;
import com.jalnenor.chemistry.chemlib.util.RangeModel1D;
import com.jalnenor.chemistry.chemlib.util.RangeModel2D;
import com.jalnenor.chemistry.chemlib.util.RectangleWithHandles;
import com.jalnenor.chemistry.chemlib.util.RubberBandMode;
import com.jalnenor.chemistry.chemlib.util.RubberBoxMode;
import com.jalnenor.chemistry.chemlib.util.TickIterator;
import com.jalnenor.chemistry.chemlib.util.ZoomRegionMode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

public class Data2DPane extends JComponent implements AxisListener {
    static final long serialVersionUID = -8805419880971636897L;

    private static Color primary1 = new Color(153, 153, 204);
    protected static Color[] colors =
            { new Color(205, 92, 92), new Color(46, 139, 87), new Color(0, 0, 255),
              new Color(255, 215, 0), new Color(165, 42, 42), Color.orange, Color.magenta };

    // Methods to set up the state of the data displayed.

    /**
     * Get the default title of the plot.  This is the title of the first data model, if
     * one has been added.
     *
     * @return the title of the plot
     */
    public String getTitle() {
        // With no data model the title is empty.
        if (data_models.size() == 0)
            return "";
        else
            return data_models.elementAt(0).getTitle();
    }

    /**
     * Determine if the grid is drawn at the major axis tick marks.
     *
     * @return whether to draw the grid
     */
    public boolean getShowGrid() {
        return show_grid;
    }

    /**
     * Determine if the grid is drawn at the minor axis tick marks.
     *
     * @return whether to draw the grid
     */
    public boolean getShowMinorGrid() {
        return show_minor_grid;
    }

    /**
     * Set whether the grid should be drawn at the major axis tick marks.
     *
     * @param show_grid whether to draw the grid
     */
    public void setShowGrid(boolean show_grid) {
        this.show_grid = show_grid;
        repaint();
    }

    /**
     * Set whether the grid should be drawn at the minor axis tick marks.
     * Note: only the state of the minor grid is updated; you will need to
     * set the grid with setShowGrid(...) for the minor grid to be displayed.
     *
     * @param show_grid whether to draw the grid
     */
    public void setShowMinorGrid(boolean show_grid) {
        this.show_minor_grid = show_grid;
        repaint();
    }

    public Color getHighlightColor() {
        return highlight_color;
    }

    public void setHighlightColor(Color color) {
        highlight_color = color;
        repaint();
    }

    public Color getSelectColor() {
        return select_color;
    }

    public void setSelectColor(Color color) {
        select_color = color;
        repaint();
    }

    public Color getFrameColor() {
        return frame_color;
    }

    public void setFrameColor(Color color) {
        frame_color = color;
        repaint();
    }

    public Color getGridColor() {
        return major_grid_color;
    }

    public void setGridColor(Color color) {
        major_grid_color = color;
        repaint();
    }

    public Color getMinorGridColor() {
        return minor_grid_color;
    }

    public void setMinorGridColor(Color color) {
        minor_grid_color = color;
        repaint();
    }

    public Color getMarkersColor() {
        return markers_color;
    }

    public void setMarkersColor(Color color) {
        markers_color = color;
        repaint();
    }

    public Color getRubberBoxColor() {
        return rubber_box_color;
    }

    public void setRubberBoxColor(Color color) {
        rubber_box_color = color;
        repaint();
    }

    public void setAxisX(Axis axis) {
        axis_x = axis;
        // The 2D range model is rebuilt from both axes' ranges each time either axis is set, and
        // stays null until both are set; drawMarkers and addDataModel read it.
        if (axis_x != null && axis_y != null)
            range_model = new RangeModel2D(axis_x.getRangeModel1D(),
                                           axis_y.getRangeModel1D());
    }

    public void setAxisY(Axis axis) {
        axis_y = axis;
        if (axis_x != null && axis_y != null)
            range_model = new RangeModel2D(axis_x.getRangeModel1D(),
                                           axis_y.getRangeModel1D());
    }

    public void scrollX(AxisEvent evt) {
        // Event 2605 allocates an off-screen image of the current size so later paints are
        // buffered, 2606 drops it so painting goes direct, and 2604 repaints at once on the
        // component's own graphics; other IDs are ignored.
        if (evt.getID() == 2605) {
            Dimension d = getSize();
            image_buffer = createImage(d.width, d.height);
        } else if (evt.getID() == 2606)
            image_buffer = null;
            else
                if (evt.getID() == 2604)
                    paint(getGraphics());
    }

    public void scrollY(AxisEvent evt) {
        // Same handling as scrollX, so either axis can switch buffering on or off.
        if (evt.getID() == 2605) {
            Dimension d = getSize();
            image_buffer = createImage(d.width, d.height);
        } else if (evt.getID() == 2606)
            image_buffer = null;
            else
                if (evt.getID() == 2604)
                    paint(getGraphics());
    }

    public void zoomX(AxisEvent evt) {
        // Any zoom event discards both the shown zoom rectangle and the handler's rectangle; only
        // ID 2566 also schedules a repaint.
        zoom_rect = null;

        if (mouse_handler != null)
            mouse_handler.reset();

        if (evt.getID() == 2566)
            repaint();
    }

    public void zoomY(AxisEvent evt) {
        zoom_rect = null;

        if (mouse_handler != null)
            mouse_handler.reset();

        if (evt.getID() == 2566)
            repaint();
    }


    public final void addDataChangedListener(DataChangedListener listener) {
        listeners.addElement(listener);
    }

    public final void removeDataChangedListener(DataChangedListener listener) {
        listeners.removeElement(listener);
    }

    protected final void fireDataChanged() {
        // Iterates a snapshot of the listener list so a listener can add or remove listeners while
        // being notified; the event carries the combined bounds from getMinX through getMaxY.
        Vector<?> list = (Vector<?>) listeners.clone();
        DataChangedEvent evt = new DataChangedEvent(this, 2666,
                                                    getMinX(), getMaxX(), getMinY(), getMaxY());

        for (Enumeration<?> e = list.elements(); e.hasMoreElements();)
            ((DataChangedListener) e.nextElement()).dataChanged(evt);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        Graphics g0 = g;

        // With a buffer, every layer is drawn into the image and copied to g0 in one step at the
        // end; without one, drawing goes straight to g.
        if (image_buffer != null)
            g = image_buffer.getGraphics();

        // Clears the whole area first, since each paint redraws every layer.
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(getForeground());

        // Draw the grid, data, and other specific items.
        drawGrid(g);
        drawData(g);
        drawMarkers(g);

        // Draw the zoom region, if any.
        if (zoom_rect != null) {
            g.setColor(rubber_box_color);
            zoom_rect.paint(g);
        }

        // The frame is drawn last, along the outermost pixels, so no layer covers it.
        g.setColor(frame_color);
        g.drawRect(0, 0, d.width - 1, d.height - 1);
        g.setColor(getForeground());

        if (image_buffer != null)
            g0.drawImage(image_buffer, 0, 0, this);
    }

    protected void drawGrid(Graphics g) {
        // Both axes are needed because tick positions come from their iterators; lines span the
        // full component height or width.
        if (!show_grid || axis_x == null || axis_y == null)
            return;

        Dimension d = getSize();
        Color foreground = g.getColor();

        // Draw the major x-axis grid lines.
        int x1, x2, y1, y2;
        g.setColor(major_grid_color);
        y1 = 0;
        y2 = d.height;
        // Each major x tick becomes a vertical line at its pixel position.
        for (TickIterator e = axis_x.majorTicks(); e.hasMoreElements();)
            g.drawLine(x1 = x2 = e.nextPosition(), y1, x2, y2);

        // Draw the major y-axis grid lines.
        x1 = 0;
        x2 = d.width;
        for (TickIterator e = axis_y.majorTicks(); e.hasMoreElements();)
            g.drawLine(x1, y1 = y2 = e.nextPosition(), x2, y2);
        g.setColor(foreground);

        // Minor lines are drawn only when major lines are, because the first check returns early
        // when show_grid is false.
        if (!show_minor_grid)
            return;

        // Draw the minor x-axis grid lines.
        g.setColor(minor_grid_color);
        y1 = 0;
        y2 = d.height;
        for (TickIterator e = axis_x.minorTicks(); e.hasMoreElements();)
            g.drawLine(x1 = x2 = e.nextPosition(), y1, x2, y2);

        // Draw the minor y-axis grid lines.
        x1 = 0;
        x2 = d.width;
        for (TickIterator e = axis_y.minorTicks(); e.hasMoreElements();)
            g.drawLine(x1, y1 = y2 = e.nextPosition(), x2, y2);
        g.setColor(foreground);
    }

    protected void drawMarkers(Graphics g) {
        double[] markers;

        // Markers come from the x axis; nothing is drawn without an x axis or when it returns no
        // markers.
        if (axis_x == null || (markers = axis_x.getBinaryMarkers()) == null)
            return;

        RangeModel1D rx = range_model.getRangeModel1DX();
        Dimension d = getSize();
        Color foreground = g.getColor();
        g.setColor(markers_color);
        for (int i = 0; i < markers.length; i++) {
            // Each marker value is mapped to a pixel column by the x range model and drawn as a
            // full-height line only if that pixel lies within the range.
            int x = rx.transform(markers[i]);
            if (rx.contains(x))
                g.drawLine(x, 0, x, d.height);
        }
        g.setColor(foreground);
    }

    /**
     * Draws nothing here; paint calls it after the grid and before the markers, so subclasses draw
     * their plots in this slot.
     */
    public void drawData(Graphics g) {
    }

    public void enableRubberBoxMode() {
        // Only one mouse handler is installed at a time; the previous one is removed before the
        // new one is added.
        if (mouse_handler != null)
            removeMouseListener(mouse_handler);

        addMouseListener(mouse_handler = new RubberBoxHandler(this));
    }

    public void enableZoomRegionMode() {
        if (mouse_handler != null)
            removeMouseListener(mouse_handler);

        // Only the mouse listener is added here; the zoom region handler adds itself as a motion
        // listener after its first release.
        addMouseListener(mouse_handler = new ZoomRegionHandler(this));
    }

    public void disableRubberBoxMode() {
        if (mouse_handler != null)
            removeMouseListener(mouse_handler);

        // With no handler, zoomX and zoomY skip the handler reset.
        mouse_handler = null;
    }

    public Data2DInterface addDataModel(Data2DInterface data_model) {
        data_models.addElement(data_model);

        // Only the first model sets the directions, and an origin outside 1 to 4 leaves them
        // unchanged; origin 2, for example, sets x to direction 2 and y to 1.
        if (data_models.size() == 1) {
            RangeModel1D rx = range_model.getRangeModel1DX();
            RangeModel1D ry = range_model.getRangeModel1DY();

            // The origin of the first data model sets the direction of both axes.
            switch (data_model.getOrigin()) {
                case 1:
                    rx.setDirection(1);
                    ry.setDirection(1);
                    break;
                case 2:
                    rx.setDirection(2);
                    ry.setDirection(1);
                    break;
                case 3:
                    rx.setDirection(1);
                    ry.setDirection(2);
                    break;
                case 4:
                    rx.setDirection(2);
                    ry.setDirection(2);
                    break;
            }
        }
        // Listeners are told after each addition, with bounds that now include the new model.
        fireDataChanged();
        return data_model;
    }

    public void removeDataModel(Data2DInterface data_model) {
        data_models.removeElement(data_model);
        fireDataChanged();
    }

    public void removeAllDataModels() {
        // Unlike removeDataModel, this does not notify listeners.
        data_models.removeAllElements();
    }

    public int getNumDataModels() {
        return data_models.size();
    }

    public Data2DInterface dataModelAt(int i) {
        return data_models.elementAt(i);
    }

    public String getUnitsX() {
        // Falls back to the axis letter when no model is present.
        if (data_models.size() == 0)
            return "X";
        else
            return data_models.elementAt(0).getUnitsX();
    }

    public String getUnitsY() {
        if (data_models.size() == 0)
            return "Y";
        else
            return data_models.elementAt(0).getUnitsY();
    }

    public double getMinX() {
        // Takes the smallest minimum over all models, e.g. minima 3 and -1 give -1; with no models
        // the infinite start value survives and 0 is returned.
        double xmin = Double.POSITIVE_INFINITY;

        for (Enumeration<Data2DInterface> e = data_models.elements(); e.hasMoreElements();)
            xmin = Math.min(xmin, e.nextElement().getMinX());

        return xmin == Double.POSITIVE_INFINITY ? 0 : xmin;
    }

    public double getMaxX() {
        double xmax = Double.NEGATIVE_INFINITY;

        for (Enumeration<Data2DInterface> e = data_models.elements(); e.hasMoreElements();)
            xmax = Math.max(xmax, e.nextElement().getMaxX());

        // Largest maximum over all models, or 100 when there are none, so an empty pane spans 0 to
        // 100.
        return xmax == Double.NEGATIVE_INFINITY ? 100 : xmax;
    }

    public double getMinY() {
        double ymin = Double.POSITIVE_INFINITY;

        for (Enumeration<Data2DInterface> e = data_models.elements(); e.hasMoreElements();)
            ymin = Math.min(ymin, (e.nextElement()).getMinY());

        // Same fallback for y: with no model the bounds are 0 and 100.
        return ymin == Double.POSITIVE_INFINITY ? 0 : ymin;
    }

    public double getMaxY() {
        double ymax = Double.NEGATIVE_INFINITY;

        for (Enumeration<Data2DInterface> e = data_models.elements(); e.hasMoreElements();)
            ymax = Math.max(ymax, (e.nextElement()).getMaxY());

        return ymax == Double.NEGATIVE_INFINITY ? 100 : ymax;
    }

    protected Color highlight_color = Color.black;
    protected Color select_color = Color.orange;
    protected Color frame_color = Color.black;
    protected Color major_grid_color = primary1;
    protected Color minor_grid_color = primary1.brighter();
    protected Color markers_color = primary1.darker();
    protected Color rubber_box_color = primary1;
    protected boolean show_grid = true;
    protected boolean show_minor_grid = true;
    /**
     * Non-null only between scroll events 2605 and 2606; while set, paint draws through it.
     */
    protected Image image_buffer = null;
    protected Axis axis_x = null;
    protected Axis axis_y = null;
    /**
     * Built by setAxisX or setAxisY once both axes exist.
     */
    protected RangeModel2D range_model = null;
    /**
     * Currently installed mouse mode, or null after disableRubberBoxMode.
     */
    protected RubberBandMode mouse_handler = null;
    protected Vector<Data2DInterface> data_models = new Vector<>();
    protected Vector<DataChangedListener> listeners = new Vector<>();
    /**
     * Last rectangle reported by the zoom region handler; paint draws it, and axis zoom events or
     * a click clear it.
     */
    protected RectangleWithHandles zoom_rect = null;

    public Data2DPane() {
        // Some basic initialization.
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Panes start in zoom region mode.
        enableZoomRegionMode();
    }

    public class RubberBoxHandler extends RubberBoxMode {
        public RubberBoxHandler(Data2DPane comp)        {
            super(comp, comp.getRubberBoxColor());
        }

        public void done(Rectangle rect) {
            // The finished rubber box is sent to the x axis, or to the y axis if no x axis is set.
            Axis axis = axis_x != null ? axis_x : axis_y;

            if (axis != null) {
                axis.zoomRegion(rect);
            }
        }
    }

    public class ZoomRegionHandler extends ZoomRegionMode {
        public ZoomRegionHandler(Data2DPane comp) {
            super(comp, comp.getRubberBoxColor());
        }

        /**
         * Keeps the reported rectangle, which may be null, for paint and passes it to the chosen
         * axis as the pending zoom rectangle without zooming yet.
         */
        public void done(RectangleWithHandles rect) {
            ((Data2DPane) comp).zoom_rect = rect;
            Axis axis = axis_x != null ? axis_x : axis_y;

            if (axis != null)
                axis.setZoomRect(rect);
        }

        /**
         * A click clears the displayed rectangle; if a rectangle was current, it also clears the
         * axis's pending rectangle and zooms the axis to that region.
         */
        public void clicked(RectangleWithHandles rect) {
            ((Data2DPane) comp).zoom_rect = null;
            Axis axis = axis_x != null ? axis_x : axis_y;

            if (axis != null && rect != null) {
                axis.setZoomRect(null);
                axis.zoomRegion(rect);
            }
        }
    }
}
