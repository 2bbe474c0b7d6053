package com.valmetia.imemodule.expert

/** Appends a custom expert id to a selection, keeping ids unique and at most [maximum]. */
object CreatedExpertSelection {
    fun append(selected: List<String>, id: String, maximum: Int = 3): List<String> {
        require(CustomExpertPolicy.isCustomId(id))
        val unique = selected.distinct()
        // Duplicates are dropped. When the selection is full, the new id is ignored rather than
        // swapped in.
        return if (id in unique || unique.size >= maximum) unique else unique + id
    }
}
