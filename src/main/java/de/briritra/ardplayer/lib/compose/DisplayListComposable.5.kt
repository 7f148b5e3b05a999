package de.briritra.ardplayer.lib.compose

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.Dp
import de.briritra.ardplayer.lib.R
import kotlin.text.replace

// Looks up a drawable by its icon class name and draws it at the requested size,
// falling back to an unknown-icon drawable when no match exists.
@Composable
fun ArdPlayerIcon(
    @PreviewParameter(limit = 10, provider = DisplayIconList::class)
    iconClass: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = LocalDisplayListStyle.current.iconSizeLarge,
) {
    val context = LocalContext.current.applicationContext
    // Resource names cannot contain '-', so "buzz-spotlight" is looked up as "buzz_spotlight".
    // Keyed on iconClass, so the lookup by name reruns only when the class changes.
    val iconId = remember(iconClass) {
        context.resources.getIdentifier(
            iconClass.replace('-', '_'),
            "drawable",
            context.packageName,
        )
    }

    // getIdentifier returns 0 when no drawable of that name exists. Id 0 is no valid resource, so
    // the unknown-icon drawable is used instead.
    Icon(
        painter = painterResource(id = if (iconId == 0) R.drawable.ardplayer_icon_unknown else iconId),
        contentDescription = contentDescription,
        modifier = modifier.requiredSize(size),
    )
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableList() {
    val list = DisplayListData()
    ArdPlayerLiveDisplayList(playableList = list)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableSmall() {
    val style = LocalDisplayListStyle.current
    val list = smallDlTestData()
    ArdPlayerLiveDisplayList(playableList = list, dlItemVisibleCount = 1f, topPadding = style.contentPaddingMiniDisplayItem)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayListComposableXSmall() {
    val style = LocalDisplayListStyle.current
    val list = smallDlTestData()
    ArdPlayerLiveDisplayList(playableList = list, dlItemVisibleCount = 1f,
        visibleItemCount = 1f, topPadding = style.contentPaddingMiniDisplayItem)
}

@PreviewLightDark
@Composable
private fun PreviewDisplayIconList() {
    val style = LocalDisplayListStyle.current
    // Already in underscore form, so the dash replacement leaves it unchanged.
    val iconClass = "buzz_spotlight"
    ArdPlayerIcon(iconClass, size = style.iconSizeLarge)
}
