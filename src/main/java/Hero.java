/*
 * Drives one sprite that moves through a tile map, charges and launches two attack parts, and
 * trades damage with the actors in slots 2 to 17 of GameEngine.actors. updateAttack advances a
 * charge counter and its animation, records a launch point, starts frontSprite or backSprite, and
 * then calls collideAndAttack, which damages overlapping actors and breaks tiles inside a given
 * box. moveBy applies knockback, clamps to the map, refuses moves into contact actors and pushes
 * the box out of blocked tiles. takeDamage lowers the shared value stored at stateBytes[2] and
 * handles its running out. State passes through renderFlags bits (0x200 and 0x8000 mark the front
 * and back parts as active, 0x80 enables knockback) and through GameEngine.stateBytes, and render
 * then draws the sprite, its icon and the active parts.
 */
import javax.microedition.lcdui.Graphics;

final class Hero extends Sprite implements Shared {

    /**
     * Selects the shove that moveBy gives a pushable contact actor: 3 gives negative x, 1 positive
     * x, 0 negative y, and any other value positive y. applyParams resets it to 1.
     */
    int direction;
    /**
     * The knockback offset added per move, in 8.8. takeDamage sets it and moveBy decays it.
     */
    private int knockX;
    private int knockY;
    int waitTimer;
    int moveCount;
    /**
     * Base power that calcDamage receives for this sprite's own hits; initStats derives it from
     * the level and stateBytes[13].
     */
    int attackPower;
    /**
     * Set by initStats from the level, plus six per point of stateBytes[14].
     */
    int maxHealth;
    /**
     * Charge level. It rises by 15 when renderFlags 0x2000 is set and the value is below 100, and
     * falls by 1 per updateAttack while it is at least 15. animFrame steers toward energy / 5, and
     * calcDamage also receives it.
     */
    int energy;
    int stepsLeft;
    /**
     * Step of the charge animation, which updateAttack keeps between 0 and maxFrame (2 or 12). The
     * attackType 3 probe in collideAndAttack sets it to 2, and takeHit receives animFrame >= 0.
     */
    int animFrame;
    /**
     * Upper bound of the value stored at stateBytes[2]: level + 1 from initStats. It is also the
     * refill amount in resetStats and on a revive in takeDamage.
     */
    int maxAmmo;
    /**
     * The two launched attack parts. loadSprites gives them the same image set. drawPart shows the
     * front one while renderFlags 0x200 (or 0x800) is set and the back one while 0x8000 is set.
     */
    Sprite frontSprite;
    Sprite backSprite;
    /**
     * Position (health, timer) captured at the moment a part is launched.
     */
    int lastX;
    int lastY;
    int facing;
    /** Last pressed direction bits; with bit 8 the camera leads to the left. */
    int moveFlags;
    /** Horizontal camera lead in 8.8, within plus or minus 48 px, and its change per frame. */
    int cameraLead;
    int leadAccel;
    /** Frames left of the hit flash, and the level of the hit that keeps it. */
    int flashTimer;
    int damageLevel;
    int layer;
    /** The weapon icon drawn in the HUD. */
    Sprite statusIcons;
    int jumpTimer;
    /**
     * Launch point of the parts in 8.8: the map origin (mapLeft, mapTop) shifted left 8, plus the
     * fine local offset of the position. drawPart and render read it in whole pixels with >> 8.
     */
    private int pixelX;
    private int pixelY;


    Hero() {
        jumpTimer = 0;
        moveCount = 0;
        waitTimer = 0;
        frontSprite = new Sprite();
        backSprite = new Sprite();
        // lastFrame 1 is the starting facing. It indexes the four-entry rows of lookupTable, one
        // entry per facing, and takeDamage knocks back along y for 0 and 2 and along x for 1 and
        // 3.
        lastFrame = 1;
    }


    /**
     * Reacts when collideAndAttack hits an actor of gravity 3. flags2 0x4000000 releases the
     * actor. With 0x8000, its 5-byte record in dataBytes gives a flag index (byte 3) and a target
     * frame (byte 4). While that flag bit is clear, a type-12 actor is spawned at its position;
     * once the bit is set, the actor is moved to the target frame.
     */
    public static void tickActor(GameActor actor) {
        if ((actor.flags2 & 0x4000000) != 0) {
            actor.release(true, false);
        } else if ((actor.flags2 & 0x8000) != 0) {
            int flagIndex = GameEngine.dataBytes[(actor.typeId * 5) + 3] & 255;
            // Kept signed so that the byte 0xff reads as -1, meaning no frame change. Any other
            // value is compared unsigned (& 255) against the current frame index.
            byte targetFrame = GameEngine.dataBytes[(actor.typeId * 5) + 4];
            if (!GameEngine.getBit(GameEngine.stateBytes, flagIndex, 0, 2, GameEngine.pairFlagsOffset)) {
                // Counting first keeps repeated hits from spawning a second type-12 actor. The
                // entry comes from entryTable at flagIndex + 168.
                if (GameEngine.countActorsOfType(12) == 0) {
                    short entry = GameEngine.entryTable[flagIndex + 168];
                    GameEngine.allocSprite(actor.health, actor.timer, 12, entry, 1028, 0, -1);
                }
            } else if (targetFrame != -1 && actor.getFrameIndex() != (targetFrame & 255)) {
                actor.setFrame(targetFrame);
            }

        }
    }

