/*
 * Lets a user register, log in with a username and password, log in through Facebook, or ask for a
 * password reset, all on one tutorial page. Each action becomes a Register_Task run whose first
 * argument names the action (REGISTER, LOGIN or FBLOGIN). The resulting ids arrive in
 * onRegistrationComplete, onLoggedOn and onFBUserLogin. A positive id from any path goes to
 * saveAndProceed, which stores it and tells the RegisterListener. A Facebook login that returns no
 * positive id registers that Facebook user instead, using the name and id saved in
 * onLoginSuccesful.
 */
package com.torsabex.diyonabudget.View.tutorialFragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.Register_Task;
import com.torsabex.diyonabudget.Controller.Utils.Constants;
import com.torsabex.diyonabudget.Controller.Utils.DeviceInfo;
import com.torsabex.diyonabudget.Controller.Utils.FBLogin;
import com.torsabex.diyonabudget.Controller.Utils.RegistrationValidation;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.FBLogin_Listener;
import com.torsabex.diyonabudget.View.ForgotPassword_Window;
import com.torsabex.diyonabudget.View.PasswordChange_Listener;
import com.torsabex.diyonabudget.View.RegisterListener;
import com.torsabex.diyonabudget.View.Registration_Listener;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import se.simbio.encryption.Encryption;

