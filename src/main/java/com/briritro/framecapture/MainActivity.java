/*
 * Runs the app's main screen: a navigation drawer whose entries swap video, captures or audio
 * fragments into one placeholder, with the chosen section saved in the "MainActivity" preferences
 * under "fragment". Other components call the static helpers, which send broadcasts through the
 * application context; messageReceiver turns them into progress, info text, a toast, a reload, a
 * refresh or a switch to audio. Screen recording binds CaptureService, asks for screen-capture
 * consent once connected, and passes the consent result to the service as a RecordRequest. An
 * ACTION_STOP_RECORD intent stops the service, adds the file to the gallery, reloads the media
 * library and opens the recording's group. Storage permission gates every media library load, and
 * the permission results chain storage, internet and settings requests.
 */
package com.briritro.framecapture;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.briritro.framecapture.interfaces.ISortable;
import com.briritro.framecapture.services.CaptureService;
import com.briritro.framecapture.services.RecordRequest;
import com.briritro.framecapture.services.ServiceState;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

/**
 * Implements CaptureService.Listener so that stateUpdated receives the service state once
 * onServiceConnected has registered this activity as a listener.
 */
public class MainActivity extends AppCompatActivity implements CaptureService.Listener
{
    public static final String TAG = "FC/MainActivity";

    /**
     * These protected actions are sent only by the static helpers further down and handled in
     * messageReceiver. The receiver is registered as not exported, so other apps cannot reach it.
     */
    protected static final String ACTION_HIDE_PROGRESSBAR = "com.briritro.framecapture.HideProgressBar";
    protected static final String ACTION_SHOW_PROGRESSBAR = "com.briritro.framecapture.ShowProgressBar";
    protected static final String ACTION_SHOW_TEXTINFO = "com.briritro.framecapture.ShowTextInfo";
    protected static final String ACTION_SHOW_REPORT_RECEIVED = "com.briritro.framecapture.ShowReportReceived";
    protected static final String ACTION_RELOAD_ACTIVITY = "com.briritro.framecapture.ReloadActivity";
    protected static final String ACTION_RENAME_ITEM = "com.briritro.framecapture.RnameItem";

    /**
     * These public actions arrive as the action of an intent that starts this activity: in
     * onCreate for a cold start, or in onNewIntent when the activity is already running.
     */
    public static final String ACTION_SHOW_AUDIO = "com.briritro.framecapture.ShowPlayer";
    public static final String ACTION_PLAY_AUDIO = "com.briritro.framecapture.PlayAudio";
    public static final String ACTION_STOP_RECORD = "com.briritro.framecapture.StopRecord";
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Holds "video", "captures" or "audio". The same string is the fragment tag in selectItem, so
     * the findFragmentByTag lookups elsewhere depend on these exact values. reloadPreferences
     * fills it, defaulting to "video".
     */
    private String mCurrentFragment;
    /**
     * Set in onPause while a library load is still running, and on a stop-record intent. onResume
     * then starts a fresh load.
     */
    private boolean mLoadNeeded = false;
    private int mLoadCount = 0;

    private View mInfoLayout;
    private ProgressBar mInfoProgress;
    private TextView mInfoText;
    private DatabaseManager dB;
    /**
     * A one-shot flag set in onNewIntent. onResume clears it before calling showAudio, so each
     * intent switches to audio at most once.
     */
    private boolean mShowAudio = false;
    private MenuDrawerAdapter mMenuAdapter;
    /**
     * Written from the "itemlocation" extra of an ACTION_PLAY_AUDIO intent; this class never reads
     * it back.
     */
    public String mAudiolocation = null;
    /**
     * Static and never assigned here, so mediaProjectionInit's null check lets the bind go ahead.
     */
    private static MediaProjection mMediaProjection;
    /**
     * Request code for the screen-capture consent dialog, matched in onActivityResult.
     */
    private static final int PERMISSION_CODE = 1;
    private MediaProjectionManager mProjectionManager;
    /**
     * Set from the local binder in onServiceConnected, or from CaptureService.getService in
     * stopRecord. It is cleared on a cancelled consent dialog and on disconnect, and onDestroy
     * unbinds only while it is non-null.
     */
    private CaptureService service;
    private Context mContext;
    private ServiceState state;
    /**
     * Carries a stop request from a cold start in onCreate over to onResume. The flag also makes
     * stopRecord wait before it continues.
     */
    private boolean mStopRecord = false;
    private String mOutputFile;
    /**
     * A consent result that arrived while no service was bound. onServiceConnected hands it to
     * record and clears it instead of asking for consent again.
     */
    private RecordRequest mRecordRequest;

