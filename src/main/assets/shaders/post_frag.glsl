#version 300 es
// Post-FX main pass: tape jitter and RGB split (POST_TAPE), bloom add (POST_BLOOM), light leak,
// scanlines, vignette and film grain over uScene.
precision highp float;
precision highp int;
in vec2 vTexCoord;
uniform sampler2D uScene;
#ifdef POST_BLOOM
uniform sampler2D uBloom;
uniform vec2 uBloomTexel;
uniform float uBloomAmt;
#endif
uniform vec2 uSize;
uniform float uJitBandPx;
uniform float uScanPeriodPx;
uniform float uGrainCellPx;
uniform uint uJitFrame;
uniform uint uGrainFrame;
uniform float uJitter;
uniform float uRgbSplit;
uniform vec2 uLeakPos;
uniform vec3 uLeakRgb;
uniform float uScanlines;
uniform float uVignette;
uniform float uGrain;
out vec4 fragColor;

// Integer hash to [0, 1).
float hash(uvec2 p, uint frame) {
    uint h = p.x * 1597334677u ^ p.y * 3812015801u ^ frame * 2654435761u;
    h ^= h >> 16; h *= 2246822519u; h ^= h >> 13;
    return float(h & 0xffffffu) / 16777216.0;
}

void main() {
    vec2 uv = vTexCoord;
    vec2 px = uv * uSize;
    vec3 color;
#ifdef POST_TAPE
    // Each horizontal band shifts sideways by up to uJitter of a band, new every jitter frame.
    float band = floor(px.y / uJitBandPx);
    float shift = (hash(uvec2(uint(band), 7u), uJitFrame) - 0.5) * 2.0 * uJitter * uJitBandPx / uSize.x;
    uv.x += shift;
    float split = uRgbSplit * 4.0 / uSize.x;
    color = vec3(texture(uScene, uv + vec2(split, 0.0)).r, texture(uScene, uv).g, texture(uScene, uv - vec2(split, 0.0)).b);
#else
    color = texture(uScene, uv).rgb;
#endif
#ifdef POST_BLOOM
    vec3 bloom = texture(uBloom, uv).rgb * 0.5
        + 0.125 * (texture(uBloom, uv + vec2(uBloomTexel.x, 0.0)).rgb + texture(uBloom, uv - vec2(uBloomTexel.x, 0.0)).rgb
                 + texture(uBloom, uv + vec2(0.0, uBloomTexel.y)).rgb + texture(uBloom, uv - vec2(0.0, uBloomTexel.y)).rgb);
    color += bloom * uBloomAmt;
#endif
    // Light leak: a soft glow around uLeakPos (in uv), coloured and scaled by uLeakRgb.
    float leak = exp(-4.0 * dot(uv - uLeakPos, uv - uLeakPos));
    color += uLeakRgb * leak;
    // Scanlines: every uScanPeriodPx rows darken smoothly.
    float scan = 0.5 + 0.5 * cos(6.2831853 * px.y / uScanPeriodPx);
    color *= 1.0 - uScanlines * 0.5 * scan;
    // Vignette toward the corners.
    vec2 d = uv - 0.5;
    color *= 1.0 - uVignette * smoothstep(0.2, 0.75, dot(d, d) * 2.0);
    // Grain: one value per uGrainCellPx cell, new 24 times a second.
    float g = hash(uvec2(floor(px / uGrainCellPx)), uGrainFrame) - 0.5;
    color += g * uGrain * 0.25;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
