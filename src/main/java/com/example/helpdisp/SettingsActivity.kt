/*
 * Lets the user bind launchable apps to six numbered slots and switch launch-on-unlock on or off,
 * keeping every choice in the "HelpDispPrefs" SharedPreferences. SettingsActivity copies those
 * preferences into Compose state objects that SettingsScreen reads, and updates the state after
 * each write so the screen recomposes. Picking a slot starts AppListActivity, which writes the
 * "app_for_digit_N" key itself and returns RESULT_OK, after which the activity reloads all slots.
 * Turning launch-on-unlock on first checks the overlay permission and, on Android 13 and later,
 * the notification permission, and only then starts UnlockService.
 */
package com.example.helpdisp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.example.helpdisp.ui.theme.HelpDispTheme

class SettingsActivity : ComponentActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Maps slot digit to package name; only slots with a stored key appear, so an empty map means
     * no slot is assigned.
     */
    private val selectedAppsState = mutableStateOf<Map<Int, String>>(emptyMap())
    private val launchOnUnlockState = mutableStateOf(false)
    private val voiceEnabledState = mutableStateOf(false) // 音声ON/OFF状態
    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started. Any result other than RESULT_OK, such as leaving the list with the
     * back arrow, leaves the slots as they were.
     */
    private val appSelectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadSelectionsFromPrefs()
        }
    }

    // 通知権限リクエスト用のランチャー
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            startUnlockService()
        } else {
            // A refusal goes through stopUnlockService, which also writes false to
            // "launch_on_unlock", so the switch drops back to off.
            stopUnlockService()
        }
    }

    // 権限設定画面からの結果を受け取るためのランチャー
    private val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 設定画面から戻ってきたら、もう一度権限をチェック
        if (Settings.canDrawOverlays(this)) {
            // Granting the overlay permission is not enough on its own; the notification check
            // still runs before the service starts.
            checkNotificationPermissionAndStartService()
        } else {
            // まだ許可されていなければスイッチをOFFに戻す
            stopUnlockService()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppListActivity and UnlockReceiver open the same file name; all three must agree, or the
        // slots and the unlock flag are not seen.
        sharedPreferences = getSharedPreferences("HelpDispPrefs", Context.MODE_PRIVATE)

        // The state is filled before setContent, so the first frame already shows the stored
        // values.
        loadSelectionsFromPrefs()
        // Both flags read as false when their key was never written.
        launchOnUnlockState.value = sharedPreferences.getBoolean("launch_on_unlock", false)
        voiceEnabledState.value = sharedPreferences.getBoolean("voice_enabled", false)

        setContent {
            HelpDispTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF000033)) {
                    SettingsScreen(
                        currentSelections = selectedAppsState.value,
                        onSelectApp = { digit ->
                            val intent = Intent(this, AppListActivity::class.java).apply {
                                // AppListActivity reads this extra with a default of -1; here the
                                // digit is 0 to 5, coming from SettingsScreen's slot rows.
                                putExtra("digit", digit)
                            }
                            appSelectionLauncher.launch(intent)
                        },
                        onDeleteApp = { digit ->
                            sharedPreferences.edit().remove("app_for_digit_$digit").apply()
                            loadSelectionsFromPrefs()
                        },
                        onNavigateBack = { finish() },
                        launchOnUnlock = launchOnUnlockState.value,
                        onToggleLaunchOnUnlock = { enabled ->
                            if (enabled) {
                                // The launchOnUnlock state is not set here. The overlay result
                                // comes back through overlayPermissionLauncher, and the switch
                                // changes only when startUnlockService or stopUnlockService runs
                                // later.
                                if (!Settings.canDrawOverlays(this)) {
                                    val intent = Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:$packageName")
                                    )
                                    overlayPermissionLauncher.launch(intent) // ランチャーを使用
                                } else {
                                    checkNotificationPermissionAndStartService()
                                }
                            } else {
                                // Switching off needs no permission check.
                                stopUnlockService()
                            }
                        },
                        voiceEnabled = voiceEnabledState.value,
                        onToggleVoice = { enabled ->
                            sharedPreferences.edit { putBoolean("voice_enabled", enabled) }
                            voiceEnabledState.value = enabled
                        },
                        onOpenVoicevox = {
                            // 使い方ページを開く
                            val url = "https://vendor.example/helpdisp/"
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        },
                        onOpenPrivacyPolicy = {
                            // プライバシーポリシーを開く
                            val url = "https://vendor.example/privacypolicy_app"
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    )
                }
            }
        }
    }


    /**
     * Starts the service at once when notifications may be posted. Otherwise it asks for
     * POST_NOTIFICATIONS and lets requestPermissionLauncher choose between start and stop.
     */
    private fun checkNotificationPermissionAndStartService() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    startUnlockService()
                }
                else -> {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            // Android 12以下では通知権限は不要
            startUnlockService()
        }
    }

    /**
     * The flag is saved before the service starts, so UnlockReceiver, which reads
     * "launch_on_unlock", finds it set. From API 26 a service started this way must go through
     * startForegroundService, which obliges it to call startForeground soon after.
     */
    private fun startUnlockService() {
        sharedPreferences.edit().putBoolean("launch_on_unlock", true).apply()
        launchOnUnlockState.value = true
        val serviceIntent = Intent(this, UnlockService::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Clearing the flag as well as stopping the service means UnlockReceiver posts nothing on
     * later unlocks it receives.
     */
    private fun stopUnlockService() {
        sharedPreferences.edit().putBoolean("launch_on_unlock", false).apply()
        launchOnUnlockState.value = false
        val serviceIntent = Intent(this, UnlockService::class.java)
        stopService(serviceIntent)
    }

    /**
     * Reads the keys app_for_digit_0 through app_for_digit_5 and keeps only those present. For
     * example, keys stored only for 1 and 4 give a map with entries for 1 and 4. Assigning the new
     * map as a whole to the state object is what triggers recomposition.
     */
    private fun loadSelectionsFromPrefs() {
        val selections = (0..5).mapNotNull { digit ->
            val packageName = sharedPreferences.getString("app_for_digit_$digit", null)
            if (packageName != null) digit to packageName else null
        }.toMap()
        selectedAppsState.value = selections
    }
}

/**
 * The screen holds no state: every value arrives as a parameter and every change leaves through a
 * callback, so the activity owns both the state and the preferences. Rows come in a fixed order:
 * the launch-on-unlock row, the voice row, six slot rows, then two link rows.
 */
@Composable
fun SettingsScreen(
    currentSelections: Map<Int, String>,
    onSelectApp: (Int) -> Unit,
    onDeleteApp: (Int) -> Unit,
    onNavigateBack: () -> Unit,
    launchOnUnlock: Boolean,
    onToggleLaunchOnUnlock: (Boolean) -> Unit,
    voiceEnabled: Boolean,
    onToggleVoice: (Boolean) -> Unit,
    onOpenVoicevox: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit
) {
    RowsScreen(backButton = { SettingsBackButtonContent(onNavigateBack)() }, Modifier.padding(horizontal = 16.dp)) {
        item { LaunchOnUnlockItem(launchOnUnlock, onToggleLaunchOnUnlock)(this) }
        item { with(SettingsVoiceItem(voiceEnabled, onToggleVoice)) { Content() } }
        // Slots 0 to 5, as SettingsActivity stores them.
        items(6) { digit ->
            with(SettingsAppItem(currentSelections, onSelectApp, onDeleteApp)) { Item(digit) }
        }
        // Both link rows only pass the tap on; the activity decides what opens.
        item { SettingsLinkItem("使い方", onOpenVoicevox) }
        item { SettingsLinkItem("プライバシーポリシー", onOpenPrivacyPolicy) }
    }
}

/** Rows on dark blue under a top bar that holds [backButton], as on the drawing screen. */
@Composable
private fun RowsScreen(
    backButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    rows: LazyListScope.() -> Unit
) {
    // The caller's modifier is applied after the Scaffold's inner padding, so extra padding adds
    // to the space kept clear of the top bar instead of replacing it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = backButton,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF000033))
            )
        },
        containerColor = Color(0xFF000033)
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .then(modifier),
            content = rows
        )
    }
}

