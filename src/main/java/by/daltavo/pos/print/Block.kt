package by.daltavo.pos.print

/** One element of a printable [Document]. */
sealed interface Block {
    data class Text(
        val text: String,
        val align: Align = Align.LEFT,
        val size: TextSize = TextSize.NORMAL,
        val bold: Boolean = false,
    ) : Block

    /** A left and a right column on one line. */
    data class Columns(val left: String, val right: String) : Block

    data class Line(val char: Char = '-') : Block
    data class Feed(val lines: Int = 1) : Block
    data class Barcode(val data: String) : Block

    /** A monochrome bitmap of [width] x [height] dots. */
    data class Image(val width: Int, val height: Int, val bits: ByteArray) : Block {
        override fun equals(other: Any?) =
            other is Image && width == other.width && height == other.height &&
                bits.contentEquals(other.bits)
        override fun hashCode() = (width * 31 + height) * 31 + bits.contentHashCode()
    }

    /** Selects a printer code page. */
    data class CodePage(val page: Int) : Block
}
