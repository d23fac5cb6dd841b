"""Writes the in-game menu's data: /Task and flat single-colour placeholder PNGs of the menu pages and
field prompts, of the sizes MenuRenderer's drawing code implies. The help page shows the title's /Help
(make_title.py) and cursorImage is the title's cursor.png."""
import os, sys
sys.dont_write_bytecode = True
from make_boot import png, Out, HERE

# /Task: short count; per task UTF name, UTF description, short counter, short value.
# A task is current while story counter `counter` holds `value`.
TASKS = [('寻找村长', '到村子北边找村长问话', 10, 0),
         ('前往野外', '穿过北墙东头的门去野外', 10, 2),
         ('击退山贼', '打败野外的山贼', 11, 1)]

if __name__ == '__main__':
    png('menu_tile.png', 24, 24, (161, 130, 96))          # backgroundTile, placed at 24 px steps
    png('menu_border.png', 144, 26, (120, 80, 40))        # borderImage, 3 parts of 48x26
    png('menu_border_bottom.png', 144, 26, (90, 60, 30))  # borderBottomImage, the same parts
    png('menu_panel.png', 40, 24, (227, 208, 186))        # panelTileImage: edges 0-10, 30-40
    png('menu_title.png', 48, 19, (150, 0, 22))           # titleImage: half ornament, 24x19 frames
    png('menu_labels.png', 320, 21, (60, 40, 20))         # menuLabelsImage, 8 frames of 40x21
    png('menu_icons.png', 44, 11, (255, 220, 0))          # iconsImage, 11x11 cells 0-3
    png('menu_button.png', 27, 27, (80, 50, 30))          # buttonImage
    png('menu_button_icon.png', 9, 9, (255, 255, 255))    # buttonIconImage
    png('menu_digits.png', 80, 12, (255, 255, 255))       # digitsImage, digits of 8x12
    png('menu_symbols.png', 16, 11, (255, 255, 255))      # symbolsImage, slash at (11, 0, 5, 11)
    png('menu_result.png', 32, 32, (0, 160, 60))          # resultIcon, at (55, 125)
    png('menu_status.png', 240, 80, (110, 90, 70))        # statusImage, at (0, 64)
    png('load_prompt.png', 120, 60, (60, 60, 90))         # loadImage of the field load prompt
    o = Out()
    o.h(len(TASKS))
    for name, description, counter, value in TASKS:
        o.s(name, description)
        o.h(counter, value)
    open(os.path.join(HERE, 'Task'), 'wb').write(o.b)
