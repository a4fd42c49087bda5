package com.pelnorex.rccRed.conversation_list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.R;

import java.util.ArrayList;

public class StarredOptionList_Adapter extends BaseAdapter {
	private ArrayList<StarredOption> _arrayList;
	private LayoutInflater _mInflater;
	private Context _context;
	private StarredOption _optionObj;
	
	private static class ViewHolder {
		public TextView chinNameView;
		public ImageView photoView;
		public TextView noOfUnreadView;
	}
	
	public StarredOptionList_Adapter(Context context,
			ArrayList<StarredOption> arrayList) {
		_mInflater = LayoutInflater.from(context);
		_arrayList = arrayList;
		_context = context;
	}
	
	public void setNewDatasource(ArrayList<StarredOption> _newArrayList) {
		_arrayList = _newArrayList;
	}
	
	@Override
	public int getCount() {
		synchronized (_arrayList) {
			return _arrayList.size();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		synchronized (_arrayList) {
			return _arrayList.get(position);
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		try {
			_optionObj = (StarredOption) getItem(pos);
			// When convertView is not null, we can reuse it directly, there is
			// no
			// need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = _mInflater.inflate(R.layout.starredoption_list_row,
						null);
	
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.chinNameView = (TextView) convertView
						.findViewById(R.conversation_list_row.ChinName);
				holder.photoView = (ImageView) convertView
						.findViewById(R.conversation_list_row.Photo);
				holder.noOfUnreadView = (TextView) convertView
						.findViewById(R.conversation_list_row.Unread);
	
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
	
			// Bind the data efficiently with the holder.
			holder.chinNameView.setText(_optionObj.getTitle());
	
			if (!_optionObj.getTitle().equals(""))
				holder.chinNameView.setVisibility(View.VISIBLE);
			else
				holder.chinNameView.setVisibility(View.GONE);
	
			if (_optionObj.getUnread() <= 0)
				holder.noOfUnreadView.setVisibility(View.GONE);
			else {
				holder.noOfUnreadView.setText(_optionObj.getUnread() + "");
				holder.noOfUnreadView.setVisibility(View.VISIBLE);
			}
	
			holder.photoView.setImageDrawable(_context.getResources().getDrawable(_optionObj.getIcon()));
	
		} catch (Exception e) {
			Log.d("starredOptionAdapter", "starredOptionAdapter " + e.getMessage());
		}
		return convertView;
	}

	public synchronized void update() {
		notifyDataSetChanged();
	}
}
