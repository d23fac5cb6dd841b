"""Writes the title screen's data: flat single-colour placeholder PNGs of the sizes GameCanvas.paint
implies for state 100, and the help and about texts (/Help, /About: an int count, then UTF lines)."""
import os, sys
sys.dont_write_bytecode = True
from make_boot import png, Out, HERE

HELP = ['方向键或2、4、6、8：', '  行走', '确定键或5：', '  对话、调查、攻击',
        '按住1至9、0、*、#：', '  施放技能', '在存档点按确定键：', '  存档',
        '右软键：打开菜单', '菜单中：', '  方向键选择', '  确定键或左软键确认', '  右软键返回']
ABOUT = ['角色扮演游戏', '版本 1.0', '', '感谢您的游玩！']


def text(name, lines):
    o = Out()
    o.i(len(lines))
    o.s(*lines)
    open(os.path.join(HERE, name), 'wb').write(o.b)


if __name__ == '__main__':
    png('title_bg.png', 240, 320, (40, 60, 110))
    png('title_logo.png', 80, 200, (200, 160, 60))
    png('title_text.png', 60, 30, (220, 220, 220))
    png('title_items.png', 176, 64, (110, 80, 50))       # 8 frames of 22x64
    png('title_items_on.png', 176, 64, (240, 200, 90))   # 8 frames of 22x64
    png('cursor.png', 116, 52, (250, 70, 70))            # 11x11 frames on the title, 58x52 in menus
    png('exit_prompt.png', 200, 120, (60, 90, 140))
    png('key_right.png', 30, 20, (160, 60, 60))
    png('exit_splash.png', 200, 150, (90, 40, 120))
    text('Help', HELP)
    text('About', ABOUT)
