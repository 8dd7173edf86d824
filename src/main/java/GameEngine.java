import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

final class GameEngine implements Shared, GameStrings {
   private static int currentSlot;
   static int frameCounter;
   private static int armorLevel;
   private static int checksumSeed;
   private static byte[] keyBytes;
   static int bufferSize;
   private static int frameCounter2;
   private static int countBits;
   private static int heightBits;
   private static int lastKey2;
   private static int flagBits;
   private static int saveSlot;
   static byte[] stateBytes;
   private static int bonusTimer;
   private static byte[] saveBuffer;
   static int currentWave;
   private static int selectedItem;
   static int menuIndex;
   private static int savedPageId;
   static byte[] ammoTable;
   private static byte[] animTable;
   static byte[] spriteData;
   static int[] frameOffsets;
   private static short[] upgradeTable;
   private static short[] enemyTable;
   private static byte[] weaponTable;
   static short[] entryTable;
   private static byte[] layoutTable;
   static byte[] dataBytes;
   static int[] flagsTable;
   static byte[] lookupTable;
   static byte[] mapData;
   private static int cellTicks;
   private static int gameTimer;
   private static int enemiesLeft;
   private static int bulletCount;
   private static int comboCount;
   private static int panelWidth;
   private static int blinkTimer;
   static int dirtyFlags;
   private static int cellSize;
   private static int subState;
   private static int formatFlags;
   private static int pendingInput;
   private static int menuState;
   private static int lineSpacing;
   private static int lineHeight;
   private static boolean clipDirty;
   private static ImageBank currentSprite;
   private static ImageBank nextSprite;
   private static char[] digitChars;
   private static int[] highScores;
   private static char[] currentText;
   private static Sprite activeMenu;
   private static int drawX;
   private static int drawY;
   public static int screenHeight;
   public static int offsetX;
   public static int offsetY;
   private static int screenWidth;
   static int bitWidth;
   static int cameraIndex;
   public static byte keyCode2;
   private static byte[] tileBuffer;
   private static int tileBufferSize;
   private static int lastLevel;
   public static byte[] tileFlags;
   private static ImageBank[] layerImages;
   private static int bonusIndex;
   private static int fadeLevel;
   public static int cameraLeft;
   public static TileLayer[] effects;
   public static int[] dimensions;
   public static int lastTile;
   public static int counter;
   public static short[] entityData;
   public static int focusIndex;
   private static boolean actionBlocked;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   static int defaultMode;
   private static int energyLevel;
   static int dirtyFlag;
   static int progressMax;
   private static Graphics graphics;
   private static int bufferHeight;
   private static ImageBank overlaySprite;
   private static int bufferWidth;
   private static int[] bestTimes;
   private static int pressCount;
   static int lastKey;
   private static int bitmapIndex;
   private static byte[] bitmapData;
   private static int[] offsets;
   private static int bitPos;
   private static int bitPosition;
   private static int effectCount;
   private static byte[] bitBuffer;
   static int nextScene;
   static int commandArg;
   static ImageBank[] cachedImages;
   private static int pageIndex;
   private static ImageBank[] buttonImages;
   private static int repeatTimer;
   private static byte[] archiveBytes;
   private static int[] archiveOffsets;
   private static int healthBarWidth;
   private static int energyBarWidth;
   static int stateFlags;
   private static int[] particleInfo;
   private static int[] floatingTextPos;
   private static int heldFrames;
   protected static PlayerListener playerListener;
   private static ImageBank cursorSprite;
   private static boolean loopMusic;
   private static MIDlet midlet;
   private static Sprite dialogSprite;
   private static short[] bonusTable;
   private static ImageBank bossSprite;
   static int[] hudState;
   private static int energy;
   private static int activeCount;
   private static boolean readyFlag;
   private static int cooldown;
   private static int activeEnemies;
   private static int health;
   static int scoreBase;
   static Hero canvas;
   protected static Random random;
   static Object[] imageCache;
   static Object[] cacheB;
   static ImageBank[] dataTable;
   static ImageBank[] imageCacheAlt;
   static int[] counterA;
   static int[] counterB;
   static Sprite[] actors;
   private static byte[] pageTable;
   private static int[] pageOffsets;
   private static int maxViewHeight;
   private static int maxViewWidth;
   static byte[] keyTable;
   private static Player player = null;
   private static int[] actorLinks;
   private static int[] actorDelays;
   static int[] activeFlags;
   private static short[] actorX;
   private static short[] actorY;
   private static byte[] byteBuf;
   static int keyCode;
   private static char[] charBuffer;
   private static int[] drawOrder;

