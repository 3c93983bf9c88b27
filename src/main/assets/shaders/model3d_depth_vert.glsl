#version 300 es
// Depth prepass occluders (posed face points, head mesh) and flat-colour items: position only.
in vec3 aPosition;
uniform mat4 uMvp;

void main() {
    gl_Position = uMvp * vec4(aPosition, 1.0);
}
