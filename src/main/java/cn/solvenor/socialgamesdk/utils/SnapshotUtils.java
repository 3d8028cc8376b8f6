/*
 * Static Android helpers used around sharing. They capture a GL framebuffer region or a view's
 * drawing cache as a Bitmap, scale a bitmap down and save it as a JPEG, and build Crouton
 * notifications from inflated layouts. They also pick an image MIME type, open a download page
 * through an ACTION_VIEW intent, and read the app's label. The methods share no state and can be
 * called in any order. Failures are mostly printed and turned into null or empty results.
 */
package cn.solvenor.socialgamesdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solvenor.socialgamesdk.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SnapshotUtils {
	/**
	 * Reads a w×h block starting at (x, y) in GL window coordinates. It must run on the thread
	 * where gl's context is current.
	 */
	public static Bitmap getBitmapFromPixels(int x, int y, int w, int h, GL10 gl) {
        int[] pixels = new int[w * h];
        // A second array is needed because the rows are written to mirrored positions.
        int[] pixelsBuffer = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        /** 将像素上下翻转（opengl的行从底部开始），并交换红蓝通道 */
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pixel = pixels[i * w + j];
                int pb = (pixel >> 16) & 0xff;
                int pr = (pixel << 16) & 0x00ff0000;
                // Bits 0–7 and 16–23 trade places while the rest stay. For example, 0x11223344
                // becomes 0x11443322.
                int pix1 = (pixel & 0xff00ff00) | pr | pb;
                // Row i lands at row h-i-1, so with h=4, row 0 becomes row 3.
                pixelsBuffer[(h - i - 1) * w + j] = pix1;
            }
        }
        return Bitmap.createBitmap(pixelsBuffer, w, h, Bitmap.Config.ARGB_8888);
    }
	
	public static void saveBitmap(Bitmap map,String path){
		int mBitmapWidth = map.getWidth();
		int mBitmapHeight = map.getHeight();
		
		// The longer side becomes 480. For example, 960×540 gets a rate of 0.5 and becomes
		// 480×270, while 240×120 gets a rate of 2 and is enlarged to 480×240.
		float scaleRate = 480f/ (mBitmapWidth>mBitmapHeight?mBitmapWidth:mBitmapHeight);
		Matrix mat = new Matrix();
		mat.postScale(scaleRate, scaleRate);
		map = Bitmap.createBitmap(map, 0, 0, mBitmapWidth, mBitmapHeight, mat,true);
		
		File mCurrentPhotoFile = new File(path);  
		// try-with-resources closes the stream even if compress throws. Write failures are only
		// printed.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mCurrentPhotoFile))) {     
			// JPEG quality works out to 70 out of 100.
			map.compress(Bitmap.CompressFormat.JPEG, (int)(100*0.7f), bos);     
			bos.flush();     
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			Process p = Runtime.getRuntime().exec("chmod 777 " + path);
			// Waiting makes sure the permission change is done before the method returns.
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("InflateParams")
	public static Crouton buildButtonCrouton(Activity cont,String title ,String desc,int buttonImgResId, final View.OnClickListener click) {
		LayoutInflater layoutInflater = LayoutInflater.from(cont);
		View tipview = layoutInflater.inflate(R.layout.toast_withbutton_layout, null);
		Crouton crouton = Crouton.make(cont, tipview);
		Configuration croutonConfiguration = new Configuration.Builder().setDuration(Configuration.DURATION_LONG).build();
		crouton.setConfiguration(croutonConfiguration);
		
		ImageButton right_imgbtn = (ImageButton) tipview.findViewById(R.id.right_imgbtn);
		// Unlike the title and description views, this button is not null-checked, so the layout
		// must contain right_imgbtn.
		right_imgbtn.setImageResource(buttonImgResId);
		right_imgbtn.setOnClickListener(click);

		TextView title_txtview = (TextView) tipview.findViewById(R.id.title_txtview);
		if (null != title_txtview)
			title_txtview.setText(title);

		TextView desc_txtview = (TextView) tipview.findViewById(R.id.desc_txtview);
		if (null != desc_txtview)
			desc_txtview.setText(desc);

		return crouton;
	}
	
	@SuppressLint("InflateParams")
	public static Crouton buildHeadCrouton(Activity cont,String title ,String desc,String rightImgUrl) {
		LayoutInflater layoutInflater = LayoutInflater.from(cont);
		View tipview = layoutInflater.inflate(R.layout.toast_withhead_layout, null);
		Crouton crouton = Crouton.make(cont, tipview);
		Configuration croutonConfiguration = new Configuration.Builder().setDuration(Configuration.DURATION_LONG).build();
		crouton.setConfiguration(croutonConfiguration);

		ImageView right_imgview = (ImageView) tipview.findViewById(R.id.right_imgview);
		// A null or empty URL hides the head border instead of leaving an empty frame. Otherwise
		// ImageLoader fills the view.
		if(null!=rightImgUrl&&rightImgUrl.length()>0){
			ImageLoader.getInstance().displayImage(rightImgUrl, right_imgview);
		}else{
			LinearLayout head_boarder = (LinearLayout) tipview.findViewById(R.id.head_boarder);
			head_boarder.setVisibility(View.GONE);
		}

		TextView title_txtview = (TextView) tipview.findViewById(R.id.title_txtview);
		if (null != title_txtview)
			title_txtview.setText(title);

		TextView desc_txtview = (TextView) tipview.findViewById(R.id.desc_txtview);
		if (null != desc_txtview)
			desc_txtview.setText(desc);

		return crouton;
	}
	
	public static String getImageType(String mImagePath) {
		// Only a path ending in "jpg" maps to image/jpeg. Names like "a.jpeg" or "a.JPG" fall
		// through to image/png, and a null path gives null.
		return (null != mImagePath? (mImagePath.endsWith("jpg")?"image/jpeg":"image/png") : null);
	}
	
	/**
	 * Same duration as the built croutons.
	 */
	public static Style getToastStyle() {
		Configuration croutonConfiguration = new Configuration.Builder().setDuration(Configuration.DURATION_LONG).build();
		Style style = new Style.Builder().setConfiguration(croutonConfiguration).setImageResource(R.drawable.toast_left_icon).setBackgroundDrawable(R.drawable.tip_bkg).build();
		return style;
	}
	
	public static void downloadLaiwanFromPopup(Context context){
		Uri uri = Uri.parse("http://downloads.example/sdk_popup.apk");  
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);  
		// The URL is opened in whatever app handles ACTION_VIEW for it.
		context.startActivity(viewIntent);  
	}
	
	public static void downloadLaiwanFromShareDlg(Context context){
		Uri uri = Uri.parse("http://downloads.example/sdk_share.apk");  
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);  
		context.startActivity(viewIntent);  
	}
	public static String getAppName(Context mContext){
		String appname = "";
		try{
			// Reads the application label from the package's own manifest info.
			appname = mContext.getPackageManager()
			.getPackageInfo(mContext.getPackageName(), 0)
			.applicationInfo.loadLabel(mContext.getPackageManager())
			.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package lookup fails, the caller still gets an empty string rather than null.
		appname = (null != appname? appname: "");
		return appname;
	}

	/**
	 * 获取当前窗口截图，去掉状态栏
	 * 
	 * @param activity 当前Activity
	 * @return 截图，失败时返回null
	 */
	public static Bitmap takeSnapshot(Activity activity) {
		Bitmap bitmap = null;
		try {
			// 获取屏幕
			View windowView = activity.getWindow().getDecorView();
			windowView.setDrawingCacheEnabled(true);
			windowView.buildDrawingCache();
			Bitmap bmp = windowView.getDrawingCache();

			// 获取状态栏高度
			Rect frame = new Rect();
			windowView.getWindowVisibleDisplayFrame(frame);
			// frame.top is how far the visible frame starts below the window top. On a
			// 1920-pixel-tall window with top 72, the result keeps 1848 rows.
			int statusBarHeight = frame.top;
			// 获取屏幕长和高
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			// 去掉状态栏
			bitmap = Bitmap.createBitmap(bmp, 0, statusBarHeight, width, height - statusBarHeight);

			// The cache is released only after the crop has been made from it.
			windowView.destroyDrawingCache();
		} catch (Exception e) {
			// Any failure, such as a null drawing cache, leaves the result null.
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 获取指定控件的截图
	 * 
	 * @param view 要截图的控件
	 * @return 截图，失败时返回null
	 */
	public static Bitmap takeSnapshot(View view) {
		Bitmap bitmap = null;
		try {
			// 开启绘图缓存
			view.setDrawingCacheEnabled(true);
			// 调用此方法，系统会绘制一个cached bitmap
			view.buildDrawingCache();
			Bitmap bmp = view.getDrawingCache();
			
			// Takes the full area of the cached bitmap before the cache is destroyed below.
			bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());

			view.destroyDrawingCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
