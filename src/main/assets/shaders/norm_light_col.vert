uniform mat4 uMVPMatrix;
uniform mat3 uMMatrix3x3;
attribute vec3 aVertexPosition;
attribute vec3 aNormalsPos;
varying float vLight;
void main() {
  vec3 n = normalize(uMMatrix3x3 * aNormalsPos);
  vLight = 0.35 + 0.65 * max(dot(n, vec3(0.37, 0.56, 0.74)), 0.0);
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
