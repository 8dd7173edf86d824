#!/usr/bin/env python3
"""Write the plainest data set the game loads to src/main/resources.

Formats: ../shared/notes/data.md from the project root (container 2.1, page
table 2.3, readers 3.x, tables 5, screens 6, levels 7, save 8).  Everything is
data tables below; the functions only pack them.  Run: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PAGES = [(0, 'a'), (63, 'i'), (151, 'b'), (363, 'c')]   # /h records (first id, kind file)
FIRST_LEVEL, LAST_LEVEL = 151, 223                     # save layout covers these levels
E = {}                                                 # entry id -> bytes


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def le(fmt, vals):
    return struct.pack('<' + fmt * len(vals), *vals)


def block(payload, count=None):
    """readSizedBlock / readIntArray / readShortArray: u32 ignored, u32 LE count, data."""
    return struct.pack('<II', 0, len(payload) if count is None else count) + payload


def container(entries, n=None):
    """Count, n+1 absolute LE offsets, data (2.1); unused ids are empty entries."""
    n = max(entries) + 1 if n is None else n
    head = 4 + 4 * (n + 1)
    offs, data = [], b''
    for k in range(n + 1):
        offs.append(head + len(data))
        data += entries.get(k, b'') if k < n else b''
    return struct.pack('<I', n) + le('I', offs) + data


# ---------------------------------------------------------------- images (3.7)
PAL = bytes(c for i in range(16) for c in (i * 17, i * 17, i * 17))   # 48-byte PLTE, 16 greys


def png(w, h, fill=0, pal=PAL, alpha=b''):
    """8-bit indexed PNG, PLTE first after IHDR (palette-patchable), blank: one colour, or
    a tuple of colours for equal-width columns (tiles), or a list of h pixel rows (bytes);
    alpha: tRNS bytes, one per colour from 0 (b'\\0' makes colour 0 clear)."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    fill = (fill,) if isinstance(fill, int) else fill
    raw = (b''.join(b'\0' + row for row in fill) if isinstance(fill, list)
           else (b'\0' + b''.join(bytes([f]) * (w // len(fill)) for f in fill)) * h)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', pal) + (chunk(b'tRNS', alpha) if alpha else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# Image 102, the digits of the HUD and the floating numbers: four rows of 9 px, glyph k (0-9, then
# the separator) in the 8x9 cell at x = 8k, 3x5 at (1, 2) on black, in colour k + 1 =
# (255, 200, 24k): each digit has its own colour, so tests can read the numbers back.
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001010010010', '111101111101111', '111101111001111',
          '000010000010000']


def glyph_rows(w, h, cell, first):
    """Pixel rows of a w x h strip of cells `cell` px wide: cell first + k holds glyph k, 3x5 at
    (1, 2) in colour k + 1 on colour 0."""
    return [bytes(k + 1 if 0 <= k < len(GLYPHS) and 1 <= c <= 3 and 2 <= y <= 6 and GLYPHS[k][(y - 2) * 3 + c - 1] == '1'
                  else 0 for k, c in ((x // cell - first, x % cell) for x in range(w))) for y in range(h)]


DIGIT_ROWS = glyph_rows(88, 9, 8, 0) * 4
DIGIT_PAL = bytes(3) + bytes(c for k in range(11) for c in (255, 200, 24 * k)) + bytes(3 * 4)


IMAGES = {  # id: (w, h, fill colour index)
    63: (64, 16, 5),     # title picture
    64: (150, 11, glyph_rows(150, 11, 6, 15), DIGIT_PAL, b'\0'),   # 6x11 glyph strip from '!': digits at x = 90, clear
    66: (72, 36, 4),     # menu frame: corner, edge, cursor arrow
    67: (32, 32, 8),     # splash / title image, dialog icon 'a'
    68: (24, 24, 6),     # title panel sprite sheet
    70: (192, 120, (3, 7, 3, 3, 3, 9, 3, 3)),   # tile atlas, 8x5 tiles of 24x24: 1 floor, 2 wall, 38 broken
    71: (24, 24, 12),    # sprite sheet of every graphics set (region 0)
    102: (88, 36, DIGIT_ROWS, DIGIT_PAL),   # HUD digits 8x9, separator at x = 80
    103: (24, 4, 10),    # small bar over hittable actors
}
FILES = {'logo/logo0.png': (64, 32, 6), 'logo/logo1.png': (64, 32, 9), 'logo/logo2.png': (64, 32, 12),
         'bg.png': (240, 320, 0), 'bg1.png': (240, 320, 0)}

# ---------------------------------------------------------------- sprites (3.12)
REGIONS = bytes(7) + bytes([0, 0, 12, 12])            # region 0 = (0, 0, 24, 24)
M = 240                                               # animation indices 0..M all valid


def frames(record, first=None, special=None):
    """Frame data where every index 0..M is a one-frame animation sharing one record.

    record: the shared 8-byte frame record (state 8 + frame box).  first: header bytes
    replacing those of animation 0 (set 1: 5 HUD frames).  special: {index: header bytes}
    for richer animations (their frames go after the boxes; offsets are relative to
    framesStart = 4*index + 3 + n, in 4-byte units)."""
    d = bytearray()
    for k in range(M + 1):
        d += bytes([0x30, 1, M - k + 1, M - k])        # boxes + 1 frame -> shared record
    d += record + bytes([0xF6, 0xEC, 20, 20])          # frame box = box0 (body), 20x20
    d += bytes([0xD8, 0xD8, 80, 80])                   # box1 (sense range)
    for idx, hdr in ([(0, first)] if first else []) + sorted((special or {}).items()):
        d[4 * idx:4 * idx + len(hdr)] = hdr
    return bytes(d)


E[1] = REGIONS
E[418] = REGIONS
E[2] = frames(bytes([8, 0xF4, 0xE8, 0]))              # generic set: drawn at (-12, -24)
E[3] = frames(bytes([8, 0, 0, 0]), first=bytes([0x30, 5, M, M - 1, M - 1, M - 1, M - 1, M - 1]))
E[50] = frames(bytes([8, 0xF4, 0xE8, 0]), first=bytes([0x30, 1, M + 1, M + 3])) + bytes(
    [12, 0xF4, 0xE8, 0, 40, 0, 0, 0, 0xF6, 0xEC, 20, 20])  # set 12 (ending actor): 40-tick frame
E[41] = frames(bytes([0, 0xF4, 0xE8, 0]))             # title panel (P4 setupScreen)


def timed(data, index, record):
    """Append a one-frame animation at index (its 4-byte header replaces the plain one) that has
    the shared boxes and its own record: state 4 = timing (duration, frame-end tick, drift x, y),
    state 8 = frame box (x1, y1, w, h), state 0x10 = not drawn."""
    d = bytearray(data)
    start = 4 * index + 4                              # framesStart with n = 1
    d += bytes(-(len(d) - start) % 4)
    box = (len(d) - start) // 4
    d += bytes([0xF6, 0xEC, 20, 20, 0xD8, 0xD8, 80, 80]) + record
    d[4 * index:4 * index + 4] = bytes([0x30, 1, box, box + 2])
    return bytes(d)


# combat animations in the generic set (hero values < 128); their numbers fill lookupTable below
HIT, PART, MELEE, SHOOT, SHOT = 100, 101, 102, 103, 104
E[2] = timed(E[2], HIT, bytes([12, 0xF4, 0xE8, 0, 3, 2, 0, 0, 8, 0xEA, 28, 24]))     # hero swing: box ahead
E[2] = timed(E[2], PART, bytes([0x10, 0, 0, 0]))                                     # weapon part: unseen
E[2] = timed(E[2], MELEE, bytes([12, 0xF4, 0xE8, 0, 8, 4, 0, 0, 4, 0xEA, 30, 24]))   # enemy strike
E[2] = timed(E[2], SHOOT, bytes([4, 0xF4, 0xE8, 0, 6, 3, 0, 0]))                     # shot at tick 3
E[2] = timed(E[2], SHOT, bytes([12, 0xF4, 0xF4, 0, 60, 0, 0, 0, 0xFA, 0xFA, 12, 12]))  # bullet, 60 ticks
E[4] = timed(frames(bytes([8, 0xF4, 0xE8, 0]), first=bytes([0x30, 5, M, M - 1, M - 1, M - 1, M - 1, M - 1])),
             PART, bytes([0x10, 0, 0, 0]))                                # weapon parts and icons
SPECIAL = 149                                                            # the special event's part: 20 ticks
E[4] = timed(E[4], SPECIAL, bytes([4, 0xF4, 0xE8, 0, 20, 20, 0, 0]))

# ---------------------------------------------------------------- texts (3.8)


def text(*lines):
    """Plain mode: byte 0 = 0, then Latin-1 characters; lines end at '\\n'."""
    return b'\0' + '\n'.join(lines).encode('latin-1')


T_MENU, T_SOUND, T_QUIT, T_SLOTS, T_HELP, T_ABOUT, T_OPTIONS = range(240, 247)
E[T_MENU] = text('Main menu', 'On', 'Off', 'Sound', 'Play', 'Help', 'Options', 'About', 'Quit',
                 '-', 'Press 5', '2/8 choose', '5 select', 'Loading...')
E[T_SOUND] = text('Sound', 'Yes', 'No', 'Play with sound?')
E[T_QUIT] = text('Quit', 'Yes', 'No', 'Leave the game?')
E[T_SLOTS] = text('Saves', 'Yes', 'No', '-', '-', 'Empty', 'HP', 'Lv', '%', '-', '-', '-',
                  '5 play', '0 delete', '* back', 'Delete this save?')
E[T_HELP] = text('Help', '* back', '2 4 6 8: move', '5: attack', '0: switch weapon',
                 'Soft key or *: menu', '#: music on/off', 'In menus:', '2/8: choose a row',
                 '5: confirm', '* or left soft key: back', 'Save slots:', '5 on an empty slot:',
                 '  start a new game', '5 on a used slot:', '  continue it', '0 on a used slot:',
                 '  delete it')
E[T_ABOUT] = text('About', '* back', '-', 'A small action RPG', 'Version ~~~~~', 'Thanks for playing!',
                  'Made for MIDP 2.0', 'phones and emulators', '# turns music on/off')
E[T_OPTIONS] = text('Options', 'On', 'Off', 'Sound', '-', '4/6 change, 5 save')
EVENTS = {}                    # event id (247, 362..) -> text; 248..361 live in GameStrings.java
for ev in range(247, 362):
    E[ev] = text(EVENTS.get(ev, ''))               # still opened by loadText; must not be empty

# ---------------------------------------------------------------- music pages: /m<page>
# A stage's or level's page plays /m<page>, looping; the code's own pages 10 (pickups, dialog
# icon 11) and 13 (dialog icon 12) play once; at the end of page 10 the level's page starts again.
M_MENU, M_PLAY = 1, 2
MUSIC = {M_MENU: (72, 79), M_PLAY: (60, 67), 10: (84,), 13: (76,)}   # page -> notes, a quarter each
LEVEL_MUSIC = {219: M_PLAY}                             # level -> page (header bit 0x2)


def midi(*notes):
    """Standard MIDI file, format 0, one track at 96 ticks a quarter, the notes one after another."""
    track = b''.join(bytes([0, 0x90, n, 100, 96, 0x80, n, 0]) for n in notes) + bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- table 371: stages 0..10
#          next back title image music bg body count text
LAYOUT = [(1, -1, -1, 67, -1, 1, 0, 0, 0),              # 0 splash picture (32 frames)
          (2, -1, -1, 67, M_MENU, 1, 0, 0, T_MENU),     # 1 title, "Press 5" = line 10
          (2, 1, 0, 0, M_MENU, 0, 0, 0, T_MENU),        # 2 main menu -> 4, 3, 10, 6, 7 (code)
          (2, 2, 0, 0, M_MENU, 0, 2, 0, T_HELP),        # 3 help text
          (8, 2, 0, 0, M_MENU, 0, 0, 0, T_SLOTS),       # 4 save slots -> 8 (code)
          (4, 4, 0, 0, M_MENU, 0, 15, 0, T_SLOTS),      # 5 delete slot? yes -> 4 (code)
          (2, 2, 0, 0, M_MENU, 0, 0, 0, T_ABOUT),       # 6 about / ending credits
          (-1, 2, 0, 0, M_MENU, 0, 3, 0, T_QUIT),       # 7 quit? yes -> -1 = exit
          (11, -1, -1, 0, -1, 1, 13, 1, T_MENU),        # 8 loading -> 11 = gameplay
          (0, -1, 0, 0, -1, 0, 3, 0, T_SOUND),          # 9 sound? (first stage) -> 0
          (2, 2, 0, 0, M_MENU, 0, 0, 0, T_OPTIONS)]     # 10 options
E[371] = block(bytes(v & 0xFF for row in LAYOUT for v in row))

# ---------------------------------------------------------------- graphics sets (370)
SETS = {g: (71, 1, 2) for g in range(42)}              # g: (image, regions id, frame data id)
SETS[1] = (71, 1, 3)                                   # HUD sprite
SETS[4] = (71, 1, 4)                                   # weapons 1-3: parts, HUD icons (anim 0 frames 1-3)
SETS[12] = (71, 1, 50)                                 # the ending actor's one long frame
PAIR_FRAMES = [0] * 8                                  # entryTable[168 + p]
E[370] = block(le('h', [v for g in range(42) for v in SETS[g] + (0,)] + PAIR_FRAMES), 42 * 4 + 8)

# ---------------------------------------------------------------- actor types (365, 366)
# spriteData: set, anim row, sight, attack radius, speed, element, hp/2, cooldown,
#             proj(3), paint bits, mirror row, linked type, muzzle x, y
ACTOR = (6, 0, 40, 16, 1, 0, 1, 2, -1, 0, 0, 8, 0, -1, 0, 0)
ACTORS = {t: ACTOR for t in range(14)}                 # type 1 = the plain enemy of level 219;
# applyParams reads byte 7 of items too, so rows reach the highest item type (13)
ATTRIBS = {t: (-1, 1, 2, 0) for t in range(8)}         # palette, defense, power, flags2
ACTORS[1] = (6, 0, 40, 16, 1, 0, 3, 2, -1, 0, 0, 8, 0, -1, 0, 0)          # 6 HP: a few blows
ATTRIBS[1] = (-1, 1, 2, 8)                                                  # knocked back
ACTORS[2] = (6, 100, 48, 40, 1, 0, 3, 2, -1, 0, 0, 10, 0, -1, 0, 0)       # melee: hurts on touch
ATTRIBS[2] = (-1, 1, 12, 0x200 | 8)                                         # power 12 hits for 1-2
ACTORS[3] = (6, 110, 72, 72, 1, 0, 2, 3, 0, 3, 1, 8, 0, -1, 0, 0xF4)      # shooter: row 0, 3 px, 1 HP
ATTRIBS[3] = (-1, 1, 2, 0x100 | 8)                                          # homing type-11 shots
ACTORS[9] = ACTOR[:6] + (10,) + ACTOR[7:]                # the boss of level 220: 20 HP
ATTRIBS[9] = (-1, 1, 2, 2)                             # flags2 2 = boss (bottom bar, save bit)
ACTORS[10] = ACTOR[:11] + (2 | 8,) + ACTOR[12:]        # the timed level's enemy: hurts on contact
ACTORS[4] = (6, 120, 48, 0, 3, 0, 3, 2, -1, 0, 0, 1 | 8, 0, -1, 0, 0)    # walker (214): sight 48, 3 px a tick
ATTRIBS[4] = (-1, 1, 2, 0x40 | 8 | 4)                  # flags2 4 walks tile to tile, 0x40 after the hero
ACTORS[5] = ACTORS[4][:2] + (24,) + ACTORS[4][3:]        # wanderer (214's pen): the walker's row, sight 24
ATTRIBS[5] = (-1, 1, 2, 8 | 4)                          # no 0x40: wanders in table 375's order, rests
ACTORS[18] = (12, 0, 0, 0, 0, 0, 1, 2, -1, 0, 0, 0, 0, -1, 0, 0)   # ends the game (level 223)
ATTRIBS[18] = (-1, 1, 0, 1)                            # flags2 1 = NPC, takes no damage
ACTORS[8], ATTRIBS[8] = ACTORS[18], ATTRIBS[18]        # ends a cut-scene: on to level 214
for t in range(max(ACTORS) + 1):                       # the tables are indexed by type: no gaps
    ACTORS.setdefault(t, ACTOR)
    ATTRIBS.setdefault(t, (-1, 1, 2, 0))
E[365] = block(bytes(v & 0xFF for t in sorted(ACTORS) for v in ACTORS[t]))
E[366] = block(le('i', [v for t in sorted(ATTRIBS) for v in ATTRIBS[t]]), 4 * len(ATTRIBS))

# ---------------------------------------------------------------- item types (372, 373)
ITEMS = {u: ((6, 0, 4, 0, -1), (-1, 0)) for u in range(14)}   # (set, frame, paint, pair, pairframe), (palette, flags2)
E[372] = block(bytes(v & 0xFF for u in sorted(ITEMS) for v in ITEMS[u][0]))
E[373] = block(le('i', [v for u in sorted(ITEMS) for v in ITEMS[u][1]]), 2 * len(ITEMS))

# ---------------------------------------------------------------- other tables
E[363] = block(bytes([2] * 16 + [3, 4, 5, 5, 249]))    # every drop is money; drop frames; 5 money; event 249:
# the special event (enterLevel): room E's automatic one-shot first plays the hero's part, frame SPECIAL
# of set 4, then opens its dialog.  Only an id below 256 can be named by this byte.
EVENT_ROWS = {}                                         # event 256..277 -> 16 bytes
# kind, cost slot, target slot, source slot, limit, price, score needed, multiplier slot, answer scores
EVENT_ROWS[256] = (1, 20, 24, -1, 99, 30, 1, -1, 1, 0) + (0,) * 6     # shop: a potion (byte 24) for 30
EVENT_ROWS[257] = (1, 20, 13, -1, 9, 20, 1, -1, 1, 0) + (0,) * 6      # smith: attack up (byte 13) for 20
EVENT_ROWS[260] = (4, 24, 0, 0, 1, 40, 0, -1) + (0,) * 8              # quest: 1 potion -> 40 gold (event 263)
EVENT_ROWS[262] = (0, 30, 30, 30, 1, 0, 2, -1, 2, 0) + (0,) * 6       # in-game menu: resume 2, save+quit 0
EVENT_ROWS[263] = (3, 0, 20, 0, 0, 1, 0, 30) + (0,) * 8               # reward: pays byte 30 x 1 gold
EVENT_ROWS[272] = (3, 0, 20, 0, 0, 50, 0, -1) + (0,) * 8              # gift: 50 gold
EVENT_ROWS[266] = (1, 20, 16, -1, 1, 50, 1, -1, 1, 0) + (0,) * 6      # weapon seller: weapon 1 (byte 16) for 50
E[364] = block(b''.join(bytes(v & 0xFF for v in EVENT_ROWS.get(e, bytes(16))) for e in range(256, 278)))
E[367] = block(le('h', (1, 9, 1)) + bytes(2 * 90), 93)   # upgrades, row 0: beating boss type 9 moves byte 29 on
E[368] = block(bytes(2 * 114), 114)                     # key/lookup rows: none
E[369] = block(bytes([67]))                             # icon '@a' = image 67
LOOKUP = bytearray(948)                                  # animation index 0 unless set below
LOOKUP[3] = 2                                            # facing left mirrors
LOOKUP[20:72] = bytes([HIT]) * 52                        # hero charge frames 0..12
LOOKUP[780:792] = bytes([HIT]) * 12                      # short run when an enemy is near
LOOKUP[76:156] = bytes([PART]) * 80                      # weapon parts of every weapon and level
LOOKUP[412:420] = bytes([MELEE] * 4 + [0xFF] * 4)        # type 2 (row 100): strike, no shot
LOOKUP[452:460] = bytes([0xFF] * 4 + [SHOOT] * 4)        # type 3 (row 110): no strike, shot
LOOKUP[516:520] = bytes([SHOT]) * 4                      # projectile row 0
LOOKUP[496:500] = bytes([0xFF]) * 4                      # type 4 (row 120): flags2 0x40 but no shot
E[374] = block(bytes(LOOKUP))
E[375] = block(bytes([0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2]) + bytes(24))

# ---------------------------------------------------------------- maps (3.11) and levels (3.10)


def tilemap(rows):
    """rows: strings, '#' = tile 2 (wall), else tile 1; 8-bit values, 24x24 tiles."""
    cells = bytes(2 if c == '#' else 1 for r in rows for c in r)
    return bytes([len(rows[0]), len(rows), 0, 8, 0, 24, 24]) + cells


def ent(kind, value, x, y, w=24, h=24):
    """Entity in pixels (even numbers): u16 header, u16 x/2, u16 y/2, u8 w/2, u8 h/2."""
    return u16(kind | value) + u16(x // 2) + u16(y // 2) + bytes([w // 2, h // 2])


def level(map_id, image, ents, start_event=None, music=None):
    flags = (start_event is not None) | (music is not None) << 1
    head = (u16(flags) + bytes([1]) + (b'' if start_event is None else u16(start_event - 247))
            + (b'' if music is None else bytes([music])))
    return head + u16(0) + u16(map_id) + bytes([image]) + bytes([len(ents)]) + b''.join(ents)


ZONE, WALL, DOOR, FLOOR, ACT, TRIG, ITEM = 0, 0x2000, 0x4000, 0x6000, 0x8000, 0xA000, 0xC000
HERO = 29 << 5


def cell(room, c, r):
    """Pixel corner of cell (c, r), 1..8 inside the walls, of room A, C, E or W of level 219."""
    return 216 * (room in 'CW') + 24 * c, 216 * (room in 'EW') + 24 * r


# Level 219: four 8x8 rooms, one area each, joined by openings (the map's '#' cells are only
# drawn; the zones make the floor).  A: the start (hero, plain enemy, life item, wall), C: combat
# and items, E: events and dialogs, W: the doors to and from 220.  The tests walk from the hero
# start to their own room.  No enemy here walks about (only 214's two walkers have flags2 4), so the two
# that hurt stand in C's bottom row, out of reach (melee 40 px, shots 72 px) of the ways through A and C.
#      A          C
#   ###################     h hero start    1 enemy 1   5 life item   = wall
#   #........>.......+#     2 melee enemy   3 shooter   b block   + heart spring
#   #........>...b....#     k key item      o orb       c checkpoint floor
#   #..h...1.#........#     t talk          a automatic one-shot  s shop  m smith
#   #........#.k......#     g gift          q quest     D door to 220  d from 220
#   #...==...#.c......#     w weapon seller  > v: the openings
#   #........#........#
#   #.5......#........#
#   #........#o..3...2#
#   #####vv############
#   #s.t....m#........#
#   #........#........#
#   #c.......#........#
#   #........>........#
#   #........>........#
#   #........#.......d#
#   #....w...#........#
#   #g.a....q#.......D#
#   ###################
#      E          W
L219 = ['###################',
        '#.................#',
        '#.................#',
        '#........#........#',
        '#........#........#',
        '#...##...#........#',
        '#........#........#',
        '#........#........#',
        '#........#........#',
        '#####..############',
        '#........#........#',
        '#........#........#',
        '#........#........#',
        '#.................#',
        '#.................#',
        '#........#........#',
        '#........#........#',
        '#........#........#',
        '###################']
# level id: (map id, map rows, entities as (kind, value, x, y[, w, h]) in pixels)
# actor value = type << 5, item value = type << 6; the cell bits are numbered here.
LEVELS = {
    219: (230, L219, [(ZONE, 0, 24, 24, 192, 192),        # A: walkable cells 1..8 x 1..8
                      (ZONE, 0, 240, 24, 192, 192),       # C
                      (ZONE, 0, 24, 240, 192, 192),       # E
                      (ZONE, 0, 240, 240, 192, 192),      # W
                      (ZONE, 0, 216, 24, 24, 48),         # opening A-C, A's rows 1..2
                      (ZONE, 0, 120, 216, 48, 24),        # opening A-E, A's columns 5..6
                      (ZONE, 0, 216, 312, 24, 48),        # opening E-W, E's rows 4..5
                      (ACT, HERO, *cell('A', 3, 3)),      # hero start
                      (ACT, 1 << 5, *cell('A', 7, 3)),    # enemy type 1
                      (ITEM, 5 << 6, *cell('A', 2, 7)),   # item type 5 (+1 life)
                      (WALL, 0, *cell('A', 4, 5), 48, 24)]),   # wall, cells (4..5, 5)
}
LEVELS[219][2].extend([(ACT, 2 << 5, *cell('C', 8, 8)),     # melee enemy type 2
                       (ACT, 3 << 5, *cell('C', 4, 8)),     # shooting enemy type 3, 100 px from A
                       (ITEM, 0x1000, *cell('C', 4, 2)),    # breakable block type 0
                       (FLOOR, 2, *cell('C', 2, 5)),        # checkpoint
                       (FLOOR, 1, *cell('C', 8, 1)),        # heart spring, end of the top row
                       (ITEM, 11 << 6, *cell('C', 2, 4)),   # key item type 11 (slot 1)
                       (ITEM, 6 << 6, *cell('C', 1, 8))])   # orb type 6 (event 308)
LEVELS[219][2].extend([(TRIG, 248 - 247, *cell('E', 3, 1)),            # talk (action key): up
                       (TRIG, 0x1000 | 249 - 247, *cell('E', 3, 8)),  # automatic one-shot: down
                       (TRIG, 256 - 247, *cell('E', 1, 1)),            # shop: up, left
                       (TRIG, 257 - 247, *cell('E', 8, 1)),            # smith: up, right
                       (TRIG, 272 - 247, *cell('E', 1, 8)),            # gift (one-shot): down, left
                       (TRIG, 260 - 247, *cell('E', 8, 8)),            # quest: down, right
                       (FLOOR, 2, *cell('E', 1, 3))])                  # checkpoint: left
LEVELS[219][2].append((TRIG, 266 - 247, *cell('E', 5, 7)))           # weapon seller, off every other walk

# The world beyond 219, joined by doors (value = target level).  Arrival: the door whose low 11
# bits are the level left; a plain one puts the hero 12 px off it (away from the nearest edge,
# so not by the top edge), one with 0x1000 (never taken) on it and wins over the hero start.
# 0x800 holds a door shut until stateFlags 0x200000 (the timed level's end, an upgrade step).
HALL = ['##########'] + ['#' + '.' * 8 + '#'] * 8 + ['##########']
LEVELS[219][2].extend([(DOOR, 220, *cell('W', 8, 8)),           # to 220
                       (DOOR, 0x1000 | 220, *cell('W', 8, 6))])   # back from 220
LEVELS.update({
    220: (232, HALL, [(ZONE, 0, 24, 24, 192, 192),
                      (DOOR, 219, 24, 96),                # to 219, cell (1, 4)
                      (DOOR, 200, 192, 96),               # to the timed level, cell (8, 4)
                      (DOOR, 223, 96, 192),               # to the ending, cell (4, 8)
                      (ACT, 9 << 5, 120, 48),             # the boss, cell (5, 2)
                      (ACT, 1 << 5, 168, 168),            # goes when the boss is beaten
                      (DOOR, 187, 192, 24),               # to the cut-scene, cell (8, 1)
                      (DOOR, 0x1000 | 214, 168, 24)]),    # back from 214: cell (7, 1)
    200: (232, HALL, [(ZONE, 0, 24, 24, 192, 192),        # timed (mode 10): 160 frames
                      (DOOR, 0x800 | 220, 24, 96),        # back to 220, open once time is up
                      (ACT, 1 << 5, 120, 72),             # hits on enemies count
                      (ACT, 10 << 5, 120, 144)]),         # contact costs no HP here
    223: (232, HALL, [(ZONE, 0, 24, 24, 192, 192),        # cut-scene (mode 9): the ending
                      (DOOR, 0x1000 | 220, 48, 120),      # the hero stands here
                      (ACT, 18 << 5, 144, 120)]),         # ends the game when its frame ends
    187: (232, HALL, [(ZONE, 0, 24, 24, 192, 192),        # cut-scene (mode 9)
                      (DOOR, 0x1000 | 220, 48, 120),
                      (ACT, 8 << 5, 144, 120)]),          # its frame's end leads to level 214
    214: (232, HALL, [(ZONE, 0, 24, 24, 192, 192),
                      (DOOR, 0x1000 | 187, 72, 96),       # after the cut-scene: cell (3, 4)
                      (DOOR, 220, 24, 144),               # to 220, cell (1, 6)
                      (WALL, 0, 72, 48),                  # cell (3, 2), between the walker and the hero
                      (WALL, 0, 96, 96),                  # cell (4, 4), right of the hero
                      (ACT, 4 << 5, 72, 24),              # the walker, cell (3, 1), goes round it
                      (WALL, 0, 96, 120, 24, 96),         # the pen: column 4, rows 5..8,
                      (WALL, 0, 120, 120, 96, 24),        # and row 5, columns 5..8
                      (ACT, 5 << 5, 144, 168)]),          # the wanderer, cell (6, 7), out of the hero's sight
})
START = {220: 288, 200: 306, 214: 280}                    # level start events; 288 shows once (ONCE)
# 214's event frees the hero after the cut-scene: closing a dialog clears the hold (renderFlags 2)
# that mode 9 set, and the scene's actor leaves it set.

for m in (210, 211, 213):                                 # menu backgrounds (1 layer, no entities)
    E[m] = level(230, 70, [])
E[212] = level(231, 70, [])                               # stage 4: 120x72, centres the slots
E[231] = tilemap(['.....'] * 3)
abase, ibase, bases = 0, 0, {}
for lv, (mid, rows, ents) in sorted(LEVELS.items()):
    E[mid] = tilemap(rows)
    na = ni = 0
    out = []
    for kind, val, *xywh in ents:
        if kind == ACT and val != HERO:
            val, na = val | na, na + 1
        elif kind == ITEM:
            val, ni = val | ni, ni + 1
        out.append(ent(kind, val, *xywh))
    E[lv] = level(mid, 70, out, START.get(lv), LEVEL_MUSIC.get(lv))
    bases[lv] = (ibase, abase)
    ibase, abase = ibase + ni, abase + na

# ---------------------------------------------------------------- save layout, entry 43 (3.9)
L = LAST_LEVEL - FIRST_LEVEL + 1
NEV = 362 - 247                                           # event bits 247..361
ONCE = set()                                              # one-shot events
ONCE |= {249, 272}
ONCE |= {288}
IB, AB = max(8, -(-ibase // 8) * 8), max(8, -(-abase // 8) * 8)
lvls = range(FIRST_LEVEL, LAST_LEVEL + 1)
once = bytearray(-(-NEV // 8))
for ev in ONCE:
    once[(ev - 247) >> 3] |= 0x80 >> ((ev - 247) & 7)
E[43] = (bytes([L, NEV]) + u16(IB) + u16(AB) + b''.join(u16(bases.get(v, (0, 0))[0]) for v in lvls)
         + b''.join(u16(bases.get(v, (0, 0))[1]) for v in lvls) + bytes(once))

# ---------------------------------------------------------------- write
if __name__ == '__main__':
    def put(name, data):
        path = os.path.join(OUT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    for k, v in IMAGES.items():
        E[k] = png(*v)
    bounds = [p[0] for p in PAGES] + [0xFFFF]
    for (first, kind), end in zip(PAGES, bounds[1:]):
        ids = [i for i in E if first <= i < end]
        put(kind, container({i - first: E[i] for i in ids}))
    recs = b''.join(struct.pack('<HB', f, ord(k)) for f, k in PAGES) + struct.pack('<HB', 0xFFFF, 0)
    put('h', struct.pack('<I', len(PAGES) + 1) + le('I', [3 * r for r in range(len(PAGES) + 2)]) + recs)
    for name, v in FILES.items():
        put(name, png(*v))
    for page, notes in MUSIC.items():
        put('m%d' % page, midi(*notes))
