"""Writes the field's stage data in the formats DataLoader reads (big-endian, as DataInputStream):
/Stage (header, actor types, footprints, unit paths), /Frames (images, frames, animations, sprites,
portraits), /Hero, /Map1 and /Map2 (two small maps, cell size 24), /Events (triggers) and /Scripts
(ScriptRunner's bytecode), plus the flat single-colour PNGs the frames cut and field.mid."""
import os, struct, sys
sys.dont_write_bytecode = True
from make_boot import png, midi

HERE = os.path.dirname(os.path.abspath(__file__))


class Out:
    def __init__(self):
        self.b = b''
    def byte(self, *vs):
        for v in vs:
            self.b += struct.pack('>b', v)
    def short(self, *vs):
        for v in vs:
            self.b += struct.pack('>h', v)
    def int(self, *vs):
        for v in vs:
            self.b += struct.pack('>i', v)
    def utf(self, *vs):
        for v in vs:
            e = v.encode('utf-8')
            self.b += struct.pack('>H', len(e)) + e
    def save(self, name):
        open(os.path.join(HERE, name), 'wb').write(self.b)


# images: name, width, height, colour
IMAGES = [('f_grass.png', 24, 24, (58, 138, 58)), ('f_wall.png', 24, 24, (107, 90, 74)),
          ('f_road.png', 24, 24, (160, 128, 80)), ('f_hero.png', 20, 32, (32, 80, 208)),
          ('f_hero_step.png', 20, 32, (48, 112, 240)), ('f_npc.png', 20, 32, (208, 64, 64)),
          ('f_door.png', 24, 24, (128, 48, 0)), ('f_sign.png', 24, 24, (224, 192, 96)),
          ('f_portrait.png', 48, 48, (208, 128, 128)), ('f_save.png', 24, 24, (96, 160, 224))]
# frames: image, sx, sy, w, h, offset x, offset y, ticks, move dx, dy
EMPTY, GRASS, WALL, ROAD, HERO, HERO_STEP, NPC, DOOR, SIGN, SAVE = range(10)
FRAMES = [(0, 0, 0, 0, 0, 0, 0, 1), (0, 0, 0, 24, 24, 0, 0, 1), (1, 0, 0, 24, 24, 0, 0, 1), (2, 0, 0, 24, 24, 0, 0, 1),
          (3, 0, 0, 20, 32, -10, -28, 3), (4, 0, 0, 20, 32, -10, -28, 3), (5, 0, 0, 20, 32, 2, -8, 1),
          (6, 0, 0, 24, 24, 0, 0, 1), (7, 0, 0, 24, 24, 0, 0, 1), (9, 0, 0, 24, 24, 0, 0, 1)]
# animations: width, height, loops, frames. 0 hero stand, 1 hero walk, 2 hero pose of the hint scheme
ANIMS = [(20, 32, -1, [HERO]), (20, 32, -1, [HERO, HERO_STEP]), (20, 32, -1, [HERO_STEP])]


def images_and_frames(o, images, frames):
    """Writes the images (and their PNGs) and the frame table as DataLoader.readImages and
    readFrames read them; a frame here makes no move."""
    o.short(len(images))
    for name, w, h, rgb in images:
        png(name, w, h, rgb)
        o.utf(name)
    o.short(len(frames))
    for f in frames:
        o.byte(f[0])
        o.short(*f[1:8])
        o.byte(0, 0)


def frames():
    o = Out()
    images_and_frames(o, IMAGES, FRAMES)
    o.short(len(ANIMS))
    for w, h, loops, fs in ANIMS:
        o.short(w, h)
        o.byte(loops, len(fs))
        o.short(*fs)
    # one (empty) badge sprite per animation id: BattleRenderer badges the hero's animation id
    o.short(len(ANIMS))
    for i in range(len(ANIMS)):
        o.short(0, 0, 0)
        o.byte(1)
        o.short(EMPTY)
    o.short(1)      # portrait 0
    o.byte(8)
    o.save('Frames')


NPC_T, DOOR_T, SIGN_T = 0, 1, 2
DOOR_TYPE_ID = 200


def stage():
    o = Out()
    o.short(8, 8)                       # queue size, move-order slots
    o.short(1)                          # start map
    o.byte(10, 6, 2)                    # start row, column, facing (up)
    o.utf('field.mid')
    o.short(1, 1)                       # load plan: the layers
    o.short(4, 900, 901, 902, 903)      # stance slot ids
    # actor types: kind, sprite info, type id, template index, action, value
    types = [(1, 0, 100, 0, 0, NPC), (1, 0, DOOR_TYPE_ID, 0, 0, DOOR), (1, 0, 300, 0, 0, SIGN)]
    o.short(len(types))
    for t in types:
        o.byte(t[0])
        o.short(t[1], t[2], t[3])
        o.byte(t[4])
        o.short(t[5])
    o.short(1)                          # footprint 0: one blocking cell
    o.short(0, 0)
    o.byte(1, 1, 1)
    o.short(1, 999)                     # tracked types
    o.short(1, DOOR_TYPE_ID)            # tracked types linked through bossLinks: the doors
    o.short(1, -1)                      # unit path 0: the NPC standing, forever
    o.byte(1)
    o.short(NPC)
    o.save('Stage')


