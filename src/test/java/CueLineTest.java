import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CueLineTest {

	@Test
	public void palettesBecomeTheCuesRunsOncePerIndex() throws Exception {
		Phone.start();
		assertNotNull(Sprite.secondaryTable[GameGraphics.playerPalettes[1]]);
		// Palette 5: shaft 0xE8C890 / 0xB89860, butt 0x101010 / 0x080808, rings 0xFFFFFF / 0xC0C0C0.
		Sprite.loadTables(5);
		assertArrayEquals(new short[] {1, 0, 1, 0xFFF, 71, 0xEC9, 1, 0xFFF, 34, 0x111, 1, 0xFFF, 1, 0}, Sprite.primaryTable[5]);
		assertArrayEquals(new short[] {1, 0, 1, 0xCCC, 71, 0xB96, 1, 0xCCC, 34, 0x000, 1, 0xCCC, 1, 0}, Sprite.secondaryTable[5]);
		Sprite.primaryTable[5][5] = 0;
		Sprite.loadTables(5);
		assertEquals(0, Sprite.primaryTable[5][5]);
	}

	@Test
	public void theCueLinePointsAwayFromTheAimAndTurnsWithTheKeys() throws Exception {
		Phone.start();
		GameGraphics.setVector(GameGraphics.aimVector, 0, 1 << 14);
		// Aimed up, the cue runs down from the cue ball at (88, 160): the shaft in palette 0's
		// first colour, the offset line beside it in its second.
		Image screen = Phone.paint();
		assertEquals(0xEECC99, Phone.rgb(screen, 88, 180));
		assertEquals(0xBB9966, Phone.rgb(screen, 89, 180));
		assertEquals(0, Phone.rgb(screen, 90, 180));
		Sprite.alphaLevel = 7;
		int blended = Phone.rgb(Phone.paint(), 88, 180);
		assertTrue(blended != 0xEECC99 && blended != 0x107030);
		Sprite.alphaLevel = 0;
		assertEquals(0x107030, Phone.rgb(Phone.paint(), 88, 180));
		Sprite.alphaLevel = 15;
		GameGraphics.lineEffects = false;
		assertEquals(0x107030, Phone.rgb(Phone.paint(), 88, 180));
		GameGraphics.lineEffects = true;
		for (int i = 0; i < 8; ++i) {
			Phone.canvas().keyPressed(Phone.canvas().getKeyCode(Canvas.LEFT));
		}
		assertEquals(72, GameGraphics.angleOf(GameGraphics.aimVector[1], GameGraphics.aimVector[0]));
		// Turned left, the aim sends the cue down and to the right: at row 180 the shaft is at 91.
		screen = Phone.paint();
		assertEquals(0x107030, Phone.rgb(screen, 88, 180));
		assertEquals(0xEECC99, Phone.rgb(screen, 91, 180));
		GameGraphics.setVector(GameGraphics.aimVector, 0, 1 << 14);
	}
}
