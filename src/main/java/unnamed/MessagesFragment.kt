/*
 * Runs the chat screen for one book. It lists the book's messages, sends typed or template text,
 * and records photos and voice clips that the view model uploads. onViewCreated must run first: it
 * resolves the book, finishing the activity when there is none, and then builds the template
 * popup, record popup and adapter that every click handler relies on. A photo goes through a
 * permission check, a camera or gallery intent, the crop activity and viewModel.uploadImage, and
 * the first string later posted to imagePathLiveData is sent as a message. Voice goes through
 * voiceFile and recorder, viewModel.uploadVoice and voicePathLiveData, and pendingPermissions and
 * pendingRequestCode carry state across each permission round trip.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.ralvalix.pegasus.util.CropActivity
import com.qupworld.applecabs.R
import com.squareup.otto.Subscribe
import java.io.File
import java.util.Date
import javax.inject.Inject

/**
 * Messages fragment
 *
 */
class MessagesFragment @Inject constructor() : BaseFragment<MessagesViewModel>() {

    /**
     * Injected, but onViewCreated replaces it with the "bookId" value from saved state when there
     * is one, and onSaveInstanceState writes it back under the same key.
     */
    @Inject lateinit var bookId: String

    /**
     * Set once in onViewCreated from viewModel.getBook; sendMessage and resendMessage dereference
     * it with !!, so they rely on that lookup having succeeded.
     */
    private var book: Book? = null
    /**
     * Assigned in initMessageList, which onViewCreated calls only after the book lookup succeeds.
     */
    lateinit var adapter: MessagesAdapter

    private lateinit var recordPopup: RecordPopup
    private var tooltip: Tooltip? = null
    private lateinit var templatePopup: TemplatePopup
    /**
     * Filled by initTemplatePopup, which appends four strings on each call.
     */
    private val templateMessages = ArrayList<String>()

    /**
     * Permissions asked for in the latest request; onRequestPermissionsResult passes this list to
     * WalletChecker.permissionsGranted to judge the grant.
     */
    private var pendingPermissions: ArrayList<String>? = null
    /**
     * Image source (CAMERA_REQUEST or LIBRARY_REQUEST) to reopen once request 103 is granted; put
     * back to INVALID when used.
     */
    private var pendingRequestCode: Int = INVALID

    /**
     * Target the camera writes into; onActivityResult passes it to cropImage for CAMERA_REQUEST.
     */
    private var photoUri: Uri? = null
    /**
     * Non-null only between startVoiceRecording and stopVoiceRecording.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Created when recording starts; cleared by resetVoiceRecord and whenever voicePathLiveData
     * emits.
     */
    private var voiceFile: File? = null

    override fun getLayoutId(): Int
        = R.layout.messages_frag

