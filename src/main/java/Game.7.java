/*
 * Draws one frame of the game and runs its title and stage-select menus on the MIDP Canvas, with
 * every piece of state kept in static fields. renderScene is the per-frame entry point. It moves
 * score counters along, paints the background, the parallax sprite layers and the actors, then the
 * shading, text and HUD, and last the overlay actors and bonus timers. The menu methods clear the
 * screen, wrap menuCursor on key presses and hand control on through setState. Because every
 * helper draws through the shared graphics field, renderScene must restore that field before the
 * later helpers run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so the drawing helpers share one camera (cameraX2, cameraY3), one
 * animation clock (frameCounter2) and one target (graphics) with no instance needed.
 */
final class Game extends Canvas implements Runnable, Updatable {

	/**
	 * Slots 28, 29, 30, 31, 35 and 37 feed the layers drawn here, and a null slot just skips its
	 * layer.
	 */
	public static Animation[] sprites;
	/**
	 * Target of every draw call in this class; renderScene swaps it for mainGraphics for one frame
	 * when isMouseDown is set.
	 */
	private static Graphics graphics;
	/**
	 * Keeps the normal target while graphics points at mainGraphics, so renderScene can put it
	 * back after the fade.
	 */
	private static Graphics savedBuffer;
	public static int phase = 0;
	public static boolean paused = false;
	public static int state;
	public static int frameCounter;
	public static boolean paused2 = false;
	public static int scoreValue = 0;
	public static int cameraY2 = 0;
	public static int bonusPoints = 0;
	public static int frameCounter2;
	public static long tickCount;
	public static int cameraX2;
	public static int cameraY3;
	public static int attackPower;
	public static int cursorY2;
	static Image logoImage;
	public static Graphics mainGraphics;
	static Image overlayImage;
	static int backgroundOffset;
	static int fadeLevel = 0;
	public static Actor cursor;
	public static Actor itemActorE;
	public static Actor menuPanel;
	public static Actor dialogBoxF;
	public static Actor effectSprite;
	public static Actor bonusActor;
	public static Actor bonusActorB;
	public static Actor bonusActorC;
	public static Actor exitActor;
	/**
	 * Entries 0 to 2 count up by one every 35 ticks until they reach the matching animTable entry,
	 * so shown values climb rather than jump.
	 */
	public static int[] bestScores;
	public static int[] animTable;
	public static int[] enemySlots;
	static boolean cameraLocked2;
	static int busyCount;
	public static int lastKey;
	public static String pendingText;
	public static int difficulty;
	public static boolean isNetworked;
	public static int bonusCount;
	static int[][] gridCells;
	public static int coinCount2;
	public static int exitY;
	public static int bossHp;
	public static int bossHpMax;
	public static int boundsRight;
	public static int boundsBottom;
	static boolean isFiring;
	public static int stage;
	public static boolean gameOver2;
	public static int enemyAnimCount;
	/**
	 * enemyAnimFrames and enemyAnimTimes are used as the x and y of each entry, and enemyAnimCount
	 * says how many entries are drawn; the other arrays follow the same pattern.
	 */
	public static short[] enemyAnimFrames;
	public static short[] enemyAnimTimes;
	public static short[] enemyAnimFlips;
	public static short[] enemyAnimOffsets;
	public static short[] enemyAnimSteps;
	public static int bombAnimCount;
	public static short[] bombAnimFrames;
	public static short[] bombAnimTimes;
	public static short[] bombAnimFlips;
	public static short[] bombAnimOffsets;
	public static short[] bombAnimSteps;
	public static int hitCount;
	public static short[] playerAnimFrames;
	public static short[] playerAnimTimes;
	public static short[] playerAnimFlips;
	public static short[] playerAnimOffsets;
	public static short[] playerAnimSteps;
	public static int fishCount;
	public static short[] effectFrames;
	public static short[] effectTimes;
	public static short[] effectFlips;
	public static short[] effectOffsets;
	public static short[] effectSteps;
	public static int lastAction;
	public static short[] effectShortsA;
	public static short[] effectShortsB;
	public static short[] effectShortsC;
	public static short[] effectShortsD;
	public static short[] effectShortsE;
	public static int bgSrcX;
	public static int bgSrcY;
	public static int bgFrame;
	public static boolean isEffectActive;
	public static boolean isShowingDialog;
	public static int dialogTimer;
	/**
	 * While false, the stage menu still moves its cursor but ignores the confirm keys.
	 */
	private static boolean canSelect;
	/**
	 * Set to 5, or to 6 when bossActive adds a sixth stage choice; it bounds menuCursor's wrap.
	 */
	private static int menuItemCount;
	public static int[] counters;
	static boolean bossActive;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean flagC;
	public static boolean flagD;
	public static int menuCursor;
	public static boolean bonus1Pending;
	public static boolean bonus2Pending;
	public static boolean aboutPending;
	public static boolean bonus4Pending;
	public static Actor activeHead;
	private static boolean isTitleShown;
	private static int fadeCounter;
	private static int fadeStep;
	/**
	 * messageOffset, messageLength, fadeCounter and fadeStep set the parallax ratio in
	 * renderScene, and fadeCounter and fadeStep must not be 13 and 18, or that division throws.
	 */
	private static int messageOffset;
	private static int messageLength;
	static final int MAX_STAGE;
	static int deathDelay;
	static boolean flashing;
	public static int playerLuck;
	/**
	 * A one-frame request: renderScene draws the scene into mainGraphics, fades it, then clears
	 * the flag.
	 */
	static boolean isMouseDown;

