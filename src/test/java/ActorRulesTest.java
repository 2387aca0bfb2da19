/*
 * Checks Actor's rules by driving a real game on the headless phone. Each test starts on level 0
 * with the player alone in layer 4, no shots in layer 5 and every tip marked shown, so no popup
 * stalls the ticks. It then places its own characters and objects and runs ticks and key presses,
 * reading score, kills and layers straight from the game's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the games, each on a level 0 where the test sets the scene. */
public class ActorRulesTest extends Phone {
	Actor player;

	@BeforeClass
	public static void startPhone() {
		start();
	}

	@Before
	public void levelWithThePlayerAlone() {
		toMenu();
		play(0);
		player = GameScreen.player;
		// Layers are read up to their first null, so after the clear the player goes back at index
		// 0 to be the only character.
		Arrays.fill(GameScreen.actorLayers[4], null);
		Arrays.fill(GameScreen.actorLayers[5], null);
		GameScreen.actorLayers[4][0] = player;
		// Tips are not what these tests look at.
		Arrays.fill(GameScreen.promptShown, true);
	}

	/**
	 * init gives the character lives equal to maxHealth of its type; layer 4 is where enemies
	 * move, shoot and block.
	 */
	static Actor character(int type, int x, int y) {
		Actor actor = new Actor();
		actor.init(x, y, type);
		GameScreen.addActor(actor, 4);
		return actor;
	}

	/**
	 * Layer 3 holds solid objects that tryPlace and the player's shots meet; layer 1 holds
	 * pickups, taken on overlap.
	 */
	static Actor object(int id, int x, int y, int layer) {
		Actor actor = new Actor();
		actor.setup(x, y, id);
		GameScreen.addActor(actor, layer);
		return actor;
	}

	@Test
	public void solidObjectsAndTheLevelsEdgesBlockThePlayer() {
		object(0, player.x, player.y - 40, 3);
		hold(UP, 5);
		assertEquals(GameScreen.levelHeight - 20, player.y);
		// At x 2 a step left crosses the level's edge for any speed above 2, so tryPlace refuses
		// it.
		player.x = 2;
		hold(LEFT, 2);
		assertEquals(2, player.x);
		hold(DOWN, 8);
		assertEquals(GameScreen.levelHeight, player.y);
	}

	@Test
	public void enemyShotsHurtOnceInAWhileAndTheLastHitOffersTheRevive() {
		Actor enemy = character(5, player.x, player.y - 60);
		until(() -> player.lives < Layout.baseHealth, 30);
		assertEquals(Layout.baseHealth - Actor.damageTable[5], player.lives);
		// While the player blinks a second shot does nothing.
		enemy.timer = 0;
		tick(9);
		assertEquals(Layout.baseHealth - Actor.damageTable[5], player.lives);
		// With one life left the next hit starts the end, which clears focus and offers the
		// revive.
		player.lives = 1;
		until(() -> GameScreen.subState == 105, 60);
		assertTrue(player.dead);
		assertEquals(null, Actor.focus);
		assertFalse(Arrays.asList(GameScreen.actorLayers[4]).contains(player));
		// With focus null updateEnemy returns at once, so the enemy neither moves nor fires.
		int x = enemy.x, y = enemy.y;
		tick(10);
		assertEquals(x, enemy.x);
		assertEquals(y, enemy.y);
	}

	@Test
	public void tenShotsInFlightAreAllDrawn() {
		for (int k = 0; k < 10; k++) {
			// A new Actor's timer is 0, so each enemy in range fires on its first update; twelve
			// pooled shots cover all ten.
			character(5, 8 + 16 * k, player.y - 60);
		}
		tick(1);
		assertEquals(10, count(5));
		paintScreen();
	}