def hero():
    o = Out()
    o.short(0, 0, 0, 0)                 # stand
    o.short(1, 1, 1, 1)                 # walk
    for i in range(13):
        o.short(0, 0, 0, 0)
    o.short(0, 1, 2, 3)                 # stance slots
    o.short(2, -1, -1, -1)              # hint animations
    o.short(0, 0, 0, 0)                 # the animations they lead to
    o.short(1, 1, 1, 1)                 # facing triggers of the hint scheme: walk
    o.short(2, 2, 2, 2)                 # facing effects: the pose
    o.short(2)                          # first animation of the hint scheme
    o.int(100)                          # hit points
    o.byte(2)                           # tutorials: 1 is a step right (-6), then an attack (-5)
    o.byte(0)
    o.byte(2)
    o.short(-6, -5)
    o.save('Hero')


def map_(name, w, h, walls, road, actors, save=(), step=0):
    """actors: (id, type, row, col). The doors are index 1 on both maps. Walk-map value 2 marks a
    save spot; step is the map's story step (fights run past step 3)."""
    o = Out()
    o.short(w, h)
    o.byte(3)
    cells = [(r, c) for r in range(h) for c in range(w)]
    wall = set(walls) | {(r, c) for r, c in cells if r in (0, h - 1) or c in (0, w - 1)}
    o.byte(*[WALL if rc in wall else SAVE if rc in save else ROAD if rc in road else GRASS for rc in cells])
    o.byte(*[1 if rc in wall else 2 if rc in save else 0 for rc in cells])
    o.short(len(actors))
    for i, (aid, t, r, c) in enumerate(actors):
        o.short(aid, t)
        o.byte(2, r, c, 1)
        o.short(0)
    o.short(1, DOOR_TYPE_ID, 1)         # the door is linked
    o.byte(step)
    o.save(name)


class Script:
    """One script: conditions (-1 unset) and ScriptRunner's streams."""
    def __init__(self, **cond):
        self.c = dict(state=-1, actor=-1, x=0, y=0, w=0, h=0, done=None, alive=None, side=-1, nearMap=-1,
                      nearActor=-1, stats=None, key=-1)
        self.c.update(cond)
        self.code, self.bytes, self.shorts, self.ints, self.strings = [], [], [], [], []

    def op(self, code, b=(), s=(), i=(), t=()):
        self.code.append(code)
        self.bytes += b
        self.shorts += s
        self.ints += i
        self.strings += t
        return self

    def dialog(self, pages, mode=1):
        """0x00: pages of (speaker map, speaker actor id, text); map 0 is the hero. An NPC's page shows
        portrait 0. Per page the bytes are portrait type, update flag, two update bytes; the shorts
        portrait id, speaker map, speaker, page event and event value."""
        b, s, t = [mode, 1], [len(pages)], []
        for smap, sid, text in pages:
            b += [1 if smap else -1, 1, 0, 0]
            s += [0 if smap else -1, smap, sid, 0, 0]
            t.append(text)
        return self.op(0x00, b, s, (), t)

    def move(self, recs):
        """0x03: (map, actor, target map, anchor, move type, speed, dx, dy, x, y, centre)."""
        b, s = [len(recs)], []
        for m, a, tm, an, mt, sp, dx, dy, x, y, k in recs:
            s += [m, a, tm, an]
            b += [mt]
            s += [sp]
            b += [dx, dy, 0]
            s += [x, y, 0]
            b += [k]
        return self.op(0x03, b, s)

    def counter(self, cid, op, value):
        return self.op(0x22, [op], [cid], [value])

    def flags(self, *ids):
        return self.op(0x14, (), [len(ids)] + list(ids))

    def write(self, o):
        c = self.c
        o.short(c['state'], c['actor'], c['x'], c['y'], c['w'], c['h'])
        for ids in (c['done'], c['alive']):
            o.short(-1 if ids is None else len(ids))
            o.short(*(ids or []))
        o.short(c['side'], -1)          # map; no excluded maps
        o.short(-1, -1)                 # no item or flag conditions
        o.short(-1, 0, -1, -1, 0, -1)   # player trigger, value, check, alt check, alt value, trigger
        o.short(c['nearMap'], c['nearActor'])
        o.short(-1 if c['stats'] is None else len(c['stats']))
        for sid, sop, v in c['stats'] or []:
            o.short(sid, sop)
            o.int(v)
        o.byte(c['key'], -1)
        o.short(len(self.code))
        o.byte(*self.code)
        o.short(len(self.bytes))
        o.byte(*self.bytes)
        o.short(len(self.shorts))
        o.short(*self.shorts)
        o.short(len(self.ints))
        o.int(*self.ints)
        o.short(len(self.strings))
        o.utf(*self.strings)


