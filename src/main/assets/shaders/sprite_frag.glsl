#version 300 es
// One frame (array slice) of a premultiplied sprite at a fixed mip level, scaled by uAlpha.
precision mediump float;
precision mediump sampler2DArray;
in vec2 vTexCoord;
uniform sampler2DArray uTex;
uniform float uFrame;
uniform float uLod;
uniform float uAlpha;
out vec4 fragColor;

void main() {
    fragColor = textureLod(uTex, vec3(vTexCoord, uFrame), uLod) * uAlpha;
}
