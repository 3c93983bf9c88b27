#version 300 es
// Brow strips in the zone box. aPoint = (brow point index, row code): codes -2 and -1 are already
// placed on the lower brow line; points on the upper line step their code times uStep along the face axis.
in vec2 aPosition;
in vec2 aPoint;
uniform vec2 uStep;
out float vIndex;

void main() {
    float code = aPoint.y;
    float steps = (code < -2.5 || code > -0.5) ? code : 0.0;
    // The two outer band points have no statistics of their own (-1): they take the nearest.
    vIndex = clamp(aPoint.x, 0.0, 8.0);
    gl_Position = vec4(aPosition + uStep * steps, 0.0, 1.0);
}
