package kiv.congruence

/**
 * A buffered iterator whose next element is computed by nextHeadOption (None at the end). The
 * element is computed once, when head, hasNext or next first asks for it.
 */
abstract class SimpleBufferedIterator[A] extends BufferedIterator[A] {
  protected def nextHeadOption(): Option[A]

  private var computed = false
  private var lookahead: Option[A] = None

  private def peek: Option[A] = {
    if (!computed) { lookahead = nextHeadOption(); computed = true }
    lookahead
  }

  def hasNext: Boolean = peek.isDefined

  def head: A = peek.getOrElse(throw new NoSuchElementException("head of empty iterator"))

  def next(): A = {
    val a = head
    computed = false
    a
  }
}
