/*
 * Rewrites the term of an Asg or Casg through the term's own precall_to_call and keeps the same
 * assignment object when the term comes back unchanged; an Rasg passes through as is.
 */
package kiv.prog

trait PrecalltocallAssign {
  this: Assign =>
  def precall_to_call(call_li: List[Call], dataasmname: Option[String]): Assign =
    this match {
      case a@Asg(vari, term) =>
        val sterm = term.precall_to_call(call_li,dataasmname)
         if (term.eq(sterm)) a else                                //by "reference"!
          Asg(vari, sterm)
      case Rasg(procsym) => this
      case a@Casg(vari, term) =>
        val sterm = term.precall_to_call(call_li,dataasmname)
        if (term.eq(sterm)) a else                                //by "reference"!
          Casg(vari, sterm)
    }
}
