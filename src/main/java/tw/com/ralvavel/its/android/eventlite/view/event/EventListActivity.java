/*
 * Shows a list of events fetched from a server, with keyword search and a switch between all
 * events and the user's joined events. onCreate makes sure a per-install UUID is stored, loads the
 * saved name and email into the static fields of EventShareUtils, and starts a chain of calls:
 * checkEventLite reads a system parameter, checkDevice looks up the email bound to the UUID,
 * quickVerification registers a UUID-based email when there is none, and getEventList runs
 * EventAsynctask. EventAsynctask parses the reply into allEvents and joinEvents and creates the
 * adapter; search and the switch only re-filter those lists through setEventList. onResume
 * re-fetches when other screens set EventShareUtils flags, and at most once per activity instance
 * looks up the push server and registers with the message center and the push server.
 */
package tw.com.ralvavel.its.android.eventlite.view.event;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ralvavel.its.android.eventlite.BaseActivity;
import tw.com.ralvavel.its.android.eventlite.ExternalReceiver;
import tw.com.ralvavel.its.android.eventlite.MessageCenterManager;
import tw.com.ralvavel.its.android.eventlite.R;
import tw.com.ralvavel.its.android.eventlite.dao.EventData;
import tw.com.ralvavel.its.android.eventlite.domain.Event;
import tw.com.ralvavel.its.android.eventlite.domain.Header;
import tw.com.ralvavel.its.android.eventlite.domain.ResponseData;
import tw.com.ralvavel.its.android.eventlite.http.client.HttpClient;
import tw.com.ralvavel.its.android.eventlite.http.request.InfoRequest;
import tw.com.ralvavel.its.android.eventlite.http.request.UnlockRequest;
import tw.com.ralvavel.its.android.eventlite.myself.ClearableEditText;
import tw.com.ralvavel.its.android.eventlite.util.DrawableUtils;
import tw.com.ralvavel.its.android.eventlite.util.EventShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.ShareUtils;
import tw.com.ralvavel.its.android.eventlite.util.SharedPreferencesUtils;
import tw.com.ralvavel.its.android.eventlite.view.download_alldata.DownloadAllDataActivity;
import tw.com.ralvavel.its.android.eventlite.view.email.ChangeEmailContent2;
import tw.com.ralvavel.its.android.eventlite.view.email.VerificationEmailContent;
import tw.com.ralvavel.its.android.eventlite.view.pushdata.PushDataContent;
import tw.com.ralvavel.its.android.eventlite.view.qrcode.QRcodeContent;
import tw.com.ralvavel.its.android.eventlite.view.userdata.UserDataActivity;

