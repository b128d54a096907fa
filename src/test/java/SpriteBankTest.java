/*
 * Tests SpriteBank on packs built in memory. png makes solid two-colour PNGs with ImageIO, and
 * pack writes them in the bank's byte layout. Drawing goes into 40x40 mutable images that are
 * white before drawing, and pixels are compared with alpha masked. Calling Phone.start initialises
 * Phone, which starts the emulator before any lcdui image is made. The last test loads the real
 * /p0.png pack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteBankTest {
	@BeforeClass
	public static void phone() {
		Phone.start();
	}

	// a PNG w x h, its left half one colour and its right half another
	private static byte[] png(int w, int h, int left, int right) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Full alpha is ORed in. x below w/2 takes the left colour, so a 4-wide image has
				// two columns of each colour.
				image.setRGB(x, y, 0xff000000 | (x < w / 2 ? left : right));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// the pack: a count, then offsetX, offsetY, a big-endian length and the PNG of each sprite
	private static SpriteBank pack(int type, int[][] offsets, byte[]... sprites) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeByte keeps the low 8 bits, so an offset of -17 is read back by the bank's readByte
		// as -17.
		out.writeByte(sprites.length);
		for (int k = 0; k < sprites.length; k++) {
			out.writeByte(offsets[k][0]);
			out.writeByte(offsets[k][1]);
			out.writeShort(sprites[k].length);
			out.write(sprites[k]);
		}
		return new SpriteBank(type, new ByteArrayInputStream(bytes.toByteArray()), 176, 220);
	}

	private static int[] drawn(SpriteBank bank, int k, int x, int y) {
		Image image = Image.createImage(40, 40);
		bank.draw(image.getGraphics(), k, x, y);
		int[] pixels = new int[40 * 40];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		return pixels;
	}

	@Test
	public void readsEachSpriteWithItsOffset() throws IOException {
		// Sprite 1 is 6x4 with offset (4,-17). Drawn at (10,30), it covers x 14..19 and y 13..16.
		SpriteBank bank = pack(1, new int[][] { { 0, 0 }, { 4, -17 } }, png(2, 2, 0xff0000, 0xff0000),
				png(6, 4, 0x00ff00, 0x00ff00));
		assertEquals(2, bank.spriteCount());
		int[] pixels = drawn(bank, 1, 10, 30);
		// The corners inside are green. The pixels just left of, above and past the bottom-right
		// corner stay white.
		assertEquals(0x00ff00, pixels[13 * 40 + 14] & 0xffffff);
		assertEquals(0xffffff, pixels[13 * 40 + 13] & 0xffffff);
		assertEquals(0xffffff, pixels[12 * 40 + 14] & 0xffffff);
		assertEquals(0x00ff00, pixels[16 * 40 + 19] & 0xffffff);
		assertEquals(0xffffff, pixels[17 * 40 + 20] & 0xffffff);
	}

	@Test
	public void mapTilesAreDecodedOnlyWhileMarked() throws IOException {
		// A type 0 pack becomes SpriteBank.instance and stays undecoded until mark.
		SpriteBank bank = pack(0, new int[][] { { 0, 0 } }, png(4, 4, 0x0000ff, 0x0000ff));
		assertSame(bank, SpriteBank.instance);
		// Index 41 is pixel (1,1) of the 40-wide image, the sprite's top-left when drawn at (1,1).
		assertEquals(0xffffff, drawn(bank, 0, 1, 1)[41] & 0xffffff);
		bank.mark(0);
		assertEquals(0x0000ff, drawn(bank, 0, 1, 1)[41] & 0xffffff);
		bank.reset(0);
		assertEquals(0xffffff, drawn(bank, 0, 1, 1)[41] & 0xffffff);
	}

	@Test
	public void anchoredDrawMirrorsOnTheFlag() throws IOException {
		// The 4x2 sprite is red on the left and blue on the right. The anchored draw ignores the
		// offset (9,9), so it lands at (0,0) unmirrored and at (16,18) mirrored, where blue comes
		// first.
		SpriteBank bank = pack(1, new int[][] { { 9, 9 } }, png(4, 2, 0xff0000, 0x0000ff));
		Image image = Image.createImage(40, 40);
		Graphics g = image.getGraphics();
		bank.draw(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT, false);
		bank.draw(g, 0, 16, 18, Graphics.TOP | Graphics.LEFT, true);
		int[] pixels = new int[40 * 40];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		assertEquals(0xff0000, pixels[0] & 0xffffff);
		assertEquals(0x0000ff, pixels[3] & 0xffffff);
		assertEquals(0x0000ff, pixels[18 * 40 + 16] & 0xffffff);
		assertEquals(0xff0000, pixels[19 * 40 + 19] & 0xffffff);
	}

	@Test
	public void overlapsMeansWhollyInsideAndOverlapsClipMeansMeeting() throws IOException {
		// drawn at (5,5) with offset (1,2), the 10x10 box spans 6..15 x 7..16
		SpriteBank bank = pack(1, new int[][] { { 1, 2 } }, png(10, 10, 0, 0));
		// Each false case moves one edge of the rectangle one pixel inside the box 6..15 x 7..16.
		assertTrue(bank.overlaps(0, 5, 5, 6, 7, 15, 16));
		assertFalse(bank.overlaps(0, 5, 5, 7, 7, 15, 16));
		assertFalse(bank.overlaps(0, 5, 5, 6, 8, 15, 16));
		assertFalse(bank.overlaps(0, 5, 5, 6, 7, 14, 16));
		assertFalse(bank.overlaps(0, 5, 5, 6, 7, 15, 15));
		// overlapsClip holds when the rectangle shares only the corner (15,16) or (6,7). It fails
		// when the rectangle starts one past the box or ends one before it.
		assertTrue(bank.overlapsClip(0, 5, 5, 15, 16, 30, 30));
		assertTrue(bank.overlapsClip(0, 5, 5, 0, 0, 6, 7));
		assertFalse(bank.overlapsClip(0, 5, 5, 16, 0, 30, 30));
		assertFalse(bank.overlapsClip(0, 5, 5, 0, 17, 30, 30));
		assertFalse(bank.overlapsClip(0, 5, 5, 0, 0, 5, 30));
		assertFalse(bank.overlapsClip(0, 5, 5, 0, 0, 30, 6));
	}

	@Test
	public void battleGroundIsCoveredWithOneTile() throws IOException {
		// Sprite 1 drawn at (0,-16) into a 32x16 image gives the ground colour at its centre
		// (16,8). Every pixel of the 176x220 ground built by buildImage must equal that colour.
		SpriteBank bank = new SpriteBank(0, getClass().getResourceAsStream("/p0.png"), 176, 220);
		int[] tile = new int[32 * 16];
		bank.mark(1);
		Image one = Image.createImage(32, 16);
		bank.draw(one.getGraphics(), 1, 0, -16);
		one.getRGB(tile, 0, 32, 0, 0, 32, 16);
		int colour = tile[8 * 32 + 16];
		Image ground = bank.buildImage(1);
		assertEquals(176, ground.getWidth());
		assertEquals(220, ground.getHeight());
		int[] pixels = new int[176 * 220];
		ground.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		for (int i = 0; i < pixels.length; i++) {
			assertEquals("pixel " + i % 176 + "," + i / 176, colour, pixels[i]);
		}
		// The tile's own corner is another colour, so the uniform ground shows that neighbouring
		// staggered rows cover each tile's corners.
		assertNotEquals(colour, tile[0]);
	}
}
