/*
 * Runs one actor of the play field: table-driven movers and objects set up by spawn and
 * applyParams, and short-lived effects set up by configure. Position is kept in health (x) and
 * timer (y) as 8.8 fixed point, hit points in speedX, and the inherited phase field selects what
 * tick does each frame. tick handles hurt shaking and knockback through moveStep and runs the
 * phase switch. For movers (gravity 1 or 2) it then checks sight and attack range, waits, walks
 * tile by tile through chooseDirection and starts attacks through tryAttack. takeHit lowers hit
 * points and may start a push, knockback or the death phase; resetAi returns an actor to waiting
 * or walking. release and resetFrame hide an actor by clearing renderFlags 0x10, which tick and
 * render check early, while GameEngine tables, tiles, stateFlags, stateBytes and the hero in
 * GameEngine.canvas are shared with the rest of the game.
 */
import javax.microedition.lcdui.Graphics;

final class GameActor extends Sprite implements Shared {
	/**
	 * Clamped to 0..2 by configure type 6, where it selects the image at ammoTable[16 + variant].
	 */
	int variant;
	/**
	 * Walk and facing direction 0..3: chooseDirection uses 0 for up, 1 for right (larger x), 2 for
	 * down and 3 for left, and animMode holds the same direction as the bit 1 << dir.
	 */
	private int frameDir;
	/**
	 * Start of this actor's frame rows in lookupTable; updateAnimation and tryAttack add a row
	 * offset (0, 4, 8, 12 or 16) plus a direction.
	 */
	private int animBase;
	/**
	 * Hurt countdown in ticks; while above zero, tick shakes the actor and a phase 2 walker stands
	 * still.
	 */
	int waitTimer;
	/**
	 * Velocity in 8.8 fixed point for knockback (moveStep) and the phase 12 push; types 10 and 11
	 * reuse velX and velY as the point moveTowards heads for.
	 */
	int velX;
	int velY;
	int targetId;
	/**
	 * Upward speed of the phase 19 fall, subtracted from timer each tick after being lowered by
	 * 512.
	 */
	private int fallSpeed;
	/**
	 * Hit-point cap; -1 makes takeHit ignore hits. speedX holds the current hit points, clamped to
	 * 0..maxHealth.
	 */
	int maxHealth;
	/**
	 * For types 10 and 11 the low byte picks the lookupTable rows at 516 + 4 × byte, and bits 8 to
	 * 15 are the moveTowards rate in pixels.
	 */
	int subType;
	/**
	 * Behaviour bits loaded by applyParams from flagsTable or frameOffsets; configure clears them.
	 */
	int flags2;
	/**
	 * Index of the keyTable entry matched in spawn; render uses it to pick dataTable[8 + slot].
	 */
	private int slot;
	int typeId;
	/** This actor's index in GameEngine.actors. */
	int actorIndex;
	/** Index in the level's entity arrays (activeFlags, actorX, actorY), or -1. */
	int owner;
	int layer;
	/**
	 * Ticks left of a phase 12 push or phase 20 slide, or tiles left to walk before a phase 2
	 * mover stops to wait.
	 */
	int stepCount;
	/**
	 * Fixed-point distance left to the next tile center while walking; chooseDirection sets it to
	 * one tile height.
	 */
	private int stepRemain;
	/**
	 * Attack cooldown, counted down in phase 1 and set to 16 × spriteData byte 7 after an attack;
	 * phase 16 reuses it as a tick counter.
	 */
	private int animTimer;
	/**
	 * Phase 13 counts ticks up to maxTimer; phase 19 treats the value 1 as a one-shot marker to
	 * record groundY.
	 */
	private int effectCounter;
	/**
	 * Height where a phase 19 fall starts and where it lands.
	 */
	private int groundY;
	/**
	 * Start of the per-direction mirror bytes in lookupTable that are passed to setFrameAnim.
	 */
	private int frameBase;
	/**
	 * Blocked directions from getWalkMask; bit d set means direction d cannot be taken.
	 */
	private int walkMask;
	/**
	 * Phase 9 starts blinking once zOrder drops below it; phase 13 ends when effectCounter reaches
	 * it.
	 */
	private int maxTimer;

	GameActor(int actorIndex) {
		this.actorIndex = actorIndex;
	}

	/**
	 * Packs each allowed attack into its own byte of tmp, then picks one with rnd % count.
	 * Candidate 2 (phase 6) needs flags2 0x30, no ready actors, a free slot and renderFlags
	 * 0x20000 clear; candidate 3 (phase 5) needs flags2 0x1C0, no actor of type 10 or 11 and a
	 * free slot; candidate 1 (phase 4) needs flags2 0x200. Example: candidates 2 and 1 give tmp
	 * 0x0102 and count 2; rnd 5 selects byte 1, value 1, phase 4. The attack starts only if
	 * lookupTable has a frame for the current direction.
	 */
	private boolean tryAttack(int rnd) {
		boolean attack = false;
		int count = 0;
		int tmp = 0;
		int shift = 0;
		boolean freeSlot = GameEngine.hasFreeSlot();
		if ((flags2 & 0x30) != 0 && (GameEngine.countReadyActors() == 0)
				&& freeSlot && (renderFlags & 0x20000) == 0) {
			tmp = 2;
			// shift advances only when a candidate is added, so candidates stay packed from byte 0
			// upward.
			shift += 8;
			count++;
		}
		// only while no actor of type 10 or 11 is out
		if ((flags2 & 0x1C0) != 0) {
			if (GameEngine.countActorsOfType(10) == 0
					&& GameEngine.countActorsOfType(11) == 0) {
				if (freeSlot) {
					tmp |= 3 << shift;
					shift += 8;
					count++;
				}
			}
		}
		if ((flags2 & 0x200) != 0) {
			tmp |= 1 << shift;
			count++;
		}
		// random select type, one byte per candidate
		if (count > 0) {
			switch ((tmp >> ((rnd % count) << 3)) & 0xFF) {
			case 1:
				if (GameEngine.lookupTable[animBase + 12 + frameDir] != -1) {
					attack = true;
					phase = 4;
				}
				break;
			case 2:
				if (GameEngine.lookupTable[animBase + 16 + frameDir] != -1) {
					attack = true;
					phase = 6;
				}
				break;
			case 3:
				if (GameEngine.lookupTable[animBase + 16 + frameDir] != -1) {
					attack = true;
					phase = 5;
				}
				break;
			}
		}
		// On success the frame switches to the attack row and the cooldown restarts at 16 ×
		// spriteData byte 7.
		if (attack) {
			updateAnimation();
			animTimer = 16 * (GameEngine.spriteData[(typeId << 4) + 7] & 0xFF);
		}
		return attack;
	}

	/**
	 * Hides the actor: tick and render skip any actor whose renderFlags 0x10 is clear; phase and
	 * paint bits drop to zero.
	 */
	public final void resetFrame() {
		renderFlags &= ~0x10;
		phase = 0;
		Sprite.setPaintBits(this, 0x3F, 0);
	}

	/**
	 * Snaps a fixed-point x to the center of its tile, tile width dimensions[6] pixels. Example
	 * with width 16: x = 37 << 8 lies in tile 2, so 32 + 8 = 40 is returned as 40 << 8.
	 */
	private static int tileCenterX(int x) {
		int w = GameEngine.dimensions[6];
		return (((x >> 8) / w) * w + (w >> 1)) << 8;
	}

	/**
	 * Same as tileCenterX, applied to y with tile height dimensions[7].
	 */
	private static int tileCenterY(int y) {
		int h = GameEngine.dimensions[7];
		return (((y >> 8) / h) * h + (h >> 1)) << 8;
	}

