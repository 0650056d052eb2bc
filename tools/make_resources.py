#!/usr/bin/env python3
"""Writes the game's resources to src/main/resources: the banks /r, /p and /m and the songs /a0 to
/a3. The art is flat-colour placeholder, the songs are short MIDI tunes.

Bank layout (big-endian, as DataInputStream reads it): the PNG images, then one rectangle per frame
(byte image, shorts x, y, width, height), then the entries. Images and entries are an int length
and that many bytes.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, bands):
    """A PNG width pixels wide made of horizontal bands, each (height, 0xRRGGBB) of one colour."""
    rows = b''
    for height, rgb in bands:
        rows += (b'\0' + struct.pack('>I', rgb)[1:] * width) * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    height = sum(h for h, _ in bands)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def entry(data):
    return struct.pack('>I', len(data)) + data


def bank(name, images, frames, entries):
    data = b''.join(entry(i) for i in images)
    data += b''.join(struct.pack('>bhhhh', *f) for f in frames)
    data += b''.join(entry(e) for e in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


def midi(notes):
    """A format 0 MIDI file that plays the notes, a quarter note each."""
    track = b'\x00\xc0\x50'
    for note in notes:
        track += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Help lines shown by the third main-menu entry, ten to a page.
HELP = [
    '操作说明',
    '方向键或2468：移动',
    '1379：斜向移动',
    '#键：下一个阵形',
    '*键：上一个阵形',
    '0键：能量满时放炸弹',
    '左软键：暂停',
    '暂停时确定键：继续',
    '暂停时右软键：退出',
    '吃到道具可增加僚机',
    '僚机越多能量恢复越快',
    '每20000分奖励一条命',
]

# Sprite groups of the 'p' bank: (first frame, last frame, width, height, colour). Each group is
# one image, and each of its frames is the whole image.
SPRITES = [
    (0, 2, 14, 14, 0xc04040), (3, 6, 16, 16, 0xffa000), (7, 9, 14, 14, 0xa040c0),
    (10, 12, 14, 14, 0x8030b0), (13, 15, 14, 14, 0x602090), (16, 18, 16, 16, 0x40a040),
    (19, 20, 20, 16, 0x2080a0), (21, 21, 12, 12, 0xa0a040), (22, 27, 12, 12, 0x808080), (28, 28, 12, 12, 0xa06040), (29, 29, 10, 10, 0x40ff80),
    (30, 30, 10, 10, 0xffff00), (31, 31, 10, 10, 0xffc000), (32, 34, 16, 16, 0x308030), (35, 35, 12, 12, 0x909030),
    (36, 36, 12, 12, 0x905030), (37, 37, 12, 12, 0x704020), (38, 39, 10, 10, 0xd06080),
    (40, 40, 12, 12, 0x60c0c0), (41, 41, 8, 3, 0xffff80), (42, 42, 12, 12, 0x40a0a0),
    (43, 46, 10, 10, 0xc0c0c0), (47, 48, 16, 10, 0x80e0ff), (49, 50, 16, 10, 0x60d0ff),
    (51, 52, 16, 10, 0x40c0ff), (53, 54, 8, 8, 0x40ff40), (55, 55, 8, 8, 0xff4040),
    (56, 57, 5, 5, 0xff8080), (58, 59, 10, 10, 0xe070a0), (60, 60, 12, 12, 0x50b0b0),
    (61, 61, 8, 3, 0xffff80), (62, 62, 12, 12, 0x309090), (63, 67, 4, 4, 0xffffff),
    (68, 68, 10, 4, 0xff60ff), (69, 70, 6, 6, 0xff6060),
]


# Script ops (Actor.runScript) by name.
LOOP, REPEAT, CUE, RADIUS, FORWARD, DOWN, MOVE, ORBIT = 2, 3, 4, 6, 8, 9, 10, 12
FRAME, CYCLE, NEXT_FRAME, HALF_W, HALF_H, HP, POINTS = 19, 20, 21, 22, 23, 24, 25
HIDE, ARMOUR, OFF_EDGE, FLAGS, LEAVE, FIRE_EVERY, CONTACT, EVENT = 26, 27, 28, 30, 31, 33, 35, 37
# Flag bits: 1 removed off the playfield, 2 armour, 8 shooter, 16 hurts options, 32 piercing.


def loop(times, *ops):
    """A frame that runs ops once a tick, times ticks in all."""
    return [(LOOP, times)] + list(ops) + [(REPEAT, 0)]


def body(hp, points, half_w, half_h, flags):
    return [(FLAGS, flags), (HP, hp), (POINTS, points), (HALF_W, half_w), (HALF_H, half_h), (CONTACT, 1)]


# Scripts by index: (follow-up script, frames); each frame is the ops of one tick.
SCRIPTS = {
    0: (0, [[(0, 0)]]),
    1: (1, [[(ARMOUR, 1), (FRAME, 0)], [(NEXT_FRAME, 1)], [(NEXT_FRAME, 1)], [(NEXT_FRAME, 1)], [(LEAVE, 0)]]),
    2: (2, [[(CONTACT, 1), (HALF_W, 4), (HALF_H, 2), (FORWARD, 8)]]),
    3: (3, [[(CONTACT, 1), (HALF_W, 2), (HALF_H, 2), (MOVE, 0)]]),
    4: (4, [[(FLAGS, 19), (CONTACT, 1), (HALF_W, 2), (HALF_H, 2), (MOVE, 0)]]),
    5: (30, [[(FLAGS, 3), (CONTACT, -1), (HALF_W, 6), (HALF_H, 6), (FORWARD, 1)]]),
    6: (19, [body(1, 2, 4, 4, 1) + [(FORWARD, 3)]]),
    7: (20, [body(1, 2, 4, 4, 17) + [(DOWN, 2)]]),
    8: (8, [[(FLAGS, 32), (CONTACT, 4), (HALF_W, 5), (HALF_H, 3), (FORWARD, 8)]]),
    9: (30, [[(FLAGS, 3), (CONTACT, -3), (FRAME, 0), (HALF_W, 6), (HALF_H, 6), (FORWARD, 1)]]),
    10: (19, [body(1, 2, 4, 4, 1) + [(FORWARD, 3)]]),
    11: (21, [body(1, 2, 4, 4, 1) + [(CYCLE, 0x01), (FORWARD, 2), (DOWN, 1)]]),
    12: (30, [[(FLAGS, 3), (CONTACT, -2), (FRAME, 1), (HALF_W, 6), (HALF_H, 6), (FORWARD, 1)]]),
    13: (48, [body(2, 8, 6, 6, 3), loop(30, (CYCLE, 0x05), (FORWARD, 2)), [(EVENT, 68)]]),
    14: (48, [body(2, 3, 5, 5, 1), loop(25, (CYCLE, 0x03), (FORWARD, 2)), [(EVENT, 58)]]),
    15: (15, [[(CONTACT, 0), (HIDE, 1)], [(LEAVE, 0)]]),
    16: (16, [[(CONTACT, 0), (HIDE, 1)], [(LEAVE, 0)]]),
    17: (17, [[(FLAGS, 1), (HP, 1), (HALF_W, 3), (HALF_H, 3), (FORWARD, 1), (DOWN, 1)]]),
    18: (18, [[(LEAVE, 0)]]),
    19: (19, [[(FORWARD, 3)]]),
    20: (20, [[(DOWN, 2), (FORWARD, 1)]]),
    21: (21, [[(CYCLE, 0x01), (FORWARD, 2), (DOWN, 1)]]),
    # The carrier turns into its follow-up event at the cue, or leaves without one.
    22: (48, [body(4, 5, 6, 6, 1) + [(FORWARD, 2)], loop(20, (FORWARD, 2)), [(CUE, 1)]]),
    # A follow-up skips the op after its first tick, so a spare op stands there.
    23: (48, [body(3, 6, 6, 6, 9) + [(FIRE_EVERY, 16)], [(0, 0)], loop(40, (CYCLE, 0x01))]),
    24: (25, [body(3, 8, 6, 6, 8) + [(FIRE_EVERY, 40), (EVENT, 101)]]),
    25: (48, [loop(100, (RADIUS, 40), (ORBIT, 3))]),
    26: (27, [body(10, 30, 7, 7, 9) + [(FIRE_EVERY, 25), (FORWARD, 1)]]),
    27: (27, [[(FORWARD, 1)]]),
    28: (28, [loop(10, (FORWARD, 2), (DOWN, 1)), loop(10, (FORWARD, 2), (DOWN, -1))]),
    30: (30, [[(FORWARD, 1)]]),
    31: (27, [[(FRAME, 1), (FORWARD, 1)], [(FRAME, 2), (FORWARD, 1)], [(FRAME, 0), (FORWARD, 1)]]),
    33: (34, [body(1, 1, 3, 3, 17) + [(CYCLE, 0x01), (FORWARD, 3)]]),
    34: (34, [[(CYCLE, 0x01), (FORWARD, 3)]]),
    37: (28, [body(2, 5, 6, 6, 1) + [(EVENT, 111), (FORWARD, 2)]]),
    38: (28, [body(2, 5, 6, 6, 9) + [(FIRE_EVERY, 30), (EVENT, 111), (FORWARD, 2)]]),
    40: (28, [[(NEXT_FRAME, 1), (FORWARD, 2)], [(NEXT_FRAME, -1), (FORWARD, 2)]]),
    41: (43, [body(6, 10, 8, 8, 9) + [(FIRE_EVERY, 16), (FORWARD, 2)], loop(20, (FORWARD, 2))]),
    42: (43, [body(6, 10, 8, 8, 9) + [(FIRE_EVERY, 12), (FORWARD, 2)], loop(20, (FORWARD, 2))]),
    43: (48, [loop(60, (EVENT, 102))]),
    45: (46, [body(8, 20, 10, 8, 9) + [(FIRE_EVERY, 14), (FORWARD, 2)], loop(20, (FORWARD, 2))]),
    46: (47, [loop(24, (FRAME, 0), (DOWN, 1))]),
    47: (48, [loop(24, (FRAME, 0), (DOWN, -1))]),
    48: (48, [[(OFF_EDGE, 1), (FORWARD, 2)]]),
}
# Default scripts of the types started without one: 4 the ship's shot, 7 a burst projectile, 8
# the bomb's shot.
TYPE_SCRIPTS = {4: 2, 7: 4, 8: 8}


def scripts_stream():
    count = max(SCRIPTS) + 1
    blocks, ops = b'', []
    for index in range(count):
        follow, frames = SCRIPTS.get(index, SCRIPTS[0])
        code = [(-op if i < len(frame) - 1 else op, arg) for frame in frames for i, (op, arg) in enumerate(frame)]
        blocks += struct.pack('>hbb', len(ops), follow, len(code))
        ops += code
    data = struct.pack('>hhh', 23, count, len(ops))
    data += b''.join(struct.pack('>bbh', 0, TYPE_SCRIPTS.get(t, 0), 0) for t in range(23))
    data += blocks + bytes(op & 255 for op, _ in ops) + bytes(arg & 255 for _, arg in ops)
    return data


def formation(slot):
    """Formation 0 trails the ship like a snake; the others use the pattern kinds 1, 2, 4 and 16,
    bit 64 reversing every other slot's turn."""
    angle = slot * 45

    def at(x, y, a, kind):
        return struct.pack('>hhhb', x * 256, y * 256, a, kind | (64 if slot % 2 else 0) if kind else 0)
    return [
        at(-8 - 6 * (slot // 2), 5 if slot % 2 else -5, 0, 0),
        at(round(24 * math.cos(math.radians(angle))), round(24 * math.sin(math.radians(angle))), angle, 1),
        at(12, slot * 8 - 28, 0, 2),
        at(16 + 4 * slot, slot * 6 - 21, 0, 4),
        at(0, 16 + 4 * slot if slot % 2 else -16 - 4 * slot, 0 if slot < 4 else 90, 16),
        at(20, slot * 8 - 28, angle, [1, 1, 2, 2, 4, 4, 16, 16][slot]),
    ]


def patterns_stream():
    return b''.join(formation(slot)[f] for f in range(6) for slot in range(8))


# Level events: (entry, tick in the entry, type, script, y in px; negative y enters from the left,
# 0 attaches a follow-up to the enemy spawned just before).
LEVELS = [
    [(0, 20, 20, 38, 30), (0, 35, 20, 37, 60), (0, 50, 20, 38, 90), (0, 70, 15, 5, 64),
     (0, 100, 17, 26, 50), (0, 130, 16, 9, 40), (0, 135, 16, 12, 80),
     (1, 10, 21, 41, 40), (1, 80, 15, 5, 100), (1, 100, 14, 22, 70), (1, 100, 10, 23, 0),
     (2, 10, 19, 14, 60), (2, 40, 20, 38, 30), (2, 50, 20, 37, 100), (2, 90, 13, 13, 64),
     (3, 10, 22, 45, 40), (3, 100, 16, 9, 60),
     (4, 30, 20, 37, 50), (4, 60, 20, 38, 80), (4, 120, 2, 18, 64)],
    [(0, 20, 15, 5, 64), (0, 40, 20, 37, 30), (0, 50, 20, 38, 90)]
    + [(0, 80, 12, 24, row + 1) for row in range(8)]
    + [(1, 60, 21, 42, 90), (1, 100, 16, 12, 50),
       (2, 10, 14, 22, 40), (2, 10, 10, 23, 0), (2, 60, 19, 14, 90), (2, 100, 17, 26, 64),
       (3, 10, 22, 45, 80), (3, 90, 13, 13, 40),
       (4, 20, 20, 37, -40), (4, 40, 20, 38, -90), (4, 120, 2, 18, 64)],
    [(0, 20, 20, 38, 40), (0, 25, 20, 38, 90), (0, 60, 15, 5, 64), (0, 90, 21, 41, 30),
     (0, 120, 16, 9, 100),
     (1, 10, 22, 45, 60), (1, 60, 17, 26, 100), (1, 90, 19, 14, 40),
     (2, 10, 14, 22, 90), (2, 10, 10, 23, 0), (2, 50, 13, 13, 30), (2, 80, 15, 5, 64),
     (2, 120, 16, 12, 64)]
    + [(3, 10, 12, 24, row + 1) for row in range(8)]
    + [(4, 10, 21, 42, 100), (4, 50, 20, 37, -30), (4, 130, 2, 18, 64)],
]


def level_stream(events):
    """Five entries of 150 ticks, scrolling 1 px a tick, then the events in time order."""
    data = struct.pack('>BH', 5, len(events)) + struct.pack('>bhb', 1, 150, 0) * 5
    for _, tick, kind, script, y in sorted(events, key=lambda e: (e[0], e[1])):
        data += struct.pack('>bbhh', kind, script, y, tick)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    # 'r': one image holding the three level backgrounds, the title and the ranking screen.
    screens = [(156, 0x102040), (156, 0x201030), (156, 0x103020), (220, 0x204080), (220, 0x402010)]
    frames, y = [], 0
    for height, _ in screens:
        frames.append((0, 0, y, 176, height))
        y += height
    sines = b''.join(struct.pack('>h', round(1024 * math.sin(math.radians(a)))) for a in range(360))
    help_lines = struct.pack('>h', len(HELP)) + b''.join(utf(line) for line in HELP)
    bank('r', [png(176, screens)], frames, [
        sines, png(12, [(11, 0x80e0ff)]), png(20, [(16, 0x40ff40)]), png(20, [(16, 0x808080)]),
        png(9, [(121, 0xffffff)]), png(54, [(7, 0x40c0ff)]),
        scripts_stream(), patterns_stream(), help_lines])
    # 'p': the sprites.
    images, frames = [], []
    for index, (first, last, w, h, rgb) in enumerate(SPRITES):
        images.append(png(w, [(h, rgb)]))
        frames += [(index, 0, 0, w, h)] * (last - first + 1)
    assert len(images) == 35 and len(frames) == 71
    bank('p', images, frames, [])
    # 'm': the three levels.
    bank('m', [], [], [level_stream(events) for events in LEVELS])
    for song, notes in enumerate([[60, 64, 67, 72], [62, 65, 69, 74], [64, 67, 71, 76], [57, 60, 64, 69]]):
        with open(os.path.join(OUT, 'a%d' % song), 'wb') as f:
            f.write(midi(notes))


if __name__ == '__main__':
    main()
