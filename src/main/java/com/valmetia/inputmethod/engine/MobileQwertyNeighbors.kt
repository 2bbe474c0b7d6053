/*
 * Maps each lowercase letter to the letters on adjacent keys and checks whether one letter
 * neighbours another; uppercase letters, digits and any other character have no neighbours.
 */
package com.valmetia.inputmethod.engine

/** Neighbouring keys on a mobile QWERTY layout. */
internal object MobileQwertyNeighbors {
    /**
     * The check is one-way: it is true when right appears in left's neighbour string, so ('q',
     * 'a') is true while ('q', 's') is false.
     */
    fun contains(left: Char, right: Char): Boolean {
        return neighbors(left).contains(right)
    }

    fun neighbors(key: Char): String = when (key) {
        'a' -> "qswz"
        'b' -> "ghnv"
        'c' -> "dfvx"
        'd' -> "cefrsx"
        'e' -> "drsw"
        'f' -> "cdgrtv"
        'g' -> "bfhtvy"
        'h' -> "bgjnuy"
        'i' -> "jkou"
        'j' -> "hikmnu"
        'k' -> "ijlmo"
        'l' -> "kop"
        'm' -> "jkn"
        'n' -> "bhjm"
        'o' -> "iklp"
        'p' -> "lo"
        'q' -> "aw"
        'r' -> "deft"
        's' -> "adewxz"
        't' -> "fgry"
        'u' -> "hijy"
        'v' -> "bcfg"
        'w' -> "aeqs"
        'x' -> "cdsz"
        'y' -> "ghtu"
        'z' -> "asx"
        else -> ""
    }
}
