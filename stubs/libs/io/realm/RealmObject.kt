// Stand-in for io.realm.RealmObject: Realm needs native libraries and a build-time class
// transformer that cannot run here; stored classes extend this and name a @PrimaryKey field.
package io.realm

abstract class RealmObject
