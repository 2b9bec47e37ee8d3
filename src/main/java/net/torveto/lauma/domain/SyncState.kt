/*
 * Four sync states, whose declaration order fixes each constant's ordinal and compareTo result.
 */
package net.torveto.lauma.domain

enum class SyncState {
    QUEUED,

    WAITING,

    CONFIRMED,

    GAVE_UP;
}
