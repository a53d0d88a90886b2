/*
 * Pattern extractors matching an empty list of any of the four list kinds, leaving the list
 * unchanged.
 */
package kiv.util

object Nl {
  def unapply[T](l: ListWrapper[T]): Boolean = l.isEmpty
  def unapply[T <: DeepCopyable[T]](l: ListWrapperDeep[T]): Boolean = l.isEmpty
  def unapply[T](l: RawListWrapper[T]): Boolean = l.isEmpty
  def unapply[T <: DeepCopyable[T]](l: RawListWrapperDeep[T]): Boolean = l.isEmpty
}
