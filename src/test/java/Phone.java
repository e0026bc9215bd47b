import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game headless once, as the host does, then stops its loop so that tests own its state. */
public class Phone {

	private static Sprite[] scene;

	/** Starts the game, or puts the start scene's lists back. */
	static void start() throws InterruptedException {
		if (Phone.scene == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftMDPLC"});
			// The loop has run once ball 9 has shown both frames of its sequence.
			boolean[] seen = new boolean[2];
			for (long end = System.currentTimeMillis() + 20000; !(seen[0] && seen[1]) && System.currentTimeMillis() < end; Thread.sleep(5)) {
				if (GameGraphics.balls[9] != null) {
					seen[GameGraphics.balls[9].sprite.frame] = true;
				}
			}
			GloftMDPLC.instance.destroyApp(true);
			Phone.scene = seen[0] && seen[1] ? Sprite.buckets : null;
		}
		Sprite.buckets = Phone.scene;
	}

	static GameGraphics canvas() {
		return (GameGraphics)Display.getDisplay(GloftMDPLC.instance).getCurrent();
	}

	/** A screen painted by the canvas, as the host has it paint. */
	static Image paint() {
		Image screen = Image.createImage(176, 208);
		Phone.canvas().paint(screen.getGraphics());
		return screen;
	}

	/** A black screen with the lists drawn on it, as the paint pass draws them. */
	static Image draw(boolean onlyVisible) {
		Image screen = Image.createImage(176, 208);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		Sprite.renderAll(g, DirectUtils.getDirectGraphics(g), onlyVisible);
		return screen;
	}

	static Sprite add(int type, int x, int y, int frame, int sequence, int pendingSequence, int priority, int list) {
		Sprite sprite = new Sprite();
		sprite.configure(type, x, y, frame, sequence, pendingSequence, priority, list, false);
		sprite.addToBucket();
		return sprite;
	}

	/** How many pixels of the box have the colour. */
	static int count(Image image, int x, int y, int width, int height, int color) {
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, x, y, width, height);
		int count = 0;
		for (int i = 0; i < pixels.length; ++i) {
			count += (pixels[i] & 0xFFFFFF) == color ? 1 : 0;
		}
		return count;
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}
}
