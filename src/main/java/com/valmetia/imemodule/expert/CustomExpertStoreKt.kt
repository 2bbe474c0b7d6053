@file:JvmName("CustomExpertStoreKt")

package com.valmetia.imemodule.expert

import com.valmetia.imemodule.R

/**
 * Custom experts share a fixed category and artwork; only the persona prompt and avatar name are
 * carried over.
 */
fun CustomExpertRecord.asExpert() = CommunicationExpert(
    id,
    name,
    name,
    description,
    "自定义",
    R.drawable.expert_custom_background,
    R.drawable.expert_custom_transparent,
    "",
    description,
    source = "custom",
    personaPrompt = personaPrompt,
    localAvatarFileName = avatarFileName,
)
