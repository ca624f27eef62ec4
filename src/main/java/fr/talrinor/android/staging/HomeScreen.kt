/*
 * Hosts the web app in a WebView embedded in Compose and links it to native features. RiderWebView
 * builds the WebView once. It attaches the two shared top-level clients and the JavaScript
 * interfaces, registers broadcast receivers that call page functions, and sends online or offline
 * state on every recomposition. HomeScreen creates the activity-result launcher that
 * mWebChromeClient uses for its file chooser, and routes the chosen or captured image back through
 * the stored fileChooserCallback. mWebViewClient redirects navigation, saves cookies, and starts
 * GPS. One second after each page finishes, it exchanges tokens with the page and the backend. The
 * lateinit fields on both clients must be set by RiderWebView before the WebView calls them.
 */
package fr.talrinor.android.staging

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.google.firebase.analytics.FirebaseAnalytics

import org.json.JSONTokener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Log tag for the relayed page console messages and for links that no app opens.
 */
private const val TAG = "WebView"
/**
 * One chrome client shared by every WebView built here. It keeps the chooser state between
 * onShowFileChooser and the launcher result that HomeScreen handles.
 */
private val mWebChromeClient = object : WebChromeClient() {
    // The "file:"-prefixed path of the latest camera capture file. HomeScreen falls back to it
    // when a result has no data URI. It keeps its value across choosers until a new capture file
    // replaces it.
    var mCameraPhotoPath: String? = null
    // RiderWebView assigns this in its factory. If a page opened a chooser before that, launch
    // would throw UninitializedPropertyAccessException.
    lateinit var launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
    // The callback of the pending chooser. HomeScreen's result handler always answers it, with an
    // empty array on cancel or when nothing usable comes back.
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Copies page console text to Logcat. The return value of super decides whether WebView
        // also handles the message itself.
        consoleMessage?.message()?.let { Log.d(TAG, it) }
        return super.onConsoleMessage(consoleMessage)
    }

    // Stores the callback, then launches a system chooser. Its main intent picks any openable
    // image, and its extra entries are the camera capture intent and the photo picker. Returning
    // true tells WebView that the callback will be answered later, through the launcher result.
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {

        fileChooserCallback = filePathCallback
        val intentOpenPictures = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        val chooserIntents = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intentOpenPictures)
            // This is null when the WebView has no context, when permissions were just requested,
            // or when the capture file could not be created. listOfNotNull then leaves the photo
            // picker as the only extra option.
            val takeOrChooseFileIntent =
                webView?.context?.let { pictureIntentSetup(it) }
            putExtra(
                Intent.EXTRA_INITIAL_INTENTS, listOfNotNull(
                    takeOrChooseFileIntent,
                    Intent(MediaStore.ACTION_PICK_IMAGES)
                ).toTypedArray()
            )
        }
        launcher.launch(chooserIntents)

        return true
    }

    // Returns a capture intent that writes to a new cache file, or null. If CAMERA, or
    // READ_MEDIA_IMAGES on API 33 and later, is not granted, it requests both and returns null.
    // The camera option therefore appears only in a later chooser, after the user grants them. The
    // cast requires the WebView's context to be an Activity.
    private fun pictureIntentSetup(context: Context): Intent? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            (context as Activity).requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                ),
                1001
            )
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_MEDIA_IMAGES
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                (context as Activity).requestPermissions(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES
                    ),
                    1002
                )
                return null
            }
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no camera app resolves, the plain intent is still returned, without EXTRA_OUTPUT.
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile(context)
                // The extra holds mCameraPhotoPath as it was before the reassignment below.
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
            } catch (ex: IOException) {
                Log.e("Failed", "Unable to create Image File", ex)
            }

            if (photoFile == null) {
                return null
            }
            // The "file:" prefix lets HomeScreen turn the path straight into a Uri with Uri.parse.
            mCameraPhotoPath = "file:" +
                    photoFile.absolutePath

            // The camera app writes the full image to this content URI. The authority is the
            // package name plus ".provider". getUriForFile throws IllegalArgumentException unless
            // a FileProvider with that authority covers the cache directory.
            takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(context, context.packageName + ".provider", photoFile)
            )
        }
        return takePictureIntent
    }

    // createTempFile already creates an empty, uniquely named "tmp_…png" file in the cache
    // directory, so createNewFile finds it present and returns false. deleteOnExit acts only when
    // the JVM exits normally.
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        val imageFile = File.createTempFile(
            "tmp_", ".png", context.cacheDir
        )
        imageFile.createNewFile()
        imageFile.deleteOnExit()
        return imageFile
    }

    // Answers geolocation prompts without asking the user. It allows access only when the origin's
    // host equals the app's content host. The third argument, true, makes WebView keep that
    // decision for later requests from the origin.
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)

        callback?.invoke(origin, origin?.let { Uri.parse(it).host } == "cdn.rider.example", true)
    }

    // Grants every requested resource, such as camera or microphone, to pages from the same
    // content host, and denies all other origins.
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request?.origin?.host == "cdn.rider.example") {
            request.grant(request.resources)
        } else {
            request?.deny()
        }
    }
}