    /**
     * Runs one tick of the charge-and-launch sequence in this order: probe the box boxes[8..11] as
     * attackType 3, adjust energy and animFrame, end or start the charge, pick the part animation,
     * launch parts at a frame end, and finally test the body box boxes[4..7] as attackType 0.
     */
    final void updateAttack() {
        byte weaponType = GameEngine.stateBytes[15];
        int boxLeft = health + boxes[8];
        int boxTop = timer + boxes[9];
        int boxRight = health + boxes[10];
        int boxBottom = timer + boxes[11];
        int maxFrame;
        int animBase;
        int attackAnim;
        // A probe hit switches to the short table at animBase 195 (maxFrame 2). It also sets
        // 0x40000, which stops parts from launching further down.
        if (collideAndAttack(boxLeft, boxTop, boxRight, boxBottom, null, 3)) {
            maxFrame = 2;
            animBase = 195;
            renderFlags |= 0x40000;
        } else {
            // 0xfffbffff clears only 0x40000.
            renderFlags &= 0xfffbffff;
            animBase = 5;
            maxFrame = 12;
        }
        // Each 0x2000 signal adds 15 once and is then cleared. The test uses the old value, so
        // energy 90 becomes 105.
        if ((renderFlags & 0x2000) != 0) {
            if (energy < 100) {
                energy += 15;
            }
            renderFlags &= 0xffffdfff;
        }
        // Below 15 the charge no longer decays, so a small charge stays until the sequence ends.
        if (energy >= 15) {
            energy--;
        }
        // When the current animation has finished, animFrame moves one step toward energy / 5.
        // With energy 40 the target is 8, so animFrame 3 becomes 4 and animFrame 9 becomes 8.
        if (Sprite.isFinished(this) && (renderFlags & 0x1000) != 0) {
            if (animFrame <= energy / 5) {
                animFrame++;
            } else {
                animFrame--;
            }
            if (animFrame < 0) {
                animFrame = 0;
            }
        }
        // Overrunning the short table wraps animFrame to 0 and drops the charge; the long table
        // just holds at 12.
        if (animFrame > maxFrame) {
            if (animBase == 195) {
                animFrame = 0;
                energy = 0;
            } else {
                animFrame = maxFrame;
            }
        }
        // 0x400 marks the top step. At a launch it sends both parts at once.
        if (animFrame >= maxFrame) {
            renderFlags |= 0x400;
        } else {
            renderFlags &= -0x401;
        }
        boolean flag = false;
        // lookupTable holds four entries per step, one per facing. For example, animBase 5,
        // animFrame 3 and lastFrame 1 give 20 + 12 + 1 = 33.
        int baseIndex = animBase << 2;
        int frameIndex = baseIndex + (animFrame << 2);
        int frame = 0xff & GameEngine.lookupTable[frameIndex + lastFrame];
        // While charging (0x1000), the sequence ends when an animation finishes with no charge
        // left, or when any key in mask 0x3c is held.
        if ((renderFlags & 0x1000) != 0) {
            if (Sprite.isFinished(this)) {
                renderFlags &= 0xfffffeff;
                if (energy <= 0) {
                    flag = true;
                }
            }
            if ((GameEngine.keyCode2 & 0x3c) != 0) {
                renderFlags &= 0xfffffeff;
                flag = true;
            }
            if (flag) {
                // Ending clears 0x20, 0x100, 0x400, 0x1000 and 0x40000 (the mask 0xfffbeadf), so
                // the next call restarts through the block below.
                energy = 0;
                animFrame = 0;
                phase = 0;
                renderFlags &= 0xfffbeadf;
                return;
            }
            if (Sprite.isFinished(this)) {
                setFrame(frame);
            }
        }
        // 0x20 clear means no sequence is running. This starts one: 0x1020 is set, 0x100, 0x400
        // and 0x20000 are cleared, phase becomes 3, and the current step's frame is shown.
        if ((renderFlags & 0x20) == 0) {
            renderFlags |= 0x1020;
            renderFlags &= 0xfffdfaff;
            phase = 3;
            setFrame(frame);
        }
        // When weaponType (stateBytes[15]) differs from stateBytes[0], the part animation comes
        // from the weapon's row for its level. Example: weaponType 2 with stateBytes[17] = 2 gives
        // level 1, so the index is 76 + 4 * (2 + 5) + lastFrame = 104 + lastFrame. A level below 0
        // is clamped to 0.
        if (weaponType != GameEngine.stateBytes[0]) {
            int weaponLevel = GameEngine.stateBytes[(weaponType + 16) - 1] - 1;
            if (weaponLevel < 0) {
                weaponLevel = 0;
            }
            attackAnim = 76 + 4 * (weaponType + weaponLevel * 5) + lastFrame;
        } else {
            attackAnim = 76 + lastFrame;
        }
        // Launches happen only on a frame end and only when the probe missed. The launch point is
        // frozen here, so drawn parts stay where they started while the sprite moves.
        if (Sprite.isFrameEnd(this) && (renderFlags & 0x40000) == 0) {
            lastX = health;
            lastY = timer;
            pixelX = (GameCanvas.mapLeft << 8) + GameEngine.localXFine(0, health);
            pixelY = (GameCanvas.mapTop << 8) + GameEngine.localYFine(0, timer);
            // At full charge both parts start. Otherwise, if a part is active (0x20000 or 0x200),
            // the back part starts unless it already runs (0x8000). If neither is active, the
            // front part starts alone.
            if ((renderFlags & 0x400) != 0) {
                frontSprite.mirror = GameEngine.lookupTable[0 + lastFrame];
                frontSprite.setFrame(0xff & GameEngine.lookupTable[attackAnim]);
                backSprite.mirror = GameEngine.lookupTable[0 + lastFrame];
                backSprite.setFrame(0xff & GameEngine.lookupTable[attackAnim]);
                renderFlags |= 0x8200;
                renderFlags |= 0x20000;
            } else if ((renderFlags & 0x20000) != 0 || (renderFlags & 0x200) != 0) {
                if ((renderFlags & 0x8000) == 0) {
                    renderFlags &= 0xfffdffff;
                    backSprite.mirror = GameEngine.lookupTable[0 + lastFrame];
                    backSprite.setFrame(0xff & GameEngine.lookupTable[attackAnim]);
                    renderFlags |= 0x8000;
                }
            } else {
                frontSprite.mirror = GameEngine.lookupTable[0 + lastFrame];
                frontSprite.setFrame(GameEngine.lookupTable[attackAnim] & 0xff);
                renderFlags |= 0x200;
                renderFlags |= 0x20000;
            }
            // weaponType 2 gives the back part animation mode 3, or mode 1 when facing 1.
            if (GameEngine.stateBytes[15] == 2) {
                if (lastFrame != 1) {
                    backSprite.setAnim((byte) (1 << lastFrame), (byte) 3);
                } else {
                    backSprite.setAnim((byte) (1 << lastFrame), (byte) 1);
                }
            }
        }
        // The body box is tested on every call as attackType 0, after any launch.
        collideAndAttack(health + boxes[4], timer + boxes[5], health + boxes[6], timer + boxes[7], null, 0);
    }

