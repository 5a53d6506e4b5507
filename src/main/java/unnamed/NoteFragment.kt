/*
 * Shows a note made of text plus up to three images, and lets the user edit it or only view it.
 * Images come from a bottom sheet that leads to the camera or library, then to a crop screen. Each
 * cropped result adds both a bitmap to imageItems and a file to imageFiles. On save, new files go
 * to the view model, and the instructions LiveData reports an error flag and the uploaded names.
 * After that, the note is posted on the event bus and the host activity is finished. Tapping a
 * thumbnail opens a detail view that can be pinched and dragged through handleTouch, and deleted
 * in edit mode.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.ralvalix.pegasus.util.CropActivity
import com.qupworld.applecabs.R
import kotlinx.android.synthetic.main.note_frag.*
import java.io.File
import java.io.IOException
import javax.inject.Inject

class NoteFragment @Inject constructor() : BaseFragment<NoteViewModel>() {

    @Inject @JvmField
    var note: Note? = null

    /**
     * Only the prefix is compared: "edit" enables save and delete, and "view" disables the text
     * box and hides both menu items.
     */
    @Inject @JvmField var mode = "edit"

    private var imageFiles = ArrayList<File>(3) //cropped image files picked from camera or library
    private var imageItems = ArrayList<Any>(3) //list of bitmaps and strings (image names)

    private var saveMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null

    /**
     * Position in imageItems of the image open in the detail view; cleared once a delete is
     * confirmed.
     */
    private var selectedIndex: Int? = null
    /**
     * Set when the note carries a single imageUrl; onBackPressed then returns false at once
     * without switching views.
     */
    private var imageUrlShown = false

    override fun getLayoutId(): Int
        = R.layout.note_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call onCreateOptionsMenu is not invoked and the save and delete items never
        // exist.
        setHasOptionsMenu(true)

        if (note == null)
        {
            note = Note()
        }
        // Delivers the outcome of saveImages, so the fragment only finishes after an upload once
        // this fires.
        viewModel!!.instructions.observe(this) { onInstructionsLoaded(it) }

        setupGestureDetectors()

        tvInstruction.click {
            // The limit counts saved names and new bitmaps together, since both live in
            // imageItems.
            if (imageItems.size<3) showPhotoDialog()
            else {
                activity?.showToast(getString(R.string.maximum_image_warning),false)
            }
        }

        val imageUrl = note?.imageUrl
        // A note with an imageUrl opens straight into the detail view and skips loading the
        // thumbnail list and the text.
        if (!imageUrl.isNullOrEmpty()) {
            imageUrlShown = true
            showImageDetail(imageUrl,0)
        }
        else {
            val images = note?.images
            if (!images.isNullOrEmpty()) {
                // Names are added before any bitmap, which keeps the saved-names-first order that
                // delete relies on.
                imageItems.addAll(images)
                refreshImageList()
            }

            if (!note?.content.isNullOrEmpty()) {
                edtInstructions.setText(note?.content)
                // Puts the cursor after the existing text.
                edtInstructions.setSelection(edtInstructions.text.length)
            }
        }
    }

    private fun onInstructionsLoaded(result: Pair<Boolean,ArrayList<String>>?) {
        result?.let{
            //append the uploaded image names to the note's images
            val images = note?.images ?: arrayListOf()
            // The names are appended even when the error flag is set, so a retried save keeps the
            // images already uploaded.
            images.addAll(it.second)
            note?.images = images
            if (it.first) { //error
                activity?.showToast(R.string.error_update_image_instruction,false)
            }
            else { //no error
                // Posts a new Note built from the image names and the current text, then closes
                // the host.
                eventBus.post(Note(note?.images,edtInstructions.text.toString()))
                activity?.finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            var handled = false
            // The request code is the source that was launched: 3 and 5 lead on to the crop
            // screen, and 4 is the crop result.
            when (requestCode) {
                3 -> { //take image from camera
                    handled = true
                    if (cameraUri != null) {
                        startCrop(cameraUri!!)
                    }
                    else {
                        activity?.showToast(R.string.error_update_image_instruction,false)
                    }
                }

                4 -> { //after crop
                    handled = true
                    // Without a "data" extra, or if decoding fails, nothing is added and no toast
                    // is shown.
                    if (data != null && data.hasExtra("data")) {
                        val resultUri = data.getParcelableExtra<Uri>("data")!!
                        val resultFilePath = data.getStringExtra("file")!!
                        var bitmap: Bitmap? = null
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, resultUri)
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                        if (bitmap != null) {
                            // Both lists grow together, so a bitmap at position p in imageItems
                            // has its file at p minus the number of saved names.
                            imageFiles.add(File(resultFilePath))
                            imageItems.add(bitmap)
                            refreshImageList()
                        }
                    }
                }

                5 ->  { //from library
                    handled = true
                    if (data?.data != null) {
                        startCrop(data.data!!)
                    }
                    else {
                        activity?.showToast(R.string.error_update_image_instruction,false)
                    }
                }
            }
            if (!handled)
            {
                activity?.showToast(R.string.error_update_image_instruction,false)
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {

        }
        else { //if not successful
            activity?.showToast(R.string.error_update_image_instruction,false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu,inflater)
        inflater.inflate(R.menu.action_save_delete, menu)
        saveMenuItem = menu.findItem(R.id.actionSave)
        deleteMenuItem = menu.findItem(R.id.actionDelete)
        // Delete is hidden until an image is opened in the detail view.
        deleteMenuItem?.isVisible = false
        if (mode.startsWith("view")) {
            edtInstructions.setEnabled(false)
            edtInstructions.isFocusable = false
            // In view mode the text is copied to a read-only label and the editable box is
            // disabled.
            tvInstructions.text = edtInstructions.text.toString()
            ns_instruction.hide()
            tvInstruction.show()
            edtInstructions.show()
            saveMenuItem?.isVisible = false
            deleteMenuItem?.isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.actionSave -> {
                // Only new crops need uploading; finishing then waits for onInstructionsLoaded
                // instead of happening here.
                if (imageFiles.isNotEmpty()) {
                    viewModel!!.saveImages(imageFiles)
                }
                else {
                    eventBus.post(Note(note?.images,edtInstructions.text.toString()))
                    activity?.finish()
                }
            }

            R.id.actionDelete -> confirmDeleteImage()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun startCrop(uri: Uri) {
        try {
            CropActivity.createCropIntent(requireActivity(), uri, true).let {
                // Request code 4 routes the cropped image back to the crop branch of
                // onActivityResult.
                startActivityForResult(it,4)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun confirmDeleteImage() {
        activity?.let{ activity ->
            activity.showConfirmDialog(getString(R.string.confirm_delete_photo)) {
                // imageItems holds the saved names first and the cropped bitmaps after them, so the
                // tapped item is removed from note.images at the same index, or from imageFiles at
                // the index less the saved names. Each removal has its own try.
                selectedIndex?.let {
                    // The count is taken before removal: with [name, name, bitmap] and index 1,
                    // saved is 2 so note.images loses element 1, while counting afterwards would
                    // give 1 and wrongly hit imageFiles.
                    val saved = imageItems.count { item -> item is String }
                    try { imageItems.removeAt(it)} catch (e: Throwable) {}
                    if (it >= saved) try { imageFiles.removeAt(it - saved) } catch (e: Throwable) {}
                    else try { note?.images?.removeAt(it) } catch (e: Throwable) {}
                }
                // Returning to the instruction view rebuilds the thumbnails from the shortened
                // imageItems.
                selectedIndex = null
                showInstructions()
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun refreshImageList() {
        llImages.show()
        llImages.removeAllViews()

        imageItems.forEachIndexed { imageIndex, item ->
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            // Plain pixels, not density-scaled.
            params.marginEnd = 20

            val view = layoutInflater.inflate(R.layout.note_image_item, null, false)
            view.layoutParams = params

            val imageView = view.findViewById<ImageView>(R.id.imvNote)
            val progressBar = view.findViewById<View>(R.id.pbImage)

            loadImage(item, imageView, progressBar)

            llImages.addView(view)

            // The click captures this item's index, which becomes selectedIndex for a later
            // delete.
            view.click {
                showImageDetail(item,imageIndex)
            }
        }
    }

    /**
     * Hides the note body, keeps the thumbnails, blanks the title and shows delete only in edit
     * mode; the detail view has no progress indicator.
     */
    private fun showImageDetail(item: Any?, index: Int) {
        llImageDetail.show()
        llImages.show()
        cst_note.hide()
        setToolbarTitle("")
        saveMenuItem?.isVisible = false
        deleteMenuItem?.isVisible = mode.startsWith("edit")
        selectedIndex = index
        loadImage(item, imvImageDetail, null)
    }

    /**
     * Reverses showImageDetail and restores save in edit mode.
     */
    private fun showInstructions() {
        llImageDetail.hide()
        cst_note.show()
        setToolbarTitle(getString(R.string.items_to_get))
        saveMenuItem?.isVisible = mode.startsWith("edit")
        deleteMenuItem?.isVisible = false
        refreshImageList()
    }

    /**
     * Written just before the camera is launched, and read back when request 3 returns.
     */
    private var cameraUri: Uri? = null

    private var permissionsToRequest: ArrayList<String>? = null
    /**
     * The source waiting on a permission dialog; -1 means none.
     */
    private var pendingSource = -1
    /**
     * Both sources require camera and storage permission; if any is missing the method requests it
     * and returns, then runs again from onRequestPermissionsResult. The value of which is also the
     * request code, so the result reaches the matching branch.
     */
    private fun openImageSource(which: Int) {
        permissionsToRequest = ArrayList()
        if (!WalletChecker.hasPermission(requireContext(),Manifest.permission.CAMERA)) {
            permissionsToRequest!!.add(Manifest.permission.CAMERA)
        }
        if (!WalletChecker.hasPermission(requireContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsToRequest!!.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (permissionsToRequest!!.isNotEmpty()) {
            requestPermissions(permissionsToRequest!!.toTypedArray(), 103)
            pendingSource = which
            return
        }

        var photoIntent: Intent
        when (which) {
            3 -> { //camera
                photoIntent = Intent()
                try {
                    cameraUri = CropActivity.createImageUri(requireContext())
                } catch (ex: Throwable) {
                    // keep the previous uri
                }
                photoIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                photoIntent.action = MediaStore.ACTION_IMAGE_CAPTURE
                // The camera writes its photo to this uri instead of returning it in the result
                // intent.
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            }
            5 -> { //library
                photoIntent = Intent()
                photoIntent.type = "image/*"
                photoIntent.action = Intent.ACTION_PICK
                photoIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // Wraps the pick intent in a system chooser titled "Select Picture".
                photoIntent = Intent.createChooser(photoIntent, "Select Picture")
            }
            else -> {
                // showPhotoDialog only passes 3 or 5, so this empty intent is reached only by
                // other callers.
                photoIntent = Intent()
            }
        }
        startActivityForResult(photoIntent, which)
    }

    @SuppressLint("InflateParams")
    private fun showPhotoDialog() {
        val dialogView = layoutInflater.inflate(R.layout.profile_avatar_dialog, null)
        val dialog = createBottomSheetDialog(requireContext())
        val btnTakePhoto = dialogView.findViewById<Button>(R.id.btnTakePhoto)
        val btnLibrary = dialogView.findViewById<Button>(R.id.btnLibrary)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        btnTakePhoto.click {
            dialog.cancel()
            openImageSource(3)
        }

        btnLibrary.click {
            dialog.cancel()
            openImageSource(5)
        }

        btnCancel.click {
            dialog.cancel()
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>, grantResults: IntArray) {
        // 103 is the code used in openImageSource.
        if (requestCode == 103) {
            // Check that every requested permission was granted
            if (WalletChecker.permissionsGranted(permissions, grantResults, permissionsToRequest!!.toTypedArray())) {
                // The source is read and reset before re-entry; openImageSource sets it again if a
                // permission is still missing.
                val source: Int = pendingSource
                pendingSource = -1
                openImageSource(source)
            } else {
                activity?.showToast(R.string.not_allowed_to_access_library,false)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Bitmaps are shown directly. A name containing "http" is used as the URL, while any other
     * name is appended to baseUrl, so "a.jpg" loads baseUrl + "a.jpg". The progress view is hidden
     * once Glide delivers the bitmap.
     */
    private fun loadImage(item: Any?, imageView: ImageView?, progressView:View?) {
        resetLoadingState()
        if (item is Bitmap) { //bitmap
            imageView?.setImageBitmap(item)
            progressView?.hide()
        }
        else if (item is String) { //image name or full url
            val baseUrl = viewModel!!.baseUrl
            val imgUrl = if (item.contains("http")) item else baseUrl + item
            Glide.with(context).load(imgUrl).asBitmap()
                .into(ImageTarget(imageView,progressView))
        }
    }

    override fun onBackPressed(): Boolean {
        if (imageUrlShown) {
            return false
        }
        // Back from the detail view hides the thumbnails and returns to the instruction view,
        // consuming the press.
        if (llImageDetail.isShown) {
            llImages.hide()
            showInstructions()
            return true
        }
        return super.onBackPressed()
    }

    //========================================
    // Gesture Detectors
    //========================================
    private var scale = 1f
    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * onDown stores the finger position minus the image's current translation, and onScroll sets
     * the translation to the finger position minus that offset. With translationX 50 and a press
     * at rawX 300, downX is 250, and a move to 320 gives translationX 70.
     */
    private fun setupGestureDetectors() {
        scaleDetector = ScaleGestureDetector(activity, ScaleListener())
        gestureDetector = GestureDetector(activity,object : GestureDetector.SimpleOnGestureListener() {
            private var downX = 0f
            private var downY = 0f
            override fun onDown(event: MotionEvent): Boolean {
                downX = event.rawX - imvImageDetail.translationX
                downY = event.rawY - imvImageDetail.translationY
                return true
            }

            override fun onScroll(e1: MotionEvent,
                                  e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val newX = e2.rawX - downX
                val newY = e2.rawY - downY
                imvImageDetail.translationX = newX
                imvImageDetail.translationY = newY
                imvImageDetail.invalidate()
                return true
            }
        })
    }

    /**
     * Every event goes to both detectors so pinch and drag work together; neither detector acts
     * unless this is called.
     */
    fun handleTouch(event: MotionEvent?) {
        if (event == null) return
        scaleDetector?.onTouchEvent(event)
        gestureDetector?.onTouchEvent(event)
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Starting from a scale of 8, a factor of 1.5 gives 12, which is held at 10.
         */
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            // get pinch scaled value
            scale *= scaleGestureDetector.scaleFactor
            // scale between 10% to 1000%
            scale = Math.max(0.1f, Math.min(scale, 10.0f))
            // call graphics function to scale image
            imvImageDetail?.scaleX = scale
            imvImageDetail?.scaleY = scale
            return true
        }
    }

    /**
     * Glide target that sets the loaded bitmap on the image view
     */
    internal class ImageTarget : SimpleTarget<Bitmap> {
        /**
         * Both views may be null; the detail view passes no placeholder.
         */
        var imageView: ImageView?=null
        var placeholderView: View?=null

        constructor(_imageView: ImageView?, _placeholder: View?) {
            imageView = _imageView
            placeholderView = _placeholder
        }

        /**
         * Shows the bitmap and hides the placeholder.
         */
        override fun onResourceReady(bitmap: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
            imageView?.setImageBitmap(bitmap)
            placeholderView?.hide()
        }
    }
}
