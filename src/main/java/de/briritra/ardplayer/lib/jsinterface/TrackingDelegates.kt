package de.briritra.ardplayer.lib.jsinterface

import android.webkit.JavascriptInterface
import android.webkit.WebView
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.model.AGFClipData
import de.briritra.ardplayer.lib.model.AGFPositionType
import de.briritra.ardplayer.lib.model.ATIMediaObject
import de.briritra.ardplayer.lib.model.ATIPageInfo
import de.briritra.ardplayer.lib.model.ATIPageInfoType
import de.briritra.ardplayer.lib.model.ATIRichMedia
import de.briritra.ardplayer.lib.model.PianoEvent
import de.briritra.ardplayer.lib.model.format
import de.briritra.ardplayer.lib.weakReference

/**
 * Contains factories to produce the ATI, AGF and Piano trackers. See [addJavascriptInterfaceTo] for
 * a description how the functions work in brief.
 */
class TrackingDelegates {

    /**
     * The factories are read only when JavaScript calls getTracker, so assigning a factory later
     * affects only trackers created afterwards.
     */
    var atiDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerATIDelegate>? by weakReference()
    var agfDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerAGFDelegate>? by weakReference()
    var pianoDelegateFactory: ARDPlayerTrackerDelegateFactory<ARDPlayerPianoDelegate>? by weakReference()

    /**
     * This method is called after the page is fully loaded. It injects the JavaScript tracking
     * stubs.
     *
     * The implementation of the tracking methods consists of two parts. The first part of the
     * implementation is provided in the code below. The functions delegate their calls to the
     * second part: [addJavascriptInterfaceTo]; it registers helper objects that are responsible for
     * actually doing the tracking.
     */
    fun registerJavascriptInterfaceAfterPageload(view: WebView) = view.evaluateJavascript("""
        // tracking glue
        const ARDPlayerATIDelegate = {
            getTracker: () => {
                const stringDelegate = ARDPlayerATIStringDelegate ? ARDPlayerATIStringDelegate.getTracker() : null;
                return {
                    richMedia: {
                        add: (o) => { if(stringDelegate) { stringDelegate.richMediaAdd(JSON.stringify(o)) } },
                        send: (o) => { if(stringDelegate) { stringDelegate.richMediaSend(JSON.stringify(o)) } },
                        removeAll: () => { if(stringDelegate) { stringDelegate.richMediaRemoveAll() } },
                    },
                    sendPage: (type, o) => { if(stringDelegate) { stringDelegate.sendPage(type, JSON.stringify(o)) } },
                    dispose: () => { if(stringDelegate) { stringDelegate.dispose() } },
                }
            }
        }
    
        const ARDPlayerAGFDelegate = {
            getTracker: () => {
                const stringDelegate = ARDPlayerAGFStringDelegate ? ARDPlayerAGFStringDelegate.getTracker() : null;
                return {
                    ggPMPlay: (channel) => { if (stringDelegate) { stringDelegate.ggPMPlay(channel) } },
                    ggPMPosition: (name, position) => { if (stringDelegate) { stringDelegate.ggPMPosition(name, position) } },
                    ggPMLoadMetadata: (data) => { if (stringDelegate) { stringDelegate.ggPMLoadMetadata(JSON.stringify(data)) } },
                    dispose: () => { if (stringDelegate) { stringDelegate.dispose() } },
                }
            }
        }
    
        const ARDPlayerPianoDelegate = {
            getTracker: () => {
                const stringDelegate = ARDPlayerPianoStringDelegate ? ARDPlayerPianoStringDelegate.getTracker() : null;
                return {
                    track: (event) => { if (stringDelegate) { stringDelegate.track(JSON.stringify(event)) } },
                    dispose: () => { if (stringDelegate) { stringDelegate.dispose() } },
                }
            }
        }
        """) { s -> Log.v("[Tracking]", "Stringify delegates injected") }