/**
 * The whole row width responds to the tap, and a gray divider follows each link.
 */
@Composable
private fun SettingsLinkItem(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = Color.White,
        fontSize = 20.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp)
    )
    Divider(color = Color.Gray)
}

/**
 * Lists the installed apps that can be launched. The chosen one is stored for the digit given in
 * the "digit" extra, and the result is RESULT_OK; the back arrow closes the list and stores
 * nothing.
 */
class AppListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, digit is -1 and the choice is stored under app_for_digit_-1, a key
        // outside the 0..5 range that the settings screen reads.
        val digit = intent.getIntExtra("digit", -1)
        // Only packages that have a launch intent are kept, so every listed app can be opened.
        val apps = packageManager.getInstalledApplications(0)
            .filter { packageManager.getLaunchIntentForPackage(it.packageName) != null }

        setContent {
            HelpDispTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF000033)) {
                    // The edit extension applies asynchronously, but apply updates the in-memory
                    // preferences at once, so the reload in SettingsActivity already sees the new
                    // package. RESULT_OK is set before finish so that reload runs.
                    AppListScreen(apps) { packageName ->
                        getSharedPreferences("HelpDispPrefs", Context.MODE_PRIVATE).edit {
                            putString("app_for_digit_$digit", packageName)
                        }
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }
}

@Composable
private fun AppListScreen(apps: List<ApplicationInfo>, onAppSelected: (String) -> Unit) {
    val context = LocalContext.current
    // Here the back button is built from the composition's context, not from an activity callback.
    RowsScreen(backButton = { BackButtonContent(context)() }) {
        // Keys are built from the apps list with a package-name selector. Installed package names
        // do not repeat, which lazy list keys require.
        items(
            count = apps.size,
            key = ItemKeyAt({ it.packageName }, apps),
            contentType = ItemContentTypeAt(NoContentType, apps)
        ) { index ->
            AppItemContent(apps, context.packageManager, onAppSelected)(this, index)
        }
    }
}
