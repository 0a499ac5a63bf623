package personal.dayline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import personal.dayline.stubs.FakeHealthConnect
import personal.dayline.stubs.buildUpdateApk

/**
 * The app in its host, playing the script of steps named by -Dstart.script (see tools/start; none:
 * shot main, texts). WorkManager starts from androidx.startup, [Device] does the device's part, taps
 * are touch events.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-port-xhdpi")
class DaylineStart {
    private class Window(val view: View, val params: LayoutParams, val x: Int, val y: Int) {
        /** A dialog or the screen; a popup that takes no focus (a text toolbar, a selection handle) covers nothing. */
        val covers get() = params.flags and LayoutParams.FLAG_NOT_FOCUSABLE == 0
    }
    private class Target(val window: Window, val x: Float, val y: Float, val text: String, val desc: String, val node: SemanticsNode?, val view: View?)

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val dp get() = context.resources.displayMetrics.density
    private val host = HostRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var device: Device

    @Test
    fun start() {
        val script = System.getProperty("start.script").orEmpty().let { if (it.isBlank()) "" else File(it).readText() }.ifBlank { "shot main\ntexts" }
        // Only whole lines are comments: a step's text may hold a #tag.
        val steps = script.lines().withIndex().map { (i, line) -> i + 1 to line.trim() }.filter { it.second.isNotEmpty() && !it.second.startsWith("#") }
        // HostRule's part, but WorkManager starts from its provider, which Robolectric creates on
        // first use and Android at process start.
        host.before()
        WorkManagerImpl.getInstance(context)!!.close()
        WorkManagerImpl.setDelegate(null)
        context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            scenario.onActivity { activity = it }
            device = Device(activity) { scenario.moveToState(it) }
            pass(1500)
            report()
            for ((line, step) in steps) {
                println("▶ $line: $step")
                try {
                    run(step.substringBefore(' '), step.substringAfter(' ', "").trim())
                } catch (e: Throwable) {
                    runCatching { shot("failed") }
                    throw AssertionError("line $line ($step): ${e.message}", e)
                }
                device.follow()
                pass(700)
                report()
            }
        } finally {
            runCatching { scenario.close() } // a failing close mustn't hide the step's failure
            host.after()
        }
    }

    private fun run(name: String, arg: String) {
        fun need() = arg.ifEmpty { error("$name needs an argument") }
        fun number() = need().substringBefore(' ').toDoubleOrNull() ?: error("not a number: $arg")
        // As on a phone, the app can't be touched under a prompt or another app's screen.
        if (name.startsWith("tap") || name == "type" || name == "swipe") check(device.permissionPrompt == null && device.otherScreen == null) {
            "the app is covered by ${device.otherScreen ?: "a permission prompt"}: answer it or go back"
        }
        when (name) {
            "tap" -> tap(shown(need()))
            "tapdesc" -> tap(find { it.desc == need() } ?: error("no <$arg> on screen"))
            "tapat" -> tapAt(need().split(' ').mapNotNull(String::toFloatOrNull).takeIf { it.size == 2 } ?: error("tapat <x dp> <y dp>"))
            "type" -> type(need())
            "swipe" -> swipe(need().substringBefore(' '), arg.substringAfter(' ', ""))
            "back" -> if (!device.back()) windows().last { it.covers }.view.let { top -> // a key to the top window
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            "recreate" -> {
                scenario.recreate()
                scenario.onActivity { activity = it }
                device.activity = activity
            }
            "away" -> {
                scenario.moveToState(Lifecycle.State.CREATED)
                pass(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                scenario.moveToState(Lifecycle.State.RESUMED)
            }
            "wait" -> pass((number() * 1000).toLong())
            "later" -> looper.idleFor(Duration.ofMillis((number() * 60_000).toLong())) // not coroutine delays
            "work" -> work()
            "shot" -> shot(need())
            "texts" -> texts()
            "allow", "deny" -> device.answerPermission(name == "allow")
            "photo" -> device.takePhoto(file(need()))
            "mic" -> device.feedMicrophone(number(), arg.substringAfter(' ', "").takeIf(String::isNotBlank)?.let(::file))
            "say" -> host.server.hear(need())
            "qr" -> device.scanQr(need())
            "file" -> device.pickDocument(file(need()))
            "steps" -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusMinutes(1).let { // early today
                host.health.steps += FakeHealthConnect.Steps(it.toInstant(), it.plusMinutes(1).toInstant(), number().toLong(), it.offset)
            }
            "update" -> {
                val (code, name) = number().toLong().let { it to arg.substringAfter(' ', "").ifBlank { "$it" } }
                host.server.offerUpdate(code, name, "", buildUpdateApk(code, name))
            }
            "pcnote" -> need().split('|', limit = 3).map(String::trim).let { parts ->
                require(parts.size == 3) { "pcnote <shown title> | <new title> | <body>" }
                val note = activity.diary.entries.flatMap(::entryNotes).firstOrNull { it.version.title == parts[0] } ?: error("no note titled \"${parts[0]}\"")
                host.server.editNote(note.id, parts[1], parts[2])
                scheduleDiarySync(activity, whenOpening = true) // the hourly sync, due at once
            }
            else -> error("unknown step '$name' (tools/start lists the steps)")
        }
    }

    /** Lets [ms] of real time pass, the device's clock keeping pace, until [done]. */
    private fun pass(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (!done()) {
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last)).also { last = now }
            if (now > end) return false
            Thread.sleep(10)
        }
        return true
    }

    /** Until no one-time work (the sync) is enqueued, blocked or running. */
    private fun work() {
        val manager = WorkManager.getInstance(context)
        fun busy() = manager.getWorkInfos(WorkQuery.fromStates(State.ENQUEUED, State.BLOCKED, State.RUNNING)).get().filter { it.periodicityInfo == null }
        pass(1000)
        if (!pass(180_000) { busy().isEmpty() }) error("work still pending after 3 minutes: ${busy().map { it.state }}")
        println("  stand-in: ${host.server.jobs.size} jobs, ${host.server.acknowledged.size} acknowledged")
    }

    /**
     * Windows bottom to top, placed and stacked as by the window manager (Robolectric leaves them
     * at 0,0 in the order they were added: a dialog restored in onCreate comes before the activity's).
     */
    private fun windows(): List<Window> {
        val global = WindowManagerGlobal.getInstance()
        fun list(name: String) = WindowManagerGlobal::class.java.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<*>
        val screen = Rect(0, 0, activity.window.decorView.width, activity.window.decorView.height)
        return list("mViews").zip(list("mParams")).mapNotNull { (v, p) ->
            val (view, params) = v as View to p as LayoutParams
            val at = Rect().also { Gravity.apply(params.gravity.takeIf { it != 0 } ?: Gravity.CENTER, view.width, view.height, screen, params.x, params.y, it) }
            Window(view, params, at.left, at.top).takeIf { view.isShown }
        }.sortedBy { it.params.type != LayoutParams.TYPE_BASE_APPLICATION }
    }

    /** Per window, bottom to top: what shows text, or takes taps or text, in reading order. */
    private fun screen(): List<Pair<Window, List<Target>>> = windows().map { window ->
        val found = mutableListOf<Target>()
        fun walk(node: SemanticsNode) {
            val (box, c) = node.boundsInWindow to node.config
            if (box.width <= 0f || box.height <= 0f) return // scrolled or paged out of sight
            val text = (c.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")
            val desc = c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
            if ("$text$desc".isNotEmpty() || SemanticsActions.OnClick in c || SemanticsActions.SetText in c) found += Target(window, box.center.x, box.center.y, text, desc, node, null)
            node.children.forEach(::walk)
        }
        fun walk(view: View) {
            if (!view.isShown) return
            // Read the tree as the next frame lays it out: here frames run only when a window draws.
            if (view is ViewRootForTest) return walk(view.also { it.measureAndLayoutForTest() }.semanticsOwner.rootSemanticsNode)
            if (view is ViewGroup) return (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            val (at, text, desc) = Triple(IntArray(2).also(view::getLocationInWindow), (view as? TextView)?.text?.toString().orEmpty(), view.contentDescription?.toString().orEmpty())
            if ("$text$desc".isNotEmpty() || view.isClickable) found += Target(window, at[0] + view.width / 2f, at[1] + view.height / 2f, text, desc, null, view)
        }
        walk(window.view)
        window to found
    }

    private fun field(t: Target) = t.view is EditText || t.node?.config?.contains(SemanticsActions.SetText) == true
    private fun clickable(t: Target) = !field(t) && (t.node?.config?.contains(SemanticsActions.OnClick) ?: t.view!!.isClickable)
    private fun label(t: Target) = (t.view as? EditText)?.hint?.toString() ?: t.node!!.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

    /** The top window's first match, preferring a tappable one (labels share buttons' texts); a dialog covers the rest. */
    private fun find(matches: (Target) -> Boolean): Target? {
        val layers = screen().asReversed()
        val n = layers.indexOfFirst { it.first.covers } + 1 // the top dialog (else the screen) and the popups over it
        val (top, below) = layers.take(n).flatMap { it.second } to layers.drop(n).flatMap { it.second }
        check(top.any(matches) || below.none(matches)) { COVERED }
        return top.filter(matches).let { it.firstOrNull(::clickable) ?: it.firstOrNull() }
    }

    /** What shows exactly this text, else what contains it. */
    private fun shown(text: String) = find { it.text == text } ?: find { it.text.contains(text) } ?: error("no \"$text\" on screen")

    private fun tap(t: Target) = touch(t.window.view, t.x, t.y)

    /** A finger's swipe over what shows [text], else over the middle of the top window, across 40% of that window. */
    private fun swipe(direction: String, text: String) {
        val (dx, dy) = mapOf("up" to (0 to -1), "down" to (0 to 1), "left" to (-1 to 0), "right" to (1 to 0))[direction] ?: error("swipe up|down|left|right [text]")
        val (window, x, y) = if (text.isEmpty()) windows().last { it.covers }.view.let { Triple(it, it.width / 2f, it.height / 2f) }
        else shown(text).let { Triple(it.window.view, it.x, it.y) }
        touch(window, x, y, dx * window.width * 0.4f, dy * window.height * 0.4f)
    }

    private fun tapAt(xy: List<Float>) {
        val (w, h) = activity.window.decorView.let { it.width to it.height }
        val (x, y) = (if (xy[0] < 0) w + xy[0] * dp else xy[0] * dp) to (if (xy[1] < 0) h + xy[1] * dp else xy[1] * dp)
        val top = windows().last { x >= it.x && y >= it.y && x < it.x + it.view.width && y < it.y + it.view.height }
        touch(top.view, x - top.x, y - top.y)
    }

    /** Down, a move a frame over [dx], [dy] if any, and up, into the window's root view as the input system delivers them. */
    private fun touch(window: View, x: Float, y: Float, dx: Float = 0f, dy: Float = 0f) {
        val down = SystemClock.uptimeMillis()
        val moves = if (dx == 0f && dy == 0f) 0 else 8
        for (i in 0..moves + 1) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; moves + 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val part = minOf(i, moves) / maxOf(moves, 1).toFloat()
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * part, y + dy * part, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
            window.dispatchTouchEvent(event).also { event.recycle() }
            looper.idleFor(Duration.ofMillis(if (moves == 0) 60 else 16))
        }
    }

    /** The longest field label starting [arg] gets the rest (or `label | text`), as typed by an IME. */
    private fun type(arg: String) {
        val words = if (" | " in arg) listOf(arg.substringBefore(" | ").trim(), arg.substringAfter(" | ")) else arg.split(' ')
        val (target, text) = (words.size - 1 downTo 1).firstNotNullOfOrNull { n ->
            find { field(it) && label(it) == words.take(n).joinToString(" ") }?.let { it to words.drop(n).joinToString(" ") }
        } ?: error("no such field; fields: ${screen().asReversed().flatMap { it.second }.filter(::field).map(::label)}")
        tap(target)
        (target.view as? EditText)?.setText(text) ?: target.node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    private fun texts() = screen().forEach { (window, targets) ->
        println("  ── " + when { window.view === activity.window.decorView -> "screen"; window.covers -> "dialog"; else -> "popup" })
        for (t in targets) {
            val shown = when {
                field(t) -> "field ${label(t)}: " + ((t.view as? EditText)?.text ?: t.node!!.config.getOrNull(SemanticsProperties.EditableText) ?: "")
                "${t.text}${t.desc}".isEmpty() -> "@${((window.x + t.x) / dp).toInt()},${((window.y + t.y) / dp).toInt()}"
                else -> listOf(t.text, if (t.desc.isEmpty()) "" else "<${t.desc}>").filter(String::isNotEmpty).joinToString(" ")
            }
            val off = if (t.node?.config?.contains(SemanticsProperties.Disabled) == true || t.view?.isEnabled == false) " (off)" else ""
            println("    " + (if (clickable(t)) "[$shown]" else shown) + off)
        }
    }

    /** Each window drawn where it sits, dimmed behind a dialog that asks for it. */
    private fun shot(name: String) {
        val bitmap = activity.window.decorView.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888) }
        val canvas = Canvas(bitmap)
        for (w in windows()) {
            if (w.params.flags and LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor((w.params.dimAmount * 255).toInt() shl 24)
            canvas.save().also { canvas.translate(w.x.toFloat(), w.y.toFloat()) }
            w.view.draw(canvas).also { canvas.restore() }
        }
        val out = File("target/screenshots/$name.png").absoluteFile.also { it.parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  shot: $out")
    }

    /** What the app opened by itself: a permission prompt, another app's screen. */
    private fun report() {
        while (true) {
            val intent = shadowOf(context).nextStartedActivity ?: break
            val asks = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            println(if (asks != null) "  asks for: ${asks.joinToString()}" else "  opens: " + listOfNotNull(intent.action, intent.component?.className, intent.data).joinToString(" "))
        }
    }

    private fun file(path: String) = File(path).let { if (it.isAbsolute) it else File(System.getProperty("start.dir") ?: ".", path) }

    private companion object {
        const val COVERED = "it is covered by a dialog: close it or go back"
    }
}
