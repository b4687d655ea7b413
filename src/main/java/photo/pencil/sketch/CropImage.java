/*
 * Lets the user mark a rectangle on the photo held in StartActivity.bmp and cut it out. onCreate
 * shows the photo and runs OnCreateAsyncTask, which applies the saved orientation and calls
 * addSelectionBox; that inflates a box into frameLayout, and TreeAsyncTask then sizes the frame to
 * the image and centres the box once layout has measured the views. Two touch listeners share the
 * start and offset fields and globalParams: one drags the box inside the image's bounds, the other
 * resizes it from its handle. On Done, the frame is drawn to a bitmap, the box's rectangle is cut
 * from it into bGen, and MainActivity is started.
 */
package photo.pencil.sketch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)

public class CropImage extends Activity {
    View.OnTouchListener ontouchDrag, ontouchResize;
    /**
     * During a drag, startX and startY hold the box's left and top margins; during a resize they
     * hold its width and height. Each listener's ACTION_DOWN reloads them, so the two gestures can
     * share them. startEventX and startEventY are the raw screen point at touch-down, and the diff
     * fields are the offsets from it.
     */
    float diffX,diffY,startX,startY,startEventX,startEventY,diffzX,diffzY;
    private String fullf, fileName;
    RelativeLayout frameLayout;
    Drawable dr;
    ImageView cropimage;
    /**
     * cropwidth and cropheight are the photo view's measured size, set by the layout listener in
     * TreeAsyncTask; flipcount counts flip presses since the last Done.
     */
    int cropwidth, cropheight,flipcount;
    int ratiowidth,ratioheight;
    RelativeLayout picturelayout,holderlayout,globallayout;
    ImageView picture,pictureC;
    RelativeLayout.LayoutParams globalParams;
    static int crHeight,crWidth;
    RelativeLayout relativemain;
    /**
     * Height divided by width of the root layout, set on each layout pass; it gives the box's
     * starting aspect and its minimum height.
     */
    static float ratio;
    Button ori_toggle;
    /**
     * Holds the cut-out after Done; being static, it outlives this activity instance.
     */
    static Bitmap bGen;
    /**
     * Odd counts mean landscape, even counts portrait; being static, the count is kept when a new
     * instance of the activity is created, and OnCreateAsyncTask reapplies it.
     */
    static int oriclickcount=0;
    public static int ori_count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);
		onCreateInit();
		cropimage.setImageBitmap(StartActivity.bmp);
        OnCreateAsyncTask initialTask = new OnCreateAsyncTask();
        initialTask.execute();
	}
   	public static void setAutoOrientationEnabled(Context context, boolean enabled)
	{
	    android.provider.Settings.System.putInt(context.getContentResolver() ,android.provider.Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void buttonclicked(View v){
    	
    	// getRotation returns the current angle, which these buttons keep at 0, 90, 180 or 270.
    	float rot=cropimage.getRotation();
   		switch(v.getId()){
   		case R.id.croplayout:
   			super.onBackPressed();
   			break;
   		case R.id.rotate90B:
   			// Wraps 270 + 90 to 0 so the angle stays below 360.
   			if(90+rot==360)
   				cropimage.setRotation(0);
   			else
   				cropimage.setRotation(90+rot);
   			break;
   		case R.id.flipB:
   			flipcount++;
   			// At 0 or 180° the mirror is about the vertical axis; at 90 or 270° it is about the
   			// horizontal axis, so the flip stays horizontal on screen. flipcount counts presses:
   			// odd presses mirror, even ones undo it.
   			if(rot%180==0){
   				if(flipcount%2==1){
   					cropimage.setRotationY(180);
   				}
   				else{
   					cropimage.setRotationY(0);
   				}
   			}
   			else{ 
   				if(flipcount%2==1){
					cropimage.setRotationX(180);
				}
				else{
					cropimage.setRotationX(0);
				}
   			}
   			break;
   		case R.id.doneB:
   			// Resets the flip count so a later flip starts from the unmirrored state again.
   			flipcount=0;
   			crHeight=relativemain.getHeight();
   			crWidth=relativemain.getWidth();
   			// The box's outline and its resize handle (child 1) are hidden before drawing the
   			// frame, so neither shows in the cut-out; both are restored after the capture.
   			holderlayout.setBackgroundColor(Color.TRANSPARENT);
   			holderlayout.getChildAt(1).setVisibility(ImageView.GONE);
   			Bitmap b= loadBitmapFromView(frameLayout);
   			// The box's x and y are its offsets inside frameLayout, and the frame was sized to the
   			// photo, so this rectangle lines up with the pixels under the box.
   			bGen=Bitmap.createBitmap(b,(int)globallayout.getX(),(int)globallayout.getY(),globallayout.getWidth(),globallayout.getHeight());
   			holderlayout.setBackgroundResource(R.drawable.selection);
   			holderlayout.getChildAt(1).setVisibility(ImageView.VISIBLE);		
   			Intent i = new Intent(getApplicationContext(), MainActivity.class);
   			startActivity(i);
   			break;
   		}
    }
    /**
     * Moves the given child of frameLayout, where the boxes live, to the end of its child list, so
     * it draws above its siblings. If the view is not found, child 0 is moved.
     */
    protected void bringBoxToFront(View vi){
    	View[] v= new View[frameLayout.getChildCount()];
    	int index=0;
		for(int i=0;i<v.length;i++)
		{
			v[i]=frameLayout.getChildAt(i);
			if(vi==v[i])
			{
				index=i;
				break;
			}
			
		}
		frameLayout.removeViewAt(index);
		frameLayout.addView(v[index]);
    }
	private void addSelectionBox(int pos,int flag){
		// Only one box is selected at a time: the old one loses its highlight before the new one
		// takes over globallayout.
		if(globallayout!=null){
			holderlayout.setBackgroundColor(Color.TRANSPARENT);
			globallayout=null;
		}
		LayoutInflater inflater = (LayoutInflater) CropImage.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		picturelayout = (RelativeLayout) inflater.inflate(R.layout.stickerlayout, null);
		picture = (ImageView)picturelayout.findViewById(R.id.pictureTest);
		// pictureTest is the body that drags the box and handlerCrop is the corner handle that
		// resizes it.
		pictureC=(ImageView)picturelayout.findViewById(R.id.handlerCrop);
		picturelayout.setVisibility(ImageView.VISIBLE);
		// execute runs onPreExecute at once on the UI thread, so the layout listener is registered
		// before the box is added below.
		TreeAsyncTask tree = new TreeAsyncTask();
		tree.execute();
		frameLayout.addView(picturelayout);
    	pictureC.setOnTouchListener(ontouchResize);
        picture.setOnTouchListener(ontouchDrag);
		globallayout=picturelayout;
        // The inflated box had no parent, so addView gave it default RelativeLayout parameters,
        // which makes this cast valid.
        globalParams = (RelativeLayout.LayoutParams) globallayout.getLayoutParams();
        // holderlayout and globallayout point at the same selected box; holderlayout is the one
        // whose background is switched.
        holderlayout=globallayout;
	}
	public static Bitmap loadBitmapFromView(View v) {
	    // The view must already be laid out, since Bitmap.createBitmap throws
	    // IllegalArgumentException for a zero width or height.
	    Bitmap b = Bitmap.createBitmap( v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.draw(c);
	    return b;
	}
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }
	void onCreateInit() {
		ori_toggle=(Button)findViewById(R.id.Orientation_button);
		frameLayout = (RelativeLayout) findViewById(R.id.frameRelativeLayout);
	    cropimage=(ImageView)findViewById(R.id.cropImage);
	    relativemain=(RelativeLayout)findViewById(R.id.RelativeLayoutcropImage);
	    ori_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Every press flips between landscape and portrait, and the button's image is
            	// swapped to match.
            	oriclickcount++;

        		if(oriclickcount%2==0){
            		CropImage.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            		ori_toggle.setBackgroundResource(R.drawable.horizontal);
            	}
        		if(oriclickcount%2==1){
        			CropImage.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        			ori_toggle.setBackgroundResource(R.drawable.vertical);
            	}
               	}
        });
        ontouchDrag = new View.OnTouchListener() {
            @SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag=false;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                   if(globallayout!=null){
                	   // Removes the highlight and handle from the previously selected box before
                	   // the touched one is selected.
                	   holderlayout.setBackgroundResource(0);
                	   holderlayout.getChildAt(1).setVisibility(ImageView.GONE);
			       }
                   // The touch lands on the box's inner image, so its parent is the box layout
                   // that is moved.
                   globallayout=holderlayout=(RelativeLayout) v.getParent();
                   globalParams = (RelativeLayout.LayoutParams) globallayout.getLayoutParams();
			       globallayout.setBackgroundResource(R.drawable.selection);
				   globallayout.getChildAt(1).setVisibility(ImageView.VISIBLE);
                   // Lifting the touched box to the top of frameLayout keeps it drawn over any
                   // other box while dragged.
                   bringBoxToFront(globallayout);
                   startX = globalParams.leftMargin;
                   startY = globalParams.topMargin;
                   startEventX = event.getRawX();
                   startEventY = event.getRawY();
                   // Offsets restart at zero so a new drag moves from where the box now sits.
                   diffX = diffY = 0f;
                break;
                
                case MotionEvent.ACTION_POINTER_DOWN:
                   break;
 
                case MotionEvent.ACTION_MOVE:     
                	diffX = event.getRawX() - startEventX;
    			    diffY = event.getRawY() - startEventY;
    			    // At the left or top edge, the start is rewritten to minus the offset so the
    			    // sum is 0. For example, startX 50 and diffX -80 set startX to 80, leaving the
    			    // margin at 0, and a later move right moves the box away from the edge at
    			    // once.
    			    if(startX + diffX < 0){
                    	startX=-diffX;
                    }
                    if(startY + diffY<0){
                    	startY=-diffY;
                    }
                    // Past the right edge the margin is pinned at image width minus box width:
                    // with a 600 wide image, a 200 wide box, startX 350 and diffX 100, the sum 450
                    // is at least 400, so leftMargin becomes 400 while top still follows the
                    // finger.
                    if((startX + diffX >= cropimage.getWidth() - globallayout.getWidth())){
                    	flag=true;
                    	globalParams.leftMargin=cropimage.getWidth()-globallayout.getWidth();
                    	globalParams.topMargin=(int)(startY + diffY);
                    }
                    
                    if((startY + diffY >= cropimage.getHeight() - globallayout.getHeight())){
                    	flag=true;
                        globalParams.topMargin=cropimage.getHeight() - globallayout.getHeight();
                        globalParams.leftMargin=(int)(startX + diffX );
                   }
                    // When both edges are passed, this block runs last and pins both margins,
                    // overwriting the free coordinate each earlier block set.
                    if((startY + diffY >= cropimage.getHeight() - globallayout.getHeight())&&(startX + diffX >= cropimage.getWidth() - globallayout.getWidth())){
                    	flag=true;
                        globalParams.topMargin=cropimage.getHeight() - globallayout.getHeight();
                        globalParams.leftMargin=cropimage.getWidth()-globallayout.getWidth();
                    }
                    
                   if(flag){
                	   globallayout.setLayoutParams(globalParams);
                	   }
                   else{
                	   globalParams.leftMargin = (int)(startX + diffX);
                       globalParams.topMargin = (int)(startY + diffY);
                       globallayout.setLayoutParams(globalParams);
                  }
                break;
 
                case MotionEvent.ACTION_POINTER_UP:
                   break;
 
                case MotionEvent.ACTION_UP:
                	// The final margins become the start for the next gesture on this box.
                	startX = globalParams.leftMargin;
                    startY = globalParams.topMargin;
                    holderlayout.setBackgroundResource(R.drawable.crop_area);
                   break;
 
                case MotionEvent.ACTION_CANCEL:
                default:
                   break;
               }
                frameLayout.invalidate();
                return false;
            }
        };
        ontouchResize = new View.OnTouchListener()
    	{
        	int a,b,x;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                		// Reloads the selected box's parameters, since a drag of another box may
                		// have replaced globalParams.
                		globalParams = (RelativeLayout.LayoutParams) globallayout.getLayoutParams();
                		startX = globalParams.width;
                		startEventX = event.getRawX();
                		diffzX = 0f;
                		startY = globalParams.height;
                		startEventY = event.getRawY();
                		diffzY = 0f;
                break;
                case MotionEvent.ACTION_UP:
                    // On release the measured size is written back, so the next resize starts from
                    // what is on screen.
                    startX = globallayout.getWidth();
                    startY = globallayout.getHeight();
                    globalParams.height=globallayout.getHeight();
                    globalParams.width=globallayout.getWidth();
                break;
 		
                case MotionEvent.ACTION_MOVE:
                	diffzX= event.getRawX() - startEventX;
    				diffzY = event.getRawY() - startEventY;
                    globalParams.height = (int) (startY + diffzY);
                    globalParams.width = (int) (startX + diffzX);
                     // A new size is only applied while the box's bottom and right edges stay
                     // inside the photo's measured size; otherwise the move is ignored and the box
                     // keeps its last size.
                     if((globalParams.height + globalParams.topMargin) < cropheight && (globalParams.width + globalParams.leftMargin) < cropwidth){
                          // The minimum size is 100 wide and 100 times ratio high; with a ratio of
                          // 1.5 the box cannot get lower than 150.
                          if(globalParams.height<(100*ratio)){
                              globalParams.height=(int)(100*ratio);
                          }
                          if(globalParams.width<100){
                              globalParams.width=100;
                          }
                          globallayout.setLayoutParams(globalParams);
                          holderlayout.setBackgroundResource(R.drawable.crop_area);
                      }
                      break;
                }
                globallayout.invalidate();
                return false;
            }
    	};
	}
	public class OnCreateAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){
        	// Applies the orientation chosen earlier, because oriclickcount is static and survives
        	// into this new instance.
        	if(oriclickcount%2==0){
        		CropImage.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        		ori_toggle.setBackgroundResource(R.drawable.horizontal);
        	}
        	if(oriclickcount%2==1){
        	CropImage.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	ori_toggle.setBackgroundResource(R.drawable.vertical);
        	}
        	addSelectionBox(2,2);
        }
        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// The box starts out highlighted as selected.
        	holderlayout.setBackgroundResource(R.drawable.selection);
        }
    }
 	public class TreeAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ViewTreeObserver vto = cropimage.getViewTreeObserver();
            // The listener is not removed, so the sizes and ratio are read again on every layout
            // pass.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
            		cropwidth=cropimage.getWidth();
                	cropheight=cropimage.getHeight(); 
        			ratioheight=relativemain.getHeight();
        			ratiowidth=relativemain.getWidth();	
        			ratio=(float)ratioheight/ratiowidth;
                  }
                });
        }
    	@Override
            protected void onProgressUpdate(Void... values) {
            }
            @Override
            protected void onPostExecute(String result) {
            	// The sizes are read once the first layout pass has filled them, which may come
            	// after this step.
            	cropimage.post(new Runnable() {
            	@Override
            	public void run() {
            	// The frame gets the photo view's size so that box margins and the captured bitmap
            	// share one coordinate space.
            	RelativeLayout.LayoutParams frameParams=new RelativeLayout.LayoutParams(cropwidth,cropheight);
        		frameLayout.setLayoutParams(frameParams);
        		frameParams.leftMargin=0;
        		frameParams.rightMargin=0;
            	frameLayout.setLayoutParams(frameParams);
                // The box is half the shorter side wide and ratio times that high, centred on the
                // photo. With an 800 by 1200 photo and a ratio of 1.5 it is 400 by 600, with left
                // 200 and top 300.
                if(cropwidth < cropheight){
					RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(cropwidth/2,(int) ((cropwidth/2)*ratio));
                    params.leftMargin=(cropwidth/2)-(cropwidth/4);
                    params.topMargin=(int) ((cropheight/2)-(cropwidth/2)*ratio/2);
                    picturelayout.setLayoutParams(params);  
                }
                else{
                	// In landscape, a 1000 by 600 photo with a ratio of 0.5625 gives a 300 by 168
                	// box at left 350 and top 215, since 300 minus 84.375 is truncated.
                	RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(cropheight/2,(int) ((cropheight/2)*ratio));
                	params.leftMargin=(cropwidth/2)-((cropheight/2)/2);
                    params.topMargin=(int) ((cropheight/2)-(cropheight/2)*ratio/2);
                    picturelayout.setLayoutParams(params);  
                } 
            	}
            	});
            }
            @Override
            protected String doInBackground(String... params) {
                return null;
            }
 	}
	private void saveBitmap(Bitmap bmp) {
		try {
	    	File f= new File(Environment.getExternalStorageDirectory() + "/SketchDraw");
        	f.mkdirs();
        	String sdcard= Environment.getExternalStorageDirectory() + "/SketchDraw";
	    	// The file name is the current time in 24-hour form, so two saves within the same
	    	// second reuse the same path.
	    	CharSequence s= DateFormat.format("MM-dd-yy HH-mm-ss", new Date().getTime());
      		// The name ends in .jpeg and the file is written as JPEG at quality 70 into the
      		// SketchDraw folder, which mkdirs creates if needed.
      		fileName = s.toString() +(".jpeg");
      		fullf= sdcard+"/"+ fileName;
      		FileOutputStream fos = new FileOutputStream(fullf);
      		bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
      		fos.close();
	    }
	    	catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}
}
