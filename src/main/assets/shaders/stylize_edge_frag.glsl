#version 300 es
// Edge trail: Sobel edges of uBase, kept as the max with the decayed previous trail (cleared on uReset).
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uBase;
uniform sampler2D uPrev;
uniform vec2 uTexel;
uniform float uReset;
out vec4 fragColor;

float luma(vec2 o) { return dot(texture(uBase, vTexCoord + o * uTexel).rgb, vec3(0.299, 0.587, 0.114)); }

void main() {
    float gx = luma(vec2(1, -1)) + 2.0 * luma(vec2(1, 0)) + luma(vec2(1, 1)) - luma(vec2(-1, -1)) - 2.0 * luma(vec2(-1, 0)) - luma(vec2(-1, 1));
    float gy = luma(vec2(-1, 1)) + 2.0 * luma(vec2(0, 1)) + luma(vec2(1, 1)) - luma(vec2(-1, -1)) - 2.0 * luma(vec2(0, -1)) - luma(vec2(1, -1));
    float edge = clamp(length(vec2(gx, gy)) * 2.0, 0.0, 1.0);
    float prev = uReset > 0.5 ? 0.0 : texture(uPrev, vTexCoord).r * 0.85;
    fragColor = vec4(max(edge, prev), edge, 0.0, 1.0);
}