	/**
	 * Subtracts den from the hit points in speedX and returns false only when maxHealth is -1. A
	 * kill sets renderFlags 0x40000 and phase 21, which tick handles next; a survivor may be
	 * pushed one tile (flags2 0x10000) and knocked back (flags2 8).
	 */
	public final boolean takeHit(int den, boolean event, int hitType, int hitW, int risk) {
		// The shared generator advances on every call, even when the hit is ignored.
		GameEngine.random.nextInt();
		if (maxHealth == -1)
			return false;

		// The hit effect goes at the center of box 0..3, converted to pixels.
		int hitX = (boxes[0] + boxes[2]) >> 1;
		int hitY = (boxes[1] + boxes[3]) >> 1;
		GameEngine.addTimer(den, health + hitX >> 8, timer + hitY >> 8,
				hitType, frameWidth >> 1, frameHeight >> 1, 0);
		// In canvas mode 10 a hit shows its effect but costs no hit points.
		if (GameCanvas.mode != 10) {
			speedX -= den;
		}
		if (speedX < 0) {
			speedX = 0;
		} else if (speedX > maxHealth) {
			speedX = maxHealth;
		}
		// flags2 bit 2 mirrors this actor's hit points into GameEngine.dirtyFlag and raises
		// stateFlags bit 2.
		if ((flags2 & 2) != 0) {
			GameEngine.dirtyFlag = speedX;
			GameEngine.stateFlags |= 2;
		}
		if (den > 0) {
			GameEngine.stateBytes[30]++;
		}
		if (speedX <= 0) {
			// Bit 0x40000 marks the actor dead: resetAi, knockback movement and the sight and
			// walking logic in tick all skip it.
			renderFlags |= 0x40000;
			waitTimer = 0;
			phase = 21;
		} else {
			// push one tile away in the hero's facing direction
			if ((flags2 & 0x10000) != 0 && (phase & 0xC) == 0) {
				velY = 0;
				velX = 0;
				int mx = GameEngine.canvas.lastFrame;
				if (mx == 0) {
					velY = -(GameEngine.dimensions[7] << 8);
				} else if (mx == 2) {
					velY = (GameEngine.dimensions[7] << 8);
				} else if (mx == 3) {
					velX = -(GameEngine.dimensions[6] << 8);
				} else if (mx == 1) {
					velX = GameEngine.dimensions[6] << 8;
				}
				// The push happens only when the destination tile is free; tile value 1 moves from
				// the old tile center to the new one, and phase 12 then covers the tile in 4 ticks
				// at a quarter of the velocity each.
				if (GameEngine.getTileType(0, health + velX, timer + velY) == 0) {
					int x = tileCenterX(health);
					int y = tileCenterY(timer);
					GameEngine.setTile(0, x, y, (byte) 0);
					GameEngine.setTile(0, x + velX, y + velY, (byte) 1);
					phase = 12;
					stepCount = 4;
					velX >>= 2;
					velY >>= 2;
				}
			}
			// knockback
			if (event && (flags2 & 8) != 0
					&& (renderFlags & 0x20) == 0) {
				// Strength shrinks with risk: hitW 0 and risk 0 give 3072 / 5 = 614 and push 3072;
				// risk 60 gives 614 / 4 = 153, which also sets 0x4000 and counts in
				// stateBytes[30]. A result below 23 with risk 50 or more gives no push.
				int tmp = ((hitW + 12) << 8) / 5;
				// Bit 0x20 makes tick run moveStep until the velocity dies out, and blocks another
				// knockback meanwhile.
				renderFlags |= 0x20;
				velY = 0;
				velX = 0;
				int push;
				tmp /= 1 + (risk / 20);
				if (tmp >= 23 && risk >= 50) {
					renderFlags |= 0x4000;
					push = 3072;
					GameEngine.stateBytes[30]++;
				} else if (risk < 50) {
					push = 3072;
				} else {
					push = 0;
				}
				// Knockback is horizontal only: left when the hero's lastFrame is 3, right
				// otherwise.
				if (GameEngine.canvas.lastFrame == 3) {
					velX -= push;
				} else {
					velX += push;
				}
			}
		}
		return true;
	}

	/**
	 * Turns the actor into an effect of the given type at x, y. Each case picks grid size, image
	 * table, image, paint bits and starting phase; an unknown type just hides the actor. The
	 * shared tail sizes the actor, sets its frame and layer, and sets renderFlags 0x10 last so the
	 * actor becomes live. renderFlags and flags2 are reset first, so earlier states such as
	 * 0x40000 or 0x400 do not carry over.
	 */
	public final void configure(int type, int x, int y, int layerIndex, int data, int data2) {
		waitTimer = 0;
		health = x;
		timer = y;
		int bitmaptable = -1;
		int image = 0;
		int gridTbi = 0;
		renderFlags = 1;
		flags2 = 0;
		int gridWidth;
		int gridHeight;
		int brFlags;
		switch (type) {
		case 4:
			gridWidth = 2;
			gridHeight = 2;
			bitmaptable = data;
			phase = 7;
			image = 11;
			brFlags = 0;
			// gridTbi 2 (frame index 8) mirrors the effect when the hero's lastFrame is 3.
			if (GameEngine.canvas.lastFrame == 3) {
				gridTbi = 2;
			} else {
				gridTbi = 0;
			}
			break;
		case 6:
			variant = data;
			if (variant < 0) {
				variant = 0;
			} else if (variant >= 3) {
				variant = 2;
			}
			gridWidth = 1;
			gridHeight = 1;
			bitmaptable = -1;
			phase = 9;
			// zOrder counts down the 144-tick life of phase 9 and maxTimer 48 starts the blinking.
			zOrder = 144;
			maxTimer = 48;
			image = GameEngine.ammoTable[16 + variant] & 0xFF;
			brFlags = 0x04;
			gridTbi = 0;
			break;
		case 7:
			bitmaptable = -1;
			phase = 8;
			gridWidth = 2;
			gridHeight = 2;
			image = 15;
			brFlags = 0;
			if (GameEngine.canvas.lastFrame == 3) {
				gridTbi = 2;
			} else {
				gridTbi = 0;
			}
			break;
		case 8:
		case 15:
			gridWidth = gridHeight = 3;
			bitmaptable = -1;
			phase = 17;
			image = 0;
			if (type == 15) {
				brFlags = 2;
			} else {
				brFlags = 0;
			}
			gridTbi = 0;
			break;
		case 9:
			gridWidth = 1;
			gridHeight = 1;
			bitmaptable = -1;
			phase = 11;
			image = 7;
			brFlags = 0;
			gridTbi = 0;
			break;
		case 10:
		case 11:
			gridWidth = gridHeight = 5;
			phase = 14;
			subType = data;
			// Four entries per row, so a data low byte of n starts at 516 + 4n.
			animBase = 516 + ((data & 0xFF) << 2);
			frameBase = 0;
			renderFlags |= 0x1000;
			flags |= 0xC0000;
			// type 11 heads for the hero, else for an offset packed in data2
			if (type == 11) {
				velX = GameEngine.canvas.health;
				velY = GameEngine.canvas.timer;
			} else {
				// Example: data2 0x0001FFFF gives high half 1 and low half (short) -1, so the
				// target is 192 pixels right and 192 pixels up.
				velX = health + (((data2 >> 16) * 192) << 8);
				velY = timer + (((short) data2 * 192) << 8);
			}
			brFlags = 2;
			// A nonzero speed byte makes phase 14 travel by moveTowards and then turn into a type
			// 4 effect.
			if (((subType >> 8) & 0xff) > 0) {
				brFlags = 34;
			}
			frameDir = 1;
			// Forces computeLayer below.
			layerIndex = -1;
			break;
		case 12:
			gridWidth = gridHeight = 1;
			bitmaptable = -1;
			phase = 9;
			image = data;
			brFlags = 0;
			gridTbi = 0;
			// maxTimer 17 is above the 16-tick life, so this effect blinks from its first tick.
			zOrder = 16;
			maxTimer = zOrder + 1;
			break;
		case 13:
			gridWidth = gridHeight = 2;
			bitmaptable = data;
			phase = 16;
			image = 19;
			brFlags = 0;
			flags |= 0xC0000;
			if (GameEngine.canvas.lastFrame == 3) {
				gridTbi = 2;
			} else {
				gridTbi = 0;
			}
			break;
		case 14:
			bitmaptable = -1;
			phase = 8;
			gridWidth = gridHeight = 5;
			image = 236;
			brFlags = 0;
			break;
		default:
			renderFlags &= ~0x10;
			return;
		}
		GameEngine.configureActor(actorIndex, gridWidth, gridHeight,
				bitmaptable == -1 ? null : GameEngine.imageCacheAlt[bitmaptable],
				type);
		posXFix = GameEngine.localXFine(0, health);
		posYFix = GameEngine.localYFine(0, timer);
		flags &= ~0x10000;
		Sprite.setPaintBits(this, 0x3F, brFlags);
		reset(-1 << 16);
		// Types 10 and 11 take their frame from lookupTable; other types use the fixed image with
		// the mirror choice made above.
		if ((renderFlags & 0x1000) != 0) {
			updateAnimation();
		} else {
			int idx = gridTbi == 0 ? 0 : 8;
			renderFlags &= ~4;
			setFrameAnim(image, (byte) idx, (byte) gridTbi);
		}
		if (layerIndex == -1) {
			layer = computeLayer();
		} else {
			layer = layerIndex;
		}
		renderFlags |= 0x10;
	}

