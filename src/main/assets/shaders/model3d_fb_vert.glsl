#version 300 es
// Face-bound model vertex: 96-byte layout (position, normal, uv, two vec4 landmark indices, two
// vec4 weights). Each bound landmark adds its weighted residual (uFaceRes, 468x1 RGBA32F, already
// in view space) to the posed position.
precision highp float;
in vec3 aPosition;
in vec3 aNormal;
in vec2 aTexCoord;
in vec4 aBindIdx0;
in vec4 aBindIdx1;
in vec4 aBindW0;
in vec4 aBindW1;
uniform mat4 uProj;
uniform mat4 uModelView;
uniform highp sampler2D uFaceRes;
out vec3 vNormal;
out vec3 vViewPos;
out vec2 vUv;

vec3 residual(float index) {
    return texelFetch(uFaceRes, ivec2(int(index), 0), 0).xyz;
}

void main() {
    vec3 shift = vec3(0.0);
    for (int i = 0; i < 4; i++) {
        shift += residual(aBindIdx0[i]) * aBindW0[i] + residual(aBindIdx1[i]) * aBindW1[i];
    }
    vec4 view = uModelView * vec4(aPosition, 1.0) + vec4(shift, 0.0);
    vViewPos = view.xyz;
    vNormal = mat3(uModelView) * aNormal;
    vUv = aTexCoord;
    gl_Position = uProj * view;
}
