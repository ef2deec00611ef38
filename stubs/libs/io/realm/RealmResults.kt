// Stand-in for io.realm.RealmResults: Realm needs native libraries that cannot run here; a live
// list of the stored objects of one class, read from the in-memory store on every access.
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) : AbstractList<E>() {

    override val size: Int
        get() = realm.objectsOf(clazz).size

    override fun get(index: Int): E = realm.objectsOf(clazz)[index]

    /** Deletes every object in these results; needs an open write transaction. */
    fun deleteAllFromRealm(): Boolean = realm.deleteAll(clazz)
}
