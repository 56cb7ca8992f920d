/*
 * A game canvas that keeps nearly all game state in static fields and moves it to and from the
 * byte array saveBuffer at fixed offsets: loadState unpacks the bytes and rebuilds derived values,
 * and saveGame writes the same slots back. updateInputState checks, once per call, whether the
 * current step's required key presses or menu results have happened, and raises stepComplete. The
 * purchase menu and the cell picker are drawn and driven in the same call. Their confirm actions
 * set the fields that updateInputState tests, and one of them saves straight away.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable, Updatable {
	public static Animation[] sprites;
	private static Graphics g;
	public static int phase = 0;
	public static boolean paused = false;
	public static int state;
	public static int livesCount = 0;
	public static int bonusPoints = 0;
	public static int frameCounter;
	public static long lastTickTime;
	public static int cameraX2;
	public static int cameraY3;
	public static int cursorX2;
	public static int cursorY2;
	public static int modeGame = 2;
	public static Actor screenActor;
	public static Actor cursor;
	public static Actor menuActor;
	public static Actor dialogBoxA;
	public static Actor dialogBoxB;
	public static Actor dialogBoxC;
	public static int cashOnHand;
	public static int cashBonus;
	public static int healthStat;
	public static int gems;
	public static int attackStat;
	public static int ammo;
	public static int clipWidth;
	public static int clipHeight;
	public static int bonusRate;
	public static int energyMax;
	/**
	 * Indexed by bonusRate in loadState to derive energyMax, so every stored bonusRate must be a
	 * valid index here.
	 */
	public static final int[] levelScores;
	public static int lastX;
	public static int lastScore;
	public static int[] itemCounts;
	public static int[] itemTimers;
	public static int[] itemLevels;
	/**
	 * Indexed by each stored item count in loadState to derive itemLevels, so counts must stay
	 * within this table's length.
	 */
	public static final int[] comboBonuses;
	public static int[] bestScores;
	public static int[] animTable;
	public static int[] hitTable;
	public static int[] bonusCharges;
	public static int groupIndex;
	public static int[] enemySlots;
	static boolean cameraLocked2;
	/**
	 * Selects which completion rule updateInputState applies; values other than 0 to 4 fall to the
	 * timed effect branch.
	 */
	public static int lastKey;
	/**
	 * Counts down one per updateInputState call; the effect is spawned only on the call where it
	 * equals 50.
	 */
	public static int effectTimer;
	public static boolean stepComplete;
	/**
	 * Also holds the pixel width of the last string measured by measureText, which drawLabel uses
	 * for horizontal anchoring.
	 */
	public static int bonusCount;
	/**
	 * Also holds the text height, fixed at 12 by measureText, which drawLabel uses for vertical
	 * anchoring.
	 */
	public static int brightness;
	/**
	 * Scroll marker position in the purchase menu, moved 11 per window shift and clamped to
	 * 125..209.
	 */
	public static int scrollY;
	/**
	 * Index of the first of the four purchase entries shown; the visible window is comboCount to
	 * comboCount + 3.
	 */
	public static int comboCount;
	/**
	 * Selected purchase entry, kept in 0..11; it also picks the description string and the bonus
	 * charge used by the actions.
	 */
	public static int drawLevelIcon;
	/**
	 * Non-null while the action submenu of the purchase menu is open; the object is created once
	 * and reused.
	 */
	public static Actor activeBlock;
	public static int bonusCount2;
	public static int cameraY;
	/**
	 * Frames the isCameraLocked banner has been shown; the banner closes at 10.
	 */
	public static int cameraZ;
	public static boolean isCameraLocked;
	/**
	 * Frames the gameOver banner has been shown; the banner closes at 10.
	 */
	public static int hintCount;
	public static boolean gameOver;
	/**
	 * Per cell, column 0 is the x and column 1 the y position used to draw the cell and place the
	 * picker cursor.
	 */
	static int[][] gridCells;
	static boolean[] cellLocked;
	/**
	 * Number of unlocks left; each confirmed unlock in drawItemPicker spends one.
	 */
	static int cellCount;
	public static int storedCount;
	public static int lives;
	public static int coinCount2;
	static boolean bufferReady;
	static boolean isPressed;
	static boolean isBusy;
	static boolean isFiring;
	static boolean isJumping;
	static boolean storyFlag1;
	static boolean storyFlag2;
	static boolean godMode;
	static boolean isSearching;
	static int digitCount;
	/**
	 * Its first digitCount entries are saved from offset 150, so digitCount must be the same at
	 * save and load time.
	 */
	static int[] digitBuffer;
	static int[][] levelTableA;
	static int[][] levelTableB;
	static int[][] costGrid;
	static int[][] levelTableD;
	public static int[][] heightMap;
	public static int menuIndex;
	public static int menuSelected;
	public static int subMenuIndex;
	public static int[] lineStarts;
	public static int[] lineEnds;
	public static int[] columnSizes;
	static boolean hasKey;
	static int levelNumber;
	public static int coins;
	public static int chapterIndex;
	public static boolean gameOver2;
	static boolean isOverlayOpen;
	static boolean bossActive;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean flagC;
	public static boolean flagD;
	public static boolean flagE;
	/**
	 * Row index in the action submenu, wrapped to 0 at 3; drawItemPicker also maps it to a grid
	 * cell.
	 */
	public static int menuCursor;
	/**
	 * Row 5 lists the string ids of the action submenu entries, and the id at menuCursor chooses
	 * the action.
	 */
	private static int[][] actionTable;
	public static Actor focusActor;
	// Offsets into the save buffer.
	static final int OFFSET_BONUS_COUNT2;
	static final int OFFSET_CAMERA_Y;
	static final int OFFSET_BOSS_ACTIVE;
	static final int OFFSET_PHASE;
	static final int OFFSET_LIVES_COUNT;
	static final int OFFSET_LINE_STARTS;
	static final int OFFSET_LINE_ENDS;
	static final int OFFSET_COLUMN_SIZES;
	static final int OFFSET_STORED_COUNT;
	static final int OFFSET_LIVES;
	static final int OFFSET_COIN_COUNT2;
	static final int OFFSET_ATTACK_STAT;
	static final int OFFSET_ACTOR_PROGRESS;
	static final int OFFSET_CAMERA_LOCKED2;
	/**
	 * Packed save record: fixed fields fill offsets 1 to 149, the digit buffer starts at 150, and
	 * the named OFFSET constants place the rest.
	 */
	static byte[] saveBuffer;



	public static final void loadState() {
		System.out.println("LOAD AssState");
		// Fields lie back to back: a short at 2 ends before the byte at 4, and the five shorts
		// from 5 fill 5 to 14, so a changed width moves every later offset.
		bonusRate = readByte(saveBuffer, 1);   
		cashBonus = readShort(saveBuffer,2);  
		// Cash on hand restarts from the saved cashBonus, since cashOnHand itself is never written
		// by saveGame.
		cashOnHand = cashBonus;
		// Masked to 0..255 so a high byte is not taken as negative.
		ammo = readByte(saveBuffer,4) & 0xFF;
		for (int i=0;i<10;i+=2) {
	   		hitTable[i/2]= readShort(saveBuffer, 5+i);          	   
	   	}
	   	clipWidth = readByte(saveBuffer, 15) & 0xFF;
	   	clipHeight = readShort(saveBuffer,16);
	   	// energyMax is not stored; it is derived from the loaded bonusRate, so it must follow that
	   	// read.
	   	energyMax = levelScores[bonusRate];   
	   	lastX = readByte(saveBuffer,18) & 0xFF; 
	   	lastScore = readShort(saveBuffer,19);   
	   	for (int i=0;i<5;i++) {
	   		itemCounts[i] = readByte(saveBuffer, 21 +i);
			  
	   	}
	   	for (int i=0;i<10;i+=2) {
	   		itemTimers[i/2]= readShort(saveBuffer, 26+i);   
	   	}
		// Item levels are derived from the counts read just above, so this loop must run after
		// them.
		for (int i=0;i<5;i++) {
	        itemLevels[i] = comboBonuses[itemCounts[i]]; 
	   	}
		for (int i=0;i<10;i+=2) { 
	   		animTable[i/2]= readShort(saveBuffer, 128+i);      
			// bestScores is not stored on its own and starts each load as a copy of animTable.
			bestScores[i/2]= animTable[i/2];             	   
	   	}
	   	// Resets the counts to their base values before the loops below add to them; without this,
	   	// repeated loads would keep adding.
	   	for (int i=0; i<5; i++) 
	   	{
	          for (int j=0; j<3; j++)
	          {
	              heightMap[i][j] = Updatable.baseHeightMap[i][j];
	          }
	    }
	   	for (int i=0;i<12;i++) {
	   		bonusCharges[i]= readByte(saveBuffer, 36+i);
	   	}

	   	for (int i=0;i<15;i++) {  
	   		   		enemySlots[i]= readByte(saveBuffer, 113+i);
	   	}
		   	
	   	for (int i=0;i<18;i++) {  
	   		// Only column 0 is restored; column 3 must already hold the category (0, 1 or 2) that
	   		// picks which heightMap count to raise. Example: a row with column 0 equal to 1 and
	   		// column 3 equal to 2 raises heightMap[0][2] by one.
	   		levelTableA[i][0]= readByte(saveBuffer, 48+i);
	   		if (levelTableA[i][0] == 1)		  	
	   		{
	   			if (levelTableA[i][3] == 0)
	   			{
	   				heightMap[0][0]++;				
	   			}				
	   			else if (levelTableA[i][3] == 1)
	   			{
	   				heightMap[0][1]++;
	   			}				
	   			else if (levelTableA[i][3] == 2)
	   			{
	   				heightMap[0][2]++;
	   			}				
	   		}   				   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting as above for the second table, into heightMap row 1.
	   		levelTableB[i][0]= readByte(saveBuffer, 66+i);  
	   		if (levelTableB[i][0] == 1) 
	   		{	
				if (levelTableB[i][3] == 0)
				{
					heightMap[1][0]++;				
				}				
				else if (levelTableB[i][3] == 1)
				{
					heightMap[1][1]++;
				}				
				else if (levelTableB[i][3] == 2)
				{
					heightMap[1][2]++;
				}				
	   		}			   	
	   	}
	   	for (int i=0;i<18;i++) {  
	   		// Same counting for the third table, into heightMap row 2.
	   		costGrid[i][0]= readByte(saveBuffer, 84+i); 
	   		if (costGrid[i][0] == 1)		
	   		{
	   			if (costGrid[i][3] == 0)
	   			{
	   				heightMap[2][0]++;				
	   			}				
	   			else if (costGrid[i][3] == 1)
	   			{
	   				heightMap[2][1]++;
	   			}				
	   			else if (costGrid[i][3] == 2)
	   			{
	   				heightMap[2][2]++;
	   			}				
	   		}			   	
	   	}
		for (int i=0;i<2;i++) {  
		   	// Only two rows here, counted into heightMap row 3.
		   	levelTableD[i][0]= readByte(saveBuffer, 102+i); 
		   	if (levelTableD[i][0] == 1)		
		   	{
				if (levelTableD[i][3] == 0)
				{
					heightMap[3][0]++;				
				}				
				else if (levelTableD[i][3] == 1)
				{
					heightMap[3][1]++;
				 }				
				else if (levelTableD[i][3] == 2)
				{
					heightMap[3][2]++;
				}				
		   	}					   	
		}
		
		chapterIndex=  readByte(saveBuffer, 104); 
		groupIndex=  readByte(saveBuffer, 105); 
		hasKey=  (readByte(saveBuffer, 106) == 1); 
		levelNumber=  readByte(saveBuffer, 107); 
		// An int stored from 108, so the next field starts at 112.
		coins=  readInt(saveBuffer,108); 
		isOverlayOpen=  (readByte(saveBuffer, 112) == 1); 
		bufferReady=  (readByte(saveBuffer, 138) == 1); 
		isPressed=  (readByte(saveBuffer, 139) == 1); 
		isBusy=  (readByte(saveBuffer, 140) == 1); 
		isFiring=  (readByte(saveBuffer, 141) == 1); 
		isJumping=  (readByte(saveBuffer, 142) == 1); 
		storyFlag1=  (readByte(saveBuffer, 143) == 1); 
		storyFlag2=  (readByte(saveBuffer, 144) == 1); 
		godMode=  (readByte(saveBuffer, 145) == 1); 
		isSearching=  (readByte(saveBuffer, 146) == 1); 
		menuIndex=  readByte(saveBuffer, 147); 
		menuSelected=  readByte(saveBuffer, 148); 
		subMenuIndex=  readByte(saveBuffer, 149); 
		// Reads as many bytes as digitCount holds now, matching the count saveGame wrote.
		for (int i=0;i<digitCount;i++) {    
			digitBuffer[i]= readByte(saveBuffer, 150+i);      
	   	}
		bonusCount2 =readByte(saveBuffer, OFFSET_BONUS_COUNT2);
		cameraY=  readByte(saveBuffer, OFFSET_CAMERA_Y);
		bossActive=  (readByte(saveBuffer, OFFSET_BOSS_ACTIVE) == 1);
		gems = attackStat = 100;
		phase= readByte(saveBuffer, OFFSET_PHASE);
		livesCount= readByte(saveBuffer, OFFSET_LIVES_COUNT);
		
		for (int i=0;i<24;i++) {    
			lineStarts[i]= readByte(saveBuffer, OFFSET_LINE_STARTS+i);   
	   	}
		for (int i=0;i<24;i++) {    
			lineEnds[i]= readByte(saveBuffer, OFFSET_LINE_ENDS+i);  
	   	}
		for (int i=0;i<4;i++) {    
			columnSizes[i]= readByte(saveBuffer, OFFSET_COLUMN_SIZES+i);  
	   	}
		storedCount= readByte(saveBuffer, OFFSET_STORED_COUNT);  
		lives= readByte(saveBuffer, OFFSET_LIVES);  
		coinCount2= readByte(saveBuffer, OFFSET_COIN_COUNT2);
		// The single stored byte sets both gems and attackStat, because saveGame writes only
		// attackStat.
		gems = attackStat = readByte(saveBuffer, OFFSET_ATTACK_STAT); 
		Actor.progress= readByte(saveBuffer, OFFSET_ACTOR_PROGRESS); 
		// Stored inverted: saveGame writes 0 when true, so a 0 here reads back as true.
		cameraLocked2=  (readByte(saveBuffer, OFFSET_CAMERA_LOCKED2) == 0);
		
		System.out.println("Load s_missionNum "+phase);
	}
	// Completes the current step once all of its required inputs have been seen.
	private static void updateInputState() {
		// Input is ignored entirely while gameOver2 is set.
		if (gameOver2) {
			return;
		}
	
		switch (lastKey) {
			case 1:
				return;
			case 2:
				// This step needs flagE first and then all four other flags; stepComplete is
				// raised on the call after the last flag is set.
				if (flagA && flagB && flagC && flagD && flagE) {
					stepComplete = true;
				}
				// Once flagE is set, the prompt for each flag not yet set is redrawn every call,
				// so it animates until pressed.
				if (!flagA && flagE) {
					showDialogMain();
				}
				if (!flagB && flagE) {
					showDialogA();
				}
				if (!flagC && flagE) {
					showDialogB();
				}
				if (!flagD && flagE) {
					showDialogC();
				}
				// Each key mask sets one flag; presses only count once flagE is set.
				if (isJustPressed(1024)) {
					flagE = true;
				}   
				if (flagE) {
					if (isJustPressed(4112)) {
						flagB = true;
					}
					if (isJustPressed(8256)) {
						flagC = true;
					}   
					if (isJustPressed(16388)) {
						flagA = true;
					}   
					if (isJustPressed(33024)) {
						flagD = true;
						return;
					}
				}
				break;
			case 0:
				// Same as step 2 without the flagE gate: the four prompts show from the start.
				if (flagA && flagB && flagC && flagD) {
					stepComplete = true;
				}
				if (!flagA) {
					showDialogMain();
				}
				if (!flagB) {
					showDialogA();
				}
				if (!flagC) {
					showDialogB();
				}
				if (!flagD) {
					showDialogC();
				}
				if (isJustPressed(4112)) {
					flagB = true;
				}
				if (isJustPressed(8256)) {
					flagC = true;
				}   
				if (isJustPressed(16388)) {
					flagA = true;
				}   
				if (isJustPressed(33024)) {
					flagD = true;
					return;
				}
				break;
			case 3:
				// Completes once the first cell has been unlocked in drawItemPicker.
				if (cellLocked[0]) {
					stepComplete = true;
					return;
				}
				break;
			case 4:
				// Completes once the purchase menu has stored an index in bonusCount2 or cameraY;
				// it waits only while both are negative.
				if (bonusCount2 < 0 && cameraY < 0) {
					break;
				}
				stepComplete = true;
				return;
			default:
				if (effectTimer > 0) {
					if (effectTimer == 50) {
						// The effect id is 6 + lastKey, so lastKey 5 spawns effect 11, drawn 30
						// pixels above focusActor.
						if (lastKey <= 7) {
							focusActor.spawnEffect(6+lastKey, focusActor.posX, focusActor.posY - 30);
						}
					}
					effectTimer--;
				}
				break;
				
		}
	}
	/**
	 * Each prompt helper places its own actor 30 pixels above focusActor, applies the camera
	 * offset and advances one frame of a fixed animation (22 to 25).
	 */
	private static void showDialogC() {
		dialogBoxC.setAnimation(24);
		dialogBoxC.posX = focusActor.posX;
		dialogBoxC.posY = focusActor.posY - 30;
		dialogBoxC.setOffset(cameraX2, cameraY3);
		dialogBoxC.advanceFrame();
	}
	private static void showDialogB() {
		dialogBoxB.setAnimation(23);
		dialogBoxB.posX = focusActor.posX;
		dialogBoxB.posY = focusActor.posY - 30;
		dialogBoxB.setOffset(cameraX2, cameraY3);
		dialogBoxB.advanceFrame();
	}
	private static void showDialogA() {
		dialogBoxA.setAnimation(25);
		dialogBoxA.posX = focusActor.posX;
		dialogBoxA.posY = focusActor.posY - 30;
		dialogBoxA.setOffset(cameraX2, cameraY3);
		dialogBoxA.advanceFrame();
	}
	private static void showDialogMain() {
		menuActor.setAnimation(22);
		menuActor.posX = focusActor.posX;
		menuActor.posY = focusActor.posY - 30;
		menuActor.setOffset(cameraX2, cameraY3);
		menuActor.advanceFrame();
		
	}

	public static final void saveGame() {
		System.out.println("Saving Game Data");
		for(int i=0;i<10;i+=2)
		{ 
			// In the first slot, a non-zero Actor.firstHitBonus is saved in place of hitTable[0].
			if (i == 0)
			{
				if (Actor.firstHitBonus != 0)
				{
					writeShort(saveBuffer, 5+i, (short)Actor.firstHitBonus);	
				}
				else
				{
					writeShort(saveBuffer, 5+i, (short)hitTable[i/2]);	
				}			
			}
			else
			{
				writeShort(saveBuffer,5+i, (short)hitTable[i/2]);	
			}
		}
		// Derived fields (cashOnHand, energyMax, itemLevels, bestScores, heightMap) are not
		// written; loadState rebuilds them.
		writeByte(saveBuffer, 1, bonusRate); 
		writeShort(saveBuffer, 2, (short)cashBonus); 
		writeByte(saveBuffer, 4, ammo);
		writeByte(saveBuffer, 15, clipWidth);
		writeShort(saveBuffer, 16, (short)clipHeight);
		writeByte(saveBuffer, 18, lastX);
		writeShort(saveBuffer, 19, (short)lastScore);

		for (int i=0;i<5;i++) {
			writeByte(saveBuffer, 21+i, itemCounts[i]);  		  
		}
		for (int i=0;i<10;i+=2) { 
			writeShort(saveBuffer, 128+i, (short)animTable[i/2]);      
		}
		for (int i=0;i<10;i+=2) {
			writeShort(saveBuffer, 26+i, (short)itemTimers[i/2]); 	  
		}
		for (int i=0;i<12;i++) {
			writeByte(saveBuffer, 36+i, bonusCharges[i]);
		}
		for (int i=0;i<15;i++) {  
			writeByte(saveBuffer, 113+i, enemySlots[i]);
		}  
		// Only column 0 of each table is saved; the other columns come from data already in memory
		// when loading.
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 48+i, levelTableA[i][0]);    		   	
		}
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 66+i, levelTableB[i][0]);  			   	
		}
		for (int i=0;i<18;i++) {  
			writeByte(saveBuffer, 84+i, costGrid[i][0]); 		   	
		}
		for (int i=0;i<2;i++) {  
			writeByte(saveBuffer, 102+i, levelTableD[i][0]); 					   	
		}  
		
		writeByte(saveBuffer, 104, chapterIndex); 
		writeByte(saveBuffer, 105, groupIndex); 
		writeByte(saveBuffer, 106, hasKey ? 1 : 0); 
		writeByte(saveBuffer, 107, levelNumber); 
		writeInt(saveBuffer,108, coins); 
		writeByte(saveBuffer,112, isOverlayOpen ? 1 : 0); 
		writeByte(saveBuffer,138, bufferReady ? 1 : 0); 
		writeByte(saveBuffer,139, isPressed ? 1 : 0); 
		writeByte(saveBuffer,140, isBusy ? 1 : 0); 
		writeByte(saveBuffer,141, isFiring ? 1 : 0); 
		writeByte(saveBuffer,142, isJumping ? 1 : 0); 
		writeByte(saveBuffer,143, storyFlag1 ? 1 : 0); 
		writeByte(saveBuffer,144, storyFlag2 ? 1 : 0); 
		writeByte(saveBuffer,145, godMode ? 1 : 0); 
		writeByte(saveBuffer,146, isSearching ? 1 : 0); 
		writeByte(saveBuffer,147, menuIndex); 
		writeByte(saveBuffer,148, menuSelected); 
		writeByte(saveBuffer,149, subMenuIndex); 
		for (int i=0;i<digitCount;i++) {    
			writeByte(saveBuffer,150+i, digitBuffer[i]);    	   	
		}
		writeByte(saveBuffer, OFFSET_BONUS_COUNT2,bonusCount2);
		writeByte(saveBuffer, OFFSET_CAMERA_Y,cameraY);
		writeByte(saveBuffer, OFFSET_BOSS_ACTIVE,bossActive ? 1 : 0);
		writeByte(saveBuffer, OFFSET_PHASE,phase);
		writeByte(saveBuffer, OFFSET_LIVES_COUNT,livesCount);
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,OFFSET_LINE_STARTS+i, lineStarts[i]);    	   	
		}
		for (int i=0;i<24;i++) {    
			writeByte(saveBuffer,OFFSET_LINE_ENDS+i,lineEnds[i]);    	   	
		}
		for (int i=0;i<4;i++) {    
			writeByte(saveBuffer,OFFSET_COLUMN_SIZES+i,columnSizes[i]);    	   	
		}
		writeByte(saveBuffer, OFFSET_STORED_COUNT,storedCount);
		writeByte(saveBuffer, OFFSET_LIVES,lives);
		writeByte(saveBuffer, OFFSET_COIN_COUNT2,coinCount2);
		writeByte(saveBuffer, OFFSET_ATTACK_STAT,attackStat);
		writeByte(saveBuffer, OFFSET_ACTOR_PROGRESS,Actor.progress);
		// Written inverted to match the read in loadState.
		writeByte(saveBuffer, OFFSET_CAMERA_LOCKED2,cameraLocked2 ? 0 : 1);
		
		
		System.out.println("Save s_missionNum "+phase);
	}
	private static void drawTextAt(Graphics graphics, int value, int x, int y, int anchor) {
		// Converts the number to its decimal string before drawing.
		drawLabel(graphics, value + "", x, y, anchor);
	}

	private static void drawLabel(Graphics graphics, String text, int x, int y, int anchor) {
		int drawX = 0;
		int drawY = 0;
		int glyph = 0;
		// 0x2B combines bits 8, 0x20, 2 and 1; only those anchors need the text measured.
		if ((anchor & 0x2B) != 0) {
			measureText(text);
			if ((anchor & 8) != 0) {
				// Bit 8 shifts left by the full width and bit 1 by half; bit 0x20 shifts up by the
				// height of 12 and bit 2 by 6.
				x -= bonusCount;
			} else if ((anchor & 1) != 0) {
				x -= bonusCount >> 1;
			}
			if ((anchor & 0x20) != 0) {
				y -= brightness;
			} else if ((anchor & 2) != 0) {
				y -= brightness >> 1;
			}
		}
		drawX = x;
		drawY = y;
		for (int i=0; i<text.length(); i++) {
			char ch;
			// Maps a character to a glyph of sprite 11: '0' becomes glyph 15 and '9' glyph 24.
			glyph = (ch = text.charAt(i)) - 48 + 15;
			// Looks up the glyph's advance width through its entry in glyphIndex, scaled by 4
			// because the shift binds after the addition.
			int widthIndex = sprites[11].glyphWidths[sprites[11].glyphIndex[glyph] + 0 << 2] & 255;
			// Strings of one or two characters are shifted right.
			if (text.length() == 2) {
				sprites[11].drawFrame(g, glyph, drawX + 9, drawY, 0, 0, 0);
			} else if (text.length() == 1) {
				sprites[11].drawFrame(g, glyph, drawX + 18, drawY, 0, 0, 0);
			} else {
				sprites[11].drawFrame(g, glyph, drawX, drawY, 0, 0, 0);
			}
			drawX += (sprites[11].glyphData[widthIndex] & 255) + 0;
		}
	}

	private static void measureText(String text) {
		int glyph = 0;
		int widthIndex = 0;
		// Width is summed over all glyphs with the same lookup drawLabel uses; the height is a
		// fixed 12.
		bonusCount = 0;
		brightness = 12;
		int width = 0;
		for (int i=0; i<text.length(); i++) {
			char ch;
			glyph = (ch = text.charAt(i)) - 48 + 15;
			widthIndex = sprites[11].glyphWidths[sprites[11].glyphIndex[glyph] + 0 << 2] & 255;
			width += (sprites[11].glyphData[widthIndex] & 255) + 0;
		}
		if (width > bonusCount) {
			bonusCount = width;
		}
	}
	
	private static void clearMenuArea() {
		// Resets the clip to the full 240 by 320 screen before drawing the footer.
		g.setClip(0, 0, 240, 320);
	   	drawFooter(getString(0, 27), "");
	}

	private static void drawPurchaseMenu() {
		g.setColor(0x333333);
		g.fillRect(32, 60, 180, 225);
		cursor.animation.drawFrame(g, 1, 120, 160, 0, 0, 0);      
		clearMenuArea();
		// Draws a window of four rows out of the twelve entries, rows 28 pixels apart. Example:
		// comboCount 2 and drawLevelIcon 4 put the cursor on row 2 at y 119 + 56 = 175.
		for (int entryIndex = 0; entryIndex < 4; entryIndex++) {
			int i = entryIndex + comboCount;
			int color = 16777215;
			if (drawLevelIcon == i)
			{
				cursor.setAnimation(0);
				cursor.posX = 108;
				cursor.posY = 119 + 28 * entryIndex;
				cursor.setOffset(0, 0);
				cursor.advanceFrame();
			}
			sprites[17].drawFrame(g, i + 27, 61-(entryIndex), 109 + 29 * entryIndex, 0x24, 0, 0);
			drawColoredText(g,color, "" + bonusCharges[i], 184, 120 + 28 * entryIndex, 40);
			drawColoredText(g,color, getString(0,414+i), 76, 120 + 28 * entryIndex, 36);
		}
		
		// The description shown follows the selected entry.
		fillentry(g, 0xffff, getString(0, 91+drawLevelIcon), 120, 220, 17, 230, 4);
		// Scroll arrows: only down on the first entry, only up on the last.
		if (drawLevelIcon == 0) {
			cursor.animation.drawFrame(g, 51, 200, 195, 0, 0, 0);
		} else if (drawLevelIcon == 11) {
			cursor.animation.drawFrame(g, 50, 200, 105, 0, 0, 0);
		} else {
			cursor.animation.drawFrame(g, 50, 200, 105, 0, 0, 0);
			cursor.animation.drawFrame(g, 51, 200, 195, 0, 0, 0);
		}
		// The two banners each stay for 10 frames, counted by cameraZ and hintCount, then clear
		// themselves.
		if (isCameraLocked) {
			g.setColor(0);
			g.fillRect(49, 114, 142 , 92);
			drawColoredText(g,0xffffff, getString(0,59), 120, 160, 3);
			cursor.animation.drawFrame(g, 46, 120, 160, 0, 0, 0);
			cameraZ++;
			if (cameraZ >= 10) {
				isCameraLocked = false;
				cameraZ = 0;
			}
		}
		if (gameOver) {
			g.setColor(0);
			g.fillRect(49, 114, 142 , 92);
			drawColoredText(g,0xffffff, getString(0,60), 120, 160, 3);
			cursor.animation.drawFrame(g, 46, 120, 160, 0, 0, 0);
			hintCount++;
			if (hintCount >= 10) {
				gameOver = false;
				hintCount = 0;
			}
		}
		
		// While the action submenu is open, keys act on it and the list below does not scroll.
		if (activeBlock != null) {
			for (int i = 0; i < 4; i++) {
				int entry = comboCount + i;
				if (drawLevelIcon == entry) {
					cursor.animation.drawFrame(g, 44, 121, 131+ 28 * i, 0, 0, 0);
					if (menuCursor >= 3)
					{
						menuCursor = 0;
					}
					for (int j = 0; j < actionTable[5].length; j++) {
						String label = getString(0, actionTable[5][j] );
						int color = 16777215;
						if (j == menuCursor) {
							cursor.animation.drawFrame(g, 47, 120, 121 + j * 25 + 28 * i, 0, 0, 0);
						}
						drawColoredText(g,color, label, 120, 121 + j * 25 + 28 *i, 3);
					}
				}
			}
			if (isJustPressed(65568)) {
				// Action 73 spends the selected bonus if a charge is left and shows the gameOver
				// banner.
				if (actionTable[5][menuCursor] == 73) {
					menuCursor = 1;
					if (bonusCharges[drawLevelIcon] > 0) {
						applyBonus(drawLevelIcon);
						gameOver = true;
					}
					activeBlock = null;
				} else if (actionTable[5][menuCursor] == 74) {
					if (bonusCharges[drawLevelIcon] > 0) {
						bonusCount2 = drawLevelIcon;
						isCameraLocked = true;
					}
					activeBlock = null;
					saveGame();
					saveOrLoad(true);
				} else if (actionTable[5][menuCursor] == 75) {
					if (bonusCharges[drawLevelIcon] > 0) {
						cameraY = drawLevelIcon;
						isCameraLocked = true;
					}
					activeBlock = null;
					saveGame();
					saveOrLoad(true);
				}
			} else if (isJustPressed(131072)) {
				activeBlock = null;
			}
			handleMenuInput(3);
		} else {
			// Moving above the window scrolls it up by one entry; drawLevelIcon never goes below
			// 0.
			if (isJustPressed(16388)) {
				cursor.restartAnimation(0);
				if (drawLevelIcon > 0) {
					drawLevelIcon--;
				}
				if (drawLevelIcon < comboCount) {
					comboCount--;
					scrollY -= 11;
					if (scrollY < 125) {
						scrollY = 125;
					}
				}
			} else if (isJustPressed(33024)) {
				cursor.restartAnimation(0);
				if (drawLevelIcon < 11) {
					drawLevelIcon++;
				}
				// Moving past the fourth visible row scrolls the window down by one; drawLevelIcon
				// stops at 11.
				if (drawLevelIcon - comboCount >= 4) {
					comboCount++;
					scrollY += 11;
					if (scrollY > 209) {
						scrollY = 209;
					}
				}
			} else if (isJustPressed(65568)) {
				if (activeBlock == null) {
					// Opening the submenu reuses the existing object if there is one.
					activeBlock = new Actor();
					activeBlock.animation = sprites[11];
				}
				activeBlock.posX = 183;
				activeBlock.posY = 100;
			} else if (isJustPressed(131072)) {
				if (menuCursor != 0) {
					menuCursor = 1;
					screenActor.setAnimation(3);
				}
				
				setState(31);
			}
		}
	}

	/**
	 * Draws the cell grid; a cell can be unlocked only once the cell before it is.
	 */
	private static void drawItemPicker() {
		clearMenuArea();
		cursor.animation.drawFrame(g, 5, 120, 160, 0,
				0, 0);

		// Weapon types 1 to 4 each loop the hand animation at their own speed and height; type 1
		// shows a new frame every 3 ticks over 4 frames.
		int weaponType = Actor.weaponType;
		if (weaponType != 0) {
			int frame;
			if (weaponType == 1) {
				frame = frameCounter / 3 % 4;
				Actor.handActor.animation.drawAnimationFrame(g, 1, frame, 120, 256, 0, 0, 0);
			} else if (weaponType == 2) {
				frame = frameCounter / 2 % 5;
				Actor.handActor.animation.drawAnimationFrame(g, 1, frame, 120, 240, 0, 0, 0);
			} else if (weaponType == 3) {
				frame = frameCounter / 2 % 4;
				Actor.handActor.animation.drawAnimationFrame(g, 1, frame, 120, 240, 0, 0, 0);
			} else if (weaponType == 4) {
				frame = frameCounter / 2 % 4;
				Actor.handActor.animation.drawAnimationFrame(g, 1, frame, 120, 230, 0, 0, 0);
			}
		}

		for (int i=0; i<cellLocked.length; i++) {
			if (cellLocked[i]) {
				cursor.animation.drawAnimationFrame(g, 1, frameCounter % 4, gridCells[i][0], gridCells[i][1], 0, 0, 0);
			}
		}

		// Maps menuCursor to a cell in reverse: 0 gives cell 0, 1 gives cell 4 and 4 gives cell 1.
		// Only menuCursor values 0 to 5 give a valid cell.
		int cell = 5 - menuCursor;
		cell %= 5;
		cursor.setAnimation(3);
		cursor.posX = gridCells[cell][0];
		cursor.posY = gridCells[cell][1];
		cursor.setOffset(0,0);
		cursor.advanceFrame();

		if (isJustPressed(65568)) {
			// Unlocking needs a remaining unlock and, except for cell 0, the cell before it
			// already unlocked.
			if (cellCount > 0 && (cell == 0 || cellLocked[cell - 1])) {
				cellCount--;
				cellLocked[cell] = true;
			}
		} else if (isJustPressed(131072)) {
			// Leaving sets menuCursor to 4 and returns to state 31, as the purchase menu's back
			// key also does.
			menuCursor = 4;

			screenActor.setAnimation(9);
			setState(31);
		}

		handleMenuInput(5);
	}
	
}
