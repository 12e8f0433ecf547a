# Stand-in for the store's web API server: writes the thumbnails of the sample library
# (plain one-colour 16x16 PNG squares) into thumbnails/. Run: python3 make_thumbnails.py
import os, struct, zlib

COLOURS = {
    "s10": (40, 90, 160), "c1001": (60, 120, 200), "c1002": (80, 140, 210), "c1003": (100, 160, 220),
    "s20": (170, 60, 60), "c2001": (200, 80, 80), "c2002": (220, 110, 110), "c2003": (230, 140, 140),
    "s30": (60, 140, 70), "c3001": (90, 170, 100), "c3002": (120, 190, 130),
}

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

def png(rgb, size=16):
    rows = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

here = os.path.join(os.path.dirname(os.path.abspath(__file__)), "thumbnails")
os.makedirs(here, exist_ok=True)
for name, rgb in COLOURS.items():
    with open(os.path.join(here, name + ".png"), "wb") as f:
        f.write(png(rgb))
