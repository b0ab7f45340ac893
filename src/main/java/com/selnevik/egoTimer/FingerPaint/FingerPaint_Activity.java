/*
 * Hosts a full-screen finger-drawing screen that places a FingerPaintView in a layout container
 * and drives it from toolbar buttons for color, stroke width, eraser size, undo, clear and done.
 * Every button uses the same touch pattern: it highlights on press, restores its background on any
 * later event, and acts only on release. The color, stroke and eraser handlers write mode, color
 * and width fields straight onto the shared paintView. Done or Back renders the view to a bitmap
 * on a worker thread, writes it as a JPEG under the app's files directory, returns its file Uri as
 * the activity result when anything was drawn, and then finishes. onCreate must inflate the layout
 * before setupPaintView runs, because the paint view is attached to a container found in that
 * layout.
 */
package com.selnevik.egoTimer.FingerPaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import app.feature.FeatureConst;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FingerPaint_Activity extends Activity {

	/**
	 * Subpath under the internal or external files directory where createDrawingFile puts the
	 * JPEGs.
	 */
	public static String drawingsPath = "/isoTimer/Drawings/";

	ViewGroup surfaceHolder;

	/**
	 * Opened in onCreate and not otherwise used in this class.
	 */
	EgoTimerDatabase appHelper;
	AppController prefs;
	AppSettings settings;

	/**
	 * Created by setupPaintView. The brush, eraser, undo and clear handlers all write to this
	 * single instance, and saveDrawing captures it.
	 */
	FingerPaintView paintView;

	View btnColor, llColors;
	View btnColorBlack, btnColorYellow, btnColorGreen, btnColorRed, btnColorBlue;
	View btnEraser, llEraserSizes ;
	View imgEraser20, btnEraser35, imgEraser50;
	ImageView imgCurrentColor;
	View btnStrokeWidth, llStrokeWidths;
	View btnStrokeWidth1, btnStrokeWidth2, btnStrokeWidth4, btnStrokeWidth6, btnStrokeWidth10, btnStrokeWidth18;
	ImageView imgCurrentStrokeWidth;
	View btnDone, btnUndo, btnTrash;

	/**
	 * Maps the stroke button's label to a pixel width: 1→2, 2→4, 4→8, 6→12, 10→20, 18→35, and any
	 * other value →8. For example, the "6" button sets width 12. The initial value of 4 is always
	 * overwritten by one of the branches.
	 */
	private void setStrokeWidth(int brushsize){
		if (paintView != null){
			int strokeW = 4;
			if(brushsize == 1){
				strokeW = 2;
			} else if (brushsize == 2){
				strokeW = 4;
			} else if (brushsize == 4){
				strokeW = 8;				
			} else if (brushsize == 6){
				strokeW = 12;
			} else if (brushsize == 10){
				strokeW =20;
			} else if (brushsize == 18){
				strokeW = 35;
			} else {
				strokeW = 8;
			}
			
			// Copies the saved brush color back into defaultColor and switches to Freehand. If the
			// eraser was active, picking a width therefore returns to the last chosen color
			// instead of painting with the eraser color.
			paintView.defaultColor = paintView.strokeColor;
			paintView.strokeWidth = strokeW;
			paintView.mode = FingerPaintView.PaintMode.Freehand;
		}
	}

	/**
	 * Hides the trial label first, so it shows only when the session count is above
	 * FeatureConst.trialLimit and isFeatureEnabled(0) also holds.
	 */
	private void updateTrialVisibility(){
		View tv = (View) findViewById(R.id.txtTrialVersion);
		tv.setVisibility(View.GONE);
		// onCreate increments this counter before calling here, so the current session is
		// included. With a limit of 5, the label can first appear on the sixth opening.
		int times = settings.getNrTimesAssNotesDrawingStarted();
		if (times > FeatureConst.trialLimit){
			if (prefs.isFeatureEnabled(0)) {
				tv.setVisibility(View.VISIBLE);	
			}			
		}	
	}


	/**
	 * findViews must follow setContentView, because every lookup resolves against the inflated
	 * layout. setupListeners must follow findViews, because it attaches to the fields that
	 * findViews fills.
	 */
	public void initLayout() {

		setContentView(R.layout.fingerpaint);

		findViews();
		setupListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new AppController(this);
		settings = new AppSettings(this);

		appHelper = new EgoTimerDatabase(this);
		appHelper.open();

		// Hides the status bar so the drawing surface can use the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Locks the screen to the orientation stored in settings, which keeps the canvas from
		// being rotated during a drawing.
		setRequestedOrientation(settings.getOrientationCode());

		initLayout();

		// Must come after initLayout, because the paint view is attached to llSurfaceViewHolder
		// from the inflated layout.
		setupPaintView();
		initPlaceholder();
		
		settings.incrementAssNotesDrawingStarted();
		
		
		updateTrialVisibility();

	}

	private void initPlaceholder(){
	}

	/**
	 * Passes the undo to the paint view. Nothing happens if the view was never created.
	 */
	private void undoLastAction() {
		
		
		DateTimeUtils.logMessage("UNDOLASTACTION main ");
		if (paintView != null){
			paintView.undo();
		}
	}

	/**
	 * Reads the panel's visibility before hidePanels resets it, so a second tap on the same button
	 * closes the panel instead of reopening it. Only one of the three panels is ever visible after
	 * this call.
	 */
	private void showColorPanel(){
		int visible = llColors.getVisibility();
		
		hidePanels();
		if (visible != View.VISIBLE){
			llColors.setVisibility(View.VISIBLE);
			resetPanelBackgrounds();
			btnColor.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
		}
	}
	
	private void showEraserPanel(){
		int visible = llEraserSizes.getVisibility();
		
		hidePanels();
		if (visible != View.VISIBLE){
			llEraserSizes.setVisibility(View.VISIBLE);
			resetPanelBackgrounds();
			btnEraser.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);			
		}
	}
	
	private void showStrokePanel(){
		int visible = llStrokeWidths.getVisibility();
		
		hidePanels();
		if (visible != View.VISIBLE){
			llStrokeWidths.setVisibility(View.VISIBLE);
			resetPanelBackgrounds();
			btnStrokeWidth.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
		}
	}
	
	/**
	 * Clears the canvas at once, without asking the user to confirm.
	 */
	private void clearCanvas(){
		if (paintView != null){
			paintView.clear();
		}
	}
	
	/**
	 * Renders the paint view's current content into a bitmap through ViewUtils.
	 */
	public Bitmap getPaintBitmap(){
		return ViewUtils.captureViewBitmap(paintView);
		
	}

	private void saveDrawing() {

		// The file name is the localized "Drawing" string plus the current epoch milliseconds, for
		// example "Drawing_1700000000000", so successive saves get different names.
		final Calendar cal = Calendar.getInstance();
		final String fileName = getString(R.string.Drawing) + "_"
				+ cal.getTimeInMillis();
		
		// Saving runs off the UI thread; the activity finishes once it is done
		(new Thread(new Runnable(){
			@Override
			public void run(){
				
				
				// A result is set only when there is at least one stroke, the capture returned a
				// bitmap, and the JPEG was written. Otherwise the activity finishes with the
				// platform's default result, RESULT_CANCELED.
				if (paintView != null){
					if (paintView.strokes != null){
						DateTimeUtils.logMessage("paintView.paths.size() " + paintView.strokes.size());
					if (paintView.strokes.size() > 0){
						Bitmap bitmap = getPaintBitmap();
						if (bitmap != null){
							File fFile = FingerPaint_Activity.this
									.saveBitmap(fileName, bitmap);
							if (fFile != null) {
								Uri pathToFile = Uri.fromFile(fFile);
	
	
								// The caller receives the saved file's Uri as the Intent data.
								setResult(RESULT_OK,
										new Intent().setData(pathToFile));
	
							}							
						}
					}
				} 
				}
				
				// finish runs on the UI thread and runs whatever happened in the save, so Done and
				// Back always close the screen.
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						finish();
					}
				});
				
			}
		})).start();

	}

	/**
	 * Uses the app's external files directory when DeviceUtils.useExternalStorage() is true, and
	 * internal storage otherwise. The folder is created on demand. A null name gives a null file,
	 * so nothing is written.
	 */
	private File createDrawingFile(String fileName) {
		File appTmpPath = new File(getFilesDir(), drawingsPath);

		if (DeviceUtils.useExternalStorage()) {
			appTmpPath = new File(getExternalFilesDir(null), drawingsPath);
		}

		if (!appTmpPath.exists()) {
			appTmpPath.mkdirs();
		}
		File fFile = null;
		if (fileName != null) {
			// Adds a ".jpg" extension because writeJpeg always encodes JPEG.
			fFile = new File(appTmpPath, fileName + ".jpg");
		}
		return fFile;

	}

	public void findViews(){
				
		surfaceHolder = (ViewGroup) findViewById(R.id.llSurfaceViewHolder);
		
		btnColor = findViewById(R.id.btnColor);
		llColors = findViewById(R.id.llColors);
		btnColorBlack = findViewById(R.id.btnColorBlack);
		btnColorYellow = findViewById(R.id.btnColorYellow);
		btnColorGreen = findViewById(R.id.btnColorGreen);
		btnColorRed = findViewById(R.id.btnColorRed);
		btnColorBlue = findViewById(R.id.btnColorBlue);
		// The three option panels start hidden. INVISIBLE keeps their layout space, so opening a
		// panel does not shift the toolbar.
		llColors.setVisibility(View.INVISIBLE);
		
		btnEraser = findViewById(R.id.btnEraser);
		llEraserSizes = findViewById(R.id.llEraserSizes);		
		imgEraser20 = findViewById(R.id.imgEraser20);		
		btnEraser35 = findViewById(R.id.btnEraser35);		
		imgEraser50 = findViewById(R.id.imgEraser50);
		llEraserSizes = findViewById(R.id.llEraserSizes);
		
		llEraserSizes = findViewById(R.id.llEraserSizes);
		llEraserSizes.setVisibility(View.INVISIBLE);
		
		
		imgCurrentColor = (ImageView)findViewById(R.id.imgCurrentColor);
		// Sets the indicator to match the paint view's starting state, black and the "6" stroke
		// width. The indicator changes only when a listener picks a color or width.
		imgCurrentColor.setImageResource(R.drawable.black_dr);
		
		
		btnStrokeWidth = findViewById(R.id.btnStrokeWidth);
		llStrokeWidths = findViewById(R.id.llStrokeWidths);
		btnStrokeWidth1 = findViewById(R.id.btnStrokeWidth1);
		btnStrokeWidth2 = findViewById(R.id.btnStrokeWidth2);
		btnStrokeWidth4 = findViewById(R.id.btnStrokeWidth4);
		btnStrokeWidth6 = findViewById(R.id.btnStrokeWidth6);
		btnStrokeWidth10 = findViewById(R.id.btnStrokeWidth10);
		btnStrokeWidth18 = findViewById(R.id.btnStrokeWidth18);
		imgCurrentStrokeWidth = (ImageView)findViewById(R.id.imgCurrentStrokeWidth);
		imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_6);
		
		llStrokeWidths.setVisibility(View.INVISIBLE);
		
		
		btnDone = findViewById(R.id.btnDone);
		btnUndo = findViewById(R.id.btnUndo);
		btnTrash = findViewById(R.id.btnTrash);
	}
	
	/**
	 * Builds the paint view in code, not from XML. removeAllViews makes the view added here the
	 * container's only child.
	 */
	private void setupPaintView() {
		int orientation = this.getResources().getConfiguration().orientation;

		paintView = new FingerPaintView(this, null);

		surfaceHolder = (ViewGroup) findViewById(R.id.llSurfaceViewHolder);
		surfaceHolder.setVisibility(View.VISIBLE);
		surfaceHolder.removeAllViews();
		surfaceHolder.setBackgroundColor(Color.TRANSPARENT);
		// FILL_PARENT in both directions makes the canvas cover the whole holder. The captured
		// bitmap then matches that area.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		surfaceHolder.addView(paintView, params);
	}

	/**
	 * Clears the highlight from all three panel buttons, so only the button whose panel was just
	 * opened keeps the active background.
	 */
	private void resetPanelBackgrounds(){
		btnColor.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
		btnEraser.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
		btnStrokeWidth.setBackgroundResource(R.drawable.bg_shape_blue_border_transp_le_to_bo_ri);
	}
	
	private void setupListeners(){
		// Returning true consumes ACTION_DOWN, so this view also receives the later UP event.
		// Every non-DOWN event, cancel and move included, restores the normal background, and only
		// ACTION_UP opens the panel.
		btnColor.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						showColorPanel();
					}
				}
				
				return true;
			}
			
		});
		
		btnEraser.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						showEraserPanel();
					}
				}

				return true;
			}
			
		});
		
		
		
		// Each color button sets the brush color and the matching indicator drawable, then closes
		// the panels. Black uses Color.BLACK; the other buttons use the fixed opaque ARGB values
		// shown.
		btnColorBlack.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setColor(Color.BLACK);;
						imgCurrentColor.setImageResource(R.drawable.black_dr);
						hidePanels();
					}
				}


				return true;
			}			
		});
		btnColorYellow.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setColor(Color.argb(255, 223, 223, 35));						
						imgCurrentColor.setImageResource(R.drawable.yellow_dr);
						hidePanels();
					}
				}


				return true;
			}			
		});
		btnColorRed.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setColor(Color.argb(255, 239, 0, 0));
						imgCurrentColor.setImageResource(R.drawable.red_dr);
						hidePanels();
					}
				}


				return true;
			}			
		});
		btnColorBlue.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setColor(Color.argb(255, 0, 0, 255));
						imgCurrentColor.setImageResource(R.drawable.blue_dr);
						hidePanels();
					}
				}


				return true;
			}			
		});
		btnColorGreen.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setColor(Color.argb(255, 0, 152, 0));
						imgCurrentColor.setImageResource(R.drawable.green_dr);
						hidePanels();
					}
				}


				return true;
			}			
		});
		
		btnStrokeWidth.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						showStrokePanel();
					}
				}


				return true;
			}			
		});
		
		// Each width button passes its label to setStrokeWidth, which converts it to pixels,
		// updates the width indicator and closes the panels.
		btnStrokeWidth1.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(1);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_1);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		btnStrokeWidth2.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(2);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_2);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		btnStrokeWidth4.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(4);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_4);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		btnStrokeWidth6.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(6);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_6);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		btnStrokeWidth10.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(10);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_10);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		btnStrokeWidth18.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setStrokeWidth(18);
						imgCurrentStrokeWidth.setImageResource(R.drawable.stroke_width_18);
						hidePanels();
					}
				}

				return true;
			}			
		});
		
		
		// The three eraser buttons choose FingerPaintView's small, medium or large eraser width
		// and switch the view into Eraser mode.
		imgEraser20.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setEraser(FingerPaintView.smallWidth);
						hidePanels();
					}
				}


				return true;
			}			
		});
		
		btnEraser35.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setEraser(FingerPaintView.mediumWidth);
						hidePanels();
					}
				}


				return true;
			}			
		});
		
		imgEraser50.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						setEraser(FingerPaintView.largeWidth);
						hidePanels();
					}
				}


				return true;
			}			
		});
		
		
		// Done starts the background save. The screen then closes when the save thread finishes.
		btnDone.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						saveDrawing();
					}
				}


				return true;
			}			
		});
		
		btnUndo.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						undoLastAction();
					}
				}


				return true;
			}			
		});
		
		btnTrash.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);
					
				} else {
					v.setBackgroundResource(R.drawable.bg_shape_actionbar_todo3);
					if (event.getAction() == MotionEvent.ACTION_UP){
						clearCanvas();
					}
				}


				return true;
			}			
		});	
		
	}
	
	/**
	 * Uses INVISIBLE, not GONE, matching the initial state set in findViews, so the show methods'
	 * visibility check works the same way on the first tap.
	 */
	private void hidePanels(){
		llColors.setVisibility(View.INVISIBLE);
		llEraserSizes.setVisibility(View.INVISIBLE);
		llStrokeWidths.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Paints with eraserColor and leaves strokeColor unchanged, so a later width choice can bring
	 * back the last brush color.
	 */
	private void setEraser(int eraserWidth){
		if (paintView != null){			
			paintView.mode = FingerPaintView.PaintMode.Eraser;
			paintView.eraserWidth = eraserWidth;
			paintView.defaultColor = paintView.eraserColor;			
		}
	}
	
	/**
	 * Writes both colors: defaultColor is what Freehand draws with, and strokeColor keeps the
	 * choice so setStrokeWidth can restore it after erasing.
	 */
	private void setColor(int color){
		if (paintView != null){
			paintView.defaultColor = color;
			paintView.strokeColor = color;
			paintView.mode = FingerPaintView.PaintMode.Freehand;
		}
	}
	
	/**
	 * Back also saves instead of closing at once. The activity finishes only after the save thread
	 * completes, and a blank canvas returns with no result.
	 */
	@Override
	public void onBackPressed() {
		saveDrawing();
	}

	/**
	 * Returns the target file once it has been written. writeJpeg prints its I/O errors and
	 * removes a partly written file, so a failed write returns null.
	 */
	public File saveBitmap(String filename, Bitmap bm) {
		// createDrawingFile returns null only for a null name, and in that case null is passed
		// straight through.
		File file = createDrawingFile(filename);
		if (file != null) {
			writeJpeg(file, bm);
			// writeJpeg reports no outcome. A missing file here means it deleted a failed write.
			if (!file.exists()) {
				return null;
			}
		}
		return file;
	}

	public void writeJpeg(File file, Bitmap bm) {
		FileOutputStream out = null;
		boolean written = false;
		try {

			// A missing or unwritable path throws FileNotFoundException here, which is caught
			// below. The finally block then deletes the target.
			out = new FileOutputStream(file);
			// perform the Bitmap.CompressFormat.JPEG compression on the bitmap,
			// 100 indicates maximum quality
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				// compress returns false if encoding fails. Throwing sends that case through the
				// same cleanup path as a stream error.
				throw new IOException("JPEG compression failed");
			}
			out.flush();
			out.close();
			// Setting out to null after a successful close keeps the finally block from closing
			// the stream a second time.
			out = null;
			written = true;

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			// Any path that did not reach written = true removes the target, so a partial JPEG is
			// never left behind.
			if (!written) {
				file.delete();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
