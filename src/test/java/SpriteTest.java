import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

	@Test
	public void theStartDrawsTheTableSceneAndAnimatesIt() throws Exception {
		Phone.start();
		assertNotNull("the loop never animated ball 9", Sprite.buckets);
		GameGraphics.fullRedraw = true;
		Image screen = Phone.paint();
		assertFalse(GameGraphics.fullRedraw);
		assertEquals(0x107030, Phone.rgb(screen, 60, 30));
		assertEquals(0xF0F0F0, Phone.rgb(screen, 87, 159));
		assertEquals(0xFFD800, Phone.rgb(screen, 87, 59));
		assertEquals(0xE04020, Phone.rgb(screen, 13, 170));
		assertEquals(0x444466, Phone.rgb(screen, 5, 200));
		assertTrue(Phone.count(screen, 40, 192, 96, 16, 0xFFFFFF) > 0);
	}

	@Test
	public void aSpriteTakesItsSheetAndImagesFromTheDataFilesThenReleasesThem() throws Exception {
		Phone.start();
		Sprite ball = new Sprite(1, 3, 22, 0, true, 2);
		assertSame(AnimationData.all[1], ball.animData);
		assertEquals(1, ball.actionType);
		assertEquals(7, ball.images[0].getWidth());
		// mirrorMode 2 asks for the top-bottom copy alone.
		assertNotNull(ball.images[2]);
		assertNull(ball.images[1]);
		assertNull(ball.images[3]);
		assertNull(GameGraphics.getResource(1));
		assertNull(GameGraphics.getResource(3));
		assertNull(GameGraphics.getResource(22));
	}

	@Test
	public void theListsKeepPriorityOrderAndAreDrawnInIt() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// Slots (81) fill with the colour in pendingSequence; the last drawn shows at (33, 28).
		Sprite red = Phone.add(81, 20, 20, 0, 0, 0xFF0000, 5, 2);
		Sprite green = Phone.add(81, 20, 20, 0, 0, 0x00FF00, 1, 2);
		Sprite blue = Phone.add(81, 20, 20, 0, 0, 0x0000FF, 5, 2);
		// Blue ties with red and goes in front of it.
		assertEquals(0xFF0000, Phone.rgb(Phone.draw(false), 33, 28));
		red.relocate(0, -1);
		assertEquals(0x0000FF, Phone.rgb(Phone.draw(false), 33, 28));
		blue.removeFromBucket();
		assertFalse(blue.isInBucket());
		assertEquals(0x00FF00, Phone.rgb(Phone.draw(false), 33, 28));
		// List 1 is drawn before list 2, whatever the priorities.
		Phone.add(81, 20, 20, 0, 0, 0xFFFF00, 9, 1);
		assertEquals(0x00FF00, Phone.rgb(Phone.draw(false), 33, 28));
		green.relocate(-1, 0);
		assertEquals(0xFF0000, Phone.rgb(Phone.draw(false), 33, 28));
	}

	@Test
	public void eachTickAdvancesFramesByTheirDurations() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// Sequence 1 of sheet 1: two frames of four ticks.
		Sprite ball = new Sprite(1, 3);
		ball.addToBucket();
		ball.setSequence(1);
		assertFalse(ball.isLastFrame());
		SpriteTest.tick(1);
		assertTrue(ball.isLastFrame());
		SpriteTest.tick(3);
		assertEquals(1, ball.frame);
		SpriteTest.tick(1);
		assertEquals(0, ball.frame);
		ball.setLoop(false);
		SpriteTest.tick(12);
		assertEquals(1, ball.frame);
		ball.pendingSequence = 0;
		GloftMDPLC.instance.pauseApp();
		SpriteTest.tick(3);
		assertEquals(1, ball.sequence);
		GloftMDPLC.instance.startApp();
		SpriteTest.tick(1);
		assertEquals(0, ball.sequence);
		assertEquals(0, ball.frame);
	}

	private static void tick(int ticks) {
		for (int i = 0; i < ticks; ++i) {
			Sprite.renderAll(null, null, false);
			Sprite.renderAll(null, null, true);
		}
	}

	@Test
	public void theDrawingPassDrawsTheFramesPartsWithTheirFlips() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// Blue with a red 4 x 4 top left corner.
		Image art = Image.createImage(7, 7);
		Graphics g = art.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 7, 7);
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 4, 4);
		Sprite ball = new Sprite(1, 3);
		ball.setImage(art);
		// Frame 1 of sequence 1 puts the 7 x 7 part at (-3, -2), a row lower than frame 0.
		ball.configure(-99, 20, 20, 1, 1, -1, 0, 0, false);
		ball.addToBucket();
		Image screen = Phone.draw(false);
		assertEquals(0xFF0000, Phone.rgb(screen, 17, 18));
		assertEquals(0, Phone.rgb(screen, 17, 17));
		ball.setFlag(true, (byte)1);
		// Flipped by dg, then from a pre-flipped copy: the part spans 16 to 22, red on the right.
		for (int i = 0; i < 2; ++i) {
			screen = Phone.draw(false);
			assertEquals(0x0000FF, Phone.rgb(screen, 16, 18));
			assertEquals(0xFF0000, Phone.rgb(screen, 22, 18));
			ball.images = new Image[] {art, Image.createImage(art, 0, 0, 7, 7, 2)};
		}
		ball.setFlag(false, (byte)1);
		ball.setFlag(true, (byte)2);
		// Flipped top to bottom, rows 15 to 21, red at the bottom.
		screen = Phone.draw(false);
		assertEquals(0x0000FF, Phone.rgb(screen, 17, 15));
		assertEquals(0xFF0000, Phone.rgb(screen, 17, 21));
		assertEquals(0, Phone.rgb(screen, 17, 22));
		// An autoUpdate sprite is drawn in the visible pass when dirty or under a full redraw.
		ball.autoUpdate = true;
		GameGraphics.fullRedraw = false;
		assertEquals(0, Phone.rgb(Phone.draw(true), 17, 15));
		ball.dirty = true;
		assertEquals(0x0000FF, Phone.rgb(Phone.draw(true), 17, 15));
		assertEquals(0, Phone.rgb(Phone.draw(true), 17, 15));
		GameGraphics.fullRedraw = true;
		assertEquals(0x0000FF, Phone.rgb(Phone.draw(true), 17, 15));
		assertEquals(0, Phone.rgb(Phone.draw(false), 17, 15));
	}
}