    /**
     * Shows a bottom sheet with take, library and cancel buttons. Each button cancels the sheet
     * first; the first two then go through openImageSource, which may ask for permissions before
     * launching anything.
     */
    @SuppressLint("InflateParams")
    private fun showPhotoDialog() {
        val contentView = layoutInflater.inflate(R.layout.profile_avatar_dialog, null)
        val dialog = ViewUtils.createBottomSheetDialog(requireContext())

        //Take photo
        val btnTake = contentView.findViewById<Button>(R.id.btnTakePhoto)
        //From Gallery
        val btnChoose = contentView.findViewById<Button>(R.id.btnLibrary)
        //Cancel
        val btnCancel = contentView.findViewById<Button>(R.id.btnCancel)

        ViewUtils.setClickListener(btnTake) {
            dialog.cancel()

            openImageSource(CAMERA_REQUEST)
        }

        ViewUtils.setClickListener(btnChoose) {
            dialog.cancel()

            openImageSource(LIBRARY_REQUEST)
        }

        ViewUtils.setClickListener(btnCancel) { dialog.cancel() }

        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Both sources need CAMERA and WRITE_EXTERNAL_STORAGE. For example, with only storage missing,
     * the list is [WRITE_EXTERNAL_STORAGE], request 103 goes out and requestCode is saved. A grant
     * calls back here with that code, the list is then empty, and the intent launches.
     */
    private fun openImageSource(requestCode: Int) {
        pendingPermissions = ArrayList()
        if (!WalletChecker.hasPermission(
                requireContext(),
                Manifest.permission.CAMERA
            )
        ) {
            pendingPermissions!!.add(Manifest.permission.CAMERA)
        }

        if (!WalletChecker.hasPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            pendingPermissions!!.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (pendingPermissions!!.isNotEmpty()) {
            requestPermissions(
                pendingPermissions!!.toTypedArray(),
                103
            )
            // The grant arrives later through onRequestPermissionsResult, so the code is saved for
            // the retry there.
            pendingRequestCode = requestCode
        } else {
            var intent = Intent()
            when (requestCode) {
                CAMERA_REQUEST -> {
                    try {
                        photoUri = CropActivity.createImageUri(requireContext())
                    } catch (e: Throwable) {
                    }
                    // Lets the camera app write into photoUri, which is passed as EXTRA_OUTPUT
                    // below.
                    intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                    // place where to store camera taken picture
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                }
                LIBRARY_REQUEST -> {
                    intent.type = "image/*"
                    intent.action = Intent.ACTION_PICK
                    intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    // The chooser wraps the pick intent; the unchanged requestCode below lets
                    // onActivityResult tell the two sources apart.
                    intent = Intent.createChooser(intent, "Select Picture")
                }
            }
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The id joins bookId and the current milliseconds, e.g. bookId b1 at 1000 ms gives
     * chat-b1-1000. The message is saved through the view model and appended to the adapter at
     * once, without waiting for any LiveData.
     */
    private fun sendMessage(content: String) {
        val id = "chat-${bookId}-${System.currentTimeMillis()}"
        val chatMessage = ChatMessage(
            bookId,
            id,
            true,
            content,
            Date().time.toString(),
            2
        )
        viewModel.saveMessage(chatMessage, book!!)
        adapter.add(chatMessage)
        adapter.notifyDataSetChanged()
        // Emptying the field fires the text listener set in onViewCreated, which disables and
        // greys the send button again.
        requireView().findViewById<AppCompatEditText>(R.id.edtMessages).setText(null)
    }

    /**
     * Used by the adapter, which receives this fragment; it saves the same message again and
     * leaves the list as it is.
     */
    fun resendMessage(model: ChatMessage) {
        viewModel.saveMessage(model, book!!)
    }

    private fun cropImage(imageUri: Uri) {
        try {
            // The crop result comes back to onActivityResult as CROP_REQUEST_CODE; a failure to
            // start only prints the stack trace.
            startActivityForResult(CropActivity.createCropIntent(requireActivity(), imageUri, true), CROP_REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initMessageList() {
        // Tapping a message opens NoteActivity in "view" mode with its content, or an empty string
        // when content is null.
        adapter = MessagesAdapter(requireActivity(), this, viewModel) { message ->
            val text = message.content ?: ""
            val data = NoteData(null, null, text)
            startActivity(NoteActivity.createIntent(requireActivity(), data, "view"))
        }
        requireView().findViewById<ListView>(R.id.lvMessages).adapter = adapter
        // The loaded list is not returned here; the messagesLiveData observer reads it with
        // getMessages(bookId).
        viewModel.loadMessages(bookId)
    }

    /**
     * Start creates voiceFile before recording, because the recorder writes to its path. Finish
     * uploads only when a file exists, and cancel stops and discards everything. Dismiss restores
     * the available icon, and any state change shows the unavailable one.
     */
    private fun initRecordPopup() {
        recordPopup = RecordPopup(requireView().findViewById(R.id.lvMessages),
            onRecordStart = {
                voiceFile = CropActivity.createVoiceFile(requireContext())
                startVoiceRecording()
            },
            onRecordFinish = {
                if (voiceFile != null) {
                    uploadVoiceFile()
                }
            },
            onRecordCancelled = {
                resetVoiceRecord()
            })
        recordPopup.setOnDismissListener {
            requireView().findViewById<ImageView>(R.id.imv_voice).setImageResource(R.drawable.ic_action_record_available)
        }
        recordPopup.setUp()
        recordPopup.setListener(object : RecordPopup.Listener {
            override fun onRecordStateChanged(state: Int) {
                requireView().findViewById<ImageView>(R.id.imv_voice).setImageResource(R.drawable.ic_action_record_unavailable)
            }

            override fun onDismissRequested() {
                if (recordPopup.isShowing) {
                    recordPopup.dismiss()
                }
            }
        })
    }

    /**
     * Picking a template sends it straight away through sendMessage, with no editing step.
     */
    private fun initTemplatePopup() {
        templateMessages.add(getString(R.string.messages_hello))
        templateMessages.add(getString(R.string.messages_ready))
        templateMessages.add(getString(R.string.messages_comming_over))
        templateMessages.add(getString(R.string.messages_wating))
        templatePopup = TemplatePopup(requireView().findViewById(R.id.lvMessages), templateMessages) { message ->
            sendMessage(message)
        }
        templatePopup.setOnDismissListener {
            requireView().findViewById<ImageView>(R.id.imvTemplate).setImageResource(R.drawable.ic_chat_template)
        }
        templatePopup.setUp()
        templatePopup.setListener(object : TemplatePopup.Listener {
            override fun onPanelStateChanged(state: Int) {
                // The first panel state change while the tooltip is due dismisses it and records
                // in the view model that it was shown.
                if (viewModel.shouldShowTooltip() && tooltip != null) {
                    tooltip!!.dismiss()
                    viewModel.markTooltipShown()
                }
            }

            override fun onDismissRequested() {
                if (templatePopup.isShowing) {
                    templatePopup.dismiss()
                }
                if (tooltip?.isShowing()!!) {
                    tooltip?.show()
                }
            }
        })
    }

    /*** Voice recording ***/
    private fun toggleVoiceRecording() {
        // A showing popup is dismissed. Otherwise the panel is toggled: opening hides the
        // keyboard, and both open and close set the available icon.
        if (recordPopup.isShowing) {
            recordPopup.dismiss()
            requireView().findViewById<ImageView>(R.id.imv_voice).setImageResource(R.drawable.ic_action_record_unavailable)
        } else {
            if (recordPopup.isPanelOpen) {
                recordPopup.closePanel()
            } else {
                recordPopup.openPanel()
                hideKeyboard(requireView().findViewById<AppCompatEditText>(R.id.edtMessages))
            }
            requireView().findViewById<ImageView>(R.id.imv_voice).setImageResource(R.drawable.ic_action_record_available)
        }
    }

    // Stops any recording, forgets the voice file and resets the record panel
    private fun resetVoiceRecord() {
        // Stopping before clearing voiceFile releases the recorder before the popup is reset.
        stopVoiceRecording()
        voiceFile = null
        recordPopup.reset()
    }

    /**
     * Without RECORD_AUDIO it only sends request 104 and returns. A grant calls this again from
     * onRequestPermissionsResult, which then builds the recorder into voiceFile.
     */
    private fun startVoiceRecording() {
        pendingPermissions = ArrayList()
        if (!WalletChecker.hasPermission(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            pendingPermissions!!.add(Manifest.permission.RECORD_AUDIO)
        }
        if (pendingPermissions!!.isNotEmpty()) {
            requestPermissions(pendingPermissions!!.toTypedArray(), 104)
        } else {
            val recorder = MediaRecorder()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // voiceFile must already be set by onRecordStart, because the recorder writes to its
            // path.
            recorder.setOutputFile(voiceFile!!.absolutePath)
            try {
                recorder.prepare()
                recorder.start()
            } catch (e: Throwable) {
                // no-op
            }
            // Kept even when prepare or start threw, so stopVoiceRecording still releases it.
            this.recorder = recorder
        }
    }

    private fun stopVoiceRecording() {
        // stop recorder
        try {
            val recorder = recorder
            if (recorder != null) {
                // MediaRecorder.stop throws if no valid audio was recorded. That is swallowed, and
                // the recorder is released and the field cleared either way.
                recorder.stop()
            }
        } catch (e: Exception) {
            // no-op
        }
        // Outside the try, so release runs even when stop threw.
        recorder?.release()

        // reset recorder
        this.recorder = null
    }

    /**
     * The recorder is stopped first so the file is finished before upload. The extension comes
     * from the path, e.g. a path ending in clip.m4a gives m4a.
     */
    private fun uploadVoiceFile() {
        stopVoiceRecording()

        // ensure voice file
        if (voiceFile?.exists() == false) {
            return
        }
        val ext = MimeTypeMap.getFileExtensionFromUrl(voiceFile!!.absolutePath)
        viewModel.uploadVoice(voiceFile, bookId, ext)
    }

    /**
     * Opening or closing the panel shows the keyboard icon; dismissing a showing popup restores
     * the template icon.
     */
    private fun toggleTemplatePanel() {
        if (templatePopup.isShowing) {
            templatePopup.dismiss()
            requireView().findViewById<ImageView>(R.id.imvTemplate).setImageResource(R.drawable.ic_chat_template)
        }
        else {
            // Toggle template panel
            if (templatePopup.isPanelOpen) {
                templatePopup.closePanel()
            } else {
                templatePopup.openPanel()
                hideKeyboard(requireView().findViewById<AppCompatEditText>(R.id.edtMessages))
            }
            requireView().findViewById<ImageView>(R.id.imvTemplate).setImageResource(R.drawable.ic_keyboard)
        }
    }

    // Receivers
    @Subscribe
    fun onMessageReceived(message: ChatMessage) {
        // Messages for other books are dropped. This runs both as a bus subscriber and from the
        // messageLiveData observer.
        if (book?.bookId != message.bookId){
            return
        }

        // Own messages are never appended here; only the status of a matching adapter item is
        // updated. If none is found, the list just refreshes.
        if (message.isSender) {
            if (adapter.getPosition(message) != -1) {
                val item: ChatMessage? = adapter.getItem(adapter.getPosition(message))
                item!!.status = message.status
            }
        } else {
            // Incoming messages are appended without a duplicate check.
            adapter.add(message)
        }

        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onBookUpdated(event: BookStatusEvent) {
        // Finishes the host activity when this book's update carries updateStatus -1.
        if (bookId == event.book.bookId && event.book.updateStatus == -1) {
            getActivity()?.finish()
        }
    }

    // Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)
        // Build tooltip
        val builder = Tooltip.Builder(requireContext())
        // The tooltip points at the camera button; it is shown and dismissed from the template
        // popup listener.
        builder.anchor(requireView().findViewById<AppCompatImageView>(R.id.imvCamera))
        builder.text(getString(R.string.tooltip_send_photo))
        builder.layout(R.layout.tooltip)
        builder.position(Gravity.TOP)
        builder.backgroundColor(Color.parseColor("#5891D8"))
        builder.dismissOnTouch(true)
        builder.offset(0f)
        builder.showArrow(true)
        tooltip = builder.build()
        if (savedInstanceState != null) {
            // The saved id must win before getBook and the loads below use bookId.
            bookId = savedInstanceState.getString("bookId")!!
        }

        viewModel.messageLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                onMessageReceived(it)
            }
        })
        viewModel.messagesLiveData.observe(viewLifecycleOwner, {
            // The emitted value is ignored; the current list is read back by bookId and appended
            // to whatever the adapter already holds.
            val messages = viewModel.getMessages(bookId)
            if (messages != null && messages.count() > 0) {
                adapter.addAll(messages)
            }
            adapter.notifyDataSetChanged()
        })
        viewModel.imagePathLiveData.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                sendMessage(it[0])
            }
        })
        viewModel.voicePathLiveData.observe(viewLifecycleOwner, {
            // Cleared before sending, so a later finish callback has no file to upload again.
            voiceFile = null

            if (it != null && !it.isEmpty()) {
                sendMessage(it[0])
            }
        })

        // With no book the activity finishes, and the return skips all setup below, so popups,
        // adapter and listeners are never created.
        book = viewModel.getBook(bookId)
        if (book == null) {
            requireActivity().finish()
            return
        } else {
            setDriverName(book?.driverFirstOrFullName ?: "")
            // With no model text the label is just the plate, e.g. ABC123; otherwise it is model,
            // a bullet, then the plate, e.g. Sedan • ABC123.
            setPlateNumber((if (book?.vehicleModeAndMake.isNullOrEmpty()) book?.plateNumber else String.format(
                "${book?.vehicleModeAndMake} \u2022 ${book?.plateNumber}")).toString())
        }
        // Popups and adapter must exist before the listeners below, which all use them.
        initTemplatePopup()
        initRecordPopup()
        initMessageList()
        // Set default send disable
        requireView().findViewById<ImageView>(R.id.imvSend).isEnabled = false
        val edtMessages = requireView().findViewById<AppCompatEditText>(R.id.edtMessages)
        ViewUtils.setTextChangedListener(edtMessages) {
            if (edtMessages.text!!.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.imvSend).apply{
                    isEnabled = true
                    setImageResource(R.drawable.ic_chat_sent_enable)
                }
            } else {
                requireView().findViewById<ImageView>(R.id.imvSend).apply{
                    isEnabled = false
                    setImageResource(R.drawable.ic_chat_sent_disable)
                }
            }
        }

        // Gaining focus closes both popups, stops any recording and resets both icons; the isAdded
        // check skips this once the fragment is detached.
        edtMessages.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!isAdded) return@OnFocusChangeListener

            if (hasFocus) {
                if (recordPopup.isShowing) {
                    recordPopup.dismiss()
                }
                stopVoiceRecording()
                requireView().findViewById<ImageView>(R.id.imvTemplate).setImageResource(R.drawable.ic_chat_template)
                requireView().findViewById<ImageView>(R.id.imv_voice).setImageResource(R.drawable.ic_action_record_unavailable)
                if (templatePopup.isShowing) {
                    templatePopup.dismiss()
                }
            }
        }

