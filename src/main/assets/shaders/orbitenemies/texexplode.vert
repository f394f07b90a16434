uniform mat4 uMVPMatrix;
uniform float uExplodeVal;
uniform float uSizeVal;
attribute vec3 aVertexPosition;
attribute vec3 aNormalsPos;
attribute vec2 aTextureCoord;
varying vec2 vTex;
varying float vFade;
void main() {
  vTex = aTextureCoord;
  vFade = clamp(1.0 - uExplodeVal / 50.0, 0.0, 1.0);
  gl_Position = uMVPMatrix * vec4(aVertexPosition * uSizeVal + aNormalsPos * uExplodeVal, 1.0);
}
