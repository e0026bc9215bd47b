/*
 * Sprites here carry animation data and images, and live in three static linked lists (buckets)
 * that renderAll walks in slot order 0, 1, 2. Called with a null Graphics, renderAll advances each
 * eligible sprite's frame through advanceFrame. Called with a Graphics, it works out a per-type
 * parameter and calls render, which switches on actionType to a custom drawing routine or to
 * drawParts, which composes a frame from AnimationData parts. Bucket membership changes go through
 * relocate, addToBucket and removeFromBucket, all of which depend on the slot and priority fields.
 * The static style tables are filled per palette by loadTables and are read by drawCueLine.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * Next sprite in the same bucket, or null at the tail; only the bucket methods change it.
	 */
	private Sprite next;
	/**
	 * Sort key within a bucket: lower values come earlier, so they are drawn first. drawTargets
	 * also treats priorities 1 and 2 in bucket 0 as markers.
	 */
	private int priority;
	/**
	 * Index into buckets, 0 to 2; unlink searches this list, so it must name the list the sprite
	 * is in while it is linked.
	 */
	private int slot;
	public AnimationData animData;
	/**
	 * Chooses the branch in render and renderAll; -1 draws and animates nothing. loadImages sets
	 * it from the sheet id.
	 */
	public int actionType;
	public int x;
	public int y;
	public Image[] images;
	/**
	 * Ticks since the last frame change, compared against frameDuration.
	 */
	public byte frameTimer;
	public int sequence;
	/**
	 * -1 means no switch is queued. Some drawing types reuse the field: a fill colour in drawSlot,
	 * a style selector in drawLabel and drawText.
	 */
	public int pendingSequence = -1;
	public short frame;
	/**
	 * Bit 1 mirrors drawParts output horizontally and bit 2 vertically.
	 */
	public byte flags;
	/**
	 * Ticks per frame, taken from the low 7 bits of the current frame's first byte.
	 */
	public byte frameDuration = 1;
	/**
	 * At the end of a sequence, true wraps to frame 0 and false holds the last frame; several
	 * drawing routines read it as an on/off switch.
	 */
	public boolean loop = true;
	/**
	 * Splits sprites into two groups for renderAll: onlyVisible passes handle autoUpdate sprites,
	 * other passes handle the rest.
	 */
	public boolean autoUpdate;
	/**
	 * Set on insertion for autoUpdate sprites and by drawFrameIcon; cleared when renderAll or
	 * drawTargets redraws the sprite.
	 */
	public boolean dirty;
	/**
	 * One 14-entry line-style array per palette, 10 palettes; each entry stays null until
	 * loadTables fills it.
	 */
	public static short[][] secondaryTable = new short[10][];
	public static short[][] primaryTable = new short[10][];
	public static short[] shadowPattern = {110, 0};
	/**
	 * Passed to prepareLines; drawCueLine draws nothing while this is 0.
	 */
	public static short alphaLevel = 15;
	/**
	 * Heads of the three sprite lists; a null entry is an empty list.
	 */
	public static Sprite[] buckets = new Sprite[3];

	public Sprite() {
	}

	/**
	 * Loads with no palette and no mirrored copies, then releases the requested resources.
	 */
	public Sprite(int sheetId, int imageId) {
		this.loadImages(sheetId, imageId, -1, 0, true, 0);
	}

	public Sprite(int sheetId, int imageId, int paletteId, int paletteIndex, boolean releaseImages, int mirrorMode) {
		this.loadImages(sheetId, imageId, paletteId, paletteIndex, releaseImages, mirrorMode);
	}

	/**
	 * Passing -99 keeps the current actionType, frame, sequence or pendingSequence; x and y are
	 * always replaced. Negative priority or slot values keep the current ones inside relocate.
	 * autoUpdate is assigned after relocate, so a re-insertion there marks the sprite dirty
	 * according to the old flag.
	 */
	public void configure(int actionType, int x, int y, int frame, int sequence, int pendingSequence, int priority, int slot, boolean autoUpdate) {
		if (actionType != -99) {
			this.actionType = (short) actionType;
		}
		this.x = x;
		this.y = y;
		if (frame != -99) {
			this.frame = (short) frame;
		}
		if (sequence != -99) {
			this.sequence = sequence;
		}
		if (pendingSequence != -99) {
			this.pendingSequence = pendingSequence;
		}
		this.relocate(priority, slot);
		this.autoUpdate = autoUpdate;
	}

	/**
	 * Requests every id that is not -1, then loads them all in one batch before parsing the sheet
	 * into animData. The Image objects are kept in images even when releaseImages releases the
	 * underlying resources afterwards. mirrorMode 3 fills all four image slots, while mirrorMode 8
	 * fills only slots 0 and 3.
	 */
	public void loadImages(int sheetId, int imageId, int paletteId, int paletteIndex, boolean releaseImages, int mirrorMode) {
		if (sheetId != -1) {
			GameGraphics.requestResource(sheetId);
		}
		if (imageId != -1) {
			GameGraphics.requestResource(imageId);
		}
		if (paletteId != -1) {
			GameGraphics.requestResource(paletteId);
		}
		GameGraphics.loadRequested(-1);
		this.animData = AnimationData.load(GameGraphics.getResource(sheetId));
		// Starting actionType from the sheet id means render falls through to drawParts unless the
		// id matches one of its listed cases.
		this.actionType = this.animData.id;
		if (imageId != -1) {
			Image image = GameGraphics.getImage(imageId);
			if (mirrorMode != 0) {
				this.images = new Image[4];
				int width = image.getWidth();
				int height = image.getHeight();
				this.images[0] = image;
				// A mirror turned half a turn is a vertical flip, and a half turn is both flips.
				// Slots whose bits are not set stay null.
				if ((mirrorMode & 1) != 0) {
					this.images[1] = Image.createImage(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
				}
				if ((mirrorMode & 2) != 0) {
					this.images[2] = Image.createImage(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
				}
				if ((mirrorMode & 3) == 3 || (mirrorMode & 8) != 0) {
					this.images[3] = Image.createImage(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
				}
			} else {
				this.images = new Image[1];
				this.images[0] = image;
			}
		}
		// Release happens only after the images and animation data have been taken, in the reverse
		// order of the requests.
		if (releaseImages) {
			if (paletteId != -1) {
				GameGraphics.releaseResource(paletteId);
			}
			if (imageId != -1) {
				GameGraphics.releaseResource(imageId);
			}
			if (sheetId != -1) {
				GameGraphics.releaseResource(sheetId);
			}
			GameGraphics.loadRequested(-1);
		}
	}

	/**
	 * Runs once per update pass from renderAll. A queued sequence takes precedence and starts at
	 * frame 0 on this tick. Otherwise, with frameDuration 3 the timer reaches 3 on the third tick,
	 * the frame steps and the timer resets to 0.
	 */
	private void advanceFrame() {
		++this.frameTimer;
		if (this.pendingSequence != -1) {
			this.sequence = this.pendingSequence;
			this.frame = 0;
			this.frameTimer = 0;
			this.pendingSequence = -1;
		} else if (this.frameTimer >= this.frameDuration) {
			this.frameTimer = 0;
			++this.frame;
			// The low byte of sequences[sequence][0] is the frame count. With 4 frames, frame 4
			// wraps to 0 when looping and falls back to 3 when not.
			if (this.frame >= (AnimationData.all[this.animData.id].sequences[this.sequence][0] & 0xFF)) {
				if (this.loop) {
					this.frame = 0;
				} else {
					--this.frame;
				}
			}
		}
		// frames holds two bytes per frame: the even byte carries the duration and the odd byte
		// the part count read by drawParts. frameIndex maps sequence and frame to that pair.
		this.frameDuration = (byte)(AnimationData.all[this.animData.id].frames[AnimationData.frameIndex(this.animData.id, this.sequence, this.frame) << 1] & 0x7F);
	}

	/**
	 * Switches at once instead of waiting for advanceFrame, drops any queued switch and turns
	 * looping back on.
	 */
	public void setSequence(int sequence) {
		this.sequence = (short) sequence;
		this.pendingSequence = -1;
		this.resetFrame();
		this.loop = true;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Casts to short, unlike configure, so coordinates outside the short range wrap.
	 */
	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * Index 0 is the loaded image and 1 to 3 are the transformed copies; a slot whose mirrorMode
	 * bit was unset is null.
	 */
	public Image getImage(int index) {
		return this.images[index];
	}

	/**
	 * Replaces only slot 0, so any mirrored copies in slots 1 to 3 are left as they were.
	 */
	public void setImage(Image image) {
		if (this.images == null) {
			this.images = new Image[1];
		}
		this.images[0] = image;
	}

	public boolean isInBucket() {
		return Sprite.containsIn(this, this.slot);
	}

	public void addToBucket() {
		Sprite.insertIntoBucket(this, this.slot);
	}

	public void removeFromBucket() {
		Sprite.unlink(this);
	}

	public void setFlag(boolean enabled, byte flag) {
		if (enabled) {
			this.flags = (byte)(this.flags | flag);
		} else {
			this.flags = (byte)(this.flags & ~flag);
		}
	}

	/**
	 * The sprite must be unlinked before slot changes, because unlink searches buckets[slot];
	 * re-inserting it afterwards places it by the new priority. A sprite that was not linked only
	 * has its fields updated and stays out of every list.
	 */
	public void relocate(int newPriority, int newSlot) {
		boolean inBucket = this.isInBucket();
		if (inBucket) {
			this.removeFromBucket();
		}
		if (newPriority >= 0) {
			this.priority = newPriority;
		}
		if (newSlot >= 0) {
			this.slot = newSlot;
		}
		if (inBucket) {
			this.addToBucket();
		}
	}

	/**
	 * True when frame is the count minus 1; with 4 frames, only frame 3 qualifies.
	 */
	public boolean isLastFrame() {
		return this.frame == (AnimationData.all[this.animData.id].sequences[this.sequence][0] & 0xFF) - 1;
	}

	/**
	 * frameTimer starts equal to frameDuration, so the next advanceFrame increment already meets
	 * the duration and moves straight to frame 1. Without animData, the duration and timer are
	 * both 0.
	 */
	public void resetFrame() {
		this.frame = 0;
		this.frameDuration = this.animData != null ? (byte)(AnimationData.all[this.animData.id].frames[AnimationData.frameIndex(this.animData.id, this.sequence, this.frame) << 1] & 0x7F) : 0;
		this.frameTimer = this.frameDuration;
	}

	/**
	 * While loop is set, the sprite marks itself dirty so an autoUpdate pass keeps redrawing the
	 * pulsing ring; otherwise frame picks an icon image from iconIds.
	 */
	public void drawFrameIcon(int param, int x, int y, Graphics g) {
		g.setClip(x, y, 13, 13);
		if (this.loop) {
			this.dirty = true;
			// The fade cycles over 16 ticks: tick & 0xF of 5 gives 255 - 80 = 175.
			int color = GameGraphics.fadeColor(0xFF0000, 255 - (GameGraphics.tick & 0xF) * 16);
			g.setClip(0, 0, 176, 208);
			g.setColor(color);
			g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
			GameGraphics.drawSmallString(g, Integer.toString(this.frame), x + 6, y + 2, 0);
		} else {
			g.drawImage(GameGraphics.getImage(GameGraphics.iconIds[this.frame]), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Blacks out rows 0 to 53 and 153 to 207 of the 176 by 208 area, leaving rows 54 to 152
	 * untouched.
	 */
	public void clearBackground(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 54);
		g.fillRect(0, 153, 176, 55);
	}

	/**
	 * index 0 gives width 25, index 1 gives 95, and anything else gives the full 176. The three
	 * blocks cover rows 56 to 77 (right-aligned), 78 to 139 (left-aligned) and 140 to 161
	 * (right-aligned).
	 */
	public void drawBars(int index, int x, int y, Graphics g) {
		int barWidth = index == 0 ? 25 : (index == 1 ? 95 : 176);
		int baseY = 56;
		g.setColor(0xFFFFFF);
		g.fillRect(176 - barWidth, baseY, barWidth, 3);
		g.fillRect(176 - barWidth, baseY + 3 + 18, barWidth, 1);
		g.setColor(0xAFAFAF);
		g.fillRect(176 - barWidth, baseY + 3, barWidth, 18);
		// 22 is the top block's height (3 + 18 + 1 rows); 62 below is the middle block's (1 +
		// 60 + 1).
		baseY += 22;
		g.setColor(0xFFFFFF);
		g.fillRect(0, baseY, barWidth, 1);
		g.fillRect(0, baseY + 1 + 60, barWidth, 1);
		g.setColor(0xAFAFAF);
		g.fillRect(0, baseY + 1, barWidth, 60);
		baseY += 62;
		g.setColor(0xFFFFFF);
		g.fillRect(176 - barWidth, baseY, barWidth, 1);
		g.fillRect(176 - barWidth, baseY + 1 + 18, barWidth, 3);
		g.setColor(0xAFAFAF);
		g.fillRect(176 - barWidth, baseY + 1, barWidth, 18);
	}

	public void drawClipped(int height, int x, int y, Graphics g) {
		// height is the visible height, 0 to 138, and the clip keeps the bottom rows of image
		// 103. Example: height 40 gives offsetY 98 and a 40-row clip starting at y + 98.
		int offsetY = 138 - height;
		g.setClip(x, y + offsetY, 6, 138 - offsetY);
		g.drawImage(GameGraphics.getImage(103), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a 110-pixel line from (x, y) in the direction opposite angle, as lineAngle = angle +
	 * 128 shows. The direction vector is in 14-bit fixed point, hence the shift by 14, and the y
	 * part is subtracted so positive values go up the screen.
	 */
	public void drawCueLine(int angle, int x, int y, Graphics g, DirectGraphics dg) {
		int offsetX = 0;
		int offsetY = 0;
		int extraX = 0;
		int extraY = 0;
		boolean hasExtra = false;
		int shadowX1;
		int shadowY1;
		int shadowX2;
		int shadowY2;
		// Per-sector offsets for the thick line and its two shadow lines
		if (angle >= 10 && angle <= 245) {
			// Example: angle 60 lands in the 52 to 73 band, so the line is doubled one pixel to
			// the right, with shadows one pixel left and two right and no extra line.
			if (angle < 52) {
				hasExtra = true;
				offsetX = 1;
				offsetY = 1;
				extraX = 1;
				shadowX1 = 0;
				shadowY1 = -1;
				shadowX2 = 2;
				shadowY2 = 1;
			} else if (angle < 74) {
				offsetX = 1;
				shadowX1 = -1;
				shadowY1 = 0;
				shadowX2 = 2;
				shadowY2 = 0;
			} else if (angle < 117) {
				hasExtra = true;
				offsetX = 1;
				offsetY = -1;
				extraY = -1;
				shadowX1 = -1;
				shadowY1 = 0;
				shadowX2 = 1;
				shadowY2 = -2;
			} else if (angle < 138) {
				offsetY = -1;
				shadowX1 = 0;
				shadowY1 = 1;
				shadowX2 = 0;
				shadowY2 = -2;
			} else if (angle < 181) {
				hasExtra = true;
				offsetX = -1;
				offsetY = -1;
				extraX = -1;
				shadowX1 = 0;
				shadowY1 = 1;
				shadowX2 = -2;
				shadowY2 = -1;
			} else if (angle < 202) {
				offsetX = -1;
				shadowX1 = 1;
				shadowY1 = 0;
				shadowX2 = -2;
				shadowY2 = 0;
			} else {
				hasExtra = true;
				offsetX = -1;
				offsetY = 1;
				extraY = 1;
				shadowX1 = 1;
				shadowY1 = 0;
				shadowX2 = -1;
				shadowY2 = 2;
			}
		} else {
			offsetY = 1;
			shadowX1 = 0;
			shadowY1 = -1;
			shadowX2 = 0;
			shadowY2 = 2;
		}
		// With limitAngle at 0, upperAngle is 128: angles 1 to 127 give mode 1, angles 0 and 128
		// give mode 2, and all others keep mode 0, which draws the offsets on the opposite side.
		int limitAngle = 0;
		int mode = 0;
		if (limitAngle < 0) {
			limitAngle *= -1;
			mode = 1;
		}
		int upperAngle = limitAngle + 128;
		if (angle > limitAngle && angle < upperAngle) {
			mode = 1;
		} else if (upperAngle == 256) {
			if (angle == limitAngle || angle == 0) {
				mode = 2;
			}
		} else if (angle == limitAngle || angle == upperAngle) {
			mode = 2;
		}
		int lineAngle = angle + 128;
		int endX = x + (GameGraphics.dirX(lineAngle) * 110 >> 14);
		int endY = y - (GameGraphics.dirY(lineAngle) * 110 >> 14);
		// The box passed to prepareLines spans both endpoints, padded by 3 on the left and top and
		// extended by 8 in size, which covers the offsets of up to 2 pixels. Lines are drawn only
		// when it returns 1.
		g.setClip(0, 0, 176, 208);
		int vx1 = x < endX ? x : endX;
		int vx2 = x > endX ? x : endX;
		int vy1 = y < endY ? y : endY;
		int vy2 = y > endY ? y : endY;
		int visible = GameGraphics.prepareLines(vx1 - 3, vy1 - 3, vx2 - vx1 + 8, vy2 - vy1 + 8, lineAngle, alphaLevel);
		if (GameGraphics.lineEffects && alphaLevel != 0) {
			if (visible == 1) {
				GameGraphics.beginLines();
				// Both tables are indexed by the current player's palette, so loadTables must
				// already have run for that palette.
				short[] primary = primaryTable[GameGraphics.playerPalettes[GameGraphics.currentPlayer]];
				short[] secondary = secondaryTable[GameGraphics.playerPalettes[GameGraphics.currentPlayer]];
				if (mode == 1) {
					// Shadows go down first, then the offset line and the extra line, with the
					// centre line last so it ends up on top. Mode 1 is the only mode that uses the
					// secondary style for the offset line.
					GameGraphics.drawStyledLine(dg, x + shadowX1, y + shadowY1, endX + shadowX1, endY + shadowY1, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x + shadowX2, y + shadowY2, endX + shadowX2, endY + shadowY2, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x + offsetX, y + offsetY, endX + offsetX, endY + offsetY, secondary, true);
					if (hasExtra) {
						GameGraphics.drawStyledLine(dg, x + extraX, y + extraY, endX + extraX, endY + extraY, primary, true);
					}
					GameGraphics.drawStyledLine(dg, x, y, endX, endY, primary, true);
				} else if (mode == 2) {
					GameGraphics.drawStyledLine(dg, x + shadowX1, y + shadowY1, endX + shadowX1, endY + shadowY1, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x + shadowX2, y + shadowY2, endX + shadowX2, endY + shadowY2, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x + offsetX, y + offsetY, endX + offsetX, endY + offsetY, primary, true);
					if (hasExtra) {
						GameGraphics.drawStyledLine(dg, x + extraX, y + extraY, endX + extraX, endY + extraY, primary, true);
					}
					GameGraphics.drawStyledLine(dg, x, y, endX, endY, primary, true);
				} else {
					GameGraphics.drawStyledLine(dg, x - shadowX1, y - shadowY1, endX - shadowX1, endY - shadowY1, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x - shadowX2, y - shadowY2, endX - shadowX2, endY - shadowY2, shadowPattern, true);
					GameGraphics.drawStyledLine(dg, x - offsetX, y - offsetY, endX - offsetX, endY - offsetY, secondary, true);
					if (hasExtra) {
						GameGraphics.drawStyledLine(dg, x - extraX, y - extraY, endX - extraX, endY - extraY, primary, true);
					}
					GameGraphics.drawStyledLine(dg, x, y, endX, endY, primary, true);
				}
			}
			// Reached whenever effects are on and alphaLevel is non-zero, even if prepareLines did
			// not return 1.
			GameGraphics.endLines(dg);
		}
	}

	/**
	 * The label is chosen by sequence; pendingSequence 1 selects the highlighted style and frame
	 * is passed through unchanged.
	 */
	public void drawLabel(int param, int x, int y, Graphics g) {
		if (GameGraphics.labels[this.sequence] != null && GameGraphics.labels[this.sequence].length() > 0) {
			if (this.pendingSequence == 1) {
				GameGraphics.drawSelectedString(g, GameGraphics.labels[this.sequence], x, y, this.frame);
			} else {
				GameGraphics.drawNormalString(g, GameGraphics.labels[this.sequence], x, y, this.frame);
			}
		}
	}

	public void drawText(int param, int x, int y, Graphics g) {
		if (GameGraphics.labels[this.sequence] != null && GameGraphics.labels[this.sequence].length() > 0) {
			GameGraphics.drawStringBlock(g, GameGraphics.labels[this.sequence], x, y, this.frame, this.pendingSequence, Graphics.LEFT);
		}
	}

	public static void drawBackdrop(int param, int x, int y, Graphics g) {
		g.setClip(0, 0, 176, 208);
		GameGraphics.drawBackground(g, x, y);
	}

	/**
	 * frame and sequence are used as the box width and height.
	 */
	public void drawPlain(int param, int x, int y, Graphics g) {
		g.setClip(x, y, this.frame, this.sequence);
		GameGraphics.drawBox(g, x, y, this.frame, this.sequence, 0);
	}

	/**
	 * When loop is set, the full-width box is cut down by the frame by sequence clip, so only that
	 * rectangle shows.
	 */
	public void drawFilled(int param, int x, int y, Graphics g) {
		g.setClip(x, y, this.frame, this.sequence);
		if (this.loop) {
			GameGraphics.drawBox(g, 0, y, 176, this.sequence, 0);
		} else {
			GameGraphics.drawFilledBox(g, x, y, this.frame, this.sequence, 0xFFFFFF, 0);
		}
	}

	/**
	 * pendingSequence is used directly as the fill RGB. The clip is one pixel wider and taller
	 * than the fill because drawRect covers width + 1 by height + 1. frame 1 makes the arrows
	 * alternate colour on each tick, and loop adds a white marker inside the box.
	 */
	public void drawSlot(Graphics g) {
		g.setClip(this.x, this.y - 1, 17, 14);
		g.setColor(this.pendingSequence);
		g.fillRect(this.x, this.y - 1, 16, 13);
		g.setColor(0x333399);
		g.drawRect(this.x, this.y - 1, 16, 13);
		if (this.frame == 1) {
			g.setColor((GameGraphics.tick & 1) != 0 ? 0x333399 : 0xFF0000);
		}
		this.drawArrows(g, this.x, this.y - 1);
		if (this.loop) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0xFFFFFF);
			g.fillRect(this.x + 4, this.y + 4, 7, 4);
			g.drawArc(this.x + 5, this.y + 1, 4, 3, 0, 360);
		}
	}

	/**
	 * Draws small wedges just left of x (columns x-7 to x-5) and just right of a 16-pixel box
	 * (x+21 to x+23), centred on row y+6, in whatever colour the caller set.
	 */
	public void drawArrows(Graphics g, int x, int y) {
		g.setClip(x - 5 - 2, y + 6 - 2, x - 7, y + 6);
		g.drawLine(x - 5, y + 6 - 2, x - 5, y + 6 + 2);
		g.drawLine(x - 5 - 1, y + 6 - 1, x - 6, y + 6 + 1);
		g.drawLine(x - 5 - 2, y + 6, x - 7, y + 6);
		g.setClip(x + 16 + 5, y + 6 - 2, x + 16 + 7, y + 6);
		g.drawLine(x + 16 + 5, y + 6 - 2, x + 16 + 5, y + 6 + 2);
		g.drawLine(x + 16 + 6, y + 6 - 1, x + 16 + 6, y + 6 + 1);
		g.drawLine(x + 16 + 7, y + 6, x + 16 + 7, y + 6);
	}

	/**
	 * Refreshes the prediction and aim state before drawAimGuide, which re-simulates only when
	 * aimDirty is set; loop decides whether the guide lines are drawn.
	 */
	public void drawOverlay(Graphics g) {
		if (GameGraphics.guideEnabled) {
			SceneManager.resetPrediction();
			GameGraphics.prepareAim(GameGraphics.cueBall.ball, true);
			this.sequence = 1;
			Sprite.drawAimGuide(g, this.loop);
		}
	}

	/**
	 * Fills rows y-3 to y+12 across the screen and edges them with color2 lines on the first and
	 * last rows.
	 */
	public void drawBand(Graphics g, int color1, int color2) {
		g.setClip(0, this.y - 4, 176, 17);
		g.setColor(color1);
		g.fillRect(0, this.y - 3, 176, 16);
		g.setColor(color2);
		g.drawLine(0, this.y - 3, 176, this.y - 3);
		g.drawLine(0, this.y + 12, 176, this.y + 12);
	}

	/**
	 * The first loop covers the upper-left triangle of a 208 by 208 square and the second the
	 * lower-right, with lines every 2 pixels; the clip trims the square to the 176-pixel screen
	 * width.
	 */
	public static void drawGrid(Graphics g, int color) {
		int width = 176;
		int height = 208;
		int max = Math.max(width, height);
		g.setClip(0, 0, width, height);
		g.setColor(color);
		for (int d = 0; d <= max; d += 2) {
			g.drawLine(0, d, d, 0);
		}
		for (int d = max; d >= 0; d -= 2) {
			g.drawLine(max, d, d, max);
		}
	}

	public void drawLabeledItem(Graphics g, int param) {
		this.drawLabel(param, this.x, this.y, g);
		if (this.loop) {
			g.setColor((GameGraphics.tick & 1) != 0 ? 0x333399 : 0xFF0000);
		} else {
			g.setColor(0x333399);
		}
		this.drawArrows(g, this.x - 8, this.y - 1);
	}

	/**
	 * Each part is 4 bytes: signed x and y offsets, an unsigned part id and flip flags. A sprite
	 * flip mirrors the offset through the part size and inverts the part's own flip bit. Example:
	 * with flag bit 1 set at x 100, partX 5 and part width 10, the part is drawn at 85, and an
	 * unflipped part gets transform bit 1.
	 */
	public void drawParts(int frameIndex, int x, int y, Graphics g, DirectGraphics dg) {
		int numParts = AnimationData.all[this.animData.id].frames[(frameIndex << 1) + 1] & 0xFF;
		int type = this.actionType;
		for (int i = 0; i < numParts; ++i) {
			int flipX;
			byte partX = AnimationData.all[this.animData.id].parts[frameIndex][(i << 2) + 0];
			byte partY = AnimationData.all[this.animData.id].parts[frameIndex][(i << 2) + 1];
			int partId = AnimationData.all[this.animData.id].parts[frameIndex][(i << 2) + 2] & 0xFF;
			byte partFlags = AnimationData.all[this.animData.id].parts[frameIndex][(i << 2) + 3];
			int partTransform = 0;
			if ((this.flags & 1) != 0) {
				flipX = x - partX - AnimationData.partWidth(this.animData.id, partId);
				if ((partFlags & 1) == 0) {
					partTransform |= 1;
				}
			} else {
				flipX = x + partX;
				if ((partFlags & 1) != 0) {
					partTransform |= 1;
				}
			}
			int flipY;
			if ((this.flags & 2) != 0) {
				flipY = y - partY - AnimationData.partHeight(this.animData.id, partId);
				if ((partFlags & 2) == 0) {
					partTransform |= 2;
				}
			} else {
				flipY = y + partY;
				if ((partFlags & 2) != 0) {
					partTransform |= 2;
				}
			}
			this.animData.drawPart(this, partId, flipX, flipY, partTransform, g, dg);
		}
	}

	/**
	 * param comes from renderAll: a frame index for part-drawn types, the aim angle for type 24,
	 * the power height for type 27, and 0 otherwise.
	 */
	public void render(int param, Graphics g, DirectGraphics dg) {
		switch (this.actionType) {
			case -1: {
				break;
			}
			case 60: {
				this.drawPlain(param, this.x, this.y, g);
				break;
			}
			case 55: {
				this.drawFilled(param, this.x, this.y, g);
				break;
			}
			case 79: {
				this.drawText(param, this.x, this.y, g);
				break;
			}
			case 61: {
				this.drawFrameIcon(param, this.x, this.y, g);
				break;
			}
			case 39: {
				this.drawLabel(param, this.x, this.y, g);
				break;
			}
			case 89: {
				GameGraphics.drawScreen(g, this.frame);
				break;
			}
			case 92: {
				Sprite.drawGrid(g, 0x404040);
				break;
			}
			case 16: {
				g.setClip(0, 0, 176, 208);
				g.drawImage(GameGraphics.getImage(87), this.x, this.y, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 27: {
				this.drawClipped(param, this.x, this.y, g);
				break;
			}
			case 73: {
				this.drawBars(param, this.x, this.y, g);
				this.drawParts(param, this.x, this.y, g, dg);
				break;
			}
			case 41: {
				this.drawBand(g, 0x444466, 0x9999CC);
				break;
			}
			case 78: {
				this.clearBackground(g);
				break;
			}
			case 43: {
				Sprite.drawBackdrop(param, this.x, this.y, g);
				break;
			}
			case 24: {
				this.drawCueLine(param, this.x, this.y, g, dg);
				break;
			}
			case 90: {
				this.drawLabeledItem(g, param);
				break;
			}
			case 81: {
				this.drawSlot(g);
				break;
			}
			case 83: {
				this.drawOverlay(g);
				break;
			}
			case 82: {
				// viewRect is read as x, y, width, height; element 78 is drawn into a 16-row strip
				// above the rectangle and another below it.
				g.setClip(GameGraphics.viewRect[0], GameGraphics.viewRect[1] - 16, GameGraphics.viewRect[2], 16);
				GameGraphics.drawElement(78, 0, 0);
				g.setClip(GameGraphics.viewRect[0], GameGraphics.viewRect[1] + GameGraphics.viewRect[3], GameGraphics.viewRect[2], 16);
				GameGraphics.drawElement(78, 0, 0);
				break;
			}
			default: {
				this.drawParts(param, this.x, this.y, g, dg);
			}
		}
	}

	/**
	 * Linear scan of one list; a null sprite gives false.
	 */
	public static boolean containsIn(Sprite sprite, int slot) {
		if (sprite == null) {
			return false;
		}
		Sprite current = Sprite.buckets[slot];
		while (current != null) {
			if (sprite == current) {
				return true;
			}
			current = current.next;
		}
		return false;
	}

	// Each bucket is a linked list kept sorted by ascending priority
	public static void insertIntoBucket(Sprite sprite, int slot) {
		if (sprite == null) {
			return;
		}
		// A sprite already in this list is left where it is, so a double insert cannot create a
		// cycle.
		Sprite p = Sprite.buckets[slot];
		while (p != null) {
			if (sprite == p) {
				return;
			}
			p = p.next;
		}
		// A newly linked autoUpdate sprite is marked dirty so the next onlyVisible pass draws it.
		if (sprite.autoUpdate) {
			sprite.dirty = true;
		}
		if (Sprite.buckets[slot] == null) {
			sprite.next = null;
			Sprite.buckets[slot] = sprite;
		} else if (Sprite.buckets[slot].next == null) {
			if (sprite.priority <= Sprite.buckets[slot].priority) {
				sprite.next = Sprite.buckets[slot];
				Sprite.buckets[slot] = sprite;
			} else {
				Sprite.buckets[slot].next = sprite;
				sprite.next = null;
			}
		} else if (sprite.priority <= Sprite.buckets[slot].priority) {
			sprite.next = Sprite.buckets[slot];
			Sprite.buckets[slot] = sprite;
		} else {
			// The sprite goes before the first entry whose priority is equal or higher, so equal
			// priorities put the newcomer first. Example: inserting 3 into 1, 3, 5 gives 1, new 3,
			// 3, 5.
			p = Sprite.buckets[slot];
			Sprite c = Sprite.buckets[slot].next;
			while (c != null) {
				if (sprite.priority > c.priority) {
					p = c;
					c = c.next;
					continue;
				}
				p.next = sprite;
				sprite.next = c;
				return;
			}
			p.next = sprite;
			sprite.next = c;
		}
	}

	/**
	 * Searches only buckets[sprite.slot] and does nothing if the sprite is not found there; a
	 * detached sprite always has next set to null.
	 */
	public static void unlink(Sprite sprite) {
		int slot = sprite.slot;
		Sprite current = Sprite.buckets[slot];
		if (current == sprite) {
			Sprite.buckets[slot] = sprite.next;
			sprite.next = null;
			return;
		}
		while (current != null) {
			if (current.next == sprite) {
				current.next = sprite.next;
				sprite.next = null;
				return;
			}
			current = current.next;
		}
	}

	// With a null Graphics the sprites are only updated, otherwise they are drawn
	public static void renderAll(Graphics g, DirectGraphics dg, boolean onlyVisible) {
		// Markers are drawn before any bucket, so sprites end up on top of them.
		Sprite.drawTargets(g, dg, onlyVisible);
		for (int slot = 0; slot < 3; ++slot) {
			for (Sprite sprite = Sprite.buckets[slot]; sprite != null; sprite = sprite.next) {
				// With onlyVisible, only autoUpdate sprites qualify, and in a drawing pass only
				// those that are dirty or covered by fullRedraw. Without it, only non-autoUpdate
				// sprites qualify. An update pass with onlyVisible advances every autoUpdate
				// sprite, dirty or not.
				boolean shouldRender = true;
				if (onlyVisible) {
					if (sprite.autoUpdate) {
						if (g != null) {
							if (GameGraphics.fullRedraw || sprite.dirty) {
								sprite.dirty = false;
							} else {
								shouldRender = false;
							}
						}
					} else {
						shouldRender = false;
					}
				} else if (sprite.autoUpdate) {
					shouldRender = false;
				}
				if (!shouldRender) continue;
				if (g == null) {
					// These types have no frame animation. Type 27 instead scales shotPower from
					// 14-bit fixed point to 0 to 138, so 8192 gives 69, matching the range
					// drawClipped expects.
					switch (sprite.actionType) {
						case -1: 
						case 16: 
						case 24: 
						case 39: 
						case 41: 
						case 43: 
						case 55: 
						case 60: 
						case 61: 
						case 78: 
						case 79: 
						case 81: 
						case 82: 
						case 83: 
						case 84: 
						case 89: 
						case 90: 
						case 92: {
							continue;
						}
						case 27: {
							sprite.frame = (short)(GameGraphics.shotPower * 138 >> 14);
							continue;
						}
					}
					if (GameGraphics.paused) continue;
					sprite.advanceFrame();
					continue;
				}
				int param = 0;
				// Type 73 looks up its frame index with actionType as the animation id, while the
				// default case uses animData.id.
				switch (sprite.actionType) {
					case 24: {
						param = GameGraphics.angleOf(GameGraphics.aimVector[1], GameGraphics.aimVector[0]);
						break;
					}
					case 27: {
						param = GameGraphics.shotPower * 138 >> 14;
						break;
					}
					case 73: {
						param = AnimationData.frameIndex(sprite.actionType, sprite.sequence, sprite.frame);
						break;
					}
					case -1: 
					case 16: 
					case 39: 
					case 41: 
					case 43: 
					case 55: 
					case 60: 
					case 61: 
					case 78: 
					case 79: 
					case 81: 
					case 82: 
					case 83: 
					case 84: 
					case 89: 
					case 90: 
					case 92: {
						break;
					}
					default: {
						param = AnimationData.frameIndex(sprite.animData.id, sprite.sequence, sprite.frame);
					}
				}
				// Any throwable is swallowed so that one sprite failing does not stop the rest of
				// the pass.
				try {
					sprite.render(param, g, dg);
				}
				catch (Throwable throwable) {}
			}
		}
	}

	/**
	 * Runs only when bucket 1 is non-empty, and draws bucket 0 entries with priority 1 or 2 as
	 * 6-pixel discs clipped to the inner table area. Type 0 entries also depend on the game state
	 * and on whether g is the table buffer; a state-9 draw into the table buffer sets markerShown,
	 * so it happens only once.
	 */
	public static void drawTargets(Graphics g, DirectGraphics dg, boolean onlyVisible) {
		if (g == null || Sprite.buckets == null || Sprite.buckets[1] == null) {
			return;
		}
		for (Sprite sprite = Sprite.buckets[0]; sprite != null; sprite = sprite.next) {
			if (sprite.priority != 1 && sprite.priority != 2) continue;
			boolean shouldDraw = true;
			if (onlyVisible) {
				if (sprite.autoUpdate) {
					if (!GameGraphics.fullRedraw && !sprite.dirty) {
						shouldDraw = false;
					}
				} else {
					shouldDraw = false;
				}
			} else if (sprite.autoUpdate) {
				shouldDraw = false;
			}
			if (sprite.actionType == 0) {
				if (g != GameGraphics.tableGraphics && GloftMDPLC.instance.states[GloftMDPLC.instance.stateIndex] != 21 && GloftMDPLC.instance.states[GloftMDPLC.instance.stateIndex] != 20) {
					shouldDraw = false;
				} else if (g == GameGraphics.tableGraphics && !GameGraphics.markerShown && GloftMDPLC.instance.states[GloftMDPLC.instance.stateIndex] == 9) {
					GameGraphics.markerShown = true;
					shouldDraw = true;
				}
			}
			if (!shouldDraw) continue;
			g.setClip(GameGraphics.tableX + 15, GameGraphics.tableY + 13, 88, 180);
			g.setColor(GameGraphics.markerColor);
			g.fillArc(sprite.x - 1, sprite.y - 1, 6, 6, 0, 360);
			for (int k = 0; k < 6; ++k) {
				// Pocket coordinates are 14-bit fixed point with y negated. When a marker lies
				// within 12 pixels of a pocket on both axes, the pocket's black circle is painted
				// back over the part of the marker it covers.
				if (Math.abs(sprite.x - (GameGraphics.tableX + (GameGraphics.pockets[k].posX >> 14))) >= 12 || Math.abs(sprite.y - (GameGraphics.tableY + (-GameGraphics.pockets[k].posY >> 14))) >= 12) continue;
				g.setClip(sprite.x - 1, sprite.y - 1, 6, 6);
				g.setColor(0);
				g.fillArc(GameGraphics.tableX + (GameGraphics.pockets[k].posX >> 14) - 6 + 1, GameGraphics.tableY + ((-GameGraphics.pockets[k].posY >> 14) - 6) + 1, 12, 12, 0, 360);
			}
		}
	}

	public static void drawSideIcons() {
		GameGraphics.tableGraphics.setClip(0, 0, 176, 208);
		Image iconA = GameGraphics.getImage(154);
		Image iconB = GameGraphics.getImage(166);
		GameGraphics.tableGraphics.drawImage(iconA, GameGraphics.tableX - 58, GameGraphics.tableY, Graphics.TOP | Graphics.LEFT);
		GameGraphics.tableGraphics.drawImage(iconB, GameGraphics.tableX + 118, GameGraphics.tableY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the cue ball's motion before a prediction. A non-zero speed is replaced by 76800 * 16
	 * = 1228800, and a zero speed stays 0.
	 */
	public static void resetScene() {
		GameGraphics.shotCounter = 0;
		GameGraphics.cueBall.ball.spinX = 0;
		GameGraphics.cueBall.ball.spinY = 0;
		GameGraphics.setVector(GameGraphics.cueBall.ball.velocity, 0, 0);
		GameGraphics.cueBall.ball.travelled = 0;
		if (GameGraphics.cueBall.ball.speed != 0) {
			GameGraphics.cueBall.ball.speed = 76800 * 16;
		}
	}

	/**
	 * The simulation runs only when aimDirty is set, and its results are kept in GameGraphics
	 * fields; the drawing below runs on every call. A trace with a non-negative budget records a
	 * hit of kind 1 as the target ball, 14 units ahead along its direction, and kinds 1, 8 and 16
	 * set aimHit. A negative budget is refilled to 1000.
	 */
	public static void drawAimGuide(Graphics g, boolean showGuide) {
		if (GameGraphics.aimDirty) {
			int iterations = 0;
			int budget = 1000;
			GameGraphics.aimHit = false;
			Sprite.resetScene();
			g.setClip(0, 0, 176, 208);
			SceneManager.searching = 1;
			while (SceneManager.searching != 0 && iterations < 1) {
				SceneManager.searching = 0;
				budget = SceneManager.trace(SceneManager.traceBall, budget, true);
				if (budget >= 0) {
					if (SceneManager.lastHit.kind == 1) {
						GameGraphics.targetBall = SceneManager.hitBall;
						GameGraphics.targetBallX = GameGraphics.targetBall.posX + GameGraphics.targetBall.direction[0] * 14 >> 14;
						GameGraphics.targetBallY = -(GameGraphics.targetBall.posY + GameGraphics.targetBall.direction[1] * 14) >> 14;
					} else {
						GameGraphics.targetBall = null;
					}
					if (SceneManager.lastHit.kind != 1 && SceneManager.lastHit.kind != 8 && SceneManager.lastHit.kind != 16) {
						iterations = 1;
					} else {
						GameGraphics.aimHit = true;
					}
					++iterations;
					continue;
				}
				budget = 1000;
			}
			GameGraphics.aimDirty = false;
			GameGraphics.ghostX = GameGraphics.cueBall.ball.posX >> 14;
			GameGraphics.ghostY = (-GameGraphics.cueBall.ball.posY >> 14) + 1;
			SceneManager ball = GameGraphics.cueBall.ball;
			// 16384 is 1 << 14. Above that speed the end point is projected 14 units ahead;
			// otherwise it coincides with the ghost position.
			if (ball.speed > 16384) {
				GameGraphics.aimEndX = ball.posX + ball.direction[0] * 14 >> 14;
				GameGraphics.aimEndY = (-(ball.posY + ball.direction[1] * 14) >> 14) + 1;
			} else {
				GameGraphics.aimEndX = GameGraphics.ghostX;
				GameGraphics.aimEndY = GameGraphics.ghostY;
			}
		}
		if (showGuide) {
			g.setClip(0, 0, 176, 208);
			int targetX = GameGraphics.ghostX - 3 + GameGraphics.tableX;
			int targetY = GameGraphics.ghostY - 3 + GameGraphics.tableY - 1;
			g.setColor(GameGraphics.ballColors[0]);
			g.drawLine(GameGraphics.cueBall.sprite.x, GameGraphics.cueBall.sprite.y, GameGraphics.ghostX + GameGraphics.tableX, GameGraphics.ghostY + GameGraphics.tableY);
			if (GameGraphics.aimHit) {
				g.setColor(GameGraphics.ballColors[0]);
				g.drawLine(GameGraphics.aimEndX + GameGraphics.tableX, GameGraphics.aimEndY + GameGraphics.tableY, GameGraphics.ghostX + GameGraphics.tableX, GameGraphics.ghostY + GameGraphics.tableY);
				if (GameGraphics.targetBall != null) {
					int number = GameGraphics.targetBall.number;
					// In gameMode 1, every number except 8 collapses to colour 1 below 8 or 3
					// above it, so 11 becomes 3.
					if (GameGraphics.gameMode == 1 && number != 8) {
						number = number < 8 ? 1 : 3;
					}
					if (number <= 8 && showGuide) {
						g.setColor(GameGraphics.ballColors[number]);
						g.drawLine(GameGraphics.targetBallX + GameGraphics.tableX, GameGraphics.targetBallY + GameGraphics.tableY, GameGraphics.targetBall.sprite.x, GameGraphics.targetBall.sprite.y);
					} else if (showGuide) {
						// Numbers above 8 draw a patterned line that mixes the cue ball colour
						// with the ball's own colour.
						int[] alternateColors = new int[]{3, GameGraphics.ballColors[0], 3, GameGraphics.ballColors[number]};
						GameGraphics.drawPatternLine(g, GameGraphics.targetBallX + GameGraphics.tableX, GameGraphics.targetBallY + GameGraphics.tableY, GameGraphics.targetBall.sprite.x, GameGraphics.targetBall.sprite.y, alternateColors, false);
					}
				}
				g.setClip(0, 0, 176, 208);
				g.setColor(GameGraphics.ghostColor);
				g.fillArc(targetX + 1, targetY + 2, GameGraphics.ballSize - 1, GameGraphics.ballSize - 1, 0, 360);
				g.setColor(0xFFFFFF);
				g.drawArc(targetX, targetY + 1, GameGraphics.ballSize, GameGraphics.ballSize, 0, 360);
			}
		}
		// Zeroing the speed leaves the cue ball stationary after the prediction, whether or not a
		// simulation ran.
		GameGraphics.cueBall.ball.speed = 0;
	}

	/**
	 * Builds each palette's pair of tables once. Resource 22 is loaded on first use and kept in
	 * paletteData.
	 */
	public static void loadTables(int palette) {
		int i;
		if (primaryTable[palette] != null && secondaryTable[palette] != null) {
			return;
		}
		if (GameGraphics.paletteData == null) {
			GameGraphics.requestResource(22);
			GameGraphics.loadRequested(-1);
			GameGraphics.paletteData = GameGraphics.getResource(22);
		}
		// Each palette has six 4-byte RGB entries, 24 bytes in all. Each entry is cut to 12 bits
		// by keeping the high nibble of every channel, so 0xFF8040 becomes 0xF84.
		int offset = palette * 6 * 4;
		short[] colors = new short[6];
		for (i = 0; i < 6; ++i) {
			int rgb = GameGraphics.readInt(GameGraphics.paletteData, offset);
			colors[i] = (short)((rgb & 0xF00000) >> 12 | (rgb & 0xF000) >> 8 | (rgb & 0xF0) >> 4);
			offset += 4;
		}
		Sprite.primaryTable[palette] = new short[14];
		Sprite.secondaryTable[palette] = new short[14];
		i = 0;
		Sprite.primaryTable[palette][i] = 1;
		Sprite.secondaryTable[palette][i++] = 1;
		Sprite.primaryTable[palette][i] = 0;
		Sprite.secondaryTable[palette][i++] = 0;
		Sprite.primaryTable[palette][i] = 1;
		Sprite.secondaryTable[palette][i++] = 1;
		// The two tables share the same layout and differ only in their colours: primary uses
		// colours 4, 0 and 2, and secondary uses 5, 1 and 3.
		Sprite.primaryTable[palette][i] = colors[4];
		Sprite.secondaryTable[palette][i++] = colors[5];
		Sprite.primaryTable[palette][i] = 71;
		Sprite.secondaryTable[palette][i++] = 71;
		Sprite.primaryTable[palette][i] = colors[0];
		Sprite.secondaryTable[palette][i++] = colors[1];
		Sprite.primaryTable[palette][i] = 1;
		Sprite.secondaryTable[palette][i++] = 1;
		Sprite.primaryTable[palette][i] = colors[4];
		Sprite.secondaryTable[palette][i++] = colors[5];
		Sprite.primaryTable[palette][i] = 34;
		Sprite.secondaryTable[palette][i++] = 34;
		Sprite.primaryTable[palette][i] = colors[2];
		Sprite.secondaryTable[palette][i++] = colors[3];
		Sprite.primaryTable[palette][i] = 1;
		Sprite.secondaryTable[palette][i++] = 1;
		Sprite.primaryTable[palette][i] = colors[4];
		Sprite.secondaryTable[palette][i++] = colors[5];
		Sprite.primaryTable[palette][i] = 1;
		Sprite.secondaryTable[palette][i++] = 1;
		Sprite.primaryTable[palette][i] = 0;
		Sprite.secondaryTable[palette][i++] = 0;
	}
}
