/*
 * Supplies the SurfaceView base for the automatic and manual camera previews, driven by
 * SurfaceHolder callbacks. surfaceCreated borrows the camera and its size lists, and
 * surfaceChanged tracks nesting depth around the subclass's doSurfaceChanged. surfaceDestroyed
 * clears layoutApplied and releases the camera. Subclasses pick sizes with the helpers, store
 * previewSize and pictureSize, then call applyCameraParameters, which commits orientation, focus
 * mode and both sizes together. adjustSurfaceLayoutSize resizes the view to the preview's aspect
 * ratio according to LayoutMode.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Shared preview surface. It takes the camera from AppContext when the surface is created and
 * releases it when the surface is destroyed. It picks preview and picture sizes by aspect ratio
 * and applies orientation, focus mode and sizes. Subclasses do their setup in doSurfaceChanged.
 */
public abstract class CameraPreviewBase extends SurfaceView implements Camera.AutoFocusCallback, SurfaceHolder.Callback
{
	private static final String BASE_LOG_TAG = CameraPreviewBase.class.getName();

	/**
	 * Subclasses call it at the end of their surface setup.
	 */
	public interface PreviewReadyCallback{ public void onPreviewReady(); }

	protected Activity activity;
	protected SurfaceHolder surfaceHolder;
	protected Camera camera;
	/**
	 * Supported preview sizes; a subclass removes a size whose preview fails to start, so each
	 * retry sees a shorter list.
	 */
	protected List<Camera.Size> previewSizes;
	protected List<Camera.Size> pictureSizes;
	/**
	 * Chosen sizes that applyCameraParameters writes to the camera; both must be non-null when it
	 * runs.
	 */
	protected Camera.Size previewSize;
	protected Camera.Size pictureSize;
	protected LayoutMode layoutMode;
	/**
	 * Nesting depth of surfaceChanged; it is 2 or more while a retry runs from inside
	 * doSurfaceChanged.
	 */
	protected int resizeDepth = 0;
	/**
	 * A negative value means no centre is set, so adjustSurfaceLayoutSize leaves the margins
	 * unchanged.
	 */
	protected int centerX = -1;
	/**
	 * Used with centerX to place the view's centre through its top and left margins.
	 */
	protected int centerY;
	protected int resizeWidth;
	protected int resizeHeight;
	protected int cardType = -1;
	protected Camera.Parameters cameraParameters;
	protected PreviewReadyCallback readyCallback = null;
	protected boolean hasAutoFocus;
	/**
	 * Set by CameraPreviewManual when the view was resized, so that the next surfaceChanged
	 * applies parameters instead of resizing again.
	 */
	protected boolean layoutApplied = false;
	protected int cameraId = -1;
	/**
	 * True for CameraPreviewManual, false for CameraPreviewAuto.
	 */
	protected boolean manualMode;
	protected PictureTakenListener pictureListener;

	public CameraPreviewBase(Activity activity, LayoutMode mode, int cameraId, int cardType, int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener)
	{
		super(activity);

		this.activity = activity;
		layoutMode = mode;
		this.cameraId = cameraId;
		this.cardType = cardType;
		setResizeWidth(resizeWidth);
		setResizeHeight(resizeHeight);
		pictureListener = pictureTakenListener;

		// Registers this view for its own surface lifecycle callbacks.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Utils.appendLog("CameraPreviewBase", "surfaceCreated(SurfaceHolder" + holder + ")");

		try
		{
			// The camera comes from the AppContext singleton and goes back through releaseCamera,
			// both on failure here and in surfaceDestroyed.
			camera = AppContext.getInstance().getCamera();
			cameraParameters = camera.getParameters();
			previewSizes = cameraParameters.getSupportedPreviewSizes();
			pictureSizes = cameraParameters.getSupportedPictureSizes();

			hasAutoFocus = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

			camera.setPreviewDisplay(surfaceHolder);
		}
		catch (IOException e)
		{
			Utils.appendLog("CameraPreviewBase", e.getMessage());
			AppContext.getInstance().releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Utils.appendLog("CameraPreviewBase", "surfaceChanged(SurfaceHolder" + holder + "int format " + format + "int width " + width + "int height " + height + ")");

		// Raising the depth lets a retry started inside doSurfaceChanged see depth 2, so
		// CameraPreviewManual applies parameters at once instead of waiting for another layout
		// pass.
		this.resizeDepth++;
		doSurfaceChanged(width, height);
		this.resizeDepth--;
	}

	protected abstract void doSurfaceChanged(int width, int height);

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Utils.appendLog("CameraPreviewBase", "public void surfaceDestroyed(SurfaceHolder holder)");

		// Clearing it makes the next surface choose sizes and lay out again.
		this.layoutApplied = false;
		AppContext.getInstance().releaseCamera();
	}

