/*
 * Runs the in-game screen. After a short loading screen it starts a run, then each tick updates
 * the actors held in seven layer arrays, spawns enemies and waves in generated mode, moves the
 * camera toward the player and paints the world, HUD, menus, popups and purchase dialogs. The
 * static background lives in an off-screen ring buffer, backBuffer, which streamActors extends
 * upward as the view scrolls: it reads level records from levelStream and repaints the new rows
 * through paintRegion and drawTiles. Layer arrays keep their live entries packed at the front, and
 * most loops stop at the first null. Nearly all state is static and shared with Actor and
 * GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameUtil{
	/**
	 * Camera top-left in level pixels. onTick clamps it to the level bounds after applying the
	 * previous shake.
	 */
	public static int scrollX=0;
	public static int scrollY=0;
	/**
	 * Ticks of shake left. Each tick onTick first removes last tick's shakeX/shakeY offset, then
	 * adds a new random offset of -3 to 3 on each axis.
	 */
	public static int shakeFrames;
	public static int shakeX;
	public static int shakeY;
	// The player's marker is shown while frameCounter has not passed this.
	public static int markerUntil;
	/**
	 * Level size in pixels, read from the level file in level mode or set to the view size in
	 * generated mode.
	 */
	public static int levelWidth;
	/**
	 * Lower bound for scrollY, applied after the level-bottom clamp.
	 */
	public static int minScrollY=0;
	public static int levelHeight;
	/**
	 * Seven layers. Layer 0 is painted into backBuffer, and layers 1 to 4 are painted merged by y
	 * each frame. Layers 5 and 6 are painted on top in array order. onTick updates only layers 1
	 * to 6.
	 */
	public static Actor[][] actorLayers;
	/**
	 * Index into tintColors for the banner colour; generated mode uses 1.
	 */
	public static int levelKind;
	public static final int[] tintColors;
	public static final int[] warnColors;
	public static Actor player; //玩家
	/**
	 * Either menuTree or pauseMenu. Each menu is a list of rows {string index, action}: a negative
	 * action opens the submenu numbered -action, and a positive one runs a command.
	 */
	private static int[][][] currentMenu;
	private static final int[][][] menuTree;
	/**
	 * One menu with two rows: action 6 restarts the current stage and action 5 sets nextStage to
	 * 100. Because currentMenu is then not menuTree, FIRE does not close it.
	 */
	private final int[][][] pauseMenu = {{{30, 6}, {5, 5}}};
	/**
	 * Index of the open menu in currentMenu, or -1 when no menu is shown.
	 */
	private static int menuLevel;
	private static int menuCursor;
	/**
	 * 0 for a level loaded from a file (stage 21), 1 for the generated single-screen mode.
	 */
	public static int gameMode;
	/**
	 * False while the loading screen shows; startGame sets it once the run is built.
	 */
	public static boolean started;
	public static int[] slotTimers;
	/**
	 * Generated mode: each enemy that spawnEnemy places lowers waveDelay, and a wave starts when
	 * it reaches 0. waveCooldown then holds normal spawning for 100 ticks.
	 */
	public static int waveDelay;
	public static int waveNumber;
	public static int waveCooldown;
	public static int score;
	public static int bonusPoints;
	/**
	 * Set to 10 by addScore and counted down once per tick.
	 */
	private static int scoreFlashTimer;
	public static int playerLevel;
	/**
	 * Ticks played, counted only while no end sequence runs.
	 */
	public static int stepCount;
	/**
	 * When true, onTick returns before any actor update; startGame clears it.
	 */
	private boolean frozen;
	/**
	 * Banner text at the top left. bannerTimer is -1 when hidden, counts up each tick, and clears
	 * the banner at 50 unless an end sequence runs.
	 */
	public static String banner;
	public static int bannerTimer;
	/**
	 * Per-run flags for prompts 19 to 29, indexed n - 19 by unlockPrompt.
	 */
	public static boolean[] promptShown;
	/**
	 * When non-null, a popup is drawn, onTick pauses the game, and FIRE in onKey closes it.
	 */
	public static String[] popupLines;
	/**
	 * -1 means no end sequence. From 0 it rises by one per tick: drawWorld closes the view over
	 * the first 10 ticks and shows a message after 10, and onTick ends the run after 50.
	 */
	public static int endCountdown;
	public static boolean gameOverFlag;
	public static Image backBuffer;
	public static Graphics backGraphics;
	/**
	 * Level y of the buffer's first logical row; the buffer covers bufferTop up to bufferTop plus
	 * its height.
	 */
	public static int bufferTop;
	/**
	 * Buffer row that holds level y bufferTop.
	 */
	public static int scrollOffset;
	/**
	 * Level y of the next record in levelStream. Records are read once bufferTop reaches that y,
	 * so they load in time only when stored in order of falling y.
	 */
	public static int nextEntityY;
	public static DataInputStream levelStream;
	/**
	 * Vertical origin of the second tile lattice in drawTiles.
	 */
	public static int tileOffset;
	/**
	 * Per tile column, one random variant 0 to 3 for each 16-pixel row. The first lattice reads
	 * index 2j and the second reads 2j + 1.
	 */
	public static int[][] tileVariants;
	public static String[] loadingLines;
	/**
	 * -1 when no purchase dialog is shown; 111 and 112 mark a finished send as success or failure.
	 */
	public static int subState;
	public static int lastSubState;
	public static SmsSender smsSender; //发送短信用
	/**
	 * While true, onTick blocks in a repaint loop until SmsSender reports done or failed.
	 */
	public static boolean smsPending;
	public static String[] statusLines;
	/**
	 * Pixels the dialog text has scrolled up from the screen bottom.
	 */
	private static int messageScroll;

	static {
		// Banner colours per levelKind: white for kinds 0 and 1, black for 2 to 4.
		tintColors = new int[]{16777215, 16777215, 0, 0, 0};
		warnColors = new int[]{0, 0, 16711680, 16711680, 16711680};
		menuTree = new int[][][]{
				{{2, 0}, {3, -1}, {4, -2}, {5, -3}, {31, -4}},
				{{6, 1}, {7, 2}},
				{{6, 3}, {7, 4}},
				{{8, 5}, {9, 0}},
				{{32, 107}, {33, 108}, {34, 109}}};
		// One timer per Actor.sizeTable entry except the last two; startGame zeroes them.
		slotTimers = new int[Actor.sizeTable.length - 2];
		gameOverFlag = true;
		tileOffset = -13;
		smsSender = SmsSender.create();
		smsPending = false;
		messageScroll = 0;
	}


	/**
	 * Opens the root menu at its first row, the same way -7 does during play. It also clears the
	 * banner and any queued fire so the menu press does not shoot.
	 */
	public static final void resetMenu() {
		bannerTimer=-1;
		banner=null;
		currentMenu = menuTree;
		menuLevel = 0;
		menuCursor = 0;
		Actor.pendingFire = 0;
		setSoftKeys(cmdSelect, cmdNext);
	}

	public static final void addActor(final Actor entity, final int layerIndex) {
		// Stages 20 and 21 are the in-game stages. Outside them the actor is queued in
		// GameCanvas.pendingActors, and it is dropped when every slot is taken.
		if (stage != 20 && stage != 21) {
			// Outside of a game the actor goes into the first free slot from the end
			int i;
			for (i = GameCanvas.pendingActors.length - 1; i >= 0 && GameCanvas.pendingActors[i] != null; i--) {
			}
			if (i >= 0) {
				GameCanvas.pendingActors[i] = entity;
			}
			return;
		}
		Actor[] row = actorLayers[layerIndex];
		// At most two kind-1 actors of each sprite 10, 11 or 12 can share a layer; a third is
		// discarded. The counting loop stops once it has found two.
		if (entity.kind == 1 && entity.spriteId >= 10
				&& entity.spriteId <= 12) {
			int n = 0;
			for (int i = 0; n < 2 && i < row.length && row[i] != null; ++i) {
				if (row[i].spriteId == entity.spriteId) {
					++n;
				}
			}
			if (n >= 2) {
				return;
			}
		}
		// Finds the insert position. Layers 0, 5 and 6 append at the end. The others insert after
		// every actor with a smaller y, and with an equal y after those with a larger x. Example:
		// row ys 10, 20, 30 and a new y of 25 give n = 2.
		int n = 0;
		while (n < row.length && row[n] != null && (layerIndex == 0 || layerIndex == 6 || layerIndex == 5
				|| row[n].y < entity.y || (row[n].y == entity.y && row[n].x > entity.x))) {
			++n;
		}
		// m is the first null. A full row is copied into one 10 slots longer, so the shift below
		// always has room.
		int m = n;
		while (m < row.length && row[m] != null) {
			++m;
		}
		if (m >= row.length) {
			final Actor[] buf = row;
			row = new Actor[m + 10];
			for (int k = buf.length - 1; k >= 0; --k) {
				row[k] = buf[k];
			}
			actorLayers[layerIndex] = row;
		}
		while (m > n) {
			row[m] = row[m - 1];
			--m;
		}
		row[n] = entity;
		// Layer 0 actors are baked into backBuffer instead of drawn each frame, so adding one
		// inside the buffered range repaints the rectangle of its frame 176 + spriteId, anchored
		// bottom-left at x, y.
		if ((layerIndex == 0) && (backBuffer != null) && (entity.y >= bufferTop)) {
			paintRegion(entity.x, entity.y - frameHeight(176 + entity.spriteId), entity.x + frameWidth(176 + entity.spriteId), entity.y);
		}
	}

	/**
	 * Extends the ring buffer upward once the view has scrolled above bufferTop. It drops actors
	 * that fell below the buffer, reads level records for the new rows and paints them. backBuffer
	 * must already exist.
	 */
	public static final void streamActors() {
		if ((backBuffer == null) || (scrollY >= bufferTop)) {
			return;
		}
		final int oldTop = bufferTop;
		// Since the buffer is savedHeight + 36 tall, the target top is scrollY - shakeY - 17,
		// giving 17 rows of margin above the unshaken view. It is capped so the buffer never
		// extends below the level bottom. Example: scrollY 500 with no shake gives 483.
		int newTop = Math.min(scrollY - shakeY + savedHeight + 3 - backBuffer.getHeight() + 16,
				levelHeight - backBuffer.getHeight());
		if (newTop >= oldTop) {
			return;
		}
		// scrollOffset is the buffer row holding level y bufferTop; 0 counts as the buffer height,
		// so moving up wraps to the bottom rows.
		if (scrollOffset == 0) {
			scrollOffset = backBuffer.getHeight();
		}
		// One call moves the buffer up by at most scrollOffset rows, so the new band fits in rows
		// 0 to scrollOffset without wrapping. Example: scrollOffset 30 and a wanted step of 50
		// move only 30 this time, and a later call does the rest.
		if (scrollOffset < oldTop - newTop) {
			newTop = oldTop - scrollOffset;
		}
		scrollOffset -= oldTop - newTop;
		backGraphics.setClip(0, scrollOffset, levelWidth, oldTop - newTop);
		bufferTop = newTop;
		final int bottom = newTop + backBuffer.getHeight();
		// Drop actors that have scrolled out below the buffer
		for (int i = actorLayers.length - 1; i >= 0; --i) {
			final Actor[] row = actorLayers[i];
			int removed = 0;
			for (int n = 0; n < row.length && row[n] != null; ++n) {
				// A kind-0 actor goes once its top, y - drawOffset, is more than 50 pixels below
				// the buffer. A kind-1 actor goes once the top of its frame is below the buffer.
				// Survivors are moved down over the gaps so the row stays packed.
				if ((row[n].kind == 0 && bottom < row[n].y - row[n].drawOffset - 50)
						|| (row[n].kind == 1 && bottom < row[n].y - row[n].drawOffset
								- frameHeight(176 + row[n].spriteId))) {
					++removed;
					row[n] = null;
				} else if (removed > 0) {
					row[n - removed] = row[n];
					row[n] = null;
				}
			}
		}
		// Only level mode streams records. Kind-1 records with no spriteInfo go to layer 0 and are
		// baked into the buffer. Sprites 10, 11, 12, 15, 29, 30 and 32 go to layer 1 and the rest
		// to layer 3, while other kinds go to layer 4.
		if (gameMode == 0 && levelStream != null) {
			try {
				while (bufferTop <= nextEntityY) {
					final Actor entity = new Actor();
					entity.readFrom(levelStream);
					if (entity.kind == 1) {
						final int layer;
						if (Actor.spriteInfo[entity.spriteId] == null) {
							layer = 0;
						} else if (entity.spriteId != 12
								&& entity.spriteId != 10
								&& entity.spriteId != 32
								&& entity.spriteId != 11
								&& entity.spriteId != 15
								&& entity.spriteId != 29
								&& entity.spriteId != 30) {
							layer = 3;
						} else {
							layer = 1;
						}
						addActor(entity, layer);
					} else {
						if (GameCanvas.level == 4 && entity.spriteId == 6) {
							unlockPrompt(28);
						}
						addActor(entity, 4);
					}
					// Each record is followed by a short holding the y of the next record.
					nextEntityY = levelStream.readShort();
				}
			} catch (final Exception ex) {
				// Any read failure, including the end of the stream, parks nextEntityY at -10, so
				// no more records are read while bufferTop is above -10.
				nextEntityY = -10;
			}
		}
		// Paints the newly covered level rows, newTop up to the old top, into the buffer.
		paintRegion(0, newTop, levelWidth, oldTop);
		backGraphics.setClip(0, 0, levelWidth, backBuffer.getHeight());
	}

	private void drawWorld(final Graphics g) {
		if (Actor.flashWhite) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, savedHeight);
		} else if (backBuffer != null) {
			// The buffer is a ring. The first copy puts level y bufferTop at buffer row
			// scrollOffset; the second copy, one buffer height lower, shows the rows that wrapped
			// to the top of the buffer.
			g.drawImage(backBuffer, -scrollX, bufferTop - scrollY - scrollOffset, Graphics.TOP | Graphics.LEFT);
			g.drawImage(backBuffer, -scrollX, bufferTop - scrollY - scrollOffset + backBuffer.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}
		// Black bars cover any part of the view outside the level horizontally.
		if (scrollX < 0) {
			g.setColor(0);
			g.fillRect(0, 0, -scrollX, savedHeight);
		}
		if ((scrollX + screenWidth) > levelWidth) {
			g.setColor(0);
			g.fillRect(levelWidth - scrollX, 0, screenWidth - (levelWidth - scrollX), savedHeight);
		}
		// Layers 4..1 are painted merged in order of y
		final int[] indices = new int[6];
		boolean more = true;
		while (more) {
			int layer = -1;
			int minY = levelHeight + 100;
			for (int i = 4; i > 0; --i) {
				if (indices[i] < actorLayers[i].length
						&& actorLayers[i][indices[i]] != null
						&& actorLayers[i][indices[i]].y < minY) {
					layer = i;
					minY = actorLayers[i][indices[i]].y;
				}
			}
			if (layer < 0) {
				more = false;
			} else {
				actorLayers[layer][indices[layer]].paint(g);
				++indices[layer];
			}
		}
		// Frame 124 is drawn centred on the player's anchor while the alarm is on or markerUntil
		// has not passed.
		if (Actor.alarm || markerUntil >= frameCounter) {
			drawFrame(g, 124, player.anchorX - scrollX, player.anchorY - scrollY, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (actorLayers[5] != null) {
			for (int k = 0; k < actorLayers[5].length && actorLayers[5][k] != null; ++k) {
				actorLayers[5][k].paint(g);
			}
		}
		if (actorLayers[6] != null) {
			for (int k = 0; k < actorLayers[6].length && actorLayers[6][k] != null; ++k) {
				actorLayers[6][k].paint(g);
			}
		}
		drawHud(g);
		// The end sequence closes two black bars over 10 ticks, leaving a band from 30 pixels
		// above the player's top to 10 below the feet. Example: at tick 5, top is halved and
		// bottom is halfway to the screen bottom.
		final int countdown = endCountdown;
		if (countdown > 0) {
			int top = player.y - player.height - 20 - 10 - scrollY;
			int bottom = player.y + 10 - scrollY;
			if (countdown < 10) {
				top = top * countdown / 10;
				bottom = (bottom * countdown + (10 - countdown) * screenHeight) / 10;
			}
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, top);
			g.fillRect(0, bottom, screenWidth, screenHeight - bottom);
			// After tick 10 a red framed box shows string 12 when the player has no lives in level
			// mode and string 13 otherwise. It is centred in the larger of the two black areas and
			// clamped to stay on screen.
			if (countdown > 10) {
				g.setColor(16711680);
				final String[] lines = GameCanvas.wrapTextToScreen(
						getString(player.lives <= 0 && gameMode == 0 ? 12 : 13));
				int boxWidth = 0;
				for (int n = 0; n < lines.length; ++n) {
					boxWidth = Math.max(boxWidth, defaultFont.stringWidth(lines[n]));
				}
				boxWidth += 8;
				final int boxHeight = lines.length * (fontHeight + 1) + 8;
				final int boxY;
				if (top > screenHeight - bottom) {
					boxY = Math.max(0, (top - boxHeight) / 2);
				} else {
					boxY = Math.min(screenHeight - boxHeight - 1, bottom + (screenHeight - bottom - boxHeight) / 2);
				}
				g.drawRect((screenWidth - boxWidth) / 2 + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
				g.fillRect((screenWidth - boxWidth) / 2 + 2, boxY, boxWidth - 4, 1);
				g.fillRect((screenWidth - boxWidth) / 2 + 2, boxY + boxHeight - 1, boxWidth - 4, 1);
				g.fillRect((screenWidth - boxWidth) / 2, boxY + 2, 1, boxHeight - 4);
				g.fillRect((screenWidth - boxWidth) / 2 + boxWidth - 1, boxY + 2, 1, boxHeight - 4);
				for (int n = 0; n < lines.length; ++n) {
					g.drawString(lines[n], (screenWidth - defaultFont.stringWidth(lines[n])) / 2,
							boxY + 3 + (fontHeight + 1) * n, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// The banner shows only before an end sequence: red for its first 20 ticks, then the
		// levelKind tint.
		if (banner != null && endCountdown < 0) {
			if (bannerTimer <= 20) {
				g.setColor(16711680);
			} else {
				g.setColor(tintColors[levelKind]);
			}
			final String[] strs = GameCanvas.wrapTextToScreen(banner);
			for (int n = 0; n < strs.length; ++n) {
				g.drawString(strs[n], 1, 1 + (n + 1) * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
			}
		}
		if (endCountdown >= 0) {
			return;
		}
		// The alarm text alternates between red and black every 10 frames.
		if (Actor.alarmTimer > 0) {
			if (frameCounter / 10 % 2 == 0) {
				g.setColor(16711680);
			} else {
				g.setColor(0);
			}
			g.drawString(getString(14), screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	//游戏里画HUD的方法
	private static void drawHud(final Graphics g) {
		// The bar's height scales lives against Layout.maxHealth over screenHeight - 2 pixels.
		// Example: 50 of 100 on a 208-pixel screen gives 103 pixels.
		final int barHeight = (screenHeight - 2) * player.lives / Layout.maxHealth;
		g.setColor(255);
		g.drawRect(0, screenHeight - 2 - barHeight, 3, barHeight + 1); //画血条框
		// The colour thresholds use the per-sprite maximum: above half is green, above a quarter
		// is yellow, otherwise red.
		if (player.lives > Actor.maxHealth[player.spriteId] / 2) {
			g.setColor(65280);
		} else if (player.lives > Actor.maxHealth[player.spriteId] / 4) {
			g.setColor(16776960);
		} else {
			g.setColor(16711680);
		}
		g.fillRect(1, screenHeight - 1 - barHeight, 2, barHeight);
		// For weapons 1 and 2, a black box sized for icon frame 123 and the width of "99" shows
		// the ammo count at the bottom right.
		if (player.weapon == 1 || player.weapon == 2) { //如果有子弹显示子弹
			final int boxHeight = Math.max(frameHeight(123), fontHeight) + 2;
			final int boxWidth = frameWidth(123) + 3 + defaultFont.stringWidth("99");
			g.setColor(0);
			g.fillRect(screenWidth - boxWidth, screenHeight - boxHeight, boxWidth, boxHeight);
			drawFrame(g, 123, screenWidth - boxWidth + 1, screenHeight - (boxHeight - frameHeight(123)) / 2,
					Graphics.BOTTOM | Graphics.LEFT);
			g.setFont(defaultFont);
			g.setColor(16777215);
			g.drawString(Integer.toString(player.ammo[player.weapon]),
					screenWidth - boxWidth + 2 + frameWidth(123),
					screenHeight - (boxHeight - fontHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Draws popupLines in a full-width band centred vertically, fontHeight + 1 pixels per line
	 * plus 3, with yellow rules at the top and bottom.
	 */
	private void drawPopup(final Graphics g) {
		if (popupLines == null) {
			return;
		}
		final int height = popupLines.length
				* (fontHeight + 1) + 3;
		final int top = (screenHeight - height)
				/ 2;

		g.setColor(6160384);
		g.fillRect(0, top + 1, screenWidth, height - 2);
		g.setColor(16776960);
		g.fillRect(0, top + 1, screenWidth, 1);
		g.fillRect(0, (top + height) - 1, screenWidth, 1);
		for (int line = 0; line < popupLines.length; ++line) {
			g.drawString(popupLines[line], screenWidth / 2,
					top + 2 + line * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Each menu box is as wide as its longest label plus 6. All boxes are centred, so an open
	 * submenu is drawn over the root.
	 */
	private void drawMenu(final Graphics g) {
		if (menuLevel < 0) {
			return;
		}
		// The root menu is drawn first, then the open submenu on top of it
		int menu = 0;
		while (menu >= 0) {
			int width = 0;
			for (int row = currentMenu[menu].length - 1; row >= 0; --row) {
				width = Math.max(width, defaultFont.stringWidth(getString(currentMenu[menu][row][0])));
			}
			width += 6;
			final int height = (currentMenu[menu].length * fontHeight) + 3;
			final int left = (screenWidth - width) / 2;
			final int top = (screenHeight - height) / 2;
			g.setColor(6160384);
			g.fillRect(left + 1, top + 1, width - 1, height - 1);
			g.setColor(16776960);
			g.drawRect(left, top, width, height);
			int rowY = top + 2;

			for (int row = 0; row < currentMenu[menu].length; ++row) {
				// In the open menu the cursor row is highlighted. In the root behind a submenu,
				// the highlighted row is the one whose index equals menuLevel, because root row i
				// opens submenu i.
				if (((menu == menuLevel) && (row == menuCursor)) || ((menu != menuLevel) && (row == menuLevel))) {
					g.setColor(13238272);
					g.fillRect(left + 2, rowY, width - 3,
							fontHeight);
					g.setColor(16777215);
				} else {
					g.setColor(8947848);
				}
				g.drawString(getString(currentMenu[menu][row][0]),
						screenWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY += fontHeight;
			}
			if (menu != menuLevel) {
				menu = menuLevel;
				continue;
			}
			menu = -1;
		}
	}

	/**
	 * Reads the adjustments file chosen by recordData[2] and parses numeric strings into the
	 * tuning tables: 3 and 4 for health limits, 5 onward for per-sprite maxima, 14, 21 and 28
	 * onward for the range, speed and damage tables, and 35 to 43 for item values. Integer.valueOf
	 * throws on any non-numeric entry.
	 */
	public final void onEnter() {
		started = false;
		stopCurrentTrack();

		menuLevel = -1;
		splitStrings(new StringBuffer("ADJUSTMENTS_").append(
				recordData[2]).append(".txt").toString());
		Layout.baseHealth = Integer.valueOf(getString(3));
		Layout.maxHealth = Integer.valueOf(getString(4));
		for (int i = 5; i < Actor.maxHealth.length; ++i) {
			Actor.maxHealth[i] = Integer.valueOf(getString(i));
		}
		for (int i = 0; i < Actor.rangeTable.length; ++i) {
			Actor.rangeTable[i] = Integer.valueOf(getString(14 + i));
			Actor.speedTable[i] = Integer.valueOf(getString(21 + i));
			Actor.damageTable[i] = Integer.valueOf(getString(28 + i));
		}
		Layout.heartValue = Integer.valueOf(getString(35));
		Layout.coinValue = Integer.valueOf(getString(37));
		Layout.gemValue = Integer.valueOf(getString(39));
		Layout.keyValue = Integer.valueOf(getString(41));
		Layout.bombValue = Integer.valueOf(getString(43));
		// A random loading message is wrapped before game_messages.txt replaces the string table
		// that later getString calls use.
		loadStrings("loading_messages.txt");
		loadingLines = GameCanvas.wrapTextToScreen(getString(
					randomInt(strings.length)));
		loadStrings("game_messages.txt");
		setSoftKeys(null, null);
	}

	/**
	 * Runs once from onTick after the loading screen. gameMode must be set before createLayers,
	 * which chooses between generating and loading the level from it.
	 */
	private void startGame() {
		if (stage == 21) {
			// Level mode stores 1 + 2 * (3 * level + recordData[2]) in the record. Example: level
			// 2 with recordData[2] = 1 stores 15; other modes store 0.
			recordData[0] = (byte) (1 + (3 * GameCanvas.level + recordData[2]) * 2);
		} else {
			recordData[0] = 0;
			// Generated mode always gives the player sprites the full Layout.maxHealth.
			Actor.maxHealth[2] = Layout.maxHealth;
			Actor.maxHealth[1] = Layout.maxHealth;
			Actor.maxHealth[4] = Layout.maxHealth;
			Actor.maxHealth[3] = Layout.maxHealth;
		}
		saveRecord();
		System.gc();
		Thread.yield();
		promptShown = new boolean[11];
		markerUntil = 0;
		Actor.alarm = false;
		scrollOffset = 0;
		// One higher than the value saved in recordData[2].
		playerLevel = recordData[2] + 1;
		if (stage == 21) {
			gameMode = 0;
		} else {
			gameMode = 1;
		}
		scrollY = screenHeight;
		initLevel();
		Actor.initPools();
		Actor.loadTables();
		bonusPoints = 0;
		for (int i = slotTimers.length - 1; i >= 0; --i) {
			slotTimers[i] = 0;
		}
		createLayers();
		stepCount = 0;
		shakeFrames = 0;
		shakeX = 0;
		shakeY = 0;
		score = 0;
		bannerTimer = -1;
		banner = null;
		gameOverFlag = false;
		scoreFlashTimer = 0;
		endCountdown = -1;
		bannerTimer = -1;
		Actor.bonusTimer = 0;
		Actor.pendingFire = 0;
		Actor.resetTimer = 0;
		Actor.alarmTimer = 0;
		Actor.kills = 0;
		frozen = false;
		subState = -1;
		lastSubState = -1;
		smsPending = false;
		for (int i = 0; i < promptShown.length; ++i) {
			promptShown[i] = false;
		}
		started = true;
		setSoftKeys(cmdSound, cmdHelp);
	}

	private void initLevel() {
		Actor.resetFlash();
		Actor.resetFocus();
	}

	/**
	 * Builds a one-screen level. It places an optional single type-0 actor and then a number of
	 * type-2 or type-4 actors, one candidate per 900 square pixels. Example: 176 by 208 gives 40
	 * candidates. It then fills the buffer and places the player in layer 4.
	 */
	public static final void generateLevel() {
		Actor entity;
		levelKind = 1;
		waveNumber = 0;
		waveDelay = 5;
		waveCooldown = 0;
		levelWidth = screenWidth;
		levelHeight = savedHeight;
		initTileMap();
		// bufferTop starts below the level, so the streamActors call fills the whole buffer.
		bufferTop = levelHeight + 3;
		scrollY = 0;
		scrollX = 0;
		if (randomInt(2) == 0) {
			entity = new Actor();
			entity.setup(0, 0, 0);
			entity.x = 20 + randomInt(levelWidth - 40 - entity.width);
			entity.y = 18 + randomInt(levelHeight - 36 - entity.height) + entity.height;
			addActor(entity, 3);
		}
		for (int k = (levelWidth * levelHeight / 900); k > 0; --k) {
			entity = new Actor();
			entity.setup(0, 0, randomInt(2) == 0 ? 2 : 4);
			entity.x = 20 + randomInt(levelWidth - 40 - entity.width);
			entity.y = 33 + entity.height + randomInt(levelHeight - 15 - 36 - entity.height);
			// Skip the new actor if it overlaps one already placed
			boolean flag = true;
			// Overlap test on boxes whose y is the bottom edge, widened by 20 pixels sideways and
			// 18 vertically. A candidate touching any layer-3 actor is skipped, so fewer than the
			// counted number may appear.
			for (int l = 0; flag && l < actorLayers[3].length && actorLayers[3][l] != null; ++l) {
				final Actor other = actorLayers[3][l];
				if (other.x - 20 < entity.x + entity.width
						&& entity.x - 20 < other.x + other.width
						&& (other.y - other.height - 18) < entity.y
						&& entity.y - entity.height - 18 < other.y) {
					flag = false;
				}
			}
			if (flag) {
				addActor(entity, 3);
			}
		}

		streamActors();
		entity = new Actor();
		entity.init(0, 0, 1);
		entity.x = 20 + randomInt(levelWidth - 40 - entity.width);
		entity.y = 20 + entity.height + randomInt(levelHeight - 40 - entity.height);
		// New random positions are drawn until tryPlace accepts one, with no retry limit.
		while (!entity.tryPlace(entity.x, entity.y, entity.width,
				entity.height, false)) {
			entity.x = 20 + randomInt(levelWidth - 40 - entity.width);
			entity.y = 20 + entity.height + randomInt(levelHeight - 40 - entity.height);
		}
		player = entity;
		addActor(entity, 4);
	}

	/**
	 * The buffer is at least 176 wide and savedHeight + 36 tall. It is created once and reused
	 * across runs, while the seven 10-slot layers are rebuilt and shared through Actor.layers.
	 */
	public static final void createLayers() {
		final int bufferWidth = Math.max(176, screenWidth);
		if (backBuffer == null) {
			backBuffer = Image.createImage(bufferWidth, savedHeight + 20 + 16);
			backGraphics = backBuffer.getGraphics();
		}
		scrollY = 0;
		actorLayers = new Actor[7][];
		for (int i = actorLayers.length - 1; i >= 0; --i) {
			actorLayers[i] = new Actor[10];
		}
		Actor.layers = actorLayers;
		if (gameMode == 1) {
			generateLevel();
		} else {
			loadLevel();
		}
		Actor.focus = player;
	}

	/**
	 * Repaints the level rectangle from x1, y1 up to x2, y2 into the ring buffer. It clamps the
	 * rectangle to the level and the buffered range, splits it at the wrap point, draws tiles,
	 * then layer-0 sprites and layer-3 overlays that meet it.
	 */
	public static final void paintRegion(int regionX1, int regionY1, int regionX2, int regionY2) {
		if (regionX1 < 0) {
			regionX1 = 0;
		}
		if (regionX2 > levelWidth) {
			regionX2 = levelWidth;
		}
		regionY1 = Math.max(regionY1, bufferTop);
		if (regionY1 < 0) {
			regionY1 = 0;
		}
		regionY2 = Math.min(regionY2, bufferTop + backBuffer.getHeight());
		regionY2 = Math.min(regionY2, levelHeight);
		if (regionY1 >= regionY2) {
			return;
		}
		// The buffer wraps around; a region crossing the wrap point is painted in two parts
		if (((regionY1 - bufferTop) + scrollOffset < backBuffer.getHeight())
				&& ((regionY2 - bufferTop) + scrollOffset > backBuffer.getHeight())) {
			paintRegion(regionX1, (bufferTop + backBuffer.getHeight()) - scrollOffset, regionX2, regionY2);
			regionY2 = (bufferTop + backBuffer.getHeight()) - scrollOffset;
		}
		// Level y maps to buffer row y - bufferTop + scrollOffset, wrapped at the buffer height.
		// Example: height 244, bufferTop 1000, scrollOffset 200 puts y 1000 on row 200 and y 1044
		// on row 244, which wraps to row 0, so yOffset grows from 800 to 1044.
		int yOffset = bufferTop - scrollOffset;
		if ((regionY1 - yOffset) >= backBuffer.getHeight()) {
			yOffset += backBuffer.getHeight();
		}
		final Graphics g = backGraphics;
		// The clip is in buffer rows, so drawing stays within the requested rectangle.
		g.setClip(regionX1, regionY1 - yOffset, regionX2 - regionX1, regionY2 - regionY1);
		drawTiles(g, regionX1, regionY1, regionX2 - regionX1, regionY2 - regionY1, yOffset);
		for (int i = 0; i < actorLayers[0].length
				&& actorLayers[0][i] != null; ++i) {
			if (actorLayers[0][i].x < regionX2 && actorLayers[0][i].x
					+ frameWidth(176 + actorLayers[0][i].spriteId) >= regionX1
					&& actorLayers[0][i].y >= regionY1
					&& actorLayers[0][i].y
					- frameHeight(176 + actorLayers[0][i].spriteId) < regionY2) {
				drawFrame(g, 176 + actorLayers[0][i].spriteId, actorLayers[0][i].x,
						actorLayers[0][i].y - yOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		// Live layer-3 actors whose spriteInfo has more than four entries get overlay frame 211 +
		// entry 4, offset by entries 5 and 6, baked into the buffer.
		for (int i = 0; i < actorLayers[3].length
				&& actorLayers[3][i] != null; ++i) {
			if (!actorLayers[3][i].dead && Actor.spriteInfo[actorLayers[3][i].spriteId].length > 4) {
				final int overlay = Actor.spriteInfo[actorLayers[3][i].spriteId][4];
				final int overlayX = actorLayers[3][i].x + Actor.spriteInfo[actorLayers[3][i].spriteId][5];
				final int overlayY = actorLayers[3][i].y + Actor.spriteInfo[actorLayers[3][i].spriteId][6];
				if (overlayX < regionX2 && overlayX + frameWidth(211 + overlay) >= regionX1
						&& overlayY >= regionY1
						&& overlayY - frameHeight(211 + overlay) < regionY2) {
					drawFrame(g, 211 + overlay, overlayX, overlayY - yOffset, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	/**
	 * Draws the floor for a level rectangle into g, shifted up by yOffset. It uses two lattices of
	 * frame 172 + variant with a 64-pixel horizontal pitch and a 32-pixel vertical pitch. The
	 * second lattice sits 32 pixels to the right and starts at tileOffset, staggering the tiles.
	 */
	public static final void drawTiles(final Graphics g, int x, int y, final int width,
			int height, final int yOffset) {
		// In level 7 of level mode, rows above y 160 are filled red and covered with frame 234 on
		// its own grid. The rest of the region then starts at 160, and a region wholly above 160
		// ends with a negative height that draws nothing.
		if (stage == 21 && gameMode == 0 && GameCanvas.level == 7 && y < 160) {
			g.setColor(16711680);
			g.fillRect(x, y - yOffset, width, Math.min(y + height, 160) - y);
			final int bottom = Math.min(y + height, 160);
			final int tileWidth = frameWidth(234);
			final int tileHeight = frameHeight(234);
			for (int j = x / tileWidth; j <= (x + width - 1) / tileWidth; ++j) {
				for (int k = y / tileHeight; k <= (bottom - 1) / tileHeight; ++k) {
					drawFrame(g, 234, j * tileWidth, k * tileHeight - yOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
			height += y - 160;
			y = 160;
		}
		final int tileWidth = frameWidth(172);
		final int tileHeight = frameHeight(172);
		for (int i = (x - (-16) - tileWidth + 1) / 64; i <= (x + width - 1 - (-16)) / 64; ++i) {
			for (int j = (y - (-29) - tileHeight + 1) / 32; j <= (y + height - 1 - (-29))
					/ 32; ++j) {
				drawFrame(
						g,
						172
								+ (stage != 21
										&& stage != 20 ? (i + j) % 4
										: tileVariants[i][j * 2]),
						-16 + 64 * i, -29 + 32 * j - yOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int i = (x - 16 - tileWidth + 1) / 64; i <= (x + width - 1 - 16) / 64; ++i) {
			for (int j = (y - tileOffset - tileHeight + 1) / 32; j <= (y + height - 1 - tileOffset) / 32; ++j) {
				drawFrame(
						g,
						172
								+ (stage != 21
										&& stage != 20 ? (i + 4 - j % 4) % 4
										: tileVariants[i][j * 2 + 1]),
						16 + 64 * i, tileOffset + 32 * j - yOffset, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Columns follow the 64-pixel pitch from x origin -16, and rows step by 16 so both lattices
	 * share one array. Example: 176 by 208 gives 3 columns of 15 entries.
	 */
	public static final void initTileMap() {
		final int columns = (levelWidth - 1 - (-16)) / 64 + 1;
		final int rows = (levelHeight - 1 - (-29)) / 16 + 1;
		tileVariants = new int[columns][];
		for (int i = 0; i < columns; ++i) {
			tileVariants[i] = new int[rows];
			for (int j = 0; j < rows; ++j) {
				tileVariants[i][j] = randomInt(4);
			}
		}
	}

	/**
	 * Level files hold a byte levelKind, shorts for width, height and the first record's y, then
	 * records, each followed by the y of the next. A read failure leaves what was read so far,
	 * possibly a 0 by 0 level.
	 */
	public static final void loadLevel() {
		levelWidth = 0;
		levelHeight = 0;
		minScrollY = 0;
		try {
			levelStream = new DataInputStream(new ByteArrayInputStream(Application.readResource(new StringBuffer("level").append(GameCanvas.level).append(".bin").toString())));
			levelKind = levelStream.readByte();
			levelWidth = levelStream.readShort();
			levelHeight = levelStream.readShort();
			initTileMap();
			// bufferTop starts at the level bottom, so the next streamActors call fills the buffer
			// upward from the start position.
			bufferTop = levelHeight;
			scrollY = levelHeight - savedHeight;
			nextEntityY = levelStream.readShort();
		} catch (final Exception ex) {
		}
		// Fills the buffer upward from the level bottom before the player is placed.
		streamActors();
		player = new Actor();
		player.init(0, 0, 1);
		// Level 0, or a zero recordData[9], starts the player sprites at the base health instead
		// of the maximum.
		if (GameCanvas.level == 0 || recordData[9] == 0) {
			Actor.maxHealth[2] = Layout.baseHealth;
			Actor.maxHealth[1] = Layout.baseHealth;
			Actor.maxHealth[4] = Layout.baseHealth;
			Actor.maxHealth[3] = Layout.baseHealth;
		} else {
			Actor.maxHealth[2] = Layout.maxHealth;
			Actor.maxHealth[1] = Layout.maxHealth;
			Actor.maxHealth[4] = Layout.maxHealth;
			Actor.maxHealth[3] = Layout.maxHealth;
		}
		player.lives = Actor.maxHealth[2];
		// Later levels carry over bonus points from a 24-bit record at 1132 + 3 * level and ammo
		// from record bytes 7 and 8.
		if (GameCanvas.level != 0) {
			bonusPoints = readInt24(1132 + 3 * GameCanvas.level);
			player.ammo[1] = recordData[7];
			player.ammo[2] = recordData[8];
		}
		// The player is centred at the bottom, facing up, with dead set and not in any layer. A
		// type-42 actor with timer 33 is added to layer 2 under the player's centre instead.
		player.x = (levelWidth - player.width) / 2;
		player.facing = Canvas.UP;
		player.y = levelHeight;
		player.dead = true;
		final Actor entity = new Actor();
		entity.spawnAt(player.x + player.width / 2, levelHeight, screenHeight, 42);
		entity.timer = 33;
		addActor(entity, 2);
		scrollX = (levelWidth - screenWidth) / 2;
	}

	/**
	 * Places one enemy per call while layer 4 holds fewer than 3 + score / 2000 actors; the count
	 * starts at -1. Example: score 4100 allows a new enemy while 3 or fewer are present. One enemy
	 * in ten is type 6, the rest are type 5.
	 */
	private void spawnEnemy() {
		int i, j;
		Actor actor;
		i = -1;
		for (int k = 0; actorLayers[4] != null && k < actorLayers[4].length; ++k) {
			if (actorLayers[4][k] != null) {
				++i;
			}
		}
		if (i < 2 + score / 2000) {
			actor = new Actor();
			actor.init(0, 0, randomInt(10) == 0 ? 6 : 5);
			final int offsetX = (player.x + player.width / 2) - (levelWidth / 2);
			final int offsetY = (player.y - player.height / 2) - (levelHeight / 2);
			// Enemies enter from the edge away from the player
			if (randomInt(2) == 0) {
				i = randomInt(levelWidth - actor.width);
				if (offsetY > 0) {
					j = 25 + actor.height;
				} else {
					j = levelHeight;
				}
			} else {
				j = 25 + actor.height + randomInt(levelHeight - actor.height - 25);
				if (offsetX > 0) {
					i = 0;
				} else {
					i = levelWidth;
				}
			}
			if (actor.tryPlace(i, j, actor.width, actor.height, false)) {
				// At 0, waveDelay makes onTick start a wave instead of single spawns.
				waveDelay--;
				addActor(actor, 4);
			}
		}
	}

	/**
	 * Centres the wrapped loading message above a yellow rule, with string 0 in red below it.
	 */
	private void drawLoading(final Graphics g) {
		g.setColor(6160384);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16776960);
		for (int k = 0; k < loadingLines.length; ++k) {
			g.drawString(loadingLines[k], screenWidth / 2,
					(screenHeight - 2 - fontHeight - loadingLines.length * (fontHeight + 1)) / 2 + k * fontHeight,
					Graphics.TOP | Graphics.HCENTER);
		}
		g.fillRect(0, screenHeight - 2 - fontHeight - 4, screenWidth, 1);
		g.setColor(16711680);
		g.drawString(getString(0), screenWidth / 2, screenHeight + 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Order matters: the world first, then the menu, the popup, and last the purchase dialog,
	 * which covers the whole screen when active.
	 */
	public final void onPaint(final Graphics g) {
		if (!started) {
			drawLoading(g);
			return;
		}
		drawWorld(g);
		drawMenu(g);
		drawPopup(g);
		drawSmsStatus(g);
	}

	public final void onTick() {
		// The catch covers a player that is still null before the first run is built.
		if (Layout.cheatHealth) {
			try {
				if (player.lives < 100) {
					player.lives = 100;
				}
			} catch (final Exception ex) {
			}
		}
		if (!started) {
			// The loading screen stays up until frameCounter passes 30.
			if (frameCounter > 30) {
				startGame();
			}
			return;
		}
		// Sub-states are 105 revive, 106 score upload and 107 to 109 item offers. FIRE
		// confirms and -7 backs out. lastSubState records the state whose send has started, so
		// each send starts only once.
		if (subState == 105 && lastSubState != 105) {
			System.out.println("substate1:" + statusLines[0]);
			if (pressedKey == Canvas.FIRE) {
				System.out.println("reborn hero start.");
				lastSubState = subState;
				// smsSender runs as a Runnable on a new thread, so the tick goes on. The
				// smsPending loop below polls SmsSender.isDone and isFailed for the result.
				smsSender.send(Application.licenseCode, Application.productCodes[0] + " " + Application.smsChannel + Application.gameId + " IF5");
				Thread smsSenderThread = new Thread(smsSender);
				smsSenderThread.start();
			}
			// Backing out of the revive offer moves straight to the score upload.
			if (pressedKey == -7) {
				subState = 106;
				setSoftKeys(cmdSelect, cmdMenu);
			}
		}
		// The score upload needs no key press; it starts as soon as subState becomes 106.
		if (subState == 106 && lastSubState != 106) {
			System.out.println("substate2:uploadScore");
			lastSubState = subState;
			smsSender.send(Application.licenseCode, Application.productCodes[1] + " " + Application.smsChannel + Application.gameId + " " + score);
			Thread smsSenderThread = new Thread(smsSender);
			smsSenderThread.start();
		}
		if ((subState == 107 || subState == 108 || subState == 109)
				&& lastSubState != 107 && lastSubState != 108 && lastSubState != 109) {
			System.out.println("substate3");
			if (pressedKey == Canvas.FIRE) {
				System.out.println("printOK");
				lastSubState = subState;
				switch (subState) {
				case 107:
					smsSender.send(Application.licenseCode, Application.productCodes[0] + " " + Application.smsChannel + Application.gameId + " IF3");
					break;
				case 108:
					smsSender.send(Application.licenseCode, Application.productCodes[0] + " " + Application.smsChannel + Application.gameId + " IF3");
					break;
				case 109:
					smsSender.send(Application.licenseCode, Application.productCodes[0] + " " + Application.smsChannel + Application.gameId + " IF3");
					break;
				default:
					break;
				}
				Thread smsSenderThread = new Thread(smsSender);
				smsSenderThread.start();
			}
			if (pressedKey == -7) {
				System.out.println("printBACK");
				lastSubState = -1;
				subState = -1;
			}
		}
		if (smsPending) {
			// Wait here, repainting, until the SMS succeeded or failed
			while (true) {
				if (SmsSender.isDone()) {
					subState = 111;
				} else {
					if (!SmsSender.isFailed()) {
						setSoftKeys(null, null);
						owner.repaint();
						owner.serviceRepaints();
						try {
							Thread.sleep(10L);
						} catch (Exception e) {
						}
						continue;
					}
					subState = 112;
					statusLines = GameCanvas.wrapTextToScreen("短信发送失败");
					setSoftKeys(cmdBlank, cmdMenu);
				}
				// Either outcome clears smsPending, so the wait runs once per send. The press that
				// started the send is used up, so it does not also dismiss the outcome.
				smsPending = !smsPending;
				pressedKey = 0;
				break;
			}
		}
		// Success applies what was bought: 105 removes pickups, gives 30 lives, cancels the end
		// sequence and puts the player back in layer 4. 106 leaves for stage 100, and 107 raises
		// the health tables and refills lives. 108 and 109 arm weapon 1 or 2 with extra ammo.
		if (subState == 111) {
			System.out.println("substate: send sms ok");
			switch (lastSubState) {
			case 105:
				clearPickups();
				player.lives = 30;
				player.dead = false;
				player.facing = Canvas.UP;
				endCountdown = -1;
				Actor.focus = player;
				addActor(player, 4);
				System.out.println("reborn hero ok:" + player.lives + "REmoveie:" + player.dead);
				break;
			case 106:
				nextStage = 100;
				break;
			case 107:
				Actor.maxHealth[2] = Layout.maxHealth;
				Actor.maxHealth[1] = Layout.maxHealth;
				Actor.maxHealth[4] = Layout.maxHealth;
				Actor.maxHealth[3] = Layout.maxHealth;
				player.lives = Actor.maxHealth[2];
				break;
			case 108:
				player.weapon = 1;
				player.ammo[1] += 8;
				break;
			case 109:
				player.weapon = 2;
				player.ammo[2] += 4;
				break;
			default:
				break;
			}
			subState = -1;
			lastSubState = -1;
		}
		// On failure the screen stays until FIRE is pressed; for a revive, endCountdown 0 then
		// restarts the end sequence.
		if (subState == 112) {
			setSoftKeys(cmdBlank, cmdMenu);
			System.out.println("substate5:send  sms fail");
			switch (lastSubState) {
			case 105:
				if (pressedKey == Canvas.FIRE) {
					owner.showNotify();
					endCountdown = 0;
					lastSubState = -1;
					subState = -1;
				}
				break;
			case 106:
				if (pressedKey == Canvas.FIRE) {
					nextStage = 11;
					lastSubState = -1;
					subState = -1;
				}
				break;
			case 107:
			case 108:
			case 109:
				if (pressedKey == Canvas.FIRE) {
					lastSubState = -1;
					subState = -1;
				}
				break;
			default:
				break;
			}
			// The press that dismissed the outcome goes no further, into the menu.
			pressedKey = 0;
		}
		// Any dialog state shows only the scrolling text and skips gameplay; on failure the scroll
		// is pinned at 30.
		if (subState != -1) {
			System.out.println("substate6:" + statusLines[0]);
			if (subState == 112) {
				messageScroll = 30;
				return;
			}
			// The text scrolls up 2 pixels per tick; holding UP turns that into 2 down and DOWN
			// doubles it. Once the last line passes above the header it starts over from 0.
			messageScroll += 2;
			if (heldKey == Canvas.UP) {
				messageScroll -= 4;
				if (messageScroll < 0) {
					messageScroll = 0;
				}
			}
			if (heldKey == Canvas.DOWN) {
				messageScroll += 2;
			}
			// The same header bottom that drawSmsStatus uses. Scrolling restarts once the last
			// line has moved above it.
			final int top = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
			if (screenHeight + statusLines.length * (fontHeight + 1) - messageScroll < top + frameHeight(1) + 2) {
				messageScroll = 0;
			}
			return;
		}
		// UP and DOWN wrap around. Only -7 and FIRE reach the closing step after the switch, and
		// FIRE on a submenu row leaves earlier.
		if (menuLevel >= 0) {
			menuKeys: {
				switch (pressedKey) {
				case -7:
					break;
				case Canvas.UP:
					if (menuCursor > 0) {
						--menuCursor;
						break menuKeys;
					}
					menuCursor = currentMenu[menuLevel].length - 1;
					break menuKeys;
				case Canvas.DOWN:
					if (menuCursor < currentMenu[menuLevel].length - 1) {
						++menuCursor;
						break menuKeys;
					}
					menuCursor = 0;
					break menuKeys;
				case Canvas.FIRE:
					// Negative action opens a submenu, positive one runs a command
					if (currentMenu[menuLevel][menuCursor][1] < 0) {
						menuLevel = -currentMenu[menuLevel][menuCursor][1];
						menuCursor = 0;
						break menuKeys;
					}
					if (currentMenu[menuLevel][menuCursor][1] > 0) {
						switch (currentMenu[menuLevel][menuCursor][1]) {
						case 1:
							// Commands 1 and 2 set the same record flag that the # key toggles; 3
							// and 4 set recordData[6]. Each saves the record.
							recordData[5] = 0;
							saveRecord();
							break;
						case 2:
							recordData[5] = 1;
							saveRecord();
							break;
						case 3:
							recordData[6] = 0;
							saveRecord();
							break;
						case 4:
							recordData[6] = 1;
							saveRecord();
							break;
						case 5:
							nextStage = 100;
							break;
						case 6:
							nextStage = stage;
							break;
						case 107:
							subState = 107;
							setSoftKeys(cmdSelect, cmdAbout);
							statusLines = GameCanvas.wrapTextToScreen("\u4f60\u60f3\u8981\u8fc7\u5173\uff0c\u53ef\u751f\u547d\u503c\u53c8\u4e0d\u8db3\u600e\u4e48\u529e\uff1f\u60a8\u53ef\u4ee5\u4f7f\u7528\u5e78\u8fd0\u7b26\u3002\u5b83\u80fd\u8ba9\u4f60\u62e5\u6709\u66f4\u591a\u7684\u751f\u547d\u503c\u4e0a\u9650\u3002 2\u5143\u3002");
							break;
						case 108:
							subState = 108;
							statusLines = GameCanvas.wrapTextToScreen("\u60f3\u6709\u66f4\u5f3a\u7684\u653b\u51fb\u80fd\u529b\u5417\uff1f\u7206\u88c2\u5f13\u53ef\u4ee5\u4f7f\u60a8\u75db\u5feb\u6dcb\u6f13\u7684\u6b7c\u706d\u654c\u4eba\u3002\u63a8\u8350\u60a8\u4f7f\u7528\uff01\u88c5\u5907\u4e00\u652f\u7206\u88c2\u5f13\u53ef\u83b7\u5f978\u53d1\u70ae\u5f39\u30022\u5143\u3002");
							setSoftKeys(cmdSelect, cmdAbout);
							break;
						case 109:
							subState = 109;
							statusLines = GameCanvas.wrapTextToScreen("\u5a01\u529b\u5de8\u5927\u7684\u706b\u7bad\u7b52\u9686\u91cd\u767b\u573a\uff0c\u5b83\u53ef\u4ee5\u8ba9\u4f60\u5728\u7728\u773c\u95f4\u4e0d\u8d39\u5439\u7070\u4e4b\u529b\u5c31\u628a\u654c\u4eba\u6d88\u706d\u5e72\u51c0\u3002\u88c5\u5907\u4e00\u652f\u706b\u7bad\u7b52\u53ef\u83b7\u5f974\u53d1\u70ae\u5f39\u3002 2\u5143\u3002");
							setSoftKeys(cmdSelect, cmdAbout);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break menuKeys;
				}
				// Only menuTree closes here: at the root the menu closes, and in a submenu the
				// root reopens with the cursor on that submenu's row. The pause menu stays open
				// until its command changes the stage.
				if (currentMenu == menuTree) {
					if (menuLevel == 0) {
						menuLevel = -1;
						setSoftKeys(cmdSound, cmdHelp);
					} else {
						menuCursor = menuLevel;
						menuLevel = 0;
					}
				}
			}
			// Cleared so a menu press is not taken as a shot.
			Actor.pendingFire = 0;
			return;
		}
		// -7 opens the root menu during play, but not while a popup or end sequence is showing.
		if (popupLines == null && endCountdown < 0 && pressedKey == -7) {
			bannerTimer = -1;
			banner = null;
			currentMenu = menuTree;
			menuLevel = 0;
			menuCursor = 0;
			setSoftKeys(cmdSelect, cmdNext);
			return;
		}
		if (popupLines != null) {
			return;
		}
		// # flips recordData[5]; setting it to 1 also stops the music. It shows banner string 11
		// or 10 and saves the record.
		if (endCountdown < 0 && pressedKey == Canvas.KEY_POUND) {
			if (recordData[5] == 0) {
				recordData[5] = 1;
				stopCurrentTrack();
				banner = getString(11);
			} else {
				recordData[5] = 0;
				banner = getString(10);
			}
			saveRecord();
			bannerTimer = 0;
		}
		if (frozen) {
			return;
		}
		if (endCountdown < 0) {
			++stepCount;
		}
		++Actor.frameCount;
		// Every actor in layers 6 to 1 runs preUpdate before any runs update, so each update sees
		// the state left by all preUpdates. Layer 0 is never updated.
		for (int i = actorLayers.length - 1; i >= 1; --i) {
			for (int j = 0; actorLayers[i] != null && actorLayers[i].length > j && actorLayers[i][j] != null; ++j) {
				actorLayers[i][j].preUpdate();
			}
		}
		for (int i = actorLayers.length - 1; i >= 1; --i) {
			for (int j = 0; actorLayers[i] != null && actorLayers[i].length > j && actorLayers[i][j] != null; ++j) {
				actorLayers[i][j].update();
			}
		}
		// Remove dead actors and close the gaps
		for (int i = actorLayers.length - 1; i >= 1; --i) {
			int removed = 0;
			for (int j = 0; actorLayers[i] != null && actorLayers[i].length > j && actorLayers[i][j] != null; ++j) {
				if (actorLayers[i][j].dead) {
					++removed;
					actorLayers[i][j] = null;
				} else if (removed > 0) {
					actorLayers[i][j - removed] = actorLayers[i][j];
					actorLayers[i][j] = null;
				}
			}
		}
		// Generated mode: after a wave, 100 ticks pass without spawning. When waveDelay reaches 0,
		// one actor each of types 10, 11 and 12 gets up to four placement tries, and the next wave
		// needs 5 times the wave number more enemies. Otherwise spawnEnemy runs each tick.
		if (gameMode == 1) {
			if (waveCooldown > 0) {
				--waveCooldown;
			} else if (waveDelay <= 0) {
				++waveNumber;
				waveDelay = 5 * waveNumber;
				waveCooldown = 100;
				for (int i = 10; i <= 12; ++i) {
					final Actor entity = new Actor();
					entity.setup(0, 0, i);
					entity.x = randomInt(levelWidth - entity.width);
					entity.y = 25 + entity.height + randomInt(levelHeight - 25 - entity.height);
					int tries;
					for (tries = 3; tries >= 0 && !entity.tryPlace(entity.x, entity.y, entity.width, entity.height, false); --tries) {
						entity.x = randomInt(levelWidth - entity.width);
						entity.y = 25 + entity.height + randomInt(levelHeight - 25 - entity.height);
					}
					if (tries >= 0) {
						addActor(entity, 1);
					}
				}
			} else {
				spawnEnemy();
			}
		}
		// Keep layers from 4 up sorted by y
		for (int i = actorLayers.length - 1; i >= 0; --i) {
			if (actorLayers[i] != null && i >= 4) {
				int k2 = 1;
				while (k2 < actorLayers[i].length && actorLayers[i][k2] != null) {
					if (actorLayers[i][k2].y < actorLayers[i][k2 - 1].y) {
						final Actor entity = actorLayers[i][k2];
						actorLayers[i][k2] = actorLayers[i][k2 - 1];
						actorLayers[i][k2 - 1] = entity;
						if (k2 > 1) {
							k2--;
						}
						continue;
					}
					k2++;
				}
			}
		}
		// In level mode, reaching within 40 pixels of the level top alive starts the end sequence
		// as a completed level.
		if (gameMode == 0 && player.y - player.height < 40 && player.lives > 0 && endCountdown < 0) {
			endCountdown = 0;
			gameOverFlag = true;
		}
		if (endCountdown == 0) {
			setSoftKeys(null, null);
		}
		if (bannerTimer >= 0) {
			++bannerTimer;
			if (bannerTimer >= 50 && endCountdown < 0) {
				bannerTimer = -1;
				banner = null;
			}
		}
		// Last tick's shake is removed first so following works from the unshaken camera. The new
		// shake is added after the clamps, so it can show up to 3 pixels past the level edges.
		if (player != null) {
			scrollX -= shakeX;
			scrollY -= shakeY;
			shakeX = 0;
			shakeY = 0;
			if (levelWidth < screenWidth) {
				scrollX = -(screenWidth - levelWidth);
			} else {
				// Horizontal follow moves 3 pixels per tick toward centring the player, with a
				// dead zone of 3 pixels either way.
				final int targetX = player.x + player.width / 2 - screenWidth / 2;
				if (scrollX < targetX - 3) {
					scrollX += 3;
				} else if (scrollX > targetX + 3) {
					scrollX -= 3;
				}
			}
			final int playerY = player.y;
			// Within 100 pixels of the level bottom in level mode, the view snaps so the player's
			// feet touch its bottom. Elsewhere scrollY moves a tenth of the way toward the
			// player's top meeting the view bottom. Example: a gap of -50 moves it up by 5, and
			// the feet are never allowed below the view.
			if (gameMode == 0 && player.y > levelHeight - 100) {
				scrollY = player.y - savedHeight;
			} else {
				if (playerY - player.height < scrollY + savedHeight) {
					scrollY += (playerY - player.height - scrollY - savedHeight) / 10;
				}
				if (playerY > scrollY + savedHeight) {
					scrollY = playerY - savedHeight;
				}
			}
			if (scrollX + screenWidth > levelWidth) {
				scrollX = levelWidth - screenWidth;
			}
			if (scrollX < 0) {
				scrollX = 0;
			}
			if (scrollY + savedHeight > levelHeight) {
				scrollY = levelHeight - savedHeight;
			}
			if (scrollY < minScrollY) {
				scrollY = minScrollY;
			}
			if (shakeFrames > 0) {
				shakeX = randomInt(7) - 3;
				shakeY = randomInt(7) - 3;
				scrollX += shakeX;
				scrollY += shakeY;
				--shakeFrames;
			}
			// Extends the buffer whenever the view top has passed above it.
			if (scrollY < bufferTop) {
				streamActors();
			}
		}
		if (scoreFlashTimer > 0) {
			--scoreFlashTimer;
		}
		// After 50 ticks of the end sequence, score mode always sets nextStage to 14, with
		// gameOverFlag true when score is positive. Level mode does so only for a completed level,
		// and otherwise opens the pause menu.
		if (endCountdown > 50) {
			if (gameMode == 1) {
				gameOverFlag = (score > 0);
			}
			if (gameOverFlag || gameMode == 1) {
				nextStage = 14;
				return;
			}
			// A failed level opens the pause menu once; later ticks keep it open without resetting
			// the cursor.
			if (menuLevel < 0) {
				currentMenu = pauseMenu;
				menuLevel = 0;
				menuCursor = 0;
				Actor.pendingFire = 0;
				setSoftKeys(null, cmdNext);
				return;
			}
		} else if (endCountdown >= 0) {
			++endCountdown;
		}
	}

	/**
	 * Forwards presses to the player. While a popup is open, only FIRE has an effect, and during
	 * an end sequence with no menu, presses are ignored.
	 */
	public final void onKey(final int action) {
		if (!started) {
			return;
		}
		// Input goes to the player unless a popup is open; FIRE then dismisses the popup.
		if ((endCountdown < 0) || (menuLevel >= 0)) {
			if (popupLines == null) {
				player.onKey(action);
				return;
			}
			if (pressedKey == Canvas.FIRE) {
				popupLines = null;
				setSoftKeys(cmdSound, cmdHelp);
				pressedKey = 0;
			}
		}
	}

	public final void onKeyRelease() {
		if (!started) {
			return;
		}
		player.onKeyRelease();
	}

	/**
	 * Fills the screen black and shows either the sending message or statusLines scrolling up from
	 * the bottom. A header frame sits above the text with a red rule under it.
	 */
	public final void drawSmsStatus(final Graphics g) {
		int y, i, j;
		if (subState == -1) {
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (smsPending) {
			g.setColor(16777215);
			g.drawString("短信发送中", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// Scrolling text that fades out towards the bottom
		i = Math.max(0, (Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0) + frameHeight(1) + 2
				- (screenHeight - messageScroll)) / (fontHeight + 1));
		for (j = screenHeight + i * (fontHeight + 1) - messageScroll; j < screenHeight && i < statusLines.length; j += fontHeight + 1, i++) {
			if (j < screenHeight - 20) {
				g.setColor(16777215);
			} else {
				g.setColor(255 * (screenHeight - j) / 20, 255 * (screenHeight - j) / 20, 255 * (screenHeight - j) / 20);
			}
			g.drawString(statusLines[i], screenWidth / 2, j, Graphics.TOP | Graphics.HCENTER);
		}
		y = Math.max((screenHeight - frameHeight(2) - frameHeight(1)) / 2, 0);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, y + frameHeight(1) + 1);
		g.setColor(16711680);
		g.fillRect(0, y + frameHeight(1) + 1, screenWidth, 1);
		drawFrame(g, 1, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static final void addScore(final int i) {
		score += i;
		scoreFlashTimer = 10;
	}

	/**
	 * Shows prompt n, from 19 to 29, as a popup only in stage 21. That needs the unlock flag, or a
	 * level at or beyond recordData[1129] while recordData[2] is 0 or below. It appears once per
	 * run, and a saved counter limits it across runs.
	 */
	public static final void unlockPrompt(final int n) {
		if (!promptShown[n - 19] && stage == 21 && (Layout.unlockAll || (GameCanvas.level >= recordData[1129]
				&& recordData[2] <= 0))) {
			// Each prompt is shown at most twice
			if (recordData[1348 + n - 19] < 2) {
				++recordData[1348 + n - 19];
				saveRecord();
				promptShown[n - 19] = true;
				popupLines = GameCanvas.wrapTextToScreen(getString(n));
				Actor.pendingFire = 0;
				setSoftKeys(null, cmdMenu);
			}
		}
	}

	/**
	 * Marks every kind-2 actor with spriteId 16 in layers 1 to 6 dead; onTick's compaction removes
	 * them on its next pass.
	 */
	public static final void clearPickups() {
		for (int i = actorLayers.length - 1; i >= 1; --i) {
			int j = 0;
			while (actorLayers[i] != null && actorLayers[i].length > j && actorLayers[i][j] != null) {
				if (actorLayers[i][j].kind == 2 && actorLayers[i][j].spriteId == 16) {
					actorLayers[i][j].dead = true;
				}
				++j;
			}
		}
	}
}
