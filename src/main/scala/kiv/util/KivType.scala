package kiv.util

import kiv.printer._

abstract class KivType() {

  /** simpleClassName extracts the class name of this object without including path information.
    *
    * @return the simple class name without a trailing '$'
    */
  def simpleClassName : String = {
    // A Scala object's class name ends in '$', e.g. "Foo$" becomes "Foo".
    val name = getClass().getSimpleName
    val len = name.length() - 1
    if (name(len) == '$')
      name.substring(0, len)
    else
      name
  }
  /** factors returns all components that constitute this KIV object as a list.
   * The elements are either KIV objects, lists of KIV objects, or primitive KIV objects,
   * like integers, strings, booleans etc.
   * The returned list may be empty, i.e. for simple literals.
   * @return the components of this object
   */
  def factors: List[Any] = this.asInstanceOf[Product].productIterator.toList

  /** prep is an operation that produces a pretty print representation
     of an object.
     Pos is the priority position and prepenv a switchboard class which
     contains the concrete rules. container is the directly surrounding expression.
     It should not be used by normal prep functions, but there are specific
     cases where it is needed.
  */
  def prep(container: Any, pos: Int, prepenv: Prepenv): Prepobj = prepenv(pos, this)

  /** toString uses xpp of the prettyprinter and falls back to the default
    * representation if printing fails.
    */
  override def toString(): String = {
    // Any Throwable from the printer is caught, so toString never propagates a printing error.
    try {
      Prettyprint.xpp(this)
    }
    catch
      {case _: Throwable => super.toString()}
  }

  /** convertSave returns a representation of this object for saving.
    * The default is null.
    */
  def convertSave: (String, List[Any]) = null
}