	/**
	 * Returns the actor to idle after an action, except when dead (renderFlags 0x40000). Movers
	 * with flags2 bit 4 snap to their tile center and either wait (phase 1) or, once a wait has
	 * run out (0x8000), start walking (phase 2) in a random direction; other movers always wait.
	 * The wait is randomInRange(animTimer, animTimer + 8) ticks and stepCount randomInRange(2,
	 * 12).
	 */
	private void resetAi() {
		if ((renderFlags & 0x40000) == 0) {
			zOrder = 0;
			phase = 0;
			renderFlags &= ~0x20;
			// Paint bit 0x10 means the actor occupies its tile, so tile value 1 is written back.
			if ((paintBits & 0x10) != 0) {
				GameEngine.setTile(0, tileCenterX(health), tileCenterY(timer),
						(byte) 1);
			}
			if (gravity == 3) {
				byte tmp;
				if (gravity == 3) {
					tmp = GameEngine.dataBytes[typeId * 5 + 1];
				} else {
					tmp = GameEngine.spriteData[(typeId << 4) + 1];
				}
				if (tmp != -1) {
					renderFlags &= ~4;
					setFrameAnim(tmp & 0xFF, (byte) (1 << lastFrame),
							GameEngine.lookupTable[frameBase + lastFrame]);
				}
			} else if (gravity == 1 || gravity == 2) {
				// movers snap back to the tile center
				if ((flags2 & 4) != 0) {
					health = tileCenterX(health);
					timer = tileCenterY(timer);
					if ((renderFlags & 0x8000) == 0) {
						phase = 1;
						zOrder = GameEngine.randomInRange(animTimer, animTimer + 8);
						stepCount = GameEngine.randomInRange(2, 12);
					} else {
						phase = 2;
						// The step per tick is one pixel less than spriteData byte 4, or one more
						// once the hero has been seen (0x40).
						groupMask = stepY = ((GameEngine.spriteData[(typeId << 4)
								+ 4] & 0xFF) - 1) << 8;
						if ((renderFlags & 0x40) != 0) {
							groupMask += 1 << 8;
							stepY += 1 << 8;
						}
						int rnd = GameEngine.random.nextInt() & 0xFF;
						// rnd % 4 picks one of four mapData direction orders.
						chooseDirection(((rnd % 4) << 2), rnd, frameDir);
						renderFlags &= ~0x8000;
					}
				} else {
					phase = 1;
					zOrder = GameEngine.randomInRange(animTimer, animTimer + 8);
					stepCount = GameEngine.randomInRange(2, 12);
				}
				updateAnimation();
			}
			// Screen position is refreshed because x and y may have snapped.
			posXFix = GameEngine.localXFine(0, health);
			posYFix = GameEngine.localYFine(0, timer);
		}
	}

	/**
	 * Frees the actor: unless renderFlags 0x400 is set, the engine gets it back through
	 * releaseActor, and an occupied tile is cleared. translucent replaces it with a type 7
	 * one-shot effect at the same spot; otherwise it is hidden. away adds four addTimer entries,
	 * the first two with 16 and the last two with 10 as sixth argument.
	 */
	public final void release(boolean translucent, boolean away) {
		if ((renderFlags & 0x400) == 0) {
			GameEngine.releaseActor(this);
		}
		if ((paintBits & 0x10) != 0) {
			GameEngine.setTile(0, tileCenterX(health), tileCenterY(timer),
					(byte) 0);
		}
		if (translucent) {
			configure(7, health, timer, -1, -1, 0);
		} else {
			resetFrame();
		}
		if (away) {
			for (int i = 0; i < 4; i++) {
				GameEngine.addTimer(
						(timer + moveY) >> 8,
						(health + moveX) >> 8,
						(timer + moveY) >> 8,
						i,
						0,
						i < 2 ? 16 : 10, 1);
			}
		}
	}

	/**
	 * Picks the next direction and sets stepRemain to one tile height. Wandering actors (flags2
	 * 0x40 clear) try mapData[offset..offset + 3] in order, starting at the second entry when rnd
	 * % 6 is 0 (rnd 12 tries entries 1, 2, 3, 0). Chasing actors order directions toward the hero
	 * and wait when within one tile of the hero's tile center on both axes. With no free direction
	 * the actor also waits.
	 */
	private void chooseDirection(int offset, int rnd, int exchange) {
		int dir = -1;
		walkMask = GameEngine.getWalkMask(0, health, timer, false);
		renderFlags &= ~0x80;
		stepRemain = GameEngine.dimensions[7] << 8;
		// wandering without chasing
		if ((flags2 & 0x40) == 0) {
			int pick = (rnd % 6) == 0 ? 1 : 0;
			byte vcandy = GameEngine.mapData[offset + pick % 4];
			byte vcandx = GameEngine.mapData[offset + (pick + 1) % 4];
			byte vcandz = GameEngine.mapData[offset + (pick + 2) % 4];
			byte vcandw = GameEngine.mapData[offset + (pick + 3) % 4];
			if ((walkMask & (1 << vcandy)) == 0)
				dir = vcandy;
			else if ((walkMask & (1 << vcandx)) == 0)
				dir = vcandx;
			else if ((walkMask & (1 << vcandz)) == 0)
				dir = vcandz;
			else if ((walkMask & (1 << vcandw)) == 0)
				dir = vcandw;
		}
		// chasing the hero
		else {
			int dicx = (GameEngine.canvas.health >> 8)
					/ GameEngine.dimensions[6]
					* GameEngine.dimensions[6]
					+ (GameEngine.dimensions[6] >> 1);
			dicx <<= 8;
			int dicy = (GameEngine.canvas.timer >> 8)
					/ GameEngine.dimensions[7]
					* GameEngine.dimensions[7]
					+ (GameEngine.dimensions[7] >> 1);
			dicy <<= 8;
			int x = Math.abs(health - dicx);
			int y = Math.abs(timer - dicy);
			if (x < stepRemain && y < stepRemain) {
				dir = -1;
			} else {
				int pref1;
				int pref2;
				int pref3;
				int pref4;
				// Horizontal comes first only when the x gap is larger and rnd is even. Example:
				// hero right and below, x gap larger, rnd even gives the order 1, 2, 0, 3: toward,
				// toward, away, away.
				if (x > y && (rnd & 1) == 0) {
					if (timer < GameEngine.canvas.timer) {
						pref2 = 2;
						pref3 = 0;
					} else {
						pref2 = 0;
						pref3 = 2;
					}
					if (health < GameEngine.canvas.health) {
						pref1 = 1;
						pref4 = 3;
					} else {
						pref1 = 3;
						pref4 = 1;
					}
				} else {
					if (health < GameEngine.canvas.health) {
						pref2 = 1;
						pref3 = 3;
					} else {
						pref2 = 3;
						pref3 = 1;
					}
					if (timer < GameEngine.canvas.timer) {
						pref1 = 2;
						pref4 = 0;
					} else {
						pref1 = 0;
						pref4 = 2;
					}
				}
				if ((walkMask & (1 << pref1)) == 0)
					dir = pref1;
				else if ((walkMask & (1 << pref2)) == 0)
					dir = pref2;
				else if ((walkMask & (1 << pref3)) == 0)
					dir = pref3;
				else if ((walkMask & (1 << pref4)) == 0)
					dir = pref4;
			}

		}
		// no free way or hero close by: wait
		if (dir == -1) {
			// Bit 0x80 marks a waiting actor; the wait lasts 10, 15 or 20 ticks and the old facing
			// is restored from exchange.
			renderFlags |= 0x80;
			stepRemain = 0;
			lastFrame = exchange;
			phase = 1;
			zOrder = 10 + 5 * (rnd % 3);
		} else {
			frameDir = dir;
			animMode = (byte) (1 << dir);
		}
	}

