import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every thing in a game: characters (kind 0; type 1 the player, 5 and 6 the enemies), objects
 * (kind 1, by spriteId), shots (kind 2) and the player's arrival (kind 3). y is the bottom edge, so
 * the box spans x..x+width and y-height..y.
 */
public final class Actor {
	// Indexed by type: 0 an enemy's shot, 1 the player, 2 to 4 the player's shots of weapon 0 to 2,
	// 5 and 6 the enemies. maxHealth, rangeTable, speedTable and damageTable come from ADJUSTMENTS.
	public static final int[] maxHealth = new int[7];
	public static final int[] rangeTable = new int[7];
	public static final int[] speedTable = new int[7];
	public static final int[] damageTable = new int[7];
	// Width and height of the box of each type.
	public static final int[][] sizeTable = {{5, 5}, {14, 20}, {4, 4}, {6, 6}, {8, 8}, {14, 20}, {18, 24}};
	/**
	 * Per object sprite: null for flat ones, else {hit points (0: never breaks), score, 0, 0} and,
	 * for objects with a ground overlay, {overlay n (frame 211 + n), overlay dx, overlay dy}.
	 */
	public static int[][] spriteInfo;
	public static boolean flashWhite;
	// The player is low on health: GameScreen keeps its marker shown.
	public static boolean alarm;
	// Ticks the warning flashes after a strong enemy fired.
	public static int alarmTimer;
	// A fire press that waits for the player's next update; menus and popups drop it.
	public static int pendingFire;
	// Ticks the last gain stays shown over the player.
	public static int bonusTimer;
	// Ticks until the player can fire again.
	public static int resetTimer;
	public static int kills;
	public static int frameCount;
	// The actor the enemies go for; null while the player is down.
	public static Actor focus;
	public static Actor[][] layers;
	// Shots are taken from here, so only as many fly at once.
	private static Actor[] shotPool;
	private static int lastGain;

	public int kind;
	public int spriteId;
	public int x;
	public int y;
	public int width;
	public int height;
	public int lives;
	public int weapon;
	public int[] ammo = new int[3];
	// The last direction pressed (UP, LEFT, RIGHT or DOWN): the shots fly that way.
	public int facing = Canvas.UP;
	// Player: ticks it can't be hurt; enemy: ticks to its next shot; shot: ticks left to fly;
	// arrival: ticks to landing.
	public int timer;
	public int drawOffset;
	public int anchorX;
	public int anchorY;
	public boolean dead;
	private int moveDir;
	// A shot's position and step in 1/256 pixel, so that it flies straight at its aim.
	private int fx;
	private int fy;
	private int vx;
	private int vy;
	private int power;

	// Called at the start of every game, before GameScreen builds the layers.
	public static final void resetFlash() {
		flashWhite = false;
	}

	public static final void resetFocus() {
		focus = null;
		frameCount = 0;
	}

	public static final void initPools() {
		shotPool = new Actor[12];
	}

	public static final void loadTables() {
		final int[] pickup = {0, 0};
		spriteInfo = new int[][] {
				{0, 0, 0, 0, 0, -4, 3}, null, {20, 50}, null, {10, 30}, {0, 0, 0, 0, 1, -2, 3}, null, null, null, null,
				pickup, pickup, pickup, null, null, pickup, null, null, null, null,
				null, null, null, null, null, null, null, null, null, pickup,
				pickup, null, pickup};
	}

	public final void init(final int x, final int y, final int type) {
		kind = 0;
		spriteId = type;
		this.x = x;
		this.y = y;
		width = sizeTable[type][0];
		height = sizeTable[type][1];
		lives = maxHealth[type];
	}

	public final void setup(final int x, final int y, final int id) {
		kind = 1;
		spriteId = id;
		this.x = x;
		this.y = y;
		width = GameUtil.frameWidth(176 + id);
		height = GameUtil.frameHeight(176 + id);
		lives = spriteInfo[id] == null ? 0 : spriteInfo[id][0];
	}

