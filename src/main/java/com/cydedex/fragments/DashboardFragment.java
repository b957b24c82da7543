/*
 * Shows the book list in a RecyclerView. The list comes from the local database when it has rows;
 * otherwise a Retrofit call fetches it and stores each book in the database. Tapping a row or its
 * download icon opens a confirmation dialog, then a storage permission request where runtime
 * permissions apply, before the book is marked in process. A local MESSAGE_PROGRESS broadcast
 * reloads the books from the database, checks their status against files on disk and hands them to
 * the adapter. Banner and interstitial ads run only while the app is not purchased, and onResume
 * schedules the interstitial through a handler.
 */
package com.cydedex.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cydedex.R;
import com.cydedex.adapter.BooksAdapter;
import com.cydedex.dao.Book;
import com.cydedex.interfaces.ApiInterface;
import com.cydedex.listeners.OnItemClickListener;
import com.cydedex.manager.DatabaseManager;
import com.cydedex.pojo.BookResponse;
import com.cydedex.preferences.Preferences;
import com.cydedex.services.ApiClient;
import com.cydedex.services.AppElements;
import com.cydedex.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;


public class DashboardFragment extends Fragment implements OnItemClickListener,
        View.OnClickListener {
    /**
     * Local broadcast action registered in registerReceiver; each broadcast with it makes the
     * fragment reload its books from the database.
     */
    public static final String MESSAGE_PROGRESS = "message_progress";

    /**
     * Request code that onRequestPermissionsResult matches for the storage permission prompt.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private Boolean isFirstTimeGlobal;
    /**
     * Set in onAttach and cleared in onDetach; getStorageData shows the offline error only while
     * it is true.
     */
    private Boolean isAttached = false;
    private BooksAdapter adapter;
    private RecyclerView mRecyclerView;
    private TextView mTxtViewError;
    private ProgressBar mProgressBar;
    private List<Book> mBookList;
    private Button mButtonRetry;
    private RelativeLayout mRelativeError;
    private RecyclerView.LayoutManager mLinearLayoutManager;
    private DatabaseManager mDatabaseManager;
    private String TAG = "Retrofit";
    /**
     * Position of the book whose download waits on the permission prompt;
     * onRequestPermissionsResult resumes it when the permission is granted.
     */
    private int positionRequested = 0;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * LOAD and SHOW are the arg1 values mHandler switches on; MID is a delay in milliseconds, so
     * 5000 gives 5 seconds before loading and 5 more before showing the interstitial.
     */
    private final int LOAD = 0;
    private final int SHOW = 1;
    private final long MID = 5000;

    /**
     * Created lazily and reused; getAlertDialog rebinds both buttons to the tapped position on
     * each call.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so the receiver lives for the fragment's
        // whole lifetime.
        registerReceiver();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips broadcasts that arrive before onCreateView has made the database manager.
            if (mDatabaseManager == null) {
                return;
            }
            // The list is replaced by a fresh database read, so checkBooks works on the new
            // objects; an empty or null read leaves the adapter showing its old data.
            mBookList = mDatabaseManager.getBooks();
            if (mBookList != null && mBookList.size() > 0 && adapter != null) {
                checkBooks();
                // Clearing the pool drops cached holders, so rows are rebuilt for the new
                // statuses.
                mRecyclerView.getRecycledViewPool().clear();
                adapter.setData(mBookList);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        try {
            // If setup throws, the user sees an error toast and the host activity is finished, but
            // the view is still returned.
            init(view);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.showToast(getActivity(), getActivity().getString(R.string.error_occurred));
            getActivity().finish();
        }

        Helper.startDownload(getActivity());
        return view;
    }

    private void init(View view) {
        // The database manager must exist before the first-run check, the book read and the
        // broadcast receiver use it.
        mDatabaseManager = new DatabaseManager(getActivity());

        // drop the database once, on the first run.
        if (Preferences.getSharedPreferencesBoolean(getActivity(), AppElements.IS_INITIAL, true)) {
            mDatabaseManager.dropDatabase();
            // Writing false makes later launches skip the drop; the default true makes a missing
            // key count as a first run.
            Preferences.putSharedPreferencesBoolean(getActivity(), AppElements.IS_INITIAL, false);
        }

        mRelativeError = view.findViewById(R.id.relativeError);
        mTxtViewError = view.findViewById(R.id.txtViewError);
        mProgressBar = view.findViewById(R.id.progressBar);
        mButtonRetry = view.findViewById(R.id.btnRetry);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mBookList = new ArrayList<>();
        mButtonRetry.setOnClickListener(this);
        isFirstTimeGlobal = true;
        // Found before the book read, because the offline branch of getStorageData hides this
        // banner.
        mAdView = view.findViewById(R.id.ad_view);

        // Cached books are reconciled with disk and shown at once; a null or empty result falls
        // back to the network fetch, where addBook builds the adapter.
        mBookList = mDatabaseManager.getBooks();
        if (mBookList != null && mBookList.size() > 0) {
            checkBooks();
            loadBooks();
        } else {
            getStorageData(AppElements.BOOK_TITLE);
        }

        initializeAds();
    }

    /**
     * Creates a new adapter over mBookList; the adapter samples network state when built to decide
     * whether to add its footer row.
     */
    private void loadBooks() {
        mProgressBar.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        adapter = new BooksAdapter(getActivity(), mBookList, this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * The title argument names the stored Book rows and their file names; the request itself sends
     * AppElements.BOOK_TITLE.
     */
    private void getStorageData(final String title) {

        if (Helper.isNetworkAvailable(getActivity())) {
            mRelativeError.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            // A retry starts from an empty list instead of appending to one from an earlier
            // attempt.
            mBookList = new ArrayList<>();

            ApiInterface apiService =
                    ApiClient.getClient().create(ApiInterface.class);

            Call<BookResponse> call = apiService.getBook(AppElements.API_GET_BOOK, AppElements.BOOK_TITLE);
            call.enqueue(new retrofit2.Callback<BookResponse>() {
                @Override
                public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                    // The body is read only for code 200; any other code, including other 2xx
                    // codes, shows the error layout.
                    if(response != null && response.code() == 200 && response.isSuccessful()) {
                        List<com.cydedex.pojo.Book> books = response.body().getBook();
                        // Each remote book becomes a database Book with a null id and
                        // NOT_DOWNLOADED status; the volume is turned into text first, so volume 3
                        // is passed as "3".
                        for (com.cydedex.pojo.Book book : books) {
                            String url = book.getUrl();
                            Book bookDb = new Book(null, title,
                                    Helper.getFormattedName(title, ""+ book.getVolume(), AppElements.PDF_EXTENSION),
                                    ""+ book.getVolume(),
                                    url, book.getSize(),
                                    AppElements.NOT_DOWNLOADED);
                            addBook(bookDb);
                        }
                        // Books whose file is already on disk are switched to DOWNLOADED here and
                        // written back to the database.
                        checkBooks();
                        mRecyclerView.getRecycledViewPool().clear();
                        // The adapter is null only when no book was added and none existed before,
                        // so the list is left without an adapter.
                        if (adapter != null) {
                            adapter.setData(mBookList);
                        }
                        mRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // The callback is asynchronous and can arrive after the fragment has left
                        // its activity, when getActivity returns null.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            showErrorLayout(getActivity().getString(R.string.error_occurred), true);
                        }
                    }

                }

                @Override
                public void onFailure(Call<BookResponse> call, Throwable t) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        showErrorLayout(getActivity().getString(R.string.error_occurred), true);
                        Log.e(TAG, t.toString());
                    }
                }
            });
        } else {
            // Offline, the error shows only while the fragment is attached and the activity is
            // alive, and the banner is hidden as well.
            if (isAttached) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    showErrorLayout(getActivity().getString(R.string.no_internet_connectivity), true);
                    mAdView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adds to mBookList and inserts into the database. The first call creates and sets the
     * adapter; later calls clear the pool and notify. The adapter holds the same list reference,
     * so it sees each added book.
     */
    private void addBook(Book book) {
        mProgressBar.setVisibility(View.GONE);

        mBookList.add(book);
        mDatabaseManager.insertBook(book);
        if (adapter == null) {
            adapter = new BooksAdapter(getActivity(), mBookList, this);
            mRecyclerView.setAdapter(adapter);
        } else {
            mRecyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The banner loads only when online and not purchased; otherwise it is hidden.
     */
    private void initializeAds() {
        if (Helper.isNetworkAvailable(getActivity()) &&
                !Preferences.getSharedPreferencesBoolean(getActivity(), AppElements.APP_PURCHASED, false)) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    /**
     * Only taps on the card view are handled. position is the index bound in the adapter and is
     * used directly on mBookList, which the adapter shares.
     */
    @Override
    public void OnItemClick(View view, int position) {
        switch (view.getId()) {
            case R.id.cardView:
                Book book = mBookList.get(position);
                switch (book.getDownloadStatus()) {
                    case AppElements.NOT_DOWNLOADED:
                        getAlertDialog(position).show();
                        break;
                    case AppElements.DOWNLOADED:
                        String fileName = book.getName();
                        // The status can still say DOWNLOADED after the file was removed since the
                        // last checkBooks, so the file is checked before opening it.
                        if (checkBook(fileName)) {
                            Helper.openPdfFile(getActivity(), fileName);
                        }
                        break;
                    case AppElements.IN_PROCESS:
                        if (Helper.isNetworkAvailable(getActivity())) {
                            Helper.showToast(getActivity(), "Download in process");
                        } else {
                            Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles taps on a row's download icon like card taps, but only for not-downloaded and
     * in-process books.
     */
    @Override
    public void OnItemDownload(View view, int position) {
        Book book = mBookList.get(position);
        // DOWNLOADED has no case because the download icon is hidden for downloaded books.
        switch (book.getDownloadStatus()) {
            case AppElements.NOT_DOWNLOADED:
                getAlertDialog(position).show();
                break;
            case AppElements.IN_PROCESS:
                if (Helper.isNetworkAvailable(getActivity())) {
                    Helper.showToast(getActivity(), "Download in process");
                } else {
                    Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
                }
                break;
        }
    }



    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * With false, the list is shown and the error hidden; with true, the progress bar and list are
     * hidden and the message appears in the error layout.
     */
    private void showErrorLayout(String error, Boolean isShowErrorLayout) {
        if (!isShowErrorLayout) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mRelativeError.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mRelativeError.setVisibility(View.VISIBLE);
            mTxtViewError.setText(error);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Retry reruns the whole network fetch with the default title.
            case R.id.btnRetry:
                getStorageData(AppElements.BOOK_TITLE);
                break;
        }
    }

    /**
     * Closing the interstitial clears isFirstTime and removes every pending handler message, so no
     * queued LOAD or SHOW runs afterwards.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AppElements.isFirstTime = false;
            mHandler.removeCallbacksAndMessages(null);
        }
    };

    /**
     * Runs the interstitial sequence. onResume posts LOAD after MID; LOAD creates and loads an ad
     * and posts SHOW after another MID; SHOW displays the ad only if it has loaded. The earliest
     * display is therefore 10 seconds after resume. Messages do nothing once the app is purchased
     * or the fragment has no activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() != null
                    && !Preferences.getSharedPreferencesBoolean(getActivity(), AppElements.APP_PURCHASED, false)) {
                switch (msg.arg1) {
                    case LOAD:
                        initializeInterstitialAd();
                        Message msgInterstitial = new Message();
                        msgInterstitial.arg1 = SHOW;
                        // If shouldShowAtResume was set again before LOAD ran, no SHOW is posted,
                        // and the next resume schedules a new LOAD instead.
                        if (!AppElements.shouldShowAtResume) {
                            mHandler.sendMessageDelayed(msgInterstitial, MID);
                        }
                        break;
                    case SHOW:
                        showInterstitial();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onPause() {
        // The banner is paused here and resumed in onResume, matching the fragment's visibility.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        // schedule interstitial loading when requested.
        if (AppElements.shouldShowAtResume) {
            Message msgInterstitial = new Message();
            msgInterstitial.arg1 = LOAD;
            mHandler.sendMessageDelayed(msgInterstitial, MID);
            // Cleared right after posting, so later resumes schedule no second LOAD unless the
            // flag is set again.
            AppElements.shouldShowAtResume = false;
        }
    }


    /**
     * Called from onCreate, which runs after onAttach, so getActivity already returns the host.
     */
    private void registerReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_PROGRESS);
        bManager.registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * Checks only WRITE_EXTERNAL_STORAGE, the one permission requested in requestPermission.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * When granted, resumes the download stored in positionRequested. An empty result, as from a
     * cancelled prompt, counts as denied. A denial shows a snackbar whose action opens this app's
     * details settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestFileDownload(positionRequested);
                } else {
                    Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.recyclerView), "Permission Denied, Please allow to proceed !", Snackbar.LENGTH_LONG);
                    snackbar.setAction(getResources().getString(R.string.settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                getActivity().startActivity(intent);
                            }
                        }
                    });
                    snackbar.show();
                }
                break;
        }
    }

    /**
     * Checks each book's status against disk. An existing file makes the book DOWNLOADED; a
     * missing file turns DOWNLOADED back into NOT_DOWNLOADED; IN_PROCESS with no file stays as it
     * is. For example, an IN_PROCESS book whose file now exists becomes DOWNLOADED. Only changed
     * books are written to the database.
     */
    private void checkBooks() {
        for (int i = 0; i < mBookList.size(); i++) {
            Book book = mBookList.get(i);
            boolean isChanged = false;
            if (Helper.isFileExists(book.getName())) {
                if (book.getDownloadStatus() != AppElements.DOWNLOADED) {
                    book.setDownloadStatus(AppElements.DOWNLOADED);
                    isChanged = true;
                    mBookList.set(i, book);
                }
            } else {
                if (book.getDownloadStatus() == AppElements.DOWNLOADED) {
                    isChanged = true;
                    book.setDownloadStatus(AppElements.NOT_DOWNLOADED);
                    mBookList.set(i, book);
                }
            }
            if (isChanged) {
                mDatabaseManager.updateBook(book);
            }
        }
    }

    private boolean checkBook(String fileName) {
        return Helper.isFileExists(fileName);
    }

    /**
     * On Yes, platforms with runtime permissions download at once if storage is granted; otherwise
     * the position is saved and the permission requested. Older platforms download directly.
     */
    public AlertDialog getAlertDialog(final int position) {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(getActivity()).create();
        }

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Helper.isRunTimePermission()) {
                    if (checkPermission()) {
                        requestFileDownload(position);
                    } else {
                        positionRequested = position;
                        requestPermission();
                    }
                } else {
                    requestFileDownload(position);
                }
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        alertDialog.setMessage("Do you want to Download this file?");

        return alertDialog;

    }

    /**
     * Online, sets the download-requested preference, marks the book IN_PROCESS in the list and
     * database, and refreshes the adapter so its icon shows downloading. Offline, only a toast
     * appears and the status is unchanged.
     */
    private void requestFileDownload(int position) {
        if (Helper.isNetworkAvailable(getActivity())) {
            Preferences.putSharedPreferencesBoolean(getActivity(), AppElements.IS_DOWNLOAD_REQUESTED, true);
            mBookList.get(position).setDownloadStatus(AppElements.IN_PROCESS);
            mDatabaseManager.updateBook(mBookList.get(position));
            mRecyclerView.getRecycledViewPool().clear();
            adapter.setData(mBookList);
            Helper.showToast(getActivity(), "Download in Progress");
        } else {
            Helper.showToast(getActivity(), getActivity().getString(R.string.no_internet_connectivity));
        }

    }

    /**
     * A call before the ad has loaded does nothing, so a slow load skips that showing.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Builds a new ad on each LOAD and attaches mAdListener, so closing the ad clears pending
     * handler messages.
     */
    private void initializeInterstitialAd() {
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdListener(mAdListener);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }


}
