#version 300 es
// Stylize pass, one program per STY_MODE (index in FilterSettings.MODES): 0 none, 1 toon, 2 paint,
// 3 pixel (also the reveal key), 4 halftone, 5 sketch, 6 edge, 7 colorPop. uScene is the camera
// frame, uBase the half-resolution work pass, uHist the edge trail (r trail, g current edge).
#ifndef STY_MODE
#define STY_MODE 0
#endif
precision highp float;
in vec2 vTexCoord;
uniform sampler2D uScene;
uniform sampler2D uBase;
uniform sampler2D uHist;
uniform sampler2D uFaceMask;
uniform vec2 uSize;
uniform vec2 uBaseTexel;
uniform float uStrength;
uniform float uLevels;
uniform float uInk;
uniform float uInkStepPx;
uniform vec3 uInkColor;
uniform float uPixelCellPx;
uniform float uHtCellPx;
uniform float uHatchPx;
uniform vec3 uPaperColor;
uniform float uClarity;
uniform float uSaturation;
uniform float uSatSkinKeep;
uniform vec3 uEdgeColor;
uniform vec3 uEdgeColor2;
uniform float uEdgeKeep;
uniform float uEdgeCore;
uniform vec2 uPopDir;
uniform vec2 uPopCos;
uniform float uPopGrey;
uniform float uPopSkinKeep;
uniform vec4 uFaceRect;
uniform float uFaceKeep;
out vec4 fragColor;

float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

// Skin likelihood from the chroma of c (YCbCr box around typical skin).
float skin(vec3 c) {
    float cb = dot(c, vec3(-0.169, -0.331, 0.5));
    float cr = dot(c, vec3(0.5, -0.419, -0.081));
    return smoothstep(0.06, 0.0, abs(cb + 0.08)) * smoothstep(0.09, 0.0, abs(cr - 0.1));
}

float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

// Ink line strength: luma edges of the work pass, sampled uInkStepPx apart.
float inkEdge(vec2 uv) {
    vec2 d = uInkStepPx / uSize;
    float gx = luma(texture(uBase, uv + vec2(d.x, 0.0)).rgb) - luma(texture(uBase, uv - vec2(d.x, 0.0)).rgb);
    float gy = luma(texture(uBase, uv + vec2(0.0, d.y)).rgb) - luma(texture(uBase, uv - vec2(0.0, d.y)).rgb);
    return smoothstep(0.05, 0.2, length(vec2(gx, gy)));
}

void main() {
    vec2 uv = vTexCoord;
    vec2 px = uv * uSize;
    vec3 orig = texture(uScene, uv).rgb;
    vec3 c = orig;
#if STY_MODE == 0
    c = texture(uBase, uv).rgb;
#elif STY_MODE == 1
    float lv = max(uLevels, 2.0);
    c = floor(texture(uBase, uv).rgb * lv + 0.5) / lv;
    c = mix(c, uInkColor, inkEdge(uv) * uInk);
#elif STY_MODE == 2
    c = mix(texture(uBase, uv).rgb, uInkColor, inkEdge(uv) * uInk);
#elif STY_MODE == 3
    vec2 cell = max(uPixelCellPx, 1.0) / uSize;
    c = texture(uScene, (floor(uv / cell) + 0.5) * cell).rgb;
    float lv = max(uLevels, 2.0);
    c = floor(c * lv + 0.5) / lv;
#elif STY_MODE == 4
    // Ink dots on paper, sized by darkness, on a 45° grid of uHtCellPx.
    float s = max(uHtCellPx, 1.0);
    mat2 rot = mat2(0.7071, -0.7071, 0.7071, 0.7071);
    vec2 g = rot * px / s;
    float dark = 1.0 - luma(texture(uBase, transpose(rot) * ((floor(g) + 0.5) * s) / uSize).rgb);
    float r = sqrt(dark) * 0.7071;
    float dotMask = smoothstep(r + 0.08, r - 0.08, length(fract(g) - 0.5));
    c = mix(uPaperColor, uInkColor, dotMask);
#elif STY_MODE == 5
    // Pencil: hatching that thickens in the shadows plus ink outlines on paper.
    float dark = 1.0 - luma(texture(uBase, uv).rgb);
    float h = max(uHatchPx, 1.0);
    float hatch1 = step(fract((px.x + px.y) / h), dark * 0.6);
    float hatch2 = step(fract((px.x - px.y) / h), dark * 0.6 - 0.3);
    float ink = max(max(hatch1, hatch2) * 0.7, inkEdge(uv) * max(uInk, 0.5));
    c = mix(uPaperColor, uInkColor, clamp(ink, 0.0, 1.0));
#elif STY_MODE == 6
    vec2 trail = texture(uHist, uv).rg;
    vec3 lineColor = mix(uEdgeColor, uEdgeColor2, uv.y);
    c = orig * uEdgeKeep;
    c = mix(c, lineColor, trail.r);
    c = mix(c, vec3(1.0), trail.g * uEdgeCore);
#elif STY_MODE == 7
    // Colours whose hue lies inside the cone around uPopDir stay; the rest turn grey.
    float cb = dot(orig, vec3(-0.169, -0.331, 0.5));
    float cr = dot(orig, vec3(0.5, -0.419, -0.081));
    vec2 chroma = vec2(cr, cb);
    float cosine = dot(normalize(chroma + 1e-5), uPopDir);
    float keep = smoothstep(uPopCos.x, uPopCos.y, cosine) * smoothstep(0.01, 0.05, length(chroma));
    keep = max(keep, skin(orig) * uPopSkinKeep);
    // uFaceRect = the mask's centre and half size.
    vec2 fuv = (uv - uFaceRect.xy) / max(uFaceRect.zw, vec2(1e-3)) * 0.5 + 0.5;
    if (all(greaterThanEqual(fuv, vec2(0.0))) && all(lessThanEqual(fuv, vec2(1.0))))
        keep = max(keep, texture(uFaceMask, fuv).r * uFaceKeep);
    c = mix(vec3(luma(orig)) * (1.0 - uPopGrey * 0.3), orig, keep);
#endif
    // Background desaturation, sparing skin by uSatSkinKeep.
    if (uSaturation > 0.0) {
        float spare = skin(orig) * uSatSkinKeep;
        c = mix(c, vec3(luma(c)), uSaturation * (1.0 - spare));
    }
    c += (hash(floor(px)) - 0.5) * uClarity * 0.2;
    fragColor = vec4(mix(orig, clamp(c, 0.0, 1.0), uStrength), 1.0);
}