public class Tutorial_B_Registration extends Fragment implements FBLogin_Listener, Registration_Listener, PasswordChange_Listener {
    private FirebaseAnalytics analytics;
    /**
     * The host must set this before any login or registration succeeds, because saveAndProceed
     * calls it without a null check.
     */
    public RegisterListener listener;
    EditText username_txt, email_txt, password_txt, login_username, login_password;
    TextView hints, login_txt;
    /**
     * token holds the Firebase instance id token read in onCreateView; both registration paths
     * send it with an "x" prefix.
     */
    String token, encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER", encryptionSalt = "ENCRYPTION_SALT_PLACEHOLDER";
    RegistrationValidation validation;
    /**
     * Set in onLoginSuccesful and read by registerFBUser, so a Facebook registration depends on a
     * Facebook login having happened first.
     */
    private String FBid, FName;
    private View login_layout;
    //facebook login
    CallbackManager callbackManager;
    LoginButton fblogin;
    private String validationString;
    private TextView forgot_password;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_b_login, container, false);
        analytics = FirebaseAnalytics.getInstance(getContext());

        initFacebookLoginOption(v);

        // Read once each time the view is created; registration sends whatever value it had at
        // that moment.
        token = FirebaseInstanceId.getInstance().getToken();
        initUI(v);
        validation = new RegistrationValidation();
        return v;
    }

    /**
     * Creates the callbackManager that onActivityResult forwards to, so it must exist before any
     * Facebook login result comes back.
     */
    private void initFacebookLoginOption(View v) {
        FBLogin fbl = new FBLogin(this);
        callbackManager = CallbackManager.Factory.create();

        fbl.initFacebookLoginOption(v, this, fblogin, callbackManager);
    }

    private void initUI(View v) {
        TextView register_header = (TextView) v.findViewById(R.id.type_header);
        TextView login_header = (TextView) v.findViewById(R.id.log_header);
        hints = (TextView) v.findViewById(R.id.txt_hints);
        username_txt = (EditText) v.findViewById(R.id.reg_username_txt);
        email_txt = (EditText) v.findViewById(R.id.reg_email_txt);
        password_txt = (EditText) v.findViewById(R.id.reg_password_txt);

        login_txt = (TextView) v.findViewById(R.id.stc_txt);

        login_username = (EditText) v.findViewById(R.id.login_username_txt);
        login_password = (EditText) v.findViewById(R.id.login_password_txt);

        login_layout = v.findViewById(R.id.register_login_layout);

        forgot_password = (TextView) v.findViewById(R.id.forgot_password);

        ImageView login_btn = (ImageView) v.findViewById(R.id.login_btn);
        ImageView submit_btn = (ImageView) v.findViewById(R.id.register_btn);

        hints.setText("Create your profile");

        // Gaining focus shows this field's hint. Losing focus runs the field's check, and the
        // boolean it returns is not used here.
        username_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hints.setText(R.string.usename_hint);
                } else {
                    validateUsername();
                }
            }
        });

        email_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hints.setText(R.string.email_usage_info);
                } else {
                    validateEmailAddress();
                }
            }
        });

        password_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    hints.setText(R.string.password_hint);
                } else {
                    validatePassword();
                }
            }
        });

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check that all fields are valid
                if (validateUsername() && validateEmailAddress() && validatePassword()) {
                    registerUser();
                }
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both login fields must be non-empty; logIn checks this again before it sends
                // anything.
                if (login_username.getText().length() > 0 && login_password.getText().length() > 0)
                    logIn(false, null);
            }
        });

        login_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the "log in" link with the login form, so the link can't be tapped
                // again while the form is open.
                login_txt.setVisibility(View.GONE);
                login_layout.setVisibility(View.VISIBLE);
            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        Typeface fontReg = Typeface.createFromAsset(getContext().getAssets(), "fonts/app_font_main.otf");
        Typeface fontDark = Typeface.createFromAsset(getContext().getAssets(), "fonts/app_font4.otf");
        Typeface fontLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/app_font3.otf");

        register_header.setTypeface(fontDark);
        hints.setTypeface(fontLight);
        login_txt.setTypeface(fontReg);
        username_txt.setTypeface(fontReg);
        email_txt.setTypeface(fontReg);
        password_txt.setTypeface(fontReg);
        login_username.setTypeface(fontReg);
        login_header.setTypeface(fontLight);
        login_password.setTypeface(fontReg);
    }

    private void resetPassword() {
        ForgotPassword_Window forgotPassword_window = new ForgotPassword_Window();
        // Registers this fragment first, so the window's result reaches onPasswordChangeSuccessful
        // or onPasswordChangeFailed.
        forgotPassword_window.registerListener(this);
        forgotPassword_window.show(getActivity().getFragmentManager(), "Reset Password");
    }

    /**
     * The Facebook path sends only the Facebook id. The password path sends the username and the
     * encrypted password, and when either field is empty no task runs.
     */
    private void logIn(boolean fbLogin, @Nullable String fbID) {
        //initializing the task
        Register_Task registerToServer = new Register_Task(this);
        //setting the execute string
        if (fbLogin) {
            registerToServer.execute("FBLOGIN", fbID);
        } else if (login_username.getText().length() > 0 && login_password.getText().length() > 0) { //ensure fields aren't empty
            byte[] iv = new byte[16];
            // The cipher is built exactly as in registerUser, with the same key, salt and IV, so
            // the same password yields the same encrypted text the account was registered with. If
            // encryption fails, encryptOrNull gives null, and that null is what gets sent.
            Encryption encryption = Encryption.getDefault(encryptionKey, encryptionSalt, iv);

            final String encryptedPassword = encryption.encryptOrNull(login_password.getText().toString());
            registerToServer.execute("LOGIN", login_username.getText().toString(), encryptedPassword);
        }
    }


    @Override
    public void onFBUserLogin(int id) {
        // A positive id means the Facebook account is already known. Any other value falls through
        // to registering it.
        if (id > 0) {
            postRegistrationAnalytics("fblogged_in");
            saveAndProceed(id);
        } else {
            registerFBUser();
        }
    }

    public void registerFBUser() {
        //get current android build device model
        String deviceID = DeviceInfo.getDeviceName();

        Register_Task register_task = new Register_Task(this);
        // The Facebook name, the Facebook id and a fixed text fill the positions that registerUser
        // uses for username, email and password, followed by the token, the device name and an
        // empty note.
        register_task.execute("REGISTER", FName, FBid, "facebook, user", "x" + token, deviceID, "");
        postRegistrationAnalytics("register_FB");
    }

    @Override
    public void onLoggedOn(int id) {
        if (id > 0) {
            postRegistrationAnalytics("logged_in");
            saveAndProceed(id);
        } else {
            // An id of zero or less from a LOGIN run means the credentials were rejected; nothing
            // is stored.
            Toast.makeText(getContext(), "Incorrect username or password", Toast.LENGTH_SHORT).show();
        }
    }

    public void registerUser() {
        //get current android build device model
        String deviceID = DeviceInfo.getDeviceName();
        byte[] iv = new byte[16];
        Encryption encryption = Encryption.getDefault(encryptionKey, encryptionSalt, iv);

        final String encryptedPassword = encryption.encryptOrNull(password_txt.getText().toString());

        String note = "";

        Register_Task register_task = new Register_Task(this);
        // Argument order: action, username, email, encrypted password, prefixed token, device
        // name, note.
        register_task.execute("REGISTER", username_txt.getText().toString(), email_txt.getText().toString(), encryptedPassword, "x" + token, deviceID, note);
        postRegistrationAnalytics("register");
    }

    @Override
    public void onRegistrationComplete(int id) {
        if (id > 0) {
            saveAndProceed(id);
        } else {
           Toast.makeText(getContext(), "Unable to register, please try again", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveAndProceed(int id) {
        // The check is repeated here, so nothing is saved and the listener is not called unless
        // the id is positive.
        if (id > 0) {
            //valid user registration
            Constants.USER_ID = id;
            //save user id locally
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("id", id).apply();
            // The id and the "registered1" flag are saved before the listener is told, so both are
            // stored by the time it runs.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("registered1", true).apply();
            listener.onRegistrationComplete();
        }
    }

    private boolean validateUsername() {
        return validation.validateUsername(username_txt);
    }

    private boolean validateEmailAddress() {
        RegistrationValidation validation = new RegistrationValidation();
        return validation.validateEmailAddress(email_txt);
    }

    private boolean validatePassword() {
        RegistrationValidation validation = new RegistrationValidation();
        return validation.validatePassword(password_txt);
    }

    //pass the facebook login result to the callback manager
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the activity result to Facebook's callback manager; without this the Facebook
        // login flow would never report back to this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void postRegistrationAnalytics(String name) {
        Bundle eventParams = new Bundle();
        eventParams.putString("Login_type", name);
        // Logs a "Users" event whose Login_type tells the paths apart, for example "register_FB"
        // or "logged_in".
        analytics.logEvent("Users", eventParams);
    }

    //facebook login interface
    @Override
    public void onLoginSuccesful(String FBId, String FName) {
        FBid = FBId;
        this.FName = FName;
        // The toast uses the Facebook SDK's application context instead of this fragment's
        // context.
        Toast.makeText(FacebookSdk.getApplicationContext(), "Logged in as: " + FName, Toast.LENGTH_LONG).show();
        //log the user in on successful facebook login
        logIn(true, FBId);
    }

    @Override
    public void onPasswordChangeSuccessful() {
        Toast.makeText(getContext(), "Password changed, please check your email", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPasswordChangeFailed() {
        Toast.makeText(getContext(), "Incorrect Username", Toast.LENGTH_SHORT).show();
    }
}
