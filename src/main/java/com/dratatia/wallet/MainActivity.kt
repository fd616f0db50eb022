/*
 * Hosts the wallet web app in a single WebView and connects it to native storage, push tokens,
 * permissions and inter-app broadcasts. onCreate configures the WebView, registers WebAppInterface
 * under the name "bigbang", loads the home page, starts the FCM token fetch, forwards any
 * notification extras and sets up double-press back handling. Page scripts call the bridge to save
 * and read an AES-encrypted UUID in "auth_prefs" and to read the token that getFCMToken stores in
 * the "firebase" preferences. urlReceiver is registered in onResume and unregistered in onPause,
 * so broadcasts only act while the activity is in the foreground.
 */
package com.dratatia.wallet

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowCompat

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * SecretKeySpec uses these UTF-8 bytes directly as the key, so the byte length must stay 16, 24 or
 * 32 or cipher.init throws; any change to the value also leaves previously stored UUIDs
 * undecryptable.
 */
private const val SECRET_KEY = "1234567890123456" // 16자

class MainActivity : AppCompatActivity() {
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press never exits.
     */
    private var lastBackPressedTime = 0L
    /**
     * Assigned in onCreate; urlReceiver and getFCMToken both use it, and getFCMToken checks
     * isInitialized before touching it.
     */
    private lateinit var webView: WebView
    /**
     * Lazy because an activity has no usable context while its fields are constructed; this file
     * holds only the encrypted "accessUUID" entry.
     */
    private val prefs by lazy { getSharedPreferences("auth_prefs", Context.MODE_PRIVATE) }

    // 브로드캐스트 수신자 (앱 간 통신용)
    private val urlReceiver = object : BroadcastReceiver() {
        // Only the two actions below are handled; a null intent or any other action is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.dratatia.wallet.LOAD_URL" -> {
                    // A missing "url" extra falls back to the same home page loaded at startup.
                    val url = intent.getStringExtra("url") ?: "https://app-home.example"
                    webView.loadUrl(url)
                }

