// Stands in for the Piano Analytics Android SDK's Configuration (io.piano.android.analytics), which no
// registry here serves: the collect domain and site that PianoAnalytics sends events to.
package io.piano.android.analytics

class Configuration private constructor(val collectDomain: String, val site: Int) {

    class Builder(private val collectDomain: String, private val site: Int) {
        fun build(): Configuration = Configuration(collectDomain, site)
    }
}