	/**
	 * A level record: byte kind (0 a character, else an object), byte type or sprite, short x. Its
	 * y is the one GameScreen read ahead of it.
	 */
	public final void readFrom(final DataInputStream in) throws IOException {
		final int recordKind = in.readByte();
		final int id = in.readByte();
		final int recordX = in.readShort();
		if (recordKind == 0) {
			init(recordX, GameScreen.nextEntityY, id);
		} else {
			setup(recordX, GameScreen.nextEntityY, id);
		}
	}

	/**
	 * The arrival: frame drawn centred on x, falling from height onto y while timer runs out.
	 */
	public final void spawnAt(final int x, final int y, final int height, final int frame) {
		kind = 3;
		spriteId = frame;
		this.x = x;
		this.y = y;
		drawOffset = height;
	}

	private static boolean overlaps(final Actor a, final int x, final int y, final int w, final int h) {
		return a.x < x + w && x < a.x + a.width && a.y - a.height < y && y - h < a.y;
	}

	/**
	 * Moves to x, y when that box meets no solid object and no other character and, with inLevel,
	 * lies inside the level.
	 */
	public final boolean tryPlace(final int x, final int y, final int w, final int h, final boolean inLevel) {
		if (inLevel && (x < 0 || y - h < 0 || x + w > GameScreen.levelWidth || y > GameScreen.levelHeight)) {
			return false;
		}
		for (int i = 3; i <= 4; ++i) {
			for (int j = 0; j < layers[i].length && layers[i][j] != null; ++j) {
				if (layers[i][j] != this && !layers[i][j].dead && overlaps(layers[i][j], x, y, w, h)) {
					return false;
				}
			}
		}
		this.x = x;
		this.y = y;
		return true;
	}

	public final void preUpdate() {
		if (kind == 0 && timer > 0) {
			--timer;
		}
		if (this == GameScreen.player) {
			flashWhite = false;
			if (alarmTimer > 0) {
				--alarmTimer;
			}
			if (bonusTimer > 0) {
				--bonusTimer;
			}
			if (resetTimer > 0) {
				--resetTimer;
			}
		}
	}

	public final void update() {
		if (kind == 0 && this == GameScreen.player) {
			updatePlayer();
		} else if (kind == 0) {
			updateEnemy();
		} else if (kind == 1) {
			// The player takes pickups once it has arrived.
			if (focus != null && !focus.dead && overlaps(focus, x, y, width, height)) {
				take();
			}
		} else if (kind == 2) {
			updateShot();
		} else if (timer > 0) {
			updateArrival();
		}
	}

	private void updatePlayer() {
		if (lives <= 0) {
			// hurt started the end; once it counts (its first tick clears the soft keys), the
			// player is gone and the revive is offered.
			if (GameScreen.endCountdown <= 0) {
				return;
			}
			dead = true;
			focus = null;
			GameScreen.subState = 105;
			GameScreen.statusLines = GameCanvas.wrapTextToScreen("你阵亡了！只需2元即可原地复活，并获得30点生命值。按复活键复活，按上传键放弃并上传成绩。");
			GameUtil.setSoftKeys(GameUtil.cmdUpload, GameUtil.cmdRevive);
			return;
		}
		final int speed = speedTable[1];
		if (moveDir == Canvas.UP) {
			tryPlace(x, y - speed, width, height, true);
		} else if (moveDir == Canvas.DOWN) {
			tryPlace(x, y + speed, width, height, true);
		} else if (moveDir == Canvas.LEFT) {
			tryPlace(x - speed, y, width, height, true);
		} else if (moveDir == Canvas.RIGHT) {
			tryPlace(x + speed, y, width, height, true);
		}
		// The strongest weapon that has shots left is armed.
		if (weapon == 0 || ammo[weapon] <= 0) {
			weapon = ammo[2] > 0 ? 2 : ammo[1] > 0 ? 1 : 0;
		}
		if (pendingFire > 0 && resetTimer == 0) {
			pendingFire = 0;
			resetTimer = 3;
			shoot(2 + weapon, facing == Canvas.LEFT ? -1 : facing == Canvas.RIGHT ? 1 : 0,
					facing == Canvas.UP ? -1 : facing == Canvas.DOWN ? 1 : 0);
			if (weapon > 0) {
				--ammo[weapon];
			}
		}
		alarm = lives <= maxHealth[spriteId] / 4;
		if (alarm) {
			tip(29);
		}
		anchor();
	}

