/*
 * Ordered block list that EscPosPrinter.print receives as one job.
 */
package by.daltavo.pos.print

data class Document(val blocks: List<Block>)
