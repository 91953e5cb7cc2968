/*
 * Guards a vault screen behind a four-digit passcode kept in shared preferences, with an optional
 * biometric prompt. setStateUI switches among three screens. The info screen shows when no
 * passcode is saved. On the set screen the code is typed twice and must match before it is saved.
 * On the login screen each four-digit entry is compared with the saved code. A successful save,
 * login or biometric match adds the vault fragment above this one with a "Vault" back stack entry.
 * Reset wipes the document table, the saved passcode and the app's external pictures directory.
 */
package com.galdaro.information.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;

import com.chaos.view.PinView;
import com.galdaro.information.DB.AppDatabase;
import com.galdaro.information.R;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Executor;

public class PasswordActivity extends Fragment {
    TextView topbar_title;
    RelativeLayout password_set_screen;
    RelativeLayout password_login_screen;
    LinearLayout password_info_screen;
    PinView pinView_set;
    PinView pinView_login;
    TextView text_error_set;
    TextView text_error_login;
    TextView password_set_screen_description;
    TextView reset_passcode;
    Button button_4_digits;
    private BiometricManager biometricManager;
    ImageButton button_back;
    TextView button_cancel;
    /**
     * Holds one of the three UI_STATE constants. savePassword and tryToLogin act only when it
     * matches their screen, so events from a pin view that is not current are ignored.
     */
    int mCurrentStateUI;
    Context mContext;
    /**
     * Shared by both flows. On the set screen it holds the first typed code. On the login screen
     * it holds the current entry, copied on every keystroke.
     */
    String mPassword;
    /**
     * True while the next four digits on the set screen count as the first entry. The 4-digit
     * button resets it so each set flow starts fresh.
     */
    Boolean isFirstPassTyped = true;
    /**
     * True while a biometric prompt opened at creation is pending. While set, it stops the login
     * screen from raising the keyboard; a cancel of the prompt clears it.
     */
    private Boolean isBiometricPrompt = false;
    final int UI_STATE_SET_PASSWORD_SCREEN = 1;
    final int UI_STATE_INFO_SCREEN = 2;
    final int UI_STATE_LOGIN_SCREEN = 3;
    /**
     * The error code the biometric prompt reports when its negative (cancel) button is pressed.
     */
    private final int ERROR_CODE = BiometricPrompt.ERROR_NEGATIVE_BUTTON;
    /**
     * Delay before the login screen requests the keyboard.
     */
    private final int WAIT_MILLI_SECONDS = 250;
    private Handler handler = new Handler();
    /**
     * Runs biometric callbacks by posting them to the handler. The handler is bound to the looper
     * of the thread that built this fragment, so when that is the main thread, the callbacks may
     * touch views.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        // This context is later used for the keyboard, the animations, the toasts and the reset
        // dialog.
        mContext = container.getContext();

        View mLayout = inflater.inflate(R.layout.activity_set_password, container, false);
        // For Biometric
        biometricManager = BiometricManager.from(getActivity());

        SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
        String savedPassword = mSharedPreferences.getString("", "");
        // The prompt opens only on hardware that can authenticate. It starts before the views
        // below are looked up. Its callbacks arrive through the handler queue, so on the same
        // thread they run only after this method returns.
        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            // The prompt opens only when a passcode is saved.
            if (!savedPassword.equals("")) {
                isBiometricPrompt = true;
                showBiometricPrompt();
            }
        }
        password_set_screen = mLayout.findViewById(R.id.password_set_screen);
        pinView_set = mLayout.findViewById(R.id.password_set_screen_pinView);
        text_error_set = mLayout.findViewById(R.id.password_set_screen_error);
        password_set_screen_description = mLayout.findViewById(R.id.password_set_screen_description);

        password_login_screen = mLayout.findViewById(R.id.password_login_screen);
        pinView_login = mLayout.findViewById(R.id.password_login_screen_pinView);
        text_error_login = mLayout.findViewById(R.id.password_login_screen_error);
        reset_passcode = mLayout.findViewById(R.id.password_login_reset);

        topbar_title = mLayout.findViewById(R.id.password_topbar_title);

        button_back = mLayout.findViewById(R.id.password_backButton);
        button_4_digits = mLayout.findViewById(R.id.password_button_4_digits);
        password_info_screen = mLayout.findViewById(R.id.password_info_screen);


        // show info screen when no passcode is saved, login screen otherwise
        String password = mSharedPreferences.getString("", "");
        // Chooses the first screen. With no saved passcode the info screen offers to create one;
        // with a saved code such as 1234 the login screen asks for it.
        if (password.equals(""))
            setStateUI(UI_STATE_INFO_SCREEN);
        else
            setStateUI(UI_STATE_LOGIN_SCREEN);

        button_4_digits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstPassTyped = true;
                setStateUI(UI_STATE_SET_PASSWORD_SCREEN);
            }
        });

        reset_passcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetData();
            }
        });

        pinView_set.setAnimationEnable(true);
        pinView_set.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher fires on every change, including the clearing setText calls, but
                // only an entry of exactly four characters is processed.
                if (pinView_set.getText().toString().length() == 4)
                    processPasscodeTyped(pinView_set.getText().toString());
            }
        });

        pinView_login.setAnimationEnable(true);
        pinView_login.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // Every change copies the text into mPassword, and a four-character entry triggers
                // the comparison. Clearing the field after a wrong code fires this watcher again
                // with an empty entry.
                mPassword = pinView_login.getText().toString();
                if (mPassword.length() == 4)
                    tryToLogin();
                else
                    text_error_set.setVisibility(View.GONE);
            }
        });
        TextView topBarTitle = getActivity().findViewById(R.id.top_bar_title);
        topBarTitle.setText(R.string.vault_title);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideKeyboard(view);

    }

    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Acts only if the login pin view accepts focus. toggleSoftInput flips the keyboard state
     * rather than forcing it open.
     */
    private void showKeyboard() {
        if (pinView_login.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * First hides every section, error text, back button and title, then shows only what the new
     * state needs. This lets it be called repeatedly from any state.
     */
    public void setStateUI(int state) {
        mCurrentStateUI = state;

        // hide all UI and show specific ui based on current state
        password_info_screen.setVisibility(View.GONE);
        password_login_screen.setVisibility(View.GONE);
        password_set_screen.setVisibility(View.GONE);
        text_error_set.setVisibility(View.GONE);
        text_error_login.setVisibility(View.GONE);
        button_back.setVisibility(View.GONE);
        topbar_title.setVisibility(View.GONE);

        switch (mCurrentStateUI) {
            case UI_STATE_SET_PASSWORD_SCREEN:
                topbar_title.setVisibility(View.VISIBLE);
                password_set_screen.setVisibility(View.VISIBLE);
                // The description is reset to the first-entry prompt, because an earlier flow may
                // have left it showing the re-enter prompt.
                password_set_screen_description.setText(R.string.password_set_enter_pass);
                pinView_set.requestFocus();
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(pinView_set, InputMethodManager.SHOW_IMPLICIT);

                }
                break;

            case UI_STATE_LOGIN_SCREEN:
                password_login_screen.setVisibility(View.VISIBLE);
                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
                String savedPassword = mSharedPreferences.getString("", "");
                // The keyboard is raised after the delay unless no biometric prompt is pending is
                // false or mPassword already equals the saved code. On first creation mPassword is
                // null, so equals is false and the keyboard opens when no prompt is pending. After
                // the prompt's cancel button, the flag is cleared and the keyboard opens.
                if (!savedPassword.equals(mPassword) && !isBiometricPrompt) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard();
                        }
                    }, WAIT_MILLI_SECONDS);
                }

                break;

            case UI_STATE_INFO_SCREEN:
                password_info_screen.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Works only on the set screen. It stores mPassword, which processPasscodeTyped has already
     * checked against the second entry, then adds the vault fragment. Because it uses add rather
     * than replace, this fragment stays underneath.
     */
    void savePassword() {
        if (mCurrentStateUI == UI_STATE_SET_PASSWORD_SCREEN) {
            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
            mSharedPreferences.edit().putString("", mPassword).apply();
            hideKeyboard(getView());
            VaultActivity vaultFragment = new VaultActivity();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            String backStateName = "Vault";
            fragmentTransaction.addToBackStack(backStateName);
            fragmentTransaction.add(R.id.fragment_container, vaultFragment);
            fragmentTransaction.commit();
        }
    }

    void tryToLogin() {
        if (mCurrentStateUI == UI_STATE_LOGIN_SCREEN) {
            SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
            String savedPassword = mSharedPreferences.getString("", "");
            // A wrong code shows the error, clears the field and shakes it, leaving the login
            // screen ready for another four digits.
            if (savedPassword.equals(mPassword)) {
                VaultActivity vaultFragment = new VaultActivity();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                String backStateName = "Vault";
                fragmentTransaction.addToBackStack(backStateName);
                fragmentTransaction.add(R.id.fragment_container, vaultFragment);
                hideKeyboard(getView());
                fragmentTransaction.commit();

            } else {
                text_error_login.setVisibility(View.VISIBLE);
                pinView_login.setText("");
                Animation shake = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.shake);
                pinView_login.startAnimation(shake);
            }
        }
    }

    void ResetData() {
        // The choice is matched by comparing the chosen label with the string resources, not by
        // its index.
        final CharSequence[] options = {getString(R.string.vault_confirm), getString(R.string.vault_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.vault_reset_question));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.vault_confirm))) {
                    dialog.dismiss();
                    // A new database instance is built on each reset and closed after use.
                    // Main-thread queries are allowed, so the table is emptied synchronously on
                    // the UI thread.
                    AppDatabase db = Room.databaseBuilder(mContext,
                            AppDatabase.class, "populus-database").allowMainThreadQueries().build();
                    db.getDocumentDao().nukeTable();
                    db.close();

                    // Clearing the saved passcode makes the next creation of this screen open the
                    // info screen, and it stops the biometric prompt from opening.
                    SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
                    mSharedPreferences.edit().putString("", "").apply();


                    File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // requireNonNull throws if external storage gives no directory. deleteFiles
                    // also removes the directory itself after emptying it.
                    deleteFiles(Objects.requireNonNull(dir));

                    Toast.makeText(mContext, R.string.vault_data_reseted, Toast.LENGTH_LONG).show();
                } else if (options[item].equals(getString(R.string.vault_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Deletes depth-first: each file, then each emptied subdirectory, and finally the argument
     * itself. delete results are ignored, so a failure leaves items in place silently. If
     * listFiles returns null, only deleting the argument is attempted.
     */
    private void deleteFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteFiles(f);
                    } else
                        f.delete();
                }
            }

        }
        file.delete();
    }

    /**
     * A first entry is stored and the flag is flipped, and the second entry is compared with it. A
     * mismatch keeps the flag false, so the user retries only the second entry. For example, 1234
     * then 1243 shows the error, and a further 1234 saves.
     */
    void processPasscodeTyped(String typedPassword) {
        if (isFirstPassTyped) {
            mPassword = typedPassword;
            isFirstPassTyped = false;
            // show reenter password view
            final Animation slidingOut = AnimationUtils.loadAnimation(mContext, R.anim.sliding_out);
            slidingOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(final Animation arg0) {
                    Animation slidingIn = AnimationUtils.loadAnimation(mContext, R.anim.sliding_in);
                    password_set_screen_description.startAnimation(slidingIn);
                    pinView_set.startAnimation(slidingIn);
                    password_set_screen_description.setText(R.string.password_set_reenter_pass);
                    pinView_set.setText("");
                }
            });

            password_set_screen_description.startAnimation(slidingOut);
            pinView_set.startAnimation(slidingOut);


        } else {
            if (mPassword.equals(typedPassword)) {
                savePassword();
            } else {
                text_error_set.setVisibility(View.VISIBLE);
                pinView_set.setText("");
                Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                pinView_set.startAnimation(shake);
            }
        }
    }

    private void showBiometricPrompt() {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.password_biometric_popup_title))
                .setNegativeButtonText(getString(R.string.password_biometric_cancel)).build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(PasswordActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Falls back to the login screen only when the cancel button is pressed and the
                // error text equals the cancel label. Any other error leaves the current screen as
                // it is.
                if (errorCode == ERROR_CODE && errString.equals(getString(R.string.password_biometric_cancel))) {
                    isBiometricPrompt = false;
                    pinView_login.clearFocus();
                    setStateUI(UI_STATE_LOGIN_SCREEN);

                }

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                hideKeyboard(getView());
                VaultActivity vaultFragment = new VaultActivity();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                String backStateName = "Vault";
                fragmentTransaction.addToBackStack(backStateName);
                fragmentTransaction.add(R.id.fragment_container, vaultFragment);
                fragmentTransaction.commit();

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(mContext, "Authentication failed",
                        Toast.LENGTH_SHORT).show();
            }
        });

        biometricPrompt.authenticate(promptInfo);
    }
}