    /**
     * Tests the box against actors[2..17] and then against blocked tiles, and returns true if
     * anything counted as hit. actor is the attacker, or null for this sprite's own attack.
     * attackType 3 is a probe that returns at the first overlapping actor; the tile pass runs only
     * if no actor overlapped.
     */
    public final boolean collideAndAttack(int left, int top, int right, int bottom, GameActor actor, int attackType) {
        byte weaponType = GameEngine.stateBytes[15];
        boolean flag = false;
        int slot;
        // A zero-width box hits nothing.
        if (left == right) {
            return false;
        }
        for (slot = 0; slot < 16; slot++) {
            GameActor target = (GameActor) GameEngine.actors[slot + 2];
            // An eligible target is not the attacker, is not in phase 16, and has renderFlags
            // 0x10. It also needs paintBits 8, or paintBits 0x20 together with a sub-sprite.
            if (actor != target && target.phase != 16 && (target.renderFlags & 0x10) != 0 && ((target.paintBits & 8) != 0 || (target.paintBits & 0x20) != 0 && Sprite.hasSubSprite(target))) {
                int boxOffset = 0;
                // Box group per target: gravity 11 uses boxes 8 to 11 for attackTypes 3 and 0,
                // paintBits 0x20 uses 4 to 7, and all others use 0 to 3.
                if (target.gravity == 11 && (attackType == 3 || attackType == 0)) {
                    boxOffset = 8;
                } else if ((target.paintBits & 0x20) != 0) {
                    boxOffset = 4;
                }
                // Targets with a zero-width box are skipped. Otherwise the edges are compared
                // inclusively, so boxes that only touch still count as overlapping.
                if (target.health + target.boxes[boxOffset + 2] == target.health + target.boxes[boxOffset + 0] || target.health + target.boxes[boxOffset + 2] < left || target.timer + target.boxes[boxOffset + 3] < top || target.health + target.boxes[boxOffset + 0] > right || target.timer + target.boxes[boxOffset + 1] > bottom) {
                    continue;
                }
                flag = true;
                // The probe answers false only for a gravity-11 target when stateBytes[0] lacks
                // 0x10 and the target lacks flags2 0x200000. The two matching cases also put the
                // charge at step 2.
                if (attackType == 3) {
                    if (target.gravity == 11 && (GameEngine.stateBytes[0] & 0x10) != 0 || (target.flags2 & 0x200000) != 0) {
                        animFrame = 2;
                        return true;
                    }
                    if (target.gravity == 11) {
                        return false;
                    }
                    return true;
                }
                if (actor != null) {
                    int power;
                    // Attackers of gravity 13 or 15 hit with twice the target's own power value
                    // from frameOffsets; all others use the attacker's power.
                    if (actor.gravity == 13 || actor.gravity == 15) {
                        power = GameEngine.frameOffsets[(target.typeId << 2) + 2] << 1;
                    } else {
                        power = GameEngine.frameOffsets[(actor.typeId << 2) + 2];
                    }
                    int damage = GameEngine.calcDamage(GameEngine.stateBytes[1] & 0xff, power, GameEngine.frameOffsets[(target.typeId << 2) + 1], GameEngine.spriteData[(target.typeId << 4) + 5] & 0xff, actor != null, energy, 0, attackType);
                    // Gravity 8 against a flags2 0x200000 target, and gravity 13 against gravity
                    // 11, reconfigure the target instead of hurting it. A flags2 0x800000 target
                    // is hit only by gravity 15, and a gravity-1 target without that flag takes
                    // the other hit.
                    if (actor.gravity == 8 && (target.flags2 & 0x200000) != 0) {
                        target.configure(8, target.health, target.timer, -1, -1, 0);
                    } else if (actor.gravity == 13 && target.gravity == 11) {
                        target.configure(13, target.health, target.timer, -1, -1, 0);
                    } else if ((target.flags2 & 0x800000) != 0 && actor.gravity == 15) {
                        target.takeHit(damage, animFrame >= 0, 0, 1, GameEngine.frameOffsets[(target.typeId << 2) + 1]);
                    } else if ((target.flags2 & 0x800000) == 0 && target.gravity == 1) {
                        target.takeHit(damage, animFrame >= 0, 9, 1, GameEngine.frameOffsets[(target.typeId << 2) + 1]);
                    }
                } else {
                    // For this sprite's own attack: gravity 3 targets go to tickActor, gravity 1
                    // targets take damage, and gravity 11 targets may be reconfigured.
                    if (target.gravity == 3) {
                        tickActor(target);
                    } else if (target.gravity == 1) {
                        int damage = GameEngine.calcDamage(GameEngine.stateBytes[1] & 0xff, attackPower, GameEngine.frameOffsets[(target.typeId << 2) + 1], GameEngine.spriteData[(target.typeId << 4) + 5] & 0xff, actor != null, energy, weaponType, attackType);
                        // A flags2 0x800000 target takes no damage from this sprite's attack,
                        // though the hit still counts.
                        if ((target.flags2 & 0x800000) != 0) {
                            damage = 0;
                        }
                        if (actor == null) {
                            if (attackType == 1) {
                                // attackType 1 holds the target for 5; other types hold it for 2.
                                target.waitTimer = 5;
                            } else {
                                target.waitTimer = 2;
                            }
                            if (weaponType == 3 && attackType == 1) {
                                // A negative result raises target.speedX by its magnitude, capped
                                // at maxHealth, and costs the hero 1 through takeDamage. If that empties
                                // the stored value, the actor loop stops and the tile pass runs as
                                // weaponType 0.
                                if (damage < 0) {
                                    target.speedX -= damage;
                                    target.phase = 18;
                                    if (target.speedX < 0) {
                                        target.speedX = 0;
                                    } else if (target.speedX > target.maxHealth) {
                                        target.speedX = target.maxHealth;
                                    }
                                    GameEngine.addTimer(-damage, (target.health + target.moveX) >> 8, (target.timer + target.moveY) >> 8, GameEngine.lastKey, target.frameWidth, target.frameHeight >> 1, 0);
                                    if (takeDamage(1, false, 0)) {
                                        weaponType = 0;
                                        break;
                                    }
                                } else {
                                    // A non-negative result hurts the target and is also added to
                                    // the stored value, clamped between 0 and maxAmmo. A type-27
                                    // popup appears at this sprite.
                                    target.takeHit(damage, animFrame >= 0, GameEngine.lastKey, energy, GameEngine.frameOffsets[(target.typeId << 2) + 1]);
                                    GameEngine.addTimer(damage, health >> 8, timer >> 8, 27, frameWidth, frameHeight >> 1, 0);
                                    int hp;
                                    if ((hp = GameEngine.readShortLE(GameEngine.stateBytes, 2) + damage) < 0) {
                                        hp = 0;
                                    } else if (hp > maxAmmo) {
                                        hp = maxAmmo;
                                    }
                                    GameEngine.writeShortLE(GameEngine.stateBytes, 2, (short) hp);
                                    GameEngine.stateFlags |= 2;
                                }
                            } else if (damage < 0) {
                                GameEngine.addTimer(-damage, (target.health + target.moveX) >> 8, (target.timer + target.moveY) >> 8, GameEngine.lastKey, target.frameWidth, target.frameHeight >> 1, 0);
                                target.speedX -= damage;
                                if (target.speedX < 0) {
                                    target.speedX = 0;
                                } else if (target.speedX > target.maxHealth) {
                                    target.speedX = target.maxHealth;
                                }
                            } else {
                                target.takeHit(damage, animFrame >= 0, GameEngine.lastKey, energy, GameEngine.frameOffsets[(target.typeId << 2) + 1]);
                            }
                        } else {
                            target.takeHit(damage, animFrame >= 0, GameEngine.lastKey, 12, GameEngine.frameOffsets[(target.typeId << 2) + 1]);
                        }
                    } else if (target.gravity == 11) {
                        // A gravity-11 target becomes 13 on a body hit while velX or velY is
                        // positive and stateBytes[0] has 0x10. It becomes 15 on an attackType 1
                        // hit with weaponType 1. Otherwise the hit does not count.
                        if (attackType == 0 && (target.velX > 0 || target.velY > 0) && (GameEngine.stateBytes[0] & 0x10) != 0) {
                            target.configure(13, target.health, target.timer, -1, -1, 0);
                        } else if (attackType == 1 && weaponType == 1) {
                            target.configure(15, target.health, target.timer, -1, -1, 0);
                        } else {
                            flag = false;
                        }
                    }
                    // Each counted hit spawns effect type 4. For attackType 2 or lower it is
                    // placed at the target box's left edge when facing 1, else at its right edge,
                    // at this sprite's y; for higher types it is placed at the target's position.
                    if (flag) {
                        if (attackType <= 2) {
                            if (lastFrame == 1) {
                                GameEngine.allocSprite(target.health + target.boxes[boxOffset + 0], timer, 4, -1, 1028, 0, 0);
                            } else {
                                GameEngine.allocSprite(target.health + target.boxes[boxOffset + 2], timer, 4, -1, 1028, 0, 0);
                            }
                        } else {
                            GameEngine.allocSprite(target.health, target.timer, 4, -1, 1028, 0, 0);
                        }
                    }
                }
            }
        }

        int tileCount;
        // Each entry packs a tile type in its low 8 bits and the cell index above them. With 20
        // columns, (45 << 8) | 26 is type 26 at row 2, column 5.
        if ((tileCount = GameEngine.collectBlockedTiles(0, GameEngine.counterB, left, top, right, bottom)) > 0) {
            for (int index = 0; index < tileCount; index++) {
                int cell = GameEngine.counterB[index];
                int tileType = cell & 0xff;
                int row = (cell = cell >> 8) / GameEngine.dimensions[1];
                cell -= row * GameEngine.dimensions[1];
                // Cell centre in 8.8, since + binds before <<. Column 5 of 16-pixel tiles gives
                // (80 + 8) << 8 = 22528.
                int centerX = cell * GameEngine.dimensions[6] + (GameEngine.dimensions[6] >> 1) << 8;
                int centerY = row * GameEngine.dimensions[7] + (GameEngine.dimensions[7] >> 1) << 8;
                if (tileType == 23) {
                    continue;
                }
                if (actor != null) {
                    // An attacking actor always breaks type 1. It breaks types 19 and 20 only with
                    // attackType 4 or 5, and each of those adds one to stateBytes[30].
                    if (tileType == 1 || (tileType == 19 || tileType == 20) && (attackType == 4 || attackType == 5)) {
                        // The new flag is (type + 1) << 2, whose low two bits are 0, so moveBy no
                        // longer treats the cell as blocked. Type 19 gives 80.
                        GameEngine.tileFlags[row * GameEngine.dimensions[1] + cell] = (byte) (tileType + 1 << 2);
                        int tileValue;
                        switch (tileType) {
                            case 19: // '\023'
                                tileValue = 32;
                                GameEngine.stateBytes[30]++;
                                break;

                            case 20: // '\024'
                                tileValue = 38;
                                GameEngine.stateBytes[30]++;
                                break;

                            default:
                                tileValue = 38;
                                break;
                        }
                        GameEngine.setTileValue(GameEngine.effects[0], cell, row, tileValue, 0, true);
                        GameEngine.allocSprite(centerX, centerY, 8, -1, -1, 0, 0);
                        flag = true;
                    }
                } else if (tileType == 26 && weaponType == 2 || tileType != 26 && tileType != 19 && tileType != 20) {
                    GameEngine.tileFlags[row * GameEngine.dimensions[1] + cell] = (byte) (tileType + 1 << 2);
                    int tileValue;
                    switch (tileType) {
                        case 26: // '\032'
                            tileValue = 32;
                            break;

                        default:
                            tileValue = 38;
                            break;
                    }
                    GameEngine.setTileValue(GameEngine.effects[0], cell, row, tileValue, 0, true);
                    GameEngine.allocSprite(centerX, centerY, 4, -1, 1028, 0, 0);
                    // Type 26 gets only the type-4 effect; other broken tiles also get a type-6
                    // effect.
                    if (tileType != 26 && tileType != 19) {
                        GameEngine.allocSprite(centerX, centerY, 6, -1, -1, 0, -1);
                    }
                    flag = true;
                }
            }

        }
        // A counted body hit (attackType 0) sets 0x100 unless renderFlags has bit 2.
        if (flag && (renderFlags & 2) == 0 && attackType == 0) {
            renderFlags |= 0x100;
        }
        return flag;
    }

