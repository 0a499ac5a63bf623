package personal.dayline

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

// The app's palette, as the view system takes colours.
private val CARD = CardColor.toArgb()
private val TEXT = TextColor.toArgb()
private val LIME = Lime.toArgb()
private val SUBTLE = Subtle.toArgb()
private val INK = CanvasColor.toArgb()

/**
 * Capture panel for one kind and day, built in code because the build has no layouts. Camera,
 * microphone and permission results arrive through MainActivity, which owns the launchers.
 */
class CaptureWindow(
    private val diary: DiaryState,
    private val recorder: VoiceRecorder,
    val kind: String,
    val date: LocalDate,
    savedWindow: Bundle?,
) : Dialog(diary.activity) {
    private val activity = diary.activity

    // The camera app may outlive this activity, so the photo's id and path come back through
    // saveDraft; reusing the id keeps a repeated result from queueing a second request.
    private var photoId: String? = savedWindow?.getString("photo_id")
    private var photoPath: String? = savedWindow?.getString("photo_path")
    private var recording = false

    private val message = TextView(context).apply {
        setTextColor(SUBTLE)
        textSize = 14f
        visibility = View.GONE
        setPadding(0, px(12), 0, 0)
    }
    private val voice = ImageButton(context).apply {
        id = R.id.capture_voice
        setImageResource(R.drawable.capture_start)
        contentDescription = "Записать голос"
    }
    private val weight = EditText(context).apply {
        id = R.id.capture_weight
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        hint = "Вес, кг"
        setTextColor(TEXT)
        setHintTextColor(SUBTLE)
        backgroundTintList = ColorStateList.valueOf(LIME)
        savedWindow?.getString("weight")?.let { setText(it) }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The panel draws its own rounded card; the theme's dialog frame would show around it.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(panel())
        if (kind == "weight") window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    fun showPanel() {
        show()
    }

    fun saveDraft(): Bundle = Bundle().apply {
        putString("photo_id", photoId)
        putString("photo_path", photoPath)
        if (kind == "weight") putString("weight", weight.text.toString())
    }

    fun cameraAccess(granted: Boolean) {
        if (!granted) return notice("Нет доступа к камере")
        val id = UUID.randomUUID().toString()
        val file = File(diary.capture, "$id.jpg")
        photoId = id
        photoPath = file.absolutePath
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".files", file)
        activity.launchCapturePhoto(uri)
    }

    fun photoTaken(success: Boolean) {
        val id = photoId ?: return
        val file = File(photoPath ?: return)
        photoId = null
        photoPath = null
        CaptureDiagnostics.append(activity, if (success) "Фото $kind снято" else "Фото $kind отменено")
        // A cancelled camera leaves an empty file behind, and some cameras report success without
        // writing anything.
        if (!success || file.length() == 0L) {
            file.delete()
            if (success) notice("Фото не сохранилось, попробуйте ещё раз")
            return
        }
        notice("Отправляю…")
        diary.composeRequest(id, kind, date, "", photo = file, audio = null, capturedAt = null) { error ->
            finished(error)
        }
    }

    fun microphoneAccess(granted: Boolean) {
        if (!granted) return notice("Нет доступа к микрофону")
        val id = UUID.randomUUID().toString()
        // Taken before recording so a thought is dated when it was spoken, not when it was sent.
        val startedAt = OffsetDateTime.now().withNano(0).toString()
        try {
            recorder.start(File(diary.capture, "$id.wav")) { saved ->
                activity.runOnUiThread { recorded(id, startedAt, saved) }
            }
        } catch (error: IllegalStateException) {
            return notice(error.message ?: "Микрофон недоступен")
        }
        recording = true
        voice.setImageResource(R.drawable.capture_stop)
        voice.contentDescription = "Остановить запись"
        CaptureDiagnostics.append(activity, "Запись $kind начата")
        notice("Идёт запись…")
    }

    override fun onStop() {
        // Without this a closed window would keep the microphone on until the recorder's cap; what
        // was recorded is still sent.
        if (recording) recorder.stop()
        super.onStop()
    }

    private fun recorded(id: String, startedAt: String, saved: File?) {
        recording = false
        voice.setImageResource(R.drawable.capture_start)
        voice.contentDescription = "Записать голос"
        if (saved == null) {
            CaptureDiagnostics.append(activity, "Запись $kind слишком короткая")
            return notice("Запись слишком короткая, ничего не отправлено")
        }
        notice("Отправляю…")
        diary.composeRequest(id, kind, date, "", null, saved, startedAt) { error -> finished(error) }
    }

    private fun finished(error: Throwable?) {
        if (error == null) dismiss() else notice(error.message ?: "Не удалось сохранить запись")
    }

    private fun saveWeight() {
        val result = manualResult("", emptyList(), weight.text.toString())
        if (result.number("weight_kg") == null || !canSaveAutomatically("weight", result)) {
            return notice("Введите вес от 1 до 800 кг")
        }
        diary.log(Entry(UUID.randomUUID().toString(), date, "weight", result))
        dismiss()
    }

    private fun notice(text: String) {
        message.text = text
        message.visibility = View.VISIBLE
    }

    private fun panel(): LinearLayout = LinearLayout(context).apply {
        id = R.id.capture_panel
        orientation = LinearLayout.VERTICAL
        setPadding(px(20), px(16), px(20), px(20))
        background = GradientDrawable().apply {
            setColor(CARD)
            cornerRadius = px(24).toFloat()
        }
        addView(header())
        when (kind) {
            "food" -> addView(row(photoButton(), voice), spaced())
            "weight" -> addView(row(weight, textButton("Сохранить") { saveWeight() }), spaced())
            "workout" -> {
                addView(row(voice), spaced())
                addView(templates(), spaced())
            }
            else -> addView(row(voice), spaced())
        }
        addView(message)
        voice.setOnClickListener {
            // The second tap only ends the recording; the recorder's callback does the rest.
            if (recording) recorder.stop() else activity.requestCaptureMicrophone()
        }
        styleRound(voice)
    }

    private fun header(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val name = when (kind) {
            "food" -> "Еда"
            "weight" -> "Вес"
            "thought" -> "Мысль"
            "workout" -> "Тренировка"
            else -> kind
        }
        val day = date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")))
        addView(TextView(context).apply {
            id = R.id.capture_title
            text = "$name · $day"
            setTextColor(TEXT)
            textSize = 20f
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply {
            id = R.id.capture_close
            text = "Закрыть"
            isAllCaps = false
            setTextColor(LIME)
            background = null
            setOnClickListener { dismiss() }
        })
    }

    private fun photoButton(): ImageButton = ImageButton(context).apply {
        id = R.id.capture_photo
        setImageResource(R.drawable.capture_camera)
        contentDescription = "Сфотографировать еду"
        styleRound(this)
        setOnClickListener { activity.requestCaptureCamera() }
    }

    private fun templates(): LinearLayout = LinearLayout(context).apply {
        id = R.id.capture_templates
        orientation = LinearLayout.VERTICAL
        val recent = recentWorkoutTemplates(diary.entries)
        if (recent.isEmpty()) {
            addView(TextView(context).apply {
                text = "Недавних тренировок пока нет — расскажите голосом"
                setTextColor(SUBTLE)
            })
        }
        recent.forEach { template ->
            val label = TextView(context).apply {
                val title = template.result.string("name").ifBlank { template.result.string("exercise") }
                text = listOf(title, workoutDetails(template.result)).filter(String::isNotBlank).joinToString("\n")
                setTextColor(TEXT)
            }
            val repeat = textButton("Повторить") {
                diary.repeatWorkout(template.result) { error ->
                    if (error == null) dismiss() else notice(error.message ?: "Не удалось повторить тренировку")
                }
            }
            addView(row(label, repeat), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(8) })
        }
    }

    /** Lays views out side by side; a TextView or EditText takes the free width. */
    private fun row(vararg views: View): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        views.forEachIndexed { index, view ->
            val params = when (view) {
                is Button, is ImageButton -> LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                else -> LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            if (index > 0) params.marginStart = px(12)
            addView(view, params)
        }
    }

    private fun textButton(text: String, click: () -> Unit): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        setTextColor(INK)
        backgroundTintList = ColorStateList.valueOf(LIME)
        setOnClickListener { click() }
    }

    private fun styleRound(button: ImageButton) {
        button.scaleType = ImageView.ScaleType.FIT_CENTER
        button.setPadding(px(14), px(14), px(14), px(14))
        button.minimumWidth = px(64)
        button.minimumHeight = px(64)
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(LIME)
        }
    }

    private fun spaced() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = px(16) }

    private fun px(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()
}
