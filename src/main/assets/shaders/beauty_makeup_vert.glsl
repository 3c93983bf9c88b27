#version 300 es
// A makeup part (FaceTrackerEngine.buildMakeup): face-box position, uRect = box centre and half size in uv.
in vec2 aPosition;
in vec4 aWeight;
uniform vec4 uRect;
out vec4 vWeight;

void main() {
    vWeight = aWeight;
    gl_Position = vec4((uRect.xy + aPosition * uRect.zw) * 2.0 - 1.0, 0.0, 1.0);
}
