/*
 * Target for final voice text; sending it afterwards is an optional no-op.
 */
package com.valmetia.imemodule.voice

interface VoiceTextSink {
    fun commitFinal(text: String)

    fun sendCommittedText() = Unit
}
