/*
 * Rewrites the term of a Vardecl and keeps the same declaration when that term is unchanged; an
 * Rvardecl passes through.
 */
package kiv.prog

trait PrecalltocallVdecl {
  this: Vdecl =>
  def precall_to_call(call_li: List[Call], dataasmname: Option[String]): Vdecl = this match {
    case vd@Vardecl(vari, term) =>
      val sterm = term.precall_to_call(call_li,dataasmname)
      if (term.eq(sterm)) this else                                //by "reference"!
       Vardecl(vd.vari, sterm)
    case _ : Rvardecl => this
  }
}
