/*
 * Shows a new GameScreen only on the first startApp and records itself in instance, so later
 * resumes keep the existing screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet {
	public static RPGMIDlet instance;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			Display.getDisplay(this).setCurrent(new GameScreen());
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
