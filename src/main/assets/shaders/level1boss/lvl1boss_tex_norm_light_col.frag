precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTex;
varying float vLight;
void main() {
  vec4 c = texture2D(uTexture, vTex);
  gl_FragColor = vec4(c.rgb * vLight, c.a);
}
