package kiv.parser

case class Location(line: Int, column: Int, position: Int, length: Int) {

  def end_position: Int = position + length

  def append(that: Location): Location = {
    (this, that) match {
      // ZeroLocation is the identity for append. Any Location(0,0,0,0) also matches here, because
      // case-class equality compares fields.
      case (ZeroLocation, ZeroLocation) => ZeroLocation
      case (x, ZeroLocation) => Location(x.line, x.column, x.position, x.length)
      case (ZeroLocation, x) => Location(x.line, x.column, x.position, x.length)
      case (a, b) => {
        // The result spans both pieces. For example, a at position 5 with length 3 and b at
        // position 2 with length 4 give position 2 and length 6.
        val end = Math.max(b.end_position, a.end_position)
        val pos = Math.min(b.position, a.position)

        // The lines and column
        val (lin, col) =
          // Line and column come from whichever piece starts on the earlier line.
          if (a.line < b.line) (a.line, a.column) //The current location is the first line
          else if (a.line == b.line) (a.line, Math.min(a.column, b.column)) // Both start on the same line
          else (b.line, b.column) //The current location is at the last line

        Location(lin, col, pos, end - pos)
      }
    }
  }

  def ++(that: Location): Location = append(that)
  def -(n: Int): Location =
    this match {
      case ZeroLocation => ZeroLocation
      case _ => Location(this.line, this.column, this.position, this.length - n)
    }
  def toRange: Range = this.position until this.position + this.length
  def contains(pos: Int): Boolean =
    this match {
      case ZeroLocation => false
      case _ => this.position <= pos && pos < this.position + this.length
    }
}

/** Provides helper functions for joining `Location`s */
object Location {

  implicit class OptLocation(val location: Option[Location]) extends AnyVal {
    /**
     * None pieces are skipped, and if all are None the result is None.
     */
    def append(that: Option[Location]): Option[Location] = (location.toList ++ that) reduceOption (_ append _)
    def ++ (that: Option[Location]) = append(that)
  }

  implicit class ListLocation(val locations: List[Option[Location]]) extends AnyVal {
    def appendflatten : Option[Location] = (locations.foldLeft(None: Option[Location])(_ ++ _))
  }
}

object ZeroLocation extends Location(0, 0, 0, 0)

abstract sealed class  AnySymAndLocation {
   val loc : Location
}

case class IntAndLocation(int: BigInt, loc: Location) extends AnySymAndLocation{
  /**
   * For values outside Int range, BigInt.toInt keeps only the low 32 bits.
   */
  def smallint = int.toInt
}

case class StringAndLocation(str: String, loc: Location) extends AnySymAndLocation{

}

case class SymbolAndLocation(sym: Symbol, loc: Location) extends AnySymAndLocation

trait SourceLocation {
  /** Variable to be used to provide initial start locations to the data structure.
    */
  var pp_mixin: Location = ZeroLocation

  /** The locations that make up this expression.
    */
  def locations: List[Location] = Nil

  /** Returns the final location by joining all the pieces of this expression.
    * */
  final def location: Option[Location] =
   if (this.locations.isEmpty)
     // A pp_mixin still equal to ZeroLocation counts as no location.
     if (this.pp_mixin == ZeroLocation) None else Some(this.pp_mixin)
    else Some(this.locations.reduce(_ ++ _) ++ this.pp_mixin)
}

trait CurrentRegexMatch
{
 def yytext() : String
}
