#version 300 es
// Packs uTex (uSize = width, height) into I420 bytes, 4 per RGBA texel of a (uStride / 4) x
// (height * 3 / 2) target: Y rows first, then chroma rows holding U in the first half-row and V in
// the second. Rows come out top-down as glReadPixels reads them; BT.601 limited range.
precision highp float;
in vec2 vTexCoord;
uniform sampler2D uTex;
uniform vec2 uSize;
uniform float uStride;
out vec4 fragColor;

float lumaAt(vec2 px) {
    vec3 c = texture(uTex, vec2(px.x / uSize.x, 1.0 - px.y / uSize.y)).rgb;
    return (16.0 + dot(c, vec3(65.481, 128.553, 24.966))) / 255.0;
}

vec2 chromaAt(vec2 px) {
    vec3 c = texture(uTex, vec2(px.x / uSize.x, 1.0 - px.y / uSize.y)).rgb;
    return vec2(128.0 + dot(c, vec3(-37.797, -74.203, 112.0)), 128.0 + dot(c, vec3(112.0, -93.786, -18.214))) / 255.0;
}

void main() {
    float texelX = floor(gl_FragCoord.x);
    float row = floor(gl_FragCoord.y);
    vec4 outBytes;
    if (row < uSize.y) {
        // Four luma samples of row `row`, columns 4x .. 4x+3 (pixel centres).
        float x0 = texelX * 4.0;
        outBytes = vec4(lumaAt(vec2(x0 + 0.5, row + 0.5)), lumaAt(vec2(x0 + 1.5, row + 0.5)),
                        lumaAt(vec2(x0 + 2.5, row + 0.5)), lumaAt(vec2(x0 + 3.5, row + 0.5)));
    } else {
        // Chroma row r covers image rows 2r, 2r+1; each sample is the centre of a 2x2 block.
        float r = row - uSize.y;
        float halfTexels = uStride / 8.0;
        bool isV = texelX >= halfTexels;
        float cx0 = (isV ? texelX - halfTexels : texelX) * 4.0;
        float y = r * 2.0 + 1.0;
        vec2 c0 = chromaAt(vec2(cx0 * 2.0 + 1.0, y));
        vec2 c1 = chromaAt(vec2(cx0 * 2.0 + 3.0, y));
        vec2 c2 = chromaAt(vec2(cx0 * 2.0 + 5.0, y));
        vec2 c3 = chromaAt(vec2(cx0 * 2.0 + 7.0, y));
        outBytes = isV ? vec4(c0.y, c1.y, c2.y, c3.y) : vec4(c0.x, c1.x, c2.x, c3.x);
    }
    fragColor = outBytes;
}