   static {
      readyFlag = true;
      loopMusic = false;
      playerListener = null;
      overlaySprite = null;
      graphics = null;
      random = null;
      menuIndex = -1;
      savedPageId = -1;
      selectedItem = 0;
      charBuffer = null;
      layoutTable = null;
      backgroundImage = null;
      backgroundImage2 = null;
      activeMenu = null;
      dimensions = null;
      effects = null;
      layerImages = null;
      tileFlags = null;
      cameraLeft = 0;
      entityData = null;
      counter = -1;
      focusIndex = -1;
      lastTile = -1;
      lastLevel = -1;
      bonusIndex = -1;
      fadeLevel = 0;
      tileBuffer = null;
      tileBufferSize = 0;
      defaultMode = 320;
   }

   private static void initSaveDefaults() {
      for(int index = 0; index < stateBytes.length; ++index) {
         stateBytes[index] = 0;
      }

      stateBytes[0] = 1;
      stateBytes[1] = 0;
      stateBytes[4] = 0;
      stateBytes[13] = 1;
      stateBytes[14] = 1;
      stateBytes[15] = 0;
      stateBytes[16] = 0;
      stateBytes[17] = 0;
      stateBytes[18] = 0;
      stateBytes[19] = 0;
      // Bytes 25 and 27 read back as 219 unsigned, so updateMode selects mode 1 for a fresh save.
      stateBytes[25] = -37;
      stateBytes[26] = -1;
      stateBytes[27] = -37;
      stateBytes[28] = -1;
      writeIntLE(stateBytes, 20, 0);
      stateBytes[24] = 0;
      writeIntLE(stateBytes, 9, 0);
      writeIntLE(stateBytes, 5, 0);
      // stateBytes[1] must be set before this line. With level 0 this gives 0 * 1 * 100 = 0, and
      // level 2 would give 2 * 3 * 100 = 600.
      scoreBase = (stateBytes[1] & 255) * (1 + (stateBytes[1] & 255)) * 100;
      // Bytes 2 and 3 hold stateBytes[1] + 1, which is 1 for a fresh save.
      writeShortLE(stateBytes, 2, (short)(1 + (stateBytes[1] & 255)));
   }

