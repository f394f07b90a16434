/*
 * Drives the game camera one frame at a time. On each update a phase number and a view mode decide
 * how targetPose is set, and currentPose then eases toward it. Many views are first built in
 * cameraMatrix, a working position plus rotation. saveCamera snapshots it into savedMatrix for the
 * orbit steps to rotate, applyCamera copies it into targetPose, and syncToWorld writes it straight
 * into the active scene's controller camera. Other views write targetPose directly from the focus
 * body or enemy ship 0. Scripted moves from startTransition and startOrbit shift only the working
 * position, before the phase switch runs; the eased position is then logged into a mirrored
 * history ring.
 */
package com.draroren.infinitum;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Bone;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;
import java.util.LinkedList;

public class CameraController2 {
   static int debugCounter;
   /**
    * transitionLength is the frame count given to startTransition and the divisor for each step's
    * fraction; transitionRemaining counts down from it to 0, one per updateTransition call.
    */
   private int transitionLength;
   private int transitionRemaining;
   /**
    * Centre point of the sway started by startOrbit; only x and y sway, and z stays at baseZ.
    */
   private float baseX;
   private float baseY;
   private float baseZ;
   /**
    * Degrees added to angleS and angleT on each updateOrbit call.
    */
   private float angleSpeedS;
   private float angleSpeedT;
   /**
    * Running sway angles in degrees; startOrbit starts them at 720 and 1000.
    */
   private float angleS;
   private float angleT;
   /**
    * Sway half-widths. Each sway factor is a product of two sines or cosines, so x stays within
    * baseX plus or minus amplitudeX, and y within baseY plus or minus amplitudeY.
    */
   private float amplitudeX;
   private float amplitudeY;
   /**
    * Orbit steps since the last orbit setup; each step adds one, and phases 2, 3 and 7 change the
    * game state at set counts.
    */
   private int frameCount;
   /**
    * Object id that phase 8 turns the camera toward; set through setTargetId.
    */
   private int targetId;
   /**
    * Slot in the history ring that holds the newest point; recordHistory steps it down from 0 to
    * 399, then 398, and so on.
    */
   private int historyIndex = 0;
   /**
    * Orbit angle in degrees; each orbit step adds 0.3 to it before converting it to radians.
    */
   float orbitAngle = 0.0F;
   private EmptyHolder[] pool = new EmptyHolder[5];
   /**
    * Past positions of currentPose: 800 entries after initHistory, where entry i plus 400 mirrors
    * entry i for every i below 400.
    */
   public LinkedList<Vector3> history = new LinkedList<Vector3>();
   /**
    * currentPose is the eased camera pose and targetPose the pose it eases toward; in both,
    * angleX, angleY and angleZ hold position coordinates and transform holds the rotation.
    */
   public Bone currentPose = new Bone();
   public Bone targetPose = new Bone();
   private int unusedB = 0;
   /**
    * View mode read by phases 0 and 2; reset sets it to 0, the rear view.
    */
   private int cameraMode = 0;
   /**
    * Divisor for easing the position in interpolate; with 10, each call closes a tenth of the
    * remaining gap.
    */
   private int maxSpeed = 10;
   /**
    * Body that the rear, side, top and chase views follow; update replaces it with its argument
    * each frame.
    */
   Body focus = new Body();
   /**
    * The render camera every renderer draws from; the scene copies currentPose into it.
    */
   Body camera = new Body();
   /**
    * Scene whose flags and controller camera updateFollowCamera, setupCarView and syncToWorld
    * read. It is null until setWorld runs, so those paths throw NullPointerException before then.
    */
   GameScene activeWorld = null;
   /**
    * Scene passed to the constructor; it supplies the ships, Earth, boss, flags and game state
    * that most views read.
    */
   GameScene world;
   /**
    * Offset from the tracked point to the camera. The view setups overwrite it, and the rear, side
    * and top views replace the vector object itself with the result of transformVectorTransposed.
    */
   Vector3 offset = new Vector3();
   /**
    * Selects what update does: 0 runs the view modes, 2 the follow orbit, 3 the player orbit, 4, 5
    * and 9 apply the working placement, 6 the track view, 7 the boss orbit, 8 the look-at and 10
    * the spawn view. Other values, such as the 1 that initialize sets, match no case.
    */
   private int phase = 0;
   private int introStep = 1;
   private int variant = 1;
   private boolean paused = false;
   private boolean initialized = true;
   Matrix4 scratchMatrix = new Matrix4();
   Matrix4 cachedMatrix = new Matrix4();
   /**
    * Extra x and z shifts for the chase view, summed by shiftX and shiftY.
    */
   int offsetX = 0;
   int offsetY = 0;
   /**
    * transitioning takes priority over orbiting: while a transition runs, updateOrbit is skipped
    * even if startOrbit was called.
    */
   private boolean transitioning = false;
   private boolean orbiting = false;
   /**
    * End points of the straight move set by startTransition.
    */
   Vector3 startPosition = new Vector3();
   Vector3 endPosition = new Vector3();
   /**
    * Identity matrix that setupRearView uses as its relative rotation.
    */
   Matrix4 rotationMatrix = new Matrix4();
   /**
    * cameraMatrix is the working placement that view setups and orbit steps write; savedMatrix is
    * the snapshot taken by saveCamera, which the orbit steps rotate.
    */
   private Placement cameraMatrix = new Placement();
   private Placement savedMatrix = new Placement();
   /**
    * Scratch basis vectors for the setups that aim along a direction. Several setups point axis at
    * the vector returned by a getDirection or directionOf call, and then change that vector's x
    * and y.
    */
   Vector3 axis = new Vector3();
   Vector3 up = new Vector3();
   Vector3 pivot = new Vector3();
   Vector3 right = new Vector3();
   Vector3 anchor = new Vector3();
   /**
    * Shared by getPosition and getTargetPosition, so calling either one overwrites the vector that
    * an earlier call returned.
    */
   Vector3 position = new Vector3();
   /**
    * Scratch vector that lookAt fills before it calls lookAlong.
    */
   Vector3 localOffset = new Vector3();

   /**
    * Allocates the pose matrices and the render camera's rotation, so the later copies can write
    * their fields in place. Only currentPose's matrix is reset here; targetPose takes that
    * rotation when the first update calls reset through initialize or reinitialize.
    */
   public CameraController2(GameScene scene) {
      this.world = scene;
      this.currentPose.transform = new Matrix4();
      this.targetPose.transform = new Matrix4();
      this.currentPose.resetTransform();
      this.camera.rotation = new Matrix4();
   }