NPC_ID, DOOR_ID = 1, 0
SCROLL_TEXT = ('村志\n\n很久以前，通往野外的路\n被一道墙挡住了。\n村长在墙上开了一扇门，\n'
               '墙外的野外\n又回到了我们手中。\n\n下键：加快\n上键：减慢\n右软键：返回')


def scripts():
    s = []
    # 0 talk to the NPC in front with fire: three pages, the last asks; the answer runs 1 or 2
    s.append(Script(state=0, nearMap=1, nearActor=0, key=5).dialog([
        (1, NPC_ID, '你好，旅人！{ffff00}欢迎{ffffff}来到我们的村子。'),
        (1, NPC_ID, '北墙东头的门通往野外。'),
        (1, NPC_ID, '你愿意帮我吗？\n[1]好，乐意效劳。\n[2]现在不行。')]).op(0x08))
    s.append(Script().dialog([(1, NPC_ID, '谢谢你！路上小心。')]).counter(10, 1, 1))    # 1 yes
    s.append(Script().dialog([(1, NPC_ID, '有空再来吧。')]))                           # 2 no
    s.append(Script(state=2, key=5).op(0x05))       # 3 fire in a dialog: finish the text or turn the page
    s.append(Script(state=2, key=2).op(0x07))       # 4 up: previous option
    s.append(Script(state=2, key=8).op(0x06))       # 5 down: next option
    # 6 cutscene, once after the yes: letterbox bars, the NPC walks two cells right, the camera
    # pans up, a wait, the camera comes back to the hero, the bars go
    s.append(Script(state=0, alive=[6], stats=[(10, 1, 1)]).flags(12)
             .move([(1, NPC_ID, -1, -2, 1, 2, 1, 0, 48, 0, 0)])
             .move([(0, -2, -1, -2, 1, 4, 0, -1, 0, 48, 0)])
             .op(0x15, (), [600]).op(0x0b).flags(13).counter(10, 1, 2))
    # 7 the sign: a scrolling text page
    s.append(Script(state=0, nearMap=1, nearActor=2, key=5).op(0x1d, [0, 0], (), [0], [SCROLL_TEXT]))
    # 8 the sign on the field: a web link
    s.append(Script(state=0, nearMap=2, nearActor=0, key=5).op(0x19, t=['http://www.example.com/more']))
    # 9 the door of map 1: the hero moves to map 2's arrival point, a change of map that loads it
    # when the script ends (in a battle after the scene-413 notice)
    s.append(Script(state=0, nearMap=1, nearActor=1).move([(0, -1, 2, -2, 0, 0, 0, 0, 108, 252, 0)]))
    # 10 the door of map 2: the hero is put at map 1's arrival point, and counter 48 loads map 1
    s.append(Script(state=0, nearMap=2, nearActor=1).move([(0, -1, -1, -2, 0, 0, 0, 0, 300, 132, 0)]).counter(48, 1, 1))
    # 11 the tutorial sign of map 1: the hint scheme (49) shows the hero's pose while the hint is
    # read, and ends with it (49 back to 0 restores the hero's action set)
    s.append(Script(state=0, nearMap=1, nearActor=3, key=5).counter(49, 1, 1)
             .dialog([(1, 6, '教学：方向键或2、4、6、8走路，5键对话。到了野外，先按右键走一步，再按5键攻击。')])
             .counter(49, 1, 0))
    # 12 on map 2 (story step 4), once: the story reaches the field (counter 11), the hero goes up a
    # level (45) and tutorial 1 (47) starts, where the hero's fight actions run; then 0x09 spawns a
    # wave of two inside the map's clamp box (x 0..335, y 0..383): template 0 at (y, x) foot points;
    # the map's own wave follows it
    s.append(Script(state=0, side=2, alive=[12]).counter(11, 1, 1).counter(45, 1, 1).counter(47, 1, 1)
             .op(0x09, [2, 0, 0, 1, 0, 1, 1],
                 [0, 0, 335, 383, 0, 4 * 24 + 12, 10 * 24 + 12, 0, 12 * 24 + 12, 11 * 24 + 12]))
    o = Out()
    o.short(len(s))
    for x in s:
        x.write(o)
    o.save('Scripts')


def events():
    o = Out()
    o.short(1)
    o.short(1, 0, 0, 1, 6, 1, 2, 3)     # the NPC's event value follows the talk, the yes and the cutscene
    o.save('Events')


if __name__ == '__main__':
    frames()
    stage()
    hero()
    map_('Map1', 14, 16, [(6, 9), (7, 9), (11, 3), (11, 4), (1, 11), (1, 13)], {(r, 6) for r in range(2, 15)},
         [(NPC_ID, NPC_T, 5, 6), (DOOR_ID, DOOR_T, 1, 12), (2, SIGN_T, 8, 3), (6, SIGN_T, 3, 9)], save={(12, 6)})
    map_('Map2', 14, 16, [(14, 0), (14, 2)], {(10, c) for c in range(1, 13)},
         [(5, SIGN_T, 6, 7), (DOOR_ID, DOOR_T, 14, 1)], step=4)
    scripts()
    events()
    midi('field.mid')
