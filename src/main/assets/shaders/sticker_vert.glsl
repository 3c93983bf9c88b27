#version 300 es
// Sticker / particle quad vertex (40 bytes): position in 0..1 output space (y up), uv,
// premultiplied rgba, extra (x = frame slice).
in vec2 aPosition;
in vec2 aTexCoord;
in vec4 aColor;
in vec2 aExtra;
out vec2 vTexCoord;
out vec4 vColor;
flat out float vFrame;

void main() {
    vTexCoord = aTexCoord;
    vColor = aColor;
    vFrame = aExtra.x;
    gl_Position = vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);
}
