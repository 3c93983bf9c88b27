#version 300 es
// Bloom bright pass: a 2x2 box of the full-size scene around each reduced texel, kept above uThreshold.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uScene;
uniform vec2 uSrcTexel;
uniform float uThreshold;
out vec4 fragColor;

void main() {
    vec3 c = 0.25 * (texture(uScene, vTexCoord + uSrcTexel * vec2(-0.5, -0.5)).rgb
                   + texture(uScene, vTexCoord + uSrcTexel * vec2(0.5, -0.5)).rgb
                   + texture(uScene, vTexCoord + uSrcTexel * vec2(-0.5, 0.5)).rgb
                   + texture(uScene, vTexCoord + uSrcTexel * vec2(0.5, 0.5)).rgb);
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    fragColor = vec4(c * smoothstep(uThreshold, uThreshold + 0.1, luma), 1.0);
}
