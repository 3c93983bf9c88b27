#version 300 es
// One frame (array slice) of a premultiplied sticker, tinted by the vertex colour and uBlendAmount.
precision mediump float;
precision mediump sampler2DArray;
in vec2 vTexCoord;
in vec4 vColor;
flat in float vFrame;
uniform sampler2DArray uTex;
uniform float uBlendAmount;
out vec4 fragColor;

void main() {
    fragColor = texture(uTex, vec3(vTexCoord, vFrame)) * vColor * uBlendAmount;
}
