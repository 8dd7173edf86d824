#!/usr/bin/env python3
"""Write the plainest data set the game loads to src/main/resources.

Formats: /work/shared/notes/data.md (container 2.1, page table 2.3, readers 3.x,
tables 5, screens 6, levels 7, save 8).  Everything is data tables below; the
functions only pack them.  Run: python3 tools/gendata.py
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


def png(w, h, fill=0):
    """8-bit indexed PNG, PLTE first after IHDR (palette-patchable), blank: one colour, or
    a tuple of colours for equal-width columns (tiles)."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    fill = (fill,) if isinstance(fill, int) else fill
    raw = (b'\0' + b''.join(bytes([f]) * (w // len(fill)) for f in fill)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', PAL) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


IMAGES = {  # id: (w, h, fill colour index)
    63: (64, 16, 5),     # title picture
    64: (150, 11, 15),   # 6x11 glyph strip from '!' (digits at x = 90)
    66: (72, 36, 4),     # menu frame: corner, edge, cursor arrow
    67: (32, 32, 8),     # splash / title image, dialog icon 'a'
    68: (24, 24, 6),     # title panel sprite sheet
    70: (48, 24, (3, 7)),   # tile atlas: tile 1 floor, tile 2 wall (24x24 each)
    71: (24, 24, 12),    # sprite sheet of every graphics set (region 0)
    102: (88, 36, 15),   # HUD digits 8x9, separator at x = 80
    103: (24, 4, 10),    # small bar over hittable actors
}
FILES = {'logo/logo0.png': (64, 32, 15), 'logo/logo1.png': (64, 32, 15), 'logo/logo2.png': (64, 32, 15),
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
                 'Soft key or *: menu', '#: music on/off')
E[T_ABOUT] = text('About', '* back', '-', 'A small action RPG', 'Version ~~~~~', 'Thanks for playing!')
E[T_OPTIONS] = text('Options', 'On', 'Off', 'Sound', '-', '4/6 change, 5 save')
EVENTS = {}                    # event id (247, 362..) -> text; 248..361 live in GameStrings.java
for ev in range(247, 362):
    E[ev] = text(EVENTS.get(ev, ''))               # still opened by loadText; must not be empty

# ---------------------------------------------------------------- table 371: stages 0..10
#          next back title image music bg body count text
LAYOUT = [(1, -1, -1, 67, -1, 1, 0, 0, 0),              # 0 splash picture (32 frames)
          (2, -1, -1, 67, -1, 1, 0, 0, T_MENU),         # 1 title, "Press 5" = line 10
          (2, 1, 0, 0, -1, 0, 0, 0, T_MENU),            # 2 main menu -> 4, 3, 10, 6, 7 (code)
          (2, 2, 0, 0, -1, 0, 2, 0, T_HELP),            # 3 help text
          (8, 2, 0, 0, -1, 0, 0, 0, T_SLOTS),           # 4 save slots -> 8 (code)
          (4, 4, 0, 0, -1, 0, 15, 0, T_SLOTS),          # 5 delete slot? yes -> 4 (code)
          (2, 2, 0, 0, -1, 0, 0, 0, T_ABOUT),           # 6 about / ending credits
          (-1, 2, 0, 0, -1, 0, 3, 0, T_QUIT),           # 7 quit? yes -> -1 = exit
          (11, -1, -1, 0, -1, 1, 13, 1, T_MENU),        # 8 loading -> 11 = gameplay
          (0, -1, 0, 0, -1, 1, 3, 0, T_SOUND),          # 9 sound? (first stage) -> 0
          (2, 2, 0, 0, -1, 0, 0, 0, T_OPTIONS)]         # 10 options
E[371] = block(bytes(v & 0xFF for row in LAYOUT for v in row))

# ---------------------------------------------------------------- graphics sets (370)
SETS = {g: (71, 1, 2) for g in range(42)}              # g: (image, regions id, frame data id)
SETS[1] = (71, 1, 3)                                   # HUD sprite
SETS[12] = (71, 1, 50)                                 # the ending actor's one long frame
PAIR_FRAMES = [0] * 8                                  # entryTable[168 + p]
E[370] = block(le('h', [v for g in range(42) for v in SETS[g] + (0,)] + PAIR_FRAMES), 42 * 4 + 8)

# ---------------------------------------------------------------- actor types (365, 366)
# spriteData: set, anim row, sight, attack radius, speed, element, hp/2, cooldown,
#             proj(3), paint bits, mirror row, linked type, muzzle x, y
ACTOR = (6, 0, 40, 16, 1, 0, 1, 2, -1, 0, 0, 8, 0, -1, 0, 0)
ACTORS = {t: ACTOR for t in range(8)}                  # type 1 = the plain enemy of level 219
ATTRIBS = {t: (-1, 1, 2, 0) for t in range(8)}         # palette, defense, power, flags2
ACTORS[9] = ACTOR[:6] + (10,) + ACTOR[7:]                # the boss of level 220: 20 HP
ATTRIBS[9] = (-1, 1, 2, 2)                             # flags2 2 = boss (bottom bar, save bit)
ACTORS[10] = ACTOR[:11] + (2 | 8,) + ACTOR[12:]        # the timed level's enemy: hurts on contact
ACTORS[18] = (12, 0, 0, 0, 0, 0, 1, 2, -1, 0, 0, 0, 0, -1, 0, 0)   # ends the game (level 223)
ATTRIBS[18] = (-1, 1, 0, 1)                            # flags2 1 = NPC, takes no damage
ACTORS[8], ATTRIBS[8] = ACTORS[18], ATTRIBS[18]        # ends a cut-scene: on to level 214
for t in range(max(ACTORS) + 1):                       # the tables are indexed by type: no gaps
    ACTORS.setdefault(t, ACTOR)
    ATTRIBS.setdefault(t, (-1, 1, 2, 0))
E[365] = block(bytes(v & 0xFF for t in sorted(ACTORS) for v in ACTORS[t]))
E[366] = block(le('i', [v for t in sorted(ATTRIBS) for v in ATTRIBS[t]]), 4 * len(ATTRIBS))

# ---------------------------------------------------------------- item types (372, 373)
ITEMS = {u: ((6, 0, 4, 0, -1), (-1, 0)) for u in range(8)}   # (set, frame, paint, pair, pairframe), (palette, flags2)
E[372] = block(bytes(v & 0xFF for u in sorted(ITEMS) for v in ITEMS[u][0]))
E[373] = block(le('i', [v for u in sorted(ITEMS) for v in ITEMS[u][1]]), 2 * len(ITEMS))

# ---------------------------------------------------------------- other tables
E[363] = block(bytes([0xFF] * 16 + [0, 0, 0, 0, 0]))    # no drops; drop frames; money; special event 0
EVENT_ROWS = {}                                         # event 256..277 -> 16 bytes
EVENT_ROWS[263] = bytes([3, 0, 20, 0xFF, 0, 1, 0, 30]) + bytes(8)   # kind 3: pays byte 30 x price 1 (10 in level 200)
E[364] = block(b''.join(bytes(EVENT_ROWS.get(e, bytes(16))) for e in range(256, 278)))
E[367] = block(bytes(2 * 93), 93)                       # upgrades: none
E[367] = block(le('h', (1, 9, 1)) + bytes(2 * 90), 93)   # row 0: beating boss type 9 moves byte 29 on
E[368] = block(bytes(2 * 114), 114)                     # key/lookup rows: none
E[369] = block(bytes([67]))                             # icon '@a' = image 67
E[374] = block(bytes(948))                              # every animation index 0, no mirroring
E[375] = block(bytes([0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2]) + bytes(24))

# ---------------------------------------------------------------- maps (3.11) and levels (3.10)


def tilemap(rows):
    """rows: strings, '#' = tile 2 (wall), else tile 1; 8-bit values, 24x24 tiles."""
    cells = bytes(2 if c == '#' else 1 for r in rows for c in r)
    return bytes([len(rows[0]), len(rows), 0, 8, 0, 24, 24]) + cells


def ent(kind, value, x, y, w=24, h=24):
    """Entity in pixels (even numbers): u16 header, u16 x/2, u16 y/2, u8 w/2, u8 h/2."""
    return u16(kind | value) + u16(x // 2) + u16(y // 2) + bytes([w // 2, h // 2])


def level(map_id, image, ents, start_event=None):
    flags = 0 if start_event is None else 1
    head = u16(flags) + bytes([1]) + (b'' if start_event is None else u16(start_event - 247))
    return head + u16(0) + u16(map_id) + bytes([image]) + bytes([len(ents)]) + b''.join(ents)


ZONE, WALL, DOOR, FLOOR, ACT, TRIG, ITEM = 0, 0x2000, 0x4000, 0x6000, 0x8000, 0xA000, 0xC000
HERO = 29 << 5
# level id: (map id, map rows, entities as (kind, value, x, y[, w, h]) in pixels)
# actor value = type << 5, item value = type << 6; the cell bits are numbered here.
ROOM = ['##########'] + ['#' + '.' * 8 + '#'] * 4 + ['#...##...#'] + ['#' + '.' * 8 + '#'] * 3 + ['##########']
LEVELS = {
    219: (230, ROOM, [(ZONE, 0, 24, 24, 192, 192),        # walkable cells 1..8 x 1..8
                      (ACT, HERO, 72, 72),                # hero start, cell (3, 3)
                      (ACT, 1 << 5, 168, 72),             # enemy type 1, cell (7, 3)
                      (ITEM, 5 << 6, 48, 168),            # item type 5 (+1 life), cell (2, 7)
                      (WALL, 0, 96, 120, 48, 24)]),       # wall, cells (4..5, 5)
}

# The world beyond 219, joined by doors (value = target level).  Arrival: the door whose low 11
# bits are the level left; a plain one puts the hero 12 px off it (away from the nearest edge,
# so not by the top edge), one with 0x1000 (never taken) on it and wins over the hero start.
# 0x800 holds a door shut until stateFlags 0x200000 (the timed level's end, an upgrade step).
HALL = ['##########'] + ['#' + '.' * 8 + '#'] * 8 + ['##########']
LEVELS[219][2].extend([(DOOR, 220, 192, 192),            # to 220, cell (8, 8)
                       (DOOR, 0x1000 | 220, 192, 144)])   # back from 220: cell (8, 6)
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
                      (DOOR, 220, 24, 144)]),             # to 220, cell (1, 6)
})
START = {220: 288, 200: 306}                              # level start events; 288 shows once (ONCE)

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
    E[lv] = level(mid, 70, out, START.get(lv))
    bases[lv] = (ibase, abase)
    ibase, abase = ibase + ni, abase + na

# ---------------------------------------------------------------- save layout, entry 43 (3.9)
L = LAST_LEVEL - FIRST_LEVEL + 1
NEV = 362 - 247                                           # event bits 247..361
ONCE = set()                                              # one-shot events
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