    @Override protected void onCreate(Bundle savedInstanceState)
    {

        // Class.forName with a single argument also initializes the class, so AsyncTask's static
        // setup runs here, on the thread that runs onCreate. Any failure is swallowed so that
        // startup goes on.
        try
        {
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore)
        {
            // ignored
        }

        // Window features must be requested before super.onCreate and setContentView. This one is
        // what lets setProgressBarIndeterminateVisibility in messageReceiver show anything.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // setStatusBarColor exists from API 21 on. The color shows only when the window draws the
        // system bar backgrounds and the status bar is not translucent.
        if (Util.isLolliPopOrLater())
        {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color to blue
            window.setStatusBarColor(getResources().getColor(R.color.blue_status_bar));
        }

        super.onCreate(savedInstanceState);
        mContext = this;
        // A shared instance, queried in onResume for pending crash reports and rotate tasks.
        dB = DatabaseManager.getInstance(this);
        // Loads the named native library before the layout is set. If the library is missing, an
        // UnsatisfiedLinkError ends onCreate here.
        System.loadLibrary("enlace");
        setContentView(R.layout.main);
        mMenuAdapter = new MenuDrawerAdapter(getApplicationContext());
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        // The order of the add calls below fixes the drawer positions that selectItem expects: 0
        // video, 1 captures, 2 audio, and 3 screen recording when present.
        mDrawerList.setAdapter(mMenuAdapter);

        MenuDrawerItem video = new MenuDrawerItem(R.drawable.header_icon_video, R.drawable.header_icon_video_blue, getResources().getString(R.string.video));
        mMenuAdapter.add(video);
        MenuDrawerItem captures = new MenuDrawerItem(R.drawable.ic_bitmap, R.drawable.ic_bitmap_blue, getResources().getString(R.string.captures));
        mMenuAdapter.add(captures);
        MenuDrawerItem audio = new MenuDrawerItem(R.drawable.header_icon_audio, R.drawable.header_icon_audio_blue, getResources().getString(R.string.audio));
        mMenuAdapter.add(audio);

        // MediaProjection needs API 21, so position 3 exists only on Lollipop or later. On older
        // devices selectItem never receives it from the drawer.
        if (Util.isLolliPopOrLater())
        {
            MenuDrawerItem screen = new MenuDrawerItem(R.drawable.ic_action_cast, R.drawable.ic_action_cast_blue, getResources().getString(R.string.record_screen));
            mMenuAdapter.add(screen);
        }

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon);
        ProgressBar progressbar = new ProgressBar(this);
        progressbar.setVisibility(View.VISIBLE);
        progressbar.setIndeterminate(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The toggle's callbacks swap the action bar title between mDrawerTitle, the title at
        // creation, and mTitle, the current section. They also invalidate the menu so that
        // onPrepareOptionsMenu re-runs for the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.open,
                R.string.close)
        {

            public void onDrawerClosed(View view)
            {
                setActionBarTitle(mTitle);

                try
                {
                    invalidateOptionsMenu();
                } catch (Exception e) {}
            }

            public void onDrawerOpened(View drawerView)
            {
                setActionBarTitle(mDrawerTitle);

                try
                {
                    invalidateOptionsMenu();
                }
                catch (Exception ignored)
                {
                }
            }
        };

        // Registers the toggle so that drawer slides and open/close events drive its icon and the
        // callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mInfoLayout = findViewById(R.id.info_layout);
        mInfoProgress = findViewById(R.id.info_progress);
        mInfoText = findViewById(R.id.info_text);

        // Lists every action that onReceive handles; an action left out of this filter never
        // reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHOW_PROGRESSBAR);
        filter.addAction(ACTION_HIDE_PROGRESSBAR);
        filter.addAction(ACTION_SHOW_TEXTINFO);
        filter.addAction(ACTION_SHOW_REPORT_RECEIVED);
        filter.addAction(ACTION_RELOAD_ACTIVITY);
        filter.addAction(ACTION_RENAME_ITEM);
        filter.addAction(ACTION_SHOW_AUDIO);
        ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Must run before the mCurrentFragment checks below, because that field is null until the
        // preferences have been read.
        reloadPreferences();

