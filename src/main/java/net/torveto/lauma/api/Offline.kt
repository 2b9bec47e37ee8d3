/*
 * ApiException subtype built from a message alone, with the other two arguments fixed to 0 and
 * null.
 */
package net.torveto.lauma.api

class Offline(message: String) : ApiException(0, null, message)
