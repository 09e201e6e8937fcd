/*
 * Holds a string key and lazily turns it into an item through a CellFactory, caching the first
 * non-null result; setObject fills the cache and the key together.
 */
package one.realnote.app

class ObjectReference<T> : Any() {
    private var cachedObject: IdentifiedItem? = null
    private var key: String? = null

    fun getKey(): String? {
        return key
    }

    fun setKey(key: String?) {
        this.key = key
    }

    /**
     * Needs a key when nothing is cached. Tries createPrimary, then createSecondary; a failed
     * lookup leaves the cache empty, so the next call tries both again, while a cached item is
     * returned without looking at the key.
     */
    fun getObject(factory: CellFactory): T? {
        if (cachedObject == null) {
            cachedObject = factory.createPrimary(key!!)
            if (cachedObject != null) {
                return cachedObject as T?
            }

            cachedObject = factory.createSecondary(key!!)
            if (cachedObject != null) {
                return cachedObject as T?
            }
            Util.instance.logMessage(java.lang.String.format("getObj() failed: %s", key))
        } else {
            return cachedObject as T?
        }
        return null
    }

    fun setObject(item: IdentifiedItem) {
        cachedObject = item
        key = item.uuid
    }
}
