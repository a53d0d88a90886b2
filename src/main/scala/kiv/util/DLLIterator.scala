package kiv.util

/**
 * Iterates over the elements of a raw doubly linked list from the given node forwards, until the
 * empty node that ends it.
 */
class DLLIterator[T, RawListWrapper <: RawListWrapperLike[T, RawListWrapper]](private var rest: RawListWrapper)
  extends Iterator[T] {

  def hasNext: Boolean = rest.nonEmpty

  def next(): T = {
    if (rest.isEmpty) throw new NoSuchElementException("next on empty DLLIterator")
    val elem = rest.elem
    rest = rest.next
    elem
  }
}
