import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AimTest {

	private static Image aim(int angle) {
		GameGraphics.setVector(GameGraphics.aimVector, GameGraphics.dirX(angle), GameGraphics.dirY(angle));
		GameGraphics.aimDirty = true;
		return Phone.paint();
	}

	@Test
	public void theGuideShowsWhereTheCueBallGoes() throws Exception {
		Phone.start();
		// Straight up at ball 1 (88, 60): the ghost touches it from below, ball 1's line goes on up
		// and the cue ball stops.
		Image screen = AimTest.aim(64);
		assertSame(GameGraphics.balls[1], GameGraphics.targetBall);
		assertEquals(67, GameGraphics.ghostY);
		assertEquals(0x808080, Phone.rgb(screen, 88, 68));
		assertEquals(0xFFD800, Phone.rgb(screen, 88, 50));
		assertEquals(GameGraphics.ghostY, GameGraphics.aimEndY);
		// Two steps left, a thin hit: the cue ball goes on, and its line shows.
		screen = AimTest.aim(66);
		assertSame(GameGraphics.balls[1], GameGraphics.targetBall);
		assertTrue(GameGraphics.aimEndX != GameGraphics.ghostX);
		assertEquals(0xFFFFFF, Phone.rgb(screen, GameGraphics.aimEndX + GameGraphics.tableX, GameGraphics.aimEndY + GameGraphics.tableY));
		// Into open cloth it stops at the right cushion and bounces back.
		screen = AimTest.aim(36);
		assertEquals(8, SceneManager.lastHit.kind);
		assertNull(GameGraphics.targetBall);
		assertEquals(99, GameGraphics.ghostX);
		assertTrue(GameGraphics.aimEndX < GameGraphics.ghostX);
		assertEquals(0x808080, Phone.rgb(screen, 99 + GameGraphics.tableX, GameGraphics.ghostY));
		// Worked out again only when the aim is dirty.
		GameGraphics.setVector(GameGraphics.aimVector, 0, 1 << 14);
		Phone.paint();
		assertEquals(99, GameGraphics.ghostX);
		GameGraphics.guideEnabled = false;
		screen = AimTest.aim(64);
		assertEquals(0x107030, Phone.rgb(screen, 88, 68));
		GameGraphics.guideEnabled = true;
		AimTest.aim(64);
		Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.RIGHT));
		Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.RIGHT));
		Phone.paint();
		assertTrue(GameGraphics.ghostX > 59);
		AimTest.aim(64);
	}

	@Test
	public void aTraceStopsAtAPocketOrRunsOutOfBudget() throws Exception {
		Phone.start();
		// From (20, 20) up and left, into the top left pocket at (15, 13).
		SceneManager ball = new SceneManager(1);
		ball.posX = 20 << 14;
		ball.posY = -20 << 14;
		GameGraphics.setVector(ball.direction, -11585, 11585);
		ball.speed = 1 << 14;
		assertTrue(SceneManager.trace(ball, 1000, true) > 990);
		assertSame(GameGraphics.pockets[0], SceneManager.lastHit);
		assertEquals(-1, SceneManager.trace(ball, 0, true));
		assertEquals(1, SceneManager.searching);
		ball.speed = 0;
		assertEquals(7, SceneManager.trace(ball, 7, true));
	}

	@Test
	public void markersShowOnTheClothAndPocketsMaskThem() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// Markers are drawn only while list 1 holds something.
		Phone.add(-1, 0, 0, 0, 0, -1, 0, 1);
		Phone.add(0, 60, 100, 0, 0, -1, 1, 0);
		Phone.add(5, 80, 100, 0, 0, -1, 2, 0);
		Phone.add(5, 100, 100, 0, 0, -1, 3, 0);
		// Within 12 pixels of the top left pocket, at (44, 13) on the screen.
		Phone.add(5, 46, 15, 0, 0, -1, 1, 0);
		Image screen = Image.createImage(176, 208);
		Graphics g = screen.getGraphics();
		g.setColor(0x555555);
		g.fillRect(0, 0, 176, 208);
		Sprite.drawTargets(g, null, false);
		// Type 0 shows only in states 20 and 21; priority 3 is no marker.
		assertEquals(0x555555, Phone.rgb(screen, 61, 102));
		assertEquals(0xFFFFFF, Phone.rgb(screen, 81, 102));
		assertEquals(0x555555, Phone.rgb(screen, 101, 102));
		assertEquals(0, Phone.rgb(screen, 47, 16));
		GloftMDPLC.instance.states[GloftMDPLC.instance.stateIndex] = 20;
		Sprite.drawTargets(g, null, false);
		GloftMDPLC.instance.states[GloftMDPLC.instance.stateIndex] = 9;
		assertEquals(0xFFFFFF, Phone.rgb(screen, 61, 102));
	}

	@Test
	public void theTableLayerHoldsTheTableItsIconsAndTheCueBallsMarker() throws Exception {
		Phone.start();
		assertTrue(GameGraphics.markerShown);
		Sprite.buckets = new Sprite[3];
		Phone.add(43, 0, 0, 0, 0, -1, 0, 0);
		Image screen = Phone.draw(false);
		assertEquals(0x107030, Phone.rgb(screen, 60, 30));
		assertEquals(0x202850, Phone.rgb(screen, 5, 100));
		assertEquals(0x302040, Phone.rgb(screen, 170, 100));
		// The cue ball at (88, 160) is not in the layer; its marker is.
		assertEquals(0xFFFFFF, Phone.rgb(screen, 91, 162));
		assertEquals(0x107030, Phone.rgb(screen, 80, 162));
	}
}
