precision mediump float;
uniform sampler2D uTexture;
uniform vec3 color;
varying vec2 vTex;
void main() {
  vec4 c = texture2D(uTexture, vTex);
  gl_FragColor = vec4(c.rgb * color, c.a);
}
