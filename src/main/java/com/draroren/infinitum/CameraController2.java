package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Bone;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Matrix42;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;
import java.util.LinkedList;

/**
 * Drives the game camera. Each frame the phase handlers build cameraMatrix as the working
 * placement; applyCamera publishes it to targetPose, and currentPose eases toward targetPose in
 * interpolate. angleX, angleY and angleZ on the poses hold positions. activeWorld stays null until
 * setWorld, and every path that reads it throws NullPointerException before then.
 */
public class CameraController2 {
   static int debugCounter;
   private int transitionLength;
   private int transitionRemaining;
   private float baseX;
   private float baseY;
   private float baseZ;
   private float angleSpeedS;
   private float angleSpeedT;
   private float angleS;
   private float angleT;
   private float amplitudeX;
   private float amplitudeY;
   private int frameCount;
   private int targetId;
   private int historyIndex = 0;
   /**
    * Measured in degrees; the orbit steps add 0.3 per frame.
    */
   float orbitAngle = 0.0F;
   private EmptyHolder[] pool = new EmptyHolder[5];
   public LinkedList<Vector3> history = new LinkedList<Vector3>();
   public Bone currentPose = new Bone();
   public Bone targetPose = new Bone();
   private int unusedB = 0;
   private int cameraMode = 0;
   private int maxSpeed = 10;
   Body focus = new Body();
   GameScene activeWorld = null;
   GameScene world;
   Vector3 offset = new Vector3();
   private int phase = 0;
   private int introStep = 1;
   private int variant = 1;
   private boolean paused = false;
   private boolean initialized = true;
   Matrix4 scratchMatrix = new Matrix4();
   Matrix4 cachedMatrix = new Matrix4();
   /**
    * Accumulated by shiftX and shiftY and read only by the chase view; reset leaves them
    * unchanged. offsetY shifts z, not y.
    */
   int offsetX = 0;
   int offsetY = 0;
   private boolean transitioning = false;
   private boolean orbiting = false;
   Vector3 startPosition = new Vector3();
   Vector3 endPosition = new Vector3();
   Matrix4 rotationMatrix = new Matrix4();
   private Placement cameraMatrix = new Placement();
   /**
    * The fixed base the orbit steps rotate from; only saveCamera writes it.
    */
   private Placement savedMatrix = new Placement();
   Vector3 axis = new Vector3();
   Vector3 up = new Vector3();
   Vector3 pivot = new Vector3();
   Vector3 right = new Vector3();
   Vector3 anchor = new Vector3();
   Vector3 position = new Vector3();
   Vector3 localOffset = new Vector3();

   public CameraController2(GameScene scene) {
      this.world = scene;
      this.currentPose.transform = new Matrix4();
      this.targetPose.transform = new Matrix4();
      this.currentPose.resetTransform();
   }

   /**
    * Copies the position and all 16 entries, so the orbit steps have an unchanging base.
    */
   private void saveCamera() {
      this.savedMatrix.posX = this.cameraMatrix.posX;
      this.savedMatrix.posY = this.cameraMatrix.posY;
      this.savedMatrix.posZ = this.cameraMatrix.posZ;
      this.savedMatrix.matrix.a = this.cameraMatrix.matrix.a;
      this.savedMatrix.matrix.b = this.cameraMatrix.matrix.b;
      this.savedMatrix.matrix.c = this.cameraMatrix.matrix.c;
      this.savedMatrix.matrix.d = this.cameraMatrix.matrix.d;
      this.savedMatrix.matrix.e = this.cameraMatrix.matrix.e;
      this.savedMatrix.matrix.f = this.cameraMatrix.matrix.f;
      this.savedMatrix.matrix.g = this.cameraMatrix.matrix.g;
      this.savedMatrix.matrix.h = this.cameraMatrix.matrix.h;
      this.savedMatrix.matrix.i = this.cameraMatrix.matrix.i;
      this.savedMatrix.matrix.j = this.cameraMatrix.matrix.j;
      this.savedMatrix.matrix.k = this.cameraMatrix.matrix.k;
      this.savedMatrix.matrix.l = this.cameraMatrix.matrix.l;
      this.savedMatrix.matrix.m = this.cameraMatrix.matrix.m;
      this.savedMatrix.matrix.n = this.cameraMatrix.matrix.n;
      this.savedMatrix.matrix.o = this.cameraMatrix.matrix.o;
      this.savedMatrix.matrix.p = this.cameraMatrix.matrix.p;
   }

