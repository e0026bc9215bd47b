/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils hands out the one implementation, which works on MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	// Pixels as shorts: four bits each of alpha, red, green and blue.
	int TYPE_USHORT_4444_ARGB = 4444;

	/** Draws img anchored at x, y, flipped as manipulation says. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** Draws a width x height block of pixels in the given format, the alpha kept when transparency is set. */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
