package de.briritra.ardplayer.lib

/**
 * The svelte player has build-in content, like a share button or PiP button.
 *
 * Those pieces of functionality usually require native behaviour,
 * like sending an intents to other apps.
 * Implement this interface and override the methods you need to add native behaviour to the player.
 * Every function is optional and the player might continue with regular behaviour for not overridden or wrong return function
 */
interface ARDPlayerContentCallbackHandler {
    /**
     * optional callback to react on the share button.
     *
     * Is called whenever the share button on the svelte player is hit.
     * The default-behaviour for the player will be disabled then.
     * This way it is possible to let the player steal all the work and just create an intent and call startActivity(share) directly.
     *
     * To disable native sharing on the player for good the function must be kept empty and must return false
     * @param link  current link, calculated from player settings and currently played media
     * @param title title of media
     * @param subject subject of sharing email
     * @param body body of sharing email
     * @param previewImg preview image
     * @return true if native share behaviour is implemented, false to allow fallback behaviour
     */
    fun onShare(
        link: String,
        title: String,
        subject: String,
        body: String,
        previewImg: String
    ): Boolean {
        // The default false hands sharing back to the player's fallback. An override returns true
        // only when the app has shared natively itself.
        return false
    }

    /**
     * is called when a recommendation has been selected by the user.
     * By default, the player will change the media source to the selected recommendation.
     * Leave the implementation empty if that is the wanted behaviour.
     * Elements are also marked as watched
     * @param index position of the recommendation in list
     * @param id mediaId
     * @param byTimer true of started by internal timer
     * @param recommendationPayload complete recommendation payload json encoded
     */
    fun onRecommendationSelected(
        index: Int,
        id: String,
        byTimer: Boolean,
        recommendationPayload: String
    ) {
        // The default only logs an error. As the doc above says, an empty override keeps the
        // player's own switch to the selected recommendation and silences this log.
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onRecommendationSelected")
    }

    /**
     * is called when a variant has been selected by the user.
     * By default, the player will change the media source to the selected variant.
     * Leave the implementation empty if that is the wanted behaviour.
     * @param id variant media id
     * @param title title of the variant
     * @param payload full variant payload, JSON encoded
     */
    fun onVariantSelected(id: String, title: String, payload: String?) {
        // The default only logs an error. An empty override silences the log and leaves the player
        // to switch to the selected variant. Payload may be null.
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onVariantSelected")
    }

    /**
     * is called when an element from multi stream table has been selected by the user.
     * By default, the player will change the media source to the selected icon.
     * Leave the implementation empty if that is the wanted behaviour.
     * @param id variant media id
     * @param title title of clip
     * @param image url of key visual
     * @param startTime date and time the multi view playlist starts and this item will be played
     * @param endTime date and time the multi view playlist ends, also date and time this item ends
     */
    fun onMultiStreamSelected(
        id: String,
        title: String,
        image: String,
        startTime: String,
        endTime: String?
    ) {
        // The default only logs an error. An empty override silences the log and keeps the
        // player's own source change. endTime may be null.
        Log.e("[ArdPlayerEventHandler]", "No Handler implemented for onMultiStreamSelected")
    }
}
