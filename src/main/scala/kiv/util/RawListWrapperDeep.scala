/*
 * The same doubly linked node structure, except that elements are deep-copied whenever they enter
 * a new node through +=:, copy or nd_distinct. Lists built this way therefore share no element
 * objects with their source. DNullDeep ends each chain and creates the first node when prepending
 * to or attaching on an empty list.
 */
package kiv.util

sealed abstract class RawListWrapperDeep[T <: DeepCopyable[T]] extends RawListWrapperLike[T,RawListWrapperDeep[T]] {

  lazy val rawnull : DNullDeep[T] = new DNullDeep[T]

  /**
   * Stores a deep copy, so later changes to the caller's element do not reach the list.
   */
  def +=: (elem : T) : RawListWrapperDeep[T] = prependNoCopy(elem.deepCopy)

  def nd_distinct: (RawListWrapperDeep[T], Int, RawListWrapperDeep[T]) =
    // Unlike the shallow version, even the last element gets a fresh node holding a deep copy, so
    // the result shares no nodes or elements with this list. Duplicates are still detected with ==
    // against the original elements, and the last occurrences are kept.
    if(next.isEmpty) {val newraw = new NERawListWrapperDeep[T](rawnull, elem.deepCopy, rawnull); (newraw, 1, newraw)} else {
      val res = next.nd_distinct
      val (newrawlist1, newlen1, newlastptr1) = res
      if(newrawlist1.contains(elem)) res else {
        val newhead = newrawlist1.prependNoCopy(elem.deepCopy)
        (newhead, newlen1 + 1, newlastptr1)
      }
    }

  /**
   * Returns the new head and last node, each node holding a deep-copied element.
   */
  def copy: (RawListWrapperDeep[T], RawListWrapperDeep[T]) = {
    if(isEmpty) return (rawnull, rawnull)
    val newhead = rawnull.prependNoCopy(elem.deepCopy)
    var tailptr = newhead; var rest = next
    while(rest.nonEmpty) {
      val newtailptr = tailptr.attachNoCopy(rest.elem.deepCopy)
      tailptr = newtailptr; rest = rest.next
    }
    (newhead, tailptr)
  }

  override def equals(x : Any) = {
    if(!x.isInstanceOf[RawListWrapperDeep[T]]) false else equalrec(x.asInstanceOf[RawListWrapperDeep[T]])
  }
}

class DNullDeep[T <: DeepCopyable[T]] extends RawListWrapperDeep[T] with RawListWrapperNullLike[T, RawListWrapperDeep[T]] {
  def prependNoCopy(elem : T) : RawListWrapperDeep[T] = {
    val newhead = new NERawListWrapperDeep[T](rawnull, elem, this)
    newhead
  }

  def attachNoCopy(elem : T) : RawListWrapperDeep[T] = {
    val newlast = new NERawListWrapperDeep[T](this, elem, rawnull)
    newlast
  }
}

final class NERawListWrapperDeep[T <: DeepCopyable[T]](override var prev : RawListWrapperDeep[T], override var elem : T, override var next : RawListWrapperDeep[T])
  extends RawListWrapperDeep[T] with NERawListWrapperLike[T, RawListWrapperDeep[T]] {

  def prependNoCopy(elem : T) : RawListWrapperDeep[T] = {
    val newhead = new NERawListWrapperDeep[T](rawnull, elem, this); prev = newhead
    newhead
  }

  def attachNoCopy(elem : T) : RawListWrapperDeep[T] = {
    assert(next.isEmpty)
    val newlast = new NERawListWrapperDeep[T](this, elem, rawnull); next = newlast
    newlast
  }
}
