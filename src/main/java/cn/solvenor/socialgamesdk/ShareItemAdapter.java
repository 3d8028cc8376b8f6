/*
 * Turns a list of string-keyed maps into rows of the shareinfo_item layout, one row per map. Each
 * map supplies "installed" as an Integer, where 0 shows the download icon, "img" as a Drawable,
 * "name", and an optional "desc" whose absence hides the description area. Rows are recycled
 * through a Viewholder stored as the row's tag, which looks up each child view once, on first
 * access, through overridable id getters.
 */
package cn.solvenor.socialgamesdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareItemAdapter
                            extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Resources res;

    /**
     * setData only replaces this reference; the list is redrawn only after notifyDataSetChanged is
     * called.
     */
    List<HashMap<String, Object>> listData;
    
	private ListView listView;
	private Context mContext;

    public ShareItemAdapter(Context context, List<HashMap<String, Object>> list){
		mContext = context;
		inflater = LayoutInflater.from(context);
        listData = list;
        res = context.getResources();
    }

    public void setListView(ListView listView)
    {
    	this.listView = listView;
    }
    public List<HashMap<String, Object>> getData(){
    	return listData;
    }
    public void setData(ArrayList<HashMap<String , Object>> data){
    	listData = data;
    }
    public int getCount() {
        return listData.size();
    }

    /**
     * Returns the position rather than the map; callers read rows through getData().get(position).
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (listData.size() == 0){
			return null;
		}		
		
		HashMap<String, Object> info = listData.get(position);
		Viewholder holder = null;
		// A recycled row already carries its Viewholder as its tag, so its child views are not
		// looked up again.
		if (convertView == null){
			convertView = inflater.inflate(getLayoutId(), null , false);
			holder = new Viewholder(convertView);
		}else {
			holder = (Viewholder)convertView.getTag();
		}
		
		
		// "installed" must hold an Integer; a missing entry throws NullPointerException and any
		// other type throws ClassCastException.
		int installed = ((Integer)info.get("installed")).intValue();
		holder.setDownloadImageVisibile(installed == 0);
		holder.getImage().setImageDrawable((Drawable)info.get("img"));
		holder.getNameText().setText((String)info.get("name"));
		String desc = (String) info.get("desc");
		Log.i("test","name = "+info.get("name")+" installed="+installed);
		// Visibility is reset on every call, because a recycled row may have had its description
		// hidden for an earlier item.
		holder.getDescLaytout().setVisibility(View.VISIBLE);
		if( desc != null)
			holder.getDescText().setText(desc);
		else
			holder.getDescLaytout().setVisibility(View.GONE);
		
		return convertView;
	}
	
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}
	
	/**
	 * Subclasses can override these ids, but download_img and desc_layout stay fixed, so a
	 * replacement layout must still contain them.
	 */
	public int getLayoutId(){
		return R.layout.shareinfo_item;
	}
	
	public int getImageId(){
		return R.id.icon_img;
	}
	public int getNameTextId(){
		return R.id.name_txtview;
	}
	public int getDescTextId(){
		return R.id.desc_txtview;
	}
	
	
	protected class Viewholder{
		private ImageView thumbImage = null;
		private TextView nameText = null;
		private ImageView downloadImage = null;
		private TextView descText = null;
		private View base = null;
		private LinearLayout descLayout = null;
		
		Viewholder(View view) {
			base = view;
			base.setTag(this);
			this.downloadImage = (ImageView)base.findViewById(R.id.download_img);
		}
		
		public void setDownloadImageVisibile(boolean isshow){
			if (isshow){
				this.downloadImage.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the icon's space, so rows stay aligned whether or not the item
				// is installed.
				this.downloadImage.setVisibility(View.INVISIBLE);
			}
		}
		
		public final ImageView getImage() {
			if (thumbImage == null){
				thumbImage = (ImageView)base.findViewById(getImageId());
			}
			
			return thumbImage;
		}
		
		public final TextView getNameText() {
			if (nameText == null){
				nameText = (TextView)base.findViewById(getNameTextId());
			}
			
			return nameText;
		}
		public final TextView getDescText() {
			if (descText == null){
				descText = (TextView)base.findViewById(getDescTextId());
			}
			
			return descText;
		}
		public final LinearLayout getDescLaytout() {
			if (descLayout == null){
				descLayout = (LinearLayout)base.findViewById(R.id.desc_layout);
			}
			
			return descLayout;
		}
	}
}
