#version 300 es
// A makeup part (FaceTrackerEngine.buildMakeup, moved by BeautyPass into the frame's uv, y up).
in vec2 aPosition;
in vec4 aWeight;
out vec4 vWeight;

void main() {
    vWeight = aWeight;
    gl_Position = vec4(aPosition * 2.0 - 1.0, 0.0, 1.0);
}
