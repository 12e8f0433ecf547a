/*
 * Lets the user move downloaded content bodies between internal and external storage, and shows
 * how much space those downloads take. Opening the screen starts DetectionTask, which sums the
 * sizes of downloaded files into contentSize and writes the total into the header. A confirmed
 * choice runs startSaveLocationChange, which picks the current location as source and the other as
 * destination, checks them with canCopy, and runs CopyBodyFilesTask. When the copy finishes, the
 * stored type is switched and the source content directory is deleted. When the copy fails or is
 * cancelled, the partial destination directory is deleted and the list checks are reset. The
 * detection, copy and delete task fields are shared across these paths, are replaced whenever a
 * task restarts, and are cancelled in onDestroy.
 */
package com.talbeza.android.publus.setting

import app.setting.storage.StorageLocationAdapter
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.common.ProgressDialogFragment
import com.talbeza.android.publus.common.SaveLocationType
import app.content.store.ContentStorage.getContentDatabase
import app.content.store.ContentStorage.getContentDir
import app.content.store.ContentStorage.getRealmConfiguration
import app.content.copy.CopyBodyFilesTask
import h6.i_2
import app.ui.util.ActivityUtils.showDialogSafely
import jp.omni7.sevennet_br.R
import promise.ListenableTask
import app.content3.RealmContentRepository
import app.setting.listener.SaveLocationItemClickListener
import app.setting.listener.SaveLocationOption
import app.setting.listener.SettingCallback
import app.rental.expiry.CopyProgressDialogFragment
import app.rental.expiry.DialogFactory
import app.rental.expiry.ProgressDialogFragment2
import app.rental.expiry.SaveLocation
import app.rental.expiry.SaveLocationStorages
import app.rental.expiry.Diagnostics
import app.util.StorageLocator
import app.async.task.DeferredAsyncTask
import app.bookshelf.series.AppFiles.getSaveLocationType
import app.bookshelf.series.AppFiles.putArguments
import app.bookshelf.series.AppFiles.setSaveLocationType
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

class SettingSaveLocationActivity : GenericPublusApplicationActivity() {

    companion object {
        /**
         * Despite its name, this only shows the size-calculation error labelled with the external
         * storage. It changes no setting, and startSaveLocationChange calls it when the external
         * side is missing or inaccessible.
         */
        fun fallbackToExternal(activity: SettingSaveLocationActivity) {
            val label = activity.getStorageLabel(SaveLocationType.EXTERNAL_STORAGE)
            activity.showStorageSizeError(label)
        }

        /**
         * Shows the same error labelled with the internal storage. It is called when the internal
         * side is the unusable one.
         */
        fun fallbackToInternal(activity: SettingSaveLocationActivity) {
            val label = activity.getStorageLabel(SaveLocationType.INTERNAL_STORAGE)
            activity.showStorageSizeError(label)
        }

        /**
         * Returns true only for the RESOLVED and REJECTED states. Any other state of the enum
         * gives false.
         */
        fun isSettled(state: i_2.a_2): Boolean = setOf(i_2.a_2.RESOLVED, i_2.a_2.REJECTED).contains(state)
    }

    /**
     * Each task field holds at most one running task of its kind. A new task replaces the old one
     * only after the old one has been cancelled.
     */
    var detectionTask: DetectionTask? = null
    var copyTask: CopyBodyFilesTask? = null
    var deleteTask: DeleteDirectoryTask? = null

    /**
     * Set by showChangingDialog, written by updateCopyProgress, and dismissed when the copy
     * promise settles.
     */
    var copyProgressDialog: CopyProgressDialogFragment? = null
    /**
     * Rebuilt by populateList. Its indices match the list view rows that syncListChecks and the
     * click listener address.
     */
    var saveLocationItems: List<SaveLocationOption> = listOf()
    /**
     * Stays null until a detection succeeds, and is reset to null when one fails. canCopy refuses
     * to copy while it is null.
     */
    var contentSize: Long? = null

    lateinit var saveLocationListViewAdapter: StorageLocationAdapter

    /**
     * The constant's name is used as the Intent extra key in finish.
     */
    enum class ResultBundleKey {
        SAVE_LOCATION_FAILOVER
    }

    val exitButton by lazy {
        findViewById<View>(R.id.exit_button) as Button
    }
    val listView by lazy {
        findViewById<View>(R.id.list_view) as ListView
    }
    val headerCaption by lazy {
        findViewById<View>(R.id.header_caption) as TextView
    }
    val storageInfoProvider by lazy<SaveLocationStorages> {
        StorageLocator(applicationContext)
    }
    /**
     * The content database handed to CopyBodyFilesTask.
     */
    val saveLocationManagerProvider by lazy {
        getContentDatabase(this)
    }