/**
 * Process-wide Compose state. Any composable that reads its value recomposes when it changes.
 */
var loading: MutableState<Boolean> = mutableStateOf(false)

/**
 * One navigation client shared by all WebViews. RiderWebView fills its fields before the first
 * load, and onPageFinished depends on gpsManager and connection being set.
 */
private val mWebViewClient = object : WebViewClient() {
    // Copies the CookieManager cookies for the app path into shared preferences under "cookies".
    // When there are none, nothing is written and the earlier value stays.
    fun saveCookies(context: Context) {
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(context)
        val cookies = CookieManager.getInstance().getCookie("https://cdn.rider.example/mobile/app")
        if (cookies != null) {
            sharedPreferencesManager.saveValue("cookies", cookies)
        }
    }

    // Read in the delayed task after each page finishes. If it is null, the nativeAppStarted call
    // is skipped.
    var tokenViewModel: TokenViewModel? = null
    lateinit var gpsManager: GPSManager
    // The latest connectivity state, written by RiderWebView's factory and update blocks. The
    // delayed task reads it to tell the page whether it is online.
    lateinit var connection: ConnectionState
    var navHostController: NavHostController? = null

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        Logger.instance.log("Should Override Url Loading : ${request?.url}")

        if (request?.url.toString()
                .contains("https://cdn.rider.example/mobile/auth/${BuildConfig.AUTH_VERSION}/home?reason=")
        ) {
            // All cookies for every site are removed before the login entry page is loaded again.
            CookieManager.getInstance().removeAllCookies {}
            view?.loadUrl("https://cdn.rider.example/mobile/auth/${BuildConfig.AUTH_VERSION}/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel")

        } else if (request?.url.toString().contains("https://cdn.rider.example/mobile/auth")) {
            CookieManager.getInstance().removeAllCookies {}
            view?.loadUrl("https://cdn.rider.example/mobile/auth/${BuildConfig.AUTH_VERSION}/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel")
        } else if (request?.url.toString().contains("https://cdn.rider.example/mobile/app")) {
            // App and tracking URLs both lead to the versioned app entry page. For example, a 24
            // dp status bar gives statusBarHeight=32.
            view?.loadUrl("https://cdn.rider.example/mobile/app/${BuildConfig.WEBAPP_VERSION}/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel")
        } else if (request?.url.toString().contains("https://cdn.rider.example/tracking_mobile")) {
            view?.loadUrl("https://cdn.rider.example/mobile/app/${BuildConfig.WEBAPP_VERSION}/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel")
        } else if (request?.url.toString().contains("tel://")
        ) {
            if (ContextCompat.checkSelfPermission(
                    view!!.context,
                    Manifest.permission.CALL_PHONE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val intent = Intent(Intent.ACTION_CALL, request!!.url)
                ContextCompat.startActivity(view.context, intent, null)
            } else {
                AlertDialog.Builder(view.context, R.style.DefaultAlertDialog).apply {
                    setTitle(view.context.getString(R.string.homescreen_phone_permission_title))
                    setMessage(view.context.getString(R.string.homescreen_phone_permission_message))
                    setPositiveButton("Ok") { _, _ -> }
                    show()
                }
            }
        } else {
            // Any other link, including other sites, leaves the WebView for whichever app handles
            // ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, request?.url)
            // A link that no installed app opens is dropped.
            try {
                ContextCompat.startActivity(view!!.context, intent, null)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No app opens ${request?.url}", e)
            }
        }
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.instance.log("Page Started : $url")

    }

    // For each finished page, this saves cookies, starts GPS or resends the last location, and
    // replaces console.log, trace and warn. It then schedules the token and state exchange one
    // second later.
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        view?.context?.let { saveCookies(it) }
        Logger.instance.log("Page Finished : $url")

        if (gpsManager.isStarted) {
            gpsManager.sendLastLocation();
        } else {
            gpsManager.startGPS()
        }
        // The injected functions turn object arguments into JSON and join all arguments with
        // spaces. For example, console.log("a", {b:1}) sends 'a {"b":1}' to
        // window.log.receiveMessage, the "log" interface added in RiderWebView. Output logged
        // before this point still goes through onConsoleMessage.
        view?.evaluateJavascript(
            """// Override console.log to send log messages to the native code
console.log = function (...args) {
    // Convert objects to strings using JSON.stringify
    const formattedArgs = args.map((arg) => (typeof arg === 'object' ? JSON.stringify(arg) : arg));
    // Join the formatted arguments into a single string with a space between each argument
    const message = formattedArgs.join(' ');
    // Output the message to the console
    window?.log.receiveMessage(message);
};""", null
        )
        view?.evaluateJavascript(
            """// Override console.log to send log messages to the native code
console.trace = function (...args) {
    // Convert objects to strings using JSON.stringify
    const formattedArgs = args.map((arg) => (typeof arg === 'object' ? JSON.stringify(arg) : arg));
    // Join the formatted arguments into a single string with a space between each argument
    const message = formattedArgs.join(' ');
    // Output the message to the console
    window?.log.receiveMessage(message);
};""", null
        )
        view?.evaluateJavascript(
            """// Override console.log to send log messages to the native code
console.warn = function (...args) {
    // Convert objects to strings using JSON.stringify
    const formattedArgs = args.map((arg) => (typeof arg === 'object' ? JSON.stringify(arg) : arg));
    // Join the formatted arguments into a single string with a space between each argument
    const message = formattedArgs.join(' ');
    // Output the message to the console
    window?.log.receiveMessage(message);
};""", null
        )
        // Handler() binds to the Looper of the calling thread, which is the main thread for
        // WebView callbacks. The 1000 ms delay gives the page time to define its window.nativeApp*
        // functions. Each call is guarded by typeof, so a missing function only logs a console
        // error.
        Handler().postDelayed({
            val token = tokenViewModel?.getToken()
            if (token != null) {
                if (token.isNotEmpty()) {
                    // "NativeAppStarted" defaults to true and is saved as false after the call.
                    // nativeAppStarted therefore runs once per stored preferences, and only when
                    // the view model holds a non-empty token. The !! throws if the view or its
                    // context is null.
                    val sharedPreferencesManager = view?.context?.let {
                        SharedPreferencesManager.getInstance(it)
                    }
                    if (sharedPreferencesManager!!.getValue(
                            "NativeAppStarted",
                            true
                        )
                    ) {
                        view?.evaluateJavascript(
                            "if (typeof window.nativeAppStarted === 'function') { window.nativeAppStarted(); } else { console.error('window.nativeAppStarted is not defined or is not a function'); }",
                            null
                        )
                        sharedPreferencesManager.saveValue(
                            "NativeAppStarted",
                            false
                        )
                    }
                }
            }


            // Asks the page for its token. The result is a JSON literal, so "\"abc\"" becomes abc,
            // while "null" or any value that is not a string becomes null.
            view?.evaluateJavascript(
                "if (typeof window.nativeAppGetToken === 'function') { window.nativeAppGetToken(); } else { console.error('window.nativeAppGetToken is not defined or is not a function'); }"
            ) { result ->
                // The page's answer is JSON: the token as a string, or null when it gives none
                val token = JSONTokener(result).nextValue() as? String
                val sharedPreferencesManager = SharedPreferencesManager.getInstance(view.context)
                val fcmToken = sharedPreferencesManager.getValue("fcmToken", "") ?: ""
                // Without a stored FCM token there is nothing to register, so the exchange stops
                // here.
                if (fcmToken.isEmpty()) {
                    return@evaluateJavascript
                }
                // An empty stored "oldFcmToken" becomes null, so the request names no earlier
                // token.
                var oldFcmToken: String? = sharedPreferencesManager.getValue("oldFcmToken", "") ?: ""
                if (oldFcmToken!!.isEmpty()) {
                    oldFcmToken = null
                }
                val data = FCMTokenRequest(
                    token = fcmToken,
                    old_token = oldFcmToken,
                )

                if (token != null) {
                    if (token.isNotEmpty()) {
                        // Fetches the user properties for the page's token and copies each one to
                        // Firebase Analytics as a string. It then sends the FCM token to the
                        // backend. Afterwards both "fcmToken" and "oldFcmToken" hold the current
                        // token, so the next request gives it as old_token. Each run uses a new
                        // Job that nothing here cancels.
                        CoroutineScope(Job() + Dispatchers.Main).launch {
                            val api = Api(context = view.context);
                            val firebaseAnalytics = FirebaseAnalytics.getInstance(view.context)
                            val userProperties: Map<String, Any>? = api.userProperties(token)
                            Logger.instance.log("User properties : $userProperties")
                            userProperties?.forEach { key, value ->
                                firebaseAnalytics.setUserProperty(key, value.toString())
                            }
                            api.updateDeviceToken(token = token, fcmTokenRequest = data)
                            sharedPreferencesManager.saveValue("fcmToken", fcmToken)
                            sharedPreferencesManager.saveValue("oldFcmToken", fcmToken)
                        }
                    }
                }
            }


            // foregroundReceiver in RiderWebView listens for this action, so the page's
            // nativeAppForeground also runs after every load.
            val intent = Intent("NativeAppForeground")
            view?.context?.sendBroadcast(intent);
            // This is the value stored on the client, which RiderWebView's update block last set.
            if (connection == ConnectionState.Available) {
                view?.evaluateJavascript(
                    "if (typeof window.nativeAppOnline === 'function') { window.nativeAppOnline(); } else { console.error('window.nativeAppOnline is not defined or is not a function'); }",
                    null
                );
            } else {
                view?.evaluateJavascript(
                    "if (typeof window.nativeAppOffline === 'function') { window.nativeAppOffline(); } else { console.error('window.nativeAppOffline is not defined or is not a function'); }",
                    null
                );
            }


        }, 1000)
    }

    // Load errors are only written to Logger. Super keeps WebView's default handling.
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Logger.instance.log(error.toString())
    }
}

