uniform mat4 uMVPMatrix;
uniform float uSequenceNr;
uniform float uCamOffset;
attribute vec3 aVertexPosition;
attribute float aVerticeNumber;
varying vec2 vTex;
varying float vAlpha;
void main() {
  vec2 c = vec2(aVerticeNumber == 1.0 ? 3.0 : -1.0, aVerticeNumber == 2.0 ? 3.0 : -1.0);
  vTex = c * 0.5 + 0.5;
  vAlpha = clamp(uCamOffset, 0.0, 1.0);
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
  gl_Position.xy += c * (1.5 + 0.5 * uSequenceNr);
}
