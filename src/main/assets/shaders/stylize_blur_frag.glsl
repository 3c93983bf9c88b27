#version 300 es
// Stylize work pass 1: separable 5-tap blur of uSrc along uDirection (already in uv units).
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uSrc;
uniform vec2 uTexel;
uniform vec2 uDirection;
out vec4 fragColor;

void main() {
    vec3 c = texture(uSrc, vTexCoord).rgb * 0.4026;
    c += (texture(uSrc, vTexCoord + uDirection).rgb + texture(uSrc, vTexCoord - uDirection).rgb) * 0.2442;
    c += (texture(uSrc, vTexCoord + 2.0 * uDirection).rgb + texture(uSrc, vTexCoord - 2.0 * uDirection).rgb) * 0.0545;
    fragColor = vec4(c, 1.0);
}
