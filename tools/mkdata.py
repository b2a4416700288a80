#!/usr/bin/env python3
"""Makes every binary data file under src/main/resources: the script table and scripts (from
tools/scripts/*.txt), the sprite sheets (.an tables and their .p images), the images, the maps
and the silent music. Art and music are blank placeholders: one plain colour per file.
Run from the project root: python3 tools/mkdata.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def out(path, data):
    path = os.path.join(RES, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(w, h, pixel):
    """pixel(x, y) -> (r, g, b)"""
    raw = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255)


def plain(w, h, c):
    col = rgb(c)
    return png(w, h, lambda x, y: col)


def sheet(name, fw, fh, frame_counts, color, feet=False, anchor=(0, 0)):
    """frame_counts: frames per action. Map sheets draw from the top-left, battle and mini-game
    sheets from the feet point (frame offset w/2, h)."""
    fx, fy = (fw // 2, fh) if feet else (0, 0)
    data = struct.pack('>hhhb', fw, fh, 0, len(frame_counts))
    for d in frame_counts:
        data += struct.pack('>hhhhhh', d, fw, fx, fy, anchor[0], anchor[1])
    out('/action/%s.an' % name, data)
    out('/action/%s.p' % name, plain(fw * max(frame_counts), fh * len(frame_counts), color))


def script(name, text):
    data = b''
    for line in text.splitlines():
        if not line.strip() or line.startswith('#'):
            continue
        if line.startswith('\\x'):
            line = chr(int(line[2:4], 16)) + line[4:]
        data += utf(line.replace('\\n', '\n'))
    out('/script/' + name, data)


def tilemap(name, cols, rows, layers, blocked):
    data = utf('tiles') + struct.pack('>hhhhb', 24, 24, cols, rows, len(layers))
    for layer in layers:
        data += bytes(layer)
    data += bytes(blocked)
    out(name, data)


def grid(cols, rows, f):
    return [f(i % cols, i // cols) for i in range(cols * rows)]


def main():
    names = ['money', 'keyNum', 'lv', 'isST', 'guai', 'intro', 'answer', 'fight', 'game', 'farmOpen', 'again']
    out('/script.tbd', struct.pack('>i', len(names)) + b''.join(utf(n) for n in names))
    src = os.path.join(os.path.dirname(__file__), 'scripts')
    for f in sorted(os.listdir(src)):
        with open(os.path.join(src, f), encoding='utf-8') as fh:
            script(f[:-4] + '.s', fh.read())

    # map people: actions 0-3 walk up/down/left/right, 4-7 other moves
    sheet('m_hero', 24, 32, [2] * 8, 0xe91e63)
    sheet('m_npc', 24, 32, [2] * 8, 0x3f51b5)
    sheet('m_beast', 24, 24, [2] * 8, 0x795548)
    sheet('m_sign', 24, 32, [1] * 8, 0x8d6e63)
    sheet('crop_r', 24, 24, [2], 0xf44336)
    sheet('crop_y', 24, 24, [2], 0xffeb3b)
    sheet('crop_b', 24, 24, [2], 0x2196f3)
    sheet('star', 24, 24, [2], 0xfff59d)
    sheet('ruin', 24, 24, [1], 0x5d4037)
    # battle: 0 stand, 1 run, 2 return, 3 attack, 4 cast, 5 hurt, 6 fall, 7 critical
    battle = [2, 2, 2, 4, 4, 2, 3, 4]
    sheet('hero', 40, 48, battle, 0xe91e63, True, (20, 24))
    sheet('pirate', 40, 48, battle, 0x607d8b, True, (20, 24))
    sheet('mouse', 32, 24, battle, 0x9e9e9e, True, (16, 12))
    sheet('dog', 36, 30, battle, 0x795548, True, (18, 15))
    sheet('hit', 32, 32, [4], 0xffffff, True)
    sheet('attack', 24, 24, [4], 0xffeb3b, True)
    sheet('fx1', 48, 48, [6], 0xff9800, True)
    sheet('fx2', 48, 48, [5, 5], 0x00bcd4, True)
    sheet('fx4', 48, 48, [5, 5, 5, 5], 0x9c27b0, True)
    sheet('loading', 32, 32, [4], 0xffc107, True)
    sheet('fcyz', 16, 16, [4], 0xffeb3b, True)
    # mini games: the rope of skip reaches frame 11
    games = {'breakfast': 0xff7043, 'lookforegg': 0xfff176, 'frog': 0x66bb6a, 'drivenail': 0x90a4ae,
             'killinsect': 0x8bc34a, 'beans': 0xa1887f, 'kickmouse': 0xbdbdbd, 'rush': 0xffab91, 'shakehands': 0xf48fb1,
             'sparrow': 0x8d6e63, 'firewood': 0xbcaaa4, 'cat': 0xffcc80, 'ball': 0x6d4c41, 'nanzhu': 0x42a5f5,
             'girl': 0xec407a, 'nixitiao': 0xab47bc}
    for g, c in games.items():
        sheet(g, 32, 32, [4] * 8, c, True)
    sheet('skip', 64, 16, [12], 0xffffff, True)

    tiles = [0x4caf50, 0xc8a064, 0x6d4c41, 0x2196f3]
    out('/img/0/tiles.png', png(96, 24, lambda x, y: rgb(tiles[x // 24])))
    out('/img/0/sunny.png', plain(32, 32, 0xffd600))
    for n, w, h, c in [('arrow', 12, 10, 0xffeb3b), ('hl0', 200, 40, 0x8d6e63), ('hl1', 180, 20, 0x5d4037),
                       ('hl2', 180, 20, 0xff8f00), ('time', 40, 24, 0x00bcd4), ('lotusleaf', 120, 40, 0x2e7d32),
                       ('xo', 48, 24, 0xffffff), ('fruit', 138, 276, 0xff5722)]:
        out('/img/1/%s.png' % n, plain(w, h, c))
    for n, c in [('feibi', 0xe91e63), ('cunzhang', 0x3f51b5), ('laonong', 0x4e342e), ('cunGu', 0xf06292), ('nuan', 0xff80ab)]:
        out('/img/1/%s.png' % n, plain(48, 64, c))
        out('/img/1/%s_d.png' % n, plain(48, 64, (c >> 1) & 0x7f7f7f))
    out('/img/4/num1.png', plain(120, 16, 0xffffff))
    out('/img/4/bg.png', plain(40, 40, 0x33691e))
    out('/img/4/djc.png', plain(240, 320, 0x37474f))
    for n, w, c in [('fight', 120, 0xff1744), ('go', 80, 0xffea00), ('ko', 80, 0xff1744), ('lost', 120, 0x9e9e9e),
                    ('ready', 120, 0x00e676), ('winner', 120, 0xffd600)]:
        out('/img/5/%s.png' % n, plain(w, 40, c))

    # village: fence border, a pond, a fence line with a gate; layer 1 draws the pond dry
    def village(x, y):
        if x in (0, 15) or y in (0, 19):
            return 2
        if 10 <= x <= 12 and 3 <= y <= 5:
            return 3
        if y == 12 and 2 <= x <= 9 and x != 5:
            return 2
        return 1 if x == 5 or y == 8 else 0
    vl = grid(16, 20, village)
    tilemap('/village.m', 16, 20, [vl, [1 if t == 3 else t for t in vl]], [1 if t in (2, 3) else 0 for t in vl])
    fl = grid(20, 16, lambda x, y: 2 if x in (0, 19) or y in (0, 15) else (1 if 3 <= x <= 14 and 5 <= y <= 13 else 0))
    tilemap('/nongchang.m', 20, 16, [fl], [1 if t == 2 else 0 for t in fl])

    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    for m in ('village', 'farm', 'battle'):
        out('/music/%s.mid' % m, midi)


main()
