/*
 * A J2ME Canvas whose static methods run once per frame as screen-state handlers: each sets a
 * 240x320 clip, clears or fills part of the screen, draws a panel animation or scrolling text, and
 * then changes state through setState when a key is pressed or an animation ends. The handlers
 * share progress through static fields: stage selects the branch (bit tests and
 * Updatable.nextStageTable), chapterIndex counts advances, overlayIndex and creditsY hold scroll
 * offsets, and paused with keyHeldCount decide the level reward. Starting a level goes through
 * tryStartLevel, which restores stats and resets sprites, while prepareLevel later loads the goal
 * for Animation.levelIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable, Updatable {
	private static Graphics graphics;
	/**
	 * Compared against 69 to pick the state after a level ends, and copied into keyHeldCount when
	 * a level starts.
	 */
	public static int phase = 0;
	/**
	 * Set from phase in tryStartLevel; drawSlideIn switches on it to pick both the two reward text
	 * lines and the coins or unlock granted.
	 */
	public static int keyHeldCount = 0;
	public static boolean paused = false;
	public static int frameCount;
	public static int frameCounter;
	public static long lastTick;
	public static int cameraX2;
	public static int cameraY3;
	public static int cursorX2;
	public static int cursorY2;
	public static int itemCount;
	public static int coinCount;
	public static int creditsSpeed;
	public static int menuIndex;
	public static int menuOffset;
	public static int itemIndex;
	public static int itemOffset;
	public static int timerValue;
	public static boolean busy;
	public static int[] rectBounds = new int[4];
	static int loadStep;
	public static SpriteSheet activeSprite;
	/**
	 * 7680 = 24 * 320 ints, exactly one 24-pixel-wide, full-height strip that drawStarField
	 * repeats across the screen.
	 */
	static int[] backBuffer = new int[7680];
	static int fadeLevel = 0;
	public static Animation dialogBoxB;
	public static Animation menuPanel;
	public static int cashOnHand;
	public static int cashBonus;
	public static int[] baseStats;
	public static int[] lineStarts;
	public static final int[] comboBonuses;
	public static int[] currentStats;
	public static int[] initialStats;
	public static int[] bestScores;
	public static int[] stageFlags;
	public static int startDelay;
	public static String pendingText;
	public static int difficulty;
	public static boolean isNetworked;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static Animation activeBlock;
	public static int levelIcon;
	static boolean[] levelLocks;
	public static int selectedItem;
	static boolean resumeFlag;
	static int[] cooldowns;
	public static int[] unlocks;
	public static int coins;
	static int[] stageData;
	/**
	 * Tested as a bit index (1L << stage) against masks in drawSlideIn, and used as an index into
	 * Updatable.nextStageTable and stageData.
	 */
	public static int stage;
	public static int chapterIndex;
	private static Animation currentPanel;
	/**
	 * Horizontal slide offset for the reward text; it drops by 20 while paused and is clamped at
	 * -220, so text drawn at 250 + overlayIndex comes to rest at x = 30.
	 */
	static int overlayIndex;
	static boolean isOverlayLocked;
	static Animation transitionA;
	static Animation transitionB;
	static Animation transitionC;
	static Animation handlerD;
	static Animation creditsPanel;
	private static int[] paletteCache;
	/**
	 * Scroll offset shared by the three credits screens; every exit path sets it back to 0 so the
	 * next screen starts at the bottom.
	 */
	static int creditsY;
	static int rowY;
	static boolean endReached;
	/**
	 * Used by drawSubState as its page number (0 or 1), not as a volume level.
	 */
	static int musicVolume;
	static boolean bossActive;
	/**
	 * Index 0..7 of the tip line drawn by drawMessage; any other value draws no tip.
	 */
	static int bossCount;
	/**
	 * When true, the next drawMessage call picks a new random bossCount and clears the flag.
	 */
	static boolean bossDead;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean flagE;
	public static int menuCursor;
	public static int bonusX;
	public static int bonusY;
	public static Animation activeHead;
	private static boolean isTitleShown;
	static final int baseValue;
	static boolean flashing;
	public static boolean gameOver3;
	public static int dragX;
	public static int dragY;
	public static int dropX;
	public static int dropY;

	/**
	 * Runs the end-of-level screen: while paused it slides the reward text in, picks the stage's
	 * panel drawing, and once the slide is done and a key is pressed (or a stage forces it) grants
	 * the reward, advances the stage, saves, and routes to state 2, 67 or 9.
	 */
	private static void drawSlideIn() {
		graphics.setClip(0, 0, 240, 320);
		// Keeps the offset from going past its resting value, so the later "<= -220" tests mean
		// the slide has finished.
		if (overlayIndex <= -220) overlayIndex = -220;

		if (paused) {
			// The purchase list is cleared here and rebuilt by buildPurchaseList only after the
			// reward is granted below.
			resetPurchaseList();
			overlayIndex -= 20;
			switch (keyHeldCount) {
				case 4:
					drawText(graphics, getString(0, 443), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 444), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 7:
					drawText(graphics, getString(0, 446), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 447), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 10:
					drawText(graphics, getString(0, 449), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 450), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 13:
					drawText(graphics, getString(0, 452), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 453), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 19:
					drawText(graphics, getString(0, 455), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 456), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 22:
					drawText(graphics, getString(0, 458), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 459), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 25:
					drawText(graphics, getString(0, 461), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 462), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 28:
					drawText(graphics, getString(0, 464), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 465), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 31:
					drawText(graphics, getString(0, 467), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 468), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 36:
					drawText(graphics, getString(0, 470), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 471), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 39:
					drawText(graphics, getString(0, 473), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 474), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 42:
					drawText(graphics, getString(0, 476), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 477), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 45:
					drawText(graphics, getString(0, 479), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 480), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 48:
					drawText(graphics, getString(0, 482), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 483), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 53:
					drawText(graphics, getString(0, 485), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 486), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 56:
					drawText(graphics, getString(0, 488), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 489), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 59:
					drawText(graphics, getString(0, 491), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 492), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 62:
					drawText(graphics, getString(0, 494), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 495), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
				case 65:
					drawText(graphics, getString(0, 497), 250 + overlayIndex, 200, 0, 255, 16777215);
					drawText(graphics, getString(0, 498), 250 + overlayIndex, 220, 0, 255, 16777215);
					break;
			}
		}

		boolean usePanelDraw = false;
		boolean skipFullDraw = false;

		// 512 is 1 << 9, so this branch is stage 9; the last level (levelIndex at the final
		// levelGoals entry) resets the panel, any earlier level forces the advance below through
		// usePanelDraw.
		if ((1L << stage & 512L) != 0L) {
			boolean isLastFrame = Animation.levelIndex >= Updatable.levelGoals.length - 1;
			if (isLastFrame) {
				currentPanel.setAnimation(0);
			} else {
				usePanelDraw = true;
			}
		} else if ((1L << stage & 98304L) != 0L) {
			usePanelDraw = true;
		} else if (stage == 1) {
			skipFullDraw = true;
		} else {
			currentPanel.setAnimation(0);
		}

		if ((1L << stage & 98304L) == 0L && !usePanelDraw && !skipFullDraw) {
			currentPanel.draw(0, 0);
			currentPanel.advanceFrame();
		}

		// The message appears only after the slide has reached -220, and never once phase is 69 or
		// more.
		if (overlayIndex <= -220 && phase < 69) {
			drawText(graphics, getString(0, 571), 120, 105, 17, 16777215, 16711680);
		}

		if (isOverlayLocked && phase < 69) {
			drawText(graphics, getString(0, 571), 120, 105, 17, 16777215, 16711680);
		}

		// Stage 1 skips the reward entirely: it advances, saves and returns to the menu state 9
		// within the same frame.
		if (stage == 1) {
			chapterIndex++;
			stage = Updatable.nextStageTable[stage];
			dragY = -1;
			dragX = -1;
			dropY = -1;
			dropX = -1;

			currentPanel.animFrame = 0;
			resetTimer();
			saveOrLoad(true);
			resetGameState();

			setState(9);
			isTitleShown = true;
			initMenuPanel();
			stopAllMusic();
			return;
		}

		// Entered on a key press after the slide has finished, or unconditionally when
		// usePanelDraw is set, so stages 15 and 16 (and non-final stage 9) pass through without
		// waiting.
		if (anyPressed() && overlayIndex <= -220 || usePanelDraw) {
			if (paused) {
				overlayIndex -= 20;
				// Award coins and items for the completed level
				switch (keyHeldCount) {
					case 4: coins += 500; break;
					case 7: coins += 500; break;
					case 10: unlocks[1] = 1; coins += 700; break;
					case 13: bestScores[4]++; coins += 1000; break;
					case 19: coins += 500; break;
					case 22: unlocks[11] = 1; coins += 800; break;
					case 25: bestScores[6]++; coins += 800; break;
					case 28: unlocks[2] = 1; coins += 1000; break;
					case 31: coins += 1000; break;
					case 36: bestScores[2]++; coins += 1000; break;
					case 39: unlocks[18] = 1; coins += 1000; break;
					case 42: unlocks[12] = 1; coins += 1200; break;
					case 45: unlocks[3] = 1; coins += 1000; break;
					case 48: coins += 1500; break;
					case 53: bestScores[5]++; coins += 800; break;
					case 56: bestScores[7]++; coins += 1000; break;
					case 59: unlocks[21] = 1; coins += 1000; break;
					case 62: unlocks[4] = 1; coins += 1200; break;
					case 65: coins += 2000; break;
				}
				buildPurchaseList();
			}

			isOverlayLocked = false;
			paused = false;
			overlayIndex = 0;

			// Stage 9 returns to stage 0 without counting a chapter; every other stage counts one
			// and follows nextStageTable.
			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			// -1 marks the drag and drop points as unset for the next stage.
			dropX = dragX = dragY = dropY = -1;

			currentPanel.animFrame = 0;
			resetTimer();
			saveOrLoad(true);
			resetGameState();

			// gameOver3 takes priority over phase; phase 69 or more goes to state 67, otherwise
			// back to the menu state 9 with music stopped.
			if (gameOver3) {
				menuCursor = 0;
				setState(2);
			} else if (phase >= 69) {
				setState(67);
			} else {
				setState(9);
				isTitleShown = true;
				resetGameState();
				initMenuPanel();
				stopAllMusic();
			}
		}

		// Same advance and save sequence as above, reached when the overlay lock is set instead of
		// the slide having finished.
		if (anyPressed() && isOverlayLocked || usePanelDraw) {
			isOverlayLocked = false;
			paused = false;
			overlayIndex = 0;

			if ((1L << stage & 512L) != 0L) {
				stage = 0;
			} else {
				chapterIndex++;
				stage = Updatable.nextStageTable[stage];
			}

			dropX = dragX = dragY = dropY = -1;

			// Unlike the block above, this path checks currentPanel for null before resetting its
			// frame.
			if (currentPanel != null) {
				currentPanel.animFrame = 0;
			}
			resetTimer();
			saveOrLoad(true);
			resetGameState();

			if (gameOver3) {
				menuCursor = 0;
				setState(2);
			} else if (phase >= 69) {
				setState(67);
			} else {
				setState(9);
				isTitleShown = true;
				resetGameState();
				initMenuPanel();
				stopAllMusic();
			}
		}
	}

	/**
	 * Loads the goal for Animation.levelIndex from Updatable.levelGoals, clears the level's
	 * progress fields, and sets the head animation for the level's mode; levelIndex must be within
	 * levelGoals.
	 */
	public static final void prepareLevel() {
		Animation.levelCounter = 0;
		Animation.levelGoal = Updatable.levelGoals[Animation.levelIndex];
		Animation.levelCleared = false;
		Animation.levelTimer = 0;
		// The final value of levelTimer on entry to a level is 20.
		Animation.levelTimer = 20;
		Animation.levelTarget = null;

		for (int i = 0; i < 5; ++i) {
			// Each of the five stats starts 3 above its base, e.g. base 4 gives 7.
			currentStats[i] = baseStats[i] + 3;
		}

		cashOnHand = cashBonus;

		// Level 0 keeps the existing levelMode and head animation; only later levels read
		// levelModes.
		if (Animation.levelIndex != 0) {
			Animation.levelMode = Updatable.levelModes[Animation.levelIndex];

			// Modes 0 to 4 map to head animations 0, 32, 35, 37 and 39; any other mode leaves the
			// head animation unchanged.
			switch (Animation.levelMode) {
				case 0:
					activeHead.setAnimation(0);
					break;
				case 1:
					activeHead.setAnimation(32);
					break;
				case 2:
					activeHead.setAnimation(35);
					break;
				case 3:
					activeHead.setAnimation(37);
					break;
				case 4:
					activeHead.setAnimation(39);
					break;
			}
		}

	}

	/**
	 * Dims a band over the rendered frame and shows one of two prompts: stage 0 offers returning
	 * to the menu or going to state 8, other stages offer the next level or state 15.
	 */
	private static void drawMenu2() {
		renderFrame();
		drawOverlay(0, 100, 240, 140);

		if (stage == 0) {
			drawColoredText(graphics, 16777215, getString(0, 198), 120, 110, 17, 230, 20);
			drawFooter(getString(0, 23), getString(0, 22));
			if (isJustPressed(327712)) {
				stage = 9;
				setState(9);
				isTitleShown = true;
				resetGameState();
				initMenuPanel();
				stopAllMusic();
				return;
			}
			if (isJustPressed(131072)) {
				setState(8);
				return;
			}
		} else {
			// True on the final level, where "next level" is not offered and the footer shows only
			// one label.
			boolean isLastFrame = Animation.levelIndex >= Updatable.levelGoals.length - 1;
			drawCenteredText(graphics, getString(0, isLastFrame ? 203 : 202), 120, 110, 17);

			if (!isLastFrame) {
				drawFooter(getString(0, 23), getString(0, 22));
			} else {
				drawFooter(getString(0, 27), "");
			}

			if (isJustPressed(262144) && !isLastFrame) {
				setState(8);
				// levelIndex must be incremented before prepareLevel, which reads the goal for the
				// new index.
				Animation.levelIndex++;
				prepareLevel();
				return;
			}

			if (isJustPressed(131072)) {
				setState(15);
			}

		}
	}

	/**
	 * Fills every slot of paletteCache with the same constant; paletteCache must already be
	 * allocated.
	 */
	public static final void clearPalette() {
		for (int i = 0; i < paletteCache.length; i++) {
			paletteCache[i] = 1014956287;
		}
	}

	/**
	 * Plays transitionA once over a black band and hands control to state 8 when it ends,
	 * rewinding the frame so it replays from the start next time.
	 */
	public static final void drawTransitionA() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		// The black band covers y 56 to 195 across the full width.
		graphics.fillRect(0, 56, 240, 140);
		transitionA.draw(0, 0);
		transitionA.advanceFrame();

		if (transitionA.isAnimationFinished()) {
			transitionA.animFrame = 0;
			setState(8);
		}
	}

	/**
	 * Same as drawTransitionA with transitionB, but also calls routeByState after switching to
	 * state 8.
	 */
	public static final void drawTransitionB() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		transitionB.draw(0, 0);
		transitionB.advanceFrame();

		if (transitionB.isAnimationFinished()) {
			transitionB.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionC() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		transitionC.draw(0, 0);
		transitionC.advanceFrame();

		if (transitionC.isAnimationFinished()) {
			transitionC.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionD() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		handlerD.draw(0, 0);
		handlerD.advanceFrame();

		if (handlerD.isAnimationFinished()) {
			handlerD.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	public static final void drawTransitionE() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 56, 240, 140);
		creditsPanel.draw(0, 0);
		creditsPanel.advanceFrame();

		if (creditsPanel.isAnimationFinished()) {
			creditsPanel.animFrame = 0;
			setState(8);
			routeByState();
		}
	}

	/**
	 * Draws activeHead at the camera position on a black screen and moves to state 8 once its
	 * animation finishes; the frame is not rewound here.
	 */
	public static final void drawStats() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		activeHead.draw(cameraX2, cameraY3);
		activeHead.advanceFrame();

		if (activeHead.isAnimationFinished()) {
			setState(8);
		}
	}

	public static final void drawCredits() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			// Scrolling back stops near the top: once creditsY drops below -30 it is pinned at
			// -32.
			if (creditsY >= -30) {
				creditsY -= 4;
			} else {
				creditsY = -32;
			}
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 46; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawColoredText(graphics, 0x00FFFFFF, getString(1, 0 + i), 120, rowY, 17, 230, 30);
			if (i == 33 && rowY < 220) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			endReached = false;
			System.gc();
			// The next stage comes from nextStageTable indexed by chapterIndex, not by the current
			// stage.
			stage = Updatable.nextStageTable[chapterIndex];
			creditsY = 0;
			setState(9);
			isTitleShown = true;
			resetGameState();
			initMenuPanel();
			stopAllMusic();
		}
	}

	/**
	 * Draws the 24x320 backBuffer strip ten times at x = 0, 24, ... 216 to cover the 240-pixel
	 * width, with alpha processing on.
	 */
	private static void drawStarField() {
		for (int i = 0; i < 10; i++) {
			graphics.drawRGB(backBuffer, 0, 24, i * 24, 0, 24, 320, true);
		}
	}

	/**
	 * A three-line version of the credits (strings 181 to 183) with no scroll limit, ending in the
	 * save path that sets bossActive and goes to state 2.
	 */
	public static final void drawCreditsFast() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			creditsY -= 4;
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 3; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawColoredText(graphics, 0x00FFFFFF, getString(1, 181 + i), 120, rowY, 17, 230, 30);
			// The last line is at 265 + 40 - creditsY, so it passes y 10 once creditsY exceeds
			// 295.
			if (i == 2 && rowY < 10) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			endReached = false;
			bossActive = true;
			creditsY = 0;
			musicVolume = 0;
			resetGameState();
			resetTimer();
			saveOrLoad(true);
			setState(2);
			System.gc();
		}
	}

	/**
	 * Five-line credits (strings 174 to 178) that only hand off to state 53; it does not save or
	 * reset.
	 */
	public static final void drawEndCredits() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		if (frameCounter % 2 == 0) {
			creditsY++;
		}

		if (isPressed(16388)) {
			creditsY -= 4;
		} else if (isPressed(33024)) {
			creditsY += 4;
		}

		for (int i = 0; i < 5; i++) {
			rowY = 265 + i * 20 - creditsY;
			drawColoredText(graphics, 0x00FFFFFF, getString(1, 174 + i), 120, rowY, 17, 230, 30);
			// The last line passes y 10 once creditsY exceeds 335 (265 + 80 - creditsY < 10).
			if (i == 4 && rowY < 10) {
				endReached = true;
			}
		}

		drawStarField();
		drawFooter("", getString(0, 30));

		if (endReached || isJustPressed(262144)) {
			setState(53);
			endReached = false;
		}
	}

	/**
	 * Two text pages stepped by musicVolume: a key press on page 0 moves to page 1, and a key
	 * press on page 1 resets the scroll and page, saves, and goes to state 2.
	 */
	public static final void drawSubState() {
		switch (musicVolume) {
			case 0:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				for (int i = 0; i < 2; i++) {
					drawColoredText(graphics, 0x00FFFFFF, getString(0, 346 + i), 120, 160 + 20 * i, 17, 230, 30);
				}

				drawFooter("", getString(0, 26));

				if (isJustPressed(262144)) {
					musicVolume++;
				}
				break;
			case 1:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);

				for (int i = 0; i < 2; i++) {
					drawColoredText(graphics, 0x00FFFFFF, getString(0, 348 + i), 120, 160 + 20 * i, 17, 230, 30);
				}

				drawFooter("", getString(0, 26));

				if (isJustPressed(262144)) {
					bossActive = true;
					creditsY = 0;
					musicVolume = 0;
					resetGameState();
					resetTimer();
					saveOrLoad(true);
					setState(2);
					System.gc();
				}
				break;
		}
	}

	/**
	 * Draws a bar 140 pixels wide by revealing sprite part 1 over part 0 through a clip of width
	 * current * 140 / max, plus a marker whose frame set follows the percentage; max must not be
	 * zero.
	 */
	static final void drawProgressBar(int current, int max) {
		int pct = current * 100 / max;
		int barWidth = current * 140 / max;
		// Cycles 0, 1, 2, changing every 4 frames, to animate the marker.
		int frame = frameCounter % 12 / 4;

		graphics.setClip(0, 0, 240, 320);
		activeSprite.drawPart(graphics, 0, 120, 94, 0, 0, 0);

		// Example: current 39, max 78 gives barWidth 70, so only the left half of the filled part
		// shows.
		graphics.setClip(23, 87, 0 + barWidth, 16);
		activeSprite.drawPart(graphics, 1, 120, 94, 0, 0, 0);

		graphics.setClip(0, 0, 240, 320);

		// When current exceeds max the marker is held at 140 and a label blinks, visible 5 frames
		// out of every 10.
		if (barWidth > 140) {
			barWidth = 140;
			if (frameCounter % 10 < 5) {
				drawLabel(graphics, getString(0, 17), 120, 144, 17);
			}
		}

		// Each 20 percent band selects a different marker frame set; 50 percent uses set 2.
		if (pct < 20) {
			activeSprite.drawFrame(graphics, 0, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 40) {
			activeSprite.drawFrame(graphics, 1, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 60) {
			activeSprite.drawFrame(graphics, 2, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 80) {
			activeSprite.drawFrame(graphics, 3, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct < 100) {
			activeSprite.drawFrame(graphics, 4, frame, 23 + barWidth, 87, 0, 0, 0);
		} else if (pct >= 100) {
			activeSprite.drawFrame(graphics, 5, frame, 23 + barWidth, 87, 0, 0, 0);
		}
	}

	/**
	 * Loading screen: the progress bar is fed frameCounter against 78, so it fills over 78 frames,
	 * with one of eight tip lines below it.
	 */
	private static void drawMessage() {
		graphics.setClip(0, 0, 240, 320);
		fillScreen(0);

		drawProgressBar(frameCounter, 78);

		graphics.setClip(0, 0, 240, 320);

		if (bossDead) {
			bossCount = randomInt(0, 8);
			bossDead = false;
		}

		switch (bossCount) {
			case 0:
				drawColoredText(graphics, 16777215, getString(0, 292), 120, 194, 17, 230, 30);
				break;
			case 1:
				drawColoredText(graphics, 16777215, getString(0, 293), 120, 194, 17, 230, 30);
				break;
			case 2:
				drawColoredText(graphics, 16777215, getString(0, 294), 120, 194, 17, 230, 30);
				break;
			case 3:
				drawColoredText(graphics, 16777215, getString(0, 295), 120, 194, 17, 230, 30);
				break;
			case 4:
				drawColoredText(graphics, 16777215, getString(0, 296), 120, 194, 17, 230, 30);
				break;
			case 5:
				drawColoredText(graphics, 16777215, getString(0, 297), 120, 194, 17, 230, 30);
				break;
			case 6:
				drawColoredText(graphics, 16777215, getString(0, 298), 120, 194, 17, 230, 30);
				break;
			case 7:
				drawColoredText(graphics, 16777215, getString(0, 299), 120, 194, 17, 230, 30);
				break;
		}
	}

	/**
	 * Shows the loading screen and, once canStartLevel allows it and a key is pressed, resets
	 * stats, camera, sprites and per-level flags, then enters state 21 or 8 and clears the level
	 * items.
	 */
	private static void tryStartLevel() {
		drawMessage();
		Animation.levelStarted = false;
		flashing = false;

		if (canStartLevel(frameCounter) && isJustPressed(65568)) {
			startDelay = 0;
			// Records the current phase so drawSlideIn later grants the reward that matches it.
			keyHeldCount = phase;
			// Makes the next loading screen pick a fresh tip.
			bossDead = true;

			resetStartState();
			resetCamera();
			initSpriteObjects();

			bonusY = 160;
			bonusX = 0;
			difficulty = -1;
			pendingText = null;
			isNetworked = false;

			flagA = flagB = flagC = flagD = flagE = false;

			// stageData holds four ints per stage; the first two are passed to showText, and a
			// true result routes to state 21 instead of 8.
			if (showText(1, 1, stageData[stage * 4], stageData[stage * 4 + 1])) {
				setState(21);
			} else {
				setState(8);
			}

			resetLevel(stage);

			for (int i = 0; i < 8; i++) {
				Animation.levelItems[i] = 0;
			}

			// Only stage 0 clears menuCursor and the ten cooldown slots.
			if (stage == 0) {
				menuCursor = 0;
				for (int i = 0; i < 10; i++) {
					cooldowns[i] = 0;
				}
			}
		}

		System.gc();
	}

	/**
	 * Clears the level mode and special flag; the index argument is not read.
	 */
	private static void resetLevel(int index) {
		Animation.levelMode = 0;
		Animation.specialActive = false;
	}

	/**
	 * Copies initialStats into currentStats, unlike prepareLevel, which derives them from
	 * baseStats plus 3, and restores cash from cashBonus.
	 */
	private static void resetStartState() {
		System.out.println("RESETAssasin");
		for (int i = 0; i < 5; i++) {
			currentStats[i] = initialStats[i];
		}

		cashOnHand = cashBonus;
	}
}