	/**
	 * Returns the supported preview size whose width/height ratio is closest to the target, where
	 * inverse swaps the target to height/width. A 1080×1920 target with inverse set gives about
	 * 1.78, so 1280×720 beats 640×480 (1.33). On a tie the earlier size stays, and an empty list
	 * gives null.
	 */
	protected Camera.Size choosePreviewSize(boolean inverse, int width, int height)
	{
		Utils.appendLog("CameraPreviewBase", "surfaceChanged(boolean" + inverse + "int width " + width + "int height " + height + ")");

		int w, h;

		if (inverse) {
			w = height;
			h = width;
		} else {
			w = width;
			h = height;
		}

		// A height of 0 makes the target infinite or NaN; then no size compares below
		// Float.MAX_VALUE and the result is null.
		float targetRatio = (float) w / h;
		float minDeltaRatio = Float.MAX_VALUE;
		float conformity;
		Camera.Size retSize = null;
		for (Camera.Size size : this.previewSizes)
		{
			float ratio = (float) size.width / size.height;
			conformity = Math.abs(targetRatio - ratio);
			if (conformity < minDeltaRatio) {
				minDeltaRatio = conformity;
				retSize = size;
			}
		}
		return retSize;
	}

	/**
	 * Matches the preview's ratio while preferring sizes within 2048×1536. Until one within the
	 * limits is found, only such sizes are taken. After that, any closer ratio wins regardless of
	 * the limits, and an equal ratio within them replaces the pick when neither side is smaller.
	 * If no size fits the limits, the result is null.
	 */
	protected Camera.Size choosePictureSize(Camera.Size previewSize)
	{
		Utils.appendLog("CameraPreviewBase", "surfaceChanged(Camera.Size" + previewSize + ")");

		int widthLimit = 2048;
		int heightLimit = 1536;
		Camera.Size retSize = null;

		// Example: a 1280×720 preview (1.78) with 1920×1080 listed before 1280×720 takes
		// 1920×1080; the later size ties on ratio but is smaller, so it is skipped.
		float targetRatio = (float)previewSize.width / (float)previewSize.height;
		float minDeltaRatio = Float.MAX_VALUE;
		float conformity;
		
		for (Camera.Size size : pictureSizes)
		{
			if (retSize == null)
			{
				float ratio = (float)size.width / (float)size.height;
				conformity = Math.abs(targetRatio - ratio);
				if (conformity < minDeltaRatio && size.width <= widthLimit && size.height <= heightLimit) {
					minDeltaRatio = conformity;
					retSize = size;
				}
			}
			else
			{
				float ratio = (float)size.width / (float)size.height;
				conformity = Math.abs(targetRatio - ratio);
				if (conformity < minDeltaRatio)
				{
					minDeltaRatio = conformity;
					retSize = size;
				}
				else if(conformity == minDeltaRatio && size.width <= widthLimit && size.height <= heightLimit
						&& size.width >= retSize.width && size.height >= retSize.height)
				{
					minDeltaRatio = conformity;
					retSize = size;
				}
			}
		}
		return retSize;
	}


