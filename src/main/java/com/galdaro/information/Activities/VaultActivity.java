/*
 * Fragment behind a document vault: the user picks a document type, then takes a camera photo,
 * picks a gallery image or picks a PDF, previews it, names it and keeps a copy in the app's
 * external files directories, with a Room row holding type, name and file path. Control runs from
 * the type menu or a type list through getPicture's dialog to an intent, then back through
 * onActivityResult, which fills mTempFile (and mTempPdfFile for a PDF) and shows the preview.
 * saveFile copies the files, and showPictureNameOverlay inserts the row. setStateUI picks which
 * screen is visible from one integer state. everyDoc caches all rows, and mDocumentListCurrentType
 * holds those of the current type; the grid, the pager and the edit, share and delete actions all
 * read that list by pager position. The database is opened in onCreateView and closed in
 * onDestroyView.
 */
package com.galdaro.information.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galdaro.information.Adapters.SliderImageAdapter;
import com.galdaro.information.Adapters.VaultDocumentAdapter;
import com.galdaro.information.Adapters.VaultMainMenuDocumentTypesRV;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.DB.Document;
import com.galdaro.information.Network.Analytics;
import com.galdaro.information.R;
import com.galdaro.information.widgets.CustomViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the callback target of both adapters: a tap on a stored document opens the pager at
 * that position, and the type menu can either open a type's list or start adding a document of
 * that type.
 */
public class VaultActivity extends Fragment implements VaultDocumentAdapter.SelectorListener, VaultMainMenuDocumentTypesRV.ItemClickListener {
    /**
     * CANCEL and the three constants below named for pictures and PDFs are item indexes in
     * getPicture's dialog (0 camera, 1 gallery, 2 PDF, 3 cancel). The PERMISSIONS_ and REQUEST_ID_
     * values are request codes for requestPermissions, read back in onRequestPermissionsResult.
     */
    public static final int CANCEL = 3;
    public static final int PERMISSIONS_REQUEST_CAMERA = 3;
    public static final int PERMISSIONS_REQUEST_STORAGE = 2;
    public static final int PERMISSIONS_REQUEST_STORAGE_PDF = 4;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final int SELECT_PDF_DOC = 2;
    public static final int SELECT_PICTURE_FROM_GALERY = 1;
    public static final int TAKE_PICTURE_FROM_CAMERA = 0;

    private Context mContext;
    // Constants
    static final int SELECT_PICTURE = 2;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to tell a gallery
     * pick, a PDF pick and a camera capture apart.
     */
    static final int SELECT_PDF = 3;
    static final int REQUEST_IMAGE_CAPTURE = 1;

    // Vault layout
    RecyclerView recyclerView;
    LinearLayout vault_welcome_screen ;
    RelativeLayout vault_viewer_screen;
    ScrollView vault_list_type_screen, vault_main_screen;
    Button button_start;
    TextView documentTypeTitle, button_cancel, button_edit;
    Button button_save, button_take_again, button_share;
    PhotoView viewer_image;
    /**
     * Pages through mDocumentListCurrentType; its current item is the index used to find the
     * document to rename, share or delete.
     */
    CustomViewPager vault_viewPager;
    FloatingActionButton button_add;
    ImageButton back_button, vault_viewer_back_button;
    private Toolbar toolbar;

    // Data
    AppDatabase db;
    /**
     * File name of the camera output in the app's Pictures directory. The same name is reused for
     * every capture and rebuilt by deleteLastCapturedImage to find the gallery row.
     */
    String mfileName_temp;
    /**
     * Rows of mCurrentDocumentType taken from everyDoc. Created lazily in updateLists and then
     * cleared and refilled in place, so adapters built on it share one list object.
     */
    List<Document>mDocumentListCurrentType;

    String mCurrentDocumentType;
    /**
     * Image shown in the preview and copied by saveFile: the camera output file, the gallery
     * file's resolved path, or a cached JPEG of a PDF's first page.
     */
    File mTempFile;
    /**
     * Selected PDF file, copied beside its preview image by savePdf when the document is saved.
     */
    File mTempPdfFile;
    Document mCurrentDocument;

    List<Document> everyDoc;
    /**
     * One row per type holding the singular label, the plural label and a short code. It is built
     * from string resources in onCreateView and passed to the type menu adapter.
     */
    String [][] DocumentTypes;
    int mCurrentStateUI;
    /**
     * Set only after a PDF preview renders. saveFile reads it to choose the PDF naming, and it is
     * cleared after a save, on cancel and when rendering fails.
     */
    private boolean isPDF = false;

