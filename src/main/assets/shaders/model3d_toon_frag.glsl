#version 300 es
// Shared model fragment: base colour/texture, glTF alpha modes, a head-light with optional toon
// banding, rim light, emissive and (GFX_MATCAP) a matcap blend; premultiplied output.
precision mediump float;
in vec3 vNormal;
in vec3 vViewPos;
in vec2 vUv;
uniform sampler2D uBaseTex;
uniform float uHasBaseTex;
uniform vec4 uBaseColor;
uniform float uMetallic;
uniform float uRoughness;
uniform vec3 uEmissive;
uniform float uAlphaMode;
uniform float uAlphaCutoff;
uniform float uOpacity;
uniform float uShading;
uniform float uToonSteps;
uniform vec3 uRimColor;
uniform float uRimPower;
uniform float uRimAmount;
uniform vec3 uEmissiveOv;
uniform float uEmissiveStrength;
uniform float uSceneLight;
#ifdef GFX_MATCAP
uniform sampler2D uMatcapTex;
uniform float uHasMatcap;
uniform float uMatcapAmount;
#endif
out vec4 fragColor;

void main() {
    vec4 base = uBaseColor;
    if (uHasBaseTex > 0.5) base *= texture(uBaseTex, vUv);
    if (uAlphaMode < 0.5) base.a = 1.0;
    else if (uAlphaMode < 1.5) { if (base.a < uAlphaCutoff) discard; base.a = 1.0; }
    vec3 n = normalize(vNormal);
    vec3 v = normalize(-vViewPos);
    float diffuse = max(dot(n, normalize(vec3(0.3, 0.5, 1.0))), 0.0);
    if (uShading > 0.5) {
        float steps = max(uToonSteps, 1.0);
        diffuse = floor(diffuse * steps + 0.5) / steps;
    }
    float spec = pow(max(dot(n, normalize(v + vec3(0.3, 0.5, 1.0))), 0.0), mix(64.0, 4.0, uRoughness)) * (1.0 - uRoughness);
    vec3 color = base.rgb * (0.35 + 0.65 * diffuse) * (1.0 - 0.5 * uMetallic) + spec * mix(vec3(0.04), base.rgb, uMetallic);
#ifdef GFX_MATCAP
    if (uHasMatcap > 0.5) {
        vec3 m = texture(uMatcapTex, n.xy * 0.49 + 0.5).rgb;
        color = mix(color, m * base.rgb, uMatcapAmount);
    }
#endif
    color *= uSceneLight;
    color += uRimColor * uRimAmount * pow(1.0 - max(dot(n, v), 0.0), max(uRimPower, 0.01));
    color += uEmissive + uEmissiveOv * uEmissiveStrength;
    float alpha = base.a * uOpacity;
    fragColor = vec4(color * alpha, alpha);
}
