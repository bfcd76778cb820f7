/*
 * Drives the native modules through the Host harness under Robolectric, reading results from
 * promises and from the events emitted to the host.
 */
package io.bravovia.react

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.CheckBox
import com.facebook.react.bridge.Promise
import io.bravovia.AdaptersActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BravoviaPackageTest : Host() {
    private val tcf = PreferenceManager.getDefaultSharedPreferences(reactContext)

    /**
     * Drops the date, since it is the save time and varies between runs, then joins the remaining
     * values in the map's iteration order.
     */
    private fun brief(consent: Any?) = (consent as Map<*, *>?)?.minus("date")?.values?.joinToString(" ")

    private fun changes() = events.map { (name, consent) -> "$name ${brief(consent)}" }

    @Test fun initializeAnswersFalseForBlankKey() {
        // A key of " " is blank, so the first call resolves false; the valid key then resolves
        // true, and the waiter is answered at once.
        assertEquals(false, resolved { bravovia.initialize(" ", true, it) })
        assertEquals(true, resolved { bravovia.initialize("key", true, it) })
        assertEquals(true, resolved(bravovia::waitForInitialization))
    }

    @Test fun startsOnlyWhenReady() {
        resolved { bravovia.initialize("key", true, it) }
        // With consent denied, start leaves the SDK stopped; with consent granted, it starts. stop
        // then resets the flag, giving false, true, false.
        val started = listOf(false, true).map { granted -> consent.set(granted); bravovia.start(); resolved(bravovia::isStarted) }
        bravovia.stop()
        assertEquals(listOf(false, true, false), started + resolved(bravovia::isStarted))
    }

    @Test fun adaptersCanBeDisabledOnScreen() {
        // Two adapter keys in reverse order plus an unrelated key; the expected result is a sorted
        // [a, b] with other dropped.
        reactContext.applicationInfo.metaData =
            Bundle().apply { listOf("io.bravovia.adapter.b", "io.bravovia.adapter.a", "other").forEach { putInt(it, 1) } }
        resolved { bravovia.initialize("key", true, it) }
        assertEquals(listOf("a", "b"), resolved(bravovia::getFoundAdapters))
        bravovia.disableAdapter("b", true)
        val activity = setupActivity(Activity::class.java)
        reactContext.currentActivity = activity
        bravovia.startAdaptersActivity()
        assertEquals(AdaptersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The first screen shows a enabled and b disabled; toggling both persists, so the second
        // screen shows false, true.
        val ticks = List(2) { setupActivity(AdaptersActivity::class.java).window.decorView.touchables.map { box ->
            (box as CheckBox).isChecked.also { box.toggle() } } }
        assertEquals(listOf(listOf(true, false), listOf(false, true)), ticks)
    }

    @Test fun backgroundLocationIsNullUntilSet() {
        bravovia.enableBackgroundLocation(true)
        assertEquals(true, resolved(settings::getBackgroundLocationEnabled))
        settings.setBackgroundLocationEnabled(null)
        assertEquals(listOf(null, false), listOf(resolved(settings::getBackgroundLocationEnabled), resolved(settings::isBackgroundLocationEnabled)))
    }

    @Test fun consentIsStoredAndAnnounced() {
        consent.set(true)
        consent.setIabString("CP1")
        consent.set(false)
        // After invalidate, the following set is expected to emit no event, so only three changes
        // are listed.
        consent.invalidate()
        consent.set(false)
        // set(true) gives true null; setIabString keeps the grant, giving true CP1; set(false)
        // keeps the string, giving false CP1.
        assertEquals(listOf("true null", "true CP1", "false CP1").map { "onChanged $it APP" }, changes())
        assertEquals(listOf("false CP1 APP", false), listOf(brief(resolved(consent::get)), resolved(consent::canCollectPersonalData)))
        // With gdprApplies set to 0, personal data may be collected even though consent is denied.
        tcf.edit().putInt("IABTCF_gdprApplies", 0).commit()
        assertEquals(true, resolved(consent::canCollectPersonalData))
    }

    /**
     * Idling the main looper lets the click's posted work and the resulting promise callbacks run.
     */
    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test fun requestAsksThroughDialogOnce() {
        val answers = mutableListOf<String?>()
        val record = Promise { answers += brief(it) }
        // There is no current activity yet, so this resolves null without showing a dialog.
        consent.request(true, record)
        reactContext.currentActivity = setupActivity(Activity::class.java)
        consent.requestOnce(false, record)
        answer(AlertDialog.BUTTON_NEGATIVE)
        // Once a dialog has shown, requestOnce answers the stored denial even with forceDialog
        // true. A plain request without forcing does the same, and only the forced request shows a
        // new dialog.
        consent.requestOnce(true, record)
        consent.request(false, record)
        consent.request(true, record)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(null) + List(3) { "false null DIALOG" } + "true null DIALOG", answers)
    }

    @Test fun tcfMonitorSavesCmpChangesWhileOn() {
        consent.enableTcfMonitor(true)
        // One commit writing two keys fires the listener once per key, so the expected result is
        // two true CPa events. After that, "01" gives false, and once the monitor is off, "1"
        // gives nothing.
        tcf.edit().putString("IABTCF_TCString", "CPa").putString("IABTCF_PurposeConsents", "10").commit()
        tcf.edit().putString("IABTCF_PurposeConsents", "01").commit()
        consent.enableTcfMonitor(false)
        tcf.edit().putString("IABTCF_PurposeConsents", "1").commit()
        assertEquals(listOf("true", "true", "false").map { "onChanged $it CPa TCF" }, changes())
    }
}
