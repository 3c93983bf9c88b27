#version 300 es
// Face weight into red: 1 on the face, 0 in the eye, brow and lip holes.
precision mediump float;
in float vWeight;
out vec4 fragColor;

void main() {
    fragColor = vec4(vWeight, 0.0, 0.0, 1.0);
}
