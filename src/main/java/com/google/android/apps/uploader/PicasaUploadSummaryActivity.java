/*
 * Shows two pages: upload tasks that are still pending, and records of past uploads. Each list is
 * read from a content provider by its own cursor loader and shown in a list fragment through a
 * cursor adapter. onCreate builds both fragments, a ViewPager whose adapter shows and hides them,
 * and tabs kept in step with the pager: action-bar tabs on API 11 and later, or a TabHost below
 * that. Content observers on the two provider URIs make the matching loader reload, and
 * onLoadFinished swaps the new cursor into its adapter and may change the selected page. Tapping a
 * pending task schedules its deletion after a delay that a second tap can undo, while tapping a
 * record submits the same file for upload again.
 */
package com.google.android.apps.uploader;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gallery3d.common.Utils;
import com.google.android.picasasync.PicasaFacade;
import com.google.android.picasasync.PicasaUploadService;
import com.google.android.picasasync.UploadTaskEntry;
import com.google.android.picasasync.UploadedEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Acts as its own loader callback. Loader id 0 reads upload tasks and id 1 reads upload records,
 * and the observers and all three callbacks switch on those two ids.
 */
public class PicasaUploadSummaryActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PicasaUploadSummary";
    /**
     * Action of the intent sent to the upload service from onLoadFinished once the pending task
     * list comes back empty.
     */
    private static final String ACTION_CANCEL_NOTIFICATION =
            "com.google.android.uploader.CANCEL_NOTIFICATION";

    // Upload task states.
    private static final int STATE_UPLOADING = 1;
    private static final int STATE_QUEUED = 3;
    private static final int STATE_FAILED = 5;
    private static final int STATE_CANCELLING = 7;
    private static final int STATE_CANCELLED = 8;
    private static final int STATE_UNAUTHORIZED = 9;
    private static final int STATE_QUOTA_EXCEEDED = 10;
    private static final int STATE_INVALID_METADATA = 11;
    private static final int STATE_DUPLICATE = 12;
    private static final int STATE_MISSING_FILE = 13;

    private static final Formatter sFormatter = new Formatter();
    /**
     * Default-locale date-only format that getDate uses for a record's upload time, so the time of
     * day is not shown.
     */
    private static final DateFormat sDateFormat = DateFormat.getDateInstance();

    /**
     * Runs the delayed cancel tasks built by createFutureTask. A cached pool lets several cancels
     * wait out their delay at once.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Pending cancels keyed by upload task id. The UI thread and the cancel threads both touch it
     * while holding the task adapter's lock. An entry exists only between the first tap and either
     * the delete or an undo tap.
     */
    private LongSparseArray<FutureTask<Void>> mCancelFutureTasks =
            new LongSparseArray<FutureTask<Void>>();

    private ListFragment mUploadTaskFragment;
    private ListFragment mUploadRecordsFragment;
    private ViewPager mTabPager;
    private MyTabPagerAdapter mTabPagerAdapter;

    private ContentObserver mUploadTasksObserver;
    private ContentObserver mUploadRecordsObserver;

    /**
     * Row count of the last task cursor, starting at 0. onLoadFinished compares it with the new
     * count to spot the list filling up again.
     */
    private int mPreviousRequestCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 11 and later the pager is the whole content view and the tabs go in the action
        // bar. Earlier versions inflate a layout that holds a TabHost and the tab_view pager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initApi11OrLater();
        } else {
            setContentView(R.layout.picasa_upload_tab_view);
            mTabPager = (ViewPager) findViewById(R.id.tab_view);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After the activity is recreated, the fragment manager may already hold fragments under
        // these tags, so new fragments and adapters are made only when a tag is missing.
        mUploadTaskFragment = (ListFragment) fm.findFragmentByTag("tag-upload-tasks");
        mUploadRecordsFragment = (ListFragment) fm.findFragmentByTag("tag-upload-records");
        if (mUploadTaskFragment == null) {
            mUploadTaskFragment = new MyTaskListFragment();
            mUploadTaskFragment.setListAdapter(new UploadTaskCursorAdapter(this));
            ft.add(R.id.tab_view, mUploadTaskFragment, "tag-upload-tasks");
        }
        if (mUploadRecordsFragment == null) {
            mUploadRecordsFragment = new MySummaryListFragment();
            mUploadRecordsFragment.setListAdapter(new UploadRecordCursorAdapter(this));
            ft.add(R.id.tab_view, mUploadRecordsFragment, "tag-upload-records");
        }
        // Hide both fragments; the pager shows the selected one.
        ft.hide(mUploadTaskFragment);
        ft.hide(mUploadRecordsFragment);
        // Executing at once makes both fragments added and hidden before the pager adapter is
        // built, so its instantiateItem can show them right away.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            createTabsApi11OrLater(fm);
        } else {
            createTabsApi10(fm);
        }

        // Both loaders start here. Their results reach the adapters only through onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(1, null, this);

        Handler handler = new Handler();
        // The observer only forces the loader with the same id to reload. getLoader can return
        // null, which is checked, and in that case the change is dropped.
        mUploadTasksObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                Loader<Object> loader = getSupportLoaderManager().getLoader(0);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        };

        mUploadRecordsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                Loader<Object> loader = getSupportLoaderManager().getLoader(1);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        };

        ContentResolver cr = getContentResolver();
        // With notifyForDescendants false, only notifications for these exact URIs reach the
        // observers, not notifications for URIs below them.
        cr.registerContentObserver(PicasaFacade.uploadsUri, false, mUploadTasksObserver);
        cr.registerContentObserver(PicasaFacade.uploadRecordsUri, false, mUploadRecordsObserver);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initApi11OrLater() {
        // The window feature must be requested before setContentView. The pager is built in code
        // and given the tab_view id so the fragments added to that container land inside it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        mTabPager = new ViewPager(this);
        mTabPager.setId(R.id.tab_view);
        setContentView(mTabPager);
    }

    /**
     * The TabHost tabs only point at a placeholder view. The visible content is the pager, and the
     * two listeners below keep the tab and the page matched in both directions.
     */
    private void createTabsApi10(FragmentManager fm) {
        final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(
                getText(R.string.picasa_upload_actionbar_tab_active_uploads)).setContent(R.id.empty));
        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(
                getText(R.string.picasa_upload_actionbar_tab_history)).setContent(R.id.empty));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                // Tag "tab1" maps to page 0 (active uploads) and any other tag maps to page 1
                // (history).
                mTabPager.setCurrentItem("tab1".equals(tag) ? 0 : 1);
            }
        });

        mTabPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(position);
            }
        });

        // Creating the adapter also attaches it to the pager. Each addTabContent call then grows
        // the page count, so pages come in insertion order: tasks first, then records.
        mTabPagerAdapter = new MyTabPagerAdapter(fm, mTabPager);
        mTabPagerAdapter.addTabContent(mUploadTaskFragment);
        mTabPagerAdapter.addTabContent(mUploadRecordsFragment);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createTabsApi11OrLater(FragmentManager fm) {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A mask with a zero value clears the home and title flags, leaving the action bar with
        // only the tabs.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                // Each tab's tag holds its fragment, so selecting a tab turns into a page index by
                // comparing the tag against the task fragment.
                Fragment fragment = (Fragment) tab.getTag();
                mTabPager.setCurrentItem(fragment == mUploadTaskFragment ? 0 : 1);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            }
        };

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the action-bar tab in step when the user swipes the pager instead of
                // tapping a tab.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mTabPager.setOnPageChangeListener(pageChangeListener);

        ActionBar.Tab tabActive = actionBar.newTab()
                .setText(R.string.picasa_upload_actionbar_tab_active_uploads);
        tabActive.setTag(mUploadTaskFragment);
        tabActive.setTabListener(tabListener);
        actionBar.addTab(tabActive);
        ActionBar.Tab tabHistory = actionBar.newTab()
                .setText(R.string.picasa_upload_actionbar_tab_history);
        tabHistory.setTag(mUploadRecordsFragment);
        tabHistory.setTabListener(tabListener);
        actionBar.addTab(tabHistory);

        mTabPagerAdapter = new MyTabPagerAdapter(fm, mTabPager);
        mTabPagerAdapter.addTabContent(mUploadTaskFragment);
        mTabPagerAdapter.addTabContent(mUploadRecordsFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity finishes whenever it leaves the foreground, so each visit to this screen
        // builds it from scratch.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContentResolver cr = getContentResolver();
        // Undoes the two registrations made in onCreate.
        cr.unregisterContentObserver(mUploadTasksObserver);
        cr.unregisterContentObserver(mUploadRecordsObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case 0:
            // A null selection and null sort order load every task row in the provider's own
            // order.
            return new CursorLoader(this, PicasaFacade.uploadsUri,
                    UploadTaskEntry.SCHEMA.getProjection(), null, null, null);
        case 1:
            return new CursorLoader(this, PicasaFacade.uploadRecordsUri,
                    UploadedEntry.SCHEMA.getProjection(), null, null,
                    "uploaded_time DESC");
        default:
            throw new IllegalArgumentException();
        }
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case 0:
            ((CursorAdapter) mUploadTaskFragment.getListAdapter()).swapCursor(data);
            // Example: the first load has 3 rows while the previous count is still 0, so page 0 is
            // selected. A later load with 2 rows changes nothing. A load with 0 rows shows the
            // done toast, asks the service to cancel its notification, and moves to page 1. The
            // zero branch runs on any empty load, including the first one.
            int newRequestCount = data.getCount();
            if (newRequestCount == 0) {
                Toast.makeText(this, R.string.picasa_upload_done, Toast.LENGTH_SHORT).show();
                startService(new Intent(this, PicasaUploadService.class)
                        .setAction(ACTION_CANCEL_NOTIFICATION));
                mTabPager.setCurrentItem(1, true);  // switch to completed tab.
            } else if (mPreviousRequestCount == 0) {
                mTabPager.setCurrentItem(0, true);
            }
            mPreviousRequestCount = newRequestCount;
            break;
        case 1:
            ((CursorAdapter) mUploadRecordsFragment.getListAdapter()).swapCursor(data);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case 0:
            ((CursorAdapter) mUploadTaskFragment.getListAdapter()).swapCursor(null);
            break;
        case 1:
            ((CursorAdapter) mUploadRecordsFragment.getListAdapter()).swapCursor(null);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Used when a row has no display name. It drops the first path segment and joins the rest with
     * slashes, so a path of a/b/c/42 becomes b/c/42.
     */
    private static String getAlternativeDisplayName(Uri uri) {
        List<String> parts = uri.getPathSegments();
        parts = parts.subList(1, parts.size());
        return TextUtils.join("/", parts);
    }

    private static String getDate(long timeInMs) {
        return sDateFormat.format(timeInMs);
    }

    /**
     * Maps a stored or local state to its label. Any state not listed, STATE_UPLOADING included,
     * gets the empty-state string.
     */
    private static int getStateMessage( int state) {
        switch (state) {
            case STATE_FAILED:
                return R.string.picasa_upload_state_failed;
            case STATE_QUEUED:
                return R.string.picasa_upload_state_queued;
            case STATE_CANCELLING:
                return R.string.picasa_upload_state_cancelling;
            case STATE_CANCELLED:
                return R.string.picasa_upload_state_cancelled;

            case STATE_QUOTA_EXCEEDED:
                return R.string.picasa_upload_state_quota_exceeded;
            case STATE_INVALID_METADATA:
                return R.string.picasa_upload_state_invalid_metadata;
            case STATE_DUPLICATE:
                return R.string.picasa_upload_state_duplicate;
            case STATE_MISSING_FILE:
                return R.string.picasa_upload_state_missing_file;
            case STATE_UNAUTHORIZED:
                return R.string.picasa_upload_state_unauthorized;
            default:
                return R.string.picasa_upload_state_empty;
        }
    }

    /**
     * Failure and cancel states are red, while queued and duplicate are gray. Any other state,
     * STATE_UPLOADING included, returns 0, which is passed straight to setTextColor.
     */
    private static int getStateColor(int state) {
        switch (state) {
            case STATE_FAILED:
            case STATE_CANCELLING:
            case STATE_CANCELLED:
            case STATE_QUOTA_EXCEEDED:
            case STATE_INVALID_METADATA:
            case STATE_MISSING_FILE:
            case STATE_UNAUTHORIZED:
                return Color.RED;
            case STATE_QUEUED:
            case STATE_DUPLICATE:
                return Color.GRAY;
            default:
                return 0;
        }
    }

    /**
     * Pages are the two fragments that onCreate already added to the pager's container. Instead of
     * attaching and detaching them, this adapter only shows and hides them, batching the changes
     * in one transaction per pager update.
     */
    private static class MyTabPagerAdapter  extends FragmentPagerAdapter {
        private final FragmentManager mFragmentManager;
        private final ViewPager mViewPager;
        private Fragment mCurrentPrimaryItem;
        private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
        private FragmentTransaction mCurTransaction = null;

        public MyTabPagerAdapter(FragmentManager fm, ViewPager viewPager) {
            super(fm);
            mFragmentManager = fm;
            mViewPager = viewPager;
            mViewPager.setAdapter(this);
        }

        /**
         * notifyDataSetChanged makes the pager read the new count and call instantiateItem for the
         * new page.
         */
        public void addTabContent(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        /**
         * Looks fragments up by identity. Any object not in the list gets POSITION_NONE, which
         * tells the pager to drop that page.
         */
        @Override
        public int getItemPosition(Object object) {
            int count = mFragments.size();
            for (int i = 0; i < count; i++) {
                if (object == mFragments.get(i)) return i;
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public Fragment getItem(int position) {
            if (position > mFragments.size()) {
                throw new IllegalArgumentException("position: " + position);
            }
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The transaction opens lazily at the first show or hide of an update, and
            // finishUpdate commits it.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            Fragment f = getItem(position);
            // Showing reverses the hide done in onCreate or in destroyItem. The fragment stays
            // added the whole time.
            mCurTransaction.show(f);

            // Non primary pages are not visible.
            f.setUserVisibleHint(f == mCurrentPrimaryItem);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            // Hiding keeps the fragment and its list state alive, so swiping back needs no
            // rebuild.
            mCurTransaction.hide((Fragment) obj);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                // Commits every show and hide queued during this update, then clears the field so
                // the next update starts a new transaction. executePendingTransactions applies
                // them before the pager goes on.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page's view is its fragment's own root view, so the check is by identity.
            return ((Fragment) obj).getView() == view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object obj) {
            Fragment fragment = (Fragment) obj;
            // Only the page that becomes primary gets a true visibility hint, and the page it
            // replaces gets false. Calls with the same fragment again change nothing.
            if (mCurrentPrimaryItem != fragment) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }
    }

    /**
     * Supplies the layout for the history page. The list adapter is set from outside in onCreate.
     */
    public static class MySummaryListFragment extends ListFragment {
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.picasa_upload_summary_list, container, false);
        }
    }

    /**
     * Supplies the layout for the pending-task page. As with the history page, onCreate sets its
     * adapter.
     */
    public static class MyTaskListFragment extends ListFragment {
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.picasa_upload_task_list, container, false);
        }
    }

    /**
     * Binds pending upload tasks and handles the tap-to-cancel and tap-to-undo toggle. Its
     * instance lock guards mCancelFutureTasks on both the UI thread and the cancel threads. The
     * record adapter reuses its bindViewCommon.
     */
    private class UploadTaskCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener {
        private final ContentResolver mResolver;

        public UploadTaskCursorAdapter(Context context) {
            this(context, R.layout.picasa_upload_task_view);
        }

        protected UploadTaskCursorAdapter(Context context, int layout) {
            // Starts with no cursor and flag 0, so the adapter never registers for requery. Fresh
            // cursors arrive only through swapCursor from the loader callbacks.
            super(context, layout, null, 0);
            mResolver = context.getContentResolver();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final UploadTaskEntry uploadTask = UploadTaskEntry.fromCursor(cursor);
            Uri contentUri = uploadTask.getContentUri();
            FutureTask<Void> future;
            synchronized (this) {
                future = mCancelFutureTasks.get(uploadTask.id);
            }
            // While a cancel for this task is pending, the row shows the cancelling state even if
            // a reload brings back the stored state. The state is also what decides whether the
            // progress bar is shown.
            int state = future == null ? uploadTask.getState() : STATE_CANCELLING;
            bindViewCommon(view, contentUri, uploadTask.getAccount(),
                    uploadTask.getDisplayName(), uploadTask.getAlbumTitle(),
                    uploadTask.getBytesTotal(), state,
                    uploadTask.getThumbnail());

            ProgressBar bar = (ProgressBar) view.findViewById(R.id.summary_progressbar);
            if (state == STATE_UPLOADING) {
                bar.setVisibility(View.VISIBLE);
                // The progress bar shows only for an uploading task, using the percentage stored
                // in the task row.
                bar.setProgress(uploadTask.getPercentageUploaded());
            } else {
                bar.setVisibility(View.GONE);
            }

            // The tag keeps the entry from the last bind, and onClickSynchronized reads its id and
            // stored state.
            view.setTag(uploadTask);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            synchronized (this) {
                onClickSynchronized(view);
            }
        }

        /**
         * A first tap queues a cancel and marks the row as cancelling. A second tap before the
         * delay ends removes the map entry, interrupts the cancel, and puts back the state saved
         * in the view's tag. The row's state text is updated right away, without waiting for a
         * reload.
         */
        private void onClickSynchronized(View view) {
            Context context = PicasaUploadSummaryActivity.this;
            final UploadTaskEntry uploadTask = (UploadTaskEntry) view.getTag();
            final long taskId = uploadTask.id;
            FutureTask<Void> future = mCancelFutureTasks.get(taskId);
            ContentResolver cr = context.getContentResolver();
            int state;
            if (future == null) {
                Log.d(TAG, "cancel upload " + taskId);
                Uri uri = PicasaFacade.getUploadUri(taskId);
                future = createFutureTask(cr, uri, taskId);
                mCancelFutureTasks.put(taskId, future);
                mExecutorService.execute(future);
                state = STATE_CANCELLING;
            } else {
                // The entry is removed here, under the lock, before the interrupt. This is why the
                // cancel thread leaves the map alone when it is undone.
                mCancelFutureTasks.remove(taskId);  // cancel last cancel request
                // Passing true interrupts the cancel's sleep, which sends it into the undo branch.
                // If the cancel has not started running yet, it is simply never run.
                future.cancel(true);
                state = uploadTask.getState();
            }

            TextView state_view = (TextView) view.findViewById(R.id.summary_state);
            state_view.setText(getStateMessage(state));
            state_view.setTextColor(getStateColor(state));
        }

        /**
         * The cancel sleeps, then deletes the task's row through the provider. That change then
         * reaches the observer and removes the row from the list.
         */
        private FutureTask createFutureTask(final ContentResolver cr, final Uri uri, final long taskId) {
            return new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() {
                    boolean undone = false;
                    try {
                        Thread.sleep(2000);  // give 2 seconds chance to undo cancel.
                        // The delete runs only if the sleep ends without an interrupt.
                        cr.delete(uri, null, null);
                        Log.d(TAG, "upload cancelled " + taskId);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "undo cancel " + taskId);
                        undone = true;
                    } finally {
                        // The adapter's lock, as on the UI thread. An undone cancel's entry went
                        // with the tap that undid it, and a new cancel of the task may hold it now.
                        synchronized (UploadTaskCursorAdapter.this) {
                            if (!undone) {
                                // Only a cancel that ran to the end removes its own entry, so a
                                // view bound later shows the task's real state again.
                                mCancelFutureTasks.remove(taskId);
                            }
                        }
                    }
                    return null;
                }
            });
        }

        /**
         * Fills the view parts shared by task rows and record rows. Layouts passed to either
         * adapter need the thumbnail, file name, size, state and album title views.
         */
        protected final void bindViewCommon(View view, Uri contentUri, String account,
                String displayName, String albumTitle, long bytesTotal, int state, byte[] thumbnail) {

            int index = account.indexOf("@");
            // The account is cut at its first '@' only when that is not the first character, so
            // name@domain becomes name. An account with no '@', or with '@' first, is kept whole.
            if (index > 0) {
                account = account.substring(0, index);  // strip domain
            }

            // The album label is just the account when the title is empty, or otherwise the
            // account and title joined by a slash.
            String album = TextUtils.isEmpty(albumTitle) ? account : (account + "/" + albumTitle);
            if (TextUtils.isEmpty(displayName)) {
                displayName = getAlternativeDisplayName(contentUri);
            }
            Bitmap bitmap = null;
            if (thumbnail != null) {
                // Any decode failure, errors included, is logged with the URI masked and leaves
                // the bitmap null. A null result from the decoder also counts as a miss.
                try {
                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                } catch (Throwable t) {
                    Log.d(TAG, "failed to generate thumbnail for "
                            + Utils.maskDebugInfo(contentUri.toString()));
                }
            }

            // A missing or undecodable thumbnail falls back to the missing-photo drawable. Because
            // list rows are reused, every bind has to set the image, not only those that have a
            // thumbnail.
            if (bitmap == null) {
                ((ImageView) view.findViewById(R.id.summary_thumbnail))
                        .setImageResource(R.drawable.missing_photo);
            } else {
                ((ImageView) view.findViewById(R.id.summary_thumbnail))
                        .setImageBitmap(bitmap);
            }

            ((TextView) view.findViewById(R.id.summary_file_name))
                    .setText(displayName);
            ((TextView) view.findViewById(R.id.summary_file_size))
                    .setText(bytesTotal > 0 ?
                            sFormatter.formatFileSize(PicasaUploadSummaryActivity.this, bytesTotal) :
                            "");
            ((TextView) view.findViewById(R.id.summary_state))
                    .setText(getStateMessage(state));
            ((TextView) view.findViewById(R.id.summary_state))
                    .setTextColor(getStateColor(state));
            ((TextView) view.findViewById(R.id.summary_album_title))
                    .setText(album);
        }
    }

    /**
     * Reuses the task adapter's constructor and bindViewCommon with a history row layout. It
     * replaces binding and taps, so it never uses the cancel map. It acts as the async task's
     * listener only to meet that constructor's argument.
     */
    private class UploadRecordCursorAdapter extends UploadTaskCursorAdapter
            implements View.OnClickListener, PicasaUploadAsyncTask.Listener {
        private PicasaUploadAsyncTask mAsyncTask;

        public UploadRecordCursorAdapter(Context context) {
            super(context, R.layout.picasa_upload_summary_view);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            UploadedEntry uploadRecord = UploadedEntry.fromCursor(cursor);
            // Records keep the content URI as a string, so it is parsed here before it goes to the
            // shared binder.
            Uri contentUri = Uri.parse(uploadRecord.contentUri);
            bindViewCommon(view, contentUri, uploadRecord.account,
                    uploadRecord.displayName, uploadRecord.albumTitle,
                    uploadRecord.bytesTotal, uploadRecord.state,
                    uploadRecord.thumbnail);

            ((TextView) view.findViewById(R.id.summary_upload_time))
                    .setText(getDate(uploadRecord.uploadedTime));

            view.setTag(uploadRecord);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Context context = PicasaUploadSummaryActivity.this;
            UploadedEntry entry = (UploadedEntry) view.getTag();
            PicasaUploadDatabaseHelper.AlbumInfo album = new PicasaUploadDatabaseHelper.AlbumInfo();
            // albumId must be a decimal string. Long.parseLong throws for anything else, including
            // null.
            album.id = Long.parseLong(entry.albumId);
            album.title = entry.albumTitle;
            Uri uri = Uri.parse(entry.contentUri);

            PicasaUploadAsyncTask asyncTask = getAsyncTask(context);
            // Resubmits just this file, in a one-item list, to the record's account, album and
            // caption. Progress reports go to the progress receiver component.
            asyncTask.submitUploads(entry.account, album, entry.caption,
                    new ArrayList<Uri>(Arrays.asList(uri)),
                    new ComponentName(PicasaUploadSummaryActivity.this,
                            PicasaUploadProgressReceiver.class));

            String displayName = entry.displayName;
            if (TextUtils.isEmpty(displayName)) {
                displayName = getAlternativeDisplayName(uri);
            }
            // The toast names the file, using the same path fallback as the row when the record
            // has no display name.
            Toast.makeText(context, getString(R.string.reupload, displayName),
                        Toast.LENGTH_SHORT).show();
        }

        private PicasaUploadAsyncTask getAsyncTask(Context context) {
            // One async task is created on the first tap and reused for every later resubmission
            // from this adapter.
            if (mAsyncTask == null) {
                mAsyncTask = new PicasaUploadAsyncTask(context, this,
                        PreferenceManager.getDefaultSharedPreferences(context));
            }
            return mAsyncTask;
        }

        /**
         * All listener callbacks have empty bodies. The toast in onClick is the only feedback this
         * adapter gives about a resubmission.
         */
        @Override
        public void onAccountListReady(String[] accounts, String selectedAccount) {
        }

        @Override
        public void onAlbumListReady(String account, Cursor cursor, boolean oldUser,
                long defaultAlbumId) {
        }

        @Override
        public void onAddAccountResult(boolean newUser) {
        }

        @Override
        public void onAlbumCreated(String account, Cursor cursor, String title,
                long defaultAlbumId) {
        }

        @Override
        public void onError(int titleId, String messageArg) {
        }

        @Override
        public void onUploadRequestsSubmitted(PicasaUploadAsyncTask.UploadRequestsSummary summary) {
        }
    }
}
