package cn.solvenor.socialgamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.solvenor.socialgamesdk.response.ShareChannelResponse;
import cn.solvenor.socialgamesdk.utils.L;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareListDlgBuilder {
	
	/**
	 * Process-wide cache of the last successful channel response. It stays null until a fetch
	 * succeeds, and build and getDisplayItemData need it non-null.
	 */
	private static ShareChannelResponse channelResponse = null;

	/**
	 * The first call requests channels asynchronously and shows the dialog from the success
	 * callback. Later calls show it at once from the cache. A failed request or a response with
	 * success false only logs, so no dialog appears and the next call fetches again.
	 */
	public  static void showDialog(final Context mContext, final String imagePath) {
		if (channelResponse == null) {
			AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
				
				@Override
				public void onFailure(Throwable error, String content) {
					L.d(content);
				}
				
				@Override
				public void onSuccess(int statusCode, String content) {
					ShareChannelResponse tR = SDKClient.ParserJSON(ShareChannelResponse.class, content);
					L.d(content);
					// Only a successful response is cached, so after a failure the cache stays
					// null and the next showDialog retries the request.
					if (tR != null && tR.success) {
						channelResponse = tR;
						build(mContext, imagePath).show();
					}
					
				}
			};
			SDKClient.getShareChannel(ShakeSnapshot.getGameId(), handler);
		}else {
			build(mContext, imagePath).show();
		}
		
		
	}
	
    /**
     * Creates but does not show the dialog. It requires channelResponse to be set, and mContext
     * must be an Activity because the item click casts it for the upload.
     */
    public static AlertDialog build(final Context mContext, final String imagePath) {
    
    	
        List<ResolveInfo> appslist = getShareImageApps(mContext);
        AlertDialog.Builder builder;
        // This two-argument constructor exists only from API 11. On older platforms the call
        // throws NoSuchMethodError and the plain constructor is used instead.
        try {
            builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        } catch (NoSuchMethodError e) {
            L.i("Older SDK, using old Builder");
            builder = new AlertDialog.Builder(mContext);
        }

        LayoutInflater layout = LayoutInflater.from(mContext);
        View shareDlgView = layout.inflate(R.layout.sharedlg_layout, null);
        
        ImageView bannerview = (ImageView) shareDlgView.findViewById(R.id.banner_img);
        
        
        String imgurl = channelResponse.code.pic;
        // A null or empty banner URL hides the banner instead of loading an image.
        if (imgurl != null && imgurl.length() >0 )
        	ImageLoader.getInstance().displayImage(imgurl, bannerview);
        else
        	bannerview.setVisibility(View.GONE);
        
        final String clickurl = channelResponse.code.url;
        // The banner is clickable only when a target URL is configured, and it opens that URL with
        // ACTION_VIEW.
        if (clickurl != null && clickurl.length() >0 )
        	bannerview.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {				  
				  Intent intent = new Intent(Intent.ACTION_VIEW);
				  intent.setData(Uri.parse(clickurl));
				  mContext.startActivity(intent);
				}
			});
        
        
        final ListView sharelist = (ListView) shareDlgView.findViewById(R.id.share_listview);
        // item_maps is in adapter order, so a clicked position indexes it directly.
        final List<HashMap<String, Object>> item_maps = getDisplayItemData(mContext, appslist);
        ShareItemAdapter shareAdapter = new ShareItemAdapter(mContext, item_maps);
        sharelist.setAdapter(shareAdapter);
        
        
        final AlertDialog dlg = builder.create();
        // Zero spacing lets the inflated layout fill the dialog edge to edge.
        dlg.setView(shareDlgView,0,0,0,0);
        
        ImageView closeimg = (ImageView)shareDlgView.findViewById(R.id.closedlg_imgview);
        closeimg.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}   		
        } );
        
        
        sharelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            		HashMap<String, Object> info = item_maps.get(position);
                    L.i("position ="+position +" info = " + info.toString());
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // An explicit component sends straight to the chosen activity instead of
                        // showing the system chooser.
                        ComponentName cn = new ComponentName((String)info.get("packagename"), (String)info.get("activityname"));
                        intent.setComponent(cn);
                        intent.setType(SnapshotUtils.getImageType(imagePath));
                        // The image is passed as a file URI to imagePath, so the target app must
                        // be able to read that path.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "发自来玩的" + SnapshotUtils.getAppName(mContext) + "精美截图");
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only a failed launch of cn.solvenor.android leads to the download and
                        // skips the upload. For any other package the failure is swallowed and the
                        // upload below still runs.
                        if( ((String)info.get("packagename")).equals("cn.solvenor.android")) {
                            // App not installed: offer the download instead
                            SnapshotUtils.downloadLaiwanFromShareDlg(mContext);
                            return;
                        }
                    }
                    L.i("================  activityname path "+ info.get("activityname"));
                    L.i("================  file path "+ imagePath);
                    // Reached after a successful launch, or after a swallowed launch failure for
                    // any package other than cn.solvenor.android. The activity name is sent as the
                    // share channel.
                    SDKClient.uploadPic((Activity)mContext, imagePath, (String)info.get("activityname"),ShakeSnapshot.getDeviceId(),ShakeSnapshot.getGameId(), ShakeSnapshot.getUserId());
                    dlg.dismiss();
            }
        });
        return dlg;
    }

    public static List<ResolveInfo> getShareImageApps(Context context) {
        List<ResolveInfo> ret_list = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> mApps = pManager.queryIntentActivities(intent, 0);

        boolean foundplayings = false;
        for (int i = 0; i < mApps.size(); i++) {
            ResolveInfo resolve = mApps.get(i);
            if (resolve.activityInfo.packageName
                    .equals("cn.solvenor.android")) {
                foundplayings = true;
            }
            ret_list.add(resolve);
        }

        if (!foundplayings) {
            // The placeholder has no label or icon of its own, which is why getDisplayItemData
            // uses the bundled logo for that package. Its empty ApplicationInfo lets loadLabel
            // fall back to the activity name.
            ResolveInfo emptyplayings = new ResolveInfo();
            emptyplayings.activityInfo = new ActivityInfo();
            emptyplayings.activityInfo.applicationInfo = new ApplicationInfo();
            // flags == -1 marks the placeholder for the not-installed app
            emptyplayings.activityInfo.flags = -1;
            emptyplayings.activityInfo.name = "cn.solvenor.android.activity.GameShareActivity";
            emptyplayings.activityInfo.packageName = "cn.solvenor.android";
            ret_list.add(0, emptyplayings);
        }

        return ret_list;
    }

    private static List<HashMap<String, Object>> getDisplayItemData(Context mContext,
            List<ResolveInfo> apps) {
        // Builds one map per app with keys name, desc, img, installed, packagename and
        // activityname. The result has exactly apps.size() slots.
        ArrayList<HashMap<String, Object>> destlist = new ArrayList(
                apps.size());

        // Null slots mark free positions. The first pass fills slots named by the server, and the
        // second pass fills the gaps.
        for( int i = 0; i < apps.size();i++) {
            destlist.add(null);
        }
        PackageManager pManager = mContext.getPackageManager();
        ArrayList<ResolveInfo> addedlist = new ArrayList();
        // Example: apps A, B, C, where the only share entry names B's activity with ord 1. B goes
        // to slot 0, then A fills slot 1 and C fills slot 2.
        for (int j = 0; j < channelResponse.code.share.length; j++) {
            for (ResolveInfo resolve : apps) {
                // Matching is by activity class name only. The break stops at the first matching
                // app, so each share entry places at most one app.
                if (channelResponse.code.share[j].name
                        .equals(resolve.activityInfo.name)) {
                    addedlist.add(resolve);
                    HashMap<String, Object> map = new HashMap();
                    String name = "分享到来玩";
                    // ord is treated as 1-based. A value below 1 or above the app count makes set
                    // throw IndexOutOfBoundsException, and a later entry with the same ord
                    // replaces the earlier one in that slot.
                    int insert_pos = channelResponse.code.share[j].ord;

                    if (resolve.activityInfo.packageName
                            .equals("cn.solvenor.android")) {
                        // A placeholder (flags == -1) is recorded as not installed, while the real
                        // app gets installed 1. Both use the bundled logo and the fixed name.
                        if (resolve.activityInfo.flags == -1) {
                            map.put("installed", new Integer(0));
                        } else
                            map.put("installed", new Integer(1));
                        map.put("img",mContext.getResources().getDrawable(R.drawable.logo));
                    } else {
                        map.put("installed", new Integer(1));
                        name = resolve.loadLabel(pManager).toString();
                        map.put("img", resolve.loadIcon(pManager));
                    }
                    map.put("name", name);
                    // Server-placed entries carry the share text as their description. Apps placed
                    // in the second pass get a null desc.
                    map.put("desc", channelResponse.code.share[j].text);
                    map.put("packagename", resolve.activityInfo.packageName);
                    map.put("activityname", resolve.activityInfo.name);

                    L.i("add insert_pos= "+ insert_pos + " map = " + map.toString());
                    
                    destlist.set(insert_pos - 1, map);
                    break;
                }
            }
        }

        for (ResolveInfo resolve : apps) {
            // addedlist keeps apps placed in the first pass from being added a second time.
            if (!addedlist.contains(resolve)) {
                HashMap<String, Object> map = new HashMap();
                String name = null;
                String desc = null; 
                
                // For the own package this label is replaced below by the fixed name.
                name = resolve.loadLabel(pManager).toString();

                map.put("desc", desc);
                if (resolve.activityInfo.packageName
                        .equals("cn.solvenor.android"))
                {
                    name = "分享到来玩";
                    if (resolve.activityInfo.flags == -1) {
                        map.put("installed", new Integer(0));
                    } else
                        map.put("installed", new Integer(1));
                    map.put("img",mContext.getResources().getDrawable(R.drawable.logo));
                } else {
                    map.put("installed", new Integer(1));
                    map.put("img", resolve.loadIcon(pManager));
                }

                map.put("name", name);
                map.put("packagename", resolve.activityInfo.packageName);
                map.put("activityname", resolve.activityInfo.name);
                int pos = 0;
                // Takes the first empty slot. If none is left, pos stays 0 and slot 0 is
                // overwritten.
                for (int j = 0; j < destlist.size(); j++) {
                    if (destlist.get(j) == null) {
                        pos = j;
                        break;
                    }
                }
                L.i("add pos = "+ pos + " map = " + map.toString());
                destlist.set(pos, map);
            }
        }

        L.i("list = " + destlist.toString());
        return destlist;
    }
	
}
