/*
 * Collects a person's identity, address, departure date and time and one reason, sends them to a
 * remote service that returns a PDF attestation, stores that PDF in app storage and shows its
 * first page as an image, with an option to copy it to a document the user picks. onCreate wires
 * the views, restores earlier entries from shared preferences and, if a saved PDF path is
 * recorded, shows that PDF instead of the form. A submit runs the network check and validateInfo,
 * then saveUserData and the API call, whose callback passes the body through createPdfFile to
 * showPdf. The checkbox listeners, the birth date watcher and the two pickers fill the shared
 * fields mReason, mBirthDateStr, mOutDate and mOutTime that the request reads.
 */
package com.galdaro.information.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.galdaro.information.Network.Analytics;
import com.galdaro.information.Network.DataManager;
import com.galdaro.information.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen has three states: the prefilled header, the full form and the PDF preview. It moves
 * between them only by toggling view visibility, in the show-fields listener, newAttestation and
 * showPdf; no other screen is opened except the system document picker.
 */
public class TravelDeclarationActivity extends AppCompatActivity {

    private Button mNewAttestation;
    private View mAttestationLayout;
    private View mPdfView;
    private ImageView mBackButton;
    private CheckBox mTravail;
    private CheckBox mAchats;
    private CheckBox mSante;
    private CheckBox mFamille;
    private CheckBox mHandicap;
    private CheckBox mSport;
    private CheckBox mConvocation;
    private CheckBox mMissions;
    private CheckBox mEnfants;
    private TextView mOutDateTime;
    private View mOutDateLayout;
    private View mOutTimeLayout;
    private ImageView mSaveButton;

    private EditText mPrenom;
    private EditText mNom;
    private EditText mBirthDate;
    private EditText mPlaceBirth;
    private EditText mAddr;
    private EditText mCity;
    private EditText mPc;
    private EditText mDepartureDate;
    private Button mGetAttestationBtn;
    private ImageView mPrenomIcon;
    private ImageView mNomIcon;
    private ImageView mBirthDateIcon;
    private ImageView mPlaceBirthIcon;
    private ImageView mAddrIcon;
    private ImageView mCityIcon;
    private ImageView mPcIcon;
    private ImageView mDepartureDateIcon;
    private ImageView mDepartureTimeIcon;
    /**
     * Reason code sent with the request. Only the checkbox listeners set it, and an empty value
     * makes validateInfo refuse the submit.
     */
    private String mReason = "";

    private View mHeaderPrefilledLayout;
    private TextView mUserNamePrefilled;

    private ImageView mPdfPreview;

    /**
     * Departure date sent to the service. The date picker sets it as year-month-day, while the
     * visible field shows day/month/year.
     */
    private String mOutDate;
    EditText mDepartureTime;

    /**
     * PDF that showPdf renders and copyPdfTo reads from. It is set either from the saved path by
     * loadPdf or by createPdfFile after a download.
     */
    private File mTempPdfFile;

    /**
     * Index of the page rendered into the preview; with 0 only the first page of the attestation
     * is shown.
     */
    private int PDF_PAGE = 0;

    private View mCheckBoxesLayout;
    private View mPdfLayout;

    /**
     * Request code passed to startActivityForResult in savePdf and matched in onActivityResult to
     * pick out the save-location result.
     */
    private int WRITE_REQUEST_CODE = 1;

    /**
     * Starts true, so validateInfo refuses a submit until the birth date watcher has accepted a
     * complete eight-digit date. Any rejected date sets it back to true.
     */
    private boolean mIsWrongBirthDate = true;

    private View mLoadingIndicator;

    private View mShowFieldsBtn;

    /**
     * Departure time as HH:mm, set by the time picker or restored by initPrefilledData. showPdf
     * uses it in the summary line.
     */
    String mOutTime;

