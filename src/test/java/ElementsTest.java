import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ElementsTest {

	@Test
	public void labelsAndTextBlocksDrawTheirTexts() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// A label's frame is its anchor (20 is TOP | LEFT) and its sequence the text's index.
		// It sets no clip, so it goes before the text block, which does.
		Sprite label = Phone.add(39, 10, 10, 20, 0, -1, 0, 0);
		Phone.add(79, 10, 40, 60, 2, 100, 1, 0);
		Image screen = Phone.draw(false);
		assertTrue(Phone.count(screen, 10, 10, 100, 20, 0xFFFFFF) > 0);
		// "LEFT AND RIGHT AIM, ..." wrapped to 60 pixels: a second line, nothing past the width.
		assertTrue(Phone.count(screen, 10, 40 + 2 * 14, 60, 30, 0xFFFFFF) > 0);
		assertEquals(0, Phone.count(screen, 70, 40, 100, 100, 0xFFFFFF));
		label.pendingSequence = 1;
		screen = Phone.draw(false);
		assertEquals(0, Phone.count(screen, 10, 10, 100, 20, 0xFFFFFF));
		assertTrue(Phone.count(screen, 10, 10, 100, 20, 0xFFFF00) > 0);
		String[] labels = GameGraphics.labels;
		GameGraphics.labels = new String[] {"", null, null};
		screen = Phone.draw(false);
		assertEquals(176 * 208, Phone.count(screen, 0, 0, 176, 208, 0));
		GameGraphics.labels = labels;
	}

	@Test
	public void boxesBandsAndScreensDrawWhereTheySay() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// Boxes take frame and sequence as width and height.
		Phone.add(60, 10, 10, 30, 20, -1, 0, 2);
		Phone.add(55, 50, 10, 30, 20, -1, 0, 2).setLoop(false);
		Phone.add(55, 90, 10, 30, 20, -1, 0, 2);
		Phone.add(41, 0, 60, 0, 0, -1, 0, 2);
		Phone.add(16, 100, 100, 0, 0, -1, 0, 2);
		Image screen = Phone.draw(false);
		assertEquals(0x222244, Phone.rgb(screen, 20, 20));
		assertEquals(0xFFFFFF, Phone.rgb(screen, 60, 20));
		// Looping, the box spans the screen but shows only in the sprite's strip.
		assertEquals(0x222244, Phone.rgb(screen, 90, 20));
		assertEquals(0, Phone.rgb(screen, 121, 20));
		assertEquals(0x444466, Phone.rgb(screen, 100, 65));
		assertEquals(0x4060A0, Phone.rgb(screen, 110, 110));
		// The backdrop shows the table; the letterbox and the view bands black it out above and below.
		Sprite.buckets = new Sprite[3];
		Phone.add(43, 0, 0, 0, 0, -1, 0, 0);
		Sprite bands = Phone.add(82, 0, 0, 0, 0, -1, 1, 0);
		GameGraphics.fullRedraw = false;
		screen = Phone.paint();
		assertEquals(0, Phone.rgb(screen, 60, 45));
		assertEquals(0, Phone.rgb(screen, 60, 160));
		assertEquals(0x107030, Phone.rgb(screen, 60, 100));
		bands.actionType = 78;
		screen = Phone.draw(false);
		assertEquals(0, Phone.rgb(screen, 60, 30));
		assertEquals(0x107030, Phone.rgb(screen, 60, 100));
		// Screen 200 over everything, then the grid on it: every other diagonal.
		Phone.add(89, 0, 0, 200, 0, -1, 0, 1);
		assertEquals(0x303030, Phone.rgb(Phone.draw(false), 100, 100));
		Phone.add(92, 0, 0, 0, 0, -1, 0, 2);
		screen = Phone.draw(false);
		assertEquals(0x404040, Phone.rgb(screen, 10, 10));
		assertEquals(0x303030, Phone.rgb(screen, 10, 11));
	}

	@Test
	public void selectionsBlinkAndIconsFade() throws Exception {
		Phone.start();
		Sprite.buckets = new Sprite[3];
		// A slot on frame 1 blinks its arrows; its left arrow's stem is at (25, 35).
		Phone.add(81, 30, 30, 1, 0, 0x00FF00, 0, 0);
		Phone.add(90, 100, 30, 20, 0, -1, 0, 0);
		// The frame icon's ring while loop, fading with the tick (0xAF0000 at tick 5), icon 1 of
		// iconIds otherwise.
		Phone.add(61, 30, 100, 5, 0, -1, 0, 0);
		Phone.add(61, 100, 100, 1, 0, -1, 0, 0).setLoop(false);
		GameGraphics.tick = 2;
		Image screen = Phone.draw(false);
		assertEquals(0x00FF00, Phone.rgb(screen, 44, 40));
		assertEquals(0xFF0000, Phone.rgb(screen, 25, 35));
		assertEquals(0xFF0000, Phone.rgb(screen, 87, 35));
		assertTrue(Phone.count(screen, 100, 30, 70, 20, 0xFFFFFF) > 0);
		assertEquals(0xFF40A0, Phone.rgb(screen, 106, 106));
		GameGraphics.tick = 5;
		screen = Phone.draw(false);
		assertEquals(0x333399, Phone.rgb(screen, 25, 35));
		assertTrue(Phone.count(screen, 28, 98, 17, 17, 0xAF0000) > 0);
		// Bars with parts: the bars of index 0 are 25 wide, the part (image 3) at the sprite.
		Sprite.buckets = new Sprite[3];
		Sprite bars = new Sprite(73, 3);
		bars.configure(-99, 80, 120, 0, 0, -1, 0, 0, false);
		bars.addToBucket();
		screen = Phone.draw(false);
		assertEquals(0xAFAFAF, Phone.rgb(screen, 160, 65));
		assertEquals(0xAFAFAF, Phone.rgb(screen, 10, 100));
		assertEquals(0xFFD800, Phone.rgb(screen, 83, 123));
	}

	@Test
	public void thePowerBarFollowsShotPowerAndTheKeys() throws Exception {
		Phone.start();
		GameGraphics.shotPower = 1 << 14;
		Sprite.renderAll(null, null, false);
		Image screen = Phone.paint();
		assertEquals(0xE04020, Phone.rgb(screen, 13, 36));
		GameGraphics.shotPower = 0;
		Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.UP));
		assertEquals(1024, GameGraphics.shotPower);
		screen = Phone.paint();
		// 1024 of 16384 is 8 of the 138 rows, the bar's bottom ones.
		assertEquals(8, Phone.count(screen, 13, 35, 1, 138, 0xE04020));
		assertEquals(0xE04020, Phone.rgb(screen, 13, 172));
		Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.DOWN));
		Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.DOWN));
		assertEquals(0, GameGraphics.shotPower);
		assertEquals(0, Phone.count(Phone.paint(), 13, 35, 1, 138, 0xE04020));
		GameGraphics.shotPower = 1 << 13;
	}
}
