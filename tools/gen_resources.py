#!/usr/bin/env python3
"""Writes the game's placeholder resource files into src/main/resources (the JAR root).

Run from the repository root:  python3 tools/gen_resources.py
The formats are those the game's readers define (SpriteSheet.createSheet, GameServices.loadHeader,
loadEntry and loadBabble, BitmapFont, GameScreen.loadTabData, GameLevel.loadLevel/initLevel).
All art is blank placeholders: each sprite is a plain block of one colour, and sounds are silent.
Config.java holds the level list (district1Levels..district4Levels) and sprite sets that must agree with what is written here.
"""
import math, os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
SRC = os.path.join(ROOT, 'src', 'main', 'java')

def u16(v): return struct.pack('<H', v & 0xFFFF)
def u24(v): return struct.pack('<I', v)[:3]
def s32(v): return struct.pack('<i', v)
def shorts(vals): return b''.join(struct.pack('<h', v) for v in vals)

# ---- palette (index 0 is transparent and not stored) -------------------------------------------
COLOURS = ['red', 'green', 'white', 'black', 'grey', 'blue', 'yellow', 'brown', 'cyan', 'orange', 'pink',
           'purple', 'darkgreen', 'tan', 'navy', 'sky', 'gold', 'darkred', 'lightgrey', 'sand']
RGB = dict(red=(255, 0, 0), green=(0, 255, 0), white=(255, 255, 255), black=(0, 0, 0), grey=(128, 128, 128),
           blue=(40, 80, 255), yellow=(255, 255, 0), brown=(120, 70, 30), cyan=(150, 230, 255), orange=(255, 140, 0),
           pink=(255, 120, 200), purple=(150, 60, 200), darkgreen=(20, 110, 40), tan=(210, 170, 110),
           navy=(20, 30, 90), sky=(110, 170, 240), gold=(240, 200, 40), darkred=(140, 20, 20),
           lightgrey=(200, 200, 200), sand=(230, 210, 150))
C = {name: i + 1 for i, name in enumerate(COLOURS)}

def rgb555(r, g, b): return (r >> 3) | (g >> 3) << 5 | (b >> 3) << 10

# ---- images (SpriteSheet.createSheet) ------------------------------------------------------------
def rle(pixels):
    """Code c <= 127: the next value repeats c+2 times; code 128: one literal value follows."""
    out, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < 129:
            n += 1
        out += bytes([n - 2, pixels[i]]) if n >= 2 else bytes([128, pixels[i]])
        i += n
    return bytes(out)

