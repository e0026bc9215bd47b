import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one Canvas: its loop, the resource store, the drawing that Sprite asks for and the
 * state of the table. The state is static, as Sprite reads it.
 */
public class GameGraphics extends Canvas implements Runnable {

	public static int tick;
	public static boolean paused;
	public static boolean fullRedraw = true;
	// The loop runs while this is its thread.
	private Thread loop;
	// The Graphics being painted, for drawElement.
	private static Graphics painting;
	// Resources are files named by their id in the jar's root.
	private static byte[][] resources = new byte[256][];
	private static boolean[] requested = new boolean[256];
	private static Image[] images = new Image[256];
	public static byte[] paletteData;
	public static String[] labels;
	public static int[] viewRect = {0, 54, 176, 99};
	public static int[] iconIds = {155, 156};
	private static Image tableLayer;
	public static Graphics tableGraphics;
	public static boolean lineEffects = true;
	public static int[] playerPalettes = {0, 1};
	public static int currentPlayer;
	// The box, angle and alpha the line buffer was set up for.
	private static int[] lineBox = new int[6];
	private static short[] lineBuffer;
	public static int[] aimVector = {0, 1 << 14};
	public static int shotPower = 1 << 13;
	public static int tableX = 29;
	public static int tableY;
	public static boolean markerShown;
	public static int markerColor = 0xFFFFFF;
	public static int ghostColor = 0x808080;
	public static int[] ballColors = {0xFFFFFF, 0xFFD800, 0x0030C0, 0xE00000, 0x602080, 0xFF8000, 0x008040, 0x800000, 0x000000, 0xFFD800, 0x0030C0, 0xE00000, 0x602080, 0xFF8000, 0x008040, 0x800000};
	public static int ballSize = 7;
	public static int gameMode;
	public static SceneManager[] pockets = new SceneManager[6];
	// The balls by number, the cue ball at 0.
	public static SceneManager[] balls = new SceneManager[16];
	public static SceneManager cueBall;
	public static boolean guideEnabled = true;
	public static boolean aimDirty = true;
	public static boolean aimHit;
	public static SceneManager targetBall;
	public static int targetBallX;
	public static int targetBallY;
	public static int ghostX;
	public static int ghostY;
	public static int aimEndX;
	public static int aimEndY;
	public static int shotCounter;

	/** Builds the start scene: the table in state 9, the cue ball aimed up the table. */
	public GameGraphics() {
		String text = new String(GameGraphics.readFile(40));
		// One label a line, each ending in a newline.
		int count = 0;
		for (int i = 0; i < text.length(); ++i) {
			count += text.charAt(i) == '\n' ? 1 : 0;
		}
		GameGraphics.labels = new String[count];
		for (int i = 0, start = 0; i < count; start = text.indexOf('\n', start) + 1) {
			GameGraphics.labels[i++] = text.substring(start, text.indexOf('\n', start));
		}
		for (int player = 0; player < GameGraphics.playerPalettes.length; ++player) {
			Sprite.loadTables(GameGraphics.playerPalettes[player]);
		}
		// The pockets: the cloth's corners and the middles of its long sides.
		for (int k = 0; k < 6; ++k) {
			GameGraphics.pockets[k] = new SceneManager(16);
			GameGraphics.pockets[k].posX = 15 + (k & 1) * 88 << 14;
			GameGraphics.pockets[k].posY = -(13 + (k >> 1) * 90) << 14;
		}
		GameGraphics.addSprite(new Sprite(), 43, 0, 0, 0, 0, 0, 0);
		GameGraphics.cueBall = GameGraphics.addBall(0, 0, 2, 88, 160, 0);
		GameGraphics.cueBall.ball = new SceneManager(1);
		GameGraphics.addBall(1, 1, 3, 88, 60, 0);
		GameGraphics.addBall(9, 1, 4, 66, 100, 1);
		GameGraphics.addSprite(new Sprite(), 83, 0, 0, 0, 0, 0, 1);
		GameGraphics.addSprite(new Sprite(), 24, GameGraphics.cueBall.sprite.x, GameGraphics.cueBall.sprite.y, 0, 0, 1, 1);
		GameGraphics.addSprite(new Sprite(), 41, 0, 195, 0, 0, 0, 2);
		// A label's frame is its anchor, TOP | HCENTER, and its sequence the label's index. It goes
		// before the power bar, whose clip would hide it.
		GameGraphics.addSprite(new Sprite(), 39, 88, 192, 17, GameGraphics.currentPlayer, 1, 2);
		GameGraphics.addSprite(new Sprite(), 27, 11, 35, 0, 0, 2, 2);
		GameGraphics.tableLayer = Image.createImage(176, 208);
		GameGraphics.tableGraphics = GameGraphics.tableLayer.getGraphics();
		GameGraphics.tableGraphics.drawImage(GameGraphics.getImage(100), GameGraphics.tableX, GameGraphics.tableY, Graphics.TOP | Graphics.LEFT);
		Sprite.drawSideIcons();
		Sprite.drawTargets(GameGraphics.tableGraphics, null, false);
	}