        // Only on a fresh start; after a recreation the FragmentManager restores the previous
        // fragment itself. A saved "captures" selects 1 and "video" selects 0; any other value,
        // such as "audio", selects 2. selectItem never stores a screen-record value, so 3 cannot
        // come back from here.
        if (savedInstanceState == null)
        {
            int selectedItem = -1;

            if (mCurrentFragment.equalsIgnoreCase("video"))
            {
                selectedItem = 0;
            }
            else if (mCurrentFragment.equalsIgnoreCase("captures"))
            {
                selectedItem = 1;
            }
            else
            {
                selectedItem = 2;
            }

            selectItem(selectedItem);
        }

        // Licence gate: when the licence was never accepted, the licence activity opens and this
        // one finishes. The rest of onCreate still runs for this instance.
        SharedPreferences preferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        boolean isLicenceAccepted = preferences.getBoolean("LicenceAccepted",false);

        if(!isLicenceAccepted)
        {
            Intent licenceActivityIntent = new Intent(this, FCLicenceAndTermActivity.class);
            startActivity(licenceActivityIntent);
            finish();
        }

        if (Util.isLolliPopOrLater())
        {
            // Only created on Lollipop or later. It is read in onServiceConnected, which is
            // reached only through mediaProjectionInit, and that is only called on those versions.
            mProjectionManager = (MediaProjectionManager) getSystemService
                    (Context.MEDIA_PROJECTION_SERVICE);
        }

        // A cold start with ACTION_STOP_RECORD is handled in onResume, which then calls
        // stopRecord with the OUTPUTFILE extra.
        if(getIntent().getAction() != null)
        {
            // The OUTPUTFILE extra may be missing, which leaves mOutputFile null; onResume then
            // passes "" instead.
            if(getIntent().getAction().equalsIgnoreCase(ACTION_STOP_RECORD))
            {
                mStopRecord = true;
                mOutputFile = getIntent().getStringExtra("OUTPUTFILE");
            }
        }

