package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.galdaro.information.DB.Document;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.List;

/**
 * One page per document of the list it is given, showing the document's image. The list is the
 * vault's live list, so a page index is also an index into it.
 */
public class SliderImageAdapter extends PagerAdapter {

    private final Context mContext;
    private final List<Document> mDocuments;

    public SliderImageAdapter(Context context, List<Document> documents) {
        mContext = context;
        mDocuments = documents;
    }

    @Override
    public int getCount() {
        return mDocuments.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(mContext);
        Glide.with(mContext).load(new File(mDocuments.get(position).getFilePath())).into(photoView);
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    // Every page is rebuilt on notifyDataSetChanged, so renames and deletions show at once.
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
