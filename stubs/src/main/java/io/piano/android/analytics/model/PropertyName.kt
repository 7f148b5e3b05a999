// Stands in for the Piano Analytics Android SDK's PropertyName (io.piano.android.analytics.model), which
// no registry here serves: the key of a property.
package io.piano.android.analytics.model

class PropertyName(val key: String)