   /**
    * Copies the working placement, its position and all sixteen matrix fields, into savedMatrix.
    * The orbit steps build each frame's rotation from savedMatrix, so this must run after a view
    * setup and before the first orbit step; otherwise the orbit turns around an older basis.
    */
   private void saveCamera() {
      this.savedMatrix.posX = this.cameraMatrix.posX;
      this.savedMatrix.posY = this.cameraMatrix.posY;
      this.savedMatrix.posZ = this.cameraMatrix.posZ;
      this.savedMatrix.matrix.m00 = this.cameraMatrix.matrix.m00;
      this.savedMatrix.matrix.m01 = this.cameraMatrix.matrix.m01;
      this.savedMatrix.matrix.m02 = this.cameraMatrix.matrix.m02;
      this.savedMatrix.matrix.m03 = this.cameraMatrix.matrix.m03;
      this.savedMatrix.matrix.m10 = this.cameraMatrix.matrix.m10;
      this.savedMatrix.matrix.m11 = this.cameraMatrix.matrix.m11;
      this.savedMatrix.matrix.m12 = this.cameraMatrix.matrix.m12;
      this.savedMatrix.matrix.m13 = this.cameraMatrix.matrix.m13;
      this.savedMatrix.matrix.m20 = this.cameraMatrix.matrix.m20;
      this.savedMatrix.matrix.m21 = this.cameraMatrix.matrix.m21;
      this.savedMatrix.matrix.m22 = this.cameraMatrix.matrix.m22;
      this.savedMatrix.matrix.m23 = this.cameraMatrix.matrix.m23;
      this.savedMatrix.matrix.m30 = this.cameraMatrix.matrix.m30;
      this.savedMatrix.matrix.m31 = this.cameraMatrix.matrix.m31;
      this.savedMatrix.matrix.m32 = this.cameraMatrix.matrix.m32;
      this.savedMatrix.matrix.m33 = this.cameraMatrix.matrix.m33;
   }

