/*
 * Runs a tile-map game with combat on MIDP. It loads levels from packed resource pages, steps the
 * hero and up to 16 pooled actors, shows event dialogs with question pages, draws the play field,
 * HUD and menu screens, and keeps three save slots in a record store. Play goes through update and
 * paintScene, and menu screens through init, handleKey, updateMenu and drawMenu; all of them share
 * static state, above all stateFlags, stateBytes, hudState and the dimensions table. A level loads
 * over update steps 0 to 3, and GameCanvas.mode then selects play, restart, level change or exit.
 * Resource bytes come through ensureLoaded and findEntry, save bits through getBit and setBit at
 * the offsets initSave computes, and the scrolled map lives in a wrap-around image that scrollTo
 * redraws in pieces.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.media.Manager;

/**
 * Every member is static, so all callers share one engine state; names used here without a
 * declaration, such as font and glyphWidth, come from the two implemented interfaces.
 */
final class GameEngine implements Shared, GameStrings {

   /**
    * Index of the save slot in use. transferSave reads and writes stateBytes at byte 8 +
    * currentSlot * stateSize of saveBuffer, and both the restart mode and resetAndSave use this
    * slot.
    */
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
   /**
    * Save bytes, among them: 1 hero level; 2-3 health as a short; 4 raised by pickups and
    * events; 15 selects weapon reach; 16-20 counters; 24 a counter; 25 and 26 the level and door
    * used on restart; 27 current level (-1 none); 28 arrival door (-1 none); 30 reward amount.
    */
   static byte[] stateBytes;
   private static int bonusTimer;
   /**
    * Whole save image: an 8-byte header (three fixed bytes, the vibration byte and a 32-bit
    * checksum) followed by three slots of stateSize bytes. It is bit-addressed through
    * setBitStream, readBits and writeBits.
    */
   private static byte[] saveBuffer;
   /**
    * Bit 0 is the vibration option toggled on the options screen; the whole value is stored as
    * header byte 3 of the save image and read back by verifySave.
    */
   static int vibration;
   /**
    * Bit 0 marks a track request made by selectPage that persistCurrentPage has not yet started.
    */
   private static int selectedItem;
   /**
    * Track id last requested through selectPage, or -1; persistCurrentPage plays it as the MIDI
    * resource "/m" followed by the id.
    */
   static int menuIndex;
   /**
    * Track id that was last started, or -1; setting it to -1 lets the next request play even when
    * the same looping track is asked for again.
    */
   private static int savedPageId;
   /**
    * Byte table: entries 0 to 15 are drawn from when a type-6 pickup is spawned with id -1, entry
    * 19 is a money pickup's amount, and entry 20 is the event id that openEvent handles as
    * special.
    */
   static byte[] ammoTable;
   /** Event definitions, 16 bytes per event. */
   private static byte[] animTable;
   /**
    * 16 bytes per actor type: byte 0 is the id of the type to load, byte 6 feeds calcDamage and
    * the link speed stored by loadSprite, and byte 13 names a linked type or holds -1.
    */
   static byte[] spriteData;
   /**
    * 4 ints per actor type: entry 0 is a palette resource id or -1, entry 2 is the power passed to
    * calcDamage, and in entry 3 bit 0 makes the type kind 2 while bit 1 turns on the level's
    * progress bar.
    */
   static int[] frameOffsets;
   /**
    * 31 rows of 3 shorts (type filter, sub type, delta); useItem matches them to move the progress
    * index stateBytes[29].
    */
   private static short[] upgradeTable;
   /**
    * Rows of 38 columns: rows 0 and 1 hold the two keys lookupEntry matches, and row 2 +
    * stateBytes[29] holds the result for the current progress index.
    */
   private static short[] enemyTable;
   /**
    * Image resource id per dialog icon letter; a text tag '@' followed by a letter loads
    * weaponTable[letter - 'a'].
    */
   private static byte[] weaponTable;
   /** Resource ids, 4 entries per sprite set. */
   static short[] entryTable;
   /**
    * 9 bytes per menu stage, copied into hudState by init.
    */
   private static byte[] layoutTable;
   /**
    * 5 bytes per kind-3 object type; byte 0 is the id of the type to load.
    */
   static byte[] dataBytes;
   /**
    * 2 ints per kind-3 type: a palette resource id or -1, then flags in which 0x4000 keeps
    * entities of that type from spawning.
    */
   static int[] flagsTable;
   /** Animation lookup table, indexed by animation and facing. */
   static byte[] lookupTable;
   static byte[] mapData;
   private static int cellTicks;
   private static int gameTimer;
   private static int enemiesLeft;
   /**
    * Icon index met in the dialog text during drawing, or -1; paintScene shows
    * buttonImages[bulletCount] above the panel.
    */
   private static int bulletCount;
   /**
    * Height of the dialog panel, set by updateLineSpacing to three text rows plus 8 px.
    */
   private static int comboCount;
   /**
    * Width of the dialog panel, taken from the screen width by initLayout; text wraps at this
    * width less 8 px.
    */
   private static int panelWidth;
   /**
    * Set to 1 when the text advances and cleared to 0 by the next drawWrappedText call that draws,
    * so a second press before that draw only clears it instead of advancing again.
    */
   private static int blinkTimer;
   /**
    * Bit 0 asks for the dialog panel to be repainted and lets update run its play branch while a
    * dialog is open; paintScene clears it after drawing the panel.
    */
   static int dirtyFlags;
   private static int cellSize;
   private static int subState;
   private static int formatFlags;
   private static int pendingInput;
   private static int menuState;
   private static int lineSpacing;
   private static int lineHeight;
   private static boolean clipDirty;
   /**
    * Font strip image loaded by initTextRenderer; drawNumber cuts 6x11 glyphs from it at x = (char
    * - 33) * 6.
    */
   private static ImageBank currentSprite;
   private static ImageBank nextSprite;
   /**
    * Ten-entry digit buffer that drawNumber fills least significant digit first.
    */
   private static char[] digitChars;
   /**
    * Line table of currentText built by parseLines: each entry holds a line's length in the high
    * 16 bits and its start offset in the low 16 bits.
    */
   private static int[] highScores;
   /**
    * Characters of the loaded text resource; fillPlaceholders edits them in place.
    */
   private static char[] currentText;
   /**
    * HUD icon sprite built on sprite set 1, recreated by load step 0 and by menu screens with
    * hudState[3] bit 0x2000000.
    */
   private static Sprite activeMenu;
   private static int drawX;
   private static int drawY;
   /**
    * Height of the play area: the screen height capped at 240 during play (resetState) and the
    * full height on most menu stages.
    */
   public static int screenHeight;
   /**
    * Left margin that centres the play area on the screen; the draw helpers add it to every x they
    * draw at.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * Width of the play area: the screen width capped at 240 during play and the full width on most
    * menu stages.
    */
   private static int screenWidth;
   /**
    * Full screen height in pixels; resetState caps screenHeight against it and drawMenu fills this
    * height with the background colour.
    */
   static int bitWidth;
   /**
    * Full screen width in pixels; the dialog panel, the HUD's right-hand numbers and the menu
    * background use it.
    */
   static int cameraIndex;
   /**
    * Held-key bit mask built by setSettingBit: bit 1 is the action key, bits 4 and 8 move along x
    * and bits 16 and 32 along y in play, while menus read 4 and 8 as up and down.
    */
   public static byte keyCode2;
   private static byte[] tileBuffer;
   private static int tileBufferSize;
   private static int lastLevel;       // loadLayer — 16-bit header value, present when header bit 0 is set
   /** Per-tile collision values of the current level. */
   public static byte[] tileFlags;      // per-tile flags (bits[1:0]=type)
   private static ImageBank[] layerImages; // loadLayer — one ImageBank per layer (tile atlas)
   private static int bonusIndex;      // loadLayer — header byte, present when header bit 1 is set
   private static int fadeLevel;       // loadLayer — total number of layers in this map
   public static int cameraLeft;     // entity record count (entityData.length = cameraLeft * 5)
   public static TileLayer[] effects;   // rendering buffer per layer
   public static int[] dimensions;    // map dimensions table (35 ints per layer)
   public static int lastTile;    // countObjectsInArea — record index << 16 | value of the first overlapping 0xA000 entity
   public static int counter;   // countObjectsInArea — value of the first overlapping 0x4000 entity
   /** Level entities, 5 shorts each: type/id, left, top, right, bottom. */
   public static short[] entityData;   // entity records (5 shorts × cameraLeft)
   public static int focusIndex;    // countObjectsInArea — value of the first overlapping 0x6000 entity
   private static boolean actionBlocked;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   static int defaultMode;
   private static int energyLevel;
   static int dirtyFlag;
   static int progressMax;
   private static Graphics graphics;
   private static int bufferHeight;    // wrap-around height of the tile layer buffer
   private static ImageBank overlaySprite;
   private static int bufferWidth;     // wrap-around width of the tile layer buffer
   private static int[] crcTable;
   static int lastKey;
   private static int bitmapIndex;
   private static byte[] bitmapData;
   private static int[] offsets;
   private static int bitPos;
   private static int bitPosition;   // bit offset into the current bit stream (layer, text or save buffer)
   private static int effectCount;
   /**
    * Buffer that readBits and writeBits work on; set through setBitStream, which also rewinds
    * bitPosition to 0.
    */
   private static byte[] bitBuffer;
   /**
    * Event id waiting to be shown, or -1; update opens it once commandArg has run down and
    * stateFlags bit 0x200 is clear.
    */
   static int nextScene;
   /**
    * Frames left before a queued event may open; update decrements it every play frame and sets it
    * back to 0 once it expires.
    */
   static int commandArg;
   /**
    * Palette-applied image sets per type: index for spriteData types and index + 63 for dataBytes
    * types.
    */
   static ImageBank[] cachedImages;
   /**
    * Linked type found by loadSprite, or -1; spawnFromEntities loads it right after the actor that
    * names it.
    */
   private static int pageIndex;
   /**
    * Dialog icons indexed by letter; releaseSpritePages frees them when the dialog closes.
    */
   private static ImageBank[] buttonImages;
   /**
    * Frames left of a timed actor pause; update calls setTimedPause(false) once it drops below 0.
    */
   private static int repeatTimer;
   /**
    * Image archive (kind 'i') kept apart from the current data page so both stay loaded at once;
    * reset(2) keeps it while freeing the page.
    */
   private static byte[] archiveBytes;
   private static int[] archiveOffsets;
   /**
    * HUD bar widths in pixels, 0 to 32, recomputed only on frames with stateFlags bit 2.
    */
   private static int healthBarWidth;
   private static int energyBarWidth;
   /**
    * Play-state bit set. Among the bits used here: 2 refreshes the HUD, 4 skips the play update, 8
    * requests a level change, 0x10 pauses actors, 0x40 marks the draw list ready, 0x80 means a
    * dialog is open, 0x100 a special event is pending, 0x400 clears the screen, 0x1000 marks
    * opened tiles and 0x100000 hides the HUD.
    */
   static int stateFlags;
   private static int[] particleInfo;
   /**
    * Ten floating entries, -1 when free; the addTimer comment describes the packing.
    */
   private static int[] floatingTextPos;
   private static int heldFrames;
   protected static PlayerListener playerListener;
   private static ImageBank cursorSprite;
   private static boolean loopMusic;
   private static MIDlet midlet;
   private static Sprite dialogSprite;
   private static short[] bonusTable;
   private static ImageBank bossSprite;
   /**
    * Menu screen state built by init: [3] holds layer and behaviour flags, [18] the selected row,
    * [0] and [1] the stages entered on confirm and on back, [14] a row or line count and [15] the
    * first visible line.
    */
   static int[] hudState;
   /**
    * Slot picked for deletion on the slot list; stage 5 clears that slot.
    */
   private static int energy;
   /**
    * Number of actor records loadSprite has filled during the current spawnFromEntities pass.
    */
   private static int activeCount;
   private static boolean readyFlag;
   /**
    * Number of live plain floating numbers (kind 0) among the ten particle entries.
    */
   private static int cooldown;
   /**
    * Number of live projectiles (typed entries) among the particle entries; addTimer refuses new
    * ones at 7.
    */
   private static int activeEnemies;
   private static int health;
   /**
    * The hero, kept in actors[0].
    */
   static Hero canvas;
   protected static Random random;
   /**
    * Frame data blocks: 0 to 5 for the fixed sprite sets and 6 onward for actor types loaded in
    * the current level.
    */
   static Object[] imageCache;
   /**
    * Region blocks: 0 to 5 for the fixed sprite sets and 8 onward for actor types loaded in the
    * current level.
    */
   static Object[] cacheB;
   /**
    * Image banks: 0 to 5 for the fixed sprite sets, 6 and 7 for two extra images (7 is the digit
    * strip), 8 onward for loaded actor types.
    */
   static ImageBank[] dataTable;
   static ImageBank[] imageCacheAlt;
   static int[] counterA;
   static int[] counterB;
   /**
    * Sprite pool: 0 is the hero and 2 to 17 are the 16 GameActor slots; a slot is in use while its
    * renderFlags bit 0x10 is set.
    */
   static Sprite[] actors;
   /**
    * Page table read from "/h": 3 bytes per page (a little-endian first id and a kind letter),
    * searched by findEntry.
    */
   private static byte[] pageTable;
   private static int[] pageOffsets;
   private static int maxViewHeight;   // upper bound applied to visible height
   private static int maxViewWidth;    // upper bound applied to visible width
   /**
    * Ids of the actor types loaded for the current level, at most 8, -1 when free; a linked spawn
    * is refused unless its type is listed here.
    */
   static byte[] keyTable;
   private static Player player = null;
   /**
    * Per level actor record: bits 16-31 a saved speed, bits 8-15 the save flag index and bits 0-7
    * the pool slot while the actor is spawned.
    */
   private static int[] actorLinks;
   /**
    * Per record save flag index, handed to the spawned actor as targetId.
    */
   private static int[] actorDelays;
   /**
    * Parallel to actorLinks, actorDelays, actorX and actorY, with one entry per level actor; bit
    * 0 is set at load.
    */
   static int[] activeFlags;
   /**
    * Per record position in whole pixels, written at load and whenever the actor despawns or
    * moves.
    */
   private static short[] actorX;
   private static short[] actorY;
   /**
    * During loading, maps a type id to its load order, or -1 while not yet loaded; load step 3
    * drops it.
    */
   private static byte[] byteBuf;
   /** Level entered next; the high 16 bits give the side of entry. */
   static int nextTarget;
   private static char[] charBuffer;
   /** Packed draw list: actor slot (bits 24-31), flags and sort key (bits 0-15). */
   private static int[] drawOrder;

   static {
      // Starting values: no level, layers, text, images or track request; defaultMode is the
      // screen height that the dialog answer offsets compare bitWidth against.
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

   /**
    * Resets stateBytes to a new game: every byte zeroed, weapon bit 0 unlocked, bytes 13 and 14 at
    * 1, the current and restart level at -37 (219 unsigned) with door -1, and the health short at
    * level + 1. stateBytes must already exist, so initSave runs before this.
    */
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
      stateBytes[25] = -37;
      stateBytes[26] = -1;
      stateBytes[27] = -37;
      stateBytes[28] = -1;
      writeIntLE(stateBytes, 20, 0);
      stateBytes[24] = 0;
      writeIntLE(stateBytes, 9, 0);
      writeIntLE(stateBytes, 5, 0);
      // With level byte 0 the exp target is 0 * 1 * 100 = 0; level byte 2 would give 2 * 3 * 100 =
      // 600.
      expToNextLevel = (stateBytes[1] & 255) * (1 + (stateBytes[1] & 255)) * 100;
      writeShortLE(stateBytes, 2, (short)(1 + (stateBytes[1] & 255)));
   }

