uniform mat4 uMVPMatrix;
attribute vec3 aVertexPosition;
void main() {
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