	/**
	 * Moves one knockback tick and returns true only on the call that brings a nonzero velocity to
	 * zero. Velocity is clamped to ±4608 (18 pixels); a blocked tile or border reverses that axis
	 * and keeps the old coordinate, and flags2 0x10000000 skips the border tests. Only one axis
	 * decays per call, x first.
	 */
	private boolean moveStep() {
		boolean finished = false;
		if (velX >= 4608) {
			velX = 4608;
		} else if (velX <= -4608) {
			velX = -4608;
		}
		if (velY >= 4608) {
			velY = 4608;
		} else if (velY <= -4608) {
			velY = -4608;
		}
		int nextX = health + velX;
		int nextY = timer + velY;
		// bounce back on blocked tiles or borders
		if (velX != 0) {
			// The x border runs from dimensions[10] to dimensions[10] + dimensions[12] pixels.
			if (GameEngine.getTileType(0, nextX, nextY) != 0
					|| (((nextX >> 8) <= GameEngine.dimensions[10])
					&& ((flags2 & 0x10000000) == 0))
					|| (((nextX >> 8) >= (GameEngine.dimensions[10] + GameEngine.dimensions[12]))
							&& ((flags2 & 0x10000000) == 0))) {
				nextX = health;
				velX = -velX;
			}
		}
		if (velY != 0) {
			// The y test uses nextX after any x bounce; its borders are y ≤ 0 and y ≥ screenHeight
			// pixels.
			if (GameEngine.getTileType(0, nextX, nextY) != 0
					|| ((nextY >= (GameEngine.screenHeight << 8))
					&& ((flags2 & 0x10000000) == 0))
					|| ((nextY <= (0) && ((flags2 & 0x10000000) == 0)))) {
				nextY = timer;
				velY = -velY;
			}
		}
		// Final clamp into the map of dimensions[4] by dimensions[5] pixels.
		if (nextX < 0)
			nextX = 0;
		else if (nextX >= (GameEngine.dimensions[4]) << 8)
			nextX = ((GameEngine.dimensions[4] - 1) << 8);
		if (nextY < 0)
			nextY = 0;
		else if (nextY >= (GameEngine.dimensions[5]) << 8)
			nextY = ((GameEngine.dimensions[5] - 1) << 8);
		health = nextX;
		timer = nextY;
		int DECAY = 1536;
		// Example: velX 3072 moves 12 pixels and drops to 1536; the next call moves 6 and sets
		// 256, since 1536 - 1536 < 256; the third moves 1, zeroes it and returns true.
		if (velX != 0) {
			if (Math.abs(velX) <= (1 << 8)) {
				finished = true;
				velX = 0;
			} else if ((Math.abs(velX) - DECAY) < (1 << 8)) {
				velX = (velX > 0 ? (1 << 8) : -(1 << 8));
			} else {
				velX -= (velX > 0 ? DECAY : -DECAY);
			}
		} else if (velY != 0) {
			if (Math.abs(velY) <= (1 << 8)) {
				finished = true;
				velY = 0;
			} else if ((Math.abs(velY) - DECAY) < (1 << 8)) {
				velY = (velY > 0 ? (1 << 8) : -(1 << 8));
			} else {
				velY -= (velY > 0 ? DECAY : -DECAY);
			}
		}
		return finished;
	}

	/**
	 * Clears the paint bits and starts phase 10, where tick moves the actor with moveTowards at
	 * rate groupMask and hides it at the target height.
	 */
	public final void flyToHero() {
		Sprite.setPaintBits(this, 0x3F, 0);
		// Phase 10 starts at 13 pixels per tick, speeds up by one pixel every tick, and homes on a
		// point 48 pixels above the hero.
		groupMask = 3072;
		phase = 10;
	}

	/**
	 * Picks the frame for the current phase and facing. Phases map to lookupTable rows: 2 and 20
	 * to row 1, 3 and 21 to row 2, 4 to row 3, 5 and 6 to row 4, all others to row 0; a missing
	 * entry (0xFF) falls back to row 0. setFrameAnim runs only when the frame or mirror byte
	 * changes, so a running animation is not restarted every tick.
	 */
	private void updateAnimation() {
		int at = 0;
		switch (phase) {
		case 2:
		case 20:
			at = 1 << 2;
			break;
		case 3:
		case 21:
			at = 2 << 2;
			break;
		case 4:
			at = 3 << 2;
			break;
		case 5:
		case 6:
			at = 4 << 2;
			break;
		case 14:
			at = 0;
			break;
		default:
			at = 0;
			break;
		}
		int idx;
		// face the hero
		if ((renderFlags & 0x40) != 0 && (flags2 & 0x2000) == 0
				&& (flags2 & 0x20000000) == 0) {
			int facex = health - GameEngine.canvas.health;
			int facey = timer - GameEngine.canvas.timer;
			if (Math.abs(facex) < Math.abs(facey)) {
				if (facey > 0) {
					idx = 0;
				} else {
					idx = 2;
				}
			} else {
				if (facex > 0) {
					idx = 3;
				} else {
					idx = 1;
				}
			}
		} else if ((flags2 & 0x20000000) != 0) {
			idx = 1;
		} else {
			idx = frameDir;
		}
		int img;
		if ((img = GameEngine.lookupTable[animBase + at + idx] & 0xFF) == 0xFF) {
			img = GameEngine.lookupTable[animBase + idx] & 0xFF;
		}
		if (getFrameIndex() != img
				|| mirror != (GameEngine.lookupTable[frameBase + idx] & 0xFF)) {
			setFrameAnim(img, animMode,
					(byte) GameEngine.lookupTable[frameBase + idx]);
		}
	}

	/**
	 * Sets up a table-driven actor at X, Y, with Z as gravity and type as typeId, passing the
	 * values through the shared GameEngine.counterA array. Its key byte (spriteData byte 0 for
	 * gravity 1 or 2, dataBytes byte 0 otherwise) is searched in keyTable; the first match i sizes
	 * the actor to i + 8 by i + 6, becomes slot and starts the idle logic. With no match resetAi
	 * is not run.
	 */
	public final void spawn(int X, int Y, int Z, int type) {
		waitTimer = 0;
		GameEngine.counterA[0] = X;
		GameEngine.counterA[1] = Y;
		GameEngine.counterA[2] = Z;
		GameEngine.counterA[3] = type;
		applyParams(GameEngine.counterA);
		int data;
		int share;
		if (gravity == 1 || gravity == 2) {
			data = GameEngine.spriteData[type << 4] & 0xFF;
			share = 0;
		} else {
			data = GameEngine.dataBytes[type * 5] & 0xFF;
			// Non-mover images sit 63 entries after the movers' in cachedImages.
			share = 63;
		}
		for (int i = 0; i < GameEngine.keyTable.length; i++) {
			if (GameEngine.keyTable[i] == data) {
				GameEngine.configureActor(actorIndex,
						i + 8,
						i + 6,
						GameEngine.cachedImages[typeId + share],
						gravity);
				slot = i;
				resetAi();
				return;
			}
		}
	}