                "com.dratatia.wallet.RELOAD" -> webView.reload()
            }
        }
    }
    /**
     * Uses the provider's default AES transformation with no IV, so aesDecrypt needs only the same
     * key and the Base64 text; NO_WRAP keeps the output on one line so it round-trips through a
     * preference string.
     */
    fun aesEncrypt(data: String): String {
        // 1) Cipher 생성
        val cipher = Cipher.getInstance("AES")

        // 2) Secret key 준비
        val keySpec = SecretKeySpec(SECRET_KEY.toByteArray(Charsets.UTF_8), "AES")

        // 3) 암호화 모드로 초기화
        cipher.init(Cipher.ENCRYPT_MODE, keySpec)

        // 4) 암호화 수행
        val encryptedBytes = cipher.doFinal(data.toByteArray(Charsets.UTF_8))

        // 5) Base64 인코딩
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }
    /**
     * Reverses aesEncrypt; invalid Base64 or ciphertext that does not match the key or padding
     * makes decode or doFinal throw, and the exception reaches GetUserUUID's caller.
     */
    fun aesDecrypt(encrypted: String): String {
        // 1) Cipher 생성
        val cipher = Cipher.getInstance("AES")

        // 2) Secret key 준비
        val keySpec = SecretKeySpec(SECRET_KEY.toByteArray(Charsets.UTF_8), "AES")

        // 3) 복호화 모드로 초기화
        cipher.init(Cipher.DECRYPT_MODE, keySpec)

        // 4) Base64 디코딩 후 복호화
        val decoded = Base64.decode(encrypted, Base64.NO_WRAP)
        val decrypted = cipher.doFinal(decoded)

        // 5) 문자열 변환
        return String(decrypted, Charsets.UTF_8)
    }
    /**
     * Reads the value getFCMToken saved and returns an empty string until the first fetch has
     * completed; only the length is logged.
     */
    fun readFirebaseToken(): String {

        val prefs = getSharedPreferences("firebase", MODE_PRIVATE)
        val token = prefs.getString("firebaseToken", "") ?: ""

        Log.d(TAG, "읽어온 토큰 길이 : (${token.length})")

        return token
    }
    companion object {
        private const val TAG = "BigBang-Wallet"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 엣지 투 엣지 사용하지 않음 (3버튼 네비게이션에서 겹치지 않도록)
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // The returned token is discarded here, so the only effect is the length log line.
        readFirebaseToken()

        webView = findViewById(R.id.webView)

        // 모든 사이트의 쿠키를 허용
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so this must come after the view has
        // been looked up.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        val settings = webView.settings
        settings.javaScriptEnabled = true // 자바스크립트 실행 허용
        settings.setSupportZoom(false) // 줌 지원 허용 X
        settings.builtInZoomControls = false // 줌 컨트롤 허용 X
        settings.displayZoomControls = false // 줌 컨트롤 표시 X
        settings.domStorageEnabled = true // 로컬 DB 저장 허용, LocalStorage, SessionStorage 사용시
        settings.allowFileAccess = true // 파일 접근 허용
        settings.cacheMode = WebSettings.LOAD_NO_CACHE // 캐시 사용 X
        settings.setSupportMultipleWindows(false) // 멀티 윈도우 사용 X
        settings.loadWithOverviewMode = false // 메타태그 허용 X
        settings.useWideViewPort = false // 화면 사이즈 맞추기 허용 X (웹페이지가 폰사이즈에 맞게 나옴)
        // Replaces the device's default user agent, so the server sees this fixed string on every
        // device.
        settings.userAgentString = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19"
        settings.loadsImagesAutomatically = true
        settings.javaScriptCanOpenWindowsAutomatically = true // 새 창 띄우기 허용
        // An HTTPS page will not load any http subresource.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled, so the WebView does not log it a second
            // time.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val msg = consoleMessage?.message()
                val line = consoleMessage?.lineNumber()
                val sourceID = consoleMessage?.sourceId()
                Log.d("Web-Console", "$msg -- From line $line of $sourceID")
                return true
            }
            // Once CAMERA is held, every resource in the request is granted; otherwise the request
            // is left unanswered and the result arrives in onRequestPermissionsResult under
            // FLAG_PERM_CAMERA, which reloads the page so it can ask again.
            override fun onPermissionRequest(request: PermissionRequest) {
                val granted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

                if (granted) {
                    request.grant(request.resources)
                } else {
                    // 아직 권한 없으면 카메라 권한 요청
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        FLAG_PERM_CAMERA
                    )
                }
            }
        }

        // JavaScript 인터페이스 추가
        webView.addJavascriptInterface(WebAppInterface(), "bigbang")

        // 초기 URL 로드
        webView.loadUrl("https://app-home.example")

        // FCM 토큰 가져오기
        getFCMToken()

        // Intent 처리 (앱이 푸시 알림으로 실행된 경우)
        handleNotificationIntent(intent)

        // 뒤로가기 처리: 두 번 눌러 종료
        onBackPressedDispatcher.addCallback(this) {
            // Example: a press at 10,000 ms shows the toast and stores 10,000; a press at 11,500
            // gives 10,000 > 9,500 and finishes, while a press at 12,500 gives 10,000 > 10,500
            // false and shows the toast again. The callback always consumes Back, so WebView
            // history is never walked.
            if (lastBackPressedTime > System.currentTimeMillis() - 2000) {
                finish()
            } else {
                Toast.makeText(this@MainActivity, "앱을 종료하려면 뒤로 가기를 한 번 더 눌러주세요", Toast.LENGTH_SHORT).show()
                lastBackPressedTime = System.currentTimeMillis()
            }
        }

        // Below API 33 this call does nothing.
        checkAndRequestPermissions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Uses the new intent directly; setIntent afterwards makes later getIntent calls return it
        // instead of the launch intent.
        handleNotificationIntent(intent)
        // 새로운 인텐트를 받으면 기존 Intent 업데이트
        setIntent(intent)
    }

    /**
     * Only String extras are collected, because getString yields null for other value types; a
     * null intent or missing extras does nothing.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        intent?.extras?.let { bundle ->
            val notificationData = mutableMapOf<String, String>()

            // Intent Extra에서 데이터 추출
            bundle.keySet().forEach { key ->
                val value = bundle.getString(key)
                if (value != null) {
                    notificationData[key] = value
                    Log.d(TAG, "알림 데이터: $key = $value")
                }
            }

            // 특정 알림 타입에 따른 처리
            val type = notificationData["type"]
            val action = notificationData["action"]

            Log.d(TAG, "알림 수신: type=$type, action=$action, 총 ${notificationData.size}개 데이터")

            // Only this type and action pair reaches the page, but every collected extra is
            // forwarded, not just these two.
            if (type == "transaction" && action == "open_asset_detail") {
                // WebView가 로드될 때까지 기다렸다가 JavaScript 호출
                webView.postDelayed({
                    // 키와 값을 JS 문자열 리터럴로 안전하게 인용
                    val jsData = notificationData.map { "${JSONObject.quote(it.key)}: ${JSONObject.quote(it.value)}" }.joinToString(", ")
                    // After a fixed 1000 ms delay, extras {type: transaction, action:
                    // open_asset_detail, id: 7} become "type": "transaction", "action":
                    // "open_asset_detail", "id": "7". If the page handler is not defined yet, the
                    // object is left in window._pendingNotificationData for the page to pick up.
                    val javascript = """
                        if (window.handleNotificationClick) {
                            window.handleNotificationClick({$jsData});
                        } else {
                            console.log('handleNotificationClick not ready, will retry...');
                            window._pendingNotificationData = {$jsData};
                        }
                    """.trimIndent()

                    webView.evaluateJavascript(javascript) { result ->
                        Log.d(TAG, "JavaScript 실행 결과: $result")
                    }
                }, 1000)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // One filter carries both actions that onReceive handles.
        val filter = IntentFilter("com.dratatia.wallet.LOAD_URL").apply { addAction("com.dratatia.wallet.RELOAD") }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets
            // broadcasts from other apps arrive.
            registerReceiver(urlReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(urlReceiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(urlReceiver)
    }

    private var backCallback: OnBackPressedCallback? = null

    private fun onPermissionDenied() {
        // 사용자가 권한을 거부한 경우 처리
        Toast.makeText(
            this,
            "요청한 권한을 허용해 주세요",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Runs only on API 33 and above; missing permissions go out in one combined request through
     * permissionLauncher, whose callback shows the toasts.
     */
    private fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            val required = mutableListOf<String>()

            // 카메라 권한 확인
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                required.add(Manifest.permission.CAMERA)
            }

            // Android 13 이상만 알림 권한 필요
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    required.add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            if (required.isNotEmpty()) {
                permissionLauncher.launch(required.toTypedArray())
            } else {
                onAllPermissionsGranted()
            }
        }
    }

    /**
     * Receives only requests made with ActivityCompat.requestPermissions, here the camera request
     * from onPermissionRequest, and not results from permissionLauncher. In the camera branch, one
     * denial shows a long toast and returns; if all are granted, the page reloads so it can
     * request the camera again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == FLAG_PERM_NOTIFICATIONS) {
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "알림 권한이 승인되었습니다.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "알림 권한을 승인해야합니다..", Toast.LENGTH_SHORT).show()
                }
            }
        } else if (requestCode == FLAG_PERM_CAMERA) {
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        this,
                        "일부 권한이 거부되었습니다. 앱 기능 사용에 제한이 있을 수 있습니다.",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }
            Toast.makeText(this, "필요한 모든 권한이 승인되었습니다.", Toast.LENGTH_SHORT).show()
            webView.reload()
        }
    }

    private fun onAllPermissionsGranted() {
    }

    /**
     * Request codes matched in onRequestPermissionsResult, so the two values must stay distinct.
     */
    val FLAG_PERM_CAMERA = 98
    val FLAG_PERM_NOTIFICATIONS = 99

    // 여러 권한 요청 결과 처리
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->

        for ((perm, granted) in permissions) {
            // Registering the launcher as a field initializer satisfies the rule that registration
            // happens before the activity is started. Denied entries produce no toast here.
            if (granted) {
                if (perm == Manifest.permission.CAMERA) {
                    Toast.makeText(this, "카메라 권한이 허용 되었습니다.", Toast.LENGTH_SHORT).show()
                }
                if (perm == Manifest.permission.POST_NOTIFICATIONS) {
                    Toast.makeText(this, "알림 권한이 허용 되었습니다.", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    private fun callJavascript() {
        // Evaluated with no callback, so any page-side error caused by a missing
        // showMessageFromAndroid is not seen natively.
        val callback = "showMessageFromAndroid('안드로이드에서 보낸 텍스트');"
        webView.evaluateJavascript(callback, null)
    }



    private fun saveAccessUUID(accessUUID: String) {
        // Stores the already-encrypted value; edit applies the write asynchronously.
        prefs.edit { putString("accessUUID", accessUUID) }
    }
    private fun clearUUID(){
        // clear() removes every key in auth_prefs, not just accessUUID.
        prefs.edit { clear() }
    }
    private fun getAccessUUID(): String? {
        return prefs.getString("accessUUID", null)
    }

    /**
     * JavaScript 인터페이스
     */
    inner class WebAppInterface {

        /**
         * Bridge methods run on a WebView background thread, which is why the UI-touching ones
         * post to runOnUiThread. This one returns an empty string when nothing is stored.
         */
        @JavascriptInterface
        fun GetUserUUID(): String {
            val encryptedUUID = getAccessUUID() ?: ""
            if (encryptedUUID.isNotEmpty()) {
                return aesDecrypt(encryptedUUID)
            }
            return ""
        }

        @JavascriptInterface
        fun SetUserUUID(uuid: String) {
            // Blank input is ignored, so page scripts cannot clear the UUID this way and must call
            // clearUserUUID instead.
            if (uuid.isNotBlank()) {
                val encryptedUUID = aesEncrypt(uuid)
                saveAccessUUID(encryptedUUID)
            }
        }

        @JavascriptInterface
        fun clearUserUUID() {
            runOnUiThread {
                clearUUID()
            }
        }

        @JavascriptInterface
        fun GetFireBaseToken(): String {

            // Returns an empty string until getFCMToken has saved a token at least once.
            return readFirebaseToken()
        }

        @JavascriptInterface
        fun requestFCMToken() {
            Log.d(TAG, "JavaScript requested FCM token")
            // Besides refreshing the stored copy, this pushes the token into the page through
            // setFCMToken when that function exists.
            runOnUiThread {
                getFCMToken()
            }
        }

        @JavascriptInterface
        fun appFinish() {
            finish()
        }

        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun sendValue(value: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "JS가 보낸 값: $value", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * FCM 토큰 가져오기 (메인 스레드에서 실행)
     */

    private fun getFCMToken() {
        // Without an executor, the completion listener runs on the main thread. The token is saved
        // to preferences before the WebView check, so GetFireBaseToken can see it even if the page
        // was never notified.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) {
                Log.w(TAG, "FCM Token 가져오기 실패", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Log.d(TAG, "FCM Token 수신")
            val prefs = getSharedPreferences("firebase", MODE_PRIVATE)
            prefs.edit { putString("firebaseToken", token) }
            Log.i(TAG, "FCM 토큰 저장 완료")

            // WebView 초기화 확인 후 전달
            if (!this::webView.isInitialized) {
                Log.w(TAG, "WebView가 아직 초기화되지 않았습니다")
                return@addOnCompleteListener
            }
            runOnUiThread {
                // The token is inserted between single quotes. The "javascript:" prefix is parsed
                // as a statement label by evaluateJavascript, so the script still runs.
                val jsCode = "javascript:if(window.setFCMToken){window.setFCMToken('$token');}"
                webView.evaluateJavascript(jsCode, null)

                Log.d(TAG, "FCM 토큰을 WebView로 전달 완료")
            }


        }
    }
}
