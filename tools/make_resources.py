#!/usr/bin/env python3
"""Writes src/main/resources: the packs /<name>.pak, the loose PNGs and the /<name>.b sounds.

Pack format (big-endian): int count; int length[count]; the entries back to back (length 0 =
missing). Images are placeholders: one flat colour each, 8-bit indexed PNG with a PLTE chunk.
dt.pak is made elsewhere and is left alone. Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, *cols):
    """Indexed PNG, one flat colour per horizontal band of equal height (usually one band)."""
    band = h // len(cols)
    raw = b''.join(b'\0' + bytes([min(y // band, len(cols) - 1)]) * w for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    plte = b''.join(struct.pack('>I', c)[1:] for c in cols)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pak(n, entries):
    body = [entries.get(i, b'') for i in range(n)]
    return struct.pack('>I', n) + b''.join(struct.pack('>I', len(e)) for e in body) + b''.join(body)


def images(table):
    """table: {index or (first, last): (w, h, rgb)}; colours of a range step a little per index."""
    out = {}
    for key, (w, h, rgb) in table.items():
        first, last = key if isinstance(key, tuple) else (key, key)
        for i in range(first, last + 1):
            k = 12 * (i - first)                                # a little darker per index
            out[i] = png(w, h, sum(max(0, (rgb >> s & 255) - k) << s for s in (16, 8, 0)))
    return out


def textlines(lines):
    """TextLines block: u16 count, u8 char length per line, s32 byte count, UTF-8 text."""
    text = ''.join(lines).encode('utf-8')
    return (struct.pack('>H', len(lines)) + bytes(len(s) for s in lines)
            + struct.pack('>i', len(text)) + text)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- image tables (sizes from the draw calls; strips cut into N frames divide by N) ----

CV = images({0: (240, 320, 0xD8CCA8), (5, 14): (54, 64, 0x7A3424), 16: (120, 144, 0xA87838),
             17: (120, 16, 0xF0E0A0), 18: (160, 176, 0xE0C890), 31: (240, 80, 0x6A2418),
             38: (160, 24, 0xF4D78C), 39: (20, 20, 0xFF9C30), 40: (100, 96, 0xC8A46C),
             41: (100, 96, 0xF0D090), 42: (240, 40, 0x4A3420)})

SML = images({(0, 2): (12, 12, 0x30C040), 3: (12, 8, 0xF0C040), 4: (160, 10, 0x8C5A2C),
              5: (121, 132, 0xD8B070), 6: (160, 10, 0x8C5A2C), 7: (10, 12, 0xFF8020),
              10: (32, 32, 0xB04030), 11: (20, 20, 0x40A040), 17: (200, 20, 0xC8A060),
              (19, 21): (56, 28, 0x40C0F0), 22: (28, 28, 0xFFE040), (27, 28): (40, 36, 0x9C7848),
              32: (79, 200, 0xD0B080), 33: (200, 20, 0xFFD060), 34: (200, 20, 0x807060),
              35: (120, 30, 0xE0C080), (37, 38): (100, 28, 0xC8A070), (39, 40): (100, 140, 0xE8D0A0),
              41: (120, 140, 0xE0C488), 43: (120, 24, 0xE0C488), 60: (96, 192, 0xF8E0A8),
              61: (96, 192, 0xD8B880), 62: (120, 24, 0xE8CC90), 63: (100, 120, 0xE0C890),
              64: (70, 10, 0xFFF0C0), 65: (88, 12, 0xFFF0C0), 67: (120, 32, 0xFFE8B0),
              68: (60, 160, 0xE8D0A0), 69: (12, 12, 0x40C040), 70: (60, 16, 0xE8D0A0),
              71: (100, 120, 0xE0C890), 72: (120, 30, 0xE0C080), 73: (60, 100, 0xE0C890),
              80: (120, 48, 0xE0C488), 85: (16, 16, 0xFFE040), (88, 89): (24, 24, 0xFF6080),
              90: (40, 40, 0xB08848), 91: (64, 32, 0xF0B060), (92, 95): (48, 48, 0xA06838),
              96: (6, 16, 0x907050), 97: (160, 12, 0xC0A070), 98: (12, 20, 0xFFD040),
              104: (80, 60, 0xE0C890), 106: (60, 24, 0x60C060), (111, 114): (32, 32, 0xF0E0C0),
              118: (230, 120, 0x403028), 122: (16, 16, 0xFFC040), 123: (60, 20, 0x80C080)})

EE = images({(0, 2): (24, 24, 0xFFF080), (3, 5): (40, 75, 0xFFD0A0), 6: (20, 11, 0xFF4040),
             7: (20, 48, 0x806040), 9: (200, 80, 0xD04030), 10: (200, 80, 0x404060),
             (11, 16): (200, 80, 0xE05030), 17: (200, 80, 0x303048), (19, 22): (60, 60, 0xC04030),
             (24, 28): (60, 60, 0x3060A0), (29, 31): (120, 60, 0xC89850), 32: (200, 80, 0x604828),
             (33, 34): (120, 60, 0xC89850), 35: (90, 15, 0xFFE060), 36: (136, 16, 0xFFC040),
             37: (102, 16, 0xFFA040), 38: (30, 5, 0xFFFFA0), (42, 48): (48, 48, 0xFF8020)})

MP = images({39: (240, 320, 0xC09858), 40: (240, 40, 0x403020), 41: (16, 16, 0x808080),
             42: (480, 480, 0x2E4A3A), 43: (80, 180, 0xD0A050), 44: (60, 28, 0xF0D060),
             (45, 47): (24, 24, 0xFF6030), 48: (56, 96, 0xE0C080)})

RL = images({(0, 12): (40, 40, 0x8C6040), 13: (48, 48, 0x503820), 14: (520, 16, 0xE8D8B0)})

MOREGAME = images({0: (12, 20, 0xFFD040), 2: (60, 40, 0xE0C080), 3: (12, 5, 0xFFFFFF),
                   4: (176, 112, 0x305070), 5: (176, 112, 0x507030), 6: (176, 112, 0x703050),
                   7: (120, 20, 0xE0C080), 8: (8, 8, 0xFFFFFF), 9: (400, 16, 0xF0E0A0)})

# Boards 4..6 (26 px cells; mp 39 is the replay board). Piece sheets 7..10: 7 types x 2 rows
# (red above black) of 26x26 frames, one flat colour per row.
RSR = images({0: (60, 60, 0x8C5A2C), 1: (60, 60, 0x7C4A24), 3: (60, 60, 0x6C3A1C),
              4: (240, 320, 0xC89858), 5: (240, 320, 0xB08450), 6: (240, 320, 0xD0B070)})
for i, (red, black) in {7: (0xC83020, 0x202020), 8: (0xB82818, 0x283040),
                        9: (0xF05040, 0x505050), 10: (0xE04838, 0x505868)}.items():
    RSR[i] = png(182, 52, red, black)

# ---- rsr 12: help pages (7 TextLines blocks; page 6 is the about page the code replaces) ----

HELP = [
    ['中国象棋是两人对弈的古老', '棋类游戏。', '本游戏有三种玩法：', '段位认证：与电脑对弈，', '积累积分，提升称号。',
     '残局模式：走遍九州，破解', '720个经典残局。', '自由模式：自选执子、难度', '和让子，随意对弈。',
     '电脑分初级、中级、高级、', '特级四种难度。'],
    ['方向键或2、4、6、8键移动', '光标。', '5键或确认键选中棋子，再', '选择目标位置走棋。', '左软键：确定或打开菜单',
     '右软键：返回', '对局中的快捷键：', '1键：悔棋', '3键：电脑荐子', '7键：炸掉对方一枚棋子', '9键：互换棋子',
     '将、帅不能被炸掉。'],
    ['红方先走，双方轮流走棋。', '帅（将）：只在九宫内横竖', '走一格。双方将帅不能在', '同一直线上直接照面。',
     '仕（士）：在九宫内斜走', '一格。', '相（象）：斜走田字，不能', '过河，田字中心有子时不', '能走。',
     '马：走日字，马腿有子时', '不能走。', '车：横竖直走，格数不限。', '炮：走法同车，吃子时须', '隔一个棋子跳吃。',
     '兵（卒）：未过河只能向前', '走一格，过河后也可左右', '走一格。', '将死对方或使对方无棋可', '走即获胜。',
     '长将长捉作负，超过限着', '棋局结束。'],
    ['自由模式可以任意设定', '棋局：', '玩家执子：红先、黑后或', '随机。', '难度选择：初级、中级、', '高级、特级。',
     '先走让子：选“是”可设定', '让车、让马、让炮；也可', '选择让九子开局。', '设定完成后即可开始对弈。'],
    ['在段位认证中与电脑对弈。', '共有三个存档，棋局会自动', '保存，随时可以继续。', '获胜增加积分，失利扣除',
     '积分，积分足够即可晋级。', '称号从九级棋士开始，', '一直到大师。', '开局前可以微调难度。'],
    ['跟随剧情走遍九州，每座', '城市有80个残局。', '破解前16个残局后，本城', '其余残局全部解锁，同时',
     '开启下一座城市。', '残局中你执红先走，须在', '电脑的应对下取胜。', '获得棋谱后，可在天书中', '查看残局的解法。',
     '本模式共720个残局。'],
    ['版本：V1.0'],
]

# ---- rsr 11: the endgame story (u16 part count, one TextLines block per part) ----
# Chapter c (0..8) is the city regionNames[regionIndex[c + 1]] of ChessCanvas2. Portraits: L0 the
# player, R1..R9 the masters of the cities, R10 the old keeper of the library.

CITIES = ['幽州', '兖州', '青州', '豫州', '荆州', '雍州', '扬州', '冀州', '并州']
OPEN = ['城头风大，守城的老将正在摆棋。', '运河边的茶馆里，人人都在下棋。', '海边的渔夫用贝壳摆了一盘残局。',
        '中原腹地，棋社林立。', '江上船家请你上船一叙。', '关中古道，一位将军拦住了去路。',
        '烟雨楼台中，一位才女在等你。', '北方大营，军师正在推演阵法。', '最后一座城，风沙漫天。']
TAUNT = ['想要残篇，先破我的残局。', '我这里的残局，可没那么好解。', '残篇就在我手里，凭本事来拿。',
         '年轻人，棋要一步一步地走。', '上了我的船，就得下完这盘棋。', '过此关者，须先胜我一局。',
         '棋如其人，让我看看你的棋。', '兵者诡道，棋亦如此。', '我等你很久了。']
DONE = ['好棋！这卷残篇归你了。', '想不到你棋力如此之深。', '潮水退了，残篇也该交给你了。', '后生可畏，残篇拿去吧。',
        '好一个妙手，佩服。', '将军败得心服口服。', '棋中有情，这卷残篇送你。', '此阵已破，残篇奉上。',
        '九卷残篇，终于凑齐了。']

STORY = [['-|藏经阁珍藏的上古残篇散落九州，棋道日渐衰微。',
          'R10|少年，九州各有一位棋主，各守一卷残篇。',
          'L0|弟子愿走遍九州，破解残局，寻回残篇！',
          'R10|好，先去幽州吧。记住，一步也不可大意。']]
for c, city in enumerate(CITIES):
    STORY.append(['-|来到【%s】。%s' % (city, OPEN[c]), 'R%d|%s' % (c + 1, TAUNT[c]), 'L0|请赐教！'])
    nxt = '下一站，%s。' % CITIES[c + 1] if c < 8 else '该回藏经阁了。'
    STORY.append(['R%d|%s' % (c + 1, DONE[c]), 'L0|多谢指点！%s' % nxt]
                 + (['R10|残篇重归藏经阁，棋道又将兴盛。'] if c == 8 else []))

# ---- cv 4: title sprite (SpriteAnimation.read); image k (cv 5 + k) is region k, 54x64 ----

def sprite():
    s = struct.pack('>ih', 0, 10) + b''.join(struct.pack('>5h', k, 0, 0, 54, 64) for k in range(10))
    s += struct.pack('>h', 0)                                   # groups (unused)
    s += struct.pack('>h', 10) + b''.join(struct.pack('>7h', 0, 0, 1, k, -27, 64, 0) for k in range(10))
    s += struct.pack('>h', 6)                                   # 0/3 walk, 1/2/4/5 turn and idle
    for a in range(6):
        s += struct.pack('>10h', 0, 0, 0, 0, 0, 2, 2 * a % 10, 6, (2 * a + 1) % 10, 6)  # 2 frames of 6 ticks
    return s

# ---- cj: puzzles (red to move, mate in one) and solution tables ----
# Each: FEN, solution move as (rank, file) -> (rank, file), rank 0 = first FEN rank.

PUZZLES = [
    ('3k5/9/R2a5/9/9/9/9/9/9/4K4 w - - 0 1', (2, 0), (2, 3)),
    ('3a1k3/1C7/9/9/9/1R7/9/9/4K4/9 w - - 0 1', (5, 1), (5, 5)),
    ('9/2N6/3abk3/1R7/9/9/9/9/9/4K4 w - - 0 1', (3, 1), (3, 5)),
    ('2b6/1N1k5/C8/9/c8/9/9/9/4K4/9 w - - 0 1', (2, 0), (1, 0)),
    ('N1b1ka3/9/6N2/c8/9/9/9/9/3K5/9 w - - 0 1', (0, 0), (1, 2)),
    ('3k1a3/9/5C3/9/9/3C5/9/9/9/4K4 w - - 0 1', (2, 5), (2, 3)),
    ('4k4/3P5/b8/7N1/9/9/9/9/9/4cK3 w - - 0 1', (3, 7), (1, 6)),
    ('9/4a4/3ak4/5P3/8P/9/7r1/9/5K3/9 w - - 0 1', (3, 5), (3, 4)),
    ('3ak4/4a4/1C7/7P1/6b2/9/1n7/9/5K3/9 w - - 0 1', (2, 1), (0, 1)),
    ('9/4ak3/5a3/6R2/3C5/9/9/9/9/5K3 w - - 0 1', (4, 3), (4, 5)),
]


def square(rank, file):
    return (rank + 3) * 16 + file + 3


def solution(c, n):
    """Puzzle n of chapter c (1..9) as ChessCanvas2 reads it: n < 10 is line (c - 1) * 10 + n of
    entry 11, later ones line n of entry c - 1. Every entry repeats PUZZLES line by line."""
    line = (c - 1) * 10 + n if n < 10 else n
    frm, to = PUZZLES[line % len(PUZZLES)][1:]
    return [square(*frm) | square(*to) << 8, 0]                # the last word is never played


def fens(count):
    return textlines([PUZZLES[i % len(PUZZLES)][0] for i in range(count)])


def solutions(c, count=80):
    sols = [solution(c, n) for n in range(count)]
    words = [w for s in sols for w in s]
    return struct.pack('>%di' % (1 + count + len(words)), count, *([len(s) for s in sols] + words))

# ---- sounds: type byte, then the audio ----

def wav(samples=400):
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', samples)
            + b'\x80' * samples)


def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, n & 0x7F | 0x80)
    return bytes(out)


def midi(minutes=20):
    # one quiet note, then the end of the track after `minutes` at the default tempo (2 beats/s)
    track = bytes([0, 0x90, 60, 8, 0x60, 0x80, 60, 0]) + vlq(96 * 2 * 60 * minutes) + bytes([0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    for page in HELP:
        assert all(sum(1 if ord(ch) > 127 else 0.5 for ch in line) <= 13 for line in page), page
    rsr = dict(RSR)
    rsr[11] = struct.pack('>H', len(STORY)) + b''.join(textlines(part) for part in STORY)
    rsr[12] = b''.join(textlines(page) for page in HELP)
    cv = dict(CV)
    cv[4] = sprite()
    cj = {i: fens(110) for i in range(9)}
    cj[10] = fens(1)
    cj[11] = fens(90)
    for c in range(1, 10):
        cj[11 + c] = solutions(c)
    for name, n, entries in (('rsr', 13, rsr), ('sml', 125, SML), ('mp', 49, MP), ('ee', 49, EE),
                             ('cv', 43, cv), ('rl', 15, RL), ('moregame', 10, MOREGAME), ('cj', 21, cj)):
        write(name + '.pak', pak(n, entries))
    write('hotG.png', png(22, 20, 0xFF5020))
    write('feetip.png', png(200, 40, 0xE0C080))
    # MicroEmulator closes a WAV player once it stops, so the music is MIDI, long enough that its
    # loop seldom comes round
    write('s_a.b', b'\x01' + midi())
    for name in ['s_' + c for c in 'bcdefghijklmno'] + ['move', 'press', 'boom', 'huiQi', 'tuijian', 'change']:
        write(name + '.b', b'\x00' + wav())


if __name__ == '__main__':
    main()