   public static int allocSprite(int posX, int posY, int type, int id, int param, int param2, int mode) {
      // Actor slots 2 to 17 hold the pooled actors. A slot is free while renderFlags bit 16 is
      // clear, the same test hasFreeSlot uses. The return value is the actors index, or -1.
      for(int slot = 0; slot < 16; ++slot) {
         byte[] table;
         GameActor actor;
         if (((actor = (GameActor)actors[slot + 2]).renderFlags & 16) == 0) {
            switch(type) {
            case 1:
               if (mode == 0) {
                  actor.setAnimFrame(posX, posY, id, param);
               } else if (mode == 1) {
                  byte link;
                  // spriteData records are 16 bytes each. Byte 13 links to another record, and -1
                  // means no link.
                  if ((link = spriteData[(id << 4) + 13]) == -1) {
                     return -1;
                  }

                  id = link & 255;
                  table = spriteData;
                  param = table[id << 4] & 255;
                  boolean found = false;

                  // mode is reused as the loop index. The linked record's first byte must appear
                  // in keyTable, or nothing is allocated.
                  for(mode = 0; mode < keyTable.length; ++mode) {
                     if (keyTable[mode] == param) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     return -1;
                  }

                  actor.setAnimFrame(posX, posY, 1, id);
                  actor.renderFlags |= 1024;
                  actor.owner = -1;
               }
               break;
            case 2:
            case 3:
            case 5:
            case 13:
            default:
               break;
            case 4:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
               actor.configure(type, posX, posY, param, mode, param2);
               break;
            case 6:
               // -1 picks a random entry from the ammo table
               if (id == -1) {
                  int pick = randomInRange(0, 15);
                  id = ammoTable[pick];
               }

               // This also rejects a random pick whose table entry is itself -1.
               if (id == -1) {
                  return -1;
               }

               actor.configure(type, posX, posY, param, id, 0);
               break;
            case 10:
            case 11:
               actor.configure(type, posX, posY, param2, id, param);
               break;
            case 12:
               actor.configure(type, posX, posY, param, id, 0);
            }

            return slot + 2;
         }
      }

      return -1;
   }

   public static int calcDamage(int attack, int power, int defense, int affinityFlags, boolean critical, int level, int element, int enabled) {
      lastKey = 0;
      int elementIndex = element;
      int bonus = 0;
      int multiplier = 1;
      if (affinityFlags != -1 && elementIndex != 0 && enabled == 1) {
         int shift = 0;
         switch(elementIndex) {
         case 1:
            if ((affinityFlags & 1) != 0) {
               shift = -2;
            }

            if ((affinityFlags & 2) != 0) {
               shift = 2;
            }
            break;
         case 2:
            if ((affinityFlags & 4) != 0) {
               shift = -2;
            }

            if ((affinityFlags & 8) != 0) {
               shift = 2;
            }
            break;
         case 3:
            if ((affinityFlags & 16) != 0) {
               shift = -2;
            }

            if ((affinityFlags & 32) != 0) {
               shift = 2;
            }
         }

         if (shift != 0) {
            // element level scales the multiplier in 10-bit fixed point
            int boost = 2 + stateBytes[16 + (elementIndex - 1)];
            // The later bit wins: when both bits of a pair are set, shift ends up 2. Example with
            // element level 0 (boost 2), shift 2 and defense 100: (2 << 10) / 2 = 1024, 2 * 2 *
            // 1024 >> 10 = 4, plus 1 gives a multiplier of 5.
            multiplier = (boost * boost * ((shift << 10) / (1 + defense / 100)) >> 10) + shift / 2;
            lastKey = 9;
         }

         bonus = shift / 2;
      }

      // Example with attack 50, power 10, defense 100, level 0 and multiplier 1: base 20, 20 * 10
      // / 100 / 20 = 1, times 2 is 2, plus 1 gives raw 3.
      int base = attack / 5 + power;
      // Defense must be nonzero, because it is a divisor here and in level / (defense * 10). With
      // shift -2 and boost 2 the multiplier is -5, so (multiplier + 1) is -4. That makes raw
      // negative, and the result comes back as a negated roll.
      int raw = (base * power * (1 + level / 30) / defense / 20) * (multiplier + 1) + level / (defense * 10) + multiplier;
      int magnitude = raw;
      if (raw < 0) {
         magnitude = Math.abs(raw);
      }

      int lowPercent = 90;
      int highPercent = 100;
      // Critical hits roll 90 to 100 percent of the magnitude. Other hits roll 50 to 75 percent.
      if (!critical) {
         lowPercent = 50;
         highPercent = 75;
      }

      int damage = randomInRange(magnitude * lowPercent / 100, magnitude * highPercent / 100);
      // lastKey ends as 0, 9 when an element shift applied, or 27 when the result is negative. The
      // caller reads it after the call.
      if (raw < 0) {
         damage = -damage + bonus;
         lastKey = 27;
      } else {
         damage += bonus;
      }

      // Damage is clamped to the range -999 to 999.
      if (damage > 999) {
         damage = 999;
      } else if (damage < -999) {
         damage = -999;
      }

      return damage;
   }

