/*
 * Hosts an HTML game in a WebView served from the app's bundled assets, with a draggable bubble
 * and buttons that open dialogs for cheats and for importing or exporting save files. Each cheat
 * entry is a JavaScript call string passed to evaluateJavascript on the loaded page. An imported
 * .rpgsave is copied into filesDir/game/save, written into the page's localStorage under a slot
 * key, the page is reloaded, and a copy is placed in Documents/RPG_Save. Export hands the internal
 * and Documents save folders to ZipUtils and offers the resulting zip through a share chooser
 * using a FileProvider URI. Below Android Q the Documents paths need the legacy write permission,
 * so both save actions check it first.
 */
package com.cysalia.only

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import com.cysalia.only.databinding.ActivityWebviewBinding
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WebViewActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate and read by almost every other method, so no view-touching method may
     * run before onCreate has inflated it.
     */
    private lateinit var binding: ActivityWebviewBinding

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. Only RESULT_OK with a non-null URI goes on; a cancelled picker
     * does nothing. The suffix test is case-sensitive, so "Slot.RPGSAVE" is rejected with the
     * toast.
     */
    private val importSaveLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                val fileName = getFileNameFromUri(uri)
                if (fileName.endsWith(".rpgsave")) {
                    saveFileToBothLocations(uri, fileName)
                } else {
                    showToast("Chỉ chấp nhận file có đuôi .rpgsave")
                }
            }
        }
    }

    /**
     * This launcher runs only below Q, because storagePermissionMissing is always false from Q on;
     * a refusal ends with a toast and no export.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) downloadSaveFolder() else showToast("Cần quyền truy cập bộ nhớ để tải file")
    }

    // Without the permission the save still goes into the game; only the copy in Documents fails.
    private val importPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { importSaveFile() }

    /**
     * The binding must be inflated before setContentView and both setup calls, since they all use
     * its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWebView()
        setupButtons()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webview.apply {
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                domStorageEnabled = true
            }
            // Requests to the given domain under /assets/ are answered from the APK's assets
            // folder, so the game loads over an https origin, and the localStorage that
            // updateGameSaveInLocalStorage writes belongs to that origin.
            val assetLoader = WebViewAssetLoader.Builder()
                .setDomain("example.com")
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this@WebViewActivity))
                .build()
            webViewClient = LocalContentWebViewClient(assetLoader)
            loadUrl("https://example.com/assets/game/index.html")
        }
        // The page reaches this object as AndroidInterface, and only its showToast method is
        // exposed.
        binding.webview.addJavascriptInterface(AndroidInterface(), "AndroidInterface")
    }

    private fun setupButtons() {
        binding.btnCheats.setOnClickListener { showCheatsMenu() }
        binding.btnSave.setOnClickListener { showSaveMenu() }
        setupBubbleButton()
    }

    private fun setupBubbleButton() {
        // dX and dY hold the offset between the container's corner and the finger at press, and
        // live on in the listener's closure between events. Example: container x=100, finger
        // rawX=130 gives dX=-30; when the finger reaches rawX=200 the container moves to x=170,
        // keeping the same grab point.
        var dX = 0f
        var dY = 0f
        var lastAction = 0
        binding.btnBubble.apply {
            setOnClickListener { showMenuDialog() }
            // Kéo để di chuyển bong bóng; chạm mà không kéo thì coi như nhấn
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dX = binding.chatBubbleContainer.x - event.rawX
                        dY = binding.chatBubbleContainer.y - event.rawY
                        lastAction = MotionEvent.ACTION_DOWN
                    }
                    MotionEvent.ACTION_MOVE -> {
                        binding.chatBubbleContainer.x = event.rawX + dX
                        binding.chatBubbleContainer.y = event.rawY + dY
                        lastAction = MotionEvent.ACTION_MOVE
                    }
                    // A tap counts only if no ACTION_MOVE came between down and up, so even a tiny
                    // drag suppresses the click. Because the listener returns true for every
                    // event, the view never runs its own click handling, and this performClick is
                    // the only path to showMenuDialog.
                    MotionEvent.ACTION_UP -> if (lastAction == MotionEvent.ACTION_DOWN) performClick()
                }
                true
            }
        }
    }

    private fun showCheatsMenu() {
        // A null call marks an entry handled by index in the when below, so reordering this list
        // means updating the indices 2 and 4.
        val cheats = listOf(
            "Gold +99,999" to "addGold(99999)",
            "Recovery HP/MP" to "fullRecovery()",
            "Modify Stats" to null,
            "Level +10" to "increaseLevel(10)",
            "Increase all stats" to null
        )
        AlertDialog.Builder(this)
            .setTitle("Cheats Menu")
            .setItems(cheats.map { it.first }.toTypedArray()) { _, which ->
                cheats[which].second?.let { executeCheat(it) } ?: when (which) {
                    2 -> showStatsMenu()
                    // Sends six separate calls, the same set the Stats Menu's last entry sends.
                    4 -> executeMultipleCheats("increaseStat('hp', 50)", "increaseStat('mp', 50)", "increaseStat('atk', 10)", "increaseStat('def', 10)", "increaseStat('agi', 10)", "increaseStat('luck', 10)")
                    else -> {}
                }
            }
            .show()
    }

    private fun showStatsMenu() {
        val stats = listOf(
            "HP +50" to "increaseStat('hp', 50)",
            "MP +50" to "increaseStat('mp', 50)",
            "ATK +10" to "increaseStat('atk', 10)",
            "DEF +10" to "increaseStat('def', 10)",
            "AGI +10" to "increaseStat('agi', 10)",
            "LUCK +10" to "increaseStat('luck', 10)",
            "Increase all stats" to null
        )
        // Only the last entry has a null call, so the elvis branch runs for that entry alone.
        AlertDialog.Builder(this)
            .setTitle("Stats Menu")
            .setItems(stats.map { it.first }.toTypedArray()) { _, which ->
                stats[which].second?.let { executeCheat(it) } ?: executeMultipleCheats("increaseStat('hp', 50)", "increaseStat('mp', 50)", "increaseStat('atk', 10)", "increaseStat('def', 10)", "increaseStat('agi', 10)", "increaseStat('luck', 10)")
            }
            .show()
    }

    private fun showSaveMenu() {
        AlertDialog.Builder(this)
            .setTitle("Save Menu")
            .setItems(arrayOf("Import File", "Download File")) { _, which ->
                when (which) {
                    // Below Q the import also copies into public Documents, which needs the storage permission.
                    0 -> if (storagePermissionMissing()) {
                        importPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else importSaveFile()
                    1 -> checkStoragePermission()
                }
            }
            .show()
    }

    private fun showMenuDialog() {
        // The layout is inflated only when the dialog is shown, so the findViewById calls must
        // come after show(); before it they return null and the safe calls would silently skip
        // wiring the buttons.
        val dialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_menu)
            .create()
        // Clears the dialog's default window background so only the layout's own drawing is
        // visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        // Gán sự kiện cho các nút
        dialog.findViewById<Button>(R.id.btn_close)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.btn_cheats)?.setOnClickListener {
            dialog.dismiss()
            showCheatsMenu()
        }
        dialog.findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            dialog.dismiss()
            showSaveMenu()
        }
        dialog.findViewById<Button>(R.id.btn_reset)?.setOnClickListener {
            dialog.dismiss()
            restartApp()
        }
        dialog.findViewById<Button>(R.id.btn_exit)?.setOnClickListener {
            dialog.dismiss()
            exitApp()
        }
        dialog.findViewById<Button>(R.id.btn_about)?.setOnClickListener {
            dialog.dismiss()
            openAboutLink()
        }
    }

    private fun restartApp() {
        // CLEAR_TOP removes this activity's existing instance and a fresh one is started, then
        // finish() closes the current one, so the WebView and game page are built again from
        // scratch.
        val intent = Intent(this, WebViewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    private fun exitApp() {
        // Closes this activity and every activity below it in the task that shares its affinity.
        finishAffinity() // Thoát ứng dụng
    }

    private fun openAboutLink() {
        val url = "https://about-site.example/"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun importSaveFile() {
        // Any MIME type is offered because the extension, not the type, is checked afterwards in
        // importSaveLauncher.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        importSaveLauncher.launch(Intent.createChooser(intent, "Chọn file save (.rpgsave)"))
    }

    /**
     * Order matters: the internal copy is written first, localStorage is filled from that copy,
     * then the page reloads, and only then is the Documents copy made. An error in the last step
     * still lands in the catch and shows an error toast, though the game save is already in place.
     */
    private fun saveFileToBothLocations(uri: Uri, fileName: String) {
        try {
            val gameSaveFolder = File(filesDir, "game/save").apply { mkdirs() }
            val externalSaveFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RPG_Save").apply { mkdirs() }
            // The display name comes from another app, so resolveInside rejects names that would
            // land outside the target folder.
            val gameSaveFile = resolveInside(gameSaveFolder, fileName)
            val externalSaveFile = resolveInside(externalSaveFolder, fileName)

            // use closes both streams even on failure; a null input stream becomes an IOException
            // handled by the catch below.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(gameSaveFile).use { output -> input.copyTo(output) }
            } ?: throw IOException("Không thể đọc file save")

            // Kotlin's readText decodes the bytes as UTF-8.
            val saveContent = gameSaveFile.readText()
            updateGameSaveInLocalStorage(fileName, saveContent)
            refreshWebView() // Refresh WebView sau khi cập nhật

            // Below Q the public path is written directly, which needs the storage permission; the
            // old file is deleted first and then overwritten by the copy.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (externalSaveFile.exists()) {
                    if (!externalSaveFile.delete()) throw IOException("Không thể xóa file cũ tại ${externalSaveFile.path}")
                }
                gameSaveFile.copyTo(externalSaveFile, overwrite = true)
            } else {
                // From Q on the file is inserted through MediaStore, with RELATIVE_PATH placing it
                // in Documents/RPG_Save, so no permission is needed.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/RPG_Save")
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                }
                // The Downloads collection takes only paths below Download/; Documents goes through Files.
                val newUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values)
                    ?: throw IOException("Không thể tạo file trong Documents")
                contentResolver.openOutputStream(newUri)?.use { output ->
                    gameSaveFile.inputStream().use { input -> input.copyTo(output) }
                } ?: throw IOException("Không thể tạo file trong Documents")
            }

            showToast("File save đã được cập nhật thành công!")
        } catch (e: Exception) {
            showToast("Lỗi khi nhập file save: ${e.message}")
        }
    }

    /**
     * Example: base .../game/save with name "../x" resolves to .../game/x, which lacks the prefix
     * .../game/save/ and throws. The trailing separator keeps a sibling folder such as save2 from
     * passing the prefix test.
     */
    private fun resolveInside(base: File, name: String): File {
        val file = File(base, name)
        val basePath = base.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(basePath)) throw IOException("Tên file không hợp lệ: $name")
        return file
    }

    private fun updateGameSaveInLocalStorage(fileName: String, saveContent: String) {
        // Chuyển đổi tên file thành key của localStorage
        val key = when {
            fileName.contains("savefile", ignoreCase = true) -> "RPG File1"
            fileName.contains("file2", ignoreCase = true) -> "RPG File2"
            fileName.contains("file3", ignoreCase = true) -> "RPG File3"
            else -> "RPG File1" // Mặc định
        }
        // Thoát ký tự để nội dung nằm trọn trong chuỗi JS
        val escapedContent = saveContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        // The content sits inside single quotes in this script, which is why backslashes are
        // escaped first (otherwise the backslashes added for quotes would be doubled), then quotes
        // and line breaks. Storage._loadValues is called only if the page defines it.
        val jsCode = """
            (function() {
                try {
                    localStorage.setItem('$key', '$escapedContent');
                    // Thông báo cho trò chơi (nếu cần)
                    if (typeof Storage !== 'undefined' && Storage._loadValues) {
                        Storage._loadValues();
                    }
                    return 'success'; // Trả về giá trị để xác nhận
                } catch (e) {
                    return 'error: ' + e.message; // Trả về lỗi nếu có
                }
            })();
        """.trimIndent()
        // evaluateJavascript returns the script's result as a JSON string, such as "success"
        // wrapped in quotes, which is why the check uses contains rather than equality.
        binding.webview.evaluateJavascript(jsCode) { result ->
            if (result?.contains("success") == true) {
                showToast("Đã cập nhật save vào trò chơi")
            } else {
                showToast("Không thể cập nhật save vào trò chơi: $result")
            }
        }
    }

    private fun refreshWebView() {
        binding.webview.reload() // Tải lại WebView
    }

    private fun checkStoragePermission() {
        if (storagePermissionMissing()) {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else downloadSaveFolder()
    }

    /**
     * Always false from Q on; below Q it is true only while the write permission is not granted.
     */
    private fun storagePermissionMissing() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    private fun downloadSaveFolder() {
        val gameSaveFolder = File(filesDir, "game/save")
        val externalSaveFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RPG_Save")
        val sourceFolders = listOf(gameSaveFolder, externalSaveFolder)

        // The export stops only when both folders are absent; if one exists, both are still passed
        // to ZipUtils.
        if (sourceFolders.none { it.exists() }) {
            showToast("Không có file save nào để tải xuống!")
            return
        }

        // The zip goes into the app's own external files folder with a fixed name, so each export
        // reuses the same path.
        val zipFile = File(getExternalFilesDir(null), "save_backup.zip")
        try {
            ZipUtils.zipMultipleSources(sourceFolders, zipFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                // The authority string must match the FileProvider authority declared for this
                // app, or getUriForFile throws.
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@WebViewActivity, "$packageName.provider", zipFile))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "Tải xuống file save"))
            // Shown right after the chooser opens, so it does not confirm that anything was
            // actually shared.
            showToast("File save đã được nén và sẵn sàng tải xuống")
        } catch (e: IOException) {
            showToast("Lỗi khi tải xuống file save: ${e.message}")
        }
    }

    private fun executeCheat(jsFunction: String) {
        // Inside evaluateJavascript, the "javascript:" prefix parses as a statement label, so the
        // call that follows still runs.
        binding.webview.evaluateJavascript("javascript:$jsFunction", null)
    }

    private fun executeMultipleCheats(vararg cheats: String) {
        cheats.forEach { executeCheat(it) }
    }

    private fun getFileNameFromUri(uri: Uri): String {
        // Stays at this default when the query returns no cursor or a null display name, which
        // later maps to slot RPG File1.
        var fileName = "savefile.rpgsave"
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            cursor.moveToFirst()
            fileName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) ?: fileName
        }
        return fileName
    }

    /**
     * Posted to the UI thread because methods exposed through addJavascriptInterface are called on
     * a WebView background thread.
     */
    private fun showToast(message: String) = runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }

    inner class LocalContentWebViewClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
        /**
         * Returns null for any URL the asset loader does not handle, letting the WebView load it
         * normally.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            return request?.url?.let { assetLoader.shouldInterceptRequest(it) }
        }
    }

    /**
     * The page calls AndroidInterface.showToast(message), which is forwarded to the activity's
     * thread-safe toast helper.
     */
    inner class AndroidInterface {
        @JavascriptInterface
        fun showToast(message: String) = this@WebViewActivity.showToast(message)
    }
}
