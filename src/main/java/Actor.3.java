import javax.microedition.lcdui.Graphics;

/**
 * Each instance is built from one short[] record: [0] kind, [1] age, [2]/[3] position, [5] initial
 * animation, [6] flag bits (bit 0 sets facingLeft); the meaning of the other slots depends on
 * kind.
 */
public final class Actor implements Updatable {
	public boolean airborne;
	public int alpha;
	public Actor child;
	public Actor child2;
	public int kind;
	public int posX;
	public int posY;
	public int[] bounds;
	public Animation sprite;

	public static Graphics canvasGraphics;
	public static boolean flipped = false;
	public int state = -1;
	public boolean facingLeft;
	public int level = 1;
	public int velX;
	public int velY;
	public int accelY;
	public int[] hitBox;
	public int[] attackBox;
	// fixed-point copies of posX and posY
	public int worldX;
	public int worldY;
	public int param;
	public int duration;
	boolean isAttacking = false;
	public static int combo = 0;
	public int action;
	public static boolean hasAction;
	public int attribute;
	public int actionCode;
	public int bombs;
	public static int idleTimer;
	public int cooldown;
	public int elapsedTicks;
	public int bulletCount;
	public int dashStep;
	public int coins;
	public int ammo;
	public boolean armed2 = false;
	public static final int[] speedTable = { 800, 800, 800 };
	public static final int[] bonusTable = { 150, 200, 250 };
	public int aiMode = 0;
	public int actionType;
	public int nearbyCount;
	public int flags;
	public int spawnFlags;
	public int age;
	public int animFrame;
	public Actor parent;
	public static boolean paused;
	boolean flagA = false;
	boolean flagB = false;
	public static int globalTick;
	static boolean ghostFlag;
	public static Actor current;
	static boolean ambushing;
	public static int bonusCount3;
	public static int attackType;

