precision mediump float;
uniform sampler2D uTexture;
uniform float alpha;
varying vec2 vTex;
void main() {
  vec4 c = texture2D(uTexture, vTex);
  gl_FragColor = vec4(c.rgb, c.a * alpha);
}
