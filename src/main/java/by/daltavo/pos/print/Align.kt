package by.daltavo.pos.print

/** Text alignment. */
enum class Align(val code: Byte) { LEFT(0), CENTER(1), RIGHT(2) }
