package kiv.congruence

import scala.collection.mutable.Map

//============================================================================
// DoublyIndexedMap
//============================================================================

/**
  * A 'smart' container holding values that are indexed by two different keys.
  * @param byKey1 The first index
  * @param byKey2 The second index
  * @tparam K1 The type of the first keys
  * @tparam K2 The type of the second keys
  * @tparam V The type of the contained values. This MUST implement DoublyIndexedValue[K1, K2]
  */
case class DoublyIndexedMap[K1, K2, V <: DoublyIndexedValue[K1, K2]](private val byKey1 : Map[K1, V],
                                                                     private val byKey2 : Map[K2, V]) {
  
  def +=(value : V) = {
    val k1 = value.fetchK1()
    val k2 = value.fetchK2()
    // Both checks run before any write, so a failed insert leaves the two indexes in step.
    require(!byKey1.contains(k1))
    require(!byKey2.contains(k2))
    // Keys are read once at insertion, so later changes to a value's keys are never re-indexed.
    byKey1(k1) = value
    byKey2(k2) = value
  }
  
  def byKey1(k1 : K1) : Option[V] = byKey1.get(k1)
  def byKey2(k2 : K2) : Option[V] = byKey2.get(k2)
  
  override def toString() = {
    val builder = new StringBuilder("DoublyIndexedSet(")
    for ((k1, v) <- byKey1) {
      builder ++= v.toString
      builder ++= ", "
    }
    builder += ')'
    builder.toString
  }
  
  def size = byKey1.size // Or byKey2.size, they must be the same
  def isEmpty = byKey1.isEmpty
  
}

object DoublyIndexedMap {
  
  /**
    * @return A new empty DoublyIndexedMap
    */
  def empty[K1, K2, V <: DoublyIndexedValue[K1, K2]] : DoublyIndexedMap[K1, K2, V] = {
    // mutable Map.empty builds fresh maps, so separately created empty instances never share
    // storage.
    DoublyIndexedMap[K1, K2, V](Map.empty, Map.empty)
  }
}

//============================================================================
// DoublyIndexedValue
//============================================================================

/**
  * A trait for use with DoublyIndexedMap which provides the mechanism for pulling the index
  * keys from the values.
  */
trait DoublyIndexedValue[K1, K2] {
  /**
   * Must be unique across the map's values, since += rejects duplicates.
   */
  def fetchK1() : K1 // Pulls out key 1 from the instance, so the DoublyIndexedMap can index by it
  def fetchK2() : K2 // Pulls out key 2 from the instance, so the DoublyIndexedMap can index by it
}
