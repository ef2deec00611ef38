// Stand-in for Realm's @PrimaryKey (io.realm): Realm needs native libraries and a build-time class
// transformer that cannot run here; the in-memory Realm stand-in finds this field by reflection.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
