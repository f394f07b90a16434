precision mediump float;
uniform sampler2D uTexture;
uniform sampler2D fadeTexture;
uniform float ysinespeedoffset;
uniform float xscrolloffset;
uniform float frontside;
varying vec2 vTex;
void main() {
  vec2 uv = vec2(vTex.x + xscrolloffset, vTex.y + 0.05 * sin((vTex.x + ysinespeedoffset) * 6.2832));
  vec4 c = texture2D(uTexture, uv) * texture2D(fadeTexture, vTex);
  gl_FragColor = vec4(c.rgb * frontside, c.a);
}
