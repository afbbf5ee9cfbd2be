/*
 * Boots a web app inside an embedded WebView by trying candidate addresses one after another until
 * one works. The order is a domain saved after an earlier success, the packaged address, two
 * backups, and then a list fetched from a remote JSON array whose entries pass through
 * DES.decrypt. A step enum, currentStep, drives doLoad. Page callbacks, health probes and HTTP
 * lookups report failures to onLoadError, which moves the step forward and calls doLoad again.
 * Each network attempt is kept as a RequestRecord for the log screen. Blocking requests run on a
 * single-thread executor, and UI work is posted back through the main-looper Handler H.
 */
package com.lanlenor.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.MutableLiveData;

import com.meituan.android.walle.WalleChannelReader;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivitySingle extends AppCompatActivity {
    /**
     * Static reference to the activity, set in onCreate; when a newer instance is created it
     * overwrites this one.
     */
    public static MainActivitySingle instance;
    private final String TAG = "MAIN TAG";
    /**
     * Main-looper handler. Executor tasks post WebView and dialog work through it, and it also
     * runs the three delayed runnables below.
     */
    private Handler H = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the OSS fetch, health probes, JS checks and HTTP lookups run
     * strictly in the order they were submitted. A queued probe can wait behind a slow call for up
     * to the client's 20 s call timeout.
     */
    private ExecutorService executors = Executors.newSingleThreadExecutor();
    /**
     * Recomputed in onCreate: true when at most one of the four address fields is non-empty. In
     * that mode the chain is just PACKAGE followed by FINISH, with no watchdog, no health probe
     * and no fallback after a failed page.
     */
    private boolean onlyPackage = true;
    /**
     * Address tried at the PACKAGE step; the three fields below feed BACKUP_A, BACKUP_B and
     * GET_OSS. An empty value makes doLoad skip that step.
     */
    private String packageUrl = "https://www.loader-host.example";
    private String backupUrlA = "";
    private String backupUrlB = "";
    private String ossUrl = "";
    /**
     * Parsed with Color.parseColor in onCreate, so it must be a colour string that method accepts,
     * such as #RRGGBB; any other value throws there.
     */
    private String loadingColor = "#308fff"; // 加载框颜色
    private String loadingTitle = "";
    private String loadingSubtitle = "正在加载中...";

    //本地缓存路径最大值，默认：100M
    private long cacheSize = 100 * 1024 * 1024;
    //匹配url尾缀为如下的链接资源缓存到本地
    private String[] interceptArr = new String[]{
            ".js",
            ".css",
            ".png",
            ".jpg",
            ".jpeg",
            ".svg",
            ".gif",
            ".gz",
            ".json",
            ".ttf"};

    /**
     * In WEBVIEW mode each candidate address is opened as a page. In HTTP mode each address is
     * fetched as JSON that names the real domain, which is probed before it is loaded.
     */
    public static ModeEnum loadMode = ModeEnum.WEBVIEW;
    /**
     * Channel string read in onCreate. It is appended as is to page URLs by getParamUrl and
     * getHttpParamUrl.
     */
    private String code = "";
    //显示查看日志的时间
    private long showLogTime = 15000L;
    private String domain_suffix = "/m/#/";
    /**
     * Filled from the service field of the first HTTP lookup that supplies one. It is offered as a
     * contact button only in HTTP mode.
     */
    private String serviceUrl = "";

    /**
     * Position in the fallback chain. doLoad reads it and onLoadError advances it. FINISH and
     * ERROR stop the page callbacks from treating later navigation as part of the probe.
     */
    private StepEnum currentStep = StepEnum.LOCAL;

    /**
     * URL of the attempt in progress. The error callbacks only react when the failing URL equals
     * this value, and onPageStarted and redirects overwrite it.
     */
    private String currentUrl = "";
    /**
     * Last main-frame navigation seen without a user gesture while probing.
     */
    private String redirectUrl = "";

    /**
     * Domains from the OSS list, consumed in order by loadOssUrl.
     */
    private ArrayList<String> ossDomains = new ArrayList<>();
    /**
     * -1 means the list has not been started. The LOAD_OSS step increments it before loading, so
     * the first attempt uses index 0.
     */
    private int currentDomainIndex = -1;

    /**
     * Last address confirmed healthy; the home button navigates to it. The initial value is used
     * only until a health check succeeds.
     */
    String domain = "https://www.baidu.com";

    /**
     * Every request record of this session. It is shared with logData and the log screen, and it
     * is changed only inside the synchronized startRecord and endRecord.
     */
    private ArrayList<RequestRecord> records = new ArrayList<>();
    /**
     * The single open record. Starting a new one leaves the previous record's end time and status
     * as they were.
     */
    private RequestRecord currentRecord = null;

    WebView webView;

    private AlertDialog warnTipDialog;
    private AlertDialog errorTipDialog;
    Button btnRefresh;
    Button btnShowLog;
    View progressBar;
    View progressBarBg;
    TextView textLoading;
    ImageView imageLoading;
    ImageView launchImage;
    Button launchCloseButton;
    TextView textLoadingTitle;
    View maskView;
    /**
     * Seconds for the launch screen countdown; 0 hides the launch screen at once.
     */
    int launchScreenTime = 0;
    private ObjectAnimator valueAnimator;
    /**
     * Static LiveData holding the records list. postValue lets executor threads publish the list
     * too.
     */
    public static MutableLiveData<ArrayList<RequestRecord>> logData = new MutableLiveData<>();
    /**
     * Last ?rd=<millis> suffix produced by getTimestamp. It is stripped from URLs before they are
     * logged, so records show the plain address.
     */
    private String timestampSuffix = "";

    /**
     * Health URLs already probed in the current pass. When several pages on one host finish, this
     * prevents duplicate probes. It is cleared on every load error and on reload.
     */
    private HashSet<String> checkSet = new HashSet<>();
    /**
     * Shows the log button once showLogTime has passed without the loading being confirmed. The
     * confirmation paths cancel it.
     */
    private Runnable showLogRunnable = new Runnable() {
        @Override
        public void run() {
            if (btnShowLog != null) {
                btnShowLog.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Scheduled showLogTime after a host passes its health check. It reveals the log button and
     * fetches each path in jsList.
     */
    private Runnable checkJSRunnable = new Runnable() {
        @Override
        public void run() {
            btnShowLog.setVisibility(View.VISIBLE);
            checkJs();
        }
    };
    /**
     * 15 s watchdog posted after each loadUrl. It sets hasError before stopLoading so that the
     * resulting onPageFinished takes its error branch and moves to the next address.
     */
    private Runnable stopWebView = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "timeout stop webview loading");
            hasError = true;
            webView.stopLoading();
        }
    };

    /**
     * Set when the user goes to the app settings, so that onResume checks the permission exactly
     * once on return.
     */
    private boolean needReCheck = false;
    /**
     * When true, every request gets a fresh ?rd= suffix, and onLoadError passes it to doLoad as
     * force.
     */
    private boolean needTimeStamp = false;
    /**
     * Paths relative to the current host, fetched by checkJs. With an empty array the check only
     * logs its start and end.
     */
    private String[] jsList = new String[0];

    /**
     * Restarts the chain from its first step: PACKAGE when only one address is configured, LOCAL
     * otherwise.
     */
    public void reload() {
        if (onlyPackage) {
            currentStep = StepEnum.PACKAGE;
        } else {
            currentStep = StepEnum.LOCAL;
        }
        if (warnTipDialog != null) {
            warnTipDialog.dismiss();
            warnTipDialog = null;
        }
        if (errorTipDialog != null) {
            errorTipDialog.dismiss();
            errorTipDialog = null;
        }
        // Stops the current page so that its callbacks do not act on the new pass. The open record
        // is closed as refresh, and the OSS list and index are reset so that GET_OSS fetches
        // again.
        webView.stopLoading();
        endRecord("refresh");
        checkSet.clear();
        ossDomains.clear();
        currentDomainIndex = -1;
        startLoading();
        // force=true makes the first URL carry a timestamp suffix, whatever needTimeStamp is.
        startLoad(true);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10086 is the request code used in onCreate. Only one permission is requested, so
        // grantResults[0] is its result.
        if (requestCode == 10086) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showToSettingDialog();
            } else {
                startLoad(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a trip to settings from showToSettingDialog, and only on M and later,
        // where runtime permission checks exist.
        if (needReCheck) {
            needReCheck = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
                    //跳转
                    startLoad(false);
                }
            }
        }
    }

    //提示开启网络权限对话框
    private void showToSettingDialog(){
        // The dialog cannot be dismissed with back. The positive button only closes it and starts
        // no loading.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,  android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("温馨提示")
                .setMessage("没有联网权限，无法访问网络")
                .setCancelable(false);
        builder.setPositiveButton("我知道了", null);
        builder.setNegativeButton("去设置", (dialog, which) -> {
            needReCheck = true;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
        builder.create().show();
    }

    /**
     * Starts the chain and arms the timer that reveals the log button.
     */
    private void startLoad(boolean force) {
        doLoad(force);
        H.postDelayed(showLogRunnable, showLogTime);
    }

    /**
     * Request code for the media picker, matched in onActivityResult.
     */
    public static final int CHOOSER_REQUEST = 0x33;

    /**
     * The order of setup matters. Views are found before startLoading uses them, and httpClient
     * must exist before initWebView, because the WebViewClient's field initializer calls
     * httpClient.newBuilder().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
        instance = this;

        maskView = findViewById(R.id.loadMask);
        btnShowLog = findViewById(R.id.btnShowLog);
        textLoadingTitle = findViewById(R.id.textLoadingTitle);
        progressBar = findViewById(R.id.progressBar);
        progressBarBg = findViewById(R.id.progressBarBg);
        textLoading = findViewById(R.id.textLoading);
        imageLoading = findViewById(R.id.imageLoading);
        textLoadingTitle.setTextColor(Color.parseColor(loadingColor));
        textLoadingTitle.setText(loadingTitle);
        textLoading.setTextColor(Color.parseColor(loadingColor));
        textLoading.setText(loadingSubtitle);
        progressBar.setBackgroundColor(Color.parseColor(loadingColor));
        // Scales the progress bar from 0 to full width over 2 s, then back, forever. startLoading
        // starts it and closeLoading ends it.
        valueAnimator = ObjectAnimator.ofFloat(progressBar, "scaleX", 0f, 1f);
        valueAnimator.setDuration(2000); // 设置动画时长为2秒
        valueAnimator.setInterpolator(new LinearInterpolator()); // 设置线性插值器，使动画匀速进行
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE); // 设置动画无限循环
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE); // 设置动画从0加载到百分比再从百分比回到0的模式

        btnShowLog.setOnClickListener(v -> showLog());
        btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(v -> reload());
        initLaunchScreen();
        startLoading();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(15, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(15, TimeUnit.SECONDS)//设置写入超时时间
                .callTimeout(20, TimeUnit.SECONDS)//设置Call请求超时时间
                .build();
        initWebView();
        // 计算配置的地址数量
        int addressCount = 0;
        if (!TextUtils.isEmpty(packageUrl)) addressCount++;
        if (!TextUtils.isEmpty(backupUrlA)) addressCount++;
        if (!TextUtils.isEmpty(backupUrlB)) addressCount++;
        if (!TextUtils.isEmpty(ossUrl)) addressCount++;
        // 如果只有一个有效地址，直接打开WebView
        onlyPackage = addressCount <= 1;
        if (onlyPackage) {
            currentStep = StepEnum.PACKAGE;
        }
        // Channel read from the APK. The TextUtils.isEmpty checks in the URL builders also cover a
        // null result.
        code = WalleChannelReader.getChannel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 10086);
            }
            else{
                //跳转
                startLoad(false);
            }
        }else{
            //跳转
            startLoad(false);
        }
    }

    /**
     * Opens the log screen with the current records list passed as an extra.
     */
    private void showLog() {
        Intent intent = new Intent(this, LogActivity.class);
        intent.putExtra("recordList", records);
        startActivity(intent);
    }

    /**
     * Each step either loads its address or, when that address is empty, advances and calls
     * itself. The recursion ends at the latest at LOAD_OSS. For example, with no saved domain and
     * empty backups, LOCAL falls to PACKAGE. A later failure there walks through BACKUP_A and
     * BACKUP_B to GET_OSS within one onLoadError call.
     */
    private void doLoad(boolean force) {
        switch (currentStep) {
            case LOCAL: {
                String localDomain = getLocalDomain();
                if (localDomain == null || localDomain.isEmpty()) {
                    // 本地域名不存在
                    Log.e(TAG, "没有缓存主接口域名");
                    Log.e(TAG, "访问打包域名：" + packageUrl);
                    currentStep = StepEnum.PACKAGE;
                    doLoad(false);
                    break;
                }
                Log.e(TAG, "获取到本地备份域名: " + localDomain);
                currentStep = StepEnum.LOCAL;
                startRecord(localDomain, "P L");
                // Only this first attempt honours force. The recursive calls above pass false.
                currentUrl = getParamUrl(force, localDomain);
                if (loadMode == ModeEnum.WEBVIEW) {
                    webView.loadUrl(currentUrl);
                    H.removeCallbacks(stopWebView);
                    // Replaces any pending watchdog so that only the latest attempt can be stopped
                    // after 15 s.
                    H.postDelayed(stopWebView, 15000);
                } else {
                    loadHttp(localDomain);
                }
                break;
            }
            case PACKAGE: {
                Log.e(TAG, "访问打包域名：" + packageUrl);
                if (packageUrl == null || packageUrl.isEmpty()) {
                    // 打包域名不存在
                    if (onlyPackage) {
                        currentStep = StepEnum.FINISH;
                    } else {
                        currentStep = StepEnum.BACKUP_A;
                    }
                    doLoad(false);
                    break;
                }
                currentStep = StepEnum.PACKAGE;
                startRecord(packageUrl, "P M");
                currentUrl = getParamUrl(force, packageUrl);
                if (loadMode == ModeEnum.WEBVIEW) {
                    webView.loadUrl(currentUrl);
                    // In single-address mode there is no watchdog, so the only page may take as
                    // long as it needs.
                    if (!onlyPackage) {
                        H.removeCallbacks(stopWebView);
                        H.postDelayed(stopWebView, 15000);
                    }
                } else {
                    loadHttp(packageUrl);
                }
                break;
            }
            case BACKUP_A: {
                Log.e(TAG, "访问备用域名A：" + backupUrlA);
                if (backupUrlA == null || backupUrlA.isEmpty()) {
                    // 备用域名A不存在
                    currentStep = StepEnum.BACKUP_B;
                    doLoad(false);
                    break;
                }
                currentStep = StepEnum.BACKUP_A;
                startRecord(backupUrlA, "P A");
                currentUrl = getParamUrl(force, backupUrlA);
                if (loadMode == ModeEnum.WEBVIEW) {
                    webView.loadUrl(currentUrl);
                    H.removeCallbacks(stopWebView);
                    H.postDelayed(stopWebView, 15000);
                } else {
                    loadHttp(backupUrlA);
                }
                break;
            }
            case BACKUP_B:
                Log.e(TAG, "访问备用域名B：" + backupUrlB);
                if (backupUrlB == null || backupUrlB.isEmpty()) {
                    // 备用域名B不存在
                    currentStep = StepEnum.GET_OSS;
                    doLoad(false);
                    break;
                }
                currentStep = StepEnum.BACKUP_B;
                startRecord(backupUrlB, "P B");
                currentUrl = getParamUrl(force, backupUrlB);
                if (loadMode == ModeEnum.WEBVIEW) {
                    webView.loadUrl(currentUrl);
                    H.removeCallbacks(stopWebView);
                    H.postDelayed(stopWebView, 15000);
                } else {
                    loadHttp(backupUrlB);
                }
                break;
            case GET_OSS:
                Log.e(TAG, "获取OSS域名：" + ossUrl);
                // With no OSS address, LOAD_OSS runs on an empty list and goes straight to ERROR
                // and the warning dialog.
                if (ossUrl == null || ossUrl.isEmpty()) {
                    currentStep = StepEnum.LOAD_OSS;
                    doLoad(false);
                    break;
                }
                getFromOss();
                break;
            case LOAD_OSS:
                // Moves to the next OSS domain. On the first visit this goes from -1 to 0.
                currentDomainIndex = currentDomainIndex + 1;
                loadOssUrl();
                break;
        }
    }

    /**
     * Set by the error callbacks and the watchdog, and read by onPageFinished to pick success or
     * fallback. Page starts and navigations clear it.
     */
    private boolean hasError;

    /**
     * Maps the failed step to the next one and reloads. GET_OSS, FINISH and ERROR have no case, so
     * their step stays as it is. LOAD_OSS also stays, and doLoad then moves the index to the next
     * domain.
     */
    private void onLoadError(String url) {
        Log.e(TAG, "onLoadError url: " + url + " currentStep: " + currentStep.name());
        // Clearing the probed set lets the next address be checked even if it is on the same host
        // as a failed one.
        checkSet.clear();
        switch (currentStep) {
            case LOCAL:
                currentStep = StepEnum.PACKAGE;
                break;
            case PACKAGE:
                if (onlyPackage) {
                    currentStep = StepEnum.FINISH;
                } else {
                    currentStep = StepEnum.BACKUP_A;
                }
                break;
            case BACKUP_A:
                currentStep = StepEnum.BACKUP_B;
                break;
            case BACKUP_B:
                currentStep = StepEnum.GET_OSS;
                break;
            case LOAD_OSS:
                currentStep = StepEnum.LOAD_OSS;
                break;
        }
        doLoad(needTimeStamp);
    }

    /**
     * On the executor, fetches a JSON array of strings and passes each through DES.decrypt,
     * keeping only non-empty results. A non-string element fails the cast. That, or any network or
     * parse failure, ends the chain in ERROR with the warning dialog, with no further fallback.
     */
    private void getFromOss() {
        executors.execute(() -> {
            try {
                Log.e(TAG, "从oss获取: " + ossUrl);
                startRecord(ossUrl, "O");
                // The suffix begins with ?, so it becomes the first query parameter of ossUrl.
                String url = needTimeStamp ? ossUrl + getTimestamp() : ossUrl;
                Request request = new Request.Builder().url(url).build();
                Response response = httpClient.newCall(request).execute();
                String res = response.body().string();
                Log.e(TAG, "OSS DATA: " + res);
                endRecord("Success " + response.code());
                JSONArray domains = new JSONArray(res);
                for (int i = 0; i < domains.length(); i++) {
                    String domain = (String) domains.get(i);
                    domain = DES.decrypt(domain);
                    if (!TextUtils.isEmpty(domain)) {
                        ossDomains.add(domain);
                    }
                }
                // 启动加载
                currentStep = StepEnum.LOAD_OSS;
                // Runs on the executor thread. loadOssUrl posts its WebView work to H, so the page
                // still loads on the main thread.
                doLoad(needTimeStamp);
            } catch (Exception e) {
                Log.e(TAG, "oss域名访问失败。 exception：" + e.getMessage());
                endRecord("Fail");
                currentStep = StepEnum.ERROR;
                H.post(() -> {
                    closeLoading();
                    showWarnTips("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服");
                });
            }
        });
    }

    /**
     * 加载oss域名
     */
    private void loadOssUrl() {
        // 正常访问oss域名
        if (currentDomainIndex < 0) {
            // Clamps an unstarted index to the first entry.
            currentDomainIndex = 0;
        }
        // For example, with 3 domains, attempts at indexes 0, 1 and 2 fail and the index reaches
        // 3, which ends the chain here.
        if (currentDomainIndex >= ossDomains.size()) {
            currentStep = StepEnum.ERROR;
            Log.e(TAG, "OSS域名全部加载完成，无可用地址. " + currentDomainIndex);
            H.post(() -> {
                closeLoading();
                showWarnTips("该地区目前无法访问，请使用VPN访问或者截屏网络日志联系客服");
            });
            return;
        }
        final String url = ossDomains.get(currentDomainIndex);
        // Posted because this path can be entered from the executor thread inside getFromOss, and
        // the WebView must be used on the main thread.
        H.post(() -> {
            Log.e(TAG, "加载OSS域名：" + currentDomainIndex + " -> " + url);
            startRecord(url, "P O" + currentDomainIndex);
            currentUrl = getParamUrl(false, url);
            if (loadMode == ModeEnum.WEBVIEW) {
                webView.loadUrl(currentUrl);
                H.removeCallbacks(stopWebView);
                H.postDelayed(stopWebView, 15000);
            } else {
                loadHttp(url);
            }
        });
    }

    private String getParamUrl(boolean force, String url) {
        if (force || needTimeStamp) {
            // 加时间戳刷新
            url = url + getTimestamp();
            if (!TextUtils.isEmpty(code)) {
                url = url + "&" + code;
            }
        } else if (!TextUtils.isEmpty(code)) {
            url = url + "?" + code;
        }
        return url;
    }

    /**
     * Probes /api/api/health on the scheme and authority of a finished page. Success requires the
     * body to equal {"data":"ok"} exactly, with no whitespace. Success ends the chain and saves
     * the address for the next launch. Anything else hands control back to onLoadError on the main
     * thread.
     */
    private void checkHealth(String url) {
        Uri uri = Uri.parse(url);
        String absoluteUrl = uri.getScheme() + "://" + uri.getAuthority();
        String healthUrl = absoluteUrl + "/api/api/health";
        Log.e(TAG, "checkHealth: " + healthUrl);
        // Several pages or resources on one host can finish, but only the first one triggers a
        // probe.
        if (checkSet.contains(healthUrl)) {
            return;
        }
        checkSet.add(healthUrl);
        executors.execute(() -> {
            try {
                startRecord(healthUrl, "H");
                String requestUrl = needTimeStamp ? healthUrl + getTimestamp() : healthUrl;
                Request request = new Request.Builder().url(requestUrl).build();
                Response response = httpClient.newCall(request).execute();
                String result = response.body().string();
                Log.e(TAG, "checkHealth: " + healthUrl + ", result: " + result);
                String okStr = "{\"data\":\"ok\"}";
                if (okStr.equals(result)) {
                    // 获取到可用的地址域名
                    endRecord("OK " + response.code());
                    Log.e(TAG, "checkHealth 找到可用url： " + url + "，结束请求");
                    // Set from the executor thread as soon as the probe passes, so later
                    // navigations are no longer treated as part of the chain.
                    currentStep = StepEnum.FINISH;
                    domain = url;
                    H.post(() -> {
                        Log.e(TAG, "checkHealth getCurrentUrl：" + webView.getPerformanceRecorder().getCurrentUrl());
                        btnShowLog.setVisibility(View.GONE);
                        btnRefresh.setVisibility(View.GONE);
                        if (warnTipDialog != null) {
                            warnTipDialog.dismiss();
                            warnTipDialog = null;
                        }
                        String originUrl = webView.getOriginalUrl();
                        Log.e(TAG, "checkHealth originUrl： " + originUrl);
                        Uri originUri = Uri.parse(originUrl);
                        String originAbsUrl = originUri.getScheme() + "://" + originUri.getAuthority() + originUri.getPath();
                        Log.e(TAG, "checkHealth realUrl： " + originAbsUrl);
                        saveLocalDomain(originAbsUrl);
                    });
                    // Once a host is confirmed, the plain log-button timer is replaced by the JS
                    // check timer.
                    H.removeCallbacks(showLogRunnable);
                    H.postDelayed(checkJSRunnable,showLogTime);
                } else {
                    // 不可用，进行下一个尝试
                    endRecord("NOT OK " + response.code());
                    Log.e(TAG, "checkHealth 失败： " + healthUrl + "，继续下一个请求");
                    // onLoadError touches the WebView, so it is posted to the main thread rather
                    // than called from the executor.
                    H.post(() -> onLoadError(url));
                }
            } catch (Exception e) {
                // 不可用，进行下一个尝试
                Log.e(TAG, "checkHealth 出错： " + healthUrl + "，继续下一个请求");
                endRecord("Fail");
                H.post(() -> onLoadError(url));
            }
        });
    }

    /**
     * Fetches each jsList path on the current page's host and records only the outcome: status
     * code, timeout, connect failure or other failure. The results never change the step.
     */
    private void checkJs() {
        executors.execute(()->{
            Log.e(TAG, "检查JS加载 start");
            Uri uri = Uri.parse(currentUrl);
            String absoluteUrl = uri.getScheme() + "://" + uri.getAuthority();
            for (String s : jsList) {
                String jsUrl = absoluteUrl + s;
                Log.e(TAG, "检查JS加载 " + jsUrl);
                startRecord(jsUrl, "J");
                try {
                    Request request = new Request.Builder().url(needTimeStamp ? jsUrl + getTimestamp() : jsUrl).build();
                    Response response = httpClient.newCall(request).execute();
                    endRecord("Code " + response.code());
                    // Closing the response releases its connection, because the body is never
                    // read.
                    response.close();
                } catch (IOException e) {
                    if (e instanceof SocketTimeoutException) {
                        endRecord("Timeout");
                    } else if (e instanceof ConnectException) {
                        endRecord("Connect Fail");
                    } else {
                        endRecord("Fail");
                    }
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "检查JS加载 end");
        });
    }

    /**
     * Synchronized because both the main thread and the executor open records. postValue publishes
     * the same list instance each time.
     */
    private synchronized void startRecord(String url, String type) {
        currentRecord = new RequestRecord();
        currentRecord.url = url;
        currentRecord.type = type;
        currentRecord.startTime = System.currentTimeMillis();
        records.add(currentRecord);
        logData.postValue(records);
    }

    /**
     * Does nothing when no record is open, so a second end call for the same attempt leaves the
     * first status in place.
     */
    private synchronized void endRecord(String status) {
        if (currentRecord == null) return;
        currentRecord.endTime = System.currentTimeMillis();
        currentRecord.status = status;
        currentRecord = null;
        logData.postValue(records);
    }

    /**
     * Buttons are bound first. initSettings(false) turns off the percentage text in
     * onProgressChanged.
     */
    private void initWebView() {
        webView = findViewById(R.id.webview);
        bindButtons();
        initSettings(false);
    }

    /**
     * Called by page script through JsBridge, and it may run off the main thread, hence the hop
     * through runOnUiThread. Setting FINISH here makes later navigations to other URLs open
     * outside the app. It also closes the content record opened in onPageFinished as success.
     */
    @JavascriptInterface
    public void NativeCloseLoading() {
        Log.e("NativeCloseLoading", "NativeCloseLoading");
        H.removeCallbacks(showLogRunnable);
        H.removeCallbacks(checkJSRunnable);
        currentStep = StepEnum.FINISH;
        endRecord("success");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the overlay one second after the page's call.
                H.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        btnShowLog.setVisibility(View.GONE);
                        btnRefresh.setVisibility(View.GONE);
                        if (warnTipDialog != null) {
                            warnTipDialog.dismiss();
                            warnTipDialog = null;
                        }
                        if (errorTipDialog != null) {
                            errorTipDialog.dismiss();
                            errorTipDialog = null;
                        }
                        // 强制刷新 Cookie
                        CookieManager.getInstance().flush();
                    }
                }, 1000);
            }
        });
    }


    /**
     * Lets page script restart the whole chain. reload touches the WebView, so it runs on the UI
     * thread.
     */
    @JavascriptInterface
    public void NativeReload() {
        Log.e(TAG, "NativeReload");
        runOnUiThread(() -> {
            reload();
        });
    }

    private void initLaunchScreen() {
        launchImage = findViewById(R.id.launchImage);
        launchCloseButton = findViewById(R.id.launchClose);
        // A time of 0 hides the launch image and its close button, and no countdown is started.
        if (launchScreenTime == 0) {
            launchImage.setVisibility(View.GONE);
            launchCloseButton.setVisibility(View.GONE);
            return;
        }
        launchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLaunchScreen(false);
            }
        });
        countDown(launchScreenTime);
    }

    private void showLaunchScreen(boolean show) {
        if (show) {
            launchImage.setVisibility(View.VISIBLE);
            launchCloseButton.setVisibility(View.VISIBLE);

        } else {
            // Both views fade from 0.5 to 0 alpha in 300 ms. They are set to GONE only after 400
            // ms so that the fade can finish first.
            ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(launchImage, "alpha", .5f, 0f);
            imageAlpha.setDuration(300);
            imageAlpha.start();

            ObjectAnimator closeAlpha = ObjectAnimator.ofFloat(launchCloseButton, "alpha", .5f, 0f);
            closeAlpha.setDuration(300);
            closeAlpha.start();
            // 隐藏
            runOnUiThread(() -> {
                new Handler().postDelayed(() -> {
                    launchImage.setVisibility(View.GONE);
                    launchCloseButton.setVisibility(View.GONE);
                }, 400);
            });
        }
    }

    /**
     * showProgress decides whether the loading text shows the page progress as a percentage.
     */
    private void initSettings(boolean showProgress) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setFocusable(true);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//设置缓存
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setBackgroundColor(Color.WHITE);
        webView.getBackground().setAlpha(255);
        String oldAgent = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the user agent, which page scripts or servers can match.
        String newAgent = oldAgent + " webViewInApp";
        webView.getSettings().setUserAgentString(newAgent);

        // Android api 21及以上允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load http sub-resources, on API 21 and later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {

            // 带磁盘缓存的客户端，Cookie与WebView共享
            private OkHttpClient okHttp = httpClient.newBuilder()
                    .cache(new Cache(new File(getCacheDir(), "http_cache"), cacheSize))
                    .cookieJar(new CookieJar() {
                        private CookieManager cookieManager = CookieManager.getInstance();

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            // Each cookie is stored in its header string form under the request
                            // URL.
                            for (Cookie cookie : cookies) {
                                cookieManager.setCookie(url.toString(), cookie.toString());
                            }
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            try {
                                // When getCookie returns null, split throws and the catch falls
                                // through to the empty list.
                                String[] cookieStrs = cookieManager.getCookie(url.toString()).split(";");
                                if (cookieStrs.length > 0) {
                                    List<Cookie> cookies = new ArrayList<>();
                                    for (String cookieStr : cookieStrs) {
                                        Cookie cookie = Cookie.parse(url, cookieStr);
                                        if (cookie != null) {
                                            cookies.add(cookie);
                                        }
                                    }
                                    return cookies;
                                }
                            } catch (Exception e) {
                                // 没有可用Cookie时返回空列表
                            }
                            return Collections.emptyList();
                        }
                    })
                    .build();

            // Returns false for a null or empty path; otherwise true when the path ends with any
            // suffix in interceptArr.
            private boolean urlInterceptList(String url) {
                if (!TextUtils.isEmpty(url)) {
                    for (String s : interceptArr) {
                        if (url.endsWith(s)) {
                            return true;
                        }
                    }
                }

                return false;
            }

            /**
             * 本地拦截，通过带缓存的OkHttp加载资源
             * 拦截规则为：
             *      默认拦截后缀
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Favicon requests get an empty response so they never reach the network. Paths
                // with a listed suffix are fetched through the cached okHttp with the WebView's
                // headers. Everything else, and any exception, falls through to the default
                // loading.
                String url = request.getUrl().toString();
                Log.i(TAG, "shouldInterceptRequest: " + url);
                if (url.endsWith("favicon.ico")) {
                    return new WebResourceResponse("image/png", null, null);
                }
                String path = request.getUrl().getPath();
                boolean intercept = urlInterceptList(path);
                if (intercept) {
                    try {
                        //封装request
                        Request.Builder reBuilder = new Request.Builder();
                        // The body is always null, so a method that needs a body, such as POST,
                        // makes OkHttp throw. The catch then leaves that request to the default
                        // loading.
                        reBuilder.url(url).method(request.getMethod(), null);
                        //添加头信息
                        Map<String, String> header = request.getRequestHeaders();
                        if (header != null && !header.isEmpty()) {
                            for (Map.Entry<String, String> item : header.entrySet()) {
                                reBuilder.addHeader(item.getKey(), item.getValue());
                            }
                        }
                        //访问response
                        Response response = okHttp.newCall(reBuilder.build()).execute();
                        // A non-200 result, including a 304 caused by the WebView's own
                        // conditional headers, is retried. The retry uses FORCE_NETWORK and
                        // removes If-None-Match and If-Modified-Since, so the server must send a
                        // full body.
                        if (response.code() != 200) {
                            // 加载失败，重新获取资源
                            response.close();
                            reBuilder.cacheControl(CacheControl.FORCE_NETWORK)
                                    .removeHeader("If-None-Match")
                                    .removeHeader("If-Modified-Since");
                            response = okHttp.newCall(reBuilder.build()).execute();
                        }
                        if (response.body() != null) {
                            String mimeType;
                            String charset = "utf-8";
                            //解析response
                            ResponseBody body = response.body();
                            //返回response
                            Map<String, String> responseHeader = new HashMap<>();
                            for (int i = 0; i < response.headers().size(); i++) {
                                responseHeader.put(response.headers().name(i), response.headers().value(i));
                            }
                            // The MIME type comes from the URL extension first. Otherwise it comes
                            // from Content-Type: text/css; charset=gbk gives text/css with charset
                            // gbk. A missing Content-Type with an unknown extension throws here,
                            // and the request falls back to default loading.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            String contentType = response.headers().get("Content-Type");
                            if (TextUtils.isEmpty(mimeType)) {
                                if (contentType.contains(";")) {
                                    String[] typeParts = contentType.split(";");
                                    mimeType = typeParts[0];
                                    if (typeParts.length > 1) {
                                        String[] parameter = typeParts[1].trim().split("=");
                                        // The charset is only taken when the header has exactly
                                        // one parameter and that parameter is named charset.
                                        if (typeParts.length == 2 && parameter[0].trim().toLowerCase().equals("charset")) {
                                            charset = parameter[1].trim();
                                        }
                                    }
                                } else {
                                    mimeType = contentType;
                                }
                            }
                            // The body stream is handed to the WebView, which reads it; the
                            // response is not closed here.
                            WebResourceResponse res = new WebResourceResponse(mimeType, charset, body.byteStream());
                            String message = response.message();
                            int code = response.code();
                            // An empty reason phrase, as in HTTP/2 responses, is replaced by OK
                            // for 200 or by the code as text.
                            if (TextUtils.isEmpty(message)) {
                                if (code == 200) {
                                    message = "OK";
                                } else {
                                    message = Integer.toString(code);
                                }
                            }
                            try {
                                res.setStatusCodeAndReasonPhrase(code, message);
                            } catch (Exception e) {
                                //状态码无法设置时强制为200
                                e.printStackTrace();
                                // If the WebView rejects the code or phrase, the response is
                                // reported as 200 with the same phrase.
                                res.setStatusCodeAndReasonPhrase(200, message);
                            }
                            res.setResponseHeaders(responseHeader);
                            return res;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Default handling for requests that were not intercepted or whose interception
                // failed.
                return super.shouldInterceptRequest(webView, url);
            }

            // Only calls the default implementation.
            @Override
            public void onLoadResource(WebView webView, String url) {
                    super.onLoadResource(webView, url);
            }

            // After FINISH, a navigation to any URL other than currentUrl or target:blank goes to
            // an external app through ACTION_VIEW and is blocked in the WebView. Before that,
            // main-frame navigations without a user gesture count as redirects of the address
            // being probed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.e(TAG, "shouldOverrideUrlLoading: code:" + request.getRequestHeaders() + "  " + request.getUrl());
                if (currentStep == StepEnum.FINISH && !url.equals(currentUrl) && !url.equals("target:blank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "未安装该应用", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                hasError = false;
                if (currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR && !request.hasGesture() && request.isForMainFrame()) {
                    redirectUrl = url;
                    // In single-address mode the redirect closes the open record. A new record
                    // starts with the previous record's type when the target equals currentUrl, or
                    // as P R otherwise. currentUrl then follows the redirect so that the error
                    // callbacks still match it.
                    if (onlyPackage) {
                        endRecord("Redirect");
                        String preType = "";
                        if (redirectUrl.equals(currentUrl) && !records.isEmpty()) {
                            preType = records.get(records.size() - 1).type;
                        }
                        String recordType = TextUtils.isEmpty(preType) ? "P R" : preType;
                        startRecord(redirectUrl.replace(timestampSuffix, ""), recordType);
                        currentUrl = redirectUrl;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load; it may then be reported through the error callbacks.
                handler.cancel();//证书无效时拒绝加载
                Log.e(TAG, "onReceivedSslError: " + error.toString());
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                Log.e(TAG, "onPageStarted: " + url);
                // Tracks the URL that actually started, so the error checks compare against it.
                currentUrl = url;
                hasError = false;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                Log.e(TAG, "onReceivedError: errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl);
                // Reacts only to the current main URL while probing, and shows the error dialog
                // with refresh. In multi-address mode the following onPageFinished also sees
                // hasError and moves on to the next address.
                if (failingUrl.equals(currentUrl) && currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR) {
                    Log.e(TAG, "onReceivedError do loadError");
                    hasError = true;
                    endRecord("Fail " + errorCode);
                    closeLoading();
                    btnShowLog.setVisibility(View.VISIBLE);
                    btnRefresh.setVisibility(View.VISIBLE);
                    showErrorTip();
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(webView, request, response);
                Log.e(TAG, "onReceivedHttpError: " + request.getUrl() + " error: " + response.getStatusCode() + " " + response.getReasonPhrase());
                if (currentUrl.equals(request.getUrl().toString()) && currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR) {
                    Log.e(TAG, "onReceivedHttpError do loadError");
                    hasError = true;
                    endRecord("Fail " + response.getStatusCode());
                    // Any HTTP error on the current URL marks the attempt failed. Only status
                    // codes 500 to 599 also show the dialog, so a 404 fails silently.
                    if (response.getStatusCode() > 499 && response.getStatusCode() < 600) {
                        closeLoading();
                        btnShowLog.setVisibility(View.VISIBLE);
                        btnRefresh.setVisibility(View.VISIBLE);
                        showErrorTip();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Log.e(TAG, "onPageFinished: " + url);
                // The page finished, so the pending watchdog is no longer needed.
                H.removeCallbacks(stopWebView);
                if (currentStep != StepEnum.FINISH && currentStep != StepEnum.ERROR) {
                    // On success the record closes and, in multi-address mode, the host is probed.
                    // A new L record opens for the page content, and NativeCloseLoading later ends
                    // it as success.
                    if (!hasError) {
                        endRecord("Success");
                        if (!onlyPackage) {
                            checkHealth(url);
                        }
                        startRecord(url.replace(timestampSuffix, ""), "L");
                    } else {
                        endRecord("Error");
                        if (!onlyPackage) {
                            onLoadError(url);
                        }
                    }
                }
                // Cleared so that the next page starts clean.
                hasError = false;
            }

            // Logged only; the chain is not advanced here.
            @Override
            public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
                super.onTooManyRedirects(webView, cancelMsg, continueMsg);
                Log.e(TAG, "onTooManyRedirects: " + cancelMsg + " | " + continueMsg);
            }

            // Logged only.
            @Override
            public void onDetectedBlankScreen(String url, int blankScreenDetectionFlag) {
                super.onDetectedBlankScreen(url, blankScreenDetectionFlag);
                Log.e(TAG, "onDetectedBlankScreen: " + url + " | " + blankScreenDetectionFlag);
            }
        });
        // Hands the download URL to another app through ACTION_VIEW, then goes back so the WebView
        // leaves the navigation that triggered the download.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.e("HEHE", "开始下载");
                //打开系统的浏览器进行文件下载
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                webView.goBack();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                // Runs only when initSettings was called with true.
                if (showProgress) {
                    textLoading.setText(progress + "%");
                    if (progress == 100 && currentStep != StepEnum.ERROR) {
                        if (currentStep != StepEnum.FINISH) {
                        }
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier pending callback is answered with null before it is replaced, because
                // the WebView waits for an answer to each chooser request.
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
                uploadFiles = filePathCallback;
                startAlbumActivity();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 网络异常提示时，确认后重新加载页面
                if (!TextUtils.isEmpty(message)){
                    // A message containing the network-error text is shown with a calmer wording,
                    // and confirming it reloads the whole chain. Returning true means the alert is
                    // handled here rather than by the default dialog.
                    boolean networkError = message.contains("网络异常，请稍后再试！");
                    new AlertDialog.Builder(MainActivitySingle.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setMessage(networkError ? "网络波动，请耐心等待" : message)
                            .setPositiveButton("确定", (dialog, which) -> {
                                result.confirm();
                                if (networkError) {
                                    runOnUiThread(() -> {
                                        reload();
                                    });
                                }
                            }).setCancelable(false)
                            .create()
                            .show();
                }
                return true;
            }

            // Only calls the default implementation.
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return super.onConsoleMessage(message);
            }
        });
        // Exposes this activity to page script as JsBridge. Methods marked @JavascriptInterface,
        // such as NativeCloseLoading and NativeReload, can be called from the page.
        webView.addJavascriptInterface(this, "JsBridge");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Home, refresh and back show the loading overlay before navigating. Home and refresh navigate
     * through script, and the callbacks only log what the script returns.
     */
    private void bindButtons() {
        Button home = findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoading();
                // domain is placed inside a single-quoted script string, so the navigation target
                // is the last confirmed address.
                webView.evaluateJavascript("javascript:location.href='" + domain + "'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });

        Button refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLoading();
                // Reloading by reassigning location.href keeps the page's current URL.
                webView.evaluateJavascript("javascript:location.href=location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });

        Button back = findViewById(R.id.back);
        back.setOnClickListener(view -> {
            // Back only works when there is history; otherwise the tap does nothing.
            if (webView.canGoBack()) {
                startLoading();
                webView.goBack();
            }
        });

        TextView textView = findViewById(R.id.textView);
    }

    /**
     * Shows the loading overlay and restarts the progress animation. maskView is not shown here.
     */
    private void startLoading() {
        imageLoading.setVisibility(View.VISIBLE);
        textLoading.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBarBg.setVisibility(View.VISIBLE);
        textLoadingTitle.setVisibility(View.VISIBLE);
        valueAnimator.start();

    }

    private void showMask() {
    }

    /**
     * Ends the animation and hides the overlay and the mask.
     */
    private void closeLoading() {

        valueAnimator.end();
        imageLoading.setVisibility(View.GONE);
        textLoading.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressBarBg.setVisibility(View.GONE);
        textLoadingTitle.setVisibility(View.GONE);
        hideMask();
    }

    private void hideMask() {
        maskView.setVisibility(View.GONE);
    }

    /**
     * Stores a single address under the key domains in my_prefs, written asynchronously by apply.
     * getLocalDomain reads it at the LOCAL step on the next pass.
     */
    private void saveLocalDomain(String url){
        SharedPreferences preferences = getSharedPreferences("my_prefs",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("domains", url);
        editor.apply();
    }

    private String getLocalDomain() {
        SharedPreferences preferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // An empty default makes the LOCAL step fall through to PACKAGE when nothing has been
        // saved.
        String res = preferences.getString("domains", "");
        Log.i("getLocalDomains", res);
        return res;
    }

    /**
     * Removing the key makes the next LOCAL step fall through to PACKAGE.
     */
    private void deleteLocalDomain() {
        SharedPreferences preferences = getSharedPreferences("my_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("domains");
        editor.apply();
    }

    /**
     * Replaces any warning dialog already showing. The contact button appears only in HTTP mode
     * with a known serviceUrl; it opens that URL and finishes the activity.
     */
    private void showWarnTips(String msg){
        runOnUiThread(()->{
            if (warnTipDialog != null) {
                warnTipDialog.dismiss();
                warnTipDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("温馨提示")
                    .setMessage(msg)
                    .setCancelable(false);

            if (!TextUtils.isEmpty(serviceUrl) && loadMode == ModeEnum.HTTP) {
                // 存在客服域名，则显示按钮
                builder.setPositiveButton(Html.fromHtml("<u>联系客服</u>"), (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    finish();
                });
            }

            builder.setNegativeButton("查看日志", null);
            warnTipDialog = builder.create();
            warnTipDialog.show();
            // The listener is set after show, because getButton returns the button only then.
            // Replacing it stops the automatic dismiss, so the dialog stays open under the log
            // screen.
            warnTipDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> btnShowLog.performClick());
        });
    }

    /**
     * Replaces any error dialog already showing. Refresh goes through btnRefresh to reload, which
     * dismisses both dialogs.
     */
    private void showErrorTip() {
        runOnUiThread(()->{
            if (errorTipDialog != null) {
                errorTipDialog.dismiss();
                errorTipDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("温馨提示")
                    .setMessage("访问失败，请使用VPN访问或者截屏网络日志联系客服")
                    .setCancelable(false);
            builder.setPositiveButton("刷新APP", (dialog, which) -> btnRefresh.performClick());
            builder.setNegativeButton("查看日志", null);
            errorTipDialog = builder.create();
            errorTipDialog.show();
            errorTipDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> btnShowLog.performClick());
        });
    }



    /**
     * 判断是不是JS数组字符串
     * 例: ["hello",true,3]
     */
    public boolean isArrayString(String value) {
        boolean flag = false;
        // Needs a non-null value of at least two characters that starts with [ and ends with ].
        // The inner text is split on every comma, including commas inside quoted strings, and each
        // trimmed piece goes to isDataType.
        if (value != null && value.length() >= 2
                && value.charAt(0) == '['
                && value.charAt(value.length() - 1) == ']') {
            String subString = value.substring(1, value.length() - 1);
            if (subString.contains(",")) {
                String[] values = subString.split(",");
                for (String v : values) {
                    flag = isDataType(v.trim());
                    if (!flag) {
                        break;
                    }
                }
            } else {
                flag = isDataType(subString.trim());
            }
        }
        return flag;
    }

    private boolean isDataType(String subString) {
        try {
            String.valueOf(subString);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no history left, back moves the task to the background instead of finishing, so the
        // activity and its loaded page are kept.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                moveTaskToBack(true);
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult turns the picker result into a Uri array, or null when cancelled. The
        // callback is cleared so that the next chooser can register a new one.
        if (requestCode == CHOOSER_REQUEST) {
            if (uploadFiles != null) {
                Uri[] responses = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                uploadFiles.onReceiveValue(responses);
                uploadFiles = null;
            }
        }
    }

    /**
     * Pending file-chooser callback from the page; it is set in onShowFileChooser and answered in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> uploadFiles = null;

    /**
     * Asks for a picker over the shared image collection, listing both image and video MIME types.
     */
    private void startAlbumActivity() {
        Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoIntent.setType("image/*|video/*");// 图片或视频
        photoIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(photoIntent, CHOOSER_REQUEST);
    }

    CountDownTimer timer;

    private void countDown(int second) {
        // Runs one extra second, then ticks every second. For 3 seconds the total is 4000 ms; the
        // first tick near 3999 ms shows 3. onFinish then hides the launch screen.
        timer = new CountDownTimer((second + 1) * 1000, 1000) {
            //millisUntilFinished    The amount of time until finished.
            @Override
            public void onTick(long millisUntilFinished) {
                launchCloseButton.setText((millisUntilFinished / 1000) + "秒 ｜ " + "关闭");

            }

            @Override
            public void onFinish() {

                showLaunchScreen(false);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

            }
        };

        timer.start();
    }

    /**
     * Also records the suffix in timestampSuffix, so the URLs built from it can later be logged
     * without it.
     */
    private String getTimestamp() {
        timestampSuffix = "?rd=" + System.currentTimeMillis();
        return timestampSuffix;
    }

    /**
     * On the executor, fetches JSON from a candidate address. The data field goes through
     * DES.decrypt to give the real domain, and an optional service field is decrypted the same
     * way. Any failure posts onLoadError for that address.
     */
    private void loadHttp(String httpUrl) {
        executors.execute(() -> {
            try {
                Log.e(TAG, "从http获取域名" + currentStep + "：" + httpUrl);
                String url = needTimeStamp ? httpUrl + getTimestamp() : httpUrl;
                Request request = new Request.Builder().url(url).build();
                Response response = httpClient.newCall(request).execute();
                // Closes the record opened by doLoad with the status code. The endRecord below
                // then finds no record open.
                endRecord("Code " + response.code());
                String res = response.body().string();
                endRecord("Success " + response.code());
                JSONObject object = new JSONObject(res);
                String realDomain = DES.decrypt(object.getString("data"));
                Log.e(TAG, "http获取到域名" + currentStep + "：" + realDomain);
                if (object.has("service")) {
                    String service = object.getString("service");
                    if (!TextUtils.isEmpty(service)) {
                        service = DES.decrypt(service);
                        // Only the first non-empty service value is kept for the session.
                        if (!TextUtils.isEmpty(service) && TextUtils.isEmpty(serviceUrl)) {
                            serviceUrl = service;
                        }
                    }
                }
                // The probe is queued on the same executor, so it runs after this task returns.
                checkHttpHealth(httpUrl, realDomain);
            } catch (Exception e) {
                endRecord("Fail");
                Log.e(TAG, "http获取域名失败：" + currentStep);
                e.printStackTrace();
                H.post(() -> onLoadError(httpUrl));
            }
        });
    }

    OkHttpClient httpClient;

    /**
     * Probes the health URL on the decrypted domain's host. The body may be JSON whose data field
     * is ok, or text that decode turns into such JSON. On success it loads the domain's page and
     * saves the lookup address, not the domain, so that the next LOCAL step repeats the lookup.
     */
    private void checkHttpHealth(String source, String domain) {
        Uri uri = Uri.parse(domain);
        String absoluteUrl = uri.getScheme() + "://" + uri.getAuthority();
        String healthUrl = absoluteUrl + "/api/api/health";
        Log.e(TAG, "checkHttpHealth: " + healthUrl);
        executors.execute(() -> {
            try {
                startRecord(healthUrl, "H");
                String requestUrl = needTimeStamp ? healthUrl + getTimestamp() : healthUrl;
                Request request = new Request.Builder().url(requestUrl).build();
                Response response = httpClient.newCall(request).execute();
                String result = response.body().string();
                JSONObject resultObj = decode(result);
                boolean healthy = false;
                if (resultObj != null) {
                    healthy = "ok".equals(resultObj.getString("data"));
                } else {
                    healthy = "{\"data\":\"ok\"}".equals(result);
                }
                Log.e(TAG, "checkHttpHealth: " + healthUrl + ", result: " + result);
                if (healthy) {
                    // 获取到可用的地址域名
                    endRecord("OK " + response.code());
                    Log.e(TAG, "checkHttpHealth 找到可用url： " + domain + "，结束请求");
                    Log.e(TAG, "checkHttpHealth source：" + source);
                    currentStep = StepEnum.FINISH;
                    // The lambda does not rebind this, so this.domain is the activity field, which
                    // the parameter of the same name shadows.
                    this.domain = domain;
                    H.post(() -> {
                        webView.loadUrl(getHttpParamUrl(domain));
                        btnShowLog.setVisibility(View.GONE);
                        btnRefresh.setVisibility(View.GONE);
                        if (warnTipDialog != null) {
                            warnTipDialog.dismiss();
                            warnTipDialog = null;
                        }
                        saveLocalDomain(source);
                    });
                    H.removeCallbacks(showLogRunnable);
                    H.postDelayed(checkJSRunnable,showLogTime);
                } else {
                    // 不可用，进行下一个尝试
                    endRecord("NOT OK " + response.code());
                    Log.e(TAG, "checkHttpHealth 失败： " + healthUrl + "，继续下一个请求");
                    H.post(() -> onLoadError(domain));
                }
            } catch (Exception e) {
                // 不可用，进行下一个尝试
                Log.e(TAG, "checkHttpHealth 出错： " + healthUrl + "，继续下一个请求");
                endRecord("Fail");
                H.post(() -> onLoadError(domain));
            }
        });
    }

    private String getHttpParamUrl(String source) {
        source += "/m/";
        if (!TextUtils.isEmpty(code)) {
            source = source + "?" + code;
        }

        return source + "#/";
    }

    /**
     * Tries the text as JSON first. Otherwise it reverses the string, for example abc becomes cba,
     * runs Base64.decode and parses the result as JSON. It returns null when both attempts fail.
     */
    private JSONObject decode(String answer) {
        try {
            return new JSONObject(answer);
        } catch (Exception e) {
            // 非JSON时按反转后的Base64解析
            try {
                String reversed = new StringBuffer(answer).reverse().toString();
                String result = new String(Base64.decode(reversed));
                return new JSONObject(result);
            } catch (Exception ee) {
                return null;
            }
        }

    }


}
