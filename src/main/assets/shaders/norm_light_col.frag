precision mediump float;
varying float vLight;
void main() {
  gl_FragColor = vec4(vec3(0.7, 0.75, 0.8) * vLight, 1.0);
}
