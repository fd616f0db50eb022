/*
 * Drives MainActivity under Robolectric and checks its WebView setup, the page bridge registered
 * as "bigbang", push-token handoff, notification intents, back-press exit, runtime permission
 * requests and broadcast-driven navigation. Every test starts with launch, which grants the listed
 * permissions before building the activity so the startup check already sees them, then idles the
 * main looper so posted work runs. Permission dialogs are answered by feeding the activity a
 * result intent in the same shape the system returns. Delayed behaviour is checked by idling the
 * looper for set durations and reading what the WebView shadow last loaded or evaluated.
 */
package com.dratatia.wallet

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Page the activity is expected to load at start, and again when a LOAD_URL broadcast carries no
 * url.
 */
private const val HOME = "https://app-home.example"
/**
 * Extra keys of the system permission-request intent: the requested names go out under NAMES, and
 * the grant codes come back under RESULTS in the same order.
 */
private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters re-read on each access, so they follow the controller created by the latest launch.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * Throws a ClassCastException if the object registered as "bigbang" is not a WebAppInterface.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("bigbang") as MainActivity.WebAppInterface

    private fun launch(intent: Intent? = null, vararg granted: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        // setup takes the activity through create, start and resume, so startup permission checks
        // and the first page load happen here.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    /**
     * Runs every task due within the given time and advances the clock; with ZERO, only tasks
     * already due run.
     */
    private fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun prefs(name: String) = activity.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** 대기 중인 권한 요청에 시스템처럼 응답하고, 요청된 권한 목록을 돌려준다 */
    private fun answerPermissions(vararg results: Int): Array<String> {
        // Taking the request removes it, so a later call only sees a request started after this
        // one.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra(NAMES)!!
        // Result codes follow PackageManager, where 0 is granted and -1 is denied, and they pair
        // by index with names.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
        idle()
        return names
    }

    /**
     * The apostrophe in assetId lets the launch test check that the value reaches the script
     * unchanged inside double-quoted JSON.
     */
    private fun notification(type: String) =
        Intent().putExtra("type", type).putExtra("action", "open_asset_detail").putExtra("assetId", "it's 7")

    @Test
    fun launchConfiguresWebViewAndLoadsHome() {
        launch()
        assertNotNull(activity.findViewById(R.id.main))
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.cacheMode)
        assertTrue(settings.userAgentString.startsWith("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode) // HTTPS 페이지에서 HTTP 스크립트 차단
        assertFalse(settings.supportZoom())
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(shadowOf(webView).getJavascriptInterface("bigbang"))
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        // The push token is handed to the page as soon as the activity launches.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("javascript:if(window.setFCMToken)"))
        // No permissions were granted, so startup leaves a permission request pending.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun userUuidIsKeptEncryptedAndCleared() {
        launch()
        bridge.SetUserUUID("3f2a-uuid")
        val stored = prefs("auth_prefs").getString("accessUUID", null)
        assertNotNull(stored)
        // The stored value must not hold the plain UUID.
        assertFalse(stored!!.contains("3f2a-uuid"))
        assertEquals("3f2a-uuid", bridge.GetUserUUID())
        bridge.clearUserUUID()
        // Once cleared, the getter returns an empty string, not null.
        assertEquals("", bridge.GetUserUUID())
    }

    @Test
    fun blankUserUuidIsNotKept() {
        launch()
        bridge.SetUserUUID("  ")
        assertFalse(prefs("auth_prefs").contains("accessUUID"))
        assertEquals("", bridge.GetUserUUID())
    }

    @Test
    fun pushTokenIsSavedAndHandedToPage() {
        launch()
        val token = prefs("firebase").getString("firebaseToken", "")!!
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.setFCMToken('$token')"))
        assertEquals(token, bridge.GetFireBaseToken())
        // Clearing the saved token and running another script means the next two assertions pass
        // only if requestFCMToken fetches the token again and sends it to the page again.
        prefs("firebase").edit().clear().commit()
        webView.evaluateJavascript("other()", null)
        bridge.requestFCMToken()
        idle()
        assertEquals(token, bridge.GetFireBaseToken())
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.setFCMToken('$token')"))
    }

    @Test
    fun pageControlsThroughBridge() {
        launch()
        bridge.showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        bridge.sendValue("42")
        assertEquals("JS가 보낸 값: 42", ShadowToast.getTextOfLatestToast())
        bridge.appFinish()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationTapAtLaunchReachesPage() {
        launch(notification("transaction"))
        // At 900 ms the script has not run yet, but by 1000 ms it has, so the delay falls in that
        // window.
        idle(Duration.ofMillis(900))
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("handleNotificationClick"))
        idle(Duration.ofMillis(100))
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("window.handleNotificationClick({"))
        assertTrue(script.contains("window._pendingNotificationData = {"))
        assertTrue(script.contains("\"assetId\": \"it's 7\""))
        assertTrue(script.contains("\"type\": \"transaction\""))
    }

    @Test
    fun newIntentReachesPageOnlyForTransactionNotification() {
        launch()
        val before = shadowOf(webView).lastEvaluatedJavascript
        // A marketing notification is ignored even after 2 s, while a transaction notification
        // reaches the page within 1 s.
        controller.newIntent(notification("marketing"))
        idle(Duration.ofSeconds(2))
        assertEquals(before, shadowOf(webView).lastEvaluatedJavascript)
        controller.newIntent(notification("transaction"))
        idle(Duration.ofSeconds(1))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"action\": \"open_asset_detail\""))
    }

    @Test
    fun secondBackPressWithinTwoSecondsFinishes() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("앱을 종료하려면 뒤로 가기를 한 번 더 눌러주세요", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPressAfterTwoSecondsWarnsAgain() {
        launch()
        activity.onBackPressedDispatcher.onBackPressed()
        Thread.sleep(2100) // 앱은 System.currentTimeMillis()를 읽으며, Robolectric은 이 시간을 실제 시간 그대로 둔다
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // A second warning toast shows that the late press restarted the two-second window.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun startupAsksMissingPermissionsInOneRequest() {
        launch()
        // Two codes answer the two requested names, and both grant.
        val asked = answerPermissions(0, 0)
        // Camera and notifications are asked in one request, in that order.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), asked)
        assertTrue(ShadowToast.showedToast("카메라 권한이 허용 되었습니다."))
        assertTrue(ShadowToast.showedToast("알림 권한이 허용 되었습니다."))
    }

    @Test
    fun startupAsksNothingWhenBothGranted() {
        launch(null, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    /**
     * Records what the activity grants; deny does nothing, so a request that is never granted
     * keeps granted as null.
     */
    private class PageRequest : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin() = android.net.Uri.parse(HOME)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() {}
    }

    /** 알림 권한만 허용된 상태로 실행하고, 시작 시 카메라 권한 요청은 거부로 응답한다 */
    private fun pageAsksCamera(): PageRequest {
        launch(null, Manifest.permission.POST_NOTIFICATIONS)
        // Notifications are already granted, so startup asks only for the camera, and this denies
        // it.
        answerPermissions(-1)
        val request = PageRequest()
        shadowOf(webView).webChromeClient!!.onPermissionRequest(request)
        // peek leaves the request pending, so the caller's answerPermissions can still take it.
        assertEquals(98, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
        return request
    }

    @Test
    fun pageCameraRequestAsksCameraAndReloadsOnGrant() {
        val request = pageAsksCamera()
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), answerPermissions(0))
        assertEquals("필요한 모든 권한이 승인되었습니다.", ShadowToast.getTextOfLatestToast())
        // On grant the activity reloads the page and never calls grant on the original request.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertNull(request.granted)
    }

    @Test
    fun pageCameraRequestDeniedDoesNotReload() {
        pageAsksCamera()
        answerPermissions(-1)
        assertEquals("일부 권한이 거부되었습니다. 앱 기능 사용에 제한이 있을 수 있습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun pageCameraRequestGrantedWhenCameraGranted() {
        launch(null, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val request = PageRequest()
        shadowOf(webView).webChromeClient!!.onPermissionRequest(request)
        // With the camera already granted, the request is granted exactly as asked and no dialog
        // is opened.
        assertArrayEquals(request.resources, request.granted)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun pageConsoleIsLogged() {
        launch()
        shadowOf(webView).webChromeClient!!.onConsoleMessage(
            ConsoleMessage("ready", "https://app-home.example/app.js", 12, ConsoleMessage.MessageLevel.LOG))
        // Console lines are logged as "message -- From line N of source".
        assertEquals("ready -- From line 12 of https://app-home.example/app.js",
            ShadowLog.getLogsForTag("Web-Console").last().msg)
    }

    @Test
    fun broadcastsLoadAndReloadOnlyWhileInFront() {
        launch()
        activity.sendBroadcast(Intent("com.dratatia.wallet.LOAD_URL").putExtra("url", "https://app-home.example/assets"))
        activity.sendBroadcast(Intent("com.dratatia.wallet.RELOAD"))
        idle()
        assertEquals("https://app-home.example/assets", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // After pause both broadcasts are ignored, so the URL and the reload count stay as they
        // were.
        controller.pause()
        activity.sendBroadcast(Intent("com.dratatia.wallet.LOAD_URL").putExtra("url", "https://app-home.example/other"))
        activity.sendBroadcast(Intent("com.dratatia.wallet.RELOAD"))
        idle()
        assertEquals("https://app-home.example/assets", shadowOf(webView).lastLoadedUrl)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun loadUrlBroadcastWithoutUrlLoadsHome() {
        launch()
        webView.loadUrl("https://app-home.example/assets")
        activity.sendBroadcast(Intent("com.dratatia.wallet.LOAD_URL"))
        idle()
        // A LOAD_URL broadcast without a url falls back to HOME, replacing the page loaded just
        // before it.
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
    }
}
