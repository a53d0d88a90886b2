package kiv.util

/**
 * The list functions that may reuse or overwrite the cells of their arguments. Callers use their
 * results only, except for setHead and setTail, which overwrite a list cell in place so that every
 * holder of the list sees the change.
 */
object Destrfuns {

  def nreverse[A](li: List[A]): List[A] = li.reverse

  def nconc[A](li1: List[A], li2: List[A]): List[A] = li1 ::: li2

  def destrunion_eq[A](li1: List[A], li2: List[A]): List[A] = Primitive.detunion_eq(li1, li2)

  def destrdifference_eq[A](li1: List[A], li2: List[A]): List[A] = Primitive.detdifference_eq(li1, li2)

  /**
   * The elements of li1 that are not (eq) in li2, put in front of li2 in their order. For lists
   * collected in reverse, as by adjoin, this keeps the order of first occurrence.
   */
  def det_nrunion_eq[A](li1: List[A], li2: List[A]): List[A] =
    if (li2.isEmpty) li1 else li1.filterNot(Primitive.contains_eq(li2, _)) ::: li2

  def delete_if[A](test: A => Boolean, li: List[A]): List[A] = li.filterNot(test)

  private val consclass = classOf[::[_]]
  private lazy val headfield = { val f = consclass.getDeclaredField("head"); f.setAccessible(true); f }
  private lazy val nextsetter = consclass.getMethod("next_$eq", classOf[List[_]])

  private def cell[A](li: List[A], fct: String): ::[A] = li match {
    case c: ::[A] => c
    case _ => throw Typeerror(List(fct + " on an empty list"))
  }

  /** Overwrites the first element of the (non-empty) list li with x; returns li. */
  def setHead[A](li: List[A], x: A): List[A] = {
    headfield.set(cell(li, "setHead"), x)
    li
  }

  /** Overwrites the rest of the (non-empty) list li with tail; returns li. */
  def setTail[A](li: List[A], tail: List[A]): List[A] = {
    nextsetter.invoke(cell(li, "setTail"), tail)
    li
  }
}
