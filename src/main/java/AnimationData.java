import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet. Its file is bytes, counts and sizes unsigned: the id; the sequence count,
 * then per sequence its frame count and frame indices; the frame count, then per frame its
 * duration and part count; per frame its parts (x, y signed, part id, flags); the part count,
 * then per part its rectangle in the image (x, y, width, height).
 */
public class AnimationData {

	public static AnimationData[] all = new AnimationData[256];
	public int id;
	public byte[][] sequences;
	public byte[] frames;
	public byte[][] parts;
	public byte[] rects;

	public static AnimationData load(byte[] data) {
		AnimationData sheet = new AnimationData();
		sheet.id = data[0] & 0xFF;
		sheet.sequences = new byte[data[1] & 0xFF][];
		int at = 2;
		for (int i = 0; i < sheet.sequences.length; ++i) {
			sheet.sequences[i] = AnimationData.take(data, at, (data[at] & 0xFF) + 1);
			at += sheet.sequences[i].length;
		}
		int frameCount = data[at++] & 0xFF;
		sheet.frames = AnimationData.take(data, at, frameCount << 1);
		at += frameCount << 1;
		sheet.parts = new byte[frameCount][];
		for (int i = 0; i < frameCount; ++i) {
			sheet.parts[i] = AnimationData.take(data, at, (sheet.frames[(i << 1) + 1] & 0xFF) << 2);
			at += sheet.parts[i].length;
		}
		sheet.rects = AnimationData.take(data, at + 1, (data[at] & 0xFF) << 2);
		AnimationData.all[sheet.id] = sheet;
		return sheet;
	}

	private static byte[] take(byte[] data, int at, int length) {
		byte[] taken = new byte[length];
		System.arraycopy(data, at, taken, 0, length);
		return taken;
	}

	public static int frameIndex(int id, int sequence, int frame) {
		// The sequence's first byte is its frame count.
		return AnimationData.all[id].sequences[sequence][frame + 1] & 0xFF;
	}

	public static int partWidth(int id, int part) {
		return AnimationData.all[id].rects[(part << 2) + 2] & 0xFF;
	}

	public static int partHeight(int id, int part) {
		return AnimationData.all[id].rects[(part << 2) + 3] & 0xFF;
	}

	public void drawPart(Sprite sprite, int part, int x, int y, int transform, Graphics g, DirectGraphics dg) {
		int width = AnimationData.partWidth(this.id, part);
		int height = AnimationData.partHeight(this.id, part);
		Image image = sprite.images[0];
		// Where the part lies in the image flipped as transform says.
		int sourceX = this.rects[part << 2] & 0xFF;
		int sourceY = this.rects[(part << 2) + 1] & 0xFF;
		if ((transform & 1) != 0) {
			sourceX = image.getWidth() - sourceX - width;
		}
		if ((transform & 2) != 0) {
			sourceY = image.getHeight() - sourceY - height;
		}
		if (transform < sprite.images.length && sprite.images[transform] != null) {
			g.drawRegion(sprite.images[transform], sourceX, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// dg flips the whole image, and the clip keeps the part's rectangle of it.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(x, y, width, height);
			dg.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT, ((transform & 1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0) | ((transform & 2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0));
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