	private void anchor() {
		anchorX = x + width / 2;
		anchorY = y - height / 2;
	}

	private void updateEnemy() {
		if (focus == null) {
			return;
		}
		final int dx = focus.x + focus.width / 2 - x - width / 2;
		final int dy = focus.y - focus.height / 2 - y + height / 2;
		if (Math.max(Math.abs(dx), Math.abs(dy)) <= rangeTable[spriteId]) {
			if (timer == 0) {
				shoot(0, dx, dy);
				timer = 20;
				if (spriteId == 6) {
					alarmTimer = 30;
				}
			}
			return;
		}
		// Step along the longer way to the player, or the other way when that is blocked.
		final int sx = dx > 0 ? speedTable[spriteId] : -speedTable[spriteId];
		final int sy = dy > 0 ? speedTable[spriteId] : -speedTable[spriteId];
		final boolean across = Math.abs(dx) > Math.abs(dy);
		if (!tryPlace(across ? x + sx : x, across ? y : y + sy, width, height, false)) {
			tryPlace(across ? x : x + sx, across ? y + sy : y, width, height, false);
		}
	}

	/**
	 * Fires a shot of the given type from this actor's centre towards dx, dy; an enemy's shot
	 * carries that enemy's damage.
	 */
	private void shoot(final int type, final int dx, final int dy) {
		Actor shot = null;
		for (int i = 0; shot == null && i < shotPool.length; ++i) {
			if (shotPool[i] == null) {
				shot = shotPool[i] = new Actor();
			} else if (shotPool[i].dead) {
				// A dead shot is free once the sweep has taken it out of layer 5.
				shot = shotPool[i];
				for (int j = 0; j < layers[5].length && layers[5][j] != null; ++j) {
					if (layers[5][j] == shot) {
						shot = null;
					}
				}
			}
		}
		if (shot == null) {
			return;
		}
		final int speed = speedTable[type];
		final int d = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
		shot.kind = 2;
		shot.spriteId = type == 0 ? 16 : type;
		shot.dead = false;
		shot.width = sizeTable[type][0];
		shot.height = sizeTable[type][1];
		shot.x = x + width / 2 - shot.width / 2;
		shot.y = y - height / 2 + shot.height / 2;
		shot.fx = shot.x << 8;
		shot.fy = shot.y << 8;
		shot.vx = (speed * dx << 8) / d;
		shot.vy = (speed * dy << 8) / d;
		shot.timer = rangeTable[type] / Math.max(1, speed);
		shot.power = damageTable[type == 0 ? spriteId : type];
		GameScreen.addActor(shot, 5);
	}

	private void updateShot() {
		fx += vx;
		fy += vy;
		x = fx >> 8;
		y = fy >> 8;
		if (--timer < 0) {
			dead = true;
		} else if (spriteId == 16) {
			if (focus != null && overlaps(focus, x, y, width, height)) {
				focus.hurt(power);
				dead = true;
			}
		} else {
			// The player's shots stop at the first solid object or enemy they meet.
			for (int i = 3; i <= 4; ++i) {
				for (int j = 0; !dead && j < layers[i].length && layers[i][j] != null; ++j) {
					final Actor a = layers[i][j];
					if (!a.dead && a != GameScreen.player && overlaps(a, x, y, width, height)) {
						a.hurt(power);
						dead = true;
					}
				}
			}
		}
	}

