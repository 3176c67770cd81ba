/*
 * Runs one locker session from start to finish. The role extra picks the prompt. The action button
 * stays disabled until the camera is bound. Pressing it shows a blinking alert, captures a photo
 * that uploads in the background, and asks LockerApi to open the box on a worker thread. A zero
 * result_code starts a one-second door-status poll and arms a repeating alarm after ten seconds.
 * When the door reads closed, both stop, a log intent goes to LockerService, and a five-second
 * countdown returns to WelcomeActivity.
 */
package com.example.lockertest

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.lockertest.locker.LockerApi
import com.example.lockertest.service.LockerService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class FlowActivity : AppCompatActivity() {

    // --- Vistas y Lógica de UI ---
    private lateinit var flowMessage: TextView
    private lateinit var actionButton: Button
    private lateinit var problemButton: Button
    /**
     * Read from the "role" extra; it selects the flow and the button label, and it is written into
     * the activity log.
     */
    private var userRole: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var alertView: View? = null
    private var blinkAnimator: ObjectAnimator? = null
    private var returnToHomeTimer: CountDownTimer? = null

    // --- Lógica de Alarma y Cierre de Puerta ---
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopTimeout can remove the exact runnable that keeps reposting itself.
     */
    private var alarmRunnable: Runnable? = null
    /**
     * Created fresh on each startDoorMonitor call; stopDoorMonitor clears every message it holds.
     */
    private var doorMonitorHandler: Handler? = null
    /**
     * The same locker id is used for the open call, the status poll, the buyer message and the
     * log.
     */
    private val LOCKER_ID = "A09"

    // --- Lógica de Cámara y Log ---
    private var imageCapture: ImageCapture? = null
    /**
     * A single thread, so image uploads run one at a time in the order they were queued.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays 0 until the open call succeeds; logLockerActivity treats 0 as "door never opened" and
     * logs nothing.
     */
    private var doorOpenTimeMillis: Long = 0L
    /**
     * Set on each open attempt and cleared after logging, so one photo name is logged at most
     * once.
     */
    private var currentImageName: String? = null

    // --- Constantes ---
    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the camera request.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        private const val TAG = "FlowActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow)

        flowMessage = findViewById(R.id.flow_message)
        actionButton = findViewById(R.id.action_button)
        problemButton = findViewById(R.id.problem_button)
        userRole = intent.getStringExtra("role")

        // Created before the camera starts, so it exists before any photo can trigger an upload.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // With permission already granted the camera binds now; otherwise
        // onRequestPermissionsResult either binds it or closes the screen.
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }

        // A missing or unknown role closes the screen. In the first branch userRole matched a
        // literal, so the !! cannot see null.
        when (userRole) {
            "Vendedor", "Correo" -> handleSellerFlow(userRole!!)
            "Comprador" -> handleBuyerFlow()
            else -> finish()
        }

        // Leaves the flow for ProblemActivity and finishes this one, so Back does not return here.
        problemButton.setOnClickListener {
            val intent = Intent(this, ProblemActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * The button stays disabled here; startCamera enables it and sets the label once the camera is
     * bound.
     */
    private fun handleBuyerFlow() {
        flowMessage.text = "¡Bienvenido! Vamos a abrir el locker $LOCKER_ID para que retire su paquete."
        actionButton.text = "Preparando ..."
        actionButton.isEnabled = false
        actionButton.setOnClickListener { openLocker() }
    }

    /**
     * Same wiring as the buyer flow with a different prompt; startCamera later labels the button
     * "Continuar".
     */
    private fun handleSellerFlow(role: String) {
        flowMessage.text = "Por favor, coloque el paquete en el locker asignado y confirme en pantalla cuando haya terminado."
        actionButton.text = "Preparando ..."
        actionButton.isEnabled = false
        actionButton.setOnClickListener { openLocker() }
    }

    /**
     * Hides the prompt and both buttons right away, so the button cannot be pressed again while
     * the request is in flight.
     */
    private fun openLocker() {
        findViewById<View>(R.id.message_card).visibility = View.GONE
        actionButton.visibility = View.GONE
        problemButton.visibility = View.GONE
        showDoorOpenAlert()
        
        // Millisecond precision gives each press its own name; the name serves both as the photo
        // file and as the log's "image" field.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
        val imageName = "$timeStamp.jpg"
        currentImageName = imageName
        // The photo is requested before the open call. If the camera isn't bound, no photo is
        // taken, but currentImageName is still set.
        takeAndUploadPicture(imageName)
        
        // The network call runs on a background thread, and its result is applied on the UI
        // thread.
        thread {
            val response = LockerApi.openBox(LOCKER_ID)
            runOnUiThread {
                try {
                    val json = JSONObject(response)
                    // Only a result_code of 0 counts as success; a missing key defaults to -1 and
                    // is treated as a failure.
                    if (json.optInt("result_code", -1) == 0) {
                        // Recorded only after a confirmed open; it feeds the log's timestamp and
                        // duration.
                        doorOpenTimeMillis = System.currentTimeMillis()
                        startDoorMonitor()
                        startTimeout()
                    } else {
                        hideDoorOpenAlert()
                        flowMessage.text = "Error al abrir el locker. Por favor, intente de nuevo."
                        findViewById<View>(R.id.message_card).visibility = View.VISIBLE
                        actionButton.visibility = View.VISIBLE
                        problemButton.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    hideDoorOpenAlert()
                    flowMessage.text = "Error de comunicación con el locker."
                    findViewById<View>(R.id.message_card).visibility = View.VISIBLE
                    actionButton.visibility = View.VISIBLE
                    problemButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The stub is inflated once; later calls only make it visible again. Each call starts a new
     * animator.
     */
    private fun showDoorOpenAlert() {
        if (alertView == null) {
            val stub = findViewById<ViewStub>(R.id.door_open_alert_stub)
            alertView = stub.inflate()
        } else {
            alertView?.visibility = View.VISIBLE
        }
        val alertIcon = alertView?.findViewById<ImageView>(R.id.alert_icon)
        // Alpha runs 0 to 1 over 500 ms and then reverses, so the icon completes one fade-in and
        // fade-out each second, without end.
        val animator = ObjectAnimator.ofFloat(alertIcon, "alpha", 0f, 1f)
        animator.duration = 500
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.repeatMode = ObjectAnimator.REVERSE
        animator.start()
        blinkAnimator = animator
    }

    /**
     * Cancelling stops the blink wherever the alpha happens to be; the view is also hidden.
     */
    private fun hideDoorOpenAlert() {
        alertView?.visibility = View.GONE
        blinkAnimator?.cancel()
    }

    private fun startDoorMonitor() {
        doorMonitorHandler = Handler(Looper.getMainLooper())
        // Each run makes a single status query. The next query is posted only after the reply, so
        // polls never overlap.
        val monitor = object : Runnable {
            override fun run() {
                thread {
                    val stateResult = LockerApi.getDoorOpenStatus(LOCKER_ID)
                    runOnUiThread {
                        // A reply that lands after onDestroy queues no further poll.
                        if (isDestroyed) return@runOnUiThread
                        try {
                            val json = JSONObject(stateResult)
                            // A missing "opened" key counts as still open, so only an explicit
                            // false ends the session.
                            if (!json.optBoolean("opened", true)) {
                                onDoorClosed()
                            } else {
                                doorMonitorHandler?.postDelayed(this, 1000)
                            }
                        } catch (e: Exception) {
                           // A reply that can't be parsed does not stop polling; it retries one
                           // second later.
                           doorMonitorHandler?.postDelayed(this, 1000)
                        }
                    }
                }
            }
        }
        doorMonitorHandler?.post(monitor)
    }

    /**
     * The poll and the alarm stop first so that neither fires again; the log is sent while
     * doorOpenTimeMillis still holds the open time.
     */
    private fun onDoorClosed() {
        stopDoorMonitor()
        stopTimeout()
        logLockerActivity()
        hideDoorOpenAlert()
        findViewById<View>(R.id.message_card).visibility = View.VISIBLE
        actionButton.visibility = View.GONE
        problemButton.visibility = View.GONE

        val originalMessage = "Gracias por usar E-Locker"
        // Five seconds with one-second ticks, then the app goes back to the welcome screen.
        returnToHomeTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounded up, so a first tick at 5000 or 4998 ms shows 5 and the last one, under
                // 1000 ms, shows 1. The countdown shows 5, 4, 3, 2, 1.
                val secondsLeft = (millisUntilFinished + 999) / 1000
                flowMessage.text = "$originalMessage\n\nVolviendo al inicio en $secondsLeft..."
            }
            override fun onFinish() {
                returnToWelcomeScreen()
            }
        }.start()
    }
    
    /**
     * Returns early when no open was confirmed or the image name was already consumed.
     */
    private fun logLockerActivity() {
        if(doorOpenTimeMillis == 0L) return

        val imageName = currentImageName
        if (imageName == null) {
            Log.e(TAG, "logLockerActivity llamada sin nombre de imagen.")
            return
        }

        val closeTimeMillis = System.currentTimeMillis()
        // Integer division truncates the duration. For example, 12,800 ms open gives 12 seconds.
        val durationSeconds = (closeTimeMillis - doorOpenTimeMillis) / 1000

        // The literal 'Z' is correct only because the formatter's zone is set to UTC on the next
        // line.
        val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        isoFormatter.timeZone = TimeZone.getTimeZone("UTC")
        val isoTimestamp = isoFormatter.format(Date(doorOpenTimeMillis))

        val logData = JSONObject().apply {
            put("image", imageName)
            put("timestamp", isoTimestamp)
            put("role", userRole ?: "Desconocido")
            put("lockerId", LOCKER_ID)
            put("durationSeconds", durationSeconds)
        }
        
        // The JSON goes to LockerService as a string extra under this action; the activity does
        // not send it itself.
        val intent = Intent(this, LockerService::class.java).apply {
            action = "com.example.lockertest.ACTION_SEND_LOG"
            putExtra("logData", logData.toString())
        }
        startService(intent)
        
        // Clearing the name makes any second call log an error and return without sending again.
        currentImageName = null
    }

    /**
     * The listener runs on the main executor once the provider future completes.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            // Requests 640x480 stills; the same instance is later used by takeAndUploadPicture.
            imageCapture = ImageCapture.Builder().setTargetResolution(Size(640, 480)).build()

            try {
                cameraProvider.unbindAll()
                Log.i(TAG, "Forzando el uso de la cámara con ID '0' para hardware específico.")
                // The filter keeps only the camera whose Camera2 id is "0". A failure to bind
                // lands in the catch and leaves the button disabled.
                val cameraSelector = CameraSelector.Builder()
                    .addCameraFilter { cameraInfos ->
                        cameraInfos.filter {
                            Camera2CameraInfo.from(it).cameraId == "0"
                        }
                    }
                    .build()
                cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture)
                Log.i(TAG, "Cámara vinculada exitosamente por ID.")

                runOnUiThread {
                    actionButton.isEnabled = true
                    // The label is set only after binding, so openLocker cannot run before
                    // imageCapture exists.
                    when (userRole) {
                        "Vendedor" -> actionButton.text = "Continuar"
                        "Comprador" -> actionButton.text = "Abrir Locker"
                        "Correo" -> actionButton.text = "Continuar"
                    }
                }
            } catch (exc: Exception) {
                Log.e(TAG, "Error final al vincular la cámara por ID: ", exc)
                runOnUiThread {
                    actionButton.isEnabled = false
                    actionButton.text = "ERROR DE CÁMARA"
                    Toast.makeText(this, "No se pudo iniciar la cámara.", Toast.LENGTH_LONG).show()
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Returns silently when the camera never bound. The locker flow carries on without a photo.
     */
    private fun takeAndUploadPicture(imageName: String) {
        val imageCapture = imageCapture ?: return
        val photoFile = File(getExternalMediaDirs().firstOrNull(), imageName)
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // The callback runs on the main thread. Only a successful save starts an upload; a capture
        // error is logged and nothing else happens.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Error al guardar la foto: ", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    Log.i(TAG, "Foto guardada en: ${photoFile.absolutePath}")
                    uploadImage(photoFile)
                }
            })
    }

    /**
     * The upload runs on cameraExecutor, keeping network I/O off the main thread. Its outcome is
     * only logged and does not affect the door flow.
     */
    private fun uploadImage(photoFile: File) {
        Log.i(TAG, "Iniciando subida de imagen para: ${photoFile.name}")
        cameraExecutor.execute {
            try {
                val client = OkHttpClient()
                // Sends a multipart form with a single "image" part that carries the file name and
                // JPEG content type.
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", photoFile.name,
                        photoFile.asRequestBody("image/jpeg".toMediaType()))
                    .build()

                val request = Request.Builder()
                    .url(BackendConfig.uploadUrl(this))
                    .post(requestBody)
                    .build()

                Log.i(TAG, "Enviando petición POST a: ${request.url}")

                // use closes the response after the body has been read for logging.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.i(TAG, "Imagen subida con éxito: ${response.body?.string()}")
                    } else {
                        Log.e(TAG, "Error al subir la imagen: ${response.code} ${response.message}")
                        Log.e(TAG, "Cuerpo de la respuesta de error: ${response.body?.string()}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "EXCEPCIÓN CRÍTICA al intentar subir la imagen. No se pudo enviar la petición.", e)
            }
        }
    }

    /**
     * The first alarm fires 10 s after a confirmed open, then repeats every 4 s until stopTimeout
     * removes the runnable.
     */
    private fun startTimeout() {
        alarmRunnable = object : Runnable {
            override fun run() {
                playAlarm()
                alertView?.findViewById<TextView>(R.id.alert_message)?.text = "¡CIERRE LA PUERTA!"
                timeoutHandler.postDelayed(this, 4000)
            }
        }
        timeoutHandler.postDelayed(alarmRunnable!!, 10000)
    }

    /**
     * Any previous player is stopped and released before a new one is created, so only one plays
     * at a time.
     */
    private fun playAlarm() {
        mediaPlayer?.let { if (it.isPlaying) it.stop() }
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(this, R.raw.alarm)
        mediaPlayer?.isLooping = false
        mediaPlayer?.start()
    }

    /**
     * Nulling the player lets a later playAlarm start from a clean state.
     */
    private fun stopAlarm() {
        mediaPlayer?.let { if (it.isPlaying) it.stop() }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun stopTimeout() {
        alarmRunnable?.let { timeoutHandler.removeCallbacks(it) }
        stopAlarm()
    }
    
    /**
     * Drops every pending poll. A reply still in flight after onDestroy is stopped by the
     * isDestroyed check in the monitor.
     */
    private fun stopDoorMonitor() {
        doorMonitorHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * CLEAR_TOP removes activities above an existing WelcomeActivity, and finish() closes this
     * screen.
     */
    private fun returnToWelcomeScreen() {
        val intent = Intent(this, WelcomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Any denial of the camera permission closes the screen, because the flow cannot continue
     * without the camera.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(this, "Permiso de cámara no concedido.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Stops polling, the alarm, the blink and the countdown so none of them outlive the screen,
     * then shuts down the upload executor.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopDoorMonitor()
        stopTimeout()
        handler.removeCallbacksAndMessages(null)
        blinkAnimator?.cancel()
        returnToHomeTimer?.cancel()
        cameraExecutor.shutdown()
    }
}