   static boolean consumeInput(int input) {
      boolean held = false;
      if ((input & 2048) != 0) {
         held = true;
      }

      // Bit 2048 marks a held key and the low 11 bits carry the code. The key is stored when it is
      // not held, or when flag 2097152 forces it. That flag is cleared together with bits 4096 and
      // 8192, so the force applies once.
      if (!held || (stateFlags & 2097152) != 0) {
         keyCode = input & 2047;
         stateFlags |= 1032;
         stateFlags &= -2109441;
         canvas.flags &= -164385;
         return false;
      } else {
         return true;
      }
   }

   private static void updateMode() {
      int area;
      // Areas 187 and 223 give mode 9 and set flag 1048576. Every other area clears that flag.
      if ((area = stateBytes[27] & 255) != 187 && area != 223) {
         stateFlags &= -1048577;
         if (area != 165 && area != 191 && area != 200 && area != 222) {
            GameCanvas.mode = 1;
         } else {
            GameCanvas.mode = 10;
         }
      } else {
         GameCanvas.mode = 9;
         stateFlags |= 1048576;
      }
   }

   static void releaseAll() {
      // This must run while actors, imageCacheAlt and the caches are still set, because clearLevel
      // dereferences them.
      clearLevel(false);
      reset();
      releaseLoader();
      if (actors != null) {
         for(int index = 0; index < actors.length; ++index) {
            if (actors[index] != null) {
               Sprite sprite = actors[index];
               sprite.destroy();
               actors[index] = null;
            }
         }

         clearCaches();
      }

      if (cachedImages != null) {
         for(int index = 0; index < cachedImages.length; ++index) {
            clearImages(cachedImages[index]);
            cachedImages[index] = null;
         }

         cachedImages = null;
      }

      actors = null;
      dataTable = null;
      cacheB = null;
      counterA = null;
      counterB = null;
      imageCacheAlt = null;
      imageCache = null;
      keyTable = null;
      canvas = null;
      GameCanvas.mode = 0;
      releaseSpritePages();
      clearPageSelection();
      System.gc();
   }

   private static void refreshDirtyTiles() {
      for(int index = 0; index < tileFlags.length; ++index) {
         int value;
         if (((value = tileFlags[index] & 255) & 3) == 2) {
            // Low bits 2 mark a tile for refresh. The upper counter is bumped and the low bits
            // cleared, so 10 becomes 12.
            tileFlags[index] = (byte)((1 + (value >> 2) << 2));
            // dimensions[1] is the row width in tiles.
            int row = index / dimensions[1];
            int column = index - row * dimensions[1];
            setTileValue(effects[0], column, row, 63, 0, true);
         }
      }

   }

   static void enterLevel(int levelId) {
      boolean special = false;
      energyLevel = 0;
      canvas.flags &= -33313;

      // Only ammoTable[20] is checked, which marks the single special level.
      for(int index = 0; index < 1; ++index) {
         if ((ammoTable[20] & 255) == levelId) {
            special = true;
            break;
         }
      }

      if (special) {
         canvas.mode = 5;
         canvas.loadSprites(true);
         canvas.frontSprite.mirror = 0;
         canvas.frontSprite.setFrame(149);
         canvas.flags |= 2048;
         // For the special level, the level id is handed on through keyCode instead of loading a
         // layout.
         keyCode = levelId;
         stateFlags |= 256;
      } else {
         if ((stateFlags & 16) == 0) {
            stateFlags |= 16777216;
            // This pauses with a very long duration unless a pause is already active.
            setTimedPause(true, 100000000, false);
         }

         stateFlags |= 128;
         canvas.flags |= 2;
         initLayout(levelId, -1, cameraIndex);
      }

   }

