uniform mat4 uMVPMatrix;
uniform mat4 uBezier;
uniform float uTime;
uniform float uAspect;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec2 aOffsetCoord;
attribute float aTimeOffset;
varying vec2 vTex;
varying float vAlpha;
void main() {
  float t = clamp(uTime - aTimeOffset, 0.0, 1.0);
  float s = 1.0 - t;
  vec3 p = aVertexPosition - vec3(aOffsetCoord / 3.0, 0.0);
  p += (uBezier * vec4(t * t * t, 3.0 * t * t * s, 3.0 * t * s * s, s * s * s)).xyz;
  vAlpha = s;
  vTex = aTextureCoord;
  gl_Position = uMVPMatrix * vec4(p.x * uAspect, p.y, p.z, 1.0);
}
