package com.valmetia.inputmethod.engine

/** Fixed task classes for engine work. */
internal enum class EngineWorkKind { CRITICAL, ASSOCIATION, PAGE, BARRIER }
