uniform mat4 uMVPMatrix;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
varying vec2 vTex;
void main() {
  vTex = aTextureCoord;
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
