uniform mat4 uMVPMatrix;
uniform float textureyoffset;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
varying vec2 vTex;
void main() {
  vTex = aTextureCoord + vec2(0.0, textureyoffset);
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
