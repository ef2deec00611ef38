// Stand-in for io.realm.RealmQuery: Realm needs native libraries that cannot run here; a query
// over the in-memory store of one class, returned by Realm.where.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {

    fun findAll(): RealmResults<E> {
        realm.checkOpen()
        return RealmResults(realm, clazz)
    }
}
