/*
 * Shows a fact sheet's chapters as collapsible rows in a RecyclerView. The constructor copies the
 * chapter list and filters it. onBindViewHolder sets each title and makes a tap on the collapsed
 * header toggle the expanded area. It then rebuilds that area by turning each section into views
 * through the AppUtils helper that matches the section's class. When one chapter is left after
 * filtering, its header is hidden and its content is always shown open. The ParserActivity is
 * passed to several of those helpers, and the fact sheet id is used only for a chapter flagged
 * unavailable.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.Activities.ParserActivity;
import com.galdaro.information.AppUtils;
import com.galdaro.information.Models.AdresserSection;
import com.galdaro.information.Models.AttentionSection;
import com.galdaro.information.Models.CaseBlockSection;
import com.galdaro.information.Models.Chapter;
import com.galdaro.information.Models.ChapterSection;
import com.galdaro.information.Models.ImageSection;
import com.galdaro.information.Models.ListSection;
import com.galdaro.information.Models.NoteSection;
import com.galdaro.information.Models.ParagraphSection;
import com.galdaro.information.Models.ServiceOnlineFormSection;
import com.galdaro.information.Models.ServiceOnlineSection;
import com.galdaro.information.Models.UnavailableSection;
import com.galdaro.information.R;

import java.util.ArrayList;
import java.util.List;

public class ChaptersRecyclerAdapter extends RecyclerView.Adapter<ChaptersRecyclerAdapter.ViewHolder> {

    private List<Chapter> chapterList;
    private Context mContext;
    /**
     * Id passed to the unavailable notice when a whole chapter is flagged unavailable; sections
     * flagged unavailable carry their own id instead.
     */
    private String factSheetId;
    private ParserActivity mActivity;

    public ChaptersRecyclerAdapter(Context mContext, ParserActivity mActivity, List<Chapter> chapterList, String factSheetId) {
        this.mContext = mContext;
        // Works on a copy, so removing untitled chapters below never changes the caller's list.
        this.chapterList = new ArrayList<>(chapterList);
        this.mActivity = mActivity;
        this.factSheetId = factSheetId;
        if (this.chapterList.size() > 1) { // With several chapters, drop the untitled ones
            // Walks from the end, so a removal never shifts an index still to be visited. For
            // example, [A, untitled, B] becomes [A, B], and [untitled, untitled] becomes empty, so
            // nothing is shown. A lone untitled chapter is never entered here and is kept.
            for(int i = this.chapterList.size() - 1; i >= 0; i--) {
                if (this.chapterList.get(i).titleChapter == null) {
                    this.chapterList.remove(i);
                }
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mChapterTitleTextView;
        /**
         * The collapsed wrapper is the tap target and holds the title and arrow; the expanded
         * layout receives the section views built in onBindViewHolder.
         */
        ConstraintLayout mChapterCollapsedWrapperLayout;
        LinearLayout mChapterExpandedLayout;
        ImageView mArrowImageView;

        ViewHolder(View v) {
            super(v);
            mChapterTitleTextView = v.findViewById(R.id.chapter_title_textview_item_view);
            mChapterCollapsedWrapperLayout = v.findViewById(R.id.collapsed_chapter_item_wrapper_layout);
            mChapterExpandedLayout = v.findViewById(R.id.expanded_chapter_item_wrapper_layout);
            mArrowImageView = v.findViewById(R.id.arrow_imageview_chapter_item_view);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View chapterView = LayoutInflater.from(mContext)
                .inflate(R.layout.chapter_item_view, parent, false);
        return new ViewHolder(chapterView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        Chapter chapter = chapterList.get(position);
        holder.mChapterTitleTextView.setText(chapter.titleChapter);

        // The listener reads the current visibility on each tap. Open goes to closed, with the
        // arrow turned back to 0 degrees and no animation. Closed goes to open, with the
        // slide_down animation and the arrow turned to 90 degrees.
        holder.mChapterCollapsedWrapperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.mChapterExpandedLayout.getVisibility() == View.VISIBLE) {
                    holder.mArrowImageView.animate().rotation(0).start();
                    holder.mChapterExpandedLayout.setVisibility(View.GONE);
                } else {
                    Animation slide_down = AnimationUtils.loadAnimation(mContext,
                            R.anim.slide_down);
                    holder.mChapterExpandedLayout.startAnimation(slide_down);
                    holder.mArrowImageView.animate().rotation(90).start();
                    holder.mChapterExpandedLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Holders are recycled, so views from the chapter last bound here must be cleared or the
        // new sections would be added after them.
        holder.mChapterExpandedLayout.removeAllViews();

        // Populate with different views based on type
        // If unavailable
        if (chapter.willBeUnavailable) {
            // An unavailable chapter shows only the notice for the whole fact sheet, none of its
            // sections.
            View unavailableSectionView = AppUtils.inflateUnavailableSection(mContext, factSheetId);
            holder.mChapterExpandedLayout.addView(unavailableSectionView);
        } else {
            // Views are added in the order of chapter.sections. A section whose class matches none
            // of the branches adds nothing.
            for (ChapterSection section : chapter.sections) {
                if (section instanceof ParagraphSection) {
                    View paragraphSectionView = AppUtils.inflateParagraphSection(mContext, mActivity, section);
                    holder.mChapterExpandedLayout.addView(paragraphSectionView);
                } else if (section instanceof AdresserSection) {
                    AdresserSection adresserSection = (AdresserSection) section;
                    // The national flag picks which of the two location layouts is inflated for
                    // the same AdresserSection.
                    if (adresserSection.isNationalType) {
                        View locationSectionView = AppUtils.inflateLocationSectionNational(mContext, adresserSection);
                        holder.mChapterExpandedLayout.addView(locationSectionView);
                    } else {
                        View locationSectionView = AppUtils.inflateLocationSection(mContext, adresserSection);
                        holder.mChapterExpandedLayout.addView(locationSectionView);
                    }
                } else if (section instanceof AttentionSection) {
                    View attentionSectionView = AppUtils.inflateAttentionSection(mContext, mActivity, section);
                    holder.mChapterExpandedLayout.addView(attentionSectionView);
                } else if (section instanceof NoteSection) {
                    View noteSectionView = AppUtils.inflateNoteSection(mContext, mActivity, section);
                    holder.mChapterExpandedLayout.addView(noteSectionView);
                } else if (section instanceof ServiceOnlineSection) {
                    View onlineServiceSectionView = AppUtils.inflateServiceOnlineSection(mContext, mActivity, (ServiceOnlineSection) section);
                    holder.mChapterExpandedLayout.addView(onlineServiceSectionView);
                } else if (section instanceof ServiceOnlineFormSection) {
                    View onlineServiceFormSectionView = AppUtils.inflateServiceOnlineFormSection(mContext, (ServiceOnlineFormSection) section);
                    holder.mChapterExpandedLayout.addView(onlineServiceFormSectionView);
                } else if (section instanceof ListSection) {
                    View listSectionView = AppUtils.inflateListSection(mContext, mActivity, (ListSection) section);
                    holder.mChapterExpandedLayout.addView(listSectionView);
                } else if (section instanceof Chapter) {
                    View subChapterSectionView = AppUtils.inflateSubChapterSection(mContext, mActivity, (Chapter) section);
                    holder.mChapterExpandedLayout.addView(subChapterSectionView);
                } else if (section instanceof ImageSection) {
                    View imageSectionView = AppUtils.inflateImageSection(mContext, (ImageSection) section);
                    holder.mChapterExpandedLayout.addView(imageSectionView);
                } else if (section instanceof CaseBlockSection) {
                    // A case block yields several views, which are added one by one in the order
                    // returned, straight into the expanded layout.
                    List<View> caseBlockSectionViews = AppUtils.inflateCaseBlockSection(mContext, mActivity, (CaseBlockSection) section);
                    for (View view : caseBlockSectionViews) {
                        holder.mChapterExpandedLayout.addView(view);
                    }
                } else if (section instanceof UnavailableSection) {
                    // Uses the section's own factId, not the adapter's factSheetId, so the notice
                    // points at that fact.
                    UnavailableSection unavailableSection = (UnavailableSection) section;
                    View unavailableSubSectionView = AppUtils.inflateUnavailableSection(mContext, unavailableSection.factId);
                    holder.mChapterExpandedLayout.addView(unavailableSubSectionView);
                }
            }
        }

        // Counts chapters after filtering. With [untitled, A], only A is left, so A shows with no
        // header and its content always open.
        if (chapterList.size() == 1) {
            holder.mChapterCollapsedWrapperLayout.setVisibility(View.GONE);
            holder.mChapterExpandedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() { return chapterList.size(); }
}
