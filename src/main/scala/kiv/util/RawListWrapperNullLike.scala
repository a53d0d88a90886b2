/*
 * Empty sentinel behaviour: it reports itself empty, while elem, next, prev, their setters, last,
 * removeHead and removeLast all throw NoSuchElementException.
 */
package kiv.util

trait RawListWrapperNullLike[T, This <: RawListWrapperLike[T, This]] {
  this: This =>

  def isEmpty : Boolean = true

  def nonEmpty : Boolean = false

  /**
   * Because of this, traversals must test isEmpty or nonEmpty before reading elem, next or prev.
   */
  def elem : T = throw new NoSuchElementException("elem of empty RawListWrapper")

  def elem_= (elem : T) : Unit = throw new NoSuchElementException("assignment to elem of empty RawListWrapper")

  def next : This = throw new NoSuchElementException("next of empty RawListWrapper")

  def next_= (next : This) : Unit = throw new NoSuchElementException("assignment to next of empty RawListWrapper")

  def prev : This = throw new NoSuchElementException("prev of empty RawListWrapper")

  def prev_= (prev : This) : Unit = throw new NoSuchElementException("assignment to prev of empty RawListWrapper")

  def last: T = throw new NoSuchElementException("last of empty RawListWrapper")

  def removeHead() : Unit = throw new NoSuchElementException("removeHead of empty RawListWrapper")

  def removeLast() : Unit = throw new NoSuchElementException("removeLast of empty RawListWrapper")
  
  /**
   * Copying an empty list returns this same sentinel, so the copy and the original share it.
   */
  override def deepCopy: This = this

}
