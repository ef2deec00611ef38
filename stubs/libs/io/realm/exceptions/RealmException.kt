// Stand-in for io.realm.exceptions.RealmException: Realm needs native libraries that cannot run
// here; the in-memory Realm stand-in throws this for a failed store operation.
package io.realm.exceptions

class RealmException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
