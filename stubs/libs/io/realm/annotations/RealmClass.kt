// Stand-in for Realm's @RealmClass (io.realm): Realm needs native libraries and a build-time class
// transformer that cannot run here; this only marks a stored class.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RealmClass
