/*
 * Shows the images in the save directory as a horizontal thumbnail strip above a large zoomable
 * preview, with buttons to delete, share, crop, edit and close, a banner ad, and a layout that
 * follows device rotation. onResume lists the files, gives a ThumbnailAdapter to the HGallery and
 * starts an ImageUpdateThread. Gallery selection and fling messages set currentPath; the thread's
 * decodeCurrent pass decodes that file and posts message 1, and UiHandler then pushes
 * displayBitmap into the ZoomImageViewer. GIFs take another route: message 7 starts a
 * GifAnimationThread, and its frames come back as message 8. Static CameraHelper fields such as
 * loadedImagePath, selectedFileName and viewerZoomScale are the state these paths share, and any
 * code that clears loadedImagePath forces the next pass to decode again.
 */
package com.selsara.Mirror4Selfie;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsara.Common.HGallery;
import com.selsara.Common.HImageUtils;

import com.selsara.Common.GifAnimationThread;
import app.camera.RoundedImageView;
import app.camera.ThumbnailGenerator;
import app.camera.ZoomImageViewer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity is its own gallery selection listener; onResume and captureAndSave register it with
 * setOnItemSelectedListener.
 */
public class CozyImgViewer
    extends AppCompatActivity
    implements AdapterView.OnItemSelectedListener
{
    OrientationEventListener orientationListener = null;
    /**
     * Holds Surface.ROTATION_0 or ROTATION_90, copied from CameraHelper.cameraRotation in onResume
     * and flipped by the orientation listener. Thumbnail rotation, preview decoding, the button
     * press animation and counter visibility all read it.
     */
    int orientation = 1; //FOR SYSTEM ORIENTATION.

    ImageButton deleteButton, shareButton, editButton, cropButton, closeButton;
    TextView portraitCounter, landscapeCounter;
    /**
     * Set and cleared around the GIF frame rotation that message 8 runs.
     */
    boolean rotating = false;

    /**
     * Message 7 is the only code in this class that synchronizes on this object, around dimming
     * the buttons and starting the GIF loader.
     */
    Object lock = new Object();

    /**
     * Both aliases point at this activity. Anonymous listeners and the inner classes use them in
     * place of a qualified this.
     */
    Context context = this;
    Activity activity = this;
    public CameraHelper app;

    HGallery gallery;
    SpinnerAdapter adapter;
    int thumbWidth, thumbHeight;
    int screenWidth, screenHeight, screenArea;
    int scrollOffset;
    /**
     * Raw list of bare file names relative to CameraHelper.saveDirectory, or null when
     * listImageFiles finds nothing. Positions in this list are gallery positions, thumbnail
     * indexes and the values of selectedIndex.
     */
    ArrayList imagePaths;
    String currentFileName;
    /**
     * lastBurst* remember the burst range used for the last strip refresh. selectedIndex is the
     * position whose thumbnail gets the orange border and the base for fling steps.
     */
    int lastBurstEnd, lastBurstStart, selectedIndex;

    LinearLayout topBar,bottomBar, hintPanel;
    ImageView previewImage;
    FrameLayout adContainer, centerFrame;
    public UiHandler uiHandler;
    ImageUpdateThread imageUpdater;
    /**
     * currentPath is the full path the preview should show. pendingPath is a working copy that
     * decodeCurrent overwrites from currentPath at the start of every pass.
     */
    String currentPath = "", pendingPath = "";
    ZoomImageViewer viewerController;

    /**
     * Set by ensureDirectories when storage is not mounted or creating the save directory throws.
     * onResume then skips its setup and onPause ends the process.
     */
    public boolean exitRequested = false;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    FirebaseAnalytics analytics;

    /**
     * displayBitmap is what the viewer shows, previousBitmap and olderBitmap hold the two pictures
     * before it, and decodedBitmap holds the result of a single decode pass. They are static, so
     * they are shared by every instance of the activity.
     */
    static Bitmap displayBitmap, previousBitmap, olderBitmap, decodedBitmap;
    GifAnimationThread bitmapLoader;

    /**
     * Set before share and before the system delete dialog. While it is true, onPause leaves the
     * loader threads running and onResume skips reloading the list. onResume clears it on the next
     * return.
     */
    boolean returningFromSubActivity = false;

    /**
     * -1 until the first selection computes a range.
     */
    int burstEnd = -1, burstStart = -1;
    /**
     * Walks backward from startIndex while each earlier name is a JPEG and its key differs from
     * the later name's key by at most 1. It returns the earliest index of that run. The key is
     * characters 6–7 joined with characters 9–14 of the name, parsed as an integer. For example,
     * if index 5 has key 12101530, index 4 has 12101529 and index 3 has 12101527, the gap at index
     * 3 is 2, so the method returns 4.
     */
    private int findBurstStart(int startIndex)
    {
        int backIndex = startIndex;
        String imageName = (String) imagePaths.get(backIndex);
        // A non-JPEG start is a run of one, so it is its own start.
        if (!isJpeg(imageName)) return startIndex;

        int startTime;
        try {
            // Any failure, such as a name shorter than 15 characters or non-digit characters, also
            // makes the start a run of one.
            startTime = Integer.valueOf(imageName.substring(6,8) + imageName.substring(9,15));

        } catch (Exception e) {
            return startIndex;
        }
        int currTime = startTime;
        for (int i = backIndex - 1; i >=0 ; i--) {
            imageName = (String) imagePaths.get(i);
            // Unlike the start key, this substring is outside the try, so a short name here throws
            // out of the method; onItemSelected catches that.
            String timeKey = imageName.substring(6,8) + imageName.substring(9,15);
            int neighbourTime;
            try {
                neighbourTime = Integer.valueOf(timeKey);
            } catch (NumberFormatException F) {continue;}
            if (!isJpeg(imageName)) return backIndex;
            // currTime moves along with the walk, so a run may drift over many small steps. Keys
            // 30, 31, 32 stay in one run even though the ends differ by 2.
            if (Math.abs(neighbourTime - currTime) > 1) {
                return backIndex;
            }
            currTime = neighbourTime;
            backIndex = i;
        }
        return backIndex;
    }
    /**
     * The forward mirror of findBurstStart. It returns the last index whose JPEG name keeps each
     * key step within 1. The loop starts at startIndex itself, so the first step compares the
     * start with itself, a difference of 0, and keeps lastIndex unchanged.
     */
    private int findBurstEnd(final int startIndex)
    {
        int lastIndex = startIndex;
        String imageName = (String) imagePaths.get(lastIndex);
        if (!isJpeg(imageName)) return startIndex;
        long startTime;
        try {
            // Keys are parsed with Integer.valueOf even though they are stored as long, so a key
            // above the int range fails and ends the search at the start.
            startTime = Integer.valueOf(imageName.substring(6,8) + imageName.substring(9,15));
        } catch (Exception e) {return startIndex;}

        long currTime = startTime;
        for (int i = lastIndex; i < imagePaths.size() ; i++) {
            imageName = (String) imagePaths.get(i);
            String timeKey = imageName.substring(6,8) + imageName.substring(9,15);
            long neighbourTime;
            try {
                neighbourTime = Integer.valueOf(timeKey);
            } catch (NumberFormatException F) {continue;}
            if (!isJpeg(imageName)) return lastIndex;
            if (Math.abs(neighbourTime - currTime) > 1) {
                return lastIndex;
            }
            currTime = neighbourTime;
            lastIndex = i;
        }
        return lastIndex;
    }
    /**
     * The extension is everything after the first dot. So "a.b.jpg" yields "b.jpg" and is not a
     * JPEG, and a name with no dot compares the whole name (indexOf gives -1, plus 1 is 0). The
     * match ignores case, so "JPG" and "jpg" both pass.
     */
    private boolean isJpeg(String fileName)
    {
        String ext = fileName.substring(fileName.indexOf(".")+1);
        if (ext.compareToIgnoreCase("JPG") == 0) return true;
        return false;
    }
    /**
     * On ACTION_DOWN over one of the five buttons, plays a 200 ms pop from 80% to full size. A
     * zero-length rotation in the same set holds the button at 90 degrees when orientation is 0
     * and at 0 otherwise while the set runs. It returns false so the click listener still receives
     * the event.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            AnimationSet nAnimSet = new AnimationSet(false);

            ScaleAnimation pressScale = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            nAnimSet.setFillAfter(false);
            nAnimSet.setDuration(200);

            Animation rotate;
            if(orientation == 0){
                // Start and end angle are equal, so this only fixes the button's angle for the
                // length of the set and does not spin it.
                rotate = new RotateAnimation(90, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }else{
                rotate = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            rotate.setFillAfter(true);
            rotate.setDuration(0);

            nAnimSet.addAnimation(pressScale);
            nAnimSet.addAnimation(rotate);
            nAnimSet.setDuration(200);
            nAnimSet.setFillAfter(true);

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                int id = view.getId();
                // Only these five ids animate; any other view that shares this listener gets no
                // effect.
                if (id == R.id.delete_button || id == R.id.share_button || id == R.id.edit_button
                        || id == R.id.crop_button || id == R.id.close_button) {
                    view.startAnimation(nAnimSet);
                }
            }
            return false;
        }
    };
    /**
     * Every finish in this class, including the back key, crash handler and message 9, comes
     * through here. The zero transition removes the exit animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * With an empty or missing adapter, every button only shows the empty-guide popup. That popup
     * is given UiHandler codes 9 and 10, which finish the activity and dismiss the popup.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (adapter == null || adapter.getCount() <= 0) {
                BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(context,R.drawable.empty_guide);
                Bitmap b = null;
                if (bd != null) b = bd.getBitmap();
                CameraHelper.showPreviewPopup(topBar, b, getResources().getString(R.string.empty_guide), uiHandler, 9, 10, 10, true);
                return;
            }
            int id = view.getId();
            if (id == R.id.edit_button) { // EDIT IMAGE
                // Animated GIFs cannot be sent to the editor.
                if (CameraHelper.loadedImagePath.contains(".gif")) return;
                // loadedImagePath is empty while the picture is decoded again; the editor needs it.
                if (displayBitmap == null || CameraHelper.loadedImagePath.isEmpty()) return;
                // The editor gets a fresh decode at screen size through CameraHelper.lastBitmap,
                // not the rotated displayBitmap.
                CameraHelper.lastBitmap = CameraHelper.decodeSampledBitmap(CameraHelper.loadedImagePath, app.displayMetrics.widthPixels, app.displayMetrics.heightPixels);
                Intent intentImageEditor = new Intent(context, CozyImgEditor.class);
                intentImageEditor.putExtra("CALLED", true);
                startActivity(intentImageEditor);
                // zoom_exit plays on this activity as the editor opens over it.
                overridePendingTransition(0, R.anim.zoom_exit);
            } else if (id == R.id.delete_button) { // ASK TO DELETE
                if (gallery == null || gallery.getCount() < 1) return;
                // Moving loadedImagePath into pendingPath and clearing it makes decodeCurrent reload the
                // image after the hint closes.
                pendingPath = CameraHelper.loadedImagePath;
                CameraHelper.loadedImagePath = "";
                if (imagePaths == null){
                    Toast.makeText(context, getString(R.string.no_image), Toast.LENGTH_LONG).show(); return;
                }
                if (gallery.getCount() < 1) {
                    Toast.makeText(context, getString(R.string.no_image), Toast.LENGTH_LONG).show(); return;
                }
                // The hint popup carries codes 4, 5 and 6: 4 runs the delete, and 5 and 6 dismiss
                // the popup and rescan the folder.
                if (!currentPath.isEmpty()) showHint();
                else
                    Toast.makeText(context, getString(R.string.no_image), Toast.LENGTH_LONG).show();
            } else if (id == R.id.capture_button) { // CAPTURE
                // Saves the viewer's current bitmap as a new file, then rebuilds the strip.
                captureAndSave();
            } else if (id == R.id.crop_button) { // CROP
                // The crop result is written to a new file name in saveDirectory. onActivityResult
                // acts only on RESPONSE_DELETE, so request code 2 is ignored there. Because
                // returningFromSubActivity stays false, the next onResume lists the files again
                // and the cropped file appears in the strip.
                currentFileName = CameraHelper.newFileName();
                Uri mDestination = Uri.parse("file://" + CameraHelper.saveDirectory + "/" + currentFileName);
                com.android.camera.CropImageIntentBuilder builder = new com.android.camera.CropImageIntentBuilder(0, 0 ,0,0, mDestination);
                builder.setSourceImage(Uri.parse("file://" + currentPath));
                builder.setScale(true);
                builder.setDoFaceDetection(false);
                builder.setOutputQuality(100);
                startActivityForResult(builder.getIntent(context), 2);
            } else if (id == R.id.share_button) { // SHARE
                // Keeps the current list, selection and threads when the share chooser returns.
                returningFromSubActivity = true;
                if (CameraHelper.loadedImagePath.contains(".gif")) {
                    CameraHelper.shareImageFile(context, currentPath);
                } else {
                    CameraHelper.shareImageFile(context, currentPath);
                }
            } else if (id == R.id.close_button) { // CLOSE
                finish();
            }
        }
    };
    /**
     * Builds the AdView only on the first call, or after removeBanner has cleared it. A failed
     * load schedules message 12 after 30 seconds, and that message removes the view and calls this
     * method again. A successful load cancels any pending retry.
     */
    void loadBanner(FrameLayout container) {
        Log.d("SelfieViewer", "addAdmob() : Banner");
        // An existing banner view is not rebuilt; the method returns after calling resume() on it.
        if (adView == null) {
            adView = new AdView(this);
            // getAdSize(true) also sets adContainer's height in onCreate, so the banner fits the
            // space reserved for it.
            adView.setAdSize(app.getAdSize(true));
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.d("SelfieViewer","Failed : Banner ["+adError.getCode()+"] "+adError.getMessage());
                    // Removing first keeps at most one retry queued, however many failures are
                    // reported.
                    uiHandler.removeMessages(12);
                    uiHandler.sendEmptyMessageDelayed(12, 30000);
                }
                @Override
                public void onAdOpened() {
                    Log.d("SelfieViewer","Opened : Banner");
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("SelfieViewer", "Banner Loaded Successfully");
                    uiHandler.removeMessages(12);
                }
            });
        }
        else{
            adView.resume();
            return;
        }
        // Clears any earlier banner before adding the new one.
        container.removeAllViews();

        FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;

        adView.setLayoutParams(adViewParams);
        container.addView(adView);

        // adView is non-null here. app can be null after onDestroy or after the crash handler has
        // run.
        if (adView != null && app != null) {
            adView.bringToFront();
            app.loadBannerAd(adView);
        }
    }
    /**
     * Null until the first loadBanner call and again after removeBanner.
     */
    AdView adView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESPONSE_DELETE is sent by requestDelete on Android 11 and later.
        if (requestCode == RESPONSE_DELETE && resultCode == RESULT_OK) {
            removeCurrentFromList();
        }
    }

    /**
     * Removes CameraHelper.selectedFileName from the list and moves the selection. With 5 items,
     * deleting index 4 leaves size 4, and since 4 >= 4 the selection moves to 3. Deleting index 2
     * selects index 2 again, which now holds the image that followed. An empty list clears the
     * viewer. A name that indexOfImage cannot find gives -1 and leaves the selection alone.
     */
    public void removeCurrentFromList() {
        int deletePOS = indexOfImage(CameraHelper.selectedFileName);
        // remove(Object) matches with equals, so it is case-sensitive, while indexOfImage ignores
        // case.
        imagePaths.remove(CameraHelper.selectedFileName);
        imagePaths.trimToSize();
        ((BaseAdapter)adapter).notifyDataSetChanged();

        if (imagePaths.size() > 0) {
            if (deletePOS >= imagePaths.size()) {
                gallery.setSelection(imagePaths.size()-1);
            } else if (deletePOS >= 0) {
                gallery.setAdapter(adapter);
                gallery.setSelection(deletePOS);
            }
        } else {
            viewerController.clearImage();
        }
        gallery.invalidate();
    }

    /**
     * Linear search that ignores case. It returns -1 when the list is null or nothing matches. The
     * argument is compared with bare file names, not full paths.
     */
    int indexOfImage(String pendingPath) {
        if (imagePaths == null) return -1;
        for (int i=0; i < imagePaths.size(); i++) {
            if (((String)imagePaths.get(i)).equalsIgnoreCase(pendingPath))
                return i;
        }
        return -1;
    }

    /**
     * Runs on the main thread through message 1. It shows displayBitmap at the zoom percent saved
     * in viewerZoomScale.
     */
    void updatePreview() {
        if (viewerController == null) return;
            viewerController.setBitmapCentered(displayBitmap,-2,CameraHelper.viewerZoomScale,100,1600);
    }


    /**
     * Only finds views and wires listeners. The image list, adapter, viewer and update thread are
     * created in onResume, so they are rebuilt each time the activity returns without a
     * sub-activity pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_viewer);

        app = CameraHelper.getInstance(this);
        app.setActivity(this);
        topBar = (LinearLayout)findViewById(R.id.top_bar);
        CameraHelper.applyWindowInsets(topBar);

        previewImage = (ImageView) findViewById(R.id.preview_image);
        adContainer = (FrameLayout)findViewById(R.id.ad_container);
        adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ViewGroup.LayoutParams abLayoutParams = adContainer.getLayoutParams();
        // Reserves the banner's pixel height in the container before any ad has loaded.
        abLayoutParams.height = app.getAdSize(true).getHeightInPixels(this);
        adContainer.setLayoutParams(abLayoutParams);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenArea = screenWidth * screenHeight;

        // CREATE ORIENTATION LISTENER
        createOrientationListener();
        // Created on the main thread, so every message handled by UiHandler runs there.
        uiHandler = new UiHandler(CozyImgViewer.this);
        // May set exitRequested, which makes onResume return early and onPause exit.
        ensureDirectories();
        System.gc();
        System.gc();

        centerFrame = (FrameLayout)findViewById(R.id.center_frame);
        bottomBar = (LinearLayout)findViewById(R.id.bottom_bar);
        hintPanel = (LinearLayout)findViewById(R.id.hint_panel);
        deleteButton = (ImageButton)findViewById(R.id.delete_button);
        shareButton = (ImageButton)findViewById(R.id.share_button);
        editButton = (ImageButton)findViewById(R.id.edit_button);
        cropButton = (ImageButton)findViewById(R.id.crop_button);
        closeButton = (ImageButton)findViewById(R.id.close_button);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        portraitCounter = (TextView) findViewById(R.id.counter_portrait);
        portraitCounter.setTypeface(typeFace);
        landscapeCounter = (TextView) findViewById(R.id.counter_landscape);
        landscapeCounter.setTypeface(typeFace);
            
        deleteButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        cropButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        deleteButton.setOnTouchListener(touchListener);
        shareButton.setOnTouchListener(touchListener);
        editButton.setOnTouchListener(touchListener);
        cropButton.setOnTouchListener(touchListener);
        closeButton.setOnTouchListener(touchListener);

        // Thumbnails are square, 45 dp on each side, in pixels for this display.
        thumbWidth = thumbHeight = CameraHelper.dpToPx(context,45);
        // END OF onCreate
    }

    /**
     * Shows the delete confirmation popup over the top bar with the delete guide image and text.
     */
    void showHint() {
        BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(context,R.drawable.delete_guide);
        Bitmap b = null;
        if (bd != null) b = bd.getBitmap();
        CameraHelper.showPreviewPopup(topBar, b, getResources().getString(R.string.delete_guide), uiHandler, 4, 5, 6, false);
    }

    @Override
    public void onDestroy() {
        // displayBitmap is static, so clearing it here lets the shown picture go for every
        // instance.
        super.onDestroy();
        orientationListener = null;
        if (viewerController != null) {
            viewerController.releaseImage();
            viewerController = null;
        }
        if (displayBitmap != null) {
            displayBitmap = null;
        }
        if (previewImage != null) {
            previewImage = null;
        }
        app = null;
        // onPause skips this while a sub-activity is expected back.
        if (imageUpdater != null) {
            imageUpdater.stopAndWait();
            imageUpdater = null;
        }
    }

    /**
     * Updates the 1-based counter and the selection fields. The new currentPath is picked up by
     * the update thread's next pass, within about 100 ms. The strip is redrawn only when the burst
     * range differs from the last one. onResume resets lastBurst* to -1, so the first selection
     * always redraws.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        try {
            setCounterText((position + 1) + "/"+parent.getCount());
            if (app == null) return;

            // The counter text is 1-based. The selection is stored both as a bare file name in
            // selectedFileName and as a full path in currentPath.
            CameraHelper.selectedFileName = (String) imagePaths.get(position);
            currentPath = CameraHelper.saveDirectory+"/"+(String) imagePaths.get(position);
            scrollOffset = 0;
            selectedIndex = position;

            try {
                burstEnd = findBurstEnd(position);
                burstStart = findBurstStart(position);
                // The same range means the same strip, so the refresh is skipped.
                if (burstEnd == lastBurstEnd && burstStart == lastBurstStart) return;
            } catch (Exception e) {return;}
            lastBurstEnd = burstEnd; lastBurstStart = burstStart;

            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
        catch (NullPointerException e) {
            if (app != null) {
                CameraHelper.selectedFileName = "";
                currentPath = "";
            }
        }
    }

    /**
     * getItem returns the position itself, so each item is identified only by its index into
     * imagePaths.
     */
    public class ThumbnailAdapter extends BaseAdapter
    {
        private Context context;

        public ThumbnailAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            if (imagePaths == null) return 0;
            return imagePaths.size();
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled RoundedImageView when one is passed. Builds a missing thumbnail file
         * synchronously, decodes it downsampled, crops it square, rotates it by EXIF tag and
         * orientation, then draws a GIF badge and a border. Any exception while making or reading
         * the thumbnail returns null.
         */
        @Override
        public View getView(int filePos, View retView, ViewGroup parent)
        {
            RoundedImageView roundedImageView = null;
            if (retView == null) {
                roundedImageView = new RoundedImageView(context);
            } else {
                roundedImageView = (RoundedImageView)retView;
            }
            try {
                String imageFileName = (String) imagePaths.get(filePos);

                Bitmap b = null;
                ExifInterface exif = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    // The thumbnail file has the same name as the image, inside thumbDirectory.
                    if (new File(CameraHelper.thumbDirectory+"/"+imageFileName).exists() == false) {
                        ThumbnailGenerator.makeThumbnail(imageFileName, CameraHelper.saveDirectory, CameraHelper.thumbDirectory);
                    }
                    roundedImageView.setContentDescription(imageFileName + " file");
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(CameraHelper.thumbDirectory+"/"+imageFileName, options);
                    options.inJustDecodeBounds = false;
                    // The sample size is the rounded width ratio. A 540-pixel-wide thumbnail with
                    // thumbWidth 135 gives 4. BitmapFactory treats any value of 1 or less as 1.
                    options.inSampleSize = Math.round((float) options.outWidth / thumbWidth);
                    b = BitmapFactory.decodeFile(CameraHelper.thumbDirectory+"/"+imageFileName, options);
                }
                catch(Exception e) {return null;}

                // Center-crops to thumbWidth by thumbHeight, so the later code can treat the
                // bitmap as square.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(b, thumbWidth, thumbHeight);
                // The EXIF tag is read from the full image, not from the thumbnail.
                exif = new ExifInterface(CameraHelper.saveDirectory+"/"+imageFileName);

                // A ROTATE_90 tag turns the thumbnail 180 degrees when orientation is 0 and 90
                // degrees otherwise. Without the tag it turns 90 degrees only when orientation is
                // 0. So in both orientations a tagged image ends up 90 degrees further turned than
                // an untagged one.
                if(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                        == ExifInterface.ORIENTATION_ROTATE_90) {
                    if (orientation == 0) bitmap = CameraHelper.rotateBitmapByDegrees(bitmap, 180);
                    else bitmap = CameraHelper.rotateBitmapByDegrees(bitmap, 90);
                } else {
                    if (orientation == 0) bitmap = CameraHelper.rotateBitmapByDegrees(bitmap, 90);
                }
                if (bitmap != null) {
                    // A Canvas needs a mutable bitmap, so an immutable one is copied first.
                    if(!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Paint paint = new Paint();
                    Canvas canvas = new Canvas(bitmap);
                    int width = bitmap.getWidth();
                    paint.setAntiAlias(true);

                    if (imageFileName.substring(imageFileName.indexOf(".") + 1).compareToIgnoreCase("GIF") == 0) {
                        Drawable gifIcon = ContextCompat.getDrawable(context, R.drawable.gif_icon);
                        if (gifIcon != null) {
                            // The badge fills the middle half. For width 135 the bounds are 33 to
                            // 102 on both axes, because 135/4 is 33 in integer math.
                            gifIcon.setBounds(width / 4, width / 4, width - width / 4, width - width / 4);
                            gifIcon.draw(canvas);
                        }
                    }
                    // The selected thumbnail gets a 10-pixel orange stroke and the others a
                    // 2-pixel grey one, each with corners at 15% of the width.
                    if (filePos == CozyImgViewer.this.selectedIndex) 
                    {
                        paint.setColor(0xFFF57F17);
                        paint.setStrokeWidth(10);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            0.15f * bitmap.getWidth(), 0.15f * bitmap.getWidth(), paint);
                    } else {
                        paint.setColor(0xFFa0a0a0);
                        paint.setStrokeWidth(2);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            0.15f * bitmap.getWidth(), 0.15f * bitmap.getWidth(), paint);
                    }
                    roundedImageView.setImageBitmap(bitmap);
                } else {
                    roundedImageView.setImageBitmap(null);
                }
                return roundedImageView;
            }
            catch (Throwable th)
            {
                Log.e("SelfieViewer", String.valueOf(th.getMessage()));
            }
            return roundedImageView;
        }
    }

    /**
     * Keeps a strong reference to the activity and runs every message on the main thread. Codes: 1
     * shows a decoded bitmap, 2 zoom changed, 3 tap, 4 to 6 delete popup, 7 start GIF loader, 8
     * GIF frame, 9 finish, 10 dismiss, 11 empty guide, 12 banner retry, and 101 to 104 flings.
     */
    static class UiHandler
        extends Handler
    {
        CozyImgViewer viewer;
        public UiHandler(CozyImgViewer a) {
            viewer = a;
            WeakReference<CozyImgViewer> weakRef = new WeakReference<CozyImgViewer>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            if (viewer.topBar == null) return;

            switch(msg.what) {
                // Undoes what message 7 does for GIFs: the edit button is fully visible again and
                // crop comes back.
                case 1:
                    viewer.editButton.setAlpha(1.0f);
                    viewer.cropButton.setVisibility(View.VISIBLE);
                    viewer.updatePreview();
                    viewer.previewImage.invalidate();
                    break;
				case 2:
    				if (viewer.viewerController != null 
                        && CameraHelper.loadedImagePath.contains(".gif")==false) {
                        // The viewer's scale is kept in viewerZoomScale except for GIFs.
                        CameraHelper.viewerZoomScale = viewer.viewerController.getZoomPercent();
                    } break;
								
                case 3:
    				// Reset returns the scale to 100 and clears loadedImagePath so the image is decoded
    				// again.
    				CameraHelper.viewerZoomScale = 100;
                    viewer.pendingPath = CameraHelper.loadedImagePath;
                    CameraHelper.loadedImagePath = "";
    				break;
                case 4:  // START DELETE.
                    {
                        // A short pop from 95% back to full size on the preview after the delete.
                        ScaleAnimation deleteScaleAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        deleteScaleAnimation.setDuration(100);
                        deleteScaleAnimation.setFillAfter(true);

                        // Either removes the item at once or starts the system delete dialog,
                        // depending on whether the file still exists.
                        viewer.deleteCurrent();

                        viewer.previewImage.setAnimation(deleteScaleAnimation);
                        // An emptied list shows the placeholder image and stops any running GIF
                        // loader.
                        if (viewer.adapter.getCount() <= 0) {
                            ((ImageView)viewer.findViewById(R.id.empty_image)).setVisibility(View.VISIBLE);
                            if (viewer.bitmapLoader != null) {
                                viewer.bitmapLoader.stopRequested = true;
                                viewer.bitmapLoader = null;
                            }
                            CameraHelper.dismissPopup();
                            // Shown by message 11, after the 6 this dismissal queues, as 6 closes the
                            // newest popup.
                            viewer.uiHandler.sendEmptyMessage(11);
                        } else
                            CameraHelper.dismissPopup();
                    }
                    break;
                case 5:
                // Cancelling or closing the delete popup dismisses it, clears the preview
                // animation and asks the media scanner to rescan saveDirectory.
                case 6:
                    {
                        Intent scanIntent;
                        CameraHelper.dismissPopup();
                        viewer.previewImage.clearAnimation();
                        scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        scanIntent.setData(Uri.parse("file://" + CameraHelper.saveDirectory));
                        viewer.sendBroadcast(scanIntent);
                    }
                    break;
                // A GIF was selected: the edit button is dimmed to 10%, crop is hidden, and a
                // GifAnimationThread starts on loadedImagePath.
                case 7:
                    synchronized(viewer.lock) {
                        viewer.editButton.setAlpha(0.1f);
                        viewer.cropButton.clearAnimation();
                        viewer.cropButton.setVisibility(View.GONE);
                        viewer.startLoader();
                    }
                    break;
                case 8: // ROTATE BITMAP
                    // The rotating flag guards against re-entry while the bitmap is rotated.
                    if (viewer.rotating) break; // TO AVOID MULTI CALLS.
                    viewer.rotating = true;
                    viewer.rotatePreviewBitmap();
                    viewer.previewImage.invalidate();
                    viewer.rotating = false;
                    break;
                // Removing the view first makes loadBanner build a new AdView, because it only
                // resumes an existing one.
                case 12:
                    viewer.removeBanner(viewer.adContainer);
                    viewer.loadBanner(viewer.adContainer);
                    break;
                // Shows the empty guide only when an adapter exists and has no items. With a null
                // adapter, which happens when listImageFiles returned null, nothing is shown.
                case 11:
                    if (viewer.adapter == null) break;
                    if (viewer.adapter.getCount() > 0) break;
                    {
                        BitmapDrawable bd = (BitmapDrawable)  ContextCompat.getDrawable(viewer.context,R.drawable.empty_guide);
                        Bitmap b = null;
                        if (bd != null) b = bd.getBitmap();
                        CameraHelper.showPreviewPopup(viewer.topBar, b, viewer.getResources().getString(R.string.empty_guide), viewer.uiHandler, 9, 10, 10, true);
                    }
                    break;
                case 9: viewer.finish();
                    break;
                case 10: CameraHelper.dismissPopup();
                    break;
                // 101 and 104 step back one image and 102 and 103 step forward, as registered in
                // setFlingHandler. Both stop at the list ends.
                case 101: case 104: 
                    // Updates the selection, path and counter directly. Stepping back from 0, or
                    // forward from the last index, does nothing.
                    if (viewer.imagePaths == null) break;
                    if (viewer.selectedIndex > 0) {
                        viewer.selectedIndex = viewer.selectedIndex - 1;
                        viewer.gallery.setSelection(viewer.selectedIndex);
                        viewer.currentPath = CameraHelper.saveDirectory+"/"+(String) viewer.imagePaths.get(viewer.selectedIndex);
                        viewer.setCounterText((viewer.selectedIndex + 1) + "/"+viewer.gallery.getCount());
                    }
                    break;
                case 102: case 103:
                    if (viewer.imagePaths == null) break;
                    if (viewer.selectedIndex + 1 < viewer.imagePaths.size()) {
                        viewer.selectedIndex = viewer.selectedIndex + 1;
                        viewer.gallery.setSelection(viewer.selectedIndex);
                        viewer.currentPath = CameraHelper.saveDirectory+"/"+(String) viewer.imagePaths.get(viewer.selectedIndex);
                        viewer.setCounterText((viewer.selectedIndex + 1) + "/"+viewer.gallery.getCount());
                    }
                    break;
            }
        }


    }

    @Override
    public void onNothingSelected(final AdapterView<?> p1)
    {
    }

    /**
     * Clearing loadedImagePath makes decodeCurrent redo the preview for the new orientation. The adapter
     * refresh redraws thumbnails with the new rotation.
     */
    void applyOrientation(int orientation, boolean animated) {
        CameraHelper.animateViewRotationInstant(deleteButton, orientation, animated);
        CameraHelper.animateViewRotationInstant(shareButton, orientation, animated);
        CameraHelper.animateViewRotationInstant(editButton, orientation, animated);
        CameraHelper.animateViewRotationInstant(cropButton, orientation, animated);
        CameraHelper.animateViewRotationInstant(closeButton, orientation, animated);
        // ROTATION_0 shows the portrait counter; any other value shows the landscape one.
        if (orientation == Surface.ROTATION_0) {
            landscapeCounter.setVisibility(View.GONE);
            portraitCounter.setVisibility(View.VISIBLE);
        }
        else {
            portraitCounter.setVisibility(View.GONE);
            landscapeCounter.setVisibility(View.VISIBLE);
        }
        if (adapter != null) ((BaseAdapter)adapter).notifyDataSetChanged(); 
        CameraHelper.loadedImagePath = "";
    }
    /**
     * Switches orientation with hysteresis. In state 0, a reading within 30 degrees of 0 or 180
     * switches to ROTATION_90. In state 90, a reading within 30 degrees of 90 or 270 switches back
     * to ROTATION_0. Readings between the bands change nothing. In state 0, 45 degrees keeps 0 and
     * 20 degrees switches. ORIENTATION_UNKNOWN (-1) falls in no band.
     */
    void createOrientationListener()
    {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            public void onOrientationChanged(int orientationDegrees)
            {
                int newOrientation;
                newOrientation = orientation;
                if (orientation == Surface.ROTATION_0)
                {
                    if ((orientationDegrees >= 0 && orientationDegrees < 30)
                        || orientationDegrees > 330
                        || (orientationDegrees > 150 && orientationDegrees < 210))
                    {
                        Log.d("SelfieViewer", "Rotate to PORTRAIT");
                        newOrientation = Surface.ROTATION_90;
                    }
                }
                else
                {
                    if ((orientationDegrees > 240 && orientationDegrees < 300)
                        || (orientationDegrees > 60 && orientationDegrees < 120))
                    {
                        Log.d("SelfieViewer", "Rotate to LANDSCAPE");
                        newOrientation = Surface.ROTATION_0;
                    }
                }
                if (orientation != newOrientation) {
                    orientation = newOrientation;
                    // Stored in CameraHelper.cameraRotation so onResume can restore it.
                    CameraHelper.cameraRotation = orientation;
                    applyOrientation(orientation, true);
                }
                orientation = newOrientation;
            }
        };
    }

    /**
     * Menu is swallowed and back finishes without animation. Other keys are not handled here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return false;
    }

    /**
     * The event is always dispatched to super first, so onKeyUp still runs. The return value only
     * reports handling: every ACTION_UP returns true, and so do downs of the camera, focus and
     * zoom keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                return true;
            default: break;
        }
        return false;
    }


    /**
     * Restores the exception handler saved in onResume, pauses the ad, and disables the
     * orientation listener. It also drops queued messages 1 to 12 so none of that work runs while
     * paused; fling codes 101 to 104 are not removed. Thumbnail generation stops, and the loader
     * threads stop too unless a sub-activity is expected back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        if (adView != null) adView.pause();
        orientationListener.disable();
        uiHandler.removeMessages(12);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(2);
        uiHandler.removeMessages(3);
        uiHandler.removeMessages(4);
        uiHandler.removeMessages(5);
        uiHandler.removeMessages(6);
        uiHandler.removeMessages(7);
        uiHandler.removeMessages(8);
        uiHandler.removeMessages(9);
        uiHandler.removeMessages(10);
        uiHandler.removeMessages(11);
        ThumbnailGenerator.stopGenerating();
        if (exitRequested) {
            super.onPause();
            // Ends the process with status 1 once exitRequested is set.
            System.exit(1);
        }
        if (returningFromSubActivity == false) {
            if (bitmapLoader != null) {
                bitmapLoader.stopRequested = true;
                bitmapLoader = null;
            }
            if (imageUpdater != null) {
                imageUpdater.stopAndWait();
                imageUpdater = null;
            }

            // currentFrame is static; clearing it makes rotatePreviewBitmap return early until a
            // new loader runs.
            GifAnimationThread.currentFrame = null;
        }
    }

    /**
     * The previous loader is only flagged to stop, not waited for, before the new one starts. The
     * new thread reads loadedImagePath and reports frames with code 8.
     */
    public void startLoader() {
        if (bitmapLoader != null) {
            bitmapLoader.stopRequested = true;
            bitmapLoader = null;
        }
        bitmapLoader = new GifAnimationThread(context,
                CameraHelper.loadedImagePath, uiHandler, 8);
        bitmapLoader.start();
    }

    /**
     * The order matters. The crash handler is installed before any early return. The list, adapter
     * and viewer are created before the update thread starts, so its first pass finds them. At the
     * end, applyOrientation refreshes the thumbnails and clears loadedImagePath again, and message
     * 11 shows the empty guide after 200 ms if nothing was listed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (CameraHelper.bottomInsetHidden) {
            CameraHelper.setImmersiveMode(activity);
        }
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // Returning here leaves imagePaths, the adapter and the thread unset for this resume.
        if (exitRequested) return;
        orientationListener.enable();
        if (returningFromSubActivity == false) {
            ThumbnailGenerator.startGenerating(CameraHelper.saveDirectory,CameraHelper.thumbDirectory);
            imagePaths = HImageUtils.listImageFiles(context, CameraHelper.saveDirectory);
            if (imagePaths == null) {
                ImageView emptyImage = (ImageView) findViewById(R.id.empty_image);
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                ((ImageView) findViewById(R.id.empty_image)).setVisibility(View.INVISIBLE);
            }
            if (imagePaths != null) {
                gallery = (HGallery) findViewById(R.id.gallery);
                adapter = new ThumbnailAdapter(this);
                gallery.setAdapter(adapter);
                gallery.setOnItemSelectedListener(this);
            }
            lastBurstEnd = lastBurstStart = -1;

            shareButton.setImageResource(R.drawable.share_icon);

            if (viewerController == null) {
                viewerController = new ZoomImageViewer(this, previewImage);
                viewerController.setZoomHandler(uiHandler,2);
                viewerController.setTapHandler(uiHandler,3);
                viewerController.setFlingHandler(uiHandler,101,102,104,103);
            }
            // Restores the earlier selection by name. A name that is gone gives -1.
            if (adapter != null && CameraHelper.selectedFileName.length() > 0 && imagePaths != null) {
                gallery.setAdapter(adapter);
                gallery.setSelection(indexOfImage(CameraHelper.selectedFileName));
            }
            // Entering the viewer afresh starts at 100% zoom.
            CameraHelper.viewerZoomScale = 100;
            // Clearing loadedImagePath makes the new update thread decode the selected image on its
            // first pass.
            CameraHelper.loadedImagePath = "";
            setCounterText("");
            imageUpdater = new ImageUpdateThread();
            // Daemon, so it never keeps the process alive on its own.
            imageUpdater.setDaemon(true);
            imageUpdater.start();
        } else {
            returningFromSubActivity = false;
        }
        loadBanner(adContainer);
        CameraHelper.setScreenBrightness(activity, CameraHelper.screenBrightness);
        orientation = CameraHelper.cameraRotation;
        applyOrientation(orientation, false);
        uiHandler.sendEmptyMessageDelayed(11, 200);
    }
    /**
     * Both counters carry the same text; applyOrientation decides which one is visible.
     */
    void setCounterText(String s) {
        portraitCounter.setText(s);
        landscapeCounter.setText(s);
        return;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared in onStop; it is not set anywhere in this class.
        CameraHelper.isStarted = false;
    }

    /**
     * Runs on ImageUpdateThread about every 100 ms. CameraHelper.loadedImagePath holds the path already
     * handled, so a pass does nothing while it equals currentPath. Clearing loadedImagePath anywhere
     * else forces the next pass to decode again.
     */
    synchronized void decodeCurrent() {
                // Reset on every pass, so any value stored in pendingPath elsewhere survives only
                // until the next pass.
                pendingPath = currentPath;
                if (pendingPath.equalsIgnoreCase("")) return;

                if (pendingPath.equalsIgnoreCase(CameraHelper.loadedImagePath) == false) {
                    uiHandler.removeMessages(7);
                    if (bitmapLoader != null) {
                        bitmapLoader.stopRequested = true;
                        bitmapLoader = null;
                    }
                    // GIFs are not decoded here: the path is marked as handled and message 7
                    // starts a GifAnimationThread after 200 ms. Removing any queued 7 first means only
                    // the latest selection gets loaded.
                    if (pendingPath.contains(".gif")) {
                        CameraHelper.loadedImagePath = pendingPath;
                        uiHandler.sendEmptyMessageDelayed(7, 200);
                        return;
                    }
                    try {
                            int sampleSize;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // An empty file is marked as handled before any decode is tried.
                            if (new File(currentPath).length() == 0) {
                                CameraHelper.loadedImagePath = pendingPath;
                            }
                            options.inJustDecodeBounds = true;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            try {
                                BitmapFactory.decodeFile(currentPath, options);
                                // The sample size is chosen against the screen's pixel size from
                                // app.displayMetrics.
                                sampleSize =
                                    HImageUtils.calculateInSampleSize(options, app.displayMetrics.widthPixels, app.displayMetrics.heightPixels);
                                options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = sampleSize;

                                decodedBitmap = BitmapFactory.decodeFile(currentPath, options);
                                ExifInterface exif = new ExifInterface(currentPath);
                                // A ROTATE_90 tag turns the picture 90 degrees only in ROTATION_0.
                                // An untagged picture turns -90 degrees only in ROTATION_90.
                                if(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                                    == ExifInterface.ORIENTATION_ROTATE_90) {
                                    if (orientation == Surface.ROTATION_0)
                                        decodedBitmap = CameraHelper.rotateBitmapByDegrees(decodedBitmap, 90);
                                } else {
                                    if (orientation == Surface.ROTATION_90)
                                        decodedBitmap = CameraHelper.rotateBitmapByDegrees(decodedBitmap, -90);
                                }
                                // Shifts the history so olderBitmap takes previousBitmap and
                                // previousBitmap takes the old displayBitmap.
                                if (decodedBitmap != null) {
                                    if (olderBitmap != null) {
                                        if (decodedBitmap.equals(previousBitmap) == false) {
                                            olderBitmap = null;
                                        }
                                    }
                                    olderBitmap = previousBitmap;
                                    previousBitmap = displayBitmap;

                                    // The shown bitmap is a further 90-degree turn of the decode.
                                    // If that comes back null, or as the decoded or previous
                                    // object itself, the decode is shown as it is. Both branches
                                    // post message 1.
                                    displayBitmap = CameraHelper.rotateBitmapByDegrees(decodedBitmap, 90);
                                    if (displayBitmap != null
                                            && !decodedBitmap.equals(displayBitmap) && !decodedBitmap.equals(previousBitmap)) {
                                        decodedBitmap = null;
                                        uiHandler.sendEmptyMessage(1);
                                    } else {
                                        displayBitmap = decodedBitmap;
                                        decodedBitmap = null;
                                        uiHandler.sendEmptyMessage(1);
                                    }
                                }
                            } catch (Throwable e) {
                                System.gc();
                                System.gc();
                                try {
                                    Thread.sleep(400);
                                } catch (InterruptedException E) {
                                }
                                return;
                            }
                    }
                    catch (Exception e) {
                        System.gc();
                        System.gc();
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException E) {
                        }
                        return;
                    }
                }
                // Marks the path as handled, so later passes do nothing until currentPath changes
                // or loadedImagePath is cleared.
                CameraHelper.loadedImagePath = pendingPath;
    }

    /**
     * Calls decodeCurrent about every 100 ms until running is cleared. The loop is never
     * interrupted; it ends only by checking the flag between passes.
     */
    class ImageUpdateThread extends Thread
    {
        volatile boolean running, finished;
        public void stopAndWait() {
            // Waits until run sets finished, or for at most 100 sleeps of 10 ms (about one
            // second), even if a decode pass is still running.
            finished = false;
            running = false;
            int i = 0;
            while (i < 100 && finished == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException E) {}
                i++;
            }
        }

        @Override
        public void run()
        {
            running = true;
            while (running) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException E) {
                }
                decodeCurrent();
            }
            finished = true;
            Log.d("SelfieViewer", "===== END OF ImageUpdateThread =====");
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the system UI flags whenever the window regains focus.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (CameraHelper.bottomInsetHidden) {
                CameraHelper.setImmersiveMode(activity);
            } else {
                CameraHelper.setLayoutStableFlags(activity);
            }
        }
    }

    /**
     * The save directory is required and the thumbnail directory is optional. Only an exception
     * sets exitRequested; mkdirs returning false does not.
     */
    void ensureDirectories()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
            exitRequested = true;
            return;
        }
        // MAKE SAVE DIRECTORY IF IT ISN'T PRESENT
        try {
            File tmpDir = new File(CameraHelper.saveDirectory);
            if (tmpDir.exists() == false) tmpDir.mkdirs();
        } catch (Exception e) {
            exitRequested = true;
            return;
        }
        // MAKE THUMBNAIL DIRECTORY IF IT ISN'T PRESENT
        try {
            File tmpDir = new File(CameraHelper.thumbDirectory);
            if (tmpDir.exists() == false) tmpDir.mkdirs();
        } catch (Exception e) {}
    }

    // HELPER FUNCTIONS
    void removeBanner(FrameLayout container)
    {
        if (adView != null) {
            container.removeView(adView);
            adView = null;
        }
    }
    /**
     * Looks up the MediaStore id by absolute path and removes the media and thumbnail rows,
     * ignoring errors. If the file still exists it goes to requestDelete; otherwise the list entry
     * is dropped at once. A rescan of the folder is always requested.
     */
    public void deleteCurrent()
    {
        String mediaID = queryMediaId(CameraHelper.saveDirectory+"/"+CameraHelper.selectedFileName);
        try {
            if (mediaID.isEmpty() == false) {
                try {
                    deleteMediaRow(mediaID);
                    deleteThumbnailRow(mediaID); // 이건 별도로. MediaStore 에서 Thumbnails 는 별도의 테이블
                }
                catch (Exception e) {}
            }

            if (new File(CameraHelper.saveDirectory+"/"+CameraHelper.selectedFileName).exists()) {
                requestDelete(mediaID);
            } else {
                removeCurrentFromList();
            }
            { // TRIGGER FORCED MEDIA SCANNING.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.parse("file://" + CameraHelper.saveDirectory));
                sendBroadcast(scanIntent);
            }
        } catch (Exception e) {
            Log.d("SelfieViewer", CameraHelper.stackTraceToString(e));
        }
    }

    public void requestDelete(String mediaID)
    {
        // Below Android 11 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //If Android 11
            // Set before the dialog so onPause and onResume keep the list and threads while it is
            // shown.
            returningFromSubActivity = true;
            try {
                // An empty id from queryMediaId makes parseLong throw here.
                Uri targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaID));
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(targetUri);
                HImageUtils.requestDelete(CozyImgViewer.this, uris.toArray(new Uri[uris.size()]), RESPONSE_DELETE);
            } catch (Exception ex) {
                // No dialog was started, so no result will clear the flag.
                returningFromSubActivity = false;
            }
        }
    }

    /**
     * Deletes the media row whose _id matches.
     */
    public void deleteMediaRow(String mediaID) {
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[] {""+mediaID});
    }
    /**
     * Thumbnail rows sit in their own table and are keyed by image_id.
     */
    public void deleteThumbnailRow(String mediaID) {
        getContentResolver().delete(
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id = ?",
            new String[] {""+mediaID});
    }

    /**
     * Matches the DATA column against the exact path and reads only the first row. It returns ""
     * when there is no cursor, no row or no _ID column.
     */
    String queryMediaId(String filePath) {
        String id = "";
        String[] ID_PROJECTION = new String[] {MediaStore.Images.Media._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ID_PROJECTION, MediaStore.MediaColumns.DATA + "=?", new String[] {filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ID_PROJECTION[0]);
                if (columnIndex >= 0) {
                    id = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Saves the viewer's current bitmap through CameraHelper.saveImage, stamped with the current
     * time and device orientation. On success it lists the files again, builds a new adapter and
     * reselects the image named by CameraHelper.selectedFileName.
     */
    synchronized void captureAndSave() {
        Bitmap resizedBitmap = viewerController.getBitmap();
        if (resizedBitmap == null) return;
        CameraHelper.imageInfo.setOrientation(CameraHelper.deviceOrientation);
        CameraHelper.imageInfo.updateToNow();
        if (CameraHelper.saveImage(CameraHelper.saveDirectory,
                CameraHelper.thumbDirectory, resizedBitmap, 270,
                CameraHelper.imageInfo) != null) {
            Toast.makeText(activity, "[Mirror4Selfie] "+ getString(R.string.saved), Toast.LENGTH_SHORT).show();

            imagePaths = HImageUtils.listImageFiles(context, CameraHelper.saveDirectory);
            if (imagePaths != null) {
                adapter = new ThumbnailAdapter(activity);
                gallery.setAdapter(adapter);
                gallery.setOnItemSelectedListener(this);
                gallery.setSelection(indexOfImage(CameraHelper.selectedFileName));
                gallery.invalidate();
            }
        } else {
            Toast.makeText(activity, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Installed in onResume and replaced in onPause. It logs the error, releases the helper,
     * finishes the activity and exits with status 0.
     */
    class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            Log.e("SelfieViewer", "***** UncaughtException has occured *****", e);
            if (app != null) {
                app.release();
                app = null;
            }
            finish();
            System.exit(0);
        }
    }

    /**
     * Runs for each GIF frame through message 8. It allocates a bitmap with width and height
     * swapped, so a 320 by 240 frame gives 240 by 320. BmpRotateRight fills it, and the result is
     * shown at zoom 70 rather than the saved scale.
     */
    void rotatePreviewBitmap()
    {
        if (viewerController == null) return;
        if (GifAnimationThread.currentFrame == null) return;
        displayBitmap = Bitmap.createBitmap(GifAnimationThread.currentFrame.getHeight(), GifAnimationThread.currentFrame.getWidth(), Bitmap.Config.ARGB_8888);
        if (displayBitmap == null) return;
        HImageUtils.BmpRotateRight(GifAnimationThread.currentFrame, displayBitmap);
        viewerController.setBitmapCentered(displayBitmap,-2,70,50,1600);
        return;
    }

    /**
     * Request code for the Android 11 delete dialog; onActivityResult matches it.
     */
    final static private int RESPONSE_DELETE = 1000;

    
}
