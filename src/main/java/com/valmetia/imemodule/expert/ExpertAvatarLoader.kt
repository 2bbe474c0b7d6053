/*
 * Loads an expert's avatar into an ImageView. Custom experts use their local file from
 * CustomExpertStore. Other experts use known artwork names resolved through CdnImages, or else the
 * expert's own URLs. The transparent flag picks the selection variant and its matching fallback
 * drawable.
 */
package com.valmetia.imemodule.expert

import android.widget.ImageView

import com.valmetia.imemodule.images.CdnImageLoader
import com.valmetia.imemodule.images.CdnImages

object ExpertAvatarLoader {
    private val localArtwork = mapOf(
        "10001" to "expert_sales", "10002" to "expert_service", "10003" to "expert_romance",
        "10004" to "expert_parenting", "10005" to "expert_shandong", "10006" to "expert_spokesperson",
    )

    fun load(view: ImageView, expert: CommunicationExpert, transparent: Boolean = false) {
        if (expert.source == "custom") {
            CustomExpertAvatar.load(
                view,
                expert.localAvatarFileName?.let { CustomExpertStore(view.context).avatarFile(it) },
                if (transparent) expert.selectionAvatarRes else expert.avatarRes,
            )
            return
        }
        // Built-in ids map to a CDN artwork name; for example, 10001 with transparent set gives
        // expert_sales_selection. Any other id falls back to the expert's own URL.
        val url = localArtwork[expert.id]?.let {
            CdnImages.url(it + if (transparent) "_selection" else "")
        } ?: if (transparent) expert.selectionAvatarUrl else expert.avatarUrl
        CdnImageLoader.load(view, url, 512, if (transparent) expert.selectionAvatarRes else expert.avatarRes)
    }
}
