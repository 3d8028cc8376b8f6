/*
 * Shows a ranking dialog. setData inflates one row per RankingResponse entry into a scrollable
 * list, marks the user's own row, and then posts a runnable that scrolls to that row. Taps on
 * avatars, action icons and buttons launch activities of an external app by explicit class name,
 * passing JSON strings in the "jsonip" extra. When that app is absent, they fall back to install
 * prompts built by SnapshotUtils. The share button captures the dialog layout to the file given by
 * setImagePath and hands that path to ShareListDlgBuilder, so setImagePath must be called before
 * sharing.
 */
package cn.solvenor.socialgamesdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.solvenor.socialgamesdk.response.RankingResponse;
import cn.solvenor.socialgamesdk.utils.DeviceConfig;
import cn.solvenor.socialgamesdk.utils.L;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Ranking dialog. It lists RankingResponse rows and scrolls to the user's own row. It opens
 * screens in the cn.solvenor.android app by explicit class name and shows an install prompt when
 * that app is missing.
 */
public class OrderDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener{

	private Activity mContext;
	private ImageView mCancelButton;
	private Button mShareButton;
	/**
	 * Target file for the screenshot and for the shared stream. It stays null until setImagePath
	 * is called, and saveImage and share both build a File from it.
	 */
	private String mImagePath;
	/**
	 * Latest data from setData, read by mScrollToMyRow, so setting it to null turns the scroll
	 * into a no-op.
	 */
	private RankingResponse myRanking;
	private ScrollView scrollview;
	static  private final Style INFINITE = new Style.Builder().setImageResource(R.drawable.toast_left_icon).setBackgroundDrawable(R.drawable.tip_bkg).build();
    /**
     * The crouton stays until it is hidden.
     */
    static private final Configuration CONFIGURATION_INFINITE = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();

	private Crouton infiniteCrouton;
	/**
	 * Row view of the user's own entry, assigned in setData only when myRankIndex exceeds 3. The
	 * scroll uses its measured height as the height of every row.
	 */
	private View my_itemview;
	private final Handler mHandler = new Handler();

	/**
	 * Scrolls so the user's row sits at the top, assuming all rows are the same height: with rows
	 * 120 px tall and myRankIndex 5, it scrolls to y = 600.
	 */
	private Runnable mScrollToMyRow = new Runnable() {

		@Override
		public void run() {
			if (myRanking != null && myRanking.myRankIndex >= 0 && my_itemview != null) {
				L.i("------- scroll = " + my_itemview.getMeasuredHeight() * (myRanking.myRankIndex + 1) );
				scrollview.scrollTo(0, my_itemview.getMeasuredHeight() * myRanking.myRankIndex);
			}
		}
	};	
	
	public OrderDialog(Activity context) {
		super(context, R.style.MyDialogStyle);
		mContext = context;
		
		// Lets touches outside the dialog's bounds pass to the windows behind it instead of being
		// consumed by the dialog.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// The content view must be set before the findViewById calls below. The share, cancel,
		// invite, scroll view and read-more views are used without null checks, so the layout has
		// to provide them.
		setContentView(R.layout.order_dialog_layout);

		// remember views
		mShareButton = (Button) findViewById(R.id.snapshot_share_button);
		mCancelButton = (ImageView) findViewById(R.id.snapshot_cancel_button);

		mShareButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);

		scrollview = (ScrollView)findViewById(R.id.ranking_list_scrollview);
		
		Button invitebutton = (Button)findViewById(R.id.orderdlg_yaoqin_button);
		invitebutton.setOnClickListener(this);
		
