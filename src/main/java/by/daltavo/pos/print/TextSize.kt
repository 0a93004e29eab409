package by.daltavo.pos.print

/** Размер текста ESC/POS (GS ! n). */
enum class TextSize(val code: Byte) {
    /** 1x1 обычный. */
    NORMAL(0x00),

    /** Удвоенная высота. */
    DOUBLE_HEIGHT(0x01),

    /** Удвоенные ширина и высота (крупно). */
    DOUBLE(0x11),
}
