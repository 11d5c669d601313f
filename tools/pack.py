#!/usr/bin/env python3
"""Packs the text sources in data/ into the game's resources: python3 tools/pack.py OUTDIR

A library is: u16 count+1, then count+1 u32 offsets (the last one is the total size), then the
entries; all numbers little-endian. Art and sound are blank placeholders (transparent frames,
blank images, silence); strings, tables and holes come from data/.
"""
import math, os, struct, sys, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
DATA = os.path.join(ROOT, 'data')
LANGUAGES = ['en', 'fr', 'de', 'es', 'it']


def library(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(entries)


def read_strings(code):
    path = os.path.join(DATA, 'strings', code + '.txt')
    if not os.path.exists(path):
        path = os.path.join(DATA, 'strings', 'en.txt')
    texts = []
    for n, line in enumerate(open(path, encoding='utf-8').read().split('\n')):
        if not line:
            continue
        index, _, text = line.partition('\t')
        assert int(index) == len(texts), '%s: index %s out of order' % (path, index)
        texts.append(text.replace('\\n', '\n'))
    return texts


def string_table(texts):
    # each string ends with a zero; the offsets are the positions after each terminator
    data, ends = b'', []
    for t in texts:
        data += t.encode('iso-8859-1') + b'\0'
        ends.append(len(data))
    return data, struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)


def read_tables():
    tables, name = {}, None
    for line in open(os.path.join(DATA, 'tables.txt'), encoding='utf-8'):
        line = line.split('#')[0].strip()
        if not line:
            continue
        if line.endswith(':'):
            name = line[:-1]
            tables[name] = []
        else:
            tables[name] += [int(v) for v in line.split()]
    return tables


def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    chunk = lambda kind, body: struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def banner(sizes):
    # u16 frames, u16 palette size, palette (ARGB), per frame w h x y, then the pixels (index 0: clear)
    head = struct.pack('<HHI', len(sizes), 1, 0)
    head += b''.join(struct.pack('<HHhh', *s) for s in sizes)
    return head + b''.join(bytes(w * h) for w, h, _, _ in sizes)


def texture(palettes, width=16, height=16):
    count = width * height
    fmt = (8 << 8) | ((count & 1) << 12)
    data = struct.pack('<HHHBH', count >> 1, width, height, palettes, fmt)
    data += b''.join(struct.pack('<H', 0x07e0 if p == 0 else 0xffff) for p in range(palettes))
    return data + bytes(count)


def midi(ticks):
    track = bytes([0x83, 0x60, 0x90, 60, 0]) + bytes([0x83, 0x60, 0xff, 0x2f, 0]) if ticks else bytes([0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(samples=800):
    body = bytes([128]) * samples
    return b'RIFF' + struct.pack('<I', 36 + len(body)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(body)) + body


def amr(frames=25):
    return b'#!AMR\n' + bytes([0x7c]) * frames


def sounds(tables):
    types = [1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 2, 2]
    entries = [wav() if t == 1 else amr() if t == 2 else midi(1) for t in types]
    entries.append(bytes(v & 255 for v in tables['slope']))
    for name in ('restitution', 'spring', 'friction', 'rolling', 'spin', 'lie'):
        entries.append(bytes(v & 255 for v in tables[name]))
    entries.append(b''.join(struct.pack('<H', v) for v in tables['speed'] + tables['loft']))
    return library(entries)


def main(out):
    os.makedirs(out, exist_ok=True)
    entries = []
    for code in LANGUAGES:
        entries += string_table(read_strings(code))
    write(out, 'sp', library(entries))
    black = png(176, 220, (0, 0, 0))
    for name in ('gameloft.png', 'splash.png', 'splash_menu.png'):
        write(out, name, black)
    # sheet 0: lies 0-5, club wheel 6-20, panels 21-24, spin arrows and dots 25-40,
    # menu cursor 41, line corner 42, the three looks 43-45, spinner 46-53
    sheet = [(24, 24, 4, 190)] * 6 + [(20, 20, -10, -10)] * 15 + [(176, 40, 0, 180), (60, 30, 116, 190), (16, 16, 0, 0), (48, 48, 128, 150)]
    sheet += [(10, 10, 150, 160)] * 16 + [(8, 8, 0, 0), (6, 6, 0, 0)] + [(32, 32, 0, 0)] * 3 + [(16, 16, -8, -8)] * 8
    write(out, 'sprites', library([banner(sheet), banner([(16, 16, 0, 0)])]))
    actions = [20] * 26
    actions[5], actions[12], actions[21] = 30, 22, 45
    table = struct.pack('<H', len(actions)) + b''.join(struct.pack('<H', f) for f in actions)
    write(out, 'actions', library([table, table]))
    write(out, 'textures', library([texture(1), texture(9)]))
    write(out, 'models', library([b'\0\0\0\0'] * 17))
    write(out, 'sounds', sounds(read_tables()))
    write(out, 'musics', library([midi(1) for _ in range(4)]))
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import holes
    write(out, 'levels', library(holes.build(os.path.join(DATA, 'levels', 'plan.txt'))))


def write(out, name, data):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else 'target/classes')