/**
 * Registers the result launcher that completes mWebChromeClient's file chooser, then shows the app
 * entry page in RiderWebView. The result sets what fileChooserCallback receives, in this order:
 * the data URI from a picker; else the saved camera file path; else a thumbnail bitmap from the
 * "data" extra, stored in MediaStore and passed by its URI; else an empty array. A cancelled or
 * failed result also sends an empty array, so the page's file input always gets an answer.
 */
@Composable
fun HomeScreen(
    navHostController: NavHostController,
    tokenViewModel: TokenViewModel
) {
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                if (data.dataString != null) {
                    val dataUri = data.dataString!!
                    val parsedDataUri = arrayOf(Uri.parse(dataUri))
                    mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                } else if (mWebChromeClient.mCameraPhotoPath != null) {
                    val photoPath = mWebChromeClient.mCameraPhotoPath
                    val parsedDataUri = arrayOf(Uri.parse(photoPath!!))
                    mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                } else if (data.hasExtra("data")) {
                    val bitmap: Bitmap? = data.getParcelableExtra("data")
                    if (bitmap != null) {
                        val bytes = ByteArrayOutputStream()
                        val context = tokenViewModel.context
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                        // insertImage stores the bitmap in the shared image collection and returns
                        // its content URI as a string. The context comes from the view model.
                        val path = MediaStore.Images.Media.insertImage(
                            context?.contentResolver, bitmap, "Rider_image", null
                        )
                        val parsedDataUri = arrayOf(Uri.parse(path))
                        mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                    }
                } else {
                    val parsedDataUri = emptyArray<Uri>()
                    mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                }
            } else {
                // Some camera apps return no Intent when they write to EXTRA_OUTPUT, so the saved
                // path is used here.
                if (mWebChromeClient.mCameraPhotoPath != null) {
                    val photoPath = mWebChromeClient.mCameraPhotoPath
                    val parsedDataUri = arrayOf(Uri.parse(photoPath!!))
                    mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                } else {
                    val parsedDataUri = emptyArray<Uri>()
                    mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
                }
            }
        } else {
            val parsedDataUri = emptyArray<Uri>()
            mWebChromeClient.fileChooserCallback?.onReceiveValue(parsedDataUri)
        }
    }
    RiderWebView(
        "https://cdn.rider.example/mobile/app/${BuildConfig.WEBAPP_VERSION}/index.html?statusBarHeight=${getStatusBarHeight()}&app=marcel",
        navHostController, tokenViewModel, launcher
    )
}

