#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources/res/ (run: python3 tools/make-res.py).

Art: PNGs of one flat colour (one colour per set), in the formats of GameCanvas's loaders:
image lists (loadImages: part 0 starts with a u16 count, records are u16 length + PNG, a list
goes on in <name>1, <name>2 ... at record boundaries), .img archives (loadImageArchive: s16
count, s16 length + PNG) and plain PNGs. Maps: /res/mapdata/<id>.dat and /res/event/<id>.map
for every map id in GameData.mapTable, built from the tables in GameData.java and the
openConnection pairs in GameCanvas.java. Sounds: one-note MIDI files for GameData.musicFiles.
"""
import ast, os, re, struct, sys, zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
RES = os.path.join(ROOT, 'src', 'main', 'resources', 'res')
SRC = os.path.join(ROOT, 'src', 'main', 'java', 'unnamed')


def write(path, data):
    path = os.path.join(RES, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def colour(name):
    c = zlib.crc32(name.encode())
    return bytes(64 + (c >> s & 0xFF) * 3 // 4 for s in (0, 8, 16))


def png(w, h, rgb):
    """1-bit palette PNG of one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' * (1 + (w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def image_list(name, count, size, sizes=None, per_part=16):
    """loadImages format, split into parts of at most per_part records."""
    sizes = sizes or {}
    recs = [png(*sizes.get(i, size), colour(name)) for i in range(count)]
    for part in range(0, count, per_part):
        data = struct.pack('>H', count) if part == 0 else b''
        for r in recs[part:part + per_part]:
            data += struct.pack('>H', len(r)) + r
        write('%s%d' % (name, part // per_part), data)


def archive(name, count, size=(20, 20)):
    """loadImageArchive format."""
    r = png(size[0], size[1], colour(name))
    write('mapimg/%s.img' % name, struct.pack('>h', count) + (struct.pack('>h', len(r)) + r) * count)


# Image lists: (count = largest index the drawing code uses + 1, usual size, sizes by index).
LISTS = {
    'menu/board': (4, (16, 16), {1: (32, 24), 2: (32, 24), 3: (8, 10)}),  # 1, 2: nine-slice 10/8
    'menu/digit': (17, (6, 8), {13: (5, 9), 14: (5, 9), 15: (16, 10), 16: (16, 10)}),
    'menu/mmtxt': (24, (48, 14), {}),
    'menu/logo': (4, (200, 80), {1: (40, 20), 2: (200, 40)}),
    'menu/title': (13, (240, 26), {0: (240, 112), 2: (240, 100), 3: (160, 40), 4: (240, 108),
                                   5: (114, 14), 6: (114, 14), 7: (114, 14), 8: (116, 30),
                                   9: (40, 14), 10: (156, 60), 11: (120, 12), 12: (100, 14)}),
    'menu/mainmenu': (3, (80, 84), {2: (90, 21)}),
    'menu/mview': (20, (60, 16), {}),
    'info/keyinfo': (6, (30, 14), {}),
    'info/puzzle': (8, (16, 15), {2: (8, 8), 3: (8, 8), 4: (50, 12), 5: (50, 12), 6: (50, 12),
                                  7: (50, 12)}),
    'info/dialog': (55, (16, 12), {2: (33, 22), 48: (30, 30), 49: (30, 30)}),
    'info/condition': (11, (20, 12), {}),
    'info/map': (3, (120, 100), {1: (120, 110), 2: (40, 8)}),  # 2: 4 frames 10 wide
    # display 0 is drawn at (3, 3) over the HUD, so it must end before the bars start at x 26
    'info/display': (32, (16, 16), {0: (22, 28), 30: (90, 11)}),  # 30: digits 9 wide
    'chara/npc': (32, (20, 30), {14: (16, 8)}),  # 14: 2 frames, clipped to width / 2
    'chara/view': (20, (100, 56), {}),
    'chara/effect': (48, (24, 24), {}),
    'chara/char': (54, (24, 32), {}),
    'monster/beffect': (4, (24, 24), {}),
    'monster/moneffect': (7, (24, 24), {6: (84, 21)}),  # 6: 4 frames 21 wide
}
MONSTER_FRAMES = 12  # drawActor* use frames 0..11 (kind 16: 5..8, kind 6: 5)
BACKS = {'combg1': (120, 47), 'combg2': (120, 47), 'bg1': (120, 146), 'bg2': (120, 146),
         'bg3': (120, 146), 'bg4': (120, 146), 'bg51': (120, 160), 'bg52': (120, 160),
         'bg6': (120, 204)}


def make_art(tile_sets, sceneries):
    for name, (count, size, sizes) in LISTS.items():
        image_list(name, count, size, sizes)
    for kind in range(20):
        image_list('monster/%d' % kind, MONSTER_FRAMES, (24, 30))
    for name, size in BACKS.items():
        write('mapimg/back/%s.png' % name, png(size[0], size[1], colour(name)))
    write('info/item.png', png(200, 100, colour('item')))  # 20 px icons, 10 a row
    for i in range(6):
        write('scene/sin%d.png' % i, png(200, 120, colour('sin%d' % i)))
    for t in tile_sets:
        archive('st%d' % t, 40)  # tileSetImages[0..39]
    for s in sceneries:
        archive('so%d' % s, 100)  # tileImages[0..99]
    archive('cst1', 20)  # tileSetImages[40..59]
    archive('cst2', 20)
    archive('ct', 10)  # tileSetImages[60..69]
    archive('co', 154)  # tileImages[100..253]


def midi():
    track = bytes([0, 0xC0, 0, 0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track))
            + track)


# ---- maps -------------------------------------------------------------------------------

def java_table(text, name):
    """Reads the array initialiser of `name` from Java source as nested Python lists."""
    m = re.search(r'\b%s\s*=\s*' % name, text)
    if not m:
        raise SystemExit('GameData.%s not found' % name)
    i, depth, out = m.end(), 0, []
    while True:
        c = text[i]
        if c == '"':
            j = text.index('"', i + 1)
            while text[j - 1] == '\\':
                j = text.index('"', j + 1)
            out.append(text[i:j + 1])
            i = j + 1
            continue
        if text.startswith('//', i):
            i = text.index('\n', i)
            continue
        if text.startswith('/*', i):
            i = text.index('*/', i) + 2
            continue
        if c == ';' and depth == 0:
            break
        depth += (c == '{') - (c == '}')
        out.append(c)
        i += 1
    s = ''.join(out)
    s = re.sub(r'new\s+\w+\s*(\[\s*\])+', '', s)
    s = re.sub(r'\((short|byte|int|char)\)', '', s)
    return ast.literal_eval(s.replace('{', '[').replace('}', ']'))


TOWNS = {0: 11, 1: 42, 2: 91, 3: 51, 4: 52, 5: 121}  # townIndexOf
SHOPS = (3, 11, 12)  # tryInteract: NPC 3 trades (state 104), 11 mixes (102), 12 repairs (103)
FLOOR, WALL, PLATFORM = 1, 2, 3  # mapTiles: 0 empty, any other value solid
LADDER, LADDER_TOP, ROPE, DOOR, PICKUP, EMPTY = 153, 154, 119, 152, 160, 255  # tileIds
W, H = 30, 16  # at least the 240x320 screen; the map-11 intro starts the player at x 520


def make_maps(gamedata):
    gd = open(gamedata, encoding='utf-8').read()
    gc = open(os.path.join(SRC, 'GameCanvas.java'), encoding='utf-8').read()
    table = java_table(gd, 'mapTable')
    quests = java_table(gd, 'questHeaders')
    items = java_table(gd, 'mapItems')
    spawns = java_table(gd, 'spawnPoints')
    ids = [r[0] for r in table]
    special = [i for i in ids if i > 140]
    links = {i: [] for i in ids}

    def link(a, b):
        if a in links and b in links and a != b and b not in links[a]:
            links[a].append(b)
            links[b].append(a)
    origin = {}  # special map -> the map whose door table row detours into it
    pairs = [(r[0], r[1]) for r in table] + [tuple(map(int, p)) for p in
                                             re.findall(r'openConnection\((\d+),\s*(\d+)\)', gc)]
    for a, b in pairs:
        if b > 140 and a <= 140:
            origin.setdefault(b, a)
        elif a > 140 and b <= 140:
            origin.setdefault(a, b)
        elif b:
            link(a, b)
    plain = [i for i in ids if i <= 140]
    for k, i in enumerate(plain):
        # A map that no table row links gets a door to its neighbour in mapTable order; a map
        # that detours into a special map gets two, so the player can pass through it.
        for j in (k - 1, k + 1):
            if len(links[i]) < (2 if i in origin.values() else 1) and 0 <= j < len(plain):
                link(i, plain[j])
    npcs = {}
    for q in quests:
        for slot, npc in ((q[5], q[6]), (q[7], q[8])):
            if slot in TOWNS and TOWNS[slot] in links:
                npcs.setdefault(TOWNS[slot], set()).add(npc & 15)
    sets, scen = set(), set()
    order = sorted(ids)
    for n, mid in enumerate(order):
        ground = 13
        if mid == 11:
            ground = 8  # initTutorial: posX 520, posY 160 in a mode that caps posY at 160
        if mid > 140:
            ground = max(7, min(H - 1, spawns[(mid - 141) * 4 + 1] // 20))  # player spawn y
        town = mid in TOWNS.values()
        tile_set = 1 + n % 8 if mid != 131 else 9  # 9: overlay set cst1 on scenery 2
        scenery = (1 if town else 2 + n % 5) if mid != 131 else 2
        if tile_set == mid + 1:
            tile_set = 8
        sets.add(tile_set)
        scen.add(scenery)
        flags = bytearray(W * H)
        tiles = bytearray([EMPTY]) * (W * H)
        ev = [0] * (W * H)

        def put(x, y, f=None, t=None, e=None):
            c = y * W + x
            if f is not None:
                flags[c] = f
            if t is not None:
                tiles[c] = t
            if e is not None:
                ev[c] = e
        shelf = ground - 5
        for x in range(W):
            for y in range(ground, H):
                put(x, y, FLOOR)
        for y in range(ground):
            put(0, y, WALL)
            put(W - 1, y, WALL)
        for x in range(8, 22):
            put(x, shelf, FLOOR)
        for y in range(shelf - 2, ground):  # ladder beside the shelf's left end, one row above it
            put(7, y, t=LADDER_TOP if y == shelf - 2 else LADDER)
        for y in range(shelf - 1, ground):  # rope beside the shelf's right end
            put(22, y, t=ROPE)
        row = ground - 1
        free = [x for x in (13, 15, 17, 19, 24, 11, 26, 9, 21) if 0 < x < W - 1]
        doors = [2, 27, 4, 25, 9, 20, 11, 18]
        targets = [origin[mid]] if mid > 140 else links[mid]
        if len(targets) > len(doors):
            raise SystemExit('map %d: too many doors' % mid)
        for x, to in zip(doors, targets):
            put(x, row, t=DOOR, e=0x2000 | to)
            for d in (x - 1, x, x + 1):
                if d in free:
                    free.remove(d)
        spots = [(x, row) for x in free] + [(x, shelf - 1) for x in (10, 12, 14, 16, 18, 20)]
        for it in items:
            if it[0] == mid and it[1] >= 0:
                x, y = it[1] % W, it[1] // W
                if not (0 < x < W - 1 and y + 1 < H and flags[it[1]] == 0 and flags[it[1] + W]
                        and ev[it[1]] == 0):
                    raise SystemExit('mapItems: cell %d of map %d is not a free floor cell' % (it[1], mid))
                put(x, y, t=PICKUP, e=0x1001)
                if (x, y) in spots:
                    spots.remove((x, y))
        if town:
            for npc in sorted(npcs.get(mid, ())) + [n for n in SHOPS if n not in npcs.get(mid, ())]:
                x, y = spots.pop(0)
                put(x, y, e=0x3000 | npc)
        elif mid > 140:
            x, y = spots.pop(0)
            put(x, y, e=0x4000 | (15 + special.index(mid) % 5))
        else:
            for j in range(3):
                x, y = spots.pop(0)
                put(x, y, e=0x4000 | (n * 3 + j) % 15)
        extra = {22: 0x1000, 43: 0x1000, 41: 0x1002, 71: 0x1003}  # event, treasure, key
        if mid in extra:
            x, y = spots.pop(0)
            put(x, y, t=PICKUP + 1, e=extra[mid])
        if mid in (131, 41):  # moving platform at the rope top: 131 cols 23..27, 41 rows down 3
            put(25, shelf, PLATFORM, e=0x5000 | (0x403 if mid == 41 else 0x122))
        write('mapdata/%d.dat' % mid, bytes([tile_set, scenery, W, H, 0, 0]) + flags + tiles)
        write('event/%d.map' % mid, b''.join(struct.pack('>h', v) for v in ev))
    names = java_table(gd, 'musicFiles')
    for i, name in enumerate(names):
        write('sound/' + name, midi() if i <= 1 else b'#!AMR\n\x7c')
    return sets, scen


if __name__ == '__main__':
    gamedata = sys.argv[1] if len(sys.argv) > 1 else os.path.join(SRC, 'GameData.java')
    if os.path.exists(gamedata):
        make_art(*make_maps(gamedata))
    else:
        print('GameData.java missing: art only')
        make_art(range(1, 10), range(1, 7))
        for n in ('0.mid', '1.mid'):
            write('sound/' + n, midi())