public class EventListActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate before any request starts; dialogs, intents and each
     * EventAsynctask (which builds its ProgressDialog from it at construction) rely on it being
     * non-null.
     */
    private Context context;
    /**
     * Shared by the three chained GET requests; their callbacks run on OkHttp threads, so each one
     * reads the body there and then switches to the UI thread with runOnUiThread.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    private LinearLayout lay_tabs, lay_search;
    private ClearableEditText event_editText;
    private ProgressBar progressBar;
    private TextView tv_userName, tv_userEmail, tv_menu_signup;


    /**
     * Per-install identifier read from SharedPreferences in onCreate; it appears in the device
     * lookup URL, in the generated email address and in the push registration body.
     */
    private String uuid = "";
    private AlertDialog dialogAction;
    /**
     * Makes the message center check run at most once per activity instance, even though onResume
     * calls it on every resume.
     */
    private boolean isCheckInstalled = false;

    /**
     * Replaced by each successful parse in EventAsynctask; searches filter it without changing it.
     */
    private ArrayList<Event> allEvents = new ArrayList<>();
    /**
     * The joined subset produced by EventData; shown instead of allEvents while isJoin is true.
     */
    private ArrayList<Event> joinEvents = new ArrayList<>();
    /**
     * Whichever of the two lists isJoin selected at the last parse; it is the list the new adapter
     * is built with.
     */
    private ArrayList<Event> showEvents = new ArrayList<>();

    private RecyclerView recyclerView;
    private EventRecyclerAdapter eventRecyclerAdapter;
    private ImageView img_empty;

    private SwipeRefreshLayout laySwipe;
    /**
     * False shows all events, true shows joined events; flipped only by onClick_Signup, and read
     * by search and by the parse.
     */
    private boolean isJoin = false;
    /**
     * Taken from the first successful parse only (while it is still 0) and kept across later
     * refreshes, so the same event keeps marking where events stop counting as new.
     */
    int firstEventId = 0;
    /* 推播 */
    private MessageCenterManager messageCenterManager;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the message center service binding made in onStart.
        messageCenterManager.unbindMessageCenterService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart always runs after onCreate, so messageCenterManager already exists here.
        messageCenterManager.bindMessageCenterService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareUtils.isOnline(this);
        // Each flag is cleared before its request so that one setting by another screen causes
        // exactly one re-fetch.
        if (EventShareUtils.isParticipate) {
            EventShareUtils.isParticipate = false;
            getEventList();
        }
        // After an email change the device's address is fetched again from the server.
        if (EventShareUtils.getUserEmail) {
            EventShareUtils.getUserEmail = false;
            checkDevice();
        }
        // An empty stored name shows the guest label instead.
        if (EventShareUtils.userName.equals("")) {
            tv_userName.setText(getString(R.string.label_guest));
        } else {
            tv_userName.setText(EventShareUtils.userName);
        }
        checkMessageCenterInstalled();
        // isCallPush goes from false to true once, so the push server lookup runs at most once per
        // instance, and only after the message center package is found installed.
        if (!isCallPush && messageCenterManager.isPackageInstalled()) {
            isCallPush = !isCallPush;
            GetPushServerAsynctask getPushServerAsynctask = new GetPushServerAsynctask();
            getPushServerAsynctask.execute();
        }
    }

    /**
     * Guards the one-time push server lookup in onResume.
     */
    private boolean isCallPush = false;

    private void checkMessageCenterInstalled() {
        // Skipped in a debuggable build, where onCreate shows its own dialog instead, and after
        // the first call.
        if (!messageCenterManager.isApkDebugable() && !isCheckInstalled) {
            isCheckInstalled = true;
            messageCenterManager.checkMessageCenterInstalled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_content_main);
        initToolbar_Drawer();
        context = this;

        ShareUtils.getProportion(this);//取得螢幕比例
        /* 取得手機UUID(有開啟讀取手機權限才會呼叫) */
        PackageManager pkgManager = context.getPackageManager();
        // ShareUtils.getUUID is only called when READ_PHONE_STATE has been granted; without it the
        // random UUID below is the only source.
        int result = pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        if (result == PackageManager.PERMISSION_GRANTED) {
            ShareUtils.getUUID(this);
        }
        Log.e("uuid", "" + SharedPreferencesUtils.get("uuid"));
        /* 判斷UUID與取得UUID */
        if (SharedPreferencesUtils.get("uuid").equals("")) {
            // A random UUID is generated only when none is stored yet, so every later launch
            // reuses the same value to identify this install to the server.
            UUID uuid = UUID.randomUUID();
            SharedPreferencesUtils.put("uuid", uuid.toString());//儲存在SharedPreferences
        }
        if (SharedPreferencesUtils.get(SharedPreferencesUtils.USER_NAME) != null) {//取得儲存在SharedPreferences的名稱
            EventShareUtils.userName = SharedPreferencesUtils.get(SharedPreferencesUtils.USER_NAME);//記錄在靜態變數
        }
        if (SharedPreferencesUtils.get(SharedPreferencesUtils.USER_EMAIL) != null) {//取得儲存在SharedPreferences的信箱
            EventShareUtils.userEmail = SharedPreferencesUtils.get(SharedPreferencesUtils.USER_EMAIL);//記錄在靜態變數
        }
        // Read back after the possible write above; the device gets this UUID and the saved email
        // as member, which may be empty until checkDevice replaces it.
        uuid = SharedPreferencesUtils.get("uuid");
        EventShareUtils.device.setUuid(uuid);
        EventShareUtils.device.setMember(EventShareUtils.userEmail);
        // Any language code "zh" maps to "tw" and every other to "en"; for example "ja" gives
        // "en".
        EventShareUtils.locale = getResources().getConfiguration().locale.getLanguage().equals("zh") ? "tw" : "en";

        // initView must come before checkEventLite, which immediately shows progressBar and later
        // fills views from its callbacks.
        initView();
        checkEventLite();
        messageCenterManager = new MessageCenterManager(this);
        // In a debuggable build the user is offered a jump to the application settings screen; the
        // installed-package check in onResume is skipped in this case.
        if (messageCenterManager.isApkDebugable()) {
            Log.e("安裝Type", "debug");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.label_messageCenter_title))
                    .setMessage(getString(R.string.label_messageCenter_update))
                    .setPositiveButton(getString(R.string.label_messageCenter_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                            // Starts the settings screen in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true; the activity finishes only when the user presses OK
        // in the dialog, and cancel keeps it open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.label_prompt)).setMessage(getString(R.string.label_finish))
                    .setNeutralButton(android.R.string.cancel, null)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refresh takes the same path as the other reloads; EventAsynctask stops the spinner
            // when any result arrives, including an empty one.
            laySwipe.setRefreshing(true);
            getEventList();
        }
    };
    private RecyclerView.OnScrollListener onListScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // getChildAt(0) is the first visible row; pull to refresh is allowed only when that
            // row's top is at 0, so it is not triggered while the list is scrolled down.
            if (recyclerView.getChildAt(0) != null) {
                if (recyclerView.getChildAt(0).getTop() == 0) {
                    laySwipe.setEnabled(true);
                } else {
                    laySwipe.setEnabled(false);
                }
            }
            // Any scroll step of more than 4 pixels in either direction closes the search bar and
            // keyboard and shows the tabs again.
            if (Math.abs(dy) > 4) {
                showLayTabs();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
        }
    };

    private void initView() {
        progressBar = findViewById(R.id.progressBar);
        laySwipe = findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(DrawableUtils.color_PullDownRefresh);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(onListScroll);

        img_empty = findViewById(R.id.img_empty);
        img_empty.setImageResource(R.drawable.img_no_event);
        tv_userName = findViewById(R.id.tv_userName);
        tv_userEmail = findViewById(R.id.tv_userEmail);
        tv_menu_signup = findViewById(R.id.tv_menu_signup);
        lay_tabs = findViewById(R.id.lay_tabs);
        lay_search = findViewById(R.id.lay_search);
        event_editText = findViewById(R.id.event_editText);
        event_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filters on every text change, so there is no separate search request.
                searchEvent();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        event_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, since the watcher has already filtered;
                // returning true consumes the action, and other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive()) {
                        IBinder iBinder = v.getApplicationWindowToken();
                        inputManager.hideSoftInputFromWindow(iBinder, 0);
                    }
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLaySearch();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayTabs();
            }
        });
    }

    private void showLayTabs() {
        // Acts only when the tabs are hidden, so the frequent calls from scrolling cost nothing
        // once the tabs are shown.
        if (lay_tabs.getVisibility() == View.GONE) {
            lay_search.setVisibility(View.GONE);
            lay_tabs.setVisibility(View.VISIBLE);
            // Stops the hidden field from taking focus on touch until showLaySearch enables it
            // again.
            event_editText.setFocusableInTouchMode(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(event_editText.getWindowToken(), 0);
        }
    }

    private void showLaySearch() {
        lay_search.setVisibility(View.VISIBLE);
        lay_tabs.setVisibility(View.GONE);
        event_editText.setFocusableInTouchMode(true);
        event_editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) event_editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(event_editText, 0);
    }

    /**
     * Empty text restores the whole current list; otherwise an event is kept when its category or
     * name contains the keyword, ignoring case. Example: keyword "run" keeps an event named
     * "Morning Run".
     */
    private void searchEvent() {
        if (event_editText.getText().toString().equals("") || event_editText.getText().toString() == null) {
            // Before the first successful parse there is no adapter, so nothing is shown or
            // filtered.
            if (eventRecyclerAdapter == null) return;
            if (isJoin) {
                setEventList(joinEvents);
            } else {
                setEventList(allEvents);
            }
            return;
        }
        String keyword = event_editText.getText().toString();
        ArrayList<Event> searchEvents = new ArrayList<>();
        // Filters whichever list isJoin selects and shows only the result; allEvents and
        // joinEvents themselves stay unchanged.
        for (Event event : isJoin ? joinEvents : allEvents) {
            if (event.getCategory().toLowerCase().contains(keyword.toLowerCase()) ||
                    event.getName().toLowerCase().contains(keyword.toLowerCase())) {
                searchEvents.add(event);
            }
        }
        setEventList(searchEvents);
    }

    /**
     * Posts the device and locale as JSON without a modal dialog; the reply replaces both lists in
     * EventAsynctask.
     */
    private void getEventList() {
        InfoRequest infoRequest = new InfoRequest();
        infoRequest.setDevice(EventShareUtils.device);
        infoRequest.setLocale(EventShareUtils.locale);
        String device_Json = new Gson().toJson(infoRequest);
        EventAsynctask eventAsynctask = new EventAsynctask(HttpClient.getPATH_event(), false);
        eventAsynctask.execute(device_Json);
    }

    /**
     * Posts the device with the entered password; the reply is parsed the same way as a normal
     * fetch, with a modal wait dialog and an unlock failure message on an empty reply.
     */
    private void getEventList_Unlock(String password) {
        UnlockRequest unlockRequest = new UnlockRequest();
        unlockRequest.setDevice(EventShareUtils.device);
        unlockRequest.setPassword(password);

        String device_Json = new Gson().toJson(unlockRequest);
        EventAsynctask eventAsynctask = new EventAsynctask(HttpClient.getPATH_eventUnlock(), true);
        eventAsynctask.execute(device_Json);
    }

    /**
     * The dialog is kept in dialogAction so that EventAsynctask can dismiss it when any reply
     * arrives.
     */
    private void showActionView() {//驗證金鑰
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = (LinearLayout) LinearLayout.inflate(this, R.layout.alertdialog_attest, null);
        builder.setView(layout);
        dialogAction = builder.show();
        final EditText passwordET = layout.findViewById(R.id.passwordET);
        Button SendBtn = layout.findViewById(R.id.SendBtn);
        SendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password only shows a prompt and sends no request.
                if (passwordET.getText().length() != 0) {
                    getEventList_Unlock(passwordET.getText().toString());
                } else {
                    ShareUtils.addAlertDialog(context, getString(R.string.label_prompt), getString(R.string.label_inout_information), getString(android.R.string.ok));
                }

            }
        });
        Button CloseBtn = layout.findViewById(R.id.CloseBtn);
        CloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAction.dismiss();
            }
        });
    }

    /* ============================ 查詢系統參數，決定是否使用快捷驗證 ============================ */
    private void checkEventLite() {
        // First step of the start-up chain; the progress bar is hidden again in the callback or by
        // showRequestFailed.
        progressBar.setVisibility(View.VISIBLE);
        Log.e("我要看的api", "" + HttpClient.getPATH_search_parm());
        Request request = new Request.Builder().url(HttpClient.getPATH_search_parm()).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showRequestFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread, before switching threads, so no network
                // reading happens on the main thread.
                final String str = response.body().string();

                runOnUiThread(new Runnable() {   //在主執行緒中執行
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        try {
                            Log.e("checkEventLite", "" + str);
                            JSONArray array = new JSONArray(str);
                            // Only the first element of the array is read. An empty array throws,
                            // checkDevice is then never called, and the user is told.
                            JSONObject object = (JSONObject) array.get(0);
                            // isQuickVerification is only ever set to true here, never back to
                            // false in this class.
                            if (object.getString("sys_value").equals("true")) {
                                EventShareUtils.isQuickVerification = true;
                            }
                            // Continues the chain only after the parameter was read without an
                            // exception.
                            checkDevice();


                        } catch (Exception e) {
                            showRequestFailed();
                            e.getStackTrace();
                        }
                    }
                });

            }
        });
    }


    /** Hides the progress bar and tells the user that a request to the server failed. */
    private void showRequestFailed() {
        // Posted to the UI thread because it is called both from OkHttp callbacks and from code
        // already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                ShareUtils.showMessage(context, getString(R.string.label_error));
            }
        });
    }

    /* ============================ 當手機還沒將Email存DB的時候，直接用UUID組成的Email發送驗證 ============================ */

    private void checkDevice() {
        // The device lookup is keyed only by this install's UUID.
        String url = HttpClient.getPATH_device(uuid);
        Log.e("url", "" + url);
        Request request = new Request.Builder().url(url).get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showRequestFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                runOnUiThread(new Runnable() {   //在主執行緒中執行
                    @Override
                    public void run() {
                        try {
                            Log.e("checkDevice", "" + str);
                            JSONObject object = new JSONObject(str);
                            Gson gson = new Gson();
                            Header header = gson.fromJson(object.getJSONObject("header").toString(), Header.class);
                            // Only header code 2 is treated as the device having an email, which
                            // is copied to both the shared email and the device member; any other
                            // code clears the email, which makes quickVerification register a
                            // generated one.
                            if (header.getCode() == 2) {
                                EventShareUtils.userEmail = object.getString("email");
                                EventShareUtils.device.setMember(object.getString("email"));
                            } else {
                                EventShareUtils.userEmail = "";
                            }
                            // Runs whatever code came back; only a parsing exception stops the
                            // chain here.
                            quickVerification();
                        } catch (Exception e) {
                            showRequestFailed();
                            e.getStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void quickVerification() {
        // With an email already known, it is shown and the list is fetched directly.
        if (!EventShareUtils.userEmail.equals("")) {//代表有信箱，不需要執行該動作
            tv_userEmail.setText(EventShareUtils.userEmail);
            getEventList();
        } else { //為空，發送快捷驗證
            EventShareUtils.userEmail = uuid + "@mail.example";
            Log.e("mail", "" + EventShareUtils.userEmail);
            // Builds the URL as base path, then email, then device UUID, separated by slashes.
            String url = String.format("%s/%s/%s", HttpClient.getPath_oneVerification(), EventShareUtils.userEmail, EventShareUtils.device.getUuid());
            Request request = new Request.Builder().url(url).get().build();
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showRequestFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String str = response.body().string();
                    runOnUiThread(new Runnable() {   //在主執行緒中執行
                        @Override
                        public void run() {
                            try {
                                Log.e("quickVerification", "" + str);
                                // A plain-text reply containing this fixed phrase is shown to the
                                // user as it is, without JSON parsing.
                                if (str.contains("手機驗證失敗")) {
                                    ShareUtils.addAlertDialog(context, "", str, getString(android.R.string.ok));
                                } else {
                                    JSONObject jsonObject = new JSONObject(str);
                                    Gson gson = new Gson();
                                    Header header = gson.fromJson(jsonObject.getJSONObject("header").toString(), Header.class);
                                    int code = header.getCode();
                                    String message = header.getMessage();
                                    // Only code 0 counts as success: the address is saved, marked
                                    // verified and shown, and then the list is fetched; any other
                                    // code shows the server's message.
                                    if (code == 0) {
                                        EventShareUtils.updateEmail(EventShareUtils.userEmail);
                                        EventShareUtils.isVerificationEmail = true;
                                        tv_userEmail.setText(EventShareUtils.userEmail);

                                        getEventList();
                                    } else {
                                        ShareUtils.addAlertDialog(context, "", message, getString(android.R.string.ok));
                                    }
                                }
                            } catch (Exception e) {
                                showRequestFailed();
                                e.getStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /* =========================================== Side Menu =========================================== */
    public void onClick_Key(View view) {
        // The side menu handlers are public and take a View, the signature Android's
        // android:onClick attribute needs.
        closeSideMenu();
        showActionView();
    }

    public void onClick_QRCode(View view) {
        closeSideMenu();
        Intent intent = new Intent(this, QRcodeContent.class);
        startActivity(intent);
    }

    public void onClick_Message(View view) {
        closeSideMenu();
        Intent intent = new Intent(this, PushDataContent.class);
        startActivity(intent);
    }

    public void onClick_Signup(View view) {
        closeSideMenu();
        // Switches to the other list, and sets the empty-state image and the menu label naming the
        // list the user can switch to next; isJoin is flipped after that, and any search text is
        // not applied again.
        if (isJoin) {
            img_empty.setImageResource(R.drawable.img_no_event);
            tv_menu_signup.setText(getString(R.string.menu_event_signup));
            setEventList(allEvents);
        } else {
            img_empty.setImageResource(R.drawable.img_no_report);
            tv_menu_signup.setText(getString(R.string.menu_event_all));
            setEventList(joinEvents);
        }
        isJoin = !isJoin;
    }

    public void onClick_Email(View view) {
        closeSideMenu();
        Intent intent;
        // Without an email the user is sent to verification; with one, to changing it.
        if (EventShareUtils.userEmail.equals("")) {
            intent = new Intent(context, VerificationEmailContent.class);
        } else {
            intent = new Intent(context, ChangeEmailContent2.class);
        }
        startActivity(intent);

    }

    public void onClick_UserData(View view) {
        closeSideMenu();
        Intent intent;
        // The same rule is used for user data: a guest must verify an email first.
        if (EventShareUtils.userEmail.equals("")) {//當UserEmail空值，代表還訪客
            intent = new Intent(context, VerificationEmailContent.class);
        } else {
            intent = new Intent(context, UserDataActivity.class);
        }
        startActivity(intent);

    }

    /*========================= Event RecyclerView =========================*/
    private void setEventList(final ArrayList<Event> events) {
        // Does nothing until a parse has created the adapter; the click listener captures the list
        // passed in, so a clicked position always indexes the list that is actually shown,
        // filtered or not.
        if (eventRecyclerAdapter == null) return;
        eventRecyclerAdapter.updateEventData(events);
        eventRecyclerAdapter.setOnItemClickListener(new EventRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Event event = events.get(position);
                // The image URL is made by formatting the event's iid into the template.
                EventShareUtils.eventImgUrl = String.format(HttpClient.getEventImgUrl("event"), event.getIid());
                Intent intent = new Intent(context, DownloadAllDataActivity.class);
                intent.putExtra("event", event);
                context.startActivity(intent);
            }
        });
    }

    /*============================ 推播相關 ============================*/
    /* 向中心登記 */
    private void callMessagecenter(String server, String port) {
        // Integer.valueOf throws on an empty or non-numeric port; the catch in
        // GetPushServerAsynctask.onPostExecute then stops both registrations.
        messageCenterManager.registerAppToMessageCenter(ExternalReceiver.appid_push, server, Integer.valueOf(port));
    }

    /* 向KPush登記 */
    private class PushRegisterAsynctask extends AsyncTask<String, Void, String> {
        String api = "";

        public PushRegisterAsynctask(String url) {
            // The push server value is used as a prefix, so a value "X/" gives "X/register"; the
            // separator must be part of the stored value.
            api = url + "register";//此路徑從PUSH Server取得
            Log.e("api", "" + api);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Gson serializes this as an object with one "device" field holding the app id, token,
            // device type and UUID.
            Registration registration = new Registration();
            registration.device = new HashMap<>();
            registration.device.put("appId", ExternalReceiver.appid_push);
            registration.device.put("token", android.os.Build.SERIAL);
            registration.device.put("deviceType", "android");
            registration.device.put("uuid", uuid);
            Log.e("APP", new Gson().toJson(registration));
            Log.e("APP", "android.os.Build.SERIAL: " + Build.SERIAL);
            return HttpClient.doPost_pushServer(api, new Gson().toJson(registration));
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("我要看的", "" + result);
            // The reply is only logged; nothing in this activity depends on it.
            if (TextUtils.isEmpty(result)) return;

        }
    }

    /**
     * Wrapper so that Gson nests the map under a "device" key in the request body.
     */
    private class Registration {
        public Map<String, String> device;
    }

    /* 取得PUSH註冊(中心,KPUSH)地址 */
    private class GetPushServerAsynctask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the raw reply; an empty reply makes onPostExecute stop without registering.
            return HttpClient.doGet(HttpClient.getPATH_PushServer());
        }

        @Override
        protected void onPostExecute(String results) {
            Log.e("GetPushServer", "" + results);
            if (TextUtils.isEmpty(results)) return;
            try {
                String server = "", port = "", url = "";
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ResponseData objects instead of maps.
                Type listType = new TypeToken<ArrayList<ResponseData>>() {
                }.getType();
                ArrayList<ResponseData> parms = new Gson().fromJson(results, listType);
                // Keys are matched exactly; a missing key leaves its value empty, and a later
                // duplicate key overwrites an earlier one.
                for (int i = 0; i < parms.size(); i++) {
                    ResponseData data = parms.get(i);
                    if (data.getSys_key().equals("Server")) {
                        server = data.getSys_value().trim();
                    } else if (data.getSys_key().equals("Port")) {
                        port = data.getSys_value().trim();
                    } else if (data.getSys_key().equals("KPush")) {
                        url = data.getSys_value().trim();
                    }
                }
                Log.e("server", "" + server);
                Log.e("port", "" + port);
                Log.e("url", "" + url);
                // The message center is registered first; if that throws, the push server
                // registration is skipped too.
                callMessagecenter(server, port);
                PushRegisterAsynctask pushRegisAsynctask = new PushRegisterAsynctask(url);
                pushRegisAsynctask.execute();

            } catch (Exception e) {
                Log.e("error", "" + e.getMessage());
            }
        }
    }

    /*================================ 取得Event[List]資料 ================================*/
    private class EventAsynctask extends AsyncTask<String, Void, String> {
        /**
         * Created at construction, on the UI thread, with the activity context.
         */
        ProgressDialog progressDialog = new ProgressDialog(context);
        String url = "";
        boolean isShowDialog = false;

        public EventAsynctask(String url, boolean isShowDialog) {
            this.url = url;
            this.isShowDialog = isShowDialog;
            // The constructor runs on the calling UI thread, so the progress bar is shown before
            // the task is executed.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            if (isShowDialog) {
                // Only unlock requests show the modal dialog; the last argument lets the user
                // cancel it with back.
                progressDialog = ProgressDialog.show(context, "", getString(R.string.label_wait), false, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return HttpClient.doPost(url, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if (isShowDialog) {
                progressDialog.dismiss();
                // Only for unlock requests does an empty reply show the unlock failure message.
                if (TextUtils.isEmpty(result)) {
                    ShareUtils.showMessage(context, getString(R.string.label_unlock_fail));
                }
            }
            // The spinner and the key dialog are cleared for every reply, empty or not, before the
            // empty check below.
            laySwipe.setRefreshing(false);
            if (dialogAction != null) {
                dialogAction.dismiss();
            }
            // An empty reply leaves the lists and the adapter as they were.
            if (TextUtils.isEmpty(result)) return;
            /* JSON解析開始 */
            allEvents = new ArrayList<>();
            joinEvents = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(result);
                EventData eventData = new EventData(context);
                eventData.setHeader(jsonObject.getJSONObject("header"));
                eventData.setEvents(jsonObject.getJSONArray("events"));//JSONArray
                eventData.setOrganizer(jsonObject.getJSONObject("organizers"));//JSONObject
                eventData.setPayment(jsonObject.getJSONObject("payments"));//JSONObject
                eventData.setSignup(jsonObject.getJSONObject("signups"));//JSONObject
                eventData.setJoin_events();

                if (firstEventId == 0) firstEventId = eventData.getFirstEventId();
                allEvents = eventData.getEvents();
                joinEvents = eventData.getJoin_events();
                boolean isHidden = false;
                for (Event event : allEvents) {
                    // An event is marked not new when it is type 2, when it is the first event, or
                    // when an earlier event already set isHidden; isHidden is set by a type 1
                    // event that fell into this branch, making every later event not new. Example
                    // with types 1, 2, 1, where only the third event has firstEventId: the first
                    // is new, the second is not, and the third is not and sets isHidden.
                    if (event.getType() == 2 || event.getIid() == firstEventId ||  isHidden) {
                        if (event.getType() == 1)  {
                            isHidden = true;
                        }
                        event.setIsNew(0);
                    } else {
                        event.setIsNew(1);
                    }
                }

                // The list shown after a refresh follows the current switch state, not the
                // previous search text.
                if (isJoin) {
                    showEvents = joinEvents;
                } else {
                    showEvents = allEvents;
                }
                // A new adapter is made on every successful parse; setEventList installs the click
                // listener before the adapter is attached, and the layout manager is set again
                // each time.
                eventRecyclerAdapter = new EventRecyclerAdapter(context, showEvents, img_empty);
                setEventList(showEvents);
                recyclerView.setAdapter(eventRecyclerAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } catch (Exception e) {
                showRequestFailed();
                e.getStackTrace();
            }
        }
    }
}
