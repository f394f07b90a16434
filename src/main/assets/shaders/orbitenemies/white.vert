uniform mat4 uMVPMatrix;
uniform float uSize;
attribute vec3 aVertexPosition;
void main() {
  gl_Position = uMVPMatrix * vec4(aVertexPosition * uSize, 1.0);
}
