/*
 * Shows the lab web page in an embedded WebView, signed in through a session cookie that is
 * written before the first load. Remembered state holds the WebView, a loading flag and a
 * navigation counter, and the client callbacks update all three. These values drive the progress
 * spinner and decide whether a back press steps through page history. The top-bar back button
 * leaves the screen through onBackClick only once no history remains. On disposal the view is
 * stopped and destroyed, and with a null token only a message is shown.
 */
package ru.gallanor.tai.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ru.gallanor.tai.BuildConfig
import ru.gallanor.tai.data.api.RetrofitClient
import ru.gallanor.tai.ui.components.TaiTopAppBar
import ru.gallanor.tai.ui.localization.LocalizedText

@Composable
fun AdminWebScreen(
    sessionToken: String?,
    onBackClick: () -> Unit,
    onOpenDrawer: () -> Unit = {},
    showDrawerButton: Boolean = true
) {
    // Assigned inside the factory so that back handling and disposal can reach the view. It is
    // null before the factory runs and again after disposal.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Starts true so the spinner shows while the cookie is still being written, before any page
    // has started.
    var isLoading by remember { mutableStateOf(true) }
    var navigationVersion by remember { mutableIntStateOf(0) }
    // Reading navigationVersion makes canGoBack recompute after every navigation.
    val canGoBack = navigationVersion >= 0 && webView?.canGoBack() == true

    // Enabled only while the page has history. Otherwise the system back press passes to the
    // enclosing dispatcher.
    BackHandler(enabled = canGoBack) {
        webView?.goBack()
    }

    // Keyed on Unit, so it is set up once per entry into composition. Clearing the reference
    // afterwards makes the null-safe goBack calls do nothing.
    DisposableEffect(Unit) {
        onDispose {
            webView?.apply {
                stopLoading()
                destroy()
            }
            webView = null
        }
    }

    Scaffold(
        topBar = {
            TaiTopAppBar(
                title = "T-AI Lab",
                navigationIcon = {
                    IconButton(
                        onClick = { if (canGoBack) webView?.goBack() else onBackClick() },
                        content = ComposableSingletonsAdminWebScreenKt.backIcon,
                    )
                },
                actions = {
                    if (showDrawerButton) {
                        IconButton(onClick = onOpenDrawer, content = ComposableSingletonsAdminWebScreenKt.menuIcon)
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Without a token no WebView is created, so canGoBack stays false and the top-bar back
            // button calls onBackClick.
            if (sessionToken == null) {
                LocalizedText(text = "Сессия истекла. Войдите заново.")
            } else {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context: Context ->
                        WebView.setWebContentsDebuggingEnabled(false)
                        WebView(context).apply {
                            webView = this
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                allowFileAccess = false
                                allowContentAccess = false
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                userAgentString = "$userAgentString TaiAndroidApp/${BuildConfig.VERSION_NAME}"
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { isLoading = true }
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    isLoading = false
                                    // One navigation can raise the counter in both callbacks. Only
                                    // the change matters, because the change is what recomputes
                                    // canGoBack.
                                    navigationVersion += 1
                                }
                                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                    navigationVersion += 1
                                }
                            }
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            val cookie = "tai_session=$sessionToken; Path=/; Secure; HttpOnly; SameSite=Lax"
                            // The page loads only in this callback, after the cookie is stored and
                            // flushed, so the first request already carries the session. post
                            // queues loadUrl on the view's own thread.
                            cookieManager.setCookie(RetrofitClient.BASE_URL, cookie) {
                                cookieManager.flush()
                                post { loadUrl(LAB_URL) }
                            }
                        }
                    }
                )
                // Drawn after the AndroidView in the centered Box, so the spinner sits over the
                // middle of the page.
                if (isLoading) CircularProgressIndicator()
            }
        }
    }
}

/**
 * Built by appending "lab" to the same base URL the cookie is set for, so the page request matches
 * the cookie's host.
 */
private val LAB_URL = RetrofitClient.BASE_URL + "lab"