   static boolean resumePending() {
      if ((stateFlags & 131072) != 0) {
         stateFlags &= -131073;
         // The resume position is copied from byte 27 to 25, and byte 26 is reset to -1 before
         // saving.
         stateBytes[25] = stateBytes[27];
         stateBytes[26] = -1;
         resetAndSave();
         return true;
      } else {
         return false;
      }
   }

   private static void clearLevel(boolean flag) {
      drawOrder = null;
      reset();
      clearImages(imageCacheAlt[2]);
      imageCacheAlt[2] = null;
      if (cachedImages != null) {
         for(int index = 0; index < cachedImages.length; ++index) {
            clearImages(cachedImages[index]);
            cachedImages[index] = null;
         }

         cachedImages = null;
      }

      int index;
      GameActor actor;
      for(index = 0; index < 16; ++index) {
         if ((actor = (GameActor)actors[index + 2]) != null) {
            GameActor copy = actor;
            actor.resetFrame();
            actor.release();
            actors[index + 2] = null;
         }
      }

      // This drops per-level cache entries 6 to 13 of imageCache and 8 to 15 of cacheB and
      // dataTable.
      for(index = 0; index < 8; ++index) {
         imageCache[index + 6] = null;
         cacheB[index + 8] = null;
         clearImages(dataTable[index + 8]);
         dataTable[index + 8] = null;
      }

      activeFlags = null;
      actorLinks = null;
      actorDelays = null;
      actorX = null;
      actorY = null;
      stateFlags |= 1024;
      // When a pending resume has just been saved, the collection is skipped.
      if (!resumePending()) {
         System.gc();
      }

   }

   private static void releaseSpritePages() {
      if (buttonImages != null) {
         for(int index = 0; index < buttonImages.length; ++index) {
            clearImages(buttonImages[index]);
            buttonImages[index] = null;
         }

         buttonImages = null;
      }

   }

   public static void freeTables() {
      keyBytes = null;
      stateBytes = null;
      saveBuffer = null;
      layoutTable = null;
      frameOffsets = null;
      flagsTable = null;
      entryTable = null;
      lookupTable = null;
      mapData = null;
      spriteData = null;
      dataBytes = null;
      ammoTable = null;
      weaponTable = null;
      enemyTable = null;
      upgradeTable = null;
      animTable = null;
   }

   private static void setTimedPause(boolean pause, int duration, boolean unused) {
      if (pause) {
         // A pause with a non-positive duration is ignored, and no actor flags change.
         if (duration <= 0) {
            return;
         }

         repeatTimer = duration;
         stateFlags |= 16;
      } else {
         if ((stateFlags & 32) != 0) {
            canvas.flags &= -3;
         }

         // Unpausing clears flags 16 and 32 together. The canvas flag is dropped first, while bit
         // 32 can still be tested.
         stateFlags &= -49;
      }

      for(int slot = 0; slot < 16; ++slot) {
         Sprite sprite;
         // Only occupied slots get the pause bit 2 toggled.
         if (((sprite = (GameActor)actors[slot + 2]).renderFlags & 16) != 0) {
            if (pause) {
               sprite.renderFlags |= 2;
            } else {
               sprite.renderFlags &= -3;
            }
         }
      }

   }

   public static boolean hasFreeSlot() {
      for(int slot = 0; slot < 16; ++slot) {
         if ((((GameActor)actors[slot + 2]).renderFlags & 16) == 0) {
            return true;
         }
      }

      return false;
   }

   static void resetState() {
      GameCanvas.stateFlags &= -16385;
      keyCode = 0;
      progressMax = 1;
      stateFlags = 1027;
      GameCanvas.mode = 0;
      pressCount = 0;
      // The view is capped at 240 by 240 and centered. A width of 320 gives 240 with offsetX 40.
      screenWidth = Math.min(240, cameraIndex);
      screenHeight = Math.min(240, bitWidth);
      offsetX = cameraIndex - screenWidth >> 1;
      offsetY = bitWidth - screenHeight >> 1;
   }

