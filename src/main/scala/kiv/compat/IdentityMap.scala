package kiv.compat
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/* Mutable Scala map view of a java.util.IdentityHashMap:
   keys are compared by reference, not by equals.
 */
object IdentityMap {
  /**
   * Equal but distinct key objects become separate entries in this map.
   */
  def newIdentityMap[K,V](): mutable.Map[K,V] =
    new java.util.IdentityHashMap[K,V].asScala
}
