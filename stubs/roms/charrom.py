#!/usr/bin/env python3
# Makes the stand-in character ROMs of the VIC-20, C64 and C128 (vic20/, c64/ and c128/chargen.bin,
# 4K, the same layout on all) from a Debian console font: set 1 upper case and graphics, set 2
# lower and upper case, 128 screen codes each followed by their reverse. A graphic the font lacks
# is blank.
import gzip
import os

FONT = '/usr/share/consolefonts/Lat15-VGA8.psf.gz'


def read_font(path):
    """Glyph bitmaps of the font by the Unicode code points it maps to them."""
    data = gzip.open(path).read()
    if data[:2] == b'\x36\x04':
        mode, size = data[2], data[3]
        count = 512 if mode & 1 else 256
        glyphs = [data[4 + i * size:4 + (i + 1) * size] for i in range(count)]
        table, pos, width = data[4 + count * size:], 0, 2
    elif data[:4] == b'\x72\xb5\x4a\x86':
        words = [int.from_bytes(data[i:i + 4], 'little') for i in range(4, 32, 4)]
        _, header, flags, count, size, height, width = words
        glyphs = [data[header + i * size:header + (i + 1) * size] for i in range(count)]
        table, width = data[header + count * size:], 0
    else:
        raise SystemExit('not a PSF font: ' + path)
    assert size == 8, 'an 8x8 font is needed'
    by_code, glyph, pos = {}, 0, 0
    while glyph < count and pos < len(table):
        if width:   # PSF1: 16-bit code points, $FFFE starts a sequence, $FFFF ends the glyph
            c = int.from_bytes(table[pos:pos + 2], 'little')
            pos += 2
            if c == 0xffff:
                glyph += 1
            elif c == 0xfffe:
                while int.from_bytes(table[pos:pos + 2], 'little') != 0xffff:
                    pos += 2
            else:
                by_code.setdefault(c, glyphs[glyph])
        else:       # PSF2: UTF-8, $FE starts a sequence, $FF ends the glyph
            end = table.index(b'\xff', pos)
            for ch in table[pos:end].split(b'\xfe')[0].decode('utf-8'):
                by_code.setdefault(ord(ch), glyphs[glyph])
            pos, glyph = end + 1, glyph + 1
    return by_code


# screen codes $1B-$3F, common to both sets
PUNCT = '[£]↑← !"#$%&\'()*+,-./0123456789:;<=>?'
# $40-$7F of set 1; the graphics as the nearest box, block and card characters
GRAPHICS = ('─♠│────││╮╰╯└╲╱┌┐●─♥│╭╳○♣│♦┼▒│π◥'
            ' ▌▄▔▁▏▒▕▒◤▕├▗└┐▂┌┴┬┤▎▍▕▔▔▃✓▖▝┘▘▚')


def charset(font, lower):
    if lower:
        chars = '@abcdefghijklmnopqrstuvwxyz' + PUNCT + '─ABCDEFGHIJKLMNOPQRSTUVWXYZ┼▒│▒▒' + GRAPHICS[32:]
    else:
        chars = '@ABCDEFGHIJKLMNOPQRSTUVWXYZ' + PUNCT + GRAPHICS
    assert len(chars) == 128
    glyphs = [font.get(ord(c), bytes(8)) for c in chars]
    return b''.join(glyphs) + b''.join(bytes(b ^ 0xff for b in g) for g in glyphs)


font = read_font(FONT)
for machine in ('vic20', 'c64', 'c128'):
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), machine, 'chargen.bin')
    with open(out, 'wb') as f:
        f.write(charset(font, False) + charset(font, True))
