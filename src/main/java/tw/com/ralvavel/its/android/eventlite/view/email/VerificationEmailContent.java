/*
 * Verifies the user's email in one of two ways. The user can type an address, which is registered
 * with the device by POST, or use a quick path that takes the address from a Facebook or Google
 * sign-in and sends it with the device UUID as path segments of a GET. loginType records which
 * provider was started, so onActivityResult can send the result to the Facebook callback manager
 * or to the Google result handler; it is kept across recreation through the saved state. Both
 * sign-ins end in login_check, which asks for confirmation and signs the provider out. Results
 * update the static state of EventShareUtils. The Google client is connected in onStart and
 * disconnected in onStop.
 */
package tw.com.ralvavel.its.android.eventlite.view.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.InfoRequest;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;

/**
 * 新版 mail 驗證
 * 可輸入email驗證，或用 google , fb 登入快速驗證
 *
 */
public class VerificationEmailContent extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Provider labels. They are compared against loginType and inserted into the confirmation
     * message.
     */
    private static String FACEBOOK = "Facebook";
    private static String GOOGLE = "Google";

    //Facebook
    private CallbackManager callbackManager;
    /**
     * Token from the last successful Facebook login; it is used only for the profile Graph
     * request.
     */
    private AccessToken accessToken;
    //Google
    private static final int RC_SIGN_IN = 0;
    /**
     * Built at the end of initView with enableAutoManage tied to this activity. The Google button
     * and onStart both assume initView has already run.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Filled by whichever sign-in succeeded. It is read when the confirmation is accepted and
     * again when quick verification succeeds.
     */
    private String userEmail;
    private String userName;
    private String loginType;
    private EditText et_email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before the callback manager is created and before initView calls
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.lay_content);
        // A screen made again while a sign-in screen was open still knows which one it was.
        if (savedInstanceState != null) loginType = savedInstanceState.getString("loginType");

        //fb
        callbackManager = CallbackManager.Factory.create();
        // callbackManager must exist before initView, because initView registers the Facebook
        // callback with it.
        initToolbar(true);
        initView();
    }

    private void initView(){
        RelativeLayout lay_content = findViewById(R.id.lay_content);
        RelativeLayout lay_content2 = (RelativeLayout) RelativeLayout.inflate(this, R.layout.lay_email_verification_new, null);
        lay_content.addView(lay_content2, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // When the shared flag is off, the quick sign-in block is hidden and only the
        // typed-address path remains.
        if (!EventShareUtils.isQuickVerification) {
            findViewById(R.id.view_quick_verification).setVisibility(View.GONE);
        }

        et_email = findViewById(R.id.et_email);
        et_email.setBackgroundResource(R.drawable.bg_corners_white);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ShareUtils.isEmail(et_email.getText().toString())){
                    ShareUtils.addAlertDialog(VerificationEmailContent.this,getString(R.string.label_prompt),
                            getString(R.string.label_email_error_format),getString(android.R.string.ok));
                    return;
                }
                // The typed address goes into the shared device as its member, so it travels
                // inside the serialized request.
                EventShareUtils.device.setMember(et_email.getText().toString());//將Email值 帶給Device中的 Member
                InfoRequest requestData = new InfoRequest();
                requestData.setDevice(EventShareUtils.device);
                Gson gson = new Gson();
                String jsonString = gson.toJson(requestData);
                new VerificationAsynctask().execute(jsonString);
            }
        });

        //fb
        findViewById(R.id.btn_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before login starts, so onActivityResult knows to pass the returned result
                // to callbackManager.
                loginType = FACEBOOK;
                LoginManager.getInstance().logInWithReadPermissions(VerificationEmailContent.this, Arrays.asList("public_profile", "email", "user_friends"));
            }
        });

        //Google
        findViewById(R.id.btn_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginType = GOOGLE;
                //已連線時先登出，再開啟登入畫面
                if (mGoogleApiClient.isConnected()) {
                    // Signs out any current account first. The status is ignored, and the sign-in
                    // intent below is requested without waiting for it.
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                        }
                    });
                }
                // While the client is still connecting, the click does nothing.
                if (!mGoogleApiClient.isConnecting()) {

                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        });

        /**
         * facebook
         */
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("onSuccess", "onSuccess");
                accessToken = loginResult.getAccessToken();
                // The profile is fetched with the new token; the callback fills userEmail and
                // userName and then asks for confirmation.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        try {
                            Log.e("FB", "complete");
                            // optString gives an empty string for a missing key. A missing email
                            // therefore gives an empty userEmail, and first name "Ann" with no
                            // last name gives "Ann " with a trailing space.
                            userEmail = object.optString("email");
                            userName = String.format("%s %s", object.optString("first_name"), object.optString("last_name"));
                            login_check(FACEBOOK);
                        } catch (Exception e) {
                            e.getStackTrace();
                            Log.e("error", "" + e.getMessage());
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Limits the Graph reply to the fields read in the callback above.
                parameters.putString("fields", "id, first_name, last_name, email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged; the user sees no dialog.
                Log.e("FB", "CANCEL");

            }

            @Override
            public void onError(FacebookException e) {
                Log.e("FB", e.toString());
            }
        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options above.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();
    }

    private void login_check(final String loginType) {
        new AlertDialog.Builder(VerificationEmailContent.this)
                .setTitle(null)
                .setMessage(String.format(getString(R.string.label_login_check), loginType))
                .setNeutralButton(android.R.string.cancel, null)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.e("userEmail",""+userEmail);
                        Log.e("userName",""+userName);
                        Log.e("uuid",""+EventShareUtils.device.getUuid());

                        new QuickVerificationAsynctask().execute(String.format("%s/%s/%s",
                                HttpClient.getPath_oneVerification(), userEmail, EventShareUtils.device.getUuid()));

                    }
                }).show();
        // Uses the parameter, which shadows the field of the same name.
        if (loginType.equals(FACEBOOK)) {
            LoginManager.getInstance().logOut();
        } else {
            if (mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", "onActivityResult");
        // The field loginType decides the route. Facebook results go entirely to callbackManager,
        // which fires the callback registered in initView.
        if (loginType.equals(FACEBOOK)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            // Google results are handled only for the RC_SIGN_IN request.
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("loginType", loginType);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A failed sign-in shows the generic error and keeps the screen open.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            Log.e("getDisplayName", "" + acct.getDisplayName());
            Log.e("getDisplayName", "" + acct.getEmail());
            userName = acct.getDisplayName();
            userEmail = acct.getEmail();
            login_check(GOOGLE);
        } else {
            showAlertMsg(getString(R.string.label_error), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause for Facebook app event tracking.
        AppEventsLogger.activateApp(VerificationEmailContent.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(VerificationEmailContent.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected on every start; the Google button checks isConnected and isConnecting against
        // this state.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Without a resolution, the Play services error dialog is shown; with one, nothing is done
        // here.
        if (!connectionResult.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), VerificationEmailContent.this, 0).show();
            return;
        }
    }


    /**
     * Posts the device JSON, which carries the typed address as member, to the device register
     * path.
     */
    private class VerificationAsynctask extends AsyncTask<String, Void, String> {
        private String url = "";
        ProgressDialog progressDialog;
        public VerificationAsynctask() {
            this.url = HttpClient.getPATH_device_register();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(VerificationEmailContent.this, "", getString(R.string.label_wait), false, true);
        }

        @Override
        protected String doInBackground(String... param) {
            return HttpClient.doPost(this.url,param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Header header = new Gson().fromJson(jsonObject.getJSONObject("header").toString(), Header.class);
                    final int code = header.getCode();
                    String showMsg ;
                    // Here success is code 1, while quick verification treats 0 as success. For
                    // example, header code 1 sets the flag, formats the message with the typed
                    // address, and OK closes the screen.
                    if(code==1){
                        EventShareUtils.isVerificationEmail = true;
                        // et_email is read when the reply arrives, so any edit made while waiting
                        // appears in the message.
                        showMsg = String.format(getString(R.string.label_email_verification), et_email.getText().toString());
                    }else{
                        showMsg = header.getMessage();
                    }
                    new AlertDialog.Builder(VerificationEmailContent.this)
                            .setTitle(getString(R.string.label_prompt))
                            .setMessage(showMsg)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (code == 1) {
                                        VerificationEmailContent.this.finish();
                                    }
                                }
                            }).show();

                } catch (Exception e) {
                    showAlertMsg(getString(R.string.label_error),false);
                    e.getStackTrace();
                }
            }
        }
    }

    //快速認證
    private class QuickVerificationAsynctask extends AsyncTask<String, Void, String> {
        /**
         * Holds no URL; the full GET address is passed to execute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(VerificationEmailContent.this, "", getString(R.string.label_wait), false, true);
        }

        @Override
        protected String doInBackground(String... param) {
            return HttpClient.doGet(param[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                try {

                    // The marker text is checked before JSON parsing; such a reply is shown as it
                    // is and the screen stays open.
                    if(result.contains("手機驗證失敗")){
                        showAlertMsg(result,false);
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(result);
                    Header header = new Gson().fromJson(jsonObject.getJSONObject("header").toString(), Header.class);
                    final int code = header.getCode();
                    boolean isFinish = false;//有錯不關閉
                    // On code 0, name and email are saved through EventShareUtils and the flag is
                    // set. The header message is shown either way, and the screen closes only on
                    // success.
                    if(code==0){
                        EventShareUtils.updateName(userName);
                        EventShareUtils.updateEmail(userEmail);
                        EventShareUtils.isVerificationEmail = true;
                        isFinish = true;
                    }
                    showAlertMsg(header.getMessage(),isFinish);
                } catch (Exception e) {
                    showAlertMsg(getString(R.string.label_error),false);
                    e.getStackTrace();
                }
            }
        }
    }


    /**
     * 顯示提示用訊息
     *
     * @param showMsg
     */
    private void showAlertMsg(String showMsg,final boolean isFinish) {
        // Shared by both tasks and by the Google failure path. isFinish is final so the click
        // listener can read it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.label_prompt))
                .setMessage(showMsg)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isFinish) {
                            VerificationEmailContent.this.finish();
                        }
                    }
                }).show();
    }
}
