#version 300 es
// Skinned model vertex: 64-byte layout (position, normal, uv, joints, weights). Each joint is a
// 3x4 row block (uJoints[k][r] = row r); up to 8 morph targets are read from uMorphTex, one RGBA32F
// texel per target vertex at index target * uVertexCount + gl_VertexID, rows uMorphTexW wide.
precision highp float;
precision highp int;
in vec3 aPosition;
in vec3 aNormal;
in vec2 aTexCoord;
in vec4 aJoints;
in vec4 aWeights;
uniform mat4 uMvp;
uniform mat4 uModelView;
uniform mat3x4 uJoints[64];
uniform vec4 uMorphW[2];
uniform int uMorphCount;
uniform int uMorphTexW;
uniform int uVertexCount;
uniform highp sampler2D uMorphTex;
out vec3 vNormal;
out vec3 vViewPos;
out vec2 vUv;

void main() {
    vec3 pos = aPosition;
    for (int t = 0; t < 8; t++) {
        if (t >= uMorphCount) break;
        int texel = t * uVertexCount + gl_VertexID;
        pos += texelFetch(uMorphTex, ivec2(texel % uMorphTexW, texel / uMorphTexW), 0).xyz * uMorphW[t / 4][t % 4];
    }
    mat3x4 skin = uJoints[int(aJoints.x)] * aWeights.x + uJoints[int(aJoints.y)] * aWeights.y
                + uJoints[int(aJoints.z)] * aWeights.z + uJoints[int(aJoints.w)] * aWeights.w;
    vec3 world = vec4(pos, 1.0) * skin;
    vec3 normal = vec4(aNormal, 0.0) * skin;
    vec4 view = uModelView * vec4(world, 1.0);
    vViewPos = view.xyz;
    vNormal = mat3(uModelView) * normal;
    vUv = aTexCoord;
    gl_Position = uMvp * vec4(world, 1.0);
}
