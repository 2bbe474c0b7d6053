package com.valmetia.imemodule.keyboard

import com.valmetia.imemodule.entity.keyboard.SoftKey

// Key codes of the letters A..Z.
private fun SoftKey.isQwertyLetter(): Boolean = code in 29..54
