/*
 * Keeps SDK state in process-wide singletons. initialize accepts a non-blank API key, keeps the
 * application context, and lists adapters found in manifest metadata. It then answers its own
 * callback and every callback queued by waitForInitialization. Consent, per-adapter disabled flags
 * and the background-location setting all live in the private io.bravovia preferences file. Every
 * consent change, whether from the app setters, the dialog or the TCF monitor, goes through save,
 * which writes all four fields and notifies listeners. start only takes effect once the SDK is
 * initialized and personal data may be collected.
 */
package io.bravovia

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.CheckBox
import android.widget.LinearLayout
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSource
import java.util.Date

object Bravovia {
    private const val ADAPTER = "io.bravovia.adapter."
    private var context: Context? = null
    /**
     * Null means initialize was never called. False means it was called but never with a usable
     * key; waiters then get an answer immediately instead of being queued.
     */
    private var initialized: Boolean? = null
    /**
     * Callbacks registered before any initialize call; they are flushed and cleared by the next
     * initialize, whatever its outcome.
     */
    private val waiting = mutableListOf<(Boolean) -> Unit>()
    private var adapters = emptyList<String>()
    private var started = false

    internal fun prefs(context: Context) = context.getSharedPreferences("io.bravovia", Context.MODE_PRIVATE)

    @JvmStatic fun initialize(context: Context, apiKey: String?, sendLocation: Boolean, callback: (Boolean) -> Unit) {
        val success = !apiKey.isNullOrBlank()
        if (success) {
            this.context = context.applicationContext
            val app = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // For metadata keys io.bravovia.adapter.b, io.bravovia.adapter.a and other, this gives
            // [a, b]. Absent metadata gives an empty list, and a later failed call keeps the
            // earlier list and context.
            adapters = app.metaData?.keySet().orEmpty().filter { it.startsWith(ADAPTER) }.map { it.removePrefix(ADAPTER) }.sorted()
        }
        // Sticky once true: a later blank key makes this call's callback get false, but
        // initialized stays true.
        initialized = success || initialized == true
        callback(success)
        // Waiters get the sticky state rather than this call's success; the !! holds because
        // initialized was assigned just above.
        waiting.forEach { it(initialized!!) }
        waiting.clear()
    }

    @JvmStatic fun isInitialized() = initialized == true

    @JvmStatic fun waitForInitialization(callback: (Boolean) -> Unit) { initialized?.let(callback) ?: waiting.add(callback) }

    /**
     * context!! cannot fail here, because initialized only becomes true after a call that also set
     * context, and && stops before it otherwise.
     */
    @JvmStatic fun isReady() = isInitialized() && Consent.canCollectPersonalData(context!!)

    /**
     * When not ready this leaves the flag unchanged, so an already started SDK is not stopped.
     */
    @JvmStatic fun start(context: Context) { if (isReady()) started = true }

    @JvmStatic fun stop(context: Context) { started = false }

    @JvmStatic fun isStarted() = started

    @JvmStatic fun getFoundAdapters() = adapters

    @JvmStatic fun disableAdapter(context: Context, adapterName: String, disabled: Boolean) {
        // Stores the disabled flag, not an enabled flag, under the same prefixed name the manifest
        // uses.
        prefs(context).edit().putBoolean(ADAPTER + adapterName, disabled).apply()
    }

    /**
     * Adapters never toggled count as enabled.
     */
    internal fun isAdapterDisabled(context: Context, adapterName: String) = prefs(context).getBoolean(ADAPTER + adapterName, false)

    @JvmStatic fun startAdaptersActivity(activity: Activity) {
        activity.startActivity(Intent(activity, AdaptersActivity::class.java))
    }

    @JvmStatic fun enableBackgroundLocation(context: Context, enabled: Boolean?) {
        Settings.setBackgroundLocationEnabled(context, enabled)
    }

    object Consent {
        /**
         * Called synchronously by save in the order they were added; removal matches by equality,
         * so the same lambda instance must be passed.
         */
        private val listeners = mutableListOf<(ConsentData) -> Unit>()
        /**
         * Set once any dialog is about to show and never cleared, so requestOnce stops asking for
         * the rest of the process.
         */
        private var dialogShown = false
        /**
         * Keeps a strong reference, because SharedPreferences holds change listeners only weakly,
         * and lets the next enableTcfMonitor call unregister it.
         */
        private var tcfMonitor: SharedPreferences.OnSharedPreferenceChangeListener? = null

        @JvmStatic fun addListener(listener: (ConsentData) -> Unit) { listeners.add(listener) }

        @JvmStatic fun removeListener(listener: (ConsentData) -> Unit) { listeners.remove(listener) }

        /**
         * Null until save has first written granted; save writes source alongside granted, so
         * source is expected to be present whenever granted is.
         */
        @JvmStatic fun get(context: Context) = prefs(context).run {
            if (!contains("granted")) null else ConsentData(getBoolean("granted", false), getString("iabString", null),
                Date(getLong("date", 0)), ConsentSource.valueOf(getString("source", null)!!))
        }

