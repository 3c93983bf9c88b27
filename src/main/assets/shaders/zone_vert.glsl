#version 300 es
// Overlay mesh into the zone box: uTransform = (scale, offset) from the overlay's box to the zone's.
in vec2 aPosition;
in float aWeight;
uniform vec4 uTransform;
out float vWeight;

void main() {
    vWeight = aWeight;
    gl_Position = vec4(aPosition * uTransform.xy + uTransform.zw, 0.0, 1.0);
}
