/*
 * Defines the device kinds, each carrying a one-character letter, and maps lowercase raw kind
 * strings onto them.
 */
package net.torveto.lauma.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceKind(val letter: String) {
    DOG("K"), REINDEER("P"), PERSON("H"), VEHICLE("A"), INFRASTRUCTURE("M"), NODE("•");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Dog", null or any unknown string all yield
         * NODE.
         */
        fun parse(raw: String?): DeviceKind = when (raw) {
            "dog" -> DOG
            "reindeer" -> REINDEER
            "person" -> PERSON
            "vehicle" -> VEHICLE
            "infrastructure" -> INFRASTRUCTURE
            else -> NODE
        }
    }
}
