/*
 * Backs a grid or list of stored documents with BaseAdapter. Each cell shows the document's name
 * and a 200 by 200 thumbnail loaded from its file path with Glide. A tap on the thumbnail reports
 * only the position to the listener. The document list is kept by reference, not copied.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galdaro.information.DB.Document;
import com.galdaro.information.R;

import java.io.File;
import java.util.List;

public class VaultDocumentAdapter extends BaseAdapter {

    public interface SelectorListener { void onClickElementAction(int position); }

    private List<Document> mDocuments;
    private final Context mContext;
    private SelectorListener listener;

    public VaultDocumentAdapter(Context context, SelectorListener listener, List<Document> documents) {
        mContext = context;
        mDocuments = documents;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return mDocuments.size();
    }

    /**
     * No item object is exposed, and this returns null for every position; the listener is given
     * positions instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        Document document = mDocuments.get(position);

        // A recycled view is reused. Its name, image and click listener are all set again below,
        // so nothing from its last position is kept.
        if (view == null) {
            view =
                    LayoutInflater.from(mContext).inflate(R.layout.item_list_document, null);
        }

        // Only the image is made clickable; a tap on the name text does not reach the listener.
        ImageView imageView = view.findViewById(R.id.item_list_document_img);
        TextView textImgName = view.findViewById(R.id.image_name);
        textImgName.setText(document.getDocumentName());

        // Load document thumbnail
        Glide.with(mContext).load(new File(document.getFilePath()))
                .apply(new RequestOptions().override(200, 200).fitCenter())
                .into(imageView);

        // Add click listener
        imageView.setOnClickListener(new View.OnClickListener() {
            // The position is final, so the listener reports the position this cell was last bound
            // to.
            @Override
            public void onClick(View view) {
                listener.onClickElementAction(position); } });
        return view;
    }
}
