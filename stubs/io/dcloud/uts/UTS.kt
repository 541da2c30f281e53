// Stand-in for the uni-app UTS runtime (io.dcloud.uts), which no registry serves: only the members
// this plug-in calls. The real runtime comes with the uni-app host that loads the plug-in.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A function handed in by the page; invoking the callback calls it with the first argument. */
open class UTSCallback(private val fn: (Any?) -> Unit) {
    operator fun invoke(vararg args: Any?) = fn(args.firstOrNull())
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items.asList())
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items.asList()) }

/** A JS Map: insertion-ordered, built from [key, value] pairs. */
open class Map<K, V>() : LinkedHashMap<K, V>() {
    @Suppress("UNCHECKED_CAST")
    constructor(entries: Iterable<List<Any?>>) : this() {
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

open class Date {
    private val time: Long = System.currentTimeMillis()

    fun getTime(): Number = time

    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun String.includes(searchString: String): Boolean = contains(searchString)

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean = a?.toDouble() == b?.toDouble()

operator fun Number.plus(other: String): String = toString() + other

fun Number.toString(radix: Number): String =
    if (toDouble() == toLong().toDouble()) java.lang.Long.toString(toLong(), radix.toInt()) else toString()

private val timers = HashMap<Int, Pair<Handler, Runnable>>()
private var lastTimer = 0

/** Runs the callback once on the main looper after timeout ms; the id cancels it. */
fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = ++lastTimer
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = handler to runnable
    handler.postDelayed(runnable, timeout.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt())?.let { (handler, runnable) -> handler.removeCallbacks(runnable) }
}
