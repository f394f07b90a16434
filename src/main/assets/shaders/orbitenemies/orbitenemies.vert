uniform mat4 uMVPMatrix;
uniform mat3 uMMatrix3x3;
uniform float uColorCycle;
uniform float uSize;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec3 aNormalsPos;
varying vec2 vTex;
varying vec3 vColor;
void main() {
  vec3 n = normalize(uMMatrix3x3 * aNormalsPos);
  float light = 0.35 + 0.65 * max(dot(n, vec3(0.37, 0.56, 0.74)), 0.0);
  vColor = light * (0.75 + 0.25 * sin(uColorCycle * 6.2832 + vec3(0.0, 2.094, 4.189)));
  vTex = aTextureCoord;
  gl_Position = uMVPMatrix * vec4(aVertexPosition * uSize, 1.0);
}
