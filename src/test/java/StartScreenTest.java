/*
 * Tests the start menu rows and on-screen text wrapping on the emulated phone, which starts once
 * for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartScreenTest extends Phone {
	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Test
	public void menuRowsDoWhatTheySayAndExitEndsTheMidlet() {
		// Nothing saved yet: new game, score mode, exit.
		choose(1, 20);
		quitGame();
		choose(0, 21);
		assertEquals(0, GameCanvas.level);
		quitGame();
		// The level that was started is saved: new game, continue, score mode, exit.
		GameCanvas.level = 5;
		choose(1, 21);
		assertEquals(0, GameCanvas.level);
		quitGame();
		choose(3, 10);
		// Polls for up to five seconds until the emulator returns to its launcher after exit.
		long end = System.currentTimeMillis() + 5000;
		while (!MIDletBridge.getMIDletContext().isLauncher() && System.currentTimeMillis() < end) {
			sleep(20);
		}
		assertTrue(Application.finished);
		assertTrue("the emulator is back at its launcher", MIDletBridge.getMIDletContext().isLauncher());
	}

	@Test
	public void textIsWrappedToTheScreenBetweenAnyCharacters() {
		String text = "你想要过关，可生命值又不足怎么办？您可以使用幸运符。它能让你拥有更多的生命值上限。";
		String[] lines = GameCanvas.wrapTextToScreen(text);
		assertTrue(lines.length > 1);
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			assertTrue(line, GameUtil.defaultFont.stringWidth(line) <= GameUtil.screenWidth);
			joined.append(line);
		}
		// The joined lines must equal the input, so wrapping neither drops nor adds characters.
		assertEquals(text, joined.toString());
		assertEquals(1, GameCanvas.wrapTextToScreen("短信发送失败").length);
	}
}
