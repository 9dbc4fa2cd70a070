#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

The world is the smallest one in which every job can be tried from a new game. Run it from the
project's root: python3 tools/gendata.py
Formats are what the game's readers read (ResourceRegistry.read*, MapScene.loadScene and
loadMapData, BattleScreen.loadMap, HelpForm): big-endian ints and shorts, strings through
GraphicsUtil.readUTF (a length byte, 255 then a little-endian 16-bit length), command lists as
"cmd arg arg;cmd arg;" and short arrays as one such group.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v):
    return struct.pack(">B", v & 255)


def i32(v):
    return struct.pack(">i", v)


def i16(v):
    return struct.pack(">h", v)


def flag(v):
    return b"\1" if v else b"\0"


def utf(s):
    if not s:
        return b"\0"
    b = s.encode("utf-8")
    if len(b) < 255:
        return u8(len(b)) + b
    return b"\xff" + bytes([len(b) & 255, len(b) >> 8]) + b


def shorts(values):
    return utf(" ".join(str(v) for v in values) + ";" if values else "")


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(path, w, h, colours, frame_w=None):
    """A plain picture: one colour, or one colour per frame of frame_w pixels."""
    frame_w = frame_w or w
    rows = b""
    for y in range(h):
        row = b"\0"
        for x in range(w):
            row += bytes(colours[(x // frame_w) % len(colours)])
        rows += row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    write(path, data)


def palette(n, seed):
    return [((seed * 70 + i * 53) % 200 + 40, (seed * 30 + i * 97) % 200 + 40, (seed * 110 + i * 31) % 200 + 40) for i in range(n)]


# ---------------------------------------------------------------- events
# id: (persistent, locked, commands)
EVENTS = {
    # new story: the party, the first scene and the world scene
    0: (False, False, "aplayer 1;splayer 1;money 100;item 1 3;equip 10 1;scene 1 4 6 2;stage 4 0;"),
    # the chest on the first map opens once
    7: (False, False, ""),
    # the welcome on the first arrival
    9: (False, False, "info 欢迎来到村庄;"),
}

# ---------------------------------------------------------------- characters and monsters
# id: (name, cells, values, stats, actions)
# cells: portrait frame, character number, class, battle figure
# values: menu frame, experience doubling, money doubling (read on party members: a won battle's
#         rewards double while one with the flag fights), drop pairs (item, percent)
# stats: level, exp, max and current first pair, max and current second pair, attack, defence,
#        magic, magic defence, agility, money; a party member's attack, defence, magic and magic
#        defence are those the level-up computes from the maxima (/10+1, /8+1, /2+1, *2/3+1)
PROPERTIES = {
    1: ("阿明", [0, 1, 0, 1], [0, 0, 0], [1, 0, 100, 100, 20, 20, 11, 13, 11, 14, 7, 0], [20, 0, 0, 0]),
    11: ("史莱姆", [0, 0, 0, 11], [0, 0, 0, 1, 50], [1, 6, 20, 20, 0, 0, 8, 2, 0, 0, 3, 15], [0]),
    12: ("蝙蝠", [0, 0, 0, 12], [0, 0, 0, 2, 30], [2, 8, 25, 25, 10, 10, 10, 3, 6, 2, 6, 20], [0, 20]),
    13: ("山贼头目", [0, 0, 0, 13], [0, 0, 0], [5, 30, 80, 80, 0, 0, 14, 5, 0, 0, 5, 100], [0]),
}

# ---------------------------------------------------------------- items and spells
# id: (kind, name, description, price, attrs {stat, wearer, amount}, {icon, power, cost})
ITEMS = {
    1: (0, "药草", "恢复30点体力", 10, [3, 0, 30], [1, 0, 0]),
    2: (1, "圣水", "全体恢复20点法力", 30, [5, 0, 20], [2, 0, 0]),
    10: (10, "木剑", "攻击+5", 50, [6, 0, 5], [3, 0, 0]),
    11: (11, "皮帽", "防御+2", 20, [7, 0, 2], [4, 0, 0]),
    12: (12, "布甲", "防御+4", 40, [7, 0, 4], [4, 0, 0]),
    13: (13, "手套", "攻击+2", 20, [6, 0, 2], [4, 0, 0]),
    14: (14, "护符", "魔防+3", 60, [9, 0, 3], [5, 0, 0]),
    20: (24, "火球", "攻击一个敌人", 0, [0, 0, 0], [6, 12, 4]),
    21: (20, "治疗", "恢复一人体力", 0, [0, 0, 0], [7, 20, 3]),
}

# ---------------------------------------------------------------- maps
# tiles of /mappic/1.png: 1 grass, 2 wall, 3 and 4 water, 5 tree top, 6 floor, 7 path
GRASS, WALL, WATER_A, WATER_B, TREE, FLOOR, PATH = 1, 2, 3, 4, 5, 6, 7


def map_data(cols, rows, base, overlay, flags, anims):
    data = i32(cols) + i32(rows) + u8(3 if overlay else 2)
    data += bytes(v & 255 for v in base)
    if overlay:
        data += bytes(overlay)
    data += bytes(flags)
    data += u8(len(anims))
    for ticks, frames in anims:
        data += u8(len(frames)) + u8(ticks) + bytes(frames)
    return data


def village():
    cols, rows = 16, 16
    base, overlay, flags = [GRASS] * (cols * rows), [0] * (cols * rows), [0] * (cols * rows)
    for y in range(rows):
        for x in range(cols):
            i = y * cols + x
            if x in (0, cols - 1) or y in (0, rows - 1):
                base[i], flags[i] = WALL, 7
            elif x == 12 and y > 3:
                base[i], flags[i] = -1, 7  # the river, an animated tile
            elif x == 8:
                base[i] = PATH
    base[1 * cols + 8], flags[1 * cols + 8] = FLOOR, 0  # the door to the mountain road
    base[14 * cols + 12], flags[14 * cols + 12] = PATH, 0  # the ford, where a zone turns the hero back
    for x in range(2, 6):
        overlay[9 * cols + x] = TREE  # tree tops drawn over the characters
    return map_data(cols, rows, base, overlay, flags, [(4, [WATER_A, WATER_B])])


def road():
    cols, rows = 14, 14
    base, flags = [PATH] * (cols * rows), [0] * (cols * rows)
    for y in range(rows):
        for x in range(cols):
            if x in (0, cols - 1) or y == 0 or (y == rows - 1 and x != 7):
                base[y * cols + x], flags[y * cols + x] = WALL, 7
    return map_data(cols, rows, base, None, flags, [])


def battlefield():
    cols, rows = 11, 13
    return map_data(cols, rows, [GRASS] * (cols * rows), None, [0] * (cols * rows), [])


def sprite(sid, name, x, y, facing, layout, picture, controller, serial, param, commands):
    return (u8(sid) + utf(name) + i16(x) + i16(y) + u8(facing) + u8(0) + u8(2) + u8(2)
            + utf(layout) + utf(str(picture)) + utf(controller) + utf(serial) + u8(param) + utf(commands))


def scene(picture, mapdata, spawn, can_save, zones, entry, sprites):
    data = u8(picture) + u8(mapdata) + shorts(spawn) + flag(can_save)
    data += utf("".join(points + "#" + commands + "$" for points, commands in zones))
    data += utf(entry) + i32(len(sprites)) + b"".join(sprites)
    return data


SCENES = {
    1: scene(1, 1, [], True, [
        ("8,1/", "scene 2 7 12 0;"),
        ("12,14/", "info 前面是河;backward 0;"),
        ("3,3/", "if !event[7];item 2 1;info 得到圣水;trigger 7;end;"),
    ], "trigger 9;", [
        sprite(1, "村长", 5, 5, 2, "4*2*4", 2, "still", "", 0,
               "say 1 你好，年轻人。\\b山路\\c上有山贼出没。;choose 1 要不要带上药草？ 要|不要;"
               "if choice=0;item 1 1;info 得到药草;end;if choice=1;say 1 那就小心吧。;end;"),
        sprite(2, "店主", 10, 4, 2, "4*2*4", 3, "still", "", 0,
               "choose 2 欢迎光临，要买还是要卖？ 买|卖;if choice=0;shop 0 1 2 10 11 12 13 14;end;"
               "if choice=1;shop 1;end;"),
        sprite(3, "村民", 4, 11, 2, "4*2*4", 4, "auto", "", 2, "say 3 今天天气真好。;"),
        sprite(4, "卫兵", 2, 7, 1, "4*2*4", 5, "serial", "xmove 3;wait 10;xmove -3;wait 10;", 0,
               "say 4 我在巡逻。;"),
    ]),
    2: scene(1, 2, [3, 11, 60, 12, 40], False, [
        ("7,13/", "scene 1 8 2 2;"),
    ], "", [
        sprite(6, "山贼", 7, 2, 2, "4*2*4", 6, "still", "", 0,
               "say 6 此路是我开！;fight 2 1 3 1 13;if result=1;info 山贼被打败了;stage 0 2;end;"),
    ]),
}

# the title's help shows the first text (its showHelpForm passes true)
HELP = ("方向键行走，走向人物即可对话，确认键确定或翻页，左软键打开菜单，右软键返回。",
        "战斗：上下选择攻击、魔法、物品或逃跑，确认键执行。")


def main():
    events = i32(len(EVENTS))
    for eid, (persistent, locked, commands) in sorted(EVENTS.items()):
        events += i32(eid) + flag(persistent) + flag(locked) + utf(commands)
    write("/event.bin", events)

    props = i32(len(PROPERTIES))
    for pid, (name, cells, values, stats, actions) in sorted(PROPERTIES.items()):
        props += i32(pid) + utf(name) + shorts(cells) + shorts(values) + shorts(stats) + shorts(actions)
    write("/property.bin", props)

    items = i32(len(ITEMS))
    for iid, (kind, name, desc, price, attrs, look) in sorted(ITEMS.items()):
        items += i32(iid) + u8(kind) + utf(name) + utf(desc) + i16(price) + shorts(attrs) + shorts(look)
    write("/item.bin", items)

    write("/mapdata/1.map", village())
    write("/mapdata/2.map", road())
    write("/mapdata/3.map", battlefield())
    for sid, data in SCENES.items():
        write("/scene/%d.sce" % sid, data)
    write("/help.bin", b"".join(struct.pack(">H", len(t.encode("utf-8"))) + t.encode("utf-8") for t in HELP))

    # pictures: (path, width, height, frame width); each file has its own colours
    pictures = [
        ("/mappic/1.png", 128, 16, 16),
        ("/logo1.png", 120, 60, None), ("/logo3.png", 120, 60, None),
        ("/wait.png", 176, 208, None), ("/wait_s.png", 100, 16, None),
        ("/logoback.png", 352, 208, 88), ("/menu.png", 80, 72, None), ("/tile.png", 150, 60, None),
        ("/snow.png", 8, 4, 4), ("/defad.png", 120, 80, None),
        ("/other/0.png", 48, 24, 16), ("/other/10.png", 96, 12, 12), ("/other/11.png", 96, 12, 8),
        ("/other/12.png", 12, 12, None), ("/other/13.png", 12, 12, None),
        ("/other/14.png", 110, 48, None), ("/other/15.png", 40, 60, None), ("/other/16.png", 75, 13, 25),
        ("/effect/0.png", 176, 70, None), ("/effect/1.png", 8, 18, None),
        ("/effect/2.png", 104, 15, 26), ("/effect/3.png", 104, 15, 26), ("/effect/4.png", 90, 30, 30),
        ("/effect/5.png", 66, 8, 6), ("/effect/6.png", 288, 24, 24), ("/effect/7.png", 288, 24, 24),
        ("/effect/8.png", 8, 8, None), ("/effect/9.png", 10, 10, None),
        ("/fighter/1.png", 168, 32, 24),
        ("/fighter/11.png", 28, 24, None), ("/fighter/12.png", 30, 26, None), ("/fighter/13.png", 36, 40, None),
    ]
    for n, (path, w, h, fw) in enumerate(pictures):
        png(path, w, h, palette((w // fw) if fw else 1, n + 1), fw)
    # map characters: 16 frames of 16x24, four directions a row
    for n in range(1, 7):
        png("/sprite/%d.png" % n, 64, 96, palette(4, n * 7), 16)


if __name__ == "__main__":
    main()
