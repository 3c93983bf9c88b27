#version 300 es
// Region weights (teeth, lips, eyes, under-eye) times their amounts blend their colours (uColors' columns) over the frame.
precision mediump float;
in vec4 vWeight;
uniform vec4 uAmount;
uniform mat4 uColors;
out vec4 fragColor;

void main() {
    vec4 k = vWeight * uAmount;
    float a = k.x + k.y + k.z + k.w;
    fragColor = vec4((uColors * k).rgb / max(a, 1e-4), min(a, 1.0));
}
