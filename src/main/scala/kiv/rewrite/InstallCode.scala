/*
 * Installs the rewrite and forward-chaining functions that the simplifier calls on each operation,
 * rebuilding them only when the rule lists or the signature have changed.
 * maybe_install_rewrite_functions first syncs the algebraic property flags (associative,
 * commutative, identity and so on) from the ACI list onto the operations, then regenerates every
 * operation's rwfun if the simplifier list differs from the last one installed.
 * maybe_install_forward_functions does the same for fwfun from the forward rules. The last
 * installed lists, the current property lists and the two signature-changed flags are shared
 * mutable state in this object.
 */
package kiv.rewrite

import kiv.expr._
import kiv.signature._
import kiv.simplifier._
import kiv.util.Primitive._
import kiv.util.Usererror
import GenRewriteFun._



object InstallCode {
  /******************************************************************************
  functions to generate and install default rewrite functions
  ******************************************************************************/
  var debug_installcode = false
  /**
   * Both start as null, so the first call with a real list finds no match and installs.
   */
  var lastsimplli:Simpllist = null
  var lastforwardli:Forwardrules = null

  // remember the associative, commutative, id, ... function sublists of the last acilist
  var globalassocfcts:List[(NumOp, Csimprule)] = List()
  var globalcommfcts:List[(NumOp, Csimprule)] = List()
  /**
   * The Boolean marks a right identity (has_ridp) when true and a left identity (has_lidp) when
   * false; the cancellative and absorber lists use it the same way.
   */
  var globalidfcts:List[(Op, NumOp, Boolean, Csimprule)] = List()
  var globalCancellativeFcts:List[(Op, Boolean, Csimprule)] = List()
  var globalAbsorberFcts:List[(Op, NumOp, Boolean, Csimprule)] = List()
  /**
   * Here the Boolean selects is_reflexive when true and is_irreflexive when false.
   */
  var globalReflexiveFcts:List[(Op, Boolean, Csimprule)] = List()
  var globalInjectiveFcts:List[(Op, Csimprule)] = List()
  var globalSelfInverseFcts:List[(Op, Csimprule)] = List()

  /**
   * signals a changed signature; reset here when the functions are reinstalled
   */
  var rw_currsig_changed = false
  var fw_currsig_changed = false

  /**
   * The property flags are synced on every call, even when the rewrite functions themselves are
   * kept.
   */
  def maybe_install_rewrite_functions(simplli:Simpllist){
    maybe_install_ac(simplli.acilist)
    // The reference check is a cheap early exit before the structural equality check on the next
    // line.
    if(!rw_currsig_changed && (simplli eq lastsimplli))return
    if(!rw_currsig_changed && simplli == lastsimplli)return
    rw_currsig_changed = false
    install_rewrite_functions(simplli)
    lastsimplli=simplli
  }

  /**
   * Each of the eight property lists is handled alike: if the new list is not the same object as
   * the remembered one, every op in the old list has its flag cleared, then every op in the new
   * list gets Some(rule).
   */
  def maybe_install_ac(acilist:ACIList){
    val ACIList(afcts1,cfcts1,ifcts1,cancellativeFcts1,absorberFcts1,reflexiveFcts1,injectiveFcts1,selfInverseFcts1)=acilist
    // Clearing must come before setting: an op present in both lists would otherwise end up with
    // None. Comparison is by reference, so a new but equal list still causes a reinstall.
    if(afcts1 ne globalassocfcts){
      for ((op,r) <- globalassocfcts) op.is_assocp = None
      globalassocfcts = afcts1
      for ((op,r) <- globalassocfcts) op.is_assocp = Some(r)
    }
    if(cfcts1 ne globalcommfcts){
      for ((op,r) <- globalcommfcts) op.is_commp = None
      globalcommfcts = cfcts1
      for ((op,r) <- globalcommfcts) op.is_commp = Some(r)
    }
    if(ifcts1 ne globalidfcts){
      for ((op,_,right,r) <- globalidfcts)
        if(!right) op.has_lidp = None
        else op.has_ridp = None
      globalidfcts = ifcts1
      for ((op,numop,right,r) <- globalidfcts)
        if(!right) op.has_lidp = Some(numop, r)
        else op.has_ridp = Some(numop, r)
    }
    if(cancellativeFcts1 ne globalCancellativeFcts){
      for ((op,right,_) <- globalCancellativeFcts)
        if(!right) op.is_lcancellative = None
        else op.is_rcancellative = None
      globalCancellativeFcts = cancellativeFcts1
      for ((op,right,r) <- globalCancellativeFcts)
        if(!right) op.is_lcancellative = Some(r)
        else op.is_rcancellative = Some(r)
    }
    if(absorberFcts1 ne globalAbsorberFcts){
      for ((op,_,right,_) <- globalAbsorberFcts)
        if(!right) op.has_labs = None
        else op.has_rabs = None
      globalAbsorberFcts = absorberFcts1
      for ((op,numop,right,r) <- globalAbsorberFcts)
        if(!right) op.has_labs = Some(numop, r)
        else op.has_rabs = Some(numop, r)
    }
    if(reflexiveFcts1 ne globalReflexiveFcts){
      for ((op,reflexive,_) <- globalReflexiveFcts)
        if(reflexive) op.is_reflexive = None
        else op.is_irreflexive = None
      globalReflexiveFcts = reflexiveFcts1
      for ((op,reflexive,r) <- globalReflexiveFcts)
        if(reflexive) op.is_reflexive = Some(r)
        else op.is_irreflexive = Some(r)
    }
    if(injectiveFcts1 ne globalInjectiveFcts){
      for ((op,r) <- globalInjectiveFcts) op.is_injective = None
      globalInjectiveFcts = injectiveFcts1
      for ((op,r) <- globalInjectiveFcts) op.is_injective = Some(r)
    }
    if(selfInverseFcts1 ne globalSelfInverseFcts){
      for ((op,r) <- globalSelfInverseFcts) op.is_self_inverse = None
      globalSelfInverseFcts = selfInverseFcts1
      for ((op,r) <- globalSelfInverseFcts) op.is_self_inverse = Some(r)
    }
  }

