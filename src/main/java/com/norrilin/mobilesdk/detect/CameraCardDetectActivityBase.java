/*
 * Runs a full-screen camera capture screen, set up from the launching Intent's extras and the SDK
 * controller singleton. onCreate chooses between two layouts by Mode. MANUAL shows bracket guides,
 * an instruction text and a hidden hold-steady text. AUTOMATIC overlays a viewfinder instead. Each
 * init method assigns preview, which onCreate then inserts beneath every overlay before stacking
 * an optional watermark and torch button on top. Subclasses read cardType and isBackSide to start
 * their cropping work, and setHoldSteadyTextVisibility swaps the instruction text for the
 * hold-steady text during capture.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.detect.CameraPreviewBase.LayoutMode;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;
import com.android.zcardcapture.ViewfinderView;

import java.util.Map;

public abstract class CameraCardDetectActivityBase extends Activity implements CameraCardDetectBase, PictureTakenListener {

	/**
	 * MANUAL locks portrait and AUTOMATIC locks landscape; see onCreate.
	 */
	public enum Mode {MANUAL, AUTOMATIC}
	
    private static final String TAG = CameraCardDetectActivityBase.class.getName();
    /**
     * Assigned at the very start of onCreate; the window setup, the init branch, both add helpers
     * and onResume all test it, so it must be set before any of them run.
     */
    private Mode mode = null;
	/**
	 * Assigned by initManualCamera or initAutoCamera and added to the layout only afterwards in
	 * onCreate; the torch click handler reaches the device camera through its camera field.
	 */
	private CameraPreviewBase preview = null;
	private RelativeLayout layout;
	/**
	 * Read from the "tablet" extra only in MANUAL mode; when true, initManualCamera creates no
	 * bracket guides.
	 */
	private boolean isTablet = false;	
	/**
	 * Stays -1 when the Intent carries no extras at all; with extras but no "cardType" key, getInt
	 * yields 0. Subclasses pass the value to their cropping tasks.
	 */
	protected int cardType = -1; 
    /**
     * Filled from the "isBarcodeSide" extra; the manual subclass forwards it to its cropping task.
     */
    protected boolean isBackSide = false;
    /**
     * The extra defaults to true only when extras exist; with no extras the field stays false and
     * no watermark is added.
     */
    private boolean showWatermark = false;
	/**
	 * Instruction overlay; setHoldSteadyTextVisibility sets it to GONE once the hold-steady text
	 * is shown.
	 */
	private View initialTextView;
	/**
	 * Hold-steady overlay, created only in MANUAL mode and always added INVISIBLE, so it stays
	 * null in AUTOMATIC mode.
	 */
	private View finalTextView;
	private boolean flashlightEnabled;
	private Drawable flashlightOnDrawable;
	private Drawable flashlightOffDrawable;
	private ImageButton flashlightButton;
	private boolean flashlightOn;
    private boolean showStatusBar;
    private boolean showActionBar;
    
    protected void onCreate(Bundle savedInstanceState, Mode mode) {
		super.onCreate(savedInstanceState);
       
        this.mode = mode;
        
        // Read here, and again below, because the status bar choice decides the window features,
        // which must be requested before setContentView.
        if (getIntent().getExtras() != null) {
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }
        
        if (showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            
            ActionBar actionBar = getActionBar();
            if (showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            // requestWindowFeature only takes effect before setContentView below. Calling it
            // after content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY); 
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
		// Both stay 0 when there are no extras or the keys are missing; they are handed unchanged
		// to the preview constructor.
		int width = 0;
		int height = 0;
        if(getIntent().getExtras() != null) {
            width = getIntent().getExtras().getInt("width");
            height = getIntent().getExtras().getInt("height");
            if (Mode.MANUAL.equals(mode)) {
                isTablet = getIntent().getExtras().getBoolean("tablet");
            }
            cardType = getIntent().getExtras().getInt("cardType");
            showWatermark =getIntent().getExtras().getBoolean("showWatermark", true);
            flashlightEnabled =getIntent().getExtras().getBoolean("FLASHLIGHT", false);
            isBackSide = getIntent().getExtras().getBoolean("isBarcodeSide", false);
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
            
        }
        
        // ----------
        // Layout setup
        // ----------
        
        layout = new RelativeLayout(this);
        layout.setBackgroundColor(getResources().getColor(android.R.color.black));
        
        // The init methods add their overlays to layout and assign preview, so layout must exist
        // before this branch and preview is non-null only after it.
        if (Mode.MANUAL.equals(mode)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			initManualCamera(width, height);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            initAutoCamera(width, height);
        }
        setContentView(layout);
        
        // set the preview
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the preview beneath every overlay the init method already added, because
        // RelativeLayout draws its children in index order.
        layout.addView(preview, 0, previewLayoutParams);
        
		// Watermark and torch button are added last, so they sit above the preview and the
		// instruction overlays.
		if(showWatermark) {
			addWatermark();
		}
        
        if(flashlightEnabled) {
        	addFlashlightButton();
        }		
	}

	/**
	 * Places the controller's watermark text in the bottom-right corner as a plain TextView in
	 * MANUAL mode, or as a WatermarkTextView in the top-right corner in AUTOMATIC mode.
	 */
	private void addWatermark() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if(Mode.MANUAL.equals(mode)){
			
			TextView textViewWatermark = new TextView(this); 
			textViewWatermark.setText(NorrilinAndroidMobileSDKController
					.getInstance().getWatermarkText());
			textViewWatermark.setTextColor(Color.WHITE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
			textViewWatermark.setLayoutParams(params);
			layout.addView(textViewWatermark);			
			
		}else{
			WatermarkTextView textViewWatermark = new WatermarkTextView(this); 
			textViewWatermark.setText(NorrilinAndroidMobileSDKController
					.getInstance().getWatermarkText());
			textViewWatermark.setTextColor(Color.WHITE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The margins are applied in rotated order here: the controller's bottom margin
			// becomes left, right becomes top, top becomes right and left becomes bottom.
			params.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft());
			textViewWatermark.setLayoutParams(params);
			layout.addView(textViewWatermark);			
			
		}
	}

	/**
	 * Creates a torch toggle placed at the top right in MANUAL mode and the top left in AUTOMATIC
	 * mode, offset by the controller's flashlight margins.
	 */
	private void addFlashlightButton() {
		// Without a flash unit no button is created and flashlightButton stays null.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
        	flashlightOnDrawable = Utils.getDrawableFlashlightOn();
        	flashlightOffDrawable = Utils.getDrawableFlashlightOff();
            flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(flashlightOffDrawable);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Mode.MANUAL.equals(mode)) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
			params.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
			flashlightButton.setLayoutParams(params);
			flashlightButton.bringToFront();
            flashlightButton.setBackground(null);
			layout.addView(flashlightButton);
			flashlightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag flips before the camera is updated. flashlightOn starts false,
					// which matches the off drawable the button starts with.
					flashlightOn = !flashlightOn;
					if(flashlightOn) {
						// Each click reads the current camera parameters, changes only the flash
						// mode, writes them back and restarts the preview before swapping the
						// icon.
						Parameters params = preview.camera.getParameters();
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);						
						preview.camera.setParameters(params);
						preview.camera.startPreview();
						flashlightButton.setImageDrawable(flashlightOnDrawable);				
					}else {
						Parameters params = preview.camera.getParameters();
						params.setFlashMode(Parameters.FLASH_MODE_OFF);						
						preview.camera.setParameters(params);
						preview.camera.startPreview();
						flashlightButton.setImageDrawable(flashlightOffDrawable);			
					}					
				}
			});
		}
		
	}

	/**
	 * Builds the AUTOMATIC overlays. The instruction text is added first and the full-screen
	 * viewfinder after it, so the viewfinder draws above the text. The literal 2 passed to
	 * addInitialTextView, not the cardType field, selects the unrotated "ALIGN AND TAP" default.
	 */
	private void initAutoCamera(int width, int height) {
        final RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //viewfinder
        final ViewfinderView viewfinderView = new ViewfinderView(this, null);
        viewfinderView.setLayoutParams(vfvp);
        
     // Show instructions
        initialTextView = addInitialTextView(this, layout, 2);
        
		// The preview gets the viewfinder, the parsed card type, the size extras and this activity
		// as its listener; only the viewfinder is added to layout here.
		preview = new CameraPreviewAuto(this, CameraInfo.CAMERA_FACING_BACK, LayoutMode.FitToParent, viewfinderView, cardType, width, height, this) {};
        
		layout.addView(viewfinderView, vfvp);
	}
	
	/**
	 * Builds the MANUAL overlays in drawing order: brackets (phones only), then the instruction
	 * text, then the invisible hold-steady text. The instruction text is created with card type 0,
	 * so its default reads "TAP TO FOCUS", rotated 90 degrees.
	 */
	private void initManualCamera(int width, int height) {
        final RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        //viewfinder
        ViewBracketsView viewBracketsView = null;
        if (!isTablet) {
            viewBracketsView = new ViewBracketsView(this, null);
            viewBracketsView.setLayoutParams(vfvp);
            layout.addView(viewBracketsView, vfvp);
        }
        
        // Show instructions
        initialTextView = addInitialTextView(this, layout, 0);
        
        finalTextView = addFinalTextView(this, layout);
        
		// On tablets viewBracketsView is still null here and is passed that way; the whole Intent
		// is forwarded as it is.
		preview = new CameraPreviewManual(this, CameraInfo.CAMERA_FACING_BACK, viewBracketsView, LayoutMode.FitToParent,  getIntent(), width, height, this);
	}

	/**
	 * Static, so it works with any activity and layout. A configured descriptor takes precedence
	 * and is inflated as-is. Otherwise a centred TextView is built from the controller's message
	 * map, or from built-in defaults when the map is null or empty. Only cardType 2 leaves the
	 * default text unrotated.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {
		View alignAndTapView = null;
        InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        
        if (initialDescriptor == null) {
            alignAndTapView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            if (initialMessage == null || initialMessage.isEmpty()) {
                if (cardType == 2) {
                    ((TextView) alignAndTapView).setText("ALIGN AND TAP");
                    ((TextView) alignAndTapView).setTextSize(33f);
                    ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                    ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                    ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
                } else {
                    ((TextView) alignAndTapView).setText("TAP TO FOCUS");
                    ((TextView) alignAndTapView).setTextSize(33f);
                    ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                    ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                    ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                    ((TextView) alignAndTapView).setRotation(90);
                    alignAndTapView.setLayoutParams(tvlp);
                    relativeLayout.addView(alignAndTapView, tvlp);
                }   
            } else {
                ((TextView) alignAndTapView).setText((String) initialMessage.get("initialMessage"));
                ((TextView) alignAndTapView).setTextSize(33f);
                ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                ((TextView) alignAndTapView).setPadding(60, 15, 60, 15);
                ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                
                // A custom message follows the same rotation rule as the defaults: every type
                // except 2 is turned 90 degrees.
                if(cardType != 2) {
                    ((TextView) alignAndTapView).setRotation(90);
                }
                
                alignAndTapView.setLayoutParams(tvlp);
                relativeLayout.addView(alignAndTapView, tvlp);
                
                // Each colour key must hold an Integer: a missing key fails with a
                // NullPointerException on unboxing, any other type with a ClassCastException. For
                // example alpha 128 with red, green and blue 0 gives 0x80000000, a
                // half-transparent black.
                int red = (Integer)initialMessage.get("backgroundColorRed");
                int green = (Integer)initialMessage.get("backgroundColorGreen");
                int blue = (Integer)initialMessage.get("backgroundColorBlue");
                int alpha = (Integer)initialMessage.get("backgroundColorAlpha");
                int combinArgb = Color.argb(alpha, red, green, blue);
                
                alignAndTapView.setBackgroundColor(combinArgb);
                
            }
           
        } else { 
            // A descriptor without a layout id is rejected before anything is inflated.
            if (initialDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            // Inflated without a parent, so its centring comes only from tvlp at addView.
            alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
            relativeLayout.addView(alignAndTapView, tvlp);
        }
        
        return alignAndTapView;
	}
	
	/**
	 * Works like addInitialTextView, except that each variant is rotated 90 degrees whatever the
	 * card type and added INVISIBLE. It becomes visible only through setHoldSteadyTextVisibility.
	 */
	public View addFinalTextView(Activity activity, RelativeLayout relativeLayout) {		
        View holdSteadyView = null;
        FinalDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
        Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
		
	    if (finalDescriptor == null) {
            holdSteadyView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (finalMessage == null || finalMessage.isEmpty()) {
                ((TextView) holdSteadyView).setText("HOLD STEADY");
                ((TextView) holdSteadyView).setTextSize(33f);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(tvlp);
                holdSteadyView.setVisibility(View.INVISIBLE);
                relativeLayout.addView(holdSteadyView, tvlp);
            } else {
                ((TextView) holdSteadyView).setText((String) finalMessage.get("finalMessage"));
                ((TextView) holdSteadyView).setTextSize(33f);
                ((TextView) holdSteadyView).setTextColor(Color.WHITE);
                ((TextView) holdSteadyView).setPadding(60, 15, 60, 15);
                ((TextView) holdSteadyView).setGravity(Gravity.CENTER);
                ((TextView) holdSteadyView).setRotation(90);
                holdSteadyView.setLayoutParams(tvlp);
                holdSteadyView.setVisibility(View.INVISIBLE);
                relativeLayout.addView(holdSteadyView, tvlp);
                
                // Same Integer requirement and argb ordering (alpha first) as in
                // addInitialTextView.
                int red = (Integer)finalMessage.get("backgroundColorRed");
                int green = (Integer)finalMessage.get("backgroundColorGreen");
                int blue = (Integer)finalMessage.get("backgroundColorBlue");
                int alpha = (Integer)finalMessage.get("backgroundColorAlpha");
                int combinArgb = Color.argb(alpha, red, green, blue);
                
                holdSteadyView.setBackgroundColor(combinArgb);
            }      
        } else {
            if (finalDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
            }
            
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            holdSteadyView = activity.getLayoutInflater().inflate(finalDescriptor.getIdLayout(), null);
            holdSteadyView.setVisibility(View.INVISIBLE);
            relativeLayout.addView(holdSteadyView, tvlp);
        }
        
        return holdSteadyView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        
        // Paired with onActivityPaused in onPause, so the listener is told each time this screen
        // comes to the foreground or leaves it.
        BackgroundStateListener.getInstance().onActivityResumed();
		// Hides the hold-steady text again when no processing is running; the instruction text
		// keeps whatever state it had.
		if(!AppContext.getInstance().isProcessing() &&  mode == Mode.MANUAL){
			setHoldSteadyTextVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        
        BackgroundStateListener.getInstance().onActivityPaused();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
	}


	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		// Runs after super, which closes the screen, and records the capture as canceled in the
		// shared app context.
		AppContext.getInstance().setCroppingState(TaskState.CANCELED);
	}
	
	/**
	 * Only a VISIBLE request touches the instruction view, setting it to GONE; nothing here brings
	 * it back. The final view takes whatever visibility is passed, and either view may be null, as
	 * the final one always is in AUTOMATIC mode.
	 */
	public void setHoldSteadyTextVisibility(int visibility){
		if(initialTextView != null){
			if(View.VISIBLE == visibility){
				initialTextView.setVisibility(View.GONE);
			}
		}
		
		if(finalTextView != null){
			finalTextView.setVisibility(visibility);
		}
	}
}
