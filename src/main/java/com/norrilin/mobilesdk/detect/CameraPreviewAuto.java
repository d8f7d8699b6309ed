/*
 * Runs automatic document capture on the camera preview. Each preview frame goes to a ZPassport
 * detector, whose edge and MRZ results light the matching sides of the viewfinder overlay.
 * doSurfaceChanged picks the sizes and configures the detector for the preview. It then maps the
 * detector's regions into view pixels for the overlay and starts the preview with this object as
 * the frame callback. A touch starts autofocus, and only after onAutoFocus sets autoFocusDone are
 * results shown or a frame with a found MRZ cropped. After a successful crop, the preview stops,
 * the listener receives the pixels and the detector, and later frames are ignored.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewfinderView;

import cvlib.zcard.ZPassport;

import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public abstract class CameraPreviewAuto extends CameraPreviewBase implements Camera.PreviewCallback
{
	private static final String AUTO_LOG_TAG = CameraPreviewAuto.class.getName();
	protected static final Pattern COMMA_PATTERN = Pattern.compile(",");

	/**
	 * Detector shared by doSurfaceChanged (reset and configure) and onPreviewFrame (detect, edge
	 * flags, crop); the listener receives this same instance after a capture.
	 */
	protected ZPassport passport;
	protected int detectMode = 0;

	/**
	 * Queued as the camera's callback buffer, then replaced by each delivered frame so that
	 * cropImage reads the frame that was just detected.
	 */
	protected byte[] previewBuffer;
	/**
	 * Set by onAutoFocus and cleared after a capture; it gates both the overlay flags and the
	 * crop.
	 */
	private boolean autoFocusDone;
	/**
	 * True from surfaceCreated until an MRZ is found with focus done; while it is true, each touch
	 * restarts autofocus.
	 */
	protected boolean autoFocusEnabled;
	/**
	 * Once true, onPreviewFrame skips every frame; surfaceCreated clears it for a new surface.
	 */
	protected boolean detectionDone;
	protected Camera.Size cameraSize;
	protected ViewfinderView viewfinderView;
	/**
	 * One orientation value read by the detector configuration, the region mapping and the
	 * edge-flag mapping.
	 */
	private int rotation;

	public CameraPreviewAuto(Activity activity, int cameraId, LayoutMode mode, ViewfinderView viewfinderView, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity, mode, cameraId, cardType, resizeWidth, resizeHeight, pictureTakenListener);

		this.passport = new ZPassport();

		this.viewfinderView = viewfinderView;
		this.manualMode = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Utils.appendLog(this.getClass().getName(), "public void surfaceCreated(SurfaceHolder holder)");

		// The base call fetches the camera and its supported size lists, which the focus setup
		// here and doSurfaceChanged rely on.
		super.surfaceCreated(holder);

		//enable auto-focus
		this.autoFocusEnabled = true;
		this.detectionDone = false;

		// Cancels any pending focus and selects auto focus only where the camera lists it; a
		// RuntimeException from the camera is logged and setup continues.
		try
		{
			this.camera.cancelAutoFocus();
			Camera.Parameters parameters = this.camera.getParameters();
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				this.camera.setParameters(parameters);
			}
		} catch(RuntimeException e) {
			Log.w(AUTO_LOG_TAG, "Not supported Camera.Parameters.FOCUS_MODE_EDOF");
		}

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	@Override
	protected void doSurfaceChanged(int width, int height) {
		Utils.appendLog(this.getClass().getName(), "protected void doSurfaceChanged(int " + width + ", int " + height + ")");

		// Setup runs only while layoutApplied is false; nothing in this class sets it to true, so
		// each surfaceChanged repeats the full setup.
		if (!this.layoutApplied)
		{
			// The preview is stopped because its size, parameters and callbacks are changed below.
			this.camera.stopPreview();

			cameraParameters = this.camera.getParameters();

			boolean portrait = isPortrait();
			Display display = this.activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getRealMetrics(metrics);

			rotation = Surface.ROTATION_90;

			Point size = new Point();
			display.getSize(size);

			// Chooses the supported preview size whose ratio is closest to the full real display,
			// with width and height not swapped. For example, a 1080×2340 display targets about
			// 0.46.
			cameraSize = choosePreviewSize(false, metrics.widthPixels, metrics.heightPixels);
			Utils.appendLog("CameraPreviewAuto", "getCameraResolution(cameraParams, screenResolution): " + cameraSize);

			Camera.Size pictureSize = this.choosePictureSize(cameraSize);

			// applyCameraParameters reads these two fields, so they must be set before it runs.
			this.previewSize = cameraSize;
			this.pictureSize = pictureSize;

			// The detector must match the new preview dimensions before any frame arrives; 0.675
			// and the rotation are passed through unchanged.
			this.passport.reset();
			this.passport.configure(cameraSize.width, cameraSize.height, 0.675, rotation);

			applyCameraParameters(cameraParameters, portrait);

			try
			{
				Rect frameMRZ = new Rect();
				float scaleX;
				float scaleY;
				int right;
				int bottom;

				int left;
				int top;

				// Detector regions are in preview pixels; they are multiplied by surface size over
				// preview size to get view pixels for the overlay.
				if(rotation == Surface.ROTATION_0)
				{
					// The preview is rotated, so the region's x/y and width/height are swapped.
					scaleX = (float) width / (float) cameraSize.height;
					scaleY = (float) height / (float) cameraSize.width;

					cvlib.base.Rect considerRegion = this.passport.getConsiderArea().getRect();
					cvlib.base.Rect mrzRegion = this.passport.getMrzArea().getRect();

					left = (int) (considerRegion.y * scaleX);
					top = (int) (considerRegion.x * scaleY);
					right =  left + (int) (considerRegion.height * scaleX);
					bottom = top + (int) (considerRegion.width * scaleY);

					frameMRZ.left = left;
					frameMRZ.right = right;
					frameMRZ.top = (int) (mrzRegion.x * scaleY);
					frameMRZ.bottom = (int) ((mrzRegion.x + mrzRegion.width / 2) * scaleY);
				}
                else
                {
					// For example, a 1920×1080 surface over a 1280×720 preview gives a scale of
					// 1.5 on both axes, so a region x of 100 maps to left 150.
					scaleX = (float) width / (float) cameraSize.width;
					scaleY = (float) height / (float) cameraSize.height;

					cvlib.base.Rect considerRegion = this.passport.getConsiderArea().getRect();
					cvlib.base.Rect mrzRegion = this.passport.getMrzArea().getRect();

					left = (int) (considerRegion.x * scaleX);
					top = (int) (considerRegion.y * scaleY);
					right =  left + (int) (considerRegion.width * scaleX);
					bottom = top + (int) (considerRegion.height * scaleY);

					frameMRZ.left = left;
					frameMRZ.right = right;
					// The MRZ band spans the consider region's width, but only from the MRZ
					// region's top down through half its height.
					frameMRZ.top = (int) (mrzRegion.y * scaleY);
					frameMRZ.bottom = (int) ((mrzRegion.y + mrzRegion.height / 2) * scaleY);
				}

				// The overlay receives both rectangles before the preview starts, so the first
				// frame's flags refer to these frames.
				Rect frame = new Rect(left, top, right, bottom);
				viewfinderView.setFrame(frame);
				viewfinderView.setFrameMRZ(frameMRZ);

				this.camera.setPreviewDisplay(this.surfaceHolder);

				int callbackbufferlen = cameraParameters.getPreviewSize().width * cameraParameters.getPreviewSize().height * 3;
				this.previewBuffer = new byte[callbackbufferlen];
				this.camera.addCallbackBuffer(previewBuffer);
				this.camera.setPreviewCallbackWithBuffer(this);
				this.camera.setPreviewCallback(this);
				// After this, frames arrive at onPreviewFrame on the camera's callback.
				this.camera.startPreview();
			}
			catch (Exception e)
			{
				// The failed preview size is removed and surfaceChanged runs again, so the next
				// closest size is tried. Retries stop once the list is empty, and a toast is
				// shown.
				Utils.appendLog("CameraPreviewAuto", "Failed to start preview: " + e.getMessage());

				previewSizes.remove(previewSize);
				previewSize = null;

				if(previewSizes.size() > 0)
				{
					this.surfaceChanged(null, 0, width, height);
				}
				else
				{
					Toast.makeText(activity, "Can't start preview", Toast.LENGTH_LONG).show();
					Log.w(AUTO_LOG_TAG, "Gave up starting preview");
				}
			}

			// The ready callback fires after a start attempt, whether or not the preview started.
			if (null != readyCallback) {
				readyCallback.onPreviewReady();
			}

			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
		}
	}

	/**
	 * Camera frame callback that detects on each frame until a capture has been delivered.
	 */
	public void onPreviewFrame(byte[] photo, Camera camera)
	{
		previewBuffer = photo;
		if(!detectionDone) {
            Utils.appendLog("CameraPreviewAuto", "onPreviewFrame(byte[] " + photo + ", Camera " + camera + ")");
            // detect reports whether the card was found in this frame; the edge and MRZ getters
            // then tell which parts were seen.
            boolean fDetect =  this.passport.detect(photo);
            if(fDetect) {

                boolean fLeft = false;
                boolean fRight = false;
                boolean fUp = false;
                boolean fDown = false;
                boolean fMRZ = false;

                // Translates the detector's edges into screen directions by rotation. ROTATION_90
                // passes them through unchanged, and ROTATION_180 swaps left with right and top
                // with bottom. Any other rotation leaves every flag false.
                if(rotation == Surface.ROTATION_0)
                {
                    fLeft = this.passport.isBottomEdgeFound();
                    fUp = this.passport.isLeftEdgeFound();
                    fRight = this.passport.isTopEdgeFound();
                    fDown = this.passport.isRightEdgeFound();
                    fMRZ = this.passport.isMrzFound();
                }
                else if(rotation == Surface.ROTATION_90)
                {
                    fLeft = this.passport.isLeftEdgeFound();
                    fUp = this.passport.isTopEdgeFound();
                    fRight = this.passport.isRightEdgeFound();
                    fDown = this.passport.isBottomEdgeFound();
                    fMRZ = this.passport.isMrzFound();
                }
                else if(rotation == Surface.ROTATION_180)
                {
                    fRight = this.passport.isLeftEdgeFound();
                    fDown = this.passport.isTopEdgeFound();
                    fLeft = this.passport.isRightEdgeFound();
                    fUp = this.passport.isBottomEdgeFound();
                    fMRZ = this.passport.isMrzFound();
                }

                // Before the first autofocus completes, a detected frame leaves the overlay flags
                // as they were.
                if(autoFocusDone) {
                    viewfinderView.setTouchedLeft(fLeft);
                    viewfinderView.setTouchedUp(fUp);
                    viewfinderView.setTouchedRight(fRight);
                    viewfinderView.setTouchedDown(fDown);
                    viewfinderView.setTouchedMRZ(fMRZ);
                }

                // Capture needs a found MRZ and a finished autofocus. autoFocusEnabled is cleared
                // first, so touches stop refocusing from here on.
                if (this.passport.isMrzFound() && autoFocusDone) {

                    autoFocusEnabled = false;

                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size size = parameters.getPreviewSize(); // get the size

                    Utils.appendLog("CameraPreviewAuto", "onPreviewFrame: preview size=" + size.height + " " + size.width);
                    Utils.appendLog("CameraPreviewAuto", "AutoCapture crop - Start");
                    viewfinderView.refresh();
                    // If cropImage returns null, the method returns with detectionDone still
                    // false, so the next frame is tried again.
                    int[] croppedImage = this.passport.cropImage(previewBuffer, 1478);
                    Utils.appendLog("CameraPreviewAuto", "AutoCapture crop - End");

                    if(croppedImage == null) {
                        Log.v(AUTO_LOG_TAG, "croppedImage == null");
                        return;
                    }

                    // The preview is stopped before the hand-off so that no further frames arrive;
                    // the listener gets the cropped pixels and the detector.
                    this.camera.stopPreview();
                    this.pictureListener.processDetected(croppedImage, this.passport);

                    autoFocusDone = false;

                    detectionDone = true;
                    return;
                }
            }
            else
            {
                // A frame without a detection clears all five flags.
                viewfinderView.setTouchedLeft(false);
                viewfinderView.setTouchedUp(false);
                viewfinderView.setTouchedRight(false);
                viewfinderView.setTouchedDown(false);
                viewfinderView.setTouchedMRZ(false);
            }
            // The overlay is redrawn after every processed frame that did not reach the crop.
            viewfinderView.refresh();
        }
	}

	/**
	 * Each finger-down while autoFocusEnabled is true starts a fresh focus cycle; the event is
	 * always reported as handled.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		Utils.appendLog("CameraPreviewAuto", "onTouchEvent(MotionEvent" + event + ")");

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(autoFocusEnabled)
			{
				try {
					// Pending focus is cancelled and auto mode set where supported. If the mode
					// cannot be set, this is logged and autoFocus is still called.
					this.camera.cancelAutoFocus();
					Camera.Parameters parameters = this.camera.getParameters();
					List<String> supportedFocusModes = parameters.getSupportedFocusModes();
					if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						this.camera.setParameters(parameters);
					}
				} catch(RuntimeException e) {
					Log.w(AUTO_LOG_TAG, "Not supported Camera.Parameters.FOCUS_MODE_AUTO");
				}
				// onAutoFocus below receives the result. The next statement casts the activity to
				// CameraCardDetectActivityBase to show the hold-steady text.
				this.camera.autoFocus(this);
				((CameraCardDetectActivityBase)activity).setHoldSteadyTextVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		Utils.appendLog("CameraPreviewAuto", "onAutoFocus(boolean" + success + ", Camera " + camera + ")");
		// The success flag is ignored; a failed focus still enables the overlay flags and capture.
		autoFocusDone = true;
	}

	/**
	 * Looks up the platform status bar height by resource name and returns 0 when the id is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
