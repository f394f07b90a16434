uniform mat4 uMVPMatrix;
uniform float uAngle;
uniform float uMag;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec2 aOffsetCoord;
attribute float aAntialiasing;
varying vec2 vTex;
varying float vAlpha;
void main() {
  float a = radians(uAngle);
  vec2 o = mat2(cos(a), sin(a), -sin(a), cos(a)) * aOffsetCoord * uMag;
  vTex = aTextureCoord;
  vAlpha = aAntialiasing;
  gl_Position = uMVPMatrix * vec4(aVertexPosition.xy + o, aVertexPosition.z, 1.0);
}
