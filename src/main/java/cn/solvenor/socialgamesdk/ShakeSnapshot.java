/*
 * A process-wide singleton, reached through static methods, that connects a game to the SDK.
 * onCreate builds the dialogs, the vibrator and the image loader, then asks SDKClient for the user
 * and game ids and shows a welcome Crouton chosen by the sign of the returned user id. A draggable
 * snapshot button is laid over the game's content; its position lives in static fields, is written
 * to the "data" preferences on release and in onPause, and is restored by onResume. A tap, or
 * takeSnapshot, has the current renderer save an image to a time-stamped file and shows it in the
 * snapshot dialog, while showOrder loads the ranking into the order dialog.
 */
package cn.solvenor.socialgamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.solvenor.socialgamesdk.model.UserGameIds;
import cn.solvenor.socialgamesdk.model.UserType;
import cn.solvenor.socialgamesdk.response.RankingResponse;
import cn.solvenor.socialgamesdk.utils.DeviceConfig;
import cn.solvenor.socialgamesdk.utils.L;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;

public class ShakeSnapshot {
	/**
	 * Mode used by init to open the "userdatas" preferences; it is public and not final, so a
	 * caller can change it before onCreate.
	 */
	public static int SHARE_MODE = Context.MODE_APPEND;
	private SnapshotRenderer mSnapshotRenderer;
	private Activity mSnapshotActivity;
	// The game's Activity from onCreate; a score sent before the ids are known signs in with it.
	private Activity mGameActivity;
	private Vibrator mVibrator;
	private View mSnapshotView;

	private SnapshotDialog mSnapshotDialog;
	private OrderDialog mOrderDialog;

	/**
	 * Created lazily by getInstance and then shared by every static entry point.
	 */
	private static ShakeSnapshot instance = null;
	private String appKey;
	public static void setIds(UserGameIds data){
		getInstance().saveUserAndGameIds(data);
	}
	/**
	 * The user type follows the sign of userId: "42" gives IS_LAIWAN_USER, "0" gives
	 * NOT_LAIWAN_USER and "-1" gives NOT_INSTALL_LAIWAN. A null or non-numeric id makes
	 * Integer.parseInt throw NumberFormatException, which nothing here catches.
	 */
	private void saveUserAndGameIds(UserGameIds data) {
		userDatas = data;
		int myuserid = Integer.parseInt(data.userId);
		if(myuserid > 0) {
			myType = UserType.IS_LAIWAN_USER;
		}else if(myuserid == 0) {
			myType = UserType.NOT_LAIWAN_USER;
		}else {
			myType = UserType.NOT_INSTALL_LAIWAN;
		}
		
	}
	private UserType myType;
	 
	/**
	 * Starts as an empty UserGameIds, so the static getters can read its fields before setIds
	 * without dereferencing null.
	 */
	private UserGameIds userDatas = new UserGameIds();

