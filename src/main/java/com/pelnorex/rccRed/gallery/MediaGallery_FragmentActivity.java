/*
 * Shows a conversation's media messages as a swipeable pager of zoomable pages, with a caption for
 * the sender, time and position. The list comes from the launching intent, or from the
 * conversation database when none was passed. In that case a worker thread keeps only messages
 * whose image and thumbnail files exist locally. Each resume reloads through getMediaList, which
 * shows a waiting dialog and then posts mediaListUpdated to the UI thread. That runnable finds the
 * starting message by ID, rebuilds the adapter, closes the dialog and moves to that page. Page
 * swipes update _curMediaPos and the caption.
 */
package com.pelnorex.rccRed.gallery;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.TextView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.io.File;
import java.util.ArrayList;

public class MediaGallery_FragmentActivity extends FragmentActivity {
  
  private ViewPager                       _pager;
  private PagerAdapter                    _pagerAdapter;
  /**
   * Measured once in initializeUI and handed to every page fragment the adapter creates.
   */
  private int                             _screen_width    = 0;
  private int                             _screen_height   = 0;
  
  private Context                         _context;
  private MainApplication                 _mainApplication;
  private String                          _contactPersonID      = "";
  /**
   * Message to open first; setCurrentMediaPosition turns it into an index in _mediaList.
   */
  private String                          _curMessageID         = "";
  private String                          _contactPersonName    = "";
  private ArrayList<MessageObj>           _mediaList;
  private TextView                        _tv_ImageDescription, _tv_ImageOrder;
  public static final String              MSG_IMAGE_THUMBNAIL_PATH;
  public static final String              TAKE_PHOTO_DIRECTORY;
  
  static {
    MSG_IMAGE_THUMBNAIL_PATH = Feeds.MSG_IMAGE_THUMBNAIL_PATH;
    TAKE_PHOTO_DIRECTORY     = Feeds.TAKE_PHOTO_DIRECTORY;
  }
  
  private GestureDetector                 _tapGestureDetector;
  private GestureDetector                 _gdt;
  private static final int                SWIPE_MIN_DISTANCE             = 60;
  private static final int                SWIPE_THRESHOLD_VELOCITY       = 200;
  
  /**
   * Status bar heights in pixels, chosen by screen density and subtracted from the display height
   * so pages fit below the bar.
   */
  private static final int                LOW_DPI_STATUS_BAR_HEIGHT      = 19;
  private static final int                MEDIUM_DPI_STATUS_BAR_HEIGHT   = 25;
  private static final int                HIGH_DPI_STATUS_BAR_HEIGHT     = 38;
  
  /**
   * Index in _mediaList of the visible page, kept in step with the pager by onPageSelected and
   * showImage.
   */
  private int                             _curMediaPos;
  private ProgressDialog                  _progressDialog;
  private Bitmap                          _bm;
  
  private Conversation_SqlHelper          _conversationDBHelper = null;
  private String                          _userID               = "";
  /**
   * A no-argument Handler binds to the looper of the thread that constructs the activity, so
   * runnables posted from the worker thread run on the UI thread.
   */
  private Handler                         handler_GetMediaList  = new Handler();
  private Gallery                         _gallery;
  
