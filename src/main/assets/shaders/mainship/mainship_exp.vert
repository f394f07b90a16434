uniform mat4 uMVPMatrix;
uniform mat3 uMMatrix3x3;
uniform float uExpMagnitude;
attribute vec3 aVertexPosition;
attribute vec3 aNormalsPos;
attribute float aPolygonZPosAvg;
attribute vec2 aTextureCoord;
varying vec2 vTex;
varying float vLight;
varying float vFade;
void main() {
  vec3 n = normalize(uMMatrix3x3 * aNormalsPos);
  vLight = 0.35 + 0.65 * max(dot(n, vec3(0.37, 0.56, 0.74)), 0.0);
  vFade = clamp(1.0 - uExpMagnitude, 0.0, 1.0);
  vTex = aTextureCoord;
  float push = uExpMagnitude * (100.0 + abs(aPolygonZPosAvg));
  gl_Position = uMVPMatrix * vec4(aVertexPosition + aNormalsPos * push, 1.0);
}