  def maybe_install_forward_functions(forwardli:Forwardrules){
    if(!fw_currsig_changed && (forwardli eq lastforwardli)) return
    if(!fw_currsig_changed && forwardli == lastforwardli) return
    fw_currsig_changed = false
    install_forward_functions(forwardli)
    lastforwardli = forwardli
  }

  /**
   * Walks every op in GlobalSig: the equality op gets eqop_default, every other non-numeral op
   * gets a generated default rewrite function, and numerals keep theirs.
   */
  def reset_rw_functions_but(ops:List[NumOp]){
    GlobalSig.mapops((op:NumOp) => { 
      if (op.eqopp) { op.rwfun = eqop_default }
      else if (!op.numeralp) { op.rwfun = gen_rwop_default(op.asInstanceOf[Op]) }
    })
  }

  /**
   * Every op not in prds gets a forward function that always returns null; ops in prds keep theirs
   * until install_fwprd_function replaces them.
   */
  def reset_fw_functions_but(prds:List[NumOp]){
    GlobalSig.mapops((op:Op) => {
      if (!contains_eq(prds,op)) { op.fwfun = (_, _, _) => null }
    })
  }

  // define rewrite functions

  def lens_for_type(ty:Type):List[Int] =
    // Gives the cumulative argument counts at each curried application level; for (a,b) -> (c) ->
    // d the inner call yields List(0,1), so the result is List(0,2,3).
    if(!ty.funtypep) List(0)
    else {
      val firstlen = ty.typelist.length
      val restlenli = lens_for_type(ty.typ)
      0::(restlenli map (_+firstlen))
    }

  /**
   * The op's optional numeric function is passed to the generator along with its rule
   * continuation.
   */
  def install_rw_function(fct:NumOp, cont:Cont){
    val optnumfun = fct.optnumfun
    fct.rwfun = gen_rw_function(fct, cont, optnumfun)
  }

  // predicate functions

  def install_prdrw_function(fct:NumOp, antcont:Option[Cont], succont:Option[Cont]){
    fct.rwfun = gen_prdrw_function(fct, antcont, succont)
  }

  // special eq functions for equations
  def install_eqrw_function(antcont:Option[Cont], succont:Option[Cont], triveqant_pl:Map[NumOp,Map[NumOp, Csimprule]], triveqsuc_pl:Map[NumOp, Map[NumOp, Csimprule]]){
    GlobalSig.eq_rop.rwfun = gen_eqrw_function(antcont, succont, triveqant_pl, triveqsuc_pl)
  }

  // utilities for trivial equation simplification
  def nth_argno(ty:Type, n:Int):Int =
    // Counts the arguments consumed by the first n curried levels; for (a,b) -> (c) -> d with n=2
    // it gives 2 + 1 + 0 = 3. It throws a Usererror if n goes past the last arrow.
    if (n == 0) 0
    else if(ty.sortp) throw new Usererror(List("nth-argno: " + ty.toSort.sortsym.name))
    else ty.typelist.length + nth_argno(ty.typ, n-1)

