#version 300 es
// The look's beauty pass on the camera copy: reshape warp, tone keys, blush and brow contrast, LUT, temporal blend.
precision highp float;
in vec2 vTexCoord;
uniform sampler2D uTex;
// 512 x 512: 8 x 8 tiles of 64, red across a tile, green down it, blue by tile.
uniform sampler2D uLut;
// Face mask (red) over uFaceRect (centre, half size in uv); zw = 0 without a face.
uniform sampler2D uMask;
uniform vec4 uFaceRect;
uniform sampler2D uPrev;
uniform vec2 uSize;
// 0: brightness, temp, tint, vibrance; 1: whiten, redness, globalTone, sharpen; 2: clarity, skin smoothing,
// bgDenoise, temporal; 3: lutIntensity, colour shift; 4: blush colour, blush; 5: browContrast.
uniform vec4 uTone[6];
// Cheeks (blush) and brows (contrast): centre and radius in pixels.
uniform vec4 uSpot[4];
// Per reshape control: centre and radius, linear map (mat2), move; all in pixels.
uniform vec4 uWarp[102];
uniform int uWarpCount;
out vec4 fragColor;

vec3 lut(vec3 c) {
    float b = c.b * 63.0;
    float t0 = floor(b);
    float t1 = min(t0 + 1.0, 63.0);
    vec2 rg = c.rg * 63.0 + 0.5;
    vec3 a = texture(uLut, (vec2(mod(t0, 8.0), floor(t0 / 8.0)) * 64.0 + rg) / 512.0).rgb;
    vec3 d = texture(uLut, (vec2(mod(t1, 8.0), floor(t1 / 8.0)) * 64.0 + rg) / 512.0).rgb;
    return mix(a, d, b - t0);
}

vec3 blur(vec2 uv, float r) {
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 8; i++) {
        float a = float(i) * 0.7853982;
        sum += texture(uTex, uv + vec2(cos(a), sin(a)) * r / uSize).rgb;
    }
    return sum / 8.0;
}

void main() {
    // Each control moves what lies within its radius (smooth falloff); the pixel shows the source it came from.
    vec2 p = vTexCoord * uSize;
    vec2 shift = vec2(0.0);
    for (int i = 0; i < uWarpCount; i++) {
        vec4 c = uWarp[i * 3];
        vec2 q = p - c.xy;
        float w = max(1.0 - dot(q, q) / (c.z * c.z), 0.0);
        shift += w * w * (mat2(uWarp[i * 3 + 1]) * q + uWarp[i * 3 + 2].xy);
    }
    vec2 s = p - shift;
    vec2 uv = s / uSize;
    vec3 c = texture(uTex, uv).rgb;
    vec3 near = blur(uv, 1.5);
    vec3 far = blur(uv, 6.0);
    // Skin is the face mask while a face is tracked, else the whole frame; the background is the rest.
    float skin = 1.0;
    float background = 1.0;
    if (uFaceRect.z > 0.0) {
        skin = texture(uMask, (uv - uFaceRect.xy) / uFaceRect.zw * 0.5 + 0.5).r;
        background = 1.0 - skin;
    }
    vec4 t0 = uTone[0];
    vec4 t1 = uTone[1];
    vec4 t2 = uTone[2];
    c = mix(c, far, clamp(t2.y * skin + t2.z * background, 0.0, 1.0));
    c += (c - near) * t1.w + (c - far) * t2.x;
    c += t0.x * 0.3;
    c += vec3(t0.y, -t0.z, -t0.y) * 0.1;
    float sat = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    c = mix(vec3(dot(c, vec3(0.299, 0.587, 0.114))), c, 1.0 + t0.w * (1.0 - sat));
    c += (1.0 - c) * t1.x * 0.3 * skin;
    c *= mix(vec3(1.0), vec3(1.08, 0.96, 0.96), t1.y * skin);
    c = mix(c, smoothstep(0.0, 1.0, c), t1.z);
    for (int i = 0; i < 4; i++) {
        vec2 q = (s - uSpot[i].xy) / max(uSpot[i].z, 1e-3);
        float w = max(1.0 - dot(q, q), 0.0);
        if (i < 2) c = mix(c, uTone[4].rgb, uTone[4].a * w);
        else c += (c - far) * uTone[5].x * w;
    }
    c = clamp(c + uTone[3].yzw, 0.0, 1.0);
    c = mix(c, lut(c), uTone[3].x);
    fragColor = vec4(mix(c, texture(uPrev, vTexCoord).rgb, t2.w * 0.8), 1.0);
}
