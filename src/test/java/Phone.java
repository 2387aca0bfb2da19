import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a display, as the phone does, and waits for the main
 * menu. From then on the game's own loop is paused and the test runs its ticks (GameCanvas2.update)
 * and presses keys on the canvas, so that what happens does not hang on the machine's speed. Each
 * test class runs in a JVM of its own (see pom.xml), so each gets a new phone and an empty store.
 */
public class Phone {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "Application"});
		long end = System.currentTimeMillis() + 30000;
		while (!(GameUtil.stage == 100 && settled())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no main menu");
			}
			sleep(20);
		}
		Application.paused = true;
		sleep(300);
	}

	/** No screen switch or fade is running, so the current screen takes keys. */
	static boolean settled() {
		return GameUtil.nextStage < 0 && GameUtil.fadeStep <= 0;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void tick(int ticks) {
		for (int k = 0; k < ticks; k++) {
			GameUtil.owner.update();
			// A failed revive calls showNotify, which lets the game's loop run again.
			if (!Application.paused) {
				Application.paused = true;
				sleep(300);
			}
		}
	}

	/** Presses and releases a key; the next tick reads it. */
	static void tap(int keyCode) {
		GameUtil.owner.keyPressed(keyCode);
		GameUtil.owner.keyReleased(keyCode);
		tick(1);
	}

	static void hold(int keyCode, int ticks) {
		GameUtil.owner.keyPressed(keyCode);
		tick(ticks);
		GameUtil.owner.keyReleased(keyCode);
	}

	static boolean inGame() {
		return (GameUtil.stage == 20 || GameUtil.stage == 21) && GameScreen.started;
	}

	/** Runs ticks until the condition holds, closing the game's tips as a player does. */
	static void until(BooleanSupplier condition, int maxTicks) {
		for (int k = 0; !condition.getAsBoolean(); k++) {
			if (k > maxTicks) {
				throw new AssertionError("not reached in " + maxTicks + " ticks");
			}
			if (inGame() && GameScreen.popupLines != null) {
				tap(FIRE);
			} else {
				tick(1);
			}
		}
	}

	static void untilStage(int stage) {
		until(() -> GameUtil.stage == stage && settled() && (stage < 20 || GameScreen.started), 200);
	}

	/** Picks a row of the main menu (the number of DOWN presses) and waits for its stage. */
	static void choose(int row, int stage) {
		for (int k = 0; k < row; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		untilStage(stage);
	}

	/** Picks a row of the main menu and waits until the player has arrived and no tip shows. */
	static void play(int row) {
		choose(row, 21);
		until(() -> !GameScreen.player.dead && GameScreen.popupLines == null, 60);
	}

	/** Ends the screen that runs, as a finished game does, and waits for the main menu. */
	static void toMenu() {
		if (GameUtil.stage != 100) {
			GameUtil.nextStage = 100;
			untilStage(100);
		}
	}

	/** Paints the canvas as the phone does, into an image of its size. */
	static Image paintScreen() {
		Image screen = Image.createImage(GameUtil.owner.getWidth(), GameUtil.owner.getHeight());
		GameUtil.owner.paint(screen.getGraphics());
		return screen;
	}

	/** Leaves a running game through its menu: back, then quit (row 3), then yes. */
	static void quitGame() {
		tap(RIGHT_SOFT);
		for (int k = 0; k < 3; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		tap(FIRE);
		untilStage(100);
	}

	static int count(int layer) {
		int n = 0;
		while (n < GameScreen.actorLayers[layer].length && GameScreen.actorLayers[layer][n] != null) {
			n++;
		}
		return n;
	}
}
