package kiv.util

object Cons {
  /**
   * Destructive: it removes the head from l itself and returns l as the tail.
   */
  def unapply[T](l: ListWrapper[T]): Option[(T, ListWrapper[T])] =
    if(l.isEmpty) None else {
      val hd = l.head
      l.removeHead()
      Some((hd, l))
    }
  def unapply[T <: DeepCopyable[T]](l: ListWrapperDeep[T]): Option[(T, ListWrapperDeep[T])] =
    if(l.isEmpty) None else {
      val hd = l.head
      l.removeHead()
      Some((hd, l))
    }
  //In difference to the DLL-Cons-Pattern the tail is shared.
  def unapply[T](l: RawListWrapper[T]): Option[(T, RawListWrapper[T])] =
    if(l.isEmpty) None else {
      val hd = l.head
      val tl = l.sharedTail
      Some((hd, tl))
    }
  //In difference to the DLL-Cons-Pattern the tail is shared.
  def unapply[T <: DeepCopyable[T]](l: RawListWrapperDeep[T]): Option[(T, RawListWrapperDeep[T])] =
    if(l.isEmpty) None else {
      val hd = l.head
      val tl = l.sharedTail
      Some((hd, tl))
    }
}
