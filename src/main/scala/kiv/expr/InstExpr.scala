/*
 * Applies a term and type substitution to an expression. inst is the entry point: it checks that
 * each term has its variable's type after type substitution, drops identity entries and calls
 * inst_expr, which dispatches on the node kind. trp selects trace mode, used for primed variables
 * and temporal operators, and substeqp selects equality mode. The public entry rejects both flags
 * together, while the dispatcher uses that combination internally for temporal operands. Nodes
 * return this when nothing changed by reference, and temporal nodes outside trace-with-equality
 * mode go through tlinst_split, which moves the entries it cannot apply directly into a leading
 * diamond program.
 */
package kiv.expr

import kiv.printer.Prettyprint._
import kiv.expr.Inst._
import kiv.util._
import kiv.prog.ProgFct
import kiv.tl.RGbasic
import kiv.signature.{DefNewSig, GlobalSig}

trait InstExpr { this: Expr =>

  /**
   * vs and selp are ignored; expressions are always substituted in trace mode without equality.
   */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Expr = inst_expr(subst, tysubst, true, false)

  def inst_expr_test(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) =
    if (subst.isEmpty && tysubst.isEmpty) this else inst_expr(subst, tysubst, trp, substeqp)

  def inst_expr_reduce(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean) = {
    val r_subst = subst.filter(xter => xter._1 != xter._2)
    inst_expr_test(r_subst, tysubst, trp, substeqp)
  }

  /**
   * apexprs holds the function followed by the arguments. If the substituted function is a lambda,
   * the application is reduced by substituting the arguments for the lambda's variables with
   * subst_expr_reduce instead of building an Ap.
   */
  def inst_ap(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean): Expr = {
    val termlist1 = apexprs
    val stermlist1 = Primitive.smapcar((term:Expr) => term.inst_expr(subst, tysubst, trp, substeqp), termlist1)
    if(termlist1 eq stermlist1) this
    else
      if(stermlist1.head.lambdap)
        stermlist1.head.lambdaexpr.subst_expr_reduce(stermlist1.head.vl,
          stermlist1.tail, true, false)
      else Ap(stermlist1.head, stermlist1.tail)
  }

  def inst_any_dlop(subst0: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean, wpfma:WPFma) : Expr = {
    if (!prog.DLp) throw Typeerror("Attempt to substitute in a non-DL Program")
    val freefma = free
    val subst = subst0.filter(xtau => freefma.contains(xtau._1)) //wir wollen uns auf dlops beschraenken, in denen die substituierten var frei sind
    // Only entries for variables free here matter. If none remain and there is no type
    // substitution, the node is returned untouched.
    if (subst.isEmpty && tysubst.isEmpty) this
    else if (substeqp && !trp) inst_any_dlop_substeq(subst, tysubst, trp, substeqp, wpfma)
    else inst_any_dlop_nonsubsteq(subst, tysubst, trp, substeqp, wpfma)
  }

