/*
 * Names the two kinds of scan, ADOPT and INFRA.
 */
package net.torveto.lauma.ui

enum class ScanFor { ADOPT, INFRA }
