precision mediump float;
uniform sampler2D uTexture;
uniform float uLighteningPos;
uniform float uTrans;
varying vec2 vTex;
varying float vLight;
void main() {
  vec4 c = texture2D(uTexture, vTex);
  float flash = max(0.0, 1.0 - abs(vTex.y * 6.25 - uLighteningPos) * 0.25);
  gl_FragColor = vec4(c.rgb * vLight + flash, c.a * uTrans);
}