    public final boolean checkObjects(int left, int top, int right, int bottom) {
        int count;
        if ((count = GameEngine.countObjectsInArea(left, top, right, bottom)) != 0) {
            // If consumeInput takes a pending input for counter, the check ends with false.
            if (GameEngine.counter != -1 && GameEngine.consumeInput(GameEngine.counter)) {
                return false;
            }
            // lastTile bit 0x1000 selects a scene: the low 12 bits plus 247. nextScene and
            // commandArg stay set unless lookupEntry returns -2 or the scene's bit is set, in
            // which case nextScene is reset to -1.
            if (GameEngine.lastTile != -1 && (GameEngine.stateFlags & 0x80) == 0 && (GameEngine.lastTile & 0xffff & 0x1000) != 0) {
                GameEngine.commandArg = 0;
                GameEngine.nextScene = (GameEngine.lastTile & 0xffff & 0xfff) + 247;
                int scene;
                if (((scene = GameEngine.lookupEntry(0, GameEngine.nextScene)) == -2 || GameEngine.getBit(GameEngine.stateBytes, GameEngine.nextScene - 247, 0, 1, GameEngine.extraFlagsOffset))) {
                    GameEngine.nextScene = -1;
                    return false;
                }
            }
            // focusIndex 2 sets stateFlags 0x28000 once, while 0x8000 is still clear. focusIndex 1
            // keeps 0x8000 set and spawns a type-6 effect every eighth frame. Both return false;
            // any other case returns true.
            if (GameEngine.focusIndex != -1) {
                if (GameEngine.focusIndex == 2) {
                    if ((GameEngine.stateFlags & 0x8000) == 0) {
                        GameEngine.stateFlags |= 0x28000;
                    }
                    return false;
                }
                if (GameEngine.focusIndex == 1) {
                    GameEngine.stateFlags |= 0x8000;
                    if (GameCanvas.frameCount % 8 == 0) {
                        GameEngine.allocSprite(health, timer, 6, 0, 1028, 0, -1);
                    }
                    return false;
                }
            }
            return true;
        }
        GameEngine.stateFlags &= 0xfffe7fff;
        return false;
    }

