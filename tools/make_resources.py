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
    (19, 20, 20, 16, 0x2080a0), (21, 21, 12, 12, 0xa0a040), (22, 24, 12, 12, 0x808080),
    (25, 27, 12, 12, 0x606060), (28, 28, 12, 12, 0xa06040), (29, 29, 12, 12, 0x805030),
    (30, 31, 12, 12, 0x4060c0), (32, 34, 16, 16, 0x308030), (35, 35, 12, 12, 0x909030),
    (36, 36, 12, 12, 0x905030), (37, 37, 12, 12, 0x704020), (38, 39, 10, 10, 0xd06080),
    (40, 40, 12, 12, 0x60c0c0), (41, 41, 8, 3, 0xffff80), (42, 42, 12, 12, 0x40a0a0),
    (43, 46, 10, 10, 0xc0c0c0), (47, 48, 16, 10, 0x80e0ff), (49, 50, 16, 10, 0x60d0ff),
    (51, 52, 16, 10, 0x40c0ff), (53, 54, 8, 8, 0x40ff40), (55, 55, 8, 8, 0xff4040),
    (56, 57, 5, 5, 0xff8080), (58, 59, 10, 10, 0xe070a0), (60, 60, 12, 12, 0x50b0b0),
    (61, 61, 8, 3, 0xffff80), (62, 62, 12, 12, 0x309090), (63, 67, 4, 4, 0xffffff),
    (68, 68, 10, 4, 0xff60ff), (69, 70, 6, 6, 0xff6060),
]


def scripts_stream():
    return struct.pack('>hhh', 23, 1, 1) + struct.pack('>bbh', 0, 0, 0) * 23 + struct.pack('>hbb', 0, 0, 1) + bytes([31, 0])


def patterns_stream():
    return b''.join(struct.pack('>hhhb', 0, 0, 0, 0) for _ in range(48))


def levels():
    return [struct.pack('>BH', 1, 0) + struct.pack('>bhb', 1, 750, 0) for _ in range(3)]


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
    bank('m', [], [], levels())
    for song, notes in enumerate([[60, 64, 67, 72], [62, 65, 69, 74], [64, 67, 71, 76], [57, 60, 64, 69]]):
        with open(os.path.join(OUT, 'a%d' % song), 'wb') as f:
            f.write(midi(notes))


if __name__ == '__main__':
    main()
