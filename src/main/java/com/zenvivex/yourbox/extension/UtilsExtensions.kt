/*
 * Converts Gson trees into React Native bridge maps and arrays, and offers small helpers for JSON
 * detection and for reading string resources from the navigation application's resources.
 * toWritableMap and toWritableArray call each other recursively, so nested objects and arrays
 * become nested WritableMap and WritableArray values. Every number is widened to a double, and
 * nulls are kept as explicit nulls. The resource helpers need NavigationApplication.instance to be
 * set up before they are called.
 */
package com.zenvivex.yourbox.extension

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.reactnativenavigation.NavigationApplication
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the brackets on the trimmed text first, then lets org.json parse the whole string, and
 * any parse exception yields false. Text such as a bare number or a quoted string is false without
 * any parsing.
 */
fun String.isJsonString(): Boolean {
    if (trim().startsWith("{") && trim().endsWith("}")) {
        try {
            JSONObject(this)
        } catch (ex: Exception) {
            return false
        }
        return true
    }
    if (trim().startsWith("[") && trim().endsWith("]")) {
        try {
            JSONArray(this)
        } catch (ex: Exception) {
            return false
        }
        return true
    }
    return false
}

fun Int.getResourceString(): String {
    return NavigationApplication.instance.resources.getString(this)
}

/**
 * Formatting follows String.format, so a resource "%1$d items" with the argument 3 gives "3
 * items".
 */
fun Int.getFormattedResourceString(vararg args: Any): String {
    return NavigationApplication.instance.resources.getString(this).format(*args)
}

fun JsonArray.toWritableArray(): WritableArray {
    val ret = Arguments.createArray()
    (0 until this.size()).forEach {
        // Primitives fall to the else branch and numbers always become doubles, so the element 3
        // pushes 3.0.
        when (val element = this[it]) {
            is JsonObject -> ret.pushMap(element.toWritableMap())
            is JsonArray -> ret.pushArray(element.toWritableArray())
            is JsonNull -> ret.pushNull()
            else -> element?.run {
                this.asJsonPrimitive.run {
                    when {
                        this.isBoolean -> {
                            ret.pushBoolean(this.asBoolean)
                        }
                        this.isNumber -> {
                            ret.pushDouble(this.asDouble)
                        }
                        this.isString -> {
                            ret.pushString(this.asString)
                        }
                        else -> {
                            ret.pushString(this.toString())
                        }
                    }
                }
            } ?: ret.pushString(element?.toString())
        }
    }
    return ret
}

fun JsonObject.toWritableMap(): WritableMap {
    val ret = Arguments.createMap()
    this.entrySet().forEach {
        val key: String = it.key
        val value: JsonElement = it.value
        // Branches are tested in the order object, array, primitive, null, and the last else runs
        // only for an element that matches none of these.
        when {
            value.isJsonObject -> {
                ret.putMap(key, value.asJsonObject.toWritableMap())
            }
            value.isJsonArray -> {
                ret.putArray(key, value.asJsonArray.toWritableArray())
            }
            value.isJsonPrimitive -> {
                val primitiveValue = value.asJsonPrimitive
                when {
                    primitiveValue.isBoolean -> {
                        ret.putBoolean(key, primitiveValue.asBoolean)
                    }
                    primitiveValue.isNumber -> {
                        ret.putDouble(key, primitiveValue.asDouble)
                    }
                    primitiveValue.isString -> {
                        ret.putString(key, primitiveValue.asString)
                    }
                    else -> {
                        ret.putString(key, primitiveValue.toString())
                    }
                }
            }
            value.isJsonNull -> {
                ret.putNull(key)
            }
            else -> {
                ret.putString(key, value.toString())
            }
        }
    }
    return ret
}