	public Actor(short[] params) {
		this.age = params[1];
		this.posX = params[2];
		this.posY = params[3];
		// worldX/worldY hold the position shifted left by 8, so one pixel is 256 units; posX 10
		// becomes worldX 2560.
		this.worldX = this.posX << 8;
		this.worldY = this.posY << 8;
		this.kind = params[0];
		this.facingLeft = (params[6] & 1) != 0;
		this.flags = params[6];
		// A tileToFrameMap entry of -1 means the kind has no animation, so sprite stays null and
		// any later sprite.frame write for that kind would throw.
		if (tileToFrameMap[this.kind] != -1) {
			sprite = Game.loadAnimation(tileToFrameMap[this.kind]);
		}

		switch (this.kind) {
			case 0:
				this.action = 101;
				this.attribute = 2;
				this.health = 3;
				break;
			case 70:
				this.param = params[4];
				this.action = 100;
				this.health = speedTable[Game.difficulty];
				break;
			case 76:
				this.action = 99;
				break;
			case 77:
				this.action = 101;
				this.attribute = 2;
				this.health = 3;
				this.velY = -2560;
				// The shared params array is changed in place to kind 76 before the child is
				// built, so the caller's record reads as kind 76 after this constructor returns.
				params[0] = 76;
				// The child gets the same record and position but kind 76, which sets its action
				// to 99.
				this.child2 = new Actor(params);
				break;
			case 46:
				// Bit 32 of the record's flags adds bits 128 and 32 (160); bit 128 later keeps
				// update from drawing the actor.
				if ((params[6] & 32) != 0) {
					this.flags |= 160;
				}
				this.action = 200;
				break;
			case 10:
				if ((params[6] & 32) != 0) {
					this.flags |= 160;
				}
				this.action = 200;
				break;
			case 80:
				this.action = 100;
				this.bulletCount = params[4];
				this.param = params[7];
				this.dashStep = params[9];
				break;
			case 84:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.child2 = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 400;
				this.actionCode = params[10];
				this.cooldown = params[11];
				this.bombs = params[12];
				this.coins = params[13];
				this.duration = params[14];
				break;
			case 82:
				this.action = 300;
				this.bulletCount = params[4];
				this.param = params[7];
				break;
			case 1:
				this.dashStep = params[13];
				this.coins = params[14];
				this.alpha = params[15];
				this.flags |= 16;
				break;
			case 4:
				this.action = 0;
				this.spawnFlags = params[6];
				this.dashStep = params[11];
				this.duration = params[12];
				this.bombs = params[13];
				this.param = params[14];
				this.bulletCount = params[15];
				if (params[5] == 6) {
					this.flags |= 16;
				}
				break;
			case 83:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.child2 = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 100;
				this.actionCode = params[10];
				this.cooldown = params[11];
				break;
			case 3:
				this.action = 100;
				break;
			case 78:
				this.action = 100;
				this.bulletCount = params[4];
				params[0] = 76;
				this.child2 = new Actor(params);
				this.param = params[7];
				this.dashStep = params[9];
				this.health = 100;
				this.actionCode = params[10];
				this.cooldown = params[11];
				this.bombs = params[12];
				this.coins = params[13];
				this.duration = params[14];
				break;
			case 12:
				this.action = 1;
				this.actionCode = params[7];
				this.level = 2;
				this.dashStep = params[9];
				this.duration = params[10];
				if (params[5] == 46) {
					this.health = 10;
				}
				break;
			case 11:
				this.action = 100;
				// dashStep here takes the spawn X (params[2]), not a dedicated slot as in other
				// kinds.
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				// Flag value 0 or 1 also sets the 160 bits, so a record with no flag bits or only
				// the facing bit starts with bit 128 set.
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 8:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 9:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 5:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				// Game.random(0, 100) > 50 picks aiMode 0, otherwise 1, so each spawn of this kind
				// picks its AI mode at random.
				if (Game.random(
						0, 100) > 50) {
					this.aiMode = 0;
				} else {
					this.aiMode = 1;
				}
				break;
			case 19:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				if (Game.random(0, 100) > 50) {
					this.aiMode = 0;
				} else {
					this.aiMode = 1;
				}
				break;

			case 6:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 7:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 15:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 16:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 18:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 17:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 20:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 21:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 22:
				this.action = 100;
				this.dashStep = params[2];
				this.param = 1;
				this.duration = params[9];
				this.ammo = params[10];
				this.maxHealth = params[11];
				this.health = this.maxHealth;
				this.depth = params[12];
				this.defense = params[13];
				this.chaseRange = params[14];
				if ((params[6] & 32) != 0 || params[6] == 0 || params[6] == 1) {
					this.flags |= 160; // 設置標誌位
				}
				break;
			case 47:
				this.action = 100;
				this.health = bonusTable[Game.difficulty];
				break;
			case 58:
				this.action = 300;
				this.flags |= 128; // 設置標誌位
				this.dashStep = params[7];
				this.coins = params[8];
				this.param = params[9];
				this.actionCode = params[10];
				this.cooldown = params[11];
				break;
			case 57:
				this.action = 300;
				this.flags |= 128; // 設置標誌位
				break;
			case 68:
				this.action = 301;
				break;
			case 71:
				this.action = -1;
				break;
			case 73:
				this.action = 300;
				break;
			case 62:
				this.action = 99;
				this.duration = params[7];
				break;
			case 64:
				this.action = 99;
				this.param = 0;
				if (params[4] == 1) {
					this.param = 1;
				} else if (params[4] == 2) {
					this.param = 2;
				}
				break;
			default:
				break;
			case 60:
				this.action = 100;
				this.dashStep = params[9];
				this.actionCode = params[7];
				this.cooldown = params[8];
				break;
			case 65:
				this.action = 302;
				this.actionCode = params[7];
				break;
			// Kinds 31–41 below only register scenery data in Game's parallel arrays and bump a
			// counter; update skips drawing them as actors.
			case 32:
				this.action = 1;
				Game.kind32X = params[2]; // 初始化全局變量
				Game.kind32Y = params[3]; // 初始化全局變量
				Game.kind32Flags = params[6]; // 初始化全局變量
				break;
			case 31:
				this.action = 1;
				// The count is used as the slot index without a bound check, so more spawns than
				// the array length throw ArrayIndexOutOfBoundsException.
				Game.kind31X[Game.kind31Count] = params[2]; // 初始化位置X
				Game.kind31Y[Game.kind31Count] = params[3]; // 初始化位置Y
				Game.kind31Anim[Game.kind31Count] = params[5];
				Game.kind31Flags[Game.kind31Count] = params[6];
				Game.kind31Frames[Game.kind31Count] = (short) Game.animationSets[28].lookup(Game.kind31Anim[Game.kind31Count]);
				Game.kind31Count++; // 增加計數器
				break;
			case 39:
				this.action = 1;
				Game.kind39X[Game.kind39Count] = params[2]; // 初始化位置X
				Game.kind39Y[Game.kind39Count] = params[3]; // 初始化位置Y
				Game.kind39Anim[Game.kind39Count] = params[5];
				Game.kind39Flags[Game.kind39Count] = params[6];
				Game.kind39Frames[Game.kind39Count] = (short) Game.animationSets[35].lookup(Game.kind39Anim[Game.kind39Count]);
				Game.kind39Count++; // 增加計數器
				break;
			case 41:
				this.action = 1;
				Game.kind41X[Game.kind41Count] = params[2]; // 初始化位置X
				Game.kind41Y[Game.kind41Count] = params[3]; // 初始化位置Y
				Game.kind41Anim[Game.kind41Count] = params[5];
				Game.kind41Flags[Game.kind41Count] = params[6];
				Game.kind41Frames[Game.kind41Count] = (short) Game.animationSets[37].lookup(Game.kind41Anim[Game.kind41Count]);
				Game.kind41Count++; // 增加計數器
				break;
			case 33:
				this.action = 1;
				Game.kind33X[Game.kind33Count] = params[2]; // 初始化位置X
				Game.kind33Y[Game.kind33Count] = params[3]; // 初始化位置Y
				Game.kind33Anim[Game.kind33Count] = params[5];
				Game.kind33Flags[Game.kind33Count] = params[6];
				Game.kind33Frames[Game.kind33Count] = (short) Game.animationSets[30].lookup(Game.kind33Anim[Game.kind33Count]);
				Game.kind33Count++; // 增加計數器
				break;
			case 34:
				this.action = 1;
				Game.kind34X[Game.kind34Count] = params[2]; // 初始化位置X
				Game.kind34Y[Game.kind34Count] = params[3]; // 初始化位置Y
				Game.kind34Anim[Game.kind34Count] = params[5];
				Game.kind34Flags[Game.kind34Count] = params[6];
				Game.kind34Frames[Game.kind34Count] = (short) Game.animationSets[31].lookup(Game.kind34Anim[Game.kind34Count]);
				Game.kind34Count++; // 增加計數器
				break;
			case 14:
				this.actionCode = params[7];
				this.cooldown = params[8];
				this.dashStep = params[9];
				this.coins = params[10];
				this.duration = params[11];
				this.param = params[12];
				this.bombs = params[13];
				break;
		}

		// Kind 1 never gets an animation set here; the kind-79 branch sets bit 64 that is already
		// set, so both branches act the same.
		if (this.kind != 1) {
			if (this.kind == 79 && (this.flags & 64) != 0) {
				this.setAnimation(params[5]);
				this.flags |= 64;
			} else {
				this.setAnimation(params[5]);
			}
		}

		// Kinds 65, 1 and 4 take their bounds from record offsets [7]..[10] relative to the spawn
		// point; kind 58 uses its spawn point plus a size in [12]/[13]; the rest compute bounds
		// from the sprite.
		if (this.kind != 65 && this.kind != 1 && this.kind != 4) {
			if (this.kind == 58) {
				this.bounds = new int[4];
				this.hitBox = new int[4];
				this.attackBox = new int[4];
				this.bounds[0] = this.posX;
				this.bounds[1] = this.posY;
				// bounds is {left, top, right, bottom}: right = left + width, bottom = top +
				// height.
				this.bounds[2] = this.bounds[0] + params[12];
				this.bounds[3] = this.bounds[1] + params[13];
			} else {
				this.getBounds();
			}
		} else {
			this.bounds = new int[4];
			this.hitBox = new int[4];
			this.attackBox = new int[4];
			this.bounds[0] = this.posX + params[7];
			this.bounds[1] = this.posY + params[8];
			this.bounds[2] = this.bounds[0] + params[9];
			this.bounds[3] = this.bounds[1] + params[10];
			if (this.kind == 1) {
				this.hitBox[0] = this.posX;
				this.hitBox[1] = this.posY;
				this.hitBox[2] = this.hitBox[0] + params[11];
				this.hitBox[3] = this.hitBox[1] + params[12];
			}
		}

	}

