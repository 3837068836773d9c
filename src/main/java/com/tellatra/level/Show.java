/*
 * Custom view that draws the level's disc and bubble bitmaps at coordinates set by LevelActivity.
 * The activity writes the package-visible position fields and then calls postInvalidate, so onDraw
 * paints the disc first and the bubble on top. Both bitmaps are loaded once in the constructor,
 * either from packaged drawables or from image files in the app's files directory. They are then
 * copied into plain bitmaps at their density-scaled size.
 */
package com.tellatra.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class Show extends View {
	public Bitmap back;
	public Bitmap circle;
	float position_x;
	float position_y;
	float backPosition_x;
	float backPosition_y;
	int off_x, off_y;
	public Show(Context c, boolean isStartFromToolbox) { 
        super(c);   
        back = drawableToBitmap(decodeBitmap(c, isStartFromToolbox,"background.png"));
        circle = drawableToBitmap(decodeBitmap(c, isStartFromToolbox,"circle.png"));
    }  
    @Override 
    public void onDraw(Canvas canvas) {  
        super.onDraw(canvas); 
        canvas.drawBitmap(back, backPosition_x, backPosition_y, null);//back的坐标为固定
        canvas.drawBitmap(circle, position_x, position_y, null);  
    }
    
    private final Drawable decodeBitmap(Context c, boolean isStartFromToolbox, String filename) {
		Drawable d;
		// Packaged images are looked up by file name without its extension, so "circle.png" looks
		// up the drawable field circle.
		if(!isStartFromToolbox) {
			String name = filename.substring(0, filename.lastIndexOf("."));
			d = c.getResources().getDrawable(ResourceIdHelper.getResourceId(c, "drawable", name));
		}
		else {	// 从应用files目录下的插件资源中读取图片
			// Files come from level/res/drawable-xhdpi under the files directory. Each is given a
			// target density equal to the bitmap density times the device dpi over 310. A 320 dpi
			// bitmap on a 240 dpi device gets 320*240/310 = 247, so its intrinsic size shrinks to
			// 247/320 of its pixel size.
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			int mDeviceDPI = dm.densityDpi;
			String filepath = c.getFilesDir().getAbsolutePath();	//得到file的路径
			int default_dpi = 310;
			
			d = new BitmapDrawable(c.getResources(), BitmapFactory.decodeFile(filepath + "/level/res/drawable-xhdpi/"
					+ filename));
			if (((BitmapDrawable)d).getBitmap() == null)	// missing or unreadable file: an empty 1 x 1 image
				return new BitmapDrawable(c.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
			int bmpDpi = ((BitmapDrawable)d).getBitmap().getDensity();
			bmpDpi = bmpDpi*mDeviceDPI/default_dpi;
			((BitmapDrawable)d).setTargetDensity(bmpDpi);
		}
		
		return d;
	}
	
	/**
	 * Same rendering as LevelActivity.drawableToBitmap: the intrinsic size, already scaled by any
	 * target density, becomes the bitmap size.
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
