uniform mat4 uMVPMatrix;
uniform vec2 uAnimFrameOffset;
uniform float uSizeMultiplier;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec2 aSize;
varying vec2 vTex;
void main() {
  vTex = aTextureCoord + uAnimFrameOffset * 0.25;
  gl_Position = uMVPMatrix * vec4(aVertexPosition, 1.0);
  gl_Position.xy += aSize * uSizeMultiplier;
}