    /**
     * A launched part is drawn at pixelX/pixelY while its mask bit is set (the front part also
     * while 0x800, the special event's part, is set), and the x offset flips with mirror bit 2.
     * weaponType 2 overrides the offsets to 120, -12.
     */
    private void drawPart(Graphics g, Sprite sprite, int offsetX, int offsetY, int mask, int mask2) {
        if (GameEngine.stateBytes[15] == 2) {
            offsetX = 120;
            offsetY = -12;
        }
        if ((renderFlags & (sprite == frontSprite ? mask | 0x800 : mask)) != 0) {
            int x;
            if ((sprite.mirror & 2) != 0) {
                x = (pixelX >> 8) + -offsetX;
            } else {
                x = (pixelX >> 8) + offsetX;
            }

            sprite.draw(g, x, (pixelY >> 8) + offsetY);

            // A finished part is still drawn and advanced this frame. Clearing mask and 0x800
            // hides it from the next call.
            if (Sprite.isFinished(sprite)) {
                renderFlags &= ~(mask | 0x800);
            }

            sprite.advance();

            // mask2 (0x80000 for the front part and 0x100000 for the back part, as render passes
            // them) stops the part after the frame it is drawn in.
            if ((renderFlags & mask2) != 0) {
                renderFlags &= ~(mask | mask2);
            }
        }
    }

    /**
     * Only at a frame end of the part, draws a 3-pixel-wide diagonal with a white centre and green
     * sides. It runs from the box's x start (boxes[4]) at lowerY to its x end (boxes[6]) at
     * upperY. Both y values are raised by 12 px (3072 in 8.8), and every value shifts from 8.8 to
     * pixels after the addition.
     */
    private void drawHitbox(Graphics g, Sprite sprite, int mask, int worldPixelX, int upperY, int lowerY) {
        if ((renderFlags & mask) != 0 && Sprite.isFrameEnd(sprite)) {
            int startX = worldPixelX + sprite.boxes[4] >> 8;
            int topY = upperY - 3072 >> 8;
            int endX = worldPixelX + sprite.boxes[6] >> 8;
            int bottomY = lowerY - 3072 >> 8;
            g.setColor(0xffffff);
            g.drawLine(startX, bottomY, endX, topY);
            g.setColor(0xff00);
            g.drawLine(startX + 1, bottomY, endX + 1, topY);
            g.drawLine(startX - 1, bottomY, endX - 1, topY);
        }
    }

