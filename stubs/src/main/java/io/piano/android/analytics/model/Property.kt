// Stands in for the Piano Analytics Android SDK's Property (io.piano.android.analytics.model), which no
// registry here serves: a named value of one of the types the collect server takes.
package io.piano.android.analytics.model

import org.json.JSONArray

class Property private constructor(val name: PropertyName, val value: Any) {
    constructor(name: PropertyName, value: Boolean) : this(name, value as Any)
    constructor(name: PropertyName, value: Int) : this(name, value as Any)
    constructor(name: PropertyName, value: Long) : this(name, value as Any)
    constructor(name: PropertyName, value: Double) : this(name, value as Any)
    constructor(name: PropertyName, value: String) : this(name, value as Any)
    constructor(name: PropertyName, value: Array<Int>) : this(name, value as Any)
    constructor(name: PropertyName, value: Array<Double>) : this(name, value as Any)
    constructor(name: PropertyName, value: Array<String>) : this(name, value as Any)

    internal fun jsonValue(): Any = if (value is Array<*>) JSONArray(value.toList()) else value
}
