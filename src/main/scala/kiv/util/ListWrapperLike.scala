package kiv.util

//In difference to standard DLL this List has a last- (not only head-) Pointer, 
//it has an O(1) length function and is a DeepCopy-able
trait ListWrapperLike[T, RawListWrapper <: RawListWrapperLike[T, RawListWrapper], This <: ListWrapperLike[T, RawListWrapper, This]]
  extends DeepCopyable[ListWrapperLike[T, RawListWrapper, This]] {
  // Invariant: length is the node count and lastptr the final node; when empty, both rawlist and
  // lastptr are empty nodes.
  this: This =>

  val empty: This
  val rawnull: RawListWrapper

  var rawlist: RawListWrapper
  var length: Int
  var lastptr: RawListWrapper

  def iterator: DLLIterator[T, RawListWrapper] = new DLLIterator[T, RawListWrapper](rawlist)

  def +=(elem: T): Unit

  def +=:(elem: T): Unit

  /**
   * Links dll's nodes after this list without copying, then points dll at the combined chain, so
   * both wrappers share it. If this is empty, dll is returned and this stays unchanged; if dll is
   * empty, this stays unchanged and dll is set to this.
   */
  def ++:=(dll: This): This = {
    if(rawlist.isEmpty) dll else if(dll.rawlist.isEmpty) {dll := this; this} else {
      lastptr.next = dll.rawlist
      dll.rawlist.prev = lastptr
      length += dll.length
      dll.length = length
      lastptr = dll.lastptr
      dll.rawlist = rawlist
      this
    }
  }

  /**
   * Adds new nodes for dll's elements; dll itself is not modified.
   */
  def ++=(dll: This) = {
    var toattach = dll.rawlist
    while (toattach.nonEmpty) {
      attachNoCopy(toattach.elem)
      toattach = toattach.next
    }
  }

  def isEmpty: Boolean = rawlist.isEmpty

  def nonEmpty: Boolean = rawlist.nonEmpty

  /**
   * Return the first element.
   */
  def head: T = if (rawlist.nonEmpty) rawlist.elem else throw new NoSuchElementException("head of empty DLL")

  /**
   * Return the last element.
   */
  def last: T = if (rawlist.nonEmpty) lastptr.elem else throw new NoSuchElementException("last of empty DLL")

  def removeHead(): Unit = {
    if (rawlist.isEmpty) throw new NoSuchElementException("removeHead of empty DLL");
    // Once the list is empty, lastptr must be reset too, or it would keep the removed node.
    rawlist = rawlist.next; length -= 1
    if (rawlist.isEmpty) lastptr = rawlist else rawlist.prev = rawnull
  }

  def removeLast() = {
    if (rawlist.isEmpty) throw new NoSuchElementException("removeLast of empty DLL");
    // Stepping back reaches an empty node when the only element is removed; then the head is reset
    // as well.
    length -= 1; lastptr = lastptr.prev
    if (lastptr.isEmpty) rawlist = lastptr else lastptr.next = rawnull
  }

  def contains(elem: T) = rawlist.contains(elem)

  /**
   * Delete all elements.
   */
  def clear() = {
    rawlist = rawnull; lastptr = rawnull; length = 0
  }

  def apply(n: Int) : T = rawlist(n)

  /**
   * True iff list contains duplicates.
   */
  def hasDuplicates = rawlist.hasDuplicates

  /**
   * True iff this list starts with other.
   */
  def startsWith(other: This) = rawlist.startsWith(other.rawlist)

  /**
   * Delete first occurrence of elem from DLL.
   */
  def delOne(elem: T) = if (rawlist.nonEmpty) {
    // Only removal of the last node needs lastptr to move back.
    val (newrawlist, (deleted, dellast)) = rawlist.delOne(elem, rawnull)
    rawlist = newrawlist;
    if (deleted) length -= 1
    if (dellast) lastptr = lastptr.prev
  }

  //remove element at position n; throw exception when n >= length or n < 0
  def delAt(n: Int): T = if (n < 0 || length <= n) throw new IndexOutOfBoundsException(n.toString) else {
    // Read before removal, since the node is unlinked next.
    val ret = apply(n)
    rawlist = rawlist.remove(n)
    length -= 1
    // After the decrement, n == length means the last node went: with length 3 and n = 2, length
    // becomes 2 and lastptr steps back.
    if (n == length) lastptr = lastptr.prev
    ret
  }

  def exists(p: T => Boolean): Boolean = rawlist.exists(p)

  def forall(p: T => Boolean): Boolean = rawlist.forall(p)

  def filter(p: T => Boolean): This

  def foldLeft[B](z: B)(f: (B, T) => B): B = {
    var acc = z
    iterator.foreach(elem => acc = f(acc, elem))
    acc
  }

  /**
   * Builds a fresh list; results of f are not copied.
   */
  def map[C](f: T => C): ListWrapper[C] = {
    val rawnullC = new DNull[C]
    val newList = new ListWrapper[C](rawnullC, 0, rawnullC)
    iterator.foreach(elem => newList += f(elem))
    newList
  }

  /**
   * The new list deep-copies each result of f on entry.
   */
  def mapD[C <: DeepCopyable[C]](f: T => C): ListWrapperDeep[C] = {
    val rawnullC = new DNullDeep[C]
    val newList = new ListWrapperDeep[C](rawnullC, 0, rawnullC)
    iterator.foreach(elem => newList += f(elem))
    newList
  }

  /**
   * Set this list to wrapper.
   */
  def :=(wrapper: This) = {
    // Shares nodes with wrapper; changes through either are seen by both.
    rawlist = wrapper.rawlist;
    lastptr = wrapper.lastptr;
    length = wrapper.length
  }

  /**
   * An internal method, avoid using it unless inside ListWrapperLike.
   */
  protected def prependNoCopy(elem: T) = {
    rawlist = rawlist.prependNoCopy(elem)
    // The first element is also the last.
    if (length == 0) lastptr = rawlist
    length += 1
  }

  /**
   * An internal method, avoid using it unless inside ListWrapperLike.
   */
  def attachNoCopy(elem: T) = {
    // On an empty list, lastptr is an empty node, which makes a one-node list that must also
    // become the head.
    lastptr = lastptr.attachNoCopy(elem)
    if (length == 0) rawlist = lastptr
    length += 1
  }

  def nd_distinct: This

  /**
   * Return a copy of this DLL.
   */
  override def deepCopy: This

  /**
   * Lengths are compared first so that the raw comparison's equal-length precondition holds.
   */
  def equalaux(x: This): Boolean = length == x.length && rawlist.equalaux(x.rawlist)

  override def equals(x: Any): Boolean

  override def toString(): String = {
    val sb = new StringBuffer("DLL(");
    rawlist.addToStringBuffer(sb); sb.toString
  }

  /**
   * For debugging purposes: to check whether backward pointers are set correctly.
   */
  def check(): Unit = {val (lastpt1, len1) = rawlist.check(); if(len1 != length || lastptr != lastpt1) {val zz = 1; println("check failed in DLLLike"); throw new NoSuchElementException("failed check in DLLLike!!!")}}

}
