#!/usr/bin/env python3
"""Writes the placeholder textures the GL code crops (src/main/res/drawable-nodpi/*.png) and the
silent sounds (src/main/res/raw/*.wav).

Plain art: each crop rectangle the code uses gets one solid shape, buttons get their word in a
5x7 bitmap font. Crops in the code are {x, bottomY, w, -h}: the bitmap rectangle is
x..x+w, bottomY-h..bottomY (y down from the top of the PNG). Run: python3 art.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "src/main/res/drawable-nodpi")

FONT = {
    'A': "01110 10001 10001 11111 10001 10001 10001", 'B': "11110 10001 10001 11110 10001 10001 11110",
    'C': "01110 10001 10000 10000 10000 10001 01110", 'D': "11110 10001 10001 10001 10001 10001 11110",
    'E': "11111 10000 10000 11110 10000 10000 11111", 'F': "11111 10000 10000 11110 10000 10000 10000",
    'G': "01110 10001 10000 10111 10001 10001 01111", 'H': "10001 10001 10001 11111 10001 10001 10001",
    'I': "01110 00100 00100 00100 00100 00100 01110", 'J': "00111 00010 00010 00010 00010 10010 01100",
    'K': "10001 10010 10100 11000 10100 10010 10001", 'L': "10000 10000 10000 10000 10000 10000 11111",
    'M': "10001 11011 10101 10101 10001 10001 10001", 'N': "10001 11001 10101 10011 10001 10001 10001",
    'O': "01110 10001 10001 10001 10001 10001 01110", 'P': "11110 10001 10001 11110 10000 10000 10000",
    'Q': "01110 10001 10001 10001 10101 10010 01101", 'R': "11110 10001 10001 11110 10100 10010 10001",
    'S': "01111 10000 10000 01110 00001 00001 11110", 'T': "11111 00100 00100 00100 00100 00100 00100",
    'U': "10001 10001 10001 10001 10001 10001 01110", 'V': "10001 10001 10001 10001 10001 01010 00100",
    'W': "10001 10001 10001 10101 10101 10101 01010", 'X': "10001 10001 01010 00100 01010 10001 10001",
    'Y': "10001 10001 01010 00100 00100 00100 00100", 'Z': "11111 00001 00010 00100 01000 10000 11111",
    '0': "01110 10001 10011 10101 11001 10001 01110", '1': "00100 01100 00100 00100 00100 00100 01110",
    '2': "01110 10001 00001 00010 00100 01000 11111", '3': "11111 00010 00100 00010 00001 10001 01110",
    '4': "00010 00110 01010 10010 11111 00010 00010", '5': "11111 10000 11110 00001 00001 10001 01110",
    '6': "00110 01000 10000 11110 10001 10001 01110", '7': "11111 00001 00010 00100 01000 01000 01000",
    '8': "01110 10001 10001 01110 10001 10001 01110", '9': "01110 10001 10001 01111 00001 00010 01100",
    '*': "00000 10101 01110 11111 01110 10101 00000", '?': "01110 10001 00001 00010 00100 00000 00100",
    '+': "00000 00100 00100 11111 00100 00100 00000", '-': "00000 00000 00000 11111 00000 00000 00000",
    '.': "00000 00000 00000 00000 00000 01100 01100", ' ': "00000 00000 00000 00000 00000 00000 00000",
}

WHITE, BLACK = (255, 255, 255, 255), (0, 0, 0, 255)


class Img:
    def __init__(self, w, h, bg=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = [bytearray(bytes(bg) * w) for _ in range(h)]

    def rect(self, x0, y0, x1, y1, c):
        for y in range(max(0, y0), min(self.h, y1)):
            row = self.px[y]
            for x in range(max(0, x0), min(self.w, x1)):
                row[4 * x:4 * x + 4] = bytes(c)

    def crop(self, cr, c, word=None, fg=WHITE, inset=2):
        """Fills a code crop {x, bottomY, w, -h} with a solid rectangle and centres a word on it."""
        x, y1, w, h = cr[0], cr[1], cr[2], -cr[3]
        self.rect(x + inset, y1 - h + inset, x + w - inset, y1 - inset, c)
        if word:
            self.text(word, x, y1 - h, w, h, fg)

    def oval(self, x0, y0, x1, y1, c):
        cx, cy, rx, ry = (x0 + x1) / 2, (y0 + y1) / 2, (x1 - x0) / 2, (y1 - y0) / 2
        for y in range(y0, y1):
            for x in range(x0, x1):
                if ((x + .5 - cx) / rx) ** 2 + ((y + .5 - cy) / ry) ** 2 <= 1:
                    self.px[y][4 * x:4 * x + 4] = bytes(c)

    def triangle(self, x0, y0, x1, y1, up, c):
        for y in range(y0, y1):
            f = (y - y0) / (y1 - y0) if up else (y1 - 1 - y) / (y1 - y0)
            half = (x1 - x0) / 2 * f
            self.rect(int((x0 + x1) / 2 - half), y, int((x0 + x1) / 2 + half) + 1, y + 1, c)

    def text(self, s, x, y, w, h, c):
        """Largest whole scale of the 5x7 font that fits the box, centred."""
        s = s.upper()
        n = len(s)
        sc = max(1, min((w - 6) // (6 * n - 1), (h - 6) // 7))
        tw, th = (6 * n - 1) * sc, 7 * sc
        ox, oy = x + (w - tw) // 2, y + (h - th) // 2
        for i, ch in enumerate(s):
            rows = FONT[ch].split()
            for r, bits in enumerate(rows):
                for col, b in enumerate(bits):
                    if b == '1':
                        px = ox + (6 * i + col) * sc
                        py = oy + r * sc
                        self.rect(px, py, px + sc, py + sc, c)

    def save(self, name):
        raw = b"".join(b"\x00" + bytes(r) for r in self.px)
        def chunk(t, d):
            return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
        data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
        with open(os.path.join(OUT, name + ".png"), "wb") as f:
            f.write(data)


# Colours: actions green, navigation (back) grey, dictionary blue, online/profile purple,
# purchases amber, records/tournament teal, warnings red.
GREEN, GREY, BLUE, PURPLE = (46, 125, 50, 255), (84, 110, 122, 255), (21, 101, 192, 255), (106, 27, 154, 255)
AMBER, TEAL, RED, NAVY = (255, 160, 0, 255), (0, 121, 107, 255), (198, 40, 40, 255), (26, 35, 126, 255)
PANEL, CREAM, DARK = (38, 50, 56, 255), (255, 236, 179, 255), (33, 33, 33, 255)


def en_splash():
    """Menu background (SplashLevel crop_top/mid/bottom, x 0..640) and the ERUDIT letters."""
    im = Img(1024, 1024)
    im.rect(0, 0, 640, 300, (26, 35, 126, 255))
    im.rect(0, 300, 640, 600, (40, 53, 147, 255))
    im.rect(0, 600, 640, 1024, (48, 63, 159, 255))
    # SplashTextSprite: crop {642,252,378,-252} split 2 rows x 3 cols, frames 0..5 spell ERUDIT.
    for i, ch in enumerate("ERUDIT"):
        x, y = 642 + (i % 3) * 126, (i // 3) * 126
        im.rect(x + 4, y + 4, x + 122, y + 122, CREAM)
        im.text(ch, x, y, 126, 126, DARK)
    im.rect(642 + 8, 252 + 8, 768 - 8, 378 - 8, (0, 0, 0, 128))  # shadow {642,378,126,-126}
    im.save("en_splash")


def splash_text():
    """Menu buttons: SplashLevel SButton crops (drawn while splash_text is bound)."""
    im = Img(1024, 1024)
    buttons = [  # crop, word, colour; later ones overwrite earlier shared/overlapping crops
        ([4, 62, 306, -62], "PLAY", GREEN), ([4, 129, 264, -66], "SETTINGS", GREY),
        ([4, 201, 272, -72], "CONTINUE", GREEN), ([4, 265, 128, -65], "EXIT", RED),
        ([4, 325, 164, -60], "RULES", GREY), ([0, 387, 381, -60], "VS COMPUTER", GREEN),
        ([4, 455, 300, -65], "2 PLAYERS", GREEN), ([4, 521, 254, -66], "INTERNET", PURPLE),
        ([4, 585, 320, -65], "BLUETOOTH", BLUE), ([4, 657, 198, -72], "BACK", GREY),
        ([4, 657, 160, -72], "BACK", GREY),
        ([400, 62, 364, -62], "RATED GAME", PURPLE), ([400, 135, 396, -66], "USER GAMES", PURPLE),
        ([400, 190, 260, -55], "PROFILE", PURPLE), ([400, 260, 215, -62], "NEW", PURPLE),
        ([400, 325, 156, -60], "JOIN", PURPLE), ([400, 395, 208, -70], "LOGIN", PURPLE),
        ([400, 450, 518, -55], "PASSWORD", PURPLE), ([400, 515, 372, -63], "MY PROFILE", PURPLE),
        ([400, 580, 120, -55], "TOP", TEAL),
        ([403, 650, 321, -62], "DICTIONARY", BLUE), ([403, 714, 285, -60], "MY WORDS", BLUE),
        ([4, 730, 300, -70], "SUGGEST", BLUE), ([403, 780, 365, -60], "SEARCH", BLUE),
        ([399, 852, 260, -67], "REMOVE", BLUE), ([399, 907, 260, -57], "HISTORY", BLUE),
        ([4, 1024, 128, -128], "FB", BLUE), ([10, 1014, 112, -112], "NO AD", AMBER),
        ([10, 886, 112, -112], "STATS", PURPLE), ([132, 886, 112, -112], "CHAT", BLUE),
        ([132, 1014, 112, -112], "LOGIN", GREY), ([402, 1022, 112, -112], "USER", PURPLE),
        ([762, 1022, 130, -130], "TOP", TEAL), ([892, 1022, 130, -130], "TOP", TEAL),
        ([892, 892, 130, -130], "CUPS", TEAL), ([885, 762, 137, -206], "TOUR", TEAL),
    ]
    for cr, word, c in buttons:
        im.crop(cr, c, word)
    im.oval(260 + 16, 896 + 16, 388 - 16, 1024 - 16, RED)  # SButton.words_count_label badge
    im.save("splash_text")


def splash_texture():
    """Title screen (SplashScreen, Game.mSplashTexture): background x 0..600, flash strip, buttons."""
    im = Img(1024, 1024)
    im.rect(0, 0, 600, 1024, NAVY)
    im.rect(601, 0, 602, 100, (255, 255, 255, 96))  # bFlash {601,100,1,-100}
    im.crop([0, 109, 358, -53], GREEN, "BROWSE")
    im.crop([0, 164, 482, -53], GREY, "ABOUT")
    im.crop([0, 350, 100, -100], GREY, "SET")
    im.crop([100, 350, 100, -100], RED, "EXIT")
    im.save("splash_texture")


def ui_texture():
    """Game.mUITexture: ToolWait, Dialog, LettersDialog, LogDialog crops."""
    im = Img(1024, 1024)
    im.crop([0, 256, 138, -256], AMBER, "WAIT", DARK)          # ToolWait.hourglass
    im.rect(146, 227, 149, 230, (0, 0, 0, 128))                 # ToolWait.shadow
    im.oval(0, 458, 102, 560, (128, 222, 234, 255))             # ToolWait.sphere
    im.rect(256, 0, 474, 218, AMBER)                            # Dialog frame: corners and lines
    im.rect(274, 18, 456, 200, PANEL)
    im.rect(256, 255, 356, 357, (38, 50, 56, 200))              # Dialog.bgs inner panel; its pixel (354,256) is the dim layer bg
    im.crop([0, 333, 174, -76], GREEN, "OK")                    # Dialog.s1 (id 0)
    im.crop([0, 417, 174, -76], RED, "CANCEL")                  # Dialog.s2 (id 1)
    im.rect(256, 373, 386, 412, (255, 193, 7, 96))              # LogDialog.highlight
    im.triangle(480, 18, 515, 68, True, CREAM)                  # LogDialog.arr_up
    im.triangle(515, 18, 550, 68, False, CREAM)                 # LogDialog.arr_dw
    im.save("ui_texture")


def data_texture():
    """Game.mDataTexture: tiles, letters, prices, board squares, in-game buttons, score flashes."""
    im = Img(1024, 1024)
    # ChipSprite sheet {0,106,848,-106}: 8 frames, seed s -> frame 2s in hand, 2s+1 on the board.
    seeds = [(255, 224, 130, 255), (255, 213, 79, 255),      # 0 normal
             (215, 204, 200, 255), (188, 170, 164, 255),     # 1 settled
             (129, 212, 250, 255), (79, 195, 247, 255),      # 2 opponent's last word
             (239, 154, 154, 255), (229, 115, 115, 255)]     # 3 selected for exchange
    for i, c in enumerate(seeds):
        im.rect(i * 106 + 3, 3, i * 106 + 103, 103, c)
    im.rect(0, 109, 116, 225, (0, 0, 0, 96))                    # ChipSprite.scrop shadow
    # Buttons in the row below the tiles, 106 px frames.
    im.crop([116, 212, 106, -106], AMBER, "WAIT", DARK)         # sand-watch button, frames 0/1
    im.crop([222, 212, 106, -106], (255, 202, 40, 255), "WAIT", DARK)
    im.oval(136, 123, 196, 203, (93, 64, 55, 255))              # rotating sand watch {116,113,100,100}
    im.crop([328, 212, 106, -106], BLUE, "SWAP")
    im.crop([434, 212, 106, -106], GREY, "PASS")
    im.crop([540, 212, 106, -106], TEAL, "HINT")
    im.crop([646, 212, 106, -106], PURPLE, "MENU")
    im.crop([752, 212, 106, -106], GREEN, "OK")                 # check button, frames 0/1
    im.crop([858, 212, 106, -106], (67, 160, 71, 255), "OK")
    # Letters {0,654,954,-424}: 4 rows x 9 cols of 106; frame n = 'A'+n, frames 26..35 the blank '*'.
    for n in range(36):
        x, y = (n % 9) * 106, 230 + (n // 9) * 106
        im.text(chr(65 + n) if n < 26 else '*', x + 10, y + 10, 86, 86, DARK)
    # Prices {0,708,960,-48}: 20 frames of 48; frame p-1 shows price p.
    for p in range(1, 21):
        im.text(str(p), (p - 1) * 48, 660, 48, 48, DARK)
    # Board squares {0,818,848,-106}: plain, double letter, triple letter, double word,
    # triple word, centre, last-move flash, cursor.
    for i, (c, w) in enumerate([((236, 239, 241, 255), None), ((129, 212, 250, 255), "2L"),
                                ((30, 136, 229, 255), "3L"), ((248, 187, 208, 255), "2W"),
                                ((229, 57, 53, 255), "3W"), ((255, 183, 77, 255), "*"),
                                ((255, 241, 118, 160), None), ((0, 230, 118, 160), None)]):
        im.crop([i * 106, 818, 106, -106], c, w, DARK)
    # Score panel {0,900,318,-80}.
    im.crop([0, 900, 318, -80], PANEL)
    # ScoreAnimate.flash_crop: 5 frames 117 px from x 6, rows 901..1018.
    for i in range(5):
        a = 60 + 45 * i
        im.oval(6 + i * 117, 901, 6 + (i + 1) * 117, 1018, (255, 235, 59, a))
    # In-game dictionary search and log buttons, beside the flashes.
    im.crop([600, 1018, 106, -106], BLUE, "FIND")
    im.crop([706, 1018, 106, -106], GREY, "LOG")
    im.save("data_texture")


def icon():
    im = Img(96, 96)
    im.rect(6, 6, 90, 90, AMBER)
    im.text("E", 6, 6, 84, 84, DARK)
    im.save("icon")


def sounds():
    """Silent 8 kHz 8-bit mono WAV files for SoundPool (effects) and MediaPlayer (music1)."""
    raw = os.path.join(os.path.dirname(OUT), "raw")
    os.makedirs(raw, exist_ok=True)
    for name in ["gong", "click", "fifteen", "ten", "five", "chip_drop", "chpok", "fooh", "music1"]:
        data = b"\x80" * 800  # 0.1 s of silence (8-bit PCM is unsigned, 128 = zero)
        fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
        body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data
        with open(os.path.join(raw, name + ".wav"), "wb") as f:
            f.write(b"RIFF" + struct.pack("<I", len(body)) + body)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    en_splash()
    splash_text()
    splash_texture()
    ui_texture()
    data_texture()
    icon()
    sounds()
