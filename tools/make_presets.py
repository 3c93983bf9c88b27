#!/usr/bin/env python3
"""Writes the built-in looks: src/main/assets/presets/<id>.gfx (stored ZIPs) and index.json."""
import json, os, struct, zipfile, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets', 'presets')


def png(width, height, colour_type, rows):
    """An 8-bit, non-interlaced RGB (2) or RGBA (6) PNG; rows are bytes per line without the filter byte."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    bpp = 3 if colour_type == 2 else 4
    # Filter 1 (Sub) stores each byte less the one a pixel to its left: gradients shrink to runs.
    raw = b''.join(b'\x01' + bytes((r[i] - (r[i - bpp] if i >= bpp else 0)) & 0xff for i in range(len(r))) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, colour_type, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def identity_lut(side=512, levels=64, tiles=8, warm=0):
    """A side x side RGB strip of levels^3 colours: red across a tile, green down it, blue by tile;
    warm > 0 lifts red and lowers blue by that much."""
    rows = []
    for y in range(side):
        row = bytearray()
        for x in range(side):
            r, g, b = x % levels, y % levels, (y // levels) * tiles + x // levels
            row += bytes((min(255, r * 255 // (levels - 1) + warm), g * 255 // (levels - 1), max(0, b * 255 // (levels - 1) - warm)))
        rows.append(bytes(row))
    return png(side, side, 2, rows)


def gfx(name, manifest, extra=()):
    with zipfile.ZipFile(os.path.join(OUT, name + '.gfx'), 'w', zipfile.ZIP_STORED) as z:
        z.writestr('manifest.json', json.dumps(manifest, separators=(',', ':')))
        for entry, data in extra:
            z.writestr(entry, data)


os.makedirs(OUT, exist_ok=True)
gfx('natural', {'format': 'gfx', 'formatVersion': 1, 'id': 'natural', 'name': 'Natural',
                'tone': {'smoothness': 0.4, 'brightness': 0.05}, 'lut': {'source': 'none'}})
gfx('warm', {'format': 'gfx', 'formatVersion': 1, 'id': 'warm', 'name': 'Warm',
             'tone': {'smoothness': 0.3, 'temp': 0.35}, 'region': {'blush': 0.3},
             'lut': {'source': 'builtin', 'name': 'warm'}})
gfx('film', {'format': 'gfx', 'formatVersion': 13, 'id': 'film', 'name': 'Film',
             'tone': {'smoothness': 0.2, 'lutIntensity': 0.8}, 'lut': {'source': 'embedded'},
             'postFx': {'grain': 0.35, 'vignette': 0.4, 'fade': 0.15}},
    [('lut.png', identity_lut())])
gfx('comic', {'format': 'gfx', 'formatVersion': 16, 'id': 'comic', 'name': 'Comic',
              'reshape': {'bigEyes': 0.2}, 'stylize': {'mode': 'toon', 'levels': 5, 'ink': 0.7}})
with open(os.path.join(OUT, 'index.json'), 'w') as f:
    json.dump({'order': ['natural', 'warm', 'film', 'comic'], 'default': 'natural'}, f)
    f.write('\n')

# The watermark PresetJob draws: a plain placeholder, white at 60% over a transparent border.
WATERMARK = os.path.join(OUT, '..', 'watermark')
os.makedirs(WATERMARK, exist_ok=True)
def watermark_row(y):
    return b''.join(bytes((255, 255, 255, 153 if 2 <= x < 126 and 2 <= y < 30 else 0)) for x in range(128))


with open(os.path.join(WATERMARK, 'gravix_watermark.png'), 'wb') as f:
    f.write(png(128, 32, 6, [watermark_row(y) for y in range(32)]))

# The built-in LUT the "warm" look names, also what setLut's name "warm" loads (assets/luts/<name>.png).
os.makedirs(os.path.join(OUT, '..', 'luts'), exist_ok=True)
with open(os.path.join(OUT, '..', 'luts', 'warm.png'), 'wb') as f:
    f.write(identity_lut(warm=24))
