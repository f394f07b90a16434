uniform float xoffset;
attribute vec2 aVertexPosition;
attribute vec2 aTextureCoord;
varying vec2 vTex;
void main() {
  vTex = aTextureCoord;
  gl_Position = vec4(aVertexPosition.x + xoffset, aVertexPosition.y, 0.0, 1.0);
}
