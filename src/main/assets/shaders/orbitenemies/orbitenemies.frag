precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTex;
varying vec3 vColor;
void main() {
  vec4 c = texture2D(uTexture, vTex);
  gl_FragColor = vec4(c.rgb * vColor, c.a);
}
