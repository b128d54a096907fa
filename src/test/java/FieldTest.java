import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FieldTest {
	// the colour at (x, y) of sprite k of a bank drawn at (dx, dy)
	private static int colour(SpriteBank bank, int k, int dx, int dy, int x, int y) {
		Image image = Image.createImage(40, 40);
		bank.draw(image.getGraphics(), k, dx, dy);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void newGameShowsLoadingThenChapterZeroWithTheHero() {
		Phone.title();
		Phone.key(Phone.FIRE);
		Phone.waitFor("chapter 0's map", () -> GameScreen.screen == 1 && Phone.idle(), 10000);
		assertEquals(0, GameScreen.chapter);
		assertEquals(6, GameScreen.instance.playerX);
		assertEquals(4, GameScreen.instance.playerY);
		int[] shown = Phone.screen();
		// the hero, standing in one of his two rest frames on the view's centre cell, and the ground of the cell behind him
		int hero = Phone.pixel(shown, 88, 97);
		if (hero != colour(GameScreen.manSprite, 1, -4, 17, 11, 20)) {
			assertEquals(colour(GameScreen.manSprite, 0, -4, 17, 11, 20), hero);
		}
		assertEquals(colour(TileMap.sprites, 0, 0, -16, 16, 12), Phone.pixel(shown, 66, 110));
	}
}