        @JvmStatic fun exists(context: Context) = get(context) != null

        @JvmStatic fun isGranted(context: Context) = get(context)?.isGranted == true

        /**
         * Also true when the CMP reports that GDPR does not apply (IABTCF_gdprApplies of 0); the
         * missing-key default of -1 counts as not known.
         */
        @JvmStatic fun canCollectPersonalData(context: Context) = isGranted(context) ||
            PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", -1) == 0

        @JvmStatic fun set(context: Context, isGranted: Boolean) { save(context, isGranted, ConsentSource.APP) }

        @JvmStatic fun setIabString(context: Context, iabString: String?) {
            // Keeps the stored grant and records APP as the source.
            save(context, isGranted(context), ConsentSource.APP, iabString)
        }

        /**
         * The default iabString is evaluated per call from the stored consent, so callers that
         * omit it keep the previous string.
         */
        private fun save(context: Context, isGranted: Boolean, source: ConsentSource, iabString: String? = get(context)?.iabString): ConsentData {
            val consent = ConsentData(isGranted, iabString, Date(), source)
            prefs(context).edit().putBoolean("granted", isGranted).putString("iabString", iabString)
                .putLong("date", consent.date!!.time).putString("source", source.name).apply()
            listeners.forEach { it(consent) }
            return consent
        }

        @JvmStatic fun request(activity: Activity?, forceDialog: Boolean, callback: (ConsentData?) -> Unit) {
            val consent = activity?.let(::get)
            // Without a forced dialog, stored consent is answered directly; if nothing is stored,
            // the dialog is shown.
            if (activity == null || (consent != null && !forceDialog)) return callback(consent)
            // Set before the answer arrives, so requestOnce calls made while the dialog is open
            // also skip it.
            dialogShown = true
            // A dialog answer keeps the previously stored iabString and hands the saved record to
            // the callback.
            val answer = { granted: Boolean -> callback(save(activity, granted, ConsentSource.DIALOG)) }
            AlertDialog.Builder(activity).setMessage("Allow personal data to be collected?").setCancelable(false)
                .setPositiveButton("Grant") { _, _ -> answer(true) }.setNegativeButton("Deny") { _, _ -> answer(false) }.show()
        }

        /**
         * After any dialog, this answers the stored consent even when forceDialog is true, and
         * null when activity is null.
         */
        @JvmStatic fun requestOnce(activity: Activity?, forceDialog: Boolean, callback: (ConsentData?) -> Unit) =
            if (dialogShown) callback(activity?.let(::get)) else request(activity, forceDialog, callback)

        @JvmStatic fun enableTcfMonitor(context: Context, monitor: Boolean) {
            val tcf = PreferenceManager.getDefaultSharedPreferences(context)
            // The previous listener is removed first, so at most one monitor is registered at a
            // time.
            tcfMonitor?.let(tcf::unregisterOnSharedPreferenceChangeListener)
            tcfMonitor = if (!monitor) null else SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                if (key == "IABTCF_TCString" || key == "IABTCF_PurposeConsents") {
                    // Granted only when the first purpose character is 1: "10" gives true, "01"
                    // gives false, and a missing value gives false.
                    val granted = prefs.getString("IABTCF_PurposeConsents", null)?.startsWith("1") == true
                    save(context, granted, ConsentSource.TCF, prefs.getString("IABTCF_TCString", null))
                }
            }
            tcfMonitor?.let(tcf::registerOnSharedPreferenceChangeListener)
        }
    }
}

object Settings {
    private const val KEY = "backgroundLocationEnabled"

    /**
     * Null when never set, so an unset value can be told apart from an explicit false.
     */
    @JvmStatic fun getBackgroundLocationEnabled(context: Context) =
        Bravovia.prefs(context).run { if (contains(KEY)) getBoolean(KEY, false) else null }

    @JvmStatic fun isBackgroundLocationEnabled(context: Context) = getBackgroundLocationEnabled(context) ?: false

    @JvmStatic fun setBackgroundLocationEnabled(context: Context, enable: Boolean?) {
        // Passing null removes the key, which makes the getter return null again.
        Bravovia.prefs(context).edit().apply { if (enable == null) remove(KEY) else putBoolean(KEY, enable) }.apply()
    }
}

class AdaptersActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // One checkbox per found adapter, in sorted order; a checked box means the adapter is
        // enabled.
        for (name in Bravovia.getFoundAdapters()) list.addView(CheckBox(this).apply {
            text = name
            isChecked = !Bravovia.isAdapterDisabled(context, name)
            // Unchecking a box stores disabled = true; the change persists at once, with no save
            // step.
            setOnCheckedChangeListener { _, checked -> Bravovia.disableAdapter(context, name, !checked) }
        })
        setContentView(list)
    }
}
