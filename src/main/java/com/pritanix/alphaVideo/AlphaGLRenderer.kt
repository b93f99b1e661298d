/*
 * Draws AlphaVideoView's frames on its GL thread: the viewport follows the surface, each frame is
 * cleared to transparent, and the native player of the current handle draws its current frame with
 * its alpha. Nothing is drawn while there is no player (handle 0).
 */
package com.pritanix.alphaVideo

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class AlphaGLRenderer(private val currentHandle: () -> Long) : GLSurfaceView.Renderer {
  private var width = 0
  private var height = 0

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    GLES20.glClearColor(0f, 0f, 0f, 0f)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    this.width = width
    this.height = height
    GLES20.glViewport(0, 0, width, height)
  }

  override fun onDrawFrame(gl: GL10?) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    val handle = currentHandle()
    if (handle != 0L) {
      nativeDrawFrame(handle, width, height)
    }
  }

  private external fun nativeDrawFrame(handle: Long, width: Int, height: Int)
}
