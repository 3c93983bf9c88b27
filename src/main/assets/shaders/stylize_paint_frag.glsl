#version 300 es
// Stylize work pass 2 (paint): Kuwahara filter, the flattest of four 3x3 quadrants of uSrc.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uSrc;
uniform vec2 uSrcTexel;
out vec4 fragColor;

void main() {
    vec3 best = vec3(0.0);
    float bestVar = 1e9;
    for (int q = 0; q < 4; q++) {
        vec2 dir = vec2(q == 0 || q == 2 ? -1.0 : 1.0, q < 2 ? -1.0 : 1.0);
        vec3 sum = vec3(0.0);
        vec3 sq = vec3(0.0);
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
            vec3 c = texture(uSrc, vTexCoord + dir * vec2(float(x), float(y)) * 2.0 * uSrcTexel).rgb;
            sum += c;
            sq += c * c;
        }
        vec3 mean = sum / 9.0;
        vec3 v = sq / 9.0 - mean * mean;
        float var = v.r + v.g + v.b;
        if (var < bestVar) { bestVar = var; best = mean; }
    }
    fragColor = vec4(best, 1.0);
}