	@Test
	public void shotsKillEnemiesAndBreakCratesButNotRocks() {
		Actor enemy = character(5, player.x, player.y - 70);
		for (int k = 0; k < 20 && !enemy.dead; k++) {
			// Three ticks between presses let resetTimer run out, so every press fires.
			tap(FIRE);
			tick(3);
		}
		assertTrue(enemy.dead);
		assertEquals(100, GameScreen.score);
		assertEquals(1, Actor.kills);
		// Sprite 2 has 20 hit points and is worth 50, so the score goes from 100 to 150.
		Actor crate = object(2, player.x - 2, player.y - 60, 3);
		for (int k = 0; k < 20 && !crate.dead; k++) {
			tap(FIRE);
			tick(3);
		}
		assertTrue(crate.dead);
		assertEquals(150, GameScreen.score);
		// Sprite 0 has 0 hit points, so hurt leaves it untouched.
		Actor rock = object(0, player.x - 5, player.y - 60, 3);
		for (int k = 0; k < 10; k++) {
			tap(FIRE);
			tick(3);
		}
		assertFalse(rock.dead);
		assertEquals(0, GameScreen.player.ammo[1]);
	}

	@Test
	public void pickupsGiveTheirValues() {
		object(10, player.x, player.y, 1);
		tick(1);
		assertEquals(Layout.coinValue, GameScreen.score);
		player.lives = Layout.baseHealth - 5;
		object(12, player.x, player.y, 1);
		tick(1);
		assertEquals("a heart heals no further than the maximum", Layout.baseHealth, player.lives);
		object(30, player.x, player.y, 1);
		tick(1);
		assertEquals(8, player.ammo[1]);
		// The pickup is taken during the pickup's own update, so the weapon switch waits for the
		// player's next update.
		tick(1);
		assertEquals(1, player.weapon);
		for (int k = 0; k < 8; k++) {
			tap(FIRE);
			tick(3);
		}
		assertEquals(0, player.ammo[1]);
		assertEquals(0, player.weapon);
		Actor near = character(5, 10, player.y - 20);
		// This enemy lies above the screen's bottom edge plus 40, outside the band the bomb
		// checks.
		Actor far = character(6, 150, player.y - GameUtil.savedHeight - 40);
		object(29, player.x, player.y, 1);
		tick(1);
		assertTrue(Actor.flashWhite);
		assertTrue("the bomb hits enemies on the screen", near.dead);
		assertEquals(Actor.maxHealth[6], far.lives);
		tick(1);
		assertFalse(Actor.flashWhite);
	}

	@Test
	public void levelRecordsAreReadAsTheViewMovesUp() {
		assertTrue(GameScreen.nextEntityY < GameScreen.bufferTop);
		for (int i = 0; i < 7; i++) {
			for (int k = 0; k < count(i); k++) {
				assertTrue(GameScreen.actorLayers[i][k].y >= GameScreen.bufferTop);
			}
		}
		int next = GameScreen.nextEntityY;
		// Huge lives keep the walk from ending in death.
		player.lives = 100000;
		GameUtil.owner.keyPressed(UP);
		tick(40);
		assertTrue("records further up were read", GameScreen.nextEntityY < next);
		until(() -> GameScreen.endCountdown >= 0, 200);
		GameUtil.owner.keyReleased(UP);
		assertEquals("the level's end stops the reading", -10, GameScreen.nextEntityY);
		// A saved level 4, continued from the menu, brings the strong enemies and their tip.
		GameUtil.recordData[0] = 1 + 3 * 4 * 2;
		toMenu();
		play(1);
		Arrays.fill(GameScreen.promptShown, true);
		// promptShown is indexed from tip 19, so only tip 28 may show again.
		GameScreen.promptShown[28 - 19] = false;
		GameScreen.player.lives = 100000;
		GameUtil.owner.keyPressed(UP);
		for (int k = 0; k < 200 && GameScreen.popupLines == null; k++) {
			tick(1);
		}
		GameUtil.owner.keyReleased(UP);
		assertEquals(4, GameCanvas.level);
		assertEquals(GameUtil.getString(28), String.join("", GameScreen.popupLines));
		assertTrue(Arrays.stream(GameScreen.actorLayers[4]).anyMatch(a -> a != null && a.spriteId == 6));
	}
}