    /**
     * Subtracts amount from the stored value and returns whether the value is now 0 or less. A
     * negative amount, as moveBy passes (-1), skips the change, popup, effect and vibration.
     */
    public final boolean takeDamage(int amount, boolean knockback, int popupType) {
        if (amount >= 0) {
            int hp;
            // The value is clamped to 0..maxAmmo: stored 3 with amount 5 gives 0.
            if ((hp = GameEngine.readShortLE(GameEngine.stateBytes, 2) - amount) < 0) {
                hp = 0;
            } else if (hp > maxAmmo) {
                hp = maxAmmo;
            }
            GameEngine.writeShortLE(GameEngine.stateBytes, 2, (short) hp);
            GameEngine.stateFlags |= 2;
            GameEngine.addTimer(amount, health >> 8, timer >> 8, popupType, frameWidth, frameHeight >> 1, 0);
            GameEngine.allocSprite(health, timer, 4, -1, 1027, mirror, -1);
            // The device vibrates only when vibration is odd.
            if ((GameEngine.vibration & 1) != 0) {
                GameCanvas.display.vibrate(1000);
            }
        }

        // Even with a negative amount, a value that is already empty takes this path.
        if (GameEngine.readShortLE(GameEngine.stateBytes, 2) <= 0) {
            // With no spare left in stateBytes[24], the sprite enters phase 4 with stateFlags 0x10
            // set, and 0x200 and 0x8000 are cleared. With a spare, one is used, the value refills
            // to maxAmmo, renderFlags 1 (the icon in render) is cleared, and phase 6 starts with a
            // type-6 effect sent to flyToHero.
            if (GameEngine.stateBytes[24] == 0) {
                GameEngine.stateFlags |= 0x10;
                GameEngine.resumePending();
                zOrder = 16;
                phase = 4;
                renderFlags &= 0xffff7dff;
            } else {
                GameEngine.stateBytes[24]--;
                GameEngine.writeShortLE(GameEngine.stateBytes, 2, (short) maxAmmo);
                GameEngine.stateFlags |= 2;
                renderFlags |= 0x40;
                renderFlags &= -2;
                zOrder = 16;
                phase = 6;
                int slot;
                if ((slot = GameEngine.allocSprite(health, timer, 6, 1, 1028, 0, -1)) != -1) {
                    GameActor actor;
                    (actor = (GameActor) GameEngine.actors[slot]).flyToHero();
                }
            }
            return true;
        }
        // Knockback sets 0x80 for moveBy, plus 0x40 for real damage, and gives a 12 px (0xc00)
        // push: +y for facing 0, -y for 2, +x for 3 and -x for 1.
        if (knockback) {
            renderFlags |= 0x80;
            if (amount >= 0) {
                renderFlags |= 0x40;
            }
            knockY = knockX = 0;
            if (lastFrame == 0) {
                knockY = 0xc00;
            } else if (lastFrame == 2) {
                knockY = -0xc00;
            } else if (lastFrame == 3) {
                knockX = 0xc00;
            } else if (lastFrame == 1) {
                knockX = -0xc00;
            }
            zOrder = 4;
        }
        return false;
    }

    /**
     * initStats runs before the refill, so maxAmmo already matches the current level.
     */
    public final void resetStats() {
        stepsLeft = 8;
        renderFlags |= 1;
        phase = 0;
        energy = 0;
        offsetFix = 0;
        initStats();
        GameEngine.writeShortLE(GameEngine.stateBytes, 2, (short) maxAmmo);
    }

