/*
 * Feeds a list view with one row per PersonObj from the list given at construction, inflating
 * search_user_row only when no recycled view is passed in. Each getView call binds the names,
 * description and a group or user icon, then starts a StaffImage_Downloader for that person's ID.
 * The list is held by reference, so the owner changes it and then calls update to redraw.
 */
package com.pelnorex.rccRed.search_user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class SearchUser_Adapter extends BaseAdapter
{
    private LayoutInflater _mInflater;
    private ArrayList<PersonObj> _personList = null;
    private PersonObj _person = null;
    private Context _context = null;
    private TextView _chinNameView = null;
    private TextView _engNameView = null;
    private TextView _positionView = null;
    private ImageView _photoView = null;
    
    protected SearchUser_Adapter(Context context,ArrayList<PersonObj> personList)
    {
        super();
        // The caller's list is kept as is, not copied, so getCount and getItem always read its
        // current contents.
        this._personList = personList;
        this._mInflater = LayoutInflater.from(context);
        this._context = context;
    }
    
    @Override
    public int getCount()
    {
        return this._personList.size();
    }
    
    @Override
    public Object getItem(int pos)
    {
        return this._personList.get(pos);
    }
    
    @Override
    public long getItemId(int pos)
    {
        // Row IDs are just positions, so an ID changes whenever the list is reordered.
        return pos;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parentView)
    {
        // These row fields are overwritten on every call, so they only describe the row bound
        // last.
        this._person = (PersonObj) this.getItem(pos);
        if (convertView == null)
        {
            convertView = this._mInflater.inflate(R.layout.search_user_row, null);
        }
        this._chinNameView = (TextView) convertView.findViewById(R.id.Search_User_Row_ChinName_TV);
        this._engNameView = (TextView) convertView.findViewById(R.id.Search_User_Row_EngName_TV);
        this._positionView = (TextView) convertView.findViewById(R.id.Search_User_Row_Position_TV);
        this._photoView = (ImageView) convertView.findViewById(R.id.Search_User_Row_Photo);
        
        this._chinNameView.setText(_person.getChinName());
        // The getChinName line is hidden when its value is empty so the row collapses, and VISIBLE
        // is set again otherwise because a recycled view may have been hidden for an earlier
        // person.
        if (this._person.getChinName().equals(""))
        {
            this._chinNameView.setVisibility(View.GONE);
        } else
        {
            this._chinNameView.setVisibility(View.VISIBLE);
        }
        this._engNameView.setText(this._person.getName() + " " + this._person.getLastName());
        this._positionView.setText(this._person.getDescription());
        if (this._person.getType() == PersonObj.TYPE_GROUP)
        {
            this._photoView.setBackgroundResource(R.drawable.group_icon);
        } else
        {
            this._photoView.setBackgroundResource(R.drawable.user_icon);
        }
        // Clearing the image and tagging the view with this person's ID before the task starts
        // keeps a recycled row from showing the previous person's picture.
        this._photoView.setImageURI(null);
        this._photoView.setTag(this._person.getUserID());
        this.setPhoto(this._person.getUserID(), this._photoView);
        
        return convertView;
    }
    
    protected void update()
    {

        this.notifyDataSetChanged();

    }
    
    private void setPhoto(String userID, ImageView photoView)
    {
        synchronized (photoView)
        {
            // people found in the directory need not be contacts
            new StaffImage_Downloader(userID, photoView, null, false).execute();
        }
    }

}