/**
 * Starts from the current connectivity state and updates the State each time the flow emits.
 * Collection stops when the caller leaves the composition.
 */
@Composable
fun connectivityStatus(): State<ConnectionState> {
    val context = LocalContext.current
    return produceState(initialValue = context.getCurrentConnectivityState()) {
        context.observeConnectivityAsFlow().collect { value = it }
    }
}

@Preview
@Composable
fun HomeScreenPreview() {
    // The preview builds a TokenViewModel from the preview context and lifecycle.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    HomeScreen(
        rememberNavController(),
        TokenViewModel(
            context,
            lifecycleOwner.lifecycle
        )
    )

}

/**
 * Reads the system status bar height in pixels, converts it to dp, rounds up and adds 8. For
 * example, 70 px at density 2.75 gives 25.45 dp, which rounds up to 26 and returns 34. If the
 * resource is missing, getIdentifier gives 0 and getDimensionPixelSize throws
 * Resources.NotFoundException.
 */
fun getStatusBarHeight(): Int {
    val r = Resources.getSystem()
    val heightPx = r.getDimensionPixelSize(r.getIdentifier("status_bar_height", "dimen", "android"))
    val heightDp = heightPx / r.displayMetrics.density
    return ceil(heightDp.toDouble()).roundToInt() + 8
}