	/**
	 * parameter1 selects the command: 0 adds parameter2 to action, 1 edits flag bits, 2 removes
	 * this actor from the game.
	 */
	final void applyCommand(int parameter1, int parameter2) {
		switch (parameter1) {
			case 0 :
				if (parameter2 != 0) {
					this.action += parameter2;
				}
				break;
			case 1 :
				if (parameter2 == 1) {
					// -33 clears only bit 32; value 0 sets it, value 2 sets bit 16.
					this.flags &= -33;
				} else if (parameter2 == 0) {
					this.flags |= 32;
				} else if (parameter2 == 2) {
					this.flags |= 16;
				}
				break;
			case 2 :
				Game.removeActor(this);
		}

	}

	/**
	 * Draws the actor, then advances its animation, and always returns true, so the caller never
	 * drops it through this result.
	 */
	public final boolean update() {
		// Bit 16 makes drawing depend on isNearPlayer; without it the actor is drawn everywhere.
		if ((this.flags & 16) == 0 || this.isNearPlayer()) {
			if (this.kind == 64) {
				this.drawTail(canvasGraphics);
			} else {
				// In stage type 3 these kinds pick frame 0 or 1 from the static flipped flag
				// rather than from their own animation.
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 78) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 49) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}
				if (Game.stageTypes[Game.stage] == 3 && this.kind == 76) {
					if (this == Game.player.child2) {
						sprite.frame = 0;
					} else {
						sprite.frame = 1;
					}
				}
				if (this.kind == 2) {
					if (flipped) {
						// Kind 2 keeps frames in two groups of three: bombs picks the frame, and
						// flipped moves it to the second group.
						sprite.frame = bombs + 3;
					} else {
						sprite.frame = bombs;
					}
				}
				if (this.kind == 75) {
					if (flipped) {
						sprite.frame = 5;
					} else {
						sprite.frame = 2;
					}
				}

