"""Writes the boot data: /Var in the order GameThread's state 0 reads it, the sound prompt and intro
placeholder images (flat single-colour PNGs of the sizes the drawing code implies) and sound1.mid."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(name, w, h, rgb):
    """A flat single-colour PNG; a fourth component is the colour's alpha."""
    row = b'\0' + bytes(rgb) * w
    raw = zlib.compress(row * h)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if len(rgb) == 4 else 2, 0, 0, 0)) + chunk(b'IDAT', raw) + chunk(b'IEND', b'')
    open(os.path.join(HERE, name), 'wb').write(data)


def midi(name):
    """A tiny valid MIDI file: one track, one note."""
    track = bytes([0x00, 0x90, 0x3c, 0x40, 0x60, 0x80, 0x3c, 0x40, 0x00, 0xff, 0x2f, 0x00])
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    open(os.path.join(HERE, name), 'wb').write(data)


class Out:
    """DataLoader's formats: int, short, UTF string, int array as a count then the ints."""
    def __init__(self):
        self.b = b''
    def i(self, *vs):
        for v in vs:
            self.b += struct.pack('>i', v)
    def s(self, *vs):
        for v in vs:
            e = v.encode('utf-8')
            self.b += struct.pack('>H', len(e)) + e
    def a(self, vs):
        self.i(len(vs), *vs)
    def h(self, *vs):
        for v in vs:
            self.b += struct.pack('>h', v)


def var():
    o = Out()
    o.i(0)                      # platform
    o.i(0, 0, 0)
    o.s(*[''] * 9)
    o.i(10)                     # mapCols
    o.i(0, 0, 0)
    o.i(0, 4, 8, 6, 0)          # boardSize, padding, tileRows, tileCols, startX
    o.i(0, 0, 0, 0)
    o.s(*[''] * 4)
    o.s(*['0'] * 4)
    o.i(*[0] * 7)
    o.s('0', '0')
    o.i(0, 0, 0, 0)
    o.a([])
    o.i(24, 24, 0)              # cellWidth, cellHeight, ready
    o.i(0, 0, 0, 0)
    o.s('')
    o.a([])                     # tileData
    o.a([])
    o.a([])
    o.a([])                     # actor table
    o.a([])
    o.a([])
    o.h(0, 0, 0)                # shortParams
    o.i(*[0] * 11)
    o.i(0)                      # timeLimit
    o.i(0, 0, 0, 0)
    o.s('sound1.mid')           # stageSong
    o.i(0)
    o.i(0)                      # startDelay
    o.i(0, 0)
    open(os.path.join(HERE, 'Var'), 'wb').write(o.b)


if __name__ == '__main__':
    var()
    midi('sound1.mid')
    png('sound_title.png', 120, 30, (200, 120, 40))
    png('sound_icon.png', 40, 30, (230, 230, 230))
    png('bar_on.png', 20, 30, (255, 144, 0))
    png('bar_off.png', 20, 30, (90, 90, 90))
    png('key_left.png', 30, 20, (60, 160, 60))
    png('key_back.png', 30, 20, (160, 60, 60))
    png('hint.png', 150, 16, (120, 120, 200))
    png('splash_bg.png', 240, 320, (30, 30, 80))
    png('sound_off.png', 40, 40, (80, 80, 80))
    png('sound_1.png', 40, 40, (200, 200, 60))
    png('sound_2.png', 40, 40, (200, 160, 60))
    png('sound_3.png', 40, 40, (200, 120, 60))
    # the side panels lie over the gauges, so their placeholder lets them show through
    png('hud_panel.png', 30, 98, (70, 50, 40, 80))
    png('hud_badge.png', 30, 14, (200, 180, 60))
    png('hud_gauge.png', 16, 72, (40, 40, 40))
    png('hud_buttons.png', 32, 14, (150, 150, 150))
    png('hud_bar_frame.png', 150, 26, (70, 50, 40))
    png('hud_bar_tile.png', 16, 7, (40, 40, 40))
    png('hud_bar_end.png', 43, 7, (120, 90, 60))
    png('digits_small.png', 60, 8, (255, 255, 255))
    png('digits_large.png', 100, 14, (255, 220, 0))
    png('arrows.png', 18, 13, (255, 255, 255))
