/*
 * Plays the first map layer through Phone. The tests cover new-game drawing, walking and blocked
 * cells, story scripts, the shop, the system menu with saving, and the main menu. Sprite colours
 * are compared by drawing the same sprite into a fresh image with colour, so the checks do not
 * depend on the PNG contents. Game state is read by field name, and the stats and item arrays are
 * written directly to set up each case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class FieldTest {
	// the colour at (x, y) of sprite k of a bank drawn at (dx, dy)
	private static int colour(SpriteBank bank, int k, int dx, int dy, int x, int y) {
		// A new mutable Image starts white, so an undrawn pixel reads 0xffffff. The alpha byte is
		// masked off so only the colour is compared.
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
		// The hero may be in either rest frame. Each side samples the same sprite pixel, because
		// screen point (88,97) is 77 pixels right of and below image point (11,20).
		if (hero != colour(GameScreen.manSprite, 1, -4, 17, 11, 20)) {
			assertEquals(colour(GameScreen.manSprite, 0, -4, 17, 11, 20), hero);
		}
		// Tile 0 drawn at (0,-16) and sampled at (16,12) must match the screen at (66,110), 50
		// right and 98 down.
		assertEquals(colour(TileMap.sprites, 0, 0, -16, 16, 12), Phone.pixel(shown, 66, 110));
	}

	private static void at(int x, int y) {
		assertEquals(x, GameScreen.instance.playerX);
		assertEquals(y, GameScreen.instance.playerY);
	}

	@Test
	public void walkingMovesTheHeroAndTheViewExceptIntoBlockedCells() {
		Phone.newGame();
		// UP moves the hero from (6,4) to (6,3), turns him to facing 2 and moves the view origin
		// with him.
		Phone.key(Phone.UP);
		at(6, 3);
		assertEquals(2, GameScreen.facing);
		assertEquals(6, Phone.layer(0).originX);
		assertEquals(3, Phone.layer(0).originY);
		// The number keys walk diagonally: 1 moves x down to (5,3), 9 moves it back, 7 moves y up
		// to (6,4), and 3 moves y down again.
		Phone.key(Canvas.KEY_NUM1);
		at(5, 3);
		Phone.key(Canvas.KEY_NUM9);
		at(6, 3);
		Phone.key(Canvas.KEY_NUM7);
		at(6, 4);
		// From (6,3), 3 then UP twice reaches (6,1).
		Phone.key(Canvas.KEY_NUM3, Phone.UP, Phone.UP);
		at(6, 1);
		// (6,0) is blocked, so both the hero and originY stay at 1.
		Phone.key(Phone.UP);
		at(6, 1);
		assertEquals(1, Phone.layer(0).originY);
		// the shopkeeper's cell (7,2)
		Phone.key(Phone.DOWN, Phone.RIGHT);
		// A move into the shopkeeper only turns the hero, to facing 4.
		at(6, 2);
		assertEquals(4, GameScreen.facing);
	}

	@Test
	public void storyScriptsOnTheFirstLayer() {
		Phone.title();
		Phone.key(Phone.FIRE);
		Phone.waitFor("the talk on entering", () -> GameScreen.screen == 1 && Phone.idle(), 10000);
		// A new game opens straight into script 0 at step 0, page 0.
		assertEquals(0, GameScreen.instance.scriptId);
		assertEquals(0, GameScreen.scriptStep);
		assertEquals(0, GameScreen.subIndex);
		// Michael's line takes two pages, Lincoln's one; the left soft key pages too
		Phone.key(Phone.FIRE);
		assertEquals(0, GameScreen.scriptStep);
		assertEquals(1, GameScreen.subIndex);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(1, GameScreen.scriptStep);
		assertEquals(0, GameScreen.subIndex);
		assertEquals(1, Phone.num("partySize"));
		// The last FIRE ends the script, which by then has added Lincoln, taught skill 10 and set
		// the quest text.
		Phone.key(Phone.FIRE);
		assertEquals(-1, GameScreen.instance.scriptId);
		assertEquals("打倒守卫，从出口离开这里", Phone.get("dialogText"));
		assertEquals(2, Phone.num("partySize"));
		assertEquals(1, ((byte[]) Phone.get("skillLearned"))[10]);

		// the chest at (3,2) gives a medicine and 50 gold, once
		Phone.key(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		// From (6,4), UP twice and LEFT twice reach (4,2). The third LEFT meets the chest at (3,2)
		// and only turns the hero, so FIRE opens it: gold goes from 100 to 150.
		at(4, 2);
		assertEquals(150, Phone.num("gold"));
		assertEquals(1, ((byte[]) Phone.get("itemCounts"))[20]);
		// The chest's script stops on a type 7 action until FIRE passes it.
		assertEquals(7, Phone.layer(0).actionType[Phone.layer(0).actions[GameScreen.instance.scriptId][GameScreen.scriptStep]]);
		Phone.key(Phone.FIRE);
		assertEquals(-1, GameScreen.instance.scriptId);
		assertTrue(((boolean[]) Phone.get("flags"))[10]);
		assertEquals(0, Phone.layer(0).objectVisible[0]);
		// With the chest hidden and the flag set, a second FIRE gives nothing more.
		Phone.key(Phone.FIRE);
		assertEquals(-1, GameScreen.instance.scriptId);
		assertEquals(150, Phone.num("gold"));
		assertEquals(1, ((byte[]) Phone.get("itemCounts"))[20]);

		// the door at (2,6) leads to layer 1
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT);
		// From (4,2), four DOWNs reach (4,6) and two LEFTs reach the door at (2,6). Layer 1 then
		// places the hero at (4,6).
		assertEquals(1, Phone.num("currentLayer"));
		at(4, 6);
	}

	@Test
	public void shopBuysWithinGoldSellsAndShowsTheItemText() {
		Phone.newGame();
		// UP twice, then RIGHT toward the shopkeeper, turns the hero so FIRE opens the shop at
		// uiState 9.
		Phone.key(Phone.UP, Phone.UP, Phone.RIGHT, Phone.FIRE);
		assertEquals(9, Phone.num("uiState"));
		assertEquals(3, Phone.num("cursor"));
		byte[] counts = (byte[]) Phone.get("itemCounts");
		// Starting from 100 gold, item 20 costs 20, leaving 80, and item 21 costs 70, leaving 10.
		Phone.key(Phone.FIRE);
		assertEquals(80, Phone.num("gold"));
		assertEquals(1, counts[20]);
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(10, Phone.num("gold"));
		assertEquals(1, counts[21]);
		// 急救喷雾剂 costs 600
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(10, Phone.num("gold"));
		assertEquals(0, counts[23]);
		// RIGHT opens the text of the selected item 23 at uiState 10, and each RIGHT_SOFT backs
		// out one level.
		Phone.key(Phone.RIGHT);
		assertEquals(10, Phone.num("uiState"));
		assertEquals(23, Phone.num("infoItem"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(9, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.num("uiState"));
		assertEquals(-1, GameScreen.instance.scriptId);

		// the seller at (7,5) buys at half the price; selling out the second kind leaves one line
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
		// Three DOWNs and a RIGHT face the seller at (7,5).
		assertEquals(4, Phone.num("cursor"));
		// Item 21 sells for half of 70, so gold goes from 10 to 45. With none left its line goes,
		// and the next FIRE sells item 20 for 10, bringing gold to 55.
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(45, Phone.num("gold"));
		assertEquals(0, counts[21]);
		Phone.key(Phone.FIRE);
		assertEquals(55, Phone.num("gold"));
		assertEquals(0, counts[20]);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.num("uiState"));

		// ten kinds to sell, one more than the page shows: on the last, the scroll bar reaches the bottom
		for (int k = 1; k <= 10; k++) {
			// Counts for items 1 to 10 make ten sellable lines, and nine DOWNs move to the tenth.
			counts[k] = 1;
		}
		Phone.key(Phone.FIRE);
		for (int k = 1; k <= 9; k++) {
			Phone.key(Phone.DOWN);
		}
		assertEquals(9, Phone.num("listIndex"));
		// The sampled point (157,176) must show the scroll bar's colour once the bar reaches the
		// bottom.
		assertEquals(0x007996, Phone.pixel(Phone.screen(), 157, 176));
		Phone.key(Phone.RIGHT_SOFT);
	}

	@Test
	public void systemMenuContinuesSavesSwitchesMusicAndReturnsToTheTitle() throws Exception {
		Phone.newGame();
		// LEFT_SOFT opens the system menu at uiState 1, and its first entry closes it again.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(1, Phone.num("uiState"));
		Phone.key(Phone.FIRE);
		assertEquals(0, Phone.num("uiState"));

		Phone.key(Phone.LEFT_SOFT, Phone.DOWN);
		GameScreen.instance.keyPressed(Phone.FIRE);
		GameScreen.instance.keyReleased(Phone.FIRE);
		// cursor shows the save's progress: -1 while saving, -2 when done and -3 on failure. Then
		// the map returns.
		Phone.waitFor("存档中请稍候", () -> Phone.num("cursor") == -1, 5000);
		Phone.waitFor("存盘完毕", () -> Phone.num("cursor") == -2, 5000);
		Phone.waitFor("the map", () -> Phone.num("uiState") == 0 && Phone.idle(), 5000);
		RecordStore store = RecordStore.openRecordStore("YangJianRMS", false);
		// A menu save leaves three records, with 0 as the first byte of record 1.
		assertEquals(3, store.getNumRecords());
		assertEquals(0, store.getRecord(1)[0]);
		store.closeRecordStore();

		// with the phone's storage full, the save says it failed
		Common phone = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = phone.getRecordStoreManager();
		phone.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl full) {
				return 0;
			}
		});
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN);
		GameScreen.instance.keyPressed(Phone.FIRE);
		GameScreen.instance.keyReleased(Phone.FIRE);
		Phone.waitFor("存盘失败", () -> Phone.num("cursor") == -3, 5000);
		Phone.waitFor("the map", () -> Phone.num("uiState") == 0 && Phone.idle(), 5000);
		phone.setRecordStoreManager(stores);

		boolean sound = GameScreen.soundOn;
		// The third entry toggles soundOn and the fourth returns to the title.
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(!sound, GameScreen.soundOn);
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(11, GameScreen.screen);
	}

	@Test
	public void mainMenuStatusItemsEquipmentSkillsAndQuest() {
		Phone.newGame();
		short[] stats = Phone.stats();
		byte[] counts = (byte[]) Phone.get("itemCounts");
		stats[2] = 30;
		counts[20] = 1;
		// RIGHT_SOFT opens the main menu at uiState 2. Its entries in cursor order lead to status
		// (3), items (4), equipment (11), skills (6) and quest (8), and RIGHT_SOFT returns to the
		// menu on the same entry.
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("uiState"));
		Phone.key(Phone.FIRE);
		assertEquals(3, Phone.num("uiState"));
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.num("cursor"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("uiState"));

		// a medicine on Michael: 止痛片 gives 10
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(4, Phone.num("uiState"));
		Phone.key(Phone.FIRE);
		assertEquals(5, Phone.num("uiState"));
		Phone.key(Phone.FIRE);
		// Michael goes from 30 to 40, the only medicine is used up, and the view goes back to the
		// item list.
		assertEquals(40, stats[2]);
		assertEquals(0, counts[20]);
		assertEquals(4, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.num("cursor"));

		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(11, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("cursor"));

		// Lincoln's healing skill on Michael costs Lincoln 5 points
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(6, Phone.num("uiState"));
		// RIGHT moves to Lincoln's skills, where skill 10 is selected.
		Phone.key(Phone.RIGHT);
		assertEquals(10, Phone.num("selectedItem"));
		Phone.key(Phone.FIRE);
		assertEquals(7, Phone.num("uiState"));
		short points = stats[14];
		Phone.key(Phone.FIRE);
		// 52 is 40 plus 12, so the skill heals Michael by 12.
		assertEquals(52, stats[2]);
		assertEquals(points - 5, stats[14]);
		assertEquals(6, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.num("cursor"));

		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(8, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.num("uiState"));
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.num("uiState"));
	}
}
