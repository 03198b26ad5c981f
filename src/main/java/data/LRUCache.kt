/*
 * Size-bounded map that drops its least recently accessed entry once an insert pushes it past
 * maxSize.
 */
package data

/**
 * The true flag orders entries by access, so with maxSize 2, putting a and b, reading a, then
 * putting c evicts b.
 */
class LRUCache<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>(maxSize, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        return size > maxSize
    }
}
