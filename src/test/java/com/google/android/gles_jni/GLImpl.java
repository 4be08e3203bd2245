package com.google.android.gles_jni;

/** The host's part: stands in for the framework's native GL binding that EGL10's constants create; see EGLImpl. */
public class GLImpl implements javax.microedition.khronos.opengles.GL {
}