	private static Sprite addSprite(Sprite sprite, int type, int x, int y, int frame, int sequence, int priority, int slot) {
		sprite.configure(type, x, y, frame, sequence, -1, priority, slot, false);
		sprite.addToBucket();
		return sprite;
	}

	// A ball drawn from its sheet and image, centred on x, y on the screen, with its body.
	private static SceneManager addBall(int number, int sheet, int image, int x, int y, int sequence) {
		SceneManager ball = new SceneManager(1);
		ball.number = number;
		ball.sprite = GameGraphics.addSprite(new Sprite(sheet, image), -99, x, y, 0, sequence, 1, 0);
		ball.posX = x - GameGraphics.tableX << 14;
		ball.posY = -(y - GameGraphics.tableY) << 14;
		GameGraphics.balls[number] = ball;
		return ball;
	}

	public void start() {
		this.loop = new Thread(this);
		this.loop.start();
	}

	/** Ends the loop and waits for its last tick. */
	public void stop() {
		Thread running = this.loop;
		this.loop = null;
		try {
			running.join();
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		while (this.loop == Thread.currentThread()) {
			++GameGraphics.tick;
			Sprite.renderAll(null, null, false);
			Sprite.renderAll(null, null, true);
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		GameGraphics.painting = g;
		if (GameGraphics.fullRedraw) {
			// The display may be taller than the 176 x 208 that the sprites cover.
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		Sprite.renderAll(g, dg, false);
		Sprite.renderAll(g, dg, true);
		GameGraphics.fullRedraw = false;
	}

	protected void showNotify() {
		GameGraphics.fullRedraw = true;
	}

	protected void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			// A step is a 256th of a turn, LEFT turning anticlockwise.
			int angle = GameGraphics.angleOf(GameGraphics.aimVector[1], GameGraphics.aimVector[0]) + (action == Canvas.LEFT ? 1 : -1);
			GameGraphics.setVector(GameGraphics.aimVector, GameGraphics.dirX(angle), GameGraphics.dirY(angle));
			GameGraphics.aimDirty = true;
		} else if (action == Canvas.UP) {
			GameGraphics.shotPower = Math.min(GameGraphics.shotPower + 1024, 1 << 14);
		} else if (action == Canvas.DOWN) {
			GameGraphics.shotPower = Math.max(GameGraphics.shotPower - 1024, 0);
		}
	}

	private static byte[] readFile(int id) {
		try {
			InputStream in = GameGraphics.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static void requestResource(int id) {
		GameGraphics.requested[id] = true;
	}

	public static void releaseResource(int id) {
		GameGraphics.requested[id] = false;
	}

	/** Reads each wanted resource not yet loaded and drops each loaded one no longer wanted. Sprite always passes -1: all of them. */
	public static void loadRequested(int id) {
		for (int i = 0; i < 256; ++i) {
			if (!GameGraphics.requested[i]) {
				GameGraphics.resources[i] = null;
			} else if (GameGraphics.resources[i] == null) {
				GameGraphics.resources[i] = GameGraphics.readFile(i);
			}
		}
	}

	public static byte[] getResource(int id) {
		return GameGraphics.resources[id];
	}

	public static Image getImage(int id) {
		if (GameGraphics.images[id] == null) {
			byte[] data = GameGraphics.resources[id] != null ? GameGraphics.resources[id] : GameGraphics.readFile(id);
			GameGraphics.images[id] = Image.createImage(data, 0, data.length);
		}
		return GameGraphics.images[id];
	}

	public static int readInt(byte[] data, int offset) {
		return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	public static void drawSmallString(Graphics g, String s, int x, int y, int anchor) {
		GameGraphics.drawString(g, s, x, y, anchor, Font.SIZE_SMALL, Font.STYLE_PLAIN, 0xFFFFFF);
	}

	public static void drawNormalString(Graphics g, String s, int x, int y, int anchor) {
		GameGraphics.drawString(g, s, x, y, anchor, Font.SIZE_MEDIUM, Font.STYLE_PLAIN, 0xFFFFFF);
	}

	public static void drawSelectedString(Graphics g, String s, int x, int y, int anchor) {
		GameGraphics.drawString(g, s, x, y, anchor, Font.SIZE_MEDIUM, Font.STYLE_BOLD, 0xFFFF00);
	}

	private static void drawString(Graphics g, String s, int x, int y, int anchor, int size, int style, int color) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Draws s in lines that fit width, the block clipped to width x height; align is LEFT, HCENTER or RIGHT. */
	public static void drawStringBlock(Graphics g, String s, int x, int y, int width, int height, int align) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setClip(x, y, width, height);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		for (int start = 0; start < s.length(); y += font.getHeight()) {
			// A line takes words while it fits; its first word goes in even when it is wider.
			int end = s.indexOf(' ', start + 1);
			end = end < 0 ? s.length() : end;
			for (int next; end < s.length(); end = next) {
				next = s.indexOf(' ', end + 1);
				next = next < 0 ? s.length() : next;
				if (font.substringWidth(s, start, next - start) > width) break;
			}
			g.drawString(s.substring(start, end), x, y, Graphics.TOP | align);
			start = end + 1;
		}
	}

	public static void drawBox(Graphics g, int x, int y, int width, int height, int style) {
		GameGraphics.drawFilledBox(g, x, y, width, height, 0x222244, style);
	}

	/** A panel of color in a one-pixel frame: style 0, the only one the game draws. */
	public static void drawFilledBox(Graphics g, int x, int y, int width, int height, int color, int style) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
		g.setColor(0x9999CC);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public static void drawBackground(Graphics g, int x, int y) {
		g.drawImage(GameGraphics.tableLayer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Screen n is image n, drawn over the whole screen. */
	public static void drawScreen(Graphics g, int n) {
		g.setClip(0, 0, 176, 208);
		g.drawImage(GameGraphics.getImage(n), 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws what a sprite of the type draws at x, y, on the Graphics being painted. */
	public static void drawElement(int type, int x, int y) {
		Sprite element = new Sprite();
		element.configure(type, x, y, 0, 0, -1, 0, 0, false);
		element.render(0, GameGraphics.painting, DirectUtils.getDirectGraphics(GameGraphics.painting));
	}

	/** A line whose pixels follow pattern's (run length, colour) pairs over and over; the end point is drawn when withEnd is set. */
	public static void drawPatternLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean withEnd) {
		GameGraphics.walkLine(g, x1, y1, x2, y2, pattern, withEnd);
	}

	/** As drawPatternLine, with 0x0RGB colours plotted into the line buffer at prepareLines' alpha. */
	public static void drawStyledLine(DirectGraphics dg, int x1, int y1, int x2, int y2, short[] runs, boolean withEnd) {
		int[] pattern = new int[runs.length];
		for (int i = 0; i < runs.length; ++i) {
			pattern[i] = runs[i];
		}
		GameGraphics.walkLine(null, x1, y1, x2, y2, pattern, withEnd);
	}

	// Steps a pixel at a time along the longer axis: on g, or into the line buffer when g is null.
	private static void walkLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean withEnd) {
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		int pair = 0;
		int left = pattern[0];
		for (int i = 0; i < steps + (withEnd ? 1 : 0); ++i) {
			if (left == 0) {
				pair = (pair + 2) % pattern.length;
				left = pattern[pair];
			}
			--left;
			int x = steps == 0 ? x1 : x1 + (x2 - x1) * i / steps;
			int y = steps == 0 ? y1 : y1 + (y2 - y1) * i / steps;
			if (g != null) {
				g.setColor(pattern[pair + 1]);
				g.fillRect(x, y, 1, 1);
			} else if (x >= GameGraphics.lineBox[0] && y >= GameGraphics.lineBox[1] && x < GameGraphics.lineBox[0] + GameGraphics.lineBox[2] && y < GameGraphics.lineBox[1] + GameGraphics.lineBox[3]) {
				GameGraphics.lineBuffer[x - GameGraphics.lineBox[0] + (y - GameGraphics.lineBox[1]) * GameGraphics.lineBox[2]] = (short)(GameGraphics.lineBox[5] << 12 | pattern[pair + 1] & 0xFFF);
			}
		}
	}

	/** Each channel times level / 255. */
	public static int fadeColor(int color, int level) {
		return (color >> 16 & 0xFF) * level / 255 << 16 | (color >> 8 & 0xFF) * level / 255 << 8 | (color & 0xFF) * level / 255;
	}

	/** The cosine times 1 << 14 of angle, in 256ths of a turn. */
	public static int dirX(int angle) {
		return (int)Math.floor(Math.cos(angle * Math.PI / 128) * 16384 + 0.5);
	}

	public static int dirY(int angle) {
		return (int)Math.floor(Math.sin(angle * Math.PI / 128) * 16384 + 0.5);
	}

	/** The angle of (x, y) in 256ths of a turn: the direction nearest to it. */
	public static int angleOf(int y, int x) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int angle = 0; angle < 256; ++angle) {
			long dot = (long)x * GameGraphics.dirX(angle) + (long)y * GameGraphics.dirY(angle);
			if (dot > bestDot) {
				best = angle;
				bestDot = dot;
			}
		}
		return best;
	}

	/** Sets the line buffer's box; 1 when the lines must be plotted anew: the box, angle or alpha changed, or nothing is plotted yet. */
	public static int prepareLines(int x, int y, int width, int height, int angle, int alpha) {
		int[] box = {x, y, width, height, angle, alpha};
		for (int i = 0; i < 6; ++i) {
			if (box[i] != GameGraphics.lineBox[i]) {
				GameGraphics.lineBuffer = null;
			}
		}
		GameGraphics.lineBox = box;
		return GameGraphics.lineBuffer == null ? 1 : 0;
	}

	/** A clear buffer, every pixel transparent, for the box. */
	public static void beginLines() {
		GameGraphics.lineBuffer = new short[GameGraphics.lineBox[2] * GameGraphics.lineBox[3]];
	}

	public static void endLines(DirectGraphics dg) {
		dg.drawPixels(GameGraphics.lineBuffer, true, 0, GameGraphics.lineBox[2], GameGraphics.lineBox[0], GameGraphics.lineBox[1], GameGraphics.lineBox[2], GameGraphics.lineBox[3], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public static void setVector(int[] v, int x, int y) {
		v[0] = x;
		v[1] = y;
	}

	/** Points ball along the aim with a speed, and makes it the ball to trace when trace is set. */
	public static void prepareAim(SceneManager ball, boolean trace) {
		GameGraphics.setVector(ball.direction, GameGraphics.aimVector[0], GameGraphics.aimVector[1]);
		ball.speed = 1 << 14;
		if (trace) {
			SceneManager.traceBall = ball;
		}
	}
}
