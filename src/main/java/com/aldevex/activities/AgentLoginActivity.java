/*
 * Shows the agent sign-in form and runs the login in the background, finishing with RESULT_OK once
 * AgentSession accepts the credentials. Subscription errors from that login open a start-trial,
 * expired-trial or expired-subscription screen. The trial screens report back through
 * onActivityResult under codes 7 and 6, which either complete the login or log the session out
 * again. The username is prefilled from shared preferences. When the brand enables it, the saved
 * password and a remember checkbox also appear, and the checkbox decides whether the password is
 * kept or removed after a successful login. The back and cancel behaviour follows
 * exitToHomeOnBack, which comes from the stored role or, without a cancel button, from the brand's
 * interface version.
 */
package com.aldevex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.ExpiredSubscriptionException;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.login.AgentSession;

import java.io.IOException;

public class AgentLoginActivity extends BaseActivity
{
    /**
     * Created in LoginTask.onPreExecute and closed by dismissDialog when the task posts its
     * result; it is null until the first login attempt.
     */
    private ProgressDialog progressDialog;
    /**
     * Copied from the text fields on each login tap, so the background task and the result handler
     * read these values rather than the views.
     */
    private String username;
    private String password;
    /**
     * Set only by the checkbox listener, so it stays false when the save-password feature is off
     * or the checkbox is absent, and a successful login then removes any stored password.
     */
    private boolean rememberPassword;
    /**
     * When true, backing out launches the home screen before finishing; onCreate overwrites the
     * default in both of its branches.
     */
    private boolean exitToHomeOnBack = true;

