/*
 * Loads a pack of PNG sprites, each with a signed pixel offset, and draws them by index. The
 * constructor reads every sprite's bytes. Type 1 decodes each sprite at once. Type 0 keeps only
 * the bytes and becomes instance, so its tiles are decoded by mark and dropped by reset. The plain
 * draw and both rectangle tests treat an undecoded sprite as absent, but the anchored draw needs
 * it decoded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 精灵包：1字节精灵数，每个精灵为偏移x、偏移y（有符号字节）、2字节长度和一张PNG图片
public final class SpriteBank {
	public static SpriteBank instance; // 当前地图的图块包
	private byte[][] pngData;
	private Image[] images;
	private byte[] offsetX;
	private byte[] offsetY;
	private int width;
	private int height;

	// type 0：地图图块，用到时才解码；type 1：全部解码
	public SpriteBank(int type, InputStream in, int width, int height) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int count = data.readUnsignedByte();
		pngData = new byte[count][];
		images = new Image[count];
		offsetX = new byte[count];
		offsetY = new byte[count];
		for (int k = 0; k < count; k++) {
			offsetX[k] = data.readByte();
			offsetY[k] = data.readByte();
			pngData[k] = new byte[data.readUnsignedShort()];
			data.readFully(pngData[k]);
			if (type == 1) {
				mark(k);
			}
		}
		this.width = width;
		this.height = height;
		if (type == 0) {
			instance = this;
		}
	}

	public int spriteCount() {
		return images.length;
	}

	public void reset(int k) {
		images[k] = null;
	}

	public void mark(int k) {
		if (images[k] == null) {
			// Decodes only when absent, so repeated marks reuse one Image until reset clears it.
			images[k] = Image.createImage(pngData[k], 0, pngData[k].length);
		}
	}

	public void draw(Graphics g, int k, int x, int y) {
		if (images[k] != null) {
			g.drawImage(images[k], x + offsetX[k], y + offsetY[k], Graphics.TOP | Graphics.LEFT);
		}
	}

	// 按锚点画在(x, y)，mirrored 为真时左右翻转
	public void draw(Graphics g, int k, int x, int y, int anchor, boolean mirrored) {
		// There is no null check and the offsets are ignored, so sprite k must already be decoded,
		// by type 1 or by mark.
		g.drawRegion(images[k], 0, 0, images[k].getWidth(), images[k].getHeight(),
				mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}

	// 精灵画在(x, y)时完全落在矩形内
	public boolean overlaps(int k, int x, int y, int left, int top, int right, int bottom) {
		// Bounds are inclusive: a 10-wide sprite at x 5 with offset 1 spans 6..15, so it fits only
		// when right is at least 15.
		return images[k] != null && x + offsetX[k] >= left && y + offsetY[k] >= top
				&& x + offsetX[k] + images[k].getWidth() - 1 <= right
				&& y + offsetY[k] + images[k].getHeight() - 1 <= bottom;
	}

	// 精灵画在(x, y)时与矩形相交
	public boolean overlapsClip(int k, int x, int y, int left, int top, int right, int bottom) {
		return images[k] != null && x + offsetX[k] <= right && y + offsetY[k] <= bottom
				&& x + offsetX[k] + images[k].getWidth() - 1 >= left
				&& y + offsetY[k] + images[k].getHeight() - 1 >= top;
	}

	// 战斗背景：按地图的菱形格铺满图块 k
	public Image buildImage(int k) {
		mark(k);
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Rows start at -8 so a half-covered top row is filled, and they step by 8. Rows with bit
		// 8 set shift left by 16, which staggers the 32-wide tiles: y -8 starts at x -16 and y 0
		// starts at x 0.
		for (int y = -8; y < height; y += 8) {
			for (int x = (y & 8) == 0 ? 0 : -16; x < width; x += 32) {
				g.drawImage(images[k], x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		return image;
	}
}
