package com.valmetia.imemodule.application

import java.io.File

object CustomConstant {
    /** Where the Rime data (schemas, dictionaries, user dictionaries) lives on the device. */
    val RIME_DICT_PATH: String
        get() = File(Launcher.instance.context.filesDir, "rime").path
}
