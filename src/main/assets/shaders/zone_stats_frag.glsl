#version 300 es
// Brow statistics, one texel per brow point (9×1), against the cheeks' skin colour: r = skin above
// the brow, g = brow darkness, b = skin below it. While the face stays, blends with the last result.
precision mediump float;
uniform sampler2D uFrame;
uniform sampler2D uPrev;
uniform vec2 uUpper[9];
uniform vec2 uLower[9];
uniform vec2 uAxis;
uniform vec4 uCheeks;
uniform float uStrength;
uniform float uBlend;
out vec4 fragColor;

float skinLike(vec3 c, vec3 skin) { return 1.0 - smoothstep(0.08, 0.3, distance(c, skin)); }

void main() {
    int i = int(gl_FragCoord.x);
    vec2 upper = uUpper[i];
    vec2 lower = uLower[i];
    // Chin-to-forehead direction (the axis comes in zone-box units, so only its direction is used), one brow height long.
    vec2 up = uAxis / max(length(uAxis), 1e-6) * distance(upper, lower);
    vec3 skin = 0.5 * (texture(uFrame, uCheeks.xy).rgb + texture(uFrame, uCheeks.zw).rgb);
    vec3 above = texture(uFrame, upper + up * 1.5).rgb;
    vec3 brow = texture(uFrame, mix(upper, lower, 0.5)).rgb;
    vec3 below = texture(uFrame, lower - up).rgb;
    vec4 now = vec4(skinLike(above, skin), 1.0 - skinLike(brow, skin), skinLike(below, skin), 1.0) * uStrength;
    fragColor = mix(now, texture(uPrev, vec2((float(i) + 0.5) / 9.0, 0.5)), 0.6 * uBlend);
}
