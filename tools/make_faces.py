#!/usr/bin/env python3
"""Writes the example's sample faces (example/face.json, example/face_mouth_open.json): the canonical face model of
src/main/assets/face_mesh_canonical_3d.json as the landmark model would report it, 478 x, y, z in pixels of the
tracker's 256 x 256 buffer (6 px a cm, centred, y down, z on x's scale); iris points at their eye contour's centre."""
import json, os

ROOT = os.path.join(os.path.dirname(__file__), '..')
EYES = [[33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246],
        [263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466]]


def face(jaw_drop=0.0):
    """The face; jaw_drop lowers every point from the lower lip (14) down by that share of the face height (10-152)."""
    xyz = json.load(open(os.path.join(ROOT, 'src', 'main', 'assets', 'face_mesh_canonical_3d.json')))['xyz']
    pts = [[128 + xyz[i * 3] * 6, 128 - xyz[i * 3 + 1] * 6, -xyz[i * 3 + 2] * 6] for i in range(468)]
    drop = jaw_drop * (pts[152][1] - pts[10][1])
    lip = pts[14][1]
    for p in pts:
        if p[1] >= lip:
            p[1] += drop
    for ring in EYES:
        c = [sum(pts[k][a] for k in ring) / len(ring) for a in range(3)]
        pts += [c] * 5
    return [[round(v, 2) for v in p] for p in pts]


for name, drop in (('face.json', 0.0), ('face_mouth_open.json', 0.15)):
    with open(os.path.join(ROOT, 'example', name), 'w') as f:
        f.write('[' + ',\n'.join(json.dumps(p, separators=(',', ':')) for p in face(drop)) + ']\n')
