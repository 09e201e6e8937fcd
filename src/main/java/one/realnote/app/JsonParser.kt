package one.realnote.app

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser

/**
 * Klaxon parse helpers. The text goes in as a StringBuilder: Klaxon's parse(String) reads a file
 * of that name.
 */
object JsonParser {
    private fun parseText(text: String): Any? = Parser.default().parse(StringBuilder(text))

    fun parse(text: String): JsonObject = parseText(text) as JsonObject

    fun parseJsonObject(text: String): JsonObject = parse(text)

    @Suppress("UNCHECKED_CAST")
    fun parseJsonArray(text: String): JsonArray<JsonObject> = parseText(text) as JsonArray<JsonObject>

    fun parseArray(text: String): JsonArray<JsonObject> = parseJsonArray(text)
}

object Json {
    fun toMap(json: JsonObject): Map<String, Any?> = json.map
}
