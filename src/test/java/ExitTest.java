/*
 * On the title, UP then FIRE must end the MIDlet. This is seen as the emulator's current MIDlet no
 * longer being RPGMIDlet.instance.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromTheTitleEndsTheMidlet() {
		Phone.title();
		Phone.key(Phone.UP);
		GameScreen.instance.keyPressed(Phone.FIRE);
		GameScreen.instance.keyReleased(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance, 10000);
		assertNotSame(RPGMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
