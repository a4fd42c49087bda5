/*
 * Runs one chat screen for a single contact or a group. It loads the latest page of stored
 * messages into an in-memory list that backs Conversation_Adapter, and loads older pages when the
 * list header is tapped. New text and images are stored through Conversation_SqlHelper first and
 * only then sent, or queued for upload. Broadcasts from the sending and receiving tasks update
 * delivery status and merge incoming messages by time. The message list, the ID list used to skip
 * duplicates, and the per-row selection flags are kept index-aligned. The lifecycle methods skip
 * their teardown and only save or restore the scroll position while the adapter reports a
 * displayed image.
 */
package com.pelnorex.rccRed.conversation_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnorex.rccRed.AsyncTask.RecvMsg_ConnectTask;
import com.pelnorex.rccRed.AsyncTask.SendMsg_ConnectTask;
import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.contact_list.ContactListForShare_Activity;
import com.pelnorex.rccRed.emoji.EmojiEditText;
import com.pelnorex.rccRed.emoji.EmojiSet;
import com.pelnorex.rccRed.emoji.EmojiUtils;
import com.pelnorex.rccRed.gallery.MediaList_Activity;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.main.MainService;
import com.pelnorex.rccRed.main.MainTab;
import com.pelnorex.rccRed.rc_object.LastMsgObj;
import com.pelnorex.rccRed.rc_object.MessageArray;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.rc_object.MyBroadcastReceiver;
import com.pelnorex.rccRed.show_contact.ShowGroup_Activity;
import com.pelnorex.rccRed.show_contact.ShowIndividual_Activity;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Conversation_Activity extends ListActivity implements AdapterView.OnItemLongClickListener
{   
    /**
     * Option-menu item IDs; onOptionsItemSelected switches on these values, and each is also used
     * as the item's group and order in onCreateOptionsMenu.
     */
    private final static int   MENU_SHOW_CONTACT = 0;
    private final static int   MENU_SHOW_MEDIA_LIST = 1;
    private final static int   MENU_GET_MSG = 3;
    private final static int   MENU_SELECT_MULTI_MSG = 4;
    private final static int   MENU_DELETE_ALL_MSG = 5;
    
    /**
     * Application-wide state reached through getApplication(): user and device IDs, the shared
     * database helper, last-message drafts and the image upload waiting list.
     */
    private MainApplication _mainApplication;
    private Conversation_SqlHelper                _conversationDBHelper                    = null;
    private Conversation_Adapter                  _adapter                                    = null;
    
    private String                                                 _userID                                = "";
    private String                                                 _deviceUUID                        = "";
    /**
     * ID of the contact or group being chatted with, taken from the launching intent; it keys
     * every database query and every broadcast filter in this screen.
     */
    private String                                                 _contactPersonID            = "";
    private String                                                 _contactPersonName            = "";
    /**
     * Decides whether the input bar and the attachment button are shown at all; it is fixed in
     * onCreate and never changed afterwards.
     */
    private boolean                                              _isUserAllowToWrite            = false;
    private boolean                                             _isUserAllowToCopy            = false;
    private boolean                                             _isInMultiSelectMode            = false;
    /**
     * Last-message record for this contact, read once in onCreate; it supplies the stored draft
     * that setDraftMsg restores and that saveDraftMsg compares against.
     */
    private LastMsgObj                                          _tLastMsgObj                        ;
    private boolean                                             _isContactPersonAGroup; 
    private TableLayout                                         _shareMediaLayout                        ;
    private LinearLayout                                        _popoutMenuLayout                       ; 
    private ToggleButton                                        _selectAllMsgBtn                          ;
    private Button                                              _addBookmarkBtn                         ;
    private Button                                              _removeBookmarkBtn                      ;
    private Button                                              _deleteMsgBtn                             ;
    private LinearLayout                                        _inputETLayout                      ;
    private EmojiEditText                                              _inputET                                ;
    private TextView                                        _inputWordCountTV                      ;
    private Button                                              _enterBtn                               ;
    
    /**
     * IDs of messages already placed in _messageArray; getUnreadMsgFromDB checks it so that a
     * message fetched twice is inserted only once.
     */
    private ArrayList<String>                                  _messageIDArray                         ;
    /**
     * One flag per entry of _messageArray at the same index, shared with the adapter; the
     * multi-select actions walk it by index to find the chosen messages.
     */
    private ArrayList<Boolean>                                  _isSelectedArray                             ;
    /**
     * The list shown by the adapter; blocks that change it in bulk lock on this object.
     */
    private MessageArray                                        _messageArray                             ;
    private ProgressDialog                               _progressDialog                          ;
    private ConversationBroadCastRceiver                    _receiver                                ;
    
    public  static final int                     RESULT_TAKE_PICTURE                        = 0;
    public  static final int                     RESULT_SELECT_PICTURE                        = 1;
    
    /**
     * Static, so the preview bitmap outlives the dialog that shows it; previewImageDialog recycles
     * the previous one before decoding a new image.
     */
    private static Bitmap                        _myBitmap                                ;
    
    /**
     * Path returned by the take-photo helper, kept until onActivityResult receives
     * RESULT_TAKE_PICTURE and sends the file at this path; onSaveInstanceState keeps it when the
     * screen is recreated while the camera app is in front.
     */
    private     String          curImageUri                     = "";
    private     ListView        _listView                       = null;
    private     View            _listHeaderButton               ;
    
    /**
     * Index of the first visible row and its pixel offset from the top, saved in onPause and
     * restored in onResume while an image is displayed.
     */
    private     int             _listViewIndex;
    private     int             _listViewTop;
    
    /**
     * Page size used both for the first load and for each "load more" from the list header.
     */
    private     int             INITIAL_NUM_OF_MSG_TO_SHOW      = 20;
    /**
     * Only used as the starting value of the text watcher's counter, which is overwritten on the
     * first edit.
     */
    private     int             INPUT_TEXT_QOUTA                = 300;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_main_page);
        if(savedInstanceState != null) curImageUri = savedInstanceState.getString("curImageUri", "");
        _mainApplication = (MainApplication) getApplication();
        Log.d("Conversation_Activity","Conversation_Activity onCreate");
        
        _userID                    = _mainApplication.getUserID();    
        _deviceUUID              = _mainApplication.getUUID();
        _conversationDBHelper    = _mainApplication.getConversationDBHelper();
        
        
        
        _contactPersonID          = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_RECEIVER_ID);
        _contactPersonName        = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME);
        _isContactPersonAGroup        = getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_RECEIVER_A_GROUP, false);
        
        // Groups take write permission from an intent extra (false when absent); a one-to-one chat
        // is writable unless its ID contains "broadcast", so a broadcast channel is read-only.
        _isUserAllowToWrite = _isContactPersonAGroup?getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_WRITE, false):!_contactPersonID.contains("broadcast"); 
        _isUserAllowToCopy = getIntent().getBooleanExtra(RcEnum.INTENT_EXTRA_IS_ALLOW_COPY, false); 
        
        _enterBtn                 = (Button)                findViewById(R.id.conversation_EnterBtn)                  ;
        _inputET                  = (EmojiEditText)               findViewById(R.id.conversation_EditText)                  ;
        _inputWordCountTV         = (TextView)                findViewById(R.id.conversation_wordCounter)               ;
        _inputETLayout            = (LinearLayout)                findViewById(R.id.conversation_edittext_layout) ;
        
        // Caps the visible height of the input box at three lines; the text itself can be longer.
        _inputET.setMaxLines(3);
        
        _popoutMenuLayout                 = (LinearLayout)                findViewById(R.id.conversation_popout_menu)                              ;
        _shareMediaLayout                 = (TableLayout)                findViewById(R.id.conversation_sharemedia_layout)                       ;
        _addBookmarkBtn                   = (Button)                findViewById(R.id.conversation_addBookmarkBtn)                        ;
        _removeBookmarkBtn                 = (Button)                findViewById(R.id.conversation_removeBookmarkBtn)                    ;
        _selectAllMsgBtn                 = (ToggleButton)                findViewById(R.id.conversation_selectAllBtn)                   ;
        _deleteMsgBtn                 = (Button)                findViewById(R.id.conversation_deleteBtn)       ;
        
        // The header view must be added before setListAdapter in initialize(); with a header
        // present every list position is one greater than the message index.
        _listView = getListView();
        _listView.setOnItemLongClickListener(this);
        View       listViewHeader = getLayoutInflater().inflate(R.layout.conversation_list_header, null);
        _listHeaderButton = listViewHeader.findViewById(R.id.btn_conversation_list_header);
        // Tapping the header loads the next older page; see onListViewHeaderClick.
        _listHeaderButton.setOnClickListener(onListViewHeaderClick);
        
        _listView.addHeaderView(listViewHeader);
        
        _messageArray             = new MessageArray(_contactPersonID);
        _messageIDArray = new ArrayList<String>();
        _isSelectedArray = new ArrayList<Boolean>();
        _receiver 	  			  = new ConversationBroadCastRceiver();
        
        // The adapter is created here but attached only in initialize(); it must exist before
        // processSharedIntent, because SendSharedText does nothing while _adapter is null.
        _adapter = new Conversation_Adapter(this, _messageArray, _isContactPersonAGroup, _isSelectedArray);
        _tLastMsgObj        =  _mainApplication.getLastMsgByContactPersonID(_contactPersonID);
        
        // Shared content is saved before the first load. initialize() then runs
        // Conversation_ShowMsgTask, whose onPreExecute clears _messageArray and reloads it from
        // the database, so shared messages appear through that reload.
        processSharedIntent();
        initializeTitleBar();
        initializeInputEditText();
        initializePopOutMenu();
        setDraftMsg();  
        // Keeps the soft keyboard closed on entry even though setDraftMsg may have just filled the
        // input box.
        hideKeyboardLayout();   
        setSendButton();
        createAttachmentOptions();
        initialize();
    } 
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curImageUri", curImageUri);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        try{
            // While the adapter is displaying an image, returning here only restores the scroll
            // position and clears the flag, skipping the chat-partner registration and the fetch.
            if(_adapter != null && _adapter.getHaveDisplayingImage()) {
                resumeListPosition();
                _adapter.resetHaveDisplayingImage();
                
            } else {  
                Log.d("Conversation_Activity","Conversation_Activity onResume");
                // Marks this contact as the active chat while the screen is in front; onPause
                // clears it again with an empty ID.
                _mainApplication.setUserWhoIsChatingWith(_contactPersonID);
                // The flag is set to _isContactPersonAGroup, so for a one-to-one chat it becomes
                // false and the check below starts a fetch of this contact's messages.
                _mainApplication.setIsContactPersonNotificationOn(_isContactPersonAGroup); 
                
                if(!_mainApplication.getIsContactPersonNotificationOn()){
                    recvMsg(_contactPersonID);
                }
            }  
            
        }catch(Exception e){}
    }
    
    @Override
      public void onRestart() {
          super.onRestart();
          // Coming back from another activity reloads the list and re-registers the receiver that
          // onStop removed, unless an image is being displayed.
          if (_adapter == null || !_adapter.getHaveDisplayingImage() ) {
              showMsg();
          }
      }
    
    @Override
    public void onPause() {
    	super.onPause();
        try{
            // The same displaying-image flag as in onResume: only the scroll position is saved,
            // and the draft and active-chat state are left alone.
            if(_adapter!= null && _adapter.getHaveDisplayingImage()) {
                saveCurrentListPosition();
            } else {
                Log.d("Conversation_Activity","Conversation_Activity onPause");
                _mainApplication.setUserWhoIsChatingWith("");
                _mainApplication.setIsContactPersonNotificationOn(false);    
                // Stores the typed text as a draft only when it differs from the last stored
                // draft.
                saveDraftMsg();
            } 
            
        }catch(Exception e){}
        // Runs on every pause so the loading dialog from makeWaitingDialog never stays over a
        // paused screen.
        cancelWaitingDialog();
    }
    
    @Override
    public void onStop() {
    	try{
    	    // Nothing is torn down while an image is displayed, so the receiver stays registered
    	    // and the loaded messages stay in memory.
    	    if(_adapter != null && _adapter.getHaveDisplayingImage()) {
                
            } else {
                if(_receiver != null){
                    // Unregistering balances the registerReceiver call in
                    // Conversation_ShowMsgTask.onPostExecute; an unregistered receiver throws here
                    // and the empty catch absorbs it.
                    unregisterReceiver(_receiver);
                }
                
                if(_messageArray != null)
                {
                    // Both lists are emptied so that the reload after onRestart starts clean and
                    // the ID check does not treat reloaded messages as duplicates.
                    _messageArray.clear();
                    _messageIDArray.clear();
                }
            }
    	}catch(Exception e){}
        
    	super.onStop(); 
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the innermost open panel first: multi-select, then the attachment panel, and
        // only then leaves the chat.
        if(_popoutMenuLayout.getVisibility() == View.VISIBLE)
        {
            hideMultiSelectInterface();
        }
        else if(_shareMediaLayout.getVisibility() == View.VISIBLE)
        {
            _shareMediaLayout.setVisibility(View.GONE);
        }
        else
        {   
            // Leaving always starts the main tab screen and finishes this one, instead of
            // returning to whatever launched the chat.
            Intent i = new Intent(this, MainTab.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            finish();
        }
    }
    
    private void hideKeyboardLayout()
    {   
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
    private void hideKeyboard() 
    {
        try
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() can return null when no view has focus; the resulting exception is
            // caught and the keyboard is left as is.
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){}
    }
    
    private void saveCurrentListPosition()
    {
        _listViewIndex = _listView.getFirstVisiblePosition();
        View v = _listView.getChildAt(0);
        // Storing the first child's top offset as well as its index lets the restore bring back a
        // partly scrolled row at the same pixel position; with no children the offset is 0.
        _listViewTop = (v == null) ? 0 : v.getTop();
    
    }
    
    private void resumeListPosition()
    {
        _listView.setSelectionFromTop(_listViewIndex, _listViewTop);
    }
    
    private void hideMultiSelectInterface()
    {
        // Every selection flag is cleared so the adapter shows no checked rows after leaving
        // multi-select.
        for(int i = 0; i< _isSelectedArray.size(); i++)
        {
            _isSelectedArray.set(i, false);
        }
        
        _popoutMenuLayout.setVisibility(View.GONE);
        if(_isUserAllowToWrite)
        {
            _inputETLayout.setVisibility(View.VISIBLE);
        }
        _isInMultiSelectMode = false;
        setSelectAllBtnState(false);
        // Restores auto-scroll to the newest message, which showMultiSelectInterface turned off
        // while rows were being picked.
        _listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }
    private void showMultiSelectInterface()
    {
        if(!_isInMultiSelectMode)
        {   
            // Auto-scroll is turned off so arriving messages do not move the list while the user
            // is checking rows.
            _listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            // Negating a flag just tested as false always sets it to true; a second call while
            // already in multi-select does nothing.
            _isInMultiSelectMode =! _isInMultiSelectMode;
            _popoutMenuLayout.setVisibility(View.VISIBLE);
            if(_isUserAllowToWrite)
            {
                _inputETLayout.setVisibility(View.GONE);
            }
        }
    }
    
    //to initialize whole title bar
    private void initializeTitleBar()
    {
        LinearLayout headLayout = (LinearLayout) findViewById(R.id.TitleBar_HeadLayout);
        headLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {   
                showContactPersonInfo();
            }
        });
        
        TextView headTitleTV = (TextView) findViewById(R.id.TitleBar_HeaderTitleTV);
        headTitleTV.setText(_contactPersonName);
        
        TextView headTitleUsername = (TextView) findViewById(R.id.TitleBar_HeaderTitleUsername);
        headTitleUsername.setText(_userID);
        
        // Title bar left Button
        ImageButton leftImageBtn = (ImageButton) findViewById(R.id.TitleBar_LeftImageBtn);
        setLeftButtonOfTitleBar(leftImageBtn);
        
        // Title bar right Button
        ImageButton rightImageBtn = (ImageButton) findViewById(R.id.TitleBar_RightImageBtn);
        setRightButtonOfTitleBar(rightImageBtn);
    }
    
    private void setRightButtonOfTitleBar(ImageButton rightImageBtn)
    {
        // A read-only chat gets no attachment button, and the attachment panel is hidden as well.
        if(!_isUserAllowToWrite)
        {
            rightImageBtn.setVisibility(View.GONE);
            _shareMediaLayout.setVisibility(View.GONE);
        }
        else
        {
            rightImageBtn.setVisibility(View.VISIBLE);
            rightImageBtn.setImageResource(R.drawable.attchment);
            rightImageBtn.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {   
                    // The attachment button toggles the panel; Back or picking an option also
                    // hides it.
                    if(_shareMediaLayout.getVisibility() == View.GONE)
                    {
                        _shareMediaLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        _shareMediaLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    
    private void setLeftButtonOfTitleBar(ImageButton leftImageBtn)
    {
        leftImageBtn.setVisibility(View.VISIBLE);
        // The left icon only shows whether the chat is a group or a single person; its click
        // handler does nothing.
        if(_isContactPersonAGroup)
        {   
            leftImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.group_icon));
        }
        else
        {   
            leftImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.user_icon));
        }
        leftImageBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {   
            
            }
        });
    }
    
    //to initialize Input Edit Text
    private void initializeInputEditText(){
        
        // The text watcher and counter are only set up for writable chats; otherwise the whole
        // input bar is hidden.
        if(_isUserAllowToWrite){
            _inputWordCountTV.setText("0");
            _inputET.addTextChangedListener(new TextWatcher() 
            {
                int wordCount = INPUT_TEXT_QOUTA;
                // Guards against recursion: replace() below fires onTextChanged again, which then
                // sees false and skips, and afterTextChanged turns the guard back on.
                boolean isWatcherOn = true;
            
                public void afterTextChanged(Editable s)
                {   
                    // The counter shows the raw length of the editable, so an emoji rendered as an
                    // image span counts as the characters behind that span.
                    wordCount = s.length();
                    _inputWordCountTV.setText(wordCount+"");
                    isWatcherOn = true;
                    
                }
            
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
                public void onTextChanged(CharSequence s, int start, int before, int count) 
                {   
                    if(isWatcherOn && s.length()>0)
                    {
                        isWatcherOn = false;
                        // Only insertions are examined, for example a paste: when 3 characters
                        // replace 0, before is 0 and count is 3, so the new slice from start to
                        // start+3 is checked for emoji tags.
                        if(before < count)
                        {   
                            Editable txt = _inputET.getText();
                            String newtxt = txt.subSequence(start, start+count).toString();
                            if(EmojiUtils.hasTags(newtxt) || newtxt.contains("<img"))
                            {   
                                
                                // Inserted text that holds emoji tags or an img fragment is
                                // swapped in place for the input box's emoji rendering of the same
                                // text.
                                txt.replace(start, start+count, _inputET.getEmojiText(newtxt));
                            }
                        }
                    }
                }
            });
        }
        else
        {
            _inputETLayout.setVisibility(View.GONE);
        }
    }
    
    private void initializePopOutMenu()
    {
        _popoutMenuLayout.setVisibility(View.GONE);
        _selectAllMsgBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                
                // Every flag follows the toggle's new checked state, so one tap either selects or
                // clears all rows.
                for(int i = 0; i< _isSelectedArray.size(); i++)
                {
                    _isSelectedArray.set(i, ((ToggleButton)v).isChecked());
                }
                _isInMultiSelectMode = true;
                updateAdapterSelected();
            }
        });
        
        _addBookmarkBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view)  
            {   
                // Bookmarks every selected message, then leaves multi-select, which clears the
                // selection flags.
                markImportantMultiMsg(true);
                hideMultiSelectInterface();
                
            }
        });  
        
        _removeBookmarkBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view)  
            {   
                markImportantMultiMsg(false);
                hideMultiSelectInterface();
            }
        });  
        
        _deleteMsgBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view)   
            {   
                // Deletion runs before hideMultiSelectInterface, because the selection flags that
                // removeMultiMsg reads are cleared when multi-select closes.
                removeMultiMsg();
                _popoutMenuLayout.setVisibility(View.GONE);
                _inputETLayout.setVisibility(View.VISIBLE);
                _isInMultiSelectMode = false;
                hideMultiSelectInterface();
                
            }
        });  
        
        Button cancelBtn = (Button) findViewById(R.id.conversation_cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                hideMultiSelectInterface();
            }
        }); 
    }
    private void makeWaitingDialog()
    {  
        // Dismissing any earlier dialog first keeps a single loading dialog on screen when the
        // list is reloaded again.
        cancelWaitingDialog();
        _progressDialog = ProgressDialog.show(this,"", getResources().getString(R.string.WaitingToConnectDataBaseStatement), true);
        _progressDialog.setCancelable(true);
        _progressDialog.show() ;
    }
    private void cancelWaitingDialog()
    {   
        if( _progressDialog!=null && _progressDialog.isShowing())
        {
            _progressDialog.cancel();
        }
    }
    private void initialize() 
    {   
        // Attaching the adapter must come after addHeaderView in onCreate; showMsg then fills the
        // list and registers the broadcast receiver.
        setListAdapter(_adapter);
        showMsg();
    }
    //build alertDialog when longClick
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) 
    {
        try
        {   
            // The row id is used as the message index instead of pos, because pos counts the
            // header row that sits above the first message.
            final int position = (int) id;
            AlertDialog.Builder builder = new AlertDialog.Builder(Conversation_Activity.this);
            builder.setTitle(getResources().getString(R.string.builder_action));
                
            final String strRemoveMsg           = getResources().getString(R.string.remove_message);
            final String strCopyMsg             = getResources().getString(R.string.builder_copy);
            final String strShareMsg            = getResources().getString(R.string.builder_share);
            final String strResendMsg           = getResources().getString(R.string.builder_resend);
            final String strSetImportance        = getResources().getString(R.string.builder_setImportance);
                
            ArrayList<String> stringItem = new ArrayList<String>();
                
            // Copy is offered for text only, and in a group only when the intent allowed copying;
            // share follows the same rule but also covers images.
            if( ( !_isContactPersonAGroup || _isUserAllowToCopy )&& !_messageArray.get(position).getIsImage())
                stringItem.add(strCopyMsg);
                
            if(!_isContactPersonAGroup||_isUserAllowToCopy)
            {
                stringItem.add(strShareMsg);
            }
            // Resend is offered only for type 0 messages (the type given to messages created here)
            // whose status is 0; new messages start at status 1.
            if(_messageArray.get(position).getType()==MessageObj.TYPE_BY_PHONE_OWNER && _messageArray.get(position).getStatus() ==MessageObj.STATUS_NOT_SENT )
            {
                stringItem.add(strResendMsg);
            }
            stringItem.add(strSetImportance);
            stringItem.add(strRemoveMsg);
                
            // The dialog needs an array, so the list built above is copied into one in the same
            // order.
            final CharSequence[] items = new CharSequence[stringItem.size()];
            for(int i = 0; i< stringItem.size(); i++)
            {
                items[i] = stringItem.get(i);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int item) 
                {
                    // The chosen row is matched by its label text, so the action is found whatever
                    // subset of options was built.
                    if(items[item].equals(strCopyMsg))
                    {   
                        String content= _messageArray.get(position).getContent();
                        if (_messageArray.get(position).getHasEmoji()){
                            // Stored content keeps emoji as source tags; converting them back to
                            // emoji characters puts readable text on the clipboard.
                            content = EmojiUtils.covertTags(content, EmojiSet.getEmojiScrs(),
                                    EmojiSet.getEmojiCharacters());
                        }
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(content);
                        
                    }
                    else if(items[item].equals(strShareMsg))
                    {   
                        shareMessage(position);
                    }
                    else if(items[item].equals(strRemoveMsg))
                    {
                        removeMsg(position);
                        // removeMsg already refreshes the adapter when the database delete
                        // succeeds; this second update also covers the failure path.
                        updateAdapter();
                        
                    }
                    else if(items[item].equals(strResendMsg))
                    {   
                        resendMsg(position);
                    }
                    else if(items[item].equals(strSetImportance))
                    {   
                        markImportantMsg(position);
                    }
                }
            });
                
            AlertDialog alert = builder.create();
            alert.show();
        }
            
        catch (Exception e)
        {  
            Log.d("Error","Conversation_Activity onItemLongClick");
        } 
        // Returning true consumes the long press so no normal item click follows it.
        return true;
    }
    //click enter
    private void setSendButton()
    {
        _enterBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {   
                try
                {    
                    if(_adapter !=null)
                    {
                        
                        // An empty input box sends nothing but still hides the keyboard below.
                        if(!_inputET.getText().toString().equals(""))
                        {
                            MessageObj msg;
                            long idInDB;
                            Editable newMessage = _inputET.getText();        
                            
                            // Text containing this phrase takes its last three characters as a
                            // count, for example "sys show date 005" gives 5 and sends 5 messages,
                            // each the current formatted date plus an index from 0 to 4; non-digit
                            // endings throw and are caught below.
                            if(newMessage.toString().contains("sys show date"))
                            {              
                                int numtoSend=Integer.valueOf(newMessage.toString().substring(newMessage.toString().length()-3));
                                Log.d("sys show date","sys show date "+ numtoSend);
                                for(int i=0;i<numtoSend;i++)
                                {   
                                    msg  = createNewMsg(RcEnum.DATE_FORMAT.format(new Date())+" " + i);
                                    idInDB = saveMsg(msg);
                                    // -1 from saveMsg means the insert failed and nothing was
                                    // added to the list, so nothing is sent.
                                    if(idInDB != -1)
                                    {
                                        sendMsg(msg, idInDB);
                                        updateAdapter();
                                    }
                                }
                            }
                            else{
                                // Each message is written to the database before it is sent; the
                                // row ID is passed along so the send task can update that row.
                                msg  = createNewMsgFromEditText(newMessage);
                                idInDB = saveMsg(msg);
                                if(idInDB != -1)
                                {
                                    sendMsg(msg, idInDB);
                                    updateAdapter();
                                }
                            }
                            // The input is cleared even when saving failed, so text that was not
                            // stored is lost.
                            _inputET.setText("");
                        } 
                    }
                    hideKeyboard();
                }
                catch (Exception e)
                { 
                    Log.d("Error","Conversation_Activity-EnterBtn");
                }
            }
        });
    }
    
    //check draftMsg  and set in text
    private void setDraftMsg(){
          try{
              // A stored draft is restored only when it is non-empty, so an empty draft never
              // overwrites text set earlier.
              if(_tLastMsgObj!= null && !_tLastMsgObj.getDraftMsg().equals(""))
              {
                  _inputET.setText(_tLastMsgObj.getDraftMsg());                   
              }
          }catch(Exception e){}
    }
    //save DraftMsg if it has changed
    public void saveDraftMsg(){
        // With no last-message record the previous draft counts as empty, so an empty input box
        // writes nothing.
        String oldDrafMsg = "";
        
        if(_tLastMsgObj != null)
        {
            oldDrafMsg = _tLastMsgObj.getDraftMsg();
        }
    
        // getScrText gives the text with emoji as source tags, the same form setDraftMsg later
        // puts back in the box.
        String draftMsg     = _inputET.getScrText();
        if(!draftMsg.equals(oldDrafMsg)){
            _mainApplication.updateLastMsgDraftMsg(_contactPersonID, draftMsg); 
        }
        
    }
    private void processSharedIntent(){
        String sharedText = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_SHARE_TEXT);
        Uri sharedImageUri = (Uri) getIntent().getParcelableExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGE);
        ArrayList<Uri> sharedImageUris = getIntent().getParcelableArrayListExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGES);
        // Only one kind of shared content is handled per launch, in this order: text, then a
        // single image, then a list of images.
        if(sharedText!=null){
            SendSharedText(sharedText);
            // The extra is removed after handling so a later read of this intent does not find the
            // same content again.
            getIntent().removeExtra(RcEnum.INTENT_EXTRA_SHARE_TEXT);
        }else if(sharedImageUri!=null){
            SendSharedImage(sharedImageUri);
            getIntent().removeExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGE);
        }else if(sharedImageUris!=null){
            SendSharedImages(sharedImageUris);
            getIntent().removeExtra(RcEnum.INTENT_EXTRA_SHARE_IMAGES);
        }
    }
    
    private void SendSharedText(String sharedText){
        try{    
            if(_adapter !=null)
            {   
                MessageObj msg;
                long idInDB;
                // Emoji characters in shared text are turned into the source-tag form used for
                // storage, and the message is flagged so that copy and share convert them back.
                if(EmojiUtils.hasTags(sharedText))
                {
                    String content = EmojiUtils.covertTags(sharedText, EmojiSet.getEmojiCharacters(),
                            EmojiSet.getEmojiScrs());
                    
                    msg  = createNewMsg(content);
                    msg.setHasEmoji(true);
                }else{
                    msg  = createNewMsg(sharedText);
                }
                
                idInDB = saveMsg(msg);
                if(idInDB != -1)
                {
                    
                    sendMsg(msg, idInDB);
                    updateAdapter();
                }
            }
            
        }catch(Exception e){ 
            Log.d("Error","Cannot Send Shared Text");
        }
    }
    
    @SuppressWarnings("deprecation")
    private void SendSharedImage(Uri sharedImageUri){
        try{   
            // Shared images are sent without the preview dialog that gallery picks go through.
            String imagePath=this.getImagePathForUploadingImage(sharedImageUri) ;
            if(imagePath != null){
                sendImageAfterUserApproved(imagePath);
            }else{
                String path1 = Uri.decode(sharedImageUri.toString());
                path1=path1.replace("file://","");
                String path2 = sharedImageUri.toString();
                path2=path2.replace("file://","");
                if(path1!=null){
                    sendImageAfterUserApproved(path1);
                }else{
                    sendImageAfterUserApproved(path2);
                }
            }
            
        }catch(Exception e){ 
            // Any failure while resolving or sending is shown to the user as the exception's
            // message.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show(); 
        }
    }
    
    private void SendSharedImages(ArrayList<Uri> sharedImageUris){
        // Each image is sent as its own message, in list order.
        for(Uri uri: sharedImageUris)
        {
            SendSharedImage(uri);
        }
    }
    
    private void shareMessage(int position)
    {   
        // Image messages hold a path or URL in their content, so sharing passes the file on; text
        // messages pass their text.
        if(_messageArray.get(position).getIsImage())
        {
            shareImage(_messageArray.get(position).getContent());
        }
        else
        {
            String content = _messageArray.get(position).getContent();
            if(_messageArray.get(position).getHasEmoji()){
                content = EmojiUtils.covertTags(content, EmojiSet.getEmojiScrs(),
                        EmojiSet.getEmojiCharacters());
            }
            shareText(content);
        }
    }
    
    private void shareImage(String urlInString)
    {   
        try
        {
            String imagePath;
            // Server-hosted images are looked up under their local copy path in the photo
            // directory; any other content is used directly as a file path.
            if(urlInString.contains("ImageStore/") && urlInString.contains("http://media.host.example") ){
                imagePath=getImagePathFromURL(urlInString);
            }else{
                imagePath=urlInString.toString();
            }
            File file = new File(imagePath);
            // Only a file that exists on the device can be shared; otherwise a toast reports that
            // the image was not found.
            if(!file.exists())
            {
                Toast.makeText(this, getResources().getString(R.string.image_is_not_found) , Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Sharing goes to this app's contact picker with a standard send action, not to a
                // system chooser.
                Intent intent = new Intent(this, ContactListForShare_Activity.class);
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(intent);
                
            }
        }
        catch(Exception error)
        {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show(); 
        }
    }
    private void shareText(String message)
    {   
        Intent intent = new Intent(this, ContactListForShare_Activity.class);
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
    }
    
    private void showContactPersonInfo(){
        Intent intent;
        // Groups and single people have different detail screens; both receive the contact ID
        // under the same extra.
        if(!_isContactPersonAGroup)
        {
            intent = new Intent(this, ShowIndividual_Activity.class);   
        }
        else
        {
            intent = new Intent(this, ShowGroup_Activity.class);
        }
        
        intent.putExtra(RcEnum.INTENT_EXTRA_EMPLOYEE_ID, _contactPersonID);
        startActivity(intent); 
    }
    
    private void showMediaList(){
        
        Intent intent = new Intent(this, MediaList_Activity.class);
        intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, _contactPersonID);
        intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, _contactPersonName);
        startActivity(intent);  
    }
    
     private void showMsg()
     {

         // The task's onPreExecute runs at once on the calling thread, so the list is cleared and
         // reloaded before execute returns.
         new Conversation_ShowMsgTask(this).execute();
     }
     
     private boolean getUnreadMsgFromDB()
     {
         int size;
         try{
                 // Messages the application collected as last received for this contact; an empty
                 // result returns false and the caller skips marking them read.
                 ArrayList<MessageObj> tmpMsgArray = _mainApplication.getLastReceiveMsgArray(_contactPersonID);
                 
                 int newMsgCount = 0;
                 if(tmpMsgArray.size() > 0)
                 {
                     // If the newest message is off screen, auto-scroll is switched off so the
                     // merge does not jump the user's view; the posted runnable below switches it
                     // back on.
                     if(_listView.getLastVisiblePosition() < _messageArray.size() -1)
                     {
                         _listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                     }
                     synchronized(_messageArray)
                     {   
                         for(MessageObj receivedMsg :  tmpMsgArray)
                         {
                             // Messages whose ID is already listed are skipped, so a message
                             // delivered twice is shown once.
                             if( !_messageIDArray.contains(receivedMsg.getMsgID()))
                             {
                                 newMsgCount ++;
                                 Date receivedMsgDate = receivedMsg.getSendOrRevTime();
                                 int i = _messageArray.size()-1 ;
                                 // Scans from the newest message back and inserts after the first
                                 // one not later than the arrival. With times [10:00, 10:05,
                                 // 10:10] a message from 10:07 stops at 10:05 (index 1) and goes
                                 // in at index 2.
                                 for(;i>=0 ;i--)
                                 {
                                     Date msgInArrayDate = _messageArray.get(i).getSendOrRevTime();
                                     if(receivedMsgDate.compareTo( msgInArrayDate ) >= 0)
                                     {
                                         _messageArray.add(i+1, receivedMsg);
                                         _messageIDArray.add( receivedMsg.getMsgID());
                                         
                                         break;
                                     }
                                 }
                                 // The loop ran out only if every listed message is later, or the
                                 // list is empty, so the message goes first.
                                 if(i==-1)
                                 {
                                     _messageArray.add(0, receivedMsg);
                                     _messageIDArray.add( receivedMsg.getMsgID());
                                     
                                 }
                             }
                         }
                         updateAdapter();
                         if(newMsgCount > 0){
                             // The toast counts only the messages actually inserted, not the size
                             // of the fetched list.
                             Toast.makeText(_mainApplication, getResources().getString(R.string.have_just_received)  + newMsgCount + getResources().getString(R.string.new_message), Toast.LENGTH_SHORT).show();
                         }
                     }
                     
                     // Posting waits until the list has handled the data change before auto-scroll
                     // is turned back on.
                     _listView.post(new Runnable() {
                       
                       @Override
                       public void run() {
                          _listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                       }
                     });
                     
                     
                 }
                 
                 size = tmpMsgArray.size();
          }
          catch(Exception e)
          { 
              Log.d("Error","Conversation_Activity - getUnreadMsgFromDB");
              return false;
          }
          
          // True means the fetched list held messages, even if all were already shown; the
          // receiver then marks the conversation read.
          if(size > 0)
          {
              return true;
          }
          return false;
     }
     
     public synchronized void updateAdapter()
     {
          if(_adapter != null) _adapter.update();
     }
     public synchronized void updateAdapterSelected()
     {
         if(_adapter != null) _adapter.updateSelected();
     }
     private void initializeArrayList()
     {
         try
         {    
             // Tells the list its data is about to be replaced before the underlying array is
             // cleared.
             _adapter.notifyDataSetInvalidated();
             Log.d("_contactPersonID: ",_contactPersonID);
             // Loads the first page: offset 0, up to INITIAL_NUM_OF_MSG_TO_SHOW messages.
             ArrayList<MessageObj> tmpMsgArray = _conversationDBHelper.getMsgArrayByID(_contactPersonID,0, INITIAL_NUM_OF_MSG_TO_SHOW);
             int i=0;
             
             synchronized(_messageArray)
             {
                 _messageArray.clear();
                 
                 for(; i< tmpMsgArray.size();i++)
                 {
                     
                     _messageArray.add(tmpMsgArray.get(i));
                     _messageIDArray.add(tmpMsgArray.get(i).getMsgID());
                     
                     
                 }
             }
             synchronized(_messageArray)
             {
                 
                 // Selection flags are rebuilt with one false entry per loaded message, keeping
                 // them aligned by index with _messageArray.
                 _isSelectedArray.clear();
                 for(i = 0; i<_messageArray.size(); i++)
                 {
                     _isSelectedArray.add(false);
                 }
             }
         }
         catch(Exception e)
         { 
             Log.d("Error","Conversation_Activity - initializeArrayList");
         }
         
     }
     
     private int showMoreArrayList()
     {
         int currentMsgArraySize = _messageArray.size();
         int listViewSelectionPos = 0 ;
         try
         {
              // The current list size is the offset, so with 20 messages loaded this asks for the
              // next 20 older ones.
              ArrayList<MessageObj> tmpMsgArray = _conversationDBHelper.getMsgArrayByID(_contactPersonID, currentMsgArraySize , INITIAL_NUM_OF_MSG_TO_SHOW);
              int i=0;
              
              synchronized(_messageArray)
              {
                  for(int j=0; j< tmpMsgArray.size();j++)
                  {
                      // Inserting the j-th result at index j places the whole page ahead of the
                      // messages already shown, in the order the database returned them.
                      _messageArray.add( j,tmpMsgArray.get(j));
                      _messageIDArray.add(tmpMsgArray.get(j).getMsgID());
                      
                      
                  }
                  // The number of messages added is also the index where the previously first
                  // message now sits; 15 added means it is now at index 15.
                  listViewSelectionPos = tmpMsgArray.size();
              }
              synchronized(_messageArray)
              {
                  // one unselected entry for each message added in front
                  for(i = 0; i<tmpMsgArray.size(); i++)
                  {
                      // Flags are inserted at the front as well, so they stay aligned with the
                      // messages added at the front.
                      _isSelectedArray.add( i,false);
                  }
              }
         }
         catch(Exception e)
         { 
             Log.d("Error","Conversation_Activity - initializeArrayList");
         }
         return listViewSelectionPos;
         
     }
     
     //Create a new message from inputEditText
     private MessageObj createNewMsgFromEditText(Editable editableText)
     {   
         MessageObj obj = null;
         try
         {   
             // Emoji in the input box are image spans; if any exist, the source-tag text is stored
             // instead of the displayed characters.
             ImageSpan[] images = editableText.getSpans(0, editableText.length(), ImageSpan.class);
             String msgContent = editableText.toString();
             if (images.length > 0) {
                 msgContent = _inputET.getScrText();
                 obj = createNewMsg(msgContent);
                 obj.setHasEmoji(true);
             } else {
                 obj = createNewMsg(msgContent);
                 obj.setHasEmoji(false);
             } 
         }
         catch(Exception e)
         {  
             // Failure gives null, and the later call on the null message throws inside the enter
             // button's catch, which logs and sends nothing.
             obj = null;
         }
         return obj;
     }
     
     //Create a new message
    private MessageObj createNewMsg(String msg_content) {
         MessageObj obj = null;
         try
         { 
         	//Since it is a new message, we should instantiate all variables for the message.
             obj = new MessageObj();
             obj.setContent(msg_content);
             Date sendTime = new Date();
             obj.setSendOrRevTime(sendTime);
             // Type 0 marks a message created on this device; the long-press menu offers resend
             // only for type 0. Status 1 is the starting state; a successful MESSAGE_SENT
             // broadcast moves it to 2.
             obj.setType(MessageObj.TYPE_BY_PHONE_OWNER);
             obj.setStatus(MessageObj.STATUS_SENDING);
             
             UUID msgUuid = UUID.randomUUID();
             // Send type 1 addresses a group and 2 a single person.
             if(_isContactPersonAGroup )
             {
                 obj.setSendType(MessageObj.MESSAGE_SEND_TYPE_GROUP_MESSAGE);
             }
             else
             {
                 obj.setSendType(MessageObj.MESSAGE_SEND_TYPE_PRIVATE_MESSAGE);
             }
             obj.setReceiverID(_contactPersonID);
             obj.setSenderID(_userID);
             // A random UUID becomes the message ID that the broadcasts, the delete and the
             // bookmark calls later use to find this message.
             obj.setMsgID(msgUuid.toString());
         }
         catch(Exception e)
         { 
             
             Log.d("Error","Conversation_Activity- createNewMsg");
             Toast.makeText(this, "Error5", Toast.LENGTH_SHORT).show();
             obj = null;
         }
         return obj;
     }
     
     private void sendMsg(MessageObj msg, long idInDB)
     {  
  
         // The send runs asynchronously; its result comes back as a MESSAGE_SENT broadcast handled
         // by ConversationBroadCastRceiver.
         new SendMsg_ConnectTask(this, SendMsg_ConnectTask.TASK_SEND_MSG, msg, idInDB, _conversationDBHelper).execute();  
     }
     
     private void sendImage(MessageObj msg, long idInDB)
     {     
           // Images are not sent here; they are handed to the application's waiting list with
           // their database row ID.
           _mainApplication.putImagePathToWaitingList(msg, idInDB);    
     }
     
     private void resendMsg(int position)
     {  
         try
         {
             MessageObj msg = _messageArray.get(position);
             // Only a status-0 message is resent; status goes back to 1 in memory and in the
             // database before the send starts.
             if(msg.getStatus() == MessageObj.STATUS_NOT_SENT )
             {   
                 msg.setStatus(MessageObj.STATUS_SENDING);
                 _conversationDBHelper.updateMsgStatus(msg.getIdInDB(), MessageObj.STATUS_SENDING , msg);
                 
                 if(msg.getIsImage()){
                     sendImage(msg, msg.getIdInDB());
                 }else{
                     sendMsg(msg, msg.getIdInDB());
                 }
                 
                 updateAdapter();
             }
         }
         catch(Exception e){}
     }
     
     private long saveMsg(MessageObj msgToSave)
     {
         long idInDB = -1 ;
         try
         {
             // The database insert comes first; the message enters the in-memory lists only when
             // the insert returns a row ID other than -1.
             idInDB =_conversationDBHelper.insertMsgIntoDb(msgToSave, -1L);
             if( idInDB != -1)
             {
                 _messageArray.add(msgToSave);
                 _messageIDArray.add(msgToSave.getMsgID());
                 
             }
         }
         catch(Exception e)
         { 
             Log.d("Error","Conversation_Activity- saveMsg");
             idInDB = -1;
         }
         return idInDB;
     }
     
     private void recvMsg()
     {
         // A manual refresh both asks MainService to receive messages and starts this screen's own
         // fetch for the contact.
         sendBroadCastMsgToMainService();
         recvMsg(_contactPersonID);
     }
     
     private void recvMsg(String contactPersonID)
     {
         // Fetches messages for the given contact in the background.
         new RecvMsg_ConnectTask(this, _mainApplication, _userID, _deviceUUID, contactPersonID, _conversationDBHelper, null).execute();
     }
     
     private void sendBroadCastMsgToMainService()
     {
        Intent intent = new Intent();
        intent.setAction(RcEnum.INTENT_EXTRA_CONVERSATION_MANUAL_RECEIVE_MSG);
        sendBroadcast(intent);
     }
     
     private void removeMsg(int position)
     {
         // if true, remove databased and arrayList
         if( _conversationDBHelper.removeMsg(_messageArray.get(position).getMsgID(), _contactPersonID) != 0)
         {
             _messageArray.remove(position);
             sendDeleteBroadcastMsg();
             updateAdapter();
             Toast.makeText(this, getResources().getString(R.string.remove_message_success), Toast.LENGTH_SHORT).show();
         }
         else
         {
             Toast.makeText(this, getResources().getString(R.string.remove_message_fail), Toast.LENGTH_SHORT).show();
         }
     }
     
     private void removeMultiMsg()
     {
         synchronized(this)
         {
             String msgID;
             int errorCount = 0;
             // First pass deletes each selected message from the database and counts deletes that
             // removed no row.
             for(int i = 0; i < _isSelectedArray.size(); i++)
             {
                 if(_isSelectedArray.get(i)== true)
                 {
                     msgID = _messageArray.get(i).getMsgID();
                     if( _conversationDBHelper.removeMsg(msgID, _contactPersonID) <= 0)
                     {
                         errorCount++;
                         // still stored, so it stays on screen
                         _isSelectedArray.set(i, false);
                     }
                 }
             }
             // The messages deleted leave the on-screen list; if any delete failed, a failure toast
             // is shown as well.
             if(errorCount != 0)
             {
                 Toast.makeText(this, getResources().getString(R.string.remove_message_fail), Toast.LENGTH_SHORT).show();
             }
             // Removing from the end backwards keeps the indices of rows still to be checked
             // from shifting. Selected [1, 3] removes 3 first, so index 1 still names the same
             // message.
             for(int i = _isSelectedArray.size()-1; i >=0; i--)
             {
                 if(_isSelectedArray.get(i)== true)
                 {
                     _messageArray.remove(i);
                     _isSelectedArray.remove(i);
                 }
             }
             sendDeleteBroadcastMsg();
             updateAdapter();
         }
     }
     private void markImportantMultiMsg(boolean setImportant)
     {
         synchronized(this)
         {
             String msgID;
             ArrayList<String> msgIDs = new ArrayList<String>();
             for(int i = 0; i < _isSelectedArray.size(); i++)
             {
                 if(_isSelectedArray.get(i)== true)
                 {
                     msgID = _messageArray.get(i).getMsgID();
                     msgIDs.add(msgID);
                 }
             }
                 int updatedMsgNum =  _conversationDBHelper.updateMsgImportance(msgIDs, setImportant);
                 // Success requires the updated-row count to equal the number of selected IDs; any
                 // shortfall shows the failure toast and leaves the in-memory flags unchanged.
                 if(updatedMsgNum ==  msgIDs.size() )
                 {
                     Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(setImportant? R.string.bookmark_success:R.string.remove_bookmark_success), Toast.LENGTH_SHORT).show();
                     for(int i = _isSelectedArray.size()-1; i >=0; i--)
                     {
                         if(_isSelectedArray.get(i)== true)
                         {
                              _messageArray.get(i).setIsImportant(setImportant);
                         }
                     }
                     
                     updateAdapter();
                 }
                 else
                 {
                      Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(setImportant? R.string.bookmark_fail:R.string.remove_bookmark_fail), Toast.LENGTH_SHORT).show();
                 }
         }
     }
     
     private void markImportantMsg(int position)
     {
         synchronized(this)
         {
             String msgID;
             ArrayList<String> msgIDs = new ArrayList<String>();
             MessageObj msg = _messageArray.get(position);
             msgID = msg.getMsgID();
             // The bookmark toggles: the new value is the opposite of the message's current state,
             // and the in-memory state changes only when exactly one row was updated.
             boolean isImportant = !msg.getIsImportant();
             msgIDs.add(msgID);
                 int updatedMsgNum =  _conversationDBHelper.updateMsgImportance(msgIDs, isImportant);
                 if(updatedMsgNum ==  1 )
                 {
                     Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(isImportant? R.string.bookmark_success:R.string.remove_bookmark_success), Toast.LENGTH_SHORT).show(); 
                     msg.setIsImportant( isImportant );
                     updateAdapter();
                 }
                 else
                 {
                      Toast.makeText(_mainApplication.getApplicationContext(), getResources().getString(isImportant? R.string.bookmark_fail:R.string.remove_bookmark_fail), Toast.LENGTH_SHORT).show();
                 }
         }
     }
     
     private void deleteAllMsg()
     {
         // On success the list is reloaded through showMsg, and other screens are told through the
         // delete broadcast.
         if( _conversationDBHelper.removeAllMsg(_contactPersonID, true) == true)
         {
             showMsg();
             sendDeleteBroadcastMsg();
             Toast.makeText(this, getResources().getString(R.string.remove_message_success), Toast.LENGTH_SHORT).show();
         }
         else
         {
             Toast.makeText(this, getResources().getString(R.string.remove_message_fail), Toast.LENGTH_SHORT).show();
         }
     }
     
     private void sendDeleteBroadcastMsg()
     {
         Intent intent=new Intent();
         // Sent with no extras; it only announces that messages were deleted.
         intent.setAction(MyBroadcastReceiver.BroadCastType.DELETE_MESSAGE.getAction());
         sendBroadcast(intent);
     }
     
     //update the message status
     public void updateMsgStatus(long idInDB, String messageID, String receiverID, short status) 
     {  
         try
         {
             synchronized(_messageArray)
             {
                 //check if the message belong to the contact person
                 if (receiverID.equals(_contactPersonID) ) 
                 {
                     // Searches from the newest message backwards, since recently sent messages
                     // sit at the end, and stops at the first ID match.
                     for(int i = (_messageArray.size()-1) ; i>=0; i--) 
                     {   
                         
                         if(_messageArray.get(i).getMsgID().equals( messageID)) 
                         {   
                             _messageArray.get(i).setStatus(status);
                             updateAdapter();
                             break;
                         }
                     }
                 }
             }
         }
         catch(Exception e){ Log.d("Error","Conversation_Activity- updateMsgStatus");}
     }
     
     @Override
     public boolean onCreateOptionsMenu(Menu menu){
     
     //add menu item      
     menu.add(0, MENU_SHOW_CONTACT , 0, getResources().getString(R.string.menu_show_contact)).setIcon(R.drawable.ic_menu_info_details);
     // Each item uses its own ID as group and order, so the menu shows them in ID order.
     menu.add(1, MENU_SHOW_MEDIA_LIST, 1,getResources().getString(R.string.menu_media_list)).setIcon(R.drawable.ic_menu_info_details);
     menu.add(3, MENU_GET_MSG, 3,getResources().getString(R.string.menu_refresh)).setIcon(R.drawable.ic_menu_refresh);
     menu.add(4, MENU_SELECT_MULTI_MSG, 4 ,getResources().getString(R.string.menu_select_multi_msg)).setIcon(R.drawable.check_box_selector);
     menu.add(5, MENU_DELETE_ALL_MSG, 5,getResources().getString(R.string.menu_delete_all_msg)).setIcon(R.drawable.ic_menu_delete);
     
     
     return super.onCreateOptionsMenu(menu);
 }
    
     
     public boolean onOptionsItemSelected(MenuItem item) {
         
         switch (item.getItemId()) 
         {
             case MENU_SHOW_CONTACT:
                 showContactPersonInfo();
                 break;
             case MENU_SHOW_MEDIA_LIST:
                showMediaList();
                break;
             case MENU_GET_MSG:
                 // The no-argument recvMsg also notifies MainService, unlike the fetch started in
                 // onResume.
                 recvMsg();
                 break;
             
             case MENU_SELECT_MULTI_MSG:
                 showMultiSelectInterface();
                 break;
             case MENU_DELETE_ALL_MSG:
                 deleteAllMsg();
                 break;
             default:
                 break;
         }
           
         // The base call runs for every item, after the matching action above.
         return super.onOptionsItemSelected(item);
     }
     
     // upload an image
     void uploadImage() {
         Intent intent = new Intent();
         intent.setType("image/*");
         intent.setAction(Intent.ACTION_GET_CONTENT);
         // The result comes back in onActivityResult under RESULT_SELECT_PICTURE.
         startActivityForResult(Intent.createChooser(intent,"Select Image"),RESULT_SELECT_PICTURE);
     }
     // take a photo
     void take_photo() {
         Conversation_TakePhotoHelper takePhoto = new Conversation_TakePhotoHelper();
         // The returned path is kept so onActivityResult can find the photo when
         // RESULT_TAKE_PICTURE arrives.
         curImageUri = takePhoto.startTakePhoto(this);
     }
     
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         String imagePath;
         
         switch(requestCode) {
             case(RESULT_TAKE_PICTURE) :
                 // A photo taken with the camera is sent at once, with no preview.
                 if( resultCode == Activity.RESULT_OK) {
                     imagePath=curImageUri.toString();
                     // saved in database
                     sendImageAfterUserApproved(imagePath);
                 }
                 break;
             case(RESULT_SELECT_PICTURE) :
                 // A gallery pick is resolved to a file path and shown in the preview dialog;
                 // sending happens only when the user confirms there.
                 if( resultCode == Activity.RESULT_OK) {
                     try {
                         imagePath=this.getImagePathForUploadingImage(data.getData()) ;
                     } catch(Exception e) {
                         // A provider without a file-path column, or an empty answer, gives no
                         // image to preview.
                         Toast.makeText(this, getResources().getString(R.string.image_is_not_found), Toast.LENGTH_SHORT).show();
                         break;
                     }
                     if(resultCode == Activity.RESULT_OK &&
                             imagePath != null &&
                                    imagePath!="") {
                         previewImageDialog(this, getIntent(), imagePath).show();
                     }

                 }
                 break;
         }
     }
     
     
     private String getImagePathForUploadingImage(Uri uri) {
         
         String imagePath = null;
         // Asks the media store only for the file-path column of the picked item.
         String[] projection = { MediaStore.Images.Media.DATA };
         
         // Get the cursor
         Cursor cursor = managedQuery(uri, projection,null, null, null);
         
         // A null cursor gives a null path, which callers treat as not found.
         if(cursor!=null) {
             int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
             
             // Move to first row
             cursor.moveToFirst();
             imagePath = cursor.getString(column_index);
         }
         return imagePath;
     }
     
     // local path in the photo directory, named after the last part of the URL
     private String getImagePathFromURL(String url){
         // The file name is the last path segment: ".../ImageStore/abc.jpg" maps to "abc.jpg"
         // inside the photo directory.
         String[] tmp = url.split("/");
         File tmpDir = new File(Feeds.TAKE_PHOTO_DIRECTORY);
         // The photo directory is created when missing; mkdir makes only the last level.
         if (!tmpDir.exists()) tmpDir.mkdir();
         String image_path;
         if(tmp.length !=0){
             image_path  = tmpDir+"/"+tmp[tmp.length-1];
         }else{
             image_path = tmpDir+url+"/tmpImage.jpg";        
         }
         
         return image_path;
     }
     
     
     /**
      * A label with an icon resource for one attachment option; toString returns the label.
      */
     private class MyBuilderItem {
         private String text;
         private int icon;
         
         public MyBuilderItem(String text, Integer icon) {
             this.text = text;
             this.icon = icon;
         }
         
         public String toString() {
             return text;
         }
         
         public int getIcon() {
             return icon;
         }
     }
     
     private class MyArrayAdapter extends ArrayAdapter<MyBuilderItem> {
         
         MyBuilderItem[] _objects;
         public MyArrayAdapter(Context context, int resource, int textViewResourceId, MyBuilderItem[] objects) {
             super(context, resource, textViewResourceId, objects);
             _objects=objects;
             }
         
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             View v = super.getView(position, convertView, parent);
             TextView tv = (TextView) v.findViewById(android.R.id.text1);
             tv.setCompoundDrawablesWithIntrinsicBounds(_objects[position].getIcon(), 0, 0, 0);
         int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 5.5f);
         tv.setCompoundDrawablePadding(dp5);
             
             return v;
         }
         
     }
     
     private void createAttachmentOptions()
     {        
         // The array order decides each button's ID: index 0 is the camera and index 1 the
         // gallery, matching the cases in the click handler.
         MyBuilderItem[] items = {
                 new MyBuilderItem(getResources().getString(R.string.take_photo), R.drawable.camera),
                 new MyBuilderItem(getResources().getString(R.string.gallery), R.drawable.album)
             };
         TableRow tr = new TableRow(this);
         
         LinearLayout attachmentButton;
         int itemID = 0;
         for(MyBuilderItem item : items)
         {
             attachmentButton = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.attachment_button, null);
             TextView tv = (TextView) attachmentButton.findViewById(R.id.share_media_text);
             ImageView iv = (ImageView) attachmentButton.findViewById(R.id.share_media_icon);
             iv.setImageDrawable(getResources().getDrawable(item.getIcon()));
             tv.setText(item.text);
                     
             // The view ID doubles as the option index that the shared click listener switches on.
             attachmentButton.setId(itemID);
             attachmentButton.setOnClickListener(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {
                     int id = v.getId();
                     switch(id)
                     {
                     case 0:
                         take_photo();
                         break;
                     case 1:
                         uploadImage();
                         break;
                     }
                     // Any choice closes the attachment panel.
                     _shareMediaLayout.setVisibility(View.GONE);
                 }
             });
             
             tr.addView(attachmentButton, itemID);
             itemID += 1;
         }
         
         //add the button
         _shareMediaLayout.removeAllViews();
         _shareMediaLayout.addView(tr);
     }
     
     private View.OnClickListener onListViewHeaderClick = new View.OnClickListener() 
     {
       
       @Override
       public void onClick(View v) 
       {
         // Loads the older page synchronously on the UI thread; the return value is the number of
         // messages added at the front.
         final int cachePosition = showMoreArrayList();
         updateAdapter();
         _listView.post(new Runnable() 
         {
              public void run() 
              {
                  //if it needs to hide something
                  if( cachePosition > 0 
                      && _listHeaderButton.getVisibility() == View.GONE )
                  {
                     _listHeaderButton.setVisibility(View.VISIBLE);
                  }
                  else if(cachePosition <= 0 
                          && _listHeaderButton.getVisibility() == View.VISIBLE)
                  {
                      Toast.makeText(getBaseContext(), "沒有更多信息", Toast.LENGTH_SHORT).show();   
                      _listHeaderButton.setVisibility(View.GONE);
                  }
                  
                  //set selection
                   _listView.setSelection( (cachePosition+1 < _messageArray.size())?cachePosition+1 : cachePosition );
                   
                   _listView.clearFocus();
                  
              }
          });
       }
     };
     
     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
     {
         @Override
         public void onClick(DialogInterface dialog, int which) 
         {
             switch (which)
             {
                 case DialogInterface.BUTTON_POSITIVE:
                     finish();
                     break;
                 default:
                     break;
             }
         }
     };
     
     /**
      * Creates an image message whose content is the local file path, stores it, and queues it for
      * upload only if the insert succeeded.
      */
     public void sendImageAfterUserApproved(String imagePath)
     {
         MessageObj msg = createNewMsg(imagePath);
         msg.setIsImage(true);
         long idInDB = saveMsg(msg);
         
         if(idInDB!=-1){
             sendImage(msg, idInDB);
         }
         
         updateAdapter();
     }
     
     /**
      * Static so it needs only the activity passed in; confirming sends through that activity.
      */
     public static Dialog previewImageDialog(final Conversation_Activity activity, final Intent intent, final String imagePath) {
         final Dialog diaEnquiry = new Dialog(activity);
         diaEnquiry.setContentView(R.layout.dialog_preview_image);
         diaEnquiry.setTitle(activity.getResources().getString(R.string.PreviewImageTitle));
         
         final ImageView imagePreview         = (ImageView) diaEnquiry.findViewById(R.dialog.iv_PreviewImage);
         final Button btnSubmit                = (Button)       diaEnquiry.findViewById(R.dialog.btn_Send);           
         final Button btnCancel                = (Button)       diaEnquiry.findViewById(R.dialog.btn_Cancel);           
        
         // Back cancels the dialog without sending; the cancel button also recycles the preview
         // bitmap.
         diaEnquiry.setCancelable(true); // allow the Back key to cancel the dialog
       
         
         // The file is decoded scaled down for the preview, then rotated by BitmapHelper using the
         // file's path.
         File imgFile  = new  File(imagePath);
         
         //Try to save Bitmap memory
         if (_myBitmap != null )_myBitmap.recycle();
         
         // create an instance of BitmapFactory.Options
         BitmapFactory.Options o = new BitmapFactory.Options();
         o.inJustDecodeBounds = false;
         o.inSampleSize = 10;   
         
         //decode at the target size
         _myBitmap =  BitmapHelper.decodeImageFileWithReqSize( imgFile ,300);
         
         _myBitmap = BitmapHelper.rotateBitmap(imgFile.getAbsolutePath(), _myBitmap, false);
         imagePreview.setImageBitmap(_myBitmap);
         
         btnSubmit.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 activity.sendImageAfterUserApproved(imagePath);
                 // The preview bitmap is recycled after the send starts; the upload works from the
                 // file path, not from this bitmap.
                 _myBitmap.recycle();
                 
                diaEnquiry.dismiss();
                
             }
         });
              
             
          // Set the Cancel Button
         btnCancel.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                 _myBitmap.recycle();
                 diaEnquiry.dismiss();
              }
          });
          return diaEnquiry;
      }
     
     /**
      * Called from Conversation_ShowMsgTask.onPostExecute each time the list is loaded, and undone
      * in onStop.
      */
     private void registerReceiver()
     {
         try
         {   
             IntentFilter mIntentFilter = new IntentFilter();
             // Listens for the list-shown, message-sent and message-received broadcasts that
             // ConversationBroadCastRceiver handles.
             mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.CONVERSATION_SHOW_MESSAGE.getAction());
             mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_SENT.getAction());
             mIntentFilter.addAction(MyBroadcastReceiver.BroadCastType.MESSAGE_RECEIVED.getAction());
             registerReceiver(_receiver,  mIntentFilter  );
             
         } 
         catch(Exception e){}
     }
     /**
      * Loads a conversation in three steps: clear and reload on the UI thread, mark messages read
      * in the background, then announce, refresh and register the receiver.
      */
     private class Conversation_ShowMsgTask extends AsyncTask<String, String, String>
     {
         private Context _context;
         
         protected Conversation_ShowMsgTask(Context context)
         {
             _context = context;
         }
         @Override
         protected void onPreExecute() 
         {     makeWaitingDialog();
                 // The first page is read from the database here on the UI thread, before the
                 // background work starts.
                 initializeArrayList();
         }
         
         
         @Override
         protected String doInBackground(String... args) 
         { 

             // The only background work: marks every message from this contact as read.
             _conversationDBHelper.updateAllMsgToRead(_contactPersonID);
             
             return null;
         }
        
         @Override
         protected void onPostExecute(String result) 
         {   
             try{
             //send a Broadcast that the messages are shown
             Intent intent = new Intent();
                 // The broadcast carries a success result, so a receiver reading it sees an OK
                 // result.
                 intent.setAction(MyBroadcastReceiver.BroadCastType.CONVERSATION_SHOW_MESSAGE.getAction());
                 intent.putExtra(RcEnum.INTENT_EXTRA_RESULT_IS_OK, true);             
                 _context.sendBroadcast(intent);
                 Log.d("Conversation_Activity","Conversation_Activity broadcase show message");
                 runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           updateAdapter();
                       }
                 });              
                 //register the receiver on a UI thread
                 
                 registerReceiver();
             }catch(Exception e){
                 
             }
             
             cancelWaitingDialog();
         }
     }
     
     /**
         * BroadCastReceiver for showing message
         *
         */
        private class ConversationBroadCastRceiver extends MyBroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {   
                // Extras are read before the try; -1 and null mean missing, which the MESSAGE_SENT
                // case checks.
                long idInDB             = intent.getLongExtra(RcEnum.INTENT_EXTRA_ID_IN_DB, -1);
                String messageID    = intent.getStringExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID);
                String contactPersonID  = intent.getStringExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID);
                try
                {
                    // The base class reads the broadcast first; its type and result are then taken
                    // from it.
                    super.onReceive(context, intent);
                    MyBroadcastReceiver.BroadCastType broadcastType = super.getBroadCastType();
                    if(broadcastType != null)
                    {
                        if(super.getIsResultOK())
                        {
                            switch (broadcastType)
                             {
                                case MESSAGE_SENT:
                                    if(idInDB != -1 && messageID != null && contactPersonID!= null)
                                    {
                                        // A successful send moves the message's status to 2; a
                                        // broadcast missing any of the three extras shows an error
                                        // toast instead.
                                        updateMsgStatus(idInDB, messageID, contactPersonID, (short)2);
                                    }
                                    else
                                    {
                                        Toast.makeText(context, "Error6", Toast.LENGTH_SHORT).show();
                                    }
                                    updateAdapter();
                                      break;
                                case MESSAGE_RECEIVED:
                                    // New messages are merged into the list, and the conversation
                                    // is marked read only when the application had messages for
                                    // this contact.
                                    if(getUnreadMsgFromDB())
                                    {
                                        _conversationDBHelper.updateAllMsgToRead(_contactPersonID);
                                    }
                                    break;
                                case CONVERSATION_SHOW_MESSAGE:
                                    Log.d("Conversation_Activity","Conversation_Activity CONVERSATION_SHOW_MESSAGE");
                                    break;
                                default:
                                    break;
                             }
                        }
                        else
                        {
                            // A failed result shows the fail message that belongs to the broadcast
                            // type.
                            Toast.makeText(context, broadcastType.getFailMsg(), Toast.LENGTH_SHORT).show();
                        }
                        
                        // A send broadcast refreshes the list whatever its result, so the status
                        // change from elsewhere is drawn.
                        switch (broadcastType)
                         {
                            case MESSAGE_SENT:
                                updateAdapter();
                                  break;
                            default:
                                break;
                         }
                    }
                    else
                    {
                        Log.d("Error","Conversation_Activity - ConversationBroadCastRceiver");
                        Toast.makeText(context, "Error8", Toast.LENGTH_SHORT).show();
                    }
                  }
                  catch(Exception e)
                  {
                      // do nothing for the error here
                  }
                
            }
        }
        protected void setSelectAllBtnState(boolean isChecked)
        {
            // The toggle is changed only when its state differs from the requested one.
            if(_selectAllMsgBtn.isChecked() != isChecked)
            {
                _selectAllMsgBtn.setChecked(isChecked);
            }
        }
        /**
         * Lets the adapter ask whether rows are being selected rather than opened.
         */
        protected boolean getIsMultiSelectMode()
        {
            return _isInMultiSelectMode;
        }
}