        ViewUtils.setClickListener(requireView().findViewById<AppCompatImageView>(R.id.imvCamera)) {
            // Any voice recording in progress is discarded before the photo sheet opens.
            resetVoiceRecord()
            showPhotoDialog()
        }
        ViewUtils.setClickListener(requireView().findViewById<ImageView>(R.id.imvSend)) {
            sendMessage(requireView().findViewById<AppCompatEditText>(R.id.edtMessages).text.toString())
        }
        ViewUtils.setClickListener(requireView().findViewById<ImageView>(R.id.imvTemplate)) {
            resetVoiceRecord()
            toggleTemplatePanel()
            // Moves focus onto focusView so the message field loses it.
            requireView().findViewById<View>(R.id.focusView).requestFocus()
        }
        ViewUtils.setClickListener(requireView().findViewById<ImageView>(R.id.imv_voice)) {
            resetVoiceRecord()
            toggleVoiceRecording()
            requireView().findViewById<View>(R.id.focusView).requestFocus()
        }
        hideKeyboard(requireView().findViewById<AppCompatEditText>(R.id.edtMessages))
    }

    /**
     * Request 103 belongs to openImageSource and 104 to startVoiceRecording; each is judged
     * against pendingPermissions.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            103 -> {
                if (WalletChecker.permissionsGranted(
                        permissions,
                        grantResults,
                        pendingPermissions!!.toTypedArray()
                    )
                ) {
                    val source = pendingRequestCode
                    // Reset before the retry so a later grant cannot reuse an old source.
                    pendingRequestCode = INVALID
                    openImageSource(source)
                } else {
                    activity?.showToast(R.string.not_allowed_to_access_library, false)
                }
            }

            104 -> {
                if (WalletChecker.permissionsGranted(
                        permissions,
                        grantResults,
                        pendingPermissions!!.toTypedArray()
                    )
                ) {
                    startVoiceRecording()
                } else {
                    // permission not allow
                    activity?.showToast(R.string.not_allowed_to_record, false)
                }
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CAMERA_REQUEST -> {
                    // camera
                    if (photoUri != null)
                        cropImage(photoUri!!)
                }
                LIBRARY_REQUEST -> {
                    // library
                    if (data?.data != null)
                        cropImage(data.data!!)
                }
                CROP_REQUEST_CODE -> {
                    // The check is for the "data" extra, but the uploaded path is read from
                    // "file".
                    if (data != null && data.hasExtra("data")) {
                        val path = data.getStringExtra("file")!!
                        viewModel.uploadImage(File(path), bookId)
                    }
                }
                else -> {
                    // no-op
                }
            }
        }
    }

    /**
     * Opens the book detail only when the activity was not started for a result, and returns false
     * in every case.
     */
    override fun openBookDetail(): Boolean {
        getActivity()?.let { activity ->
            // don't allow open book detail as result
            if (activity.callingActivity == null) {
                val intent = Intent(activity, MyBookDetailActivity::class.java)
                intent.putExtra("bookId", bookId)
                startActivity(intent)
            }
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the id is kept for the restore in onViewCreated.
        outState.putString("bookId", bookId)
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Marks pendingRequestCode as unset.
         */
        const val INVALID = -1
        private const val CAMERA_REQUEST = 3
        private const val CROP_REQUEST_CODE = 4
        private const val LIBRARY_REQUEST = 5
    }
}