    /**
     * Handles the attestation request. A successful body becomes the stored PDF and the preview,
     * while any failure only shows a dialog and leaves the form as it was.
     */
    private Callback<ResponseBody> getAttestationsPdfCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            // Retrofit gives a non-null error body for a non-2xx reply. The connectivity test then
            // picks which message the user sees.
            if (response.errorBody() != null) {
                if (!isInternetEnabled()) {
                    showAlertDialog(getString(R.string.network_error_type2), getString(R.string.ops_title));
                } else {
                    showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
                }
            } else {
                // The analytics event is sent before the body is read, so it is also sent when
                // reading or writing the PDF fails afterwards.
                Analytics.trackCertificateGenerated(TravelDeclarationActivity.this);
                try {
                    // The whole body is read into memory. It is Base64-encoded here and decoded
                    // again in createPdfFile, so the file receives the same bytes as the response.
                    byte[] pdfAsBytes = response.body().bytes();
                    String pdfAsBase64 = encodeToBase64(pdfAsBytes);
                    createPdfFile(pdfAsBase64);
                } catch (IOException e) {
                    e.printStackTrace();
                    showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
                }
            }
            // The loading indicator shown before the request is hidden on every response path,
            // including the failed read.
            mLoadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // Called when no response arrived at all, for example because of a timeout or a
            // dropped connection. Connectivity is checked again so an offline device gets the
            // network message.
            if (!isInternetEnabled()) {
                showAlertDialog(getString(R.string.network_error_type2), "");
            } else {
                showAlertDialog(getString(R.string.droits_screen_some_error), getString(R.string.ops_title));
            }