				if (this.kind == 48) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}
				if (this.kind == 60) {
					if (flipped) {
						sprite.frame = 3;
					} else {
						sprite.frame = 2;
					}
				}

				if (this.kind == 72) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}

				if (this.kind == 59) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}
				if (this.kind == 53) {
					if (flipped) {
						sprite.frame = 1;
					} else {
						sprite.frame = 0;
					}
				}

				// Bit 128 hides the actor; the listed scenery kinds show only when isSceneryCulled
				// is false, and kinds 31–41 are never drawn here.
				if ((this.flags & 128) == 0
						&& (this.kind != 13 && this.kind != 12 && this.kind != 44
								&& this.kind != 45 && this.kind != 35
								&& this.kind != 36 && this.kind != 37
								&& this.kind != 38 && this.kind != 40
								&& this.kind != 42 && this.kind != 42 && this.kind != 45
								|| !isSceneryCulled())
						&& this.kind != 31 && this.kind != 32
						&& this.kind != 33 && this.kind != 34 && this.kind != 39
						&& this.kind != 41) {
					if (this.bounds != null
							&& (this.kind == 11 || this.kind == 17 || this.kind == 15
									|| this.kind == 16 || this.kind == 8
									|| this.kind == 7 || this.kind == 5
									|| this.kind == 6 || this.kind == 0
									|| this.kind == 81 || this.kind == 19
									|| this.kind == 9 || this.kind == 21 || this.kind == 22)
							&& canShow(this.kind)) {
						// shadow ellipse, at least 34 pixels wide
						int x = this.bounds[0] - Game.cameraX;
						// The shadow sits 5 pixels above the foot line so it lies under the
						// sprite.
						int y = this.posY - Game.cameraY - 5;
						int width = this.bounds[2] - this.bounds[0];
						int height = 0;
						if (width < 34) {
							// A narrow actor gets a shadow widened to 34 and centred; width 20
							// moves x left by (34-20)>>1 = 7.
							x -= 34 - width >> 1;
							width = 34;
						}

						canvasGraphics.setColor(0);
						canvasGraphics.fillArc(x, y, width, 15, 0, 360);
					}

					switch (this.kind) {
						case 3 :
							if (this.armed2) {
								this.flags = 1;
							}
							break;
						default :
							break;
						case 81 :
							// Kind 81 takes its facing from the player each frame by overwriting
							// all of flags with 0 or 1.
							this.flags = Game.player.facingLeft ? 1 : 0;
					}

					switch (this.kind) {
						default :
							if (this.kind == 0 && hasAction) {
								snapToCamera();
							}

							this.draw(Game.cameraX, Game.cameraY);
							break;
						case 13 :
							// For these kinds canAct toggles between paired states (9↔10, 2↔3, …)
							// so one state shows the active look and its partner the idle one.
							if (this.canAct()) {
								if (this.state == 9) {
									this.state = 10;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 10) {
									this.state = 9;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
							break;
						case 35 :
							if (this.canAct()) {
								if (this.state == 2) {
									this.state = 3;
								}

								if (this.state == 4) {
									this.state = 5;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 3) {
									this.state = 2;
								}

								if (this.state == 5) {
									this.state = 4;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
							break;
						case 40 :
							if (this.canAct()) {
								if (this.state == 0) {
									this.state = 1;
								}

								if (this.state == 2) {
									this.state = 3;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 1) {
									this.state = 0;
								}

								if (this.state == 3) {
									this.state = 2;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
							break;
						case 42 :
							if (this.canAct()) {
								if (this.state == 18) {
									this.state = 19;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 19) {
									this.state = 18;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
							break;
						case 43 :
							if (this.canAct()) {
								if (this.state == 14) {
									this.state = 15;
								}

								if (this.state == 16) {
									this.state = 17;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 15) {
									this.state = 14;
								}

								if (this.state == 17) {
									this.state = 16;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
							break;
						case 45 :
							if (this.canAct()) {
								if (this.state == 12) {
									this.state = 13;
								}

								if (this.state == 15) {
									this.state = 14;
								}

								this.draw(Game.cameraX, Game.cameraY);
							} else {
								if (this.state == 13) {
									this.state = 12;
								}

								// In kind 45 the second pair runs the other way from the first:
								// active maps 15 to 14.
								if (this.state == 14) {
									this.state = 15;
								}

								this.draw(Game.cameraX, Game.cameraY);
							}
					}
				}
			}
		}

		// While paused, animation moves only on frames where frameCount is a multiple of
		// globalTick; globalTick must not be 0 then or the modulo throws.
		if (paused && Game.frameCount % globalTick != 0) {
			return true;
		} else {
			if (!Game.frozen) {
				this.advanceFrame();
			}

			return true;
		}
	}

	public static final boolean canShow(int params) {
		return true;
	}

	public final void onEvent(int event, int value1, int value2, Actor obj) {
		// A type-4 hit taken while the player is in a hazard state turns into event 18, which has
		// no case, so it only stops horizontal motion.
		if (event == 4 && isHazard(Game.player.state)) {
			event = 18;
			this.velX = 0;
		}

		switch (event) {
			default :
				break;
			case 6 :
				this.setAnimation(value1);
				this.posX = value2;
				this.accelY = 0;
				this.velY = 0;
				this.velX = 0;
				break;
			case 4 :
				// These states ignore the hit; tryAttack runs only when the state test passes.
				if (this.state != 8 && this.state != 14 && this.state != 28
						&& this.state != 29 && this.state != 27
						&& tryAttack(obj)) {
					Game.player.health = 3;
					if (ghostFlag) {
						this.setAnimation(12);
					} else if (ambushing) {
						this.setAnimation(13);
					} else if (Game.random(
							0, 100) > 10) {
						if (attackType == 0) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 1) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 2) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 3) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 4) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						} else if (attackType == 5) {
							if (Game.random(0, 10) > 5) {
								this.setAnimation(8);
							} else {
								this.setAnimation(9);
							}
						}
					} else if (attackType == 0) {
						this.setAnimation(10);
					} else if (attackType == 1) {
						this.setAnimation(10);
					} else if (attackType == 2) {
						this.setAnimation(10);
					} else if (attackType == 3) {
						this.setAnimation(10);
					} else if (attackType == 4) {
						this.setAnimation(10);
					} else if (attackType == 5) {
						this.setAnimation(10);
					}
					// flagA and flagB each clear the player's matching flag instead of spawning
					// the hit effect.
					if (this.flagA) {
						Game.player.flagA = false;
					} else if (this.flagB) {
						Game.player.flagB = false;
					} else {
						this.spawnEffect(7, 14, this.facingLeft, this.posX,
								this.posY);
					}

				}
				break;
			case 8 :
			case 24 :
				this.setAnimation(value1);
				this.accelY = 0;
				this.velY = 0;
				this.velX = 0;
				this.posX = obj.bounds[0];
				this.posY = obj.bounds[1];
				break;
			case 9 :
			case 25 :
				if (this.state == value1) {
					// Velocity is the jump to the target in fixed point; a 3-pixel move gives 3<<8
					// = 768.
					this.velX = obj.bounds[0] - this.posX << 8;
					this.velY = obj.bounds[1] - this.posY << 8;
					this.posX = obj.bounds[0];
					this.posY = obj.bounds[1];
					this.accelY = 1536;
				}
				break;

			case 20 :
			case 28 :
				Game.player.health = 3;
				break;
			case 42 :
				if (this.state != 8 && this.state != 14 && this.state != 28
						&& this.state != 29 && this.state != 30
						&& this.state != 31 && tryAttack(obj)
						&& Game.player.parent != null) {
					// The first test sets 27 or 28 for parent states 10/11; the second test can
					// then override for states 13–17.
					if (Game.player.parent.state == 10) {
						this.setAnimation(27);
					} else if (Game.player.parent.state == 11) {
						this.setAnimation(28);
					}
					if (Game.player.parent.state == 13) {
						this.setAnimation(27);
					} else if (Game.player.parent.state == 14) {
						this.setAnimation(28);
					} else if (Game.player.parent.state == 16) {
						this.setAnimation(30);
					} else if (Game.player.parent.state == 17) {
						this.setAnimation(31);
					}
					this.spawnEffect(7, 14, this.facingLeft, this.posX,
							this.posY);
				}
				break;
			case 45 :
				this.health = 3;
				break;
			case 26 :
				this.facingLeft = obj.facingLeft;
				// Knockback moves 16 pixels per tick (4096 >> 8) in the direction obj faces, with
				// upward speed and gravity 1536.
				this.velX = this.facingLeft ? 4096 : -4096;
				this.velY = -4096;
				this.accelY = 1536;
				break;
			case 29 :
				this.facingLeft = !obj.facingLeft;
				this.velX = this.facingLeft ? 3072 : -3072;
				break;

			case 30 :
				this.setAnimation(value1);
				this.velX = this.velX > 0 ? 1792 : -1792;
				break;

			case 31 :
				// attribute above 1 keeps its value and gains bit 8 (event 31) or bit 4 (event
				// 32).
				if (this.attribute > 1) {
					this.attribute |= 8;
				}
				break;

			case 32 :
				if (this.attribute > 1) {
					this.attribute |= 4;
				} else {
					// within 150 pixels horizontally of the other actor
					int distance;
					// Attribute drops to 0 only when the actors are less than 150 pixels apart
					// horizontally; exactly 150 does not count.
					if ((distance = this.posX - obj.posX) > -150
							&& distance < 150) {
						this.attribute = 0;
					}
				}
				break;

			case 43 :
				if (idleTimer > 0 && !isAttacking) {
					idleTimer--;
				}
				if (Game.comboTimer > 0) {
					Game.comboHits++;
				}
				this.sendEvent(51, 9, 0, 0);
				this.sendEvent(51, 9, 4, 0);
				// sendEvent leaves the new actor in current, which is read here after the second
				// event and before the third replaces it.
				Actor.current.ammo = this.ammo;
				this.sendEvent(51, 9, 8, 0);
				if (Game.stage != 9) {
					this.tick();
				}
				// Bit 9 of the mask (512) is stage 9; 1L keeps the shift in long range for stages
				// up to 63.
				if ((1L << Game.stage & 512L) != 0L) {
					bonusCount3++;
				}
				break;
		}

		// An airborne actor recomputes its bounds after every event, since the events above may
		// have moved it.
		if (this.airborne) {
			this.getBounds();
		}

	}

	public int maxHealth;
	public int health;
	public int depth;
	public int defense;
	public int chaseRange;

	/**
	 * createActor leaves the new actor in current; it becomes this actor's child, and current is
	 * cleared so it is not reused.
	 */
	public final void relocate(int param1, int param2, int param3, int param4) {
		if (this.child != null) {
			this.child = null;
		}

		this.createActor(param1, param2, param3, param4);
		this.child = current;
		current = null;
	}

	/**
	 * Only uses up one random draw; nothing else changes, but removing it would change the later
	 * random sequence.
	 */
	public final void tick() {
		int count = 0;
		Game.random(0, 100);
		int index = 0;
	}

	public final void sendEvent(int event, int value1, int value2, int value3) {
		// value2 >= 24 is implied by value2 >= 27, so this test skips spawning for event 10 when
		// the count slot at value2 (27 or higher) is already above zero.
		if (event == 10 && value2 >= 24 && value2 >= 27 && Game.activeCounts[value2] > 0) {
			;
		} else {
			this.createActor(event, value1, value2, value3);
			Game.addActor(Actor.current);
		}

	}

}
