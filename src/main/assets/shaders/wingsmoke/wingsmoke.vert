uniform mat4 uMVPMatrix;
attribute vec3 aVertexPosition;
attribute float aFadeAmount;
varying float vFade;
void main() {
  vFade = aFadeAmount;
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
}
