/*
 * Builds a screen with three action buttons and a banner ad. One button sends a plain-text share
 * chooser, one opens the app's store page through a market URI, and one opens an account link; the
 * two link buttons show a toast when no app can handle the intent. The banner loads only for users
 * who have not purchased and have a network, and is paused on detach and resumed on attach when it
 * exists.
 */
package com.cydedex.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cydedex.R;
import com.cydedex.preferences.Preferences;
import com.cydedex.services.AppElements;
import com.cydedex.utils.Helper;

public class ExtrasFragment extends Fragment {
    /**
     * Set from getActivity() in onCreateView and used for the preference lookup, the network check
     * and toasts, so it is null until the view is created.
     */
    private Context mContext;
    private AdView mAdView;

    public ExtrasFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_extras, container, false);
        mContext = getActivity();

        Button shareButton = rootView.findViewById(R.id.btnWatchAdsVideo);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // This flag removes the chosen share target from this task when the task is reset,
                // so returning to the app does not land in it.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "Let me recommend you this application");
                String packageName = getActivity().getString(R.string.package_name);
                String shareLink = getActivity().getString(R.string.app_link);
                // Text is app_link followed directly by packageName with no separator, so
                // app_link must already end with what precedes the id.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareLink + packageName);

                startActivity(Intent.createChooser(sharingIntent, "Share link!"));
            }
        });

        Button rateButton = rootView.findViewById(R.id.btnPurchase);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String packageName = getActivity().getString(R.string.package_name);
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    // With no handler for the market scheme, startActivity throws
                    // ActivityNotFoundException, which becomes a toast instead of a crash.
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Helper.showToast(mContext, "Couldn't launch the market");
                }
            }
        });

        Button moreAppsButton = rootView.findViewById(R.id.btnMoreApps);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account_link resource is parsed unchanged and opened with ACTION_VIEW; the
                // same toast covers a missing handler.
                String accountLink = getActivity().getString(R.string.account_link);
                Uri uri = Uri.parse(accountLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Helper.showToast(mContext, "Couldn't launch the market");
                }
            }
        });

        // adView ad
        mAdView = rootView.findViewById(R.id.ad_view);
        // The ad shows only when APP_PURCHASED is false (an unset key reads as false) and a
        // network is available; otherwise the view is GONE, so it takes no layout space.
        if (!Preferences.getSharedPreferencesBoolean(
                mContext, AppElements.APP_PURCHASED, false)
                && Helper.isNetworkAvailable(mContext)) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        // For a new fragment onAttach runs before onCreateView, so mAdView can still be null here,
        // and the check skips the resume.
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onDetach();
    }
}
