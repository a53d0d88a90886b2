package kiv.util

/**
 * Raw doubly linked list nodes with prev and next pointers.
 * Is used in ListWrapperLike.
 */

trait RawListWrapperLike[T, This <: RawListWrapperLike[T, This]]
  extends DeepCopyable[This] {
  // Every node, empty or not, is a This; an empty node ends the list in both directions, so walks
  // stop on isEmpty rather than on null.
  this: This =>

  def isEmpty : Boolean

  def nonEmpty : Boolean

  def prev : This

  def elem : T

  def next : This

  def prev_= (prev : This) : Unit

  def elem_= (elem : T) : Unit

  def next_= (next : This) : Unit

  /**
   * Appends the elements separated by commas and a closing ")"; the caller supplies the opening
   * text, so the list 1,2 adds "1,2)".
   */
  def addToStringBuffer(sb : StringBuffer) : Unit = {
    var rest : This = this
    while(rest.nonEmpty) {
      sb.append(rest.elem.toString)
      rest = rest.next
      if(rest.nonEmpty) sb.append(",")
    }
    sb.append(")")
  }

  override def toString() : String = {
    val sb = new StringBuffer("RawDLL(")
    addToStringBuffer(sb); sb.toString
  }

  /**
   * Recursive, so it takes linear time and one stack frame per node.
   */
  def length : Int = if(isEmpty) 0 else 1 + next.length

  /**
   * Return the first element.
   */
  def head : T = elem

  /**
   * Return last element, needs time linear in length of list
   * (because last pointer is not stored).
   */
  def last : T

  /**
   * Returns the next node itself, not a copy, so changes made through the tail also change this
   * list.
   */
  def sharedTail : This = {
    if(nonEmpty) next
    else throw new NoSuchElementException("elem of empty RawDLL")
  }

  /**
   * An internal method, avoid using it unless inside ListWrapperLike.
   */
  def prependNoCopy(elem : T) : This

  /**
   * An internal method, avoid using it unless inside ListWrapperLike.
   */
  def attachNoCopy(elem : T) : This

  def +=: (elem : T) : This

  val rawnull : This

  def contains(elem : T) : Boolean = nonEmpty && (this.elem == elem || next.contains(elem))

  /**
   * A negative m skips the loop and fails the final check; m equal to the length stops on the
   * empty node, whose elem throws NoSuchElementException.
   */
  def apply(m : Int) : T = {
    var n = m
    var rest : This = this
    while(n > 0) {
      if(rest.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      rest = rest.next; n = n - 1
    }
    if(n == 0) rest.elem else throw new IndexOutOfBoundsException(m.toString)
  }

  /**
   * Quadratic: every node runs contains on the rest of the list.
   */
  def hasDuplicates : Boolean = nonEmpty && (next.contains(elem) || next.hasDuplicates)

  def startsWith(other : This) : Boolean = {
    // An empty other is a prefix of every list.
    if(other.isEmpty) true
    else if(isEmpty) false
    else if(elem != other.elem) false
    else next.startsWith(other.next)
  }

  def exists(p : T => Boolean) : Boolean = nonEmpty && (p(elem) || next.exists(p))

  def forall(p : T => Boolean) : Boolean = isEmpty || (p(elem) && next.forall(p))

  /**
   * Remove the element at position m.
   */
  def remove(m : Int) : This = {
    // Walks to the m-th node and unlinks it. If it was the head, the successor is returned as the
    // new head; otherwise this head is returned. A stored last pointer must be fixed by the
    // caller.
    var rest : This = this
    var n = m
    while(n > 0) {
      if(rest.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      rest = rest.next; n = n - 1
    }
    // The successor's prev is fixed first, so it is correct whether or not the removed node was
    // the head.
    if(rest.next.nonEmpty) rest.next.prev = rest.prev
    if(rest.prev.isEmpty) return rest.next
    rest.prev.next = rest.next
    this
  }

  /**
   * Delete element el and return the resulting linked list and some
   * information about what was deleted.
   * @param el     the element to be deleted.
   * @param oldprev pointer to the previous element (at the first call: rawnull).
   *                oldprev is needed to update the prevptr of the next element.
   * @return        A pair consisting of the resulting DLL
   *                and a Pair of booleans. The first component of the
   *                pair is true, if something was deleted and false
   *                if not. The second component is true iff the last
   *                element was deleted.
   */
  def delOne(el : T, oldprev : This) : (This, (Boolean, Boolean)) = {
    // One stack frame per node up to the first match; only the first equal element is removed.
    if(isEmpty) (this, (false, false)) else {
      if(elem == el) {
        if(next.nonEmpty) {
          // The successor skips over the removed node and points back to oldprev.
          next.prev = oldprev
          return(next, (true, false))
        } else (next, (true, true))
      } else if(next.nonEmpty) {
        // Passing this as oldprev lets a removed successor's neighbour link back here.
        val (newnext, deleted_deletedlast) = next.delOne(el, this)
        // Relinks to whatever head the recursive call returned, in case the next node was removed.
        next = newnext
        (this, deleted_deletedlast)
      } else (this, (false, false))
    }
  }

  /**
   * Auxiliary function that cuts the list behind the element at position m.
   * @param m The position of the last element of the first part.
   * @return  Pair of the head of the second part and the last element of the first part.
   *                  The previous of the head element and the next element of the last element
   *                  are set to rawnull.
   */
  def splitAtAux(m : Int) : (This, This) = {
    // The first part ends at the node at position m, so m = 1 on [a,b,c] gives [a,b] and [c].
    if(m < 0) throw new IndexOutOfBoundsException(m.toString)
    // An empty list accepts only m = 0 and returns two empty nodes.
    if(isEmpty) {
      if(m != 0) throw new IndexOutOfBoundsException(m.toString)
      return (rawnull, rawnull)
    }
    var lastfirst : This = this
    var n = m
    while (n > 0) {
      if (lastfirst.isEmpty) throw new IndexOutOfBoundsException(m.toString)
      lastfirst = lastfirst.next; n = n - 1
    }
    // m equal to the length passes the loop but lands on the empty node, so it is rejected here.
    if(lastfirst.isEmpty) throw new IndexOutOfBoundsException(m.toString)
    val headsecond = lastfirst.next
    // Both links are cut, so neither part can reach the other.
    lastfirst.next = rawnull
    if(headsecond.nonEmpty) headsecond.prev = rawnull
    (headsecond, lastfirst)
  }

  /**
   * Cuts this list in place; the first component is this same head, now ending at position n.
   */
  def splitAt(n : Int) : (This, This) = (this, splitAtAux(n)._1)

  /**
   * Compares elements in order; lists of different length are unequal.
   */
  def equalrec(x : This) : Boolean = {
    if(isEmpty) x.isEmpty
    else if(x.isEmpty) false
    else if(elem != x.elem) false
    else next.equalrec(x.next)
  }

  /**
   * An auxiliary function for comparing two lists of equal length.
   * It compares from the first to the last element.
   * @param x Raw list to be compared with this.
   * @return  True iff lists are equal.
   */
  def equalaux(x : This) : Boolean = {
    // Precondition: both lists have equal length, which the asserts check; only this list's end
    // stops the walk.
    if(isEmpty) {assert(x.isEmpty); true} else {
      assert(x.nonEmpty)
      elem == x.elem && (next.isEmpty || next.equalaux(x.next))
    }
  }

  /**
   * Builds new nodes; the last pointer is returned because nodes do not store it.
   */
  def copy : (This, This) //copy list and return it with its last pointer

  /**
   * Returns the head, the element count and the last node, in that order.
   */
  def nd_distinct : (This, Int, This)

  /**
   * Keeps only the head of the copy and drops its last pointer.
   */
  def deepCopy : This = copy._1

  /**
   * Checks that every prev points to the node before it; returns the last node and the count.
   */
  def check() : (This, Int) = {
    if(isEmpty) return (this, 0)

    var prv : This = rawnull; var rest : This = this; var len = 0
    while(rest.nonEmpty) {
      // != uses the overridden equals, which compares the elements from each node onward, not node
      // identity.
      if(rest.prev != prv) {val zz = 1; println("check failed in RawDLLLike"); throw new NoSuchElementException("failed check in RawDLLLike!!!")}
      prv = rest; rest = rest.next; len = len + 1
    }
    (prv, len)
  }

}
