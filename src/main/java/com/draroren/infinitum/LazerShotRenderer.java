/*
 * Fires, moves, collides and draws the player's laser shots from a fixed pool of 30 particles.
 * Each draw call first runs game logic unless the frame is busy. In that logic, updateAndFire
 * picks the target array for the current game mode, spawns a shot when the player aims at a live
 * target and the firing interval has elapsed, advances all shots and resolves hits. The draw call
 * then renders every live shot as a textured mesh with its own MVP matrix. A shot's groupIndex
 * serves as its age: 0 at spawn, live below 200, free for reuse above 200. init and loadVertexData
 * need a current GL context.
 */
package com.draroren.infinitum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import com.draroren.infinitum.math.Body;
import com.draroren.infinitum.math.Matrix4;
import com.draroren.infinitum.math.Particle;
import com.draroren.infinitum.math.Transforms;
import com.draroren.infinitum.math.Vector3;

public class LazerShotRenderer {
	
	/**
	 * Only CPU-side state is built here; GL resources come later from init and loadVertexData.
	 */
	public LazerShotRenderer(GameScene game) {
		this.game = game;
		initShots();
		initIntervals();
		initJitter();
	}
	
	/**
	 * Index runs 0 to 29; LinkedList.get walks the list, so each call costs O(i).
	 */
	public float getShotX(int i) {
		return shots.get(i).posX;
	}
	
	public float getShotY(int i) {
		return shots.get(i).posY;
	}
	
	
	public float getShotZ(int i) {
		return shots.get(i).posZ;
	}
	
	/**
	 * Counts even ticks since the last firing check and is compared against
	 * frameIntervals[intervalIndex].
	 */
	private int frameCounter = 0;
	
	public void clearShots() {
		for(int i=0;i<shots.size();i++) {
			currentShot = shots.get(i);
			// KILLED frees every slot and excludes it from drawing and hit tests; the far-off
			// position keeps readers of getShotX, getShotY and getShotZ from seeing stale shots
			// near play.
			currentShot.groupIndex = KILLED;
			currentShot.posX = -50000;
			currentShot.posY = -50000;
			currentShot.posZ = -50000;
		}	
	}
	
	int[] textures = new int[1];
	
