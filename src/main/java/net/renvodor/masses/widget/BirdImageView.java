/*
 * Image view that loads a picture by URL, scales it to the view or to screen-based widths, and
 * clips it to rounded corners. loadImage either decodes a non-empty cached file at once on the
 * calling thread or starts a BitmapLoadThread with this view. A decoded bitmap goes through
 * handler message 1 to showBitmap, which resizes it by displayMode and sets it. onDraw then clips
 * to a rounded rectangle of maxWidth by maxHeight; onSizeChanged sets these to the view size, and
 * showBitmap may override them.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.AttrStyleable;
import app.popup.BitmapLoadThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 提供圆角,网络请求等功能
 *
 */
public class BirdImageView extends AppCompatImageView{
	
	public int maxWidth =100 ;
	public int maxHeight =100;
	public int cornerRadius = 0;
	public DisplayMetrics displayMetrics;
	public String url;
	public Path clipPath;
	public int displayMode = 0;//0:按控件尺寸缩放,1:按屏幕宽度缩放,2:固定宽度120dip
	public boolean useCache=false;
	
	public BirdImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		
		TypedArray a = context.obtainStyledAttributes(attrs, AttrStyleable.BirdImageView, 0, 0);
		displayMetrics=getResources().getDisplayMetrics();
		