   /**
    * Publishes cameraMatrix as the new goal, with the position going into angleX, angleY and
    * angleZ. Marking currentPose dirty and visible lets update ease toward it.
    */
   private void applyCamera() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.a = this.cameraMatrix.matrix.a;
      this.targetPose.transform.b = this.cameraMatrix.matrix.b;
      this.targetPose.transform.c = this.cameraMatrix.matrix.c;
      this.targetPose.transform.d = this.cameraMatrix.matrix.d;
      this.targetPose.transform.e = this.cameraMatrix.matrix.e;
      this.targetPose.transform.f = this.cameraMatrix.matrix.f;
      this.targetPose.transform.g = this.cameraMatrix.matrix.g;
      this.targetPose.transform.h = this.cameraMatrix.matrix.h;
      this.targetPose.transform.i = this.cameraMatrix.matrix.i;
      this.targetPose.transform.j = this.cameraMatrix.matrix.j;
      this.targetPose.transform.k = this.cameraMatrix.matrix.k;
      this.targetPose.transform.l = this.cameraMatrix.matrix.l;
      this.targetPose.transform.m = this.cameraMatrix.matrix.m;
      this.targetPose.transform.n = this.cameraMatrix.matrix.n;
      this.targetPose.transform.o = this.cameraMatrix.matrix.o;
      this.targetPose.transform.p = this.cameraMatrix.matrix.p;
      this.targetPose.angleX = this.cameraMatrix.posX;
      this.targetPose.angleY = this.cameraMatrix.posY;
      this.targetPose.angleZ = this.cameraMatrix.posZ;
   }

   /**
    * Orbits around the body chosen by the first flag that is set: music picks cars, effects picks
    * effectGroup, tutorial picks tutorialGroup, and finished picks finishGroup. The tutorial and
    * finished views keep 400 units away; the others keep 100.
    */
   private void updateFollowCamera() {
      boolean followCars = this.activeWorld.isMusicEnabled();
      float distance = 100.0F;

      int targetIndex;
      if (followCars) {
         targetIndex = this.world.cars.activeIndex();
      } else if (this.activeWorld.isEffectsEnabled()) {
         targetIndex = this.world.effectGroup.activeIndex();
      } else if (this.activeWorld.isTutorialEnabled()) {
         targetIndex = this.world.tutorialGroup.activeIndex();
         distance = 400.0F;
      } else if (!this.activeWorld.isFinished()) {
         targetIndex = 0;
      } else {
         targetIndex = this.world.finishGroup.activeIndex();
         distance = 400.0F;
      }

      this.orbitAngle += 0.3F;
      new Matrix4().setIdentity();
      // The angle is absolute and is applied to savedMatrix. Each frame rotates the saved base by
      // the whole accumulated angle rather than building on last frame's matrix, so saveCamera
      // must run after the setup view and before the first step. Degrees become radians through
      // 3.14/180, so 90 degrees gives 1.57.
      Matrix4 rotation = Matrix42.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      Matrix4 orbit = Matrix42.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.a = orbit.a;
      this.cameraMatrix.matrix.b = orbit.b;
      this.cameraMatrix.matrix.c = orbit.c;
      this.cameraMatrix.matrix.d = orbit.d;
      this.cameraMatrix.matrix.e = orbit.e;
      this.cameraMatrix.matrix.f = orbit.f;
      this.cameraMatrix.matrix.g = orbit.g;
      this.cameraMatrix.matrix.h = orbit.h;
      this.cameraMatrix.matrix.i = orbit.i;
      this.cameraMatrix.matrix.j = orbit.j;
      this.cameraMatrix.matrix.k = orbit.k;
      this.cameraMatrix.matrix.l = orbit.l;
      this.cameraMatrix.matrix.m = orbit.m;
      this.cameraMatrix.matrix.n = orbit.n;
      this.cameraMatrix.matrix.o = orbit.o;
      this.cameraMatrix.matrix.p = orbit.p;
      // The camera sits distance units along the rotated third row from the target, with z
      // subtracted. A third row of (0, 0, 1) with distance 100 puts the camera at target z − 100.
      this.offset.x = orbit.i * distance;
      this.offset.y = orbit.j * distance;
      this.offset.z = orbit.k * distance;
      if (this.activeWorld.isMusicEnabled()) {
         this.cameraMatrix.posX = this.world.cars.bodies[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.cars.bodies[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.cars.bodies[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isEffectsEnabled()) {
         this.cameraMatrix.posX = this.world.effectGroup.bodies[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.effectGroup.bodies[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.effectGroup.bodies[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isTutorialEnabled()) {
         this.cameraMatrix.posX = this.world.tutorialGroup.bodies[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.tutorialGroup.bodies[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.tutorialGroup.bodies[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isFinished()) {
         this.cameraMatrix.posX = this.world.finishGroup.bodies[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.finishGroup.bodies[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.finishGroup.bodies[targetIndex].z - this.offset.z;
      }

      ++this.frameCount;
   }

   private void startIntro() {
      this.orbitAngle = 0.0F;
      this.frameCount = 0;
      // introTarget is placed 4200 units lower in z than startPoint, and setupIntroView then backs
      // the camera a further 4200 along the view axis.
      this.world.introTarget.setPosition(this.world.startPoint.position().x, this.world.startPoint.position().y, this.world.startPoint.position().z - 4200.0F);
      this.setupIntroView();
      // saveCamera follows the setup, so any later orbit step rotates from the intro view.
      this.saveCamera();
      this.syncToWorld();
      this.applyCamera();
      this.world.cars.reset();
   }

   private void setupIntroView() {
      this.axis = this.world.introTarget.direction();
      this.axis.x = -this.axis.x;
      this.axis.y = -this.axis.y;
      Transforms.normalizeVector(this.axis, this.axis);
      this.up.x = 0.0F;
      this.up.y = 1.0F;
      this.up.z = 0.0F;
      // Right is axis × world up, and up is right × axis, which gives an orthonormal basis. An
      // axis pointing straight up or down makes the first cross product zero, so vertical view
      // directions have no valid basis.
      Transforms.crossProduct(this.axis, this.up, this.right);
      Transforms.normalizeVector(this.right, this.right);
      Transforms.crossProduct(this.right, this.axis, this.up);
      Transforms.normalizeVector(this.up, this.up);
      this.cameraMatrix.matrix.a = this.right.x;
      this.cameraMatrix.matrix.b = this.right.y;
      this.cameraMatrix.matrix.c = this.right.z;
      this.cameraMatrix.matrix.d = 0.0F;
      this.cameraMatrix.matrix.e = this.up.x;
      this.cameraMatrix.matrix.f = this.up.y;
      this.cameraMatrix.matrix.g = this.up.z;
      this.cameraMatrix.matrix.h = 0.0F;
      this.cameraMatrix.matrix.i = -this.axis.x;
      this.cameraMatrix.matrix.j = -this.axis.y;
      this.cameraMatrix.matrix.k = -this.axis.z;
      this.cameraMatrix.matrix.l = 0.0F;
      this.cameraMatrix.matrix.m = 0.0F;
      this.cameraMatrix.matrix.n = 0.0F;
      this.cameraMatrix.matrix.o = 0.0F;
      this.cameraMatrix.matrix.p = 1.0F;
      // The camera sits 4200 units back from introTarget. x and y are subtracted but z is added,
      // the same flipped-z rule as the negated axis.x and axis.y above and the z − offset in the
      // orbit steps. Change these signs together.
      this.cameraMatrix.posX = this.world.introTarget.position().x - 4200.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.introTarget.position().y - 4200.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.introTarget.position().z + 4200.0F * this.axis.z;
   }

   private void setupFlatView() {
      this.setupSpawnView();
   }

   /**
    * Takes its orientation from spawns[0], so spawnArea needs at least one spawn. x is pinned to
    * 0, while y and z come from spawnPosition.
    */
   private void setupSpawnView() {
      this.cameraMatrix.matrix.a = this.world.spawnArea.spawns[0].orientation.a;
      this.cameraMatrix.matrix.b = this.world.spawnArea.spawns[0].orientation.b;
      this.cameraMatrix.matrix.c = this.world.spawnArea.spawns[0].orientation.c;
      this.cameraMatrix.matrix.d = this.world.spawnArea.spawns[0].orientation.d;
      this.cameraMatrix.matrix.e = this.world.spawnArea.spawns[0].orientation.e;
      this.cameraMatrix.matrix.f = this.world.spawnArea.spawns[0].orientation.f;
      this.cameraMatrix.matrix.g = this.world.spawnArea.spawns[0].orientation.g;
      this.cameraMatrix.matrix.h = this.world.spawnArea.spawns[0].orientation.h;
      this.cameraMatrix.matrix.i = this.world.spawnArea.spawns[0].orientation.i;
      this.cameraMatrix.matrix.j = this.world.spawnArea.spawns[0].orientation.j;
      this.cameraMatrix.matrix.k = this.world.spawnArea.spawns[0].orientation.k;
      this.cameraMatrix.matrix.l = this.world.spawnArea.spawns[0].orientation.l;
      this.cameraMatrix.matrix.m = this.world.spawnArea.spawns[0].orientation.m;
      this.cameraMatrix.matrix.n = this.world.spawnArea.spawns[0].orientation.n;
      this.cameraMatrix.matrix.o = this.world.spawnArea.spawns[0].orientation.o;
      this.cameraMatrix.matrix.p = this.world.spawnArea.spawns[0].orientation.p;
      this.cameraMatrix.posX = 0.0F;
      this.cameraMatrix.posY = this.world.spawnArea.spawnPosition().y;
      this.cameraMatrix.posZ = this.world.spawnArea.spawnPosition().z;
   }


   /**
    * Same construction as setupIntroView, aimed along car 0's direction and set 4200 units back
    * from that car.
    */
   private void setupTrackView() {
      this.axis = this.world.cars.directionOf(0);
      this.axis.x = -this.axis.x;
      this.axis.y = -this.axis.y;
      Transforms.normalizeVector(this.axis, this.axis);
      this.up.x = 0.0F;
      this.up.y = 1.0F;
      this.up.z = 0.0F;
      Transforms.crossProduct(this.axis, this.up, this.right);
      Transforms.normalizeVector(this.right, this.right);
      Transforms.crossProduct(this.right, this.axis, this.up);
      Transforms.normalizeVector(this.up, this.up);
      this.cameraMatrix.matrix.a = this.right.x;
      this.cameraMatrix.matrix.b = this.right.y;
      this.cameraMatrix.matrix.c = this.right.z;
      this.cameraMatrix.matrix.d = 0.0F;
      this.cameraMatrix.matrix.e = this.up.x;
      this.cameraMatrix.matrix.f = this.up.y;
      this.cameraMatrix.matrix.g = this.up.z;
      this.cameraMatrix.matrix.h = 0.0F;
      this.cameraMatrix.matrix.i = -this.axis.x;
      this.cameraMatrix.matrix.j = -this.axis.y;
      this.cameraMatrix.matrix.k = -this.axis.z;
      this.cameraMatrix.matrix.l = 0.0F;
      this.cameraMatrix.matrix.m = 0.0F;
      this.cameraMatrix.matrix.n = 0.0F;
      this.cameraMatrix.matrix.o = 0.0F;
      this.cameraMatrix.matrix.p = 1.0F;
      this.cameraMatrix.posX = this.world.cars.bodies[0].x - 4200.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.cars.bodies[0].y - 4200.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.cars.bodies[0].z + 4200.0F * this.axis.z;
   }

   // Sways the camera position around the base point along a Lissajous-like path.
   private void updateOrbit() {
      this.angleS += this.angleSpeedS;
      this.angleT += this.angleSpeedT;
      float swayX = (float)(Math.sin(this.angleT / 3.0F * 3.14F / 180.0F) * Math.sin(this.angleS * 3.14F / 180.0F));
      float swayY = (float)(Math.cos(this.angleT * 3.14F / 180.0F) * Math.cos(this.angleS / 2.0F * 3.14F / 180.0F));
      this.setPosition(this.baseX + this.amplitudeX * swayX, this.baseY + this.amplitudeY * swayY, this.baseZ);
   }

   /**
    * Copies only the 3×3 rotation part; translation and projection entries are forced to identity
    * values.
    */
   private void applyMatrix(Matrix4 source) {
      this.targetPose.transform.a = source.a;
      this.targetPose.transform.b = source.b;
      this.targetPose.transform.c = source.c;
      this.targetPose.transform.d = 0.0F;
      this.targetPose.transform.e = source.e;
      this.targetPose.transform.f = source.f;
      this.targetPose.transform.g = source.g;
      this.targetPose.transform.h = 0.0F;
      this.targetPose.transform.i = source.i;
      this.targetPose.transform.j = source.j;
      this.targetPose.transform.k = source.k;
      this.targetPose.transform.l = 0.0F;
      this.targetPose.transform.m = 0.0F;
      this.targetPose.transform.n = 0.0F;
      this.targetPose.transform.o = 0.0F;
      this.targetPose.transform.p = 1.0F;
   }

   /**
    * Builds the same basis as the setup views but leaves the position unchanged.
    */
   private void lookAlong(Vector3 direction) {
      Transforms.normalizeVector(direction, this.axis);
      this.up.x = 0.0F;
      this.up.y = 1.0F;
      this.up.z = 0.0F;
      Transforms.crossProduct(this.axis, this.up, this.right);
      Transforms.normalizeVector(this.right, this.right);
      Transforms.crossProduct(this.right, this.axis, this.up);
      Transforms.normalizeVector(this.up, this.up);
      this.cameraMatrix.matrix.a = this.right.x;
      this.cameraMatrix.matrix.b = this.right.y;
      this.cameraMatrix.matrix.c = this.right.z;
      this.cameraMatrix.matrix.d = 0.0F;
      this.cameraMatrix.matrix.e = this.up.x;
      this.cameraMatrix.matrix.f = this.up.y;
      this.cameraMatrix.matrix.g = this.up.z;
      this.cameraMatrix.matrix.h = 0.0F;
      this.cameraMatrix.matrix.i = -this.axis.x;
      this.cameraMatrix.matrix.j = -this.axis.y;
      this.cameraMatrix.matrix.k = -this.axis.z;
      this.cameraMatrix.matrix.l = 0.0F;
      this.cameraMatrix.matrix.m = 0.0F;
      this.cameraMatrix.matrix.n = 0.0F;
      this.cameraMatrix.matrix.o = 0.0F;
      this.cameraMatrix.matrix.p = 1.0F;
   }

   private void updateTransition() {
      if (this.transitionRemaining > 0) {
         // This is a linear move driven by the fraction of frames left. From 0 to 100 over 4
         // frames it writes 0, 25, 50 and 75; the following call writes nothing and only clears
         // transitioning. A frames value of 0 or less ends on the first call without dividing.
         this.setPosition(this.endPosition.x - (this.endPosition.x - this.startPosition.x) * ((float)this.transitionRemaining / (float)this.transitionLength), this.endPosition.y - (this.endPosition.y - this.startPosition.y) * ((float)this.transitionRemaining / (float)this.transitionLength), this.endPosition.z - (this.endPosition.z - this.startPosition.z) * ((float)this.transitionRemaining / (float)this.transitionLength));
         --this.transitionRemaining;
      } else {
         this.transitioning = false;
      }

   }

   /**
    * Uses a fixed identity orientation and sits 100 units back from focus in z, shifted by offsetX
    * and offsetY.
    */
   private void setupChaseView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.a = 1.0F;
      this.targetPose.transform.b = 0.0F;
      this.targetPose.transform.c = 0.0F;
      this.targetPose.transform.d = 0.0F;
      this.targetPose.transform.e = 0.0F;
      this.targetPose.transform.f = 1.0F;
      this.targetPose.transform.g = 0.0F;
      this.targetPose.transform.h = 0.0F;
      this.targetPose.transform.i = 0.0F;
      this.targetPose.transform.j = 0.0F;
      this.targetPose.transform.k = 1.0F;
      this.targetPose.transform.l = 0.0F;
      this.targetPose.transform.m = 0.0F;
      this.targetPose.transform.n = 0.0F;
      this.targetPose.transform.o = 0.0F;
      this.targetPose.transform.p = 1.0F;
      this.targetPose.angleX = this.focus.x + (float)this.offsetX;
      this.targetPose.angleY = this.focus.y;
      this.targetPose.angleZ = this.focus.z - 100.0F + (float)this.offsetY;
   }

   /**
    * Reads car 0 of activeWorld, not world. The camera sits 10 units along the car's third
    * orientation row, with z subtracted.
    */
   private void setupCarView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.a = this.activeWorld.cars.bodies[0].orientation.a;
      this.targetPose.transform.b = this.activeWorld.cars.bodies[0].orientation.b;
      this.targetPose.transform.c = this.activeWorld.cars.bodies[0].orientation.c;
      this.targetPose.transform.d = 0.0F;
      this.targetPose.transform.e = this.activeWorld.cars.bodies[0].orientation.e;
      this.targetPose.transform.f = this.activeWorld.cars.bodies[0].orientation.f;
      this.targetPose.transform.g = this.activeWorld.cars.bodies[0].orientation.g;
      this.targetPose.transform.h = 0.0F;
      this.targetPose.transform.i = this.activeWorld.cars.bodies[0].orientation.i;
      this.targetPose.transform.j = this.activeWorld.cars.bodies[0].orientation.j;
      this.targetPose.transform.k = this.activeWorld.cars.bodies[0].orientation.k;
      this.targetPose.transform.l = 0.0F;
      this.targetPose.transform.m = 0.0F;
      this.targetPose.transform.n = 0.0F;
      this.targetPose.transform.o = 0.0F;
      this.targetPose.transform.p = 1.0F;
      this.targetPose.angleX = this.activeWorld.cars.positionOf(0).x + this.targetPose.transform.i * 10.0F;
      this.targetPose.angleY = this.activeWorld.cars.positionOf(0).y + this.targetPose.transform.j * 10.0F;
      this.targetPose.angleZ = this.activeWorld.cars.positionOf(0).z - this.targetPose.transform.k * 10.0F;
   }

   /**
    * Writes cameraMatrix straight to the viewport camera with no easing, so the orbit phases show
    * the unsmoothed camera.
    */
   private void syncToWorld() {
      this.activeWorld.viewport.camera.x = this.cameraMatrix.posX;
      this.activeWorld.viewport.camera.y = this.cameraMatrix.posY;
      this.activeWorld.viewport.camera.z = this.cameraMatrix.posZ;
      this.activeWorld.viewport.camera.orientation.a = this.cameraMatrix.matrix.a;
      this.activeWorld.viewport.camera.orientation.b = this.cameraMatrix.matrix.b;
      this.activeWorld.viewport.camera.orientation.c = this.cameraMatrix.matrix.c;
      this.activeWorld.viewport.camera.orientation.d = this.cameraMatrix.matrix.d;
      this.activeWorld.viewport.camera.orientation.e = this.cameraMatrix.matrix.e;
      this.activeWorld.viewport.camera.orientation.f = this.cameraMatrix.matrix.f;
      this.activeWorld.viewport.camera.orientation.g = this.cameraMatrix.matrix.g;
      this.activeWorld.viewport.camera.orientation.h = this.cameraMatrix.matrix.h;
      this.activeWorld.viewport.camera.orientation.i = this.cameraMatrix.matrix.i;
      this.activeWorld.viewport.camera.orientation.j = this.cameraMatrix.matrix.j;
      this.activeWorld.viewport.camera.orientation.k = this.cameraMatrix.matrix.k;
      this.activeWorld.viewport.camera.orientation.l = this.cameraMatrix.matrix.l;
      this.activeWorld.viewport.camera.orientation.m = this.cameraMatrix.matrix.m;
      this.activeWorld.viewport.camera.orientation.n = this.cameraMatrix.matrix.n;
      this.activeWorld.viewport.camera.orientation.o = this.cameraMatrix.matrix.o;
      this.activeWorld.viewport.camera.orientation.p = this.cameraMatrix.matrix.p;
   }

   private void initHistory() {
      // Each call appends 800 more points. recordHistory and clearHistory only use indices 0 to
      // 799, and both throw IndexOutOfBoundsException if fewer than 800 exist.
      for(int i = 0; i < 800; ++i) {
         Vector3 point = new Vector3();
         point.x = this.currentPose.angleX;
         point.y = this.currentPose.angleY;
         point.z = this.currentPose.angleZ;
         this.history.add(point);
      }

   }

   // 400-entry ring buffer, mirrored into the upper half of the list.
   private void recordHistory() {
      // Moving the index downward keeps the newest point at historyIndex and older ones above it.
      // With the mirror at +400, slots historyIndex to historyIndex+399 hold 400 points, newest
      // first, with no wrap. Starting from index 0, the first call writes slots 399 and 799.
      --this.historyIndex;
      if (this.historyIndex < 0) {
         this.historyIndex = 399;
      }

      this.history.get(this.historyIndex).x = this.currentPose.angleX;
      this.history.get(this.historyIndex).y = this.currentPose.angleY;
      this.history.get(this.historyIndex).z = this.currentPose.angleZ;
      this.history.get(this.historyIndex + 400).x = this.currentPose.angleX;
      this.history.get(this.historyIndex + 400).y = this.currentPose.angleY;
      this.history.get(this.historyIndex + 400).z = this.currentPose.angleZ;
   }


   /**
    * Offsets are given in the body's own frame and turned into world space through the transposed
    * orientation. targetPose.transform is replaced by a new matrix on each call, so a later
    * applyCamera writes into that new object.
    */
   private void setupRearView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 0.0F;
      this.offset.y = 7.0F;
      this.offset.z = 60.0F;
      this.offset = Matrix42.transformVectorTransposed(this.offset, this.focus.orientation);
      this.rotationMatrix.setIdentity();
      this.targetPose.transform = Matrix42.multiplyMatrices(this.focus.orientation, this.rotationMatrix);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   private void setupLeftView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = -80.0F;
      this.offset.y = 7.0F;
      this.offset.z = -10.0F;
      this.offset = Matrix42.transformVectorTransposed(this.offset, this.focus.orientation);
      new Matrix4().setIdentity();
      // 1.57 rad is about 90 degrees. The left and right views use opposite signs and mirrored x
      // offsets.
      Matrix4 rotation = Matrix42.rotationAboutSecondRow(1.57F, this.focus.orientation);
      this.targetPose.transform = Matrix42.multiplyMatrices(this.focus.orientation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   private void setupRightView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 80.0F;
      this.offset.y = 7.0F;
      this.offset.z = -10.0F;
      this.offset = Matrix42.transformVectorTransposed(this.offset, this.focus.orientation);
      new Matrix4().setIdentity();
      Matrix4 rotation = Matrix42.rotationAboutSecondRow(-1.57F, this.focus.orientation);
      this.targetPose.transform = Matrix42.multiplyMatrices(this.focus.orientation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   private void setupTopView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 0.0F;
      this.offset.y = 1000.0F;
      this.offset.z = 0.0F;
      this.offset = Matrix42.transformVectorTransposed(this.offset, this.focus.orientation);
      new Matrix4().setIdentity();
      // The top view turns about the first row instead and sits 1000 units up in body space.
      Matrix4 rotation = Matrix42.rotationAboutFirstRow(1.57F, this.focus.orientation);
      this.targetPose.transform = Matrix42.multiplyMatrices(this.focus.orientation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   /**
    * Starts the start-point orbit at 185 degrees. The first orbitStep runs here, so frameCount is
    * already 1 on return.
    */
   private void setupOrbitStart() {
      this.orbitAngle = 185.0F;
      this.frameCount = 0;
      this.setupCourseView();
      this.saveCamera();
      this.orbitStep();
      this.syncToWorld();
      this.applyCamera();
   }

   /**
    * Same sequence, using the grid view and the follow camera.
    */
   private void setupStartView() {
      this.orbitAngle = 185.0F;
      this.frameCount = 0;
      this.setupGridView();
      this.saveCamera();
      this.updateFollowCamera();
      this.syncToWorld();
      this.applyCamera();
   }

   /**
    * The axis runs from the start point to the active car. A car exactly on the start point gives
    * a zero axis and no usable basis. The camera sits 100 units from the start point.
    */
   private void setupGridView() {
      int carIndex = this.world.cars.activeIndex();
      this.axis.x = this.world.cars.bodies[carIndex].x - this.world.startPoint.position().x;
      this.axis.y = this.world.cars.bodies[carIndex].y - this.world.startPoint.position().y;
      this.axis.z = this.world.cars.bodies[carIndex].z - this.world.startPoint.position().z;
      this.axis.x = -this.axis.x;
      this.axis.y = -this.axis.y;
      Transforms.normalizeVector(this.axis, this.axis);
      this.up.x = 0.0F;
      this.up.y = 1.0F;
      this.up.z = 0.0F;
      Transforms.crossProduct(this.axis, this.up, this.right);
      Transforms.normalizeVector(this.right, this.right);
      Transforms.crossProduct(this.right, this.axis, this.up);
      Transforms.normalizeVector(this.up, this.up);
      this.cameraMatrix.matrix.a = this.right.x;
      this.cameraMatrix.matrix.b = this.right.y;
      this.cameraMatrix.matrix.c = this.right.z;
      this.cameraMatrix.matrix.d = 0.0F;
      this.cameraMatrix.matrix.e = this.up.x;
      this.cameraMatrix.matrix.f = this.up.y;
      this.cameraMatrix.matrix.g = this.up.z;
      this.cameraMatrix.matrix.h = 0.0F;
      this.cameraMatrix.matrix.i = -this.axis.x;
      this.cameraMatrix.matrix.j = -this.axis.y;
      this.cameraMatrix.matrix.k = -this.axis.z;
      this.cameraMatrix.matrix.l = 0.0F;
      this.cameraMatrix.matrix.m = 0.0F;
      this.cameraMatrix.matrix.n = 0.0F;
      this.cameraMatrix.matrix.o = 0.0F;
      this.cameraMatrix.matrix.p = 1.0F;
      this.cameraMatrix.posX = this.world.startPoint.position().x - 100.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.startPoint.position().y - 100.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.startPoint.position().z + 100.0F * this.axis.z;
   }

   private void setupCourseView() {
      this.axis = this.world.startPoint.direction();
      this.axis.x = -this.axis.x;
      this.axis.y = -this.axis.y;
      Transforms.normalizeVector(this.axis, this.axis);
      this.up.x = 0.0F;
      this.up.y = 1.0F;
      this.up.z = 0.0F;
      Transforms.crossProduct(this.axis, this.up, this.right);
      Transforms.normalizeVector(this.right, this.right);
      Transforms.crossProduct(this.right, this.axis, this.up);
      Transforms.normalizeVector(this.up, this.up);
      this.cameraMatrix.matrix.a = this.right.x;
      this.cameraMatrix.matrix.b = this.right.y;
      this.cameraMatrix.matrix.c = this.right.z;
      this.cameraMatrix.matrix.d = 0.0F;
      this.cameraMatrix.matrix.e = this.up.x;
      this.cameraMatrix.matrix.f = this.up.y;
      this.cameraMatrix.matrix.g = this.up.z;
      this.cameraMatrix.matrix.h = 0.0F;
      this.cameraMatrix.matrix.i = -this.axis.x;
      this.cameraMatrix.matrix.j = -this.axis.y;
      this.cameraMatrix.matrix.k = -this.axis.z;
      this.cameraMatrix.matrix.l = 0.0F;
      this.cameraMatrix.matrix.m = 0.0F;
      this.cameraMatrix.matrix.n = 0.0F;
      this.cameraMatrix.matrix.o = 0.0F;
      this.cameraMatrix.matrix.p = 1.0F;
      this.cameraMatrix.posX = this.world.startPoint.position().x - 100.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.startPoint.position().y - 100.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.startPoint.position().z + 100.0F * this.axis.z;
   }

   /**
    * Same rotation as updateFollowCamera, centred on startPoint at 100 units.
    */
   private void orbitStep() {
      this.orbitAngle += 0.3F;
      new Matrix4().setIdentity();
      Matrix4 rotation = Matrix42.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      Matrix4 orbit = Matrix42.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.a = orbit.a;
      this.cameraMatrix.matrix.b = orbit.b;
      this.cameraMatrix.matrix.c = orbit.c;
      this.cameraMatrix.matrix.d = orbit.d;
      this.cameraMatrix.matrix.e = orbit.e;
      this.cameraMatrix.matrix.f = orbit.f;
      this.cameraMatrix.matrix.g = orbit.g;
      this.cameraMatrix.matrix.h = orbit.h;
      this.cameraMatrix.matrix.i = orbit.i;
      this.cameraMatrix.matrix.j = orbit.j;
      this.cameraMatrix.matrix.k = orbit.k;
      this.cameraMatrix.matrix.l = orbit.l;
      this.cameraMatrix.matrix.m = orbit.m;
      this.cameraMatrix.matrix.n = orbit.n;
      this.cameraMatrix.matrix.o = orbit.o;
      this.cameraMatrix.matrix.p = orbit.p;
      this.offset.x = orbit.i * 100.0F;
      this.offset.y = orbit.j * 100.0F;
      this.offset.z = orbit.k * 100.0F;
      this.cameraMatrix.posX = this.world.startPoint.position().x + this.offset.x;
      this.cameraMatrix.posY = this.world.startPoint.position().y + this.offset.y;
      this.cameraMatrix.posZ = this.world.startPoint.position().z - this.offset.z;
      ++this.frameCount;
   }

   /**
    * Same rotation, centred on orbitCenter at 700 units.
    */
   private void orbitStepFar() {
      this.orbitAngle += 0.3F;
      new Matrix4().setIdentity();
      Matrix4 rotation = Matrix42.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      Matrix4 orbit = Matrix42.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.a = orbit.a;
      this.cameraMatrix.matrix.b = orbit.b;
      this.cameraMatrix.matrix.c = orbit.c;
      this.cameraMatrix.matrix.d = orbit.d;
      this.cameraMatrix.matrix.e = orbit.e;
      this.cameraMatrix.matrix.f = orbit.f;
      this.cameraMatrix.matrix.g = orbit.g;
      this.cameraMatrix.matrix.h = orbit.h;
      this.cameraMatrix.matrix.i = orbit.i;
      this.cameraMatrix.matrix.j = orbit.j;
      this.cameraMatrix.matrix.k = orbit.k;
      this.cameraMatrix.matrix.l = orbit.l;
      this.cameraMatrix.matrix.m = orbit.m;
      this.cameraMatrix.matrix.n = orbit.n;
      this.cameraMatrix.matrix.o = orbit.o;
      this.cameraMatrix.matrix.p = orbit.p;
      this.offset.x = orbit.i * 700.0F;
      this.offset.y = orbit.j * 700.0F;
      this.offset.z = orbit.k * 700.0F;
      this.cameraMatrix.posX = this.world.orbitCenter.position().x + this.offset.x;
      this.cameraMatrix.posY = this.world.orbitCenter.position().y + this.offset.y;
      this.cameraMatrix.posZ = this.world.orbitCenter.position().z - this.offset.z;
      ++this.frameCount;
   }

   /**
    * Puts both poses and the camera position at the same home point (1500, 2007, 2940). It also
    * copies the reset rotation into targetPose, so interpolate starts with nothing to ease. It
    * sets initialized, so the next update runs initialize or reinitialize again; that calls reset
    * once more and appends another 800 history points.
    */
   public void reset() {
      this.currentPose.resetTransform();
      this.initialized = true;
      this.cameraMode = 0;
      this.setPhase(0);
      this.introStep = 1;
      this.variant = 1;
      this.applyMatrix(this.currentPose.transform);
      this.targetPose.angleX = 1500.0F;
      this.targetPose.angleY = 2007.0F;
      this.targetPose.angleZ = 2940.0F;
      this.currentPose.angleX = 1500.0F;
      this.currentPose.angleY = 2007.0F;
      this.currentPose.angleZ = 2940.0F;
      this.cameraMatrix.posX = this.currentPose.angleX;
      this.cameraMatrix.posY = this.currentPose.angleY;
      this.cameraMatrix.posZ = this.currentPose.angleZ;
   }

   public void setPosition(float x, float y, float z) {
      this.cameraMatrix.posX = x;
      this.cameraMatrix.posY = y;
      this.cameraMatrix.posZ = z;
   }

   /**
    * Marking currentPose visible lets easing resume on the next update.
    */
   public void setCameraMode(int mode) {
      this.currentPose.visible = true;
      this.cameraMode = mode;
   }

   /**
    * Integer arguments become floats. The phase angles restart at 720 and 1000 degrees, so every
    * orbit begins at the same point of its path. x stays within baseX ± amplitudeX and y within
    * baseY ± amplitudeY; z is fixed.
    */
   public void startOrbit(int baseX, int baseY, int baseZ, float speedS, float speedT, int amplitudeX, int amplitudeY) {
      this.orbiting = true;
      this.baseX = baseX;
      this.baseY = baseY;
      this.baseZ = baseZ;
      this.angleSpeedS = speedS;
      this.angleSpeedT = speedT;
      this.amplitudeX = amplitudeX;
      this.amplitudeY = amplitudeY;
      this.angleS = 720.0F;
      this.angleT = 1000.0F;
   }

   /**
    * frames sets both the length and the countdown.
    */
   public void startTransition(int startX, int startY, int startZ, int endX, int endY, int endZ, int frames) {
      this.transitioning = true;
      this.startPosition.x = startX;
      this.startPosition.y = startY;
      this.startPosition.z = startZ;
      this.endPosition.x = endX;
      this.endPosition.y = endY;
      this.endPosition.z = endZ;
      this.transitionLength = frames;
      this.transitionRemaining = frames;
   }

   public void setWorld(GameScene scene) {
      this.activeWorld = scene;
   }

   public void update(Body body) {
      this.focus = body;
      this.currentPose.dirty = false;
      // Runs once on the first update after construction or reset. It also fills history, which
      // recordHistory needs at the end of this method.
      if (this.initialized) {
         if (this.world.isMenuReady()) {
            this.reinitialize();
         } else {
            this.initialize();
         }

         this.initialized = false;
      }

      // A transition takes precedence over the orbit, and orbiting resumes when the transition
      // ends if it is still set. Both only write cameraMatrix's position. They take effect only
      // through a later applyCamera or syncToWorld, and the view setups below may overwrite that
      // position in the same frame.
      if (this.transitioning) {
         this.updateTransition();
      } else if (this.orbiting) {
         this.updateOrbit();
      }

      switch (this.phase) {
         // cameraMode values outside 0 to 5 leave targetPose unchanged this frame.
         case 0:
            if (this.cameraMode == 0) {
               this.setupRearView();
            } else if (this.cameraMode == 1) {
               this.setupLeftView();
            } else if (this.cameraMode == 2) {
               this.setupRightView();
            } else if (this.cameraMode == 3) {
               this.setupTopView();
            } else if (this.cameraMode == 4) {
               this.setupChaseView();
            } else if (this.cameraMode == 5) {
               this.setupCarView();
            }
            break;
         case 6:
            this.setupTrackView();
            this.saveCamera();
            this.applyCamera();
            break;
         case 7:
            // applyCamera runs before the orbit step, so targetPose receives the previous frame's
            // camera. syncToWorld pushes this frame's camera straight to the viewport.
            this.applyCamera();
            this.orbitStepFar();
            this.syncToWorld();
            // Each step adds 0.3 degrees, so frame 300 is a quarter turn past the start angle and
            // frame 1200 a full turn. frameCount rises by one per update, so prepare fires once
            // each time the count passes 300. show(5) repeats on every update after frame 1200.
            if ((float)this.frameCount == 300.0F) {
               this.world.screenManager.prepare(4);
               if (this.world.soundService != null) {
                  this.world.soundService.play(this.world.context, 3);
               }
            }

            if (this.frameCount > 1200) {
               this.world.screenManager.show(5);
            }
            break;
         case 8:
            float dx;
            float dy;
            Vector3 target;
            // targetId picks the object to face, as seen from renderState's position. Any other id
            // breaks out before applyCamera, leaving targetPose as it was.
            if (this.targetId == 1200) {
               dx = this.world.orbitCenter.position().x - this.world.renderState.position().x;
               dy = this.world.orbitCenter.position().y - this.world.renderState.position().y;
               target = this.world.orbitCenter.position();
            } else if (this.targetId == 1201) {
               dx = this.world.waypoint.position().x - this.world.renderState.position().x;
               dy = this.world.waypoint.position().y - this.world.renderState.position().y;
               target = this.world.waypoint.position();
            } else if (this.targetId == 1202) {
               dx = this.world.tutorialGroup.position().x - this.world.renderState.position().x;
               dy = this.world.tutorialGroup.position().y - this.world.renderState.position().y;
               target = this.world.tutorialGroup.position();
            } else if (this.targetId == 1203) {
               dx = this.world.startPoint.position().x - this.world.renderState.position().x;
               dy = this.world.startPoint.position().y - this.world.renderState.position().y;
               target = this.world.startPoint.position();
            } else if (this.targetId == 1204) {
               dx = this.world.checkpoint.position().x - this.world.renderState.position().x;
               dy = this.world.checkpoint.position().y - this.world.renderState.position().y;
               target = this.world.checkpoint.position();
            } else if (this.targetId == 1205) {
               dx = this.world.gate.position().x - this.world.renderState.position().x;
               dy = this.world.gate.position().y - this.world.renderState.position().y;
               target = this.world.gate.position();
            } else if (this.targetId == 1206) {
               dx = this.world.marker.position().x - this.world.renderState.position().x;
               dy = this.world.marker.position().y - this.world.renderState.position().y;
               target = this.world.marker.position();
            } else if (this.targetId == 1208) {
               dx = this.world.introTarget.position().x - this.world.renderState.position().x;
               dy = this.world.introTarget.position().y - this.world.renderState.position().y;
               target = this.world.introTarget.position();
            } else {
               if (this.targetId != 1207) {
                  break;
               }

               dx = this.world.spawnArea.position().x - this.world.renderState.position().x;
               dy = this.world.spawnArea.position().y - this.world.renderState.position().y;
               target = this.world.spawnArea.position();
            }

            this.lookAt(dx, dy, target.z - this.world.renderState.position().z);
            this.applyCamera();
            break;
         case 4:
         case 5:
         case 9:
            this.applyCamera();
            break;
         case 10:
            this.setupSpawnView();
            this.applyCamera();
            break;
         case 2:
            if (this.cameraMode == 0) {
               this.applyCamera();
               this.updateFollowCamera();
               this.syncToWorld();
               if ((float)this.frameCount == 300.0F) {
                  this.world.screenManager.prepare(4);
               }

               // 800 follow steps turn the camera 240 degrees before show(5), which then repeats
               // on every update.
               if (this.frameCount > 800) {
                  this.world.screenManager.show(5);
               }
            } else if (this.cameraMode == 1) {
               this.setupLeftView();
            } else if (this.cameraMode == 2) {
               this.setupRightView();
            } else if (this.cameraMode == 3) {
               this.setupTopView();
            } else if (this.cameraMode == 4) {
               // The chase pose goes to targetPose while the follow camera drives the viewport
               // directly. There is no applyCamera here, so the two stay separate.
               this.setupChaseView();
               this.updateFollowCamera();
               this.syncToWorld();
            }
            break;
         case 3:
            this.applyCamera();
            this.orbitStep();
            this.syncToWorld();
            if ((float)this.frameCount == 300.0F) {
               this.world.screenManager.prepare(4);
            }

            if (this.frameCount > 1200) {
               this.world.screenManager.show(5);
            }
      }

      // Easing runs only while currentPose.visible is set; applyCamera, the view setups and
      // setCameraMode set it.
      if (this.currentPose.visible) {
         this.interpolate();
      }

      this.recordHistory();
   }

   public int getPhase() {
      return this.phase;
   }


   /**
    * z is negated before use, matching the flipped-z rule of the setup views.
    */
   public void lookAt(float x, float y, float z) {
      this.localOffset.x = x;
      this.localOffset.y = y;
      this.localOffset.z = -z;
      this.lookAlong(this.localOffset);
   }

   public void setPhase(int phase) {
      this.phase = phase;
   }

   /**
    * The camera keeps whatever position the last step wrote.
    */
   public void stopMotion() {
      this.transitioning = false;
      this.orbiting = false;
   }

   public void selectView(int view) {
      // views 4 and 9 keep the current camera setup
      if (view == 2) {
         this.setupStartView();
      } else if (view == 3) {
         this.setupOrbitStart();
      } else if (view == 4) {
      } else if (view == 5) {
         this.startIntro();
      } else if (view == 9) {
      } else if (view == 10) {
         this.setupFlatView();
      }

   }

   public void initialize() {
      this.reset();
      // Phase 1 has no case in update. After initialize, only easing and history recording run
      // until setPhase is called.
      this.setPhase(1);
      this.initHistory();
   }

   public void shiftX(int amount) {
      this.offsetX += amount;
   }

   public void reinitialize() {
      // selectView(10) runs before reset. reset then replaces the spawn position in cameraMatrix
      // with the home point but keeps the spawn orientation. Phase 10 rewrites both on every
      // update.
      this.selectView(10);
      this.reset();
      this.setPhase(10);
      this.initHistory();
   }

   public void shiftY(int amount) {
      this.offsetY += amount;
   }

   public int getHistoryIndex() {
      return this.historyIndex;
   }

   public void setTargetId(int targetId) {
      this.targetId = targetId;
   }

   /**
    * Restores the reset home point in all 800 slots and restarts the index at 0. Entries past
    * index 799 are left untouched.
    */
   public void clearHistory() {
      this.historyIndex = 0;
      for (int i = 0; i < 800; ++i) {
         this.history.get(i).x = 1500.0F;
         this.history.get(i).y = 2007.0F;
         this.history.get(i).z = 2940.0F;
      }

   }

   public void interpolate() {
      // Each frame closes a tenth of the position gap (maxSpeed 10) and a twelfth of each
      // orientation entry's gap. A gap of 100 becomes 90 after one frame and about 35 after ten.
      // Rows are blended entry by entry and not renormalized, so mid-blend rows can be shorter
      // than unit length.
      this.currentPose.angleX += (this.targetPose.angleX - this.currentPose.angleX) / (float)this.maxSpeed;
      this.currentPose.angleY += (this.targetPose.angleY - this.currentPose.angleY) / (float)this.maxSpeed;
      this.currentPose.angleZ += (this.targetPose.angleZ - this.currentPose.angleZ) / (float)this.maxSpeed;
      this.currentPose.transform.a += (this.targetPose.transform.a - this.currentPose.transform.a) / 12.0F;
      this.currentPose.transform.b += (this.targetPose.transform.b - this.currentPose.transform.b) / 12.0F;
      this.currentPose.transform.c += (this.targetPose.transform.c - this.currentPose.transform.c) / 12.0F;
      this.currentPose.transform.d = 0.0F;
      this.currentPose.transform.e += (this.targetPose.transform.e - this.currentPose.transform.e) / 12.0F;
      this.currentPose.transform.f += (this.targetPose.transform.f - this.currentPose.transform.f) / 12.0F;
      this.currentPose.transform.g += (this.targetPose.transform.g - this.currentPose.transform.g) / 12.0F;
      this.currentPose.transform.h = 0.0F;
      this.currentPose.transform.i += (this.targetPose.transform.i - this.currentPose.transform.i) / 12.0F;
      this.currentPose.transform.j += (this.targetPose.transform.j - this.currentPose.transform.j) / 12.0F;
      this.currentPose.transform.k += (this.targetPose.transform.k - this.currentPose.transform.k) / 12.0F;
      this.currentPose.transform.l = 0.0F;
      this.currentPose.transform.m = 0.0F;
      this.currentPose.transform.n = 0.0F;
      this.currentPose.transform.o = 0.0F;
      this.currentPose.transform.p = 1.0F;
   }

   /**
    * Returns the shared position vector, so a later call to this method or to getTargetPosition
    * overwrites the result. Copy it to keep it.
    */
   public Vector3 getPosition() {
      this.position.x = this.cameraMatrix.posX;
      this.position.y = this.cameraMatrix.posY;
      this.position.z = this.cameraMatrix.posZ;
      return this.position;
   }

   /**
    * Returns the third orientation row of cameraMatrix, in the same shared vector that getPosition
    * uses.
    */
   public Vector3 getTargetPosition() {
      this.position.x = this.cameraMatrix.matrix.i;
      this.position.y = this.cameraMatrix.matrix.j;
      this.position.z = this.cameraMatrix.matrix.k;
      return this.position;
   }
}