    override fun finish() {
        // The failover flag is put in the result only when pendingRestore is set; otherwise no
        // result is set here.
        if (pendingRestore) {
            val intent = Intent()
            intent.putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    /**
     * Only detection starts here; populateList builds the list separately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting_save_location)
        exitButton.setOnClickListener { finish() }
        startDetection()
    }

    override fun onDestroy() {
        detectionTask?.cancel(true)
        detectionTask = null
        cancelCopyTask()
        // The delete task is cancelled only if it has not finished, and the field is cleared
        // either way.
        deleteTask?.run {
            val isFinished = status == AsyncTask.Status.FINISHED
            if (!isFinished) {
                cancel(true)
            }
        }
        deleteTask = null
        super.onDestroy()
    }

    override fun onPositiveClick(which: Int, tag: String, args: Bundle) {
        when (tag) {
            "tag_changing_save_location_confirm" -> {
                startSaveLocationChange()
            }
            "tag_cancel_download_and_changing_save_location_progress" -> {
                // Diagnostics is cleared before the change starts, so both confirm paths end in
                // the same startSaveLocationChange.
                Diagnostics.clear()
                startSaveLocationChange()
            }
            else -> {
                super.onPositiveClick(which, tag, args)
            }
        }
    }

    override fun onNegativeClick(args: Bundle, tag: String) {
        when (tag) {
            "tag_changing_save_location_confirm",
            "tag_cancel_download_and_changing_save_location_progress" -> {
                // Declining either confirmation puts the checked row back to the stored location.
                syncListChecks()
            }
            "tag_changing_save_location_progress" -> {
                // A local copy is kept because cancelCopyTask nulls copyTask, while dstRootDir is
                // still needed afterwards.
                val task = copyTask
                if (task != null) {
                    val message = getString(R.string.setting_save_location_cancel_changing_message)
                    val dialog = ProgressDialogFragment2.newInstance(this, Bundle(), message)
                    showDialogSafely(this, dialog, "tag_cancel_changing_save_location_progress")
                    // The copy is cancelled first and then the destination content directory is
                    // deleted. The checks are resynced once that deletion settles, whether it
                    // succeeded or not.
                    cancelCopyTask()
                    val promise = startDeleteTask(getContentDir(task.dstRootDir))

                    promise.always { _, _, _ ->
                        syncListChecks()
                    }
                } else {
                    syncListChecks()
                }
            }
            else -> {
                super.onNegativeClick(args, tag)
            }
        }
    }

    /**
     * A failed data sync reruns detection, which refreshes contentSize and the header.
     */
    override fun onDataSyncFailed() {
        startDetection()
    }

    fun populateList() {
        val type = getSaveLocationType(this)
        // The internal location is required; the !! throws if the provider returns none.
        val internalLocation = storageInfoProvider.getInternalLocation()!!
        val externalLocation = storageInfoProvider.getExternalLocation()
        saveLocationListViewAdapter = StorageLocationAdapter(this, run {
            // A missing external location is dropped, and only accessible locations become rows.
            // Each row is marked true when its type equals the stored type. For example, with no
            // external storage and the type set to internal, the list has one row, marked true.
            saveLocationItems = listOf(internalLocation, externalLocation).filterNotNull()
                                    .filter { it.isAccessible }
                                    .map { SaveLocationOption(this, it, it.type == type) }

            saveLocationItems.forEach { item ->
                if (!item.saveLocation.isAccessible) {
                    val label = getStorageLabel(item.saveLocation.type)
                    showStorageSizeError(label)
                }
            }
            saveLocationItems
        })

        with(listView) {
            adapter = saveLocationListViewAdapter
            // Rows are checked from each item's cancelable flag, the same rule syncListChecks
            // applies.
            saveLocationItems.forEachIndexed { index, item ->
                setItemChecked(index, item.cancelable)
            }
            // The listener gets the same list, so click positions map onto the same items.
            onItemClickListener = SaveLocationItemClickListener(saveLocationItems, this@SettingSaveLocationActivity)
            saveLocationListViewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Destructured by startSaveLocationChange into the copy source (the current location) and the
     * destination (the other one).
     */
    data class SaveLocationPair(val src: SaveLocation, val dst: SaveLocation)

    @Synchronized
    fun startDetection() {
        val message = getString(R.string.setting_save_location_detection_message)
        val detectionDialog = ProgressDialogFragment2.newInstance(this, Bundle(), message)
        showDialogSafely(this, detectionDialog, "tag_detecting_save_location_progress")

        /**
         * An earlier detection is cancelled before the new one replaces it, so only the newest
         * result writes contentSize.
         */
        detectionTask?.cancel(true)
        detectionTask = null
        val task = DetectionTask()
        detectionTask = task
        task.execute()
        val promise = task.promise()
        /**
         * Cancellations, whether from a restart or onDestroy, show no error dialog. The second
         * fail handler below still resets contentSize.
         */
        promise.fail { error ->
            if (error !is CancellationException) {
                val errorMessage = getString(R.string.setting_save_location_error_content_size_calculation_failed)
                showErrorDialog(errorMessage, "tag_content_size_calculation_failed_error")
            }
        }
        promise.done { result ->
            contentSize = result as? Long
            showContentSize(contentSize)
        }
        promise.fail { _ ->
            contentSize = null
            showContentSize(contentSize)
        }
        /**
         * Runs after success and after failure alike.
         */
        promise.always(SettingCallback(this, 1))
    }

    fun showContentSize(size: Long?) {
        val sizeText = ByteSizeFormatter.format(size)
        val caption = getString(R.string.setting_save_location_contents_size, sizeText)
        headerCaption.text = caption
    }

    fun startSaveLocationChange() {
        // Every branch needs both locations to be accessible. For example, if the type is
        // internal, internal is accessible and external is absent, no pair is built and the
        // external-labelled error is shown. If both are accessible, the pair is (internal,
        // external).
        val (src, dst) = when (getSaveLocationType(this).isInternal) {
            true -> {
                val internalLocation = storageInfoProvider.getInternalLocation()!!
                val externalLocation = storageInfoProvider.getExternalLocation()
                when {
                    internalLocation.isAccessible -> if (externalLocation?.isAccessible ?: false) SaveLocationPair(internalLocation, externalLocation!!) else null.also {
                        fallbackToExternal(this)
                    }
                    else -> null.also {
                        fallbackToInternal(this)
                    }
                }
            }
            false -> {
                val externalLocation = storageInfoProvider.getExternalLocation()
                val internalLocation = storageInfoProvider.getInternalLocation()!!
                when {
                    externalLocation?.isAccessible ?: false -> if (internalLocation.isAccessible) SaveLocationPair(externalLocation!!, internalLocation) else null.also {
                        fallbackToInternal(this)
                    }
                    else -> null.also {
                        fallbackToExternal(this)
                    }
                }
            }
        } ?: run {
            // Without a usable pair, the checks are restored and the list is rebuilt from what is
            // accessible now. The method then returns without copying.
            syncListChecks()
            populateList()
            return
        }
        // Holds the same monitor as startDetection and cancelCopyTask, so a copy cannot be started
        // while another is being cancelled or replaced.
        synchronized(this) {
            cancelCopyTask()
            if (!canCopy(src, dst)) {
                syncListChecks()
                // Rerunning detection gives a null or stale contentSize a new value before the
                // user tries again.
                startDetection()
            } else {
                val task = CopyBodyFilesTask(saveLocationManagerProvider, src.root, dst.root)
                copyTask = task
                val promise = task.promise()
                promise.done { _ ->
                    copyProgressDialog?.progressBar?.let {
                        it.progress = 100
                    }
                    copyProgressDialog?.dismiss()
                    // The new type is stored before the source is deleted and before populateList
                    // reads it back, so the destination row ends up checked.
                    setSaveLocationType(this, dst.type)
                    startDeleteTask(getContentDir(src.root))
                    populateList()
                }
                promise.fail { _ ->
                    copyProgressDialog?.dismiss()
                    // A failed copy leaves the stored type unchanged and removes only what was
                    // written to the destination.
                    startDeleteTask(getContentDir(dst.root))
                    syncListChecks()
                }
                promise.progress { progress ->
                    updateCopyProgress(progress as Double)
                }
                // The dialog is shown and set to 0% before execute, so early progress callbacks
                // have a dialog to update.
                showChangingDialog()
                updateCopyProgress(0.0)
                task.execute()
            }
        }
    }

    // The destination must have more usable space than the downloaded contents occupy.
    fun canCopy(src: SaveLocation, dst: SaveLocation): Boolean {
        // Checks run in order: known size, accessible source, accessible destination, then free
        // space. Each failure shows its own error dialog.
        if (contentSize == null) {
            val message = getString(R.string.setting_save_location_error_content_size_calculation_failed)
            showErrorDialog(message, "tag_content_size_calculation_failed_error")
            return false
        }
        if (!src.isAccessible) {
            showStorageSizeError(getStorageLabel(src.type))
            return false
        }

        if (!dst.isAccessible) {
            showStorageSizeError(getStorageLabel(dst.type))
            return false
        }

        // The comparison is strict. With 500 bytes of content and exactly 500 usable bytes the
        // check fails, and even a content size of 0 needs at least one usable byte.
        val hasEnoughSpace = contentSize?.let { dst.root.usableSpace > it } ?: false

        if (!hasEnoughSpace) {
            val storageLabel = getStorageLabel(dst.type)
            val message = getString(R.string.setting_save_location_error_destination_storage_is_full, storageLabel)
            showErrorDialog(message, "tag_destination_storage_full_error")
            return false
        }

        return true
    }

    fun getStorageLabel(type: SaveLocationType): String {
        // Covers both SaveLocationType values, so the when is exhaustive without an else branch.
        return when (type) {
            SaveLocationType.INTERNAL_STORAGE -> {
                getString(R.string.setting_save_location_internal_storage)
            }
            SaveLocationType.EXTERNAL_STORAGE -> {
                getString(R.string.setting_save_location_external_storage)
            }
        }
    }

    fun syncListChecks() {
        // Before populateList has run the list is empty, and nothing changes.
        for ((i, v) in saveLocationItems.withIndex()) {
            listView.setItemChecked(i, v.cancelable)
        }
    }

    fun showChangingDialog() {
        val message = getString(R.string.setting_save_location_changing_message)
        val args = Bundle().apply {
            // The dialog is cancelable, but touching outside it does not cancel it. Its negative
            // button reaches onNegativeClick under the progress tag.
            putString("positive_text", null)
            putBoolean("IS_CANCELABLE", true)
            putBoolean(ProgressDialogFragment.Args.IS_CANCELABLE_ON_TOUCH_OUTSIDE.name, false)
        }
        val copyProgressDialog = CopyProgressDialogFragment()
        putArguments(this, args, null, message, R.layout.dialog_bar_progress_centering)
        // Setting positive_text to null again after putArguments means the final Bundle carries
        // null for it, whatever that call wrote.
        args.putString("positive_text", null)
        copyProgressDialog.arguments = args
        this.copyProgressDialog = copyProgressDialog
        showDialogSafely(this, copyProgressDialog, "tag_changing_save_location_progress")
    }

    fun updateCopyProgress(p: Double) {
        // Rounds to the nearest whole percent; 0.456 becomes 46.
        val percent = (p * 100.0).roundToInt()
        val message = getString(R.string.setting_save_location_copy_progress, percent)
        // Both updates are skipped when no dialog exists or its views are not available.
        copyProgressDialog?.progressBar?.setProgress(percent)
        copyProgressDialog?.messageTextView?.text = message
    }

    fun showStorageSizeError(label: String) {
        val message = getString(R.string.setting_save_location_error_storage_size_calculation_failed, label)
        // Every call shares one tag, whichever storage the label names.
        showErrorDialog(message, "tag_storage_size_calculation_failed_error")
    }

    fun showErrorDialog(message: String, tag: String) {
        val title = getString(R.string.alert_title_error)
        // The title is always the generic error title; only the message varies.
        val errorDialog = DialogFactory.newInstance(this, null, title, message)
        showDialogSafely(this, errorDialog, tag)
    }

    fun startDeleteTask(dir: File): ListenableTask {
        // A running delete is cancelled before a new one starts, so at most one directory deletion
        // runs at a time.
        if (deleteTask?.run { status != AsyncTask.Status.FINISHED } ?: false) {
            deleteTask?.cancel(true)
        }
        deleteTask = null
        val task = DeleteDirectoryTask(dir)
        val promise = task.promise()
        // The field is cleared when the task settles. The promise is returned so callers can chain
        // on the deletion.
        promise.always { _, _, _ ->
            deleteTask = null
        }
        task.execute()
        deleteTask = task
        return promise
    }

    fun cancelCopyTask() {
        // Shares the activity's monitor with startDetection and the copy-start block. An
        // unfinished copy is cancelled, and the field is cleared either way.
        synchronized(this) {
            copyTask?.run {
                val isFinished = status == AsyncTask.Status.FINISHED
                if (!isFinished) {
                    cancel(true)
                }
            }
            copyTask = null
        }
    }

    // Sums the sizes of the downloaded files of all stored contents.
    inner class DetectionTask : DeferredAsyncTask<Unit, Unit, Any>() {
        /**
         * Walks the repository 100 bodies at a time, flattens bodies to entities to files, and
         * adds the sizes of downloaded files only. For example, downloaded files of 10 and 20
         * bytes plus an undownloaded 50-byte file give 30.
         */
        override fun runTask(vararg params: Unit): Any {
            return getRealmConfiguration(this@SettingSaveLocationActivity).let {
                val pager = RealmContentRepository(it)
                pager.pagedBodies(100).asSequence()
                        .flatMap { it.entities.asSequence() }
                        .flatMap { it.files.asSequence() }
                        .filter { it.downloaded }
                        .fold(0L) { acc, file -> acc + file.size }
            }
        }
    }

    /**
     * Returns the Boolean from deleteRecursively, which is true only if the whole tree was
     * removed. Callers here ignore that value.
     */
    class DeleteDirectoryTask(val file: File) : DeferredAsyncTask<Unit, Unit, Any>() {
        override fun runTask(vararg params: Unit): Any = file.deleteRecursively()
    }
}
