/*
 * Turns a non-numeral operation into its polymorphic form for the element sort name elemna.
 * Constructors and selectors of the pair-like sorts pair, objaux, pcstate and pastate become
 * generic two-element tuple operations. Other symbols are renamed through heapauxmap and retyped,
 * and when withcurrentsig is set they are looked up in the current signature by type.
 */
package kiv.proofreuse

import kiv.expr.{NumOp, Op}
import kiv.proofreuse.MakePolymorphic.{elemname, heapauxmap, withcurrentsig}
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.util.Basicfuns.fail
import kiv.util.ScalaExtensions.ListExtensions
import kiv.expr.Type.mktyap
import kiv.expr.Type.mkrawtyco
import kiv.signature.GlobalSig.current_sig_entries
import kiv.signature.GlobalSig.mktupconstr
import kiv.signature.GlobalSig.mktupsel

trait MakePolymorphicNumOp { this : NumOp =>

  def make_polymorphic(elemna : String) : NumOp = {
    // Numerals are returned unchanged; the destructuring below needs an Op.
    if (numeralp) return this
    val Op(sym01,ty1,prio01,optdom1) = this.asInstanceOf[Op]
    val pty = ty1.make_polymorphic(elemna)
    // hd and tl with priority -1 on a reflist argument become .head and .tail with priority 1; any
    // other symbol goes through heapauxmap, or stays as it is when absent there.
    val (sym, prio) = if (sym01 == 'hd && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) (Symbol(".head"), 1)
    else if (sym01 == 'tl && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "reflist" && prio01 == -1) (Symbol(".tail"), 1)
    else (heapauxmap.getOrElse(sym01, sym01), prio01)
    val elemty = mktyap(mkrawtyco(Symbol(elemname), 0), List())
    // A constructor maps to the binary tuple constructor only when both its symbol and its result
    // sort match, e.g. × with result sort pair.
    if (sym == Symbol("×") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pair") return mktupconstr(2)
    if (sym == Symbol("××") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "objaux") return mktupconstr(2)
    if (sym == Symbol("×c") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pcstate") return mktupconstr(2)
    if (sym == Symbol("×a") && ty1.funtypep && ty1.typ.tyco.tycosym.name == "pastate") return mktupconstr(2)
    // Selectors are matched on the first argument's sort: first components (.1, .obj, .st) become
    // tuple selector 1 of 2.
    if (sym == Symbol(".1") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") return mktupsel(1, 2)
    if (sym == Symbol(".obj") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux") return mktupsel(1, 2)
    if (sym == Symbol(".st") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pcstate") return mktupsel(1, 2)
    if (sym == Symbol(".st") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pastate") return mktupsel(1, 2)
    // Second components (.2, .aux, .cs, .as) become tuple selector 2 of 2.
    if (sym == Symbol(".2") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pair") return mktupsel(2, 2)
    if (sym == Symbol(".aux") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "objaux") return mktupsel(2, 2)
    if (sym == Symbol(".cs") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pcstate") return mktupsel(2, 2)
    if (sym == Symbol(".as") && ty1.funtypep && ty1.typelist.head.tyco.tycosym.name == "pastate") return mktupsel(2, 2)
    // Without the current signature, the op is rebuilt directly from the renamed symbol, the
    // retyped type and the retyped domain.
    if (!withcurrentsig) return mkcachedop(sym, ty1.make_polymorphic(elemna), prio, optdom1.map(_.mk_polymorphic(elemna)))
    // Candidates carry the same symbol; only those whose type matches pty are kept.
    val curops = current_sig_entries(sym).filterType[Op]
    val correctops = curops.filter(!_.typ.typematch(pty).isEmpty)
    val op1 =
      if (!correctops.isEmpty) {
        // With several matches the first is used, after all of them are listed on standard error.
        if (!correctops.tail.isEmpty) {
          System.err.println("Several possibilities to" + "adjust " + sym.name + " : " + ty1);
          for (correctop <- correctops) System.err.println(" " + correctop.opsym.name + " : " + correctop.typ)
        }
        correctops.head
      }
      else {
        // With no match and an empty element name this fails; otherwise a fallback op is built.
        if (elemna == "") fail
        System.err.println("Could not adjust " + sym.name + " : " + ty1);
        // Types that involve the sort streamstream are retyped with an empty element name instead
        // of elemna.
        val streamraw = if (elemna == "" || ty1.sorts_of_type.map(_.tycosym.name).contains("streamstream")) ""
        else elemna
        val rawop = mkcachedop(sym, ty1.make_polymorphic(streamraw), prio, optdom1 map { _.mk_polymorphic(streamraw) })
        rawop
      }
    op1
  }

}