            mLoadingIndicator.setVisibility(View.GONE);

        }
    };
    /**
     * Birth date in year-month-day form for the request. The birth date watcher sets it once a
     * full date is accepted, and initPrefilledData can replace it with the stored copy.
     */
    private String mBirthDateStr;
    /**
     * Submit handler. The connectivity check comes first, so an offline press shows the network
     * error without running validateInfo.
     */
    private View.OnClickListener mGetAttestationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isInternetEnabled()) {
                if (validateInfo()) {

                    SharedPreferences sp = getSharedPreferences("", Context.MODE_PRIVATE);

                    Analytics.trackCertificateGenerateClicked(TravelDeclarationActivity.this);
                    // When a PDF path is already recorded, the request is not sent here. The
                    // replace dialog asks first and sends the same request itself if the user
                    // confirms.
                    if (!sp.getString("saved_pdf","").isEmpty()) {
                        showAlertDialogReplaceAttestation(getString(R.string.replace_attestation), "");
                    } else {
                        // The form is written to preferences before the request, so the entries
                        // are kept even if the request then fails.
                        saveUserData();
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                        // The date argument is mOutDate in year-month-day form, while the time
                        // argument is the field text in HH:mm form as set by the time picker.
                        DataManager.getSharedInstance().getApiService().getAttestation(mPrenom.getText().toString(), mNom.getText().toString(), mReason, mBirthDateStr, mPlaceBirth.getText().toString(), mAddr.getText().toString(), mPc.getText().toString(), mCity.getText().toString(), mOutDate, mDepartureTime.getText().toString()).enqueue(getAttestationsPdfCallback);
                    }

                }
            } else {
                showAlertDialog(getString(R.string.network_error_type2), getString(R.string.ops_title));
            }
        }
    };
    /**
     * Each reason box follows this pattern to act like a radio group. disableCheckBoxes unchecks
     * every box, including this one. Any other box that was checked runs its own listener with
     * false and blanks mReason. This listener then writes its own code and checks its box again,
     * so only the last box ticked stays checked.
     */
    private CheckBox.OnCheckedChangeListener mTravailCheckboxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "travail";
                mTravail.setChecked(true);
            } else {
                // Unticking the selected box leaves no reason, which validateInfo then reports.
                mReason = "";
            }
        }
    };
    /**
     * Same pattern as the travail listener, with the code achats.
     */
    private CheckBox.OnCheckedChangeListener mAchatsCheckboxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "achats";
                mAchats.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    private CheckBox.OnCheckedChangeListener mSanteCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "sante";
                mSante.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    private CheckBox.OnCheckedChangeListener mFamilleCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "famille";
                mFamille.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    private CheckBox.OnCheckedChangeListener mHandicapCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "handicap";
                mHandicap.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    /**
     * Same pattern as the other listeners. The code sent for this box is sport_animaux.
     */
    private CheckBox.OnCheckedChangeListener mSportCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "sport_animaux";
                mSport.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    private CheckBox.OnCheckedChangeListener mConvocationCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "convocation";
                mConvocation.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    private CheckBox.OnCheckedChangeListener mMissionCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "missions";
                mMissions.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };
    /**
     * Same pattern as the other listeners, with the code enfants.
     */
    private CheckBox.OnCheckedChangeListener mEnfantsCheckBoxListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            disableCheckBoxes();
            if (b) {
                mReason = "enfants";
                mEnfants.setChecked(true);
            } else {
                mReason = "";
            }
        }
    };

    /**
     * Builds the screen in a fixed order. The birth date watcher is attached before
     * initPrefilledData fills the fields, so a restored date is validated again. The saved-PDF
     * check runs last, so an existing attestation takes the screen over the prefilled form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_declaration);

        mNewAttestation = findViewById(R.id.generate_new_attestation);

        // Returns from the PDF preview to the form, keeping the stored identity fields but
        // clearing the departure date and time.
        mNewAttestation.setOnClickListener(view -> {
            newAttestation();
        });

        mAttestationLayout = findViewById(R.id.form_layout);
        mPdfView = findViewById(R.id.show_pdf_layout);
        mBackButton = findViewById(R.id.back_button);

        mTravail = findViewById(R.id.travail_checkbox);
        mAchats = findViewById(R.id.achats_checkbox);
        mSante = findViewById(R.id.sante_checkbox);
        mFamille = findViewById(R.id.famille_checkbox);
        mHandicap = findViewById(R.id.handicap_checkbox);
        mSport = findViewById(R.id.sport_checkbox);
        mConvocation = findViewById(R.id.convocation_checkbox);
        mMissions = findViewById(R.id.missions_checkbox);
        mEnfants = findViewById(R.id.enfants_checkbox);

        mOutDateTime = findViewById(R.id.out_date);
        mOutDateLayout = findViewById(R.id.outDateLayout);
        mOutTimeLayout = findViewById(R.id.outTimeLayout);


        // Closes the screen. Any downloaded PDF stays in app storage and its path stays recorded,
        // so the next visit opens on the preview.
        mBackButton.setOnClickListener(view -> {
            finish();
        });


        View savePdf = findViewById(R.id.save_btn);
        // Starts the copy of the current PDF to a document the user picks; the copy itself happens
        // in onActivityResult.
        savePdf.setOnClickListener(view -> {
            savePdf();
        });

        mHeaderPrefilledLayout = findViewById(R.id.prefilled_layout);
        mUserNamePrefilled = findViewById(R.id.user_name_data);

        mPdfPreview = findViewById(R.id.pdf_preview);

        mPdfLayout = findViewById(R.id.pdf_info_layout);

        mPrenomIcon = findViewById(R.id.prenom_icon);
        mNomIcon = findViewById(R.id.name_icon);
        mBirthDateIcon = findViewById(R.id.birth_date_icon);
        mPlaceBirthIcon = findViewById(R.id.place_of_birth_icon);
        mAddrIcon = findViewById(R.id.addr_icon);
        mCityIcon = findViewById(R.id.city_icon);
        mPcIcon = findViewById(R.id.pc_icon);
        mDepartureDateIcon = findViewById(R.id.departure_date_icon);
        mDepartureTimeIcon = findViewById(R.id.departure_time_icon);

        mCheckBoxesLayout = findViewById(R.id.checkboxes_layout);
        mGetAttestationBtn = findViewById(R.id.generate_attestation_btn);

        mPrenom = findViewById(R.id.user_prenom);
        mNom = findViewById(R.id.user_name);
        mBirthDate = findViewById(R.id.birth_date);
        mPlaceBirth = findViewById(R.id.place_of_birth);
        mAddr = findViewById(R.id.user_addr);
        mCity = findViewById(R.id.user_city);
        mPc = findViewById(R.id.user_pc);
        mDepartureDate = findViewById(R.id.user_departure_date);
        mDepartureTime = findViewById(R.id.user_departure_time);

        mLoadingIndicator = findViewById(R.id.loading_indicator);

        mShowFieldsBtn = findViewById(R.id.show_fields_layout);

        // Expands the prefilled header into the full editable form so the stored identity can be
        // changed.
        mShowFieldsBtn.setOnClickListener(view -> {
            mHeaderPrefilledLayout.setVisibility(View.GONE);
            mAttestationLayout.setVisibility(View.VISIBLE);
        });

        // The departure time comes only from this picker. A tap opens a 24-hour TimePickerDialog
        // and the result is written back into the field.
        mDepartureTime.setOnClickListener(view -> {
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // The time picker defaults to five minutes from now, carrying into the hour when the
            // minutes pass 59. For example, 14:58 becomes 15:03, and 23:58 becomes 00:03.
            int minute = now.get(Calendar.MINUTE) + 5;

            // Only one carry is needed because the minute is at most 59 + 5 = 64, which becomes 4
            // in the next hour.
            if (minute > 59) {
                hour = (hour + 1) % 24;
                minute -= 60;
            }

            TimePickerDialog mTimePicker = new TimePickerDialog(TravelDeclarationActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Hour and minute are padded to two digits, so 9:05 is stored and shown as
                    // 09:05.
                    String hourString = hourOfDay + "";
                    String minuteString = minute + "";

                    if (hourOfDay < 10) {
                        hourString = "0" + hourOfDay;
                    }

                    if (minute < 10) {
                        minuteString = "0" + minute;
                    }

                    mOutTime = hourString + ":" + minuteString;
                    mDepartureTime.setText(mOutTime);
                }
            }, hour, minute, true);

            mTimePicker.show();
        });

        // Turns typed digits into a DD/MM/YYYY mask filled with placeholder letters and validates
        // the date once eight digits are present. A valid date also sets mBirthDateStr and clears
        // mIsWrongBirthDate.
        mBirthDate.addTextChangedListener(new TextWatcher() {
            String current = "";
            // Placeholder for the mask. The part after the digits typed so far is appended, so one
            // digit 1 shows as 1J/MM/AAAA.
            String ddmmyyyy = "JJMMAAAA";
            Calendar cal = Calendar.getInstance();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher detaches itself because the setText below would call it again. It is
                // attached again at the end of the method.
                mBirthDate.removeTextChangedListener(this);
                // current holds the last text this watcher wrote, so an event that only echoes
                // that text is ignored.
                if (!s.toString().equals(current)) {
                    // Everything but the digits (slashes, placeholder letters, any other mark) is
                    // stripped, so both the typed text and the previous text reduce to the digits
                    // entered so far.
                    String clean = s.toString().replaceAll("[^\\d]", "");
                    String cleanC = current.replaceAll("[^\\d]", "");
                    int cl = clean.length();
                    // The cursor goes after the digits typed so far plus one place for each slash
                    // already passed. For two digits the loop runs once, sel becomes 3 and the
                    // cursor lands after 12/. For eight digits sel is 10, the end of DD/MM/YYYY.
                    // When the digits are unchanged, as when only a slash was deleted, sel is
                    // moved back by one.
                    int sel = cl;
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                    //Fix for pressing delete next to a forward slash
                    if (clean.equals(cleanC)) sel--;

                    // Fewer than eight digits are padded with the matching placeholder tail, so
                    // clean always has eight characters before the slashes are inserted.
                    if (clean.length() < 8) {
                        clean = clean + ddmmyyyy.substring(clean.length());
                    } else {
                        // Once all digits are entered, validate the date
                        int day = Integer.parseInt(clean.substring(0, 2));
                        int mon = Integer.parseInt(clean.substring(2, 4));
                        int year = Integer.parseInt(clean.substring(4, 8));

                        // A complete entry is rejected when the month is above 12, the year is
                        // below 1890, or the day exceeds getActualMaximum for the month and year
                        // typed, which cal is set to first.
                        cal.set(year, mon - 1, 1);
                        // cal is set to the first of the typed month first, so getActualMaximum
                        // gives that month's length. For example, 31022000 gives 31 against 29
                        // days for February 2000 and is rejected, and the field goes back to the
                        // empty mask.
                        if (mon > 12 || day > cal.getActualMaximum(Calendar.DATE) || year < 1890) {
                            showAlertDialog("Format de la date invalide.", "");
                            mIsWrongBirthDate = true;
                            clean = ddmmyyyy;
                        } else {
                            // cal keeps the time of day from when the watcher was created, so the
                            // future check compares that moment on the birth date with now.
                            cal.set(Calendar.DATE, day);
                            cal.set(Calendar.MONTH, mon - 1);
                            cal.set(Calendar.YEAR, year);

                            if (cal.getTimeInMillis() > System.currentTimeMillis()) {
                                showAlertDialog("La date d’anniversaire est dans le futur. Veuillez sélectionner une date valide.", "");
                                mIsWrongBirthDate = true;
                                clean = ddmmyyyy;
                            } else {
                                // For 15031990 the field text stays 15/03/1990, and the request
                                // value becomes 1990-03-15.
                                clean = String.format("%02d%02d%02d", day, mon, year);
                                mBirthDateStr = String.format("%02d-%02d-%02d", year, mon, day);
                                mIsWrongBirthDate = false;
                            }

                        }
                    }

                    // The eight characters are split 2/2/4 with slashes, giving text of exactly
                    // ten characters.
                    clean = String.format("%s/%s/%s", clean.substring(0, 2),
                            clean.substring(2, 4),
                            clean.substring(4, 8));

                    // sel can drop below zero only after the slash adjustment with no digits, and
                    // setSelection needs an index between 0 and the text length.
                    sel = sel < 0 ? 0 : sel;
                    current = clean;
                    mBirthDate.setText(current);
                    mBirthDate.setSelection(sel < current.length() ? sel : current.length());
                }
                mBirthDate.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The departure date comes only from this picker. It opens on today's date.
        mDepartureDate.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view1, year1, monthOfYear, dayOfMonth) -> {
                        String monthString = monthOfYear + 1 + "";
                        String dayString = dayOfMonth + "";

                        if (monthOfYear + 1 < 10) {
                            monthString = "0" + (monthOfYear + 1);
                        }

                        if (dayOfMonth < 10) {
                            dayString = "0" + dayOfMonth;
                        }

                        // monthOfYear from the picker counts from zero, so one is added before
                        // padding. For example, picking 5 March 2024 gives 2024-03-05 for the
                        // request and 05/03/2024 in the field.
                        mOutDate = year1 + "-" + monthString + "-" + dayString;

                        mDepartureDate.setText(dayString + "/" + monthString + "/" + year1);

                    }, year, month, day);
            // The minimum is the current moment, so only today and later dates can be picked.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            datePickerDialog.show();
        });

        mGetAttestationBtn.setOnClickListener(mGetAttestationBtnClickListener);

        // setTextWatchers adds a second watcher to the birth date field. It only tints the icon
        // and runs alongside the formatting watcher.
        setTextWatchers();

        initPrefilledData();

        initCheckBoxes();

        SharedPreferences sharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE);

        // A recorded path switches the screen straight to the PDF preview at startup.
        if (!sharedPreferences.getString("saved_pdf", "").isEmpty()) {
            loadPdf(sharedPreferences.getString("saved_pdf", ""));
        }

    }

    /**
     * Resets the screen from the preview to the collapsed form. The recorded PDF path is kept, so
     * the next submit still asks whether to replace the attestation.
     */
    private void newAttestation() {

        mOutTimeLayout.setVisibility(View.VISIBLE);
        mOutDateLayout.setVisibility(View.VISIBLE);

        mHeaderPrefilledLayout.setVisibility(View.VISIBLE);
        mAttestationLayout.setVisibility(View.GONE);
        mCheckBoxesLayout.setVisibility(View.VISIBLE);
        mPdfPreview.setVisibility(View.GONE);
        mPdfLayout.setVisibility(View.GONE);
        mGetAttestationBtn.setVisibility(View.VISIBLE);
        mPdfView.setVisibility(View.GONE);

        // Clearing both fields makes validateInfo ask for a new departure date and time before the
        // next request.
        mDepartureTime.setText("");
        mDepartureDate.setText("");

        // Unchecking the box left checked from the last request runs its listener with false,
        // which also empties mReason.
        disableCheckBoxes();

        // Built from the current field text, so the header shows the name used for the previous
        // attestation.
        mUserNamePrefilled.setText(mPrenom.getText() + " " + mNom.getText());
    }

    /**
     * Only sets mTempPdfFile from the stored path and renders it; the file itself is not checked
     * here.
     */
    private void loadPdf(String pdfPath) {
        //get PDF from shared Preference
        mTempPdfFile = new File(pdfPath);
        showPdf();
    }

    /**
     * Fills the form from the stored entries and collapses it into the header when at least one
     * entry exists. With nothing stored, the full form stays as laid out.
     */
    private void initPrefilledData() {
        Map<String, String> userData = getUserData();

        if (userData.size() > 0) {
            mHeaderPrefilledLayout.setVisibility(View.VISIBLE);
            mAttestationLayout.setVisibility(View.GONE);

            mUserNamePrefilled.setText(userData.get("prenom") + " " + userData.get("nom"));

            mPrenom.setText(userData.get("prenom"));
            mNom.setText(userData.get("nom"));
            // Setting this text runs the birth date watcher, which validates the restored date and
            // can set mBirthDateStr and clear mIsWrongBirthDate.
            mBirthDate.setText(userData.get("birthDate"));
            mPlaceBirth.setText(userData.get("placeBirth"));
            mAddr.setText(userData.get("addr"));
            mCity.setText(userData.get("city"));
            mPc.setText(userData.get("pc"));
            mOutDate = userData.get("DepartureDate");
            mOutTime = userData.get("DepartureTime");
            String BirthDateF = userData.get("BirthDateF");

            // When no year-month-day copy is stored, the value just derived by the birth date
            // watcher is written under BirthDateF. Otherwise the stored copy replaces it.
            if (BirthDateF == null) {
                SharedPreferences mSharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE);
                mSharedPreferences.edit().putString("BirthDateF", mBirthDateStr).apply();
            } else {
                mBirthDateStr = BirthDateF;
            }

        }
    }

    /**
     * Gives each input a watcher that tints its icon one color while the field is empty and
     * another once it has text, including text set by code or a picker.
     */
    private void setTextWatchers() {
        mPrenom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mPrenomIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mPrenomIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mNom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mNomIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mNomIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        // This second watcher on the birth date field also sees the mask text that the formatting
        // watcher writes, so the icon changes as soon as one digit is typed.
        mBirthDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mBirthDateIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mBirthDateIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mPlaceBirth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mPlaceBirthIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mPlaceBirthIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mAddrIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mAddrIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mCityIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mCityIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mPc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mPcIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mPcIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mDepartureDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mDepartureDateIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mDepartureDateIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });

        mDepartureTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    mDepartureTimeIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorCircle));
                } else {
                    mDepartureTimeIcon.setImageTintList(AppCompatResources.getColorStateList(TravelDeclarationActivity.this, R.color.colorPrimary));
                }
            }
        });
    }

    /**
     * Attaches one listener to each reason box. It runs in onCreate after initPrefilledData, which
     * does not touch the boxes.
     */
    private void initCheckBoxes() {

        mTravail.setOnCheckedChangeListener(mTravailCheckboxListener);
        mAchats.setOnCheckedChangeListener(mAchatsCheckboxListener);
        mSante.setOnCheckedChangeListener(mSanteCheckBoxListener);
        mFamille.setOnCheckedChangeListener(mFamilleCheckBoxListener);
        mHandicap.setOnCheckedChangeListener(mHandicapCheckBoxListener);
        mSport.setOnCheckedChangeListener(mSportCheckBoxListener);
        mConvocation.setOnCheckedChangeListener(mConvocationCheckBoxListener);
        mMissions.setOnCheckedChangeListener(mMissionCheckBoxListener);
        mEnfants.setOnCheckedChangeListener(mEnfantsCheckBoxListener);
    }

    /**
     * Called from each box listener and from newAttestation. Unchecking a box that is checked runs
     * that box's own listener with false.
     */
    private void disableCheckBoxes() {
        mTravail.setChecked(false);
        mAchats.setChecked(false);
        mSante.setChecked(false);
        mFamille.setChecked(false);
        mHandicap.setChecked(false);
        mSport.setChecked(false);
        mConvocation.setChecked(false);
        mMissions.setChecked(false);
        mEnfants.setChecked(false);
    }

    /**
     * Only a successful result for the save request is handled. A cancelled picker gives a result
     * other than RESULT_OK, and nothing is copied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WRITE_REQUEST_CODE) {
                copyPdfTo(resultData.getData());
            }
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first problem found, returning false
     * after showing one dialog. The reason is checked last.
     */
    private boolean validateInfo() {

        if (mPrenom.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.prenom_error_msn), "Oups");
            return false;
        } else if (mNom.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.nom_error_msn), "Oups");
            return false;
        } else if (mBirthDate.getText().toString().isEmpty() || mIsWrongBirthDate) {
            showAlertDialog(getString(R.string.birth_date_error_msn), "Oups");
            return false;
        } else if (mIsWrongBirthDate) {
            showAlertDialog("Format de la date invalide.", "");
            return false;
        } else if (mPlaceBirth.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.place_birth_error_msn), "Oups");
            return false;
        } else if (mAddr.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.addr_error_msn), "Oups");
            return false;
        } else if (mCity.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.city_error_msn), "Oups");
            return false;
        } else if (mPc.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.pc_error_msn), "Oups");
            return false;
        } else if (mDepartureDate.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.out_date_error_msn), "Oups");
            return false;
        } else if (mDepartureTime.getText().toString().isEmpty()) {
            showAlertDialog(getString(R.string.out_time_error_msn), "Oups");
            return false;
        } else if (mReason.isEmpty()) {
            showAlertDialog(getString(R.string.reason_error_msn), "Oups");
            return false;
        }

        return true;
    }

    /**
     * Writes the downloaded PDF to a fixed file in app-private storage, overwriting any earlier
     * attestation, and records its path in preferences for the next startup.
     */
    private void createPdfFile(String pdfFileAsBase64) {
        // Create a file in the internal storage near the app.
        File folder = getFilesDir();
        mTempPdfFile = new File(folder, "attestation.pdf");

        // The path is recorded before the write. If the write fails, the path still points to this
        // file name.
        getSharedPreferences("", MODE_PRIVATE).edit().putString("saved_pdf", folder + "/attestation.pdf").apply();
        try {
            // Opened without append, so a new attestation replaces the old file's content instead
            // of being added to it.
            FileOutputStream fos = new FileOutputStream(mTempPdfFile, false);

            fos.write(Base64.decode(pdfFileAsBase64, Base64.DEFAULT));
            fos.close();
        } catch (IOException ex) {
            Log.d("Creating pdf crash", ex.toString());
        }

        showPdf();
    }

    /**
     * Renders one page of mTempPdfFile into a bitmap and switches the screen to the preview. On an
     * IOException only a log line is written and the visibility is left unchanged.
     */
    private void showPdf() {
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(mTempPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            // openPage throws if the page index is outside the document, so a PDF with no pages
            // cannot be previewed.
            PdfRenderer.Page page = renderer.openPage(PDF_PAGE);

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap is filled with white first because the page render leaves areas it does
            // not paint transparent.
            bitmap.eraseColor(Color.WHITE);

            // Here, we render the page onto the Bitmap.
            // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
            // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page must be closed before the renderer, and the bitmap stays valid after both
            // are closed.
            page.close();
            renderer.close();

            mHeaderPrefilledLayout.setVisibility(View.GONE);
            mAttestationLayout.setVisibility(View.GONE);
            mCheckBoxesLayout.setVisibility(View.GONE);
            mPdfPreview.setImageBitmap(bitmap);
            mPdfPreview.setVisibility(View.VISIBLE);
            mPdfLayout.setVisibility(View.VISIBLE);
            mGetAttestationBtn.setVisibility(View.GONE);
            mPdfView.setVisibility(View.VISIBLE);

            mOutTimeLayout.setVisibility(View.GONE);
            mOutDateLayout.setVisibility(View.GONE);

            // At startup the departure date field is still empty, so the summary uses mOutDate and
            // mOutTime as restored by initPrefilledData.
            if (mDepartureDate.getText().toString().isEmpty()) {
                mOutDateTime.setText("Sortie: " + mOutDate + " à " + mOutTime);
            } else {
                mOutDateTime.setText("Sortie: " + mDepartureDate.getText().toString() + " à " + mOutTime);
            }

        } catch (IOException ex) {
            Log.d("Opening pdf crash", ex.toString());
        }
    }

    /**
     * Asks the system picker for a new PDF document named Attestation.pdf. The chosen Uri comes
     * back through onActivityResult to copyPdfTo.
     */
    private void savePdf() {
        // ACTION_CREATE_DOCUMENT lets the user pick where to save a new file via the system's file browser.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The document is a PDF with a default file name.
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, "Attestation.pdf");

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    /**
     * Copies the current PDF byte for byte into the document the user chose. Both streams are
     * closed by try-with-resources, even when a read or write fails.
     */
    private void copyPdfTo(Uri result) {
        if (result != null) {
            try (InputStream in = new FileInputStream(mTempPdfFile);
                 OutputStream out = getContentResolver().openOutputStream(result)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[2048];
                int len;
                // read returns -1 at end of file, which ends the loop. The toast is shown only
                // after the whole file is copied.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                Toast.makeText(this, "Attestation enregistrée", Toast.LENGTH_LONG).show();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uses the DEFAULT flag, the same one createPdfFile decodes with, so the bytes round-trip
     * unchanged.
     */
    private String encodeToBase64(byte[] fileAsArray) {
        return Base64.encodeToString(fileAsArray, Base64.DEFAULT);
    }

    /**
     * Stores the field text under fixed keys for initPrefilledData to read back. The departure
     * date is stored as displayed, in day/month/year form. Each key gets its own edit and apply.
     */
    private void saveUserData() {
        SharedPreferences mSharedPreferences = getSharedPreferences("", MODE_PRIVATE);

        mSharedPreferences.edit().putString("Prenom", mPrenom.getText().toString()).apply();
        mSharedPreferences.edit().putString("Nom", mNom.getText().toString()).apply();
        mSharedPreferences.edit().putString("BirthDate", mBirthDate.getText().toString()).apply();
        mSharedPreferences.edit().putString("PlaceBirth", mPlaceBirth.getText().toString()).apply();
        mSharedPreferences.edit().putString("Address", mAddr.getText().toString()).apply();
        mSharedPreferences.edit().putString("City", mCity.getText().toString()).apply();
        mSharedPreferences.edit().putString("PC", mPc.getText().toString()).apply();
        mSharedPreferences.edit().putString("DepartureDate", mDepartureDate.getText().toString()).apply();
        mSharedPreferences.edit().putString("DepartureTime", mDepartureTime.getText().toString()).apply();
        // Also stores the year-month-day birth date, so a later startup can send it without
        // relying on the watcher.
        mSharedPreferences.edit().putString("BirthDateF", mBirthDateStr).apply();
    }

    /**
     * Reads the stored entries into a map keyed by the names initPrefilledData uses. Empty values
     * are left out, so an empty map means nothing was ever saved.
     */
    private Map<String, String> getUserData() {
        Map<String, String> userData = new ArrayMap<>();

        SharedPreferences mSharedPreferences = getSharedPreferences("", MODE_PRIVATE);

        if (!mSharedPreferences.getString("Prenom", "").isEmpty()) {
            userData.put("prenom", mSharedPreferences.getString("Prenom", ""));
        }
        if (!mSharedPreferences.getString("Nom", "").isEmpty()) {
            userData.put("nom", mSharedPreferences.getString("Nom", ""));
        }
        if (!mSharedPreferences.getString("BirthDate", "").isEmpty()) {
            userData.put("birthDate", mSharedPreferences.getString("BirthDate", ""));
        }
        if (!mSharedPreferences.getString("PlaceBirth", "").isEmpty()) {
            userData.put("placeBirth", mSharedPreferences.getString("PlaceBirth", ""));
        }
        if (!mSharedPreferences.getString("Address", "").isEmpty()) {
            userData.put("addr", mSharedPreferences.getString("Address", ""));
        }
        if (!mSharedPreferences.getString("City", "").isEmpty()) {
            userData.put("city", mSharedPreferences.getString("City", ""));
        }
        if (!mSharedPreferences.getString("PC", "").isEmpty()) {
            userData.put("pc", mSharedPreferences.getString("PC", ""));
        }
        if (!mSharedPreferences.getString("Reason", "").isEmpty()) {
            userData.put("reason", mSharedPreferences.getString("Reason", ""));
        }
        if (!mSharedPreferences.getString("DepartureDate", "").isEmpty()) {
            userData.put("DepartureDate", mSharedPreferences.getString("DepartureDate", ""));
        }
        if (!mSharedPreferences.getString("DepartureTime", "").isEmpty()) {
            userData.put("DepartureTime", mSharedPreferences.getString("DepartureTime", ""));
        }
        if (!mSharedPreferences.getString("BirthDateF", "").isEmpty()) {
            userData.put("BirthDateF", mSharedPreferences.getString("BirthDateF", ""));
        }

        // Keys that were not stored are absent, and a get on them in initPrefilledData returns
        // null.
        return userData;
    }

    /**
     * Shows a message with one Ok button that only closes the dialog.
     */
    public void showAlertDialog(String msn, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msn)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Confirms replacing the existing attestation. The positive button sends the request, and
     * Annuler closes the dialog without changing anything.
     */
    public void showAlertDialogReplaceAttestation(String msn, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msn)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Nouvelle attestation", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This matches the direct request in the submit listener. The new PDF
                        // overwrites the previous one because createPdfFile always uses the same
                        // file name.
                        saveUserData();
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                        DataManager.getSharedInstance().getApiService().getAttestation(mPrenom.getText().toString(), mNom.getText().toString(), mReason, mBirthDateStr, mPlaceBirth.getText().toString(), mAddr.getText().toString(), mPc.getText().toString(), mCity.getText().toString(), mOutDate, mDepartureTime.getText().toString()).enqueue(getAttestationsPdfCallback);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Reports whether the active network is connected or connecting. It returns false when there
     * is no connectivity service or no active network.
     */
    private boolean isInternetEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
