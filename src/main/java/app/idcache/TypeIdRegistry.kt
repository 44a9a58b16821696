package app.idcache

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Hands out a sequential id for each type, keyed by its qualified class name.
 */
abstract class TypeIdRegistry {
     /**
      * Keyed by qualified name, so the same class always maps to one id for the life of this
      * registry.
      */
     private val idPerType: ConcurrentHashMap<String, Int> = ConcurrentHashMap<String, Int>()
     private val counter: java.util.concurrent.atomic.AtomicInteger = java.util.concurrent.atomic.AtomicInteger(0)

     protected fun getAllIds(): Collection<Int> {
          val collection: Collection<Int> = this.idPerType.values
          return collection
     }


     fun getIdForType(klass: KClass<*>): Int {
          // Anonymous and local classes have no qualified name, so this throws for them.
          val klassname: String = klass.qualifiedName!!
          // Ids start at 0 and rise by one per new type; the counter is only advanced when compute
          // runs.
          return getOrPutId(this.idPerType, klassname) { counter.getAndIncrement() }
     }

     // Returns the id stored for the key, computing and storing a new one when absent.
     abstract fun getOrPutId(map: ConcurrentHashMap<String, Int>, key: String, compute: (String) -> Int): Int
     fun createKey(klass: KClass<*>): TypeKey {
          return TypeKey(klass, getIdForType(klass))
     }
}