	/**
	 * Draws nothing for a hidden actor. The extra image dataTable[6].images[0] goes 12 pixels left
	 * of and 7 above the center of box 4..7. It is drawn for gravity 2 with flags2 0x20000, for
	 * any actor with that flag and hit points left, and for gravity 11 with subType low byte 3.
	 * The image set is then swapped for gravity 1 and for flagged gravity 3 actors before the base
	 * class draws.
	 */
	public final void render(Graphics g) {
		int colorA = 0;
		int colorB = 0;
		boolean drawBar = (flags2 & 0x20000) != 0;
		if ((renderFlags & 0x10) == 0)
			return;
		if ((gravity == 2 && drawBar)
				|| (drawBar && (speedX > 0))
				|| ((gravity == 11) && ((subType & 0xFF) == 0x03))) {
			colorA = GameEngine.offsetX + (((boxes[4] + boxes[6]) >> 1) + posXFix >> 8) - 12;
			colorB = GameEngine.offsetY + (((boxes[5] + boxes[7]) >> 1) + posYFix >> 8) - 7;
			g.drawImage(GameEngine.dataTable[6].images[0], colorA, colorB, Graphics.TOP | Graphics.LEFT);
		}
		if (gravity == 1) {
			imageSet = GameEngine.cachedImages[typeId];
		} else if (gravity == 3 && (flags2 & 0x2000000) != 0) {
			if ((GameEngine.stateFlags & 0x8000) != 0) {
				imageSet = GameEngine.cachedImages[typeId + 63];
			} else {
				imageSet = GameEngine.dataTable[8 + slot];
			}
		}
		super.render(g);
	}

	/**
	 * Loads parameters from data in the order x, y, gravity, type. Resets renderFlags to 0x11 and
	 * clears flags2. Gravity 3 reads flagsTable and dataBytes; gravity 1 and 2 read frameOffsets
	 * and spriteData, including frame rows and hit points (2 × byte 6, or -1 for gravity 2). Hit
	 * points start full and the actor faces down.
	 */
	public final void applyParams(int[] data) {
		targetId = -1;
		slot = -1;
		gravity = (byte) data[2];
		typeId = data[3];
		renderFlags = 17;
		flags2 = 0;
		animTimer = 16 * (GameEngine.spriteData[(typeId << 4) + 7] & 0xFF);
		if (gravity == 3) {
			flags2 = GameEngine.flagsTable[(typeId << 1) + 1];
			Sprite.setPaintBits(this, 0x3F, GameEngine.dataBytes[typeId * 5 + 2] & 0xFF);
			frameBase = 0;
		} else if (gravity == 1 || gravity == 2) {
			flags2 = GameEngine.frameOffsets[(typeId << 2) + 3];
			Sprite.setPaintBits(this, 0x3F, GameEngine.spriteData[(typeId << 4) + 11] & 0xFF);
			if (gravity == 2) {
				maxHealth = -1;
			} else {
				maxHealth = 2 * (GameEngine.spriteData[(typeId << 4) + 6] & 0xFF);
				// flags2 bit 2 publishes the hit-point cap as GameEngine.progressMax, matching the
				// dirtyFlag updates in takeHit.
				if ((flags2 & 2) != 0) {
					GameEngine.dirtyFlag = GameEngine.progressMax = maxHealth;
				}
			}
			renderFlags &= ~4;
			animBase = (GameEngine.spriteData[(typeId << 4) + 1] & 0xFF) << 2;
			frameBase = (GameEngine.spriteData[(typeId << 4) + 12] & 0xFF) << 2;
		}
		speedX = maxHealth;
		health = data[0];
		timer = data[1];
		frameDir = 2;
		lastFrame = 2;
		if ((flags2 & 0x0800) != 0) {
			flags |= 0x10000;
		} else {
			flags &= ~0x10000;
		}
		if ((flags2 & 0x1000) != 0) {
			flags |= 0xC0000;
		}
	}

	/**
	 * Stores and returns the layer: typeId 12 and phase 14 use the center of box 4..7 on screen,
	 * mapped back through localY; others use y in pixels.
	 */
	private int computeLayer() {
		if (typeId == 12 || phase == 14) {
			layer = GameEngine.localY(0, GameEngine.offsetY
					+ (((boxes[5] + boxes[7]) >> 1) + posYFix >> 8));
		} else {
			layer = GameEngine.localY(0, (timer >> 8));
		}
		return layer;
	}

