package com.evnemex.photoeditor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageOptions
import com.theartofdev.edmodo.cropper.CropImageView
import app.viewbinding.CropPhotoBinding
import java.io.File
import java.io.IOException

class CropPhotoActivity : AppCompatActivity(), CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {
    private lateinit var binding: CropPhotoBinding
    private lateinit var mCropImageUri: Uri
    private lateinit var mOptions: CropImageOptions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CropPhotoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // All three extras are required: the !! makes a missing bundle, source URI or options
        // throw at startup.
        val bundle: Bundle = intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!
        mCropImageUri = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE)!!
        mOptions = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS)!!

        // The URI is loaded only on first creation, not again after recreation.
        if (savedInstanceState == null) {
            binding.cropImageView.setImageUriAsync(mCropImageUri)
        }
        setupClickListeners()
    }

    /**
     * Listeners are attached here and removed in onStop, so load and crop callbacks are not
     * delivered to a stopped activity.
     */
    override fun onStart() {
        super.onStart()
        binding.cropImageView.setOnSetImageUriCompleteListener(this)
        binding.cropImageView.setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        binding.cropImageView.setOnSetImageUriCompleteListener(null)
        binding.cropImageView.setOnCropImageCompleteListener(null)
    }

    /**
     * Вызывается, когда изображение было загружено из URI.
     *
     * @param view представление, связанное с этим событием
     * @param uri вставленный URI изображения
     * @param error ошибка, если она возникла при загрузке изображения
     */
    override fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?) {
        // The crop rect and rotation from options are applied only after a successful load, and
        // rotation only when mOptions.initialRotation is 0 or more.
        if (error == null) {
            if (mOptions.initialCropWindowRectangle != null) {
                binding.cropImageView.setCropRect(mOptions.initialCropWindowRectangle)
            }
            if (mOptions.initialRotation > -1) {
                binding.cropImageView.setRotatedDegrees(mOptions.initialRotation)
            }
        } else {
            // A load failure closes the screen with the error and sample size 1.
            setResultAndFinish(null, error, 1)
        }
    }

    /**
     * Вызывается по завершении обрезки изображения.
     * Передаёт вызывающей стороне URI результата или ошибку, если она возникла.
     *
     * @param view представление, связанное с этим событием
     * @param result результат изображения
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        setResultAndFinish(result.uri, result.error, result.sampleSize)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        cancelCrop()
    }

    // Назначает обработчики нажатий
    private fun setupClickListeners() {
        binding.imgFlipVertical.setOnClickListener { view ->
            binding.cropImageView.flipImageVertically()
        }

        binding.imgFlipHorizontal.setOnClickListener { view ->
            binding.cropImageView.flipImageHorizontally()
        }

        binding.imgRotate.setOnClickListener { view ->
            rotateImage(-mOptions.rotationDegrees)
        }

        binding.txtDone.setOnClickListener { view ->
            cropImage()
        }
    }

    // поворот изображения в градусах.
    private fun rotateImage(degrees: Int) {
         binding.cropImageView.rotateImage(degrees)
    }

    // выполнять операции кадрирования
    private fun cropImage() {
        // When mOptions.noOutputImage is set, nothing is saved: the result is RESULT_OK with a null output
        // URI.
        if (mOptions.noOutputImage) {
            setResultAndFinish(null, null, 1)
        } else {
            val outputUri = getOutputUri()
            binding.cropImageView.saveCroppedImageAsync(
                outputUri,
                mOptions.outputCompressFormat,
                mOptions.outputCompressQuality,
                mOptions.outputRequestWidth,
                mOptions.outputRequestHeight,
                mOptions.outputRequestSizeOptions
            )
        }
    }

    /**
     * Возвращает URI для сохранения результата; если он не задан, создаёт временный файл в кэше.
     */
    private fun getOutputUri(): Uri {
        var outputUri = mOptions.outputUri
        // Uri.EMPTY counts as unset, the same as null.
        if (outputUri == null || outputUri == Uri.EMPTY) {
            try {
                // Any format other than JPEG or PNG gets ".webp". For example, JPEG gives a file
                // like cropped123.jpg in cacheDir.
                val ext =
                    if (mOptions.outputCompressFormat == Bitmap.CompressFormat.JPEG) ".jpg"
                    else if (mOptions.outputCompressFormat == Bitmap.CompressFormat.PNG) ".png" else ".webp"
                outputUri =
                    Uri.fromFile(File.createTempFile("cropped", ext, cacheDir))
            } catch (e: IOException) {
                // The IOException is wrapped and rethrown, so a failed temp file ends the app
                // instead of the crop.
                throw RuntimeException("Failed to create temp file for output image", e)
            }
        }
        return outputUri
    }

    /**
     * Отмена обрезки, установив соответствующим образом результат.
     */
    private fun cancelCrop() {
        setResult(RESULT_CANCELED)
        finish()
    }

    // Устанавливает результат обрезки и закрывает экран
    private fun setResultAndFinish(uri: Uri?, error: Exception?, sampleSize: Int) {
        // Any non-null error gives CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE instead of RESULT_OK.
        val resultCode = if (error == null) RESULT_OK else CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
        setResult(resultCode, getResultIntent(uri, error, sampleSize))
        finish()
    }

    /**
     * Получение интента, содержащего результат
     */
    private fun getResultIntent(uri: Uri?, error: Exception?, sampleSize: Int): Intent {
        // View state is read when the screen finishes, so the result shows the final crop and
        // rotation.
        val originalUri = binding.cropImageView.imageUri
        val cropPoints: FloatArray = binding.cropImageView.cropPoints
        val cropRect: Rect? = binding.cropImageView.cropRect
        val rotatedDegrees: Int = binding.cropImageView.rotatedDegrees
        val wholeRotatedImageRect: Rect? = binding.cropImageView.wholeImageRect
        val result = CropImage.ActivityResult(
            originalUri,
            uri,
            error,
            cropPoints,
            cropRect,
            rotatedDegrees,
            wholeRotatedImageRect,
            sampleSize
        )
        val intent = Intent()
        // The caller's own extras are copied back, then the crop result is added.
        intent.putExtras(this.intent)
        intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result)
        return intent
    }
}
