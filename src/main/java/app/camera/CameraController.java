/*
 * Drives the legacy android.hardware.Camera API: it opens a camera on a background thread, probes
 * its capabilities into mostly static flags, picks preview and picture sizes by aspect ratio, and
 * funnels every settings change through applyParameters under parametersLock. Preview frames reach
 * frameCallback, which turns them into previewBitmap under frameLock and then posts frameMessage
 * to frameHandler. Callers must wait for open's handler message before using the camera, because
 * most setters and queries return early while camera is null. startPreview and stopPreview run in
 * submit order on one shared worker thread, and release tears the camera down on its own thread
 * before nulling the field.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.selsara.Common.HImageUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraController {
   //Here is the implementation of all camera related tasks
   public static boolean macroSupported;
   /**
    * Set to false when open or release begins, and set to true only once Camera.open has returned
    * a non-null camera.
    */
   public static boolean cameraReady = false;
   public static boolean hardwareZoomSupported;
   public static boolean exposureSupported;
   /**
    * Starts as true until queryCapabilities overwrites it. setFlash does nothing while it is
    * false.
    */
   public static boolean torchSupported = true;
   /**
    * Single-threaded and static, so preview start and stop requests from every instance run one at
    * a time in the order they were submitted.
    */
   static final ExecutorService previewWorker = Executors.newSingleThreadExecutor();
   public Camera camera;
   public int cameraId;
   public String focusMode;
   /**
    * Both sizes are read back from the camera after they are set, so they hold what the camera
    * actually keeps, not what was asked for.
    */
   public android.hardware.Camera.Size pictureSize;
   public android.hardware.Camera.Size previewSize;
   /**
    * These hold the exposure compensation index range and the last chosen index. hasExposureRange
    * and setExposure fill them from cachedParameters.
    */
   int minExposure;
   int maxExposure;
   int currentExposure;
   /**
    * Holds the latest converted frame. It is replaced or written only inside frameLock.
    */
   Bitmap previewBitmap;
   /**
    * frameCallback removes any queued pendingMessage and then sends frameMessage for each frame it
    * converts.
    */
   Handler frameHandler;
   int frameMessage;
   int pendingMessage;
   public Object frameLock = new Object();
   public Object parametersLock = new Object();
   public Object flashLock = new Object();
   /**
    * frameCallback reads this only for a flipped front-facing camera, where a value of 1 selects
    * the true/true converter flags.
    */
   public static int orientationMode = 1;
   public static boolean frontFacing;
   Context context;
   /**
    * Shared between setExposure and the background thread it starts, which keeps writing luma
    * values into this same object.
    */
   Camera.Parameters cachedParameters;
   public static boolean previewReceived;
   public List colorEffects = null;
   public static int pendingFrames = 0;
   public static boolean flipped;
   byte[] yuvBuffer;
   /**
    * When true, YUV frames go to HImageUtils.YUV2RGBRHV2 with yuvBuffer. When false, they go
    * through the JPEG round trip in yuvToBitmap.
    */
   public static boolean useYuvConversion = true;
   public boolean previewRunning = false;
   /**
    * The exposure index the luma stepping starts from. It is updated only on the branch that
    * starts that stepping.
    */
   int lastExposure = 0;

    /**
     * Only records that a first buffered frame arrived. It does not read the data.
     */
    Camera.PreviewCallback firstFrameCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Log.d("lenscam", "success : Buffered Preview is OK");
            previewReceived = true;
        }
    };

    /**
     * On each frame it drops the pending message, rebuilds previewBitmap according to the current
     * preview format while holding frameLock, and then signals frameHandler. A format not listed
     * in the switch leaves previewBitmap unchanged, but the message is still sent.
     */
    Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            frameHandler.removeMessages(pendingMessage);
            synchronized (frameLock) {
                Bitmap scratch = previewBitmap;
                // The parameters are fetched again on every frame, so a format change made through
                // setPreviewFormat takes effect on the next frame.
                switch(camera.getParameters().getPreviewFormat()) {
                    case ImageFormat.NV16:
                    case ImageFormat.NV21:
                    case ImageFormat.YUY2:
                        if(useYuvConversion) {
                            // The flag pair depends on orientation state: flipped, front-facing
                            // and orientationMode 1 give (true, true); front-facing and not
                            // flipped give (false, true); every other case gives (false, false).
                            if(flipped) {
                                if(frontFacing) {
                                    if(orientationMode == 1) {
                                        HImageUtils.YUV2RGBRHV2(previewBitmap, yuvBuffer, true, true);
                                    }
                                    else {
                                        HImageUtils.YUV2RGBRHV2(previewBitmap, yuvBuffer, false, false);
                                    }
                                }
                                else {
                                    HImageUtils.YUV2RGBRHV2(previewBitmap, yuvBuffer, false, false);
                                }
                            }
                            else {
                                if(frontFacing) {
                                    HImageUtils.YUV2RGBRHV2(previewBitmap, yuvBuffer, false, true);
                                }
                                else {
                                    HImageUtils.YUV2RGBRHV2(previewBitmap, yuvBuffer, false, false);
                                }
                            }
                        }
                        else {
                            // Each frame is compressed to JPEG and decoded again, so every frame
                            // produces a new Bitmap.
                            previewBitmap = yuvToBitmap(camera.getParameters(), camera.getParameters().getPreviewSize(), data);
                        }
                        break;
                    case ImageFormat.JPEG:
                        previewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        break;
                    case ImageFormat.RGB_565:
                        // Raw 16-bit pixels, not an encoded image.
                        Camera.Size size = camera.getParameters().getPreviewSize();
                        // A new bitmap is allocated per frame. copyPixelsFromBuffer throws if data
                        // holds fewer than width*height*2 bytes.
                        previewBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.RGB_565);
                        previewBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                        break;
                }
                if (scratch != null) {
                    scratch.equals(previewBitmap);
                }
                // The message is sent while frameLock is still held, so a handler that locks
                // frameLock waits until this method returns.
                frameHandler.sendEmptyMessage(frameMessage);
            }
        }
    };


    Camera.PreviewCallback emptyCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera cameraDevice) {
        }
    };

    /**
     * For any error code, not only a dead camera server, it unhooks every callback, stops and
     * releases the camera, and then ends the whole process. Any exception during teardown is
     * swallowed so that System.exit is always reached.
     */
    Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        public void onError(int error, Camera cameraDevice) {
            Camera camera;

            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                Log.i("lenscam", "Camera Server Died.");
            }
            else {
                Log.i("lenscam", "Unknown camera error.");
            }

            camera = cameraDevice;
            try {
                if (camera != null) {
                    camera.cancelAutoFocus();
                    camera.setErrorCallback(null);
                    camera.setOneShotPreviewCallback(null);
                    camera.setPreviewCallback(null);
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.setZoomChangeListener(null);
                    camera.stopPreview();
                    camera.release();
                }
            }
            catch(Exception e) {
                //ignore
            }

            // force process to exit
            System.exit(0);
        }
    };


    /**
     * Takes the width and height from params' preview size, so data must be a full frame of that
     * size in a format YuvImage accepts (NV21 or YUY2). The whole frame is encoded at quality 90
     * and then decoded into a Bitmap.
     */
    public static Bitmap yuvToBitmap(Camera.Parameters params, Camera.Size size, byte[] data) {

        // YUV to RGB conversion
        YuvImage image = new YuvImage(data, params.getPreviewFormat(),
                params.getPreviewSize().width, params.getPreviewSize().height, null);
        Rect rectangle = new Rect(0, 0, params.getPreviewSize().width, params.getPreviewSize().height);
        ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();
        image.compressToJpeg(rectangle, 90, tmpBuffer);
        return BitmapFactory.decodeByteArray(tmpBuffer.toByteArray(), 0, tmpBuffer.size());
    }

    /**
     * Returns the first entry of desiredList that the camera supports, so argument order sets the
     * priority. For example, supported [auto, macro] with desired (continuous-picture, auto) gives
     * "auto". It returns null when supportedList is null or nothing matches.
     */
    public static String pickSupported(Collection supportedList, String... desiredList) {
        Log.i("CozyMag", "Supported values: " + supportedList);
        String result = null;
        if (supportedList != null) {
            for (String s : desiredList) {
                if (supportedList.contains(s)) {
                    result = s;
                    break;
                }
            }
        }
        Log.i("CozyMag", "Settable value: " + result);
        return result;
    }

    public CameraController(Context context) {
        this.context = context;
    }

    /**
     * Returns false if the camera rejects the parameters, and in that case the camera keeps its
     * previous settings. Most callers in this class ignore the result.
     */
    boolean applyParameters(Camera.Parameters params) {
        synchronized(parametersLock) {
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // Finds the cameraId that matches the specified Camera.CameraInfo.
    public int findCameraId(int match) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == match) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Needs an opened camera. It overwrites the static capability flags as well as focusMode and
     * colorEffects, and returns false only when camera is null.
     */
    public boolean queryCapabilities(boolean forceNoHWZoom) {
        if (camera == null) {
            return false;
        }

        macroSupported = supportsMacro();
        focusMode = findFocusMode();
        hardwareZoomSupported = hasHardwareZoom(forceNoHWZoom);

        // On one specific device name, hardware zoom is reported as unsupported whatever the
        // camera says.
        String deviceName = Build.DEVICE;
        if(deviceName.equalsIgnoreCase("mako")) {
            hardwareZoomSupported = false;
        }

        exposureSupported = hasExposureRange();
        colorEffects = getColorEffects();
        torchSupported = hasTorch();

        return true;
    }

    /**
     * This also caches the parameters and the min and max compensation as a side effect. A range
     * of 0..0 means the camera has no exposure compensation.
     */
    boolean hasExposureRange() {
        //We want to get current exposure / min / max and work out settings
        try {
            cachedParameters = camera.getParameters();
            if (cachedParameters == null) {
                return false;
            }
        }
        catch(Exception e) {
            return false;
        }

        maxExposure = cachedParameters.getMaxExposureCompensation();
        minExposure = cachedParameters.getMinExposureCompensation();

        if ((maxExposure == 0) && (minExposure == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Preference order is continuous-picture, then auto, then infinity, then fixed. It returns
     * null if none of these is supported or the parameters can't be read.
     */
    public String findFocusMode() {
        if (camera == null) {
            return null;
        }

        try {
            return pickSupported(camera.getParameters().getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_INFINITY, Camera.Parameters.FOCUS_MODE_FIXED);
        } catch(Exception e) {
            return null ;
        }
    }

    public boolean supportsMacro() {
        if (camera == null) {
            return false;
        }

        try {
            if (pickSupported(camera.getParameters().getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_MACRO) != null) {
                return true;
            }
        } catch(Exception e) {
            return false ;
        }

        return false;
    }

    /**
     * Once parameters are read, the list always begins with "none" and "mono", whatever the device
     * offers. Sepia and negative are added only if the device lists them, found case-insensitively
     * and kept in the device's own spelling.
     */
    List getColorEffects() {
        if (camera == null) {
            return null;
        }

        List<String> colorEffectsSupported = new ArrayList<String>();
        colorEffectsSupported.clear();

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return null;
        }

        // Color Effects
        colorEffectsSupported.add("none");
        colorEffectsSupported.add("mono");

        List<String> deviceEffects = parameters.getSupportedColorEffects();

        if ( deviceEffects != null )
        {
            String effect;

            effect = findIgnoreCase(deviceEffects, "SEPIA");
            if ( effect != null )
                colorEffectsSupported.add(effect);

            effect = findIgnoreCase(deviceEffects, "NEGATIVE");
            if ( effect != null )
                colorEffectsSupported.add(effect);
        }

        return colorEffectsSupported;
    }


    /**
     * Choose the best preview size for the given screen size.
     */
    public Point chooseBestPreviewSize(int screenWidth, int screenHeight) {
        // Returns null without a camera. If no preview sizes are available, it returns the screen
        // size itself.
        if (camera == null) {
            return null;
        }

        Point result = new Point();
        List<Camera.Size> preferredList = getPreviewSizes();         // supported preview sizes, largest first

        if (preferredList == null) {
            result.x = screenWidth;
            result.y = screenHeight;
            return result;
        }

        // Sorts by pixel count with the largest first, the same order getPreviewSizes already
        // produces.
        Collections.sort(preferredList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int aPixels = lhs.width * lhs.height;
                int bPixels = rhs.width * rhs.height;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        int targetRatio = 0;

        // targetRatio is only logged. The swap makes screenHeight the longer screen side in both
        // orientations, so the targetR computed below is always long*100/short.
        if(screenWidth >= screenHeight) {
            targetRatio = Math.round(screenHeight  * 16.0f / screenWidth);
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }
        else {
            targetRatio = Math.round(screenWidth  * 16.0f / screenHeight);
        }

        Camera.Size optimal = null;
        int referR;
        int targetR;
        int previewR;
        int pixels;

        Log.d("lenscam", "[HCamera] Target Screen Ratio = 16:" +  String.format("%d", targetRatio));
        for (Camera.Size s : preferredList) {
            if (optimal == null) {
                optimal = s;
            }

            // previewR is only logged.
            previewR = Math.round(s.height * 16.0f / s.width);

            // This compares ratios scaled by 100. On a 1080x1920 screen, targetR = 1920*100/1080 =
            // 177. A 1920x1080 size gives referR 177 and delta 0, so it is chosen at once.
            referR = s.width*100/s.height;
            targetR = screenHeight*100/screenWidth;
            int deltaR = Math.abs(referR-targetR);

            //print all sizes in Debug mode
            Log.d("lenscam", "[HCamera] Preview Size = ["+s.width+", "+s.height+"] (16:" + String.format("%d", previewR) + ")" + " (" + deltaR + ")");

            // Within 10 (about 0.1 of ratio) counts as a match and ends the search.
            if(deltaR < 10) {
                optimal = s;
                Log.d("lenscam", "[HCamera] Good Preview Size");
                break;
            }

            pixels = s.width * s.height;
            // Sizes are descending, so the first size below 1280x720 ends the search. If nothing
            // matched, optimal is left as the smallest size of at least 1280x720; if the very
            // first size is already below it, that first size is returned.
            if (pixels < (1280*720)) {           //minimum size: 1280*720
                break;
            }

            optimal = s;
        }

        result.x = optimal.width;
        result.y = optimal.height;

        return result;
    }

    /**
     * Returns null if there is no camera or the parameters can't be read. Otherwise it returns the
     * first picture size close to the screen's ratio, rounded to 4:3 or 16:9, searching from the
     * largest size down.
     */
    public android.hardware.Camera.Size chooseBestPictureSize(int screenWidth, int screenHeight) {
        if (camera == null) {
            return null;
        }

        android.hardware.Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return null;
        }

        android.hardware.Camera.Size optimal = null;
        android.hardware.Camera.Size result = null;

        List<android.hardware.Camera.Size> preferredList = parameters.getSupportedPictureSizes();           // supported picture sizes

        Collections.sort(preferredList, new Comparator<android.hardware.Camera.Size>() {
            @Override
            public int compare(android.hardware.Camera.Size lhs, android.hardware.Camera.Size rhs) {
                int aPixels = lhs.width * lhs.height;
                int bPixels = rhs.width * rhs.height;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        int pictureR = 0;
        int referR = 0;
        int targetR = 0;
        int pixels = 0;

        int targetHeight = 0;
        int tmp;        //temporary

        // After the swap, screenWidth is always the longer side.
        if(screenWidth < screenHeight) {
            tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }

        try {
            // A screen ratio below 1.5 targets 4:3, and anything else targets 16:9. For example,
            // 1920x1080 gives 1.78, so tmp = 9, targetHeight = 1080 and targetR = 177.
            if (((float)screenWidth/(float)screenHeight) < 1.5) {
                // 16:12 (4:3)
                tmp = 12;
            } else {
                // 16:9
                tmp = 9;
            }

            targetHeight = screenWidth * tmp / 16;
            // pRatio is only logged.
            int pRatio = Math.round(targetHeight * 16.0f / screenWidth);        //picture ratio

            Log.d("lenscam", "[HCamera] Target Picture Ratio = 16:" +  String.format("%d", pRatio));
            for (Camera.Size s : preferredList) {
                if (optimal == null) {
                    optimal = s;
                }

                pictureR = Math.round(s.height * 16.0f / s.width);
                referR = s.width*100/s.height;
                targetR = screenWidth*100/targetHeight;
                int deltaR = Math.abs(referR-targetR);

                Log.d("lenscam", "[HCamera] Picture Size = ["+s.width+", "+s.height+"] (16:" + String.format("%d", pictureR) + ")" + " (" + deltaR + ")");
                // The tolerance here is twice the one used for preview. For example, with targetR
                // 177, a 4000x3000 size (referR 133, delta 44) is kept as a fallback, and a later
                // 3840x2160 size (delta 0) is chosen.
                if(deltaR < 20) {
                    optimal = s;
                    Log.d("lenscam", "[HCamera] Good Picture Size");
                    break;
                }

                pixels = s.width * s.height;
                // The search stops at the first size with fewer pixels than
                // screenWidth*targetHeight, leaving optimal as the last size that was not smaller.
                if (pixels < (screenWidth*targetHeight)) {
                    break;
                }

                optimal = s;
            }
        } catch(Exception e) {
            // keep the best size found so far
        }

        result = optimal;
        // Null here means the list had no entries.
        if (result == null) {
            Log.e("lenscam", "fail : getPictureSize()");
        }

        return result;
    }

    /**
     * Returns null for no camera, unreadable parameters, or an empty size list. Otherwise it sorts
     * the camera's list in place by pixel count with the largest first; Collections.sort is
     * stable, so sizes with equal area keep the camera's order.
     */
    public List getPreviewSizes() {
        if (camera == null) {
            return null;
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return null;
        }

        List<Camera.Size> preferredList = parameters.getSupportedPreviewSizes();     // supported preview sizes
        if ((preferredList == null) || preferredList.isEmpty()) {
            return null;
        }

        Collections.sort(preferredList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int aPixels = lhs.width * lhs.height;
                int bPixels = rhs.width * rhs.height;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        return preferredList;
    }

    /**
     * True only if the camera lists flash mode "torch" exactly. It is false if the parameters
     * can't be read or no flash modes are listed.
     */
    boolean hasTorch() {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return false;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            for (String flashMode : flashModes) {
                if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * forceNoHWZoom is checked only after getParameters succeeds, but both paths give false, so it
     * never reports zoom while forced.
     */
    boolean hasHardwareZoom(boolean forceNoHWZoom) {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();

            if(forceNoHWZoom) {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }

        if (parameters.isZoomSupported()) {
            Log.d("lenscam", "H/W Zoom [OK]");
            return true;
        }
        else {
            Log.d("lenscam", "H/W Zoom [NOK]");
        }

        return false;
    }

    /**
     * Returns the list's own entry, not value, so the device's exact spelling is what gets set
     * later.
     */
    String findIgnoreCase(List<String> list, String value) {
        for (String string : list) {
            if (string.equalsIgnoreCase(value))
                return string;
        }
        return null;
    }

    /**
     * Runs on a new thread and reports back through handler with the same message whether it
     * succeeds or fails, so the receiver must check cameraReady. The steps after opening run in
     * order: display orientation, then the error callback, then the capability probe.
     */
    public void open(final Activity activity, final int cameraType, final Handler handler, final int message) {
        new Thread() {
            public void run() {
                cameraReady = false;
                try {
                    cameraId = findCameraId(cameraType);
                    camera = Camera.open(cameraId);
                }
                catch (Exception e) {
                    handler.sendEmptyMessage(message);
                    return;
                }
                cameraReady = camera != null;
                if(cameraReady) {
                    // frontFacing comes from the requested type, even when findCameraId fell back
                    // to camera 0.
                    frontFacing = (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    setCameraDisplayOrientation(activity, cameraId, camera);
                    camera.setErrorCallback(errorCallback);
                    queryCapabilities(false);
                }
                handler.sendEmptyMessage(message);
            }
        }.start();
    }

    /**
     * cameraReady is cleared at once on the caller's thread, while the teardown and the nulling of
     * camera happen later on a new thread. Callbacks are cleared before stopPreview and release so
     * no callback fires into a released camera, and camera is nulled even if teardown throws.
     */
    public void release() {
        cameraReady = false;
        new Thread() {
            public void run() {
                try {
                    if (camera != null) {
                        camera.cancelAutoFocus();
                        camera.setErrorCallback(null);
                        camera.setOneShotPreviewCallback(null);
                        camera.setPreviewCallback(null);
                        camera.setPreviewCallbackWithBuffer(null);
                        camera.setZoomChangeListener(null);
                        camera.stopPreview();
                        camera.release();
                    }
                }
                catch (Exception e) {
                    //ignore
                }
                camera = null;
            }
        }.start();
    }

    /**
     * This nulls the three lock objects, after which applyParameters, frameCallback and setFlash
     * throw NullPointerException when they synchronize. Call it only once the camera is no longer
     * used.
     */
    public void clear() {
        focusMode = null;
        frameLock = null;
        parametersLock = null;
        flashLock = null;
        previewSize = null;
        pictureSize = null;
    }

    /**
     * Macro mode is used only when the caller asks for it and queryCapabilities found it
     * supported; otherwise auto mode is used. The calling thread blocks for 100 ms between
     * applying the mode and starting the focus, and callback receives the result.
     */
    public void autoFocus(boolean macro, android.hardware.Camera.AutoFocusCallback callback) {
        Camera.Parameters parameters;

        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return;
        }

        if(macro && macroSupported) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            Log.d("lenscam", "Focus Mode = [MACRO]");
        }
        else {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Log.d("lenscam", "Focus Mode = [AUTO]");
        }

        applyParameters(parameters);

        try {
            Thread.sleep(100);
        }
        catch(Exception e) {
        }

        camera.autoFocus(callback);
    }

    public void setWhiteBalanceAuto() {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }
        } catch (Exception exception) {
            return;
        }

        // Preference order is auto, then cloudy daylight, then fluorescent. If none is supported,
        // nothing is applied.
        String wbMode = pickSupported(parameters.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
        if (wbMode != null) {
            parameters.setWhiteBalance(wbMode);
            applyParameters(parameters);
        }
    }

    /**
     * True means only that no exception was thrown. If the camera rejected the format,
     * applyParameters returned false and the old format stays in place.
     */
    public boolean setPreviewFormat(int format) {
        if (camera == null) {
            return false;
        }

        try {
            Camera.Parameters parms = camera.getParameters();
            parms.setPreviewFormat(format);
            applyParameters(parms);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * This is synchronized on the controller, the same monitor used by refocusContinuous and
     * resetFocus. previewRunning becomes true only after startPreview succeeds, but it is cleared
     * before stopPreview is tried. Exceptions are swallowed.
     */
    public synchronized void setPreviewRunning(boolean run) {
        if (camera == null) {
            return;
        }

        try {
            if (run) {
                camera.startPreview();
                previewRunning = true;
            }
            else {
                previewRunning = false;
                camera.stopPreview();
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns at once, and the camera call happens later on previewWorker.
     */
    public void startPreview() {
        // Preview start and stop run on one worker thread, in the order they are asked for.
        previewWorker.execute(new Runnable() {
            @Override
            public void run() {
                setPreviewRunning(true);
            }
        });
    }

    public void stopPreview() {
        previewWorker.execute(new Runnable() {
            @Override
            public void run() {
                setPreviewRunning(false);
            }
        });
    }

    /**
     * The caller must restart the preview after capture, for example through startPreview.
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (camera == null) {
            return;
        }

        // Taking the picture stops the preview.
        previewRunning = false;
        // Clearing the per-frame callback keeps frameCallback from running during capture.
        camera.setPreviewCallback(null);
        camera.takePicture(shutter, raw, jpeg);
    }

    public void setZoom(int percent) {
        if (camera == null || !hardwareZoomSupported) {
            return;
        }

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception exception) {
            return;
        }

        if (parameters != null && hardwareZoomSupported) {
            // Maps percent linearly onto 0..maxZoom, truncating. For example, maxZoom 60 and 50
            // percent give zoom 30. Nothing clamps percent, so a value outside 0..100 gives an
            // index outside the camera's range.
            parameters.setZoom(parameters.getMaxZoom() * percent / 100);
            applyParameters(parameters);
        }
    }

    /**
     * Sets the JPEG rotation to the display rotation through setRotation, and sets the preview's
     * display orientation from the sensor orientation. For example, a back camera at 90 with
     * ROTATION_0 gives (90-0+360)%360 = 90. A front camera at 270 with ROTATION_0 gives 270, then
     * (360-270)%360 = 90.
     */
    public void setCameraDisplayOrientation(Activity activity,
                                            int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                // setRotation uses the camera field, not the camera argument. open sets that field
                // before calling here.
                setRotation(0);
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                setRotation(90);
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                setRotation(180);
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                setRotation(270);
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera, the rotation is added first and then inverted, because its
            // preview is mirrored.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        }
        else {
            result = (info.orientation - degrees + 360) % 360;               // back-facing
        }
        try {
            camera.setDisplayOrientation(result);
        }
        catch(Exception e) {
        }
    }

    public boolean setPreviewSize(int width, int height) {
        boolean result = false;
        if (camera == null) {
            return result;
        }

        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);

            applyParameters(parameters);

        } catch(Exception e) {
            Log.e("lenscam", "fail : setPreviewSize(" + width + "," + height + ")");
            return result;
        }

        // Reads the size back from the camera, so if the camera rejected the new size, previewSize
        // holds the old one and the method still returns true.
        previewSize = camera.getParameters().getPreviewSize();
        Log.d("lenscam", "Camera Preview Size = ["+previewSize.width+", "+previewSize.height+"]");

        result = true;
        return result;
    }

    public boolean setPictureSize(int width, int height) {
        boolean result = false;
        if (camera == null) {
            return result;
        }

        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureSize(width, height);

            applyParameters(parameters);
        } catch(Exception e) {
            Log.e("lenscam", "fail : setPictureSize(" + width + "," + height + ")");
            return result;
        }

        // As with the preview size, this records what the camera kept. A rejected size leaves the
        // old one and still returns true.
        pictureSize = camera.getParameters().getPictureSize();
        Log.d("lenscam", "Camera Picture Size = ["+pictureSize.width+", "+pictureSize.height+"]");

        result = true;
        return result;
    }

    public boolean setSceneMode(String sceneMode) {
        boolean result = false;
        if (camera == null) {
            return result;
        }

        // Null selects auto scene mode.
        if(sceneMode == null) {
            sceneMode = Camera.Parameters.SCENE_MODE_AUTO;
        }

        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setSceneMode(sceneMode);

            applyParameters(parameters);
        } catch(Exception e) {
            Log.e("lenscam", "fail : setSceneMode(" + sceneMode + ")");
            return result;
        }

        Log.d("lenscam", "Scene Mode = [" + sceneMode + "]");
        result = true;
        return result;
    }

    /**
     * Sets the camera's focus mode only; the focusMode field keeps the camera's own default mode.
     */
    public boolean setFocusMode(String mode) {
        if (camera == null) {
            return false;
        }

        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            // A rejection in applyParameters is not caught here, so true only means no exception
            // was thrown.
            parameters.setFocusMode(mode);

            applyParameters(parameters);
        } catch(Exception e) {
            Log.e("lenscam", "fail : setFocusMode(" + mode + ")");
            return false;
        }

        Log.d("lenscam", "Focus Mode = [" + mode + "]");
        return true;
    }

    /**
     * Sets the rotation for captured JPEGs. Parameters.setRotation throws for values other than 0,
     * 90, 180 and 270, and that exception is caught and returns false.
     */
    public boolean setRotation(int degree) {
        boolean result = false;
        if (camera == null) {
            return result;
        }

        try {
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(degree);

            applyParameters(parameters);

        } catch(Exception e) {
            return result;
        }

        result = true;
        return result;
    }

    /**
     * Acts only when findFocusMode picked continuous-picture. On a new thread holding the
     * controller's monitor, it cancels any auto focus, waits 100 ms, and then reapplies continuous
     * mode. An interrupt during the wait is re-flagged and the refocus still proceeds.
     */
    public void refocusContinuous() {
        new Thread() {
            public void run() {
                synchronized(CameraController.this) {
                    if (focusMode != null) {
                        if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            Camera.Parameters parameters;
                            camera.cancelAutoFocus();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException exception) {
                                Thread.currentThread().interrupt();
                            }

                            try {
                                parameters = camera.getParameters();
                            } catch (Exception ignore) {
                                return;
                            }

                            parameters.setFocusMode(focusMode);
                            applyParameters(parameters);
                            Log.d("lenscam", "Focus Mode = [CONTINUOUS-PICTURE]");
                        }
                    }
                }
            }
        }.start();
    }

    public synchronized void resetFocus() {
        // Ends a tap focus: cancels the auto focus and goes back to the camera's own mode, on the
        // controller's lock like refocusContinuous and setPreviewRunning.
        if (camera == null || focusMode == null) {
            return;
        }

        // Auto focus is cancelled before the mode is changed, so the tap focus stops before
        // continuous or default focusing takes over.
        try {
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(focusMode);
            applyParameters(parameters);
        } catch (Exception e) {
            return;
        }
        Log.d("lenscam", "Focus Mode = [" + focusMode + "]");
    }

    /**
     * Maps percent linearly onto the compensation range. For example, min -12, max 12 and 75
     * percent give 24*75/100 - 12 = 6; 0 percent gives min and 100 percent gives max. When the
     * range is 0..0, the index is always 0.
     */
    public void setExposure(
            int percent) {
        if (camera == null) {
            return;
        }

        try {
            cachedParameters = camera.getParameters();
            if (cachedParameters == null) {
                return;
            }
        }
        catch(Exception e) {
            return;
        }

        maxExposure = cachedParameters.getMaxExposureCompensation();
        minExposure = cachedParameters.getMinExposureCompensation();

        percent = (maxExposure-minExposure)*percent/100+minExposure;

        currentExposure = percent;

        cachedParameters.setExposureCompensation(currentExposure);

        applyParameters(cachedParameters);

        // step the luma adaptation gradually towards the new exposure
        if(android.os.Build.MANUFACTURER.toUpperCase().contains("PANTECH")) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    if((lastExposure - minExposure) / 3 < (currentExposure - minExposure) / 3) {
                        for(int i=(lastExposure - minExposure) / 3; i<(currentExposure - minExposure) / 3; i++) {
                            cachedParameters.set("luma-adaptation", i);
                            applyParameters(cachedParameters);
                        }
                    }
                    else {
                        for(int i=(currentExposure - minExposure) / 3; i>=(lastExposure - minExposure) / 3; i--) {
                            cachedParameters.set("luma-adaptation", i);
                            applyParameters(cachedParameters);
                        }
                    }
                }
            }
            )).start();

            lastExposure = currentExposure;
        }

    }

    /**
     * Runs under flashLock, so on and off requests never overlap, and the 300 ms sleeps hold the
     * lock. It does nothing without a camera or when torchSupported is false. Any exception,
     * including from the sleeps, is swallowed.
     */
    public void setFlash(boolean state) {
        String manu = android.os.Build.MANUFACTURER.toLowerCase();

        synchronized(flashLock) {
            if(camera == null) {
                return;
            }

            if(!torchSupported) {
                return;
            }

            try {
                if (state) {
                    Camera.Parameters parameters = camera.getParameters();

                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();

                    if (manu.contains("motorola")) {
                        // Torch is applied only if it isn't already active and the camera lists
                        // it, so repeated calls to turn it on cost no extra settings writes or
                        // waits.
                        if (!(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()))) {
                            if(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                applyParameters(parameters);
                                Thread.sleep(300);
                            }
                        }
                    } else {
                        if (!(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()))) {
                            if(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                applyParameters(parameters);
                                Thread.sleep(300);
                            }
                        }
                    }
                } else {
                    // For one manufacturer, the scene mode is reset to auto first. The parameters
                    // are then read again so the flash-off write starts from the settings the
                    // camera kept.
                    if (manu.contains("motorola")) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                        applyParameters(parameters);

                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        applyParameters(parameters);
                        Thread.sleep(300);
                    } else {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        applyParameters(parameters);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

}
