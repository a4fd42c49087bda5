/*
 * Shows the members of one group in a list and lets an admin of a non-corporate group pick members
 * to remove. onCreate reads the group and permission extras, builds the adapter over two shared
 * lists (the members and one selection flag per member) and starts a ShowContact_ConnectTask that
 * is handed the member list. Results come back as broadcasts: a successful member load rebuilds
 * the flags and redraws, a successful delete reloads the members, and both close the waiting
 * dialog. The title-bar button enters remove mode, and confirm or cancel leaves it.
 */
package com.pelnorex.rccRed.show_contact;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnorex.rccRed.AsyncTask.Group_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.ShowContact_ConnectTask;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.rc_object.PersonObj;

import java.util.ArrayList;

public class ShowGroupMember_Activity extends ListActivity
{
    private String _userID = null;
    private String _groupID = null;
    private String _groupName = null;
    /**
     * Defaults to true when the intent lacks this extra, which hides the remove button and keeps
     * getIsAllowToRemoveMember false.
     */
    private Boolean _isCorpGroup = null;
    private Boolean _isUserAllowToAdmin = false;
    private Boolean _isAllowToRemoveMember = false;
    private LinearLayout _popoutMenuLayout = null;
    private ImageButton _rightImageBtn = null;
    /**
     * Parallel to _arrayOfGroupMember: flag i belongs to member i, and updateAdapter keeps the two
     * the same length.
     */
    private ArrayList<Boolean> _isSelectedArray = null;
    private ArrayList<PersonObj> _arrayOfGroupMember = null;
    private ShowGroupMember_Adapter _showGroupMemberAdapter = null;
    private ShowGroupMember_BroadCastRceiver _receiver = null;
    private ProgressDialog _progressDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this._userID = ((MainApplication) this.getApplication()).getUserID();
        this._groupID = this.getIntent().getStringExtra(RcEnum.INTENT_EXTRA_GROUP_ID);
        this._groupName = this.getIntent().getStringExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME);
        this._isCorpGroup = this.getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_CORPGROUP, true);
        this._isUserAllowToAdmin = this.getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_USER_ALLOW_TO_ADMIN, false);
        
        this.setContentView(R.layout.group_member_list);
        this._popoutMenuLayout = (LinearLayout) this.findViewById(R.id.group_member_list_popout_menu);
        
        this.initializeTitleBar();
        this.initializePopOutMenu();
        
        this._arrayOfGroupMember = new ArrayList<PersonObj>();
        this._isSelectedArray = new ArrayList<Boolean>();
        // Both lists go in by reference, so the adapter sees every later change the activity makes
        // to them.
        this._showGroupMemberAdapter = new ShowGroupMember_Adapter(this, this._arrayOfGroupMember, this._isSelectedArray,
                this._isAllowToRemoveMember, this._userID);
        this._receiver = new ShowGroupMember_BroadCastRceiver();
        
        this.initialize();
        
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so it is registered
        // once however often the screen pauses and resumes.
        this.registerReceiver();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        this.unregisterReceiver(this._receiver);
    }
    
    private void initializeTitleBar()
    {
        TextView headTitleTV = (TextView) this.findViewById(R.id.TitleBar_HeaderTitleTV);
        headTitleTV.setText(this._groupName);
        
        // Only a user who may administer a non-corporate group gets the button that enters the
        // remove mode, as in the news list's delete mode.
        this._rightImageBtn = (ImageButton) this.findViewById(R.id.TitleBar_RightImageBtn);
        if (this._isUserAllowToAdmin && !this._isCorpGroup)
        {
            this._rightImageBtn.setVisibility(View.VISIBLE);
            this._rightImageBtn.setImageResource(R.drawable.delete);
            this._rightImageBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Entering remove mode disables this button until confirm or cancel enables it
                    // again, and the redraw lets the adapter show the check boxes.
                    ShowGroupMember_Activity.this._isAllowToRemoveMember = true;
                    ShowGroupMember_Activity.this._popoutMenuLayout.setVisibility(View.VISIBLE);
                    v.setEnabled(false);
                    ShowGroupMember_Activity.this.updateAdapter();
                }
            });
        }
    }
    
    private void initializePopOutMenu()
    {
        this._popoutMenuLayout.setVisibility(View.GONE);
        Button confirmBtn = (Button) this.findViewById(R.id.group_member_list_confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // removeGroupMember must run before updateAdapter, which resets every flag to
                // false; in the other order nothing would be collected for removal.
                ShowGroupMember_Activity.this.removeGroupMember();
                ShowGroupMember_Activity.this._popoutMenuLayout.setVisibility(View.GONE);
                ShowGroupMember_Activity.this._isAllowToRemoveMember = false;
                ShowGroupMember_Activity.this._rightImageBtn.setEnabled(true);
                ShowGroupMember_Activity.this.updateAdapter();
            }
        });
        
        Button cancelBtn = (Button) this.findViewById(R.id.group_member_list_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Every selection is cleared before leaving remove mode, so the boxes start empty
                // the next time the mode is entered.
                for (int i = 0; i < ShowGroupMember_Activity.this._isSelectedArray.size(); i++)
                {
                    ShowGroupMember_Activity.this._isSelectedArray.set(i, false);
                }
                ShowGroupMember_Activity.this._popoutMenuLayout.setVisibility(View.GONE);
                ShowGroupMember_Activity.this._isAllowToRemoveMember = false;
                ShowGroupMember_Activity.this._rightImageBtn.setEnabled(true);
                ShowGroupMember_Activity.this.updateAdapter();
                
            }
            
        });
    }
    
    private void initialize()
    {
        // The adapter is attached first, so the list is bound to the still empty member list while
        // the load runs.
        this.setAdapter();
        this.showGroupMember();
    }
    
    private void showGroupMember()
    {
        this.makeWaitingDialog();
        // The member list itself is passed to the task; when the GET_GROUP_MEMBER broadcast
        // reports success, the receiver calls updateAdapter.
        new ShowContact_ConnectTask(this, this._groupID, null, ShowContact_ConnectTask.GET_GROUP_MEMBER_TASK, null,
                this._arrayOfGroupMember).execute();
    }
    
    private void updateAdapter()
    {
        // Rebuilds the flags as one false per member, which both sizes them to the current members
        // and clears any selection; for three members the result is [false, false, false]. The
        // adapter reads flag pos for every row, so this has to happen before it draws a newly
        // loaded list.
        synchronized (this)
        {
            this._isSelectedArray.clear();
            for (int i = 0; i < this._arrayOfGroupMember.size(); i++)
            {
                this._isSelectedArray.add(false);
            }
            
            this._showGroupMemberAdapter.update();
        }
    }
    
    private void setAdapter()
    {
        this.setListAdapter(this._showGroupMemberAdapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Individual members open ShowIndividual_Activity and every other type opens
        // ShowGroup_Activity; either way the member's user ID goes under the employee ID extra.
        synchronized (this._arrayOfGroupMember)
        {
            PersonObj person = this._arrayOfGroupMember.get(position);
            Intent intent = null;
            if (person.getType() == PersonObj.TYPE_INDIVIDUAL)
            {
                intent = new Intent(this, ShowIndividual_Activity.class);
            } else
            {
                intent = new Intent(this, ShowGroup_Activity.class);
            }
            intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, person.getUserID());
            this.startActivity(intent);
        }
    }
    
    private void makeWaitingDialog()
    {
        // Any dialog still showing is cancelled first so only one is tracked at a time, and
        // setCancelable(true) lets the user dismiss it before a broadcast arrives.
        this.cancelWaitingDialog();
        this._progressDialog = ProgressDialog.show(this, "", this.getResources()
                .getString(R.string.ProgressDialogStatement), true);
        this._progressDialog.setCancelable(true);
        this._progressDialog.show();
    }
    
    private void cancelWaitingDialog()
    {
        // Does nothing when no dialog was made yet or it is no longer showing.
        if ((this._progressDialog != null) && this._progressDialog.isShowing())
        {
            this._progressDialog.cancel();
        }
    }
    
    private void removeGroupMember()
    {
        synchronized (this)
        {
            ArrayList<String> arrayOfGroupMemToBeRemoved = new ArrayList<String>();
            // Flag i is mapped to member i, which holds as long as the flags were rebuilt after
            // the last load. For members A, B, C with flags [false, true, true], the IDs of B and
            // C are sent.
            for (int i = 0; i < this._isSelectedArray.size(); i++)
            {
                if (this._isSelectedArray.get(i))
                {
                    arrayOfGroupMemToBeRemoved.add(this._arrayOfGroupMember.get(i).getUserID());
                }
            }
            // With nothing selected, no task starts and no dialog appears, so confirm only leaves
            // remove mode.
            if (!arrayOfGroupMemToBeRemoved.isEmpty())
            {
                this.makeWaitingDialog();
                new Group_ConnectTask(this, Group_ConnectTask.DEL_MEMBER_TASK, null, arrayOfGroupMemToBeRemoved,
                        this._groupID, null, null, null, null, null).execute();
            }
        }
    }
    
    /**
     * Corporate groups are never in remove mode whatever the flag says; the adapter calls this for
     * every row to decide whether its check box shows.
     */
    boolean getIsAllowToRemoveMember()
    {
        if (this._isCorpGroup)
        {
            return false;
        } else
        {
            return this._isAllowToRemoveMember;
        }
    }
    
    private void registerReceiver()
    {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.GET_GROUP_MEMBER.getAction());
        mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.DELETE_GROUP_MEMBER.getAction());
        this.registerReceiver(this._receiver, mIntentFilter);
    }
    
    private class ShowGroupMember_BroadCastRceiver extends MyBroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            synchronized (this)
            {
                // The base class handles the intent first, and the broadcast type and result are
                // read only after it.
                super.onReceive(context, intent);
                BroadCastType broadcastType = this.getBroadCastType();
                if (broadcastType != null)
                {
                    if (this.getIsResultOK())
                    {
                        switch (broadcastType)
                        {
                            case GET_GROUP_MEMBER:
                                ShowGroupMember_Activity.this.updateAdapter();
                                break;
                            case DELETE_GROUP_MEMBER:
                                ShowGroupMember_Activity.this.showGroupMember();
                                break;
                            default:
                                break;
                        }
                    } else
                    {
                        // On failure the type's own message is shown and the list is left as it
                        // was.
                        Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes for both handled types whether or not the call succeeded,
                    // so a failure does not leave it showing.
                    switch (broadcastType)
                    {
                        case GET_GROUP_MEMBER:
                        case DELETE_GROUP_MEMBER:
                            ShowGroupMember_Activity.this.cancelWaitingDialog();
                            break;
                        default:
                            break;
                    }
                } else
                {
                    // A broadcast whose type could not be determined only shows a toast, and the
                    // dialog stays up until the user cancels it.
                    Toast.makeText(context, "Error31", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
