/*
 * Helpers for substitutions held either as two parallel lists of variables and terms (Substlist)
 * or as variable-to-term pairs with a type substitution (Instlist). They filter, reorder and
 * repair these substitutions against a target variable list. They also apply variable or term
 * substitutions to lists of expressions and merge the simplifier rules those calls return.
 * adjust_substlist first renames rigid uppercase variables, then either renames a single
 * mismatched variable in place or hands over to adjust_substlist_h, which matches by type and
 * prefix and calls fail when no unique match exists.
 */
package kiv.instantiation

import kiv.expr._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.simplifier.Csimprule
import kiv.rewrite.ACIList
import kiv.util.Primitive._
import kiv.signature.GlobalSig

object SubstitutionFct {

  def subst_exprs(es : List[Expr], varli : List[Xov], termli : List[Expr], tracep : Boolean, eqp : Boolean) =
    es map (e => e.subst(varli, termli, tracep, eqp))

  def substlist_remove(sulist : Substlist, vars : List[Xov]) : Substlist = {
    // Drops each variable listed in vars together with the term at the same position, so the two
    // lists stay the same length.
    val (vs, ts) = kiv.util.ListFct.FilterNot2((x : Xov, y : Expr) => vars contains x,
                                               sulist.suvarlist, sulist.sutermlist)
    Substlist(vs, ts)
  }

  def instlist_remove(instlist : Instlist, vars : List[Xov]) : Instlist = {
    // Only term bindings are filtered; the type substitution is carried over unchanged.
    val filteredsubst = instlist.subst.filterNot (vt => vars contains vt._1)
    Instlist(filteredsubst, instlist.tysubst)
  }

  def substlist_restrict(sulist : Substlist, vars : List[Xov]) : Substlist = {
    val (vs, ts) = kiv.util.ListFct.Filter2((x : Xov, y : Expr) => vars contains x,
                                            sulist.suvarlist, sulist.sutermlist)
    Substlist(vs, ts)
  }

  def get_all_vars(terms : List[Expr]) : List[Xov] =
    if(terms.isEmpty) List() else detunion_eq(terms.head.allvars, get_all_vars(terms.tail))

  @scala.annotation.tailrec
  def position_var_term(terms : List[Expr], count : Int) : Int =
    if(terms.isEmpty) 0 else
    // Returns the running count at the first term that is a variable; an empty or variable-free
    // list gives 0.
    if(terms.head.xovp) count else position_var_term(terms.tail, count + 1)

  def get_ordered_terms(vars : List[Xov], substl : Substlist) : List[Expr] = {
    // Terms come out in the order of vars, and variables with no binding are skipped: suvarlist
    // [x,y], terms [a,b], vars [y,z,x] gives [b,a].
    for(v <- vars; p = indexOf_eq(substl.suvarlist, v); if p != -1) yield substl.sutermlist(p)
  }

  def get_ordered_instterms(vars : List[Xov], instl : Instlist) : List[Expr] = {
    val substl = instl.to_substlist
    for(v <- vars; p = indexOf_eq(substl.suvarlist, v); if p != -1) yield substl.sutermlist(p)
  }

  @scala.annotation.tailrec
  def sort_substlist_rec(vars : List[Xov], su_vars : List[Xov], su_trms : List[Expr],
                         res_vars: List[Xov], res_trms : List[Expr]) : Substlist =
    if(vars.isEmpty) Substlist(res_vars, res_trms)
    else { val v = vars.head
           // p is 1-based, with 0 meaning absent, because remove_element is called with p while
           // the term is read at p - 1. Removing the matched pair lets a repeated variable in vars
           // match the next occurrence. Pairs never matched are dropped from the result.
           val p = indexOf_eq(su_vars, v) + 1
           if(p == 0) sort_substlist_rec(vars.tail, su_vars, su_trms, res_vars, res_trms)
           else sort_substlist_rec(vars.tail, remove_element(p, su_vars),
                                   remove_element(p, su_trms), res_vars :+ v,
                                   res_trms :+ su_trms(p - 1))}

  def sort_substlist(sulist : Substlist, vars : List[Xov]) : Substlist = {
    val su_vars = sulist.suvarlist
    val su_trms = sulist.sutermlist
    // Already in the wanted order, so the input is returned as it is.
    if(list_equals_eq(su_vars, vars)) sulist
    else sort_substlist_rec(vars, su_vars, su_trms, List(), List())}