		a.recycle();
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the view, and
	 * showBitmap runs there. Message 1 carries the bitmap; 2 and 3 only show a toast.
	 */
	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				Bitmap originalBitmap=(Bitmap)msg.obj;
				showBitmap(originalBitmap, cornerRadius,0,0);
				break;
			case 2:
				Toast.makeText(getContext(), "Image Connect Network Fail.败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getContext(), "Image From Server Fail.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * The three fields are set before any loading, so the cache name, corner radius and
	 * showBitmap's rounding all use this call's values.
	 */
	public void loadImage(String url,boolean useCache,int radius){
		
		this.url=url;
		this.cornerRadius=radius;
		this.useCache=useCache;
		
		if(useCache){
			File file=new File(getContext().getCacheDir(),getURLPath());
			
			// File.length() is 0 for a missing file, so both absent and empty cache entries go to
			// the loading thread.
			if(file.length()>0){
				InputStream in;
				try {
					in = new FileInputStream(file);
					Bitmap originalBitmap=this.decodeBitmap(in, null);
					Message msg=Message.obtain();
					msg.obj=originalBitmap;
					msg.what=1;
					handler.sendMessage(msg);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				new BitmapLoadThread(this).start();
			}
		}else{
			new BitmapLoadThread(this).start();
		}
	}
	private String getURLPath(){
		StringBuilder filepath = new StringBuilder();
		String[] pathStr = url.split("\\/");
		for(String sPath : pathStr){
			filepath.append(sPath);
		}
		return filepath.toString();
	}
	
	/**
	 * This overwrites any existing file, and deletes it when the copy fails. The input stream is
	 * read to its end but not closed here.
	 */
	public void saveCache(InputStream in){
		// Uses the same name as loadImage, so a saved file is picked up by the next loadImage with
		// useCache true.
		String filepath=this.getURLPath();
		try {
			File file=new File(getContext().getCacheDir(),filepath);
			FileOutputStream fos = new FileOutputStream(file);
			
			 byte[] buffer = new byte[1024];
			 int len = 0;
			 while((len= in.read(buffer)) != -1) {
				 fos.write(buffer,0,len);
			 }
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("BirdImageView", "Save Cache Fail="+filepath);
			new File(getContext().getCacheDir(),filepath).delete();
		}
	}
	
	public Bitmap decodeBitmap(InputStream in,ByteArrayOutputStream baos){
		
		// When no buffer is given, the whole stream is copied into a new one; a read error keeps
		// whatever bytes were read before it.
		if((null==baos)&&(null!=in)){
			baos  = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > -1) {
					baos.write(buffer, 0, len);
				}
				baos.flush();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Two separate copies of the bytes are made because each decode pass consumes its own
		// stream.
		ByteArrayInputStream boundsInput = new ByteArrayInputStream(baos.toByteArray());
		ByteArrayInputStream pixelsInput = new ByteArrayInputStream(baos.toByteArray());
		
		Bitmap bm;  
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true; // 只读取图片尺寸  
		// The first pass fills only the outWidth and outHeight of options; the second decodes full
		// pixels at sample size 1.
		BitmapFactory.decodeStream(boundsInput, null, options);
		
		options.inSampleSize = 1;  
		options.inJustDecodeBounds = false;  
		bm = BitmapFactory.decodeStream(pixelsInput, null, options);  
		
		return bm;
	}
	
	public final int measureSize(int measureSpec) {
    	int size=100;
    	int mode = MeasureSpec.getMode(measureSpec);
    	size = MeasureSpec.getSize(measureSpec);
	    switch (mode) {
	    	case MeasureSpec.EXACTLY: break;
	    	case MeasureSpec.AT_MOST: size = Math.min(100, size);break;
	    	case MeasureSpec.UNSPECIFIED:default:size = 100;break;
	    }
	    return size;
    }
	/**
	 * 缩放图片
	 */
	public final Bitmap scaleBitmap(Bitmap bitmap,int newWidth,int newHeight){
		if(null==bitmap){
			return null;
		}
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		
        // A matching size returns the very same instance; otherwise a new bitmap is made.
        if((height==newHeight)&&(width==newWidth)){
        	return bitmap;
        }
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,false);
		bitmap.isRecycled();
		
		return newBitmap;
	}
	/**
	 * 显示Bitmap
	 * @param bitmap
	 * @param rx
	 * @param maxWidth
	 * @param maxHeight
	 */
	public void showBitmap(Bitmap bitmap,int rx,int maxWidth,int maxHeight){
		
		// Layout params supply maxWidth and maxHeight only while the field is not yet positive.
		// Modes 1 and 2 write into lp, so they need it non-null.
		ViewGroup.LayoutParams lp=this.getLayoutParams();
		if((this.maxWidth<=0)&&(null!=lp)){
			this.maxWidth=lp.width;
			this.maxHeight=lp.height;
		}

		this.cornerRadius=rx;
		
		// A null bitmap means reuse the one already shown, which must be a BitmapDrawable.
		if(null==bitmap){
		   BitmapDrawable drawable=(BitmapDrawable)this.getDrawable();
		   bitmap=drawable.getBitmap();
		}
		// The handler passes 0 and 0, so its calls keep the current maxWidth and maxHeight.
		if((maxWidth>0)&&(maxHeight>0)){
			this.maxWidth=maxWidth;
			this.maxHeight=maxHeight;
	    }
		// Mode 1 on a 1080 px wide screen: 2160 by 1080 shrinks to 1080 by 540, 300 by 600 grows
		// to 540 by 1080, and widths from 540 to 1080 keep their native size.
		if(this.displayMode==1){
			
			float scale = 1;
			int height=0;
			Log.e("BirdImageView", "setup  111 w="+bitmap.getWidth()+",widthPixels="+displayMetrics.widthPixels);
			if(bitmap.getWidth()>displayMetrics.widthPixels){
				scale = bitmap.getHeight() / (float) bitmap.getWidth();
				int targetWidth = displayMetrics.widthPixels;
				int newHeight=(int)(targetWidth * scale);
				bitmap=this.scaleBitmap(bitmap, targetWidth, newHeight);
				lp.width = displayMetrics.widthPixels;
				height=newHeight;
			}else if(bitmap.getWidth()<displayMetrics.widthPixels/2){
				//小图
				scale = bitmap.getHeight() / (float) bitmap.getWidth();
				int targetWidth = displayMetrics.widthPixels/2;
				int newHeight=(int)(targetWidth * scale);
				bitmap=this.scaleBitmap(bitmap, targetWidth, newHeight);
				lp.width = targetWidth;
				height=newHeight;
			}else{
				lp.width = bitmap.getWidth();
				height=bitmap.getHeight();
			}
			
			lp.height = height;
			
			this.setLayoutParams(lp);
		}else if(this.displayMode==2){
			// Mode 2 fixes the width at 120 dp and keeps the ratio: density 3 and a 200 by 100
			// bitmap give 360 by 180.
			float scale = bitmap.getHeight() / (float) bitmap.getWidth();
			
			int fixedWidth=(int)(120.0f*displayMetrics.density);
			lp.width = fixedWidth;
			int height = (int)(fixedWidth * scale);
			lp.height = height;
			
			if(fixedWidth>fixedWidth){
				lp.width=fixedWidth;
				lp.height=height;
			}
			bitmap=this.scaleBitmap(bitmap, lp.width, lp.height);
			
			this.setLayoutParams(lp);
			
		}else{
			// Mode 0 stretches the bitmap to the stored size, regardless of aspect ratio.
			bitmap=this.scaleBitmap(bitmap, this.maxWidth, this.maxHeight);
		}
		
		this.setImageBitmap(bitmap);
	}
	@Override
	public void onDraw(Canvas canvas) {
		
		// cornerRadius is in dp, so 10 at density 2 gives rx 20. rx is then capped at half of each
		// stored side, so 100 by 30 gives 15. step adds 3 dp (6 px), giving straight-edge insets
		// of 21 px.
		if(this.cornerRadius>0){
			float rx=displayMetrics!=null?(this.cornerRadius*displayMetrics.density):0;
			rx=(rx>this.maxWidth/2)?(this.maxWidth/2):rx;
			rx=(rx>this.maxHeight/2)?(this.maxHeight/2):rx;
			float step=rx+(displayMetrics!=null?(displayMetrics.density*3.0f):12.0f);
			
			clipPath=new Path();  
			  
			//右上角圆弧  
			clipPath.moveTo(step, 0);  
			clipPath.lineTo(this.maxWidth-step,0);
			clipPath.quadTo(this.maxWidth, 0, this.maxWidth, step);  
			  
			//右下角圆弧  
			clipPath.lineTo(this.maxWidth, this.maxHeight-step);  
			clipPath.quadTo(this.maxWidth, this.maxHeight, this.maxWidth-step, this.maxHeight);  
			  
			//左下角圆弧  
			clipPath.lineTo(step,this.maxHeight);
			clipPath.quadTo(0, this.maxHeight, 0, this.maxHeight-step);  
			  
			//左上角圆弧  
			clipPath.lineTo(0,step); 
			clipPath.quadTo(0,0,step,0);

			// The clip is set before super.onDraw so that the image is drawn inside it.
			canvas.clipPath(clipPath);
		}else{
			clipPath=null;
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = measureSize(widthMeasureSpec);
	    int height = measureSize(heightMeasureSpec);
	 
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// These sizes drive mode 0 scaling and the corner clip.
		this.maxWidth=w;
		this.maxHeight=h;
	}
	
	/**
	 * Takes effect at the next showBitmap; a bitmap already shown is not resized.
	 */
	public void setMode(int mode) {
		this.displayMode=mode;
	}
}