  /**
   * Equality mode never changes the program: only the postcondition and the exceptions are
   * substituted, in non-trace equality mode, and the DL formula is rebuilt around them.
   */
  def inst_any_dlop_substeq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean, wpfma:WPFma): Expr =
  {
    val fm = fma
    val prg = prog
    val excs = exceptions
    val asgvars = prg.asgv
    val pvars = prg.vars
    // only total, non-assigned variables whose terms do not use program variables are substituted
    val redsubst = subst.filter(xter => !asgvars.contains(xter._1) && xter._2.totalplfmap && Primitive.disjoint_eq (xter._2.vars, pvars))
    if (!redsubst.isEmpty || !tysubst.isEmpty) {
      val sfm = fm.inst_expr(redsubst, tysubst, false, true)
      val sexcs = excs.map(x => x.inst_exc(redsubst, tysubst, false, true))
      wpfma.WPFma(prg, sfm, sexcs)
    } else this
  }

  /**
   * Non-equality mode keeps assigned variables out of the program by moving their substitution
   * into leading assignments. Entries for unassigned variables (x31) are substituted directly into
   * the program, formula and exceptions, and so are assigned variables renamed to unused variables
   * (x4 to u). The remaining assigned variables receive their terms in an assignment placed before
   * the program.
   */
  def inst_any_dlop_nonsubsteq(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp: Boolean, wpfma:WPFma): Expr =
  {
    val fm = fma
    val prg = prog
    val excs = exceptions
    val asgvars = prg.asgv
    val pvars = prg.vars
    val fmvars = fm.vars
    val thisvars = Primitive.detunion_eq(pvars, fmvars)
    val (subst31, subst121) = subst.partition(xter => !asgvars.contains(xter._1))
    val (x31,tau31) = toSortedList(subst31).unzip
    val (x1241,tau12u1) = toSortedList(subst121).unzip

    // assigned variables substituted by distinct variables not occurring here are collected in x4 (and their terms in u)
    val ub = new collection.mutable.ListBuffer[Xov]
    val x4b = new collection.mutable.ListBuffer[Xov]
    val x12b = new collection.mutable.ListBuffer[Xov]
    val (x121init, tau121init) = ListFct.Filter2((x:Xov, ter:Expr) => ter match {case tx : Xov if(!thisvars.contains(tx) && !ub.contains(tx)) => x4b += x; ub += tx; false case _ => true}, x1241,tau12u1)
    var x121 = x121init
    var tau121 = tau121init
    var x4 = x4b.toList
    var u: List[Expr] = ub.toList
    val tau3vars = Vars.vars_exprlist(tau31)
    var x2tmp = Primitive.detintersection_eq(x121, tau3vars)
    var delu = Primitive.detintersection_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(thisvars, x2tmp), x4), u)
    while(!delu.isEmpty) {
    val ((newx4, newu),(addtox121,addtotau121)) = ListFct.Partition2((anx4: Xov, anu: Expr) => delu.contains(anu), x4, u)
    x4 = newx4; u = newu;
    x121 = x121:::addtox121; tau121 = tau121:::addtotau121
    x2tmp = Primitive.detintersection_eq(x121, tau3vars)
    delu = Primitive.detintersection_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(thisvars, x2tmp), x4), u)
  }
    val varstau3u = Primitive.detunion_eq(tau3vars, u)
    // Assigned variables that occur in the direct terms or in u would clash, so they are first
    // renamed to fresh z2 and assigned through those; the rest (x1) are assigned directly.
    val ((x2,tau2),(x1,tau1)) = ListFct.Partition2((x:Xov, ter:Expr) => varstau3u.contains(x), x121, tau121)
    val forbs1 = Primitive.detunion_eq(thisvars, vars_cod(subst))
    val z2 = DefNewSig.new_xov_list (x2, forbs1, forbs1, true)
    // Variables of the direct terms that the program assigns get fresh copies nv, saved before the
    // program runs, and the direct terms use those copies. Example: <x := x+1> x > y with {y->x}
    // gives cv=[x], nv=[x0], and the result is <x0 := x; x := x+1> x > x0.
    val cv = Primitive.detintersection_eq(tau3vars, Primitive.detunion_eq(Primitive.detdifference_eq(Primitive.detdifference_eq(asgvars, x2), x4), u))
    val forbs2 = z2 ::: forbs1
    val nv = DefNewSig.new_xov_list(cv, forbs2, forbs2, true)
    val rthis = repl_test(x2, z2, trp)
    val rprg = rthis.prog; val rfm = rthis.fma; val rexcs = rthis.exceptions
    val adjtau3 = Primitive.Map2((x: Xov, ter: Expr) => if(asgvars.contains(x)) ter else ter.repl(cv, nv, true), x31,tau31)
    val x34 = x31:::x4
    val adjtau3u = adjtau3:::u
    val x34_to_adjtau3u = (x34 zip adjtau3u).toMap
    val (sprg, sfm, sexcs) =
      if(!x34.isEmpty || !tysubst.isEmpty) {
        (rprg.tlinst(Nil, x34_to_adjtau3u, tysubst, false),  rfm.inst_expr(x34_to_adjtau3u, tysubst, trp, substeqp), Primitive.smapcar[ExceptionSpecification, ExceptionSpecification]((rexc:ExceptionSpecification) => rexc.inst_exc(x34_to_adjtau3u, tysubst, trp, substeqp), rexcs))
      } else   (rprg, rfm, rexcs)
    // The leading parallel assignment x1, z2, nv := tau1, tau2, cv is composed before the
    // substituted program.
    val finprg = ProgFct.mk_compound_pexpr(SubstRepl.parsubst_to_parasg(x1:::z2:::nv, tau1:::tau2:::cv), Some(sprg)).get
    if((prg eq finprg) && (fm eq sfm) && (sexcs eq excs)) this else wpfma.WPFma(finprg, sfm, sexcs)
  }

  /**
   * Substitutes what it can directly and turns the rest into a leading diamond program; trace with
   * equality is rejected, and equality mode without trace returns this. Static variables with
   * rigid terms are direct. With trp, flexible variables are direct too; without it they are
   * critical. Critical variables occurring in the direct terms are renamed first and assigned in
   * sequence, and the other critical ones are assigned in one parallel assignment.
   */
  def tlinst_split(subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Expr = {
    if(trp && substeqp) throw Typeerror(List("Illegal call of tlinst_split (tr? = substeq? = T)"))
    if(!substeqp) {
      val freefma = free
      val restrsub = subst.filter(xtau => freefma.contains(xtau._1))
      val (sub, critsub) = restrsub.partition(vtau => if (!vtau._1.flexiblep) vtau._2.rigidplfmap else trp)
      val patvars = Primitive.detunion_eq (Inst.dom(restrsub), Primitive.detunion_eq (Inst.vars_cod(restrsub), this.vars))
      val (crit1sub, crit2asub, (crit2bvs,crit2bts)) = Inst.split_isubst(critsub, Inst.vars_cod(sub), patvars, patvars)
      val robj = repl_test(crit2bvs, crit2bts, trp)
      val sobj = robj.inst_expr_test(sub, tysubst, true, true)
      val sprog = ProgFct.mk_compound(Inst.seqinst_to_seqasg(toSortedList(crit2asub)), Inst.parinst_to_parasg(toSortedList(crit1sub)))
      if(!sprog.isEmpty) Diae(sprog.get, sobj, ExceptionSpecification.default_dia) else sobj
    }
    else this
  }

  def inst_tlop(subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean, constrfun:Expr => Expr): Expr =
    // Only trace-with-equality mode substitutes into the operand and rebuilds it with constrfun;
    // every other mode goes through tlinst_split.
    if(trp && substeqp) {
      val obj1 = fma
      val robj1 = obj1.inst_expr(subst, tysubst, trp, substeqp)
      if(obj1 eq robj1) this
      else constrfun(robj1)
    }
    else tlinst_split(subst, tysubst, trp, substeqp)

  def inst_tlop2(subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean, constrfun:(Expr, Expr) => Expr): Expr =
    if(trp && substeqp) {
      val obj1 = fma1
      val robj1 = obj1.inst_expr(subst, tysubst, trp, substeqp)
      val obj2 = fma2
      val robj2 = obj2.inst_expr(subst, tysubst, trp, substeqp)
      if((obj1 eq robj1) && (obj2 eq robj2)) this
      else constrfun(robj1, robj2)
    }
    else tlinst_split(subst, tysubst, trp, substeqp)


  /**
   * Frame variables count as assigned. Direct entries and renamings go straight into the program,
   * and every other entry gets a fresh variable n for its term t. The result is Ex over those n of
   * the Varprogexpr conjoined with Alw of n = t and n' = t'. Example: frame [x], program assigns
   * x, {x->f(y)} gives Ex x1 with x1 replacing x and Alw(x1 = f(y) and x1' = f(y)').
   */
  def inst_varprogexpr(subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Expr =
    if(trp && substeqp) {
      val varl = vl
      val asgvs = Primitive.detunion_eq (varl, prog.asgv)
      val (okvts1, nonvts1, dynokvvs1) = Inst.split_varprogexpr_isubst(subst, asgvs, Primitive.detunion_eq(varl, prog.vars).toSet)
      val allpats = Primitive.detunion_eq (prog.vars, Primitive.detunion (Inst.dom(okvts1), Inst.vars_cod(subst)))
      val (nonvs1,nonts1) = Inst.toSortedList(nonvts1).unzip
      val newnonvs = DefNewSig.new_xov_list (nonvs1, allpats, allpats, true)
      val oknonsub = okvts1 ++ (nonvs1 zip newnonvs) ++ dynokvvs1
      val robj1 = prog.tlinst(Nil, oknonsub, tysubst, false)
      // Frame variables are mapped through the renamings or to their fresh variables; a duplicate
      // raises an internal error.
      val svarl = varl.map(vari => {val opttopokv = dynokvvs1.get(vari); if(!opttopokv.isEmpty) opttopokv.get else {val posn = Primitive.indexOf_eq (nonvs1, vari); if (posn != -1) newnonvs(posn) else vari}})
      if(Primitive.has_duplicates(svarl))
        throw Typeerror(List("Internal error in inst_varprogexpr. Duplicate variables in frame assumption"))
      val alweq = if(!nonvs1.isEmpty) new Alw(FormulaFct.mkrawconjunction(Primitive.FlatMap2((x:Xov, y:Expr) => List(FormulaPattern.Eq(x,y), FormulaPattern.Eq(new Prime(x), y.prime_plfma)), newnonvs, nonts1)))
      else GlobalSig.true_op
      if((varl eq svarl) && (prog eq robj1) && alweq.truep) this
      else {val newvarprogexpr = Varprogexpr(svarl, robj1)
        if(alweq.truep) newvarprogexpr else Ex(newnonvs, FormulaPattern.Con(newvarprogexpr, alweq)) }
    }
    else tlinst_split(subst, tysubst, trp, substeqp)

  /**
   * The program part is substituted as a Varprogexpr and the other parts in trace mode. If the
   * result is still a Varprogexpr, the rely-guarantee box or diamond is rebuilt. Otherwise it is
   * unfolded: the program implies that rely with inv' -> inv'' sustains the postcondition on the
   * last step (with exceptions when definedness is on) and guar with inv -> inv' before it. The
   * diamond adds run -> not Blocked and a conjunct stating that if the rely part always holds, the
   * last step eventually comes.
   */
  def inst_rgboxdia (subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Expr =
    if(trp && substeqp) {
      val p = this
      val vpg = Varprogexpr(p.vl, p.prog)
      val rvpg = vpg.inst_varprogexpr(subst,tysubst,trp,substeqp);
      val rfm = p.fma.inst_expr(subst,tysubst,true,false)
      val rrel = p.rely.inst_expr(subst,tysubst,true,false)
      val rgua = p.guar.inst_expr(subst,tysubst,true,false)
      val riv = p.inv.inst_expr(subst,tysubst,true,false)
      val rexc = p.exceptions.map(_.inst_exc(subst,tysubst,true,false))
      if(p.rgboxp)
        if((vpg eq rvpg) && (p.fma eq rfm) && (p.rely eq rrel) && (p.guar eq rgua) && (p.inv eq riv) && (p.exceptions == rexc)) this
        else
          if(rvpg.varprogexprp) Rgbox0(rvpg.vl, rrel, rgua, riv, rvpg.prog, rfm, rexc)
          else
          {
            val rinvp = riv.prime_plfma
            val rinvd = riv.dprime_plfma
            val sus = Sustains(FormulaPattern.Con(rrel, FormulaPattern.Imp(rinvp, rinvd)),
              FormulaPattern.Ite(Laststep,
                if(GlobalOptions.tlwithdefinedness) RGbasic.param_exc_phi_esl_app((rfm,rexc)) else rfm,
                FormulaPattern.Con(rgua, FormulaPattern.Imp(riv, rinvp))))
            FormulaPattern.Imp(rvpg, sus)
          }
      else {
        val rrun = p.run.inst_expr(subst,tysubst,true,false)
        if((vpg eq rvpg) && (p.fma eq rfm) && (p.rely eq rrel) && (p.guar eq rgua) && (p.inv eq riv) && (p.run eq rrun) && (p.exceptions == rexc)) this
        else
          if(rvpg.varprogexprp) Rgdia0(rvpg.vl, rrel, rgua, riv, rrun, rvpg.prog, rfm, rexc)
          else
          {
            val rinvp = riv.prime_plfma
            val rinvd = riv.dprime_plfma
            val conrely = FormulaPattern.Con(rrel, FormulaPattern.Imp(rinvp, rinvd))
            val sus = Sustains(conrely,
              FormulaPattern.Con(FormulaPattern.Ite(Laststep,
                if(GlobalOptions.tlwithdefinedness) RGbasic.param_exc_phi_esl_app((rfm,rexc)) else rfm,
              FormulaPattern.Con(rgua, FormulaPattern.Imp(riv, rinvp))),
                      FormulaPattern.Imp(rrun, FormulaPattern.Neg(Blocked))))
            val impl = FormulaPattern.Imp(rvpg, sus)
            FormulaPattern.Con(impl, FormulaPattern.Imp(new Alw(conrely), new Ev(Laststep)))
          }
      }
    }
    else tlinst_split(subst,tysubst,trp,substeqp)


  /**
   * Dispatches on the node kind: binders go through inst_quant, and DL, rely-guarantee and
   * temporal nodes go through the helpers above.
   */
  def inst_expr(subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean): Expr =
    this match {
      case InstOp(op, typ) => InstOp(op, typ.typesubst(tysubst))
      case xov : Xov => xov.inst_xov(subst, tysubst)
      case eap : Ap => eap.inst_ap(subst, tysubst, trp, substeqp)
      case binder : Quantifier =>
      {
        val (vl,fma) = (binder.vl, binder.fma)
        val (rvl, sfm) =  Inst.inst_quant(vl, fma, subst, tysubst, trp, substeqp)
        if ((vl eq rvl) && (fma eq sfm)) this else
        // When every renamed bound variable has type nat, the new quantifier is built by
        // SubstRepl.move_out_asgs instead of directly.
        if (rvl.forall(_.typ eq GlobalSig.nat_type)) SubstRepl.move_out_asgs(rvl, sfm, binder) else
        binder.Quantifier(rvl, sfm)
      }
      case binder : Lambda =>
      {
        val (vl,lambdaexpr) = (binder.vl, binder.lambdaexpr)
        val (rvl, sexpr) = Inst.inst_quant(vl, lambdaexpr, subst, tysubst, trp, substeqp)
        if ((vl eq rvl) && (lambdaexpr eq sexpr)) this else Lambda(rvl, sexpr)
      }
      case wpfma:WPFma => inst_any_dlop(subst, tysubst, trp, substeqp, wpfma)
      case prog : Rgbox0 => inst_rgboxdia(subst, tysubst, trp, substeqp)
      case prog : Rgdia0 => inst_rgboxdia(subst, tysubst, trp, substeqp)

      case Laststep => this
      case _ : LastExc => this
      // Primed and double-primed variables are substituted only in trace mode, using the primed
      // form of the term; otherwise they are left as they are.
      case p : Prime =>
        if(trp){
          val optter = subst.get(p.vari)
          if(optter.isEmpty) this else optter.get.prime_plfma
        }
        else this

      case dp : Dprime =>
        if(trp){
          val optter = subst.get(dp.vari)
          if(optter.isEmpty) this else optter.get.dprime_plfma
        } else this

      case _ : Alw => inst_tlop(subst, tysubst, trp, substeqp, Alw(_))
      case _ : Star => inst_tlop(subst, tysubst, trp, substeqp, Star(_))
      case tl : Ev => inst_tlop(subst, tysubst, trp, substeqp, Ev(_))
      case _ : kiv.expr.Until => inst_tlop2(subst, tysubst, trp, substeqp, Until(_, _))
      case _ : kiv.expr.Unless => inst_tlop2(subst, tysubst, trp, substeqp, Unless(_, _))
      case _ : kiv.expr.Sustains  => inst_tlop2(subst, tysubst, trp, substeqp, Sustains(_, _))
      case _ : Snx =>
        if(trp) inst_tlop(subst, tysubst, trp, substeqp, Snx(_))
        else {
          // Outside trace mode, only static variables with rigid terms are kept, and the node is
          // substituted again in trace-with-equality mode, which reaches the operand through
          // inst_tlop.
          val statsubst = subst.filterNot(vtau => vtau._1.flexiblep || !vtau._2.rigidplfmap)
          inst_expr_test(statsubst, tysubst, true, true)
        }
      case _ : Wnx =>
        if(trp) inst_tlop(subst, tysubst, trp, substeqp, Wnx(_))
        else {
          val statsubst = subst.filterNot(vtau => vtau._1.flexiblep || !vtau._2.rigidplfmap)
          inst_expr_test(statsubst, tysubst, true, true)
        }
      case phi : Tlprefix => inst_tlop2(subst, tysubst, trp, substeqp, Tlprefix(_, _))
      // Trace mode is kept only together with equality, so any other combination reaches
      // tlinst_split without trace.
      case phi : Pall => inst_tlop(subst, tysubst, if(trp && substeqp) trp else false, substeqp, Pall(_))
      case phi : Pex => inst_tlop(subst, tysubst, if(trp && substeqp) trp else false, substeqp, Pex(_))
      case Numexpr(numexpr) => numexpr.inst_expr(subst, tysubst, trp, substeqp)
      case Blocked => this
      case vrpge : Varprogexpr => inst_varprogexpr(subst, tysubst, trp, substeqp)
      // Old-value variables only get the type substitution. Outside equality mode, mapping the
      // variable to anything other than its retyped self is an error.
      case tp : OldXov => val xov = tp.vari
        val ixov = xov.tysubst_xov(tysubst)
        if(!substeqp && subst.keySet.contains(xov)) {
            val ter = subst(xov)
            if(ter != ixov) throw Typeerror(List(xformat("Trying to substitute ~A with ~A in OldXov", xov, ter)))
          }
            ixov
    }


  /**
   * Drops identity entries and skips the work when nothing is left; this is the non-trace variant,
   * and inst_expr_intern_trace is the trace one.
   */
  def inst_expr_intern_init(subst : Map[Xov, Expr], tysubst :Map[TyOv, Type], substeqp:Boolean): Expr =
  {
  val rsubst = subst.filter(xter => xter._1 != xter._2)
  if(!rsubst.isEmpty || !tysubst.isEmpty) inst_expr(rsubst, tysubst, false, substeqp)
  else this
  }

  def inst_expr_intern_trace(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], substeqp : Boolean): Expr =
  {
    val rsubst = subst.filter(xter => xter._1 != xter._2)
    if (!rsubst.isEmpty || !tysubst.isEmpty) inst_expr(rsubst, tysubst, true, substeqp)
    else this
  }

  def inst_expr_intern(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], trp: Boolean, substeqp : Boolean): Expr =
  {
    if (trp && substeqp) throw Typeerror(List("trace = T?, eq? = T not implemented"))
    // Every term must have its variable's type after type substitution, and all mismatches are
    // reported together in name order.
    val incorrtypes=toSortedList(subst).flatMap (xtau => {val exprType = xtau._1.typ.typesubst(tysubst) ; val declared=xtau._2.typ; if (exprType!= declared) Some(xtau) else None})
    if (!incorrtypes.isEmpty)
      throw Typeerror(incorrtypes.map (xtau => lformat ("Inst called with ~A -> ~A, where the term should have type ~A, but has type ~A", xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)))
    if (trp) inst_expr_intern_trace(subst, tysubst, substeqp)
    else inst_expr_intern_init(subst, tysubst, substeqp)
  }

  def inst(subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], tracep: Boolean, substeqp: Boolean): Expr = inst_expr_intern(subst, tysubst, tracep, substeqp)

}