	/**
	 * Scales the preview size, swapped when inverse is set, by a single factor so the view keeps
	 * the preview's ratio. FitToParent takes the smaller factor and NoBlank the larger. A 1280×720
	 * preview with inverse set in a 1080×1920 area gives 1.5 both ways, so 1080×1920. Returns true
	 * only when the size differed and new layout params were set. The parent must use
	 * RelativeLayout params.
	 */
	protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, boolean inverse, int availableWidth, int availableHeight)
	{
		Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Size" + previewSize + "boolean portrait "+ inverse + ", int availableWidth " + availableWidth + ", int availableHeight " + availableHeight+")");

		float tmpLayoutHeight, tmpLayoutWidth;
		if (inverse){
			tmpLayoutHeight = previewSize.width;
			tmpLayoutWidth = previewSize.height;
		}
		else{
			tmpLayoutHeight = previewSize.height;
			tmpLayoutWidth = previewSize.width;
		}

		float factH, factW, fact;
		factH = availableHeight / tmpLayoutHeight;
		factW = availableWidth / tmpLayoutWidth;
		if (layoutMode == LayoutMode.FitToParent)
		{
			// Select smaller factor, because the surface cannot be set to the size larger than display metrics.
			if (factH < factW){
				fact = factH;
			}else{
				fact = factW;
			}
		}
		else
		{
			if (factH < factW){
				fact = factW;
			}else{
				fact = factH;
			}
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();

		int layoutHeight = (int)(tmpLayoutHeight * fact);
		int layoutWidth = (int)(tmpLayoutWidth * fact);
		boolean layoutChanged;

		if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight()))
		{
			layoutParams.height = layoutHeight;
			layoutParams.width = layoutWidth;
			// With a centre set, the margins are recomputed so the resized view stays centred on
			// it.
			if (centerX >= 0)
			{
				layoutParams.topMargin = centerY - (layoutHeight / 2);
				layoutParams.leftMargin = centerX - (layoutWidth / 2);
			}
			this.setLayoutParams(layoutParams);
			layoutChanged = true;
		}
		else
		{
			layoutChanged = false;
		}

		return layoutChanged;
	}

	/**
	 * Writes orientation, focus mode and both chosen sizes into cameraParams and commits them in
	 * one setParameters call. inverse matters only below API 8, where an orientation string is set
	 * instead of setDisplayOrientation.
	 */
	protected void applyCameraParameters(Camera.Parameters cameraParams, boolean inverse)
	{
		Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(Camera.Parameters" + cameraParams + "boolean portrait " + inverse + ")");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			if (inverse){
				cameraParams.set("orientation", "portrait");
			}else{
				cameraParams.set("orientation", "landscape");
			}
		}
        else
		{
			int angle;
			Display display = activity.getWindowManager().getDefaultDisplay();

			// Two device models use a table offset from the default, mapping each display rotation
			// to a display angle; any unexpected value falls back to 90.
			if(Build.MODEL.equals("GT-P5100"))
			{
				switch (display.getRotation()) {
				case Surface.ROTATION_0: angle = 0; break;
				case Surface.ROTATION_90: angle = 270; break;
				case Surface.ROTATION_180: angle = 180; break;
				case Surface.ROTATION_270: angle = 90; break;
				default:angle = 90;	break;
				}
			}
			else if(Build.MODEL.equals("Nexus 10"))
			{
				switch (display.getRotation()) {
				case Surface.ROTATION_0: angle = 0; break;
				case Surface.ROTATION_90: angle = 270; break;
				case Surface.ROTATION_180: angle = 180; break;
				case Surface.ROTATION_270: angle = 90; break;
				default:angle = 90;	break;
				}
			}
			else
			{
				// Default table: ROTATION_0 maps to 90 and each quarter turn of the display
				// subtracts 90, so ROTATION_90 gives 0 and ROTATION_270 gives 180.
				switch (display.getRotation()) {
				case Surface.ROTATION_0: angle = 90; break;
				case Surface.ROTATION_90: angle = 0; break;
				case Surface.ROTATION_180: angle = 270; break;
				case Surface.ROTATION_270: angle = 180; break;
				default:angle = 90; break;
				}
			}
			camera.setDisplayOrientation(angle);
		}

		// Support is checked on the camera's current parameters, while the choice is written into
		// cameraParams; continuous-picture focus wins over auto.
		if(camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		else if(camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
			cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		// The previewSize and pictureSize fields are read here, so callers must assign them first.
		cameraParams.setPreviewSize(previewSize.width, previewSize.height);
		cameraParams.setPictureSize(pictureSize.width, pictureSize.height);

		camera.setParameters(cameraParams);
	}


	protected boolean isPortrait()
	{
		Utils.appendLog("CameraPreviewBase", "isPortrait()");

		return this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback)
	{
		Utils.appendLog("CameraPreviewBase", "setOneShotPreviewCallback(PreviewCallback" + callback + ")");

		// Without a camera the request is dropped.
		if (null == camera) {
			return;
		}
		camera.setOneShotPreviewCallback(callback);
	}

	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	protected void setOnPreviewReady(PreviewReadyCallback cb) {
		readyCallback = cb;
	}

	protected void setResizeWidth(int resizeWidth) {
		this.resizeWidth = resizeWidth;
	}

	protected void setResizeHeight(int resizeHeight) {
		this.resizeHeight = resizeHeight;
	}

	public enum LayoutMode{
		FitToParent, // Scale to the size that no side is larger than the parent
		NoBlank      // Scale to the size that no side is smaller than the parent
	};
}
