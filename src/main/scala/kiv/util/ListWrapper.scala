package kiv.util

class ListWrapper[T](var rawlist: RawListWrapper[T], var length: Int, var lastptr: RawListWrapper[T])
  extends ListWrapperLike[T, RawListWrapper[T], ListWrapper[T]] {

  lazy val rawnull: DNull[T] = new DNull[T]

  /**
   * Built once per wrapper.
   */
  lazy val empty: ListWrapper[T] = new ListWrapper(rawnull, 0, rawnull)

  def +=(elem: T) = attachNoCopy(elem)

  def +=:(elem: T) = prependNoCopy(elem)

  /**
   * Same as += here; no element is ever copied in this class.
   */
  def +?=(elem : T) = attachNoCopy(elem)
  def +?=:(elem : T) = prependNoCopy(elem)

  /** Tail of the list, shares list with this. */
  def sharedTail: ListWrapper[T] = {
    // Shares nodes with this list; a one-element list yields an empty tail with an empty lastptr.
    if (nonEmpty) new ListWrapper[T](rawlist.sharedTail, length - 1, if (rawlist.next.isEmpty) rawnull else lastptr)
    else throw new NoSuchElementException("sharedTail of empty DLL")
  }

  def ++?=(dll : ListWrapper[T]) = this.++=(dll)

  /**
   * partial function:
   * rawlist is the empty list ->
   * does return a new List (not the empty list)
   * */
  def nd_distinct: ListWrapper[T] = {
    if(rawlist.isEmpty) {
      // A fresh list, so the result never shares the terminator of this one.
      new ListWrapper[T](new DNull[T], 0, new DNull[T])
    } else {
      // The raw triple is (head, count, last), which matches the constructor order (rawlist,
      // length, lastptr).
      val (newrawlist1, newlen1, newlastptr1) = rawlist.nd_distinct
      new ListWrapper(newrawlist1, newlen1, newlastptr1)
    }
  }

  /**
   * Split this DLL at given position n into two new DLLs, the first one containing the elements
   * up to position n (excluding n) and the second containing the remaining elements.
   * @param n The position at which the list is split. 0 <= n <= length.
   * @return  A pair consisting of the two DLLs. Both DLLs share the structure with this DLL.
   *                  This DLL should not be used anymore--treat it as being destroyed.
   */
  def splitAt(n: Int): (ListWrapper[T], ListWrapper[T]) = {
    if(n < 0 || length < n) throw new IndexOutOfBoundsException(n.toString)
    // Cuts the chain in place: this keeps the front nodes, and the second part starts at the
    // returned head and takes over lastptr.
    if (n == 0) { val second = new ListWrapper[T](rawlist, length, lastptr); clear(); return (this, second) }
    val (newhead21: RawListWrapper[T], newlast1) = rawlist.splitAtAux(n - 1)
    val second = new ListWrapper[T](newhead21, length - n, if (n == length) rawnull else lastptr);
    lastptr = newlast1; length = n; (this, second)
  }

  override def deepCopy: ListWrapper[T] = {
    if(rawlist.isEmpty) {
      new ListWrapper[T](rawnull, 0, rawnull)
    } else {
      // New nodes, but the elements are shared with this list.
      val (newrawlist1, newlastptr1) = rawlist.copy
      new ListWrapper(newrawlist1, length, newlastptr1)
    }
  }

  /**
   * New nodes; kept elements are not copied.
   */
  def filter(p: T => Boolean): ListWrapper[T] = {
    val newList = new ListWrapper[T](rawnull, 0, rawnull)
    iterator.foreach(elem => if (p(elem)) newList += elem)
    newList
  }

  override def equals(x: Any): Boolean = {
    // Erasure means the pattern cannot check T; equality requires equal length and equal elements.
    x match {case that: ListWrapper[T] => equalaux(that) case _ => false}
  }

}
