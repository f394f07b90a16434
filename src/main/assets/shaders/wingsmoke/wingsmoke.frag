precision mediump float;
uniform float uTransparentVal;
varying float vFade;
void main() {
  gl_FragColor = vec4(0.8, 0.85, 0.9, vFade * uTransparentVal);
}
