// Stand-in for the Expo modules runtime's records: a JavaScript object converted into a class
// whose @Field properties take the object's values by name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