    // see [registerJavascriptInterfaceAfterPageload] doc for a short description of how
    // this is working
    /**
     * Creates JavaScript interfaces for the tracking stubs (see [registerJavascriptInterfaceAfterPageload])
     * to use in their implementation.
     *
     * Those interfaces, in turn, use the tracking delegates helper objects to perform the actual
     * tracking.
     *
     * The delegates are used as helpers and wrapped into the stubs. The stubs then are
     * called from inside the WebView / JavaScript side.
     *
     * We must pass JSON strings from the JavaScript side through into the Android side.
     */
    fun addJavascriptInterfaceTo(view: WebView) {
        // The name must match the global the injected glue looks up. Objects added here become
        // visible to JavaScript only after the next page load, so this must run before the page
        // loads.
        view.addJavascriptInterface(object {

            // Without this annotation the WebView hides the method from JavaScript, and the
            // methods of the returned object need it too. The WebView invokes these methods on a
            // background thread, not the main thread.
            @JavascriptInterface
            fun getTracker(): Any {
                // The factory is read on every getTracker call, so each JavaScript tracker gets
                // its own delegate. If the factory is null at that moment, the delegate is null
                // and every method below does nothing.
                var delegate = atiDelegateFactory?.getTracker()
                return object {

                    @JavascriptInterface
                    fun richMediaAdd(o: String) {
                        // A safe call skips its arguments when the receiver is null, so after
                        // dispose the JSON is not even decoded. While a delegate exists, malformed
                        // JSON makes decodeFromString throw.
                        delegate?.richMedia?.add(format.decodeFromString(ATIRichMedia.serializer(), o))
                    }

                    @JavascriptInterface
                    fun richMediaSend(o: String) {
                        delegate?.richMedia?.send(format.decodeFromString(ATIMediaObject.serializer(), o))
                    }

                    @JavascriptInterface
                    fun richMediaRemoveAll() {
                        delegate?.richMedia?.removeAll()
                    }

                    @JavascriptInterface
                    fun sendPage(type: String, info: String) {
                        // The page type string is mapped through ATIPageInfoType.forString before
                        // the info JSON is decoded.
                        delegate?.sendPage(ATIPageInfoType.forString(type), format.decodeFromString(ATIPageInfo.serializer(), info))
                    }

                    @JavascriptInterface
                    fun dispose() { delegate?.dispose(); delegate = null }
                }
            }
        }, "ARDPlayerATIStringDelegate")

        view.addJavascriptInterface(object {

            @JavascriptInterface
            fun getTracker(): Any {
                var delegate = agfDelegateFactory?.getTracker()
                return object {

                    @JavascriptInterface
                    fun ggPMPlay(channel: String) {
                        delegate?.ggPMPlay(channel)
                    }

                    @JavascriptInterface
                    fun ggPMPosition(name: String, position: Int) {
                        // The position name is mapped through AGFPositionType.forString, and the
                        // JavaScript number arrives as an Int.
                        delegate?.ggPMPosition(AGFPositionType.forString(name), position)
                    }

                    @JavascriptInterface
                    fun ggPMLoadMetadata(data: String) {
                        delegate?.ggPMLoadMetadata(format.decodeFromString(AGFClipData.serializer(), data))
                    }

                    @JavascriptInterface
                    fun dispose() {delegate?.dispose(); delegate = null }
                }
            }
        }, "ARDPlayerAGFStringDelegate")

        view.addJavascriptInterface(object {

            @JavascriptInterface
            fun getTracker(): Any = object {

                // This is a property of the returned object rather than a captured local, but it
                // works the same way: one delegate per getTracker call.
                var delegate = pianoDelegateFactory?.getTracker()

                @JavascriptInterface
                fun track(event: String) {
                    delegate?.track(format.decodeFromString(PianoEvent.serializer(), event))
                }

                @JavascriptInterface
                fun dispose() { delegate?.dispose(); delegate = null }
            }
        }, "ARDPlayerPianoStringDelegate")
    }

}
