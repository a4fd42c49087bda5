/*
 * Draws one row per group member, each with a check box tied to the matching entry in a selection
 * list shared with the activity. Whether the boxes show is asked of the context on every getView,
 * so a redraw after the activity changes mode is enough to show or hide them. Clicking a box flips
 * the flag for that position and mirrors it on the box.
 */
package com.pelnorex.rccRed.show_contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnorex.rccRed.AsyncTask.StaffImage_Downloader;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class ShowGroupMember_Adapter extends BaseAdapter
{
    private LayoutInflater _mInflater;
    private ArrayList<PersonObj> _contactList;
    private ArrayList<Boolean> _isSelectedArray;
    private Context _context = null;
    private String _userID = null;
    
    public ShowGroupMember_Adapter(Context context, ArrayList<PersonObj> arrayList, ArrayList<Boolean> isSelectedArray,
            Boolean isAllowToRemoveMember, String userID)
    {
        super();
        this._mInflater = LayoutInflater.from(context);
        this._contactList = arrayList;
        this._isSelectedArray = isSelectedArray;
        this._context = context;
        this._userID = userID;
    }
    
    @Override
    public int getCount()
    {
        return this._contactList.size();
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public Object getItem(int position)
    {
        return this._contactList.get(position);
    }
    
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            
            convertView = this._mInflater.inflate(R.layout.group_member_list_row, null);
            
        }
        PersonObj person = (PersonObj) this.getItem(pos);
        
        if (person != null)
        {
            
            TextView chinNameView = (TextView) convertView.findViewById(R.id.Group_Member_List_Row_ChinName_TV);
            TextView engNameView = (TextView) convertView.findViewById(R.id.Group_Member_List_Row_EngName_TV);
            TextView positionView = (TextView) convertView.findViewById(R.id.Group_Member_List_Row_Position_TV);
            ImageView photoView = (ImageView) convertView.findViewById(R.id.Group_Member_List_Row_Photo);
            
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.Group_Member_List_Row_CheckBox);
            
            // Reads flag pos, so the selection list must hold at least as many entries as the
            // member list or get throws IndexOutOfBoundsException.
            checkBox.setChecked(this._isSelectedArray.get(pos));
            // The box shows only in remove mode and never on the row of the user ID given at
            // construction, so users cannot select themselves; INVISIBLE rather than GONE keeps
            // the row layout the same in both modes.
            if (this.getIsAllowToRemoveMember() && !this._userID.equals(person.getUserID()))
            {
                checkBox.setVisibility(View.VISIBLE);
            } else
            {
                checkBox.setVisibility(View.INVISIBLE);
            }
            
            // A new listener is set on every bind, so a recycled box flips the flag of its current
            // position and not the one it was first made for.
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowGroupMember_Adapter.this._isSelectedArray.set(pos,
                            !ShowGroupMember_Adapter.this._isSelectedArray.get(pos));
                    ((CheckBox) v).setChecked(ShowGroupMember_Adapter.this._isSelectedArray.get(pos));
                }
            });
            
            if (person.getType() == PersonObj.TYPE_GROUP)
            {
                photoView.setBackgroundResource(R.drawable.group_icon);
            } else
            {
                photoView.setBackgroundResource(R.drawable.user_icon);
            }
            // Clearing the image and tagging the view with this member's ID keeps a recycled row
            // from showing the previous member's picture.
            photoView.setImageURI(null);
            photoView.setTag(person.getUserID());
            this.setPhoto(person.getUserID(), photoView);
            chinNameView.setText(person.getChinName());
            // An empty getChinName value hides its line; otherwise the line is made visible again,
            // since a recycled row may have been hidden.
            if (!person.getChinName().equals(""))
            {
                chinNameView.setVisibility(View.VISIBLE);
            } else
            {
                chinNameView.setVisibility(View.GONE);
            }
            engNameView.setText(person.getName() + " " + person.getLastName());
            positionView.setText(person.getDescription());
        }
        return convertView;
        
    }
    
    private boolean getIsAllowToRemoveMember()
    {
        boolean isAllowed = false;
        // Any exception, including a ClassCastException when the context is not a
        // ShowGroupMember_Activity, leaves the answer false, so the check boxes stay hidden.
        try
        {
            isAllowed = ((ShowGroupMember_Activity) this._context).getIsAllowToRemoveMember();
        } catch (Exception e)
        {
            
        }
        return isAllowed;
    }
    
    public void update()
    {

        this.notifyDataSetChanged();

    }
    
    private void setPhoto(String userID, ImageView photoView)
    {
        // group members come from the server's directory and need not be contacts
        new StaffImage_Downloader(userID, photoView, null, false).execute();
    }
    
}
