package kiv.congruence

/**
 * An immutable one-to-one map: each left value has at most one right value and each right value
 * at most one left value, and both directions are looked up in constant time. Adding a pair
 * drops the pairs that held its left or its right value before.
 */
final class BiMap[A, B] private (private val left: Map[A, B], private val right: Map[B, A]) extends Iterable[(A, B)] {
  def iterator: Iterator[(A, B)] = left.iterator
  override def size: Int = left.size
  override def isEmpty: Boolean = left.isEmpty

  def byLeft(a: A): Option[B] = left.get(a)
  def byRight(b: B): Option[A] = right.get(b)
  def containsLeft(a: A): Boolean = left.contains(a)

  def removedLeft(a: A): BiMap[A, B] = left.get(a) match {
    case Some(b) => new BiMap(left - a, right - b)
    case None => this
  }

  def +(pair: (A, B)): BiMap[A, B] = {
    val (a, b) = pair
    val cleared = right.get(b) match {
      case Some(a0) => removedLeft(a).removedLeft(a0)
      case None => removedLeft(a)
    }
    new BiMap(cleared.left + pair, cleared.right + (b -> a))
  }

  override def toString: String = left.mkString("BiMap(", ", ", ")")
  override def equals(other: Any): Boolean = other match {
    case that: BiMap[_, _] => left == that.left
    case _ => false
  }
  override def hashCode: Int = left.hashCode
}

object BiMap {
  def empty[A, B]: BiMap[A, B] = new BiMap(Map.empty[A, B], Map.empty[B, A])
}