	/**
	 * Runs one frame and always returns 0. Order: contact attack, removal after a finished
	 * animation, hurt shake, knockback, the phase switch, hero contact, then sight and walking for
	 * movers, and last the layer. Phases 7, 9, 10, 11, 12, 13, 14, 16 and 19 return inside the
	 * switch and skip all later steps.
	 */
	public final int tick() {
		// Drawn before the live check, so the generator advances for hidden actors too.
		int rnd = (GameEngine.random.nextInt() & 0xFF);
		if ((renderFlags & 0x10) == 0
				|| (renderFlags & 2) != 0)
			return 0;
		// flags2 0x1000000 attacks with kind 5 whatever overlaps box 4..7 each tick, when that box
		// has width.
		if ((flags2 & 0x1000000) != 0 && boxes[4] != boxes[6]) {
			GameEngine.canvas.collideAndAttack(health + boxes[4], timer + boxes[5], health + boxes[6], timer + boxes[7], this, 5);
		}
		if (GameCanvas.mode == 9
				&& Sprite.isFinished(this)) {
			if (typeId == 18) {
				GameCanvas.mode = 4;
			} else if (typeId == 8) {
				GameEngine.consumeInput(214);
			}
		}
		// removal once the animation is done
		if ((flags2 & 0x100000) != 0) {
			if (Sprite.isFinished(this)) {
				// Marks the linked entity in GameEngine.activeFlags unless renderFlags 0x400 is
				// set.
				if ((renderFlags & 0x400) == 0) {
					GameEngine.activeFlags[owner] |= 0x10;
				}
				waitTimer = 0;
				// spriteData byte 13, when not -1, names the type this actor turns into; otherwise
				// flags2 0x200000 leaves a type 15 effect, else the actor is released.
				if (GameEngine.spriteData[(typeId << 4) + 13] != -1) {
					spawn(health, timer, 1,
							GameEngine.spriteData[(typeId << 4) + 13]);
				}
				else if ((flags2 & 0x200000) != 0) {
					configure(15, health, timer, -1, -1, 0);
				} else {
					release(false, false);
				}
			}
		}
		// hurt shaking
		if (waitTimer > 0) {
			if ((flags2 & 0x10000000) == 0) {
				if (GameEngine.lookupTable[animBase + 8 + lastFrame] != -1 && phase != 3) {
					phase = 3;
					updateAnimation();
				}
				// Shakes by 12 pixels on alternate ticks; renderFlags 4 stays set during the
				// shake.
				renderFlags ^= 0x10000;
				if ((renderFlags & 0x10000) != 0) {
					offsetFix += 3072;
				} else {
					offsetFix -= 3072;
				}
				renderFlags |= 4;
			}
			// Phase 13 holds the hurt countdown.
			if (phase != 13) {
				waitTimer--;
				if (waitTimer <= 0) {
					waitTimer = 0;
					renderFlags &= ~4;
				}
			}
		} else {
			offsetFix = 0;
		}
		if ((renderFlags & 0x20) != 0 && (renderFlags & 0x40000) == 0) {
			if (moveStep()) {
				renderFlags &= ~0x20;
				if (health != tileCenterX(health)
						|| timer != tileCenterY(timer)) {
					// slide back to the tile center
					if ((flags2 & 4) != 0) {
						phase = 20;
						// Example: 8 pixels right of center gives 2048 >> 2 = 512, so phase 20
						// moves back 2 pixels per tick for 4 ticks.
						groupMask = ((health) - tileCenterX(health)) >> 2;
						stepY = ((timer) - tileCenterY(timer)) >> 2;
						stepCount = 4;
					} else {
						resetAi();
					}
				}
			}
		}
		switch (phase) {
		case 18:
			if ((flags2 & 0x400000) != 0 && Sprite.isFinished(this)) {
				if (GameEngine.spriteData[(typeId << 4) + 13] == -1) {
					configure(8, health, timer, -1, -1, 0);
				} else {
					if (GameEngine.getTileType(0, health, timer) != 0) {
						GameEngine.setTile(0, tileCenterX(health),
								tileCenterY(timer), (byte) 0);
					}
					spawn(health, timer, 1, GameEngine.spriteData[(typeId << 4) + 13]);
				}
			}
			// Turns 18 into 0 and falls through into case 3, which returns to idle once no hurt
			// countdown runs.
			phase &= ~0x12;
		case 3:
			if (waitTimer <= 0) {
				resetAi();
			}
			break;
		case 4:
			// typeId 14 stays in phase 4 after its animation.
			if (Sprite.isFinished(this) && typeId != 14) {
				resetAi();
			}
			break;
		case 5:
		case 6:
			if (Sprite.isFinished(this)) {
				// stateFlags 0x80000 records whether the last actor to finish an attack had flags2
				// bit 2; phase 1 uses it to take turns.
				if ((flags2 & 2) != 0) {
					GameEngine.stateFlags |= 0x80000;
				} else {
					GameEngine.stateFlags &= ~0x80000;
				}
				// flags2 0x40000000 sets renderFlags 0x20000, which keeps tryAttack from offering
				// phase 6 again.
				if ((flags2 & 0x40000000) != 0) {
					renderFlags |= 0x20000;
				}
				resetAi();
			}
			else if (Sprite.isFrameEnd(this)) {
				// Fires on a frame end unless hurt, except during a heavy knockback (0x4000) or
				// with flags2 0x10000000.
				if (waitTimer == 0
						|| (renderFlags & 0x4000) != 0
						|| (flags2 & 0x10000000) != 0) {
					// shoot
					if (phase == 5) {
						int pict = rnd;
						GameActor ad = this;
						int typeNum = 10;
						// spriteData bytes 14 and 15 give the shot's offset in pixels from the box
						// center, mirrored in x when mirror bit 0x02 is set.
						int direx = GameEngine.spriteData[(ad.typeId << 4)
								+ 14] << 8;
						int direy = GameEngine.spriteData[(ad.typeId << 4)
								+ 15] << 8;
						if ((ad.mirror & 0x02) != 0) {
							direx = -direx;
						}
						int x = direx
								+ ((ad.boxes[0] + ad.boxes[2]) >> 1);
						int y = direy
								+ ((ad.boxes[1] + ad.boxes[3]) >> 1);
						int tplayerx = x + ad.health;
						int tplayery = y + ad.timer;
						// With both flags2 0xC0 and 0x100, the low bit of rnd picks type 10 or 11.
						if ((ad.flags2 & 0xC0) != 0 &&
								(ad.flags2 & 0x100) != 0) {
							typeNum = (pict & 0x01) == 0 ? 10 : 11;
						} else if ((ad.flags2 & 0x100) != 0) {
							typeNum = 11;
						}
						byte fxType;
						if ((fxType = GameEngine.spriteData[(ad.typeId << 4)
								+ 8]) != -1) {
							// Bytes 8, 9 and 10 packed low to high; byte 8 at -1 means no shot.
							int attrh = (fxType & 0xFF)
									| ((GameEngine.spriteData[(ad.typeId << 4)
											+ 9] & 0xFF) << 8)
									| ((GameEngine.spriteData[(ad.typeId << 4)
											+ 10] & 0xFF) << 16);
							if (typeNum == 10) {
								// offset into mapData for the shot direction
								int rot_dir = 0;
								// Aimed shots pick a mapData pair by the dominant axis toward the
								// hero: 16 when the hero is above, 28 below, 34 left, 22 right;
								// unaimed shots use 22.
								if ((ad.flags2 & 0x80000) != 0) {
									if (Math.abs(ad.health
											- GameEngine.canvas.health) < Math
											.abs(ad.timer
													- GameEngine.canvas.timer)) {
										if (((ad.timer - GameEngine.canvas.timer)) > 0) {
											rot_dir = 16;
										} else {
											rot_dir = 28;
										}
									} else {
										if (((ad.health - GameEngine.canvas.health)) > 0) {
											rot_dir = 34;
										} else {
											rot_dir = 22;
										}
									}
								} else {
									rot_dir = 22;
								}
								// The velocity argument packs the mapData pair as x in the high 16
								// bits and y in the low 16.
								GameEngine.allocSprite(
										tplayerx,
										tplayery,
										10,
										attrh,
										((GameEngine.mapData[rot_dir]) << 16) + ((short) GameEngine.mapData[rot_dir + 1] & 0xFFFF),
										-1,
										0);
								// flags2 0x80 adds the next two pairs, three shots in all.
								if ((ad.flags2 & 0x80) != 0) {
									GameEngine.allocSprite(tplayerx,
											tplayery,
											10,
											attrh,
											((GameEngine.mapData[rot_dir + 2]) << 16) + ((short) GameEngine.mapData[rot_dir + 2 + 1] & 0xFFFF),
											-1, 0);
									GameEngine.allocSprite(tplayerx, tplayery, 10, attrh,
											((GameEngine.mapData[rot_dir + 4]) << 16) + ((short) GameEngine.mapData[rot_dir + 4 + 1] & 0xFFFF),
											-1, 0);
								}
							}
							else {
								GameEngine.allocSprite(
										tplayerx, tplayery, 11, attrh, 1, -1,
										0);
							}
						}
					}
					// spawn copies of this actor
					else {
						GameActor ad = this;
						// Copies are capped at 6 ready actors. Example: 4 ready and flags2 0x10
						// clear, two allocations succeed and count reaches 6. With 0x10 the loop
						// stops after one success; a failed allocation stops it at once.
						int count = GameEngine.countReadyActors();
						int loaded = 6;
						if (count < loaded) {
							int typeNum = ad.typeId;
							int direx = GameEngine.spriteData[(ad.typeId << 4)
									+ 14];
							byte direy = GameEngine.spriteData[(ad.typeId << 4)
									+ 15];
							int x, y;
							if ((ad.mirror & 0x02) != 0) {
								direx = -direx;
							}
							x = direx << 8;
							y = direy << 8;
							// The box center is added only for gravity 1 other than typeId 12, and
							// only x is clamped to the map.
							if (ad.gravity == 1 &&
									ad.typeId != 12) {
								x += (((ad.boxes[0] + ad.boxes[2]) >> 1));
								y += (((ad.boxes[1] + ad.boxes[3]) >> 1));
							}
							x += ad.health;
							y += ad.timer;
							if (x < 0)
								x = 0;
							else if (x >= (GameEngine.dimensions[4]) << 8)
								x = ((GameEngine.dimensions[4] - 1) << 8);
							for (int i = 0; i < 6; i++) {
								int res = GameEngine.allocSprite(x, y, 1, typeNum, -1, 0, 1);
								if (res != -1) {
									count++;
									if (count >= loaded
											|| (ad.flags2 & 0x10) != 0) {
										break;
									}
								} else {
									break;
								}
							}
						}
					}
					// The cooldown restarts at 16 × byte 7 after firing.
					animTimer = GameEngine.spriteData[(typeId << 4) + 7] & 0xFF;
					animTimer <<= 4;
				}
			}
			// A heavy knockback gets one extra moveStep here.
			if ((renderFlags & 0x4000) != 0) {
				moveStep();
				renderFlags &= ~0x4000;
			}
			break;
		case 7:
		case 11:
			// These phases return early, skipping hero contact, sight checks and the layer.
			if (Sprite.isFinished(this)) {
				resetFrame();
			}
			return 0;
		case 8:
			if (Sprite.isFinished(this)) {
				resetFrame();
			}
			break;
		case 9:
			// blink before vanishing
			zOrder--;
			// Example: configure type 6 lives 144 ticks and toggles renderFlags 0x1 on each of its
			// last 48.
			if (zOrder < maxTimer) {
				renderFlags ^= 0x1;
			}
			if (zOrder <= 0) {
				resetFrame();
			}
			return 0;
		case 10: {
			int px = GameEngine.canvas.health;
			int py = GameEngine.canvas.timer - 12288;
			groupMask += 256;
			moveTowards(px, py, groupMask);
			// Hidden once at or above the target height; layer 1028 holds it on a fixed layer
			// meanwhile.
			if (timer <= py) {
				resetFrame();
			}
			layer = 1028;
			return 0;
		}
		case 12:
			// The push started by takeHit: 4 ticks at a quarter tile each.
			health += velX;
			timer += velY;
			stepCount--;
			if (stepCount <= 0) {
				stepCount = 0;
				resetAi();
			}
			layer = GameEngine.localY(0, (timer >> 8));
			return 0;
		case 13:
			// Places a type 8 sprite at a random point of the frame each tick until effectCounter
			// reaches maxTimer (64 from phase 21), then reports the hit, clears stateFlags 0x200
			// and the hero's renderFlags 2, sets stateFlags 0x1000 and releases.
			effectCounter++;
			if (effectCounter >= maxTimer) {
				GameEngine.handleHit(-1, this);
				GameEngine.stateFlags &= ~0x200;
				GameEngine.canvas.renderFlags &= ~2;
				GameEngine.stateFlags |= 0x1000;
				release(false, false);
			} else {
				int pvx = (boxes[0] + boxes[2]) >> 1;
				int pvy = (boxes[1] + boxes[3]) >> 1;
				int sx = GameEngine.randomInRange(0, frameWidth);
				int sy = GameEngine.randomInRange(0, frameHeight);
				int posx = pvx + ((sx - (frameWidth >> 1)) << 8);
				int posy = pvy + ((sy - (frameHeight >> 1)) << 8);
				GameEngine.allocSprite(health + posx, timer + posy, 8, -1, -1, 0, 0);
			}
			return 0;
		case 14:
			computeLayer();
			if (Sprite.isFinished(this)) {
				resetFrame();
			}
			// Travels only when subType bits 8 to 15 are nonzero; reaching the target or a map
			// edge turns the actor into a type 4 effect.
			if (((subType >> 8) & 0xFF) != 0
					&& moveTowards(velX, velY, ((subType >> 8) & 0xFF) << 8)) {
				configure(4, health, timer, -1, -1, 0);
			}
			return 0;
		case 16:
			if (Sprite.isFinished(this)) {
				release(false, false);
			} else if (animTimer++ >= 2) {
				animTimer = 0;
				GameEngine.allocSprite(
						health + (moveX << 8), timer, 14,
						-1, -1, -1, 0);
			}
			// Attacks with kind 2 whatever overlaps box 4..7 each tick.
			GameEngine.canvas.collideAndAttack(health + boxes[4], timer + boxes[5], health + boxes[6], timer + boxes[7], this, 2);
			return 0;
		case 17:
			if (gravity == 15) {
				GameEngine.canvas.collideAndAttack(health + boxes[4],
						timer + boxes[5],
						health + boxes[6],
						timer + boxes[7],
						this,
						4);
			}
			if (Sprite.isFinished(this)) {
				resetFrame();
			}
			break;
		case 19:
			// falls down and lands on the height it started from
			if ((renderFlags & 0x400) == 0) {
				GameEngine.activeFlags[owner] |= 0x10;
			}
			// effectCounter 1, set by phase 21, records the start height once.
			if (effectCounter == 1) {
				groundY = timer;
				effectCounter--;
			}
			// Example: fallSpeed 6144 rises 22 pixels, then 20, 18 and so on; after n ticks the
			// offset is 6144n - 256n(n + 1), which peaks at 132 pixels and is zero again at n =
			// 23, where the actor lands.
			fallSpeed -= 512;
			timer -= fallSpeed;
			if (timer >= groundY) {
				renderFlags |= 1;
				timer = groundY;
				release(true, true);
				GameEngine.handleHit(-1, this);
			} else {
				// Leaves a type 8 sprite on every second tick while in the air.
				if ((renderFlags & 1) == 0) {
					GameEngine.allocSprite(health, timer, 8, -1, -1, 0, 0);
				}
				renderFlags ^= 1;
			}
			return 0;
		case 20:
			// Slides back by the quarter offsets set after knockback, then snaps to the center.
			health -= groupMask;
			timer -= stepY;
			stepCount--;
			if (stepCount <= 0) {
				health = tileCenterX(health);
				timer = tileCenterY(timer);
				resetAi();
			}
			break;
		case 21: {
			// death
			renderFlags &= ~4;
			// Mode 9 gives no experience. Experience is 2 × maxHealth, added to the little-endian
			// total at stateBytes[5] while the level in stateBytes[1] is below 98.
			if (GameCanvas.mode != 9) {
				Hero hero = GameEngine.canvas;
				int exp = maxHealth << 1;
				if ((GameEngine.stateBytes[1] & 0xFF) < 98) {
					GameEngine.stateFlags |= 2;
					int total = GameEngine.readIntLE(GameEngine.stateBytes, 5) + exp;
					GameEngine.writeIntLE(GameEngine.stateBytes, 5, total);
					if (total >= GameEngine.expToNextLevel) {
						if ((GameEngine.stateBytes[1] & 0xFF) < 255) {
							GameEngine.stateBytes[1] = (byte) ((GameEngine.stateBytes[1] & 0xFF) + 1);
						}
						GameEngine.writeIntLE(GameEngine.stateBytes, 9, total);
						// The next threshold is level × (level + 1) × 100, for example 1200 on
						// reaching level 3. The hero's stats are rebuilt, its ammo cap is stored
						// at stateBytes[2] and a type 9 effect is placed at the hero.
						GameEngine.expToNextLevel = (GameEngine.stateBytes[1] & 0xFF)
								* ((GameEngine.stateBytes[1] & 0xFF) + 1) * 100;
						hero.initStats();
						GameEngine.writeShortLE(GameEngine.stateBytes, 2, (short) hero.maxAmmo);
						hero.phase = 0;
						hero.renderFlags &= ~0x720;
						GameEngine.allocSprite(hero.health, hero.timer + 512, 9, -1, 1028, 0, -1);
					}
				}
			}
			// flags2 bit 2 also releases every other live actor in actors[2..17] of gravity 1, 10
			// or 11 except typeId 8, then enters the 64-tick phase 13 effect.
			if ((flags2 & 2) != 0) {
				GameEngine.stateFlags |= 0x200;
				if ((flags2 & 2) != 0) {
					for (int i = 0; i < 16; i++) {
						GameActor other;
						if ((other = (GameActor) GameEngine.actors[i + 2]) != this
								&& (other.renderFlags & 0x10) != 0
								&& (other.gravity == 1 || other.gravity == 10 || other.gravity == 11)
								&& other.typeId != 8) {
							GameEngine.handleHit(-1, null);
							other.release(true, false);
						}
					}
				}
				GameEngine.canvas.renderFlags |= 2;
				Sprite.setPaintBits(this, 0x3F, 0);
				phase = 13;
				zOrder = 0;
				effectCounter = 1;
				maxTimer = 64;
				renderFlags |= 4;
				GameEngine.selectPage(10, 0);
				break;
			}
			// flags2 0x40000 sends the actor through the phase 19 fall instead.
			if ((flags2 & 0x40000) != 0) {
				Sprite.setPaintBits(this, 0x3F, 0);
				phase = 19;
				zOrder = 0;
				effectCounter = 1;
				maxTimer = 64;
				renderFlags |= 4;
				fallSpeed = 6144;
				break;
			}
			GameEngine.handleHit(-1, this);
			// typeId 17 leaves without the four addTimer entries.
			if (typeId != 17) {
				release(true, true);
				break;
			}
			release(true, false);
			break;
		}
		default:
			break;
		}
		// flags2 0x8000 hands the actor to Hero.tickActor while box 8..11 overlaps the hero's box
		// 0..3, skipping sight, walking and the layer.
		if ((flags2 & 0x8000) != 0
				&& boxes[8] != boxes[10]
				&& (GameEngine.canvas.health + GameEngine.canvas.boxes[2] >= health + boxes[8])
				&& (GameEngine.canvas.timer + GameEngine.canvas.boxes[3] >= timer + boxes[9])
				&& (GameEngine.canvas.health + GameEngine.canvas.boxes[0] <= health + boxes[10])
				&& (GameEngine.canvas.timer + GameEngine.canvas.boxes[1] <= timer + boxes[11])) {
			Hero.tickActor(this);
			return 0;
		}
		if ((gravity == 1 || gravity == 2)
				&& (renderFlags & 0x40000) == 0) {
			// 0x100: hero in sight, 0x200: hero in attack range
			renderFlags &= ~0x300;
			// Distances are in whole pixels and compared squared; example: gaps 30 and 40 give
			// 2500, inside a sight byte of 60 (3600).
			int radiu = Math.abs((health >> 8)
					- (GameEngine.canvas.health >> 8));
			int distVer = Math.abs((timer >> 8)
					- (GameEngine.canvas.timer >> 8));
			int distance = radiu * radiu + distVer * distVer;
			int warning = GameEngine.spriteData[(typeId << 4) + 2] & 0xFF;
			if (distance < warning * warning) {
				renderFlags |= 0x100;
				// flags2 0x400 sets attack range by box overlap instead of the byte 3 radius.
				if ((flags2 & 0x400) != 0) {
					if (GameEngine.canvas.health + GameEngine.canvas.boxes[2] >= health + boxes[8]
							&& GameEngine.canvas.timer + GameEngine.canvas.boxes[3] >= timer + boxes[9]
							&& GameEngine.canvas.health + GameEngine.canvas.boxes[0] <= health + boxes[10]
							&& GameEngine.canvas.timer + GameEngine.canvas.boxes[1] <= timer + boxes[11]) {
						renderFlags |= 0x200;
					}
				} else {
					int assault = GameEngine.spriteData[(typeId << 4) + 3] & 0xFF;
					if (distance < assault * assault) {
						renderFlags |= 0x200;
					}
				}
			}
			if ((renderFlags & 0x4000) != 0) {
				renderFlags |= 0x200;
			}
			// The first sighting sets 0x40 and turns the actor toward the hero.
			if ((renderFlags & 0x100) != 0 && (renderFlags & 0x40) == 0) {
				renderFlags |= 0x40;
				updateAnimation();
			}
			if (animTimer < 0)
				animTimer = 0;
			// While waiting, zOrder is the wait and animTimer the cooldown; a spent wait sets
			// 0x8000 so resetAi starts a walk.
			if (phase == 1) {
				animTimer--;
				zOrder--;
				if (zOrder <= 0) {
					renderFlags |= 0x8000;
					resetAi();
				} else if (animTimer <= 0
						&& (renderFlags & 0x200) != 0) {
					// With stateFlags 0x800, actors with flags2 0x8000000 attack in turns: those
					// with bit 2 only when 0x80000 is clear and no actor is ready, the others only
					// when it is set.
					if ((GameEngine.stateFlags & 0x800) != 0) {
						if ((flags2 & 0x8000000) == 0) {
							tryAttack(rnd);
						} else if (((flags2 & 2) != 0 && (GameEngine.stateFlags & 0x80000) == 0 && GameEngine
								.countReadyActors() == 0)
								|| ((flags2 & 2) == 0 && (GameEngine.stateFlags & 0x80000) != 0)) {
							tryAttack(rnd);
						}
					} else {
						tryAttack(rnd);
					}
				}
			} else if (phase == 2 && (renderFlags & 0x20) == 0) {
				int fdx = 0;
				int fdy = 0;
				// A hurt walker stands still; otherwise the step is spriteData byte 4 pixels.
				if (waitTimer > 0) {
					stepY = 0;
					groupMask = 0;
				} else {
					groupMask = stepY = (GameEngine.spriteData[(typeId << 4) + 4] & 0xFF) << 8;
				}
				if ((animMode & 0x01) != 0) {
					fdy = -stepY;
				} else if ((animMode & 0x04) != 0) {
					fdy = stepY;
				}
				if ((animMode & 0x08) != 0) {
					fdx = -groupMask;
				} else if ((animMode & 0x02) != 0) {
					fdx = groupMask;
				}
				// stepRemain counts down one tile; the step that would pass zero is not taken and
				// the actor snaps to the center instead.
				stepRemain -= groupMask;
				if (stepRemain >= 0) {
					health += fdx;
					timer += fdy;
					if (health < 0) {
						health = 0;
					} else if (health > ((GameEngine.dimensions[4]) << 8)) {
						health = ((GameEngine.dimensions[4]) << 8);
					}
					if (timer < 0) {
						timer = 0;
					} else if (timer > ((GameEngine.dimensions[5]) << 8)) {
						timer = ((GameEngine.dimensions[5]) << 8);
					}
				} else {
					// tile reached
					health = tileCenterX(health);
					timer = tileCenterY(timer);
					stepRemain = 0;
					if ((renderFlags & 0x200) != 0 && tryAttack(rnd)) {
						resetAi();
					}
					// Actors that have not seen the hero walk stepCount tiles, then wait 0 to 8
					// ticks.
					if ((renderFlags & 0x40) == 0) {
						if (--stepCount <= 0) {
							stepCount = GameEngine.randomInRange(2, 12);
							zOrder = GameEngine.randomInRange(0, 8);
							phase = 1;
						}
					}
					if (phase == 2) {
						// The next direction uses the mapData row of the current direction.
						chooseDirection(frameDir << 2, rnd, frameDir);
					}
				}
				updateAnimation();
			}
		}

		computeLayer();
		return 0;
	}

