/*
 * Drives whole battles through Phone. Most tests walk to the guard on layer 1 and fight him, and
 * they rewrite the stats array during the fight so the wanted outcome comes quickly. attackUntil
 * presses FIRE on the first menu entry until a condition holds, failing after 60 presses. The
 * tests cover rewards, skill costs, items, a member falling, defeat and random encounters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BattleTest {
	// on layer 1, up to the guard at (4,2), facing him
	private static void toGuard() {
		Phone.toSecondLayer();
		Phone.key(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals(4, GameScreen.instance.playerX);
		assertEquals(3, GameScreen.instance.playerY);
	}

	/**
	 * The asserted enemy id and frame pin the fight to the guard, so later stat indices refer to
	 * this battle.
	 */
	private static void fightGuard() {
		toGuard();
		Phone.key(Phone.FIRE);
		assertEquals(2, GameScreen.screen);
		assertEquals(2, Phone.num("enemyId"));
		assertEquals(3, Phone.num("battleFrame"));
		assertEquals(0, Phone.num("battleState"));
	}

	// attack with whoever's turn it is until the condition holds
	private static void attackUntil(String what, Phone.Condition condition) {
		// The 60-press cap turns a condition that never holds into a failure naming what instead
		// of a hang.
		for (int round = 0; round < 60; round++) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The cursor must rest on entry 0 before each press, so every FIRE repeats the same
			// command.
			assertEquals(0, Phone.num("battleCursor"));
			Phone.key(Phone.FIRE);
		}
		throw new AssertionError("no " + what + " after 60 attacks");
	}

	@Test
	public void beatingTheGuardGivesExperienceGoldAndALevelThenRunsItsScript() {
		fightGuard();
		short[] stats = Phone.stats();
		// Setting experience to 20 means the guard's 12 points bring it to 32, which gives level 2
		// and a new threshold of 74 in stats[31].
		stats[30] = 20;
		int gold = Phone.num("gold");
		attackUntil("victory", () -> Phone.num("battleState") == 4);
		assertEquals(0, Phone.num("battleResult"));
		assertEquals(32, stats[30]);
		assertEquals(74, stats[31]);
		assertEquals(2, stats[0]);
		assertEquals(gold + 3, Phone.num("gold"));
		String[] lines = Arrays.copyOf((String[]) Phone.get("resultLines"), Phone.num("resultCount"));
		assertEquals("获得12点经验值", lines[0]);
		assertEquals("迈克尔升级", lines[1]);
		assertEquals("获得3金币", lines[2]);
		// A fourth result line is checked only when it is present.
		if (lines.length > 3) {
			assertEquals("获得恢复剂", lines[3]);
		}
		Phone.key(Phone.FIRE);
		assertEquals(1, GameScreen.screen);
		TileMap layer = Phone.layer(1);
		// After the result screen, the map resumes inside the guard's script. The current action
		// must be of type 7, and its text is cut from text using inclusive start and end indices.
		byte action = layer.actions[GameScreen.instance.scriptId][GameScreen.scriptStep];
		assertEquals(7, layer.actionType[action]);
		assertEquals("守卫被打倒了", layer.text.substring(layer.textStart[layer.actionArg1[action]],
				layer.textEnd[layer.actionArg1[action]] + 1));
		Phone.key(Phone.FIRE);
		assertEquals(-1, GameScreen.instance.scriptId);
	}

	@Test
	public void skillsCostPointsItemsHealTheirTargetAndTheEnemyAnswers() {
		fightGuard();
		short[] stats = Phone.stats();
		// Holding stats 21 and 22 at 999 keeps the guard standing while skills and items are
		// tried.
		stats[21] = stats[22] = 999;
		// Michael's 强力拳 costs 6
		Phone.key(Phone.DOWN, Phone.FIRE);
		assertEquals(1, Phone.num("battleState"));
		Phone.key(Phone.FIRE);
		// Michael's points end at 29 after the skill's cost of 6, and the turn passes to Lincoln.
		assertEquals(29, stats[4]);
		assertEquals(1, Phone.num("actorIndex"));
		// with no points left, Lincoln cannot use his healing skill: 体力不足
		stats[14] = 0;
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertTrue((Boolean) Phone.get("lackStrength"));
		Phone.key(Phone.FIRE);
		assertFalse((Boolean) Phone.get("lackStrength"));
		assertEquals(1, Phone.num("actorIndex"));
		// a medicine from Lincoln's hand on Lincoln, then the enemy's turn
		Phone.key(Phone.RIGHT_SOFT, Phone.DOWN);
		((byte[]) Phone.get("itemCounts"))[20] = 1;
		// Lincoln is set to 10 and one medicine is given, so the heal can be seen.
		stats[12] = 10;
		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.num("battleState"));
		Phone.key(Phone.FIRE);
		assertEquals(3, Phone.num("battleState"));
		Phone.key(Phone.UP);
		assertEquals(1, Phone.num("subState"));
		short michael = stats[2];
		Phone.key(Phone.FIRE);
		assertEquals(0, ((byte[]) Phone.get("itemCounts"))[20]);
		assertEquals(0, Phone.num("actorIndex"));
		assertEquals(0, Phone.num("battleState"));
		// Lincoln is 10 before a 10-point medicine, so a value below 20 means the enemy hit him. A
		// damageValue of zero covers a miss.
		assertTrue("the enemy attacked", stats[2] < michael || stats[12] < 20 || Phone.num("damageValue") == 0);
	}

	@Test
	public void lincolnFallingLeavesMichaelFightingAndHeRejoinsAfterTheWin() {
		fightGuard();
		short[] stats = Phone.stats();
		stats[21] = stats[22] = 999;
		// With Michael at 999 and Lincoln at 1, only Lincoln can fall to the guard's hits.
		stats[1] = stats[2] = 999;
		stats[12] = 1;
		attackUntil("fall of Lincoln", () -> Phone.num("partySize") == 1);
		assertEquals(2, GameScreen.screen);
		assertEquals(0, Phone.num("battleState"));
		assertFalse((Boolean) Phone.get("showingMessage"));
		// Dropping the enemy's value to 1 lets the next attacks win.
		stats[22] = 1;
		attackUntil("victory", () -> Phone.num("battleState") == 4);
		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.num("partySize"));
		// Lincoln rejoins after the win still at 1, without being healed.
		assertEquals(1, stats[12]);
	}

	@Test
	public void defeatReturnsToTheTitle() {
		fightGuard();
		short[] stats = Phone.stats();
		stats[21] = stats[22] = 999;
		// With Michael at 1 and Lincoln at 999, the condition accepts either leaving the battle
		// screen or a message appearing.
		stats[2] = 1;
		stats[12] = 999;
		attackUntil("defeat", () -> GameScreen.screen != 2 || (Boolean) Phone.get("showingMessage"));
		assertEquals(1, Phone.num("battleResult"));
		// The defeat message is allowed up to 30 seconds to pass before the title, screen 11, must
		// show.
		Phone.waitFor("你挂了, then the title", () -> GameScreen.screen == 11, 30000);
	}

	@Test
	public void walkingOnTheSecondLayerMeetsItsEnemies() {
		toGuard();
		// Stepping back and forth beside the guard waits for a random battle, and the test gives
		// up after 200 steps.
		for (int step = 0; step < 200 && GameScreen.screen == 1; step++) {
			Phone.key(step % 2 == 0 ? Phone.DOWN : Phone.UP);
		}
		assertEquals(2, GameScreen.screen);
		int enemy = Phone.num("enemyId");
		assertTrue(enemy == 1 || enemy == 3);
		// Enemy 1 is drawn with frame 0 and enemy 3 with frame 6.
		assertEquals(enemy == 1 ? 0 : 6, Phone.num("battleFrame"));
	}
}