	private void hurt(final int damage) {
		if (this == GameScreen.player) {
			if (timer > 0 || dead || GameScreen.endCountdown >= 0) {
				return;
			}
			lives -= damage;
			timer = 10;
			GameUtil.vibrate();
			GameScreen.shakeFrames = 3;
			if (lives <= 0) {
				GameScreen.endCountdown = 0;
			}
			tip(21);
			return;
		}
		if (kind == 1 && spriteInfo[spriteId][0] == 0) {
			return;
		}
		lives -= damage;
		if (lives > 0) {
			return;
		}
		dead = true;
		if (kind == 0) {
			GameScreen.addScore(spriteId == 6 ? 300 : 100);
			if (++kills == 1) {
				tip(20);
			}
		} else {
			GameScreen.addScore(spriteInfo[spriteId][1]);
		}
	}

	/**
	 * The player takes a pickup: 10 coin, 11 gem, 12 heart, 15 key, 29 bomb, 30 and 32 shots for
	 * weapon 1 and 2.
	 */
	private void take() {
		int tip = 22;
		switch (spriteId) {
		case 10:
			gain(Layout.coinValue);
			GameScreen.addScore(Layout.coinValue);
			break;
		case 11:
			gain(Layout.gemValue);
			GameScreen.addScore(Layout.gemValue);
			tip = 23;
			break;
		case 12:
			focus.lives = Math.min(focus.lives + Layout.heartValue, maxHealth[focus.spriteId]);
			tip = 24;
			break;
		case 15:
			gain(Layout.keyValue);
			GameScreen.bonusPoints += Layout.keyValue;
			tip = 25;
			break;
		case 29:
			for (int j = 0; j < layers[4].length && layers[4][j] != null; ++j) {
				final Actor a = layers[4][j];
				if (a != focus && a.kind == 0 && a.y > GameScreen.scrollY && a.y - a.height < GameScreen.scrollY + GameUtil.savedHeight) {
					a.hurt(Layout.bombValue);
				}
			}
			flashWhite = true;
			GameScreen.shakeFrames = 10;
			tip = 26;
			break;
		case 30:
			focus.ammo[1] += 8;
			tip = 27;
			break;
		case 32:
			focus.ammo[2] += 4;
			tip = 27;
			break;
		default:
			return;
		}
		dead = true;
		tip(tip);
	}

	// No tip once the end has started: a tip waits for a key that the end does not pass on.
	private static void tip(final int n) {
		if (GameScreen.endCountdown < 0) {
			GameScreen.unlockPrompt(n);
		}
	}

	private static void gain(final int points) {
		lastGain = points;
		bonusTimer = 15;
	}

	private void updateArrival() {
		drawOffset = drawOffset * (timer - 1) / timer;
		if (--timer > 0) {
			return;
		}
		// Landed: the player comes into layer 4 alive.
		dead = true;
		final Actor player = GameScreen.player;
		player.dead = false;
		player.anchor();
		focus = player;
		GameScreen.addActor(player, 4);
		GameScreen.markerUntil = GameUtil.frameCounter + 20;
		tip(19);
	}

	public final void paint(final Graphics g) {
		// The player blinks while it can't be hurt.
		if (this == GameScreen.player && timer > 0 && (frameCount & 1) != 0) {
			return;
		}
		final int frame = kind == 1 ? 176 + spriteId : kind == 0 ? 10 + spriteId : kind == 2 ? 20 + spriteId : spriteId;
		final int centreX = x + width / 2 - GameScreen.scrollX;
		GameUtil.drawFrame(g, frame, centreX, y - drawOffset - GameScreen.scrollY, Graphics.BOTTOM | Graphics.HCENTER);
		if (this == GameScreen.player && bonusTimer > 0) {
			g.setColor(16776960);
			g.drawString("+" + lastGain, centreX, y - height - GameScreen.scrollY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void onKey(final int action) {
		if (action == Canvas.FIRE) {
			pendingFire = 1;
		} else if (action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT
				|| action == Canvas.DOWN) {
			moveDir = action;
			facing = action;
		}
	}

	public final void onKeyRelease() {
		moveDir = 0;
	}
}
