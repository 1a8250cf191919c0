#!/usr/bin/env python3
"""Writes the game's resource files i, l, p, g0, g1 and b0 into src/main/resources.

The art is a blank placeholder: every image is a plain rectangle of one palette colour.
Run from the project root:  python3 tools/mkres.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- texts (file l)
TEXTS = [
    # group 0: always loaded
    'Main menu', 'Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On',
    'Off', 'Options', 'Vibration', '', '', '', '', '', 'Loading',
    'Between levels, spend tokens in the shop on stars: more burger kinds and better treats.',
    'Quick game', 'Career', 'OK', 'Player', 'Rookie', 'Skip',
    # group 1: intro
    'Welcome to the burger shop!', 'Match ingredients to build the burgers your customers order.',
    'Serve them before they lose their patience.',
    # group 2: main menu
    'Continue', 'New game', 'Placeholder art and texts.', 'Help', 'High scores', 'About',
    'A match-3 burger shop game.', 'Exit', 'Reset high scores',
    'Erase the high scores, your career and the tutorial?',
    'Start a new game? Your saved career will be lost.', 'Quick game', 'Erase all data',
    'How to play', 'Customers', 'Treats', 'Shop',
    'Move the cursor with the arrows.\nPress fire to pick an ingredient, then step to a neighbour to swap '
    'the two.\nThree or more alike in a row or column vanish and pay.\nThe ingredients above drop down, and '
    'new ones fall in from the top.\nA swap that makes no match is swapped back.\nFive in a row make a token '
    'tile: pick it to earn a token.\nFrom level 5 on a milkshake tile may appear.\nWhen no move is left, '
    'the board is refilled.\nIf you wait, a hint shows a move.\nEarn the goal money before the time runs '
    'out, or you lose a life.\nAt the expert money your tokens are doubled.\nWith no lives left the game '
    'is over.',
    'Customers order burgers. Matched ingredients fill the order of the customer who came first. '
    'A full order is served and pays.',
    'The left soft key opens the treat column: lollipops, fries and cola please a customer.',
    '%1. %2 %3',
    # group 3: game
    'Welcome to the shop! Spend tokens on stars to improve your burgers and treats.',
    'Press right or fire to buy a star, left to give it back.', '', 'Play', 'Shop',
    'New high score! Enter name', 'Del', 'No moves left!', 'Goal reached!', 'Expert!', 'Expert!',
    'Goal reached!', 'Level %1 completed!\nTokens: %2', 'Quick game over.\nYou earned $%1.',
    'Congratulations! You have completed all levels.\nTotal profit: $%1',
    'Level %1\nGoal: \x191:\nExpert: \x192:',
    'Time is up. You earned $%1 of $%2.\nLives left: %3', 'Paused', 'Resume', 'Quit to menu',
    'Serve customers to earn money before the time runs out.',
    'Quick game: earn as much as you can!', 'Game over.', 'You reached the goal. Keep serving to reach expert.',
    'A customer wants a burger. Watch the order in the bubble.', 'Here comes your first customer.',
    'Match ingredients from the order to fill it.', 'Order served!',
    'Five in a row made a token tile. Pick it to earn a token.', 'Tokens buy stars in the shop.',
    'Press the left soft key for a lollipop.', 'Cola is ready when the glass is full.',
    'Fries are ready when the box is full.', 'Pick the milkshake tile to calm the customers.',
    'A customer is about to leave!', 'Tutorial: serve your first customer.',
    'Well done! Your career starts now.', 'Menu',
]
assert len(TEXTS) == 88, len(TEXTS)
GROUPS = [0, 26, 29, 50, 88]


def utf(s):
    b = s.encode('utf-8').replace(b'\x00', b'\xc0\x80')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- palette (file p)
PAL = [0x000000, 0x000000, 0xFFFFFF, 0xE02020, 0x20A020, 0x2040E0, 0xF0E020, 0xF08020, 0x9030C0,
       0x20C0C0, 0x804020, 0x909090, 0x505050, 0xF080C0, 0x80C0FF, 0xC0A080]
BLACK, WHITE, RED, GREEN, BLUE, YELLOW, ORANGE, PURPLE, CYAN, BROWN, GREY, DARK, PINK, SKY, TAN = range(1, 16)


def rgb565(c):
    return ((c >> 19) & 31) << 11 | ((c >> 10) & 63) << 5 | (c >> 3) & 31


# ---------------------------------------------------------------- images (files g0, g1)
# (logical image, width, height, colour, transform variants); records in slot order.
G0 = [(0, 12, 8, WHITE, [1, 2, 3]), (1, 17, 17, GREY, []), (2, 17, 17, YELLOW, []),
      (3, 19, 26, BROWN, [4, 5, 2]), (4, 19, 60, BROWN, [4]), (5, 43, 19, BROWN, [5])]
G1 = [(6, 4, 10, 0, [])] + [(6 + c, 7, 10, WHITE, []) for c in range(1, 26)]
G1 += [(32, 44, 28, TAN, []), (33, 44, 28, YELLOW, []), (34, 44, 28, TAN, []), (35, 44, 28, YELLOW, []),
       (36, 44, 28, DARK, []), (37, 44, 28, TAN, []), (38, 44, 28, YELLOW, []), (39, 44, 28, TAN, []),
       (40, 44, 28, YELLOW, []), (41, 44, 28, DARK, []), (42, 16, 16, YELLOW, []), (43, 16, 16, DARK, []),
       (44, 16, 16, ORANGE, [])]
G1 += [(n, 16, 16, YELLOW, []) for n in range(45, 49)]
G1 += [(49, 190, 30, SKY, []), (50, 190, 30, WHITE, []), (51, 10, 10, BROWN, [4, 5, 2]),
       (52, 6, 8, BROWN, [5, 6, 1])]
G1 += [(53 + t, 17, 17, c, []) for t, c in enumerate([RED, GREEN, YELLOW, BROWN, ORANGE, PURPLE, PINK])]
G1 += [(60, 17, 17, CYAN, []), (61, 15, 17, WHITE, [])]
G1 += [(n, 10, 10, WHITE, []) for n in range(64, 68)]
G1 += [(68, 24, 16, RED, [2, 3]), (69, 12, 12, WHITE, []), (70, 22, 16, PINK, []), (71, 23, 30, YELLOW, [])]
G1 += [(n, 27, 34, ORANGE, []) for n in range(72, 76)]
G1 += [(76, 23, 30, GREY, []), (77, 19, 34, BROWN, [])]
G1 += [(n, 23, 38, ORANGE, []) for n in range(78, 82)]
G1 += [(82, 19, 34, GREY, []), (83, 26, 20, GREY, []), (84, 13, 4, DARK, []), (85, 13, 12, 0, []),
       (86, 9, 3, RED, []), (87, 9, 3, GREEN, []), (88, 12, 12, YELLOW, []), (89, 12, 12, SKY, []),
       (90, 14, 16, YELLOW, []), (91, 12, 18, BROWN, []), (92, 60, 8, GREY, []), (93, 30, 20, GREEN, []),
       (94, 8, 10, RED, []), (95, 36, 10, TAN, [])]
G1 += [(96 + t, 34, 6, c, [4]) for t, c in enumerate([RED, GREEN, YELLOW, BROWN, ORANGE, PURPLE, PINK])]
G1 += [(103, 36, 8, TAN, [])]
G1 += [(104 + b, 58, 81, BROWN, []) for b in range(5)]
G1 += [(109 + b, 37, 37, GREY, []) for b in range(5)]
G1 += [(114 + b, 39, 27, TAN, []) for b in range(5)]
for n in (119, 122, 125, 128, 132):
    G1 += [(n, 56, 80, SKY, [4]), (n + 1, 56, 80, RED, [4])]
G1 += [(141, 6, 10, WHITE, [5, 3, 1]), (142, 10, 10, WHITE, [4, 5, 2]), (143, 6, 10, GREY, [5, 3, 1]),
       (144, 10, 10, GREY, [4, 5, 2]), (145, 12, 8, WHITE, [5, 4, 2])]


def images(recs, slot, table):
    data = b''
    for n, w, h, colour, variants in recs:
        table[n] = slot
        data += struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + bytes([len(variants)] + variants)
        slot += 1 + len(variants)
    return data, slot


# ---------------------------------------------------------------- index tables (file i)
KEYS = [29, 80, 28, 86, 27, 82, 26, 84, 25, 83, 8, 25, 83, 29, 80, 28, 86, 25, 83, 8, 0, 0, 25, 83,
        8, 9, 27, 82, 26, 84]
FONT_CHARS = ' 0123456789$-+x,.:/%!?()*#'
MENUS = [[0, 0, 8, 0, 1, 15, 2, 3, 4, 6, 5],   # 0 main menu
         [0, 67, 3, 9, 3, 10],                  # 2 in-game menu
         [1, 34, 1, 35],                        # 3 about
         [0, 11, 3, 8, 7, 14],                  # 4 options
         [2, 33, 0],                            # 6 high scores
         [0, 32, 4, 16, 17, 18, 19],            # 7 help
         [1, 42, 1, 46], [1, 43, 1, 47], [1, 44, 1, 48], [1, 45, 1, 19]]   # 8..11 help pages
MENU_IDS = [0, 0, 1, 2, 3, 0, 4, 5, 6, 7, 8, 9]        # menu id -> record above (1, 5 unused)
# element e: type, command, flag, text
ELEMENTS = [[3, 0, 2, 29], [3, 0, 0, 30], [1, 7, 0, 32], [1, 4, 0, 11], [1, 6, 0, 33], [2, 1, 0, 36],
            [1, 3, 0, 34], [2, 1, 0, 37], [4, 0, 0, 12], [2, 0, 0, 68], [3, 1, 0, 69], [2, 0, 1, 5],
            [2, 0, 1, 1], [2, 0, 1, 2], [3, 1, 0, 41], [3, 0, 1, 40], [1, 8, 0, 42], [1, 9, 0, 43],
            [1, 10, 0, 44], [1, 11, 0, 45]]


def main():
    os.makedirs(OUT, exist_ok=True)
    w = lambda name, data: open(os.path.join(OUT, name), 'wb').write(data)

    texts = [utf(t) for t in TEXTS]
    w('l', b''.join(texts))
    t3 = [sum(len(x) for x in texts[:GROUPS[g]]) for g in range(4)]

    w('p', bytes([1, len(PAL)]) + b''.join(struct.pack('>H', rgb565(c)) for c in PAL[1:]))

    table = {}
    g0, end0 = images(G0, 0, table)
    g1, end1 = images(G1, end0, table)
    assert end1 <= 191
    w('g0', g0)
    w('g1', g1)

    pool, offsets = [], []
    for m in MENUS:
        offsets.append(len(pool))
        pool += m
    pool += [-1] * (61 - len(pool))
    t2 = KEYS + [ord(c) for c in FONT_CHARS] + GROUPS + [0, end0, end1]
    t2 += [table.get(n, end0) for n in range(146)]
    t2 += pool + [offsets[m] for m in MENU_IDS] + sum(ELEMENTS, [])
    assert len(t2) == 363, len(t2)
    t1 = [0, 26, 4] + [8] * 11 + [6, 7, 7, 4, 4, 4, 6, 8, 4, 7, 5, 5, 7, 8]
    t1 += [0, 26] + [0] * 26 + [0, 26] + [0] * 26 + [0, 26, 10, 0, 26] + [7 + c for c in range(26)]
    assert len(t1) == 115, len(t1)
    w('i', struct.pack('>115b363h4i', *(t1 + t2 + t3)))

    chars = b" 0.,-!?'1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9" + b'_' * 8
    b0 = chars + bytes([0, 2, 9, 13, 17, 21, 25, 29, 34, 38, 43]) + bytes(64)
    b0 += struct.pack('>25h', *[200 + 50 * lv for lv in range(25)])
    burgers = [[3, 3, 0, 0, 0, 0, 0], [3, 0, 3, 0, 0, 0, 0], [3, 3, 3, 0, 0, 0, 0], [3, 0, 3, 3, 0, 0, 0],
               [3, 3, 0, 3, 3, 0, 0], [3, 3, 3, 0, 3, 3, 0], [3, 3, 3, 3, 0, 3, 3], [3, 3, 3, 3, 3, 3, 3]]
    b0 += struct.pack('>56b', *sum(burgers, []))
    b0 += struct.pack('>8h', 40, 50, 60, 80, 100, 120, 150, 200)
    b0 += struct.pack('>24h', 4, 6, 9, 12, 16, 20, 3, 5, 7, 10, 13, 16, 4, 6, 8, 11, 14, 18, 4, 6, 8, 11, 14, 18)
    b0 += struct.pack('>21i', 0x303030, 0x404040, 0x505050, 0x008000, 0x00C000, 0x80FF80,
                      0xC08000, 0xFFC000, 0xFFE080, 0x008000, 0x00C000, 0x80FF80, 0x808080, 0xC0C0C0,
                      0xFFFFFF, 0x000080, 0x0040C0, 0x4080FF, 0x800000, 0xC00000, 0xFF6060)
    assert len(b0) == 380, len(b0)
    w('b0', b0)


if __name__ == '__main__':
    main()