   /**
    * Takes the first free pool slot among actors 2 to 17 (renderFlags bit 0x10 clear), sets the
    * actor up according to type and returns its index, or -1 when the pool is full or the request
    * is refused. Type 1 in mode 0 spawns id and param directly; in mode 1 it swaps id for the
    * linked type in spriteData byte 13 and refuses it when that link is -1 or its type id is not
    * in keyTable.
    */
   public static int allocSprite(int posX, int posY, int type, int id, int param, int param2, int mode) {
      for(int slot = 0; slot < 16; ++slot) {
         byte[] table;
         GameActor actor;
         if (((actor = (GameActor)actors[slot + 2]).renderFlags & 16) == 0) {
            switch(type) {
            case 1:
               if (mode == 0) {
                  actor.spawn(posX, posY, id, param);
               } else if (mode == 1) {
                  byte link;
                  if ((link = spriteData[(id << 4) + 13]) == -1) {
                     return -1;
                  }

                  id = link & 255;
                  table = spriteData;
                  param = table[id << 4] & 255;
                  boolean found = false;

                  // mode is reused as the loop index; the linked type's loaded id must appear in
                  // keyTable.
                  for(mode = 0; mode < keyTable.length; ++mode) {
                     if (keyTable[mode] == param) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     return -1;
                  }

                  actor.spawn(posX, posY, 1, id);
                  // Flag 0x400 marks a linked spawn, which countReadyActors counts; owner -1 keeps
                  // it out of the level records.
                  actor.renderFlags |= 1024;
                  actor.owner = -1;
               }
               break;
            case 2:
            case 3:
            case 5:
            case 13:
            // These types leave the slot's actor untouched yet still return the slot.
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
                  // randomInRange is inclusive, so any of the 16 entries 0 to 15 can be picked.
                  int pick = randomInRange(0, 15);
                  id = ammoTable[pick];
               }

               // An ammo entry of -1 refuses the spawn.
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

   /**
    * Computes a signed damage value and leaves a hit kind in lastKey: 0 plain, 9 when an element
    * scaled it, 27 when the raw result was negative. Worked example without affinity: attack 50,
    * power 10, defense 5 and level 0 give base 20 and raw (200 / 5 / 20) * 2 + 0 + 1 = 5, so a
    * non-critical hit rolls 2 or 3.
    */
   public static int calcDamage(int attack, int power, int defense, int affinityFlags, boolean critical, int level, int element, int enabled) {
      lastKey = 0;
      int elementIndex = element;
      int bonus = 0;
      int multiplier = 1;
      // Element scaling needs affinity flags other than -1, element 1 to 3 and enabled equal to 1.
      // Each element owns two flag bits: the lower gives shift -2, the higher +2, and the higher
      // wins when both are set.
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
            // Example: element level byte 0 gives boost 2; with shift 2 and defense 100 the term
            // is 4 * (2048 / 2) >> 10 = 4, plus shift / 2 = 1, so the multiplier is 5.
            multiplier = (boost * boost * ((shift << 10) / (1 + defense / 100)) >> 10) + shift / 2;
            lastKey = 9;
         }

         // bonus is +1 or -1 when an affinity bit matched, otherwise 0.
         bonus = shift / 2;
      }

      int base = attack / 5 + power;
      int raw = (base * power * (1 + level / 30) / defense / 20) * (multiplier + 1) + level / (defense * 10) + multiplier;
      int magnitude = raw;
      // The random range is built from the raw value's magnitude and the sign is restored after
      // the roll.
      if (raw < 0) {
         magnitude = Math.abs(raw);
      }

      int lowPercent = 90;
      int highPercent = 100;
      // Critical hits roll 90 to 100 percent of the magnitude, others 50 to 75 percent.
      if (!critical) {
         lowPercent = 50;
         highPercent = 75;
      }

      int damage = randomInRange(magnitude * lowPercent / 100, magnitude * highPercent / 100);
      if (raw < 0) {
         damage = -damage + bonus;
         lastKey = 27;
      } else {
         damage += bonus;
      }

      // Results are clamped to the range -999 to 999.
      if (damage > 999) {
         damage = 999;
      } else if (damage < -999) {
         damage = -999;
      }

      return damage;
   }

   /**
    * Decides what touching a door entity does; input is that entity's 13-bit value. Without bit
    * 0x800, or while stateFlags bit 0x200000 is set, it stores the low 11 bits as nextTarget and
    * raises stateFlags bit 8, which makes update switch to mode 7 and load that level, then
    * returns false. Otherwise it returns true and the caller runs the hero's attack instead.
    */
   static boolean consumeInput(int input) {
      boolean held = false;
      if ((input & 2048) != 0) {
         held = true;
      }

      if (!held || (stateFlags & 2097152) != 0) {
         nextTarget = input & 2047;
         // 1032 sets bit 8 (level change) and bit 0x400 (clear the screen); the mask below clears
         // bits 0x1000, 0x2000 and 0x200000.
         stateFlags |= 1032;
         stateFlags &= -2109441;
         // Clears hero flags 0x20, 0x200, 0x8000 and 0x20000 before the change.
         canvas.renderFlags &= -164385;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Picks the play mode from the current level number stateBytes[27]: levels 187 and 223 give
    * mode 9 with the HUD hidden (stateFlags bit 0x100000), levels 165, 191, 200 and 222 give the
    * timed mode 10, and every other level mode 1.
    */
   private static void updateMode() {
      int area;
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

   /**
    * Tears down the whole play session: the level, tile layers, the loader sprite, every pool
    * actor and cache, the dialog icons and the track request, then resets GameCanvas.mode to 0.
    * The tables from loadTables stay until freeTables.
    */
   static void releaseAll() {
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

         // clearCaches runs only when a pool existed, since it empties the arrays made in load
         // step 0.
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

   /**
    * Turns every type-2 tile into type 0 with its upper field raised by one, and redraws the cell
    * as tile 63 on layer 0. Example: flag byte 0x0A (upper 2, type 2) becomes (1 + 2) << 2 = 12,
    * which is type 0 with upper 3.
    */
   private static void refreshDirtyTiles() {
      for(int index = 0; index < tileFlags.length; ++index) {
         int value;
         if (((value = tileFlags[index] & 255) & 3) == 2) {
            tileFlags[index] = (byte)((1 + (value >> 2) << 2));
            // Row and column come from the flat index and the map width dimensions[1].
            int row = index / dimensions[1];
            int column = index - row * dimensions[1];
            setTileValue(effects[0], column, row, 63, 0, true);
         }
      }

   }

   /**
    * Starts an event. energyLevel is reset because dialogs reuse it as the answer score, and hero
    * flags 0x20, 0x200 and 0x8000 are cleared. The special event (ammoTable[20]) puts the hero in
    * phase 5 on frame 149 and defers its dialog; any other event pauses the actors until the
    * dialog ends, sets the dialog flag 0x80 and hero flag 2, and resets the dialog through
    * initLayout.
    */
   static void openEvent(int event) {
      boolean special = false;
      energyLevel = 0;
      canvas.renderFlags &= -33313;

      // Only ammoTable[20] is checked, which marks the single special event.
      for(int index = 0; index < 1; ++index) {
         if ((ammoTable[20] & 255) == event) {
            special = true;
            break;
         }
      }

      if (special) {
         canvas.phase = 5;
         canvas.loadSprites(true);
         canvas.frontSprite.mirror = 0;
         canvas.frontSprite.setFrame(149);
         canvas.renderFlags |= 2048;
         // For the special event, the event id is handed on through nextTarget, and its dialog
         // opens once the hero's part ends (flag 0x800 cleared).
         nextTarget = event;
         stateFlags |= 256;
      } else {
         if ((stateFlags & 16) == 0) {
            // 0x1000000 records that this dialog made the pause, so closing the dialog lifts it; a
            // timed pause already running is left alone.
            stateFlags |= 16777216;
            setTimedPause(true, 100000000, false);
         }

         stateFlags |= 128;
         canvas.renderFlags |= 2;
         initLayout(event, -1, cameraIndex);
      }

   }

   /**
    * When stateFlags bit 0x20000 is set, clears it, makes the current level the restart level with
    * no door, writes the slot to the store and returns true; clearLevel skips its own gc call in
    * that case.
    */
   static boolean resumePending() {
      if ((stateFlags & 131072) != 0) {
         stateFlags &= -131073;
         stateBytes[25] = stateBytes[27];
         stateBytes[26] = -1;
         resetAndSave();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Frees one level: tile data, level image sets, the 16 pool actors, the per-type caches from
    * index 6 and 8 onward, and the actor records. The fixed sprite sets 0 to 5 and the hero
    * survive, which is why restart and level change resume loading at step 1.
    */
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
      // Bit 0x400 makes paintScene clear the screen once.
      stateFlags |= 1024;
      if (!resumePending()) {
         System.gc();
      }

   }

   // Stats may have changed: flag 2 makes the HUD recompute its values and bars.
   private static void restoreHud() {
      stateFlags |= 2;
   }

   // Pays the amount counted in save byte 30 as money.
   private static void applyReward() {
      addScore(stateBytes[30] & 255);
   }

   /**
    * Frees the dialog icons loaded in dialog state 31.
    */
   private static void releaseSpritePages() {
      if (buttonImages != null) {
         for(int index = 0; index < buttonImages.length; ++index) {
            clearImages(buttonImages[index]);
            buttonImages[index] = null;
         }

         buttonImages = null;
      }

   }

   /**
    * Drops every table read by loadTables and the save buffers made by initSave; both must run
    * again before play.
    */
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

   /**
    * Pauses or resumes the 16 pool actors by setting or clearing renderFlags bit 2 on each live
    * one. Pausing needs a positive duration, stored in repeatTimer together with stateFlags bit
    * 0x10; a duration of 0 or less makes the pause call return at once. Resuming clears bits 0x10
    * and 0x20, and clears hero flag 2 when 0x20 was set.
    */
   private static void setTimedPause(boolean pause, int duration, boolean unused) {
      if (pause) {
         if (duration <= 0) {
            return;
         }

         repeatTimer = duration;
         stateFlags |= 16;
      } else {
         if ((stateFlags & 32) != 0) {
            canvas.renderFlags &= -3;
         }

         stateFlags &= -49;
      }

      for(int slot = 0; slot < 16; ++slot) {
         Sprite sprite;
         if (((sprite = (GameActor)actors[slot + 2]).renderFlags & 16) != 0) {
            if (pause) {
               sprite.renderFlags |= 2;
            } else {
               sprite.renderFlags &= -3;
            }
         }
      }

   }

   /**
    * True when allocSprite would find a free slot.
    */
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
      nextTarget = 0;
      progressMax = 1;
      stateFlags = 1027;
      GameCanvas.mode = 0;
      // Every entry into play starts the level load from step 0.
      loadStep = 0;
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
            return enemyTable[index + (2 + stateBytes[29]) * 38];
         }
      }

      return result;
   }

   static void handleInput(int key) {
      int original = key;
      if ((stateFlags & 128) != 0) {
         if (dialogState == 33) {
            if (pageState == 0 && keyCode2 == 8 || keyCode2 == 1 || original == -7 || original == -6) {
               if (blinkTimer != 0) {
                  blinkTimer = 0;
               } else {
                  ++textProgress;
                  blinkTimer = 1;
               }

               dirtyFlags |= 1;
               return;
            }

            if (pageState != 16777216 && keyCode2 == 16) {
               pageState &= 65535;
               dirtyFlags |= 1;
               return;
            }

            if (pageState != 16777216 && keyCode2 == 32) {
               pageState = 65536 | pageState & '\uffff';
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

            if ((key == -6 || key == -7 || key == 42) && GameCanvas.mode != 9 && GameCanvas.mode != 10) {
               commandArg = 0;
               nextScene = 262;
               return;
            }

            if (key == -7 || (keyCode2 & 1) != 0) {
               if (lastTile != -1 && (stateFlags & 128) == 0 && (stateFlags & 8388608) != 0) {
                  commandArg = 0;
                  nextScene = 247 + (lastTile & '\uffff' & 4095);
                  if ((key = lookupEntry(0, nextScene)) == -2 || getBit(stateBytes, nextScene - 247, 0, 1, extraFlagsOffset)) {
                     nextScene = -1;
                     canvas.renderFlags |= 8192;
                     return;
                  }

                  if (key > -1) {
                     nextScene = key;
                  }
               } else if ((canvas.renderFlags & 32) != 0) {
                  canvas.renderFlags |= 8192;
                  return;
               }

               return;
            }

            if (key == 48) {
               canvas.renderFlags &= -33313;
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

    // Game logic: level loading, hero and actor updates, pickups and event dialogs.
    private static byte[] eventFlagStream;
    private static int eventGroup;
    static int gameOption;
    static int gameValue;
    static byte[] extraTable;
    static byte[] miscTable;
    private static int dialogTimer;
    private static int eventId;
    private static int textProgress;
    private static int choiceResult;
    private static int textLength;
    /** Packed dialog paging: page count (bits 0-7), current page (bits 8-15), answer (bits 16-23). */
    private static int pageState;
    private static int dialogAnswer;
    private static int dialogState;
    private static int startEventIndex;
    private static int optionFlags;
    public static int displayMode;
    public static int globalState;
    private static boolean eventFailed;
    static int hudValue;
    static int infoX;
    static int infoY;
    private static int loadStep;
    private static int spawnCounter;
    static int pendingEvent;
    static int eventDelay;
    private static int selectedSlot;
    static int[] valueList;
    private static int pendingCount;
    private static int activeEffects;
    private static int spawnIndex;

    static boolean update() {
        if ((GameCanvas.stateFlags & 0x40000) != 0 && selectPage(bonusIndex, 6)) {
            GameCanvas.stateFlags &= ~0x40000;
        }
        levelUpdate: {
            // Gameplay is skipped while a dialog is open, unless dirtyFlags bit 0 is set; the
            // dialog states set that bit whenever new text starts.
            if ((stateFlags & 0x80) == 0 || (stateFlags & 0x80) != 0 && (dirtyFlags & 1) != 0) {
                switch (GameCanvas.mode) {
                    case 0:
                        // Level loading, one step per frame
                        switch (loadStep) {
                            case 0:
                                {
                                    dataTable = new ImageBank[16];
                                    cacheB = new Object[16];
                                    counterA = new int[7];
                                    counterB = new int[16];
                                    imageCacheAlt = new ImageBank[9];
                                    actors = new Sprite[18];
                                    imageCache = new Object[14];
                                    keyTable = new byte[8];
                                    loadTables();
                                    int imageEntry = 0;
                                    for (int set = 0; set < 6; set++) {
                                        dataTable[set] = loadImage(entryTable[imageEntry], 0);
                                        imageEntry += 4;
                                    }
                                    dataTable[6] = loadImage(103, 0);
                                    dataTable[7] = loadImage(102, 0);
                                    // These imageCacheAlt entries alias the sprite banks; entries 0
                                    // and 2 stay null.
                                    imageCacheAlt[1] = dataTable[3];
                                    imageCacheAlt[3] = dataTable[0];
                                    imageCacheAlt[4] = dataTable[1];
                                    imageCacheAlt[5] = dataTable[4];
                                    imageCacheAlt[6] = dataTable[4];
                                    imageCacheAlt[7] = dataTable[4];
                                    imageCacheAlt[8] = dataTable[4];
                                    int regionEntry = 0;
                                    for (int set = 0; set < 6; set++) {
                                        cacheB[set] = readTrimmedBlock(entryTable[regionEntry + 1]);
                                        regionEntry += 4;
                                    }
                                    int dataEntry = 0;
                                    for (int set = 0; set < 6; set++) {
                                        imageCache[set] = readCompressed(entryTable[dataEntry + 2]);
                                        dataEntry += 4;
                                    }
                                    (activeMenu = new Sprite()).imageSet = dataTable[1];
                                    activeMenu.regions = (byte[]) cacheB[1];
                                    activeMenu.data = (byte[]) imageCache[1];
                                    actors[0] = new Hero();
                                    configureActor(0, 0, 0, null, 0);
                                    counterA[0] = 0;
                                    counterA[1] = 0;
                                    actors[0].applyParams(counterA);
                                    floatingTextPos = new int[10];
                                    particleInfo = new int[10];
                                    for (int slot = 0; slot < floatingTextPos.length; slot++) {
                                        floatingTextPos[slot] = -1;
                                    }
                                    activeCount = 0;
                                    activeEnemies = 0;
                                    activeEffects = 0;
                                    (canvas = (Hero) actors[0]).resetStats();
                                    // The HUD weapon icon: frame w of animation 0 of set 4,
                                    // the set of weapons 1 to 3.
                                    (canvas.statusIcons = new Sprite()).imageSet = dataTable[4];
                                    canvas.statusIcons.regions = (byte[]) cacheB[4];
                                    canvas.statusIcons.data = (byte[]) imageCache[4];
                                    expToNextLevel = (stateBytes[1] & 0xff) * ((stateBytes[1] & 0xff) + 1) * 100;
                                    stateFlags |= 2;
                                    break;
                                }
                            case 1:
                                {
                                    if (stateBytes[27] != -1) {
                                        stateFlags &= ~0x18a00;
                                        useItem(3, stateBytes[27] & 0xff);
                                        stateBytes[30] = 0;
                                        if (!getBit(stateBytes, (stateBytes[27] & 0xff) - 151, 0, 1, levelFlagsOffset)) {
                                            setBit(stateBytes, (stateBytes[27] & 0xff) - 151, 0, 1, levelFlagsOffset);
                                            byte[] state = stateBytes;
                                            state[4] = (byte) state[4];
                                        }
                                        // Loads the whole level within this frame; the loop ends
                                        // when loadLayer returns false.
                                        while (loadLayer(stateBytes[27] & 0xff, -1)) {}
                                        setViewport(0, screenWidth, screenHeight);
                                        // Centers the map on screen; a map wider than the screen
                                        // gives a negative offset. For example, a 240-px screen
                                        // and a 200-px map give mapLeft = 20.
                                        GameCanvas.mapLeft = screenWidth - dimensions[12] >> 1;
                                        GameCanvas.mapTop = screenHeight - dimensions[13] >> 1;
                                        setOffset(effects[0], offsetX + GameCanvas.mapLeft, offsetY + GameCanvas.mapTop);
                                        tileFlags = new byte[dimensions[3]];
                                        for (int tile = 0; tile < tileFlags.length; tile++) {
                                            tileFlags[tile] = 1;
                                        }
                                        int tileValue = 0;
                                        int typeMask = 0;
                                        // Mark the tiles covered by each kind of entity
                                        for (int pass = 0; pass < 4; pass++) {
                                            switch (pass) {
                                                case 0:
                                                    typeMask = 0;
                                                    tileValue = 0;
                                                    break;
                                                case 1:
                                                    typeMask = 8192;
                                                    tileValue = 1;
                                                    break;
                                                case 2:
                                                    typeMask = 0;
                                                    tileValue = 4;
                                                    break;
                                                case 3:
                                                    typeMask = 49152;
                                                    tileValue = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int pos = 0;
                                            for (int entity = 0; entity < cameraLeft; entity++) {
                                                if ((entityData[pos] & 0xe000) == typeMask
                                                        && (pass != 2 || (entityData[pos] & 0x1000) != 0)
                                                        && (pass != 3 || (entityData[pos] & 0x1000) != 0)) {
                                                    if (pass == 1) {
                                                        if ((entityData[pos] & 1) == 0) {
                                                            tileValue = 1;
                                                        } else {
                                                            tileValue = 3;
                                                        }
                                                    }
                                                    int id = entityData[pos++] & 0x1fff;
                                                    if (pass == 3) {
                                                        tileValue = (tileValue & 3) | (id & 0x7c0) >> 6 << 2;
                                                    }
                                                    int left = entityData[pos++] / dimensions[6];
                                                    int top = entityData[pos++] / dimensions[7];
                                                    int right = (entityData[pos++] + (dimensions[6] >> 1)) / dimensions[6];
                                                    int bottom = (entityData[pos++] + (dimensions[7] >> 1)) / dimensions[7];
                                                    if (left >= dimensions[1]) {
                                                        left = dimensions[1];
                                                    }
                                                    if (right >= dimensions[1]) {
                                                        right = dimensions[1];
                                                    }
                                                    if (top >= dimensions[2]) {
                                                        top = dimensions[2];
                                                    }
                                                    if (bottom >= dimensions[2]) {
                                                        bottom = dimensions[2];
                                                    }
                                                    for (int row = top; row < bottom; row++) {
                                                        for (int col = left; col < right; col++) {
                                                            tileFlags[row * dimensions[1] + col] = (byte) tileValue;
                                                        }
                                                    }
                                                } else {
                                                    pos += 5;
                                                }
                                            }
                                        }
                                        commandArg = 0;
                                        energyLevel = 0;
                                        if (lastLevel == -1) {
                                            nextScene = -1;
                                        } else {
                                            nextScene = lastLevel + 247;
                                        }
                                    }
                                    int actorCount = 0;
                                    int pos = 0;
                                    for (int entity = 0; entity < cameraLeft; entity++) {
                                        int type;
                                        if ((type = entityData[pos] & 0xe000) == 32768
                                                || type == 49152 && (entityData[pos] & 0x1000) == 0) {
                                            actorCount++;
                                        }
                                        pos += 5;
                                    }
                                    activeFlags = new int[actorCount];
                                    actorLinks = new int[actorCount];
                                    actorDelays = new int[actorCount];
                                    actorX = new short[actorCount];
                                    actorY = new short[actorCount];
                                    for (int slot = 0; slot < actorCount; slot++) {
                                        activeFlags[slot] = 1;
                                    }
                                    for (int slot = 0; slot < 16; slot++) {
                                        actors[slot + 2] = new GameActor(slot + 2);
                                    }
                                    for (int slot = 0; slot < keyTable.length; slot++) {
                                        keyTable[slot] = -1;
                                    }
                                    cachedImages = new ImageBank[95];
                                    for (int slot = 0; slot < cachedImages.length; slot++) {
                                        cachedImages[slot] = null;
                                    }
                                    byteBuf = new byte[42];
                                    for (int slot = 0; slot < byteBuf.length; slot++) {
                                        byteBuf[slot] = -1;
                                    }
                                    spawnCounter = 0;
                                    spawnIndex = 0;
                                    selectedSlot = -1;
                                    pendingCount = 0;
                                    break;
                                }
                            case 2:
                                spawnFromEntities(false, false, true);
                                spawnFromEntities(false, false, false);
                                refreshActorStates();
                                break;
                            case 3:
                                {
                                    // Place the hero at the entry door or at the edge it came in from
                                    byteBuf = null;
                                    stateFlags = stateFlags & ~4 | 2;
                                    drawOrder = new int[20];
                                    effectCount = 0;
                                    Hero player = canvas;
                                    int doorId;
                                    if (stateBytes[28] != -1) {
                                        doorId = stateBytes[28] & 0xff;
                                    } else {
                                        doorId = -1;
                                    }
                                    int spawnMode = 0;
                                    boolean found = false;
                                    int pos = 0;
                                    int entity = 0;
                                    int spawnPos = -1;
                                    int side = nextTarget >> 16;
                                    player.zOrder = 0;
                                    player.renderFlags &= ~0x4000;
                                    player.renderFlags |= 1;
                                    for (; entity < cameraLeft; entity++) {
                                        if ((entityData[pos] & 0xe000) == 32768) {
                                            if ((entityData[pos] & 0x7e0) >> 5 == 29) {
                                                player.lastFrame = 1;
                                                spawnMode = 3;
                                                spawnPos = pos + 1;
                                                found = true;
                                            }
                                        } else if ((entityData[pos] & 0xe000) == 16384) {
                                            if (side != 0) {
                                                int centerX = entityData[pos + 1] + entityData[pos + 3] >> 1;
                                                int centerY;
                                                if ((centerY = entityData[pos + 2] + entityData[pos + 4] >> 1) <= 36) {
                                                    if (side == 1) {
                                                        found = true;
                                                    }
                                                } else if (centerY >= dimensions[5] - 36) {
                                                    if (side == 3) {
                                                        found = true;
                                                    }
                                                } else if (centerX <= 36) {
                                                    if (side == 4) {
                                                        found = true;
                                                    }
                                                } else if (centerX >= dimensions[4] - 36 && side == 2) {
                                                    found = true;
                                                }
                                                if (found) {
                                                    spawnPos = pos + 1;
                                                    break;
                                                }
                                            } else {
                                                int id;
                                                if (((id = entityData[pos] & 0x1fff) & 0x7ff) == doorId) {
                                                    if (spawnPos == -1 || (id & 0x1000) != 0) {
                                                        if ((id & 0x1000) != 0) {
                                                            spawnMode = 1;
                                                            if ((id & 0x800) != 0) {
                                                                player.renderFlags |= 0x10000;
                                                            }
                                                        }
                                                        spawnPos = pos + 1;
                                                    }
                                                    found = true;
                                                }
                                            }
                                        }
                                        pos += 5;
                                    }
                                    if (found && spawnPos != -1) {
                                        short left = entityData[spawnPos++];
                                        short top = entityData[spawnPos++];
                                        short right = entityData[spawnPos++];
                                        short bottom = entityData[spawnPos];
                                        player.health = right + left >> 1;
                                        player.timer = bottom + top >> 1;
                                        if (spawnMode == 0) {
                                            // Step out of the door on the side facing the nearest map edge
                                            int best = (dimensions[4] - player.health) * (dimensions[4] - player.health)
                                                    + ((dimensions[5] >> 1) - player.timer) * ((dimensions[5] >> 1) - player.timer);
                                            int x = left - 12;
                                            int y = player.timer;
                                            int distLeft;
                                            if ((distLeft = (0 - player.health) * (0 - player.health)
                                                    + ((dimensions[5] >> 1) - player.timer) * ((dimensions[5] >> 1) - player.timer)) < best) {
                                                best = distLeft;
                                                x = right + 12;
                                                y = player.timer;
                                            }
                                            int distTop;
                                            if ((distTop = ((dimensions[4] >> 1) - player.health) * ((dimensions[4] >> 1) - player.health)
                                                    + (0 - player.timer) * (0 - player.timer)) < best) {
                                                best = distTop;
                                                y = bottom + 12;
                                                x = player.health;
                                            }
                                            int distBottom;
                                            if ((distBottom = ((dimensions[4] >> 1) - player.health) * ((dimensions[4] >> 1) - player.health)
                                                    + (dimensions[5] - player.timer) * (dimensions[5] - player.timer)) < best) {
                                                y = top - 12;
                                                x = player.health;
                                            }
                                            player.health = x;
                                            player.timer = y;
                                        } else {
                                            player.setAnim((byte) (1 << player.lastFrame), lookupTable[player.lastFrame]);
                                            int anim;
                                            if ((player.renderFlags & 0x10000) != 0) {
                                                anim = 144;
                                            } else {
                                                anim = 3;
                                            }
                                            byte frame = lookupTable[(anim << 2) + player.lastFrame];
                                            player.setFrame(frame);
                                        }
                                    } else {
                                        player.lastFrame = 1;
                                        player.direction = 1;
                                        player.setFrameAnim(lookupTable[12 + player.lastFrame], (byte) 2, lookupTable[player.lastFrame]);
                                        player.health = dimensions[4] >> 1;
                                        player.timer = dimensions[5] >> 1;
                                    }
                                    player.moveFlags |= 1 << player.lastFrame;
                                    if ((player.moveFlags & 8) != 0) {
                                        player.cameraLead = -12288;
                                    } else {
                                        player.cameraLead = 12288;
                                    }
                                    player.health <<= 8;
                                    player.timer <<= 8;
                                    scrollTo(0, player.health + player.cameraLead >> 8, player.timer - 9216 >> 8, false, true);
                                    player.groupMask = 1280;
                                    player.stepY = 1280;
                                    player.posXFix = (GameCanvas.mapLeft << 8) + localXFine(0, player.health);
                                    player.posYFix = (GameCanvas.mapTop << 8) + localYFine(0, player.timer);
                                    player.loadSprites(false);
                                    player.phase = 0;
                                    updateActors();
                                    activeCount = 0;
                                    activeEnemies = 0;
                                    activeEffects = 0;
                                    for (int slot = 0; slot < floatingTextPos.length; slot++) {
                                        floatingTextPos[slot] = -1;
                                    }
                                    updateMode();
                                    if ((stateFlags & 1) != 0) {
                                        keyCode2 = 0;
                                    }
                                    stateFlags &= ~1;
                                    boolean freeMemory = true;
                                    if ((stateFlags & 0x1000) == 0) {
                                        freeMemory = !selectPage(bonusIndex, 2);
                                    }
                                    if (nextScene == -1 && freeMemory) {
                                        reset(2);
                                        System.gc();
                                    }
                                    if ((stateFlags & 0x1000) != 0) {
                                        refreshDirtyTiles();
                                        stateFlags |= 0x200000;
                                    }
                                    eventFailed = false;
                                    break;
                                }
                            default:
                                break;
                        }
                        loadStep++;
                        return true;
                    case 1:
                    case 10:
                        break;
                    case 4:
                        GameCanvas.nextStage = 6;
                        GameCanvas.stateFlags |= 0x400a;
                        releaseAll();
                        return true;
                    case 5:
                        {
                            clearLevel(false);
                            // The target level is read before transferSave and the door after
                            // it. So the level comes from the current save bytes and the door from
                            // the restored ones.
                            byte savedLevel = stateBytes[25];
                            transferSave(currentSlot, 0);
                            stateBytes[27] = (byte) savedLevel;
                            stateBytes[28] = stateBytes[26];
                            canvas.resetStats();
                            loadStep = 1;
                            GameCanvas.mode = 0;
                            stateFlags &= ~0x10;
                            return true;
                        }
                    case 7:
                        stateFlags &= ~8;
                        clearLevel(false);
                        // The level just left becomes the arrival door id, so step 3 looks for the
                        // door whose low 11 id bits equal the previous level id. The new level is
                        // the low byte of nextTarget.
                        stateBytes[28] = stateBytes[27];
                        stateBytes[27] = (byte) nextTarget;
                        loadStep = 1;
                        GameCanvas.mode = 0;
                        return true;
                    case 8:
                        {
                            resetAndSave();
                            GameCanvas.nextStage = 1;
                            GameCanvas.stateFlags |= 0xa;
                            releaseAll();
                            return true;
                        }
                    case 9:
                        canvas.renderFlags = 2;
                        stateFlags |= 0x100000;
                        break;
                    default:
                        break levelUpdate;
                }
                if ((stateFlags & 4) == 0) {
                    if ((stateFlags & 0x80) != 0) {
                        // Dialog open: only rebuild the draw list
                        effectCount = 0;
                        drawOrder[effectCount++] = localY(0, canvas.timer >> 8) & 0xffff;
                        for (int slot = 0; slot < 16; slot++) {
                            GameActor actor;
                            if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0 && actor.layer < 1024) {
                                drawOrder[effectCount++] = (slot + 2 & 0xff) << 24 | 0x10000 | actor.layer & 0xffff;
                            }
                        }
                        stateFlags |= 0x40;
                    } else {
                        if ((stateFlags & 0x10) != 0 && --repeatTimer < 0) {
                            repeatTimer = 0;
                            setTimedPause(false, 0, false);
                        }
                        effectCount = 0;
                        if ((stateFlags & 4) == 0) {
                            Hero player = canvas;
                            if ((player.renderFlags & 2) == 0) {
                                if ((player.renderFlags & 0x100) != 0) {
                                    player.renderFlags ^= 4;
                                    player.renderFlags &= ~0x100;
                                    if (player.damageLevel < 1) {
                                        player.flashTimer = 0;
                                    } else {
                                        player.flashTimer = 2;
                                    }
                                } else {
                                    player.flashTimer--;
                                    if (player.flashTimer <= 0) {
                                        player.renderFlags &= ~4;
                                        player.flashTimer = 0;
                                    }
                                }
                                if ((player.renderFlags & 0x80) != 0 || (player.renderFlags & 0x40) != 0) {
                                    if ((player.renderFlags & 0x40) != 0) {
                                        player.renderFlags ^= 1;
                                    } else {
                                        player.renderFlags |= 1;
                                    }
                                    player.zOrder--;
                                    if (player.zOrder <= 0) {
                                        player.zOrder = 0;
                                        player.renderFlags &= ~0xc0;
                                        player.renderFlags |= 1;
                                    }
                                }
                                if (player.layer > 0) {
                                    player.layer -= 3;
                                }
                                switch (player.phase) {
                                    case 4:
                                        {
                                            player.renderFlags &= ~0x8220;
                                            player.lastFrame = 1;
                                            int frame = lookupTable[944 + player.lastFrame] & 0xff;
                                            if (player.getFrameIndex() != frame || player.animMode != 1 << player.lastFrame) {
                                                player.setFrameAnim(frame, (byte) (1 << player.lastFrame), lookupTable[player.lastFrame]);
                                            }
                                            if (GameCanvas.frameCount % 4 == 0) {
                                                allocSprite(player.health + 6144, player.timer, 7, -1, 1028, 0, -1);
                                            }
                                            player.zOrder--;
                                            if (player.zOrder <= 0) {
                                                player.renderFlags |= 1;
                                                openEvent(307);
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            player.lastFrame = 1;
                                            int frame = lookupTable[12 + player.lastFrame] & 0xff;
                                            if (player.getFrameIndex() == frame && player.animMode == 1 << player.lastFrame) {
                                                break;
                                            }
                                            player.setFrameAnim(frame, (byte) (1 << player.lastFrame), lookupTable[player.lastFrame]);
                                            break;
                                        }
                                    case 6:
                                        player.zOrder--;
                                        if (player.zOrder <= 0) {
                                            player.zOrder = 16;
                                            player.phase = 0;
                                        }
                                        break;
                                    default:
                                        {
                                            if ((keyCode2 & 1) == 0 && (player.renderFlags & 0x20) == 0
                                                    || (player.renderFlags & 0x10000) != 0) {
                                                int dir = -1;
                                                int dx = 0;
                                                int dy = 0;
                                                if ((player.renderFlags & 0x10000) == 0) {
                                                    if ((keyCode2 & 4) != 0) {
                                                        player.moveFlags |= 1;
                                                        player.moveFlags &= ~4;
                                                        dir = player.direction;
                                                        dx = -player.groupMask;
                                                        player.renderFlags |= 0x4000;
                                                    } else if ((keyCode2 & 8) != 0) {
                                                        player.moveFlags |= 4;
                                                        player.moveFlags &= ~1;
                                                        dir = player.direction;
                                                        dx = player.groupMask;
                                                        player.renderFlags |= 0x4000;
                                                    }
                                                    if ((keyCode2 & 0x10) != 0) {
                                                        if ((player.moveFlags & 8) == 0) {
                                                            player.leadAccel = 4096;
                                                        }
                                                        player.moveFlags |= 8;
                                                        player.moveFlags &= ~2;
                                                        dir = 3;
                                                        dy = -player.stepY;
                                                        player.direction = 3;
                                                        player.renderFlags |= 0x4000;
                                                    } else if ((keyCode2 & 0x20) != 0) {
                                                        if ((player.moveFlags & 2) == 0) {
                                                            player.leadAccel = 4096;
                                                        }
                                                        player.moveFlags |= 2;
                                                        player.moveFlags &= ~8;
                                                        dir = 1;
                                                        dy = player.stepY;
                                                        player.direction = 1;
                                                        player.renderFlags |= 0x4000;
                                                    }
                                                }
                                                if (dir == -1) {
                                                    player.phase = 0;
                                                    int frame;
                                                    if ((player.renderFlags & 0x10000) != 0) {
                                                        frame = lookupTable[576 + player.lastFrame] & 0xff;
                                                        if (Sprite.isFinished(player)) {
                                                            player.renderFlags &= ~0x10000;
                                                        }
                                                    } else if ((player.renderFlags & 0x4000) != 0) {
                                                        frame = lookupTable[72 + player.lastFrame] & 0xff;
                                                        if (Sprite.isFinished(player)) {
                                                            player.renderFlags &= ~0x4000;
                                                        }
                                                    } else {
                                                        frame = lookupTable[12 + player.lastFrame] & 0xff;
                                                    }
                                                    if (player.getFrameIndex() != frame) {
                                                        player.groupMask = 1280;
                                                        player.stepY = 1280;
                                                        player.stepsLeft = 8;
                                                        player.setFrame(frame);
                                                    }
                                                    if ((player.renderFlags & 0x80) != 0) {
                                                        player.moveBy(0, 0, player.lastFrame, false);
                                                    }
                                                } else {
                                                    player.phase = 1;
                                                    // Half speed while turning
                                                    if (player.animMode != 1 << dir) {
                                                        dy >>= 1;
                                                        dx >>= 1;
                                                    }
                                                    player.moveBy(dy, dx, dir, true);
                                                }
                                                player.checkObjects(player.health + player.boxes[0], player.timer + player.boxes[1],
                                                        player.health + player.boxes[2], player.timer + player.boxes[3]);
                                            } else {
                                                countObjectsInArea(player.health + player.boxes[0], player.timer + player.boxes[1],
                                                        player.health + player.boxes[2], player.timer + player.boxes[3]);
                                                if (counter != -1) {
                                                    if (consumeInput(counter)) {
                                                        player.updateAttack();
                                                    }
                                                } else {
                                                    player.updateAttack();
                                                }
                                                player.renderFlags &= ~0x4000;
                                            }
                                            int reach = 110;
                                            int backOffsetY = 4;
                                            int frontOffsetY = -2;
                                            if (stateBytes[15] == 2) {
                                                reach = 120;
                                                frontOffsetY = -12;
                                                backOffsetY = -12;
                                            }
                                            // Attack boxes of the two weapon sprites
                                            if ((player.renderFlags & 0x8200) != 0) {
                                                int backX = ((player.backSprite.mirror & 2) != 0 ? -reach : reach) << 8;
                                                int frontX = ((player.frontSprite.mirror & 2) != 0 ? -120 : 120) << 8;
                                                if ((player.renderFlags & 0x200) != 0 && player.collideAndAttack(
                                                        player.lastX + player.backSprite.boxes[4] + backX,
                                                        player.lastY + player.backSprite.boxes[5] + (backOffsetY << 8),
                                                        player.lastX + player.backSprite.boxes[6] + backX,
                                                        player.lastY + player.backSprite.boxes[7] + (backOffsetY << 8), null, 1)) {
                                                    player.renderFlags |= 0x80000;
                                                }
                                                if ((player.renderFlags & 0x8000) != 0 && player.collideAndAttack(
                                                        player.lastX + player.frontSprite.boxes[4] + frontX,
                                                        player.lastY + player.frontSprite.boxes[5] + (frontOffsetY << 8),
                                                        player.lastX + player.frontSprite.boxes[6] + frontX,
                                                        player.lastY + player.frontSprite.boxes[7] + (frontOffsetY << 8), null, 1)) {
                                                    player.renderFlags |= 0x100000;
                                                }
                                            }
                                            int left = player.health + player.boxes[0];
                                            int top = player.timer + player.boxes[1];
                                            int right = player.health + player.boxes[2];
                                            int bottom = player.timer + player.boxes[3];
                                            byte oldPhase = player.phase;
                                            boolean hit = false;
                                            // Hero against actors: damage or pickups
                                            for (int slot = 0; slot < 16; slot++) {
                                                GameActor actor;
                                                if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0 && Sprite.hasSubSprite(actor)
                                                        && actor.health + actor.boxes[6] >= left && actor.timer + actor.boxes[7] >= top
                                                        && actor.health + actor.boxes[4] <= right && actor.timer + actor.boxes[5] <= bottom) {
                                                    // No damage is taken while hero flag 0x40 is set. In
                                                    // mode 10, every contact calls takeDamage with -1.
                                                    if ((player.renderFlags & 0x40) == 0 && (actor.paintBits & 2) != 0) {
                                                        if (GameCanvas.mode != 10) {
                                                            int attack = player.attackPower;
                                                            int damage;
                                                            if (actor.gravity == 10) {
                                                                actor.resetFrame();
                                                                actor.zOrder = 0;
                                                                lastKey = 0;
                                                                damage = actor.subType >> 16 & 0xff;
                                                            } else if (actor.gravity == 11) {
                                                                lastKey = 0;
                                                                damage = actor.subType >> 16 & 0xff;
                                                            } else {
                                                                damage = calcDamage(spriteData[(actor.typeId << 4) + 6] & 0xff,
                                                                        frameOffsets[(actor.typeId << 2) + 2], attack, -1, (actor.flags2 & 2) != 0,
                                                                        0, 0, 6);
                                                            }
                                                            player.takeDamage(damage, true, lastKey);
                                                        } else {
                                                            player.takeDamage(-1, true, -1);
                                                        }
                                                        hit = true;
                                                        break;
                                                    }
                                                    if ((actor.paintBits & 4) != 0) {
                                                        int itemSlot = 0;
                                                        if (actor.gravity == 6) {
                                                            switch (actor.variant & 0xff) {
                                                                case 0:
                                                                    {
                                                                        int health;
                                                                        if ((health = readShortLE(stateBytes, 2) + player.maxHealth * 50 / 100) > player.maxHealth) {
                                                                            health = player.maxHealth;
                                                                        }
                                                                        writeShortLE(stateBytes, 2, (short) health);
                                                                        stateFlags |= 2;
                                                                        break;
                                                                    }
                                                                case 1:
                                                                    if ((stateBytes[24] & 0xff) < 255) {
                                                                        stateBytes[24]++;
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    // Only case 2 reaches this line, so the amount
                                                                    // always comes from ammoTable[19].
                                                                    addScore(ammoTable[19 + ((actor.variant & 0xff) - 2)] & 0xff);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        } else {
                                                            switch (actor.typeId) {
                                                                case 6:
                                                                case 7:
                                                                case 8:
                                                                    if (actor.typeId >= 6) {
                                                                        commandArg = 0;
                                                                        nextScene = 308;
                                                                    }
                                                                    // falls through
                                                                case 5:
                                                                case 11:
                                                                case 12:
                                                                case 13:
                                                                    {
                                                                        selectPage(10, 0);
                                                                        stateBytes[4] += actor.typeId == 5 ? 1 : 3;
                                                                        if (actor.targetId != -1) {
                                                                            setBit(stateBytes, actor.targetId, 0, 1, 31);
                                                                        }
                                                                        int counterIndex = 0;
                                                                        switch (actor.typeId) {
                                                                            case 5:
                                                                                counterIndex = 24;
                                                                                break;
                                                                            case 6:
                                                                                counterIndex = 18;
                                                                                break;
                                                                            case 7:
                                                                                counterIndex = 16;
                                                                                break;
                                                                            case 8:
                                                                                counterIndex = 17;
                                                                                break;
                                                                            case 11:
                                                                                itemSlot = 1;
                                                                                break;
                                                                            case 12:
                                                                                itemSlot = 0;
                                                                                break;
                                                                            case 13:
                                                                                itemSlot = 2;
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                        if (counterIndex == 0) {
                                                                            setBit(stateBytes, itemSlot, 0, 2, pairFlagsOffset);
                                                                            byte[] state = stateBytes;
                                                                            state[4] = (byte) state[4];
                                                                        } else if ((stateBytes[counterIndex] & 0xff) + 1 <= 255) {
                                                                            stateBytes[counterIndex] = (byte) ((stateBytes[counterIndex] & 0xff) + 1);
                                                                        }
                                                                        stateFlags |= 2;
                                                                        releaseActor(actor);
                                                                        break;
                                                                    }
                                                                default:
                                                                    break;
                                                            }
                                                            useItem(2, actor.typeId);
                                                            refreshActorStates();
                                                        }
                                                        actor.resetFrame();
                                                    }
                                                }
                                            }
                                            if (player.phase != oldPhase || hit) {
                                                player.checkObjects(player.health + player.boxes[0], player.timer + player.boxes[1],
                                                        player.health + player.boxes[2], player.timer + player.boxes[3]);
                                            }
                                            break;
                                        }
                                }
                            }
                        }
                        Hero player = canvas;
                        scrollTo(0, player.health + player.cameraLead >> 8, player.timer - 9216 >> 8, false, true);
                        updateActors();
                        // Camera leads in the facing direction
                        if ((player.moveFlags & 8) != 0) {
                            player.cameraLead -= player.leadAccel;
                            if (player.cameraLead < -12288) {
                                player.cameraLead = -12288;
                            }
                        } else {
                            player.cameraLead += player.leadAccel;
                            if (player.cameraLead > 12288) {
                                player.cameraLead = 12288;
                            }
                        }
                        player.leadAccel -= 256;
                        if (player.leadAccel < 256) {
                            player.leadAccel = 256;
                        }
                        canvas.posXFix = (GameCanvas.mapLeft << 8) + localXFine(0, canvas.health);
                        canvas.posYFix = (GameCanvas.mapTop << 8) + localYFine(0, canvas.timer);
                        drawOrder[effectCount++] = localY(0, canvas.timer >> 8) & 0xffff;
                        for (int slot = 0; slot < 16; slot++) {
                            GameActor actor;
                            if (((actor = (GameActor) actors[slot + 2]).renderFlags & 0x10) != 0) {
                                if ((stateFlags & 0x104) == 0) {
                                    actor.tick();
                                }
                                if ((actor.renderFlags & 0x10) != 0) {
                                    actor.posXFix = (GameCanvas.mapLeft << 8) + localXFine(0, actor.health);
                                    actor.posYFix = (GameCanvas.mapTop << 8) + localYFine(0, actor.timer);
                                    if ((actor.gravity == 3 || actor.gravity == 1 || actor.gravity == 2) && actor.owner != -1
                                            && (activeFlags[actor.owner] & 1) == 0 && actor.phase != 19) {
                                        actorX[actor.owner] = (short) (actor.health >> 8);
                                        actorY[actor.owner] = (short) (actor.timer >> 8);
                                    }
                                    if (actor.layer < 1024) {
                                        drawOrder[effectCount++] = (slot + 2 & 0xff) << 24 | 0x10000 | actor.layer & 0xffff;
                                    }
                                }
                            }
                        }
                        if (GameCanvas.mode == 10) {
                            if ((stateBytes[30] & 0xff) >= 250) {
                                stateBytes[30] = -6;
                            }
                            if (++energyLevel > 160 || stateBytes[30] >= 250) {
                                energyLevel = 0;
                                stateFlags |= 0x200000;
                                if ((stateBytes[27] & 0xff) != 222) {
                                    openEvent(263);
                                } else {
                                    openEvent(283);
                                }
                            }
                        }
                        if ((stateFlags & 0x100) != 0) {
                            if ((canvas.renderFlags & 0x800) == 0) {
                                if ((stateFlags & 0x10) == 0) {
                                    stateFlags |= 0x1000000;
                                    setTimedPause(true, 100000000, false);
                                }
                                canvas.phase = 0;
                                stateFlags = stateFlags & ~0x100 | 0x80;
                                canvas.renderFlags |= 2;
                                initLayout(nextTarget, -1, cameraIndex);
                            }
                        } else {
                            commandArg--;
                            // commandArg counts down every frame and is reset to 0 once it
                            // expires; bit 0x200 holds pending events back.
                            if ((stateFlags & 0x200) == 0 && commandArg <= 0) {
                                commandArg = 0;
                                if (nextScene != -1) {
                                    int event = nextScene;
                                    boolean show = true;
                                    // One-shot events are shown only the first time
                                    setBitStream(saveLayout);
                                    // The event bits follow the 6-byte header and the two tables
                                    // of 2 bytes per level, one bit per event counted from 247. For
                                    // example, 2 levels and event 250 give (6 + 8) * 8 + 3 = bit
                                    // 115. A set bit makes the event one-shot: its save bit is
                                    // checked, and set on first showing.
                                    bitPosition = (6 + (levelCount << 2) << 3) + (event - 247);
                                    if (readBits(1) != 0) {
                                        if (getBit(stateBytes, event - 247, 0, 1, extraFlagsOffset)) {
                                            show = false;
                                        } else {
                                            setBit(stateBytes, event - 247, 0, 1, extraFlagsOffset);
                                        }
                                    }
                                    // Only events 256-277 have animTable rows. This block runs
                                    // only while the save bit is still clear, so a one-shot event
                                    // marked just above never converts. A kind-4 row whose counter
                                    // slot has reached the required value marks the event done,
                                    // adds 2 to byte 4, stores the reward in byte 30 and shows
                                    // event 263 instead.
                                    if (!getBit(stateBytes, event - 247, 0, 1, extraFlagsOffset) && event >= 256 && event < 278) {
                                        int base = event - 256 << 4;
                                        byte kind = animTable[base + 0];
                                        byte required = animTable[base + 4];
                                        byte counterSlot = animTable[base + 1];
                                        int reward = animTable[base + 5] & 0xff;
                                        if (kind == 4 && required <= stateBytes[counterSlot]) {
                                            stateBytes[30] = (byte) reward;
                                            setBit(stateBytes, event - 247, 0, 1, extraFlagsOffset);
                                            stateBytes[4] += 2;
                                            event = 263;
                                        }
                                    }
                                    if (show) {
                                        openEvent(event);
                                    }
                                    nextScene = -1;
                                }
                            }
                        }
                        if (((stateFlags |= 0x40) & 8) != 0) {
                            GameCanvas.mode = 7;
                        }
                    }
                }
            }
        }
        if ((stateFlags & 0x80) != 0) {
            // Event dialog state machine
            boolean finished;
            switch (dialogState) {
                case 30:
                    {
                        loadText(eventId);
                        pageState = 0;
                        textLength = drawWrappedText(null, 0, 0, 0);
                        textProgress = 0;
                        dirtyFlags |= 1;
                        dialogState = 31;
                        finished = false;
                        break;
                    }
                case 32:
                    if (dialogAnswer != 0) {
                        int pageCount = pageState & 0xff;
                        int page = pageState >> 8 & 0xff;
                        int firstOption = (currentText[2] | 0x20) - 97;
                        int secondOption = (currentText[3] | 0x20) - 97;
                        if (dialogAnswer == 1) {
                            dialogState = 38;
                            finished = false;
                            break;
                        }
                        if (dialogAnswer == 5) {
                            dialogState = 34;
                            finished = false;
                            break;
                        }
                        if (dialogAnswer == 2) {
                            page++;
                            pageState = (page & 0xff) << 8 | pageCount & 0xff;
                        } else {
                            pageState = 16777216;
                            // Answer 3 gives result 3 when the first option is non-zero. Answer 4
                            // gives firstOption + 3 when the second option is non-zero. Otherwise
                            // menuPage, the one result line shown, keeps its value.
                            if (dialogAnswer == 3 && firstOption != 0) {
                                menuPage = 3;
                            } else if (dialogAnswer == 4 && secondOption != 0) {
                                menuPage = firstOption + 3;
                            }
                        }
                        textLength = drawWrappedText(null, 0, 0, 0);
                        textProgress = 0;
                        dirtyFlags |= 1;
                        dialogState = 33;
                        dialogAnswer = 0;
                    }
                    finished = false;
                    break;
                case 33:
                    if (textProgress >= textLength) {
                        int pageCount;
                        int page;
                        if ((pageCount = pageState & 0xff) != 0 && (page = pageState >> 8 & 0xff) <= pageCount) {
                            if (page == 0) {
                                page++;
                                pageState = (page & 0xff) << 8 | pageCount & 0xff;
                                textLength = drawWrappedText(null, 0, 0, 0);
                                textProgress = 0;
                                dirtyFlags |= 1;
                                finished = false;
                                break;
                            }
                            dialogState = 32;
                            finished = false;
                            break;
                        }
                        dialogState = 38;
                    }
                    finished = false;
                    break;
                case 38:
                    releaseSpritePages();
                    dialogTimer = 0;
                    dirtyFlags = 0;
                    finished = true;
                    break;
                default:
                    finished = false;
                    break;
            }
            if (!finished) {
                if (dialogState == 31) {
                    if (currentText != null) {
                        // Load the icons referenced as '@' followed by a letter
                        buttonImages = new ImageBank[weaponTable.length];
                        for (int pos = 0; pos < currentText.length; pos++) {
                            int icon;
                            // '@' followed by a letter names icon (letter - 'a'), and the
                            // pre-increment skips the letter. Each icon loads once, and letters
                            // beyond weaponTable are ignored.
                            if (currentText[pos] == '@' && (icon = (currentText[++pos] | 0x20) - 97) < buttonImages.length
                                    && buttonImages[icon] == null) {
                                buttonImages[icon] = loadImage(weaponTable[icon] & 0xff, 0);
                            }
                        }
                        if (eventId >= 256 && eventId < 278) {
                            int base = eventId - 256 << 4;
                            int kind = animTable[base + 0] & 0xff;
                            int target = animTable[base + 2] & 0xff;
                            byte multiplierSlot = animTable[base + 7];
                            int price = animTable[base + 5] & 0xff;
                            if ((stateBytes[27] & 0xff) == 165) {
                                price = 2;
                            }
                            if ((stateBytes[27] & 0xff) == 200) {
                                price = 10;
                            }
                            int multiplier;
                            if (multiplierSlot == -1) {
                                multiplier = 1;
                            } else {
                                multiplier = stateBytes[multiplierSlot] & 0xff;
                            }
                            fillPlaceholders(0, 0, multiplier * price, null);
                            if (kind == 3 && target == 20) {
                                addScore(multiplier * price);
                            }
                            stateBytes[30] = 0;
                        }
                    }
                    dialogState = 33;
                } else if (dialogState == 32) {
                    int event = eventId;
                    int page = pageState >> 8 & 0xff;
                    int pageCount = pageState & 0xff;
                    boolean firstAnswer = (pageState >> 16 & 0xff) == 0;
                    eventFailed = true;
                    int base = event - 256 << 4;
                    byte kind = animTable[base + 0];
                    byte costSlot;
                    int costValue;
                    // Slot 20 is read as an int with readIntLE and changed only through addScore;
                    // other slots are signed bytes.
                    if ((costSlot = animTable[base + 1]) == 20) {
                        costValue = readIntLE(stateBytes, costSlot);
                    } else {
                        costValue = stateBytes[costSlot];
                    }
                    byte targetSlot;
                    int targetValue;
                    if ((targetSlot = animTable[base + 2]) == 20) {
                        targetValue = readIntLE(stateBytes, targetSlot);
                    } else {
                        targetValue = stateBytes[targetSlot];
                    }
                    byte sourceSlot = animTable[base + 3];
                    int limit = animTable[base + 4] & 0xff;
                    int cost = animTable[base + 5] & 0xff;
                    int requiredScore = animTable[base + 6] & 0xff;
                    byte multiplierSlot;
                    byte multiplier;
                    if ((multiplierSlot = animTable[7 + (eventId - 256 << 4)]) == -1) {
                        multiplier = 1;
                    } else {
                        multiplier = stateBytes[multiplierSlot];
                    }
                    // Each page has two answer scores starting at row bytes 8 and 9, 2 bytes per
                    // page. For example, page 2 with the second answer reads base + 11. The chosen
                    // score is added to energyLevel.
                    int answerPos = (page - 1 << 1) + base;
                    if (firstAnswer) {
                        energyLevel += animTable[answerPos + 8];
                    } else {
                        energyLevel += animTable[answerPos + 9];
                    }
                    if (page >= pageCount) {
                        boolean success;
                        if (costValue >= cost * multiplier && targetValue < limit && energyLevel == requiredScore) {
                            success = true;
                            if (kind == 1 || kind == 0) {
                                if (costSlot == 20) {
                                    addScore(-cost * multiplier);
                                } else {
                                    stateBytes[costSlot] -= cost * multiplier;
                                }
                                if (targetSlot == 20) {
                                    addScore(sourceSlot);
                                } else if (sourceSlot == -1) {
                                    stateBytes[targetSlot]++;
                                } else {
                                    stateBytes[targetSlot] = stateBytes[sourceSlot];
                                }
                            }
                            eventFailed = false;
                            for (int slot = 0; slot < 5; slot++) {
                                if (stateBytes[slot + 16] != 0) {
                                    stateBytes[0] |= 1 << slot + 1;
                                }
                            }
                        } else {
                            success = false;
                        }
                        if (kind == 0) {
                            switch (energyLevel) {
                                case 0:
                                    stateFlags |= 0x40000;
                                    break;
                                case 1:
                                    stateFlags |= 0x40000;
                                    applyReward();
                                    break;
                                case 3:
                                    applyReward();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (success) {
                            dialogAnswer = 3;
                        } else {
                            dialogAnswer = 4;
                        }
                        canvas.initStats();
                    } else {
                        dialogAnswer = 2;
                    }
                }
            } else {
                boolean record = true;
                canvas.loadSprites(false);
                if ((stateFlags & 0x1000000) != 0) {
                    stateFlags &= 0xfeffffff;
                    setTimedPause(false, 0, false);
                }
                canvas.renderFlags &= ~2;
                updateMode();
                if (eventId == 307) {
                    GameCanvas.mode = 5;
                } else if ((stateFlags & 0x40000) != 0) {
                    GameCanvas.mode = 8;
                    stateFlags &= ~0x40000;
                }
                stateFlags = stateFlags & ~0x80 | 0x400;
                restoreHud();
                if (eventFailed) {
                    record = false;
                }
                if (record) {
                    useItem(0, eventId);
                    refreshActorStates();
                }
                stateFlags &= ~0x800000;
                reset(2);
                System.gc();
            }
        }
        return false;
    }

    private static ImageBank hudSprite;
    private static Sprite activePanel;
    static int expToNextLevel;
    private static char[] textBuffer;

    static void paintScene(Graphics graphics) {
        if ((stateFlags & 0x400) != 0) {
            stateFlags &= ~0x400;
            graphics.setColor(0);
            graphics.fillRect(0, 0, cameraIndex, bitWidth);
            stateFlags |= 0x800000;
        }
        if (backgroundImage2 == null) {
            try {
                backgroundImage2 = Image.createImage("/bg1.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (backgroundImage2 != null) {
            graphics.drawImage(backgroundImage2, 0, 0, 20);
        }
        if ((GameCanvas.mode == 1 || GameCanvas.mode == 9 || GameCanvas.mode == 10) && (stateFlags & 0x40) != 0) {
            int i = offsetX + GameCanvas.mapLeft;
            int j = offsetY + GameCanvas.mapTop;
            TileLayer tileLayer = effects[0];
            if ((tileLayer.info[4] + tileLayer.info[6] > 0) && (tileLayer.info[4] < tileLayer.info[8]) && (tileLayer.info[5] + tileLayer.info[7] > 0) && (tileLayer.info[5] < tileLayer.info[9])) {
                if (tileLayer.info[4] < 0) {
                    i -= tileLayer.info[4];
                }
                if (tileLayer.info[5] < 0) {
                    j -= tileLayer.info[5];
                }
                if ((tileLayer.cellWidth > 0) && (tileLayer.originX > 0)) {
                    graphics.drawRegion(hudSprite.images[0], tileLayer.scrollX, tileLayer.scrollY, tileLayer.cellWidth, tileLayer.originX, 0, i, j, 20);
                }
                if ((tileLayer.cellWidth > 0) && (tileLayer.originY > 0)) {
                    graphics.drawRegion(hudSprite.images[0], tileLayer.scrollX, 0, tileLayer.cellWidth, tileLayer.originY, 0, i, j + tileLayer.originX, 20);
                }
                if ((tileLayer.cellHeight > 0) && (tileLayer.originY > 0)) {
                    graphics.drawRegion(hudSprite.images[0], 0, 0, tileLayer.cellHeight, tileLayer.originY, 0, i + tileLayer.cellWidth, j + tileLayer.originX, 20);
                }
                if ((tileLayer.cellHeight > 0) && (tileLayer.originX > 0)) {
                    graphics.drawRegion(hudSprite.images[0], 0, tileLayer.scrollY, tileLayer.cellHeight, tileLayer.originX, 0, i + tileLayer.cellWidth, j, 20);
                }
            }
            if (effectCount != 0) {
                // sort draw entries by their low 16 bits (depth)
                for (int k = 0; k < (effectCount - 1); k++) {
                    for (int j1 = k + 1; j1 < effectCount; j1++) {
                        int k1 = drawOrder[k];
                        int l1 = drawOrder[j1];
                        if (((short) k1) > ((short) l1)) {
                            drawOrder[k] = l1;
                            drawOrder[j1] = k1;
                        }
                    }
                }

                for (int l = 0; l < effectCount; l++) {
                    int entry;
                    int k2 = (entry = drawOrder[l]) >> 16 & 0xff;
                    int l2 = entry >> 24;
                    switch (k2) {
                        case 0:
                            canvas.render(graphics);
                            break;
                        case 1:
                            ((GameActor) actors[l2]).render(graphics);
                            break;
                        default:
                            break;
                    }
                }
            }
            // floating numbers (kind 0) and flying projectiles (other kinds)
            int offset = 0;
            for (int n = 0; n < floatingTextPos.length; n++) {
                if (floatingTextPos[n] != -1) {
                    int posX = floatingTextPos[n] >> 16;
                    int posY = floatingTextPos[n] & 0xffff;
                    int screenX = offsetX + GameCanvas.mapLeft + localX(0, posX);
                    int screenY = offsetY + GameCanvas.mapTop + localY(0, posY);
                    int value = particleInfo[n] >> 16;
                    int kind = particleInfo[n] >> 14 & 3;
                    int row = particleInfo[n] >> 8 & 0x3f;
                    if (kind == 0) {
                        int life = particleInfo[n] & 0xff;
                        int digits = drawNumber(null, value, 0, 0, 0, -1);
                        offset = 0;
                        while (--digits >= 0) {
                            graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, row, 8, 9, 0, screenX + offset, screenY, 20);
                            offset += 5;
                        }
                        if (--life <= 0) {
                            floatingTextPos[n] = -1;
                            cooldown--;
                            continue;
                        }
                        posY -= 5;
                        floatingTextPos[n] = (floatingTextPos[n] & ~0xffff) + (posY & 0xffff);
                        particleInfo[n] = (particleInfo[n] & ~0xff) + (life & 0xff);
                        continue;
                    }
                    int speed = (byte) particleInfo[n];
                    switch (row) {
                        case 0:
                            offset = -3;
                            break;
                        case 1:
                            offset = 3;
                            break;
                        case 2:
                            offset = -5;
                            break;
                        case 3:
                            offset = 5;
                            break;
                        default:
                            break;
                    }
                    int newY = posY - speed;
                    speed -= 2;
                    int newX = posX + offset;
                    int frameX = GameCanvas.mapLeft + localX(0, newX);
                    int frameY = GameCanvas.mapTop + localY(0, newY);
                    int frame = GameCanvas.frameCount & 1;
                    byte[] animData = (byte[]) imageCache[2];
                    byte[] frameRects = (byte[]) cacheB[2];
                    ImageBank bank = dataTable[2];
                    int lastFrame = (animData[93] & 0xff) - 1;
                    if (frame >= lastFrame) {
                        frame = lastFrame;
                    }
                    int pos = 92 + (3 + (animData[93] & 0xff) + ((animData[frame + 95] & 0xff) << 2));
                    int flags = animData[pos++] & 0xff;
                    int transform = 0;
                    if ((flags & 1) != 0) {
                        transform = 2;
                    }
                    if ((flags & 2) != 0) {
                        transform |= 1;
                    }
                    drawX = offsetX + frameX;
                    drawY = offsetY + frameY;
                    drawX += animData[pos++];
                    drawY += animData[pos++];
                    int rect = (animData[pos] & 0xff) << 2;
                    graphics.drawRegion(bank.images[0], (frameRects[rect++] & 0xff) << 1, (frameRects[rect++] & 0xff) << 1,
                            (frameRects[rect++] & 0xff) << 1, (frameRects[rect] & 0xff) << 1, transform, drawX, drawY, 20);
                    if (newY >= value) {
                        allocSprite(newX << 8, newY << 8, 6, -1, -1, 0, -1);
                        floatingTextPos[n] = -1;
                        activeEnemies--;
                    } else {
                        particleInfo[n] = (particleInfo[n] & ~0xff) + (speed & 0xff);
                        floatingTextPos[n] = newX << 16 | newY & 0xffff;
                    }
                }
            }
            for (int j5 = 0; j5 < 16; j5++) {
                GameActor lh = (GameActor) actors[j5 + 2];
                if (((lh.renderFlags & 0x10) != 0) && (lh.layer >= 1024)) {
                    lh.render(graphics);
                }
            }
            if ((stateFlags & 0x100000) == 0) {
                int savedX = offsetX;
                int savedY = offsetY;
                offsetY = 0;
                offsetX = 0;
                activeMenu.drawFrame(graphics, 0, 1, 0, 0, true, 0);
                if (stateBytes[15] != 0) {
                    canvas.statusIcons.drawFrame(graphics, 13, 20, 0, stateBytes[15], true, 0);
                }
                if ((stateFlags & 2) != 0) {
                    // Bar widths are cached and recomputed only while flag 2 is set, which is
                    // cleared after the HUD. Both scale to 32 px. Energy is (cur - min) * 32 /
                    // (expToNextLevel - min): 150, 100 and 200 give 16. It is 0 when the range is empty.
                    // Health divides by canvas.maxHealth, so that must not be zero.
                    energyBarWidth = expToNextLevel - readIntLE(stateBytes, 9) == 0 ? 0
                            : (readIntLE(stateBytes, 5) - readIntLE(stateBytes, 9) << 5) / (expToNextLevel - readIntLE(stateBytes, 9));
                    healthBarWidth = (readShortLE(stateBytes, 2) << 5) / canvas.maxHealth;
                }
                int digits = drawNumber(null, readShortLE(stateBytes, 2), 0, 0, 0, -1);
                int textX = 13 + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 1, 20);
                    textX += 5;
                }
                digits = drawNumber(null, 1 + (stateBytes[1] & 0xff), 0, 0, 0, -1);
                textX = 13 + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 9, 20);
                    textX += 5;
                }
                int iconX = offsetX + cameraIndex - 64;
                activeMenu.drawFrame(graphics, iconX, 1, 0, 1, true, 0);
                iconX += 11;
                digits = drawNumber(null, stateBytes[13] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                iconX = offsetX + cameraIndex - 56 + 23;
                digits = drawNumber(null, stateBytes[14] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                iconX = offsetX + cameraIndex - 56 + 44;
                digits = drawNumber(null, stateBytes[24] & 0xff, 0, 0, 0, -1);
                textX = iconX + (5 * (2 - digits) - 1);
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 4, 20);
                    textX += 5;
                }
                digits = drawNumber(null, readIntLE(stateBytes, 20), 0, 0, 0, -1);
                textX = offsetX + cameraIndex - 56 + 56 - digits * 5;
                while (--digits >= 0) {
                    graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + textX, offsetY + 17, 20);
                    textX += 5;
                }
                graphics.setColor(16711680);
                graphics.fillRect(offsetX + 24, offsetY + 4, healthBarWidth, 3);
                graphics.setColor(65280);
                graphics.fillRect(offsetX + 24, offsetY + 12, energyBarWidth, 3);
                int slotX = cameraIndex / 2;
                graphics.setColor(16777215);
                graphics.fillRect(offsetX + (slotX - 28) - 2, offsetY + 1, 56, 15);
                graphics.setColor(3286110);
                graphics.fillRect(offsetX + (slotX - 28) - 1, offsetY + 1 + 1, 54, 13);
                slotX -= 47;
                for (int slot = 0; slot < 3; slot++) {
                    if (getBit(stateBytes, slot, 0, 2, pairFlagsOffset)) {
                        activeMenu.drawFrame(graphics, slotX + 19, 1, 0, slot + 2, true, 0);
                    }
                    slotX += 19;
                }
                if ((stateFlags & 0x800) != 0 && (stateFlags & 0x1000) == 0) {
                    int barY = savedY + screenHeight - 7;
                    graphics.setColor(16777215);
                    graphics.fillRect(savedX + 8 - 1, barY - 1, screenWidth - 16 + 4, 7);
                    graphics.setColor(16711680);
                    graphics.fillRect(savedX + 8, barY, screenWidth - 16 + 2, 5);
                    graphics.setColor(16776960);
                    graphics.fillRect(savedX + 8 + 1, barY + 1, (screenWidth - 16) * dirtyFlag / progressMax, 3);
                }
                if (GameCanvas.mode == 10) {
                    // remaining time as whole part, separator and two-digit fraction
                    int timeX = (cameraIndex >> 1) - 15;
                    digits = drawNumber(null, (160 - energyLevel) / 16, 0, 0, 2, -1);
                    while (--digits >= 0) {
                        graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                        timeX += 5;
                    }
                    graphics.drawRegion(dataTable[7].images[0], 80, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                    timeX += 5;
                    int seconds = (160 - energyLevel) / 16;
                    int whole = seconds << 8;
                    int fraction = (160 - energyLevel << 8) / 16 - whole;
                    digits = drawNumber(null, fraction * 100 >> 8, 0, 0, 2, -1);
                    while (--digits >= 0) {
                        graphics.drawRegion(dataTable[7].images[0], digitChars[digits] - 48 << 3, 0, 8, 9, 0, offsetX + timeX, offsetY + 24, 20);
                        timeX += 5;
                    }
                }
                offsetX = savedX;
                offsetY = savedY;
            }
            stateFlags &= ~2;
        }
        if ((stateFlags & 0x80) != 0) {
            int panelX = -offsetX;
            int panelY = -offsetY + bitWidth - comboCount;
            graphics.setColor(7424473);
            graphics.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, comboCount);
            graphics.setColor(16777215);
            graphics.drawRect(offsetX + panelX, offsetY + panelY, panelWidth - 1, comboCount - 1);
            dirtyFlags &= ~1;
            int page;
            // The page index is clamped to the last page, textLength - 1.
            if ((page = textProgress) >= textLength) {
                page = textLength - 1;
            }
            drawWrappedText(graphics, panelX + 4, panelY + 4, page);
            if (blinkTimer != 0) {
                blinkTimer += 2;
            }
            if (textLength > 1 && textProgress < textLength - 1 && (GameCanvas.frameCount & 7) != 0) {
                drawHorizontalBar(graphics, panelX + panelWidth - 6 - 2, panelY + comboCount - 6 + 1, 6, 1, 16711680);
            }
            if (bulletCount >= 0) {
                int panelTop = bitWidth - comboCount;
                if (buttonImages != null && bulletCount < buttonImages.length) {
                    int height = buttonImages[bulletCount].images[0].getHeight();
                    graphics.drawImage(buttonImages[bulletCount].images[0], cameraIndex - height, panelTop - height, 20);
                }
                if (bulletCount >= 0 && buttonImages != null && bulletCount < buttonImages.length && (stateFlags & 0x2000) == 0) {
                    if (bulletCount == 11) {
                        stateFlags |= 0x2000;
                        selectPage(10, 0);
                        return;
                    }
                    if (bulletCount == 12) {
                        stateFlags |= 0x2000;
                        selectPage(13, 0);
                    }
                }
            }
        }
    }

    static void addScore(int i) {
        int score;
        int newScore;
        if ((score = readIntLE(stateBytes, 20)) + i > 99999) {
            newScore = 99999;
        } else {
            newScore = score + i;
        }
        writeIntLE(stateBytes, 20, newScore);
    }

    static void useItem(int typeFilter, int subType) {
        for (int i = 0; i < 31; i++) {
            int j = i * 3;
            short k = upgradeTable[j];
            short l = upgradeTable[j + 1];
            short delta = upgradeTable[j + 2];
            if ((l != subType) || (k != typeFilter)) {
                continue;
            }
            if (stateBytes[29] == i) {
                stateBytes[29] += delta;
                stateBytes[4] += 2;
                stateFlags |= 0x200000;
                continue;
            }
            if (delta <= 0) {
                stateBytes[29] -= delta;
                stateFlags |= 0x200000;
            }
        }
    }

    static void handleHit(int hitAck, GameActor mh) {
        if ((mh != null) && (hitAck < 0) && ((mh.flags2 & 2) != 0)) {
            setBit(stateBytes, mh.targetId, 0, 1, actorFlagsOffset);
            stateBytes[4] += 3;
            stateFlags |= 0x1000;
            refreshDirtyTiles();
            useItem(1, mh.typeId);
            restoreHud();
        }
    }

    public static int countReadyActors() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            GameActor lh = (GameActor) actors[i + 2];
            if ((lh.renderFlags & 0x410) == 1040) {
                count++;
            }
        }

        return count;
    }

    public static int countActorsOfType(int typeFilter) {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            Sprite lh = (GameActor) actors[i + 2];
            if (((lh.renderFlags & 0x10) != 0) && (lh.gravity == typeFilter)) {
                count++;
            }
        }

        return count;
    }

    static void releaseResources() {
        textBuffer = null;
        clearImages(bossSprite);
        bossSprite = null;
        clearImages(cursorSprite);
        cursorSprite = null;
        if (activePanel != null) {
            clearImages(activePanel.imageSet);
            activePanel.destroy();
            activePanel = null;
        }
        reset();
        hudState = null;
        bonusTable = null;
        clearTextBuffers();
    }

    private static void paintBottomBar(Graphics graphics, int width, int height, boolean bottomOnly) {
        if (bossSprite == null) {
            return;
        }
        int count = (width + 24 - 1) / 24;
        int x = 0;
        for (int i = 0; i < count; i++, x += 24) {
            if (!bottomOnly) {
                graphics.drawRegion(bossSprite.images[0], 24, 0, 24, 36, 0, offsetX + x, offsetY, 20);
            }
            // bottom tile: the same strip drawn vertically flipped, clipped to one cell
            Image image = bossSprite.images[0];
            int tileX = offsetX + x;
            int tileY = offsetY + height - 36;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(tileX, tileY, 24, 36);
            int shiftY = image.getHeight() - 36;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(image, tileX - 24, tileY - shiftY, 20, 16384);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (!bottomOnly) {
            graphics.drawRegion(bossSprite.images[0], 0, 0, 24, 36, 0, offsetX, offsetY, 20);
            graphics.drawRegion(bossSprite.images[0], 0, 0, 24, 36, 2, offsetX + width - 24, offsetY, 20);
        }
    }

    private static boolean musicPaused;

    static void init()
    {
        screenWidth = cameraIndex;
        screenHeight = bitWidth;
        GameEngine.offsetX = 0;
        GameEngine.offsetY = 0;
        hudState = new int[32];
        // each stage has a 9-byte layout record
        int base = GameCanvas.stage * 9;
        hudState[0] = layoutTable[base];
        hudState[1] = layoutTable[base + 1];
        hudState[5] = layoutTable[base + 2];
        hudState[6] = layoutTable[base + 3] & 255;
        hudState[13] = layoutTable[base + 6];
        hudState[14] = layoutTable[base + 7];
        hudState[9] = layoutTable[base + 8] & 255;
        hudState[25] = layoutTable[base + 4];
        selectPage(hudState[25], 2);
        byte flag;
        if((flag = layoutTable[base + 5]) == 0)
        {
            hudState[8] = 6890278;
        } else
        {
            hudState[8] = 0;
        }
        switch(GameCanvas.stage)
        {
        case 0:
            hudState[3] = 24;
            hudState[7] = 32;
            hudState[4] = 5;
            break;

        case 1:
            screenWidth = Math.min(240, cameraIndex);
            screenHeight = Math.min(240, bitWidth);
            GameEngine.offsetX = cameraIndex - screenWidth >> 1;
            GameEngine.offsetY = bitWidth - screenHeight >> 1;
            hudState[3] = 272631688;
            hudState[4] = 1;
            String version = "1.0.7";
            textBuffer = new char[1 + "1.0.7".length()];
            int idx;
            for(idx = 0; idx < version.length(); idx++)
            {
                textBuffer[idx] = version.charAt(idx);
            }

            textBuffer[idx] = 0;
            break;

        case 2:
            hudState[3] = 13312;
            hudState[4] = 2;
            hudState[21] = 2;
            hudState[22] = 3;
            hudState[20] = 11;
            break;

        case 3:
            hudState[3] = 135168;
            hudState[4] = 2;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 1;
            break;

        case 4:
            hudState[3] = 4265216;
            hudState[18] = 0;
            hudState[14] = 3;
            hudState[11] = verifySave() ? 1 : 0;
            hudState[21] = 3;
            hudState[22] = 3;
            hudState[20] = GameCanvas.stage != 4 ? 9 : 12;
            break;

        case 5:
            hudState[3] = 20480;
            break;

        case 6:
            hudState[3] = 8393728;
            hudState[4] = 2;
            hudState[7] = 48;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 1;
            break;

        case 7:
            hudState[3] = 21504;
            break;

        case 8:
            hudState[3] = 2228224;
            break;

        case 9:
            hudState[3] = 536891392;
            break;

        case 10:
            hudState[3] = 4265984;
            hudState[4] = 2;
            hudState[21] = 1;
            hudState[22] = 3;
            hudState[20] = 5;
            break;
        }
        int maxRows = (screenHeight - 72) / lineHeight - 1;
        if(hudState == null)
            return;
        if((hudState[3] & 0x1000) != 0)
        {
            bossSprite = loadImage(66, 0);
        }
        if((hudState[3] & 8) != 0)
        {
            cursorSprite = loadImage(hudState[6], 0);
            if((hudState[3] & 0x80) != 0)
            {
                hudState[10] = -cursorSprite.images[0].getHeight();
            }
            if(hudState[19] == -1)
            {
                hudState[19] = screenHeight - cursorSprite.images[0].getHeight() >> 1;
            }
        }
        if((hudState[3] & 0x2000000) != 0)
        {
            (activeMenu = new Sprite()).imageSet = dataTable[1];
            activeMenu.regions = (byte[])cacheB[1];
            activeMenu.data = (byte[])imageCache[1];
        }
        if(hudState[9] != 0)
            loadText(hudState[9]);
        if((hudState[3] & 0xc00) != 0)
        {
            setupScreen();
        }
        if((hudState[3] & 0x2000) != 0)
        {
            hudState[3] |= 0x10000;
            hudState[18] = 0;
            if(GameCanvas.stage == 2)
            {
                (GameEngine.bonusTable = new short[5])[0] = 1028;
                GameEngine.bonusTable[1] = 773;
                GameEngine.bonusTable[2] = 2566;
                GameEngine.bonusTable[3] = 1543;
                GameEngine.bonusTable[4] = 1800;
            }
            hudState[14] = GameEngine.bonusTable.length;
            if(hudState[14] > maxRows)
            {
                hudState[17] = 42;
            } else
            {
                hudState[17] = screenHeight - hudState[14] * (lineHeight + 13) >> 1;
            }
            hudState[16] = 0;
            int offset = 0;
            for(int row = 0; row < GameEngine.bonusTable.length; row++)
            {
                int rowWidth;
                if((rowWidth = measureLine(GameEngine.bonusTable[row] & 255)) > hudState[16])
                {
                    hudState[16] = rowWidth;
                }
            }

            hudState[16] = screenWidth - hudState[16] >> 1;
        } else
        if((hudState[3] & 0x4000) != 0)
        {
            hudState[4] &= ~3;
            hudState[14] = 1 + drawFormattedText(null, hudState[13], 0, 0, (lineHeight << 8) | 0xb, screenWidth, 0);
            if(hudState[14] > maxRows)
            {
                hudState[17] = 36;
            } else
            {
                hudState[17] = screenHeight - (1 + hudState[14]) * lineHeight >> 1;
            }
            hudState[18] = 0;
            hudState[14] = 2;
        } else
        if((hudState[3] & 0x20000) != 0)
        {
            hudState[11] = (hudState[14] & 255) << 24 | (maxRows & 255) << 16 | screenWidth;
            hudState[15] = 0;
            hudState[14] = drawFormattedText(null, hudState[13], 0, 0, (lineHeight << 8) | 0xb, hudState[11], 0);
            if(hudState[14] >= maxRows)
            {
                hudState[17] = 36 + lineHeight;
                hudState[14] -= maxRows;
                hudState[3] |= 0x40000;
            } else
            {
                hudState[17] = screenHeight - (hudState[19] + hudState[14] * lineHeight) >> 1;
                hudState[14] = 0;
            }
        }
        if(hudState[22] > 0)
        {
            hudState[29] = (hudState[21] & 65535) << 16 | hudState[20] & 65535;
            hudState[28] = 0;
            hudState[26] = screenWidth << 8;
            hudState[27] = -measureLine(hudState[20] + hudState[28]) << 8;
        }
        hudState[3] |= 0x61;
        keyCode2 = 0;
        // -65 is ~64. It clears the stateFlags bit that updateMenu needs before leaving the screen.
        GameCanvas.stateFlags &= -65;
    }

    private static void setupScreen()
    {
        if(GameCanvas.stage == 1)
        {
            bossSprite = loadImage(63, 0);
            hudState[19] = screenHeight * 24 / 320;
            (activePanel = new Sprite()).imageSet = loadImage(68, 0);
            activePanel.regions = readTrimmedBlock(418);
            activePanel.data = readCompressed(41);
            activePanel.setFrame(0);
            loadLayer(213, -1);
            setViewport(0, screenWidth, screenHeight);
            setOffset(effects[0], GameEngine.offsetX, GameEngine.offsetY);
            hudState[12] = dimensions[5] - screenHeight >> 1;
            if(hudState[12] < 0)
            {
                hudState[12] = 0;
            }
            hudState[11] = 0;
            scrollTo(0, hudState[11], hudState[12], true, false);
        } else
        if(GameCanvas.stage == 2)
        {
            loadLayer(210, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            setOffset(effects[0], 0, 0);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 7)
        {
            loadLayer(211, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 6)
        {
            hudState[14] = GameEngine.highScores.length - 3;
            hudState[15] = 3;
            if((GameCanvas.stateFlags & 0x4000) != 0)
            {
                hudState[0] = 2;
                GameCanvas.stateFlags &= -16385;
            }
            fillPlaceholders(0, 0, 0, GameCanvas.app.getAppProperty("MIDlet-Version"));
        } else
        if(GameCanvas.stage == 4)
        {
            loadLayer(212, -1);
            setViewport(0, dimensions[4], dimensions[5]);
            scrollTo(0, 0, 0, true, false);
        } else
        if(GameCanvas.stage == 10)
        {
            (GameEngine.bonusTable = new short[1])[0] = 3;
            hudState[14] = GameEngine.bonusTable.length;
        }
    }

    private static void paint(Graphics graphics)
    {
        int baseX;
        int baseY;
        int row;
        switch(GameCanvas.stage)
        {
        case 1:
            if(backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/bg.png");
                }
                catch(IOException ioe) { }
            }
            if(backgroundImage != null)
            {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
            activePanel.draw(graphics, screenWidth >> 1, screenHeight - 10);
            int width = GameEngine.bossSprite.images[0].getWidth();
            int barTop = screenHeight - lineHeight;
            graphics.setColor(hudState[0]);
            graphics.fillRect(GameEngine.offsetX, GameEngine.offsetY + barTop - 1 - 24, screenWidth, lineHeight + 3);
            graphics.drawImage(GameEngine.bossSprite.images[0], GameEngine.offsetX + (screenWidth - width >> 1), GameEngine.offsetY + barTop - 4, 20);
            int textBase = screenHeight - lineHeight;
            if((hudState[3] & 0x1000000) != 0 && textBuffer != null)
            {
                // temporarily swap in the version text to draw it
                char[] savedText = currentText;
                currentText = textBuffer;
                parseLines();
                drawFormattedText(graphics, 0, screenWidth >> 1, textBase - 24, (lineHeight << 8) | 0xb, screenWidth, 0);
                currentText = savedText;
                parseLines();
                return;
            }
            drawFormattedText(graphics, 10, screenWidth >> 1, textBase - 24, (lineHeight << 8) | 0xb, 0x10000 | screenWidth, 0);
            return;

        case 2:
        {
            int posX = 0;
            int posY = 0;
            return;
        }

        case 4:
            baseX = screenWidth - dimensions[4] >> 1;
            baseY = screenHeight - dimensions[5] >> 1;
            for(row = 0; row < 3; row++)
            {
                if(row == hudState[18])
                {
                    graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, GameEngine.offsetX + baseX - 12, GameEngine.offsetY + baseY, 20);
                }
                if(hudState[11] == 0 || (readStateByte(row, 0, 8) & 1) == 0)
                {
                    drawFormattedText(graphics, 5, baseX + 16 + (66 - measureLine(5) >> 1), baseY + 6 - 2, 0, 0, 0);
                } else
                {
                    int value = ((readStateByte(row, 3, 8) & 255) << 8) + (readStateByte(row, 2, 8) & 255);
                    drawNumber(graphics, (readStateByte(row, 1, 8) & 255) + 1, drawFormattedText(graphics, 7, drawNumber(graphics, value, drawFormattedText(graphics, 6, baseX + 24 - 7, baseY + 6 - 2, 65536, 0, 0) + 7, baseY + 6 + 1, 0, -1), baseY + 6 - 2, 65536, 0, 0), baseY + 6 + 1, 0, -1);
                    drawFormattedText(graphics, 8, drawNumber(graphics, readStateByte(row, 4, 8) & 255, baseX + 94 - 4, baseY + 6 + 1, 0, 14), baseY + 6 - 2, 65536, 0, 0);
                }
                baseY += 24;
            }

            return;

        case 10:
            int w1 = measureLine(1);
            int w2 = measureLine(2);
            int maxW = 0;
            for(int idx = 0; idx < GameEngine.bonusTable.length; idx++)
            {
                int w3;
                if((w3 = measureLine(GameEngine.bonusTable[idx])) > maxW)
                {
                    maxW = w3;
                }
            }

            int rowW = maxW + Math.max(w1, w2) + 12 + 10 + 12;
            int startX = screenWidth - rowW >> 1;
            int rowH = 4 + lineHeight;
            int firstY = 36 + (screenHeight - 72 - GameEngine.bonusTable.length * rowH >> 1);
            int index = 0;
            int modeIdx = 0;
            while(index < GameEngine.bonusTable.length)
            {
                int cx = startX;
                drawFormattedText(graphics, GameEngine.bonusTable[index], cx, firstY, 0, 0, 0);
                int afterLabel = drawVerticalBar(hudState[18] == index ? graphics : null, cx + (maxW + 10), firstY + 2, 6, -1, 0xff0000);
                afterLabel += 4;
                switch(GameEngine.bonusTable[index])
                {
                case 3:
                    modeIdx = !musicPaused ? 1 : 2;
                    break;

                case 4:
                    modeIdx = (vibration & 1) != 0 ? 1 : 2;
                    break;
                }
                int valueX = drawFormattedText(graphics, modeIdx, afterLabel, firstY, 65536, 0, 0);
                valueX += 4;
                drawVerticalBar(hudState[18] == index ? graphics : null, valueX, firstY + 2, 6, 1, 0xff0000);
                index++;
                firstY += rowH;
            }
            break;

        case 6:
            int rowY = screenHeight - 3 * (lineHeight + 2) >> 1;
            int shown = 0;
            while(hudState[15] + shown < GameEngine.highScores.length)
            {
                if(shown >= 3)
                {
                    break;
                }
                drawFormattedText(graphics, hudState[15] + shown, screenWidth >> 1, rowY, 11, 0, 0);
                shown++;
                rowY += lineHeight + 2;
            }
            break;

        case 7:
        {
            int posX = 0;
            int posY = 0;
            return;
        }
        }
    }

    public static void handleKey(int key)
    {
        // Input is ignored until init sets bit 0. updateMenu clears it when the screen is left.
        if(GameEngine.hudState != null && (GameEngine.hudState[3] & 1) != 0)
        {
            // screens that react to raw keys themselves
            if((GameEngine.hudState[3] & 0x400000) != 0)
            {
                byte keyCopy = GameEngine.keyCode2;
                int code = key;
                if(GameCanvas.stage == 4)
                {
                    if(code == 48)
                    {
                        if(GameEngine.hudState[11] != 0 && (readStateByte(GameEngine.hudState[18], 0, 8) & 1) != 0)
                        {
                            energy = GameEngine.hudState[18];
                            GameEngine.hudState[0] = 5;
                            GameEngine.hudState[3] |= 2;
                        }
                    } else
                    if(GameCanvas.stage == 4 && (code == -6 || code == 42))
                    {
                        GameEngine.hudState[3] |= 4;
                    }
                } else
                if(GameCanvas.stage == 1)
                {
                    if(code == 35)
                    {
                        // Sets 0x1000000 so paint shows the version text, and 0x800000 so updateMenu
                        // clears it after 48 frames.
                        GameEngine.hudState[3] |= 0x1800000;
                        GameEngine.hudState[7] = 48;
                    }
                } else
                if(GameCanvas.stage == 10)
                {
                    if(code == -7 || code == 8 || code == 53)
                    {
                        persistSaveData();
                    } else
                    if(keyCopy == 16 || keyCopy == 32)
                    {
                        switch(GameEngine.bonusTable[GameEngine.hudState[18]] & 255)
                        {
                        case 3:
                            if(!togglePause())
                            {
                                selectPage(GameEngine.hudState[25], 6);
                            }
                            break;

                        case 4:
                            vibration ^= 1;
                            break;
                        }
                    }
                }
            }
            if(key != -6 && key != 42)
            {
                if(GameEngine.keyCode2 == 4)
                {
                    if((GameEngine.hudState[3] & 0x10000) != 0)
                    {
                        GameEngine.hudState[18]--;
                        if(GameEngine.hudState[18] < 0)
                        {
                            GameEngine.hudState[18] = GameEngine.hudState[14] - 1;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x40000) != 0)
                    {
                        if(GameEngine.hudState[15] > 0)
                        {
                            GameEngine.hudState[15]--;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x4000) != 0)
                    {
                        GameEngine.hudState[18] = 0;
                    }
                } else
                if(GameEngine.keyCode2 == 8)
                {
                    if((GameEngine.hudState[3] & 0x10000) != 0)
                    {
                        GameEngine.hudState[18]++;
                        if(GameEngine.hudState[18] >= GameEngine.hudState[14])
                        {
                            GameEngine.hudState[18] = 0;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x40000) != 0)
                    {
                        if(GameEngine.hudState[15] < GameEngine.hudState[14])
                        {
                            GameEngine.hudState[15]++;
                        }
                    } else
                    if((GameEngine.hudState[3] & 0x4000) != 0)
                    {
                        GameEngine.hudState[18] = 1;
                    }
                } else
                if((key == -7 || GameEngine.keyCode2 == 1) && (GameEngine.hudState[3] & 0x80000) == 0)
                {
                    if((GameEngine.hudState[4] & 1) != 0)
                    {
                        GameEngine.hudState[3] |= 2;
                    } else if((GameEngine.hudState[3] & 0x2000) != 0)
                    {
                        GameEngine.hudState[0] = GameEngine.bonusTable[GameEngine.hudState[18]] >> 8;
                        GameEngine.hudState[3] |= 2;
                    } else
                    if((GameEngine.hudState[3] & 0x14000) != 0)
                    {
                        switch(GameCanvas.stage)
                        {
                        case 4:
                            currentSlot = GameEngine.hudState[18];
                            if(GameEngine.hudState[11] != 0 && (readStateByte(currentSlot, 0, 8) & 1) != 0)
                            {
                                transferSave(currentSlot, 0);
                                GameEngine.stateBytes[27] = GameEngine.stateBytes[25];
                                GameEngine.stateBytes[28] = GameEngine.stateBytes[26];
                            } else
                            {
                                initSaveDefaults();
                                transferSave(currentSlot, 1);
                                persistSaveData();
                            }
                            GameEngine.hudState[11] = verifySave() ? 1 : 0;
                            GameEngine.hudState[0] = 8;
                            GameEngine.hudState[3] |= 2;
                            break;

                        case 5:
                        case 7:
                        case 9:
                            if(GameEngine.hudState[18] == 0)
                            {
                                if(GameCanvas.stage == 5)
                                {
                                    int size = 8;
                                    int start = 0;
                                    int extra = 0;
                                    int count = energy;
                                    setBitStream(GameEngine.saveBuffer);
                                    // The shift binds after the addition, so this is (8 + energy *
                                    // stateSize) << 3, a bit offset. For example, energy 2 and
                                    // stateSize 5 give (8 + 10) * 8 = 144 bits, and the next call
                                    // writes 8 bits at that position.
                                    bitPosition = 8 + count * stateSize << 3;
                                    writeBits(0, 8);
                                    persistSaveData();
                                    GameEngine.hudState[0] = 4;
                                } else
                                if(GameCanvas.stage == 9)
                                {
                                    setPaused(false);
                                    clearPageSelection();
                                }
                                GameEngine.hudState[3] |= 2;
                            } else
                            if(GameCanvas.stage == 9)
                            {
                                setPaused(true);
                                GameCanvas.markDirty(true);
                                GameEngine.hudState[3] |= 2;
                            } else
                            if(GameEngine.hudState[1] != -1)
                            {
                                GameEngine.hudState[3] |= 4;
                            }
                            break;
                        }
                    }
                }
            } else
            if((GameEngine.hudState[3] & 0x180000) == 0 && (GameEngine.hudState[4] & 2) == 0)
            {
                if((GameEngine.hudState[4] & 4) != 0)
                {
                    GameEngine.hudState[3] |= 2;
                }
            } else
            {
                GameEngine.hudState[3] |= 4;
            }
            GameEngine.hudState[3] |= 0x60;
        }
    }

    public static boolean updateMenu()
    {
        if(GameEngine.hudState == null)
        {
            return false;
        }
        if((GameCanvas.stateFlags & 262144) != 0 && selectPage(GameEngine.hudState[25], 6))
        {
            GameCanvas.stateFlags &= -262145;
        }
        GameEngine.hudState[24]++;
        if((GameEngine.hudState[3] & 1) == 0)
        {
            return false;
        }
        if((GameEngine.hudState[3] & 0x8000000) != 0)
        {
            setupScreen();
            return false;
        }
        if((GameEngine.hudState[3] & 268435456) != 0 && GameCanvas.stage == 1)
        {
            scrollTo(0, GameEngine.hudState[11] >> 8, GameEngine.hudState[12], true, false);
            GameEngine.hudState[11] += 256;
            if(GameEngine.hudState[11] >= 61440)
            {
                GameEngine.hudState[11] = 0;
            }
            activePanel.advance();
        }
        if(GameEngine.hudState[7] > 0)
        {
            GameEngine.hudState[7]--;
            if(GameEngine.hudState[7] <= 0)
            {
                GameEngine.hudState[7] = 0;
                if((GameEngine.hudState[3] & 0x800000) != 0)
                {
                    if(GameCanvas.stage == 6)
                    {
                        GameEngine.hudState[3] |= 0x60;
                        GameEngine.hudState[7] = 48;
                        GameEngine.hudState[15] += 3;
                        if(GameEngine.hudState[15] >= GameEngine.highScores.length)
                        {
                            GameEngine.hudState[3] |= 2;
                        }
                    } else
                    if(GameCanvas.stage == 1)
                    {
                        GameEngine.hudState[3] &= 0xfeffffff;
                    }
                }
                if((GameEngine.hudState[3] & 16) != 0)
                {
                    GameEngine.hudState[3] |= 2;
                }
            }
        }
        if((GameCanvas.stateFlags & 64) != 0)
        {
            if((GameEngine.hudState[3] & 6) != 0)
            {
                GameCanvas.stateFlags |= 10;
                GameEngine.hudState[3] &= ~1;
                if((GameEngine.hudState[3] & 2) == 0 && GameEngine.hudState[1] != -1)
                {
                    GameCanvas.nextStage = GameEngine.hudState[1];
                } else
                {
                    GameCanvas.nextStage = GameEngine.hudState[0];
                }
                GameEngine.releaseResources();
                if(GameCanvas.nextStage == -1)
                {
                    GameCanvas.stateFlags |= 0x100;
                    return true;
                }
            }
        }
        return false;
    }

    // Engine state and routines: HUD drawing, actor activation around the camera, floating labels,
    // sprite loading from the level's entity list, and save-record handling.
    static int extraFlagsOffset;
    private static int actorFlagsOffset;
    private static int saveSlotsSize;
    private static byte[] saveLayout;
    static int pairFlagsOffset;
    private static int extraFlagBits;
    private static int pairCount;
    private static int actorFlagBits;
    private static int itemFlagBits;
    private static int levelCount;
    private static int levelFlagsOffset;
    private static int stateSize;
    static int saveHeaderByte;
    static byte[] extraBytes;
    static int[] actorAttribs;
    static byte[] itemData;
    static byte[] auxBytes;
    static int auxValue;
    public static int sharedValue;
    private static int bitCursor;
    static ImageBank[] typeImages;
    private static int[] timerData;
    private static int[] timerPos;
    private static int timerSlot;
    private static int plainTimerCount;
    private static int typedTimerCount;
    private static int ID;

    /**
     * Draws the menu screen: the layers selected by bits in hudState[3]. Nothing is drawn unless
     * bit 0 is set.
     */
    public static void drawMenu(Graphics graphics) {
        Graphics g2 = graphics;
        if (hudState == null || (hudState[3] & 1) == 0) {
            return;
        }
        GameCanvas.stateFlags |= 64;
        if ((hudState[3] & 32) != 0) {
            graphics.setColor(hudState[8]);
            graphics.fillRect(0, 0, cameraIndex, bitWidth);
            if ((hudState[3] & 512) == 0) {
                hudState[3] &= -33;
            }
        }
        int y2;
        if ((hudState[3] & 262144) != 0) {
            if (hudState[15] > 0) {
                drawHorizontalBar(g2, (screenWidth - 6) - 1, 41, 6, -1, 16711680);
            }
            if (hudState[15] < hudState[14]) {
                drawHorizontalBar(g2, (screenWidth - 6) - 1, (screenHeight - 40) + 1, 6, 1, 16711680);
            }
        }
        if ((hudState[3] & 4096) != 0) {
            if ((hudState[3] & 536870912) == 0) {
                paintBottomBar(g2, screenWidth, screenHeight, false);
            }
            if (hudState[5] != -1) {
                drawFormattedText(g2, hudState[5], screenWidth >> 1, ((36 - lineHeight) >> 1) + 1, 11, 0, 0);
            }
            if (hudState[22] > 0 && (hudState[22] - 1 & 2) != 0) {
                if ((hudState[3] & 536870912) == 0) {
                    paintBottomBar(g2, screenWidth, screenHeight, true);
                }
                int dx = hudState[29] >> 16;
                int dy = (screenHeight - 24) + 1;
                hudState[26] = hudState[26] - 1024;
                if (hudState[26] < hudState[27]) {
                    hudState[28] = hudState[28] + 1;
                    if (hudState[28] >= dx) {
                        hudState[28] = 0;
                    }
                    hudState[26] = screenWidth << 8;
                    hudState[27] = (-measureLine((hudState[29] & 65535) + hudState[28])) << 8;
                }
                drawFormattedText(g2, hudState[28] + (hudState[29] & 65535), hudState[26] >> 8, dy - 1, 0, 0, 0);
            }
        }
        if ((hudState[3] & 1024) != 0) {
            paint(graphics);
        }
        if ((hudState[3] & 8) != 0) {
            if ((hudState[3] & 128) != 0) {
                if (hudState[10] < hudState[19]) {
                    hudState[10] = hudState[10] + 4;
                }
                cursorSprite.images[0].getWidth();
            } else {
                int x2 = (screenWidth - cursorSprite.images[0].getWidth()) >> 1;
                int y3 = (screenHeight - cursorSprite.images[0].getHeight()) >> 1;
                graphics.drawImage(cursorSprite.images[0], x2 + offsetX, y3 + offsetY, 20);
            }
        }
        if ((hudState[3] & 8192) != 0) {
            int off = 0;
            int off2 = 0;
            switch (bitWidth) {
                case 320:
                    off = 17;
                    off2 = 8;
                    break;
            }
            int orgY2 = 0;
            int y4 = hudState[17] + 6 + off;
            int i = 0;
            while (i < bonusTable.length) {
                if (i == hudState[18]) {
                    graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, offsetX - 6 + hudState[16] - 24, offsetY + y4 - 11 + (lineHeight >> 1), 20);
                }
                drawFormattedText(g2, bonusTable[i] & 255, hudState[16], y4, 0, 0, 0);
                y4 += (lineHeight + 13) - off2;
                i++;
            }
        } else if ((hudState[3] & 16384) != 0) {
            y2 = hudState[17] - 4;
            int y5 = drawFormattedText(g2, hudState[13], screenWidth >> 1, y2, (lineHeight << 8) | 11, screenWidth, 0);
            y5 += (lineHeight >> 1) - 3;
            int x3 = ((screenWidth - measureLine(2)) / 2) - 30;
            graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, offsetX + x3 - 15,
                    offsetY + y5 + (((lineHeight + 1) - 24) >> 1) + (hudState[18] == 0 ? 0 : 1) * (lineHeight + 5), 20);
            x3 += 30;
            drawFormattedText(g2, 1, x3, y5, 0, 0, 0);
            drawFormattedText(g2, 2, x3, (lineHeight + 1 + 5) + y5, 0, 0, 0);
        } else if ((hudState[3] & 131072) != 0) {
            y2 = drawFormattedText(g2, hudState[13], screenWidth >> 1, hudState[17], (lineHeight << 8) | 11, hudState[11], hudState[15]);
            hudState[23] = y2;
        }
        if ((hudState[3] & 2048) != 0) {
            paint(graphics);
        }
        if ((hudState[3] & 67108864) != 0) {
            y2 = screenHeight - 30;
            if (bossSprite != null) {
                graphics.setColor(hudState[8]);
                int leftX = offsetX + (screenWidth >> 1) - ((screenWidth - 48) >> 1) - 24;
                graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 2, leftX, offsetY + y2, 20);
                int rightX = offsetX + (screenWidth >> 1) + ((screenWidth - 48) >> 1);
                graphics.drawRegion(bossSprite.images[0], 48, 0, 24, 24, 0, rightX, offsetY + y2, 20);
            }
        }
        if ((hudState[3] & 256) == 0) {
            hudState[3] &= -65;
        }
        if ((hudState[3] & 2097152) != 0) {
            hudState[3] |= 2;
        }
    }

    static void updateActors() {
        int camX = dimensions[10];
        int camY = dimensions[11];
        int camB = camX + dimensions[12];
        int camB2 = camY + dimensions[13];
        for (int i = 0; i < activeFlags.length; i++) {
            activeFlags[i] &= ~4;
        }
        int pos = 0;
        activeCount = 0;
        for (int i3 = 0; i3 < cameraLeft; i3++) {
            // Entries without type bits are zones: left, top, right, bottom.
            if ((entityData[pos] & 57344) == 0) {
                pos++;
                short left = entityData[pos++];
                short top = entityData[pos++];
                short right = entityData[pos++];
                short bottom = entityData[pos++];
                if (camB >= left && camB2 >= top && camX <= right && camY <= bottom) {
                    for (int a = 0; a < activeFlags.length; a++) {
                        if ((activeFlags[a] & 5) == 0 && actorX[a] >= left && actorX[a] <= right
                                && actorY[a] >= top && actorY[a] <= bottom) {
                            activeFlags[a] |= 4;
                        }
                    }
                }
            } else {
                pos += 5;
            }
        }
        for (int a2 = 0; a2 < activeFlags.length; a2++) {
            if ((activeFlags[a2] & 1) == 0 && (activeFlags[a2] & 2) != 0 && (activeFlags[a2] & 4) == 0) {
                GameActor actor = (GameActor) actors[255 & actorLinks[a2]];
                if ((actor.flags2 & 0x100000) == 0) {
                    if ((actor.flags2 & 0x10000) != 0 && actor.phase == 12) {
                        actor.health += actor.stepCount * actor.velX;
                        actor.timer += actor.stepCount * actor.velY;
                    }
                    actorLinks[actor.owner] = actorLinks[actor.owner] & 65535;
                    actorLinks[actor.owner] |= actor.speedX << 16;
                    actorX[a2] = (short) (actor.health >> 8);
                    actorY[a2] = (short) (actor.timer >> 8);
                    actor.resetFrame();
                    handleHit(-1, null);
                    activeFlags[a2] = activeFlags[a2] & -3;
                }
            }
        }
        for (int i5 = 0; i5 < activeFlags.length; i5++) {
            if ((activeFlags[i5] & 1) == 0 && (activeFlags[i5] & 2) == 0 && (activeFlags[i5] & 4) != 0) {
                int spawnState = activeFlags[i5] >>> 24;
                int type = activeFlags[i5] >> 16 & 255;
                int id = activeFlags[i5] >> 8 & 255;
                if ((activeFlags[i5] & 16) == 0) {
                    int slot = allocSprite(actorX[i5] << 8, actorY[i5] << 8, 1, type, id, spawnState, 0);
                    if (slot == -1) {
                        return;
                    }
                    GameActor actor2 = (GameActor) actors[slot];
                    actor2.owner = (byte) i5;
                    actor2.targetId = actorDelays[i5];
                    actor2.speedX = actorLinks[i5] >> 16;
                    actorLinks[i5] = actorLinks[i5] & -256;
                    actorLinks[i5] |= 255 & slot;
                    activeFlags[i5] = activeFlags[i5] | 2;
                }
            }
        }
    }

    /**
     * particleInfo layout: bits 0..7 hold 10 for plain entries or noEffect for typed ones, bits 8..13
     * hold count, bits 14..15 hold fontOrUser & 3, and bits 16..31 hold |frame|. floatingTextPos packs x
     * in the high half and y in the low half.
     */
    static void addTimer(int frame, int x, int y, int count, int spread, int noEffect, int fontOrUser) {
        int tries = 0;
        if (fontOrUser == 0 && cooldown >= 3) {
            // Enough plain entries already: move to one of them and reuse it.
            for (; tries < floatingTextPos.length && (particleInfo[timerSlot] >> 14 & 3) != 0; tries++) {
                if (++timerSlot >= floatingTextPos.length) {
                    timerSlot = 0;
                }
            }
        } else {
            if (fontOrUser != 0 && activeEnemies >= 7) {
                return;
            }
            for (; tries < floatingTextPos.length && floatingTextPos[timerSlot] != -1; tries++) {
                if (++timerSlot >= floatingTextPos.length) {
                    timerSlot = 0;
                }
            }
        }
        if (fontOrUser == 0) {
            particleInfo[timerSlot] = 10;
            int jitter = randomInRange(0, spread) - (spread >> 1);
            floatingTextPos[timerSlot] = ((x + jitter) << 16) | ((y - noEffect) & 65535);
            cooldown++;
        } else {
            particleInfo[timerSlot] = noEffect & 255;
            floatingTextPos[timerSlot] = (x << 16) | (y & 65535);
            activeEnemies++;
        }
        particleInfo[timerSlot] |= (((fontOrUser & 3) << 6) | (count & 63)) << 8;
        particleInfo[timerSlot] |= (Math.abs(frame) & 65535) << 16;
    }

    static void refreshActorStates() {
        int stateFlag;
        for (int i = 0; i < activeFlags.length; i++) {
            if ((activeFlags[i] & 1) == 0) {
                int type = 255 & (activeFlags[i] >> 16);
                int entityID = 255 & (activeFlags[i] >> 8);
                int entityState = -1;
                if (type == 1) {
                    entityState = 1;
                }
                if (type == 2) {
                    entityState = 4;
                }
                if (type == 3) {
                    entityState = 2;
                }
                if (entityState != -1) {
                    switch (stateFlag = lookupEntry(entityState, entityID)) {
                        case -2:
                            int[] iArr = activeFlags;
                            iArr[i] = iArr[i] | 16;
                            break;
                        case -1:
                            int[] iArr2 = activeFlags;
                            iArr2[i] = iArr2[i] & -17;
                            break;
                        default:
                            if (type != 2 || (255 & stateBytes[27]) == stateFlag) {
                                int[] iArr3 = activeFlags;
                                iArr3[i] = iArr3[i] & -17;
                                break;
                            } else {
                                int[] iArr4 = activeFlags;
                                iArr4[i] = iArr4[i] | 16;
                                break;
                            }
                    }
                }
            }
        }
    }

    static void releaseActor(GameActor actor) {
        if (actor.owner != -1) {
            int[] iArr = activeFlags;
            int b2 = actor.owner;
            iArr[b2] = iArr[b2] | 1;
        }
    }

    static void configureActor(int relPal, int spritePal, int dataPal, ImageBank image, int type) {
        actors[relPal].gravity = type;
        actors[relPal].imageSet = dataTable[spritePal];
        actors[relPal].regions = (byte[]) cacheB[spritePal];
        actors[relPal].data = (byte[]) imageCache[dataPal];
        if (image != null) {
            actors[relPal].imageSet = image;
        }
        actors[relPal].reset(-65536);
    }

    private static void clearCaches() {
        if (dataTable != null) {
            for (int i = 0; i < dataTable.length; i++) {
                clearImages(dataTable[i]);
                dataTable[i] = null;
            }
        }
        if (cacheB != null) {
            for (int i2 = 0; i2 < cacheB.length; i2++) {
                cacheB[i2] = null;
            }
        }
        if (counterA != null) {
            for (int i3 = 0; i3 < counterA.length; i3++) {
                counterA[i3] = 0;
            }
        }
        if (counterB != null) {
            for (int i4 = 0; i4 < counterB.length; i4++) {
                counterB[i4] = 0;
            }
        }
        if (imageCacheAlt != null) {
            for (int i5 = 0; i5 < imageCacheAlt.length; i5++) {
                clearImages(imageCacheAlt[i5]);
                imageCacheAlt[i5] = null;
            }
        }
        if (imageCache != null) {
            for (int i6 = 0; i6 < imageCache.length; i6++) {
                imageCache[i6] = null;
            }
        }
    }

    /**
     * Actor kinds 1 and 2 use 16-byte spriteData entries. Other kinds use 5-byte dataBytes entries,
     * and their images are stored 63 places further into cachedImages. Returns true only when a new
     * type was loaded.
     */
    private static boolean loadSprite(int kind, int index, int posX, int posY, boolean doNotReallocate, int spawnArg, boolean loadFrame) {
        boolean reloadPalette = false;
        int typeId;
        int typeOffset;
        if (kind != 1 && kind != 2) {
            typeId = dataBytes[index * 5] & 255;
            typeOffset = 63;
        } else {
            typeId = spriteData[index << 4] & 255;
            typeOffset = 0;
        }
        int lookUp = byteBuf[typeId];
        // An actor may name a linked sprite type that is loaded right after it.
        if (kind == 1 && (pageIndex = spriteData[(index << 4) + 13]) != -1) {
            pageIndex &= 255;
        }
        if (lookUp == -1 && ID < 8) {
            keyTable[ID] = (byte) typeId;
            Object[] objArr;
            int slot;
            byte[] block;
            if (loadFrame) {
                dataTable[8 + ID] = loadImage(entryTable[typeId << 2], 0);
                objArr = cacheB;
                slot = 8 + ID;
                block = readTrimmedBlock(entryTable[(typeId << 2) + 1]);
            } else {
                short s = entryTable[(typeId << 2) + 2];
                objArr = imageCache;
                slot = 6 + ID;
                block = s == -1 ? null : readCompressed(s);
            }
            objArr[slot] = block;
            byteBuf[typeId] = (byte) ID;
            lookUp = ID++;
            reloadPalette = true;
        }
        if (loadFrame) {
            if (cachedImages[index + typeOffset] == null) {
                int palette;
                if (kind != 1 && kind != 2) {
                    palette = flagsTable[index << 1];
                } else {
                    palette = frameOffsets[index << 2];
                }
                if (palette == -1) {
                    cachedImages[index + typeOffset] = dataTable[lookUp + 8];
                } else {
                    cachedImages[index + typeOffset] = buildImageSet(dataTable[lookUp + 8], readPalette(palette), -1);
                }
            }
        } else if (doNotReallocate) {
            int linkValue = 0;
            if (kind == 1) {
                linkValue = 2 * (spriteData[(index << 4) + 6] & 255);
                handleHit(1, null);
            }
            actorX[activeCount] = (short) posX;
            actorY[activeCount] = (short) posY;
            activeFlags[activeCount] = ((lookUp & 255) << 24) | ((kind & 255) << 16) | ((index & 255) << 8);
            actorLinks[activeCount] = (linkValue << 16) | ((spawnArg & 255) << 8);
            actorDelays[activeCount] = spawnArg;
            activeCount++;
        }
        return reloadPalette;
    }

    private static void spawnFromEntities(boolean resetCache, boolean forceGFX, boolean fullRefresh) {
        int flagIndex = -1;
        bitPos = 0;
        ID = 0;
        pageIndex = -1;
        activeCount = 0;
        for (int i2 = 0; i2 < byteBuf.length; i2++) {
            byteBuf[i2] = -1;
        }
        int MAX = cameraLeft * 5;
        while (bitPos < MAX) {
            int entryType = entityData[bitPos] & 57344;
            // Only 0x8000 entries and 0xC000 entries without bit 0x1000 are spawned.
            if (entryType != 32768 && (entryType != 49152 || (entityData[bitPos] & 4096) != 0)) {
                bitPos += 5;
                continue;
            }
            boolean skip = false;
            int kind;
            int typ;
            if (entryType == 32768) {
                kind = 1;
                short entry = entityData[bitPos];
                typ = (entry & 2016) >> 5;
                if (typ != 29) {
                    if ((frameOffsets[(typ << 2) + 3] & 1) != 0) {
                        kind = 2;
                    } else {
                        kind = 1;
                        if (lookupEntry(1, typ) >= 0) {
                            typ = lookupEntry(1, typ);
                        }
                    }
                    int cell = entry & 31;
                    // Level numbers in stateBytes[27] start at 151.
                    int level = (stateBytes[27] & 255) - 151;
                    setBitStream(saveLayout);
                    bitPosition = 6 + (levelCount << 1) + (level << 1) << 3;
                    flagIndex = cell + readBits(16);
                    if ((frameOffsets[(typ << 2) + 3] & 2) != 0) {
                        stateFlags |= 2048;
                    }
                    if (getBit(stateBytes, flagIndex, 0, 1, actorFlagsOffset)) {
                        if ((stateFlags & 2048) != 0) {
                            stateFlags |= 4096;
                        }
                        skip = true;
                    }
                } else {
                    skip = true;
                }
            } else {
                kind = 3;
                short entry = entityData[bitPos];
                typ = (entry & 1984) >> 6;
                if ((flagsTable[(typ << 1) + 1] & 16384) != 0) {
                    skip = true;
                }
                int cell = entry & 63;
                int level = (stateBytes[27] & 255) - 151;
                setBitStream(saveLayout);
                bitPosition = 6 + (level << 1) << 3;
                flagIndex = cell + readBits(16);
                if (getBit(stateBytes, flagIndex, 0, 1, 31)) {
                    skip = true;
                }
            }
            if (skip) {
                bitPos += 5;
                continue;
            }
            bitPos++;
            short left = entityData[bitPos++];
            bitPos++;
            int sum = left + entityData[bitPos++];
            int bottom = entityData[bitPos++];
            int centerX = sum >> 1;
            bottom--;
            loadSprite(kind, typ, centerX, bottom, true, flagIndex, fullRefresh);
            if (pageIndex != -1) {
                loadSprite(1, pageIndex, 0, 0, false, flagIndex, fullRefresh);
                pageIndex = -1;
            }
        }
    }

    private static int checksum(int key, int length) {
        int checksum = 0;
        for (int i = 8; i < length + 8; i++) {
            checksum += saveBuffer[i];
        }
        return checksum;
    }

    static void initSave() {
        vibration = 1;
        ByteReader reader = openEntry(43);
        if (reader != null) {
            saveLayout = readBytes(reader, entrySize(reader.length));
            reader.data = null;
            setBitStream(saveLayout);
            levelCount = readBits(8);
            extraFlagBits = readBits(8);
            itemFlagBits = readBits(16);
            actorFlagBits = readBits(16);
            pairCount = 3;
        }
        // Byte offsets of the bit sections that follow the first 31 bytes of the state.
        extraFlagsOffset = stateSize = 31 + (1 * itemFlagBits + 7 >> 3);
        actorFlagsOffset = stateSize += 1 * extraFlagBits + 7 >> 3;
        pairFlagsOffset = stateSize += 1 * actorFlagBits + 7 >> 3;
        levelFlagsOffset = stateSize += 2 * pairCount + 7 >> 3;
        stateSize += 1 * levelCount + 7 >> 3;
        // Three state slots after an 8-byte header.
        saveBuffer = new byte[(saveSlotsSize = 3 * stateSize) + 8];
        stateBytes = new byte[stateSize];
        initSaveDefaults();
    }

    private static boolean verifySave() {
        setBitStream(saveBuffer);
        bitPosition = 0;
        byte s0 = (byte) readBits(8);
        byte s1 = (byte) readBits(8);
        byte s2 = (byte) readBits(8);
        vibration = (byte) readBits(8);
        int h1 = readBits(16);
        int h2 = readBits(16);
        int h = (h1 << 16) + h2;
        if (s0 != 6 || s1 != 2 || s2 != -124) {
            return false;
        }
        return checksum(8, saveSlotsSize) == h;
    }

    private static int readStateByte(int index, int key1, int key2) {
        setBitStream(saveBuffer);
        bitPosition = (8 + (index * stateSize) + key1) << 3;
        return readBits(8);
    }

    static void loadRecordStore() {
        byte[] word1 = saveBuffer;
        byte[] word2 = saveBuffer;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("savGF", true);
            boolean firstRun = recordStore.getNumRecords() == 0;
            if (firstRun) {
                recordStore.addRecord(word1, 0, word1.length);
            }
            byte[] temp = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            System.arraycopy(temp, 0, word2, 0, word2.length);
            System.gc();
        } catch (Exception e) {
            closeStore(recordStore);
        }
    }

    private static void transferSave(int record, int direction) {
        setBitStream(saveBuffer);
        bitPosition = (8 + (record * stateSize)) << 3;
        if (direction == 0) {
            for (int i = 0; i < stateSize; i++) {
                stateBytes[i] = (byte) readBits(8);
            }
            return;
        }
        if (direction == 1) {
            for (int i2 = 0; i2 < stateSize; i2++) {
                writeBits(stateBytes[i2] & 255, 8);
            }
        }
    }

    private static int menuPage;

    // Writes the save header and its checksum, then stores the buffer as the first record of "savGF".
    private static void persistSaveData() {
        setBitStream(saveBuffer);
        bitPosition = 0;
        writeBits(6, 8);
        writeBits(2, 8);
        writeBits(-124, 8);
        writeBits(vibration, 8);
        int crc;
        writeBits((crc = checksum(8, saveSlotsSize)) >> 16, 16);
        writeBits(crc & 0xffff, 16);
        byte[] buffer = saveBuffer;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("savGF", true)).getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e1) {
            closeStore(store);
            return;
        }
    }

    // Closes a store that a failed read or write left open.
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static void resetAndSave() {
        loadRecordStore();
        transferSave(currentSlot, 1);
        persistSaveData();
    }

    static void persistCurrentPage() {
        if ((selectedItem & 1) != 0 && menuIndex != -1 && (!loopMusic || menuIndex != savedPageId)) {
            selectedItem &= ~1;
            savedPageId = menuIndex;
            stopMusic();
            StringBuffer buffer = new StringBuffer(4).append("/m").append(savedPageId);
            playMidi(GameCanvas.app, buffer.toString());
            System.gc();
            return;
        }
    }

    static boolean selectPage(int pageId, int flags) {
        if (pageId != -1) {
            menuIndex = pageId;
            selectedItem |= 1;
            loopMusic = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                savedPageId = -1;
            }
            return true;
        }
        return false;
    }

    static void clearPageSelection() {
        stopMusic();
        loopMusic = false;
        savedPageId = -1;
        menuIndex = -1;
        selectedItem &= ~1;
    }

    private static int drawWrappedText(Graphics graphics, int x, int y, int targetLine) {
        int scratch1 = 0;
        int scratch2 = 0;
        int scratch3 = 0;
        int scratch4 = 0;
        int maxIndex = 0;
        int index = 0;
        int side = 0;
        int resultY = 0;
        try {
            int lineCount;
            int startLine;
            // A text starting with "@z" carries a header of letter-coded line counts.
            if ((pageState & 0x1000000) == 0 && highScores[0] >> 16 >= 7 && currentText[0] == '@' && (currentText[1] | 0x20) == 122) {
                int base = (currentText[2] | 0x20) - 97;
                int hdrB = (currentText[3] | 0x20) - 97;
                lineCount = (currentText[4] | 0x20) - 97;
                maxIndex = (currentText[5] | 0x20) - 97;
                // pageState carries the page index in bits 8-15 and the marker side in bits
                // 16-23.
                index = pageState >> 8 & 0xff;
                side = pageState >> 16 & 0xff;
                if (index == 0) {
                    startLine = base + 3 + hdrB;
                    pageState = 0x10000 | maxIndex;
                } else {
                    if (index > maxIndex) {
                        return -1;
                    }
                    startLine = lineCount + 3 + base + hdrB + (index - 1);
                    if (index + 6 >= highScores[0] >> 16) {
                        lineCount = 1;
                    } else {
                        lineCount = (currentText[index + 6] | 0x20) - 97;
                    }
                }
            } else if (menuPage == -1) {
                startLine = 0;
                lineCount = -1;
            } else {
                startLine = menuPage;
                lineCount = 1;
            }
            int maxWidth = panelWidth - 8;
            int lineLimit = lineCount;
            int firstLine = startLine;
            int textWidth = maxWidth;
            int wantLine = targetLine;
            int drawY = y;
            int drawX = x;
            Graphics gfx = graphics;
            int endedLine = 0;
            int lineIdx = firstLine;
            int endLine = lineLimit == -1 ? -1 : firstLine + lineLimit - 1;
            System.out.println(new StringBuffer().append("endLineIndex = ").append(endLine).toString());
            int visibleLine = 0;
            int skipDraw = 0;
            int segment = 0;
            do {
                int len = highScores[lineIdx] >> 16;
                int off = highScores[lineIdx] & 0xffff;
                int pos = 0;
                int lastSpace = 0;
                lineLoop: while (pos < len) {
                    endedLine = 0;
                    int lineWidth = 0;
                    int cursor = pos;
                    while (true) {
                        if (cursor < len) {
                            if (currentText[off + cursor] == '@') {
                                cursor++;
                                int tagW = 0;
                                if (lineWidth < textWidth) {
                                    if (segment == 0) {
                                        if (gfx != null) {
                                            bulletCount = (currentText[off + cursor] | 0x20) - 97;
                                        }
                                        cursor++;
                                        continue;
                                    }
                                    skipDraw = 1;
                                }
                            } else {
                                int charW;
                                // A space is 6 pixels and other characters use the fixed
                                // glyphWidth. lastSpace points at the character before the
                                // space, so pos = lastSpace + 2 steps over it.
                                if (currentText[off + cursor] == ' ') {
                                    charW = 6;
                                    lastSpace = cursor - 1;
                                } else {
                                    charW = glyphWidth;
                                }
                                if (lineWidth + charW < textWidth) {
                                    lineWidth += charW;
                                    cursor++;
                                    continue;
                                }
                            }
                        }
                        if (cursor >= len) {
                            lastSpace = len - 1;
                        }
                        if (skipDraw == 0) {
                            if (gfx != null && visibleLine == wantLine) {
                                drawChars(gfx, currentText, off + pos, lastSpace - pos + 1, drawX, drawY);
                                drawY += lineHeight + lineSpacing;
                            }
                            pos = lastSpace + 2;
                        }
                        if (++segment < 3 && skipDraw == 0) {
                            continue lineLoop;
                        }
                        segment = 0;
                        skipDraw = 0;
                        visibleLine++;
                        endedLine = 1;
                        if (gfx != null && visibleLine > wantLine) {
                            break;
                        }
                        continue lineLoop;
                    }
                    break;
                }
                if (gfx != null && visibleLine > wantLine) {
                    break;
                }
                lineIdx++;
            } while (endLine == -1 && lineIdx < highScores.length || endLine != -1 && lineIdx <= endLine);
            if (gfx != null) {
                blinkTimer = 0;
            }
            if (endedLine == 0) {
                visibleLine++;
            }
            resultY = gfx == null ? visibleLine : drawY;
            if (graphics != null && maxIndex != 0 && index > 0 && textProgress >= textLength - 1) {
                x -= 4;
                if (side == 0) {
                    drawVerticalBar(graphics, x + 6, resultY + 2, 6, 1, 16711680);
                }
                drawChars(graphics, currentText, highScores[1] & 0xffff, highScores[1] >> 16, x + 6 + 6, resultY);
                int tailW = measureLine(2);
                if (side == 1) {
                    drawVerticalBar(graphics, x + panelWidth - 6 - tailW - 6 + (bitWidth == defaultMode ? 0 : -45), resultY + 2, 6, 1, 16711680);
                }
                drawChars(graphics, currentText, highScores[2] & 0xffff, highScores[2] >> 16, x + panelWidth - 6 - tailW + (bitWidth == defaultMode ? 0 : -40), resultY);
            }
            return resultY;
        } catch (Exception e1) {
            Exception err = e1;
            e1.printStackTrace();
        }
        return resultY;
    }

    private static void initLayout(int timer, int unused, int width) {
        panelWidth = width;
        menuPage = -1;
        eventId = timer;
        dialogState = 30;
        dirtyFlags = 0;
        bulletCount = -1;
        blinkTimer = 1;
    }

    static void updateLineSpacing() {
        comboCount = 8 + (lineHeight + lineSpacing) * 3;
    }

    // Digits are collected least significant first and drawn in reverse from the digit strip image.
    private static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, int align) {
        int digits = 0;
        if (value != 0) {
            for (; value > 0; value /= 10) {
                digitChars[digits++] = (char) (48 + value % 10);
            }
        } else {
            char[] digitBuf = digitChars;
            digits++;
            digitBuf[0] = '0';
        }
        if (minDigits > 0 && minDigits - digits > 0) {
            for (int pad = 0; pad < Math.min(minDigits - digits, 10); pad++) {
                digitChars[digits++] = '0';
            }
        }
        if (graphics != null) {
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if (align != -1) {
                drawX += align - digits * 6 >> 1;
            }
            while (--digits >= 0) {
                int glyph = (digitChars[digits] - 33) * 6;
                graphics.drawRegion(currentSprite.images[0], glyph, 0, 6, 11, 0, drawX, drawY, 20);
                drawX += 6;
            }
            return drawX - offsetX;
        }
        return digits;
    }