   /**
    * Order matters: map layers, then actors, then shade, text and HUD on top, and the overlays
    * only after the target is restored.
    */
   private static void renderScene() {
      int offsetX = 0;
      int offsetY = 0;
      // For example, bestScores[0]=3 and animTable[0]=5 need two multiples of 35, so about 70
      // ticks, to catch up.
      if(tickCount % 35L == 0L) {
         if(bestScores[0] < animTable[0]) {
            ++bestScores[0];
         }

         if(bestScores[1] < animTable[1]) {
            ++bestScores[1];
         }

         if(bestScores[2] < animTable[2]) {
            ++bestScores[2];
         }
      }

      // draw into the off-screen buffer so the frame can be faded afterwards
      if(isMouseDown) {
         // The old target is saved first so it can be restored below; Actor.canvasGraphics is
         // changed too so actor draws land on the same surface.
         savedBuffer = graphics;
         Actor.canvasGraphics = graphics = mainGraphics;
      }

      // When flipped, all map layers are skipped and offsetX and offsetY stay 0; the fill is 330
      // rows tall while the other fills use 320.
      if(Actor.isFlipped()) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 330);
      } else {
         if(sprites[29] != null) {
            sprites[29].drawAnimFrame(graphics, 0, 0, bgSrcX, bgSrcY, bgFrame, 0, 0);
         }

         // parallax offset of the background layers relative to the camera
         offsetX = cameraX2 * (messageOffset - 13) / (fadeCounter - 13);
         offsetY = cameraY3 * (messageLength - 18) / (fadeStep - 18);
         // The top map and sprite layers use the scaled offsets, while the bottom map and the
         // effect sprite use the full camera position.
         drawTopMap(offsetX, offsetY);
         drawSpriteLayers(offsetX, offsetY);
         updateEffectSprite();
         drawBottomMap(cameraX2, cameraY3);
      }

      drawActors();
      updateScene();
      // Stage 3 never gets the shade, even while flashing.
      if(flashing && stage != 3) {
         drawShade(0, 0, 240, 320);
      }

      drawFishes();
      drawMenuText();
      updateSprites();
      // The HUD is hidden while a dialog is open and in state 21, and the footer below only shows
      // while a dialog is open.
      if(!isDialogOpen() && state != 21) {
         paintHud();
      }

      drawLetterbox();
      if(isDialogOpen()) {
         drawFooter(getString(0, 30), "");
      }

      if(isMouseDown) {
         // The fade is applied to mainGraphics before the saved target comes back, and clearing
         // the flag keeps the redirect to a single frame.
         drawFade(0, 0, 240, 320, 100, true);
         Actor.canvasGraphics = graphics = savedBuffer;
         isMouseDown = false;
      }

      // These run after the restore, so the overlays and bonus timers are never faded.
      updateSprites2();
      if(bonus1Pending) {
         updateBonusTimerA();
      }

      if(bonus2Pending) {
         updateBonusTimerB();
      }

      if(aboutPending) {
         updateBonusTimerC();
      }

      if(bonus4Pending) {
         updateBonusTimerD();
      }

   }

   /**
    * For each layer, entry i is drawn at its stored position minus the offset. The frame is
    * frameCounter2 % (steps*2) / 2, so each frame holds for two ticks: steps=3 gives 0,0,1,1,2,2
    * and then repeats. A steps value of 0 makes the modulo throw.
    */
   private static void drawSpriteLayers(int offsetX, int offsetY) {
      int index;
      if(sprites[28] != null) {
         for(index = 0; index < enemyAnimCount; ++index) {
            sprites[28].drawAnimFrame(graphics, enemyAnimFlips[index], frameCounter2 % (enemyAnimSteps[index] * 2) / 2, enemyAnimFrames[index] - offsetX, enemyAnimTimes[index] - offsetY, enemyAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[30] != null) {
         for(index = 0; index < hitCount; ++index) {
            sprites[30].drawAnimFrame(graphics, playerAnimFlips[index], frameCounter2 % (playerAnimSteps[index] * 2) / 2, playerAnimFrames[index] - offsetX, playerAnimTimes[index] - offsetY, playerAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[35] != null) {
         for(index = 0; index < bombAnimCount; ++index) {
            sprites[35].drawAnimFrame(graphics, bombAnimFlips[index], frameCounter2 % (bombAnimSteps[index] * 2) / 2, bombAnimFrames[index] - offsetX, bombAnimTimes[index] - offsetY, bombAnimOffsets[index], 0, 0);
         }
      }

      if(sprites[37] != null) {
         // For this layer, lastAction is the count, and effectShortsA and effectShortsB give x and
         // y.
         for(index = 0; index < lastAction; ++index) {
            sprites[37].drawAnimFrame(graphics, effectShortsC[index], frameCounter2 % (effectShortsE[index] * 2) / 2, effectShortsA[index] - offsetX, effectShortsB[index] - offsetY, effectShortsD[index], 0, 0);
         }
      }

   }

   /**
    * State -1 means not drawn. State 5 removes the actor through removeActor, but the effectSprite
    * field keeps its reference.
    */
   private static void updateEffectSprite() {
      if(effectSprite != null && effectSprite.state != -1 && effectSprite.state != 5) {
         effectSprite.draw(cameraX2, cameraY3);
         effectSprite.advanceFrame();
      } else if(effectSprite != null && effectSprite.state == 5) {
         removeActor(effectSprite);
      }

   }

   /**
    * Only x is shifted by the camera, so these entries stay at a fixed height on screen.
    */
   private static void drawFishes() {
      if(sprites[31] != null) {
         for(int index = 0; index < fishCount; ++index) {
            sprites[31].drawAnimFrame(graphics, effectFlips[index], frameCounter2 % (effectSteps[index] * 2) / 2, effectFrames[index] - cameraX2, effectTimes[index], effectOffsets[index], 0, 0);
         }
      }

   }

   /**
    * Also draws the timed dialog and the bonus overlays. activeHead is dereferenced without a null
    * check, so it must be set before this runs.
    */
   private static void updateSprites2() {
      // The exit actor animates only in phase 16 with isEffectActive. Otherwise, outside state 66,
      // its counters and state are reset to 0 every frame, so it starts again from frame 0 next
      // time.
      if(exitActor != null && exitActor.state != -1 && isEffectActive && phase == 16) {
         exitActor.draw(cameraX2, cameraY3);
         exitActor.advanceFrame();
      } else if(exitActor != null && state != 66) {
         exitActor.cooldown2 = 0;
         exitActor.elapsedTicks = 0;
         exitActor.animFrame = 0;
         exitActor.pendingAction = 0;
         exitActor.state = 0;
      }

      if(isShowingDialog) {
         graphics.setColor(0);
         graphics.fillRect(49, 114, 142, 92);
         drawText(graphics, 16777215, getString(0, 59), 120, 160, 3);
         cursor.animation.drawFrame(graphics, 46, 120, 160, 0, 0, 0);
         // The dialog stays up for 10 calls and then closes itself, resetting the timer for its
         // next use.
         ++dialogTimer;
         if(dialogTimer >= 10) {
            isShowingDialog = false;
            dialogTimer = 0;
         }
      }

      // The three bonus actors appear only once activeHead is in state 36 at animation frame 2 or
      // later.
      if(bonusActor != null && bonusActor.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActor.draw(cameraX2, cameraY3);
         bonusActor.advanceFrame();
      }

      if(bonusActorB != null && bonusActorB.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorB.draw(cameraX2, cameraY3);
         bonusActorB.advanceFrame();
      }

      if(bonusActorC != null && bonusActorC.state != -1 && activeHead.state == 36 && activeHead.animFrame >= 2) {
         bonusActorC.draw(cameraX2, cameraY3);
         bonusActorC.advanceFrame();
      }

      if(activeHead.state == 40 && activeHead.animFrame >= 2) {
         // While activeHead stays in state 40 past frame 2, deathDelay is set back to 120 and
         // particles update on every frame.
         deathDelay = 120;
         updateParticles();
      }

   }

   private static void drawMenuText() {
      // System face, plain style, small size, using the MIDP Font constants.
      graphics.setFont(Font.getFont(0, 0, 8));
      int leftCount = 0;
      int rightCount = 0;
      int line;
      // With gameOver2 set in touch mode, neither branch runs and nothing is drawn.
      if(!gameOver2 && isTouchMode()) {
         switch(lastKey) {
         case 0:
            // Case 0 has no break, so after drawing it falls into case 3's return; the string
            // changes only when all four flags are set.
            if(flagB && flagC && flagA && flagD) {
               drawOutlinedText(graphics, getString(0, 428), 10, 80, 0, 255, 16777215);
            } else {
               drawOutlinedText(graphics, getString(0, 427), 10, 80, 0, 255, 16777215);
            }
         case 3:
            return;
         case 1:
            for(line = 0; line < 5; ++line) {
               drawOutlinedText(graphics, getString(0, 429 + line), 10, 80 + 20 * line, 0, 255, 16777215);
            }
            // The break leaves the switch and reaches the end of the method, so it acts like a
            // return.
            break;
         case 2:
            drawOutlinedText(graphics, getString(0, 436), 10, 80, 0, 255, 16777215);
            break;
         case 4:
            for(line = 0; line < 2; ++line) {
               drawOutlinedText(graphics, getString(0, 434 + line), 10, 80 + 20 * line, 0, 255, 16777215);
            }

            return;
         }
      } else if(!isTouchMode()) {
         switch(phase) {
         case 0:
            drawTextBox(graphics, 255, 16777215, getString(0, 437), 10, 80, 0, 230, 4);
            return;
         case 1:
            for(line = 0; line < 2; ++line) {
               drawTextBox(graphics, 255, 16777215, getString(0, 438 + line), 10, 80 + 20 * line, 0, 230, 4);
            }

            return;
         case 2:
         case 3:
         case 6:
         case 9:
         case 12:
         case 15:
         case 17:
         case 18:
         case 20:
         case 21:
         case 23:
         case 24:
         case 26:
         case 27:
         case 29:
         case 30:
         case 32:
         case 33:
         case 34:
         case 35:
         case 37:
         case 38:
         case 40:
         case 41:
         case 43:
         case 44:
         case 46:
         case 47:
         case 49:
         case 50:
         case 51:
         case 52:
         case 54:
         case 55:
         case 57:
         case 58:
         case 60:
         case 61:
         case 63:
         case 64:
         default:
            drawTextBox(graphics, 255, 16777215, getString(0, 499 + phase), 10, 80, 0, 230, 4);
            return;
         case 4:
            drawTextBox(graphics, 255, 16777215, getString(0, 442), 10, 80, 0, 230, 4);
            return;
         case 5:
            drawOutlinedText(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 7:
            drawTextBox(graphics, 255, 16777215, getString(0, 445), 10, 80, 0, 230, 4);
            return;
         case 8:
            drawOutlinedText(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 10:
            drawTextBox(graphics, 255, 16777215, getString(0, 448), 10, 80, 0, 230, 4);
            return;
         case 11:
            drawOutlinedText(graphics, getString(0, 437), 10, 80, 0, 255, 16777215);
            return;
         case 13:
            drawTextBox(graphics, 255, 16777215, getString(0, 451), 10, 80, 0, 230, 4);
            return;
         case 19:
            drawTextBox(graphics, 255, 16777215, getString(0, 454), 10, 80, 0, 230, 4);
            return;
         case 22:
            drawTextBox(graphics, 255, 16777215, getString(0, 457), 10, 80, 0, 230, 4);
            return;
         case 25:
            drawTextBox(graphics, 255, 16777215, getString(0, 460), 10, 80, 0, 230, 4);
            return;
         case 28:
            drawTextBox(graphics, 255, 16777215, getString(0, 463), 10, 80, 0, 230, 4);
            return;
         case 31:
            drawTextBox(graphics, 255, 16777215, getString(0, 466), 10, 80, 0, 230, 4);
            return;
         case 36:
            drawTextBox(graphics, 255, 16777215, getString(0, 469), 10, 80, 0, 230, 4);
            return;
         case 39:
            drawTextBox(graphics, 255, 16777215, getString(0, 472), 10, 80, 0, 230, 4);
            return;
         case 42:
            drawTextBox(graphics, 255, 16777215, getString(0, 475), 10, 80, 0, 230, 4);
            return;
         case 45:
            drawTextBox(graphics, 255, 16777215, getString(0, 478), 10, 80, 0, 230, 4);
            return;
         case 48:
            drawTextBox(graphics, 255, 16777215, getString(0, 481), 10, 80, 0, 230, 4);
            return;
         case 53:
            drawTextBox(graphics, 255, 16777215, getString(0, 484), 10, 80, 0, 230, 4);
            return;
         case 56:
            drawTextBox(graphics, 255, 16777215, getString(0, 487), 10, 80, 0, 230, 4);
            return;
         case 59:
            drawTextBox(graphics, 255, 16777215, getString(0, 490), 10, 80, 0, 230, 4);
            return;
         case 62:
            drawTextBox(graphics, 255, 16777215, getString(0, 493), 10, 80, 0, 230, 4);
            return;
         // The last case has no return, but nothing follows the switch, so the result is the same.
         case 65:
            drawTextBox(graphics, 255, 16777215, getString(0, 496), 10, 80, 0, 230, 4);
         }
      }

   }

   /**
    * The screen is cleared each call. Mask 16388 moves the cursor back and mask 33024 moves it
    * forward, wrapping over 0 to 4, and either of the two other masks confirms. State 14 blocks
    * all of them.
    */
   private static void updateTitleScreen() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(65535);
      graphics.fillRect(0, 0, 240, 320);
      if(!gameOver2) {
         drawFooter("", getString(0, 26));
         sprites[11].drawFrame(graphics, 25, 218, 320, 0, 0, 0);
      }

      if(isJustPressed(16388) && state != 14) {
         if(menuCursor > 0) {
            --menuCursor;
         } else {
            menuCursor = 4;
         }

      } else if(isJustPressed(33024) && state != 14) {
         if(menuCursor < 4) {
            ++menuCursor;
         } else {
            menuCursor = 0;
         }

      } else if((isJustPressed(65568) || isJustPressed(262144)) && state != 14) {
         switch(menuCursor) {
         case 0:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(48);
            return;
         case 1:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(38);
            return;
         case 2:
            menuCursor = 0;
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            // Choice 2 resets playerLuck and menuCursor before entering state 37 and starting a
            // track.
            playerLuck = 0;
            setState(37);
            startTrack(0, 7, -1, true);
            return;
         case 3:
            graphics.setColor(65535);
            graphics.fillRect(0, 0, 240, 320);
            setState(50);
            return;
         case 4:
            menuCursor = 0;
            setState(51);
         default:
         }
      }
   }

   /**
    * Same wrap logic as the title screen, but bounded by menuItemCount. Example: with five items,
    * cursor 0 moving back goes to 4. A cursor left at 5 from boss mode goes to 4 on back or to 0
    * on forward.
    */
   private static void updateMenuSelection() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(65535);
      graphics.fillRect(0, 0, 240, 320);
      if(!bossActive) {
         menuItemCount = 5;
      } else if(bossActive) {
         menuItemCount = 6;
      }

      if(isJustPressed(16388) && state != 14) {
         if(menuCursor > 0) {
            --menuCursor;
         } else {
            menuCursor = menuItemCount - 1;
         }
      } else if(isJustPressed(33024) && state != 14) {
         if(menuCursor < menuItemCount - 1) {
            ++menuCursor;
         } else {
            menuCursor = 0;
         }
      } else if(canSelect && (isJustPressed(65568) || isJustPressed(262144)) && state != 14) {
         switch(menuCursor) {
         case 0:
            stage = 2;
            System.gc();
            setState(9);
            break;
         case 1:
            stage = 3;
            System.gc();
            setState(9);
            break;
         case 2:
            stage = 4;
            System.gc();
            setState(9);
            break;
         case 3:
            stage = 5;
            System.gc();
            setState(9);
            break;
         case 4:
            stage = 6;
            System.gc();
            setState(9);
            break;
         case 5:
            stage = 9;
            System.gc();
            setState(9);
         }

         // These run after any confirm, even if the cursor matched no case, so the state is always
         // reset and the music stopped.
         isTitleShown = true;
         resetGameState();
         initMenuPanel();
         stopAllMusic();
      } else if(isJustPressed(131072)) {
         menuCursor = 4;
         setState(8);
      }

      drawFooter(getString(0, 27), getString(0, 28));
   }

   /**
    * The back mask returns to state 8 with the title cursor on choice 3.
    */
   private static void drawMessageBox() {
      graphics.setColor(0);
      graphics.fillRect(10, 72, 225, 130);
      drawText(graphics, 16777215, getString(1, 172), 120, 160, 33);
      if(isJustPressed(131072)) {
         menuCursor = 3;
         setState(8);
      }

      drawFooter(getString(0, 27), "");
   }

   private static void fillScreen(int color) {
      // The clip is reset first so the fill covers the full 240x320 even if an earlier draw
      // narrowed it.
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * No bounds check, so index must be a valid slot in counters.
    */
   public static final void incrementCounter(int index) {
      ++counters[index];
   }

   /**
    * Only the first five entries are cleared, so counters needs at least five.
    */
   public static final void resetCounters2() {
      for(int index = 0; index < 5; ++index) {
         counters[index] = 0;
      }

   }

}
