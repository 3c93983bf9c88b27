#version 300 es
// Separable 9-tap Gaussian blur of the mask along uDirection, uTexel being one texel.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uSrc;
uniform vec2 uTexel;
uniform vec2 uDirection;
out vec4 fragColor;

void main() {
    vec2 d = uTexel * uDirection;
    vec4 sum = texture(uSrc, vTexCoord) * 0.2270270;
    sum += (texture(uSrc, vTexCoord + d * 1.3846154) + texture(uSrc, vTexCoord - d * 1.3846154)) * 0.3162162;
    sum += (texture(uSrc, vTexCoord + d * 3.2307692) + texture(uSrc, vTexCoord - d * 3.2307692)) * 0.0702703;
    fragColor = sum;
}
