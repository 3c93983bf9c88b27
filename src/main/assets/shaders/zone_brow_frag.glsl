#version 300 es
// A strip takes its brow points' statistics; the colour mask picks the channels per strip set.
precision mediump float;
in float vIndex;
uniform sampler2D uStats;
out vec4 fragColor;

void main() {
    fragColor = texture(uStats, vec2((vIndex + 0.5) / 9.0, 0.5));
}
