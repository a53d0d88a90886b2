/*
 * Pattern extractors that split a non-empty list into head and tail like Cons, but on a fresh
 * copy, so the matched list keeps all its nodes; empty lists do not match. For ListWrapper and
 * RawListWrapper the nodes are new but the elements are the same objects, while the Deep variants
 * also deep-copy each element.
 */
package kiv.util

object NDCons {
  def unapply[T](l: ListWrapper[T]): Option[(T, ListWrapper[T])] =
    if(l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      copyl.removeHead()
      Some((hd, copyl))
    }
  def unapply[T <: DeepCopyable[T]](l: ListWrapperDeep[T]): Option[(T, ListWrapperDeep[T])] =
    if(l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      copyl.removeHead()
      Some((hd, copyl))
    }
  def unapply[T](l: RawListWrapper[T]): Option[(T, RawListWrapper[T])] =
    if(l.isEmpty) None else {
      // The tail is the copy's second node, whose prev still points at the copied head.
      val copyl = l.deepCopy
      val hd = copyl.head
      val tl = copyl.sharedTail
      Some((hd, tl))
    }
  def unapply[T <: DeepCopyable[T]](l: RawListWrapperDeep[T]): Option[(T, RawListWrapperDeep[T])] =
    if(l.isEmpty) None else {
      val copyl = l.deepCopy
      val hd = copyl.head
      val tl = copyl.sharedTail
      Some((hd, tl))
    }
}
