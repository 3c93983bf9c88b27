#version 300 es
// One flat colour (straight alpha), written premultiplied for the overlay's "over" blend; the
// prepass masks colour writes, so there only depth counts.
precision mediump float;
uniform vec4 uColor;
out vec4 fragColor;

void main() {
    fragColor = vec4(uColor.rgb * uColor.a, uColor.a);
}
