/*
 * Holds a fixed catalogue of remote images, mapping each name to an https URL plus a width and
 * height. CdnImageView treats its String tag as a key into this map, passes the URL to the loader
 * and uses height divided by width to size itself before the image arrives. Every URL listed uses
 * the same https host with no port or user info, so each one passes CdnImagePolicy.isAllowedUrl.
 */
package com.valmetia.imemodule.images

object CdnImages {
      /**
       * mapOf keeps the last value for a repeated key, so a duplicate name would silently replace
       * the earlier entry. width must be non-zero because CdnImageView divides by it. Only the
       * ratio affects layout: setup_input_method_management (2144 × 1916) at 1000 px content width
       * measures 1000 × 1916 / 2144, which truncates to 893 px.
       */
      val images = mapOf(
        "expert_anti_pua" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_anti_pua.png",
            width = 256,
            height = 256,
        ),
        "expert_anti_pua_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_anti_pua_selection.png",
            width = 480,
            height = 512,
        ),
        "expert_family" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_family.png",
            width = 256,
            height = 256,
        ),
        "expert_family_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_family_selection.png",
            width = 512,
            height = 468,
        ),
        "expert_keyboard_preview" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_keyboard_preview.png",
            width = 646,
            height = 443,
        ),
        "expert_picker_background" to Image(
            url = "https://images.example/voice/expert-picker/20260918/expert_picker_background.png",
            width = 758,
            height = 676,
        ),
        "expert_picker_keyboard" to Image(
            url = "https://images.example/voice/expert-picker/20260918/expert_picker_keyboard.png",
            width = 568,
            height = 391,
        ),
        "expert_picker_highlight" to Image(
            url = "https://images.example/voice/expert-picker/20260918/expert_picker_highlight.png",
            width = 202,
            height = 405,
        ),
        "expert_parenting" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_parenting.png",
            width = 256,
            height = 256,
        ),
        "expert_parenting_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_parenting_selection.png",
            width = 512,
            height = 469,
        ),
        "expert_romance" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_romance.png",
            width = 256,
            height = 256,
        ),
        "expert_romance_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_romance_selection.png",
            width = 480,
            height = 512,
        ),
        "expert_sales" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_sales.png",
            width = 1254,
            height = 1254,
        ),
        "expert_sales_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_sales_selection.png",
            width = 512,
            height = 468,
        ),
        "expert_service" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_service.png",
            width = 256,
            height = 256,
        ),
        "expert_service_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_service_selection.png",
            width = 499,
            height = 512,
        ),
        "expert_shandong" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_shandong.png",
            width = 256,
            height = 256,
        ),
        "expert_shandong_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_shandong_selection.png",
            width = 492,
            height = 512,
        ),
        "expert_spokesperson" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_spokesperson.png",
            width = 256,
            height = 256,
        ),
        "expert_spokesperson_selection" to Image(
            url = "https://images.example/voice/android-images/20260910/expert_spokesperson_selection.png",
            width = 480,
            height = 512,
        ),
        "keyboard_management_qwerty_preview" to Image(
            url = "https://images.example/voice/android-images/20260910/keyboard_management_qwerty_preview.png",
            width = 1080,
            height = 649,
        ),
        "keyboard_management_t9_preview" to Image(
            url = "https://images.example/voice/android-images/20260910/keyboard_management_t9_preview.png",
            width = 1080,
            height = 638,
        ),
        "permissions_android_microphone_cn" to Image(
            url = "https://images.example/voice/android-images/20260910/permissions_android_microphone_cn.png",
            width = 1024,
            height = 1536,
        ),
        "setup_digital_assistant" to Image(
            url = "https://images.example/voice/android-images/20260910/setup_digital_assistant.png",
            width = 1086,
            height = 1448,
        ),
        "setup_input_method_management" to Image(
            url = "https://images.example/voice/android-images/20260910/setup_input_method_management.png",
            width = 2144,
            height = 1916,
        ),
        "zanbao_logo_outline" to Image(
            url = "https://images.example/voice/android-images/20260910/zanbao_logo_outline.png",
            width = 400,
            height = 400,
        ),
        "zanbao_mascot_avatar" to Image(
            url = "https://images.example/voice/android-images/20260910/zanbao_mascot_avatar.png",
            width = 2190,
            height = 2190,
        ),
    )

    /**
     * getValue throws NoSuchElementException for a name that is not in the map. By contrast, the
     * view's images[tag] lookup returns null and the view skips loading.
     */
    fun url(name: String): String = images.getValue(name).url

    /**
     * Because this is a data class, two entries with the same URL and dimensions compare equal.
     */
    data class Image(val url: String, val width: Int, val height: Int)
}
