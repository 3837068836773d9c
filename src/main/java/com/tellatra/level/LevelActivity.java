/*
 * Builds the level screen and moves a bubble image over a disc image as the device tilts.
 * getLayoutBody must run first. It measures the display, creates the Show view, centres the disc
 * 12% of the screen height above the screen centre, and fills the pixel fields the listener later
 * reads. pluginOnResume registers mListener with the sensor manager and pluginOnPause removes it.
 * Each accelerometer event becomes two tilt angles, shown as text rounded to one decimal, and a
 * bubble offset proportional to each angle. That offset reaches the Show view only while isOnBack
 * keeps the bubble inside the disc radius.
 */
package com.tellatra.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class LevelActivity extends BaseActivity {
    private static String CURR_APK_NAME = "level";
    /**
     * Chinese and English texts hold six entries in the same order, so getStringArray can hand
     * either set to the caller.
     */
    private static String[] MYSTRING_CN = new String[] {
        "水平仪","打开软件，可根据气泡图形查看是否平整，下方的XY为精确显示的水平数值，方便校正水平",  
        "简洁好用的水平仪软件，你可以用在任何你希望水平校正的物体上，无论是给家里的相框校正斜度，亦或是检测你的工作台安装的是否水平，这款软件都能做到",  
        "安卓应用分享",  
        "简洁好用的水平仪软件，你可以用在任何你希望水平校正的物体上，无论是给家里的相框校正斜度，亦或是检测你的工作台安装的是否水平，这款软件都能做到。点击下载：http://cn.apps.example/soft/detail/480?stype1=toolboxshare&stype2=plugin_level",  
        "http://cn.apps.example/feedback?stype1=feedback_20&stype2=plugin_level"  
    };     
    private static String[] MYSTRING_EN = new String[] {
    	"Level","Start the software to measure whether a surface is even or not. A bubble display gives a visual feedback, and two digital values give precise numerical information about the angles.",  
        "Very easy to use level tool to check whether your family photo on the well is even, whether your workbench is properly installed, etc. No need to buy a real one!",  
        "APP Share",  
        "Very easy to use level tool to check whether your family photo on the well is even, whether your workbench is properly installed, etc. No need to buy a real one!. Download:http://en.apps.example/soft/detail/151?stype1=toolboxshare&stype2=plugin_level",
        "http://en.apps.example/feedback?stype1=feedback_20&stype2=plugin_level"  
    };  
    private String[] STRING = new String[]{};          //目前使用的
    
    /**
     * Of these ids only ID_LINESEPARTOR is set on a view; the X and Y labels are aligned to it
     * through that id.
     */
    static final int ID_DISC_IMG = 4097;
    static final int ID_BALL_IMG = 4098;  
    static final int ID_LINESEPARTOR = 4099;
    private TextView xText;  
    private TextView yText;
    /**
     * Screen centre in pixels: half the display width and height, divided as integers before the
     * float store.
     */
    private float display_x;
    private float display_y;  
    /**
     * Half the disc size. The y value also carries the 12% screen-height lift, so back_y -
     * circle_y is still just the difference of the two half heights.
     */
    private int back_x;  
    private int back_y;  
    private RelativeLayout layout;
    private int circle_x;  
    private int circle_y; 
    /**
     * Bubble position at the last redraw, compared with each new position so that moves under 2.5
     * px do not redraw.
     */
    private float current_x;  
    private float current_y;  
    private float x; 
    private float y;  
    private float move_x; 
    private float move_y; 
    private int MaxAngel = 45;              //给出两个值之后，x，y之间就可以线性对应,最大的角度为45度
    private Bitmap circle;
    private Bitmap back;                 //背景圆形图片
    private Show myview;
    private int accelerometerRotation; //是否开启了自动旋转
    /**
     * Screen height in pixels from the display metrics; a value of 320 selects alternate radius
     * and clamp constants.
     */
    public static int now_height;
    private SensorManager mSensorManager;
    private boolean mRegisteredSensor;       //判断重力传感器是否注册
    private float yA;
    private float firstYAngel;
    private float zA;
    private float firstZAngel;
    /**
     * True until the first accelerometer event stores its angles in firstYAngel and firstZAngel.
     */
    private Boolean isFirstReading = true;
    private Boolean settingTag = true;
    private long startTimer;
    /**
     * Largest allowed distance from the screen centre to the bubble centre, checked by isOnBack.
     */
    private int radius;
    
    
	/**
	 * Builds the white root layout holding the Show view and a bottom bar, with the X and Y labels
	 * on either side of a short blue line. It also sets every position field used by mListener and
	 * isOnBack, so it must run before the listener is registered.
	 */
	@Override
	public View getLayoutBody() {
		Display dis_for_width_height;
		// When started from the toolbox the host activity's window is measured, otherwise this
		// activity's own window.
		if(mStartFromToolbox) {
			dis_for_width_height = mHostActivity.getWindowManager().getDefaultDisplay();
		}else {
			dis_for_width_height = getWindowManager().getDefaultDisplay();
		}
		
		int disp_width = dis_for_width_height.getWidth();
		int disp_height = dis_for_width_height.getHeight();
		layout = new RelativeLayout(mHostActivity);          //主布局
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	//设置主布局的布局属性
		layout.setBackgroundColor(Color.WHITE);
        display_x = disp_width/2;
        display_y = disp_height/2;
        DisplayMetrics dm = new DisplayMetrics();
		mHostActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		accelerometerRotation = Settings.System.getInt(mHostActivity.getContentResolver(),
        		Settings.System.ACCELEROMETER_ROTATION, 2);        //得到设置中是否开启了自动旋转的选项（手机有关感应旋转的一栏）
		now_height = dm.heightPixels;
        myview = new Show(mHostActivity,mStartFromToolbox);
        // Radius is the gap between the disc and bubble half widths, the farthest the bubble
        // centre may sit from the disc centre. For a 300 px disc and a 40 px bubble it is 130, or
        // 145 on a 320 px high screen.
        if(now_height==320){
        	radius = (myview.back.getWidth()-myview.circle.getWidth())/2 + 15;
          }else{
        	radius = (myview.back.getWidth()-myview.circle.getWidth())/2;  
          }
        // The bubble drawn by the view, so circle_x/circle_y match what onDraw paints.
        circle = myview.circle;
        // Half the bubble size. Subtracting it from the screen centre gives the top-left corner
        // that centres the bubble, and the added 12% of the height lifts it, e.g. by 96 px on an
        // 800 px screen.
        circle_x = circle.getWidth()/2;
        circle_y = (int) (circle.getHeight()/2 + disp_height*(0.12));
        back = drawableToBitmap(decodeBitmap(mHostActivity, mStartFromToolbox,"background.png"));
        back = myview.back;	//使用与画出来的背景相同的图片
        back_x = back.getWidth()/2;
        back_y = (int) (back.getHeight()/2 + disp_height*(0.12));
        // Rest position is the bubble's top-left for a level device; current_x starts here, so the
        // first redraw is measured from it.
        x = display_x - circle_x; 
        y = display_y - circle_y;
        current_x = display_x - circle_x; 
        current_y = display_y - circle_y;
        myview.position_x  = x;
        myview.position_y  = y;
        // The disc is centred the same way and keeps this position on every later update.
        myview.backPosition_x  = display_x - back_x;
        myview.backPosition_y  = display_y - back_y;
		mSensorManager = (SensorManager) mHostActivity.getSystemService(Context.SENSOR_SERVICE);	//得到传感器管理器
        
        RelativeLayout.LayoutParams bgLP =
        		new RelativeLayout.LayoutParams(
                       ViewGroup.LayoutParams.WRAP_CONTENT,
                       ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(myview,bgLP);  
        
        
        int textMargin;
        // Bottom gap per known resolution, scaled below by height/800. Any other size uses 105,
        // e.g. a 1280 px high screen gives 1280*105/800 = 168 px.
        if (disp_width==480 && disp_height==800){
        	textMargin = 85;
        }else if(disp_width==320 && disp_height==480){
        	textMargin = 60;
        }else if(disp_width==240 && disp_height==320){
        	textMargin = 45;
        }else{
        	textMargin = 105;
        }
        RelativeLayout bottomLy = new RelativeLayout(mHostActivity);
        bottomLy.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams bottomLp =
        		new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		bottomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        bottomLp.bottomMargin = disp_height*textMargin/800;
        
        //线分隔符
        View lineSepartor=new View(mHostActivity);
        lineSepartor.setId(ID_LINESEPARTOR);
        lineSepartor.setBackgroundColor(Color.rgb(89, 149, 209));
        // The separator is 4 px wide and about 5.6% of the screen height tall; the params passed
        // to addView set its final size.
        lineSepartor.setLayoutParams(new ViewGroup.LayoutParams(4, disp_height*44/800));
        RelativeLayout.LayoutParams lineLp =
        		new RelativeLayout.LayoutParams(4,
              (int)(disp_height*0.056));
        lineLp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        bottomLy.addView(lineSepartor,lineLp);
        
        //X显示
        int TextSize;
        // Label text size in sp for three known resolutions, and 35 for all others.
        if (disp_width==540 && disp_height==960){
        	TextSize = 30;
        }else if (disp_width==480 && disp_height==854){
        	TextSize = 29;
        }else if (disp_width==480 && disp_height==800){
        	TextSize = 30;
        }else{
        	TextSize = 35;
        }
        xText = new TextView(mHostActivity);
        xText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Placeholder text that the first accelerometer event replaces.
        xText.setText("-X:122.3°");
        xText.setTextSize(TextSize);
        xText.setTextColor(Color.rgb(89, 149, 209));
        xText.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams xLp =
        		new RelativeLayout.LayoutParams(
        				ViewGroup.LayoutParams.WRAP_CONTENT,
        				ViewGroup.LayoutParams.WRAP_CONTENT);
        // ALIGN_RIGHT with a right margin puts the X label's right edge 3.5% of the screen height
        // left of the line's right edge. The Y label below mirrors this on the left.
        xLp.addRule(RelativeLayout.ALIGN_RIGHT,ID_LINESEPARTOR);
		xLp.rightMargin = (int) (disp_height*(0.035));
		bottomLy.addView(xText,xLp);
        
        //Y显示
        yText = new TextView(mHostActivity);
        yText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        yText.setText("-Y:115.9°");
        yText.setTextSize(TextSize);
        yText.setTextColor(Color.rgb(89, 149, 209));
        yText.getPaint().setFakeBoldText(true);
        RelativeLayout.LayoutParams yLp =
        		new RelativeLayout.LayoutParams(
        				ViewGroup.LayoutParams.WRAP_CONTENT,
        				ViewGroup.LayoutParams.WRAP_CONTENT);
        yLp.addRule(RelativeLayout.ALIGN_LEFT,ID_LINESEPARTOR);
        yLp.leftMargin = (int) (disp_height*(0.035));
        bottomLy.addView(yText,yLp);

        layout.addView(bottomLy,bottomLp);
        
		return layout;
	}

    
    /**
     * Handles only accelerometer events, though pluginOnResume also registers it for the
     * orientation sensor; other sensor types fall through untouched.
     */
    public final SensorEventListener mListener = new SensorEventListener() {  
        public void onAccuracyChanged(Sensor sensor, int accuracy) {  
        }  
     
        public void onSensorChanged(SensorEvent event) {  
            // 只处理加速度传感器调用的方法  
        	if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){  				//sensor的类型
        		float x1 = event.values[0];
        		float y1 = event.values[1];
        		float z1 = event.values[2];  
        		// Total acceleration, about 9.8 at rest, used to normalise each axis.
        		float magnitude =(float) Math.sqrt(x1*x1 + y1*y1 + z1*z1);	//mg 
        		float yAngel,zAngel;  
        		// Keeps the acos argument at most 1. Otherwise 90 - acos(|x|/g) in degrees is the
        		// angle between the x axis and the horizontal, e.g. x1 = 4.9 with magnitude 9.8
        		// gives acos(0.5) = 60 and zAngel = 30.
        		if (Math.abs(x1)>magnitude){
        			zAngel = 90;
        		}else{
        			zAngel = 90 - (float) (Math.acos(Math.abs(x1)/magnitude)*180/Math.PI);
        		}
        		if (Math.abs(y1)>magnitude){
        			yAngel = 90;
        		}else{
        			yAngel = 90 - (float) (Math.acos(Math.abs(y1)/Math.sqrt(x1*x1 + y1*y1 + z1*z1))*180/Math.PI);
        		}
        		// Signs come from the axis signs; the branches overlap at zero and the first match
        		// wins. With z1 below zero the face points down, so yAngel is mapped past 90, e.g.
        		// 30 becomes -150 or 150.
        		if (x1>=0&&y1>=0&&z1>=0){	//第一象限
        			yAngel = -yAngel;
        		}else if(x1>=0&&y1<=0&&z1>=0){	//第二象限
        			//不用动
        		}else if(x1<=0&&y1>=0&&z1>=0){	//第三象限
        			yAngel = -yAngel;
        			zAngel = -zAngel;
        		}else if(x1<=0&&y1<=0&&z1>=0){	//第四象限
        			zAngel = -zAngel;
        		}else if(x1>=0&&y1>=0&&z1<=0){	//第一象限负数
        			yAngel = -(180-yAngel);
        		}else if(x1>=0&&y1<=0&&z1<=0){	//第二象限负数
        			yAngel = 180-yAngel;
        		}else if(x1<=0&&y1>=0&&z1<=0){	//第三象限负数
        			yAngel = -(180-yAngel);
        			zAngel = -zAngel;
        		}else if(x1<=0&&y1<=0&&z1<=0){	//第四象限负数
        			yAngel = 180-yAngel;
        			zAngel = -zAngel;
        		}
                // From here on x1 and y1 are reused as the bubble's top-left, starting from the
                // rest position.
                x1 = display_x-circle_x;
                y1 = display_y-circle_y;
                
                Log.d("sense", "not open");
        		//x,z,球是往z移动,y,色块是往x移动    x向下为负，z向上为负   水平仪: y向上为负，x向上为负
        		BigDecimal bd = new BigDecimal(yAngel);
        		yA = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        		String textyA = yA+"°";
        		BigDecimal bd1 = new BigDecimal(zAngel);
        		zA = bd1.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        		String textzA = zA+"°";
            	xText.setText("X:" + textzA);
            	yText.setText("Y:" + textyA);
            	
            	if (isFirstReading){
            		firstYAngel = yAngel;
            		firstZAngel = zAngel;
            		isFirstReading = false;
            	}
            	
            	// Runs only while settingTag is set and at most 1500 ms have passed since
            	// startTimer. A reading equal to the first one leaves the loop, and also clears
            	// settingTag once 1000 ms have passed. Any other reading stays in the loop until
            	// the time limit.
            	while (settingTag && (System.currentTimeMillis()-startTimer)<=1500){
                	if (yAngel == firstYAngel && zAngel == firstZAngel){
                		if ((System.currentTimeMillis()-startTimer)>=1000){
                			settingTag = false;
                		}
                		break;
                	}
            	}
            	
            	// Inside ±45 degrees the offset is linear, and back_x - circle_x is the travel to
            	// the rim. With 130 px of travel, 22.5 degrees moves the bubble (int)(130*0.5) =
            	// 65 px right.
            	if (Math.abs(zAngel)<MaxAngel){
            		move_x = (int)((back_x-circle_x)*(zAngel/MaxAngel));
            		x1 += move_x;
            	}else if (zAngel <= -MaxAngel){
            		// At or beyond ±45 degrees the bubble is pinned 6 px inside the left or right
            		// rim.
            		x1 = display_x-back_x+6;
            	}else{
            		x1 = display_x - circle_x+back_x-circle_x-6;
            	}
            	
            	if (Math.abs(yAngel)<MaxAngel){
            		// The y travel is 4 px shorter, and readings from 0 to 40 degrees get a 2 px
            		// nudge toward the centre. With 130 px of travel, -9 degrees gives
            		// (int)(126*-0.2+2) = -23.
            		if (0<Math.abs(yAngel) && Math.abs(yAngel)<=40){
            			if (yAngel<0){
            				move_y = (int)((back_y-circle_y-4)*(yAngel/MaxAngel)+2);
            			}else{
            				move_y = (int)((back_y-circle_y-4)*(yAngel/MaxAngel)-2);
            			}
            		}else{
            			move_y = (int)((back_y-circle_y-4)*(yAngel/MaxAngel));
            		}
            		y1 += move_y;
            	}else if (yAngel >= MaxAngel){
            		if(now_height==320){
            			y1 = display_y + back_y - 2*circle_y;
            		}else{
            			y1 = display_y + back_y - 2*circle_y-7;
            		}
            	}else{
            		if(now_height==320){
            			y1 = display_y - back_y + 4;
            		}else{
            			y1 = display_y - back_y + 7;
            		}
            	}

        		// Positions outside the radius are dropped, leaving the bubble where it was last
        		// drawn; the disc position is rewritten with the same values each time.
        		if (isOnBack(x1,y1)){
        			myview.position_x  = x1;
        			myview.position_y  = y1;
        			myview.backPosition_x  = display_x - back_x;
        			myview.backPosition_y  = display_y - back_y;
        			// Redraws only after the bubble has moved at least 2.5 px from its last drawn
        			// spot; postInvalidate queues the redraw that runs Show.onDraw.
        			if (Math.sqrt((x1 - current_x)*(x1 - current_x)+(y1 - current_y)*(y1 - current_y)) >= 2.5){
        				Log.d("sss", "compared");
                		myview.postInvalidate();  
                		current_x  = x1;
                		current_y  = y1;
        			}
        		}
        	}  
        }  
    };  
	
	@Override
	public void pluginOnResume() {
		// Registers the same listener for the orientation sensor and the accelerometer at game
		// rate. The flag set afterwards lets pluginOnPause unregister only after a resume.
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);  
        mSensorManager.registerListener(mListener, sensor,  
                SensorManager.SENSOR_DELAY_GAME);
        
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  
        mSensorManager.registerListener(mListener, sensor,  
                SensorManager.SENSOR_DELAY_GAME);  
        mRegisteredSensor = true;
    }

	@Override
	public void pluginOnPause() {
        if (mRegisteredSensor) {  
            mSensorManager.unregisterListener(mListener);  
            mRegisteredSensor = false;  
        }  
    }
	
	@Override
	public void pluginOnCreate() {
	}
	
	@Override
    public String[] getStringArray(){
    	// Chooses the text set by mIsLangChinese and keeps it in STRING as well as returning it.
    	if(mIsLangChinese)
    		STRING = MYSTRING_CN;
    	else
    		STRING = MYSTRING_EN;
    	return STRING;
    }
	
	@Override
	public String getPluginApkname() {
		return CURR_APK_NAME;
	}
	
	/**
	 * Rebuilds the bubble centre from the top-left x1, y1 by adding half the bubble width on both
	 * axes plus the 12% height lift. Returns true only when that centre lies strictly closer than
	 * radius to the screen centre; at the rest position the distance is about 0. The display
	 * height is measured again on each call.
	 */
	public boolean isOnBack(float x1,float y1) {
		
		System.out.println("radiu is :"+radius);
		int disp_height;
		Display dis_for_width_height;
		if(mStartFromToolbox) 
			dis_for_width_height = mHostActivity.getWindowManager().getDefaultDisplay();
		
		else 
			dis_for_width_height = getWindowManager().getDefaultDisplay();
		disp_height = dis_for_width_height.getHeight();
		float circle_center_x = x1 + myview.circle.getWidth()/2; 
		float circle_center_y = (float) (y1 + myview.circle.getWidth()/2 +(disp_height*(0.12)));
		double distance = Math.sqrt((circle_center_x - display_x)*(circle_center_x - display_x)+(circle_center_y - display_y)*(circle_center_y - display_y));
		
		System.out.println("distance is:"+distance);
		if (distance<radius){
			return true;
		}else{
			return false;
		}
    }
	
/**
 * Paints the drawable at its intrinsic size into a new bitmap: ARGB_8888 unless the drawable
 * reports itself opaque, in which case RGB_565 without alpha.
 */
public static Bitmap drawableToBitmap(Drawable drawable)   
    {  
        Bitmap bitmap = Bitmap.createBitmap   
                ( drawable.getIntrinsicWidth()  
                , drawable.getIntrinsicHeight()  
                , drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888  
                        : Bitmap.Config.RGB_565);  
        Canvas canvas = new Canvas(bitmap);  
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
        drawable.draw(canvas);  
        return bitmap;  
    }  
}