        // When permission is not yet granted, the load happens later in onRequestPermissionsResult
        // case REQUEST_STORAGE.
        if(Util.isMarshmallowOrLater())
        {
            Util.verifyStoragePermissions(this);

            if(Util.isGrantedStoragePermissions(this))
            {
                MediaLibrary ml = MediaLibrary.getInstance(this);
                ml.loadMediaItems(this);
            }
        }
        else
        {
            // Below Marshmallow, permissions are granted at install time, so the load runs without
            // a check.
            MediaLibrary ml = MediaLibrary.getInstance(this);
            ml.loadMediaItems(this);
        }
    }

    /**
     * The wrapped context becomes this activity's base context, so whatever MyContextWrapper
     * applies is in place before onCreate runs.
     */
    @Override protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The consent dialog was dismissed. The binding from mediaProjectionInit is dropped so the
        // next screen-record selection binds again.
        if (resultCode == RESULT_CANCELED) {
            // Need to handle the case when the permission dialog
            // has been canceled by the user.
            if (service != null) {

                unbindService(serviceConn);
                service = null;
            }
            return;
        }

        // The consent request from onServiceConnected. service was set there before this
        // request was started, unless this activity was recreated since; this instance then binds
        // and onServiceConnected records the request.
        if(requestCode == PERMISSION_CODE) //Audio / Screen recording
        {
            // resultCode cannot be RESULT_CANCELED here, because that case returned above. The
            // consent result code and data travel inside the request.
            RecordRequest request = new RecordRequest.Builder(resultCode, data).durationMs(-1).build();

            if (service != null)
                service.record(request);
            else
            {
                mRecordRequest = request;
                mediaProjectionInit();
            }
        }

        // Request code 4: the Uri that was returned is shared as EXTRA_STREAM with read access
        // granted, and its MIME type comes from the "mp4" extension. getPath only decides which
        // line gets printed.
        if (requestCode == 4) //Intent sharing
        {
            Uri filepath = data.getData();
            filepath.getPath();

            if(getPath(filepath) != null)
                System.out.println("selectedImagePath is the right one for you!");
            else
                System.out.println("filemanagerstring is the right one for you!");

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            share.putExtra(Intent.EXTRA_STREAM, filepath);
            startActivity(Intent.createChooser(share, getResources().getText(R.string.share_with)));
        }
    }

    /**
     * Looks up the MediaStore DATA column for the Uri and returns the first row's value, or null
     * when the query yields no cursor. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        // try to retrieve the file path from the media store
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }

    /**
     * Every title change goes through here: setTitle and both drawer callbacks.
     */
    private void setActionBarTitle(CharSequence title)
    {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(title);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.media_library, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs again after each invalidateOptionsMenu from the drawer callbacks, hiding search and
     * refresh while the drawer covers the list.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        menu.findItem(R.id.ml_menu_search).setVisible(!drawerOpen);
        menu.findItem(R.id.ml_menu_refresh).setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes home taps only while the drawer indicator is enabled. With the back
        // arrow shown, home falls through to closeOpenGroup.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        // Each case falls through to the super call at the end, and its result is returned.
        switch (item.getItemId())
        {
            // The three sort items map to sortBy codes: name 0, length 1, date 2. A fragment in
            // the placeholder that does not implement ISortable ignores them.
            case R.id.ml_menu_sortby_name:
            case R.id.ml_menu_sortby_length:
            case R.id.ml_menu_sortby_date:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
                if (fragment != null && fragment instanceof ISortable)
                {
                    if (item.getItemId() == R.id.ml_menu_sortby_name)
                        ((ISortable) fragment).sortBy(0);
                    else if (item.getItemId() == R.id.ml_menu_sortby_length)
                        ((ISortable) fragment).sortBy(1);
                    else
                        ((ISortable) fragment).sortBy(2);
                }
                break;
            // Captures refreshes its DirectoryGridFragment and hides the progress bar by
            // broadcast. The other sections reload the media library with the same permission
            // check that onCreate uses.
            case R.id.ml_menu_refresh:
                if (mCurrentFragment.equals("captures"))
                {
                    DirectoryGridFragment fc = (DirectoryGridFragment) (getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder));
                    fc.refresh();
                    hideProgressBar(mContext);
                }
                else
                {
                    if(Util.isMarshmallowOrLater())
                    {
                        Util.verifyStoragePermissions(this);

                        if(Util.isGrantedStoragePermissions(this))
                        {
                            MediaLibrary ml = MediaLibrary.getInstance(this);
                            ml.loadMediaItems(this);
                        }
                    }
                    else
                    {
                        MediaLibrary ml = MediaLibrary.getInstance(this);
                        ml.loadMediaItems(this);
                    }
                }
                break;
            case android.R.id.home:
                closeOpenGroup();
                break;

            case R.id.ml_menu_about:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;

            case R.id.ml_menu_search:
                onSearchRequested();
                break;

            case R.id.ml_menu_preferences:
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Passes the tapped list position unchanged, so positions match the order in which onCreate
     * added the entries.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            selectItem(position);
        }
    }

    /**
     * Positions 0 to 2 replace the fragment; any other position starts screen recording and then
     * shows video. If video is already shown, it only checks item 0 and closes the drawer, with no
     * transaction. Example: position 3 while "audio" is shown creates a VideoGridFragment, stores
     * "video" and rewrites position to 0, so the drawer highlights Video, not the record entry.
     */
    private void selectItem(int position)
    {
        Fragment fragment = null;

        if (position == 0)
        {
            fragment = new VideoGridFragment();
            setTitle(getResources().getString(R.string.video));
            mCurrentFragment = "video";
        }
        else if(position == 1)
        {
            DirectoryGridFragment dgf = new DirectoryGridFragment();
            fragment = dgf;
            setTitle(getResources().getString(R.string.captures));
            mCurrentFragment = "captures";
            dgf.refresh();
        }
        else if(position == 2)
        {
            fragment = new AudioGridFragment();
            setTitle(getResources().getString(R.string.audio));
            mCurrentFragment = "audio";
        }
        else
        {
            // On Marshmallow or later, the missing storage permission is requested first.
            // Recording waits for both grants, and the later permission callbacks pick it up from
            // there.
            if(Util.isMarshmallowOrLater())
            {
                if(!Util.isGrantedStoragePermissions(this))
                    Util.verifyStoragePermissions(this);

                // Projection starts only when storage and audio are both granted.
                // Otherwise the microphone result, case REQUEST_AUDIO_RECORD, starts it once granted.
                if(Util.isGrantedStoragePermissions(this) && (Util.verifyAudioPermissions(this) == PackageManager.PERMISSION_GRANTED))
                    mediaProjectionInit();
            }
            else if(Util.isLolliPopOrLater())
            {
                mediaProjectionInit();
            }

            if(mCurrentFragment.equalsIgnoreCase("video"))
            {
                mDrawerList.setItemChecked(0, true);
                mDrawerLayout.closeDrawer(mDrawerList);
                return;
            }

            fragment = new VideoGridFragment();
            setTitle(getResources().getString(R.string.video));
            mCurrentFragment = "video";
            position = 0;
        }

        // commit writes synchronously, so the choice is already stored when reloadPreferences
        // reads it in onRestart or the next onCreate.
        SharedPreferences settings = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fragment", mCurrentFragment);
        editor.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag equals mCurrentFragment; the lookups in stopRecord, closeOpenGroup and
        // messageReceiver rely on it.
        transaction.replace(R.id.fragment_placeholder, fragment, mCurrentFragment);
        transaction.commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
        // Redraws the drawer rows after the checked position changed.
        mMenuAdapter.notifyDataSetChanged();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The bind completes later in
     * onServiceConnected, which asks for consent or records a pending request.
     */
    private void mediaProjectionInit()
    {
        if (mMediaProjection == null)
        {
            bindService(new Intent(this, CaptureService.class), serviceConn, BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps mTitle so that onDrawerClosed can restore the section title after the drawer showed
     * mDrawerTitle.
     */
    @Override public void setTitle(CharSequence title)
    {
        mTitle = title;
        setActionBarTitle(mTitle);
    }

    /**
     * After restoration, syncState makes the indicator match whether the drawer is open.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * The toggle must see configuration changes to redraw its indicator.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Only one of three paths runs: a stored crash report opens the crash handler; otherwise a
     * pending rotate task opens RotateActivity; otherwise a load interrupted by onPause restarts.
     */
    @Override protected void onResume()
    {
        String report = dB.getCrashReport(this);

        if(report != null)
        {
            Intent intent = new Intent(this, FCCrashHandlerActivity.class);
            intent.putExtra("stacktrace", report);
            startActivity(intent);
        }
        else
        {
            String[] info = dB.getActionRotateTask(this);

            if(info != null)
            {
                Intent intent = new Intent(this, RotateActivity.class);
                // Fields are joined with spaces, so the first and fourth are URI-encoded to keep
                // their own spaces from splitting the string. A path "my clip.mp4" becomes
                // "my%20clip.mp4".
                intent.putExtra("parameters", Uri.encode(info[0]) + " " + info[1] + " " + info[2] + " " + Uri.encode(info[3]));
                startActivity(intent);
            }
            else if (mLoadNeeded)
            {

                if(Util.isMarshmallowOrLater())
                {
                    Util.verifyStoragePermissions(this);

                    if(Util.isGrantedStoragePermissions(this))
                    {
                        MediaLibrary ml = MediaLibrary.getInstance(this);
                        ml .loadMediaItems(this);
                    }
                }
                else
                {
                    MediaLibrary ml = MediaLibrary.getInstance(this);
                    ml .loadMediaItems(this);
                }
            }
        }

        // The pending audio switch and the stop request run after super.onResume, once the
        // activity is resumed.
        super.onResume();
        if(mShowAudio)
        {
            mShowAudio = false;
            showAudio();
        }

        if(mStopRecord)
        {
            // A null output file becomes "", which makes stopRecord skip the gallery step.
            stopRecord(mOutputFile != null ? mOutputFile : "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {

            case Util.REQUEST_STORAGE://write exernal storage
            {
                // grantResults is empty when the permission request was interrupted, so the length
                // check comes first. A grant goes on to the internet request and loads the
                // library; a refusal shows the explanation dialog.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Util.verifyInternetPermissions(this);
                    MediaLibrary ml = MediaLibrary.getInstance(this);
                    ml.loadMediaItems(this);
                }
                else
                {
                    //pemiso rechazado
                    storagePermissionRejected();
                }
                break;
            }

            // A granted internet permission leads on to the settings request; a refusal ends the
            // chain with no message.
            case Util.REQUEST_INTERNET:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The internet grant chains into the settings permission check.
                    Util.verifySettingsPermissions(this);
                }
                break;
            }

            case Util.REQUEST_SETTINGS:
            {
                if(grantResults.length > 0)
                {
                    int value = grantResults[0];
                }
                break;
            }

            case Util.REQUEST_AUDIO_RECORD: //microphone
            {
                // A microphone grant resumes the recording start that selectItem held back; a
                // refusal shows the explanation dialog.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    mediaProjectionInit();
                }
                else
                {
                    audioPermissionRejected();
                }
            }
        }
    }

    /**
     * Both rejection dialogs run the same action when confirmed: they open this app's page in the
     * system settings so that the user can grant the permission there. The params argument is not
     * used.
     */
    private void audioPermissionRejected()
    {
        CommonDialogs dialog = CommonDialogs.audioPermissionConfirm(this, new FCRunnable()
        {
            public void run(Object params)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    private void storagePermissionRejected()
    {
        CommonDialogs dialog = CommonDialogs.storagePermissionConfirm(this, new FCRunnable() {
            public void run(Object params)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * onResume follows this method, so the mShowAudio flag set here takes effect there. A stop
     * request runs at once, with mStopRecord false so no wait happens, and sets mLoadNeeded so
     * that onResume loads again.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if(intent.getAction().equalsIgnoreCase(ACTION_SHOW_AUDIO))
            mShowAudio = true;

        if(intent.getAction().equalsIgnoreCase(ACTION_PLAY_AUDIO))
        {
            mShowAudio = true;
            Bundle extras = intent.getExtras();
            mAudiolocation = extras.getString("itemlocation");
        }

        if(intent.getAction().equalsIgnoreCase(ACTION_STOP_RECORD))
        {
            mLoadNeeded = true;
            stopRecord(intent.getStringExtra("OUTPUTFILE") != null ? intent.getStringExtra("OUTPUTFILE") : "");
        }
    }

    /**
     * Runs on the main thread. It stops the service, optionally waits, adds the file to the
     * gallery and reloads the library. It then switches to video, opens the recording's group once
     * that load has finished, at the earliest after a delay, and unbinds. A failing stop is only
     * logged, so the rest still runs when no service exists.
     */
    private void stopRecord(String outputFile)
    {
        // Uses the service's static accessor rather than the binding, so a stop also works after a
        // recreation that never bound. A null result throws, which is caught and only printed.
        try
        {
            service = CaptureService.getService();
            service.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // True only on the cold-start path from onResume, which waits 2000 ms before going on.
        if(mStopRecord)
        {
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // Cleared so that later onResume calls do not stop the recording again.
        mStopRecord = false;

        // An empty path means the file is unknown, so the gallery step is skipped.
        if(outputFile.length() > 0)
        {
            File file = new File(outputFile);

            try
            {
                Util.addToGallery(file, "Video");
            }
            catch (Exception e)
            {
            	Log.e(TAG, e.toString());
            }
        }

        final MediaLibrary ml = MediaLibrary.getInstance(this);
        ml.loadMediaItems(this);

        // Makes sure a fragment tagged "video" will exist when the delayed runnable looks it up.
        if(!mCurrentFragment.equalsIgnoreCase("video"))
            selectItem(0);

        final Handler handler = new Handler(Looper.getMainLooper());

        // The first check runs 1500 ms from now, then every 200 ms while the load is running.
        // Example: a load that ends at 1.8 s is still running at the 1.5 s and 1.7 s checks, and
        // the group opens at the 1.9 s check.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Polls every 200 ms, without blocking the main thread, until the library load
                // finishes, so the recording's group is complete before it is opened.
                if(ml.isInprogress())
                {
                    handler.postDelayed(this, 200);
                    return;
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                VideoGridFragment fragment = ((VideoGridFragment) fragmentManager.findFragmentByTag("video"));

                // If no video fragment is found, nothing is opened and the polling ends.
                if(fragment != null)
                    fragment.openGroupMediaSCRFrameCapture();
            }
        }, 1500);

        try
        {
            // Unbinding when no binding exists throws, so the failure is caught and printed.
            unbindService(serviceConn);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records whether a library load is still running so that onResume can restart it.
     */
    @Override protected void onPause()
    {
        MediaLibrary ml = MediaLibrary.getInstance(this);
        mLoadNeeded = ml.isInprogress();
        super.onPause();
    }

    @Override protected void onDestroy()
    {
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored.
            unregisterReceiver(messageReceiver);
        }
        catch (IllegalArgumentException ignored)
        {
        }

        // Releases the binding and listener taken in onServiceConnected; a started service goes
        // on without them.
        if (service != null)
        {
            service.removeListener(this);

            try
            {
                // Throws IllegalArgumentException when already unbound, after a stop or cancel.
                unbindService(serviceConn);
            }
            catch (IllegalArgumentException ignored)
            {
            }
        }

        finish();
        super.onDestroy();
    }

    /**
     * Re-reads mCurrentFragment in case another activity changed the stored section meanwhile.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        reloadPreferences();
    }

    /**
     * Back closes the drawer first, then an open group, and only then leaves the activity.
     */
    @Override public void onBackPressed()
    {
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
        {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }

        if (closeOpenGroup())
        {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Returns true only when it closed an open group in the video or audio fragment. It then turns
     * the drawer indicator back on, animates the view, restores the section title, clears the
     * group and rebuilds the list. Captures never has a group here.
     */
    private boolean closeOpenGroup()
    {
        if(mCurrentFragment.equalsIgnoreCase("video"))
        {
            VideoGridFragment fragment = ((VideoGridFragment) getSupportFragmentManager().findFragmentByTag("video"));

            if (fragment != null && fragment.getGroup() != null)
            {
                setDrawerIndicatorEnabled(true);
                Util.AnimateView(fragment.getView(), true);
                setTitle(getResources().getString(R.string.video));
                fragment.setGroup(null);
                fragment.updateList();
                return true;
            }
        }

        if(mCurrentFragment.equalsIgnoreCase("audio"))
        {
            AudioGridFragment fragment = ((AudioGridFragment) getSupportFragmentManager().findFragmentByTag("audio"));

            if (fragment != null && fragment.getGroup() != null)
            {
                setDrawerIndicatorEnabled(true);
                Util.AnimateView(fragment.getView(), true);
                setTitle(getResources().getString(R.string.audio));
                fragment.setGroup(null);
                fragment.updateList();
                return true;
            }
        }

        return false;
    }

    /**
     * Opens SearchActivity in place of the platform search dialog; returning false reports that no
     * search UI was started here.
     */
    @Override public boolean onSearchRequested()
    {
        startActivity(new Intent(this, SearchActivity.class));
        return false;
    }

    /**
     * Reload dynamic preferences
     */
    private void reloadPreferences()
    {
        SharedPreferences settings = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        mCurrentFragment = settings.getString("fragment", "video");
    }

    /**
     * Click handler that opens the search
     */
    public void searchClick(View v)
    {
        onSearchRequested();
    }

    /**
     * Every static helper ignores a null context and broadcasts through the application context,
     * so any context can call it; only the running MainActivity's receiver acts on the broadcast.
     */
    public static void showProgressBar(Context ctx)//inicializate the progressbar
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_PROGRESSBAR);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    public static void hideProgressBar(Context ctx)//hide the progressbar
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_HIDE_PROGRESSBAR);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    //Hides the info text
    public static void clearTextInfo(Context ctx)
    {
        // A null info makes the receiver hide the info layout, with progress set to 0 of 100.
        sendTextInfo(ctx, null, 0, 100);
    }

    public static void sendTextInfo(Context ctx, String info, int progress, int max)//Updates the text and progress of the info layout
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_TEXTINFO);
        intent.putExtra("info", info);
        intent.putExtra("progress", progress);
        intent.putExtra("max", max);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * ctx must be an FCCrashHandlerActivity: it is cast and finished after the broadcast, and any
     * other context type throws ClassCastException.
     */
    public static void sendReportReceived(Context ctx)
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_REPORT_RECEIVED);
        ctx.getApplicationContext().sendBroadcast(intent);
        ((FCCrashHandlerActivity)ctx).finish();
    }

    /**
     * Makes the receiver call reload, which restarts this activity.
     */
    public static void rotateFinish(Context ctx)
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_RELOAD_ACTIVITY);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Restarts the activity with its current intent. overridePendingTransition(0, 0) on both sides
     * of finish, together with FLAG_ACTIVITY_NO_ANIMATION, suppresses the exit and entry
     * animations.
     */
    public void reload()
    {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * The receiver refreshes only when captures is the current section; other sections ignore it.
     */
    public static void itemRenamed(Context ctx)
    {
        if(ctx == null)
            return;

        Intent intent = new Intent();
        intent.setAction(ACTION_RENAME_ITEM);
        ctx.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Enable/Disable the main DrawerLayout toggle indicator
     */
    public void setDrawerIndicatorEnabled(boolean enabled)
    {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        // With the drawer indicator off, the home button shows a back arrow. Home taps then reach
        // closeOpenGroup.
        if(!enabled)
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    /**
     * Skips the selection when audio is already shown, so the existing fragment and any open group
     * stay as they are.
     */
    public void showAudio()
    {
        if(!mCurrentFragment.equalsIgnoreCase("audio"))
            selectItem(2);
    }

    /**
     * Handle the broadcasts sent by the static helpers above
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_SHOW_PROGRESSBAR))
            {
                // Works only because onCreate requested FEATURE_INDETERMINATE_PROGRESS.
                setProgressBarIndeterminateVisibility(true);

                // Only the fragment of the current section is told that scanning started;
                // mCurrentFragment matches at most one of the two checks.
                if (mCurrentFragment.equalsIgnoreCase("video"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    VideoGridFragment fragment = ((VideoGridFragment) fragmentManager.findFragmentByTag("video"));

                    if (fragment != null)
                        fragment.actionScanStart(mContext);
                }

                if (mCurrentFragment.equalsIgnoreCase("audio"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AudioGridFragment fragment = ((AudioGridFragment) fragmentManager.findFragmentByTag("audio"));

                    if (fragment != null)
                        fragment.actionScanStart(mContext);
                }
            }
            else if (action.equalsIgnoreCase(ACTION_HIDE_PROGRESSBAR))
            {
                setProgressBarIndeterminateVisibility(false);

                if (mCurrentFragment.equalsIgnoreCase("video"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    VideoGridFragment fragment = ((VideoGridFragment) fragmentManager.findFragmentByTag("video"));

                    if (fragment != null)
                        fragment.actionScanStop(mContext);
                }

                if (mCurrentFragment.equalsIgnoreCase("audio"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AudioGridFragment fragment = ((AudioGridFragment) fragmentManager.findFragmentByTag("audio"));

                    if (fragment != null)
                        fragment.actionScanStop(mContext);
                }
            }
            else if (action.equalsIgnoreCase(ACTION_SHOW_TEXTINFO))
            {
                String info = intent.getStringExtra("info");
                // The defaults apply only when an extra is missing; sendTextInfo always sets both.
                int max = intent.getIntExtra("max", 0);
                int progress = intent.getIntExtra("progress", 100);

                mInfoText.setText(info);
                mInfoProgress.setMax(max);
                mInfoProgress.setProgress(progress);

                // A null info hides the whole layout. clearTextInfo relies on this: it sends null
                // with progress 0 of 100.
                mInfoLayout.setVisibility(info == null ? View.GONE : View.VISIBLE);
            }
            else if (action.equalsIgnoreCase(ACTION_SHOW_REPORT_RECEIVED))
            {
                Toast.makeText(FCApplication.getAppContext(), getResources().getString(R.string.crash_dialog_ok_toast), Toast.LENGTH_LONG).show();
            }
            else if (action.equalsIgnoreCase(ACTION_RELOAD_ACTIVITY))
            {
                reload();
            }
            else if (action.equalsIgnoreCase(ACTION_RENAME_ITEM))
            {
                if (mCurrentFragment.equalsIgnoreCase("captures"))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    ((DirectoryGridFragment) fragmentManager.findFragmentByTag("captures")).refresh();
                }
            }
            else if (action.equalsIgnoreCase(ACTION_SHOW_AUDIO))
            {
                showAudio();
            }
        }
    };

    private ServiceConnection serviceConn = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the service's local binder, so the service object is used directly in
            // this process.
            service = ((CaptureService.LocalBinder)binder).getService();
            service.addListener(MainActivity.this);

            // Consent given before a recreation is recorded without asking again.
            if (mRecordRequest != null)
            {
                service.record(mRecordRequest);
                mRecordRequest = null;
                return;
            }

            // mProjectionManager exists here because binding happens only on Lollipop or later.
            // The dialog's result returns to onActivityResult under PERMISSION_CODE.
            Intent permissionIntent = mProjectionManager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, PERMISSION_CODE);
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            // The connection dropped unexpectedly. The stale service reference is cleared and
            // listeners are told there is no state.
            service = null;
            stateUpdated(null);
        }
    };

    @Override public void stateUpdated(@Nullable ServiceState state)
    {
        // The latest state is stored whatever follows, including null from onServiceDisconnected.
        this.state = state;

        // The unbind is attempted only while a service is bound and a state exists, so a null
        // state from a disconnect never unbinds.
        if (service != null && state != null)
        {
            if (state.isCancelled())
            {
                unbindService(serviceConn);
            }

            state.isRecording();
        }
    }
}
