"""Writes the fight data in the formats DataLoader and the boot read (big-endian, as DataInputStream):
/Fight (texts, the fight's frames, animations and sprites, the effect table, the hero's tables and
skills, one AI profile, one enemy template, the first map's wave, the HUD sprites), /Items (the drop
orbs), /Att and /Profession (the hero's attributes), plus the flat single-colour PNGs the frames cut.
Animation and sprite ids of the fight are FIGHT_BASE + k (DataLoader.finishUnits moves them after the
field's); ids below FIGHT_BASE are the field's own (make_stage.py: 0 hero stand, 1 walk, 2 pose)."""
import struct
from make_stage import Out, images_and_frames

FIGHT_BASE = 1000
UP, DOWN, LEFT, RIGHT = range(4)             # table slots of the facings 2, 8, 4 and 6

# images: name, width, height, colour
IMAGES = [('fight_empty.png', 1, 1, (0, 0, 0)),
          ('fight_hero_atk.png', 20, 32, (255, 160, 0)), ('fight_hero_atk2.png', 20, 32, (255, 210, 80)),
          ('fight_hero_hurt.png', 20, 32, (255, 255, 255)), ('fight_hero_skill.png', 20, 32, (0, 200, 255)),
          ('fight_hero_charge.png', 20, 32, (255, 255, 0)), ('fight_hero_dead.png', 20, 32, (60, 60, 60)),
          ('fight_slash.png', 24, 24, (255, 255, 128)), ('fight_wave.png', 48, 24, (128, 255, 255)),
          ('fight_burst.png', 96, 96, (255, 255, 200)),
          ('fight_enemy.png', 20, 28, (150, 50, 200)), ('fight_enemy_step.png', 20, 28, (180, 80, 230)),
          ('fight_enemy_hurt.png', 20, 28, (255, 220, 220)), ('fight_enemy_atk.png', 20, 28, (230, 40, 40)),
          ('fight_enemy_dead.png', 20, 28, (90, 90, 90)),
          ('fight_orb_hp.png', 10, 10, (255, 40, 40)), ('fight_orb_energy.png', 10, 10, (40, 160, 255)),
          ('fight_digit.png', 20, 24, (255, 230, 0)), ('fight_combo.png', 48, 16, (255, 140, 0)),
          ('fight_portrait.png', 12, 12, (150, 50, 200))]
IMG = {name[6:-4]: i for i, (name, w, h, rgb) in enumerate(IMAGES)}