   /**
    * Copies the working placement into targetPose, the rotation into transform and the position
    * into angleX, angleY and angleZ. It also marks currentPose dirty and visible, so update's
    * interpolate call eases toward it. The render camera is left alone; syncToWorld handles that.
    */
   private void applyCamera() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.m00 = this.cameraMatrix.matrix.m00;
      this.targetPose.transform.m01 = this.cameraMatrix.matrix.m01;
      this.targetPose.transform.m02 = this.cameraMatrix.matrix.m02;
      this.targetPose.transform.m03 = this.cameraMatrix.matrix.m03;
      this.targetPose.transform.m10 = this.cameraMatrix.matrix.m10;
      this.targetPose.transform.m11 = this.cameraMatrix.matrix.m11;
      this.targetPose.transform.m12 = this.cameraMatrix.matrix.m12;
      this.targetPose.transform.m13 = this.cameraMatrix.matrix.m13;
      this.targetPose.transform.m20 = this.cameraMatrix.matrix.m20;
      this.targetPose.transform.m21 = this.cameraMatrix.matrix.m21;
      this.targetPose.transform.m22 = this.cameraMatrix.matrix.m22;
      this.targetPose.transform.m23 = this.cameraMatrix.matrix.m23;
      this.targetPose.transform.m30 = this.cameraMatrix.matrix.m30;
      this.targetPose.transform.m31 = this.cameraMatrix.matrix.m31;
      this.targetPose.transform.m32 = this.cameraMatrix.matrix.m32;
      this.targetPose.transform.m33 = this.cameraMatrix.matrix.m33;
      this.targetPose.angleX = this.cameraMatrix.posX;
      this.targetPose.angleY = this.cameraMatrix.posY;
      this.targetPose.angleZ = this.cameraMatrix.posZ;
   }

   /**
    * Orbits around the body chosen by the first flag that is set: levelRunning picks the enemy
    * ships, bossSceneOn the boss cannons, missileOn the Earth missile, and cloudOn the orbit
    * enemies. The Earth missile and orbit enemy views keep 400 units away; the others keep 100.
    */
   private void updateFollowCamera() {
      float distance = 100.0F;

      int targetIndex;
      // The flags are read again below, in the same order, to pick the position, so targetIndex
      // matches the array that the matching branch reads, as long as the flags do not change in
      // between.
      if (this.activeWorld.isLevelRunning()) {
         targetIndex = this.world.enemyShips.activeIndex();
      } else if (this.activeWorld.isBossSceneOn()) {
         targetIndex = this.world.cannonRenderer.lastTarget;
      } else if (this.activeWorld.isMissileOn()) {
         targetIndex = this.world.earthMissile.getIndex();
         distance = 400.0F;
      } else if (!this.activeWorld.isCloudOn()) {
         targetIndex = 0;
      } else {
         targetIndex = this.world.orbitEnemies.getLastEnemyIndex();
         distance = 400.0F;
      }

      // Multiplying the angle in degrees by 3.14 and dividing by 180 gives radians; for example,
      // 185.3 degrees gives about 3.2325.
      this.orbitAngle += 0.3F;
      Matrix4 rotation = Matrix4.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      // The rotation is applied to savedMatrix each time, not to the previous frame's result, so
      // the heading depends only on orbitAngle and the saved basis.
      Matrix4 orbit = Matrix4.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.m00 = orbit.m00;
      this.cameraMatrix.matrix.m01 = orbit.m01;
      this.cameraMatrix.matrix.m02 = orbit.m02;
      this.cameraMatrix.matrix.m03 = orbit.m03;
      this.cameraMatrix.matrix.m10 = orbit.m10;
      this.cameraMatrix.matrix.m11 = orbit.m11;
      this.cameraMatrix.matrix.m12 = orbit.m12;
      this.cameraMatrix.matrix.m13 = orbit.m13;
      this.cameraMatrix.matrix.m20 = orbit.m20;
      this.cameraMatrix.matrix.m21 = orbit.m21;
      this.cameraMatrix.matrix.m22 = orbit.m22;
      this.cameraMatrix.matrix.m23 = orbit.m23;
      this.cameraMatrix.matrix.m30 = orbit.m30;
      this.cameraMatrix.matrix.m31 = orbit.m31;
      this.cameraMatrix.matrix.m32 = orbit.m32;
      this.cameraMatrix.matrix.m33 = orbit.m33;
      // The third row of the rotated matrix, scaled by the distance, is the camera's offset from
      // the target. With distance 400 and a third row of (0, 0, 1), the offset is (0, 0, 400), and
      // the minus on z below puts the camera at the target's z minus 400.
      this.offset.x = orbit.m20 * distance;
      this.offset.y = orbit.m21 * distance;
      this.offset.z = orbit.m22 * distance;
      if (this.activeWorld.isLevelRunning()) {
         this.cameraMatrix.posX = this.world.enemyShips.ships[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.enemyShips.ships[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.enemyShips.ships[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isBossSceneOn()) {
         this.cameraMatrix.posX = this.world.cannonRenderer.cannons[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.cannonRenderer.cannons[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.cannonRenderer.cannons[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isMissileOn()) {
         this.cameraMatrix.posX = this.world.earthMissile.missiles[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.earthMissile.missiles[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.earthMissile.missiles[targetIndex].z - this.offset.z;
      } else if (this.activeWorld.isCloudOn()) {
         this.cameraMatrix.posX = this.world.orbitEnemies.enemies[targetIndex].x + this.offset.x;
         this.cameraMatrix.posY = this.world.orbitEnemies.enemies[targetIndex].y + this.offset.y;
         this.cameraMatrix.posZ = this.world.orbitEnemies.enemies[targetIndex].z - this.offset.z;
      }

      // Counts orbit frames for the timers in phases 2, 3 and 7.
      ++this.frameCount;
   }

   /**
    * Sets up the intro shot. Earth is placed at the player ship's x and y with z 4200 smaller, and
    * the camera is built facing along Earth's direction. It is then saved, pushed to the render
    * camera and made the target, in that order. Resetting orbitAngle and frameCount restarts the
    * orbit timers.
    */
   private void startIntro() {
      this.orbitAngle = 0.0F;
      this.frameCount = 0;
      this.world.earth.setPosition(this.world.playerShip.getPosition().x, this.world.playerShip.getPosition().y, this.world.playerShip.getPosition().z - 4200.0F);
      this.setupIntroView();
      // Must follow the view setup, so that later orbit steps rotate this basis.
      this.saveCamera();
      this.syncToWorld();
      this.applyCamera();
      this.world.enemyShips.reset();
   }

   /**
    * Builds a camera basis from Earth's direction. The direction's x and y are negated and its z
    * is kept; right comes from the axis and world up, up is rebuilt from right and the axis, and
    * the rows are right, up and the negated axis. The position signs undo the flip, so the camera
    * lands 4200 units from Earth along the normalized direction: with Earth at the origin and
    * direction (0, 0, 1), it sits at (0, 0, 4200).
    */
   private void setupIntroView() {
      this.axis = this.world.earth.getDirection();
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
      this.cameraMatrix.matrix.m00 = this.right.x;
      this.cameraMatrix.matrix.m01 = this.right.y;
      this.cameraMatrix.matrix.m02 = this.right.z;
      this.cameraMatrix.matrix.m03 = 0.0F;
      this.cameraMatrix.matrix.m10 = this.up.x;
      this.cameraMatrix.matrix.m11 = this.up.y;
      this.cameraMatrix.matrix.m12 = this.up.z;
      this.cameraMatrix.matrix.m13 = 0.0F;
      this.cameraMatrix.matrix.m20 = -this.axis.x;
      this.cameraMatrix.matrix.m21 = -this.axis.y;
      this.cameraMatrix.matrix.m22 = -this.axis.z;
      this.cameraMatrix.matrix.m23 = 0.0F;
      this.cameraMatrix.matrix.m30 = 0.0F;
      this.cameraMatrix.matrix.m31 = 0.0F;
      this.cameraMatrix.matrix.m32 = 0.0F;
      this.cameraMatrix.matrix.m33 = 1.0F;
      this.cameraMatrix.posX = this.world.earth.getPosition().x - 4200.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.earth.getPosition().y - 4200.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.earth.getPosition().z + 4200.0F * this.axis.z;
   }

   /**
    * View 10 and reinitialize use this; it places the camera exactly as setupSpawnView does.
    */
   private void setupFlatView() {
      this.setupSpawnView();
   }

   /**
    * Copies the rotation of the player ship's first body unchanged, including its fourth row and
    * column, and places the camera at x 0 with the ship's y and z. Phase 10 runs this every frame,
    * so the camera follows the ship in y and z only.
    */
   private void setupSpawnView() {
      this.cameraMatrix.matrix.m00 = this.world.playerShip.bodies[0].rotation.m00;
      this.cameraMatrix.matrix.m01 = this.world.playerShip.bodies[0].rotation.m01;
      this.cameraMatrix.matrix.m02 = this.world.playerShip.bodies[0].rotation.m02;
      this.cameraMatrix.matrix.m03 = this.world.playerShip.bodies[0].rotation.m03;
      this.cameraMatrix.matrix.m10 = this.world.playerShip.bodies[0].rotation.m10;
      this.cameraMatrix.matrix.m11 = this.world.playerShip.bodies[0].rotation.m11;
      this.cameraMatrix.matrix.m12 = this.world.playerShip.bodies[0].rotation.m12;
      this.cameraMatrix.matrix.m13 = this.world.playerShip.bodies[0].rotation.m13;
      this.cameraMatrix.matrix.m20 = this.world.playerShip.bodies[0].rotation.m20;
      this.cameraMatrix.matrix.m21 = this.world.playerShip.bodies[0].rotation.m21;
      this.cameraMatrix.matrix.m22 = this.world.playerShip.bodies[0].rotation.m22;
      this.cameraMatrix.matrix.m23 = this.world.playerShip.bodies[0].rotation.m23;
      this.cameraMatrix.matrix.m30 = this.world.playerShip.bodies[0].rotation.m30;
      this.cameraMatrix.matrix.m31 = this.world.playerShip.bodies[0].rotation.m31;
      this.cameraMatrix.matrix.m32 = this.world.playerShip.bodies[0].rotation.m32;
      this.cameraMatrix.matrix.m33 = this.world.playerShip.bodies[0].rotation.m33;
      this.cameraMatrix.posX = 0.0F;
      this.cameraMatrix.posY = this.world.playerShip.getPosition().y;
      this.cameraMatrix.posZ = this.world.playerShip.getPosition().z;
   }


   /**
    * Same basis and placement rules as setupIntroView, built from the direction and position of
    * enemy ship 0, so the camera sits 4200 units from that ship along its normalized direction.
    * Phase 6 rebuilds this every frame.
    */
   private void setupTrackView() {
      this.axis = this.world.enemyShips.directionOf(0);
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
      this.cameraMatrix.matrix.m00 = this.right.x;
      this.cameraMatrix.matrix.m01 = this.right.y;
      this.cameraMatrix.matrix.m02 = this.right.z;
      this.cameraMatrix.matrix.m03 = 0.0F;
      this.cameraMatrix.matrix.m10 = this.up.x;
      this.cameraMatrix.matrix.m11 = this.up.y;
      this.cameraMatrix.matrix.m12 = this.up.z;
      this.cameraMatrix.matrix.m13 = 0.0F;
      this.cameraMatrix.matrix.m20 = -this.axis.x;
      this.cameraMatrix.matrix.m21 = -this.axis.y;
      this.cameraMatrix.matrix.m22 = -this.axis.z;
      this.cameraMatrix.matrix.m23 = 0.0F;
      this.cameraMatrix.matrix.m30 = 0.0F;
      this.cameraMatrix.matrix.m31 = 0.0F;
      this.cameraMatrix.matrix.m32 = 0.0F;
      this.cameraMatrix.matrix.m33 = 1.0F;
      this.cameraMatrix.posX = this.world.enemyShips.ships[0].x - 4200.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.enemyShips.ships[0].y - 4200.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.enemyShips.ships[0].z + 4200.0F * this.axis.z;
   }

   // Sways the camera position around the base point along a Lissajous-like path.
   private void updateOrbit() {
      // The angles keep accumulating; only their sines and cosines are used, so the path repeats.
      this.angleS += this.angleSpeedS;
      this.angleT += this.angleSpeedT;
      // Each sway factor multiplies two waves of different frequency. At the start angleS is 720,
      // and sin(720 * 3.14 / 180) = sin(12.56) is about -0.0064, so with small speeds swayX starts
      // near zero and x starts near baseX.
      float swayX = (float)(Math.sin(this.angleT / 3.0F * 3.14F / 180.0F) * Math.sin(this.angleS * 3.14F / 180.0F));
      float swayY = (float)(Math.cos(this.angleT * 3.14F / 180.0F) * Math.cos(this.angleS / 2.0F * 3.14F / 180.0F));
      // Only the working position moves; it reaches targetPose through applyCamera and the render
      // camera through syncToWorld.
      this.setPosition(this.baseX + this.amplitudeX * swayX, this.baseY + this.amplitudeY * swayY, this.baseZ);
   }

   /**
    * Copies only the 3 by 3 rotation part of source into targetPose and sets the fourth row and
    * column to those of an identity matrix, so any translation in source is dropped.
    */
   void applyMatrix(Matrix4 source) {
      this.targetPose.transform.m00 = source.m00;
      this.targetPose.transform.m01 = source.m01;
      this.targetPose.transform.m02 = source.m02;
      this.targetPose.transform.m03 = 0.0F;
      this.targetPose.transform.m10 = source.m10;
      this.targetPose.transform.m11 = source.m11;
      this.targetPose.transform.m12 = source.m12;
      this.targetPose.transform.m13 = 0.0F;
      this.targetPose.transform.m20 = source.m20;
      this.targetPose.transform.m21 = source.m21;
      this.targetPose.transform.m22 = source.m22;
      this.targetPose.transform.m23 = 0.0F;
      this.targetPose.transform.m30 = 0.0F;
      this.targetPose.transform.m31 = 0.0F;
      this.targetPose.transform.m32 = 0.0F;
      this.targetPose.transform.m33 = 1.0F;
   }

   /**
    * Builds the same right, up and negated-axis basis as the other setups, from any direction.
    * Only the rotation is written; the working position is left as it was.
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
      this.cameraMatrix.matrix.m00 = this.right.x;
      this.cameraMatrix.matrix.m01 = this.right.y;
      this.cameraMatrix.matrix.m02 = this.right.z;
      this.cameraMatrix.matrix.m03 = 0.0F;
      this.cameraMatrix.matrix.m10 = this.up.x;
      this.cameraMatrix.matrix.m11 = this.up.y;
      this.cameraMatrix.matrix.m12 = this.up.z;
      this.cameraMatrix.matrix.m13 = 0.0F;
      this.cameraMatrix.matrix.m20 = -this.axis.x;
      this.cameraMatrix.matrix.m21 = -this.axis.y;
      this.cameraMatrix.matrix.m22 = -this.axis.z;
      this.cameraMatrix.matrix.m23 = 0.0F;
      this.cameraMatrix.matrix.m30 = 0.0F;
      this.cameraMatrix.matrix.m31 = 0.0F;
      this.cameraMatrix.matrix.m32 = 0.0F;
      this.cameraMatrix.matrix.m33 = 1.0F;
   }

   /**
    * Moves the position in a straight line: each call sets end minus (end minus start) times
    * remaining over length, then counts down. With start 0, end 100 and 4 frames, successive calls
    * set 0, 25, 50 and 75, and the fifth call only clears transitioning. A length of 0 or less
    * never reaches the division, because the first call just clears the flag.
    */
   private void updateTransition() {
      if (this.transitionRemaining > 0) {
         this.setPosition(this.endPosition.x - (this.endPosition.x - this.startPosition.x) * ((float)this.transitionRemaining / (float)this.transitionLength), this.endPosition.y - (this.endPosition.y - this.startPosition.y) * ((float)this.transitionRemaining / (float)this.transitionLength), this.endPosition.z - (this.endPosition.z - this.startPosition.z) * ((float)this.transitionRemaining / (float)this.transitionLength));
         --this.transitionRemaining;
      } else {
         this.transitioning = false;
      }

   }

   /**
    * Targets an unrotated camera 100 units behind the focus in z, shifted by the amounts that
    * shiftX and shiftY have summed. No code in this class sets those amounts back to zero, so each
    * shift adds to the last.
    */
   private void setupChaseView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.m00 = 1.0F;
      this.targetPose.transform.m01 = 0.0F;
      this.targetPose.transform.m02 = 0.0F;
      this.targetPose.transform.m03 = 0.0F;
      this.targetPose.transform.m10 = 0.0F;
      this.targetPose.transform.m11 = 1.0F;
      this.targetPose.transform.m12 = 0.0F;
      this.targetPose.transform.m13 = 0.0F;
      this.targetPose.transform.m20 = 0.0F;
      this.targetPose.transform.m21 = 0.0F;
      this.targetPose.transform.m22 = 1.0F;
      this.targetPose.transform.m23 = 0.0F;
      this.targetPose.transform.m30 = 0.0F;
      this.targetPose.transform.m31 = 0.0F;
      this.targetPose.transform.m32 = 0.0F;
      this.targetPose.transform.m33 = 1.0F;
      this.targetPose.angleX = this.focus.x + this.offsetX;
      this.targetPose.angleY = this.focus.y;
      this.targetPose.angleZ = this.focus.z - 100.0F + this.offsetY;
   }

   /**
    * Targets enemy ship 0 of activeWorld. It takes that ship's rotation, with the fourth row and
    * column set to identity, and its position moved 10 units along the rotation's third row, with
    * z negated as in the other views.
    */
   private void setupCarView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.targetPose.transform.m00 = this.activeWorld.enemyShips.ships[0].rotation.m00;
      this.targetPose.transform.m01 = this.activeWorld.enemyShips.ships[0].rotation.m01;
      this.targetPose.transform.m02 = this.activeWorld.enemyShips.ships[0].rotation.m02;
      this.targetPose.transform.m03 = 0.0F;
      this.targetPose.transform.m10 = this.activeWorld.enemyShips.ships[0].rotation.m10;
      this.targetPose.transform.m11 = this.activeWorld.enemyShips.ships[0].rotation.m11;
      this.targetPose.transform.m12 = this.activeWorld.enemyShips.ships[0].rotation.m12;
      this.targetPose.transform.m13 = 0.0F;
      this.targetPose.transform.m20 = this.activeWorld.enemyShips.ships[0].rotation.m20;
      this.targetPose.transform.m21 = this.activeWorld.enemyShips.ships[0].rotation.m21;
      this.targetPose.transform.m22 = this.activeWorld.enemyShips.ships[0].rotation.m22;
      this.targetPose.transform.m23 = 0.0F;
      this.targetPose.transform.m30 = 0.0F;
      this.targetPose.transform.m31 = 0.0F;
      this.targetPose.transform.m32 = 0.0F;
      this.targetPose.transform.m33 = 1.0F;
      this.targetPose.angleX = this.activeWorld.enemyShips.positionOf(0).x + this.targetPose.transform.m20 * 10.0F;
      this.targetPose.angleY = this.activeWorld.enemyShips.positionOf(0).y + this.targetPose.transform.m21 * 10.0F;
      this.targetPose.angleZ = this.activeWorld.enemyShips.positionOf(0).z - this.targetPose.transform.m22 * 10.0F;
   }

   /**
    * Writes the working placement straight into the render camera of activeWorld's controller,
    * skipping the easing, so the renderer sees orbit and view changes in the same frame.
    * activeWorld must already be set.
    */
   private void syncToWorld() {
      this.activeWorld.cameraController.camera.x = this.cameraMatrix.posX;
      this.activeWorld.cameraController.camera.y = this.cameraMatrix.posY;
      this.activeWorld.cameraController.camera.z = this.cameraMatrix.posZ;
      this.activeWorld.cameraController.camera.rotation.m00 = this.cameraMatrix.matrix.m00;
      this.activeWorld.cameraController.camera.rotation.m01 = this.cameraMatrix.matrix.m01;
      this.activeWorld.cameraController.camera.rotation.m02 = this.cameraMatrix.matrix.m02;
      this.activeWorld.cameraController.camera.rotation.m03 = this.cameraMatrix.matrix.m03;
      this.activeWorld.cameraController.camera.rotation.m10 = this.cameraMatrix.matrix.m10;
      this.activeWorld.cameraController.camera.rotation.m11 = this.cameraMatrix.matrix.m11;
      this.activeWorld.cameraController.camera.rotation.m12 = this.cameraMatrix.matrix.m12;
      this.activeWorld.cameraController.camera.rotation.m13 = this.cameraMatrix.matrix.m13;
      this.activeWorld.cameraController.camera.rotation.m20 = this.cameraMatrix.matrix.m20;
      this.activeWorld.cameraController.camera.rotation.m21 = this.cameraMatrix.matrix.m21;
      this.activeWorld.cameraController.camera.rotation.m22 = this.cameraMatrix.matrix.m22;
      this.activeWorld.cameraController.camera.rotation.m23 = this.cameraMatrix.matrix.m23;
      this.activeWorld.cameraController.camera.rotation.m30 = this.cameraMatrix.matrix.m30;
      this.activeWorld.cameraController.camera.rotation.m31 = this.cameraMatrix.matrix.m31;
      this.activeWorld.cameraController.camera.rotation.m32 = this.cameraMatrix.matrix.m32;
      this.activeWorld.cameraController.camera.rotation.m33 = this.cameraMatrix.matrix.m33;
   }

   /**
    * Appends 800 points, all at currentPose's position, so the history starts with no trail. Each
    * further call appends another 800, but recordHistory and clearHistory touch only the first
    * 800.
    */
   private void initHistory() {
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
      // Stepping down and writing both copies keeps the newest point at historyIndex and the point
      // k frames older at historyIndex plus k, for k up to 399, with no wrap needed when reading.
      // From historyIndex 0, the next call moves to 399 and writes entries 399 and 799.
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
    * Targets offset (0, 7, 60) in the focus body's frame: the offset is turned by the transpose of
    * the focus rotation and its z is subtracted, as in the other views. The rotation is the focus
    * rotation times identity, so the camera keeps the body's heading.
    */
   private void setupRearView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 0.0F;
      this.offset.y = 7.0F;
      this.offset.z = 60.0F;
      this.offset = Matrix4.transformVectorTransposed(this.offset, this.focus.rotation);
      this.rotationMatrix.setIdentity();
      this.targetPose.transform = Matrix4.multiplyMatrices(this.focus.rotation, this.rotationMatrix);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   /**
    * Same steps as the rear view, with offset (-80, 7, -10) and the focus rotation turned through
    * rotationAboutSecondRow by 1.57 radians, about 90 degrees.
    */
   private void setupLeftView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = -80.0F;
      this.offset.y = 7.0F;
      this.offset.z = -10.0F;
      this.offset = Matrix4.transformVectorTransposed(this.offset, this.focus.rotation);
      Matrix4 rotation = Matrix4.rotationAboutSecondRow(1.57F, this.focus.rotation);
      this.targetPose.transform = Matrix4.multiplyMatrices(this.focus.rotation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   /**
    * Mirror of setupLeftView: the offset x is +80 and the turn is -1.57 radians.
    */
   private void setupRightView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 80.0F;
      this.offset.y = 7.0F;
      this.offset.z = -10.0F;
      this.offset = Matrix4.transformVectorTransposed(this.offset, this.focus.rotation);
      Matrix4 rotation = Matrix4.rotationAboutSecondRow(-1.57F, this.focus.rotation);
      this.targetPose.transform = Matrix4.multiplyMatrices(this.focus.rotation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   /**
    * Uses an offset of 1000 in the focus frame's y, and turns the rotation by 1.57 radians through
    * rotationAboutFirstRow instead of the second-row turn that the side views use.
    */
   private void setupTopView() {
      this.currentPose.dirty = true;
      this.currentPose.visible = true;
      this.offset.x = 0.0F;
      this.offset.y = 1000.0F;
      this.offset.z = 0.0F;
      this.offset = Matrix4.transformVectorTransposed(this.offset, this.focus.rotation);
      Matrix4 rotation = Matrix4.rotationAboutFirstRow(1.57F, this.focus.rotation);
      this.targetPose.transform = Matrix4.multiplyMatrices(this.focus.rotation, rotation);
      this.targetPose.angleX = this.focus.x + this.offset.x;
      this.targetPose.angleY = this.focus.y + this.offset.y;
      this.targetPose.angleZ = this.focus.z - this.offset.z;
   }

   /**
    * Starts the player orbit that phase 3 runs. The camera is set 100 units from the ship along
    * its direction, saved, and moved by one orbit step, then pushed to the render camera and made
    * the target. orbitAngle restarts at 185 degrees and frameCount at 0, which the first step
    * raises to 1.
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
    * Starts the follow orbit that phase 2 runs, from a basis aimed between the player ship and the
    * active enemy ship. The order otherwise matches setupOrbitStart, so saveCamera runs before the
    * first step.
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
    * The axis is the vector from the player ship to the active enemy ship, with the same x and y
    * flip as the other setups, so the position lines place the camera 100 units from the player
    * toward that ship. The index from activeIndex must be within the ships array, or the access
    * throws.
    */
   private void setupGridView() {
      int carIndex = this.world.enemyShips.activeIndex();
      this.axis.x = this.world.enemyShips.ships[carIndex].x - this.world.playerShip.getPosition().x;
      this.axis.y = this.world.enemyShips.ships[carIndex].y - this.world.playerShip.getPosition().y;
      this.axis.z = this.world.enemyShips.ships[carIndex].z - this.world.playerShip.getPosition().z;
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
      this.cameraMatrix.matrix.m00 = this.right.x;
      this.cameraMatrix.matrix.m01 = this.right.y;
      this.cameraMatrix.matrix.m02 = this.right.z;
      this.cameraMatrix.matrix.m03 = 0.0F;
      this.cameraMatrix.matrix.m10 = this.up.x;
      this.cameraMatrix.matrix.m11 = this.up.y;
      this.cameraMatrix.matrix.m12 = this.up.z;
      this.cameraMatrix.matrix.m13 = 0.0F;
      this.cameraMatrix.matrix.m20 = -this.axis.x;
      this.cameraMatrix.matrix.m21 = -this.axis.y;
      this.cameraMatrix.matrix.m22 = -this.axis.z;
      this.cameraMatrix.matrix.m23 = 0.0F;
      this.cameraMatrix.matrix.m30 = 0.0F;
      this.cameraMatrix.matrix.m31 = 0.0F;
      this.cameraMatrix.matrix.m32 = 0.0F;
      this.cameraMatrix.matrix.m33 = 1.0F;
      this.cameraMatrix.posX = this.world.playerShip.getPosition().x - 100.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.playerShip.getPosition().y - 100.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.playerShip.getPosition().z + 100.0F * this.axis.z;
   }

   /**
    * Same steps as setupIntroView, built from the player ship's direction and placed 100 units
    * from the ship.
    */
   private void setupCourseView() {
      this.axis = this.world.playerShip.getDirection();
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
      this.cameraMatrix.matrix.m00 = this.right.x;
      this.cameraMatrix.matrix.m01 = this.right.y;
      this.cameraMatrix.matrix.m02 = this.right.z;
      this.cameraMatrix.matrix.m03 = 0.0F;
      this.cameraMatrix.matrix.m10 = this.up.x;
      this.cameraMatrix.matrix.m11 = this.up.y;
      this.cameraMatrix.matrix.m12 = this.up.z;
      this.cameraMatrix.matrix.m13 = 0.0F;
      this.cameraMatrix.matrix.m20 = -this.axis.x;
      this.cameraMatrix.matrix.m21 = -this.axis.y;
      this.cameraMatrix.matrix.m22 = -this.axis.z;
      this.cameraMatrix.matrix.m23 = 0.0F;
      this.cameraMatrix.matrix.m30 = 0.0F;
      this.cameraMatrix.matrix.m31 = 0.0F;
      this.cameraMatrix.matrix.m32 = 0.0F;
      this.cameraMatrix.matrix.m33 = 1.0F;
      this.cameraMatrix.posX = this.world.playerShip.getPosition().x - 100.0F * this.axis.x;
      this.cameraMatrix.posY = this.world.playerShip.getPosition().y - 100.0F * this.axis.y;
      this.cameraMatrix.posZ = this.world.playerShip.getPosition().z + 100.0F * this.axis.z;
   }

   /**
    * Circles the player ship at radius 100, using the same rotation and offset steps as
    * updateFollowCamera but with a fixed target.
    */
   private void orbitStep() {
      this.orbitAngle += 0.3F;
      Matrix4 rotation = Matrix4.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      Matrix4 orbit = Matrix4.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.m00 = orbit.m00;
      this.cameraMatrix.matrix.m01 = orbit.m01;
      this.cameraMatrix.matrix.m02 = orbit.m02;
      this.cameraMatrix.matrix.m03 = orbit.m03;
      this.cameraMatrix.matrix.m10 = orbit.m10;
      this.cameraMatrix.matrix.m11 = orbit.m11;
      this.cameraMatrix.matrix.m12 = orbit.m12;
      this.cameraMatrix.matrix.m13 = orbit.m13;
      this.cameraMatrix.matrix.m20 = orbit.m20;
      this.cameraMatrix.matrix.m21 = orbit.m21;
      this.cameraMatrix.matrix.m22 = orbit.m22;
      this.cameraMatrix.matrix.m23 = orbit.m23;
      this.cameraMatrix.matrix.m30 = orbit.m30;
      this.cameraMatrix.matrix.m31 = orbit.m31;
      this.cameraMatrix.matrix.m32 = orbit.m32;
      this.cameraMatrix.matrix.m33 = orbit.m33;
      this.offset.x = orbit.m20 * 100.0F;
      this.offset.y = orbit.m21 * 100.0F;
      this.offset.z = orbit.m22 * 100.0F;
      this.cameraMatrix.posX = this.world.playerShip.getPosition().x + this.offset.x;
      this.cameraMatrix.posY = this.world.playerShip.getPosition().y + this.offset.y;
      this.cameraMatrix.posZ = this.world.playerShip.getPosition().z - this.offset.z;
      ++this.frameCount;
   }

   /**
    * Circles the boss at radius 700 for phase 7; its frameCount drives that phase's timers.
    */
   private void orbitStepFar() {
      this.orbitAngle += 0.3F;
      Matrix4 rotation = Matrix4.rotationAboutSecondRow(this.orbitAngle * 3.14F / 180.0F, this.savedMatrix.matrix);
      Matrix4 orbit = Matrix4.multiplyMatrices(this.savedMatrix.matrix, rotation);
      this.cameraMatrix.matrix.m00 = orbit.m00;
      this.cameraMatrix.matrix.m01 = orbit.m01;
      this.cameraMatrix.matrix.m02 = orbit.m02;
      this.cameraMatrix.matrix.m03 = orbit.m03;
      this.cameraMatrix.matrix.m10 = orbit.m10;
      this.cameraMatrix.matrix.m11 = orbit.m11;
      this.cameraMatrix.matrix.m12 = orbit.m12;
      this.cameraMatrix.matrix.m13 = orbit.m13;
      this.cameraMatrix.matrix.m20 = orbit.m20;
      this.cameraMatrix.matrix.m21 = orbit.m21;
      this.cameraMatrix.matrix.m22 = orbit.m22;
      this.cameraMatrix.matrix.m23 = orbit.m23;
      this.cameraMatrix.matrix.m30 = orbit.m30;
      this.cameraMatrix.matrix.m31 = orbit.m31;
      this.cameraMatrix.matrix.m32 = orbit.m32;
      this.cameraMatrix.matrix.m33 = orbit.m33;
      this.offset.x = orbit.m20 * 700.0F;
      this.offset.y = orbit.m21 * 700.0F;
      this.offset.z = orbit.m22 * 700.0F;
      this.cameraMatrix.posX = this.world.boss.getPosition().x + this.offset.x;
      this.cameraMatrix.posY = this.world.boss.getPosition().y + this.offset.y;
      this.cameraMatrix.posZ = this.world.boss.getPosition().z - this.offset.z;
      ++this.frameCount;
   }

   /**
    * Puts both poses and the camera position at the same home point (1500, 2007, 2940). It also
    * copies the reset rotation into targetPose, so interpolate starts with nothing to ease. The
    * phase a script sets after the reset is kept.
    */
   public void reset() {
      this.currentPose.resetTransform();
      this.cameraMode = 0;
      // Phase 0 selects the view-mode branch of update; initialize and reinitialize set another
      // phase right after this.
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

   /**
    * Sets only the working position. The rotation, targetPose and the render camera stay unchanged
    * until applyCamera or syncToWorld runs.
    */
   public void setPosition(float x, float y, float z) {
      this.cameraMatrix.posX = x;
      this.cameraMatrix.posY = y;
      this.cameraMatrix.posZ = z;
   }

   public void moveBy(float dx, float dy, float dz) {
      this.setPosition(this.cameraMatrix.posX + dx, this.cameraMatrix.posY + dy, this.cameraMatrix.posZ + dz);
   }

   /**
    * Also marks currentPose visible, so the next update eases toward the target even in a phase
    * that sets no pose. Phase 0 reads modes 0 to 5 and phase 2 reads modes 0 to 4; any other mode
    * matches no branch.
    */
   public void setCameraMode(int mode) {
      this.currentPose.visible = true;
      this.cameraMode = mode;
   }

   /**
    * Starts the sway that updateOrbit applies each frame before the phase switch. The integer
    * arguments become floats, and the angles restart at 720 and 1000 degrees, so two calls with
    * the same arguments give the same path.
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
    * Starts a straight move of the working position over the given number of frames; while it
    * runs, it takes priority over any orbit sway.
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

   /**
    * Runs one camera frame. The focus is stored, scripted motion moves the working position, the
    * phase decides how targetPose is set, currentPose eases toward it when visible, and the eased
    * position is logged. dirty is cleared first, so after this call it is true only if some step
    * set it during this frame.
    */
   public void update(Body body) {
      this.focus = body;
      this.currentPose.dirty = false;
      // Runs once, on the first update after construction. It also fills history, which
      // recordHistory needs at the end of this method.
      if (this.initialized) {
         // A ready menu starts in the spawn view at phase 10; otherwise initialize leaves the
         // phase at 1.
         if (this.world.isMenuReady()) {
            this.reinitialize();
         } else {
            this.initialize();
         }

         this.initialized = false;
      }

      // Scripted motion runs before the phase switch, so phases that call applyCamera pick up this
      // frame's position.
      if (this.transitioning) {
         this.updateTransition();
      } else if (this.orbiting) {
         this.updateOrbit();
      }

      switch (this.phase) {
         // Each view setup here writes targetPose straight from the focus body, or from enemy ship
         // 0 for mode 5; the working placement is not used.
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
         // Rebuilds the track view every frame and saves it, so savedMatrix follows enemy ship 0.
         case 6:
            this.setupTrackView();
            this.saveCamera();
            this.applyCamera();
            break;
         case 7:
            // applyCamera runs before the step, so targetPose receives the previous frame's
            // placement while syncToWorld pushes the new one to the render camera.
            this.applyCamera();
            this.orbitStepFar();
            this.syncToWorld();
            // The int count is compared with 300.0F and rises by one each step, so this fires on
            // at most one frame, and not at all if the count is already past 300 when the phase
            // starts.
            if (this.frameCount == 300.0F) {
               this.world.gameState.setFlag(4);
               // The sound is skipped when the scene has no sound service.
               if (this.world.soundService != null) {
                  this.world.soundService.playSound(this.world.context, 3);
               }
            }

            // Once the count passes 1200, state 5 is set again on every frame until the phase
            // changes.
            if (this.frameCount > 1200) {
               this.world.gameState.setState(5);
            }
            break;
         case 8:
            float dx;
            float dy;
            Vector3 target;
            // targetId picks the object to face, as seen from the camera's position. Any other id
            // breaks out before applyCamera, leaving targetPose as it was.
            if (this.targetId == 1200) {
               dx = this.world.boss.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.boss.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.boss.getPosition();
            } else if (this.targetId == 1201) {
               dx = this.world.tubeScroll.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.tubeScroll.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.tubeScroll.getPosition();
            } else if (this.targetId == 1202) {
               dx = this.world.earthMissile.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.earthMissile.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.earthMissile.getPosition();
            } else if (this.targetId == 1203) {
               dx = this.world.playerShip.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.playerShip.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.playerShip.getPosition();
            } else if (this.targetId == 1204) {
               dx = this.world.planet.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.planet.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.planet.getPosition();
            } else if (this.targetId == 1205) {
               dx = this.world.planetRenderer.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.planetRenderer.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.planetRenderer.getPosition();
            } else if (this.targetId == 1206) {
               dx = this.world.trail.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.trail.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.trail.getPosition();
            } else if (this.targetId == 1208) {
               dx = this.world.earth.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.earth.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.earth.getPosition();
            } else {
               if (this.targetId != 1207) {
                  break;
               }

               dx = this.world.playerShip.getPosition().x - this.world.cameraController.getPosition().x;
               dy = this.world.playerShip.getPosition().y - this.world.cameraController.getPosition().y;
               target = this.world.playerShip.getPosition();
            }

            // The direction is the target minus the position of world's camera controller, and
            // lookAt negates its z to match the sign flip of the other setups. Only the rotation
            // changes; applyCamera then targets the working position, which a transition or orbit
            // may be moving.
            this.lookAt(dx, dy, target.z - this.world.cameraController.getPosition().z);
            this.applyCamera();
            break;
         // These phases only make the working placement the target, so a scripted move, or a
         // setPosition call from elsewhere, appears as camera motion.
         case 4:
         case 5:
         case 9:
            this.applyCamera();
            break;
         case 10:
            // Follows the player ship in y and z every frame.
            this.setupSpawnView();
            this.applyCamera();
            break;
         case 2:
            // Mode 0 is the timed follow orbit. Counting from the 1 that setupStartView leaves,
            // flag 4 is set at step 300 and state 5 after step 800.
            if (this.cameraMode == 0) {
               this.applyCamera();
               this.updateFollowCamera();
               this.syncToWorld();
               if (this.frameCount == 300.0F) {
                  this.world.gameState.setFlag(4);
               }

               if (this.frameCount > 800) {
                  this.world.gameState.setState(5);
               }
            } else if (this.cameraMode == 1) {
               this.setupLeftView();
            } else if (this.cameraMode == 2) {
               this.setupRightView();
            } else if (this.cameraMode == 3) {
               this.setupTopView();
            } else if (this.cameraMode == 4) {
               // The target comes from the chase view while the render camera gets the follow
               // orbit, so the two can differ; this mode runs no applyCamera.
               this.setupChaseView();
               this.updateFollowCamera();
               this.syncToWorld();
            }
            break;
         case 3:
            // Same order and timers as phase 7, but around the player ship at radius 100 and
            // without the sound.
            this.applyCamera();
            this.orbitStep();
            this.syncToWorld();
            if (this.frameCount == 300.0F) {
               this.world.gameState.setFlag(4);
            }

            if (this.frameCount > 1200) {
               this.world.gameState.setState(5);
            }
      }

      // interpolate runs only once something has marked currentPose visible, such as the view
      // setups, applyCamera or setCameraMode.
      if (this.currentPose.visible) {
         this.interpolate();
      }

      // Logged on every frame, including frames where no phase branch ran.
      this.recordHistory();
   }

   public int getPhase() {
      return this.phase;
   }


   /**
    * Points the working rotation along (x, y, -z); the position is not changed.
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
    * Stops both scripted motions. The working position stays where the last step left it, so a
    * stopped transition does not complete its move.
    */
   public void stopMotion() {
      this.transitioning = false;
      this.orbiting = false;
   }

   /**
    * Runs the one-time setup for a view. What happens each frame comes from the phase, which this
    * does not change; a view number with no branch does nothing.
    */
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

   /**
    * Order matters here: reset puts currentPose at the home point before initHistory copies it, so
    * the history starts there. The phase is then left at 1, which update has no case for.
    */
   public void initialize() {
      this.reset();
      this.setPhase(1);
      this.initHistory();
   }

   public void shiftX(int amount) {
      this.offsetX += amount;
   }

   /**
    * selectView(10) first copies the player ship's rotation into the working placement. reset then
    * moves only the working position to the home point, so the rotation taken from the ship
    * remains, and phase 10 then follows the ship each frame.
    */
   public void reinitialize() {
      this.selectView(10);
      this.reset();
      this.setPhase(10);
      this.initHistory();
   }

   public void shiftY(int amount) {
      this.offsetY += amount;
   }

   /**
    * The newest history point is at this slot; older points follow at higher indices, as
    * recordHistory lays them out.
    */
   public int getHistoryIndex() {
      return this.historyIndex;
   }

   public void setTargetId(int targetId) {
      this.targetId = targetId;
   }

   /**
    * Sets the index back to 0 and places each of the first 800 points at the same home point that
    * reset uses. The list must already hold at least 800 points, as initHistory leaves it;
    * otherwise LinkedList.get throws IndexOutOfBoundsException.
    */
   public void clearHistory() {
      this.historyIndex = 0;
      for (int i = 0; i < 800; ++i) {
         this.history.get(i).x = 1500.0F;
         this.history.get(i).y = 2007.0F;
         this.history.get(i).z = 2940.0F;
      }

   }

   /**
    * Eases toward targetPose, closing one maxSpeed-th of the position gap and a twelfth of each
    * rotation entry's gap per call, so the position settles faster than the rotation. With current
    * x at 0 and target at 100, x goes to 10, then 19, then 27.1. The fourth row and column are set
    * to identity.
    */
   public void interpolate() {
      this.currentPose.angleX += (this.targetPose.angleX - this.currentPose.angleX) / this.maxSpeed;
      this.currentPose.angleY += (this.targetPose.angleY - this.currentPose.angleY) / this.maxSpeed;
      this.currentPose.angleZ += (this.targetPose.angleZ - this.currentPose.angleZ) / this.maxSpeed;
      this.currentPose.transform.m00 += (this.targetPose.transform.m00 - this.currentPose.transform.m00) / 12.0F;
      this.currentPose.transform.m01 += (this.targetPose.transform.m01 - this.currentPose.transform.m01) / 12.0F;
      this.currentPose.transform.m02 += (this.targetPose.transform.m02 - this.currentPose.transform.m02) / 12.0F;
      this.currentPose.transform.m03 = 0.0F;
      this.currentPose.transform.m10 += (this.targetPose.transform.m10 - this.currentPose.transform.m10) / 12.0F;
      this.currentPose.transform.m11 += (this.targetPose.transform.m11 - this.currentPose.transform.m11) / 12.0F;
      this.currentPose.transform.m12 += (this.targetPose.transform.m12 - this.currentPose.transform.m12) / 12.0F;
      this.currentPose.transform.m13 = 0.0F;
      this.currentPose.transform.m20 += (this.targetPose.transform.m20 - this.currentPose.transform.m20) / 12.0F;
      this.currentPose.transform.m21 += (this.targetPose.transform.m21 - this.currentPose.transform.m21) / 12.0F;
      this.currentPose.transform.m22 += (this.targetPose.transform.m22 - this.currentPose.transform.m22) / 12.0F;
      this.currentPose.transform.m23 = 0.0F;
      this.currentPose.transform.m30 = 0.0F;
      this.currentPose.transform.m31 = 0.0F;
      this.currentPose.transform.m32 = 0.0F;
      this.currentPose.transform.m33 = 1.0F;
   }

   /**
    * Returns the working position, written into the shared position vector.
    */
   public Vector3 getPosition() {
      this.position.x = this.cameraMatrix.posX;
      this.position.y = this.cameraMatrix.posY;
      this.position.z = this.cameraMatrix.posZ;
      return this.position;
   }

   /**
    * Returns the third row of the working rotation, which the view setups fill with the negated
    * axis; it is a direction, not a point, and it reuses the same vector that getPosition returns.
    */
   public Vector3 getTargetPosition() {
      this.position.x = this.cameraMatrix.matrix.m20;
      this.position.y = this.cameraMatrix.matrix.m21;
      this.position.z = this.cameraMatrix.matrix.m22;
      return this.position;
   }
}
