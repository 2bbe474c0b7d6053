/*
 * Tells which producer, the input engine or handwriting, built a candidate snapshot.
 */
package com.valmetia.imemodule.view

enum class CandidateUiSource {
    ENGINE,
    HANDWRITING
}
