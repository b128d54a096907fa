import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
	@Test
	public void splashGivesWayToTheTitleMenu() {
		Phone.waitFor("the splash", () -> GameScreen.screen == 12, 10000);
		Phone.waitFor("the title", () -> GameScreen.screen == 11, 10000);
		assertEquals(0, Phone.num("menuIndex"));
	}
}
