// Stand-in for io.realm.Realm: Realm needs native libraries and a build-time class transformer
// that cannot run here, so this keeps objects in memory, keyed by their @PrimaryKey field, in one
// store shared by every instance in the process. Writes need a transaction: it works on a copy of
// the store that commitTransaction publishes, and only one transaction runs at a time.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import io.realm.exceptions.RealmException
import java.lang.reflect.Field
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private var closed = false
    private var pending: MutableMap<Class<*>, LinkedHashMap<Any?, RealmObject>>? = null

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    fun beginTransaction() {
        checkOpen()
        check(pending == null) { "The Realm is already in a write transaction" }
        writeLock.lock()
        pending = synchronized(store) {
            store.mapValuesTo(HashMap()) { LinkedHashMap(it.value) }
        }
    }

    fun commitTransaction() {
        checkOpen()
        val changes = checkNotNull(pending) { "Changing Realm data can only be done from inside a transaction" }
        synchronized(store) {
            store.clear()
            store.putAll(changes)
        }
        endTransaction()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (pending != null) {
                endTransaction()
            }
            throw e
        }
    }

    /** Stores the object, replacing a stored one with the same primary key. */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E {
        // Stores and returns the very object passed in, unlike Realm, which returns a managed
        // copy, so later changes to that object show up in the store here without any transaction.
        val changes = writable()
        val key = primaryKeyField(obj.javaClass).get(obj)
        changes.getOrPut(obj.javaClass) { LinkedHashMap() }[key] = obj
        return obj
    }

    fun close() {
        if (closed) return
        if (pending != null) {
            endTransaction()
        }
        closed = true
    }

    internal fun checkOpen() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
    }

    internal fun <E : RealmObject> objectsOf(clazz: Class<E>): List<E> {
        checkOpen()
        val source = pending ?: store
        return synchronized(store) { source[clazz]?.values?.map { clazz.cast(it) } ?: emptyList() }
    }

    internal fun deleteAll(clazz: Class<*>): Boolean {
        val removed = writable().remove(clazz)
        return removed != null && removed.isNotEmpty()
    }

    private fun writable(): MutableMap<Class<*>, LinkedHashMap<Any?, RealmObject>> {
        checkOpen()
        return pending ?: throw IllegalStateException(
            "Changing Realm data can only be done from inside a transaction")
    }

    private fun endTransaction() {
        pending = null
        writeLock.unlock()
    }

    companion object {
        private val store = HashMap<Class<*>, LinkedHashMap<Any?, RealmObject>>()
        private val writeLock = ReentrantLock()
        private val keyFields = HashMap<Class<*>, Field>()
        @Volatile
        private var initialized = false

        @JvmStatic
        fun init(context: Context) {
            // Only sets a flag and ignores the context, unlike Realm, which loads its native
            // library and sets up the default configuration here.
            initialized = true
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            check(initialized) { "Call `Realm.init(Context)` before calling this method." }
            return Realm()
        }

        private fun primaryKeyField(clazz: Class<*>): Field = synchronized(keyFields) {
            keyFields.getOrPut(clazz) {
                generateSequence<Class<*>>(clazz) { it.superclass }
                    .flatMap { it.declaredFields.asSequence() }
                    .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                    ?.apply { isAccessible = true }
                    ?: throw RealmException("${clazz.simpleName} has no @PrimaryKey field")
            }
        }
    }
}
