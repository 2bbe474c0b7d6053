package com.valmetia.imemodule.service

import com.valmetia.inputmethod.association.AssociationSnapshot
import com.valmetia.inputmethod.engine.EngineCandidate
import com.valmetia.inputmethod.engine.EngineSnapshot

/** 将引擎快照的组合态、候选列表及联想状态转换为前端候选展示模型。 */
fun EngineSnapshot.toPresentationContent(): CandidatePresentationContent =
    CandidatePresentationContent(
        composition = composition,
        candidates = candidates.map(EngineCandidate::toUiItem),
        isAssociation = isAssociate,
        associationSnapshot = associationSnapshot,
    )
