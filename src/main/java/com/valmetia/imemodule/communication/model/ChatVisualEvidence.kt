/*
 * Pairs a chat content box with detected visual regions and an occlusion flag; regionsOf filters
 * regions by type and keeps their order.
 */
package com.valmetia.imemodule.communication.model

data class ChatVisualEvidence(
    val contentBox: IntBox,
    val regions: List<VisualRegion> = emptyList(),
    val pageOccluded: Boolean = false,
) {
    fun regionsOf(type: VisualRegionType): List<VisualRegion> = regions.filter { it.type == type }
}
