/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it gives a DirectGraphics
 * that does its work through MIDP's Graphics (drawRegion for flips, an RGB image for pixels).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// MIDP has a transform for each pair of flips: both flips are a half turn.
				int transform = Sprite.TRANS_NONE;
				if (manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
					transform = Sprite.TRANS_ROT180;
				} else if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				// Each 4-bit channel n becomes the 8-bit n * 17 (0xF gives 0xFF).
				int[] argb = new int[width * height];
				for (int row = 0; row < height; ++row) {
					for (int col = 0; col < width; ++col) {
						int p = pixels[offset + row * scanlength + col];
						argb[row * width + col] = ((p >> 12 & 0xF) * 0x11) << 24 | ((p >> 8 & 0xF) * 0x11) << 16 | ((p >> 4 & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
					}
				}
				// An image, not drawRGB: the emulator's drawRGB copies pixels in, unblended and unclipped.
				g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