  /**
   * Takes each term's head op (the term itself, or the function of an application) and returns
   * both ordered by rawop. It returns null if either head is not an op or if neither rawop is less
   * than the other.
   */
  def oppairornull(ter1:Expr, ter2:Expr):(Expr, Expr) = {
    val op1 = if(ter1.opp) ter1 else
    if(ter1.app && ter1.fct.opp) ter1.fct else null
    val op2 = if(ter2.opp) ter2 else
    if(ter2.app && ter2.fct.opp) ter2.fct else null
    if(op1 == null || op2 == null) null
    else
    if (op1.rawop < op2.rawop) (op1, op2)
    else
    if (op2.rawop < op1.rawop) (op2, op1)
    else null
  }

  /**
   * Two-level lookup: finds x's inner list in lili, then y's value in that list, returning null if
   * either lookup misses.
   */
  def dassoc[S, T, U >: Null](x:S, y:T, lili:List[(Expr, List[(Expr, U)])]):U = {
    val optli = assocsndbag(x, lili)
    if (optli.isEmpty) return null
    val optx = assocsndbag(y, optli.get)
    if (optx.isEmpty) return null
    optx.get
  }

  /**
   * Resets every op first, then installs predicate functions, then function rewrite functions.
   */
  def install_rewrite_functions(simplli:Simpllist){
    val rewrite_pl = simplli.rewrite
    val triveqant_pl = simplli.triveqant
    val triveqsuc_pl = simplli.triveqsuc
    val predant_pl = simplli.predant
    val predsuc_pl = simplli.predsuc
    // eq is only included if there are trivial equations,
    // otherwise eq_rop must not be reset.
    val prds0 = predant_pl.keySet union predsuc_pl.keySet
    // eq_rop is added only when trivial equations exist, so it gets the specialised
    // gen_eqrw_function.
    val prds = if(triveqant_pl.isEmpty && triveqsuc_pl.isEmpty)prds0.toList else (prds0 + GlobalSig.eq_rop).toList 
    val fcts = rewrite_pl.keys.toList
    reset_rw_functions_but(fcts:::prds)
    for (prd <- prds) {
      val optantcont = predant_pl.get(prd)
      val optsuccont = predsuc_pl.get(prd)
      if(prd eq GlobalSig.eq_rop) install_eqrw_function(optantcont, optsuccont, triveqant_pl, triveqsuc_pl)
      else install_prdrw_function(prd, optantcont, optsuccont)
    }
    // This runs after the predicate loop, so an op that is both a rewrite key and a predicate ends
    // with its install_rw_function result.
    for ((fct, cont) <- rewrite_pl) {
      if (debug_installcode) println("Generating rw for " + fct.opsym.name +
          ":" + fct.typ.pp_type)
      install_rw_function(fct, cont)
    }
  }

  /**
   * Resets all other ops to null-returning forward functions, then generates one for every
   * predicate with antecedent or succedent rules.
   */
  def install_forward_functions(forwardli:Forwardrules){
    val predant_pl = forwardli.fpredant
    val predsuc_pl = forwardli.fpredsuc
    val prds = (predant_pl.keySet union predsuc_pl.keySet).toList
    reset_fw_functions_but(prds)
    for (prd <- prds) {
      if (debug_installcode) println("Generating fw code for " + prd.opsym.name)
      install_fwprd_function(prd, predant_pl, predsuc_pl)
    }
  }

  /**
   * Lookups are by reference identity; a side with no rules gets a function that always returns
   * null.
   */
  def install_fwprd_function(prd:NumOp, predant_pl:Map[Op, Cont], predsuc_pl:Map[Op, Cont]){
    val prd_ant = predant_pl.find(_._1 eq prd)
    val prd_suc = predsuc_pl.find(_._1 eq prd)
    val antfun: (SimpExpEnv, List[Type], List[Expr]) => Expr = if(prd_ant.isEmpty) ((_, _, _) => null) else gen_prd_fw_function(prd, prd_ant.get._2)
    val sucfun: (SimpExpEnv, List[Type], List[Expr]) => Expr = if(prd_suc.isEmpty) ((_, _, _) => null) else gen_prd_fw_function(prd, prd_suc.get._2)

    // Chooses the antecedent or succedent function per call from expenv.env_antp.
    prd.fwfun = (expenv:SimpExpEnv, itys:List[Type], args:List[Expr]) => {
      if (expenv.env_antp) antfun(expenv, itys, args) else sucfun(expenv, itys, args)}
  }

}
