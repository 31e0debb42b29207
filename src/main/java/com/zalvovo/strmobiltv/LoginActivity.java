/*
 * Runs the login screen. It applies the saved language, loads settings and credentials from the
 * "DEFAULT" preferences, and sets up ClientMgr and the alarms. When a username is stored, the
 * password field gets a placeholder of the same length, and the first instance in the process logs
 * in automatically. Login_Click checks the fields and sends the credentials through
 * ClientMgr.Login. On a 200 it saves them and checks device registration, then opens MainActivity
 * on 201 or DeviceRegisterActivity on 202. hasPassword ties the placeholder to the stored
 * password, and the text watcher drops both on the first edit.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovo.strmobiltv.networking.CheckDeviceRegistrationResponse;
import com.zalvovo.strmobiltv.networking.LoginResponse;
import com.zalvovo.strmobiltv.networking.OnReceiveData;

public class LoginActivity extends AppCompatActivity {

    EditText etUsername;
    EditText etPassword;
    Button btnLogin;
    TextView tvSingup;
    TextView tvForgottenPassword;

    /**
     * True while etPassword holds only the placeholder and ClientMgr.Password holds the real
     * stored value.
     */
    boolean hasPassword = false;

    /**
     * Static, so it outlives recreated instances: once set, later LoginActivity instances in the
     * same process skip the automatic login.
     */
    static boolean stopLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is applied before setContentView, so the layout is inflated after the
        // change.
        SharedPreferences sp = getSharedPreferences("DEFAULT", Activity.MODE_PRIVATE);
        final String language = sp.getString("language", null);
        if(language != null) {
            final String country = sp.getString("country", null);
            Utils.language = language;
            Utils.country = country;
            Utils.SetLanguage(this);
        }
        setContentView(R.layout.activity_login);
        ClientMgr.CurrentActivity = this;
        ClientMgr.Init(this);
        AlarmMgr.loadAlarms();
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvSingup = findViewById(R.id.tvSingup);
        tvForgottenPassword = findViewById(R.id.tvForgottenPassword);
        ClientMgr.DeviceName = sp.getString("deviceName", ClientMgr.DeviceName);
        // Unlike the other settings, a missing stream quality becomes null, which PlayerActivity2
        // reads as no quality prefix.
        ClientMgr.StreamQuality = sp.getString("streamQuality", null);
        ClientMgr.MobileData = sp.getBoolean("mobileData", ClientMgr.MobileData);
        ClientMgr.HardwareAccelerated = sp.getBoolean("hardwareAccelerated", ClientMgr.HardwareAccelerated);
        // Firebase failures are caught and logged, so they never stop the login screen from coming
        // up.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d("tag", "FirebaseInstanceId token: " + token);
            // Only a non-empty token is passed to ClientMgr.RefreshToken.
            if(token != null && !"".equals(token))
                ClientMgr.RefreshToken(null, token);
        }
        catch (Exception e) {
            String msg = "FirebaseInstanceId exeption: " + e.getMessage();
            Log.d("tag", msg);
        }
        final String un = sp.getString("un", null);
        if(un != null) {
            ClientMgr.Username = un;
            ClientMgr.Password = sp.getString("pw", null);
            ClientMgr.PasswordLength = sp.getInt("ln", ClientMgr.PasswordLength);
            hasPassword = true;
            etUsername.setText(un);
            // Placeholder of the stored password's length
            String password = "";
            for(int i = 0; i < ClientMgr.PasswordLength; i++)
                password += "0";
            etPassword.setText(password);
            if(!stopLogin) {
                Login_Click(null);
                stopLogin = true;
            }
        }
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // First edit replaces the placeholder with the newly typed text
                if(hasPassword) {
                    hasPassword = false;
                    // With placeholder "0000" and 'x' typed at the end, s is "0000x", start is 4
                    // and count is 1, so the field becomes "x". The setText fires this watcher
                    // again, but hasPassword is already false, so it does not recurse.
                    etPassword.setText(s.toString().substring(start, start + count));
                    etPassword.setSelection(etPassword.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasPassword", hasPassword);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring the password field fires the watcher, so whether it holds the stored
        // password's placeholder is restored after it.
        super.onRestoreInstanceState(savedInstanceState);
        hasPassword = savedInstanceState.getBoolean("hasPassword");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientMgr.ResetData();
        ClientMgr.CurrentActivity = this;
    }

    public void Login_Click(View view) {
        final String username = etUsername.getText().toString();
        final String password = etPassword.getText().toString();
        if(username == null || username.length() == 0) {
            // An empty field is shifted 100 px left and bounces back over 300 ms, then takes
            // focus.
            etUsername.setTranslationX(-100);
            etUsername.animate().translationX(0).setDuration(300).setInterpolator(new BounceInterpolator()).start();
            etUsername.requestFocus();
            return;
        }
        if(password == null || password.length() == 0) {
            etPassword.setTranslationX(-100);
            etPassword.animate().translationX(0).setDuration(300).setInterpolator(new BounceInterpolator()).start();
            etPassword.requestFocus();
            return;
        }
        ClientMgr.Username = username;
        // When the placeholder is still shown, ClientMgr.Password already holds the stored value,
        // so the zeros are never sent as the password.
        if(!hasPassword) {
            ClientMgr.SetPassword(etPassword.getText().toString());
            ClientMgr.PasswordLength = etPassword.getText().toString().length();
        }
        // Controls stay disabled until a response comes back. The null branch, the non-200 branch
        // and the registration callback each enable them again.
        enableButton(false);
        ClientMgr.Login(new OnReceiveData<LoginResponse>() {
            @Override
            public void onReceive(LoginResponse response) {
                if(response == null) {
                    Utils.CreateAlertDialog(LoginActivity.this, getString(R.string.offlinetitle),
                            getString(R.string.offlinemessage), null).show();
                    enableButton(true);
                    return;
                }
                if(response.status.code == 200) {
                    // Credentials are saved only after a successful login. commit writes them
                    // before returning.
                    SharedPreferences sp = getSharedPreferences("DEFAULT", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor e = sp.edit();
                    e.putString("un", ClientMgr.Username);
                    e.putString("pw", ClientMgr.Password);
                    e.putInt("ln", ClientMgr.PasswordLength);
                    e.commit();
                    ClientMgr.CheckDeviceRegistration(new OnReceiveData<CheckDeviceRegistrationResponse>() {
                        @Override
                        public void onReceive(CheckDeviceRegistrationResponse response) {
                            enableButton(true);
                            if(response == null)
                                return;
                            // Any other status leaves the user on this screen with the controls
                            // enabled again.
                            if(response.status.code == 201) {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                            else
                                if(response.status.code == 202) {
                                    Intent intent = new Intent(LoginActivity.this, DeviceRegisterActivity.class);
                                    startActivity(intent);
                                }
                        }
                    });
                }
                else
                    enableButton(true);
            }
        });
    }

    public void enableButton(boolean enable) {
        etUsername.setEnabled(enable);
        etPassword.setEnabled(enable);
        btnLogin.setEnabled(enable);
        tvSingup.setEnabled(enable);
        tvForgottenPassword.setEnabled(enable);
    }

    public void Register_Click(View view) {
        
    }

    public void ForgottenPassword_Click(View view) {

    }

    public void SR_Click(View view) {
        Change_Language("sr", "RS");
    }

    public void HU_Click(View view) {
        Change_Language("hu", "HU");
    }

    public void EN_Click(View view) {
        Change_Language("en", null);
    }

    /**
     * country may be null, as for English. Restarting with CLEAR_TASK and NEW_TASK removes the
     * existing activities, so screens opened afterwards are created again under the new language.
     */
    public void Change_Language(String language, String country) {
        SharedPreferences sp = getSharedPreferences("DEFAULT", Activity.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("language", language);
        e.putString("country", country);
        e.commit();
        Utils.language = language;
        Utils.country = country;
        Utils.SetLanguage(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