    private static int drawVerticalBar(Graphics graphics, int x, int y, int unused, int step, int color) {
        int offset = step * 3;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if (graphics != null) {
            graphics.setColor(color);
            offset = 0;
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(drawX + offset, drawY + k, drawX + offset, drawY + 6 - k);
                offset += step;
            }
        }
        return drawX - offsetX + Math.abs(offset);
    }

    private static int drawHorizontalBar(Graphics graphics, int x, int y, int unused, int step, int color) {
        int offset = 0;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if (graphics != null) {
            graphics.setColor(color);
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(drawX + k, drawY + offset, drawX + 6 - k, drawY + offset);
                offset += step;
            }
        }
        return drawX - offsetX + 6;
    }

    private static int drawChars(Graphics graphics, char[] chars, int start, int length, int x, int y) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int end = length + start;
        clipDirty = false;
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        String text = new String(chars, start, end - start);
        if (bitWidth == defaultMode && text.length() <= 2 || text.charAt(0) != '@') {
            for (int ci = 0; ci < text.length(); ci++) {
                if (text.charAt(ci) != '\ufffd') {
                    graphics.drawChar(text.charAt(ci), drawX, drawY, 20);
                    drawX += font.charWidth(text.charAt(ci));
                }
            }
        } else {
            // Skip the leading "@x" tag.
            for (int ci = 2; ci < text.length(); ci++) {
                if (text.charAt(ci) != '\ufffd') {
                    graphics.drawChar(text.charAt(ci), drawX, drawY, 20);
                    drawX += font.charWidth(text.charAt(ci));
                }
            }
        }
        return drawX - offsetX;
    }

    // packed holds the line count in bits 24-31, the number of lines to draw in bits 16-23 and the wrap width in the low 16 bits.
    private static int drawFormattedText(Graphics graphics, int startLine, int x, int y, int flags, int packed, int lineLimit) {
        int count = packed >> 24;
        int repeat = packed >> 16 & 0xff;
        int width = packed & 0xffff;
        int endIdx;
        if (count > 0 && startLine + count <= highScores.length) {
            endIdx = count + startLine;
        } else {
            endIdx = highScores.length;
        }
        System.out.println(new StringBuffer().append("begin = ").append(highScores.length).toString());
        int charLen = highScores[startLine] >> 16;
        int unusedB = 0;
        int remaining = charLen;
        int offset = highScores[startLine] & 0xffff;
        int lineIndex = 0;
        int result;
        if (width != 0) {
            while (true) {
                int segStart = 0;
                int segEnd = 0;
                result = x;
                int unusedC = 0;
                if (remaining == 0) {
                    if (graphics != null && (endIdx == 0 || endIdx != 0 && lineIndex >= lineLimit)) {
                        y += flags >> 8 & 0xff;
                        if (endIdx != 0 && repeat != 0 && --repeat <= 0) {
                            if ((flags >> 16 & 0xff) == 0) {
                                return y;
                            }
                            return result;
                        }
                    }
                    lineIndex++;
                }
                while (segStart < remaining) {
                    int curY = y;
                    int xOrWidth = 0;
                    int lastSpaceW = 0;
                    result = 0;
                    int scan;
                    for (scan = segStart; scan < remaining; scan++) {
                        char ch;
                        if (currentText[offset + scan] >= '\u001f' && (ch = currentText[offset + scan]) != '\ufffd' && ch != '~') {
                            if (ch == '@') {
                                scan++;
                                xOrWidth += 24;
                            } else if (ch == ' ') {
                                lastSpaceW = xOrWidth;
                                segEnd = scan - 1;
                                xOrWidth += 6;
                            } else {
                                xOrWidth += glyphWidth;
                            }
                            if (xOrWidth >= width) {
                                break;
                            }
                        }
                    }
                    if (scan >= remaining) {
                        segEnd = remaining - 1;
                        lastSpaceW = xOrWidth;
                    }
                    if (graphics != null && (endIdx == 0 || endIdx != 0 && lineIndex >= lineLimit)) {
                        int segLen = segEnd - segStart + 1;
                        switch (flags & 0xff) {
                            case 11:
                                xOrWidth = x - (lastSpaceW >> 1);
                                break;
                            case 15:
                                xOrWidth = x - (lastSpaceW >> 1);
                                curY = y - ((flags >> 8 & 0xff) >> 1);
                                break;
                            default:
                                break;
                        }
                        result = drawChars(graphics, currentText, offset + segStart, segLen, xOrWidth, curY);
                        y += flags >> 8 & 0xff;
                        if (endIdx != 0 && repeat != 0 && --repeat <= 0) {
                            if ((flags >> 16 & 0xff) == 0) {
                                return y;
                            }
                            return result;
                        }
                    }
                    segStart = segEnd + 2;
                    lineIndex++;
                }
                if (++startLine >= endIdx) {
                    break;
                }
                remaining = highScores[startLine] >> 16;
                offset = highScores[startLine] & 0xffff;
            }
        } else {
            result = x;
            int lineW = measureLine(startLine);
            switch (flags & 0xff) {
                case 11:
                    x -= lineW >> 1;
                    break;
                case 15:
                    x -= lineW >> 1;
                    y -= lineHeight + 1 >> 1;
                    break;
                default:
                    break;
            }
            if (graphics != null) {
                result = drawChars(graphics, currentText, offset, remaining, x, y);
            }
            y += lineHeight + 1;
        }
        if (graphics != null) {
            if ((flags >> 16 & 0xff) == 0) {
                return y;
            }
            return result;
        }
        return lineIndex;
    }

    public static void releaseText() {
        clearImages(currentSprite);
        currentSprite = null;
        clearImages(null);
        nextSprite = null;
        digitChars = null;
        clearTextBuffers();
    }

    private static void clearTextBuffers() {
        currentText = null;
        highScores = null;
    }

    private static int measureLine(int line) {
        if (currentText != null && line < currentText.length) {
            int len = highScores[line] >> 16;
            int off = highScores[line] & 0xffff;
            int width = 0;
            for (int ci = 0; ci < len; ci++) {
                int code;
                if ((code = currentText[off + ci] - 33) == 31) {
                    ci++;
                } else if (code >= 0) {
                    if (code < 90 || currentText[off + ci] != '\ufffd' && currentText[off + ci] != '~') {
                        width += font.charWidth(currentText[off + ci]);
                    }
                } else if (code == -1) {
                    width += 6;
                }
            }
            return width;
        }
        return 0;
    }

    public static void initTextRenderer() {
        lineSpacing = 2;
        currentSprite = loadImage(64, 0);
        lineHeight = TextMetrics.lineHeight;
        digitChars = new char[10];
    }

    // Replaces the '~' placeholders of the first line holding them with the digits of value, or with text when given.
    private static void fillPlaceholders(int unused1, int unused2, int value, String text) {
        int unusedLocal = 0;
        int patched = 0;
        int charPos;
        if (text == null) {
            charPos = drawNumber(null, value, 0, 0, 0, -1);
        } else {
            charPos = 0;
        }
        int line = 0;
        while (line < highScores.length) {
            int len = highScores[line] >> 16;
            int off = highScores[line] & 0xffff;
            int col = 0;
            while (true) {
                if (col < len) {
                    if (currentText[off + col] == '~') {
                        patched = 1;
                        if (text == null) {
                            if (--charPos >= 0) {
                                currentText[off + col] = digitChars[charPos];
                            } else {
                                currentText[off + col] = '\ufffd';
                            }
                        } else if (charPos < text.length()) {
                            currentText[off + col] = text.charAt(charPos++);
                        } else {
                            currentText[off + col] = '\ufffd';
                        }
                        col++;
                        continue;
                    }
                    if (patched == 0) {
                        col++;
                        continue;
                    }
                }
                if (patched == 0) {
                    line++;
                    break;
                }
                return;
            }
        }
    }

    private static int loadText(int id) {
        if (id == 260) {
            System.out.println(new StringBuffer().append("_rscID = ").append(id).toString());
        }
        int resId = id;
        ByteReader reader = openEntry(id);
        ByteReader reader1 = reader;
        ByteReader reader2 = reader;
        ByteReader reader3 = reader2;
        byte[] raw = readBytes(reader, entrySize(reader2.length));
        reader2.data = null;
        System.out.println(new StringBuffer().append("buftmp = ").append(new String(raw)).toString());
        currentText = decodeChars(raw, raw.length);
        if (id >= 248 && id <= 361) {
            currentText = GameStrings.entries[id - 248].toCharArray();
        }
        return parseLines();
    }

    // Splits the text at '\n' (stopping at '\0'); each entry packs the line length in the high 16 bits and its start offset in the low 16 bits.
    private static int parseLines() {
        if (currentText == null) {
            return 0;
        }
        int length = currentText.length;
        int unused = 0;
        int pos = 0;
        int lines = 0;
        while (pos < length) {
            char ch;
            if ((ch = currentText[pos++]) == '\n') {
                lines++;
                continue;
            }
            if (ch == '\0') {
                lines++;
                break;
            }
        }
        System.out.println(new StringBuffer().append("nblines = ").append(lines).toString());
        if (lines > 0) {
            highScores = new int[lines];
            int lineIdx = 0;
            int scan = 0;
            highScores[0] = 0;
            while (scan < length) {
                char ch;
                if ((ch = currentText[scan++]) != '\n' && ch != '\0') {
                    continue;
                }
                highScores[lineIdx] |= scan - highScores[lineIdx] - 1 << 16;
                if (++lineIdx < lines) {
                    highScores[lineIdx] = scan;
                }
                if (ch == '\0') {
                    return lines;
                }
            }
            return lines;
        }
        return lines;
    }

    public static void releaseLoader() {
        if (activeMenu != null) {
            activeMenu.destroy();
            activeMenu = null;
        }
    }

    static boolean getBit(byte[] bits, int index, int unused, int bitsPerItem, int base) {
        int bitPos = index * bitsPerItem;
        if ((bits[base + (bitPos >> 3)] & 1 << 7 - bitPos % 8) != 0) {
            return true;
        }
        return false;
    }

    static void setBit(byte[] bits, int index, int unused, int bitsPerItem, int base) {
        int bitPos = index * bitsPerItem;
        bits[base + (bitPos >> 3)] |= 1 << 7 - bitPos % 8;
    }

    public static void setSettingBit(int setting, boolean on) {
        byte settings = keyCode2;
        int mask = 0;
        if (setting != 8 && setting != 53) {
            if (setting == 1) {
                mask = 4;
            } else if (setting == 6) {
                mask = 8;
            } else if (setting == 2) {
                mask = 16;
            } else if (setting == 5) {
                mask = 32;
            } else if (setting == 49) {
                mask = 20;
            } else if (setting == 51) {
                mask = 36;
            } else if (setting == 55) {
                mask = 24;
            } else if (setting == 57) {
                mask = 40;
            }
        } else {
            mask = 1;
        }
        if (setting != 8 && setting != 53) {
            settings &= ~1;
        }
        byte newValue;
        if (on) {
            newValue = (byte) (settings | mask);
        } else {
            newValue = (byte) (settings & ~mask);
        }
        if (keyCode2 != newValue) {
            keyCode2 = newValue;
        }
    }

    static int readIntLE(byte[] bytes, int offset) {
        return ((bytes[offset + 3] & 0xff) << 24) + ((bytes[offset + 2] & 0xff) << 16) + ((bytes[offset + 1] & 0xff) << 8)
                + (bytes[offset] & 0xff);
    }

    public static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }


    private static byte[] levelBytes;   // loadLayer — raw level data bytes, kept while layers remain
    private static int loadCursor;      // loadLayer — resume position (high16=layer, low16=offset)


    // Little-endian 16-bit read from bytes 2..3 of the buffer.
    static int readShortLE(byte[] buf, int off) {
        return (buf[3] & 0xFF) << 8 | buf[2] & 0xFF;
    }

    // Raw little-endian 32-bit write at four byte offsets.
    static void writeIntLE(byte[] buf, int off, int val) {
        buf[off + 3] = (byte) (val >>> 24);
        buf[off + 2] = (byte) (val >> 16);
        buf[off + 1] = (byte) (val >> 8);
        buf[off] = (byte) val;
    }

    // Little-endian 16-bit write into bytes 2..3 of the buffer.
    static void writeShortLE(byte[] buf, int off, short val) {
        buf[2] = (byte) val;
        buf[3] = (byte) (val >> 8);
    }


    // =========================================================================
    // COLLISIONS — tile queries against the tile-flag grid.
    //   collectBlockedTiles: writes every type-2 tile overlapped by a pixel
    //                        rect into `out` (tile index << 8 | flags >> 2);
    //                        with a null `out` only counts them
    //   getWalkMask        : starts at -1 and clears 0x10 for the tile under
    //                        the position and 0x1/0x4/0x2/0x8 for the tiles
    //                        above/below/right/left, wherever the tile type is 0
    //   getTileType        : returns the tile-type field (bits 0-1 of the flag
    //                        byte) for the tile under a world position, or 1
    //                        outside the map
    // =========================================================================

    public static int collectBlockedTiles(int unusedMapDim, int[] out, int x1, int y1, int x2, int y2) {
        int leftTile = x1 >> 8;
        int rightTile = x2 >> 8;
        int topTile = y1 >> 8;
        int bottomTile = y2 >> 8;
        int leftCell = leftTile / dimensions[6];
        int topCell = topTile / dimensions[7];
        int rightCell = rightTile / dimensions[6];
        int bottomCell = bottomTile / dimensions[7];
        if (leftCell < 0) {
            leftCell = 0;
        } else if (leftCell >= dimensions[1]) {
            leftCell = dimensions[1] - 1;
        }
        if (rightCell < 0) {
            rightCell = 0;
        } else if (rightCell >= dimensions[1]) {
            rightCell = dimensions[1] - 1;
        }
        if (topCell < 0) {
            topCell = 0;
        } else if (topCell >= dimensions[2]) {
            topCell = dimensions[2] - 1;
        }
        if (bottomCell < 0) {
            bottomCell = 0;
        } else if (bottomCell >= dimensions[2]) {
            bottomCell = dimensions[2] - 1;
        }
        int hits = 0;
        for (int row = topCell; row <= bottomCell; row++) {
            for (int col = leftCell; col <= rightCell; col++) {
                int idx = row * dimensions[1] + col;
                int flags;
                if (((flags = tileFlags[idx] & 0xFF) & 0x3) == 0x2) {
                    // With a null out, every blocked tile is only counted.
                    if (out == null) {
                        hits++;
                        continue;
                    }
                    if (hits >= out.length) break;
                    out[hits++] = idx << 8 | flags >> 2;
                }
            }
        }
        return hits;
    }

    public static int getWalkMask(int unusedMapDim, int x, int y, boolean solidOnly) {
        int mask = -1;
        int col = (x >> 8) / dimensions[6];
        int row = (y >> 8) / dimensions[7];
        if (col < dimensions[1] && row < dimensions[2]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -17;
        }
        if (--row >= 0) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -2;
        }
        row += 2;
        if (row < dimensions[2]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -5;
        }
        row--;
        col++;
        if (row >= 0 && col < dimensions[1]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -3;
        }
        col -= 2;
        if (row >= 0 && col >= 0 && col < dimensions[1]) {
            int idx = row * dimensions[1] + col;
            if ((tileFlags[idx] & 0x3) == 0)
                mask &= -9;
        }
        return mask;
    }

    private static void reset() {
        entityData = null;
        cameraLeft = 0;
        tileFlags = null;
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i += 1)
                for (int j = 0; j < 1; j++) {
                    clearImages(layerImages[i + j]);
                    layerImages[i + j] = null;
                }
            layerImages = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].cells = null;
                    effects[i].info = null;
                    effects[i].bank = null;
                }
                effects[i] = null;
            }
            effects = null;
        }
        dimensions = null;
    }

    public static int getTileType(int unusedMapDim, int x, int y) {
        int tx = x >> 8;
        int ty = y >> 8;
        int col = tx / dimensions[6];
        int row = ty / dimensions[7];
        if (col >= 0 && col <= dimensions[1] - 1 && row >= 0 && row <= dimensions[2] - 1) {
            int idx = row * dimensions[1] + col;
            return tileFlags[idx] & 0x3;
        } else return 1;
    }

    public static int countObjectsInArea(int x1, int y1, int x2, int y2) {
        int screenX1 = x1 >> 8;
        int screenX2 = x2 >> 8;
        int screenY1 = y1 >> 8;
        int screenY2 = y2 >> 8;
        int count = 0;
        int r = 0;
        int idx = 0;
        focusIndex = -1;
        counter = -1;
        lastTile = -1;
        for (; r < cameraLeft; r++) {
            int type;
            if ((type = (entityData[idx] & 0xE000)) == 0x0 || type == 0x2000 || type == 0xE000 || type == 0x8000) idx += 5;
            else {
                int value = entityData[idx++] & 0x1FFF;
                int recLeft = entityData[idx++];
                int recTop = entityData[idx++];
                int recRight = entityData[idx++];
                int recBottom = entityData[idx++];
                if (screenX2 >= recLeft && screenY2 >= recTop && screenX1 <= recRight && screenY1 <= recBottom)
                    switch (type) {
                        case 0x4000:
                            if (counter == -1 && (value & 0x1000) == 0) {
                                counter = value;
                                count++;
                            }
                            break;
                        case 0xA000:
                            if (lastTile == -1) {
                                lastTile = r << 16 | (value & 0xFFFF);
                                count++;
                            }
                            break;
                        case 0x6000:
                            if (focusIndex == -1) {
                                focusIndex = value;
                                count++;
                            }
                            break;
                    }
            }
        }
        return count;
    }

    // Loads one map layer per call; returns true while further layers remain.
    private static boolean loadLayer(int levelIndex, int flags) {
        int off, curLayer;
        if (levelBytes == null) {
            lastLevel = bonusIndex = -1;
            int levelIndex2 = levelIndex;
            ByteReader loadLevelEntry;
            if ((loadLevelEntry = openEntry(levelIndex)) == null) return false;
            levelBytes = readBytes((loadLevelEntry), entrySize(loadLevelEntry.length));
            loadLevelEntry.data = null;
            curLayer = off = 0;
            loadCursor = 0;
            int headerBits = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
            off++;
            off++;
            fadeLevel = levelBytes[off++] & 0xFF;
            if ((headerBits & 0x1) != 0) {
                lastLevel = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
                off++;
                off++;
            }
            if ((headerBits & 0x2) != 0) bonusIndex = levelBytes[off++] & 0xFF;
            effects = new TileLayer[fadeLevel];
            layerImages = new ImageBank[fadeLevel];
            dimensions = new int[fadeLevel * 35];
            dimensions[0] = 1;
        } else {
            off = loadCursor & 0xFFFF;
            curLayer = loadCursor >> 16;
        }
        if (fadeLevel == 0) return false;
        int layer = curLayer;
        int imgFlags = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
        off++;
        off++;
        int layerOff = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
        off++;
        off++;
        int mode = levelBytes[off++] & 0xFF;
        ImageBank srcBank = loadImage(mode, 0);
        if ((imgFlags & 0x1) != 0) {
            int tableSize = (levelBytes[off + 0] & 0xFF) << 8 | levelBytes[off + 1] & 0xFF;
            off++;
            off++;
            byte[] rc = readPalette(tableSize);
            layerImages[layer] = buildImageSet(srcBank, rc, -1);
            clearImages(srcBank);
        } else layerImages[layer] = srcBank;
        ByteReader loadMapEntry = openEntry(layerOff);
        byte[] data = readBytes(loadMapEntry, entrySize(loadMapEntry.length));
        loadMapEntry.data = null;
        setBitStream(data);
        bitPosition = 0x38;
        byte cellWidth = data[0];
        byte cellHeight = data[1];
        byte zoomLevel = data[2];
        byte displayStyle = data[3];
        byte tileW = data[4];
        dimensions[layer * 35 + 6] = data[5];
        dimensions[layer * 35 + 7] = data[6];
        if ((tileW & 0x1) != 0) {
            dimensions[layer * 35 + 6] = 1 << dimensions[layer * 35 + 6];
            dimensions[layer * 35 + 7] = 1 << dimensions[layer * 35 + 7];
        }
        int bd = 2;
        if ((tileW & 0x2) != 0) {
            dimensions[layer * 35] |= 0x2;
            bd++;
        }
        dimensions[layer * 35 + 17] = 0;
        dimensions[layer * 35 + 1] = cellWidth;
        dimensions[layer * 35 + 2] = cellHeight;
        dimensions[layer * 35 + 3] = cellWidth * cellHeight;
        dimensions[layer * 35 + 4] = cellWidth * dimensions[layer * 35 + 6];
        dimensions[layer * 35 + 5] = cellHeight * dimensions[layer * 35 + 7];
        effects[layer] = new TileLayer(dimensions[layer * 35 + 1], dimensions[layer * 35 + 2], layerImages[layer], dimensions[layer * 35 + 6], dimensions[layer * 35 + 7]);
        dimensions[layer * 35 + 10] = 0;
        dimensions[layer * 35 + 11] = 0;
        if (zoomLevel > 0) {
            dimensions[layer * 35] |= 0x4;
            dimensions[layer * 35 + 14] = layerImages[layer].images[0].getWidth() / dimensions[layer * 35 + 6];
            layerImages[layer].images[0].getHeight();
            int k = (zoomLevel + 1) * dimensions[layer * 35 + 6];
            dimensions[layer * 35 + 15] = k / dimensions[layer * 35 + 6];
            for (int i = 0; i < dimensions[layer * 35 + 2]; i++)
                for (int j = 0; j < dimensions[layer * 35 + 1]; j++) {
                    int v = readBits(displayStyle);
                    int tf = readBits(bd);
                    int tileFlip = 0;
                    if (v != 0 && (tf & 0x3) != 0) {
                        if ((tf & 0x1) != 0) tileFlip = 2;
                        if ((tf & 0x2) != 0) tileFlip |= 1;
                    }
                    if ((tf & 0x4) == 0) setTileValue(effects[layer], j, i, v, tileFlip, false);
                }
        } else {
            dimensions[layer * 35] &= -5;
            for (int i = 0; i < dimensions[layer * 35 + 2]; i++) {
                for (int j = 0; j < dimensions[layer * 35 + 1]; j++) {
                    int v = readBits(displayStyle);
                    setTileValue(effects[layer], j, i, v, 0, false);
                }
            }
        }
        setBitStream(null);
        dimensions[layer * 35 + 34] = mode;
        if (layer == 0) {
            int p = off;
            byte[] src = levelBytes;
            cameraLeft = src[(p)] & 0xFF;
            p++;
            entityData = new short[cameraLeft * 5];
            for (int i = 0, o = 0; i < cameraLeft; i++, o += 5) {
                entityData[o + 0] = (short) ((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF);
                p++;
                p++;
                entityData[o + 1] = (short) (((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF) << 1);
                p++;
                p++;
                entityData[o + 2] = (short) (((src[(p)] & 0xFF) << 8 | src[(p + 1)] & 0xFF) << 1);
                p++;
                p++;
                entityData[o + 3] = (short) (entityData[o + 1] + ((src[(p++)] & 0xFF) << 1));
                entityData[o + 4] = (short) (entityData[o + 2] + ((src[(p++)] & 0xFF) << 1));
            }
            off = p;
        }
        layer++;
        if (layer >= fadeLevel) {
            levelBytes = null;
            return false;
        } else {
            loadCursor = layer << 16 | off & 0xFFFF;
            return true;
        }
    }

    // =========================================================================
    // Conversions from world to camera-relative coordinates of the first
    // layer; the *Fine variants take and return 8-bit fixed-point values.
    // =========================================================================

    private static int localX(int tileIndex, int x) {
        return x - dimensions[10];
    }

    public static int localY(int tileIndex, int y) {
        return y - dimensions[11];
    }

    public static int localXFine(int tileIndex, int x) {
        int src = (x >> 8);
        src -= dimensions[10];
        src <<= 8;
        return src;
    }

    public static int localYFine(int tileIndex, int y) {
        int src = (y >> 8);
        src -= dimensions[11];
        src <<= 8;
        return src;
    }

    // Moves the camera of the first layer (centred unless isTopLeft, optionally
    // clamped to the map) and redraws the tiles that scroll into view.
    public static void scrollTo(int tileIndex, int cameraX, int cameraY, boolean isTopLeft, boolean clamp) {
        dimensions[10] = cameraX;
        dimensions[11] = cameraY;
        if (!isTopLeft) {
            dimensions[10] -= (dimensions[12] >> 1);
            dimensions[11] -= (dimensions[13] >> 1);
        }
        if (clamp) {
            if (dimensions[10] < 0) dimensions[10] = 0;
            else if (dimensions[10] > dimensions[8]) dimensions[10] = dimensions[8];
            if (dimensions[11] < 0) dimensions[11] = 0;
            else if (dimensions[11] > dimensions[9]) dimensions[11] = dimensions[9];
        }
        TileLayer source = effects[0];
        int mapLeft = dimensions[10];
        int mapTop = dimensions[11];
        int vpWidth = dimensions[12];
        int vpHeight = dimensions[13];
        int newMapLeft = mapLeft;
        int newMapTop = mapTop;
        int width = vpWidth;
        int height = vpHeight;
        if (width > maxViewWidth) width = maxViewWidth;
        if (height > maxViewHeight) height = maxViewHeight;
        if (source.info[10] != Integer.MAX_VALUE) {
            source.info[10] = source.info[4];
            source.info[11] = source.info[5];
        }
        source.info[4] = newMapLeft;
        source.info[5] = newMapTop;
        source.info[6] = width;
        source.info[7] = height;
        int cellW = source.info[2];
        int cellH = source.info[3];
        int x = source.info[4];
        int y = source.info[5];
        int width2 = source.info[6];
        int height2 = source.info[7];
        if (x >= source.info[8] || y >= source.info[9] || x + width2 <= 0 || y + height2 <= 0) return;
        else {
            int dx = x - source.info[10], dy = y - source.info[11];
            if (dx == 0 && dy == 0) return;
            boolean redrawAll = false;
            if ((dx < -cellW) || (dx > cellW) || (dy < -cellH) || (dy > cellH)) redrawAll = true;
            // Map edges the view was clipped against: 1 = left, 2 = right, 4 = bottom, 8 = top.
            int edgeMask = 0;
            if (x < 0) {
                width2 += x;
                x = 0;
                edgeMask |= 0x1;
            }
            if (y < 0) {
                height2 += y;
                y = 0;
                edgeMask |= 0x8;
            }
            if (x + width2 >= source.info[8]) {
                width2 = source.info[8] - x;
                edgeMask |= 0x2;
            }
            if (y + height2 >= source.info[9]) {
                height2 = source.info[9] - y;
                edgeMask |= 0x4;
            }
            if (redrawAll) {
                int viewH = height2;
                int viewW = width2;
                int viewY = y;
                int viewX = x;
                TileLayer dst1 = source;
                int minTX = viewX / dst1.info[2], minTY = viewY / dst1.info[3];
                int maxTX = (viewX + viewW - 1) / dst1.info[2], maxTY = (viewY + viewH - 1) / dst1.info[3];
                int idx = minTY * dst1.info[0];
                dst1.scrollX = ((dst1.viewWidth + dst1.info[2] - 1) / dst1.info[2]) * dst1.info[2];
                dst1.scrollY = ((dst1.viewHeight + dst1.info[3] - 1) / dst1.info[3]) * dst1.info[3];
                int bankY = dst1.scrollY;
                for (int ty = minTY; ty <= maxTY; ty++) {
                    int bankX = dst1.scrollX;
                    for (int tx = minTX; tx <= maxTX; tx++) {
                        short v = dst1.cells[idx + tx];
                        drawTile(dst1, bankX, bankY, v & 0xFF, v >> 8 & 0xFF);
                        bankX += dst1.info[2];
                    }
                    idx += dst1.info[0];
                    bankY += dst1.info[3];
                }
                dst1.scrollX += viewX % dst1.info[2];
                dst1.scrollY += viewY % dst1.info[3];
                dst1.cellWidth = viewW;
                dst1.originX = viewH;
                dst1.originY = 0;
                dst1.cellHeight = 0;
                dst1.clipLeft = (viewX / dst1.info[2]) * dst1.info[2];
                dst1.clipTop = (viewY / dst1.info[3]) * dst1.info[3];
                dst1.clipRight = ((viewX + viewW) + (((viewX + viewW) % dst1.info[2] > 0) ? dst1.info[2] : 0)) / dst1.info[2] * dst1.info[2];
                dst1.clipBottom = ((viewY + viewH) + (((viewY + viewH) % dst1.info[3] > 0) ? dst1.info[3] : 0)) / dst1.info[3] * dst1.info[3];
            } else {
                // Small step: shift the wrap-around origin and draw only the newly exposed column/row.
                int vis_h = height2;
                int vis_w = width2;
                int vis_y = y;
                int vis_x = x;
                int y2 = dy;
                int x2 = dx;
                TileLayer dst1 = source;
                int vert_minTX = 0;
                int draw_x = 0;
                int draw_y = 0;
                int minTX = 0;
                int redraw = 0;
                int horiz_redraw = 0;
                int vert_redraw = 0;
                int cellW2 = dst1.info[2];
                int cellH2 = dst1.info[3];
                dst1.scrollX = ((dst1.scrollX + x2) + bufferWidth) % bufferWidth;
                dst1.scrollY = ((dst1.scrollY + y2) + bufferHeight) % bufferHeight;
                if (x2 > 0) {
                    horiz_redraw = (((vis_x >= dst1.clipRight - vis_w)) && (((edgeMask & 0x2) == 0))) ? 1 : 0;
                    vert_minTX = (vis_x + vis_w) / cellW2;
                    draw_x = (dst1.scrollX + vis_w + bufferWidth) % bufferWidth;
                } else if (x2 < 0) {
                    horiz_redraw = (((vis_x < dst1.clipLeft)) && (((edgeMask & 0x1) == 0))) ? 1 : 0;
                    vert_minTX = vis_x / cellW2;
                    draw_x = dst1.scrollX;
                }
                if (x2 != 0) {
                    dst1.cellWidth = bufferWidth - dst1.scrollX;
                    if (dst1.cellWidth >= vis_w) {
                        dst1.cellWidth = vis_w;
                        dst1.cellHeight = 0;
                    } else dst1.cellHeight = vis_w - dst1.cellWidth;
                    if (horiz_redraw != 0) {
                        minTX = vis_y / cellH2;
                        int maxTX = (vis_y + vis_h - 1) / cellH2;
                        draw_y = dst1.scrollY;
                        int idx = minTX * dst1.info[0];
                        for (int ty = minTX; ty <= maxTX; ty++) {
                            short v = dst1.cells[idx + vert_minTX];
                            drawTile(dst1, draw_x, draw_y, v & 0xFF, v >> 8 & 0xFF);
                            idx += dst1.info[0];
                            draw_y = (draw_y + cellH2 + bufferHeight) % bufferHeight;
                        }
                        redraw = 1;
                    }
                }
                if (y2 > 0) {
                    vert_redraw = (((vis_y >= dst1.clipBottom - vis_h)) && (((edgeMask & 0x4) == 0))) ? 1 : 0;
                    minTX = (vis_y + vis_h) / cellH2;
                    draw_y = (dst1.scrollY + vis_h + bufferHeight) % bufferHeight;
                } else if (y2 < 0) {
                    vert_redraw = (((vis_y < dst1.clipTop)) && (((edgeMask & 0x8) == 0))) ? 1 : 0;
                    minTX = vis_y / cellH2;
                    draw_y = dst1.scrollY;
                }
                if (y2 != 0) {
                    dst1.originX = bufferHeight - dst1.scrollY;
                    if (dst1.originX >= vis_h) {
                        dst1.originX = vis_h;
                        dst1.originY = 0;
                    } else dst1.originY = vis_h - dst1.originX;
                    if (vert_redraw != 0) {
                        int maxTX = vis_x / dst1.info[2];
                        int maxTY = (vis_x + vis_w - 1) / dst1.info[2];
                        int draw_x2 = dst1.scrollX;
                        int idx = minTX * dst1.info[0];
                        for (int tx = maxTX; tx <= maxTY; tx++) {
                            short v = dst1.cells[idx + tx];
                            drawTile(dst1, draw_x2, draw_y, v & 0xFF, v >> 8 & 0xFF);
                            draw_x2 = (draw_x2 + dst1.info[2] + bufferWidth) % bufferWidth;
                        }
                        redraw = 1;
                    }
                }
                if (redraw != 0) {
                    dst1.clipLeft = (vis_x / dst1.info[2]) * dst1.info[2];
                    dst1.clipTop = (vis_y / dst1.info[3]) * dst1.info[3];
                    dst1.clipRight = ((vis_x + vis_w) + (((vis_x + vis_w) % dst1.info[2] > 0) ? dst1.info[2] : 0)) / dst1.info[2] * dst1.info[2];
                    dst1.clipBottom = ((vis_y + vis_h) + (((vis_y + vis_h) % dst1.info[3] > 0) ? dst1.info[3] : 0)) / dst1.info[3] * dst1.info[3];
                }
            }
            source.info[10] = x;
            source.info[11] = y;
        }
    }


    private static int gridSize;
    protected static PlayerListener listener;
    private static Player musicPlayer = null;

    public static void setTile(int slot, int pixelX, int pixelY, byte tile) {
        int mapX = pixelX >> 8;
        int mapY = pixelY >> 8;
        int col = mapX / dimensions[6];
        int row = mapY / dimensions[7];
        if (col < 0) {
            col = 0;
        } else if (col >= dimensions[1]) {
            col = dimensions[1] - 1;
        }
        if (row < 0) {
            row = 0;
        } else if (row >= dimensions[2]) {
            row = dimensions[2] - 1;
        }
        int index = row * dimensions[1] + col;
        tileFlags[index] = tile;
    }

    private static void setViewport(int ignored, int vw, int vh) {
        if (vw > dimensions[4]) {
            vw = dimensions[4];
        }
        if (vh > dimensions[5]) {
            vh = dimensions[5];
        }
        dimensions[12] = vw;
        dimensions[13] = vh;
        dimensions[8] = dimensions[4] - dimensions[12];
        dimensions[9] = dimensions[5] - dimensions[13];
    }

    private static byte[] readCompressed(int id) {
        ByteReader reader;
        ByteReader reader1 = reader = openEntry(id);
        ByteReader reader2 = reader;
        byte[] bytes = readBytes(reader1, entrySize(reader.length));
        reader.data = null;
        return bytes;
    }

    private static byte[] readSizedBlock(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        byte[] bytes = readBytes(reader,
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24));
        reader.data = null;
        return bytes;
    }

    private static byte[] readTrimmedBlock(int id) {
        Object unusedObj = null;
        ByteReader reader = openEntry(id);
        for (int k = 0; k < 7; k++) {
            reader.pos++;
        }
        ByteReader reader1 = reader;
        byte[] bytes = readBytes(reader, entrySize(reader.length) - 7);
        reader.data = null;
        return bytes;
    }

    private static int[] readIntArray(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        int count;
        int[] values = new int[count =
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24)];
        for (int i = 0; i < count; i++) {
            values[i] = (reader.data[reader.pos++] & 0xFF);
            values[i] += (reader.data[reader.pos++] & 0xFF) << 8;
            values[i] += (reader.data[reader.pos++] & 0xFF) << 16;
            values[i] += (reader.data[reader.pos++] & 0xFF) << 24;
        }
        reader.data = null;
        return values;
    }

    private static byte[] readPalette(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        byte[] raw = readBytes(reader, 48);
        byte[] palette;
        writeRgb(palette = new byte[48], 0,
                (0xFF000000
                        | ((raw[0] & 0xFF) & 0xFF) << 16
                        | ((raw[1] & 0xFF) & 0xFF) << 8
                        | ((raw[2] & 0xFF) & 0xFF)) & 0xFFFFFF);
        for (int i = 1; i < 16; i++) {
            writeRgb(palette, i,
                    0xFF000000
                            | ((raw[i * 3] & 0xFF) & 0xFF) << 16
                            | ((raw[i * 3 + 1] & 0xFF) & 0xFF) << 8
                            | ((raw[i * 3 + 2] & 0xFF) & 0xFF));
        }
        reader.data = null;
        return palette;
    }

    private static short[] readShortArray(int id) {
        ByteReader reader;
        readInt(reader = openEntry(id));
        int count;
        short[] shorts = new short[count =
                (reader.data[reader.pos++] & 0xFF)
                        + ((reader.data[reader.pos++] & 0xFF) << 8)
                        + ((reader.data[reader.pos++] & 0xFF) << 16)
                        + ((reader.data[reader.pos++] & 0xFF) << 24)];
        for (int i = 0; i < count; i++) {
            shorts[i] = (short) (reader.data[reader.pos++] & 0xFF);
            shorts[i] += (short) ((reader.data[reader.pos++] & 0xFF) << 8);
        }
        reader.data = null;
        return shorts;
    }

    private static char[] decodeChars(byte[] bytes, int length) {
        int pos = 0;
        Object unusedObj = null;
        System.out.println(bytes.length);
        pos++;
        byte mode;
        char[] chars;
        if ((mode = bytes[0]) == 0) {
            chars = new char[length + 1];
            for (int i = 0; i < length - 1; i++) {
                chars[i] = (char) (bytes[pos++] & 0xFF);
            }
            chars[length] = 0;
            return chars;
        }
        byte bitCount = bytes[1];
        int high;
        int count;
        chars = new char[(count = (high = (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF)) + 1];
        setBitStream(bytes);
        bitPosition = (mode + 4) << 3;
        int idx;
        for (idx = 0; idx < count; idx++) {
            int bit;
            if ((bit = readBits(1)) == 0) {
                // unary-coded index into the symbol table
                int run;
                int bit2;
                for (run = 0; run < bitCount && (bit2 = readBits(1)) == 0; run++) {
                }
                chars[idx] = (char) (bytes[run + 4] & 0xFF);
            } else {
                chars[idx] = (char) (bytes[readBits(bitCount) + 4] & 0xFF);
            }
        }
        chars[idx] = 0;
        return chars;
    }

    private static int crc32(byte[] bytes, int offset, int count) {
        int crc = -1;
        int remaining = count;
        while (true) {
            int i = offset;
            offset = i + 1;
            int i2 = remaining;
            remaining = i2
                    - 1;
            if (i2 == 0) {
                return crc ^ -1;
            }
            crc = crc >>> 8
                    ^ crcTable[(crc ^ bytes[i])
                            & 0xFF];
        }
    }

    // Rebuilds each PNG with the given palette, optionally inserting a tRNS chunk, and fixes the CRCs
    private static ImageBank buildImageSet(ImageBank bank, byte[] palette, int alphaCount) {
        try {
            int length = bank.images.length;
            ImageBank result = new ImageBank(length);
            for (int i = 0; i < length; i++) {
                ensureLoaded(bank.index + i);
                byte[] rawCopy;
                byte[] src;
                byte[] pal;
                int alphaLen;
                int paletteLen;
                Object unusedA = null;
                Object unusedB = null;
                int unusedInt = 0;
                byte[] out = rawCopy = readEntry(bank.index + i, archiveOffsets, archiveBytes);
                paletteLen = ((rawCopy[33] & 0xFF) << 24) + ((rawCopy[34] & 0xFF) << 16)
                        + ((rawCopy[35] & 0xFF) << 8) + (rawCopy[36] & 0xFF);
                byte[] outData;
                if (alphaCount != -1) {
                    alphaLen = alphaCount;
                    pal = palette;
                    src = rawCopy;
                    byte[] alphaChunk = new byte[alphaLen + 13];
                    for (int idx = 0; idx < alphaChunk.length; idx++) {
                        alphaChunk[idx] = 0;
                    }
                    alphaChunk[3] = (byte) (alphaLen + 1);
                    alphaChunk[4] = 116;
                    alphaChunk[5] = 82;
                    alphaChunk[6] = 78;
                    alphaChunk[7] = 83;
                    int fill;
                    for (fill = 8; fill < alphaLen + 8; fill++) {
                        alphaChunk[fill] = -1;
                    }
                    alphaChunk[fill] = 0;
                    out = new byte[src.length + alphaChunk.length];
                    System.arraycopy(src, 0, out, 0, 93);
                    System.arraycopy(alphaChunk, 0, out, 93, alphaChunk.length);
                    System.arraycopy(src, 93, out, 93 + alphaChunk.length, src.length - 93);
                    System.arraycopy(pal, 0, out, 41, paletteLen);
                    int alphaCrc = crc32(alphaChunk, 4, alphaChunk[3] + 4);
                    out[93 + alphaChunk.length - 4] = (byte) (alphaCrc >> 24);
                    out[93 + alphaChunk.length - 3] = (byte) ((alphaCrc >> 16) & 0xFF);
                    out[93 + alphaChunk.length - 2] = (byte) ((alphaCrc >> 8) & 0xFF);
                    out[93 + alphaChunk.length - 1] = (byte) alphaCrc;
                } else {
                    out = new byte[rawCopy.length];
                    System.arraycopy(rawCopy, 0, out, 0, rawCopy.length);
                    System.arraycopy(palette, 0, out, 41, paletteLen);
                }
                int crc = crc32(out, 37, paletteLen + 4);
                out[paletteLen + 41] = (byte) (crc >> 24);
                out[paletteLen + 41 + 1] = (byte) ((crc >> 16) & 0xFF);
                out[paletteLen + 41 + 2] = (byte) ((crc >> 8) & 0xFF);
                out[paletteLen + 41 + 3] = (byte) crc;
                outData = out;
                Image image = Image.createImage(outData, 0, outData.length);
                int slot = i;
                ImageBank resultCopy = result;
                result.images[slot] = image;
            }
            return result;
        } catch (Exception e1) {
            return bank;
        }
    }

    public static void release() {
        stopMusic();
        random = null;
        bitBuffer = null;
        crcTable = null;
        clearImages(hudSprite);
        hudSprite = null;
        pageOffsets = null;
        pageTable = null;
        reset(-1);
    }

    private static void clearImages(ImageBank bank) {
        if (bank != null && bank.images != null) {
            for (int i = 0; i < bank.images.length; i++) {
                bank.images[i] = null;
            }
            bank.images = null;
            return;
        }
    }

    public static void reset(int mode) {
        offsets = null;
        bitmapData = null;
        gridSize = -1;
        if (mode != 2) {
            archiveOffsets = null;
            archiveBytes = null;
        }
    }

    private static ImageBank loadImage(int index, int unused) {
        ensureLoaded(index);
        ImageBank bank = new ImageBank(1);
        for (int i = 0; i < 1; i++) {
            byte[] bytes = readEntry(index, archiveOffsets, archiveBytes);
            Image image = Image.createImage(bytes, 0, bytes.length);
            int slot = 0;
            ImageBank bankAlias = bank;
            bank.images[slot] = image;
        }
        bank.index = index;
        return bank;
    }

    // Returns the resource kind in bits 16-23 and the first id of its page in the low 16 bits
    private static int findEntry(int id) {
        byte bank = 0;
        int base = 0;
        int spare = 0;
        int length = pageOffsets.length;
        int pos = 0;
        while (pos < length) {
            int key = (pageTable[pos * 3] & 0xFF) + ((pageTable[pos * 3 + 1] & 0xFF) << 8);
            if (id > key) {
                base = key;
                pos++;
                continue;
            }
            if (id < key) {
                pos--;
            } else {
                base = key;
            }
            bank = pageTable[pos * 3 + 2];
            break;
        }
        return (bank & 0xFF) << 16 | base & 0xFFFF;
    }

    private static ByteReader openEntry(int id) {
        ensureLoaded(id);
        return new ByteReader(readEntry(id, offsets, bitmapData), id);
    }

    private static byte[] readEntry(int id, int[] offs, byte[] src) {
        byte[] result = new byte[entrySize(id)];
        System.arraycopy(src, offs[id - (findEntry(id) & '\uffff')] - offs[0], result, 0, result.length);
        return result;
    }

    private static int entrySize(int id) {
        int page = findEntry(id);
        int local = id - (page & '\uffff');
        char kind;
        int[] table;
        int size;
        return size = ((table = (kind = (char) ((page >> 16) & 0xFF)) == 'i' ? archiveOffsets : offsets)[local + 1] == 0
                ? table[local + 2]
                : table[local + 1])
                - table[local];
    }

    /**
     * Fills crcTable with the reflected CRC-32 table for polynomial 0xEDB88320 (the int
     * -306674912), the CRC that PNG chunks use.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) == 1) {
                    crc = crc >>> 1 ^ -306674912;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[n] = crc;
        }
    }

    public static void init(MIDlet midletArg, int maxWidth, int maxHeight, int extra1, int extra2, int extra3) {
        MIDlet midletCopy = midletArg;
        midlet = midletArg;
        loadResource("/h");
        pageOffsets = offsets;
        pageTable = bitmapData;
        gridSize = -1;
        random = new Random();
        initCrcTable();
        maxViewWidth = maxWidth;
        maxViewHeight = maxHeight;
        int cellH = 24;
        int cellW = 24;
        if (hudSprite == null) {
            bufferWidth = (maxViewWidth / cellW + 2 +
                    (maxViewWidth % cellW > 0 ? 1 : 0)) * cellW;
            bufferHeight = (maxViewHeight / cellH + 2 +
                    (maxViewHeight % cellH > 0 ? 1 : 0)) * cellH;
            int bufW = bufferWidth;
            int bufH = bufferHeight;
            int w = bufW;
            ImageBank bank = new ImageBank(1);
            ImageBank bankCopy = bank;
            Image image = Image.createImage(w, bufH);
            int slot = 0;
            ImageBank bankCopy2 = bank;
            bank.images[slot] = image;
            hudSprite = bankCopy;
            graphics = bankCopy.images[0].getGraphics();
        }
    }

    private static boolean loadResource(String path) {
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        offsets = null;
        bitmapData = null;
        try {
            int count = (stream.readByte() & 0xFF) + ((stream.readByte() & 0xFF) << 8)
                    + ((stream.readByte() & 0xFF) << 16) + ((stream.readByte() & 0xFF) << 24);
            count++;
            offsets = new int[count];
            int index;
            for (index = 0; index < offsets.length; index++) {
                offsets[index] = (stream.readByte() & 0xFF)
                        + ((stream.readByte() & 0xFF) << 8) + ((stream.readByte() & 0xFF) << 16)
                        + ((stream.readByte() & 0xFF) << 24);
            }
            int size;
            bitmapData = new byte[size = offsets[index - 1] - offsets[0]];
            int total = 0;
            if (path == "/t" || path.equals("/t")) {
                System.out.println("start");
            }
            int read;
            do {
                read = stream.read(bitmapData, total, bitmapData.length - total);
                if (path == "/t" || path.equals("/t")) {
                    System.out.println(total);
                }
                total += read;
            } while (read != -1 && total < bitmapData.length);
            if (path == "/t" || path.equals("/t")) {
                System.out.println("end");
            }
        } catch (IOException e1) {
        }
        try {
            stream.close();
        } catch (IOException e1) {
        }
        System.gc();
        return true;
    }

    private static void ensureLoaded(int id) {
        String prefix = "/";
        int page = findEntry(id);
        char kind;
        String path = prefix + (kind = (char) ((page >> 16) & 0xFF));
        if (kind == 'i') {
            if (archiveOffsets == null) {
                int[] savedOffsets = offsets;
                byte[] savedBitmap = bitmapData;
                loadResource(path);
                archiveOffsets = offsets;
                archiveBytes = bitmapData;
                offsets = savedOffsets;
                bitmapData = savedBitmap;
            }
            return;
        }
        int local = page & '\uffff';
        if (gridSize != local) {
            offsets = null;
            bitmapData = null;
            gridSize = local;
            loadResource(path);
        }
    }

    private static synchronized void playMidi(MIDlet midletArg, String path) {
        try {
            if (!musicPaused && (musicPlayer == null ||
                    musicPlayer.getState() == 0 || musicPlayer.getState() == 300)) {
                stopMusic();
                musicPlayer = Manager.createPlayer(midletArg.getClass().getResourceAsStream(path), "audio/midi");
                if (listener != null) {
                    musicPlayer.addPlayerListener(listener);
                }
                musicPlayer.prefetch();
                if (loopMusic) {
                    musicPlayer.setLoopCount(-1);
                } else {
                    musicPlayer.setLoopCount(1);
                }
                musicPlayer.start();
            }
        } catch (Exception e1) {
            stopMusic();
        }
    }

    private static void drawTile(TileLayer layer, int x, int y, int tile, int flip) {
        int tw = layer.info[2];
        int th = layer.info[3];
        tile--;
        int dx = x / tw * tw;
        int dy = y / th * th;
        int cols = layer.bank.images[0].getWidth() / tw;
        int sy = tile / cols * th;
        int sx = tile % cols * tw;
        graphics.drawRegion(layer.bank.images[0], sx, sy, tw, th, flip & 3, dx, dy, 20);
    }

    private static int readBits(int count) {
        int value = 0;
        for (int i = 1; i <= count; i++) {
            int byteIdx = bitPosition >> 3;
            value += (bitBuffer[byteIdx] >> 7 - (bitPosition - (byteIdx << 3))
                    & 1) << count - i;
            bitPosition++;
        }
        return value;
    }

    private static byte[] readBytes(ByteReader reader, int count) {
        Object unused = null;
        byte[] bytes = new byte[count];
        System.arraycopy(reader.data, reader.pos, bytes, 0, bytes.length);
        reader.pos += count;
        return bytes;
    }

    private static int readInt(ByteReader reader) {
        return (reader.data[reader.pos++] & 0xFF)
                + ((reader.data[reader.pos++] & 0xFF) << 8)
                + ((reader.data[reader.pos++] & 0xFF) << 16)
                + ((reader.data[reader.pos++] & 0xFF) << 24);
    }

    public static void setTileValue(TileLayer layer, int x, int y, int low, int high, boolean redraw) {
        layer.cells[y * layer.info[0] + x] = (short) ((high & 0xFF) << 8 | low & 0xFF);
        if (!redraw) {
            return;
        }
        int width = hudSprite.images[0].getWidth();
        int height = hudSprite.images[0].getHeight();
        int tileW = layer.info[2];
        int tileH = layer.info[3];
        int px = x * tileW;
        int py = y * tileH;
        int camX = layer.info[4] / tileW * tileW;
        int camY = layer.info[5] / tileH * tileH;
        drawTile(layer, (layer.scrollX + (px - camX) + width) % width, (layer.scrollY + (py - camY) + height) % height, low & 0xFF, high & 0xFF);
    }

    private static void setBitStream(byte[] buffer) {
        bitBuffer = buffer;
        bitPosition = 0;
    }

    private static void writeRgb(byte[] bytes, int index, int rgb) {
        int at = index * 3;
        bytes[at] = (byte) ((rgb >> 16) & 0xFF);
        bytes[at + 1] = (byte) ((rgb >> 8) & 0xFF);
        bytes[at + 2] = (byte) rgb;
    }

    private static synchronized boolean setPaused(boolean paused) {
        try {
            if (paused) {
                // Non-looping music is discarded; looping music is only stopped so it can resume
                // later.
                musicPaused = true;
                if (!loopMusic) {
                    stopMusic();
                } else if (musicPlayer != null) {
                    musicPlayer.stop();
                }
            } else {
                musicPaused = false;
                if (loopMusic) {
                    musicPlayer.prefetch();
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                }
            }
        } catch (Exception e1) {
        }
        return musicPaused;
    }

    private static void setOffset(TileLayer layer, int viewW, int viewH) {
        layer.viewWidth = viewW;
        layer.viewHeight = viewH;
    }

    private static synchronized void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e1) {
            }
            try {
                musicPlayer.deallocate();
            } catch (Exception e1) {
            }
            try {
                musicPlayer.close();
            } catch (Exception e1) {
            }
            try {
                if (listener != null) {
                    musicPlayer.removePlayerListener(listener);
                }
            } catch (Exception e1) {
            }
            musicPlayer = null;
        }
    }

    public static boolean togglePause() {
        return setPaused(!musicPaused);
    }

    private static void writeBits(int value, int count) {
        int unusedA = 0;
        int unusedB = 0;
        for (int i = 1; i <= count; i++) {
            int byteIdx = bitPosition >> 3;
            byte mask = (byte) (1 << 7 - (bitPosition - (byteIdx << 3)));
            if ((value & 1 << count - i) != 0) {
                bitBuffer[byteIdx] = (byte) (bitBuffer[byteIdx] | mask);
            } else {
                bitBuffer[byteIdx] = (byte) (bitBuffer[byteIdx] & (byte) (255 ^ mask));
            }
            bitPosition++;
        }
    }
}