def sprite(w, h, colours, feet=False):
    """8-bit RLE sheet (header 0x108), one size for all frames; frame k is filled with colours[k]. With feet, a
    shared draw offset (header bit 0x10) puts the frame's bottom centre on the entity's position."""
    pixels = [C[c] for c in colours for _ in range(w * h)]
    off = struct.pack('bb', -(w // 2), -h) if feet else b''
    return (u16(0x0108 | (0x10 if feet else 0)) + u16(len(colours)) + off + bytes([w & 255, h & 255, (w >> 8) | (h >> 8) << 4])
            + rle(pixels))

# Digits, ':' and '-' as 3x5 bitmaps (one octal digit per row) so numbers are readable; other glyphs are boxes.
DIGITS = {'0': '75557', '1': '26227', '2': '71747', '3': '71717', '4': '55711', '5': '74717', '6': '74757',
          '7': '71111', '8': '75757', '9': '75717', ':': '02020', '-': '00700'}
def glyph(ch):
    if ch in DIGITS:
        rows = ['0' + format(int(d), '03b') + '0' for d in DIGITS[ch]]
    else:
        rows = ['00000'] * 5 if ch == ' ' else ['11110', '10010', '10010', '10010', '11110']
    return [C['red'] if p == '1' else 0 for r in ['00000'] * 2 + rows + ['00000'] for p in r]

def glyph_sheet():
    """96 glyphs (0x20..0x7F), 5x8, raw 8-bit pixels. Red pixels take the font's highlight colour."""
    pixels = [p for code in range(32, 128) for p in glyph(chr(code))]
    return u16(0x0008) + u16(96) + bytes([5, 8, 0]) + bytes(pixels)

def font_metrics(line_height):
    """Blob entry read by BitmapFont.readFontData: style 1, spacing 1, 96 ASCII glyphs."""
    body = bytes([0, 0, 0x20, 1, line_height, 96, 0, 0]) + bytes([3] + [5] * 95) + bytes([(line_height - 8) // 2] * 96)
    return bytes([0]) + u24(len(body)) + body

# ---- res.dat: entries 0..5 fonts, 6..13 backgrounds, 15..32 tile sheets, 123 loader ---------------
GENERIC = sprite(16, 16, ['white'] * 8)
entries = [None] * 124
entries[0:6] = [glyph_sheet(), font_metrics(16), glyph_sheet(), font_metrics(14), glyph_sheet(), font_metrics(26)]
for bg in range(8):                                     # background sheets (sprite 9), frames = backs.dat values
    entries[6 + bg] = sprite(16, 16, ['sky', 'navy', 'lightgrey', 'sand'])
entries[14] = GENERIC
for t in range(6):
    # ground strip (sprite 11), frame v-1 for tile v: 1 ground
    entries[15 + t] = sprite(16, 16, ['brown', 'cyan', 'tan', 'grey'] + ['brown'] * 16)
    entries[21 + t] = sprite(16, 16, ['brown', 'darkgreen', 'grey', 'sand'])   # floor tiles 22..25 (sprite 12)
    entries[27 + t] = sprite(16, 16, ['yellow', 'yellow', 'gold'])             # ladder tiles 26..28 (sprite 13)
entries[123] = sprite(32, 32, ['white'] * 8)             # startup loader sheet (createSheet(123))

# Sprite ids the screens draw by number (data.md section 3): (w, h, frame colours)
SPRITES = {
    1: (120, 40, ['orange']), 203: (120, 40, ['orange']), 3: (240, 320, ['navy']), 4: (10, 10, ['yellow', 'orange', 'red', 'white']),
    6: (64, 40, ['darkgreen']), 7: (48, 16, ['white']), 139: (64, 16, ['blue']),
    184: (64, 40, ['darkgreen']), 185: (64, 16, ['navy']), 198: (64, 40, ['sand']), 199: (64, 16, ['blue']), 200: (48, 16, ['white']),
    8: (12, 12, ['yellow'] * 4), 125: (40, 40, ['orange', 'red', 'yellow', 'white']), 126: (24, 24, ['white', 'yellow']),
    201: (60, 30, ['white']), 202: (20, 20, ['yellow'] * 3),
    108: (16, 16, ['yellow', 'orange', 'red', 'white', 'yellow']), 173: (16, 16, ['white', 'yellow', 'grey', 'grey', 'red']),
    190: (16, 8, ['grey'] * 5), 191: (16, 8, ['grey'] * 5), 172: (12, 12, ['gold'] * 5), 189: (12, 12, ['white', 'tan', 'lightgrey', 'gold', 'red']),
    166: (200, 150, ['darkgreen']), 167: (220, 60, ['tan']), 168: (220, 60, ['sand']), 170: (220, 60, ['lightgrey']), 169: (220, 60, ['grey']),
    181: (16, 16, ['white'] * 5), 182: (16, 16, ['white'] * 5), 195: (24, 24, ['brown']), 196: (24, 24, ['orange'] * 2),
    197: (24, 24, ['tan'] * 4), 205: (8, 8, ['brown']),
    10: (16, 16, ['cyan', 'tan', 'grey'] + ['grey'] * 5), 171: (16, 16, ['grey'] * 8), 53: (8, 8, ['red', 'orange']), 54: (8, 8, ['green', 'yellow']), 144: (8, 8, ['cyan', 'blue']),
    56: (6, 6, ['yellow', 'orange', 'red', 'pink', 'white', 'cyan', 'green', 'purple']),
    61: (8, 8, ['white'] * 16), 62: (16, 16, ['navy']), 88: (8, 8, ['yellow']), 89: (8, 8, ['white']),
    90: (8, 8, ['grey', 'yellow']), 91: (8, 8, ['red'] * 4), 124: (16, 16, ['white'] * 4),
    25: (32, 8, ['blue'] * 4), 26: (8, 32, ['orange'] * 4), 160: (4, 4, ['cyan'] * 4),
    162: (24, 24, ['tan']), 163: (24, 24, ['lightgrey']), 164: (24, 24, ['gold']), 165: (24, 24, ['red']), 41: (16, 16, ['yellow'] * 4),
    192: (8, 6, ['pink'] * 8, True), 193: (32, 6, ['pink'], True), 194: (8, 32, ['brown'] * 4, True),
}

# Entity types: (type, name, sprite id, w, h, [frame 0 colour, frame 1 colour], draw layer, box half-width, box height, flags)
# Flags (GameLevel): 0x100 animated, 0x200 Darwin, 0x400 no collisions, 0x800 carryable, 0x4000 settle at start,
# 0x80 breaks glass, 0x10000000 hit by explosions, 0x20000000 falls when the tile below goes.
ANIM, DARWIN, NOHIT, CARRY, SETTLE, GLASS, BLAST, FALL = 0x100, 0x200, 0x400, 0x800, 0x4000, 0x80, 0x10000000, 0x20000000
OBJ = ANIM | CARRY | SETTLE | GLASS | FALL
UNIT = ANIM | DARWIN | CARRY | SETTLE | BLAST | FALL
TYPES = [
    (2, 'water drop', 160, 4, 4, ['cyan', 'cyan'], 20, 2, 4, ANIM | NOHIT),
    (3, 'switch', 57, 12, 6, ['red', 'green'], 6, 6, 6, ANIM | SETTLE),
    (7, 'shutter', 63, 8, 32, ['grey', 'lightgrey'], 8, 4, 32, ANIM),
    (10, 'fireman', 66, 12, 24, ['blue', 'navy'], 14, 5, 22, ANIM | SETTLE | GLASS | BLAST | FALL),
    (11, 'Twonk', 67, 10, 14, ['green', 'darkred'], 12, 4, 14, UNIT | GLASS),
    (12, 'Screeb', 68, 10, 14, ['yellow', 'darkred'], 12, 4, 14, UNIT | GLASS),
    (13, 'Funzie', 69, 10, 14, ['orange', 'darkred'], 12, 4, 14, UNIT | GLASS),
    (14, 'Dwibbler', 70, 8, 10, ['pink', 'darkred'], 12, 4, 10, UNIT),
    (15, 'robot', 71, 14, 14, ['lightgrey', 'darkred'], 12, 6, 14, ANIM | SETTLE | BLAST | FALL),
    (16, 'extinguisher', 72, 6, 12, ['red', 'darkred'], 10, 4, 12, OBJ),
    (17, 'dynamite', 73, 4, 12, ['darkred', 'orange'], 10, 3, 12, OBJ | BLAST),
    (18, 'sticky bomb', 74, 8, 8, ['darkgreen', 'orange'], 10, 4, 8, OBJ | BLAST),
    (19, 'nitro', 75, 6, 10, ['cyan', 'orange'], 10, 3, 10, OBJ | BLAST),
    (20, 'key', 76, 10, 6, ['gold', 'yellow'], 10, 5, 6, OBJ),
    (21, 'ball', 77, 8, 8, ['white', 'lightgrey'], 10, 4, 8, ANIM | CARRY | SETTLE | FALL),
    (22, 'coin', 78, 8, 8, ['gold', 'yellow'], 9, 4, 8, ANIM | SETTLE),
    (23, 'landmine', 79, 12, 4, ['black', 'orange'], 9, 6, 4, ANIM | SETTLE | BLAST),
    (24, 'mattress', 80, 32, 8, ['purple', 'pink'], 7, 16, 8, ANIM),
    (25, 'pillow', 193, 32, 6, ['pink', 'pink'], 7, 16, 6, 0),
    (26, 'door', 194, 8, 32, ['brown', 'brown'], 8, 4, 32, 0),
    (27, 'chimney', 81, 20, 24, ['darkred', 'red'], 6, 1, 24, ANIM | SETTLE),
    (28, 'fire', 82, 14, 16, ['orange', 'red'], 11, 7, 16, ANIM | SETTLE),
    (29, 'exit', 83, 16, 24, ['darkgreen', 'green'], 5, 8, 24, ANIM | SETTLE),
    (30, 'flood', 25, 32, 8, ['blue', 'blue'], 22, 0, 0, NOHIT),
    (31, 'fire wall', 26, 8, 32, ['orange', 'orange'], 22, 0, 0, NOHIT),
    (33, 'popup text', 0, 8, 8, ['white', 'white'], 20, 0, 0, NOHIT),
    (34, 'trail letter', 0, 8, 8, ['white', 'white'], 20, 0, 0, NOHIT),
    (35, 'number', 0, 8, 8, ['white', 'white'], 20, 0, 0, NOHIT),
    (37, 'effect', 0, 4, 4, ['white', 'white'], 20, 0, 0, NOHIT),
    (38, 'milk', 85, 6, 10, ['white', 'lightgrey'], 10, 3, 10, OBJ),
]
icons = ['white'] * 40                                  # minimap icons (sprite 187): frame t-1 for t <= 7, t+1 above
for t in TYPES:
    if t[2] and t[2] not in SPRITES:
        SPRITES[t[2]] = (t[3], t[4], t[5], True)
    icons[t[0] - 1 if t[0] <= 7 else t[0] + 1] = t[5][0]
SPRITES[187] = (6, 6, icons)

sprite_entry = {}
next_entry = 33
for sid, spec in sorted(SPRITES.items()):
    entries[next_entry] = sprite(spec[0], spec[1], spec[2], len(spec) > 3)
    sprite_entry[sid] = next_entry
    next_entry += 1
assert next_entry <= 123
for e in range(124):
    if entries[e] is None:
        entries[e] = GENERIC

def archive(blobs, palettes=33):
    """Header, entry table, palettes, entries. GameEngine preloads palettes 0..32 (preloadPaletteIds), so all 33 exist;
    every image uses palette 0 (its type byte). Entries 1, 3, 5 are data blobs (type 0xFD)."""
    pal = b''.join(u16(rgb555(*RGB[c])) for c in COLOURS)
    pos = 6 + 4 * len(blobs) + palettes * (1 + len(pal))
    offsets = []
    for b in blobs:
        offsets.append(pos)
        pos += len(b)
    out = u24(pos) + u16(len(blobs)) + bytes([palettes])
    out += b''.join(u24(o) + bytes([0xFD if i in (1, 3, 5) else 0]) for i, o in enumerate(offsets))
    out += bytes([len(COLOURS) + 1] * palettes) + pal * palettes + b''.join(blobs)
    assert len(out) == pos
    return out

# ---- tab.dat (GameScreen.loadTabData) ------------------------------------------------------------
def short_array(vals): return shorts([0, len(vals), 0]) + shorts(vals)
def int_matrix(rows): return shorts([len(rows)]) + b''.join(shorts([len(r), 0]) + b''.join(s32(v) for v in r) for r in rows)
def short_matrix(rows): return shorts([len(rows)]) + b''.join(shorts([len(r), 0]) + shorts(r) for r in rows)

sine = [round(256 * math.sin(i * math.pi / 128)) for i in range(64)]
info = []
for sid in range(206):
    info += [sprite_entry.get(sid, 14), 1, 0]
for sid, entry in ((9, 6), (11, 15), (12, 21), (13, 27)):
    info[sid * 3] = entry

# Animation scripts (GameLevel.runScript(int)): a frame is {sprite, frame, dx, dy, delay}; -1 end, -2 hold,
# -4 s go to script s, -10 f set bits in entity[29] (16 = launch a dead unit, 8 = chimney hand-over, 128 = hide).
# The player's base is 1 (GameLevel.updateEntity compares its script ids with 1, 9, 10, 13, 22, 23), the Dwibbler's
# 100 (script 112 = walking starts script 100) and the fire's 235 (its flicker tests script 235).
FIXED_BASE = {10: 1, 14: 100, 28: 235}
RESERVED = [range(1, 25), range(100, 124), range(171, 174), range(235, 259)]
base, scripts = {}, {}
row = 25
for t in TYPES:
    if t[0] in FIXED_BASE:
        base[t[0]] = FIXED_BASE[t[0]]
    elif t[9] & ANIM or t[0] == 26:
        while any(r in rng for rng in RESERVED for r in (row, row + 23)):
            row += 1
        base[t[0]] = row
        row += 24
for t in TYPES:
    if t[0] not in base:
        continue
    ty, spr, b = t[0], t[2], base[t[0]]
    for seq in range(24):
        frame = 1 if (seq in (1, 2) and ty in range(3, 10)) or (seq in (15, 16, 17, 18) and ty in range(10, 16)) else 0
        scripts[b + seq] = [spr, frame, 0, 0, 99, -2]
    if ty in (11, 12, 13, 14):
        scripts[b + 1] = [spr, 0, 0, 0, 12, -1]                 # rescued: the unit leaves when this ends
    if ty in range(10, 16):
        for seq in (1, 15, 16, 17, 18) if ty == 15 else (15, 16, 17, 18):
            scripts[b + seq] = [spr, 1, 0, 0, 10, -10, 16, -2]  # dead: launched off the screen, then removed
    if ty in (22, 28):
        scripts[b + 1] = [spr, 1, 0, 0, 6, -1]                  # collected coin / extinguished fire
    if ty == 28:
        scripts[b + 2] = [spr, 1, 0, 0, 4, -4, b]               # flicker, back to script 235
    if ty == 29:
        scripts[b + 1] = [spr, 1, 0, 0, 12, -4, b]              # exit: back to offset 0 after a rescue
    if ty == 27:
        scripts[b + 1] = [spr, 1, 0, 0, 8, -10, 8, -2]          # chimney: hand the unit over after 8 ticks
    if ty == 26:
        scripts[b + 1] = [-10, 128, spr, 0, 0, 0, 99, -2]       # unlocked door: hidden
scripts[5] = [66, 0, 0, 0, 99, -2]                              # the player's start script
for s in (171, 172, 173):
    scripts[s] = [66, 1, 0, 0, 4, -4, 1]                        # throw and catch poses, then idle
nrows = max(scripts) + 1
script_rows = [scripts.get(i, [-1]) for i in range(nrows)]

meta = []
for ty in range(39):
    t = [x for x in TYPES if x[0] == ty]
    if t:
        t = t[0]
        meta.append([t[7], t[8], t[6], t[2], 0 if t[0] in (2, 33, 34, 35, 37) else 1, base.get(ty, 0), t[9]])
    else:
        meta.append([4, 8, 10, 0, 0, 0, NOHIT])              # 1 aim preview; types no level uses

# ---- language.en-GB (GameServices.loadBabble / lookupString) --------------------------------------
def java_array(name, path='GameStrings.java'):
    text = open(os.path.join(SRC, path), encoding='utf-8').read()
    body = re.search(name + r'\s*=\s*\{(.*?)\};', text, re.S).group(1)
    body = re.sub(r'^\s*//.*$', '', body, flags=re.M)
    esc = {'n': '\n', 't': '\t', '"': '"', "'": "'", '\\': '\\'}
    return [re.sub(r'\\(.)', lambda m: esc[m.group(1)], s) for s in re.findall(r'"((?:[^"\\]|\\.)*)"', body)]

TIPS, MESSAGES, RESULTS = java_array('tipsEnglish'), java_array('gameMessageEn'), java_array('completeFail3En')
MSG_BASE = 174          # gameMessageEn[k] is string id 174+k: the rewind hints [146..149] are ids 320..323
strings = {i: 'String %d' % i for i in range(15, 448)}
strings.update({73: 'Only 1 Darwin Left', 74: ' Darwins Remaining', 86: ' Seconds', 87: 'Now',
                70: MESSAGES[195], 422: MESSAGES[183], 423: MESSAGES[196]})
strings.update({MSG_BASE + k: MESSAGES[k] for k in range(1, 183)})
strings.update({386 + k: TIPS[1 + k] for k in range(36)})
# Result lines by the room type and rank that GameLevel picks them for (ids 380, 383 and 385 by order only)
for sid, k in zip(range(363, 386), [1, 2, 3, 4, 5, 6, 7, 8, 11, 9, 10, 11, 13, 14, 15, 16, 17, 12, 18, 19, 20, 21, 22]):
    strings[sid] = RESULTS[k]

def msg(text): return MSG_BASE + MESSAGES.index(text)
TITLE_BASE = 130        # level i's title is string id 130+i (Config.district1Levels..district4Levels)

# ---- levels -------------------------------------------------------------------------------------
# Map characters -> (base tile, block tile). Base tiles 1..6 are ground-strip frames, 31 is invisible and solid;
# block tile 26 is a ladder; block tiles 32.. are sheet 10's frames (glass, creaky wood, concrete), which a broken
# group clears (GameLevel.setTileOccupancy empties the block layer only).
TILES = {'.': (0, 0), '#': (1, 0), 'g': (0, 32), 'w': (0, 33), 'c': (0, 34), 'H': (0, 26), 'L': (1, 26), '_': (31, 0)}
TILE_FLAGS = {1: 0x1, 32: 0x41, 33: 0x21, 34: 0x801, 22: 0x1, 23: 0x1, 24: 0x1, 25: 0x1, 26: 0x10, 27: 0x10, 28: 0x10, 31: 0x1}
W, H = 15, 20

def level_map(rows, w=W):
    """rows: {row number: w characters}; row 18 is ground and row 19 invisible solid unless given."""
    rows = {18: '#' * w, 19: '_' * w, **rows}
    grid = [rows.get(r, '.' * w) for r in range(H)]
    assert all(len(r) == w for r in grid), rows
    base = bytes(TILES[ch][0] for r in grid for ch in r)
    block = bytes(TILES[ch][1] for r in grid for ch in r)
    return bytes([0, 0, 0, 0, w, H]) + base + block

def assemble(code):
    """Level script words; 'name:' defines a label, '@name' refers to it."""
    labels, words = {}, []
    for w in code:
        if isinstance(w, str) and w.endswith(':'):
            labels[w[:-1]] = len(words)
        else:
            words.append(w)
    return [labels[w[1:]] if isinstance(w, str) else w for w in words]

# Level script commands (GameLevel.runScript()): a type below 39 spawns that entity at x, y (feet) with a tag;
# 100 wait; 106 n wait n ticks; 110 t,type,pc define trigger t; 112 tag,mask,mode add its condition
# (mode 1 = every member); 115 v entity[1] (link id); 118 a,b entity[6],[7]; 120 f set flags; 134 f level flags
# (0x400 no rewind); 136 win; 137 fail; 145 id show a message; 170 gold,silver,minimum score.
def spawn(ty, col, row, tag=0, *extra):
    return [ty, 16 * col + 8, 16 * row - 1, tag, *extra]       # standing in column col on top of floor row row
def spawn_edge(ty, col, row, tag=0):
    return [ty, 16 * col, 16 * row - 1, tag]                    # mattress and pillow cover columns col-1 and col
def on_removed(trigger, tag, label): return [110, trigger, 0, '@' + label, 112, tag, 1, 1]   # the whole group gone
def on_flag(trigger, tag, flag, label): return [110, trigger, 0, '@' + label, 112, tag, flag, 0]
def say(*texts):
    out = []
    for t in texts:
        out += [145, msg(t), 106, 50]
    return out
FAIL = ['fail:', 137]
LEFT, NO_REWIND = 0x20, 0x400

# Level words (Config.district1Levels..district4Levels): low byte = level index; 0x10000 lesson, 0x20000 bonus room, 0x40000 danger room,
# 0x80000 panic room, 0x100000 score mode, 0x200000 time mode, 0x400000 countdown from 1:00.
LESSON, PUZZLE, BONUS, DANGER, PANIC = 0x10000, 0, 0x20000 | 0x100000 | 0x400000, 0x40000 | 0x200000, 0x80000
LEVELS = []   # (district 1..4, level word flags, m.dat record, script words)

def add_level(district, kind, rows, script, w=W):
    LEVELS.append((district, kind, level_map(rows, w), assemble(script)))

# Entity types: 10 fireman, 11 Twonk, 12 Screeb, 13 Funzie, 14 Dwibbler, 15 robot, 16 extinguisher, 17 dynamite,
# 18 sticky bomb, 19 nitro, 20 key, 21 ball, 22 coin, 23 landmine, 24 mattress, 25 pillow, 26 door, 27 chimney,
# 28 fire, 29 exit, 30 flood, 31 fire wall, 3 hold switch, 7 shutter. A Darwin reaching the exit is rescued; the
# level is won when every Darwin is, and each script fails the level when a Darwin group is gone (died).
add_level(1, LESSON, {}, [  # Lesson: Twonks
    *spawn(10, 2, 18, 1), *spawn(11, 5, 18, 2), *spawn(11, 8, 18, 2), *spawn(29, 12, 18, 3), *on_removed(0, 2, 'fail'),
    *say("Welcome to training! Let's get started.", 'Rescuing all the Darwins completes the level.'), 100, *FAIL])
add_level(1, PUZZLE, {18: '######g########'}, [  # Puzzle: Fire
    *spawn(10, 1, 18, 1), *spawn(16, 3, 18, 4), *spawn(12, 5, 18, 2), *spawn(28, 9, 18, 3), *spawn(29, 13, 18, 5),
    *on_removed(0, 2, 'fail'), *on_flag(1, 4, 8, 'carried'),
    *say('These Darwins are called "Screebs".', 'Pick up the fire extinguisher…'), 100,
    'carried:', *say('… now walk into the fire to put it out!'), 100, *FAIL])
add_level(1, BONUS, {14: '...........####'}, [  # Bonus: Coins
    *spawn(10, 1, 18, 1), *spawn(21, 2, 18, 3), *spawn(23, 13, 14, 4),
    *[w for c in (4, 6, 8, 10, 12) for w in spawn(22, c, 18, 2)], 170, 100, 60, 10,
    *on_removed(0, 2, 'coins'), *on_removed(1, 4, 'mine'),
    *say('Collect as many coins as you can before the timer runs out!'), 100,
    'mine:', *say('All landmines destroyed!Congratulations!'), 100,
    'coins:', *say('All coins collected!Congratulations!'), 136, 100])
add_level(2, LESSON, {14: '#####L.........', 15: '.....H.........', 16: '.....H.........',  # Lesson: Funzies
                     17: '.....H.........'}, [
    *spawn(10, 2, 18, 1), *spawn(13, 1, 14, 2), *spawn(20, 8, 18, 4), *spawn(26, 10, 18, 5), 115, 2,
    *spawn(29, 13, 18, 3), *on_removed(0, 2, 'fail'),
    *say('This kind of Darwin is called a "Funzie".', 'Funzies use ladders whenever they see one...',
         'Funzies can use keys to unlock doors.'), 100, *FAIL])
add_level(2, PUZZLE, {12: '######.........', 18: '######ww#######', 19: '______.._______'}, [  # Puzzle: Switches
    *spawn(10, 1, 18, 1), *spawn(15, 2, 12, 6), *spawn(3, 4, 18, 4), 115, 7, *spawn(7, 9, 18, 5), 115, 7,
    *spawn(11, 6, 18, 2), *spawn(29, 12, 18, 3), *on_removed(0, 2, 'fail'),
    *say('Creaky wood is another type of platform.', 'Robots are deadly to the touch!'), 100, *FAIL])
add_level(2, DANGER, {12: '######.........'}, [  # Danger Room
    134, NO_REWIND, *spawn(10, 10, 18, 1), *spawn(12, 1, 12, 2), *spawn_edge(25, 7, 18, 4), *spawn(29, 13, 18, 3),
    *on_removed(0, 2, 'fail'),
    *say('DANGER ROOM!Earn better medals by completing the room speedily!',
         'WARNING: REWIND is not allowed in Danger Rooms!'), 100, *FAIL])
add_level(3, LESSON, {}, [  # Lesson: Dwibblers
    *spawn(10, 0, 18, 1), *spawn(14, 2, 18, 2), *spawn(38, 7, 18, 4), *spawn_edge(24, 10, 18, 5),
    *spawn(29, 13, 18, 3), *on_removed(0, 2, 'fail'),
    *say('This small Darwin is a Dwibbler.', "If Dwibblers see a milk bottle, they'll head towards it.",
         'Mattresses are really bouncy.'), 100, *FAIL])
add_level(3, PUZZLE, {r: '.........c.....' for r in range(14, 18)}, [  # Puzzle: Explosives
    *spawn(10, 1, 18, 1), *spawn(19, 2, 18, 4), *spawn(11, 4, 18, 2), *spawn(17, 6, 18, 5), *spawn(18, 11, 18, 6),
    *spawn(29, 13, 18, 3), *on_removed(0, 2, 'fail'),
    *say('Nitroglycerine can be used to destroy concrete.', 'Explosives can be used to destroy concrete blocks.'),
    100, *FAIL])
add_level(3, PANIC, {18: '#######.#######'}, [  # Panic Room: Flood
    134, NO_REWIND, *spawn(10, 1, 18, 1), *spawn(11, 3, 18, 2), *spawn(29, 13, 18, 3), *spawn(30, 0, 18), 118, 300, 8,
    *on_removed(0, 2, 'fail'),
    *say('PANIC ROOM!\nThe building is flooding with water!', 'Get the Twonk to the exit on the right AT ANY COST!'),
    100, *FAIL])
add_level(4, LESSON, {12: '........#######'}, [  # Lesson: Chimneys
    *spawn(10, 1, 18, 1), *spawn(13, 2, 18, 2), *spawn(27, 5, 18, 4), 115, 5, *spawn(27, 10, 12, 5), 115, 5,
    *spawn(29, 12, 12, 3), *on_removed(0, 2, 'fail'),
    *say('Okay, let\'s meet the Darwins!', 'And this type is called a "FUNZIE".'), 100, *FAIL])
add_level(4, PUZZLE, {14: '######.........'}, [  # Puzzle: Robots
    *spawn(10, 1, 14, 1), *spawn(18, 2, 14, 4), *spawn(11, 4, 14, 2), *spawn(15, 10, 18, 5), *spawn(29, 13, 18, 3),
    *on_removed(0, 2, 'fail'),
    *say('Stickybombs will start fizzing if they are dropped any distance.',
         'Bombs can be used to destroy robots. Blow up this one.'), 100, *FAIL])
add_level(4, PANIC, {}, [  # Panic Room: Fire
    134, NO_REWIND, *spawn(10, 2, 18, 1), *spawn(12, 4, 18, 2), *spawn(29, 13, 18, 3), *spawn(31, 0, 18), 118, 8, 40,
    *on_removed(0, 2, 'fail'),
    *say('PANIC ROOM!\nA wall of fire is approaching from the left!',
         'Get the Screeb to the exit on the right AT ANY COST!'), 100, *FAIL])
# Appended so the levels above keep their indexes. 146 id opens a message that F closes (the script waits for it),
# 141 n shakes the screen n ticks, 107 waits for F, 134/135 0x10 shake and vibrate while set. The message waits
# 10 ticks: the level's start (GameLevel.updateView) resets gameMode after the script's first run.
add_level(4, LESSON, {}, [  # Lesson: Squad
    *spawn(10, 1, 18, 1), *spawn(10, 14, 18, 4), *spawn(11, 4, 18, 2), *spawn(29, 13, 18, 3), *on_removed(0, 2, 'fail'),
    106, 10, 146, msg("Let's learn about controlling the squad!"), 141, 20, 145, msg('Now get this Twonk to the exit.'), 107,
    134, 0x10, 106, 30, 135, 0x10, 100, *FAIL])
add_level(4, PUZZLE, {}, [  # Puzzle: Long Hall, 30 tiles wide: the camera follows the fireman
    *spawn(10, 1, 18, 1), *[w for c in (4, 6, 8) for w in spawn(11, c, 18, 2)], *spawn(29, 28, 18, 3),
    *on_removed(0, 2, 'fail'), 100, *FAIL], 30)

# ---- writing the files --------------------------------------------------------------------------
def indexed(records):
    """Offset table (s32 LE, absolute) followed by the records; equal records are stored once."""
    unique = list(dict.fromkeys(records))
    pos, offsets = 4 * len(records), {}
    for r in unique:
        offsets[r] = pos
        pos += len(r)
    return b''.join(s32(offsets[r]) for r in records) + b''.join(unique)

def rle_words(words):
    """Little-endian shorts in RLE literal blocks, as GameLevel.readRunShort reads them."""
    raw = shorts(words)
    return b''.join(bytes([len(raw[i:i + 128]) - 1]) + raw[i:i + 128] for i in range(0, len(raw), 128))

def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
WAV = (b'RIFF' + struct.pack('<I', 44) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) +
       b'data' + struct.pack('<I', 8) + b'\x80' * 8)

def language():
    ids = range(15, max(strings) + 1)
    recs = [struct.pack('>H', i) + struct.pack('>H', len(strings[i].encode('utf-8'))) + strings[i].encode('utf-8')
            for i in ids]
    table, pos = b'', 4 * len(recs)
    for k, r in enumerate(recs):
        table += struct.pack('>i', pos - (4 * k + 4))
        pos += len(r)
    table += b''.join(recs)
    return struct.pack('>i', len(table)) + table

def check_config():
    """Config.java's level lists and overrides must match LEVELS."""
    text = open(os.path.join(SRC, 'Config.java')).read()
    table = lambda name: [eval(v.strip()) for v in re.search(name + r' = \{(.*?)\};', text, re.S).group(1).split(',')]
    for d in range(1, 5):
        want = [w for i, lv in enumerate(LEVELS) if lv[0] == d for w in (TITLE_BASE + i, lv[1] | i)]
        if table('district%dLevels' % d) != want:
            print('Config.district%dLevels should be {%s}' % (d, ', '.join(hex(w) if w > 255 else str(w) for w in want)))
    if len(table('levelOverrides')) < 4 * len(LEVELS):
        print('Config.levelOverrides needs %d entries' % (4 * len(LEVELS)))

def main():
    check_config()
    os.makedirs(OUT, exist_ok=True)
    # 16x20 tiles: buildBackground starts at row (20*16 - 320) >> 5 = 0; fewer rows start it above the map
    backs = [bytes([16, 20]) + bytes({6: 3, 7: 1}.get(bg, 2 if i % 37 < 3 else 0) for i in range(320)) for bg in range(8)]
    tiles = [TILE_FLAGS.get(i, 0) for i in range(208)]
    files = {
        'res.dat': archive(entries),
        'tab.dat': short_array(sine) + short_array(info) + int_matrix(meta) + int_matrix([]) + short_matrix(script_rows),
        'language.en-GB': language(),
        'm.dat': indexed([lv[2] for lv in LEVELS]),
        'tiledata.dat': indexed([rle_words(tiles)]),
        'backs.dat': indexed(backs),
        's.dat': indexed([rle_words([0, len(lv[3]), 0] + lv[3]) for lv in LEVELS]),
        'a.png': png(64, 64, (90, 90, 90)),
        'game_title.png': png(120, 32, (255, 140, 0)),
    }
    files['res.datA'] = files['res.dat']
    assert len(files['res.dat']) <= 65536, 'res.dat needs more 64 KiB slices'
    for i, name in enumerate(SOUNDS):
        files[name + ('.mid' if i < 16 else '.wav')] = MIDI if i < 16 else WAV
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

# GameScreen.soundNames; a null name becomes "null.mid"
SOUNDS = [s.strip().strip('"') for s in re.search(r'soundNames = \(new String\[\] \{(.*?)\}',
          open(os.path.join(SRC, 'GameScreen.java')).read()).group(1).split(',')]

if __name__ == '__main__':
    main()
