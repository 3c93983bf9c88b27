#version 300 es
// Rigid model vertex: 32-byte layout (position, normal, uv).
in vec3 aPosition;
in vec3 aNormal;
in vec2 aTexCoord;
uniform mat4 uMvp;
uniform mat4 uModelView;
out vec3 vNormal;
out vec3 vViewPos;
out vec2 vUv;

void main() {
    vec4 view = uModelView * vec4(aPosition, 1.0);
    vViewPos = view.xyz;
    vNormal = mat3(uModelView) * aNormal;
    vUv = aTexCoord;
    gl_Position = uMvp * vec4(aPosition, 1.0);
}