  @Override
  protected void onDestroy() {
    // Closes the waiting dialog first so it is not left showing on a window that is going away.
    cancelWaitingDialog();
    if(_bm!=null){
      _bm.recycle();
    }
    super.onDestroy();
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    if(_bm!=null){
      _bm.recycle();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_gallery_activity);
    
    _context          = getApplicationContext();
    _mainApplication  = (MainApplication) getApplication();
    _userID           = _mainApplication.getUserID();
    _conversationDBHelper = _mainApplication.getConversationDBHelper();
    
    _contactPersonID = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID);
    _contactPersonName = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME);
    // Copied into a fresh list so the later clear and addAll never touch the intent's list; when
    // no list is passed, _mediaList stays empty and getMediaList loads from the database.
    final ArrayList<MessageObj> tList = (ArrayList<MessageObj>) getIntent().getSerializableExtra(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE);
    _mediaList = new ArrayList<MessageObj>();
    if( tList!=null ){
      for(MessageObj p:tList){
        _mediaList.add(p);
      }
    }

    _curMessageID = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID);
    
    initializeUI();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    getMediaList();
  }
  
  private void initializeUI() {
    _pager  = (ViewPager) findViewById(R.mediaList.pager);
    _pager.setOnPageChangeListener(onPagerChangeListener);
    _tv_ImageDescription   = (TextView) findViewById(R.mediaList.tv_ImageDescription);
    _tv_ImageOrder         = (TextView) findViewById(R.mediaList.tv_ImageOrder);

    final WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    final DisplayMetrics displayMetrics = new DisplayMetrics();
    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
    // Densities other than low, medium and high keep the medium value; e.g. a high-density display
    // 800 px tall gives a page height of 800 - 38 = 762.
    int sbHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
    if( displayMetrics.densityDpi==DisplayMetrics.DENSITY_HIGH ){
      sbHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
    }else if( displayMetrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM ){
      sbHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
    }else if( displayMetrics.densityDpi==DisplayMetrics.DENSITY_LOW ){
      sbHeight = LOW_DPI_STATUS_BAR_HEIGHT;
    }
    _screen_height = (display.getHeight())-(sbHeight);
    _screen_width  = (display.getWidth());
  }

  public void setPagingEnable(final boolean isEnable){
    _pager.setEnabled(isEnable);
  }
  
  ViewPager.OnPageChangeListener onPagerChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      // Keeps the index in step with swipes so the caption always describes the page on screen.
      _curMediaPos = position;
      setImageDescription();
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
    
  };
  
  private void setImageDescription(){
    // An empty list (no media, or none with its files on disk) has no image to describe.
    if( _mediaList.isEmpty() ){
      return;
    }
    // The list is non-empty here, and _curMediaPos is set only from pager positions or list
    // indexes.
    final MessageObj currentMsg = _mediaList.get(_curMediaPos);
    final String imageURI = currentMsg.getContent();
    // The same rule as isImageAndThumbnailExist: content is local unless it contains both the
    // image-store segment and the media host. Local items show a fixed label instead of the sender
    // name.
    final boolean isLocalImg = !( imageURI.contains("ImageStore/") && imageURI.contains("http://media.host.example") );  
    final String sender = isLocalImg? "\u4f60 <br/>" : currentMsg.getSenderName();
    final String time = RcEnum.DATE_FORMAT.format(currentMsg.getSendOrRevTime());
    // Built as HTML so the br tags become line breaks when Html.fromHtml renders it.
    final String description = sender + " 於  <br/> " + time + ":";
    _tv_ImageDescription.setText(Html.fromHtml(description));
    // Shown one-based; e.g. index 2 in a list of 5 reads "3/5".
    _tv_ImageOrder.setText(Integer.toString(_curMediaPos+1)+"/"+_mediaList.size());
  }
  
  private void showImage() {
    _pager.setCurrentItem(_curMediaPos);
    // Called directly because the pager reports onPageSelected only when the page actually
    // changes, e.g. when a new adapter already starts at page 0.
    setImageDescription();
 }
  
  public void showImageDescription(){
    // Caption and counter are toggled together, keyed on the caption's current visibility.
    if(_tv_ImageDescription.getVisibility()== View.VISIBLE ){
      showImageDescription(View.INVISIBLE);
    }else{
      showImageDescription(View.VISIBLE);
      
    }
    
  }
  
  private void showImageDescription(final int visibility) {
    _tv_ImageDescription.setVisibility(visibility);
    _tv_ImageOrder.setVisibility(visibility);
  }
  
  private void showNextImage() {
    _curMediaPos++;
    // Wraps past the end; e.g. with 4 items, moving next from index 3 goes to 0.
    if ( _mediaList.size()  == _curMediaPos ) {
      _curMediaPos = 0;
    }
    _gallery.setSelection( _curMediaPos, true);
    showImage();
  }
  
  private void showPreviousImage() {
    if (_curMediaPos == 0) {
      // Wraps backwards, so moving back from index 0 goes to the last item.
      _curMediaPos = _mediaList.size() - 1;
    } else {
      _curMediaPos--;
    }
    showImage();
  }
  
  private void setAdapter(){
    // A new adapter on each reload makes the pager rebuild its pages from the current list.
    _pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
    _pager.setAdapter(_pagerAdapter);
  }
    
  /**
   * Runs on every resume; the worker thread builds the list off the UI thread and it is put in
   * _mediaList and applied on the UI thread through the handler.
   */
  private void getMediaList(){
    makeWaitingDialog();
    final Thread background = new Thread(new Runnable() {
      public void run() {
        try{
          // Load from the database only when no list was passed in
          if ( _mediaList.size() == 0 ) {
            // Messages whose image or thumbnail is missing or empty on disk are dropped, so every
            // page has files to show.
            final ArrayList<MessageObj> tList = _conversationDBHelper.getMediaMsgArray(_contactPersonID); 
            final ArrayList<MessageObj> mediaList = new ArrayList<MessageObj>();
            for(final MessageObj msg:tList){
              if(!isImageAndThumbnailExist(msg.getContent())){
                continue;
              }else{
                mediaList.add(msg);
              }
            }
            // The handler runs posts in order, so this list swap finishes before mediaListUpdated
            // reads the list.
            handler_GetMediaList.post(new Runnable() {
              public void run() {
                _mediaList.clear();
                _mediaList.addAll(mediaList);
              }
            });
          }
          // Posted whether or not the database was read, so a list passed in the intent also gets
          // its position and adapter set.
          handler_GetMediaList.post(mediaListUpdated);
        }catch (Throwable t){
          Log.d("Error", "MediaGallery_FragmentActivity - getMediaList");
          // closes the waiting dialog on the list as it was
          handler_GetMediaList.post(mediaListUpdated);
        }
      }
    });
    background.start();
    
  }

  /**
   * Order matters: the position must be known and the adapter installed before showImage asks the
   * pager for that page.
   */
  private final Runnable mediaListUpdated = new Runnable() {
    public void run() {
      setCurrentMediaPosition();
      setAdapter();
      cancelWaitingDialog();
      showImage();
    }
  };

  
  /**
   * The first message with a matching ID wins; if none matches, _curMediaPos keeps its earlier
   * value (0 on first load).
   */
  private void setCurrentMediaPosition() {
    for( MessageObj msgObj: _mediaList ){
      if( _curMessageID.equals(msgObj.getMsgID()) ){
        _curMediaPos = _mediaList.indexOf(msgObj);
        break;
      }
    }
    
  }

  /**
   * Creates a zoom fragment for each list position on demand, passing that message and the screen
   * size.
   */
  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
    	MessageObj mMessage= _mediaList.get(position);
        return MediaGallery_Fragment_zoom.create(mMessage,_screen_height,_screen_width);
    }

    @Override
    public int getCount() {
        return _mediaList.size();
    }
  }
  
  private void makeWaitingDialog() {
    // Closes any earlier dialog so repeated resumes never stack waiting dialogs.
    cancelWaitingDialog();
    _progressDialog = ProgressDialog.show(this,"", "\u4e0b\u8f09\u6a13\u76e4\u8cc7\u6599\u4e2d\uff0c\u8acb\u7a0d\u5019", true);
    _progressDialog.show();
  }

  private void cancelWaitingDialog() {
    if ((_progressDialog != null) && (_progressDialog.isShowing()))
      _progressDialog.dismiss();
  }  

  /**
   * True only for a file that exists and is not empty; an empty file is deleted and counts as
   * missing, and any exception is logged and returns false.
   */
  private boolean checkHaveFile(final String imagePath) {
    boolean isExist = false;
    final File imgFile = new File(imagePath);    
    try{
      if(imgFile.exists()==true){
        if(imgFile.length() > 0) {
          isExist = true;
        } else {
          imgFile.delete();
        }
      }
    }catch(Exception e){
      Log.d("FILE","Thumbnail error: "+e.getMessage());
    }      
    return isExist;
  }

  private String getImagePath(final String imageURL,final String directory) {
    // Joins directory and the URL's last path segment by plain concatenation, so the directory
    // must end with a separator; e.g. ".../a/b.jpg" with "/x/" gives "/x/b.jpg". It returns null
    // only when split leaves no pieces, e.g. a string made only of slashes.
    final String[] tmp = imageURL.split("/");
    String image_path = null;
    if(tmp.length!=0) {
      image_path = directory + tmp[tmp.length - 1];
    }
    return image_path;
  }

  /**
   * A message counts only if both its full image and its thumbnail are present. The thumbnail is
   * always looked up by file name in the thumbnail directory; a local image is checked at the
   * content path itself.
   */
  private boolean isImageAndThumbnailExist(final String imageURL) {
    boolean isExist = false;
    final String imagePath;
    final String thumbnailPath;
    // Remote images are cached locally under TAKE_PHOTO_DIRECTORY
    boolean isLocalImg = !(imageURL.contains("ImageStore/") && imageURL.contains("http://media.host.example"));
    if (isLocalImg) {
      imagePath = imageURL; 
    } else {
      imagePath = getImagePath(imageURL,TAKE_PHOTO_DIRECTORY);
    }
    thumbnailPath = getImagePath(imageURL,MSG_IMAGE_THUMBNAIL_PATH);
    if( imagePath!=null && thumbnailPath != null ) {
      if (checkHaveFile(imagePath) && checkHaveFile(thumbnailPath)) {
        isExist = true;
      }
    }
    return isExist;
  }

  

}
