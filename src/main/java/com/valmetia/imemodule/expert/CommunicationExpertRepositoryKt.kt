@file:JvmName("CommunicationExpertRepositoryKt")

package com.valmetia.imemodule.expert

/**
 * Plain string tags whose two values must stay distinct.
 */
const val CONTENT_SOURCE_EXTRACTED = "extracted"

const val CONTENT_SOURCE_MANUAL = "manual"