	/**
	 * Moves toward (tpx, tpz) by at most rate >> 8 pixel steps and returns true on arrival, on
	 * passing the target along the major axis, or on touching a map edge. When one gap is under 8
	 * units, the move goes straight along the other axis by up to rate / 2.
	 */
	private boolean moveTowards(int tpx, int tpz, int rate) {
		boolean finished = false;
		int nx = health;
		int nz = timer;
		int dx = tpx - nx;
		int dz = tpz - nz;
		int dix = dx < 0 ? -1 : 1;
		int diz = dz < 0 ? -1 : 1;
		int dx2 = Math.abs(dx);
		int dz2 = Math.abs(dz);
		if (dx2 == 0 && dz2 == 0) {
			finished = true;
		} else if (dx2 < 8) {
			int step = Math.min(dz2, rate >> 1);
			if (dz2 != 0) {
				nz += step * diz;
			}
		} else if (dz2 < 8) {
			int step = Math.min(dx2, rate >> 1);
			if (dx2 != 0) {
				nx += step * dix;
			}
		}
		// Bresenham line, one step per 256 of rate
		else {
			// Each straight step costs 1 from incx and each diagonal step 2. Example: rate 3072
			// with equal gaps gives 6 diagonal steps, 6 pixels on each axis.
			int delta1, delta2, acc;
			int sx = health;
			int sy = timer;
			int xstep = (nx > tpx) ? -256 : 256;
			int ystep = (nz > tpz) ? -256 : 256;
			int incx = rate >> 8;
			if (dx2 >= dz2) {
				delta1 = dz2 << 1;
				delta2 = delta1 - (dx2 << 1);
				acc = delta1 - dx2;
				for (; dx2 >= 0 && incx > 0; dx2--) {
					sx += xstep;
					incx--;
					if (acc > 0) {
						sy += ystep;
						incx--;
						acc += delta2;
					} else
						acc += delta1;
					nx = sx;
					nz = sy;
				}
				// On passing the target on the major axis, the minor coordinate snaps to the
				// target.
				if (xstep > 0) {
					if (nx >= tpx) {
						finished = true;
						nz = tpz;
					}
				} else {
					if (nx <= tpx) {
						finished = true;
						nz = tpz;
					}
				}
			} else {
				delta1 = dx2 << 1;
				delta2 = delta1 - (dz2 << 1);
				acc = delta1 - dz2;
				for (; dz2 >= 0 && incx > 0; dz2--) {
					sy += ystep;
					incx--;
					if (acc > 0) {
						sx += xstep;
						incx--;
						acc += delta2;
					} else
						acc += delta1;
					nx = sx;
					nz = sy;
				}
				if (ystep > 0) {
					if (nz >= tpz) {
						finished = true;
						nx = tpx;
					}
				} else {
					if (nz <= tpz) {
						finished = true;
						nx = tpx;
					}
				}
			}
		}
		// Edge contact ends the move, but the new position is still stored.
		if (nx <= 0)
			finished = true;
		else if (nx >= (GameEngine.dimensions[4] << 8))
			finished = true;
		if (nz <= 0)
			finished = true;
		else if (nz >= (GameEngine.dimensions[5] << 8))
			finished = true;
		health = nx;
		timer = nz;
		computeLayer();
		return finished;
	}
}
