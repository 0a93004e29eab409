package by.daltavo.pos.print

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Печать [Document] на сетевой ESC/POS (термо) принтер: открываем TCP-сокет, кодируем
 * команды, отправляем, закрываем. Не требует заранее открытого «соединения» —
 * каждая печать самодостаточна.
 *
 * @param charsPerLine символов в строке.
 * @param codePage номер таблицы символов (ESC t n).
 */
class EscPosPrinter(
    private val host: String,
    private val port: Int = 9100,
    private val charsPerLine: Int = 42,
    private val codePage: Int = 17,
) {
    /**
     * Печатает документ. Перед выводом запрашивает у принтера статус: если принтер
     * отвечает и сообщает о конце бумаги — бросает [IOException] с сообщением для показа.
     */
    fun print(document: Document) {
        Socket().use { s ->
            s.tcpNoDelay = true
            // Тихая сеть или чужое устройство → не виснем на минуты (SYN ACK не приходит).
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            s.soTimeout = STATUS_TIMEOUT_MS
            s.getOutputStream().use { out ->
                val status = requestStatus(s, out)
                val paperError = statusError(status)
                if (paperError != null) throw IOException(paperError)
                // После проверки статуса — нормальный таймаут на отправку всего документа.
                s.soTimeout = READ_TIMEOUT_MS
                out.write(render(document))
                out.flush()
            }
        }
    }

    /**
     * Запрашивает у принтера статус и читает один байт ответа.
     * Возвращает `null`, если ответа нет или при обмене произошла ошибка ввода-вывода.
     */
    private fun requestStatus(socket: Socket, out: OutputStream): Int? = try {
        out.write(byteArrayOf(DLE, EOT, 4)) // DLE EOT 4 — статус датчика бумаги
        out.flush()
        socket.getInputStream().read().takeIf { it >= 0 }
    } catch (_: IOException) {
        null // статус недоступен: печатаем без проверки
    }

    /** Сообщение об ошибке для показа по байту статуса или `null`, если печатать можно. */
    private fun statusError(status: Int?): String? {
        if (status == null) return null
        // Оба бита 0x60 выставлены — конец бумаги.
        if ((status and 0x60) == 0x60) return "В принтере кончилась бумага"
        return null
    }

    /**
     * Проверить доступность принтера (открыть TCP-соединение и закрыть). Например, для
     * автоматического выбора.
     */
    fun probe(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) }
        true
    } catch (_: IOException) {
        false
    }

    /** Собирает сырые ESC/POS-байты для документа (без сетевых операций, удобно для тестов). */
    fun render(document: Document): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(ESC_INIT)
        out.write(codePageCommand(codePage))

        for (block in document.blocks) {
            when (block) {
                is Block.Text -> writeText(out, block)
                is Block.Line -> writeLine(out, block)
                is Block.Columns -> writeColumns(out, block)
                is Block.Feed -> repeat(block.lines) { out.write(NEW_LINE) }
                is Block.Barcode -> writeBarcode(out, block)
                is Block.Image -> writeImage(out, block)
                is Block.CodePage -> out.write(codePageCommand(block.page))
            }
        }
        // Прогоняем запас под отрез и пишем команду отреза.
        repeat(3) { out.write(NEW_LINE) }
        out.write(CUT_PARTIAL)
        return out.toByteArray()
    }

    private fun writeText(out: ByteArrayOutputStream, block: Block.Text) {
        out.write(alignmentCommand(block.align))
        out.write(sizeCommand(block.size))
        out.write(if (block.bold) BOLD_ON else BOLD_OFF)
        for (line in wrap(block.text, effectiveWidth(block.size))) {
            out.write(encode(line))
            out.write(NEW_LINE)
        }
        // Сброс стиля после блока.
        out.write(BOLD_OFF)
        out.write(sizeCommand(TextSize.NORMAL))
        out.write(alignmentCommand(Align.LEFT))
    }

    private fun writeLine(out: ByteArrayOutputStream, block: Block.Line) {
        out.write(encode(block.char.toString().repeat(charsPerLine)))
        out.write(NEW_LINE)
    }

    /** Левый (переносимый) текст — влево, правый (цена) — прижат к правому краю. */
    private fun writeColumns(out: ByteArrayOutputStream, block: Block.Columns) {
        val right = block.right
        val leftWidth = charsPerLine - right.length
        if (leftWidth <= 1) {
            // Правая часть не влезает одна — печатаем как обычную строку.
            out.write(encode(right.take(charsPerLine)))
            out.write(NEW_LINE)
            return
        }
        val leftLines = wrap(block.left, leftWidth - 1)
        leftLines.forEachIndexed { i, l ->
            if (i == leftLines.lastIndex) {
                val padding = (charsPerLine - l.length - right.length).coerceAtLeast(1)
                out.write(encode(l + " ".repeat(padding) + right))
            } else {
                out.write(encode(l))
            }
            out.write(NEW_LINE)
        }
    }

    /** Штрихкод по центру, перевод строки, затем снова выравнивание по левому краю. */
    private fun writeBarcode(out: ByteArrayOutputStream, block: Block.Barcode) {
        out.write(alignmentCommand(Align.CENTER))
        out.write(byteArrayOf(GS, 0x68, 80)) // GS h — высота, точек
        out.write(byteArrayOf(GS, 0x77, 2)) // GS w — ширина модуля
        out.write(byteArrayOf(GS, 0x48, 2)) // GS H — цифры под штрихкодом
        val data = block.data.toByteArray(Charsets.US_ASCII)
        // GS k 73 n <data> — формат B (длина первым байтом).
        out.write(byteArrayOf(GS, 0x6B, 73, data.size.toByte()))
        out.write(data)
        out.write(NEW_LINE)
        out.write(alignmentCommand(Align.LEFT))
    }

    /** Растр 1 бит на точку через GS v 0. */
    private fun writeImage(out: ByteArrayOutputStream, block: Block.Image) {
        val widthBytes = (block.width + 7) / 8
        if (widthBytes <= 0 || block.height <= 0 || block.bits.size < widthBytes * block.height) return
        out.write(alignmentCommand(Align.CENTER))
        // GS v 0 m xL xH yL yH, где m — масштаб (0 = 1:1).
        out.write(
            byteArrayOf(
                GS, 0x76, 0x30, 0,
                (widthBytes and 0xFF).toByte(), ((widthBytes shr 8) and 0xFF).toByte(),
                (block.height and 0xFF).toByte(), ((block.height shr 8) and 0xFF).toByte(),
            ),
        )
        out.write(block.bits, 0, widthBytes * block.height)
        out.write(alignmentCommand(Align.LEFT))
    }

    private fun effectiveWidth(size: TextSize): Int = when (size) {
        TextSize.NORMAL, TextSize.DOUBLE_HEIGHT -> charsPerLine
        TextSize.DOUBLE -> charsPerLine / 2
    }

    /** Жадный перенос по словам по [width] символов. */
    private fun wrap(text: String, width: Int): List<String> {
        if (width <= 0) return listOf(text)
        val result = ArrayList<String>()
        for (paragraph in text.split("\n")) {
            if (paragraph.length <= width) {
                result.add(paragraph)
                continue
            }
            val words = paragraph.split(" ")
            var current = StringBuilder()
            for (word in words) {
                if (word.length > width) {
                    if (current.isNotEmpty()) {
                        result.add(current.toString()); current = StringBuilder()
                    }
                    word.chunked(width).forEach { result.add(it) }
                    continue
                }
                if (current.isEmpty()) {
                    current.append(word)
                } else if (current.length + 1 + word.length <= width) {
                    current.append(' ').append(word)
                } else {
                    result.add(current.toString())
                    current = StringBuilder(word)
                }
            }
            if (current.isNotEmpty()) result.add(current.toString())
        }
        return result
    }

    /**
     * Кодирует строку в байты, символ в символ:
     * - ASCII проходит как есть;
     * - кириллица раскладывается как в CP866 (А..п → 0x80.., р..я → 0xE0.., Ё/ё → 0xF0/0xF1, № → 0xFC);
     * - типографские символы заменяются ASCII-аналогами, всё прочее — пробелом.
     */
    private fun encode(text: String): ByteArray {
        val out = ByteArray(text.length)
        var i = 0
        for (ch in text) {
            val c = ch.code
            out[i] = when {
                c < 0x80 -> c.toByte()
                c in 0x0410..0x043F -> (c - 0x390).toByte() // А..Яа..п
                c in 0x0440..0x044F -> (c - 0x360).toByte() // р..я
                c == 0x0401 -> 0xF0.toByte() // Ё
                c == 0x0451 -> 0xF1.toByte() // ё
                c == 0x2116 -> 0xFC.toByte() // №
                c == '«'.code || c == '»'.code -> '"'.code.toByte()
                c == '—'.code || c == '–'.code -> '-'.code.toByte()
                c == '…'.code -> '.'.code.toByte()
                c == '·'.code || c == '•'.code || c == '‧'.code -> '-'.code.toByte()
                c == '×'.code -> 'x'.code.toByte()
                c == '−'.code -> '-'.code.toByte()
                c == '’'.code || c == '‘'.code -> '\''.code.toByte()
                c == '“'.code || c == '”'.code -> '"'.code.toByte()
                else -> ' '.code.toByte()
            }
            i++
        }
        return out
    }

    /** ESC t n; номер вне 0..255 заменяется на 17. */
    private fun codePageCommand(page: Int): ByteArray {
        val b = (if (page < 0 || page >= 256) 17 else page).toByte()
        return byteArrayOf(ESC, 0x74, b)
    }

    /** ESC a n — выравнивание. */
    private fun alignmentCommand(align: Align): ByteArray = byteArrayOf(ESC, 0x61, align.code)

    /** GS ! n — размер шрифта. */
    private fun sizeCommand(size: TextSize): ByteArray = byteArrayOf(GS, 0x21, size.code)

    companion object {
        /** Таймаут соединения. */
        private const val CONNECT_TIMEOUT_MS = 4_000

        /** Таймаут ожидания ответа на запрос статуса; без ответа печатаем без проверки. */
        private const val STATUS_TIMEOUT_MS = 1_000

        /** Таймаут чтения на саму печать. */
        private const val READ_TIMEOUT_MS = 6_000

        private val ESC_INIT = byteArrayOf(ESC, 0x40) // ESC @ — сброс
        private val BOLD_ON = byteArrayOf(ESC, 0x45, 1) // ESC E 1
        private val BOLD_OFF = byteArrayOf(ESC, 0x45, 0) // ESC E 0
        private val NEW_LINE = byteArrayOf(0x0A)
        private val CUT_PARTIAL = byteArrayOf(GS, 0x56, 1) // GS V 1 — частичный отрез

        private const val DLE: Byte = 0x10
        private const val EOT: Byte = 0x04
        private const val ESC: Byte = 0x1B
        private const val GS: Byte = 0x1D
    }
}