    @Override
    public void dismissDialog()
    {
        // The dialog exists only after a login task has started, so a call before that must do
        // nothing.
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in)
    {
        // These request codes match the ones LoginTask.onPostExecute uses: 6 for the expired-trial
        // screen and 7 for the start-trial screen.
        switch(requestCode)
        {
            case 6:         // expired trial
                // An expired trial leaves no usable session, whatever the result code.
                AgentSession.getInstance().logout();
                break;
            case 7:         // start trial
                // Only a confirmed trial start counts as a finished login; any other outcome
                // undoes the session the failed login left behind.
                if(resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    AgentSession.getInstance().logout();
                }
                break;
            default:
                // Other request codes go to the inherited handling.
                super.onActivityResult(requestCode,resultCode,in);
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // In both branches the caller receives RESULT_CANCELED and this screen finishes; the home
        // launch is extra.
        if(exitToHomeOnBack)
        {
            // go back to home screen
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.agentLogin);
        ImageView logo = (ImageView)findViewById(ViewIds.loginLogo);
        if(logo != null)
        {
            BrandConfig brandConfig = BrandConfig.getInstance();
            int resId = brandConfig.getInt("mraLoginLogo");
            // A value of 0 is treated as no brand logo, so the layout's own image stays.
            if(resId != 0)
            {
                logo.setImageResource(resId);
            }
        }

        final SharedPreferences prefs = BaseApplication.getSharedPreferences();

        Intent i = getIntent();
        // A launch flagged with expiredTrial shows the expired-trial screen at once, using the
        // stored agentEmail or "" if none is stored; it is not started for a result, so
        // onActivityResult is not involved.
        if(i != null && getIntent().getBooleanExtra("expiredTrial",false))
        {
            Intent expiredTrialIntent = new Intent(this,ExpiredTrialActivity.class);
            expiredTrialIntent.putExtra("trialEmail",prefs.getString("agentEmail",""));
            startActivity(expiredTrialIntent);
        }

        final TextView usernameView = (TextView)findViewById(ViewIds.usernameField);
        final TextView passwordView = (TextView)findViewById(ViewIds.passwordField);
        // Only the username is always restored; the password is restored only inside the brand
        // check below.
        usernameView.setText(prefs.getString("username",""));  // pre-populate saved username
        if(BrandConfig.getInstance().getBoolean("mraSavePassword"))
        {
            View rememberPasswordView = findViewById(ViewIds.savePasswordRow);
            if(rememberPasswordView != null)
                rememberPasswordView.setVisibility(View.VISIBLE);
            String savedPassword = prefs.getString("savedPassword","");
            passwordView.setText(savedPassword);
            CheckBox rememberPassCheckbox = (CheckBox)findViewById(ViewIds.savePasswordCheckbox);
            if(rememberPassCheckbox != null)
            {
                rememberPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
                    {
                        rememberPassword = isChecked;
                    }
                });
                // Ticking the box here fires the listener, so rememberPassword starts true exactly
                // when a non-empty password was saved; with none saved the box stays unticked and
                // the field stays false.
                rememberPassCheckbox.setChecked(!TextUtils.isEmpty(savedPassword));
            }
        }
        Button loginButton = (Button)findViewById(ViewIds.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                // The username is trimmed but the password is not, so an all-space username counts
                // as empty while spaces inside a password are kept.
                username = usernameView.getText().toString().trim();
                password = passwordView.getText().toString();
                if(TextUtils.isEmpty(username))
                {
                    showError("Please enter your username",false);
                }
                else if(TextUtils.isEmpty(password))
                {
                    showError("Please enter your password",false);
                }
                else
                {
                    // Both fields are non-empty here; the task reads them from the username and
                    // password fields.
                    new LoginTask().execute();
                }
            }
        });

        Button cancelBtn = (Button)findViewById(ViewIds.cancelButton);
        if(cancelBtn != null)
        {
            // The role "agent" hides Cancel and makes back go home; any other role, including none
            // stored, shows Cancel and back simply finishes.
            String role = prefs.getString("role","");
            exitToHomeOnBack = "agent".equals(role);
            cancelBtn.setVisibility(exitToHomeOnBack ? View.GONE : View.VISIBLE);
            cancelBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The launching intent is handed back as the result data together with
                    // RESULT_CANCELED.
                    Intent result = getIntent();
                    setResult(RESULT_CANCELED,result);
                    finish();
                }
            });
        }
        else
        {
            // Without a cancel button, back goes home unless the brand's interface version is 2.
            exitToHomeOnBack = BrandConfig.getInstance().getInt("mraAppInterfaceVersion") != 2;
        }
    }

    /**
     * Runs AgentSession.login off the UI thread and returns any failure as its result instead of
     * throwing, so onPostExecute handles every outcome on the UI thread; null means success.
     */
    class LoginTask extends AsyncTask<String,Void,Exception>
    {
        @Override
        protected Exception doInBackground(String... args)
        {
            try
            {
                AgentSession.getInstance().login(username,password);
            }
            catch(IOException | AldeVexException e)
            {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            // The progress dialog is closed before every branch, success or failure.
            dismissDialog();
            if(e != null)
            {
                if(e instanceof ExpiredSubscriptionException)
                {
                    ExpiredSubscriptionException e2 = (ExpiredSubscriptionException)e;
                    // Code 0 opens trial start for result 7, code 1 opens the expired-trial screen
                    // for result 6, and code 2 opens the expired-subscription screen without a
                    // result.
                    if(e2.getErrorCode() == 0)  // not started
                    {
                        Intent startTrialIntent = new Intent(AgentLoginActivity.this,StartTrialActivity.class);
                        startTrialIntent.putExtra("trialEmail",e2.getEmailAddress());
                        startTrialIntent.putExtra("trialUsername",username);
                        startActivityForResult(startTrialIntent,7);
                    }
                    else if(e2.getErrorCode() == 1) // trial expired
                    {
                        Intent expiredTrialIntent = new Intent(AgentLoginActivity.this,ExpiredTrialActivity.class);
                        expiredTrialIntent.putExtra("trialEmail",e2.getEmailAddress());
                        startActivityForResult(expiredTrialIntent,6);
                    }
                    else if(e2.getErrorCode() == 2) // subscription expired
                    {
                        Intent expiredTrialIntent = new Intent(AgentLoginActivity.this,ExpiredSubscriptionActivity.class);
                        expiredTrialIntent.putExtra("trialEmail",e2.getEmailAddress());
                        startActivity(expiredTrialIntent);
                    }
                }
                else
                {
                    showError(e.getMessage(),false);
                }
            }
            else
            {
                // The password is stored only while the checkbox is ticked; otherwise any earlier
                // saved copy is removed. apply writes in the background, so finishing right after
                // is fine.
                SharedPreferences.Editor editor = BaseApplication.getSharedPreferences().edit();
                if(rememberPassword)
                    editor.putString("savedPassword",password);
                else
                    editor.remove("savedPassword");
                editor.apply();
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onPreExecute()
        {
            // The dialog has an empty title and the localized login-progress message.
            progressDialog = ProgressDialog.show(AgentLoginActivity.this,"",getString(StringIds.loginProgress));
        }
    }
}