    /**
     * Moves by dx, dy in 8.8 and faces dir, returning true if the move was taken. False means a
     * contact actor or a blocked diagonal left the position unchanged. Steps in order: knockback,
     * map clamp, facing, actor contact, tile push-out, then the step count.
     */
    public final boolean moveBy(int dx, int dy, int dir, boolean checkActors) {
        int oldLeft = health + boxes[0];
        int oldRight = health + boxes[2];

        // While 0x80 is set, knockback rides on each move. Only the x part decays, by 768 (3 px)
        // per call, until it is at most 256 in magnitude; then the y part decays. Any result under
        // 256 is set to magnitude 256.
        if ((renderFlags & 0x80) != 0) {
            dx += knockX;
            dy += knockY;

            if (Math.abs(knockX) > 256) {
                knockX -= knockX > 0 ? 768 : -768;

                if (Math.abs(knockX) < 256) {
                    knockX = knockX > 0 ? 256 : -256;
                }
            } else if (Math.abs(knockY) > 256) {
                knockY -= knockY > 0 ? 768 : -768;

                if (Math.abs(knockY) < 256) {
                    knockY = knockY > 0 ? 256 : -256;
                }
            }
        }

        int x = health + dx;
        int y = timer + dy;

        // x is kept within 0..dimensions[4] in 8.8; past the top it becomes (dimensions[4] - 1) <<
        // 8.
        if (x < 0) {
            x = 0;
        } else if (x > (GameEngine.dimensions[4] << 8)) {
            x = (GameEngine.dimensions[4] - 1) << 8;
        }

        if (y < 0) {
            y = 0;
        } else if (y > (GameEngine.dimensions[5] << 8)) {
            y = (GameEngine.dimensions[5] - 1) << 8;
        }

        // The collision box at the new position.
        int x0 = x + boxes[0];
        int y0 = y + boxes[1];
        int x1 = x + boxes[2];
        int y1 = y + boxes[3];

        // Unless renderFlags 4 freezes the facing, dir sets lastFrame and the frame from
        // lookupTable[dir + 16]. This happens only when the frame or animMode 1 << dir differs.
        if ((renderFlags & 4) == 0) {
            byte frame = GameEngine.lookupTable[dir + 16];

            if (getFrameIndex() != frame || animMode != (1 << dir)) {
                lastFrame = dir;
                setFrameAnim(frame, (byte) (1 << lastFrame), GameEngine.lookupTable[0 + lastFrame]);
            }
        }

        boolean collided;

        if (checkActors) {
            for (int attack = 0; attack < 16; attack++) {
                GameActor actor = (GameActor) GameEngine.actors[attack + 2];

                // Touching a contact actor refuses the move. Unless flags2 has 0x10000000,
                // takeDamage(-1, ...) applies knockback without changing the stored value. Actors with
                // flags2 bit 4 are shoved along direction, with velocity scaled by a further << 8.
                if ((actor.flags & 2) != 0 && (actor.renderFlags & 0x10) != 0 && (actor.paintBits & 1) != 0 && (actor.health + actor.boxes[2]) >= x0 && (actor.timer + actor.boxes[3]) >= y0 && (actor.health + actor.boxes[0]) <= x1 && (actor.timer + actor.boxes[1]) <= y1) {
                    if ((actor.flags2 & 0x10000000) == 0) {
                        takeDamage(-1, true, -1);

                        if ((actor.flags2 & 4) != 0) {
                            actor.velX = (direction == 3 ? -0xc00 : 0xc00);

                            if (direction == 3 || direction == 1) {
                                actor.velY = 0;
                            } else {
                                actor.velX = 0;
                                actor.velY = (direction == 0 ? -0xc00 : 0xc00);
                            }
                            actor.renderFlags |= 0x20;
                            actor.velY <<= 8;
                            actor.velX <<= 8;
                        }
                    }

                    collided = false;
                    return collided;
                }
            }
        }

        // As the math below uses them, dimensions[1] and [2] are the map size in tiles, and [6]
        // and [7] are a tile's size in pixels.
        int mw = GameEngine.dimensions[1];
        int mh = GameEngine.dimensions[2];
        int tw = GameEngine.dimensions[6];
        int th = GameEngine.dimensions[7];

        // map boundaries
        int mpw = mw * tw << 8;
        int mph = mh * th << 8;

        // Shifting the whole box back inside the map keeps each corner's column and row in range,
        // so the tileFlags indexes below stay valid. An x0 of -512 moves x right by 2 px.
        if (x0 < 0) {
            // touch left edge
            int offset = x0;
            x -= offset;
            x0 -= offset;
            x1 -= offset;
        } else if (x1 >= mpw) {
            // touch right edge
            int offset = x1 - mpw + 1;
            x -= offset;
            x0 -= offset;
            x1 -= offset;
        }

        if (y0 < 0) {
            // touch top edge
            int offset = y0;
            y -= offset;
            y0 -= offset;
            y1 -= offset;
        } else if (y1 >= mph) {
            // touch bottom edge
            int offset = y1 - mph + 1;
            y -= offset;
            y0 -= offset;
            y1 -= offset;
        }

        // Columns and rows of the box corners. With 16-pixel tiles, an x0 of 0x2100 (33 px) is
        // column 2.
        int col0 = (x0 >> 8) / tw;
        int col1 = (x1 >> 8) / tw;
        int row0 = (y0 >> 8) / th;
        int row1 = (y1 >> 8) / th;

        // Corner bits are 1 top-left, 2 top-right, 4 bottom-left and 8 bottom-right. A tile blocks
        // when the low two bits of tileFlags are 1 or 2.
        int cornerMask = 0;
        // check all four corners
        int t0 = GameEngine.tileFlags[row0 * mw + col0] & 3;
        if (t0 == 1 || t0 == 2) {
            cornerMask |= 1;
        }

        int t1 = GameEngine.tileFlags[row0 * mw + col1] & 3;
        if (t1 == 1 || t1 == 2) {
            cornerMask |= 2;
        }

        int t2 = GameEngine.tileFlags[row1 * mw + col0] & 3;
        if (t2 == 1 || t2 == 2) {
            cornerMask |= 4;
        }

        int t3 = GameEngine.tileFlags[row1 * mw + col1] & 3;
        if (t3 == 1 || t3 == 2) {
            cornerMask |= 8;
        }

        // amount to push the new position back out of blocked tiles
        int pushX = 0;
        int pushY = 0;

        // With one corner in a wall, the old edge shows whether the box already overlapped the
        // tile on one axis. The push then moves the box to one pixel outside the tile on the other
        // axis. Within 12 px of the corner, a 4 px (1024) nudge slides it around the corner.
        if (cornerMask != 0) {
            if (cornerMask == 8) {
                // Example with 16-pixel tiles: row1 3 (top at 48) and y1 at 50 px give pushY (50 -
                // 47) << 8 = 768, moving the box 3 px. If x1 is at most 12 px past the tile's left
                // edge, pushX 1024 also moves it 4 px left.
                int px = col1 * tw << 8;

                // bottom-right corner collision
                if (oldRight > px) {
                    int hd = x1 - px;

                    pushY = y1 - (row1 * th - 1 << 8);

                    if ((hd >> 8) <= 12) {
                        pushX = 1024;
                    }
                } else {
                    int vd = y1 - (row1 * th << 8);

                    pushX = x1 - (col1 * tw - 1 << 8);

                    if ((vd >> 8) <= 12) {
                        pushY = 1024;
                    }
                }
            } else if (cornerMask == 4) {
                int px = col0 * tw + tw - 1 << 8;

                // bottom-left corner collision
                if (oldLeft < px) {
                    int hd = px - x0;

                    pushY = y1 - (row1 * th - 1 << 8);

                    if ((hd >> 8) <= 12) {
                        pushX = -1024;
                    }
                } else {
                    int vd = y0 - (row1 * th << 8);

                    pushX = x0 - (col0 * tw + tw << 8);

                    if ((vd >> 8) <= 12) {
                        pushY = 1024;
                    }
                }
            } else if (cornerMask == 2) {
                int px = col1 * tw << 8;

                // top-right corner collision
                if (oldRight > px) {
                    int hd = x1 - px;

                    pushY = y0 - (row0 * th + th << 8);

                    if ((hd >> 8) <= 12) {
                        pushX = 1024;
                    }
                } else {
                    int vd = (row0 * th + th - 1 << 8) - y1;

                    pushX = x1 - (col1 * tw - 1 << 8);

                    if ((vd >> 8) <= 12) {
                        pushY = -1024;
                    }
                }
            } else if (cornerMask == 1) {
                int px = col0 * tw + tw - 1 << 8;

                // top-left corner collision
                if (oldLeft < px) {
                    int hd = px - x0;

                    pushY = y0 - (row0 * th + th << 8);

                    if ((hd >> 8) <= 12) {
                        pushX = -1024;
                    }
                } else {
                    int vd = (row0 * th + th - 1 << 8) - y0;

                    pushX = x0 - (col0 * tw + tw << 8);

                    if ((vd >> 8) <= 12) {
                        pushY = -1024;
                    }
                }
            } else if (cornerMask == 12) {
                // Two corners on one side push on one axis only: 12 puts y1 one pixel above row1,
                // 10 puts x1 one pixel left of col1, 5 puts x0 just past col0's tile, and 3 puts
                // y0 just past row0's tile. The three-corner masks combine two of these.
                pushY = y1 - (row1 * th - 1 << 8);
            } else if (cornerMask == 10) {
                pushX = x1 - (col1 * tw - 1 << 8);
            } else if (cornerMask == 5) {
                pushX = x0 - (col0 * tw + tw << 8);
            } else if (cornerMask == 3) {
                pushY = y0 - (row0 * th + th << 8);
            } else if (cornerMask == 11) {
                pushY = y0 - (row0 * th + th << 8);
                pushX = x1 - (col1 * tw - 1 << 8);
            } else if (cornerMask == 14) {
                pushY = y1 - (row1 * th - 1 << 8);
                pushX = x1 - (col1 * tw - 1 << 8);
            } else if (cornerMask == 13) {
                pushY = y1 - (row1 * th - 1 << 8);
                pushX = x0 - (col0 * tw + tw << 8);
            } else if (cornerMask == 7) {
                pushY = y0 - (row0 * th + th << 8);
                pushX = x0 - (col0 * tw + tw << 8);
            } else {
                // The remaining masks, 6 and 9 (opposite corners) and 15, refuse the move.
                collided = false;
                return collided;
            }
        }

        // Pushes are subtracted: a positive push moves toward smaller coordinates.
        y -= pushY;
        x -= pushX;

        health = x;
        timer = y;

        // stepsLeft counts down from the 8 set in resetStats, one per accepted move. At zero,
        // phase 2 starts and groupMask and stepY are set to 1792.
        stepsLeft--;

        if (stepsLeft <= 0) {
            stepsLeft = 0;
            phase = 2;
            groupMask = stepY = 1792;
        }

        return true;
    }