	public void loadTexture(Context context) {
		
        GLES20.glGenTextures(1, textures, 0);  // Generate texture names.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); 
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);  // Use association of name.
        // Nearest minification lets the texture work without mipmaps.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                                  GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                                  GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp to edges for S and T parameters
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                                  GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                                                  GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Load bitmap in using Android method.
            InputStream is = context.getResources().openRawResource(R.drawable.lazershot32);
            // The stream is closed in finally so it is released even if decoding throws; a close
            // failure is ignored.
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch(IOException e) {
                    // Ignore.
                }
            }
            // Use transfer/ copy method.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels to GL, so the bitmap's memory can be freed
            // at once.
            bitmap.recycle();
            // draw does nothing until ready is set, here or in loadVertexData.
            ready = true;
            
	} // loadTexture
	
	
	/**
	 * game must be stored before loadShaders runs, because loadShaders uses game.glUtil.
	 */
	public void init(GameScene game, Context context) {
		this.game = game;
		loadTexture(context);
		loadShaders(context);
	}	
	
	
	public void draw(GameScene game, GL10 gl) {
		this.game = game;
		if(!ready) return;
		// Busy frames skip logic but still draw the shots at their last positions.
		if(!this.game.isFrameBusy()) {
			refreshShots();
			// Modes are tested in this order and only the first match fires: level, boss with
			// cannons (4 targets, size 24), boss without cannons (1 part), missile (1), cloud
			// (enemyCount targets).
			if(this.game.isLevelRunning()) {
				updateAndFire(this.game.enemyShips.ships, 10, 6.0f);
			} else if(this.game.isBossSceneOn() && this.game.isBossOn()) {
			  updateAndFire(this.game.cannonRenderer.cannons, 4, 24.0f);
			} else if(this.game.isBossSceneOn() && !this.game.isBossOn()) {
				updateAndFire(this.game.boss.parts, 1, 24.0f);
			} else if(this.game.isMissileOn()) {
				updateAndFire(this.game.earthMissile.missiles, 1, 17.0f);
			} else if(this.game.isCloudOn()) {
				updateAndFire(this.game.orbitEnemies.enemies, this.game.orbitEnemies.enemyCount, 17.0f);
			}
		} // not frame busy
		GLES20.glUseProgram(this.program);
		this.game.glUtil.checkGlError("glUseProgram");
		// With depth test off, shots draw over the scene; culling keeps only counter-clockwise
		// front faces.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_BLEND);
		// ONE with ONE_MINUS_SRC_ALPHA expects texture colors premultiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);		
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
	    this.vertexBuffer.position(0);
		// A stride of 12 bytes is three floats per vertex position.
		GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false,
				12 , this.vertexBuffer);
		this.game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
		GLES20.glEnableVertexAttribArray(this.positionHandle);
		this.game.glUtil.checkGlError("glEnableVertexAttribArray maVerticesHandle");
		
		
		this.texCoordBuffer.position(0);
		// A stride of 8 bytes is two floats per texture coordinate.
		GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false,
				8, this.texCoordBuffer);
		this.game.glUtil.checkGlError("glVertexAttribPointer maTextureHandle");
		GLES20.glEnableVertexAttribArray(this.texCoordHandle);
		this.game.glUtil.checkGlError("glEnableVertexAttribArray maTextureHandle");

		// The view matrix is the camera rotation translated by negated camera x and y and positive
		// z. Because viewMatrix is identity, the product equals tempMatrix.
		copyMatrixColumnMajor(this.game.cameraController.camera.rotation);
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.translateM(tempMatrix, 0, -this.game.cameraController.camera.x, -this.game.cameraController.camera.y, this.game.cameraController.camera.z);
		Matrix.multiplyMM(viewMatrix, 0, tempMatrix, 0, viewMatrix, 0);
		
		for(int i=0;i<shots.size();i++) {
			if(shots.get(i).groupIndex < 200) {
						// The model matrix is the rotation copied at spawn, translated to the
						// shot's position with z negated.
						copyMatrixRowMajor(shots.get(i).matrix);
						Matrix.translateM(tempMatrix, 0, shots.get(i).posX, shots.get(i).posY, -shots.get(i).posZ);
						Matrix.setIdentityM(modelMatrix, 0);
						Matrix.multiplyMM(modelMatrix, 0, tempMatrix, 0, modelMatrix, 0);
						Matrix.setIdentityM(mvMatrix, 0);
						Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
						// This overwrites the translation column of mvMatrix with the negated,
						// view-rotated offset from camera to shot; x and y enter negated and z as
						// is.
						offsetVec[0] = -(shots.get(i).posX - this.game.cameraController.camera.x);
						offsetVec[1] = -(shots.get(i).posY - this.game.cameraController.camera.y);
						offsetVec[2] = shots.get(i).posZ - this.game.cameraController.camera.z;
						rotateVector(offsetVec, viewMatrix);
						mvMatrix[12] = -transformed[0];
						mvMatrix[13] = -transformed[1];
						mvMatrix[14] = -transformed[2];
						// The view looks down -z, so only shots with negative view z, in front of
						// the camera, are projected and drawn.
						if(mvMatrix[14] < 0) {
							Matrix.multiplyMM(mvMatrix, 0, this.game.projectionMatrix, 0, mvMatrix, 0);
							GLES20.glUniformMatrix4fv(this.mvpHandle, 1, false, mvMatrix, 0);
							this.game.glUtil.checkGlError("glUniformMatrix4fv muMVPMatrixHandle");
							// vertexCount counts floats, so dividing by 3 gives vertices.
							GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexCount/3);
							this.game.glUtil.checkGlError("glDrawArrays");
						}						
					} // groupIndex < 200
			} // i loop
		// cleanup
		GLES20.glDisable(GLES20.GL_BLEND);
		// Resets the attribute arrays, texture binding and program so later renderers start from
		// default state.
		GLES20.glDisableVertexAttribArray(this.positionHandle);
		GLES20.glDisableVertexAttribArray(this.texCoordHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}
	
	/**
	 * The 3x3 part goes in transposed relative to copyMatrixRowMajor; m03, m13, m23 and the m3x
	 * row land in the same slots in both.
	 */
	private void copyMatrixColumnMajor(Matrix4 matrix) {
		tempMatrix[0] = matrix.m00;
		tempMatrix[1] = matrix.m10;
		tempMatrix[2] = matrix.m20;
		tempMatrix[3] = matrix.m03;
		tempMatrix[4] = matrix.m01;
		tempMatrix[5] = matrix.m11;
		tempMatrix[6] = matrix.m21;
		tempMatrix[7] = matrix.m13;
		tempMatrix[8] = matrix.m02;
		tempMatrix[9] = matrix.m12;
		tempMatrix[10] = matrix.m22;
		tempMatrix[11] = matrix.m23;
		tempMatrix[12] = matrix.m30;
		tempMatrix[13] = matrix.m31;
		tempMatrix[14] = matrix.m32;
		tempMatrix[15] = matrix.m33;
	}
	
	
	private void copyMatrixRowMajor(Matrix4 matrix) {
		tempMatrix[0] = matrix.m00;
		tempMatrix[1] = matrix.m01;
		tempMatrix[2] = matrix.m02;
		tempMatrix[3] = matrix.m03;
		tempMatrix[4] = matrix.m10;
		tempMatrix[5] = matrix.m11;
		tempMatrix[6] = matrix.m12;
		tempMatrix[7] = matrix.m13;
		tempMatrix[8] = matrix.m20;
		tempMatrix[9] = matrix.m21;
		tempMatrix[10] = matrix.m22;
		tempMatrix[11] = matrix.m23;
		tempMatrix[12] = matrix.m30;
		tempMatrix[13] = matrix.m31;
		tempMatrix[14] = matrix.m32;
		tempMatrix[15] = matrix.m33;	
	}
	
	/**
	 * Multiplies by the upper-left 3x3 of a column-major matrix, ignoring translation. The result
	 * goes to the shared transformed array, which the caller reads next.
	 */
	private void rotateVector(float[] vec, float[] matrix) {
		transformed[0] = matrix[0] * vec[0] + matrix[4] * vec[1] + matrix[8] * vec[2];
		transformed[1] = matrix[1] * vec[0] + matrix[5] * vec[1] + matrix[9] * vec[2];
		transformed[2] = matrix[2] * vec[0] + matrix[6] * vec[1] + matrix[10] * vec[2];
	}


	
	/**
	 * The asset is read big-endian: an int count and that many vertex floats, then an int count
	 * and that many texture-coordinate floats. On IOException, the buffers stay null and ready is
	 * not set here.
	 */
	public void loadVertexData(GL10 gl, Context context) {
		boolean error = false;
		try
		{
			android.content.res.AssetManager am = context.getAssets();
			InputStream mInputStream = am.open(dataFile);
			DataInputStream dataInput = new DataInputStream(mInputStream);
			vertexCount = dataInput.readInt();
			vertices = new float[vertexCount];
			for(int i=0;i<vertexCount;i++) {
				vertices[i] = dataInput.readFloat();
			}
			texCoordCount = dataInput.readInt();
			texCoords = new float[texCoordCount];
			for(int i=0;i<texCoordCount;i++) {
				texCoords[i] = dataInput.readFloat();
			}
			dataInput.close();
			mInputStream.close();
		}
		catch (java.io.IOException exception)
		{
			System.out.println("IO error: " + exception + " " + dataFile);
			error = true;
		}
		if(!error) {
			// GL reads vertex data from direct, native-order buffers.
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); // (# of coordinate values * 4 bytes per float)
			vbb.order(ByteOrder.nativeOrder());
			this.vertexBuffer = vbb.asFloatBuffer();
			this.vertexBuffer.put(vertices);
			this.vertexBuffer.position(0);			
			ByteBuffer nbb = ByteBuffer.allocateDirect(texCoords.length * 4); // (# of coordinate values * 4 bytes per float)
			nbb.order(ByteOrder.nativeOrder());
			this.texCoordBuffer = nbb.asFloatBuffer();
			this.texCoordBuffer.put(texCoords);
			this.texCoordBuffer.position(0);			
			// The arrays are dropped once copied; only the FloatBuffers are used afterwards.
			clearArrays();
			ready = true;
		}
	}
		
	private void clearArrays() {
		texCoords = null;
		vertices = null;
	} // clearArrays
	
	private void refreshShots() {
		for(int i=0;i<TOTAL_SHOTS;i++) {
			spawningShot = shots.get(i);
			if(spawningShot.groupIndex < 200) {
			}
		}				
	}
	
	public void updateAndFire(Body[] bodies, int numBodies, float targetSize) {
		// Logic runs on even ticks only, so shots move and fire at half the tick rate.
		if((this.game.gameState.getTick() & 1) == 1) return;
		frameCounter++;
		// When the counter matches, it resets whether or not a shot fires, so aim is checked once
		// per interval; an interval of 5 means every 10 ticks.
		if(frameCounter == frameIntervals[intervalIndex]) {
			frameCounter = 0;
			for(int i=0;i<numBodies;i++) {
				// A body is targetable only while its timer is -100. At most one shot spawns per
				// check.
				if(bodies[i].timer == -100 && isHit(this.game.playerShip.getPosition(), this.game.playerShip.getDirection(), bodies[i].getPosition(), i)) {
					spawnShot();
					break;
				}
			}
		}
		// Shots move before hits are tested, so a new shot is first tested at its advanced
		// position.
		updateShots();
		applyHits(bodies, numBodies, targetSize);
	}
	
	/**
	 * A target with health n survives n hits and is destroyed on hit n+1, when its state
	 * becomes 500. In match mode, state 4 is set only when the last remaining target falls. In
	 * recall mode, state 8 is set on every kill.
	 */
	public void onTargetHit(Body[] bodies, int numBodies, int target) {
		bodies[target].health--;
		if(bodies[target].health < 0) {
			bodies[target].timer = 500;
		    if(this.game.isBossSceneOn() && this.game.isBossOn()) {
				// cannonCount holds the remaining cannons. The early return leaves lastTarget and
				// the state untouched until it reaches 0.
				this.game.cannonRenderer.cannonCount--;
				if(this.game.cannonRenderer.cannonCount > 0) return;
				this.game.cannonRenderer.lastTarget = target;
		    	this.game.gameState.setState(4);		    	
		    } else if(this.game.isMissileOn()) {
		    	this.game.earthMissile.missileIndex = target;
		    	this.game.gameState.setState(4);		    	
		    } else {
		    	if(this.game.isBossSceneOn() && !this.game.isBossOn()) {
		    	    this.game.gameState.setState(8);		    		
		    	}
		    }
			
		} else {
			bodies[target].hit = true;
		}
	}
	
	
	private boolean isHit(Vector3 firePoint, Vector3 targetPoint, Vector3 currentPoint, int whichTarget) {
		diff.x = currentPoint.x - firePoint.x;
		diff.y = currentPoint.y - firePoint.y;
		diff.z = currentPoint.z - firePoint.z;
		Transforms.normalizeVector(diff, scratch);
		float dist = (diff.x * diff.x + (diff.y * diff.y) + (diff.z * diff.z));
		// dist is the sum of squares of diff's components and must lie between 0.5 and 250000. a
		// is the Manhattan distance between the aim direction and scratch with scratch's x and y
		// negated.
		if(dist < 500 * 500 && dist > 0.5f) {
			float dx = targetPoint.x - -scratch.x;
			float dy = targetPoint.y - -scratch.y;
			float dz = targetPoint.z - scratch.z;
			if (dx < 0) dx = -dx;
			if (dy < 0) dy = -dy;
			if (dz < 0) dz = -dz;
			float a = dx + dy + dz;
			// Tolerance shrinks as dist grows. At dist 0 it is about 0.306, and at 100000 it is
			// 0.02 + 100 * 0.00142857 ≈ 0.163. Past 214000 it turns negative, so nothing can hit.
			float tol = 0.02f+(200.0f - (dist / 1000.0f)) * 0.00142857f;
			if(a < tol) {
				return true;
			}
		}			
		return false;
	}
	
	private void applyHits(Body[] bodies, int numBodies, float targetSize) {
		// Every live shot is tested against every body, so each pass costs shots times numBodies
		// checks.
		for(int j=0;j<shots.size();j++) {
			currentShot = shots.get(j);
			if(currentShot.groupIndex < 200) {
				for(int i=0;i<numBodies;i++) {
					targetPos = bodies[i].getPosition();
					// The hit test is an axis box, strict on all three axes; with size 6, a gap of
					// 5.9 passes but 6 does not.
					if(!(withinRange(targetPos.x - currentShot.posX, targetSize))) continue;
					if(!withinRange(targetPos.y - currentShot.posY, targetSize)) continue;
					if(!withinRange(targetPos.z - currentShot.posZ, targetSize)) continue;
					// The homing hit is decided by orbitEnemies' own target state, before the
					// bodies[i] state check below.
					if(this.game.isCloudOn()) {
						if(this.game.orbitEnemies.enemies[i].timer == -100)
							this.game.orbitEnemies.damageEnemy(bodies, 0, i);
					}
					// Bodies whose timer is not -100 are skipped, after the cloud damage above.
					if(bodies[i].timer != -100) continue;
					// Level and missile modes delegate the hit, cloud mode was handled by
					// damageEnemy, and the remaining modes use onTargetHit.
					if(this.game.isLevelRunning()) {
						this.game.enemyShips.onTargetHit(bodies, 0, i);
					} else if(this.game.isMissileOn()) {
						this.game.earthMissile.onHit(bodies, 0, i);
					} else if(!this.game.isCloudOn()) {
						onTargetHit(bodies, 0, i);
					}
					// When not orbiting, a shot is retired only if its target is still live after
					// the hit. A shot that destroyed its target keeps flying; while orbiting,
					// shots always pass through.
					if(!(this.game.playerShip.isOrbiting())) {
						if(bodies[i].timer == -100) {
							currentShot.groupIndex = KILLED;
						}
					}
					// A timer no longer at -100 means the hit destroyed the target, and the
					// explosion type follows the first matching mode.
					if(bodies[i].timer != -100) {
						if(this.game.isMissileOn()) {
							this.game.explosions.addExplosion(EXPL_SPACE, i);
						} else if(this.game.isLevelRunning()) {
							this.game.explosions.addExplosion(EXPL_ALIEN, i);
						}  else if(this.game.isOrbitMode()) {
							this.game.explosions.addExplosion(EXPL_ORBIT, i);
						}   else if(this.game.isBossSceneOn() && this.game.isBossOn()) {
							this.game.explosions.addExplosion(EXPL_MATCH, i);
						} else if(this.game.isBossSceneOn() && !this.game.isBossOn()) {
							this.game.explosions.addExplosion(EXPL_RECALL, i);
						} else if(this.game.isCloudOn()) {
							this.game.explosions.addExplosion(EXPL_HOMING, i);
						}
					} // if killed
				} // for bodies
			}
		}		
	} // applyHits
	
	private boolean withinRange(float pos, float targetSize) {
		// Computes an absolute value without Math.abs and compares it strictly.
		return ((pos < 0 ? -pos : pos) < targetSize);
	} // withinRange
	

	private void updateShots() {
		for(int i=0;i<shots.size();i++) {
			Particle currentShot = shots.get(i);
			// Age grows on every update, even for free shots, so a KILLED shot moves on to 202 and
			// beyond and stays free.
			currentShot.groupIndex++;
			// Movement stops after age 200: x and y subtract the velocity while z adds it.
			if(currentShot.groupIndex <= 200) {
				currentShot.posX-=currentShot.velocity.x;
				currentShot.posY-=currentShot.velocity.y;
				currentShot.posZ+=currentShot.velocity.z;
			}			
		}
	}

	
	private void spawnShot() {
		int where = -1;
		// Takes the first slot with age above 200. With all 30 live, nothing fires and the
		// interval does not advance.
		for(int i=0;i<this.TOTAL_SHOTS;i++) {
			spawningShot = shots.get(i);
			if(spawningShot.groupIndex > 200) {
				where = i;
				break;
			}
		}
		if(where == -1) return;
		// velocity here holds the player position, which is added to the gun's coordinates.
		velocity = this.game.playerShip.getPosition();
		// Shots alternate between the left and right gun on each spawn.
		if(alternate) {
			spawningShot.posX = this.game.playerShip.getLeftGun().x;
			spawningShot.posY = this.game.playerShip.getLeftGun().y;
			spawningShot.posZ = this.game.playerShip.getLeftGun().z;
			spawningShot.posX+=velocity.x;
			spawningShot.posY+=velocity.y;
			spawningShot.posZ+=velocity.z;
			alternate = false;
		} else {
			spawningShot.posX = this.game.playerShip.getRightGun().x;
			spawningShot.posY = this.game.playerShip.getRightGun().y;
			spawningShot.posZ = this.game.playerShip.getRightGun().z;
			spawningShot.posX+=velocity.x;
			spawningShot.posY+=velocity.y;
			spawningShot.posZ+=velocity.z;
			alternate = true;
			
		}
		// Speed is body mass plus 6, and direction is the rotation's m20, m21, m22 entries plus
		// jitter.
		spawningShot.mass = this.game.playerShip.bodies[0].mass + 6.0f;
		spawningShot.matrix.m00 = this.game.playerShip.bodies[0].rotation.m00;
		spawningShot.matrix.m01 = this.game.playerShip.bodies[0].rotation.m01;
		spawningShot.matrix.m02 = this.game.playerShip.bodies[0].rotation.m02;
		spawningShot.matrix.m03 = this.game.playerShip.bodies[0].rotation.m03;
		spawningShot.matrix.m10 = this.game.playerShip.bodies[0].rotation.m10;
		spawningShot.matrix.m11 = this.game.playerShip.bodies[0].rotation.m11;
		spawningShot.matrix.m12 = this.game.playerShip.bodies[0].rotation.m12;
		spawningShot.matrix.m13 = this.game.playerShip.bodies[0].rotation.m13;
		spawningShot.matrix.m20 = this.game.playerShip.bodies[0].rotation.m20;
		spawningShot.matrix.m21 = this.game.playerShip.bodies[0].rotation.m21;
		spawningShot.matrix.m22 = this.game.playerShip.bodies[0].rotation.m22;
		spawningShot.matrix.m23 = this.game.playerShip.bodies[0].rotation.m23;
		spawningShot.matrix.m30 = this.game.playerShip.bodies[0].rotation.m30;
		spawningShot.matrix.m31 = this.game.playerShip.bodies[0].rotation.m31;
		spawningShot.matrix.m32 = this.game.playerShip.bodies[0].rotation.m32;
		spawningShot.matrix.m33 = this.game.playerShip.bodies[0].rotation.m33;
		// Each component takes the next of the 30 jitter values, wrapping, so the pattern repeats
		// every 10 shots. With mass 1, m22 = 1 and jitter 0.005, velocity.z = 7 * 1.005 = 7.035.
		jitterIndex++;
		if(jitterIndex > NUM_JITTER-1) jitterIndex = 0;
		spawningShot.velocity.x = spawningShot.mass * (spawningShot.matrix.m20 + jitter[jitterIndex]);
		jitterIndex++;
		if(jitterIndex > NUM_JITTER-1) jitterIndex = 0;
		spawningShot.velocity.y = spawningShot.mass * (spawningShot.matrix.m21 + jitter[jitterIndex]);
		jitterIndex++;
		if(jitterIndex > NUM_JITTER-1) jitterIndex = 0;
		spawningShot.velocity.z = spawningShot.mass * (spawningShot.matrix.m22 + jitter[jitterIndex]);
		// Age 0 makes the slot live; set stores the same object back in place.
		spawningShot.groupIndex = 0;
		shots.set(where, spawningShot);
		if(this.game.soundService != null) {
			this.game.soundService.playSound(this.game.context, 0);
		}
		// The next firing interval is chosen only after a shot spawns.
		intervalIndex++;
		if(intervalIndex > NUM_FIRING_RATES-1) intervalIndex = 0;
	} // spawnShot

	
	private void initShots() {
		Particle shot; 
		for(int i=0;i<TOTAL_SHOTS;i++) {
			shot = new Particle();
			shot.matrix = new Matrix4();
			// All shots start free; their Matrix4 and Vector3 are allocated once here and reused
			// by spawnShot.
			shot.groupIndex = KILLED;
			shot.velocity = new Vector3();
			shots.add(shot);
		}
	} // initShots
	
	private void initJitter() {
		Random random = new Random();
		for(int i=0;i<NUM_JITTER;i++) {
			// Values lie in [-0.01, 0.01).
			jitter[i] = random.nextFloat() * 0.02f - 0.01f;
		}
	}
	
	private void initIntervals() {
        Random random = new Random();
		for (int i=0;i<NUM_FIRING_RATES;i++) {
			// Each interval is 4 to 7 even ticks, which is 8 to 14 game ticks between aim checks.
			frameIntervals[i] = FIRING_INTERVAL + random.nextInt(FIRING_INTERVAL_RANDOM);
		}
	} // initIntervals
	
	
	private void loadShaders(Context context) {
		String vshader = this.game.glUtil.loadShaderAsset(VS, context);
		String fshader = this.game.glUtil.loadShaderAsset(FS, context);
		program = this.game.glUtil.createProgram(label, vshader, fshader);
		// A failed program leaves every handle at 0; a missing attribute or uniform throws
		// instead.
		if (program == 0) {
			return;
		}
		this.positionHandle = GLES20.glGetAttribLocation(program, "aVertexPosition");
		this.game.glUtil.checkGlError("glGetAttribLocation aVertexPosition");
		if (this.positionHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aVertexPosition");
		}
		this.texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
		this.game.glUtil.checkGlError("glGetAttribLocation aTextureCoord");
		if (this.texCoordHandle == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		this.mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		this.game.glUtil.checkGlError("glGetUniformLocation uMVPMatrix");
		if (this.mvpHandle == -1) {
			throw new RuntimeException("Could not get attrib location for uMVPMatrix");
		}
	}

		
	
	/**
	 * Which gun fires next: true means left.
	 */
	private boolean alternate = false;
	
	GameScene game = null;
	
	/**
	 * Any age above 200 frees a slot; 201 also keeps it out of drawing and hit tests.
	 */
	private final static int KILLED = 201;
	
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer texCoordBuffer = null;
	
	private int program;
	
	boolean ready = false;
	
	private static final int TOTAL_SHOTS = 30;
	
	/**
	 * Fixed pool of TOTAL_SHOTS particles; slots are reused and never added or removed after
	 * construction.
	 */
	LinkedList<Particle> shots = new LinkedList<Particle>();
	Vector3 velocity = new Vector3();
	Vector3 scratch = new Vector3();
	Vector3 diff = new Vector3();
	
	private int positionHandle;
	
	private int texCoordHandle;
	
	private int mvpHandle;

	private final static String VS = "shaders/lazershottex.vert";
	private final static String FS = "shaders/lazershottex.frag";
	
	private final String dataFile = "lazershot.3";
	
	private static String label = "Alex in space - LazerShot";
	
	int vertexCount = 0;
	int texCoordCount = 0;
	float[] vertices = null;

	float[] texCoords = null;

	
	private Bitmap bitmap;

	private float[] viewMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private float[] mvMatrix = new float[16];
	
	/**
	 * Shared scratch matrix: each copyMatrix call overwrites it, so the copy and the translateM
	 * after it must stay together.
	 */
	private float[] tempMatrix = new float[16];
	private float[] transformed = new float[3];
	
	private final static int NUM_FIRING_RATES = 8;
	private final static int FIRING_INTERVAL_RANDOM = 4;
	private final static int FIRING_INTERVAL = 4;
	
    float[] offsetVec = new float[3];	
	
	int[] frameIntervals = new int[NUM_FIRING_RATES];
	int intervalIndex = 0;
	
	private final static int NUM_JITTER = 30;
	/**
	 * Ring of jitter values, cycled by jitterIndex in spawnShot.
	 */
	float[] jitter = new float[NUM_JITTER];
	int jitterIndex = 0;
	
	Particle currentShot = new Particle();
	Vector3 targetPos = new Vector3();
	
	/**
	 * Explosion type ids passed to addExplosion, one per game mode.
	 */
	private final static int EXPL_SPACE = 3;
	private final static int EXPL_HOMING = 6;
	private final static int EXPL_ALIEN = 1;
	private final static int EXPL_ORBIT = 7;
	private final static int EXPL_MATCH = 4;
	private final static int EXPL_RECALL = 5;
	Vector3 tempPoint = new Vector3();
	
	Particle spawningShot = new Particle();
	
}
