/*
 * Pins the exact bytes that EscPosPrinter renders at 10 characters per line, each expected array
 * wrapped in the same start and end sequences. The cases cover text styles and wrapping, Cyrillic,
 * columns, rules, feeds, barcodes, images and code page changes.
 */
package by.daltavo.pos.print

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class EscPosPrinterTest {
    private val printer = EscPosPrinter("printer", charsPerLine = 10)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)

    /** ESC @, ESC t 17 before the blocks; three feeds and GS V 1 after them. */
    private fun framed(vararg parts: ByteArray) =
        bytes(0x1B, 0x40, 0x1B, 0x74, 17) + parts.reduce(ByteArray::plus) + bytes(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 1)

    private fun render(vararg blocks: Block) = printer.render(Document(blocks.toList()))

    /**
     * Double size leaves 5 of the 10 columns, and "one two" is 7 characters, so each word gets its
     * own line; the styles are reset in reverse order after the text.
     */
    @Test
    fun textSetsAlignSizeBoldAndWrapsWords() {
        assertArrayEquals(
            framed(
                bytes(0x1B, 0x61, 1, 0x1D, 0x21, 0x11, 0x1B, 0x45, 1),
                ascii("one\ntwo\nthree\n"),
                bytes(0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0),
            ),
            render(Block.Text("one two three", Align.CENTER, TextSize.DOUBLE, bold = true)),
        )
    }

    /**
     * Each character becomes one byte: ten characters give ten bytes before the newline, with the
     * Cyrillic ones in code page 866.
     */
    @Test
    fun cyrillicIsCp866AndTypographyBecomesAscii() {
        assertArrayEquals(
            framed(
                bytes(0x1B, 0x61, 0, 0x1D, 0x21, 0, 0x1B, 0x45, 0),
                bytes(0x80, 0xE0, 0xA0, 0x20, 0xF0, 0xF1, 0x20, 0xFC, 0x22, 0x2D, 0x0A),
                bytes(0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0),
            ),
            render(Block.Text("Ара Ёё №«—")),
        )
    }

    /**
     * Columns pad the gap to fill the line: Tea, three spaces and 2.50 make 10. Green tea with
     * 2.50 needs 14, so the left part wraps. An 11-character right part leaves no room, so only
     * its first 10 characters remain. Line repeats its character across the width, and Feed(2)
     * adds two newlines.
     */
    @Test
    fun columnsLineAndFeed() {
        assertArrayEquals(
            framed(
                ascii("Tea   2.50\n"),
                ascii("Green\ntea   2.50\n"),
                ascii("1234567890\n"),
                ascii("==========\n\n\n"),
            ),
            render(
                Block.Columns("Tea", "2.50"),
                Block.Columns("Green tea", "2.50"),
                Block.Columns("x", "12345678901"),
                Block.Line('='),
                Block.Feed(2),
            ),
        )
    }

    /**
     * An image 9 dots wide takes two bytes a row, so two rows need the four bytes given, and the
     * one-byte image renders nothing. Code page 300 falls back to the frame's default 17.
     */
    @Test
    fun barcodeImageAndCodePage() {
        assertArrayEquals(
            framed(
                bytes(0x1B, 0x61, 1, 0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 3),
                ascii("123\n"),
                bytes(0x1B, 0x61, 0),
                bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xFF, 0x80, 0x01, 0x02, 0x1B, 0x61, 0),
                bytes(0x1B, 0x74, 46, 0x1B, 0x74, 17),
            ),
            render(
                Block.Barcode("123"),
                Block.Image(9, 2, bytes(0xFF, 0x80, 0x01, 0x02)),
                Block.Image(9, 2, bytes(0xFF)),
                Block.CodePage(46),
                Block.CodePage(300),
            ),
        )
    }
}
