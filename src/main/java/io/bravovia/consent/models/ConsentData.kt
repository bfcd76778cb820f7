/*
 * Immutable record of a consent decision, its IAB string and when and where it came from.
 */
package io.bravovia.consent.models

import java.util.Date

data class ConsentData(val isGranted: Boolean, val iabString: String?, val date: Date?, val source: ConsentSource?)

enum class ConsentSource { DIALOG, APP, TCF }
