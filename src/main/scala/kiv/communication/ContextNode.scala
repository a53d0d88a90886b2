package kiv.communication

/**
 * Where the parts of a printed object stand in its text: this node covers the characters from
 * start up to end (exclusive) and shows the part at path (the positions from the printed object
 * down to the part); children are the parts printed inside it, in the order of the text.
 */
class ContextNode(val path: List[Int], val start: Int, val end: Int, val children: List[ContextNode]) {
  /** The number of characters it covers. */
  def getLength: Int = end - start

  /** The path as the windows show and read it: the positions, separated by blanks. */
  def getLink: String = path.mkString(" ")

  /** The innermost node whose text holds the character at index; null where none does. */
  def getContext(index: Int): ContextNode =
    if (index < start || index >= end) null
    else children.iterator.map(_.getContext(index)).find(_ != null).getOrElse(this)
}