	/**
	 * Any exception, such as onDestroy before onCreate leaving mSnapshotDialog null, is printed
	 * and skips the remaining steps, including the order dialog's dismissal.
	 */
	private void destroy() {
		try {
			mVibrator = null;
			mSnapshotDialog.dismiss();
			mSnapshotDialog = null;
			if (mOrderDialog != null) {
				mOrderDialog.dismiss();
				mOrderDialog = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * The name joins the year, the zero-based Calendar month, the day of month and the 12-hour
	 * HOUR with no separators, then the target's hashCode. The same target within the same hour
	 * therefore gets the same path and overwrites the earlier file. The fallback branch needs
	 * mSnapshotActivity to be set.
	 */
	private String getFilePath(Object target) {
		Calendar cal = Calendar.getInstance();
		String date = "" + cal.get(Calendar.YEAR) + cal.get(Calendar.MONTH)
				+ cal.get(Calendar.DAY_OF_MONTH) + cal.get(Calendar.HOUR);
		L.i("======name ="+date);
		String filePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + date + target.hashCode() + ".jpg";
		} else {
			filePath = mSnapshotActivity.getFilesDir() + "/" + date
					+ target.hashCode() + ".jpg";
		}
		return filePath;
	}

	public static String getDeviceId() {
		return getInstance().userDatas.deviceId;
	}

	public static String getPlayingGameId() {
		return getInstance().userDatas.playingGameId;

	}

	public static String getTK() {
		return getInstance().userDatas.tk;
	}

	public static String getUserId() {
		return getInstance().userDatas.userId;
	}

	public static String getGameId() {
		return getInstance().userDatas.gameId;
	}

	public static int getRangMode() {
		return getInstance().userDatas.rankMode;
		
	}

	public static String getAppKey() {
		return getInstance().appKey;
	}

	/**
	 * The score is sent with the ids stored by setIds and with the Activity saved in onCreate.
	 */
	public static void sendGameScore(int scene, String sceneName, int level,
			String levelName, int score, String scoreName) {
		getInstance().sendScoreData(scene, sceneName, level, levelName, score,
				scoreName);
	}

	private void sendScoreData(int scene, String sceneName, int level,
			String levelName, int score, String scoreName) {
		L.d("deviceId= " + userDatas.deviceId + " gameId = " + userDatas.gameId
				+ " userId = " + userDatas.userId + " scene = " + scene
				+ " level = " + level + " score = " + score);
		SDKClient.sendGameScore(mGameActivity, scene, sceneName, level,
				levelName, score, scoreName, userDatas.deviceId, userDatas.gameId,userDatas.userId);
	}

	private static ShakeSnapshot getInstance() {
		if (instance == null) {
			instance = new ShakeSnapshot();
		}
		return instance;
	}

	/**
	 * Only the first configuration takes effect, because an already-initialised ImageLoader is
	 * left alone. LIFO order loads the most recently requested image first.
	 */
	public void initImageLoader(Activity activity) {
		if (!ImageLoader.getInstance().isInited()) {
			L.d("++AppInitializer initImageLoader");
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.avatar_bg).build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					activity)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.defaultDisplayImageOptions(defaultOptions)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new WeakMemoryCache())
					.memoryCacheSize(10 * 1024 * 1024)
					.discCacheSize(20 * 1024 * 1024)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.build();
			ImageLoader.getInstance().init(config);
		} else {
			L.d("imageLoader already initialized");
		}
	}

	/**
	 * Steps run in order inside one try block, so an exception from an early step leaves the later
	 * fields, such as appKey and mGameActivity, unset. The id callback runs after this method has
	 * returned.
	 */
	private void init(final Activity activity, String appKey) {
		try {
			mSnapshotDialog = new SnapshotDialog(activity);
			mVibrator = (Vibrator) activity
					.getSystemService(Context.VIBRATOR_SERVICE);
			mOrderDialog = new OrderDialog(activity);
			this.appKey = appKey;
			mGameActivity = activity;
			initImageLoader(activity);
			SharedPreferences user = activity.getSharedPreferences(
					"userdatas", SHARE_MODE);
			
			L.i("getDisplayResolution = "+DeviceConfig.getDisplayResolution(activity)+"   getDpi = "+DeviceConfig.getDpi(activity));
			// The stored device id is only logged; nothing else in this method uses it.
			String devId = user.getString("deviceId", null);
			
			L.i("device id = "+devId);
			
			SDKClient.getUserIdandGameId(activity,new GetIdsSuccessedCallback() {
				
				@Override
				public void onSuccess(UserGameIds code) {
					if(activity != null && code != null){
						L.i("getUserIdandGameId = "+code.userId);
						
						// A negative id offers the install prompt, zero offers the bind prompt,
						// and a positive id shows the user's name and head picture.
						int userid = Integer.parseInt(code.userId);
						if(userid < 0){
							Crouton toast = SnapshotUtils.buildButtonCrouton(activity, "欢迎来玩游戏", "成为\"来玩\"会员,还可以和大家PK!",R.drawable.install_btn, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									SnapshotUtils.downloadLaiwanFromPopup(activity);
								}
							});
							toast.show();
							
							
						}else if(userid == 0){
							Crouton toast = SnapshotUtils.buildButtonCrouton(activity, "你还是无名氏", "赶紧绑定\"来玩\",做有头有脸玩家!",R.drawable.bind_btn,new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									SnapshotUtils.downloadLaiwanFromPopup(activity);
									
								}
							});
							toast.show();
							
							
						}else{
							Crouton toast = SnapshotUtils.buildHeadCrouton(activity,code.getUserName(),"欢迎和大家一起来玩",code.headerPic);
							toast.show();
							
						}
					
					}
				}
				
				@Override
				public void onFailure(String content) {
					// The failure text returned by SDKClient is appended to the message shown.
					Style croutonStyle = SnapshotUtils.getToastStyle();
					Crouton.makeText(activity, "登陆失败"+content, croutonStyle).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These fields are static, so a single button and its last left and top margins, in pixels,
	 * are shared across Activities.
	 */
	private static ImageButton snap_button;
	private static int buttonLastX;
	private static int buttonLastY;

	/**
	 * Builds a full-screen transparent RelativeLayout that holds the button and adds it to the
	 * Activity's content; projCont must be an Activity because of the casts. With no saved
	 * position on a 1080x1920 screen, the button starts at (930, 480): 150 px in from the right
	 * edge and a quarter of the way down.
	 */
	public static void addSnapButton( final Context projCont)
	{		
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			 RelativeLayout.LayoutParams btparams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout overlay = new RelativeLayout(projCont);
			overlay.setBackgroundColor(Color.TRANSPARENT);
			
			snap_button = new ImageButton(projCont);
			snap_button.setBackgroundColor(Color.TRANSPARENT); 
			snap_button.setImageResource(R.drawable.snapicon);
			overlay.addView(snap_button,btparams);
			
		    DisplayMetrics dm = projCont.getResources().getDisplayMetrics();
		    
		    final int screenWidth = dm.widthPixels;
		    final int screenHeight = dm.heightPixels;
		 
		    
		    Log.i("TAG", "screenWidth:" + screenWidth + ", screenHeight"+ screenHeight );
		    
		    SharedPreferences sharedata = projCont.getSharedPreferences("data", Context.MODE_PRIVATE);
		    
		    buttonLastX = sharedata.getInt("buttonx", screenWidth - 150);
		    buttonLastY = sharedata.getInt("buttony", screenHeight / 4);
		
		    // snap_button already belongs to projCont at this point, so setButtonPos only sets
		    // margins and does not call back into this method. The margins go into btparams, which
		    // the button received from overlay.addView.
		    setButtonPos(buttonLastX, buttonLastY, projCont);
		    
		              
		    snap_button.setOnTouchListener(new View.OnTouchListener() {
		      // lastX and lastY hold the previous raw point, used for per-move deltas; startX and
		      // startY hold the press point, used to detect a tap.
		      int lastX;
		      int lastY;
		      int startX;
		      int startY;
		      
		      @Override
		      public boolean onTouch(View v, MotionEvent event)
		      {
		        final int action = event.getAction();
		        
		        Log.i("TAG", "Touch:" + event.getRawX() + ", " + event.getRawY());
		        
		        switch (action) {
		        case MotionEvent.ACTION_DOWN:
		          startX = lastX = (int)event.getRawX();
		          startY = lastY = (int)event.getRawY();
		          break;
		        case MotionEvent.ACTION_MOVE:
		          int dx = (int) event.getRawX() - lastX;
		          int dy = (int) event.getRawY() - lastY;
		          
		          // The button's current bounds are shifted by the finger's movement since the
		          // previous event.
		          int left = v.getLeft() + dx;
		          int bottom = v.getBottom() + dy;
		          int right = v.getRight() + dx;
		          int top = v.getTop() + dy;

		          Log.i("TAG", "left = " + v.getLeft() +" top = " + v.getTop() + 
		        		       " right = " + v.getRight() + " bottom = " + v.getBottom());
		          
		          Log.i("TAG", "view : l = " + left + ", b = " + bottom +
		        		        " r = " + right + " t = " + top + 
		        		        " dx = " + dx + " dy = " + dy + 
		        		        " lastX = " + lastX + " lastY = " + lastY);
		          
		          // keep the button inside the screen
		          if (left < 0) {
		        	  left = 0;
		        	  right = left + v.getWidth();
		          }
		 
		          if (top < 0) {
		        	  top = 0;
		        	  bottom = top + v.getHeight();
		          }
		          
		          // Example: with a button 120 px wide on a 1080 px screen, a right edge of 1100
		          // is clamped to 1080, which moves the left edge to 960.
		          if (right > screenWidth) {
		        	  right = screenWidth;
		        	  left = right - v.getWidth();
		          }
		          
		          if (bottom > screenHeight) {
		        	  bottom = screenHeight;
		        	  top = bottom - v.getHeight();
		          }
		          Log.i("TAG", "v.layout = " + left + ", " + top + ", " + right + ", " + bottom );
		          setButtonPos(left, top, projCont);
		          buttonLastX = left;
		          buttonLastY = top;

		          lastX = (int) event.getRawX();
		          lastY = (int) event.getRawY(); 
		          break;
		          
		        case MotionEvent.ACTION_UP:
		          saveButtonPos(buttonLastX, buttonLastY, projCont);
		          
		          // a release close to the press point counts as a tap
		          if (Math.abs(event.getRawX() - startX) < 5 &&
		              Math.abs(event.getRawY() - startY) < 5 ) {
		        	  ShakeSnapshot.takeSnapshot((Activity)projCont);
		          }
		          
		          break;
		        }
		        // Returning false passes each event on to the button's own touch handling.
		        return false;
		      }

		    });
		    
		    ((Activity)projCont).addContentView(overlay,
		    				params);
		}
	
	private static void setButtonPos(int x, int y, final Context projCont) 
	{
		// Lets onResume create the button on first use, and anew in another Activity (as after a
		// rotation), whose button takes the old one's place.
		if (snap_button == null || snap_button.getContext() != projCont) {
			if (snap_button != null)
				((ViewGroup) snap_button.getParent().getParent()).removeView((View) snap_button.getParent());
			addSnapButton(projCont); 
			return;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) 
					snap_button.getLayoutParams();
		
		// Without existing layout params, fresh wrap-content params carry the margins.
		if (params == null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		
		params.leftMargin = x;
		params.topMargin = y;
		Log.i("TAG", "setButtonPos :" + x + ", " + y);
		
		
		snap_button.setLayoutParams(params);
		Log.i("TAG", "snap_button left = " + snap_button.getLeft() +" top = " + snap_button.getTop() + 
 		       " right = " + snap_button.getRight() + " bottom = " + snap_button.getBottom());
	}
	
	private static void saveButtonPos(int x, int y, final Context projCont)
	{
		SharedPreferences sharedata = ((Activity)projCont).getSharedPreferences("data", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedata.edit();
	    editor.putInt("buttonx", x);
	    editor.putInt("buttony", y);
	    // commit writes to disk synchronously before returning.
	    editor.commit();
	    
	    Log.i("TAG", "saveButtonPos :" + x + ", " + y);
	}

	/**
	 * Returns false while the snapshot dialog is showing; every other case returns true.
	 */
	private boolean isSensorEnabled() {
		boolean result = true;
		if (this.mSnapshotDialog != null && this.mSnapshotDialog.isShowing()) {
			result = false;
		} else if (mSnapshotView != null || mSnapshotActivity != null
				|| mSnapshotRenderer != null) {
			result = true;
		}
		return result;
	}

	public static void onCreate(Activity activity, String appKey) {
		getInstance().init(activity, appKey);
	}

	public static void onDestroy() {
		getInstance().destroy();
	}

	/**
	 * Stores the last drag position, so a new Activity or a later launch can restore it.
	 */
	public static void onPause(Context projCont) {
		saveButtonPos(buttonLastX, buttonLastY,projCont);
	}

	/**
	 * Creates the button in projCont, or moves an existing one there, at the last stored margins.
	 */
	public static void onResume(final Context projCont) {
		Log.i("TAG", "onResume");
		setButtonPos(buttonLastX, buttonLastY, projCont);
	}

	/**
	 * Needs mSnapshotActivity to be set, as showOrder does. When online, the undimmed dialog is
	 * sized to 90% of the width and 80% of the height, so a 1080x1920 display gives 972x1536.
	 */
	private void onOrderTrigger() {

		if (!DeviceConfig.isOnline(this.mSnapshotActivity)) {
			Style croutonStyle  = new Style.Builder().build();
			Crouton.makeText(mSnapshotActivity, "网络连接不成功，请先核实网络设置是否正常吧", croutonStyle).show();
		}else{
			
			Window dialogWindow = mOrderDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();

			lp.dimAmount = 0.0F;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) mSnapshotActivity
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);

			lp.height = (int) (displayMetrics.heightPixels * 0.8);
			lp.width = (int) (displayMetrics.widthPixels * 0.9);
			dialogWindow.setAttributes(lp);

			final String filePath = getFilePath(mOrderDialog);

			mOrderDialog.setImagePath(filePath);
			// Clears any earlier ranking before the dialog is shown; the response fills it in
			// later.
			mOrderDialog.setData(null);
			mOrderDialog.show();
			SDKClient.getGameRanking(this.mSnapshotActivity,
					userDatas.deviceId,
					userDatas.gameId, userDatas.userId,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(Throwable error, String content) {
							L.d(content);
						}

						@Override
						public void onSuccess(int statusCode, String content) {
							RankingResponse rankingResponse = SDKClient.ParserJSON(
									RankingResponse.class, content);
							L.d(content);

							L.d("device id = "+getInstance().userDatas.deviceId);
							// Only a response that parses and reports success updates the dialog.
							// If the user's own rank is not found, a notice is shown, but the
							// ranking is still displayed.
							if (rankingResponse != null && rankingResponse.success) {
								if (!rankingResponse.verifyMyRank(getInstance().userDatas.deviceId,getInstance().userDatas.userId)) {
									Crouton toast = SnapshotUtils.buildHeadCrouton(mSnapshotActivity,"暂时未获得你的成绩","先去玩会游戏再回来吧",null);
									toast.show();
									
								}
								mOrderDialog.setData(rankingResponse);
							}
						}
					});

		}
	}

	/**
	 * Only the renderer source produces an image; a set activity or view alone leads to the log
	 * branch. BitmapFactory.decodeFile returns null if save wrote no readable file at filePath.
	 */
	private void onSnapshotTrigger() {
		if (mSnapshotRenderer != null) {
			final String filePath = getFilePath(mSnapshotRenderer);
			mSnapshotRenderer.setFilePath(filePath);
			mSnapshotRenderer.save();
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			mSnapshotDialog.setImageBitmap(bitmap, filePath);
			mSnapshotDialog.show();
			
		}else{
			L.i("this.mSnapshotRenderer == null");
		}

	}

	public static void onStop() {
	}

	/**
	 * Both ends are inclusive: random(1, 3) scales Math.random() by 3 and truncates, giving 0 to
	 * 2, then adds 1 to give 1 to 3.
	 */
	private int random(int min, int max) {
		return (int) (Math.random() * (max - min + 1)) + min;

	}

	private void setActivity(Activity activity) {
		this.mSnapshotActivity = activity;
	}

	private void setRenderer(SnapshotRenderer renderer) {
		L.i("setRenderer");
		this.mSnapshotRenderer = renderer;
	}

	/**
	 * Each setSnapshot method sets one source and clears the other two.
	 */
	public static void setSnapshotActivity(Activity activity) {
		L.i("setSnapshotActivity");
		getInstance().setView(null);
		getInstance().setActivity(activity);
		getInstance().setRenderer(null);
	}

	public static void setSnapshotRenderer(SnapshotRenderer renderer) {
		L.i("setSnapshotRenderer");
		getInstance().setRenderer(renderer);
		getInstance().setActivity(null);
		getInstance().setView(null);
	}

	public static void setSnapshotView(View view) {
		L.i("setSnapshotView");
		getInstance().setActivity(null);
		getInstance().setView(view);
		getInstance().setRenderer(null);
	}

	private void setView(View view) {
		this.mSnapshotView = view;
	}

	/**
	 * Sets the activity, which getFilePath uses as a fallback directory, but leaves any renderer
	 * in place, since the renderer does the capture.
	 */
	public static void takeSnapshot(Activity activity) {
		getInstance().setActivity(activity);
		getInstance().onSnapshotTrigger();
	}

	public static void showOrder(Activity activity) {
		getInstance().setActivity(activity);
		getInstance().onOrderTrigger();
	}

	public static void takeSnapshot(View view) {
		getInstance().setView(view);
		getInstance().onSnapshotTrigger();
	}

	/**
	 * Vibrates for 500 ms. Any exception, including a null mVibrator after onDestroy, is printed.
	 */
	private void vibrate() {
		if (mVibrator != null) {
			
		}
		try {
			mVibrator.vibrate(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
