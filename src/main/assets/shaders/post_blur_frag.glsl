#version 300 es
// Separable 9-tap Gaussian blur along uDirection (one texel step, in uv).
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uSrc;
uniform vec2 uTexel;
uniform vec2 uDirection;
out vec4 fragColor;

void main() {
    vec3 sum = texture(uSrc, vTexCoord).rgb * 0.2270270;
    sum += (texture(uSrc, vTexCoord + uDirection * 1.3846154).rgb + texture(uSrc, vTexCoord - uDirection * 1.3846154).rgb) * 0.3162162;
    sum += (texture(uSrc, vTexCoord + uDirection * 3.2307692).rgb + texture(uSrc, vTexCoord - uDirection * 3.2307692).rgb) * 0.0702703;
    fragColor = vec4(sum, 1.0);
}
