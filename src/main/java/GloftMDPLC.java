import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game's one Canvas and keeps the stack of game states, the current one
 * on top.
 */
public class GloftMDPLC extends MIDlet {

	public static GloftMDPLC instance;
	// 9 is the table, aiming.
	public int[] states = {9};
	public int stateIndex;
	private GameGraphics canvas;

	protected void startApp() {
		if (this.canvas == null) {
			GloftMDPLC.instance = this;
			this.canvas = new GameGraphics();
			this.canvas.setFullScreenMode(true);
			this.canvas.start();
		}
		GameGraphics.paused = false;
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
		GameGraphics.paused = true;
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.stop();
	}
}
