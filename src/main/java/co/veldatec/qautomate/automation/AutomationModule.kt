/*
 * Bridges a React Native screen named "Automation" to native Android work. It covers files under
 * filesDir/MobileAutomation, the system file, folder and contact pickers, the share sheet, and
 * calls handed on to the scheduler, variable store, macro index, credential vault, recorder and
 * device helpers. Each picker stores its Promise in a field and starts an activity for result.
 * onActivityResult then matches the request code to a handler, which clears that field and settles
 * the promise. Slow calls run on a new Thread and resolve from there. Most methods resolve a JSON
 * string or bridge map and reject with a short code string when an exception is caught.
 */
package co.veldatec.qautomate.automation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import co.veldatec.qautomate.automation.actions.AiWriter
import co.veldatec.qautomate.automation.actions.CatalogueActions
import co.veldatec.qautomate.automation.actions.HardwareActionHandler
import co.veldatec.qautomate.automation.actions.SensorActionHandler
import co.veldatec.qautomate.automation.mqtt.MqttSubscriberService
import co.veldatec.qautomate.automation.receivers.ScreenReceiver
import co.veldatec.qautomate.automation.recorder.PatternSuggester
import co.veldatec.qautomate.automation.recorder.RecordedStep
import co.veldatec.qautomate.automation.recorder.RecorderSession
import co.veldatec.qautomate.automation.recorder.ReplayEngine
import co.veldatec.qautomate.automation.recorder.UnlockQueue
import co.veldatec.qautomate.automation.security.CredentialVault
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as both the bridge module and an ActivityEventListener, so picker results come back into
 * this same instance and find the pending promise fields.
 */
class AutomationModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

    /**
     * Pending promise for pickMacroFile. A non-null value means a pick is in progress, and a
     * second call is rejected with "already_picking" instead of replacing it.
     */
    private var pickFilePromise: Promise? = null
    /**
     * Pending promise for pickSaveFolder, guarded the same way as pickFilePromise.
     */
    private var pickFolderPromise: Promise? = null
    /**
     * Pending promise for pickContactPhone. Unlike the other two, a new call resolves the old one
     * with null and takes the slot.
     */
    private var pickContactPromise: Promise? = null
    /**
     * Set to true only after screenReceiver is registered. Nothing sets it back, so
     * registration happens at most once per module instance.
     */
    private var screenReceiverRegistered = false
    private val screenReceiver = ScreenReceiver()
    /**
     * Created on first use by the credential methods. setGroqKey builds its own CredentialVault
     * instead of using this one.
     */
    private val vault by lazy { CredentialVault(ctx) }

    init {
        // Without this registration, onActivityResult is never called and picker promises would
        // stay pending.
        ctx.addActivityEventListener(this)
    }

    /**
     * The name JavaScript uses to look up this module on the bridge.
     */
    override fun getName() = "Automation"
    /**
     * Empty body; this module only needs activity results, not new intents.
     */
    override fun onNewIntent(intent: Intent) {}
    /**
     * Only forwards to the interface default; nothing extra happens here.
     */
    override fun onUserLeaveHint(activity: Activity) { super.onUserLeaveHint(activity) }

    /**
     * Empty stubs for the addListener/removeListeners calls that React Native's NativeEventEmitter
     * makes on a native module. emit does not read them.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    // ── Directory helpers ──────────────────────────────────────────────────

    private fun baseDir() = File(ctx.filesDir, "MobileAutomation")
    /**
     * All three macro subfolders created by initDirectories sit under this path, and listMacros
     * scans it recursively.
     */
    private fun macroDir() = File(baseDir(), "Macros")

    @ReactMethod
    fun initDirectories(promise: Promise) {
        // mkdirs returns false for a folder that already exists and the result is ignored, so
        // calling this again on every launch is harmless. Only a thrown exception leads to a
        // reject.
        try {
            val dirs = listOf(
                File(macroDir(), "Active"),
                File(macroDir(), "Disabled"),
                File(macroDir(), "Imported"),
                File(baseDir(), "Backups"),
                File(baseDir(), "Exports"),
                File(baseDir(), "Executions/execution-logs"),
                File(baseDir(), "Outputs/Audio"),
                File(baseDir(), "Outputs/Images"),
                File(baseDir(), "Outputs/Videos"),
                File(baseDir(), "Outputs/Documents"),
                File(baseDir(), "Outputs/Reports"),
                File(baseDir(), "Templates")
            )
            // mkdirs also creates missing parents, so "Executions/execution-logs" creates both
            // levels in one call.
            for (d in dirs) d.mkdirs()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("init_dirs_failed", e.message, e)
        }
    }

    @ReactMethod
    fun getMacroDir(promise: Promise) {
        // Returns the path only. The folder may not exist until initDirectories has run.
        promise.resolve(macroDir().absolutePath)
    }

    // ── File listing ───────────────────────────────────────────────────────

    @ReactMethod
    fun listMacros(promise: Promise) {
        try {
            val result = Arguments.createArray()
            // walkTopDown descends into Active, Disabled, Imported and any deeper folder. The
            // extension check is case-sensitive, so "a.MACRO" is skipped.
            macroDir().walkTopDown()
                .filter { it.isFile && it.extension == "macro" }
                .forEach { file ->
                    val entry = Arguments.createMap().apply {
                        putString("path", file.absolutePath)
                        putString("filename", file.name)
                        // Size and time are sent as doubles because bridge maps have no long type.
                        // lastModified is epoch milliseconds.
                        putDouble("size", file.length().toDouble())
                        putDouble("modified", file.lastModified().toDouble())
                    }
                    result.pushMap(entry)
                }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("list_macros_failed", e.message, e)
        }
    }

    // ── File I/O ───────────────────────────────────────────────────────────

    @ReactMethod
    fun readFile(path: String, promise: Promise) {
        try {
            // The path is used as given, so any readable absolute path works, not only files under
            // baseDir.
            val file = File(path)
            if (!file.exists()) {
                promise.reject("file_not_found", "File does not exist: $path")
                return
            }
            // Reads the whole file into memory as one UTF-8 string.
            promise.resolve(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            promise.reject("read_failed", e.message, e)
        }
    }

    @ReactMethod
    fun writeFile(path: String, content: String, promise: Promise) {
        try {
            val file = File(path)
            // parentFile is null for a bare name such as "a.macro", so no folder is created in
            // that case.
            file.parentFile?.mkdirs()
            // Atomic write — temp then rename
            val tmp = File("$path.tmp")
            tmp.writeText(content, Charsets.UTF_8)
            tmp.renameTo(file)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("write_failed", e.message, e)
        }
    }

    @ReactMethod
    fun deleteFile(path: String, promise: Promise) {
        try {
            // Resolves delete()'s boolean: false for a missing file or a non-empty directory,
            // instead of rejecting.
            promise.resolve(File(path).delete())
        } catch (e: Exception) {
            promise.reject("delete_failed", e.message, e)
        }
    }

    @ReactMethod
    fun moveFile(from: String, to: String, promise: Promise) {
        try {
            val src = File(from)
            val dest = File(to)
            dest.parentFile?.mkdirs()
            // renameTo returns false when it cannot move the file, for example across filesystems.
            // The fallback copies and then deletes the source. copyTo throws for a missing source,
            // which ends in "move_failed".
            if (!src.renameTo(dest)) {
                src.copyTo(dest, overwrite = true)
                src.delete()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("move_failed", e.message, e)
        }
    }

    @ReactMethod
    fun copyFile(from: String, to: String, promise: Promise) {
        try {
            val dest = File(to)
            dest.parentFile?.mkdirs()
            // overwrite = true replaces an existing destination file instead of throwing.
            File(from).copyTo(dest, overwrite = true)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("copy_failed", e.message, e)
        }
    }

    @ReactMethod
    fun fileExists(path: String, promise: Promise) {
        // Has no try block; resolves the boolean exists() result directly.
        promise.resolve(File(path).exists())
    }

    @ReactMethod
    fun createBackup(path: String, promise: Promise) {
        try {
            val file = File(path)
            // A missing source resolves to an empty string, not a rejection, so callers must test
            // for "".
            if (!file.exists()) { promise.resolve(""); return }
            val backupDir = File(baseDir(), "Backups")
            backupDir.mkdirs()
            // DATE_FMT has one-second resolution. Two backups of the same file within one second
            // get the same name, and overwrite = true keeps only the later copy.
            val ts = DATE_FMT.format(Date())
            // The suffix is always ".macro" and nameWithoutExtension drops only the last
            // extension, so "notes.txt" becomes "notes-backup-<timestamp>.macro".
            val backup = File(backupDir, "${file.nameWithoutExtension}-backup-$ts.macro")
            file.copyTo(backup, overwrite = true)
            promise.resolve(backup.absolutePath)
        } catch (e: Exception) {
            promise.reject("backup_failed", e.message, e)
        }
    }

    @ReactMethod
    fun generateId(promise: Promise) {
        // Each call returns a fresh random 36-character UUID string.
        promise.resolve(UUID.randomUUID().toString())
    }

    // ── Export / share ──────────────────────────────────────────────────────
    //
    // Writes a file into the app-private `MobileAutomation/Exports/` directory
    // and returns its absolute path. No intent is launched — the caller can
    // then pass the path to `shareFile` (share sheet) or keep it for later.
    @ReactMethod
    fun saveExportFile(filename: String, content: String, promise: Promise) {
        try {
            val exportDir = File(baseDir(), "Exports")
            exportDir.mkdirs()
            // filename is joined to Exports as given. writeText replaces any existing file of that
            // name directly, without the temp-file step used by writeFile.
            val file = File(exportDir, filename)
            file.writeText(content, Charsets.UTF_8)
            promise.resolve(file.absolutePath)
        } catch (e: Exception) {
            promise.reject("export_failed", e.message, e)
        }
    }

    /**
     * Opens the Android share sheet for the given file so the user can hand
     * it to any installed app. Uses a FileProvider URI.
     */
    @ReactMethod
    fun shareFile(path: String, title: String, promise: Promise) {
        // The chooser is started from the foreground activity, so without one the call is rejected
        // before touching the file.
        val activity = ctx.currentActivity
        if (activity == null) {
            promise.reject("no_activity", "No foreground activity.")
            return
        }
        try {
            val file = File(path)
            if (!file.exists()) { promise.reject("file_not_found", "File not found: $path"); return }
            // The authority is "<packageName>.fileprovider" and must match a declared FileProvider
            // whose paths cover the file. Otherwise getUriForFile throws and the call rejects with
            // "share_failed".
            val uri = FileProvider.getUriForFile(
                ctx,
                "${ctx.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                // A generic binary type, so the chooser offers any app that accepts arbitrary
                // streams.
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                // Without this read grant, the receiving app could not open the content URI passed
                // in EXTRA_STREAM.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, title)
            activity.startActivity(chooser)
            // Resolves as soon as the chooser is launched; the user's choice of target is not
            // reported back.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("share_failed", e.message, e)
        }
    }

    // ── Import ─────────────────────────────────────────────────────────────

    @ReactMethod
    fun pickMacroFile(promise: Promise) {
        // The activity check comes before the slot is claimed, so a rejection here leaves
        // pickFilePromise untouched.
        val activity = ctx.currentActivity
        if (activity == null) { promise.reject("no_activity", "No foreground activity."); return }
        if (pickFilePromise != null) { promise.reject("already_picking", "A file pick is already in progress."); return }
        pickFilePromise = promise

        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream", "*/*"))
        }
        // PICK_FILE_REQUEST makes onActivityResult send this result to handleFileResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Open .macro file"), PICK_FILE_REQUEST)
    }

    // ── Contact picker ────────────────────────────────────────────────────
    //
    // Lets the user choose a phone-number contact through the system picker.
    // Resolves to `{ name, number, label }`, or `null` if the picker was
    // dismissed.

    @ReactMethod
    fun pickContactPhone(promise: Promise) {
        // Both rejections happen before pickContactPromise is touched, so an earlier pending pick
        // survives them.
        val activity = ctx.currentActivity
        if (activity == null) { promise.reject("no_activity", "No foreground activity."); return }
        // Resolve any previous pick that's still hanging before claiming the slot.
        pickContactPromise?.resolve(null)
        pickContactPromise = promise
        try {
            // Picking from the phone-number table returns a URI to one number row, which
            // handleContactResult queries for name, number and label.
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            activity.startActivityForResult(intent, PICK_CONTACT_REQUEST)
        } catch (e: Exception) {
            // Clearing the slot on launch failure means the next call starts fresh instead of
            // resolving this already-rejected promise.
            pickContactPromise = null
            promise.reject("no_picker", "No contacts app to pick from.", e)
        }
    }

    private fun handleContactResult(resultCode: Int, data: Intent?) {
        // Reads and clears the slot before any resolve or reject, so each promise is settled
        // exactly once.
        val promise = pickContactPromise ?: return
        pickContactPromise = null
        val uri = data?.data
        // Dismissing the picker resolves null rather than rejecting; pickSaveFolder rejects in the
        // same situation.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
        }
        try {
            // The order of this projection fixes the indexes 0 to 3 used below: name, number,
            // type, label.
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
            )
            val cursor = ctx.contentResolver.query(uri, projection, null, null, null)
            if (cursor == null) {
                promise.reject("read_failed", "Couldn't read that contact.")
                return
            }
            cursor.use {
                if (cursor.moveToFirst()) {
                    // getTypeLabel turns the numeric type into a readable label and uses the LABEL
                    // column for custom types. A null label is passed as "".
                    val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        ctx.resources,
                        cursor.getInt(2),
                        cursor.getString(3) ?: ""
                    ).toString()
                    val result = Arguments.createMap().apply {
                        putString("name", cursor.getString(0) ?: "")
                        putString("number", cursor.getString(1) ?: "")
                        putString("label", label)
                    }
                    promise.resolve(result)
                } else {
                    // Reached when the query returns no rows for the picked URI.
                    promise.reject("read_failed", "That contact has no phone number.")
                }
            }
        } catch (e: Exception) {
            promise.reject("read_failed", e.message, e)
        }
    }

    // ── AI writer (Groq) ──────────────────────────────────────────────────

    @ReactMethod
    fun getAiSettings(promise: Promise) {
        // Resolves a JSON string, not a bridge map, so JavaScript must parse it to read hasKey and
        // model.
        promise.resolve(
            JSONObject()
                .put("hasKey", AiWriter.hasKey(ctx))
                .put("model", AiWriter.model(ctx))
                .toString()
        )
    }

    @ReactMethod
    fun setGroqKey(key: String, promise: Promise) {
        try {
            // Input that is empty after trimming deletes the stored key. Otherwise the trimmed
            // value is stored, e.g. "  abc " becomes "abc", under the key "api_key.groq".
            val vault = CredentialVault(ctx)
            val trimmed = key.trim()
            if (trimmed.isEmpty()) vault.delete(AiWriter.KEY_SECRET)
            else vault.store(AiWriter.KEY_SECRET, trimmed)
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("vault_failed", e.message, e) }
    }

    @ReactMethod
    fun setAiModel(model: String, promise: Promise) {
        AiWriter.setModel(ctx, model)
        promise.resolve(true)
    }

    @ReactMethod
    fun previewAiMessage(
        brief: String, recipient: String, style: String, historyKey: String, promise: Promise
    ) {
        // Runs on a new thread so AiWriter.write does not block the bridge thread. An AiWriter
        // failure still resolves, with the message in the "error" field.
        Thread {
            val result = AiWriter.write(ctx, brief, recipient, style, historyKey)
            val json = JSONObject().put("model", result.model)
            // "text" and "error" appear only when non-null, while "model" is always present, so
            // JavaScript checks for the keys.
            result.text?.let { json.put("text", it) }
            result.error?.let { json.put("error", it) }
            promise.resolve(json.toString())
        }.start()
    }

    // ── WhatsApp live data ────────────────────────────────────────────────

    @ReactMethod
    fun getWhatsAppChats(promise: Promise) {
        // Each call starts its own thread and resolves with the string form of what
        // CatalogueActions returns.
        Thread { promise.resolve(CatalogueActions.whatsappChats(ctx).toString()) }.start()
    }

    @ReactMethod
    fun getWhatsAppStatus(promise: Promise) {
        // Same pattern as getWhatsAppChats: one new thread per call.
        Thread { promise.resolve(CatalogueActions.whatsappStatus(ctx).toString()) }.start()
    }

    // ── Crash log ─────────────────────────────────────────────────────────

    @ReactMethod
    fun getCrashLog(promise: Promise) = promise.resolve(CrashLog.read(ctx))

    @ReactMethod
    fun clearCrashLog(promise: Promise) {
        // Resolves true once CrashLog.clear returns.
        CrashLog.clear(ctx)
        promise.resolve(true)
    }

    /**
     * The module receives every activity result in the app, so request codes it does not own fall
     * through the when and are ignored.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PICK_FILE_REQUEST -> handleFileResult(resultCode, data)
            PICK_FOLDER_REQUEST -> handleFolderResult(resultCode, data)
            PICK_CONTACT_REQUEST -> handleContactResult(resultCode, data)
        }
    }

    private fun handleFileResult(resultCode: Int, data: Intent?) {
        // Returns quietly when nothing is pending, for example when a result arrives with no pick
        // in flight.
        val promise = pickFilePromise ?: return
        pickFilePromise = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
        }
        try {
            // Falls back to "imported.macro" when neither the provider's display name nor the last
            // path segment is available.
            val filename = resolveFilename(uri) ?: "imported.macro"
            // A null stream goes to the run block, which rejects and returns from the whole
            // handler. The bufferedReader uses UTF-8 and the full file is read into memory.
            val content = ctx.contentResolver.openInputStream(uri)?.use {
                it.bufferedReader().readText()
            } ?: run { promise.reject("read_failed", "Could not read selected file."); return }
            val result = Arguments.createMap().apply {
                putString("content", content)
                putString("filename", filename)
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("pick_failed", e.message, e)
        }
    }

    private fun resolveFilename(uri: Uri): String? {
        if (uri.scheme == "content") {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Returning from inside the inline use block still closes the cursor.
                    if (idx >= 0) return cursor.getString(idx)
                }
            }
        }
        return uri.lastPathSegment
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun emit(event: String, payload: Any?) {
        // When no React instance is active the event is dropped instead of sent, so emitting never
        // throws for that reason.
        if (!ctx.hasActiveReactInstance()) return
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, payload)
    }

    // ── Sensor / device APIs ───────────────────────────────────────────────

    @ReactMethod fun getBatteryInfo(promise: Promise) {
        // Each sensor result is sent as its toString form, so JavaScript receives a string rather
        // than a structured map.
        try { promise.resolve(SensorActionHandler.getBattery(ctx).toString()) }
        catch (e: Exception) { promise.reject("battery_error", e.message, e) }
    }

    @ReactMethod fun getStorageInfo(promise: Promise) {
        try { promise.resolve(SensorActionHandler.getStorageInfo(ctx).toString()) }
        catch (e: Exception) { promise.reject("storage_error", e.message, e) }
    }

    @ReactMethod fun getNetworkInfo(promise: Promise) {
        try { promise.resolve(SensorActionHandler.getNetworkInfo(ctx).toString()) }
        catch (e: Exception) { promise.reject("network_error", e.message, e) }
    }

    @ReactMethod fun getDeviceInfo(promise: Promise) {
        // getDeviceInfo takes no Context, unlike the other three sensor calls.
        try { promise.resolve(SensorActionHandler.getDeviceInfo().toString()) }
        catch (e: Exception) { promise.reject("device_info_error", e.message, e) }
    }

    // ── Hardware APIs ──────────────────────────────────────────────────────

    @ReactMethod fun vibrate(duration: Double, promise: Promise) {
        try {
            // The JavaScript number is truncated toward zero, e.g. 250.9 becomes 250, before being
            // passed on.
            HardwareActionHandler.vibrate(ctx, duration.toLong())
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("vibrate_error", e.message, e) }
    }

    @ReactMethod fun flashlightOn(promise: Promise) {
        // Resolves the string form of whatever flashlightOn returns.
        try { promise.resolve(HardwareActionHandler.flashlightOn(ctx).toString()) }
        catch (e: Exception) { promise.reject("flashlight_error", e.message, e) }
    }

    @ReactMethod fun flashlightOff(promise: Promise) {
        try { promise.resolve(HardwareActionHandler.flashlightOff(ctx).toString()) }
        catch (e: Exception) { promise.reject("flashlight_error", e.message, e) }
    }

    @ReactMethod fun showNotification(title: String, body: String, promise: Promise) {
        // Resolves the string form of the handler's return value for the posted notification.
        try { promise.resolve(HardwareActionHandler.showNotification(ctx, title, body).toString()) }
        catch (e: Exception) { promise.reject("notification_error", e.message, e) }
    }

    // ── Trigger / scheduler ────────────────────────────────────────────────

    @ReactMethod fun scheduleMacro(macroId: String, macroPath: String, triggersJson: String, promise: Promise) {
        try {
            // Scheduling runs first, so if it throws, the index and receiver are left alone and
            // the promise rejects. The next two helpers swallow their own exceptions and cannot
            // cause a reject.
            TriggerScheduler.scheduleMacro(ctx, macroId, macroPath, triggersJson)
            updateIndexEnabled(macroId, macroPath, true, triggersJson)
            registerScreenReceiverIfNeeded(triggersJson)
            // The scheduler's own MQTT sync ran before the macro was enabled in the index.
            MqttSubscriberService.sync(ctx)
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("schedule_failed", e.message, e) }
    }

    @ReactMethod fun unscheduleMacro(macroId: String, promise: Promise) {
        try {
            TriggerScheduler.cancelMacro(ctx, macroId)
            // The index entry is kept and marked disabled rather than deleted. use closes the
            // MacroIndex after the single call.
            MacroIndex(ctx).use { it.setEnabled(macroId, false) }
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("unschedule_failed", e.message, e) }
    }

    @ReactMethod fun executeMacro(macroPath: String, macroId: String, promise: Promise) {
        try {
            // These extras are how AutomationService learns which macro to run. trigger_type is
            // fixed to "manual" here.
            val intent = Intent(ctx, AutomationService::class.java).apply {
                putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
                putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
                putExtra(AutomationService.EXTRA_TRIGGER_TYPE, "manual")
            }
            // Resolves once the start request is sent; the macro's outcome is not reported through
            // this promise.
            ContextCompat.startForegroundService(ctx, intent)
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("execute_failed", e.message, e) }
    }

    /**
     * Extended execution entry-point; resolves to the new run id.
     *
     * optionsJson fields:
     *   triggerType: String   (default "manual")
     *   dryRun:      Boolean  (default false)
     *   event:       JSON object passed on as the event payload
     */
    @ReactMethod
    fun runMacroWith(macroPath: String, macroId: String, optionsJson: String, promise: Promise) {
        // Malformed or empty options become an empty object, so every default applies, e.g. ""
        // gives triggerType "manual" and dryRun false.
        val opts = runCatching { JSONObject(optionsJson) }.getOrDefault(JSONObject())
        try {
            // The run id is created here and passed to the service, so the caller can later find
            // this run's log line with getRunLog.
            val runId = UUID.randomUUID().toString()
            val intent = Intent(ctx, AutomationService::class.java).apply {
                putExtra(AutomationService.EXTRA_MACRO_PATH, macroPath)
                putExtra(AutomationService.EXTRA_MACRO_ID, macroId)
                putExtra(AutomationService.EXTRA_TRIGGER_TYPE, opts.optString("triggerType", "manual"))
                putExtra(AutomationService.EXTRA_DRY_RUN, opts.optBoolean("dryRun", false))
                putExtra(AutomationService.EXTRA_RUN_ID, runId)
                // optJSONObject ignores an event that is a string, number or array, so only an
                // object is forwarded as event_payload.
                opts.optJSONObject("event")?.let { putExtra(AutomationService.EXTRA_EVENT_PAYLOAD, it.toString()) }
            }
            ContextCompat.startForegroundService(ctx, intent)
            promise.resolve(runId)
        } catch (e: Exception) { promise.reject("execute_failed", e.message, e) }
    }

    /**
     * Returns the newest top-level (depth 0) log line for the given runId
     * among the last 200 lines of the macro's JSONL log, or "" if none.
     */
    @ReactMethod fun getRunLog(macroName: String, runId: String, promise: Promise) {
        try {
            // Every character outside letters, digits, "_" and "-" becomes "_", then the name is
            // cut to 40 characters. For example, "My Macro!" becomes "My_Macro_". readExecutionLog
            // uses the same rule, so both read the same file.
            val safe = macroName.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
            val file = File(ctx.filesDir, "MobileAutomation/Executions/execution-logs/$safe.jsonl")
            if (!file.exists()) { promise.resolve(""); return }
            // The whole file is read and reversed so the newest lines come first. Only the last
            // 200 are checked, so a run older than that resolves "". Lines that fail to parse
            // count as non-matching, and a missing depth counts as 0.
            val lines = file.readLines()
                .asReversed()
                .take(200)
                .filter { line ->
                    runCatching { JSONObject(line).optString("runId") == runId && JSONObject(line).optInt("depth", 0) == 0 }
                        .getOrDefault(false)
                }
            // The first match in the reversed list is the newest top-level line for that run.
            promise.resolve(lines.firstOrNull() ?: "")
        } catch (e: Exception) { promise.reject("log_read_failed", e.message, e) }
    }

    // ── Variables ──────────────────────────────────────────────────────────

    @ReactMethod
    fun getVariables(promise: Promise) {
        // A new VariableStore is built for each call, so no instance is shared between bridge
        // calls.
        try { promise.resolve(VariableStore(ctx).snapshot().toString()) }
        catch (e: Exception) { promise.reject("variables_failed", e.message, e) }
    }

    @ReactMethod
    fun setVariable(scope: String, macroId: String, name: String, value: String, promise: Promise) {
        // scope, macroId and name are passed through unchanged; any checks are up to
        // VariableStore.
        try { VariableStore(ctx).set(scope, macroId, name, value); promise.resolve(true) }
        catch (e: Exception) { promise.reject("variables_failed", e.message, e) }
    }

    @ReactMethod
    fun clearVariable(scope: String, macroId: String, name: String, promise: Promise) {
        // Like setVariable, resolves true once clear returns without throwing.
        try { VariableStore(ctx).clear(scope, macroId, name); promise.resolve(true) }
        catch (e: Exception) { promise.reject("variables_failed", e.message, e) }
    }

    // ── MacroIndex ────────────────────────────────────────────────────────

    @ReactMethod fun upsertIndex(macroId: String, macroPath: String, enabled: Boolean, triggerSummary: String, promise: Promise) {
        try {
            // An empty triggerSummary is passed as null. The two null arguments and the current
            // time fill the remaining fields.
            MacroIndex(ctx).use { idx ->
                idx.upsert(MacroIndex.IndexEntry(macroId, macroPath, enabled, triggerSummary.ifEmpty { null }, null, null, System.currentTimeMillis()))
            }
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("index_upsert_failed", e.message, e) }
    }

    @ReactMethod fun removeFromIndex(macroId: String, promise: Promise) {
        // Removes the entry entirely, whereas unscheduleMacro only disables it.
        try { MacroIndex(ctx).use { it.delete(macroId) }; promise.resolve(true) }
        catch (e: Exception) { promise.reject("index_remove_failed", e.message, e) }
    }

    @ReactMethod fun getIndexEntry(macroId: String, promise: Promise) {
        try {
            // A missing entry resolves null rather than rejecting.
            val entry = MacroIndex(ctx).use { it.get(macroId) }
            if (entry == null) { promise.resolve(null); return }
            val map = Arguments.createMap().apply {
                putString("id", entry.id)
                putString("path", entry.path)
                putBoolean("enabled", entry.enabled)
                // A null summary is sent as "", so an empty summary saved through upsertIndex
                // comes back as "".
                putString("triggerSummary", entry.triggerSummary ?: "")
                // nextRun and lastRun are left out of the map when null instead of being sent as
                // null.
                entry.nextRun?.let { putDouble("nextRun", it.toDouble()) }
                entry.lastRun?.let { putDouble("lastRun", it.toDouble()) }
                putDouble("createdAt", entry.createdAt.toDouble())
            }
            promise.resolve(map)
        } catch (e: Exception) { promise.reject("index_get_failed", e.message, e) }
    }

    @ReactMethod fun readExecutionLog(macroName: String, limit: Int, promise: Promise) {
        try {
            // Same sanitising as getRunLog, so both methods read the same file name for a given
            // macro.
            val safe = macroName.replace(Regex("[^A-Za-z0-9_-]"), "_").take(40)
            val file = File(ctx.filesDir, "MobileAutomation/Executions/execution-logs/$safe.jsonl")
            if (!file.exists()) { promise.resolve("[]"); return }
            // Blank lines are dropped first, then the limit is clamped to 1..500 (0 becomes 1,
            // 1000 becomes 500), and the list is reversed so the newest entry comes first.
            val entries = file.readLines()
                .filter { it.isNotBlank() }
                .takeLast(limit.coerceIn(1, 500)).reversed()
            val arr = JSONArray()
            // Unparsable lines are skipped after the limit is applied, so the array can be shorter
            // than the limit.
            entries.forEach { line ->
                runCatching { JSONObject(line) }.onSuccess { arr.put(it) }
            }
            promise.resolve(arr.toString())
        } catch (e: Exception) { promise.reject("log_read_failed", e.message, e) }
    }

    /**
     * The summary is the first trigger's "type" ("trigger" if absent), or "no trigger" for an
     * empty array. An existing entry only has its enabled flag changed; its path and summary stay
     * as they were.
     */
    private fun updateIndexEnabled(macroId: String, macroPath: String, enabled: Boolean, triggersJson: String) {
        try {
            val arr = JSONArray(triggersJson)
            // getJSONObject(0) throws if the first element is not an object. The catch below then
            // leaves the index unchanged while scheduleMacro still resolves true.
            val summary = if (arr.length() > 0) arr.getJSONObject(0).optString("type", "trigger") else "no trigger"
            MacroIndex(ctx).use { idx ->
                if (idx.get(macroId) != null) idx.setEnabled(macroId, enabled)
                else idx.upsert(MacroIndex.IndexEntry(macroId, macroPath, enabled, summary, null, null, System.currentTimeMillis()))
            }
        } catch (_: Exception) {}
    }

    /**
     * Registers for both screen-on and screen-off as soon as any trigger needs either one. Later
     * calls return at once, whatever their triggers.
     */
    private fun registerScreenReceiverIfNeeded(triggersJson: String) {
        if (screenReceiverRegistered) return
        try {
            val arr = JSONArray(triggersJson)
            for (i in 0 until arr.length()) {
                // Elements that are not JSON objects are skipped instead of aborting the scan.
                val t = arr.optJSONObject(i) ?: continue
                val type = t.optString("type")
                if (type == "device.screen.on" || type == "device.screen.off") {
                    val filter = IntentFilter().apply {
                        addAction(Intent.ACTION_SCREEN_ON)
                        addAction(Intent.ACTION_SCREEN_OFF)
                    }
                    // Registered on the application context held by this module. The receiver then
                    // stays active independently of any activity.
                    ctx.registerReceiver(screenReceiver, filter)
                    screenReceiverRegistered = true
                    return
                }
            }
        } catch (_: Exception) {}
    }

    // ── Folder picker (SAF ACTION_OPEN_DOCUMENT_TREE) ──────────────────────
    // Lets the user choose a folder on the device. The permission is
    // persisted so we can write files on subsequent app launches without
    // asking again.

    @ReactMethod
    fun pickSaveFolder(promise: Promise) {
        // Same guard order as pickMacroFile: a missing activity or a pick already in flight
        // rejects without touching the pending slot.
        val activity = ctx.currentActivity
        if (activity == null) { promise.reject("no_activity", "No foreground activity."); return }
        if (pickFolderPromise != null) { promise.reject("already_picking", "A folder pick is already in progress."); return }
        pickFolderPromise = promise

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // These flags ask for read, write and persistable access to the chosen tree.
            // handleFolderResult then takes the persistable permission.
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
        }
        // PICK_FOLDER_REQUEST makes onActivityResult send this result to handleFolderResult.
        activity.startActivityForResult(intent, PICK_FOLDER_REQUEST)
    }

    @ReactMethod
    fun listSaveFolders(promise: Promise) {
        try {
            // handleFolderResult stores each tree URI string as both key and value, so iterating
            // the keys lists every saved folder.
            val prefs = ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
            val result = Arguments.createArray()
            for ((key, _) in prefs.all) {
                val treeUri = Uri.parse(key)
                // displayName falls back to the raw URI string when no DocumentFile name is
                // available.
                val doc = DocumentFile.fromTreeUri(ctx, treeUri)
                val map = Arguments.createMap().apply {
                    putString("uri", key)
                    putString("displayName", doc?.name ?: key)
                }
                result.pushMap(map)
            }
            promise.resolve(result)
        } catch (e: Exception) { promise.reject("list_folders_failed", e.message, e) }
    }

    @ReactMethod
    fun removeSaveFolder(uriString: String, promise: Promise) {
        try {
            val treeUri = Uri.parse(uriString)
            // A failed release, for example when the permission is no longer held, is ignored so
            // the saved entry is still removed.
            try {
                ctx.contentResolver.releasePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) {}
            ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
                .edit().remove(uriString).apply()
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("remove_folder_failed", e.message, e) }
    }

    /**
     * Write [content] as [filename] into the SAF-picked folder.
     * Persisted URI means we don't need a fresh intent each time.
     */
    @ReactMethod
    fun writeToSaveFolder(folderUriString: String, filename: String, content: String, promise: Promise) {
        try {
            val treeUri = Uri.parse(folderUriString)
            // A null result turns into an exception, which rejects with "write_folder_failed".
            val folder = DocumentFile.fromTreeUri(ctx, treeUri)
                ?: throw IllegalArgumentException("Cannot open folder: $folderUriString")

            // Reuse an existing file with the same name; the "wt" mode truncates it
            val existing = folder.findFile(filename)
            // A directory with the same name is not reused; a new file is created instead.
            val docFile = if (existing != null && !existing.isDirectory) {
                existing
            } else {
                // The suffix test is case-sensitive, so "a.JSON" gets application/octet-stream.
                val mimeType = when {
                    filename.endsWith(".json") -> "application/json"
                    filename.endsWith(".csv") -> "text/csv"
                    filename.endsWith(".txt") -> "text/plain"
                    else -> "application/octet-stream"
                }
                folder.createFile(mimeType, filename)
                    ?: throw IllegalStateException("Could not create file: $filename")
            }

            // use returns Unit when the stream opens, so the elvis throw runs only when
            // openOutputStream returns null.
            ctx.contentResolver.openOutputStream(docFile.uri, "wt")?.use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("Could not open output stream for: $filename")

            // Resolves the written file's own document URI, not the folder's.
            promise.resolve(docFile.uri.toString())
        } catch (e: Exception) { promise.reject("write_folder_failed", e.message, e) }
    }

    private fun handleFolderResult(resultCode: Int, data: Intent?) {
        // Cancelling rejects with "cancelled", unlike the file and contact pickers, which resolve
        // null, so callers must catch it.
        val promise = pickFolderPromise ?: return
        pickFolderPromise = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.reject("cancelled", "Folder picker was cancelled.")
            return
        }
        try {
            // Persist the URI permission so the app keeps access across restarts
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Store in SharedPreferences so listSaveFolders can enumerate them
            ctx.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
                .edit().putString(uri.toString(), uri.toString()).apply()

            // The display name falls back first to the last path segment, then to the full URI
            // string.
            val doc = DocumentFile.fromTreeUri(ctx, uri)
            val result = Arguments.createMap().apply {
                putString("uri", uri.toString())
                putString("displayName", doc?.name ?: uri.lastPathSegment ?: uri.toString())
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("folder_pick_failed", e.message, e)
        }
    }

    // ── Credential vault ───────────────────────────────────────────────────

    @ReactMethod
    fun storeCredential(key: String, value: String, promise: Promise) {
        // Uses the lazily created vault shared by the other credential methods.
        try { vault.store(key, value); promise.resolve(true) }
        catch (e: Exception) { promise.reject("credential_store_failed", e.message, e) }
    }

    @ReactMethod
    fun retrieveCredential(key: String, promise: Promise) {
        // Resolves exactly what vault.retrieve returns for the key.
        try { promise.resolve(vault.retrieve(key)) }
        catch (e: Exception) { promise.reject("credential_retrieve_failed", e.message, e) }
    }

    @ReactMethod
    fun deleteCredential(key: String, promise: Promise) {
        try { vault.delete(key); promise.resolve(true) }
        catch (e: Exception) { promise.reject("credential_delete_failed", e.message, e) }
    }

    @ReactMethod
    fun listCredentials(promise: Promise) {
        try {
            val arr = Arguments.createArray()
            // Only key names are sent back; no stored values are included.
            vault.listKeys().forEach { arr.pushString(it) }
            promise.resolve(arr)
        } catch (e: Exception) { promise.reject("credential_list_failed", e.message, e) }
    }

    // ── Recorder & replay ──────────────────────────────────────────────────

    @ReactMethod
    fun getRecorderStatus(promise: Promise) {
        // The status comes back as a JSON string built by RecorderSession.
        try { promise.resolve(RecorderSession.statusJson(ctx).toString()) }
        catch (e: Exception) { promise.reject("recorder_status_failed", e.message, e) }
    }

    @ReactMethod
    fun acceptRecorderConsent(promise: Promise) {
        // Must succeed before startRecording will accept a start, since consent is checked first
        // there.
        try { RecorderSession.acceptConsent(ctx); promise.resolve(true) }
        catch (e: Exception) { promise.reject("recorder_consent_failed", e.message, e) }
    }

    /** Deep-link to the system Accessibility settings. */
    @ReactMethod
    fun openAccessibilitySettings(promise: Promise) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because this starts from the application context,
            // not an activity.
            ctx.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("open_a11y_failed", e.message, e) }
    }

    /** Deep-link to this app's own info page. */
    @ReactMethod
    fun openAppInfoSettings(promise: Promise) {
        try {
            // The "package:" URI selects this app's details page.
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (e: Exception) { promise.reject("open_appinfo_failed", e.message, e) }
    }

    /** Start armed recording; [targetPackagesJson] is a JSON string array
     *  of package names. */
    @ReactMethod
    fun startRecording(targetPackagesJson: String, promise: Promise) {
        try {
            // Checks run in order, consent first and then service enabled, and each failure
            // rejects with its own code so JavaScript can tell which step is missing.
            if (!RecorderSession.consentAccepted(ctx)) {
                promise.reject("consent_required", "Accept the recorder disclosure first"); return
            }
            if (!RecorderSession.isServiceEnabled(ctx)) {
                promise.reject("service_disabled", "Enable the qAutomate recorder in Accessibility settings"); return
            }
            val pkgs = mutableListOf<String>()
            // A malformed list stops parsing but keeps the names added so far, possibly none, and
            // recording still starts. A blank string is treated as "[]".
            runCatching {
                val arr = JSONArray(targetPackagesJson.ifBlank { "[]" })
                for (i in 0 until arr.length()) pkgs.add(arr.getString(i))
            }
            RecorderSession.start(ctx, pkgs)
            // Resolves the status read after start, so the caller sees the new recording state.
            promise.resolve(RecorderSession.statusJson(ctx).toString())
        } catch (e: Exception) { promise.reject("start_recording_failed", e.message, e) }
    }

    /** Stop recording. Resolves the recorded steps, pattern suggestions and
     *  the steps converted to macro actions. */
    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            // The same steps are returned three ways: raw step JSON, pattern suggestions, and
            // macro actions from toMacroAction.
            val steps = RecorderSession.stop(ctx)
            val stepsArr = JSONArray()
            steps.forEach { stepsArr.put(it.toJson()) }
            val json = JSONObject()
                .put("steps", stepsArr)
                .put("suggestions", PatternSuggester.suggestJson(steps))
            val actionsArr = JSONArray()
            steps.forEach { actionsArr.put(it.toMacroAction()) }
            json.put("macroActions", actionsArr)
            promise.resolve(json.toString())
        } catch (e: Exception) { promise.reject("stop_recording_failed", e.message, e) }
    }

    @ReactMethod
    fun cancelRecording(promise: Promise) {
        try { RecorderSession.cancel(ctx); promise.resolve(true) }
        catch (e: Exception) { promise.reject("cancel_recording_failed", e.message, e) }
    }

    /** Test-run the given steps. */
    @ReactMethod
    fun testRunSteps(stepsJson: String, promise: Promise) {
        try {
            // Elements that are not objects are dropped by optJSONObject, and mapNotNull removes
            // the resulting nulls.
            val arr = JSONArray(stepsJson)
            val steps = (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { RecordedStep.from(it) }
            }
            // A locked device resolves with ok false and error "device_locked" rather than
            // rejecting, and the replay is never started.
            if (UnlockQueue.isDeviceLocked(ctx)) {
                promise.resolve(JSONObject()
                    .put("ok", false).put("error", "device_locked")
                    .put("note", "Unlock the phone to watch the test run").toString())
                return
            }
            // The replay runs on the thread that invoked this method; no new thread is started.
            val result = ReplayEngine.replaySteps(ctx, steps)
            // org.json removes a key when put is given null, so "error" is missing from the result
            // when result.error is null.
            promise.resolve(JSONObject()
                .put("ok", result.ok).put("error", result.error).put("log", result.log)
                .toString())
        } catch (e: Exception) { promise.reject("test_run_failed", e.message, e) }
    }

    @ReactMethod
    fun getUnlockQueue(promise: Promise) {
        try {
            val arr = JSONArray()
            // Each queued item is converted with its own toJson before being added.
            UnlockQueue.list(ctx).forEach { arr.put(it.toJson()) }
            promise.resolve(arr.toString())
        } catch (e: Exception) { promise.reject("unlock_queue_failed", e.message, e) }
    }

    @ReactMethod
    fun getLastRecording(promise: Promise) {
        try {
            val steps = RecorderSession.lastRecording(ctx)
            val arr = JSONArray()
            steps.forEach { arr.put(it.toJson()) }
            // "count" always equals the length of the "steps" array.
            promise.resolve(JSONObject().put("steps", arr).put("count", steps.size).toString())
        } catch (e: Exception) { promise.reject("last_recording_failed", e.message, e) }
    }

    // ── Launchable apps ───────────────────────────────────────────────────
    // Enumerates apps with a launcher activity, one entry per package,
    // sorted by label.

    @ReactMethod
    fun listLaunchableApps(promise: Promise) {
        try {
            val pm = ctx.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // Results come from queryIntentActivities and so follow Android's package-visibility
            // rules for this app.
            val apps = pm.queryIntentActivities(intent, 0)
                .mapNotNull { ri ->
                    val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                    // The label falls back to the package name when loadLabel throws or returns
                    // blank text.
                    val label = runCatching {
                        ri.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() } ?: pkg
                    }.getOrDefault(pkg)
                    // distinctBy keeps the first entry per package when an app has several
                    // launcher activities. The sort ignores case by comparing lowercased labels.
                    JSONObject().put("packageName", pkg).put("label", label)
                }
                .distinctBy { it.getString("packageName") }
                .sortedBy { it.getString("label").lowercase() }
            val arr = JSONArray()
            apps.forEach { arr.put(it) }
            promise.resolve(arr.toString())
        } catch (e: Exception) { promise.reject("list_apps_failed", e.message, e) }
    }

    companion object {
        /**
         * onActivityResult dispatches on these three codes, so each must differ from the others.
         */
        private const val PICK_FILE_REQUEST = 9201
        private const val PICK_FOLDER_REQUEST = 9202
        private const val PICK_CONTACT_REQUEST = 9203
        /**
         * The one preferences file shared by handleFolderResult, listSaveFolders and
         * removeSaveFolder.
         */
        private const val FOLDER_PREFS = "automation_save_folders"
        /**
         * Locale.US keeps the digits ASCII. The pattern yields 15 characters in the device's
         * default time zone and is used for backup names.
         */
        private val DATE_FMT = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    }
}