    // Const UI TYPE
    final int UI_STATE_MAIN_SCREEN = 1;
    final int UI_STATE_LIST_TYPE_SCREEN = 2;
    final int UI_STATE_VIEW_SCREEN = 3;
    final int UI_STATE_PREVIEW_SCREEN = 4;
    final int UI_STATE_WELCOME_SCREEN = 5;
    final int UI_STATE_NETWORW_ERROR = 6;
    final int UI_STATE_SOMETHING_WRONG = 7;
    /**
     * Makes updateLists rebuild even when the type has not changed. It is set by
     * refreshDocumentsFromDataBase and by getPicture, and cleared once a rebuild runs.
     */
    Boolean mNeedToReloadList = false;
    CharSequence[] options;
    /**
     * Content URI of the camera output file. It is set before the capture intent and cleared when
     * the capture returns.
     */
    Uri mTempFileURI;
    /**
     * Index of the PDF page rendered as the preview, which is the first page.
     */
    static final int PDF_PAGE = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstances) {
        // The context comes from the container, so this fragment expects a non-null parent view; a
        // null container would throw here.
        mContext = container.getContext();
        View view =  inflater.inflate(R.layout.activity_vault, container, false);

        // Build the document types with strings from Android XML
        DocumentTypes = new String[][] {
                {getResources().getString(R.string.vault_doctype_1_singular),getResources().getString(R.string.vault_doctype_1_plural),"M"},
                {getResources().getString(R.string.vault_doctype_2_singular),getResources().getString(R.string.vault_doctype_2_plural),"F"},
                {getResources().getString(R.string.vault_doctype_other),getResources().getString(R.string.vault_doctype_other_plural),""}
        };

        // allowMainThreadQueries lets every DAO call in this class, including those in click
        // handlers, run synchronously on the UI thread. MIGRATION_1_7 is registered so an older
        // database file opens without error.
        db = Room.databaseBuilder(mContext, AppDatabase.class, "populus-database")
                .addMigrations(AppDatabase.MIGRATION_1_7)
                .allowMainThreadQueries()
                .build();

        // Loaded before setStateUI, so the main screen's adapter and the analytics count below
        // both see the stored rows.
        everyDoc = db.getDocumentDao().getAllDocuments();

        mfileName_temp = getString(R.string.vault_temp_file_name);

        // Initialize UI variables
        recyclerView = view.findViewById(R.id.vault_main_rv_document_types);

        vault_welcome_screen = view.findViewById(R.id.vault_welcome_screen);
        vault_viewer_screen = view.findViewById(R.id.vault_viewer_screen);
        vault_list_type_screen = view.findViewById(R.id.vault_list_type_screen);
        viewer_image = view.findViewById(R.id.vault_viewer_imageview);
        button_add = view.findViewById(R.id.vault_list_add);
        button_share = view.findViewById(R.id.vault_viewer_button_share);
        button_save = view.findViewById(R.id.vault_viewer_button_save);
        button_take_again = view.findViewById(R.id.vault_viewer_button_take_again);
        button_start = view.findViewById(R.id.vault_welcome_start_button);
        vault_main_screen = view.findViewById(R.id.vault_main_screen);
        vault_viewPager = view.findViewById(R.id.vault_viewpager);

        // initToolBar must come first because button_cancel and button_edit are toolbar views that
        // setActionButtons wires and setStateUI shows or hides.
        initToolBar();
        setActionButtons();

        // The welcome screen shows until its start button stores false under this key.
        SharedPreferences preferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
        boolean isFirstLaunch = preferences.getBoolean("FirstLaunchVault", true);
        if (isFirstLaunch) {
            setStateUI(UI_STATE_WELCOME_SCREEN);
        } else {
            setStateUI(UI_STATE_MAIN_SCREEN);
        }

        Analytics.trackVaultOpened(mContext, everyDoc.size());
        return view;
    }

    /**
     * Takes the toolbar from the host activity, which must be a MainActivity or the cast throws.
     * It also wires the toolbar back button.
     */
    public void initToolBar() {
        toolbar = ((MainActivity) getActivity()).findViewById(R.id.toolbar);
        documentTypeTitle = toolbar.findViewById(R.id.top_bar_title);

        toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
        back_button = (ImageButton)toolbar.findViewById(R.id.back_button_toolbar);
        back_button.setVisibility(View.VISIBLE);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps up one level: from a type list to the main menu, and from the viewer
                // to the current type's list. In any other state it does nothing.
                if (mCurrentStateUI == UI_STATE_LIST_TYPE_SCREEN) {
                    setStateUI(UI_STATE_MAIN_SCREEN);
                } else if (mCurrentStateUI == UI_STATE_VIEW_SCREEN) {
                    showListDocument(mCurrentDocumentType);
                }
            }
        });
        button_cancel = toolbar.findViewById(R.id.vault_cancel);
        button_edit = toolbar.findViewById(R.id.vault_edit);
    }

    /**
     * Remembers the type so the new document and the list rebuild use it. It also sets the reload
     * flag so the list is rebuilt after the insert.
     */
    private void getPicture(String documentType) {
        mCurrentDocumentType = documentType;
        mNeedToReloadList = true;

        try {
            // The chosen action is picked by item index through the dialog constants, not by label
            // text. The label array is replaced while the viewer screen is showing.
            options = new CharSequence[] { getString(R.string.vault_get_pic_take), getString(R.string.vault_get_pic_select), getString(R.string.vault_select_pdf), getString(R.string.vault_get_pic_cancel) };
            if (mCurrentStateUI == UI_STATE_VIEW_SCREEN) {
                options = new CharSequence[] { getString(R.string.vault_get_pic_take), getString(R.string.vault_get_pic_select), getString(R.string.vault_get_pic_delete), getString(R.string.vault_get_pic_cancel) };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getString(R.string.vault_get_pic_select_option));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == TAKE_PICTURE_FROM_CAMERA) {
                        intentTakePhotoFromCamera();
                    } else if (item == SELECT_PICTURE_FROM_GALERY) {
                        intentSelectPictureFromGalery();
                    } else if (item == SELECT_PDF_DOC) {
                        intentSelectPdf();
                    } else if (item == CANCEL) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * typeOpr 0 names a newly saved document and inserts it. typeOpr 1 renames an existing row. In
     * rename mode the success text is hidden and the cancel button gets the plain cancel label.
     */
    public void showPictureNameOverlay(Document tmpDoc, final int typeOpr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = getLayoutInflater().inflate(R.layout.picture_name_popup, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        EditText name_picture = (EditText) view.findViewById(R.id.picture_name_popup);
        TextView successText = (TextView) view.findViewById(R.id.picture_added_successfully);
        Button button = (Button) view.findViewById(R.id.picture_name_cancel);

        // A transparent window background lets the popup layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (typeOpr == 1) {
            button.setText(getString(R.string.vault_cancel));
            successText.setVisibility(View.GONE);
        } else {
            button.setText(getString(R.string.cancel_picture_name_button));
        }

        view.findViewById(R.id.change_picture_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name_of_pic = name_picture.getText().toString();
                // A blank name on a new document becomes the type, an underscore and the date as
                // d/M/y, without zero padding on day or month. A blank name on a rename keeps the
                // old name.
                if (name_of_pic.equals("") && typeOpr == 0) {
                    Date currentTime = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("d/M/y");
                    name_of_pic = mCurrentDocumentType + "_" + dateFormat.format(currentTime);
                } else if (name_of_pic.equals("") && typeOpr == 1) {
                    name_of_pic = tmpDoc.getDocumentName();
                }

                tmpDoc.setDocumentName(name_of_pic);
                // Insert goes through insertDocument, which also moves to the list. A rename
                // updates the row by id and then reloads everyDoc so lists rebuild with the new
                // name.
                if (typeOpr == 0) {
                    insertDocument(tmpDoc);
                } else if (typeOpr == 1) {
                    db.getDocumentDao().update(tmpDoc.getDocumentName(), tmpDoc.getId());
                    refreshDocumentsFromDataBase();
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(name_picture.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Redraws the pager so the title and pages reflect the new or renamed document.
                // The pager must already have an adapter, which updateLists sets.
                vault_viewPager.getAdapter().notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        // Cancel on a new document still inserts it under the default type_date name, so the
        // copied file is not left without a row. Cancel on a rename changes nothing.
        view.findViewById(R.id.picture_name_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Date currentTime = Calendar.getInstance().getTime();
                    DateFormat dateFormat = new SimpleDateFormat("d/M/y");
                    String name_of_pic = mCurrentDocumentType + "_" + dateFormat.format(currentTime);

                    if (typeOpr == 0) {
                        tmpDoc.setDocumentName(name_of_pic);
                        insertDocument(tmpDoc);
                    }

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(name_picture.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    dialog.dismiss();
                }
            });

        dialog.show();
    }

    /**
     * Action dialog for the document on the current pager page: rename, delete or cancel. The
     * window is pushed to the bottom of the screen after show().
     */
    void showModifyPictureOverlay() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = getLayoutInflater().inflate(R.layout.modify_piture_overlay, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The document is looked up by pager position at click time, so it matches
                // whatever page is visible.
                Document tmpDoc = mDocumentListCurrentType.get(vault_viewPager.getCurrentItem());
                showPictureNameOverlay(tmpDoc, 1);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.delete_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog closes before deleteDocument opens its own confirmation dialog.
                dialog.dismiss();
                deleteDocument();
            }
        });
        view.findViewById(R.id.cancel_edition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * The picker opens only when storage permission is already held. Otherwise the permission is
     * requested with PERMISSIONS_REQUEST_STORAGE_PDF, and onRequestPermissionsResult calls this
     * method again once it is granted.
     */
    void intentSelectPdf() {
        if (haveStoragePermissions(PERMISSIONS_REQUEST_STORAGE_PDF)) {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to PDFs that can be
            // opened as a stream.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, SELECT_PDF);
        }
    }

    /**
     * Needs both storage and camera permission, and an app that can handle the capture intent. If
     * no such app exists, nothing happens.
     */
    void intentTakePhotoFromCamera() {
        if (haveCameraPermissions()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // The photo is written to a fixed file in the app's external Pictures directory,
                // which each capture overwrites.
                File photoFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mfileName_temp);
                mTempFile = photoFile;

                // FileProvider gives the camera app a content URI for the file. The authority must
                // match a provider declared for this app, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(mContext,
                        "com.galdaro.information.fileprovider",
                        photoFile);

                mTempFileURI = photoURI;

                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    void intentSelectPictureFromGalery() {
        if (haveStoragePermissions(PERMISSIONS_REQUEST_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // For the camera, the photo is already written to mTempFile through EXTRA_OUTPUT, so only
        // the temporary URI is cleared and any MediaStore image row listing that file is deleted.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            mTempFileURI = null;
            isPDF = false;
            deleteLastCapturedImage();
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) {
            Uri uri = imageReturnedIntent.getData();
            isPDF = false;
            mTempFile = new File(getPathFromUri(uri));
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PDF) {
            Uri uri = imageReturnedIntent.getData();
            isPDF = true;
            try {
                mTempPdfFile = new File(getPathFromUri(uri));
                // The PDF is opened read-only, and its first page is rendered at the page's own
                // size onto a bitmap filled with white, so areas the page leaves blank come out
                // white in the JPEG preview.
                ParcelFileDescriptor mFileDescriptor = ParcelFileDescriptor.open(
                        mTempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

                PdfRenderer mRenderer = new PdfRenderer(mFileDescriptor);
                PdfRenderer.Page mCurrentPage = mRenderer.openPage(PDF_PAGE);
                Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                mCurrentPage.close();
                mRenderer.close();
                mTempFile = convertBitmapToFile(bitmap);
            } catch (IOException | RuntimeException e) {
                // Only an exception whose message mentions a password shows the user a dialog.
                // Other failures are just logged.
                if (String.valueOf(e.getMessage()).contains("password")) {
                    showAlertDialog(getString(R.string.pdf_password_error), getString(R.string.ops_title));
                }
                Log.d("File:", String.valueOf(e.getMessage()));
                // A PDF that cannot be opened or rendered leaves the current screen as it was.
                isPDF = false;
                return;
            }
        } else {
            // A cancelled intent or an unknown request code keeps the current screen.
            return;
        }
        setStateUI(UI_STATE_PREVIEW_SCREEN);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a cache file named tmp, which is overwritten for
     * each PDF. It returns null on IOException; saveFile then fails to open a null mTempFile,
     * catches the NullPointerException and saves nothing.
     */
    private File convertBitmapToFile(Bitmap bitmap)
    {
        try {
            File file = new File(mContext.getCacheDir(), "tmp");
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());
            fos.flush();
            fos.close();

            return file;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it starts a request and
     * returns false, so the caller stops and the permission result handler repeats the action.
     */
    public boolean haveStoragePermissions(int requestCode) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Collects just the permissions still missing and asks for them in one request under
     * REQUEST_ID_MULTIPLE_PERMISSIONS. It returns true only when nothing is missing.
     */
    public boolean haveCameraPermissions() {
        int storagePermission = ContextCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(mContext,Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // The map starts with both permissions marked granted, and the results overwrite
                // it. So a permission left out of the request because it was already held still
                // counts as granted.
                Map<String, Integer> perm = new HashMap<String, Integer>();
                perm.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perm.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

                // An empty result array means the request was interrupted, and nothing is retried.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perm.put(permissions[i], grantResults[i]);

                    if ((perm.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                            && (perm.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        intentTakePhotoFromCamera();
                    }
                }
                break;
            case PERMISSIONS_REQUEST_STORAGE_PDF:
            case PERMISSIONS_REQUEST_STORAGE:
                // Both storage codes share one check on the first result. The request code then
                // picks whether the gallery picker or the PDF picker is reopened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
                        intentSelectPictureFromGalery();
                    } else {
                        intentSelectPdf();
                    }
                }
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intentTakePhotoFromCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resolves a URI that has no file path by copying its content into the cache directory under
     * the provider's display name. It returns the copy's path even when the copy fails; the error
     * is only logged.
     */
    private String getPathFromGoogleDrive(Uri uri) {
        // copy the file into the cache and return the new file's path
        Cursor returnCursor =
                getContext().getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column index of the display name,
         * move to the first row in the Cursor and read the name.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String filename = (returnCursor.getString(nameIndex));
        returnCursor.close();
        if (filename == null) return null;
        // Only the last path segment of the display name is kept, and empty, "." and ".." are
        // rejected. This keeps the copy directly inside the cache directory.
        filename = new File(filename).getName();
        if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) return null;
        File file = new File(getContext().getCacheDir(), filename);

        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            int read = 0;
            // available() may be 0, a zero-length buffer would never reach the end of the stream
            final byte[] buffers = new byte[Math.max(inputStream.available(), 1024)];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
        } catch (Exception exception) {
            Log.e("Exception", exception.getMessage());
        }
        return file.getPath();
    }

    /**
     * True for the two Google Drive storage authorities.
     */
    private boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority()) || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    String getPathFromUri(Uri contentUri) {
        String filePath = null;
        if (contentUri != null && "content".equals(contentUri.getScheme())) {
            Cursor cursor = getActivity().getContentResolver().query(contentUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                filePath = cursor.getString(0);
                cursor.close();
            }
        } else if (contentUri != null) {
            filePath = contentUri.getPath();
        }

        if (filePath == null) {
            filePath = getPathFromGoogleDrive(contentUri);
        }
        return filePath;
    }

    /**
     * Copies the preview into app storage and then asks for a name. An image becomes
     * IMG_<stamp>.png in Pictures. For a PDF, the preview becomes PDF_<stamp>.jpg in Documents and
     * the original PDF_<stamp>.pdf goes beside it. shareImage and deleteDocument find the PDF by
     * swapping .jpg for .pdf.
     */
    private void saveFile() {
        String destinationDirectory = Environment.DIRECTORY_PICTURES;

        Document tmp_doc = new Document();
        tmp_doc.setDocumentType(mCurrentDocumentType);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".png";

        if (isPDF) {
            // The image and the PDF share one timestamp from a single call, so their names differ
            // only in extension.
            imageFileName = "PDF_" + timeStamp + ".jpg";
            String pdfFileName = "PDF_" + timeStamp + ".pdf";
            destinationDirectory = Environment.DIRECTORY_DOCUMENTS;
            savePdf(pdfFileName, mTempPdfFile);
            isPDF = false;
        }

        File file = new File(getActivity().getExternalFilesDir(destinationDirectory), imageFileName);
        // The path is stored before copying. If the copy fails, the method returns before the name
        // dialog, so no row is inserted.
        tmp_doc.setFilePath(file.getAbsolutePath());

        try (InputStream in = new FileInputStream(mTempFile);
             OutputStream out = new FileOutputStream(file)) {

            byte[] buffer = new byte[1024];
            int read;

            // Bytes are copied unchanged, so the extension in the name does not convert the image
            // format.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);

            }
        } catch(IOException | NullPointerException e) {
            e.printStackTrace();
            return;
        }
        showPictureNameOverlay(tmp_doc, 0);
    }

    /**
     * Copies the original PDF into the app's Documents directory under the given name. A failure
     * is only printed, and saveFile goes on to save the preview image.
     */
    private void savePdf(String fileName, File PdfFile) {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);

        try (InputStream in = new FileInputStream(PdfFile);
             OutputStream out = new FileOutputStream(file)) {

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);

            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the row and reloads everyDoc. The reload sets the reload flag, so showListDocument
     * rebuilds the current type's list with the new row. Analytics gets the new total count.
     */
    public void insertDocument(Document doc) {
        db.getDocumentDao().insertAll(doc);
        refreshDocumentsFromDataBase();
        Analytics.trackVaultPictureAdded(mContext, everyDoc.size());
        showListDocument(mCurrentDocumentType);
    }

    /**
     * Shares the document on the current pager page. A path containing PDF_ marks a saved PDF, so
     * the .pdf beside the preview is sent as application/pdf instead of the JPEG.
     */
    void shareImage() {
        mCurrentDocument = mDocumentListCurrentType.get(vault_viewPager.getCurrentItem());
        String document_path = mCurrentDocument.getFilePath();
        String mimeType = "image/*";
        if (document_path.contains("PDF_")) {
            document_path = document_path.replace(".jpg", ".pdf");
            mimeType = "application/pdf";
        }

        File newFile = new File(document_path);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = getUriForFile(mContext, newFile);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(mimeType);
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(Intent.createChooser(shareIntent, getString(R.string.vault_share_pic)));
    }

    private void hideKeyboard() {
        // Keeps the soft keyboard hidden when the window gains focus, for example after returning
        // from a naming dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * The database opened in onCreateView is closed with the view that uses it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }
    /**
     * Resets every screen, button and the navigation icon to hidden or default first, and then
     * shows only what the new state needs. This way no view from the previous state stays visible.
     */
    void setStateUI(int nextUIStateType) {

        mCurrentStateUI = nextUIStateType;
        vault_main_screen.setVisibility(View.GONE);
        vault_viewer_screen.setVisibility(View.GONE);
        viewer_image.setVisibility(View.GONE);
        button_edit.setVisibility(View.INVISIBLE);
        back_button.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.dummy_navigation_icon);
        vault_welcome_screen.setVisibility(View.GONE);
        vault_list_type_screen.setVisibility(View.GONE);
        button_add.hide();
        vault_viewPager.setVisibility(View.GONE);

        switch (mCurrentStateUI) {
            case UI_STATE_WELCOME_SCREEN:
                vault_welcome_screen.setVisibility(View.VISIBLE);
                break;
            case UI_STATE_VIEW_SCREEN:
            case UI_STATE_PREVIEW_SCREEN:
                vault_viewer_screen.setVisibility(View.VISIBLE);
                // Preview offers save, take again and cancel for mTempFile. The view state instead
                // shows the pager with share, edit and back, and hides the navigation icon so the
                // back button takes its place.
                if (mCurrentStateUI == UI_STATE_PREVIEW_SCREEN) {
                    button_share.setVisibility(View.GONE);
                    button_save.setVisibility(View.VISIBLE);
                    button_take_again.setVisibility(View.VISIBLE);
                    button_edit.setVisibility(View.INVISIBLE);
                    button_cancel.setVisibility(View.VISIBLE);
                    viewer_image.setVisibility(View.VISIBLE);
                    // Glide caches are skipped because the camera file and the PDF cache file keep
                    // the same paths for new content, and a cached image could show an earlier
                    // capture. The image is scaled to fit within 800 by 800.
                    Glide.with(mContext).load(mTempFile).apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .apply(new RequestOptions().override(800, 800).fitCenter())
                            .into(viewer_image);
                } else {
                    button_share.setVisibility(View.VISIBLE);
                    back_button.setVisibility(View.VISIBLE);
                    toolbar.setNavigationIcon(null);
                    button_save.setVisibility(View.GONE);
                    button_take_again.setVisibility(View.GONE);
                    button_edit.setVisibility(View.VISIBLE);
                    button_cancel.setVisibility(View.INVISIBLE);
                    vault_viewPager.setVisibility(View.VISIBLE);
                }
                break;
            case UI_STATE_MAIN_SCREEN:
                vault_main_screen.setVisibility(View.VISIBLE);
                documentTypeTitle.setText(R.string.vault_title);
                // The type menu is rebuilt each time so its counts come from the current everyDoc.
                updateDocumentTypeList();
                break;
            case UI_STATE_LIST_TYPE_SCREEN:
                vault_list_type_screen.setVisibility(View.VISIBLE);
                button_cancel.setVisibility(View.INVISIBLE);
                back_button.setVisibility(View.VISIBLE);
                toolbar.setNavigationIcon(null);
                button_add.show();
                // The toolbar title shows the type string of the list that is open.
                documentTypeTitle.setText(mCurrentDocumentType);
                break;
            default:
             break;
        }
    }

    /**
     * Builds the type menu on a two-column grid where position 0 spans both columns and every
     * later item takes one column. everyDoc is reloaded first if it is empty.
     */
    void updateDocumentTypeList() {
        if (everyDoc.isEmpty()) {
            refreshDocumentsFromDataBase();
        }

        GridLayoutManager manager = new GridLayoutManager(mContext, 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position > 0) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setLayoutManager(manager);
        VaultMainMenuDocumentTypesRV adapter = new VaultMainMenuDocumentTypesRV(mContext, this, DocumentTypes, everyDoc);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reloads all rows and marks the per-type list stale, so the next updateLists rebuilds it.
     */
    void refreshDocumentsFromDataBase() {
        everyDoc = db.getDocumentDao().getAllDocuments();
        mNeedToReloadList = true;
    }

    /**
     * Rebuilds the list only when the type changes or the reload flag is set; otherwise the
     * existing adapters stay. A null list or type is first replaced by an empty one so the
     * comparison works.
     */
    void updateLists(String documentType) {
        if (mDocumentListCurrentType == null) {
            mDocumentListCurrentType = new ArrayList<>();
        }
        if (mCurrentDocumentType == null) {
            mCurrentDocumentType = "";
        }
       if (!mCurrentDocumentType.equals(documentType) || mNeedToReloadList) {
            mCurrentDocumentType = documentType;
            mNeedToReloadList = false;
            mDocumentListCurrentType.clear();
            for (Document doc : everyDoc) {
                String tmpDocDocumentType = doc.getDocumentType();
                // Types match by exact string equality with the stored document type.
                if (tmpDocDocumentType.equals(mCurrentDocumentType)) {
                    mDocumentListCurrentType.add(doc);
                }
            }

           // The grid sits in a ScrollView, so its height is set from the measured children
           // instead of scrolling on its own.
           GridView gridView = getActivity().findViewById(R.id.vault_gridview_document);
           VaultDocumentAdapter adapter = new VaultDocumentAdapter(mContext, this, mDocumentListCurrentType);
           gridView.setAdapter(adapter);
           setListViewHeightBasedOnChildren(gridView);
           gridView.setFocusable(false);

            SliderImageAdapter viewPagerAdapter = new SliderImageAdapter(mContext, mDocumentListCurrentType);
            vault_viewPager.setAdapter(viewPagerAdapter);
            // Old listeners are removed first so each rebuild leaves exactly one listener. That
            // listener keeps the title showing the current document's name.
            vault_viewPager.clearOnPageChangeListeners();
            vault_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    Document tmpDoc = mDocumentListCurrentType.get(vault_viewPager.getCurrentItem());
                    documentTypeTitle.setText(tmpDoc.getDocumentName());
                }
                @Override
                public void onPageSelected(int position) {
                Document tmpDoc = mDocumentListCurrentType.get(vault_viewPager.getCurrentItem());
                documentTypeTitle.setText(tmpDoc.getDocumentName());
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    /**
     * The state is set first so the pager is visible, and then it jumps to the tapped document's
     * position.
     */
    void showDocument(int position) {
        setStateUI(UI_STATE_VIEW_SCREEN);
        vault_viewPager.setCurrentItem(position);
    }

    void showListDocument(String documentType) {
        updateLists(documentType);
        // An empty type, for example after deleting its last document, goes back to the main menu
        // instead of an empty list.
        if (mDocumentListCurrentType.isEmpty()) {
            setStateUI(UI_STATE_MAIN_SCREEN);
        } else {
            setStateUI(UI_STATE_LIST_TYPE_SCREEN);
        }
    }

    void setActionButtons() {
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { saveFile(); }
        });

        // Cancel drops the preview and returns to the type's list, or to the main menu if the list
        // is empty. It clears isPDF so the next save is not treated as a PDF.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListDocument(mCurrentDocumentType);
                button_cancel.setVisibility(View.INVISIBLE);
                isPDF = false;
            }
        });

        button_take_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicture(mCurrentDocumentType);
            }
        });
        button_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModifyPictureOverlay();
            }
        });
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicture(mCurrentDocumentType);
            }
        });
        button_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
        button_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing false means later openings start on the main menu.
                getActivity().getSharedPreferences("",Context.MODE_PRIVATE).edit().putBoolean("FirstLaunchVault",false).apply();
                setStateUI(UI_STATE_MAIN_SCREEN);
            }
        });
    }

    /**
     * Deletes a file, or a directory tree by recursion. Only the result of deleting the given path
     * itself is returned; failures on children are ignored.
     */
    private boolean deleteFiles(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }

        void deleteDocument() {
        // The document is fixed when the confirmation opens. The chosen option is matched by its
        // label string.
        mCurrentDocument = mDocumentListCurrentType.get(vault_viewPager.getCurrentItem());
        final CharSequence[] options = { getString(R.string.vault_confirm), getString(R.string.vault_cancel) };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.vault_document_deleted_question));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.vault_confirm))) {
                    dialog.dismiss();
                    // Order: the row goes first, then the image, then any PDF beside it. Then
                    // everyDoc is reloaded and the list is shown, so the deleted item disappears.
                    db.getDocumentDao().delete(mCurrentDocument);
                    File file = new File(mCurrentDocument.getFilePath());
                    deleteFiles(file);
                    // A PDF preview also has its original .pdf beside it, as shareImage expects.
                    if (mCurrentDocument.getFilePath().contains("PDF_")) {
                        deleteFiles(new File(mCurrentDocument.getFilePath().replace(".jpg", ".pdf")));
                    }
                    refreshDocumentsFromDataBase();
                    Analytics.trackVaultPictureRemoved(mContext, everyDoc.size());
                    showListDocument(mCurrentDocumentType);
                    Toast.makeText(mContext, R.string.vault_document_deleted, Toast.LENGTH_LONG).show();
                } else if (options[item].equals(getString(R.string.vault_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Returns a FileProvider content URI on Android N and later and a file URI before that. Any
     * exception, such as a path outside the provider's roots, is swallowed and null is returned.
     */
    private static Uri getUriForFile(Context context, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.galdaro.information.fileprovider", file);
            }else{
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
        }
        return uri;
    }

    /**
     * Sizes the two-column grid to its full content height. It measures one item per row, reusing
     * one view, and adds 20 px per item plus 200 px. With 5 items it measures positions 0, 2 and
     * 4; at 300 px each that gives 900 + 100 + 200 = 1200 px.
     */
    public static void setListViewHeightBasedOnChildren(GridView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        View view = null;
        int totalHeight = 0;
        // one measured item per row of two columns
        for (int i = 0; i < listAdapter.getCount(); i+=2) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Only the first measured view gets layout params. Later iterations reuse that
                // same view through getView's convertView.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listAdapter.getCount() * 20) + 200;
        listView.setLayoutParams(params);
    }

    @Override
    public void onClickElementAction(int position) {
        showDocument(position);
    }

    @Override
    public void onClickViewTypeList(String documentType) {
        showListDocument(documentType);
    }

    @Override
    public void onClickAddDocument(String documentType) {
        getPicture(documentType);
    }

    /**
     * Removes the MediaStore image row that lists the camera's temp file, for a camera app that
     * adds the photo it wrote to the gallery. Nothing is deleted when the query returns no rows,
     * and the cursor is always closed.
     */
    public void deleteLastCapturedImage() {
        final String[] imageColumns = {
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };
        final String imageOrderBy = null;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection matches a DATA value equal to the same absolute path
        // intentTakePhotoFromCamera wrote to.
        String[] capturedFile = { new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mfileName_temp).getAbsolutePath() };
        Cursor imageCursor = null;
        try {
            if (imageUri != null) {
                imageCursor = getActivity().getContentResolver().query(imageUri, imageColumns, MediaStore.Images.Media.DATA + "=?", capturedFile, imageOrderBy);
            }
            // moveToLast picks the last matching row. Only that row's _ID is deleted.
            if ((imageCursor != null) && imageCursor.moveToLast()) {
                // Remove the captured image's row
                getActivity().getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media._ID)), null);
            }
        } catch (Throwable t) {
            // The exception is rethrown unchanged. The try exists so the finally block closes the
            // cursor.
            throw t;
        } finally {
            if ((imageCursor != null)) {
                imageCursor.close();
            }
        }
    }

    /**
     * Uses the platform AlertDialog with the fragment's context. Ok dismisses it and clicks
     * cancel, which returns to the current type's list and clears isPDF, as after a PDF that fails
     * to render.
     */
    public void showAlertDialog(String message, String title)
    {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getContext());
        alert.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        button_cancel.performClick();

                    }
                }).create().show();
    }
}
