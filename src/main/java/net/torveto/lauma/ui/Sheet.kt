package net.torveto.lauma.ui

// Which sheet is open.
internal enum class Sheet { NONE, MESSAGES, ADOPT, INFRA, RADIO, MAPS, DEV }
