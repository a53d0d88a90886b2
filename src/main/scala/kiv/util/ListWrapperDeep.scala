package kiv.util

// with deep copy
final class ListWrapperDeep[T <: DeepCopyable[T]](var rawlist: RawListWrapperDeep[T],
                                                  var length: Int,
                                                  var lastptr: RawListWrapperDeep[T])
  extends ListWrapperLike[T, RawListWrapperDeep[T], ListWrapperDeep[T]] {

  lazy val rawnull: RawListWrapperDeep[T] = new DNullDeep[T]

  lazy val empty: ListWrapperDeep[T] = new ListWrapperDeep[T](rawnull, 0, rawnull)

  /**
   * Each element is deep-copied on entry, so the list never holds the caller's object.
   */
  def +=(elem: T): Unit = attachNoCopy(elem.deepCopy)

  def +=:(elem: T): Unit = prependNoCopy(elem.deepCopy)

  def +?=(elem: T) = attachNoCopy(elem.deepCopy)

  def +?=:(elem: T) = prependNoCopy(elem.deepCopy)

  /**
   * Takes elements from a plain ListWrapper, copying each one.
   */
  def ++?=(dll: ListWrapper[T]) = {
    var toattach = dll.rawlist
    while (toattach.nonEmpty) {
      attachNoCopy(toattach.elem.deepCopy); toattach = toattach.next
    }
  }

  /** Tail of the list, shares list with this. */
  def sharedTail: ListWrapperDeep[T] = {
    // Shares nodes with this list; a one-element list yields an empty tail with an empty lastptr.
    if (nonEmpty) new ListWrapperDeep[T](rawlist.sharedTail, length - 1, if (rawlist.next.isEmpty) rawnull else lastptr)
    else throw new NoSuchElementException("sharedTail of empty DLL")
  }

  /**
   * Split this DLL at given position n into two new DLLs, the first one containing the elements
   * up to position n (excluding n) and the second containing the remaining elements.
   * @param n The position at which the list is split. n <= length.
   * @return  A pair consisting of the two DLLs. Both DLLs share the structure with this DLL.
   *                  This DLL should not be used anymore--treat it as being destroyed.
   */
  def splitAt(n: Int): (ListWrapperDeep[T], ListWrapperDeep[T]) = {
    // Only the upper bound is checked here; a negative n is rejected inside splitAtAux.
    if (length < n) throw new IndexOutOfBoundsException(n.toString)
    if (n == 0) { val second = new ListWrapperDeep[T](rawlist, length, lastptr); clear(); return (this, second) }
    val (newhead21: RawListWrapperDeep[T], newlast1) = rawlist.splitAtAux(n - 1)
    val second = new ListWrapperDeep[T](newhead21, length - n, if (n == length) rawnull else lastptr);
    lastptr = newlast1; length = n; (this, second)
  }

  override def nd_distinct: ListWrapperDeep[T] = {
    if(rawlist.isEmpty) {
      new ListWrapperDeep[T](rawnull, 0, rawnull)
    } else {
      // The raw triple is (head, count, last), matching the constructor order.
      val (newrawlist1, newlen1, newlastptr1) = rawlist.nd_distinct
      new ListWrapperDeep[T](newrawlist1, newlen1, newlastptr1)
    }
  }

  override def deepCopy: ListWrapperDeep[T] = {
    if(rawlist.isEmpty) {
      new ListWrapperDeep[T](rawnull, 0, rawnull)
    } else {
      // Both nodes and elements are new.
      val (newrawlist1, lastptr1) = rawlist.copy
      new ListWrapperDeep[T](newrawlist1, length, lastptr1)
    }
  }

  def filter(p: T => Boolean): ListWrapperDeep[T] = {
    val newList = new ListWrapperDeep[T](rawnull, 0, rawnull)
    iterator.foreach(elem => if (p(elem)) newList += elem.deepCopy)
    newList
  }

  override def equals(x: Any): Boolean = {
    // Erasure means the pattern cannot check T; equality requires equal length and equal elements.
    x match {case that: ListWrapperDeep[T] => equalaux(that) case _ => false}
  }

}
