/*
 * Drives the game through a simulated phone to check the boot sequence and the title menu, reading
 * state straight from GameScreen fields and named numbers. Both tests share one running game, so
 * the boot test must run first and the second starts from the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the splash shows once, at the start: its test runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@Test
	public void bootShowsTheSplashThenTheTitleMenu() {
		// Each wait allows up to 10000 ms, in boot order.
		Phone.waitFor("the splash", () -> GameScreen.screen == 12, 10000);
		Phone.waitFor("the title", () -> GameScreen.screen == 11, 10000);
		Phone.waitFor("the intro to end in the menu", () -> GameScreen.instance.introState == 3, 10000);
		assertEquals(0, Phone.num("menuIndex"));
		// with no save, "continue" (1) is skipped both ways
		Phone.key(Phone.DOWN);
		assertEquals(2, Phone.num("menuIndex"));
		Phone.key(Phone.UP);
		assertEquals(0, Phone.num("menuIndex"));
		Phone.key(Phone.UP);
		// UP from the first item wraps to the last, index 5.
		assertEquals(5, Phone.num("menuIndex"));
		Phone.key(Phone.DOWN);
		assertEquals(0, Phone.num("menuIndex"));
	}

	@Test
	public void musicHelpAndBackScreensEachReturnWithTheRightSoftKey() throws Exception {
		Phone.title();
		// DOWN from 0 lands on 2, skipping 1, and opens screen 16.
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(16, GameScreen.screen);
		boolean sound = GameScreen.soundOn;
		Phone.key(Phone.LEFT_SOFT);
		assertEquals("the music setting stays on its screen", 16, GameScreen.screen);
		assertEquals(!sound, GameScreen.soundOn);
		RecordStore store = RecordStore.openRecordStore("sound", false);
		// The saved byte follows the new setting: if sound was on, it is now off and byte 0 is
		// saved.
		assertEquals(sound ? 0 : 1, store.getRecord(1)[0]);
		store.closeRecordStore();
		// FIRE toggles again, restoring the original setting.
		Phone.key(Phone.FIRE);
		assertEquals(sound, GameScreen.soundOn);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, GameScreen.screen);

		// The menu keeps index 2, so DOWN reaches 3.
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(13, GameScreen.screen);
		assertEquals(0, GameScreen.instance.helpPage);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, GameScreen.screen);

		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(17, GameScreen.screen);
		Phone.key(Phone.FIRE);
		assertEquals(17, GameScreen.screen);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(11, GameScreen.screen);
		// Returning keeps the cursor on the last opened item.
		assertEquals(4, Phone.num("menuIndex"));
	}
}