   public static void loadTables() {
      nextScene = -1;
      canvas = null;
      layoutTable = readSizedBlock(371);
      frameOffsets = readIntArray(366);
      flagsTable = readIntArray(373);
      entryTable = readShortArray(370);
      lookupTable = readSizedBlock(374);
      mapData = readSizedBlock(375);
      spriteData = readSizedBlock(365);
      dataBytes = readSizedBlock(372);
      ammoTable = readSizedBlock(363);
      enemyTable = readShortArray(368);
      upgradeTable = readShortArray(367);
      animTable = readSizedBlock(364);
      weaponTable = readSizedBlock(369);
   }

   static int lookupEntry(int first, int second) {
      short result = -1;

      for(int index = 0; index < 38; ++index) {
         short firstKey = enemyTable[index];
         short secondKey;
         if ((secondKey = enemyTable[index + 38]) == second && firstKey == first) {
            // enemyTable is stored as rows of 38: row 0 holds first keys, row 1 second keys, and
            // row 2 + stateBytes[29] the results. It returns -1 when no pair matches.
            return enemyTable[index + (2 + stateBytes[29]) * 38];
         }
      }

      return result;
   }

   static void handleInput(int key) {
      int original = key;
      if ((stateFlags & 128) != 0) {
         if (menuState == 33) {
            if (formatFlags == 0 && keyCode2 == 8 || keyCode2 == 1 || original == -7 || original == -6) {
               if (blinkTimer != 0) {
                  blinkTimer = 0;
               } else {
                  ++enemiesLeft;
                  blinkTimer = 1;
               }

               dirtyFlags |= 1;
               return;
            }

            if (formatFlags != 16777216 && keyCode2 == 16) {
               formatFlags &= 65535;
               dirtyFlags |= 1;
               return;
            }

            if (formatFlags != 16777216 && keyCode2 == 32) {
               formatFlags = 65536 | formatFlags & '\uffff';
               dirtyFlags |= 1;
            }
         }

      } else {
         if (GameCanvas.mode == 1 || GameCanvas.mode == 10) {
            if (bitWidth == 204) {
               key = 100;
            } else {
               key = original;
            }

            // Mode is 1 or 10 here, so soft keys and 42 jump to scene 262 only in mode 1.
            if ((key == -6 || key == -7 || key == 42) && GameCanvas.mode != 9 && GameCanvas.mode != 10) {
               commandArg = 0;
               nextScene = 262;
               return;
            }

            if (key == -7 || (keyCode2 & 1) != 0) {
               if (lastTile != -1 && (stateFlags & 128) == 0 && (stateFlags & 8388608) != 0) {
                  commandArg = 0;
                  // The low 12 bits of lastTile pick a scene counted from 247. A lookup of -2 or a
                  // set bit blocks the jump, and a non-negative lookup redirects it.
                  nextScene = 247 + (lastTile & '\uffff' & 4095);
                  if ((key = lookupEntry(0, nextScene)) == -2 || getBit(stateBytes, nextScene - 247, 0, 1, frameCounter)) {
                     nextScene = -1;
                     canvas.flags |= 8192;
                     return;
                  }

                  if (key > -1) {
                     nextScene = key;
                  }
               } else if ((canvas.flags & 32) != 0) {
                  canvas.flags |= 8192;
                  return;
               }

               return;
            }

            if (key == 48) {
               canvas.flags &= -33313;
               key = stateBytes[15];

               // cycle to the next unlocked slot, wrapping to 0
               do {
                  ++key;
                  if (key >= 4) {
                     key = 0;
                     break;
                  }
               } while((stateBytes[0] & 1 << key) == 0);

               stateBytes[15] = (byte)key;
               stateFlags |= 2;
               canvas.loadSprites(false);
               return;
            }
         }

      }
   }
}