/**
 * Creates and configures the WebView once in the factory, ties its receivers to the view's
 * lifetime, and sends connectivity changes to the page. The shared clients get their fields here
 * before the first loadUrl. Any later WebView overwrites the values left by an earlier one.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RiderWebView(
    url: String,
    navHostController: NavHostController,
    tokenViewModel: TokenViewModel,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // The delegated read means every connectivity change recomposes this function and runs update.
    val connection by connectivityStatus()
    // remember keeps the list across recompositions, so onRelease unregisters exactly the
    // receivers that the factory registered.
    val receivers = remember { mutableListOf<BroadcastReceiver>() }
    AndroidView(
        modifier = Modifier
            .padding(0.dp, 0.dp, 0.dp, 38.dp)
            .zIndex(1f),
        factory = { context ->

            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                mWebViewClient.navHostController = navHostController
                mWebViewClient.tokenViewModel = tokenViewModel;
                // This is the state at creation time. The update block keeps it current
                // afterwards.
                mWebViewClient.connection = connection
                webViewClient = mWebViewClient
                mWebChromeClient.launcher = launcher
                webChromeClient = mWebChromeClient
                // The page reaches each object as window plus the given name, for example
                // window.log, which the console overrides in onPageFinished call.
                addJavascriptInterface(DevJSInterface(context), "dev")
                addJavascriptInterface(LoadingJSInterface(context), "finishLoading")
                addJavascriptInterface(LogJSInterface(context), "log")
                addJavascriptInterface(RefreshTokenJSInterface(tokenViewModel), "refreshToken")
                addJavascriptInterface(StatusbarJSInterface(context), "statusBar")
                addJavascriptInterface(AskLocationJSInterface(context), "askLocation")
                addJavascriptInterface(BlobJavaScriptInterface(context), "blobAndroid")

                // Cookies are accepted, including third-party cookies for this WebView.
                // saveCookies later copies the app path's cookies to preferences.
                val manager = CookieManager.getInstance()
                manager.setAcceptCookie(true)
                manager.setAcceptThirdPartyCookies(this, true)

                // The user agent carries the app's version name and code.
                settings.userAgentString =
                    "RiderApp/WebView/Android/${BuildConfig.VERSION_NAME}/${BuildConfig.VERSION_CODE}"
                settings.domStorageEnabled = true

                // JavaScript is needed for the injected console overrides, the nativeApp* calls
                // and the interfaces above.
                settings.javaScriptEnabled = true
                settings.allowContentAccess = true
                settings.allowFileAccess = true
                settings.databaseEnabled = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.setGeolocationEnabled(true)
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.useWideViewPort = true
                settings.setSupportMultipleWindows(true)
                settings.loadWithOverviewMode = true
                settings.pluginState = WebSettings.PluginState.ON


                // Loads deeplink URLs broadcast to the app
                val broadcastReceiver = object : BroadcastReceiver() {
                    // Loads the URL from the "deeplink" extra in this WebView. A missing or empty
                    // extra is ignored.
                    override fun onReceive(context: Context, intent: Intent) {
                        if (intent.hasExtra("deeplink")) {
                            val url = intent.getStringExtra("deeplink")
                            if (url == null || url.isEmpty()) {
                                return
                            }
                            loadUrl(url)
                        }
                    }
                }

                // Register the receiver
                val filter = IntentFilter("OPEN_URL_FROM_DEEPLINK")
                // Not exported, so only this app or the system can deliver these deeplinks.
                ContextCompat.registerReceiver(
                    this.context,
                    broadcastReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                val notificationReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        evaluateJavascript(
                            "if (typeof window.nativeAppNotification === 'function') { window.nativeAppNotification(); } else { console.error('window.nativeAppNotification is not defined or is not a function'); }",
                            null
                        );
                    }
                }
                // Exported, so any app that sends "NativeAppNotification" triggers the page
                // function.
                ContextCompat.registerReceiver(
                    this.context,
                    notificationReceiver,
                    IntentFilter("NativeAppNotification"),
                    ContextCompat.RECEIVER_EXPORTED
                )


                val foregroundReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        evaluateJavascript(
                            "if (typeof window.nativeAppForeground === 'function') { window.nativeAppForeground(); } else { console.error('window.nativeAppForeground is not defined or is not a function'); }",
                            null
                        );
                    }
                }
                // Also receives the broadcast that mWebViewClient sends one second after each page
                // finishes.
                ContextCompat.registerReceiver(
                    this.context,
                    foregroundReceiver,
                    IntentFilter("NativeAppForeground"),
                    ContextCompat.RECEIVER_EXPORTED
                )

                val backgroundReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // The last location is sent before the page hears that the app went to the
                        // background.
                        mWebViewClient.gpsManager.sendLastLocation();
                        evaluateJavascript(
                            "if (typeof window.nativeAppBackground === 'function') { window.nativeAppBackground(); } else { console.error('window.nativeAppBackground is not defined or is not a function'); }",
                            null
                        );
                    }
                }
                ContextCompat.registerReceiver(
                    this.context,
                    backgroundReceiver,
                    IntentFilter("NativeAppBackground"),
                    ContextCompat.RECEIVER_EXPORTED
                )

                // Kept for onRelease, which unregisters them with the WebView's context.
                receivers += listOf(broadcastReceiver, notificationReceiver, foregroundReceiver, backgroundReceiver)

                // Must be set before loadUrl, because onPageFinished reads gpsManager as soon as
                // the first page ends.
                mWebViewClient.gpsManager = GPSManager(this.context, this)


                loadUrl(url)
            }
        },
        // The receivers end with the WebView.
        onRelease = { webView -> receivers.forEach { webView.context.unregisterReceiver(it) } },
        update = { webView ->
            mWebViewClient.connection = connection
            if(connection == ConnectionState.Available) {
                // update runs after the factory and again on each recomposition. The page
                // therefore hears its online or offline state at creation and on every
                // connectivity change.
                webView.evaluateJavascript(
                    "if (typeof window.nativeAppOnline === 'function') { window.nativeAppOnline(); } else { console.error('window.nativeAppOnline is not defined or is not a function'); }",
                    null
                );
            } else{
                webView.evaluateJavascript(
                    "if (typeof window.nativeAppOffline === 'function') { window.nativeAppOffline(); } else { console.error('window.nativeAppOffline is not defined or is not a function'); }",
                    null
                );
            }

        }

    )

}
