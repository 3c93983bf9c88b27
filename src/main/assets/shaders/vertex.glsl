#version 300 es
// Full-screen quad: position in clip space, texture coordinate passed through.
in vec2 aPosition;
in vec2 aTexCoord;
out vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
