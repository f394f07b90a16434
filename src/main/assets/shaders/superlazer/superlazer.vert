uniform mat4 uMVPMatrix;
uniform mat3 uMMatrix3x3;
uniform float uTexOffset;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec3 aNormalsPos;
varying vec2 vTex;
varying float vLight;
void main() {
  vLight = 0.5 + 0.5 * abs(normalize(uMMatrix3x3 * aNormalsPos).y);
  vTex = vec2(aTextureCoord.x, aTextureCoord.y - uTexOffset);
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
