uniform float uSizeMultiplier;
uniform vec2 screenOffset;
uniform float texXOffset;
attribute vec3 aVertexPosition;
attribute vec2 aTextureCoord;
attribute vec2 aSize;
varying vec2 vTex;
void main() {
  vTex = vec2(aTextureCoord.x + texXOffset, aTextureCoord.y);
  gl_Position = vec4(aVertexPosition.xy * aSize * uSizeMultiplier + screenOffset, 0.0, 1.0);
}
