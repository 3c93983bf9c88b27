#version 300 es
// Sprite quad corner in 0..1 output space (y up) to clip space.
in vec2 aPosition;
in vec2 aTexCoord;
out vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);
}
