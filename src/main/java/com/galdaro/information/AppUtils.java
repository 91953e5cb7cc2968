/*
 * Turns publication ids into screens and turns publication XML sections into Android views.
 * handleIdNavigation chooses by the id's prefix: ids starting with N or F are fetched as XML, and
 * other ids are opened in the browser. Fetched XML goes to handleXMLParsing, which reads the
 * Publication type and then either stacks a fragment over the calling ParserActivity or opens the
 * web page. The inflate methods build one view per section and recurse through chapters and case
 * blocks. Every HTML text goes through setTextViewHTML, whose links call handleIdNavigation again.
 * The static xmlFile is the state shared between these steps.
 */
package com.galdaro.information;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.galdaro.information.Activities.FactSheetActivity;
import com.galdaro.information.Activities.FolderActivity;
import com.galdaro.information.Activities.MainActivity;
import com.galdaro.information.Activities.ParserActivity;
import com.galdaro.information.Activities.SubFolderActivity;
import com.galdaro.information.Models.AdresserSection;
import com.galdaro.information.Models.AttentionSection;
import com.galdaro.information.Models.CaseBlockItem;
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
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.Network.DataManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Has only static members. Every navigation path reports failure through
 * ParserActivity.onFailedDownload, so the caller can clear its loading state.
 */
public class AppUtils {
    /**
     * These are the exact values of the type attribute on the Publication tag. handleXMLParsing
     * compares against them with equals, so the case and the accents must match the XML byte for
     * byte.
     */
    private static final String INFORMATION_FACTSHEET       = "Fiche d'information";
    private static final String FACTSHEET_EXTERNAL_TYPE     = "Fiche avec liens externes";
    private static final String FACTSHEET_COMMENT_TYPE      = "Fiche Comment faire si";
    private static final String QUESTION_RESPONSE_TYPE      = "Fiche Question-réponse";
    private static final String CATEGORY_TYPE               = "Theme";
    private static final String SUB_CATEGORY_TYPE           = "Dossier";
    /**
     * Holds the raw XML of the most recent Dossier, Theme or information factsheet response. It is
     * set just before the fragment is added, and each such navigation overwrites it.
     */
    public static String xmlFile = "";

