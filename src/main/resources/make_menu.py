#!/usr/bin/env python3
"""Writes the in-game menu's data: /Task and the flat placeholder images of the menus and prompts.
The help page shows the title's /Help (make_title.py); cursorImage is the title's cursor.png."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(name, w, h, rgb):
    """A flat single-colour w x h PNG."""
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def utf(text):
    """DataOutputStream.writeUTF (no NUL or supplementary characters here)."""
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# Sizes from MenuRenderer's drawing code (shared/analysis/resources.md section 4).
png('menu_tile.png', 24, 24, (161, 130, 96))          # backgroundTile, 24 px steps
png('menu_border.png', 144, 26, (120, 80, 40))        # borderImage, 3 parts of 48x26
png('menu_border_bottom.png', 144, 26, (90, 60, 30))  # borderBottomImage, same parts
png('menu_panel.png', 40, 24, (227, 208, 186))        # panelTileImage, edges 0-10 / 30-40
png('menu_title.png', 48, 19, (150, 0, 22))           # titleImage, half ornament (2 frames of 24x19)
png('menu_labels.png', 320, 21, (60, 40, 20))         # menuLabelsImage, 8 frames of 40x21
png('menu_icons.png', 44, 11, (255, 220, 0))          # iconsImage, 11x11 cells 0-3
png('menu_button.png', 27, 27, (80, 50, 30))          # buttonImage
png('menu_button_icon.png', 9, 9, (255, 255, 255))    # buttonIconImage
png('menu_digits.png', 80, 12, (255, 255, 255))       # digitsImage, digits of 8x12
png('menu_symbols.png', 16, 11, (255, 255, 255))      # symbolsImage, slash at (11, 0, 5, 11)
png('menu_result.png', 32, 32, (0, 160, 60))          # resultIcon, at (55, 125)
png('menu_status.png', 240, 80, (110, 90, 70))        # statusImage, at (0, 64)
png('load_prompt.png', 120, 60, (60, 60, 90))         # loadImage of the field load prompt

# /Task: short count; per task UTF name, UTF description, short counter, short value.
# A task is current while story counter `counter` holds `value`.
tasks = [
    ('寻找村长', '到村子北边找村长问话', 40, 0),
    ('收集草药', '在野外采集三株草药', 41, 0),
    ('击退山贼', '打败村口的山贼', 40, 1),
]
with open(os.path.join(HERE, 'Task'), 'wb') as f:
    f.write(struct.pack('>h', len(tasks)))
    for name, description, counter, value in tasks:
        f.write(utf(name) + utf(description) + struct.pack('>hh', counter, value))