		Button messagebutton = (Button)findViewById(R.id.orderdlg_message_button);
		// The message and back buttons may be absent from the layout, so their listeners are
		// attached only when the views are found.
		if (null != messagebutton) {
			messagebutton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					messageOnClick__Event(v);
				}
			});
		}
		
		Button backbutton = (Button)findViewById(R.id.orderdlg_back_button);
		if (null != backbutton) {
			backbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancel();
				}
			});
		}
		
		ImageView readmore_imgview = (ImageView) findViewById(R.id.readmore_imgview);
		readmore_imgview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				readmoreOnClick__Event(v);
			}
		});
		
		
		// Routes cancel events to onCancel, which dismisses the dialog.
		setOnCancelListener(this);
	}
	
	/**
	 * Opens the external game-player screen. With playing game id 12, package com.example.game and
	 * app name Demo, the extra is {"g":12,"p":"com.example.game","n":"Demo"}. If the activity
	 * cannot be found, the install prompt is shown instead.
	 */
	private void readmoreOnClick__Event(View view) {
		try {
			Intent newintent = new Intent();
			newintent.setClassName("cn.solvenor.android", "cn.solvenor.android.activity.GamePlayerActivity");
			String extraStr = "{\"g\":" + ShakeSnapshot.getPlayingGameId() + ",\"p\":\"" + DeviceConfig.getPackageName(mContext) + "\",\"n\":\"" + SnapshotUtils.getAppName(mContext) + "\"}";
			newintent.putExtra("jsonip", extraStr);
			mContext.startActivity(newintent);
		} catch (ActivityNotFoundException e) {
			showTipForInstallLaiwan();
		}
	}
	
	/**
	 * Opens the external message screen with no extras, or shows the install prompt if that
	 * activity cannot be resolved.
	 */
	public void messageOnClick__Event(View view)
	{
		try {
			Intent newintent = new Intent();
			newintent.setClassName("cn.solvenor.android", "cn.solvenor.android.activity.MessageActivity");
			mContext.startActivity(newintent);
		} catch (ActivityNotFoundException e) {
			showTipForInstallLaiwan();
		}
	}
	/**
	 * Builds a crouton whose install button calls SnapshotUtils.downloadLaiwanFromPopup. A
	 * positive user id selects the second title and text, while zero or a negative id keeps the
	 * first. The user id must parse as a decimal integer, otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	private void showTipForInstallLaiwan() {
		int myuserid = Integer.parseInt( ShakeSnapshot.getUserId() );
		String title = "你还是无名氏";
		String desc = "安装绑定\"来玩\"会员,查看更多玩家动态!";
		if ( myuserid > 0 ) {
			title = "操作失败";
			desc = "先安装\"来玩\"到最新版本!";
		}
		final Crouton toast_tip = SnapshotUtils.buildButtonCrouton( mContext, title, desc, R.drawable.install_btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SnapshotUtils.downloadLaiwanFromPopup( mContext );
			}
		});
		toast_tip.show();
	}
	
	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}
	
	
	/**
	 * Maps ranks 1, 2 and 3 to their crown drawables and every other rank, including zero and
	 * negatives, to 0. For example, rank 2 gives R.drawable.second and rank 7 gives 0, which
	 * setData treats as a plain row.
	 */
	private int getLevelImgResId(int level) {
		int imgid = 0;
		if (level <= 3) {
			if (level == 1) {
				imgid = R.drawable.first;
			} else if (level == 2) {
				imgid = R.drawable.second;
			} else if (level == 3) {
				imgid = R.drawable.third;
			}
		}
		
		return imgid;
	}
	
	/**
	 * Rebuilds the list from ranking.code in array order, first removing earlier rows so that
	 * repeated calls don't stack them. A null ranking only clears myRanking and leaves the views
	 * as they were. Each rNum and the current user id must be decimal integers.
	 */
	public void setData(RankingResponse ranking) {
		myRanking = ranking;
		
		if (null != ranking) {
			// Captured once here, so the click handlers below use the user id as it was when the
			// list was built.
			final int myuserid = Integer.parseInt( ShakeSnapshot.getUserId() );
			TextView tips_txtview = (TextView)findViewById(R.id.orderdlg_tips_text_view);
			if (null != tips_txtview) {
				tips_txtview.setVisibility(View.GONE);
			}
			
			LinearLayout rankingList = (LinearLayout) findViewById(R.id.ranking_list_layout);
			rankingList.removeAllViews();
			
			for (int i = 0; i < ranking.code.length; ++ i) {
				int rNum = Integer.parseInt(ranking.code[i].rNum);
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View itemview = null;
				
				// Ranks 1 to 3 get the crown layout with its badge image, and all other ranks use
				// the plain item layout.
				int levelImgResId = getLevelImgResId(rNum);
				if (levelImgResId > 0) {
					itemview = inflater.inflate(R.layout.ordercrown_item_layout, null);
					ImageView level_imgview = (ImageView)itemview.findViewById(R.id.level_imgview);
					if (null != level_imgview) {
						level_imgview.setImageResource(levelImgResId);
					}
				} else {
					itemview = inflater.inflate(R.layout.order_item_layout, null);
				}
				
				ImageView head = (ImageView)itemview.findViewById(R.id.head_breviarypic);
				final String headurl = ranking.code[i].headerPic;
				// Avatar loading is skipped for null or empty URLs, leaving the layout's own image
				// in place.
				if (null != headurl && headurl.length() > 0) {
					ImageLoader.getInstance().displayImage(ranking.code[i].headerPic, head);						
				}
				
				final String name = ranking.code[i].name;
				final String userid = ranking.code[i].userId;
				head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent newintent = new Intent();
							newintent.setClassName("cn.solvenor.android", "cn.solvenor.android.activity.UserActivity");
							// The name and avatar URL are escaped by JSONObject.quote, with a null
							// value becoming the string "null". The user id is inserted unquoted
							// as a JSON number.
							String extraStr = "{\"u\":" + userid + ",\"n\":" + JSONObject.quote(String.valueOf(name)) + ",\"r\":" + JSONObject.quote(String.valueOf(headurl)) + "}";
							newintent.putExtra("jsonip", extraStr);
							mContext.startActivity(newintent);
						} catch (ActivityNotFoundException e) {
							showTipForInstallLaiwan();
						}
					}
				});
				
				TextView name_txtview = (TextView)itemview.findViewById(R.id.name_txtview);
				if (null != name_txtview) {
					name_txtview.setText(name);
				}
				
				TextView order_txtview = (TextView)itemview.findViewById(R.id.order_txtview);
				if (null != order_txtview) {
					order_txtview.setText(rNum + "");
				}
				
				TextView rank_txtview = (TextView)itemview.findViewById(R.id.rank_txtview);
				if (null != rank_txtview) {
					rank_txtview.setText(ranking.code[i].getRankString(ShakeSnapshot.getRangMode()));
				}
				
				ImageView rightimg = (ImageView)itemview.findViewById(R.id.pk_imgview);
				if (null != rightimg) {
					
					final String destUserId = ranking.code[i].userId;
					
					// On the user's own row, the ids "0" and "-1" show the fill-info icon, which
					// opens the external friend screen. Any other id hides the icon but keeps its
					// layout space.
					if (i == ranking.myRankIndex) {
						if (ranking.code[i].userId.equals("0")) {
							rightimg.setImageResource(R.drawable.fillinfo);
							rightimg.setOnClickListener(new View.OnClickListener() { 
								@Override
								public void onClick(View v) {
									jumpSolvenorFriendFragment();
								}
							});
						} else if (ranking.code[i].userId.equals("-1")) {
							rightimg.setImageResource(R.drawable.fillinfo);
							rightimg.setOnClickListener(new View.OnClickListener() { 
								@Override
								public void onClick(View v) {
									jumpSolvenorFriendFragment();
								}
							});
						} else {
							rightimg.setVisibility( View.INVISIBLE );
						}
						// Only an own row past index 3 is stored for the scroll runnable.
						if (ranking.myRankIndex > 3) {
							my_itemview = itemview;
						}
						// Highlights the user's own row with a distinct background.
						LinearLayout ly = (LinearLayout)itemview.findViewById(R.id.border_layout);
						if (null != ly) {
							ly.setBackgroundResource(R.drawable.dialog_list_me);
						}
					}
					else {
						// The target id travels in the view tag and is parsed only when the icon
						// is tapped.
						rightimg.setTag(destUserId);
						rightimg.setOnClickListener(new View.OnClickListener() { 

							@Override
							public void onClick(View v) {
								// Without a positive user id, the request is refused and the
								// install prompt is shown.
								if (myuserid < 1) {
									final Crouton toast_tip = SnapshotUtils.buildButtonCrouton( mContext, "发起请求失败", "安装绑定\"来玩\"会员,可以和大家一起来玩!", R.drawable.install_btn, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											SnapshotUtils.downloadLaiwanFromPopup( mContext );
										}
									} );
									toast_tip.show();
								} else {
									int destid = Integer.parseInt((String)v.getTag());
									// A positive target id goes to SDKClient.sendPKAction and
									// sendPKDataToServer. A zero or negative id shows a try-later
									// notice instead.
									if (destid > 0) {
										SDKClient.sendPKAction(mContext, destUserId, ShakeSnapshot.getTK(), ShakeSnapshot.getPlayingGameId());
										SDKClient.sendPKDataToServer( ShakeSnapshot.getUserId(), ShakeSnapshot.getGameId(), userid);
										
									} else {
										final Crouton crouton = SnapshotUtils.buildHeadCrouton(mContext, "请稍候再试", "该玩家深陷在游戏里!", null);
										crouton.show();
									}
								}
							}
						});						
					}
				}
				if (null != itemview) {
					rankingList.addView(itemview);
				}
			}
			
			// Posted rather than run directly, so the scroll happens on a later turn of the main
			// looper, after all new rows have been added.
			mHandler.post(mScrollToMyRow);
		}
	}

	private String getAppName()
    {
        String str;
        try
        {
            str = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.loadLabel(mContext.getPackageManager()).toString();
			if (null == str) {
				str = "";
			}
        } catch (PackageManager.NameNotFoundException e){
			while (true) {
				e.printStackTrace();
			}
		}
		return str;
    }

    /**
     * 获取图片类型
     */
    private String getImageType() {
        // Picks the MIME type from the path's ending: "shot.jpg" gives image/jpeg, "shot.png"
        // gives image/png, and a null path gives null.
        if (mImagePath != null) {
            return mImagePath.endsWith("jpg") ?
                    "image/jpeg" : "image/png";
        } else {
            return null;
        }
    }

    /**
     * Goes straight to dismiss rather than through the base Dialog cancel path.
     */
    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    /**
     * onClick分发函数
     */
    @Override
    public void onClick(View view) {

        // Dispatches by view id to share, back or invite, and ignores clicks from any other view.
        int id = view.getId();
        if (id == R.id.snapshot_share_button) {
            customShareListDlg();
        } else if (id == R.id.snapshot_cancel_button) {
            OnClick_Back(view);
        } else if (id == R.id.orderdlg_yaoqin_button) {
            invite();
        }
    }

    /**
     * 返回按钮响应函数
     */
    public void OnClick_Back(View view) {
        cancel();
    }

    private void message() {
	}
    
	/**
	 * Users without a positive id are sent to the friend screen instead. Others open the friend
	 * list; for user 42 and game 7, the extra begins {"t":3,"u":{"u":42},"g":{"g":7,...}},
	 * followed by the package and app name.
	 */
	private void invite() {
		if (Integer.parseInt(ShakeSnapshot.getUserId()) < 1) {
			jumpSolvenorFriendFragment();
		} else {
			try {
				Intent newintent = new Intent();
				newintent.setClassName("cn.solvenor.android",
						"cn.solvenor.android.activity.FriendListActivity");
				String extraStr = "{\"t\":3,\"u\":{\"u\":"
						+ ShakeSnapshot.getUserId() + "},\"g\":{\"g\":"
						+ ShakeSnapshot.getPlayingGameId() + ",\"p\":\""
						+ DeviceConfig.getPackageName(mContext) + "\",\"n\":\""
						+ SnapshotUtils.getAppName(mContext) + "\"}}";
				newintent.putExtra("jsonip", extraStr);
				mContext.startActivity(newintent);
			} catch (ActivityNotFoundException e) {
				final Crouton toast_tip = SnapshotUtils.buildButtonCrouton(
						mContext, "发起请求失败", "安装绑定\"来玩\"会员,查看更多玩家动态!",
						R.drawable.install_btn, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								SnapshotUtils.downloadLaiwanFromPopup(mContext);
							}
						});
				toast_tip.show();
			}
		}
	}

    /**
     * Sends the file at mImagePath through the system chooser, with the MIME type from
     * getImageType. mImagePath must already be set, since new File(null) throws
     * NullPointerException.
     */
    public void share() {
        // 启动系统分享选择框
        Intent localIntent = new Intent(Intent.ACTION_SEND);
        localIntent.setType(this.getImageType());
        localIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(mImagePath)));
        localIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        localIntent.putExtra(Intent.EXTRA_TEXT, getAppName() + "截图");
        mContext.startActivity(Intent.createChooser(localIntent, "分享到"));
    }
	
	/**
	 * Opens the external main screen with a startFragmentId extra. If that activity cannot be
	 * found, it shows the install prompt, using the second title and text only when the user id
	 * string is exactly "0".
	 */
	public void jumpSolvenorFriendFragment() {
		try {
			Intent newIntent = new Intent();
			newIntent.setClassName("cn.solvenor.android", "cn.solvenor.android.activity.SolvenorActivity");
			// fragment id inside the 来玩 app
			newIntent.putExtra("startFragmentId", 2131230854);
			mContext.startActivity(newIntent);
			
		} catch (ActivityNotFoundException e) {
			String title = "你还是无名氏";
			String desc = "安装绑定\"来玩\"会员,查看更多玩家动态!";
			if (ShakeSnapshot.getUserId().equals("0")) {
				title = "操作失败";
				desc = "先安装\"来玩\"到最新版本!";
			}
			
			final Crouton toast_tip = SnapshotUtils.buildButtonCrouton( mContext, title, desc, R.drawable.install_btn, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SnapshotUtils.downloadLaiwanFromPopup( mContext );
				}
			});
			toast_tip.show();
		}
	}
	
	
	/**
	 * Captures the orderrelative_layout view into a bitmap and writes it to mImagePath.
	 */
	private void saveImage() {
        RelativeLayout v = (RelativeLayout)findViewById(R.id.orderrelative_layout);
        LinearLayout bottom = (LinearLayout)findViewById(R.id.orderdlg_bottom_layout);
        // The bottom bar is hidden during the capture so it is left out of the image, then shown
        // again right after.
        bottom.setVisibility(View.INVISIBLE);

        // Turning the cache off and on again discards any earlier cached bitmap, so
        // buildDrawingCache renders the current state.
        v.setDrawingCacheEnabled(false);
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap tosavepic = v.getDrawingCache(false);
        bottom.setVisibility(View.VISIBLE);
        // A null bitmap is only logged, and no file is written.
        if (null == tosavepic) {
            Log.i("test","image null!!!!!");
        } else {
            File picture = new File(mImagePath);

			// Overwrites mImagePath with a JPEG at quality 100; the stream is closed on failure too.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picture))) {
				tosavepic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

	public void customShareListDlg() {
		// Saves the screenshot first, so the file is current before its path is passed to
		// ShareListDlgBuilder.
		saveImage();
		ShareListDlgBuilder.showDialog(mContext, mImagePath);
	}

	@Override
	public void show() {
		super.show();
	}
	
	
}