    /**
     * Both parts take image set, regions and data from index 4, or from index 2 when flag is false
     * and weaponType is 0. The mask 0xfffff5ff clears 0x200 and 0x800, so the front part stops.
     */
    public final void loadSprites(boolean flag) {
        int setIndex = 4;
        int dataIndex = 4;
        if (!flag && GameEngine.stateBytes[15] == 0) {
            setIndex = 2;
            dataIndex = 2;
        }
        frontSprite.imageSet = backSprite.imageSet = GameEngine.dataTable[setIndex];
        frontSprite.regions = backSprite.regions = (byte[]) GameEngine.cacheB[setIndex];
        frontSprite.data = backSprite.data = (byte[]) GameEngine.imageCache[dataIndex];
        frontSprite.reset(-65536);
        backSprite.reset(-65536);
        renderFlags &= 0xfffff5ff;
    }

    public final void render(Graphics g) {
        // While stateFlags 0x10000 is set, the sprite is drawn only on odd frames, so it blinks.
        if ((GameEngine.stateFlags & 0x10000) == 0 || (GameEngine.stateFlags & 0x10000) != 0 && (GameCanvas.frameCount & 1) != 0) {
            if ((renderFlags & 1) != 0) {
                // The icon is centred on the collision box in pixels, then shifted 12 left and 7
                // up. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                int iconX = GameEngine.offsetX + (((boxes[0] + boxes[2]) >> 1) + posXFix >> 8) - 12;
                int iconY = GameEngine.offsetY + (((boxes[1] + boxes[3]) >> 1) + posYFix >> 8) - 7;
                g.drawImage(GameEngine.dataTable[6].images[0], iconX, iconY, 20);
            }

            super.render(g);

            if ((renderFlags & 1) != 0 && GameEngine.stateBytes[15] == 2) {
                // For weaponType 2 the lines sit 120 px (0x7800) beside the launch point, on the
                // left when the front part is mirrored. The upper and lower box values swap with
                // the mirror, so the line slopes the other way.
                int lineX = (GameEngine.offsetX + (pixelX >> 8)) << 8;
                int baseY = (GameEngine.offsetY + (pixelY >> 8)) << 8;
                int frontUpper;
                int frontLower;
                int backUpper;
                int backLower;
                if ((frontSprite.mirror & 2) != 0) {
                    lineX += -0x7800;
                    frontUpper = frontSprite.boxes[7];
                    frontLower = frontSprite.boxes[5];
                    backUpper = backSprite.boxes[5];
                    backLower = backSprite.boxes[7];
                } else {
                    lineX += 0x7800;
                    frontUpper = frontSprite.boxes[5];
                    frontLower = frontSprite.boxes[7];
                    backUpper = backSprite.boxes[7];
                    backLower = backSprite.boxes[5];
                }
                drawHitbox(g, frontSprite, 512, lineX, baseY + frontUpper, baseY + frontLower);
                drawHitbox(g, backSprite, 32768, lineX, baseY + backUpper, baseY + backLower);
            }

            // Parts are skipped while renderFlags bit 2 is set. For weaponType 2, drawPart
            // replaces these offsets with 120, -12.
            if ((renderFlags & 2) == 0) {
                drawPart(g, frontSprite, 110, 4, 512, 524288);
                drawPart(g, backSprite, 120, -2, 32768, 0x100000);
            }
        }
    }

    public final void applyParams(int params[]) {
        // Null params keep the position. In both cases renderFlags is replaced by 1, dropping
        // every other bit.
        if (params != null) {
            health = params[0];
            timer = params[1];
        }
        renderFlags = 1;
        direction = 1;
    }

    /**
     * Derives stats from the level in stateBytes[1]. Level 3 gives maxAmmo 4, expToNextLevel 3 * 4
     * * 100 = 1200, attackPower (36 + 4) / 10 + 1 = 5 plus 4 per point of stateBytes[13], and
     * maxHealth 31 / 10 + 1 = 4 plus 6 per point of stateBytes[14].
     */
    final void initStats() {
        int level = GameEngine.stateBytes[1] & 0xff;

        maxAmmo = level + 1;
        GameEngine.expToNextLevel = (GameEngine.stateBytes[1] & 0xff) * ((GameEngine.stateBytes[1] & 0xff) + 1) * 100;
        GameEngine.stateFlags |= 2;
        attackPower = (level * 12 + 4) / 10 + 1;
        attackPower += (GameEngine.stateBytes[13] & 0xff) * 4;
        maxHealth = (level * 9 + 4) / 10 + 1;
        maxHealth += (GameEngine.stateBytes[14] & 0xff) * 6;
    }
}
