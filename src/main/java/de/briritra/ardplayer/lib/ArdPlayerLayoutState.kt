package de.briritra.ardplayer.lib

/**
 * Expected host-level visual player states.
 *
 * HIDDEN: the host is destroying/removing the player UI and should clear any allocated player resources.
 * COLLAPSED: the host should render a minimal player placeholder.
 * EXPANDED: the host should render the full player layout.
 *
 * These are layout-level states only.
 */
enum class ArdPlayerLayoutState {
    HIDDEN,
    /**
     * Only HIDDEN, not this state, asks the host to clear player resources.
     */
    COLLAPSED,
    EXPANDED
}
