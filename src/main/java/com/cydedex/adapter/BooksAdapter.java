package com.cydedex.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.cydedex.R;
import com.cydedex.dao.Book;
import com.cydedex.listeners.OnItemClickListener;
import com.cydedex.preferences.Preferences;
import com.cydedex.services.AppElements;
import com.cydedex.utils.Helper;

import java.util.List;

/**
 * Lists books as cards, plus one extra footer row holding a native ad when getItemCount adds it.
 */
public class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Book> books;
    private OnItemClickListener onClickListener;
    /**
     * Must differ from the default type 0 that super.getItemViewType returns for book rows.
     */
    private static final int FOOTER_VIEW = 1;
    /**
     * Network state when the data was last set, so the row count changes only with a notification.
     */
    private boolean isOnline;

    // Provide a suitable constructor (depends on the kind of dataset)
    public BooksAdapter(Context context, List<Book> books, OnItemClickListener listener) {
        try {
            this.mContext = context;
            this.books = books;
            this.onClickListener = listener;
            this.isOnline = Helper.isNetworkAvailable(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** This method creates views for the RecyclerView by inflating the layout
     *  We have to pass the View to the ViewHolder object we have created
     *
     *
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {

        ViewHolder holder;
        // Each footer holder created starts its own ad request as soon as it is inflated.
        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.footer_card, viewGroup, false);
            NativeExpressAdView mAdView = v.findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            mAdView.loadAd(adRequest);

            holder = new ViewHolder(v);
        }

        else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.anime_card, viewGroup, false);
            holder = new ViewHolder(v);
        }

        return holder;
    }


    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last book, e.g. with 5 books it is position 5. That
        // position only exists when getItemCount returned size + 1.
        return (position == books.size()) ? FOOTER_VIEW
                : super.getItemViewType(position);
    }

    /** This method is called by RecyclerView for a specific position.
     *  The position states from where in list needs to be taken the item.
     *  This method binds the selected book to the proper position in list.
     *
     *
     */
    @Override
    public void onBindViewHolder(
            final RecyclerView.ViewHolder viewHolderTemp, final int position) {

        // The footer position has no book behind it, so only book rows are bound.
        if (position != books.size()) {
            ViewHolder viewHolder = (ViewHolder) viewHolderTemp;
            final Book book = books.get(position);

            viewHolder.txtName.setText(book.getTitle());
            // The label resource is followed directly by the value. Any spacing must come from the
            // string resource.
            viewHolder.txtVolume.setText(mContext.getString(R.string.volume) + book.getVolume());
            viewHolder.txtSize.setText(mContext.getString(R.string.size) + book.getSize() + " " + mContext.getString(R.string.mb));

            switch (book.getDownloadStatus()) {
                // Any other status leaves the icon as the recycled view last had it.
                case AppElements.NOT_DOWNLOADED:
                    viewHolder.imageViewDownload.setImageResource(R.drawable.cloud);
                    viewHolder.imageViewDownload.setVisibility(View.VISIBLE);
                    break;
                case AppElements.DOWNLOADED:
                    viewHolder.imageViewDownload.setVisibility(View.GONE);
                    break;
                case AppElements.IN_PROCESS:
                    viewHolder.imageViewDownload.setImageResource(R.drawable.downloading);
                    viewHolder.imageViewDownload.setVisibility(View.VISIBLE);
                    break;
            }

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position captured at bind time. It stays current only because
                    // data changes go through notifyDataSetChanged.
                    onClickListener.OnItemClick(view, position);
                }
            });

            viewHolder.imageViewDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.OnItemDownload(view, position);
                }
            });
        }
    }

    // Returns the size of listItems things (invoked by the layout manager)
    @Override
    public int getItemCount() {

        // Purchased users never get the footer row, whatever the network state.
        if (Preferences.getSharedPreferencesBoolean(mContext, AppElements.APP_PURCHASED, false)) {
            return books.size();
        }

        // Without purchase, the footer is added only if online when the data was set, e.g. 5 books
        // give 6 rows.
        return isOnline ? books.size() + 1 : books.size();
    }

    /** Static inner class to initialize the views of rows
     *
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView imageViewThumbnail;
        public ImageView imageViewDownload;
        public TextView txtName;
        public TextView txtVolume;

        public TextView txtSize;

        public ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            imageViewThumbnail = v.findViewById(R.id.imgViewThumbnail);
            imageViewDownload = v.findViewById(R.id.imgViewDownload);
            txtName = v.findViewById(R.id.txtViewName);
            txtVolume = v.findViewById(R.id.txtViewVol);
            txtSize = v.findViewById(R.id.txtViewSize);
        }
    }

    /**
     * Keeps the given list itself rather than a copy, then rebinds every row.
     */
    public void setData(List<Book> books) {
        this.books = books;
        isOnline = Helper.isNetworkAvailable(mContext);
        notifyDataSetChanged();
    }

}
