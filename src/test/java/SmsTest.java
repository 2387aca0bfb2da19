/*
 * Tests that drive the emulated phone through the SMS shop and revive offers. They check that the
 * default sender leaves every offer unpaid and withholds its reward, while PaidSender grants each
 * reward. The phone starts once per class. Before each test a fresh sender is installed and level
 * 0 is played. offer and dieAndGetOffer reach an offer screen through taps and game state, and
 * each test then answers with a soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every offer is paid by SMS. The emulator sends none, so each ends unpaid; only PaidSender, here
 * among the tests, makes a send go through.
 */
public class SmsTest extends Phone {
	/**
	 * run only sets done and sends nothing, so every send through it counts as paid.
	 */
	static class PaidSender extends SmsSender {
		public void run() {
			done = true;
		}
	}

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Before
	public void newLevel() {
		// The static sender is replaced for each test; otherwise the PaidSender from
		// paidOffersGiveTheirRewards would carry into later tests.
		GameScreen.smsSender = SmsSender.create();
		toMenu();
		play(0);
	}

	/** Opens the shop in the game menu and picks an item: 0 charm, 1 bow, 2 rockets. */
	static void offer(int item) {
		tap(RIGHT_SOFT);
		// Four DOWN taps and then FIRE pick the menu row that opens the shop.
		for (int k = 0; k < 4; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		for (int k = 0; k < item; k++) {
			tap(DOWN);
		}
		tap(FIRE);
		// subState is 107 plus the item, so rockets (2) give 109; three ticks pass before the
		// caller answers.
		assertEquals(107 + item, GameScreen.subState);
		tick(3);
	}

	static void dieAndGetOffer() {
		// With one life the player dies, and the test waits for subState 105, with a limit of
		// 3000.
		GameScreen.player.lives = 1;
		until(() -> GameScreen.subState == 105, 3000);
	}

	@Test
	public void anUnpaidItemIsNotGiven() {
		offer(0);
		tap(LEFT_SOFT);
		assertEquals(112, GameScreen.subState);
		assertEquals("短信发送失败", GameScreen.statusLines[0]);
		tap(FIRE);
		assertEquals(-1, GameScreen.subState);
		assertEquals(Layout.baseHealth, Actor.maxHealth[GameScreen.player.spriteId]);
		assertEquals(0, GameScreen.player.ammo[1]);
	}

	@Test
	public void aDeclinedReviveUploadsTheScoreWhichFailsIntoStageElevenAndTheMenu() {
		dieAndGetOffer();
		assertEquals(GameUtil.cmdUpload, GameUtil.softKeys[1]);
		assertEquals(GameUtil.cmdRevive, GameUtil.softKeys[0]);
		tap(RIGHT_SOFT);
		assertEquals(112, GameScreen.subState);
		tap(FIRE);
		untilStage(11);
		tap(FIRE);
		untilStage(100);
	}

	@Test
	public void anUnpaidReviveLetsTheEndRunOn() {
		dieAndGetOffer();
		tap(LEFT_SOFT);
		assertEquals(112, GameScreen.subState);
		tap(FIRE);
		// The level was not completed: the pause menu's first row starts it again.
		until(() -> GameUtil.softKeys[0] == GameUtil.cmdNext, 100);
		assertTrue(GameScreen.player.dead);
		tap(FIRE);
		untilStage(21);
		assertEquals(Layout.baseHealth, GameScreen.player.lives);
	}

	@Test
	public void paidOffersGiveTheirRewards() {
		// Set after newLevel has installed the default sender, so only this test pays.
		GameScreen.smsSender = new PaidSender();
		offer(0);
		tap(LEFT_SOFT);
		assertEquals(Layout.maxHealth, Actor.maxHealth[GameScreen.player.spriteId]);
		assertEquals(Layout.maxHealth, GameScreen.player.lives);
		// Each reward is dismissed with RIGHT_SOFT before the next offer is opened.
		tap(RIGHT_SOFT);
		offer(1);
		tap(LEFT_SOFT);
		assertEquals(1, GameScreen.player.weapon);
		assertEquals(8, GameScreen.player.ammo[1]);
		tap(RIGHT_SOFT);
		offer(2);
		tap(LEFT_SOFT);
		assertEquals(2, GameScreen.player.weapon);
		assertEquals(4, GameScreen.player.ammo[2]);
		tap(RIGHT_SOFT);
		dieAndGetOffer();
		tap(LEFT_SOFT);
		// A paid revive gives 30 lives, clears dead, resets endCountdown to -1 and puts the player
		// back in actor layer 4.
		assertEquals(30, GameScreen.player.lives);
		assertFalse(GameScreen.player.dead);
		assertEquals(-1, GameScreen.endCountdown);
		assertTrue("back in play", Arrays.asList(GameScreen.actorLayers[4]).contains(GameScreen.player));
	}
}