  def subst_term_checked(phis : List[Expr], oldterm : Expr, newterm : Expr, acilist : ACIList) : (List[Expr],  List[Csimprule]) =
    // A non-variable term is replaced even inside programs, and the returned rule lists are
    // merged. For a variable, tracep is set only when it is static and the new term is rigid, and
    // eqp is its negation.
    if(!oldterm.xovp) {
      val res = phis map (phi => phi.subst_term_even_in_prog(oldterm, newterm, acilist) )
      (triple1s(res), mk_union(triple2s(res)))
    }
    else {
      val trp = oldterm.statxovp && newterm.rigidplfmap
      (phis map (_.subst(List(oldterm.asInstanceOf[Xov]), List(newterm), trp, !trp)), List())
  }

  def subst_term_not_in_prog(phis : List[Expr], oldterm : Expr, newterm : Expr, acilist : ACIList) : (List[Expr], List[Csimprule]) = {
      val res = phis map (phi => phi.subst_term_not_in_prog(oldterm, newterm, acilist) )
      (fsts(res), mk_union(snds(res)))
}

  def subst_term_even_in_prog(phis : List[Expr], oldterm : Expr, newterm : Expr, acilist : ACIList) : (List[Expr], List[Csimprule], Boolean) = {
      val res = phis map (phi => phi.subst_term_even_in_prog(oldterm, newterm, acilist) )
      (triple1s(res), mk_union(triple2s(res)), triple3s(res) contains true)
}

  // a variable missing in su_vars takes the term of the unique variable of the same type
  // (or, if several exist, of the unique one with the same prefix)
  @scala.annotation.tailrec
  def adjust_substlist_h(vars: List[Xov], su_vars : List[Xov], su_terms : List[Expr],
                         res_vars : List[Xov], res_terms : List[Expr]) : Substlist = {
    if(vars.isEmpty) Substlist(res_vars, res_terms)
    else
    { val pos = indexOf_eq(su_vars, vars.head)
      if(pos != -1) adjust_substlist_h(vars.tail, su_vars, su_terms, res_vars ::: List(vars.head),
           res_terms ::: List(su_terms(pos)))
      else { val v = vars.head
             // No binding for v under its own name, so a bound variable of the same type supplies
             // its term.
             val eq_sorts = su_vars.filter(vari => vari.typ == v.typ)
             if(eq_sorts.isEmpty) fail
             else if(eq_sorts.length == 1){
               val pos = indexOf_eq(su_vars, eq_sorts.head)
               adjust_substlist_h(vars.tail, su_vars, su_terms, res_vars ::: List(v),
                 res_terms ::: List(su_terms(pos)))
             }
             else { val pfxsym = v.prefixsym
                    // Several candidates of the type: the tie is broken by prefix symbol, and zero
                    // or several matches call fail.
                    val eq_names = eq_sorts.filter(x =>  x.prefixsym == pfxsym)
                    if(eq_names.length == 1){
                      val pos = indexOf_eq(su_vars, eq_names.head)
                      adjust_substlist_h(vars.tail, su_vars, su_terms, res_vars ::: List(v),
                        res_terms ::: List(su_terms(pos)))
                    }
                    else fail}}}
  }

  def adjust_substlist(sulist : Substlist, vars : List[Xov]) : Substlist = {
    // rigid variables with an uppercase name are replaced by their lowercase versions
    val su_vars = sulist.suvarlist map {x =>
      // Flexible variables and those whose name starts lowercase are kept. Others become a rigid
      // variable with the lowercased name, registered through GlobalSig.
      if(x.flexiblep || x.xovsym.name.charAt(0).isLower) x
      else {
        val lowername = Symbol(x.xovsym.name.toLowerCase)
        GlobalSig.add_cached_entry(Xov(lowername, x.typ, false))}}
    val su_trms = sulist.sutermlist
    if(list_equals_eq(su_vars, vars)) Substlist(su_vars, su_trms)
    else {
      val only_sus = detdifference_eq(su_vars, vars)
      val only_vars = detdifference_eq(vars, su_vars)
      // Fast path: check_substlist passes and exactly one variable differs on each side. Example:
      // su_vars [x,y0] against vars [x,y] gives only_sus [y0] and only_vars [y], both at position
      // 2.
      if(!Variables.check_substlist(su_vars, vars) || only_sus.length != 1 || only_vars.length != 1)
        adjust_substlist_h(vars, su_vars, su_trms, List(), List())
      else {
        val su_pos = indexOf_eq(su_vars, only_sus.head) + 1
        val va_pos = indexOf_eq(vars, only_vars.head) + 1
        if(su_pos != va_pos)
          adjust_substlist_h(vars, su_vars, su_trms, List(), List())
        else Substlist(set(su_pos, only_vars.head, su_vars), su_trms)}}
  }

  def adjust_instlist(instlist : Instlist, vars : List[Xov]) : Instlist = {
    val substlist = adjust_substlist(instlist.to_substlist, vars)
    // When a variable appears twice, the Map keeps the term of its last pair.
    Instlist(Map(substlist.suvarlist.zip(substlist.sutermlist):_*), instlist.tysubst)
  }
}
