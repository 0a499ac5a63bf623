package personal.dayline

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** The diary as it stands before MainActivity starts; [fill] gets the test method's name. */
class DiaryRule(private val fill: DiaryRule.(String) -> Unit) : TestRule {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("diary", Context.MODE_PRIVATE)
    lateinit var db: DiaryDb

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            DiaryDb(context).use { db = it; fill(description.methodName) }
            base.evaluate()
        }
    }

    fun add(date: LocalDate, kind: String, result: JSONObject, id: String = UUID.randomUUID().toString()) =
        db.save(Entry(id, date, kind, result), null)

    /** Goals known before the first profile is written, so they hold for every earlier day. */
    fun goals(factor: String, kcal: String) = prefs.edit().putString("factor", factor).putString("kcal_goal", kcal).commit()

    fun reportSeen() = db.putFeature("report-seen:${latestClosedWeek()}", JSONObject().put("seen", true))
}

fun foodOf(vararg items: Triple<String, Double, Double>) = JSONObject().put("items", JSONArray(items.map { (name, kcal, protein) ->
    JSONObject().put("name", name).put("energy_portion", kcal).put("protein_portion", protein)
}))

fun weightOf(kg: Double) = JSONObject().put("items", JSONArray()).put("weight_kg", kg)

fun workoutOf(name: String, vararg numbers: Pair<String, Double>) =
    JSONObject().put("name", name).put("exercise", name.lowercase()).apply { numbers.forEach { (k, v) -> put(k, v) } }

fun thoughtOf(title: String, monologue: String, vararg cards: JSONObject) =
    JSONObject().put("title", title).put("monologue", monologue).put("cards", JSONArray(cards.toList()))

fun cardOf(id: String, title: String, body: String, vararg tags: String) =
    JSONObject().put("id", id).put("title", title).put("body", body).put("tags", JSONArray(tags.toList()))

/** Taps the settings icon, the only button right of the tabs. */
fun ComposeTestRule.openSettings() {
    val tab = onNodeWithText("Мысли").fetchSemanticsNode().boundsInRoot
    val icon = onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .first { it.boundsInRoot.left >= tab.right && it.boundsInRoot.top < tab.bottom }
    onNode(SemanticsMatcher("settings icon") { it.id == icon.id }).performClick()
}

/** The device for this rule's activity, pausing and stopping it as screens cover it. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.device() =
    Device(activity) { activityRule.scenario.moveToState(it) }

/** A node with this text in a Compose dialog (the page may share its labels). */
fun ComposeTestRule.inDialog(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

fun ComposeTestRule.dialogField(label: String) = onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))

/** Waits until [text] shows, whole or, with [substring], as part of a text. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Idles the app, sync work included, until [text] shows on the page or in a dialog. */
fun ComposeTestRule.awaitText(host: HostRule, text: String, seconds: Int = 30) = assertTrue("\"$text\" never showed",
    host.idleUntil(seconds) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() })
