/*
 * Mutable doubly linked nodes that store elements by reference, with each end marked by a DNull
 * sentinel rather than null. The wrappers grow a chain through prependNoCopy and attachNoCopy,
 * which relink the neighbouring node in place.
 */
package kiv.util

sealed abstract class RawListWrapper[T] extends RawListWrapperLike[T, RawListWrapper[T]] {

  lazy val rawnull : DNull[T] = new DNull[T]

  def +=: (elem : T) : RawListWrapper[T] = prependNoCopy(elem)

  /**
   * Works backwards from the end and keeps the last occurrence of each element. For example,
   * [a,b,a] starts from the tail a, adds b in front, skips the first a because the result already
   * contains it, and yields ([b,a], 2, that original a node). The final node is reused rather than
   * copied, and next on DNull throws, so callers pass only non-empty lists.
   */
  def nd_distinct: (RawListWrapper[T], Int, RawListWrapper[T]) =
    if(next.isEmpty) (this, 1, this) else {
      val res = next.nd_distinct
      val (newrawlist1, newlen1, newlastptr1) = res
      if(newrawlist1.contains(elem)) res else {
        val newhead = elem +=: newrawlist1
        newrawlist1.prev = newhead
        (newhead, newlen1 + 1, newlastptr1)
      }
    }

  /**
   * Create a copy of the list and return pair of new head and tail pointer.
   */
  def copy: (RawListWrapper[T], RawListWrapper[T]) = {
    // Builds new nodes that share the elements; an empty list copies to this node's own rawnull.
    if(isEmpty) return (rawnull, rawnull)
    val newhead = rawnull.prependNoCopy(elem)
    var tailptr = newhead; var rest = next
    while(rest.nonEmpty) {
      val newtailptr = tailptr.attachNoCopy(rest.elem)
      tailptr = newtailptr; rest = rest.next
    }
    (newhead, tailptr)
  }

  override def equals(x : Any) = {
    if(!x.isInstanceOf[RawListWrapper[T]]) false else equalrec(x.asInstanceOf[RawListWrapper[T]])
  }

}

class DNull[T] extends RawListWrapper[T] with RawListWrapperNullLike[T, RawListWrapper[T]] {
  def prependNoCopy(elem : T) : RawListWrapper[T] = {
    val newhead = new NERawListWrapper[T](rawnull, elem, this)
    newhead
  }

  def attachNoCopy(elem : T) : RawListWrapper[T] = {
    val newlast = new NERawListWrapper[T](this, elem, rawnull)
    newlast
  }
}

class NERawListWrapper[T](override var prev : RawListWrapper[T], override var elem : T, override var next : RawListWrapper[T])
  extends RawListWrapper[T] with NERawListWrapperLike[T, RawListWrapper[T]] {

  def prependNoCopy(elem : T) : RawListWrapper[T] = {
    val newhead = new NERawListWrapper[T](rawnull, elem, this); prev = newhead
    newhead
  }

  def attachNoCopy(elem : T) : RawListWrapper[T] = {
    // Only the last node may be extended; ListWrapperLike calls this on lastptr.
    assert(next.isEmpty)
    val newlast = new NERawListWrapper[T](this, elem, rawnull); next = newlast
    newlast
  }
}