    /**
     * The id can be a publication id, a full https URL or a relative page key; only the prefix
     * decides the path. title is put into the new fragment's arguments, and link clicks pass null
     * for it. activity is both the failure listener and the fragment that gets hidden.
     */
    public static void handleIdNavigation(final Context ctx, final ParserActivity activity, final FragmentManager fgManager, final String id, final String title) {

        if (id.startsWith("N") || id.startsWith("F")) {

            Call<ResponseBody> call = DataManager.getSharedInstance().getApiService().getXML(id);
            // enqueue runs the request off the calling thread. Retrofit on Android delivers these
            // callbacks on the main thread, which lets them touch fragments and views.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-2xx status counts as a failed download. No body is read in that case.
                    if (!response.isSuccessful()) {
                        activity.onFailedDownload();
                        return;
                    }
                    try {
                        // string() reads the whole body into memory in one go. A read error ends
                        // in the same failure callback as a network error.
                        String xmlResponse = response.body().string();
                        handleXMLParsing(xmlResponse, ctx, activity, fgManager, id, title);
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.onFailedDownload();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    activity.onFailedDownload();
                }
            });
        } else if (id.startsWith("https")) {  // this may be a link to other parts of the website
            // The id is already a full URL, so it is opened as it is. With no app to handle
            // ACTION_VIEW, the user sees an alert and the loading state is ended.
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(id)));
            } catch (ActivityNotFoundException e) {
                Log.d("Crash","No browser");
                MainActivity.showAlertDialog(ctx);
                activity.onFailedDownload();
            }
        } else {
            // Any other id is taken as a relative page key and appended to the hardcoded web base
            // path before it is opened.
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-public.fr/particuliers/vosdroits/" + id)));    // this is the internal app structure used as a link
            } catch (ActivityNotFoundException e) {
                Log.d("Crash","no browser");
                MainActivity.showAlertDialog(ctx);
                activity.onFailedDownload();
            }
        }
    }

    /**
     * Unlike the navigation paths, this helper only shows the alert when no browser exists. It has
     * no activity to report failure to.
     */
    private static void openBrowser(Context ctx, String url) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            MainActivity.showAlertDialog(ctx);
        }
    }

    /**
     * Only reads the XML up to the first Publication tag, then either adds a fragment, opens the
     * web page, or logs. Parse errors and unknown types log and end in onFailedDownload.
     */
    private static void handleXMLParsing(String xmlResponse, Context ctx, ParserActivity activity, FragmentManager fgManager, String id, String title) {
        try {

            String documentType;

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser        parser        = parserFactory.newPullParser();
            // The string is encoded back to UTF-8 bytes, so the parser reads it from a stream.
            // Passing null as the encoding below lets the parser detect it from the XML
            // declaration or default.
            InputStream          stream        = new ByteArrayInputStream(xmlResponse.getBytes(StandardCharsets.UTF_8));

            // With namespaces off, parser.getName() returns the tag as written, so the match on
            // "Publication" works whatever prefix the document declares.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            // Only the type is needed here, and the parser stops at the first Publication tag. The
            // full string is kept in xmlFile for the fragments, not in the parser.
            documentType = parseDocumentType(parser);

            // OPEN THE CORRECT ACTIVITY DEPENDING ON THE XML DOCUMENT
            if (documentType.equals(SUB_CATEGORY_TYPE)) {    // '<Publication type="Dossier">'

                // CREATE THE FRAGMENT
                Fragment subFolderActivity = new SubFolderActivity();
                // The Dossier and factsheet fragments receive "id" and "title". The Theme fragment
                // below uses "category_id" and "category_name" instead, so the keys must match
                // whichever fragment reads them.
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                bundle.putString("title", title);
                subFolderActivity.setArguments(bundle);

                // SAVE THE XML FILE FOR LATER USE
                xmlFile = xmlResponse;

                // SHOW THE FRAGMENT
                FragmentTransaction fragmentTransaction = fgManager.beginTransaction();
                // The calling fragment is hidden rather than removed, so its view and state
                // survive. Because the hide and the add share one back stack entry, pressing back
                // undoes both and shows the caller again.
                fragmentTransaction.hide(activity);
                fragmentTransaction.addToBackStack("SubFolder");
                fragmentTransaction.add(R.id.fragment_container, subFolderActivity);
                // The response arrives asynchronously and may come after the host has saved its
                // state. In that case commit() would throw, while commitAllowingStateLoss goes
                // ahead.
                fragmentTransaction.commitAllowingStateLoss();
                return;

            } else if (documentType.equals(CATEGORY_TYPE)) {  // '<Publication type="Theme">'

                // CREATE THE FRAGMENT
                Fragment folderFragment = new FolderActivity();
                Bundle bundle = new Bundle();
                bundle.putString("category_id",    id);
                bundle.putString("category_name", title);
                folderFragment.setArguments(bundle);

                // SAVE THE XML FILE FOR LATER USE
                xmlFile = xmlResponse;

                // SHOW THE FRAGMENT
                FragmentTransaction fragmentTransaction = fgManager.beginTransaction();
                fragmentTransaction.hide(activity);
                fragmentTransaction.addToBackStack("Folder");
                fragmentTransaction.add(R.id.fragment_container, folderFragment);
                fragmentTransaction.commitAllowingStateLoss();
                return;

            } else if (documentType.equals(QUESTION_RESPONSE_TYPE)) {    // '<Publication type="Fiche Question-réponse">'
                // Question-answer pages are not rendered in the app. They open in the browser from
                // the same base path and id.
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-public.fr/particuliers/vosdroits/" + id)));
                } catch (ActivityNotFoundException e) {
                    MainActivity.showAlertDialog(ctx);
                    activity.onFailedDownload();
                }
                // The visit is tracked after the try block, so it is recorded even when no browser
                // was found and the failure alert was shown.
                Analytics.trackRightsPageVisited(ctx, documentType, id);
                return;
            } else if (documentType.equals(INFORMATION_FACTSHEET)) {  // '<Publication type="Fiche d'information">'

                // CREATE THE FRAGMENT
                Fragment factsheetFragment = new FactSheetActivity();
                Bundle bundle = new Bundle();
                bundle.putString("id",    id);
                bundle.putString("title", title);
                factsheetFragment.setArguments(bundle);

                // SAVE THE XML FILE FOR LATER USE
                xmlFile = xmlResponse;

                // SHOW THE FRAGMENT

                FragmentTransaction fragmentTransaction = fgManager.beginTransaction();
                fragmentTransaction.hide(activity);
                fragmentTransaction.addToBackStack("FactSheet");
                // Only this fragment is added with a tag, "FactSheet", so it can later be found
                // through findFragmentByTag with that name.
                fragmentTransaction.add(R.id.fragment_container, factsheetFragment, "FactSheet");
                fragmentTransaction.commitAllowingStateLoss();
                return;
            }  else if (documentType.equals(FACTSHEET_EXTERNAL_TYPE) || documentType.equals(FACTSHEET_COMMENT_TYPE)) {  // '<Publication type="Fiche avec liens externes">' OR '<Publication type="Fiche Comment faire si">'
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service-public.fr/particuliers/vosdroits/" + id)));
                } catch (ActivityNotFoundException e) {
                    MainActivity.showAlertDialog(ctx);
                    activity.onFailedDownload();
                }
                Analytics.trackRightsPageVisited(ctx, documentType, id);
                return;
            } else {
                // An unknown or empty type does not return here. It falls out of the try block to
                // the failure path at the end of the method.
                Log.wtf("AppUtils", "[APP ERROR]: COULDN'T DETERMINE XML DOCUMENT TYPE, DOING NOTHING.");
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            Log.wtf("AppUtils", "[APP ERROR]: COULDN'T DETERMINE XML DOCUMENT TYPE, DOING NOTHING.");
        }

        // This is reached only by the unknown-type branch or by a parse or read exception. Every
        // branch that succeeds returns earlier.
        Log.wtf("AppUtils", "[APP ERROR]: COULDN'T DETERMINE XML DOCUMENT TYPE, DOING NOTHING.");
        activity.onFailedDownload();
    }

    /**
     * Advances the parser from its current event to the first start tag named Publication and
     * returns that tag's type attribute. If the document ends without such a tag, it returns the
     * empty string, which matches none of the type constants.
     */
    private static String parseDocumentType(XmlPullParser parser) throws XmlPullParserException, IOException {
        String documentType = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    // A switch without a default means every other event, such as text, end tags
                    // or other start tags, just moves on to parser.next().
                    if (parser.getName().equals("Publication")) {
                        documentType = parser.getAttributeValue(null, "type");
                        return documentType;
                    }
            }
            event = parser.next();
        }
        return documentType;
    }

    public static View inflateParagraphSection(Context ctx, ParserActivity activity, ChapterSection section) {
        // Inflating with a null root leaves the view unattached, and the caller adds it to its own
        // LinearLayout. Layout params declared on the layout's root are not applied.
        View paragraphSection = LayoutInflater.from(ctx).inflate(R.layout.paragraph_section_view, null);
        TextView paragraphText = paragraphSection.findViewById(R.id.paragraph_textview_item);
        setTextViewHTML(ctx, activity, paragraphText, section.text);
        return paragraphSection;
    }

    public static View inflateUnavailableSection(final Context ctx, final String factId) {
        View unavailableSectionView = LayoutInflater.from(ctx).inflate(R.layout.unavailable_section_view, null);
        Button openButton = unavailableSectionView.findViewById(R.id.consult_in_web_button_unavailable_section);
       // factId is captured by the listener, so each button opens the web version of its own page:
       // the base path followed by the id.
       openButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                openBrowser(ctx, "https://www.service-public.fr/particuliers/vosdroits/" + factId);
           }
       });
        return unavailableSectionView;
    }

    public static View inflateImageSection(Context ctx, ImageSection imageSection) {
        View imageSectionView = LayoutInflater.from(ctx).inflate(R.layout.image_section_view, null);
        ImageView imageView = imageSectionView.findViewById(R.id.image_imageview_section_view);
        String url = imageSection.getWebUrl();
        // Glide loads the image asynchronously and sets it on the ImageView when it arrives. The
        // view is returned at once, possibly still empty.
        Glide
                .with(ctx)
                .load(url)
                .into(imageView);
        return imageSectionView;
    }

    public static View inflateLocationSection(final Context ctx, final AdresserSection adresserSection) {
        View locationSectionView = LayoutInflater.from(ctx).inflate(R.layout.location_section_view, null);
        TextView locationText = locationSectionView.findViewById(R.id.location_text_textview_item);
        // The anchor only gives the title link styling. This TextView has no LinkMovementMethod,
        // so taps go to the view's click listener below, which opens webUrl directly rather than
        // through handleIdNavigation.
        locationText.setText(Html.fromHtml("<a href=\"" + adresserSection.webUrl + "\">" + adresserSection.title + "</a>"));
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(ctx, adresserSection.webUrl);
            }
        });
        return locationSectionView;
    }

    public static View inflateLocationSectionNational(final Context ctx, final AdresserSection adresserSection) {
        View locationSectionView = LayoutInflater.from(ctx).inflate(R.layout.location_section_view, null);
        TextView locationText = locationSectionView.findViewById(R.id.location_text_textview_item);
        // Builds plain text rather than HTML: the title, then for each entry a blank line, its
        // key, and each number on its own line. For example, title "T" with {"Tel": ["01", "02"]}
        // gives "T\n\nTel\n01\n02". Entry order follows the map's own iteration order.
        String text = adresserSection.title;
        for (Map.Entry<String, ArrayList<String>> entry : adresserSection.textList.entrySet()) {
            text += "\n\n" + entry.getKey();
            for (String callingNumber : entry.getValue()) {
                Log.wtf("MainAct","(" + entry.getKey() + ") == " + callingNumber);
                text += "\n" + callingNumber;
            }
        }
        locationText.setText(text);
        return locationSectionView;
    }

    public static View inflateAttentionSection(Context ctx, ParserActivity activity, ChapterSection section) {
        View attentionSectionView = LayoutInflater.from(ctx).inflate(R.layout.attention_section_view, null);
        TextView attentionText = attentionSectionView.findViewById(R.id.attention_text_textview_item);
        setTextViewHTML(ctx, activity, attentionText, section.text);
        return attentionSectionView;
    }

    public static View inflateNoteSection(Context ctx, ParserActivity activity, ChapterSection section) {
        View noteSection = LayoutInflater.from(ctx).inflate(R.layout.note_section_view, null);
        TextView noteText = noteSection.findViewById(R.id.note_text_textview_item);
        setTextViewHTML(ctx, activity, noteText, section.text);
        return noteSection;
    }

    public static View inflateServiceOnlineSection(final Context ctx, ParserActivity activity, final ServiceOnlineSection serviceOnlineSection) {
        View serviceOnlineSectionView = LayoutInflater.from(ctx).inflate(R.layout.service_online_item_view, null);
        TextView titleSection = serviceOnlineSectionView.findViewById(R.id.title_textview_service_online_item);
        TextView contentText = serviceOnlineSectionView.findViewById(R.id.content_text_textview_service_online_item);
        Button openButton = serviceOnlineSectionView.findViewById(R.id.service_online_button_view);
        // The content goes through setTextViewHTML, so its links navigate inside the app. The
        // title is rendered as HTML but its links are not made clickable. The button opens webUrl
        // in the browser.
        setTextViewHTML(ctx, activity, contentText, serviceOnlineSection.text);
        titleSection.setText(Html.fromHtml(serviceOnlineSection.title));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openBrowser(ctx, serviceOnlineSection.webUrl);
            }
        });
        return serviceOnlineSectionView;
    }

    public static View inflateServiceOnlineFormSection(final Context ctx, final ServiceOnlineFormSection serviceOnlineFormSection) {
        View serviceOnlineSectionView = LayoutInflater.from(ctx).inflate(R.layout.service_online_form_item_view, null);
        TextView titleSection = serviceOnlineSectionView.findViewById(R.id.title_textview_service_online_item);
        TextView contentText = serviceOnlineSectionView.findViewById(R.id.content_text_textview_service_online_item);
        TextView cerfaNumber = serviceOnlineSectionView.findViewById(R.id.cerfa_number_textview_service_online_item);
        Button openButton = serviceOnlineSectionView.findViewById(R.id.form_button_service_online_form_view);
        titleSection.setText(Html.fromHtml(serviceOnlineFormSection.title));
        contentText.setText(Html.fromHtml(serviceOnlineFormSection.text));
        // When there is no form number, the view is hidden with GONE rather than left blank, so it
        // takes no space in the layout.
        if (serviceOnlineFormSection.cerfaNumber == null) {
            cerfaNumber.setVisibility(View.GONE);
        } else {
            cerfaNumber.setText("Cerfa º" + serviceOnlineFormSection.cerfaNumber);
        }
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(ctx, serviceOnlineFormSection.webUrl);
            }
        });
        return serviceOnlineSectionView;
    }

    public static View inflateListSection(Context ctx, ParserActivity activity, ListSection listSection) {
        View listSectionView = LayoutInflater.from(ctx).inflate(R.layout.list_section_view, null);
        LinearLayout listElementsWrapLayout = listSectionView.findViewById(R.id.list_section_wrapper_layout_view);
        // Each item gets its own inflated row with clickable links. An empty items list yields the
        // wrapper with no rows.
        for (String element : listSection.items) {
            View view = LayoutInflater.from(ctx).inflate(R.layout.list_section_item_view, null);
            TextView textView = view.findViewById(R.id.list_section_item_textview_view);
            setTextViewHTML(ctx, activity, textView, element);
            listElementsWrapLayout.addView(view);
        }
        return listSectionView;
    }

    public static View inflateSubChapterSection(Context ctx, ParserActivity activity, Chapter chapter) {
        View subChapterSection = LayoutInflater.from(ctx).inflate(R.layout.sub_chapter_section_view, null);
        TextView title = subChapterSection.findViewById(R.id.sub_chapter_title_textview_view);
        LinearLayout linearLayout = subChapterSection.findViewById(R.id.sub_chapter_sections_wrapper_layout);
        // The chapter title goes through setTextViewHTML, so links in titles are clickable too.
        setTextViewHTML(ctx, activity, title, chapter.titleChapter);
        // Sections are matched in this fixed instanceof order. A section whose type matches no
        // branch adds no view. Unlike the case block version, this chain has no Chapter branch, so
        // a nested Chapter here is skipped.
        for (ChapterSection section : chapter.sections) {
            if (section instanceof ParagraphSection) {
                linearLayout.addView(inflateParagraphSection(ctx, activity, section));
            } else if (section instanceof AdresserSection) {
                AdresserSection adresserSection = ((AdresserSection) section);
                if (adresserSection.isNationalType) {
                    linearLayout.addView(inflateLocationSectionNational(ctx, adresserSection));
                } else {
                    linearLayout.addView(inflateLocationSection(ctx, adresserSection));
                }
            }  else if (section instanceof AttentionSection) {
                linearLayout.addView(inflateAttentionSection(ctx, activity, section));
             } else if (section instanceof NoteSection) {
                linearLayout.addView(inflateNoteSection(ctx, activity, section));
            } else if (section instanceof ServiceOnlineSection) {
                linearLayout.addView(inflateServiceOnlineSection(ctx, activity, (ServiceOnlineSection) section));
            } else if (section instanceof ServiceOnlineFormSection) {
                linearLayout.addView(inflateServiceOnlineFormSection(ctx, (ServiceOnlineFormSection) section));
            } else if (section instanceof ListSection) {
                linearLayout.addView(inflateListSection(ctx, activity, (ListSection) section));
            } else if (section instanceof CaseBlockSection) {
                // A case block expands into one view per case. Each of these is added directly to
                // this chapter's layout instead of being wrapped in one view.
                for (View itemView : inflateCaseBlockSection(ctx, activity, (CaseBlockSection) section)) {
                    linearLayout.addView(itemView);
                }
            } else if (section instanceof UnavailableSection) {
                linearLayout.addView(inflateUnavailableSection(ctx, ((UnavailableSection) section).factId));
            }
        }

        return subChapterSection;
    }

    public static List<View> inflateCaseBlockSection(Context ctx, ParserActivity activity, CaseBlockSection caseBlockSection) {
        // Each case reuses the sub-chapter layout, giving one titled block per case. The result
        // list is empty when the section has no cases.
        List<View> caseBlocksSection = new ArrayList<View>();
        for (CaseBlockItem caseBlock : caseBlockSection.cases) {
            View view = LayoutInflater.from(ctx).inflate(R.layout.sub_chapter_section_view, null);
            TextView titleSection = view.findViewById(R.id.sub_chapter_title_textview_view);
            LinearLayout linearLayoutSection = view.findViewById(R.id.sub_chapter_sections_wrapper_layout);
            // Case titles are set as plain text, so any markup shows literally. Chapter titles, by
            // contrast, go through setTextViewHTML.
            titleSection.setText(caseBlock.title);
            for (ChapterSection section : caseBlock.itemsList) {
                if (section instanceof ParagraphSection) {
                    linearLayoutSection.addView(inflateParagraphSection(ctx, activity, section));
                } else if (section instanceof AdresserSection) {
                    AdresserSection adresserSection = ((AdresserSection) section);
                    if (adresserSection.isNationalType) {
                        linearLayoutSection.addView(inflateLocationSectionNational(ctx, adresserSection));
                    } else {
                        linearLayoutSection.addView(inflateLocationSection(ctx, adresserSection));
                    }
                } else if (section instanceof AttentionSection) {
                    linearLayoutSection.addView(inflateAttentionSection(ctx, activity, section));
                } else if (section instanceof NoteSection) {
                    linearLayoutSection.addView(inflateNoteSection(ctx, activity, section));
                } else if (section instanceof ServiceOnlineSection) {
                    linearLayoutSection.addView(inflateServiceOnlineSection(ctx, activity, (ServiceOnlineSection) section));
                } else if (section instanceof ServiceOnlineFormSection) {
                    linearLayoutSection.addView(inflateServiceOnlineFormSection(ctx, (ServiceOnlineFormSection) section));
                } else if (section instanceof ListSection) {
                    linearLayoutSection.addView(inflateListSection(ctx, activity, (ListSection) section));
                } else if (section instanceof CaseBlockSection) {
                    for (View itemView : inflateCaseBlockSection(ctx, activity, (CaseBlockSection) section)) {
                        linearLayoutSection.addView(itemView);
                    }
                } else if (section instanceof Chapter) {
                    // Here a nested Chapter is supported. Together with the CaseBlockSection
                    // branch, this recurses through both methods to whatever depth the parsed data
                    // has.
                    linearLayoutSection.addView(inflateSubChapterSection(ctx, activity, (Chapter) section));
                } else if (section instanceof UnavailableSection) {
                    linearLayoutSection.addView(inflateUnavailableSection(ctx, ((UnavailableSection) section).factId));
                }
            }
            caseBlocksSection.add(view);
        }

        return caseBlocksSection;
    }

    private static void makeLinkClickable(final Context ctx, final ParserActivity activity, SpannableStringBuilder strBuilder, final URLSpan span) {
        // The range and flags are read before the URLSpan is removed, because getSpanStart and
        // getSpanEnd return -1 for a span that is no longer attached.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // The replacement span routes the href through handleIdNavigation instead of the default
        // browser intent. For example, href "F1234" shows the loading view and then fetches that
        // publication's XML, and the new screen gets a null title.
        ClickableSpan myActivityLauncher = new ClickableSpan() {
            public void onClick(View view) {
                final String url = span.getURL();
                Log.wtf("MainAct", "LINK CLICKED: " + url);
                activity.initLoadingView();
                handleIdNavigation(ctx, activity, activity.getFragmentManager(), url, null);
            }
        };
        // The new span covers exactly the old range with the old flags before the original is
        // dropped, so the link text keeps its clickable extent.
        strBuilder.setSpan(myActivityLauncher, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public static void setTextViewHTML(Context ctx,
                                       ParserActivity activity,
                                       TextView text,
                                       String html)
    {
        // fromHtml returns an immutable Spanned, so it is copied into a SpannableStringBuilder
        // where spans can be replaced.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // The array is taken once before the loop, so removing and adding spans inside
        // makeLinkClickable does not affect which spans are visited.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(ctx, activity, strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, a TextView does not pass taps to ClickableSpans, and none of
        // the replaced links would respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
