/*
 * Image filter that turns an image a quarter turn, passing the consumer swapped dimensions and
 * rotated pixel blocks converted to the default RGB model. setDimensions must run before any
 * setPixels, since both block mappings read the stored source width and height. Any direction
 * other than RIGHT takes the LEFT mapping.
 */
package com.jalnenor.chemistry.chemlib.util;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

public class RotateFilter extends ImageFilter {
	public static final int LEFT = -1;
	public static final int RIGHT = 1;

	/**
	 * Source image size, kept from setDimensions and used to place each rotated block.
	 */
	private int width, height;
	private int direction = LEFT;

	public static final ColorModel rgb_model = ColorModel.getRGBdefault();

	public RotateFilter(int direction) {
		this.direction = direction;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		consumer.setDimensions(height, width);
	}

	public void setColorModel(ColorModel model) {
		// Both setPixels methods hand on default RGB values, so the consumer is told that model
		// whatever the source uses.
		consumer.setColorModel(rgb_model);
	}

	public void setHints(int hintflags) {
		consumer.setHints(TOPDOWNLEFTRIGHT |
				COMPLETESCANLINES |
				SINGLEPASS |
				(hintflags & SINGLEFRAME));
	}

	public void setPixels(int x, int y, int w, int h,
			ColorModel model, byte pixels[], int off, int scansize) {

		int newX = x;
		int newY = y;
		int newW = w;
		int newH = h;

		if (direction == RIGHT) {
			newW = h;
			newH = w;
			// The top row ends up in the rightmost column: for a source 3 high, a block at y=0
			// with h=1 lands at newX = 3-(0+1) = 2.
			newX = height-(y+h);
			newY = x;
		} else {
			// LEFT
			newW = h;
			newH = w;
			newX = y;
			// The left column ends up in the bottom row, at newY = width-(x+w).
			newY = width-(x+w);
		}

		int[] rpixels = new int[newW*newH];

        if (direction == RIGHT) {
            for (int j=0; j < h; j++) {
                int newi = h - j - 1;
                for (int i=0; i < w; i++) {
                    // Masking with 0xFF makes the byte an unsigned index from 0 to 255 into the
                    // color model.
                    rpixels[(i*newW)+newi] = model.getRGB(pixels[j*scansize+off+i] & 0xFF);
                }
            }
        } else {
            for (int j=0; j < h; j++) {
                for (int i=0; i < w; i++) {
                    int newj = w - i - 1;
                    rpixels[(newj*newW)+j] = model.getRGB(pixels[j*scansize+off+i] & 0xFF);
                }
            }
        }

		consumer.setPixels(newX, newY, newW, newH, rgb_model,
				rpixels, 0, newW);
	}

	public void setPixels(int x, int y, int w, int h,
			ColorModel model, int pixels[], int off, int scansize) {

		int newX = x;
		int newY = y;
		int newW = w;
		int newH = h;

		if (direction == RIGHT) {
			newW = h;
			newH = w;
			newX = height-(y+h);
			newY = x;
		} else {
			// LEFT
			newW = h;
			newH = w;
			newX = y;
			newY = width-(x+w);
		}

		int[] rpixels = new int[newW*newH];

        if (direction == RIGHT) {
            for (int j=0; j < h; j++) {
                int newi = h - j - 1;
                for (int i=0; i < w; i++) {
                    rpixels[(i*newW)+newi] = model.getRGB(pixels[j*scansize+off+i]);
                }
            }
        } else {
            for (int j=0; j < h; j++) {
                for (int i=0; i < w; i++) {
                    int newj = w - i - 1;
                    rpixels[(newj*newW)+j] = model.getRGB(pixels[j*scansize+off+i]);
                }
            }
        }


		consumer.setPixels(newX, newY, newW, newH, rgb_model,
				rpixels, 0, newW);
	}

	public void imageComplete(int status) {
		consumer.imageComplete(status);
	}
}
