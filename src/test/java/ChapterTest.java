/*
 * Checks saving and loading through the record store YangJianRMS. The first test saves in chapter
 * 0, then changes state and expects continue to restore the saved values. It then empties the
 * store to reach the error screen. The second test walks to the layer-1 exit, which saves and
 * loads chapter 1 behind a pay prompt. That prompt returns to the title until passCount is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChapterTest {
	private static void continueGame() {
		Phone.title();
		Phone.key(Phone.DOWN);
		assertEquals("continue is there once saved", 1, Phone.num("menuIndex"));
		Phone.key(Phone.FIRE);
	}

	// on layer 1, on to the exit at (1,1), meeting no enemy on the way
	private static void toChapterOne() {
		Phone.toSecondLayer();
		// The negative stepCount is what keeps enemies away for this walk.
		Phone.set("stepCount", (byte) -100);
		Phone.key(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		Phone.key(Phone.UP);
	}

	@Test
	public void continueLoadsTheSavedGame() throws Exception {
		Phone.newGame();
		// Opens the chest at (3,2) as FieldTest does, which gives a medicine, 150 gold in all and
		// flag 10.
		Phone.key(Phone.UP, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE);
		short[] stats = Phone.stats();
		stats[2] = 33;
		stats[30] = 13000;
		stats[31] = 62;
		// Known stats are set first, then the second entry of the system menu saves them.
		Phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		// The walk, the new HP and the gold of 10 all come after the save, so continue must undo
		// them.
		Phone.key(Phone.RIGHT, Phone.RIGHT);
		stats[2] = 50;
		Phone.set("gold", (short) 10);
		continueGame();
		Phone.waitFor("the saved map", () -> GameScreen.screen == 1 && Phone.idle(), 10000);
		assertEquals(0, GameScreen.chapter);
		assertEquals(0, Phone.num("currentLayer"));
		assertEquals(4, GameScreen.instance.playerX);
		assertEquals(2, GameScreen.instance.playerY);
		assertEquals(0, GameScreen.facing);
		// The value 150 is the gold at save time, not the 10 set afterwards.
		assertEquals(150, Phone.num("gold"));
		assertEquals(33, stats[2]);
		assertEquals(13000, stats[30]);
		assertEquals(62, stats[31]);
		assertEquals(2, Phone.num("partySize"));
		assertEquals(1, ((byte[]) Phone.get("itemCounts"))[20]);
		assertEquals(1, ((byte[]) Phone.get("skillLearned"))[10]);
		assertTrue(((boolean[]) Phone.get("flags"))[10]);
		assertEquals("打倒守卫，从出口离开这里", Phone.get("dialogText"));
		assertEquals(0, Phone.layer(0).objectVisible[0]);
		assertEquals("the talk on entering ran once", -1, GameScreen.instance.scriptId);

		// a store left with no record cannot be read: the error screen, then back to the title
		RecordStore.deleteRecordStore("YangJianRMS");
		// Recreating the store with create true leaves it present but empty.
		RecordStore.openRecordStore("YangJianRMS", true).closeRecordStore();
		continueGame();
		Phone.waitFor("the error screen", () -> GameScreen.screen == 15, 10000);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, GameScreen.screen);
	}

	@Test
	public void theExitSavesLoadsChapterOneAndThePayPromptReturnsToTheTitle() throws Exception {
		toChapterOne();
		Phone.waitFor("chapter 1", () -> GameScreen.chapter == 1 && Phone.idle(), 10000);
		RecordStore store = RecordStore.openRecordStore("YangJianRMS", false);
		// An exit save writes 101 as the first byte of record 1 and leaves two records. A menu
		// save writes 0 and leaves three.
		assertEquals(101, store.getRecord(1)[0]);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
		Phone.waitFor("the pay prompt", () -> GameScreen.screen == 31, 5000);
		int[] shown = Phone.screen();
		// Both sampled points of the pay prompt are black, including one below the first 176 rows.
		assertEquals(0, Phone.pixel(shown, 10, 10));
		// the map's lowest corner lay here, below the first 176 rows
		assertEquals(0, Phone.pixel(shown, 89, 196));
		// its left key sends the billing SMS, which answers unpaid
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(11, GameScreen.screen);
		// The unpaid answer leaves passCount at 0.
		assertEquals(0, GameScreen.passCount);

		// Continue now resumes in chapter 1 and goes straight back to the prompt, and its right
		// key also leads to the title.
		continueGame();
		Phone.waitFor("the pay prompt", () -> GameScreen.screen == 31, 10000);
		assertEquals(1, GameScreen.chapter);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, GameScreen.screen);

		// paid once (set here, in test code only), the game goes on in chapter 1
		GameScreen.passCount = 1;
		toChapterOne();
		Phone.waitFor("chapter 1", () -> GameScreen.chapter == 1 && Phone.idle(), 10000);
		Phone.screen();
		assertEquals(1, GameScreen.screen);
		assertEquals(4, GameScreen.instance.playerX);
		// Once paid, chapter 1 starts the hero at (4,4).
		assertEquals(4, GameScreen.instance.playerY);
	}
}
