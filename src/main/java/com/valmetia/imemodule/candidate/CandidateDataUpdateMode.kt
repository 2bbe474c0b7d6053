package com.valmetia.imemodule.candidate

/**
 * How new candidate data is applied; decides where the viewport anchor lands after an update.
 */
enum class CandidateDataUpdateMode {
    REPLACE,

    APPEND,
}
