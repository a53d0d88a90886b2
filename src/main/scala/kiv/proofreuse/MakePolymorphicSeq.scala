/*
 * Converts a sequent's formulas to polymorphic form and checks the result. make_polymorphic picks
 * the element name from global MakePolymorphic settings, the two-argument overload converts each
 * formula, and polycheck_seq rejects variable symbols that occur with different types, then
 * type-checks each formula.
 */
package kiv.proofreuse

import kiv.proof._
import kiv.util._
import kiv.printer._
import kiv.signature._

trait MakePolymorphicSeq { this: Seq =>
  def make_polymorphic_norefpair: Seq = {
    val ra = MakePolymorphic.refargtype
    // Sets the shared global refargtype to typevara for this conversion only, then restores the
    // saved value.
    MakePolymorphic.refargtype = GlobalSig.typevara
    val res = make_polymorphic
    MakePolymorphic.refargtype = ra
    res
  }

  def make_polymorphic: Seq = {
    val res:Seq = make_polymorphic(if (MakePolymorphic.topspecpoly) "" else MakePolymorphic.elemname)._1
    res.polycheck_seq
    res
  }

  def make_polymorphic(elemna: String):(Seq, String) =
    if (elemna != "")
      (Seq(ant map (_.mk_polymorphic(elemna)), suc map (_.mk_polymorphic(elemna))), elemna)
    else {
      val elemnamex = if (MakePolymorphic.elemname=="") "elem" else MakePolymorphic.elemname
      Basicfuns.orl(
        (Seq(ant map (_.mk_polymorphic("")), suc map (_.mk_polymorphic(""))), ""),
        (Seq(ant map (_.mk_polymorphic(elemnamex)), suc map (_.mk_polymorphic(elemnamex))), elemnamex)
        )
    }

  def polycheck_seq: Unit = {
    val res = this
    for(x <- res.ant ::: res.suc) {
      val vs = res.vars
      val vsyms = vs map (_.xovsym)
      // Variables of the whole sequent are checked, so one symbol with several types raises a
      // Typeerror before any formula is type-checked.
      val dupvsyms = Primitive.get_duplicates_eq(vsyms)
      if (!dupvsyms.isEmpty) {
        val duptys = dupvsyms map (sym => (sym, (vs filter (_.xovsym == sym)) map (_.typ)))
        val msg = Prettyprint.xformat("~{~A~%~}", duptys map (symtys => Prettyprint.xformat("~A is used with types ~{~A~^, ~}", symtys._1, symtys._2)))
        throw(Typeerror(List(msg)))
      }
      x.check_types
    }
  }

}
