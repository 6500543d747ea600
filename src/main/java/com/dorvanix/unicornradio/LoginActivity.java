/*
 * Signs a user in against a remote login endpoint and keeps the credentials for automatic sign-in
 * for seven days. onClick validates the typed email and password. login then shows a
 * non-cancelable progress dialog and queues a form-encoded POST. The response callbacks either
 * turn that same dialog into an error alert, or save the user and open the phone or tablet main
 * screen. onResume calls getUserFromPrefs, which clears the stored credentials once the saved
 * first-login time is at least seven days old, and otherwise signs in again with them. The dialog
 * field is shared by login, its callbacks and onDestroy.
 */
package com.dorvanix.unicornradio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.dorvanix.unicornradio.assets.AppController;
import com.dorvanix.unicornradio.assets.FadingImageView;
import com.dorvanix.unicornradio.dataclass.Desing;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
    Button loginButton;
    FadingImageView imageView;
    EditText emailEditText;
    EditText passwordEditText;
    /**
     * The response callbacks check this field for null, so nulling it in onDestroy stops late
     * responses from touching the dialog.
     */
    SweetAlertDialog sweetAlertDialog;
    /**
     * Starts empty and is set only in saveUserInPrefs after a successful login.
     */
    public static String USER_EMAIL = "";
    /**
     * These keys serve both the saved-state Bundle and the SharedPreferences file.
     */
    public static final String EMAIL_KEY = "EMAIL_KEY";
    public static final String PASSWORD_KEY = "PASSWORD_KEY";
    public static final String DATE_KEY = "DATE_KEY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Desing.isTabletDevice()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.login_137_layout);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        passwordEditText = (EditText)findViewById(R.id.passwordEditText);
        loginButton = (Button)findViewById(R.id.loginButton);
        imageView = (FadingImageView)findViewById(R.id.bannerImageView);
        // A missing "logobanner" throws before the background and text colors are applied, so the
        // whole styling block is skipped.
        try {
            JSONObject jsonObject = Desing.getJsonObject(Desing.getPreference());
            imageView.setImageUrl(jsonObject.getString("logobanner"), AppController.getInstance().getImageLoader());
            View mainView = findViewById(R.id.loginLinearLayout);
            mainView.setBackgroundColor(Color.parseColor(Desing.getDesingColor("background_color")));
            if (Desing.isLightMode()){
                emailEditText.setTextColor(Color.BLACK);
                passwordEditText.setTextColor(Color.BLACK);
                loginButton.setBackgroundResource(R.drawable.button_border_light);
                loginButton.setTextColor(Color.BLACK);
            }else{
                emailEditText.setTextColor(Color.WHITE);
                passwordEditText.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.button_border_dark);
                loginButton.setTextColor(Color.WHITE);
            }
        }catch (JSONException e){e.printStackTrace();}

        loginButton.setOnClickListener(this);
        // Restores the typed fields after recreation, pairing with onSaveInstanceState.
        if (savedInstanceState != null){
            emailEditText.setText(savedInstanceState.getString(EMAIL_KEY,""));
            passwordEditText.setText(savedInstanceState.getString(PASSWORD_KEY,""));
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EMAIL_KEY, emailEditText.getText().toString());
        outState.putString(PASSWORD_KEY, passwordEditText.getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so an automatic login can start whenever the screen returns to the
        // foreground.
        getUserFromPrefs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after dismissing, so the guards in the response callbacks return
        // early.
        if (sweetAlertDialog != null && sweetAlertDialog.isShowing()){
            sweetAlertDialog.dismiss();
            sweetAlertDialog = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Checks are made on trimmed text, so input made only of spaces counts as missing.
        if (emailEditText.getText().toString().trim().isEmpty() || passwordEditText.getText().toString().trim().isEmpty()){
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("")
                    .setContentText("Email or Password are missing")
                    .setConfirmText("OK")
                    .show();
        }else{
            //valida email
            Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher matcher = pattern.matcher(emailEditText.getText().toString().trim());
            if (!matcher.matches()){
                new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("")
                        .setContentText("Email invalid")
                        .setConfirmText("OK")
                        .show();
            }else{
                String email = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();
                login(email, password);
            }
        }
    }

    /**
     * user[0] is the email and user[1] the password; callers must pass at least two values, since
     * getParams and saveUserInPrefs index both.
     */
    public void login(final String ... user){
        sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor(Desing.getDesingColor("top_bar_color")));
        sweetAlertDialog.setTitleText("");
        sweetAlertDialog.setContentText("Singing In...");
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
        // lets call the login api here
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, System.getProperty("radio.api", "https://api.radio-service.example") + "/rest/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Skips the work if the activity is finishing or onDestroy has already dropped the
                // dialog.
                if (isFinishing() || sweetAlertDialog == null){return;}
                try{
                    sweetAlertDialog.getProgressHelper().stopSpinning();
                    JSONObject jsonObject = new JSONObject(s);
                    String message = jsonObject.getString("message");
                    // Only the exact message "Invalid Login" counts as a rejection; any other
                    // message string is treated as success. A missing "message" key throws and
                    // shows the network alert instead.
                    if (message.equals("Invalid Login")){
                        //SHOW ALERT
                        sweetAlertDialog.setTitleText("")
                                .setContentText("Username or Password are invalid")
                                .setConfirmText("OK")
                                .setConfirmClickListener(null)
                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }else{
                        // The dialog is dismissed before saving, because saveUserInPrefs finishes
                        // this activity.
                        sweetAlertDialog.dismiss();
                        saveUserInPrefs(user);
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    sweetAlertDialog.setTitleText("")
                            .setContentText(getString(R.string.network_alert))
                            .setConfirmText("OK")
                            .setConfirmClickListener(null)
                            .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Same guard as the success path; any transport or server error reuses the
                // progress dialog as an error alert.
                if (isFinishing() || sweetAlertDialog == null){return;}
                sweetAlertDialog.getProgressHelper().stopSpinning();
                sweetAlertDialog.setTitleText("")
                        .setContentText(getString(R.string.network_alert))
                        .setConfirmText("OK")
                        .setConfirmClickListener(null)
                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", user[0]);
                params.put("password", user[1]);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Connection","keep-alive");
                params.put("Content-Type","application/x-www-form-urlencoded");
                params.put("User-Agent","runscope/0.1");
                return params;
            }
        };
        //Adding request to the queue
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    public void saveUserInPrefs(String ... user){
        // The preference file is named after this class and shared with getUserFromPrefs.
        SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EMAIL_KEY,user[0]);
        editor.putString(PASSWORD_KEY,user[1]);
        // The date is written only when absent, so it records the first successful login rather
        // than the latest, and the seven-day expiry counts from that point.
        String date = prefs.getString(DATE_KEY,"");
        if (date.equals("")){
            //lets put the day now
            DateTime dateTime = new DateTime(DateTimeZone.getDefault());
            // Stored as DateTime.toString output, which getUserFromPrefs parses back with a fixed
            // pattern.
            editor.putString(DATE_KEY,dateTime.toString());
        }
        // commit writes synchronously, so the credentials are stored before the next activity
        // starts.
        editor.commit();
        USER_EMAIL = user[0];
        Intent intent = !Desing.isTabletDevice() ? new Intent(this, PhoneMainActivity.class) : new Intent(this, TabletMainActivity.class);
        intent.putExtra("position",0);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    public void getUserFromPrefs(){
        SharedPreferences prefs = getSharedPreferences(LoginActivity.class.getName(), MODE_PRIVATE);
        String email = prefs.getString(EMAIL_KEY,"");
        String password = prefs.getString(PASSWORD_KEY,"");
        String date = prefs.getString(DATE_KEY,"");
        // No stored date means no login has been saved, or the preferences were cleared, so
        // nothing happens.
        if (!date.isEmpty()){
            //lets see if we have an old day
            DateTime today = new DateTime(DateTimeZone.getDefault());
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            DateTime oldDay = formatter.parseDateTime(date);
            // The period is counted in whole days: a date 8 days old gives 8, which is at least 7
            // and clears the preferences, while 6 days triggers an automatic login.
            Period period = new Period(oldDay, today, PeriodType.days());
            if (period.getDays() >= 7){
                //clear the shared preference
                SharedPreferences.Editor editor = prefs.edit();
                // clear also removes DATE_KEY, so the next successful login records a fresh date.
                editor.clear();
                editor.commit();
            }else{
                // Only the email field is filled in; the password is sent without being shown.
                if (!email.isEmpty() && !password.isEmpty()){
                    emailEditText.setText(email);
                    login(email,password);
                }
            }
        }
    }
}