def frame(img, ticks=2, ox=None, oy=None):
    """A whole image as a frame, drawn with its bottom centre on the foot point unless offset."""
    _, w, h, _ = IMAGES[IMG[img]]
    return (IMG[img], 0, 0, w, h, -(w // 2) if ox is None else ox, -h if oy is None else oy, ticks)


FRAMES = [(0, 0, 0, 0, 0, 0, 0, 1)]       # 0: nothing


def frames(*fs):
    ids = []
    for f in fs:
        FRAMES.append(f)
        ids.append(len(FRAMES) - 1)
    return ids


# animations (and sprites): width, height, loops (-1 forever), frames, sprite offset x, y, height,
# sprite frames. The actors' animations have an empty sprite: BattleRenderer badges the hero with
# the sprite of its animation's id.
ANIMS = []


def anim(fs, w=20, h=32, sprite=None):
    ANIMS.append((w, h, -1, fs, 0, 0, h, sprite or [0]))
    return FIGHT_BASE + len(ANIMS) - 1


H_ATK = anim(frames(frame('hero_atk'), frame('hero_atk2'), frame('hero_atk2')))
H_HURT = anim(frames(frame('hero_hurt'), frame('hero_hurt')))
H_SKILL = anim(frames(frame('hero_skill'), frame('hero_atk2'), frame('hero_skill')))
H_CHARGE = anim(frames(frame('hero_charge', 3), frame('hero_atk2', 3), frame('hero_charge', 3)))
H_BURST = anim(frames(frame('burst', 2, -48, -72), frame('hero_charge'), frame('burst', 2, -48, -72)))
H_DEAD = anim(frames(frame('hero_hurt', 3), frame('hero_dead', 3), frame('hero_dead', 6)))
SLASH = anim(frames(frame('slash', 2, 0, 0), frame('slash', 2, 0, 0)), 24, 24)
WAVE = anim(frames(frame('wave', 2, 0, 0), frame('slash', 2, 0, 0), frame('wave', 2, 0, 0)), 48, 24)
E_STAND = anim(frames(frame('enemy', 4)), 20, 28)
E_WALK = anim(frames(frame('enemy'), frame('enemy_step')), 20, 28)
E_HURT = anim(frames(frame('enemy_hurt'), frame('enemy_hurt')), 20, 28)
E_ATK = anim(frames(frame('enemy', 3), frame('enemy_atk', 2), frame('enemy_atk', 3)), 20, 28)
E_DEAD = anim(frames(frame('enemy_hurt', 3), frame('enemy_dead', 3), frame('enemy_dead', 6)), 20, 28)


def sprite(fs, w, h):
    ANIMS.append((w, h, -1, fs, 0, 0, h, fs))
    return FIGHT_BASE + len(ANIMS) - 1


ORB_HP = sprite(frames(frame('orb_hp', 1, 0, 0), frame('orb_energy', 1, 0, 0)), 10, 10)
ORB_ENERGY = sprite(frames(frame('orb_energy', 1, 0, 0), frame('orb_hp', 1, 0, 0)), 10, 10)
# the score digits pop in over three frames; digit 10 is the combo label
DIGITS = [sprite(frames(*[frame('digit', 1, 0, 0)] * 3), 20, 24) for d in range(10)]
DIGITS.append(sprite(frames(*[frame('combo', 1, 0, 0)] * 3), 48, 16))
PORTRAIT = sprite(frames(frame('portrait', 1, 0, 0)), 12, 12)

NONE = (0, 0, 0, 0, 100)                    # a frame without an attack box


def box(facing, reach=32, power=100):
    """The attack box in front of the foot point for a facing: x, y, w, h, power."""
    return {UP: (-12, -24 - reach, 24, reach), DOWN: (-12, -8, 24, reach),
            LEFT: (-4 - reach, -28, reach, 24), RIGHT: (4, -28, reach, 24)}[facing] + (power,)


def part(animation, flags=0, depth=1, start=0, duration=0, motion=0, offset=(0, 0), steps=(), count=1, boxes=(NONE,)):
    return (animation, flags, depth, start, duration, motion, offset, steps, count, boxes)


def body(animation, count, boxes=None):
    """The lead object: the body, which moves its owner (and so is never spawned as a part)."""
    return part(animation, 1, 0, count=count, boxes=boxes or [NONE] * count)


EFFECTS = []


def effect(ticks, objects, nxt=-1):
    EFFECTS.append((ticks, objects, nxt))
    return len(EFFECTS) - 1


# the hero's field actions, which /Hero's stand and walk tables name: effects 0, 1 and 2
HERO_STAND = effect(1, [body(0, 1)])
HERO_WALK = effect(6, [body(1, 2)])
HERO_POSE = effect(1, [body(2, 1)])
FRONT = {UP: (-12, -56), DOWN: (-12, 0), LEFT: (-34, -28), RIGHT: (10, -28)}
HERO_ATK = [effect(6, [body(H_ATK, 3, [NONE, box(f), NONE]), part(SLASH, start=2, count=2, offset=FRONT[f])])
            for f in range(4)]
HERO_HURT = effect(4, [body(H_HURT, 2)])
WAVE_AT = {UP: (-24, -64), DOWN: (-24, 4), LEFT: (-52, -32), RIGHT: (4, -32)}
HERO_SKILL = [effect(6, [body(H_SKILL, 3), part(WAVE, start=1, count=3, offset=WAVE_AT[f],
                                                   boxes=[(0, 0, 48, 24, 150)])]) for f in range(4)]
HERO_BURST = effect(6, [body(H_BURST, 3, [NONE, (-110, -130, 220, 180, 300), NONE])])
HERO_CHARGE = effect(9, [body(H_CHARGE, 3)], HERO_BURST)
HERO_DEAD = effect(12, [body(H_DEAD, 3)])
E_STAND_FX = effect(4, [body(E_STAND, 1)])
E_WALK_FX = effect(4, [body(E_WALK, 2)])
E_HURT_FX = effect(4, [body(E_HURT, 2)])
E_ATK_FX = [effect(8, [body(E_ATK, 3, [NONE, box(f, 28), NONE])]) for f in range(4)]
E_DEAD_FX = effect(12, [body(E_DEAD, 3)])

# action codes (GameState): 0 stand, 1 walk, 2 skill, 3 hurt, 5 attack, 6 special, 7 death
STAND, WALK, SKILL, HURT, ATTACK, SPECIAL, DEATH = 0, 1, 2, 3, 5, 6, 7


def tables(by_code, default):
    return [by_code.get(code, [default] * 4) for code in range(15)]


HERO_TABLES = tables({STAND: [HERO_STAND] * 4, WALK: [HERO_WALK] * 4, SKILL: HERO_SKILL, HURT: [HERO_HURT] * 4,
                      ATTACK: HERO_ATK, SPECIAL: [HERO_CHARGE] * 4, DEATH: [HERO_DEAD] * 4}, HERO_STAND)
ENEMY_TABLES = tables({STAND: [E_STAND_FX] * 4, WALK: [E_WALK_FX] * 4, HURT: [E_HURT_FX] * 4,
                       ATTACK: E_ATK_FX, DEATH: [E_DEAD_FX] * 4}, E_STAND_FX)
# skills: held key code (13 + key), the hero's table, the level it opens at
SKILLS = [(14, SKILL, 1), (18, SKILL, 5)]
# AI profile: sight, leash, wander; rules (state, min and max distance, health ceiling, weighted
# actions); pause ticks after an action, by the state it left
PROFILE = (120, 168, 30, [(-1, -1, 36, -1, [(600, ATTACK), (400, STAND)]),
                          (-1, 36, -1, -1, [(1000, WALK)])], [6, 8, 0, 0, 0, 40, 0, 0])
# enemy template: portrait slot, AI profile, drops, attack (an enemy has Enemy's 82 hit points)
TEMPLATE = (0, 0, 2, 18)
# the first map's wave: map, template, x, y (foot points, cell centres), facing 0 left 1 right,
# respawn delay (0: none), id. The first stands behind the wall at column 9 from the hero's road.
SPAWNS = [(1, 0, 11 * 24 + 12, 7 * 24 + 12, 0, 0, 0), (1, 0, 10 * 24 + 12, 12 * 24 + 12, 0, 0, 1),
        (1, 0, 12 * 24 + 12, 13 * 24 + 12, 0, 0, 2),
        # map 2 (story step 4, where fights run for the player): the same wave in the field
        (2, 0, 10 * 24 + 12, 4 * 24 + 12, 0, 0, 3), (2, 0, 11 * 24 + 12, 8 * 24 + 12, 0, 0, 4),
        (2, 0, 3 * 24 + 12, 5 * 24 + 12, 1, 0, 5)]


def fight():
    o = Out()
    o.utf('胜败乃兵家常事\n\n你倒下了\n\n右软键返回', '升级')
    images_and_frames(o, IMAGES, FRAMES)
    o.short(len(ANIMS))
    for w, h, loops, fs, sx, sy, sh, sfs in ANIMS:
        o.short(w, h)
        o.byte(loops, len(fs))
        o.short(*fs)
        o.short(sx, sy, sh)
        o.byte(len(sfs))
        o.short(*sfs)
    o.short(len(EFFECTS))
    for ticks, objects, nxt in EFFECTS:
        o.short(ticks)
        o.byte(0)
        o.short(nxt)
        o.byte(len(objects))
        for animation, flags, depth, start, duration, motion, offset, steps, count, boxes in objects:
            o.short(animation)
            o.byte(flags)
            o.short(depth, start, duration)
            o.byte(motion)
            o.short(*offset)
            o.byte(len(steps))
            for sx, sy in steps:
                o.short(sx, sy)
            o.byte(count, len(boxes))
            for b in boxes:
                o.short(*b)
    for t in HERO_TABLES:
        o.short(*t)
    o.byte(len(SKILLS))
    for code, table, level in SKILLS:
        o.byte(code, table)
        o.short(level)
    o.byte(1)
    sight, leash, wander, rules, pauses = PROFILE
    o.short(sight, leash, wander)
    o.byte(len(rules))
    for state, low, high, health, picks in rules:
        o.byte(state)
        o.short(low, high, health)
        o.byte(len(picks))
        for weight, action in picks:
            o.short(weight)
            o.byte(action)
    o.byte(len(pauses))
    o.short(*pauses)
    o.byte(1)
    portrait, profile, drops, attack = TEMPLATE
    o.short(portrait, profile, drops)
    o.int(attack)
    for t in ENEMY_TABLES:
        o.short(*t)
    o.byte(len(SPAWNS))
    for team, template, x, y, facing, delay, sid in SPAWNS:
        o.short(team, template, x, y)
        o.byte(facing)
        o.short(delay, sid)
    o.byte(len(DIGITS))
    o.short(*DIGITS)
    o.byte(1)
    o.short(PORTRAIT)
    o.save('Fight')


def items():
    o = Out()
    o.byte(2)
    o.short(ORB_HP, ORB_ENERGY)
    o.save('Items')


# the hero's attributes: max HP, the fight gauge's maximum, attack, defense; per attribute the
# value at level 1 and the gain per level
ATTRIBUTES = [('生命', 120, 20), ('斗气', 100, 0), ('攻击', 20, 4), ('防御', 4, 1)]


def attributes():
    o = Out()
    o.byte(len(ATTRIBUTES))
    for name, value, weight in ATTRIBUTES:
        o.byte(len(name))
        o.b += name.encode('utf-16-be')
    o.save('Att')
    o = Out()
    o.short(1)
    o.short(0, 0)                       # profession 0, an unused short
    for j, (name, value, weight) in enumerate(ATTRIBUTES):
        if j < 2:
            o.int(value)
        else:
            o.short(value)
        o.short(weight)
    o.save('Profession')


if __name__ == '__main__':
    fight()
    items()
    attributes()
