#version 300 es
// Output blit: centre-crop (uUvScale/uUvOffset) of uTex, optionally mirrored.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uTex;
uniform vec2 uUvScale;
uniform vec2 uUvOffset;
uniform int uFlipX;
out vec4 fragColor;

void main() {
    vec2 uv = vTexCoord;
    if (uFlipX != 0) uv.x = 1.0 - uv.x;
    fragColor = texture(uTex, uv * uUvScale + uUvOffset);
}
