/*
 * Maintains a simplifier's rule index by adding and removing rules. Each simplifier sequent is
 * classified as an equivalence, an equation, a predicate or a negation of one of these. The rule
 * is then stored under its head operator in the predant, predsuc or rewrite maps, or in the
 * triveqant/triveqsuc tables when it only states that applications of two different operators
 * differ. Insertion goes through insertrew into MtermBasic.mins_cont or mins_tycont, and deletion
 * walks the same Cont/Mterm/Mtypecont tree through mdel_cont, mdel, mdelopp, mdelvp, mdelapp and
 * mdel_tycont, pruning every node that becomes empty. Steps signal "not applicable" by throwing
 * Basicfuns.fail, and Basicfuns.orl switches to a fallback result when that happens, so a rule
 * that misses a fast path takes the general one. Associative and commutative operators (afcts,
 * cfcts from the ACI list) change how arguments are stacked and which variables are wrapped in
 * OldXov.
 */
package kiv.rewrite

import kiv.expr._
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.signature._
import kiv.simplifier._
import kiv.instantiation.Unify
import kiv.printer.Prettyprint
import kiv.gui.DialogFct

import scala.collection.immutable.LongMap
import scala.collection.mutable.ListBuffer

object MtermFct {

  /**
   * Builds the Predsimpl record for one rule, with psi1 as the side to match and psi2 as its
   * replacement. The three Nil arguments fill fields that are always empty here. Two derived
   * fields are computed on the way: cyclicmatch and forbiddenextravarsinst.
   */
  def Predsimp(sideConds:SideConds,condli: List[Expr], psi1: Expr, psi2: Expr, toponlyp: Boolean, cseq: Csimprule, extravarlist: List[Xov], hasExtraVars: Boolean):Predsimpl = {
    // Variables free in the matched side but not in the replacement; only these may be bound when
    // unifying the two sides below.
    val lnotrvars = Primitive.detdifference(psi1.free, psi2.free)
    // cyclicmatch is None when psi1 and psi2 share all free variables, or when unifying them over
    // those variables fails or binds nothing. Otherwise it is the substitution, paired with a flag
    // that is true when some bound term mentions one of the extra variables.
    val cyclicmatch =
      if (lnotrvars.isEmpty) None
      else
        // Basicfuns.orl yields its second argument when the first throws the failure, so a
        // unification that cannot succeed gives None instead of aborting the insertion.
        Basicfuns.orl(
          {
            val sigma = psi1.unify(psi2, lnotrvars)
            if (sigma.isEmpty) None
            else
              Some(
                (
                  sigma,
                  !Primitive
                    .disjoint_eq(Primitive.snds(sigma).flatMap(_.free), extravarlist)
                )
              )
          },
          None
        )
    // For each extra variable, records what it is bound to when psi1 and psi2 are unified over
    // exactly those variables; the list is in the same order as extravarlist. The value is None
    // when that unification fails.
    val forbiddenextravarsinst = Basicfuns.orl(
      {
        val su = psi1.unify(psi2, extravarlist)
        val extravarsinst = extravarlist.map(Unify.bindingof(_, su))

        Some(extravarsinst)
      },
      None
    )
    Predsimpl(sideConds,condli, psi1, psi2, toponlyp, Nil, Nil, Nil, cseq, extravarlist: List[Xov], hasExtraVars, forbiddenextravarsinst,cyclicmatch)
  }

  /**
   * Shared empty term index used by the non-destructive path. When destr is set, callers take a
   * fresh instance from create_new_empty_mterm instead, so this shared value is never the one they
   * receive.
   */
  val empty_mterm:Mterm = new Mterm(Map(),Nil,LongMap())

  /**
   * Deletes a rule below a type-indexed node by consuming tyinsts in prefix order; tyinsts must be
   * non-empty. A type application pushes its arguments in front of the remaining types, so list(α)
   * is handled as list and then α. Once every type is consumed, deletion continues in the term
   * continuation with termstack. Child nodes that become empty are removed, and a missing path
   * returns tycont unchanged.
   */
  def mdel_tycont(tycont:Mtypecont,tyinsts:List[Type],termstack:List[Expr],sim:Csimprule,mvrepl:(List[Xov],List[Xov]),tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op]): Cont = {
    val restinsts = tyinsts.tail
    tyinsts.head match {
      case ov: TyOv => {
        // tyvrepl pairs each rule type variable (first list) with the index type variable it was
        // matched to (second list) on this walk; -1 means this is its first occurrence.
        val replpos = Primitive.indexOf_eq(tyvrepl._1, ov)
        val (repltyv, firstoccp) =
          if(replpos != -1) (tyvrepl._2(replpos), false)
          else {val repltyv = DefNewSig.newtyov(ov, tyvrepl._2); (repltyv, true)}
        val newtyvrepl =
          if (firstoccp) (ov :: tyvrepl._1, repltyv :: tyvrepl._2)
          else tyvrepl
        // Searches by reference equality on the variable and exact equality on the flag. The code
        // treats position 0 as "no entry"; the same position is then used with Basicfuns.get and
        // set.
        val pos = Primitive.position_test(
          (x: ((TyOv, Boolean), Cont)) => (x._1._1 eq repltyv) && x._1._2 == firstoccp,
          tycont.tyovpart
        )
        if (pos > 0) {
          val (repltyvfirstoccp, restcont) = Basicfuns.get(pos, tycont.tyovpart)
          val newcont =
            // With no types left, the subtree is an ordinary continuation, so the term stack is
            // processed next. With more types left, the subtree must itself be an Mtypecont, which
            // the cast assumes.
            if (restinsts.isEmpty)
              restcont.mdel_cont(termstack, sim, mvrepl, newtyvrepl, afcts)
            else
              MtermFct.mdel_tycont(
                restcont.asInstanceOf[Mtypecont],
                restinsts,
                termstack,
                sim,
                mvrepl,
                newtyvrepl,
                afcts
              )
          // Pruning keeps the index free of dead branches: an empty child is removed rather than
          // stored, so callers can in turn test this node with emptycontp.
          if (newcont.emptycontp)
            Mtypecont(
              tycont.tycopart,
              ListFct.remove_element(pos, tycont.tyovpart)
            )
          else
            Mtypecont(
              tycont.tycopart,
              Basicfuns.set(pos, (repltyvfirstoccp, newcont), tycont.tyovpart)
            )
        } else tycont
      }
      case TyAp(tyco, typeargs) => {
        // No subtree for this type constructor means the rule was never stored under it, so the
        // node is returned unchanged.
        tycont.tycopart.get(tyco) match {
          case None => tycont
          case Some(restcont) => {
            // Example: tyinsts = [map(α,β), γ] with tyco map gives new_tyinsts = [α, β, γ], so
            // nested type arguments are consumed before the sibling γ.
            val new_tyinsts = typeargs ::: restinsts
            val cont =
              if (new_tyinsts.isEmpty)
                restcont.mdel_cont(termstack, sim, mvrepl, tyvrepl, afcts)
              else {
                // Further types can only be consumed by a type node, so any other continuation
                // here is reported as a type error instead of being silently skipped.
                if (!restcont.mtypecontp)
                  throw Typeerror(List(Prettyprint.lformat("mdel_tycont non typecont")))
                MtermFct.mdel_tycont(
                  restcont.asInstanceOf[Mtypecont],
                  new_tyinsts,
                  termstack,
                  sim,
                  mvrepl,
                  tyvrepl,
                  afcts
                )
              }
            if (cont.emptycontp)
              Mtypecont(tycont.tycopart.-(tyco), tycont.tyovpart)
            else Mtypecont(tycont.tycopart.+((tyco, cont)), tycont.tyovpart)
          }
        }
      }
    }
  }

  def create_new_empty_mterm():Mterm = Mterm(Map(),Nil,LongMap())

  /**
   * Returns the operator at the head of a constant or of a single application, for example f in
   * f(x, y). It fails for any other shape, including a deeper curried application, and also when
   * inst_distincttypevarsp is non-empty.
   */
  def getop(ter:Expr):InstOp = {
    ter match {
      case op:InstOp => if(!op.inst_distincttypevarsp.isEmpty) throw Basicfuns.fail else op
      case Ap(fct:InstOp,_) => if(!fct.inst_distincttypevarsp.isEmpty) throw Basicfuns.fail else fct
      case _ => throw Basicfuns.fail
    }
  }
  /**
   * Returns the arguments of an application whose arguments are all variables, or Nil for a bare
   * operator; any other term fails. Callers use it to check that no variable is repeated across
   * both sides of an equation.
   */
  def getvarterms(ter:Expr):List[Expr] = {
    if(ter.opp) Nil
    else if(!ter.app || !ter.termlist.forall(_.xovp)) throw Basicfuns.fail
    else ter.termlist
  }
  /**
   * True only for an unconditional rule that has no side conditions, no antecedent conditions and
   * no extra variables, and whose result is false_op. Only such rules qualify for the triveq
   * tables.
   */
  def istrivsimp(predsim:Anysimpl): Boolean =
    predsim.sideConds.anteq.isEmpty && predsim.sideConds.antpred.isEmpty && predsim.sideConds.suceq.isEmpty && predsim.sideConds.sucpred.isEmpty && predsim.conditionlist.isEmpty && GlobalSig.false_op == predsim.predsimplfma && predsim.extravarlist.isEmpty

  /**
   * Inserts op1 ↦ (op2 ↦ csimpru) into a two-level association list. If op1 is absent, a new entry
   * is prepended. If op1 is present without op2, the pair is prepended to its inner list. If op1
   * already maps op2, the earlier rule wins and a warning names both rules. This relies on
   * assocsnd failing on a missing key.
   */
  def ins_triveq[A,B,C](op1:A,op2:B,csimpru:C,p_op_li:List[(A,List[(B,C)])]):List[(A,List[(B,C)])] =
    Basicfuns.orl(
      {
        val li = ListFct.assocsnd(op1, p_op_li)
        ListFct.set_assoc(
          op1,
          Basicfuns.orl(
            {
              val csimpru1 = ListFct.assocsnd(op2, li)
              // The warning is suppressed when GlobalOptions.runningUnderJenkins is set; the old
              // inner list li is kept unchanged.
              if(!GlobalOptions.runningUnderJenkins) println(Prettyprint.lformat("Warning: Ignoring rule~%~A~%because of rule~%~A~%", csimpru1, csimpru))
              li
            },
            (op2, csimpru) :: li
          ),
          p_op_li
        )
      },
      (op1, List((op2, csimpru))) :: p_op_li
    )

  /**
   * Inserts a trivial equation between two distinct operators into the association-list table. It
   * fails if the rule is not trivial, if both heads are the same operator, or if any variable
   * repeats across both sides. When op1's raw operator is not below op2's, the table is returned
   * unchanged.
   */
  def insert_triveq(ter1:Expr,ter2:Expr,predsim:Anysimpl,oldtriv:List[(Expr,List[(Expr,Csimprule)])]):List[(Expr,List[(Expr,Csimprule)])] = {
    if(istrivsimp(predsim)) {}
    else throw Basicfuns.fail
    val op1 = getop(ter1)
    val op2 = getop(ter2)
    if(op1 == op2 || Primitive.get_duplicates_eq(getvarterms(ter1):::getvarterms(ter2)) != Nil)
         throw Basicfuns.fail
    if(op1.rawop < op2.rawop) ins_triveq(op1,op2,predsim.csimprule,oldtriv)
    else oldtriv
  }

  /**
   * Indexes the equation ter1 = ter2 in the term index for ter1's type. A missing type starts from
   * an empty index, which is fresh when destr is set.
   */
  def inserteq(destr:Boolean,ter1:Expr,ter2:Expr,predsim:Anysimpl,sortmterm_map:Map[Type,Mterm],afcts:List[Op]):Map[Type,Mterm] = {
    val so = ter1.typ
    val oldmter = sortmterm_map.getOrElse(so,if (destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm)
    val newmter = MtermBasic.minsert(destr, oldmter, List(ter1,ter2), predsim, afcts, false)
    sortmterm_map.+((so,newmter))
  }

  /**
   * Map-based trivial-equation table, keyed by the smaller raw operator and then the larger one,
   * so each pair is stored once whichever side it appears on. For example, raw operators 7 on the
   * left and 3 on the right are stored under 3 ↦ 7. Failing here makes insert_eqant fall back to
   * the general index.
   */
  def insert_triveq_fail(ter1:Expr,ter2:Expr,simp:Anysimpl,oldtriv:Map[NumOp,Map[NumOp,Csimprule]]):Map[NumOp,Map[NumOp,Csimprule]] = {
    if(istrivsimp(simp)) {}
    else throw Basicfuns.fail
    val op1a = getop(ter1).rawop
    val op2a = getop(ter2).rawop
    if(op1a != op2a && Primitive.get_duplicates_eq(getvarterms(ter1) ::: getvarterms(ter2)) == Nil) {}
    else throw Basicfuns.fail
    val (op1,op2) =
      if(op1a < op2a) (op1a,op2a)
      else (op2a,op1a)
    val oldop1entry = oldtriv.getOrElse(op1,Map[NumOp,Csimprule]())
    val optoldsimp = oldop1entry.get(op2)
    // A rule already stored for the same pair wins. The new rule is dropped with a warning and the
    // table is returned as it was.
    if(optoldsimp.isEmpty) {}
    else {
         if(GlobalOptions.runningUnderJenkins) {}
         else println(Prettyprint.lformat("Warning: Ignoring rule~%~A~%because of rule~%~A~%", simp.csimprule, optoldsimp.get))
         return oldtriv
    }
    val newop1entry = oldop1entry + ((op2, simp.csimprule))
    oldtriv + ((op1, newop1entry))
  }

  /**
   * Inserts a predicate rule keyed by its raw head operator. The arguments are flattened across
   * curried applications by split_ap_flat. For an associative head, the first two arguments are
   * rebuilt into one application passed as theacargs, and only the remaining arguments go on the
   * term stack.
   */
  def insertpred(destr:Boolean,predfma:Expr,predsim:Anysimpl,prdcont_map:Map[Op,Cont],afcts:List[Op]):Map[Op,Cont] = {
    val (prd0,termli,_) = predfma.split_ap_flat
    val prd1 = prd0.rawop.asInstanceOf[Op]
    val itys = prd0.inst._2
    val assp = afcts.contains(prd1)
    val (termstack,theacargs) =
      if(assp) {val (aargs, restargs) = termli.splitAt(2)
                (restargs, List(ExprConstrs.mkopap(prd1, aargs)))}
      else (termli, Nil)
    // The default node depends on the head: a type node when it is instantiated with types, a
    // plain rule list when nothing is left to match, otherwise a term-index node.
    val old_cont = prdcont_map.getOrElse(prd1, if(itys != Nil) (new Mtypecont(Map(),Nil)) else
                                                 if(termstack == Nil) new Simplcont(Nil) else
                                                   new Mtermcont(if(destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm))
    val cont = if(itys == Nil) MtermBasic.mins_cont(destr,old_cont,termstack,predsim,(Nil,Nil),(Nil,Nil),afcts,theacargs,false)
               else if(old_cont.mtypecontp)
                    MtermBasic.mins_tycont(destr,old_cont.asInstanceOf[Mtypecont],itys,termstack,predsim,(Nil,Nil),(Nil,Nil),afcts,theacargs,true)
               else throw Usererror(List("Illegal non-mtypecont for polymorphic op in insertrew"))
    prdcont_map.+((prd1,cont))
  }

  /**
   * Replaces the innermost application of a curried term by theacarg while keeping the outer
   * argument lists. For example, f(a)(b) with theacarg t becomes t(b).
   */
  def substopt(cpl:Expr,theacarg:Expr):Expr = {
    if(cpl.fct.app) Ap(substopt(cpl.fct,theacarg),cpl.termlist)
    else theacarg
  }

  /**
   * Prepares the arguments of an associative head for insertion. It returns the remaining stack,
   * the single rebuilt first-two-argument term, and a flag telling whether any variable was
   * wrapped in OldXov. Variables are only wrapped when the rule has no side conditions, and only
   * top-level variables qualify: variables among the flattened arguments that do not occur inside
   * a non-variable argument.
   */
  def adjust_assoc_rwargs(prd1:InstOp,termli:List[Expr],cfcts:List[NumOp],nosideconds:Boolean):(List[Expr],List[Expr],Boolean) = {
    if(termli.isEmpty) (Nil,Nil,false)
    else {
      val (aargs, restargs) = termli.splitAt(2)
      if (!nosideconds) (restargs, List(ExprConstrs.mkap(prd1, aargs)),false)
      else {
        val commp = cfcts.contains(prd1)
        val flatargs = prd1.rawop.flatten_a_op(aargs)
        // Commutative head with no further arguments: every occurrence of a top variable is
        // wrapped. For example, flattened [x, y, f(x)] gives top variables [y] and the term [x,
        // OldXov(y), f(x)].
        if (commp && restargs.isEmpty) {
          val (varargs, nonvarargs) = flatargs.partitionType[Xov]
          // topvars is consumed one occurrence at a time inside the map, so a variable listed
          // twice gets both of its occurrences wrapped and no more.
          var topvars =
            varargs.filterNot(x => nonvarargs.exists(a => Primitive.contains_eq(a.free, x)))
          if (!topvars.isEmpty) {
            val adjflatargs =
              flatargs.map(arg =>
                if (topvars.contains(arg)) {
                  topvars = Primitive.remove(arg.asInstanceOf[Xov], topvars)
                  OldXov(arg.asInstanceOf[Xov])
                } else arg
              )
            val expr = prd1.mkassocterm(adjflatargs)
            return (restargs, List(expr), true)
          }
        } else if(commp) {val (varargs,nonvarargs) = flatargs.partitionType[Xov]
          val topvars = varargs.filterNot(x => nonvarargs.exists(a => Primitive.contains_eq(a.free,x)))
          // Sinks are top variables that occur exactly once among the flattened arguments. For
          // example, [x, x, y] gives sinks [y].
          val sinks = topvars.filter(x => topvars.count(_ eq x) == 1)
          // With more arguments on the stack, the last sink is left unwrapped and every other top
          // variable is wrapped. For example, sinks [x, y, z] give [OldXov(x), OldXov(y), z].
          if(!sinks.isEmpty) {var topvs = Primitive.remove(sinks.last,topvars)
                              val adjflatargs =
                                flatargs.map(arg =>
                                       if(topvs.contains(arg)) {topvs = Primitive.remove(arg.asInstanceOf[Xov],topvs); OldXov(arg.asInstanceOf[Xov])}
                                       else arg)
                              val expr = prd1.mkassocterm(adjflatargs)
                              return (restargs,List(expr),true)}}
        else {val (varargs,nonvarargs) = flatargs.partitionType[Xov]
              val topvars = varargs.filterNot(x => nonvarargs.exists(a => Primitive.contains_eq(a.free,x)))
              val sinks = topvars.filter(x => topvars.count(_ eq x) == 1)
              if(!sinks.isEmpty) {val adjflatargs = new ListBuffer[Expr]
                                // Non-commutative case: a sink is wrapped when it is followed
                                // directly by another sink, or when it is last and nothing else is
                                // stacked. The head is also wrapped if it is a sink and the stack
                                // is empty. For example, [x, y, g(z)] with an empty stack gives
                                // [OldXov(x), y, g(z)].
                                val opt = {var opt = false
                                           var rflatargs = flatargs
                                           if(sinks.contains(flatargs.head) && restargs.isEmpty) { adjflatargs += OldXov(flatargs.head.asInstanceOf[Xov]); opt = true; rflatargs = flatargs.tail }
                                           while(!rflatargs.isEmpty) {
                                             val rflatarg = rflatargs.head
                                             rflatargs = rflatargs.tail
                                             if(sinks.contains(rflatarg) && (if(rflatargs.isEmpty) restargs.isEmpty else sinks.contains(rflatargs.head))) {opt = true
                                                                                                                                                   adjflatargs += OldXov(rflatarg.asInstanceOf[Xov])}
                                             else adjflatargs += rflatarg}
                                           opt}
                                if(opt) {val expr = prd1.mkassocterm(adjflatargs.toList)
                                                     return (restargs,List(expr),true)}}}
        (restargs, List(ExprConstrs.mkap(prd1, aargs)),false)}
    }
  }

  /**
   * Same wrapping for one side of an equation with an associative head, except that variables free
   * on the other side never count as top variables. A commutative head wraps all top variables but
   * the last sink and needs at least one left to wrap. A non-commutative head needs two sinks and
   * wraps each sink directly followed by a sink. For example, [x, y, z] gives [OldXov(x),
   * OldXov(y), z].
   */
  def adjust_assoc_eqterm(fct:InstOp,flatargs:List[Expr],othertermvars:List[Xov],commp:Boolean):Option[Expr] = {
    val (varargs, nonvarargs) = flatargs.partitionType[Xov]
    val topvars =
      varargs.filterNot(x =>
                          Primitive.contains_eq(othertermvars,x) || nonvarargs.exists(a => Primitive.contains_eq(a.free, x))
                        )
    val sinks = topvars.filter(x => topvars.count(_ eq x) == 1)
    if (sinks.isEmpty) None
    else if (commp) {
      var rtopvars = Primitive.remove(sinks.last, topvars)
      if (rtopvars.isEmpty) None
      else {
        val adjflatargs =
          flatargs.map(arg =>
            if (rtopvars.contains(arg)) {
              rtopvars = Primitive.remove(arg.asInstanceOf[Xov], rtopvars)
              OldXov(arg.asInstanceOf[Xov])
            } else arg
          )
        Some(fct.mkassocterm(adjflatargs))
      }
    }
    else if (sinks.tail.isEmpty) None
    else {
      var opt = false
      val adjflatargs = new ListBuffer[Expr]
      var rflatargs = flatargs
      while (!rflatargs.isEmpty) {
        val rflatarg = rflatargs.head
        rflatargs = rflatargs.tail
        if (
          Primitive.contains_eq(sinks, rflatarg) && rflatargs != Nil && Primitive
            .contains_eq(sinks, rflatargs.head)
        ) {
          opt = true
          adjflatargs += OldXov(rflatarg.asInstanceOf[Xov])
        } else adjflatargs += rflatarg
      }
      if (opt) Some(fct.mkassocterm(adjflatargs.toList)) else None
    }
  }

  /**
   * Returns two variants of the equation: the first for indexing it left-to-right, the second for
   * indexing it right-to-left, as insert_eqant uses them. If either side could be adjusted, both
   * variants are the same adjusted equation. Otherwise a special case for binary associative heads
   * over distinct variables applies, and in every other case psi1 is returned twice.
   */
  def adjust_assoc_eqarg(psi1:Expr,psi2:Expr,afcts:List[Op],cfcts:List[Op]):(Expr,Expr) = {
    val ter1 = psi1.term1
    val ter2 = psi1.term2
    val optassfct1 = if(ter1.app && ter1.fct.instopp && Primitive.contains_eq(afcts,ter1.fct.rawop))
                       Some(ter1.fct.asInstanceOf[InstOp])
                     else None
    val (act1,flatargs1) = if(!optassfct1.isEmpty) (Primitive.contains_eq(cfcts,optassfct1.get.rawop),
                                                    optassfct1.get.rawop.flatten_a_op(ter1.termlist))
                           else (false, List(ter1))
    val optassfct2 = if(ter2.app && ter2.fct.opp && Primitive.contains_eq(afcts,ter2.fct.rawop))
                       Some(ter2.fct.asInstanceOf[InstOp])
                     else None
    val (act2,flatargs2) = if(!optassfct2.isEmpty) (Primitive.contains_eq(cfcts,optassfct2.get.rawop),
                                                    optassfct2.get.rawop.flatten_a_op(ter2.termlist))
                           else (false, List(ter2))
    val optter1 = if(!optassfct1.isEmpty) adjust_assoc_eqterm(optassfct1.get,flatargs1,ter2.free,act1)
                  else None
    val optter2 = if(!optassfct2.isEmpty) adjust_assoc_eqterm(optassfct2.get,flatargs2,ter1.free,act2)
                  else None
    if(!optter1.isEmpty || !optter2.isEmpty) {
      val reseq = FormulaPattern.Eq(if(optter1.isEmpty) ter1 else optter1.get,if(optter2.isEmpty) ter2 else optter2.get)
      (reseq,reseq)
    }
    else if(!optassfct1.isEmpty && flatargs1.length == 2 && flatargs2.length == 2 && flatargs1(0).xovp && flatargs1(1).xovp && flatargs2(0).xovp && flatargs2(1).xovp && (flatargs1(0) != flatargs1(1)) && (flatargs2(0) != flatargs2(1))) {
      // For f(x, y) = g(x, z), the shared variable x is wrapped on the left in the first variant,
      // f(OldXov(x), y) = g(x, z). It is wrapped on the right in the second variant, f(x, y) =
      // g(OldXov(x), z). In each orientation the occurrence in the side indexed first is the one
      // wrapped.
      if(flatargs1(0) == flatargs2(0) && flatargs1(1) != flatargs2(1)) {
        val reseq1 = FormulaPattern.Eq(Ap(ter1.fct,List(OldXov(flatargs1(0).asInstanceOf[Xov]),flatargs1(1))),
                                       Ap(ter2.fct,List(flatargs1(0),flatargs2(1))))
        val reseq2 = FormulaPattern.Eq(Ap(ter1.fct,flatargs1),
                                       Ap(ter2.fct,List(OldXov(flatargs1(0).asInstanceOf[Xov]),flatargs2(1))))
        (reseq1,reseq2)
      }
      else if(flatargs1(1) == flatargs2(1) && flatargs1(0) != flatargs2(0)) {
        val reseq1 = FormulaPattern.Eq(Ap(ter1.fct,List(flatargs1(0),OldXov(flatargs1(1).asInstanceOf[Xov]))),
                                       Ap(ter2.fct,List(flatargs2(0),flatargs1(1))))
        val reseq2 = FormulaPattern.Eq(Ap(ter1.fct,flatargs1),
                                       Ap(ter2.fct,List(flatargs2(0),OldXov(flatargs1(1).asInstanceOf[Xov]))))
        (reseq1,reseq2)
      }
      else (psi1,psi1)
    }
    else (psi1,psi1)
  }

  /**
   * The main insertion step for rewrite and predicate rules, keyed by raw operator, so all type
   * instances share one entry. Polymorphic instances are distinguished inside an Mtypecont. A new
   * monomorphic entry is a Bothcont, so both a rule with an empty stack and one with arguments can
   * be stored under the same operator.
   */
  def insertrew(destr:Boolean,prd1:InstOp,termli:List[Expr],n:Int,predsim:Predsimpl,prdcont_map:Map[NumOp,Cont],afcts:List[Op],cfcts:List[NumOp],nosideconds:Boolean):Map[NumOp,Cont] = {
    val itys = prd1.inst._2
    val assp = afcts.contains(prd1.rawop)
    val (termstack,theacargs,_) =
      // The third result of adjust_assoc_rwargs, whether any variable was wrapped, is not needed
      // here.
      if(assp) adjust_assoc_rwargs(prd1,termli,cfcts,nosideconds)
      else
        (termli, Nil, false)
    val old_cont = prdcont_map.getOrElse(prd1.rawop, if(itys != Nil) (new Mtypecont(Map(),Nil)) else if(destr) Bothcont(Nil,MtermFct.create_new_empty_mterm()) else (Bothcont(Nil,MtermFct.empty_mterm)))
    val cont = if (itys == Nil) MtermBasic.mins_cont(destr, old_cont, termstack, predsim, (Nil, Nil), (Nil, Nil), afcts, theacargs, true)
               else if(old_cont.mtypecontp)
                 MtermBasic.mins_tycont(destr, old_cont.asInstanceOf[Mtypecont], itys, termstack, predsim, (Nil, Nil), (Nil, Nil), afcts, theacargs, true)
               else throw Usererror(List("Illegal non-mtypecont for polymorphic op in insertrew"))
    prdcont_map.+((prd1.rawop,cont))
  }

  /**
   * Indexes the terms termli in the term index for the type of the first term; the list must be
   * non-empty.
   */
  def insertmodfunrew(destr:Boolean,termli:List[Expr],predsim:Anysimpl,typemterm_map:Map[Type,Mterm],afcts:List[Op]):Map[Type,Mterm] = {
    val ty = termli.head.typ
    val old_mterm = typemterm_map.getOrElse(ty,if (destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm)
    val new_mterm = MtermBasic.minsert(destr, old_mterm, termli, predsim, afcts, false)
    typemterm_map.+((ty,new_mterm))
  }

  /**
   * Builds n+1 nodes: a rule list first, then one term-index node for each further position. For n
   * = 1 with assp set, the second node is also a rule list. For example, n = 3 without assp gives
   * [Simplcont, Mtermcont, Mtermcont, Mtermcont], and with assp gives [Simplcont, Simplcont,
   * Mtermcont, Mtermcont].
   */
  def make_cont_list(destr:Boolean,n:Int,assp:Boolean):List[Cont] = {
    if(n == 0) List(new Simplcont(Nil))
    else if(n == 1) List(new Simplcont(Nil),
                         if(assp) new Simplcont(Nil)
                         else (if(destr) new Mtermcont(MtermFct.create_new_empty_mterm())
                               else new Mtermcont(MtermFct.empty_mterm)))
    else make_cont_list(destr,n-1,assp) :+ (if(destr) new Mtermcont(MtermFct.create_new_empty_mterm())
                     else new Mtermcont(MtermFct.empty_mterm))
  }

  /**
   * Deletes below the operator part of a term index. A missing operator throws the failure, which
   * mdel turns into "index unchanged". The operator's key is dropped once its continuation becomes
   * empty.
   */
  def mdelopp(fct1:NumOp,insttys:List[Type],csimpru:Csimprule,fctpar:Map[NumOp,Cont],termstack:List[Expr],mvrepl:(List[Xov],List[Xov]),tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op]):Map[NumOp,Cont] = {
    val opt_cont = fctpar.get(fct1)
    if(opt_cont.isEmpty)
      throw Basicfuns.fail
    val cont = opt_cont.get
    val new_cont = if(insttys == Nil)
                     cont.mdel_cont(termstack,csimpru,mvrepl,tyvrepl,afcts)
                   else if(cont.mtypecontp)
                     MtermFct.mdel_tycont(cont.asInstanceOf[Mtypecont],insttys,termstack,csimpru,mvrepl,tyvrepl,afcts)
                   else throw Typeerror(List("mdelopp non typecont"))
    if(new_cont.emptycontp)
      fctpar.-(fct1)
    else
      fctpar.+((fct1,new_cont))
  }

  /**
   * Deletes below the variable part. Each entry is keyed by an index variable and two flags:
   * whether the variable occurs only once, and whether it is a numeric variable. mvrepl pairs rule
   * variables (first list) with the index variables they were matched to (second list), so a
   * repeated rule variable must follow the same index variable.
   */
  def mdelvp(var1:Xov,functposp:Boolean,csimpru:Csimprule,varpar:List[((Xov,(Boolean,Boolean)),Cont)],termstack:List[Expr],mvrepl:(List[Xov],List[Xov]),tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op],nump:Boolean):List[((Xov,(Boolean,Boolean)),Cont)] = {
    val (fstmvrepl,sndmvrepl) = mvrepl
    // Adding 1 maps indexOf_eq's -1 to 0, the "not seen yet" case. A value k > 0 means the partner
    // is at index k-1 of the second list.
    val replpos = Primitive.indexOf_eq(fstmvrepl,var1) + 1
    // A variable counts as occurring once when it does not reappear anywhere in the rest of the
    // stack.
    val xsinglep = !termstack.exists(t => Primitive.contains_eq(t.vars,var1))
    if(0 == replpos) {
      // First occurrence: the entry must agree on both flags and have the very same type object,
      // and its index variable must not already be claimed by another rule variable. posfail_if
      // fails when no entry fits.
      val pos = Primitive.posfail_if((x: ((Xov,(Boolean,Boolean)),Cont)) => {val ((_,mxsinglep),_) = x
                                           xsinglep == mxsinglep._1 && nump == mxsinglep._2 && (x._1._1.typ eq var1.typ) && !Primitive.contains_eq(sndmvrepl,x._1._1)},
                                     varpar)
      val ((mv1,_),thecont) = Basicfuns.get(pos,varpar)
      val newmvrepl = (var1::fstmvrepl,mv1::sndmvrepl)
      // In function position the variable's type is consumed through the type node; anywhere else
      // a type node is a type error.
      val cont =  if(functposp) 
                         if(thecont.mtypecontp) 
                           MtermFct.mdel_tycont(thecont.asInstanceOf[Mtypecont],List(var1.typ),termstack,csimpru,newmvrepl,tyvrepl,afcts) 
                         else throw Typeerror(List("mdelvp: non typecont for variable "+var1.xovsym.name+" in function position"))
                  else if(thecont.mtypecontp) throw Typeerror(List("mdelvp: typecont for variable "+var1.xovsym.name))
                  else thecont.mdel_cont(termstack,csimpru,newmvrepl,tyvrepl,afcts)
      if(cont.emptycontp) ListFct.remove_element(pos,varpar)
      else Basicfuns.set(pos,((mv1,(xsinglep,nump)),cont),varpar)
    }
    else {val mv1 = sndmvrepl(replpos-1)
          val pos = Primitive.posfail_if((x: ((Xov,(Boolean,Boolean)),Cont)) => {val ((_,mxsinglep),_) = x
                                               !mxsinglep._1 && mxsinglep._2 == nump && (x._1._1 eq mv1)},
                                         varpar)
          val thecont = Basicfuns.get(pos,varpar)._2
          val cont = if(functposp)
                       if(thecont.mtypecontp) MtermFct.mdel_tycont(thecont.asInstanceOf[Mtypecont],List(var1.typ),termstack,csimpru,mvrepl,tyvrepl,afcts)
                       else throw Typeerror(List("mdelvp: non typecont for variable "+var1.xovsym.name+" in function position"))
                     else if(thecont.mtypecontp) throw Typeerror(List("mdelvp: typecont for variable "+var1.xovsym.name))
                     else thecont.mdel_cont(termstack,csimpru,mvrepl,tyvrepl,afcts)
          if(cont.emptycontp) ListFct.remove_element(pos,varpar)
          else Basicfuns.set(pos,((mv1,(false,nump)),cont),varpar)}
  }

  /**
   * Deletes below the application part, keyed by argument count. For example, f(a, b) is looked up
   * under 2, and its head is deleted in function position. For an associative head the arguments
   * are not pushed onto the stack, because insertion kept them aside as the rebuilt
   * first-two-argument term.
   */
  def mdelapp(fctterm1:Ap,csimpru:Csimprule,appar:LongMap[Mterm],termstack:List[Expr],mvrepl:(List[Xov],List[Xov]),tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op]):LongMap[Mterm] = {
    val fct1 = fctterm1.fct
    val termli = fctterm1.termlist
    val n = termli.length
    val opt_mter = appar.get(n)
    if(opt_mter.isEmpty)
      throw Basicfuns.fail
    val mter = opt_mter.get
    val new_mter = mter.mdel(fct1,csimpru,if(fct1.instopp && afcts.contains(fct1.rawop)) termstack else termli:::termstack,mvrepl,tyvrepl,afcts,true)
    if(new_mter.emptymtermp) appar.-(n)
    else appar.+((n,new_mter))
  }

  /**
   * Association-list counterpart of deleting a trivial equation. It orders the pair by raw
   * operator and removes the entry only if the stored rule equals csimpru. It drops op1's entry
   * when it held just that pair. Any failure leaves the table unchanged.
   */
  def delete_triveq[A](ter1:Expr,ter2:Expr,csimpru:A,p_op_li:List[(Expr,List[(Expr,A)])]):List[(Expr,List[(Expr,A)])] =
    Basicfuns.orl({val op1a = MtermFct.getop(ter1)
                   val op2a = MtermFct.getop(ter2)
                   if(op1a != op2a) {}
                   else throw Basicfuns.fail
                   val (op1,op2) =
                     if(op1a.rawop < op2a.rawop) (op1a,op2a)
                     else (op2a,op1a)
                   val op_li = Primitive.assoc(op1,p_op_li)
                   val li = op_li._2
                   val pa = Primitive.assoc(op2,li)
                   if(csimpru == pa._2) {}
                   else throw Basicfuns.fail
                   if(li.length == 1) Primitive.remove(op_li,p_op_li)
                   else ListFct.set_assoc(op1, Primitive.remove(pa, li), p_op_li) },
                  p_op_li )

  /**
   * Inverse of inserteq: deletes the equation from its type's index, drops the type's key when the
   * index becomes empty, and leaves a missing type alone.
   */
  def deleteeq(ter1:Expr,ter2:Expr,csimpru:Csimprule,typemterm_map:Map[Type,Mterm],afcts:List[Op]):Map[Type,Mterm] = {
    val ty = ter1.typ
    typemterm_map.get(ty) match {
      case Some(old_mterm) => {val new_mterm = old_mterm.mdelete(List(ter1,ter2),csimpru,afcts)
                               if(new_mterm.emptymtermp) typemterm_map.-(ty)
                               else typemterm_map.+((ty,new_mterm))}
      case None => typemterm_map
    }
  }

  /**
   * Inverse of insertpred: for an associative head the first two arguments are skipped, matching
   * how insertion kept them aside. A node kind that does not fit the instantiation is a type
   * error.
   */
  def deletepred(predfma:Expr,csimpru:Csimprule,prdcont_map:Map[Op,Cont],afcts:List[Op]):Map[Op,Cont] = {
    val (ins,termli,_) = predfma.split_ap_flat
    val prd1 = ins.rawop.asInstanceOf[Op]
    val tyinst = ins.inst._2
    val assp = afcts.contains(prd1)
    val termstack = if(assp) termli.drop(2) else termli
    prdcont_map.get(prd1) match {
      case Some(old_cont) => {
                              val cont = if(tyinst == Nil)
                                if(old_cont.mtypecontp) throw Typeerror(List("Unexpected mtypecont in deleterew"))
                                else old_cont.mdel_cont(termstack,csimpru,(Nil,Nil),(Nil,Nil),afcts)
                              else if(old_cont.mtypecontp)
                                mdel_tycont(old_cont.asInstanceOf[Mtypecont],tyinst,termstack,csimpru,(Nil,Nil),(Nil,Nil),afcts)
                              else throw Typeerror(List("Unexpected non-mtypecont in deleterew"))
                             if(cont.emptycontp) prdcont_map.-(prd1)
                             else prdcont_map.+((prd1,cont))}
      case None => prdcont_map
    }
  }

  /**
   * Inverse of insertrew, looked up by raw operator. Type instances select the type-node path, so
   * deleting a polymorphic rule needs the same instantiation used when it was inserted.
   */
  def deleterew(predfma:Expr,csimpru:Csimprule,prdcont_map:Map[NumOp,Cont],afcts:List[Op]):Map[NumOp,Cont] = {
    val (prd1,termli,_) = predfma.split_ap_flat
    val assp = Primitive.contains_eq(afcts,prd1.rawop)
    val termstack = if(assp) termli.drop(2) else termli
    prdcont_map.get(prd1.rawop) match {
      case Some(old_cont) => {
                              val tyinst = prd1.inst._2
                              val cont = if(tyinst == Nil)
                                if(old_cont.mtypecontp) throw Typeerror(List("Unexpected mtypecont in deleterew"))
                                else old_cont.mdel_cont(termstack,csimpru,(Nil,Nil),(Nil,Nil),afcts)
                              else if(old_cont.mtypecontp)
                                mdel_tycont(old_cont.asInstanceOf[Mtypecont],tyinst,termstack,csimpru,(Nil,Nil),(Nil,Nil),afcts)
                              else throw Typeerror(List("Unexpected non-mtypecont in deleterew"))
                              if(cont.emptycontp) prdcont_map.-(prd1.rawop)
                              else prdcont_map.+((prd1.rawop,cont))}
      case None => prdcont_map
    }
  }

  /**
   * Sorts rules by algebraic kind, with each rule going into the first kind in the fixed order
   * that recognises it. Each kind's results are deduplicated through Primitive.adjoin.
   */
  def create_acilist(seqflist:List[SeqWithFeatures]):(ACIList,List[SeqWithFeatures]) = {
    def adjoinAll[T](xs: List[T]): List[T] =
      xs.foldLeft(List.empty[T])((acc, x) => Primitive.adjoin(x, acc))

    // splits off the rules of one kind; the rest is tried for the next kinds
    def pick[T](xs: List[SeqWithFeatures])(f: SeqWithFeatures => Option[T]): (List[T], List[SeqWithFeatures]) = {
      val (hit,miss) =  xs.partition(f(_).isDefined)
      (adjoinAll(hit.flatMap(f(_))), miss)
    }

    val (assocs, r1) = pick(seqflist)(_.optget_assocrule)
    val (comms, r2) = pick(r1)(_.optget_commrule)
    val (ids, r3) = pick(r2)(_.seq.optget_idseq)
    val (cancellatives, r4) = pick(r3)(_.seq.optget_cancellativeseq)
    val (reflexives, r5) = pick(r4)(_.seq.optget_reflexiveseq)
    val (absorbers, r6) = pick(r5)(_.seq.optget_absorberseq)
    val (injectives, r7) = pick(r6)(_.seq.optget_injectiveseq)
    val (symmetrics, _) = pick(r7)(_.seq.optget_symmetricseq)
    // only assoc and comm rules are removed from the remaining rules
    (ACIList( assocs, comms, ids, cancellatives, absorbers, reflexives, injectives, symmetrics), r2)
  }

  /**
   * Structural equality in which every equation may also match its rotated form, recursing through
   * connectives and quantifiers. For example, a = b ∧ p equals b = a ∧ p. Quantifiers must bind
   * the same variable objects in the same order.
   */
  def equal_mod_eqrot(phi1:Expr,phi2:Expr):Boolean =
    phi1 match {
      case FormulaPattern.Eq(_,_) => phi2.eqp && (phi1.rotatedEq == phi2 || phi1 == phi2)
      case FormulaPattern.Con(a,b) => phi2.conp && equal_mod_eqrot(a,phi2.fma1) && equal_mod_eqrot(b,phi2.fma2)
      case FormulaPattern.Dis(a,b) => phi2.disp && equal_mod_eqrot(a,phi2.fma1) && equal_mod_eqrot(b,phi2.fma2)
      case FormulaPattern.Imp(a,b) => phi2.impp && equal_mod_eqrot(a,phi2.fma1) && equal_mod_eqrot(b,phi2.fma2)
      case FormulaPattern.Equiv(a,b) => phi2.equivp && equal_mod_eqrot(a,phi2.fma1) && equal_mod_eqrot(b,phi2.fma2)
      case FormulaPattern.Neg(a) => phi2.negp && equal_mod_eqrot(a,phi2.fma)
      case All(vl,fma) => phi2.allp && Primitive.list_equals_eq(vl,phi2.vl) && equal_mod_eqrot(fma,phi2.fma)
      case Ex(vl,fma) => phi2.exp && Primitive.list_equals_eq(vl,phi2.vl) && equal_mod_eqrot(fma,phi2.fma)
      case _ => phi1 == phi2
    }

  /**
   * Decides whether an equation rule maps to itself under a renaming of variables that swaps its
   * two sides, so that only one orientation needs indexing. For example, f(x) = f(y) ↔ x = y:
   * matching binds x to y, renaming y to x turns f(y) into f(x), and swapping x and y in x = y
   * gives y = x, equal up to rotation. Any non-variable binding, unmatched remainder or clash
   * rejects the rule.
   */
  def symmetric_eqrule(psi1:Expr,psi2:Expr):Boolean = {
    val t1 = psi1.term1
    val t2 = psi1.term2
    val mt = t1.acmtch_expr(t2,Map(),Map())
    mt match { case Some((m,n)) if n.isEmpty && !m.exists(x => !x._2.xovp) =>
                 val mtli = m.toList
                 val ren = mtli.filter(x => x._1 ne x._2)
                 val vli = Primitive.fsts(ren)
                 val rvli = Primitive.snds(ren).map(_.asInstanceOf[Xov])
                 // The renaming must be injective, and the renamed variables must not already
                 // occur in t2, or the swap would not be a proper renaming.
                 if(Primitive.has_duplicates(rvli) || !Primitive.disjoint_eq(vli,t2.free)) false
                 else {
                   val inst = t2.replace(rvli,vli,false)
                   if(inst == t1 &&
                      equal_mod_eqrot(psi2,psi2.replace(vli:::rvli,rvli:::vli,false)))
                     true
                   else false}
               case _ => false}
  }
}

/**
 * Rule-level insert and delete operations on a Simpllist. Each returns an updated copy built with
 * copy(...), so the receiver is left as it was.
 */
trait MtermFctSimpllist { this: Simpllist =>

  /**
   * Classifies one simplifier sequent and inserts it. The antecedent gives the conditions. The
   * succedent's first formula, if it is an implication, gives side conditions from its premise's
   * conjuncts: equations, predicates, negated equations and negated predicates. Every free
   * variable of the sequent must occur in the matched side or the premise, or insertion fails and
   * the rule is reported as bogus.
   */
  def insert_simplifierrule(destr:Boolean,seqf:SeqWithFeatures):Simpllist = {
    val seq = seqf.seq
    val vars = seq.free
    val condli = seq.ant
    val phi = seq.suc.head
    val phis = if(phi.impp) phi.fma1.split_conjunction else Nil
    val (negli,nonnegli) = phis.partition(_.negp)
    val (eqli,predli) = nonnegli.partition(_.equp)
    val (negeqli,negpredli) = negli.map(_.fma).partition(_.equp)
    if(predli.exists(!_.predp) || negpredli.exists(!_.predp))
      throw Basicfuns.fail
    val phisConds = SideConds(eqli,predli,negeqli,negpredli)
    val (psi,sidevars) = if(phi.impp) (phi.fma2,phi.fma1.free) else (phi,Nil)
    val afcts = Primitive.fsts(acilist.afcts)
    val cfcts = Primitive.fsts(acilist.cfcts)
    var thesimplli:Simpllist = this
    // Rules without any conditions or side conditions may use associative-commutative variable
    // wrapping and symmetric-rule detection later on.
    val nosideconds = condli.isEmpty && phis.isEmpty
    psi match {
      case FormulaPattern.Equiv(psi1,psi2) =>
        if(!Primitive.subsetp_eq(vars,Primitive.detunion_eq(psi1.free,if(phi.impp) phi.fma1.free else Nil)))
          throw Basicfuns.fail
        thesimplli = thesimplli.insert_equivrule(vars,destr,seqf,psi1,psi2,phisConds,condli,afcts,cfcts,nosideconds)
      case FormulaPattern.Eq(term1,term2) =>
        // An equation rule accepts only the ls or s feature, with ls preferred when both are
        // present; any other feature set is reported on stderr and fails.
        val feature =
          if(seqf.features.contains("ls")) "ls"
          else if(seqf.features.contains("s")) "s"
          else {System.err.println("Illegal simp features " + seqf.features + " for " + Prettyprint.xpp(seqf.seq))
                throw Basicfuns.fail}
        val cseq = new Csimpseqwithfeature(seq,feature)
        if(!Primitive.subsetp_eq(vars,Primitive.detunion_eq(psi.term1.free,sidevars)))
          throw Basicfuns.fail
        // The matched side must satisfy fcttermp, or be a bare operator when the rule has no
        // conditions at all.
        if(!(psi.term1.fcttermp || (psi.term1.opp && condli.isEmpty && phis.isEmpty)))
          throw Basicfuns.fail
        // Extra variables are those on the right but not the left. hasExtraVars also counts
        // sequent variables missing from the left that occur only in conditions.
        val extravars = Primitive.detdifference_eq(term2.free,term1.free)
        val hasExtraVars = extravars.nonEmpty || Primitive.detdifference_eq(vars,term1.free).nonEmpty
        thesimplli = thesimplli.insert_rewrite(destr,term1,
                                               MtermFct.Predsimp(phisConds,condli,term1,term2,false,cseq,extravars,hasExtraVars),
                                               afcts,cfcts,nosideconds)
      case FormulaPattern.Neg(psi1 @ FormulaPattern.Eq(_,_)) =>
        if(!Primitive.subsetp_eq(vars,Primitive.detunion_eq(psi1.free,sidevars)))
          throw Basicfuns.fail
        thesimplli = thesimplli.insert_equivrule(vars,destr,seqf,psi1,GlobalSig.false_op,phisConds,condli,afcts,cfcts,nosideconds)
      case FormulaPattern.Pred(_,_) =>
        if(!Primitive.subsetp_eq(vars,Primitive.detunion_eq(psi.free,sidevars)))
          throw Basicfuns.fail
        thesimplli = thesimplli.insert_equivrule(vars,destr,seqf,psi,GlobalSig.true_op,phisConds,condli,afcts,cfcts,nosideconds)
      case FormulaPattern.Neg(psi1 @ FormulaPattern.Pred(_,_)) =>
        if(!Primitive.subsetp_eq(vars,Primitive.detunion_eq(psi.free,sidevars)))
          throw Basicfuns.fail
        thesimplli = thesimplli.insert_equivrule(vars,destr,seqf,psi1,GlobalSig.false_op,phisConds,condli,afcts,cfcts,nosideconds)
      case _ => throw Basicfuns.fail
    }
    thesimplli
  }

  /**
   * Equality on booleans, used as the index key when the matched formula is not an application and
   * so has no operator of its own.
   */
  val booleqop:InstOp = new InstOp(GlobalSig.eq_rop,Type.mkfuntype(List(GlobalSig.bool_type,GlobalSig.bool_type),GlobalSig.bool_type))

  /**
   * Inserts a formula rule psi1 ↔ psi2 according to its features. s/ls stores it for both
   * antecedent and succedent, as/las only for the antecedent, ss/lss only for the succedent, and
   * ws/lws adds the conjunction and disjunction splitting rules. The stored feature keeps the
   * local flag. toponlyp is set for antecedent-only or succedent-only rules whose result is
   * neither true nor false.
   */
  def insert_equivrule(vars:List[Xov],destr:Boolean,seqf:SeqWithFeatures,psi1:Expr,psi2:Expr,phi:SideConds,condli:List[Expr],afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val extravars0 = Primitive.detdifference_eq(psi2.free,psi1.free)
    val hasExtraVars = extravars0.nonEmpty || Primitive.detdifference_eq(vars,psi1.free).nonEmpty
    val local = seqf.features.exists(x => SeqWithFeatures.localsimpfeatures.contains(x))
    var thesimplli:Simpllist = this
    val full = seqf.features.contains("s") || seqf.features.contains("ls")
    if(full || seqf.features.contains("as") || seqf.features.contains("las")) {
      val feature = if(full) (if(local) "ls" else "s") else (if(local) "las" else "as")
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      if(psi1.eqp) {
        val optpsi1 = if(nosideconds) MtermFct.adjust_assoc_eqarg(psi1,psi2,afcts,cfcts) else (psi1,psi1)
        // Symmetric rules, such as an equation between two variables, are indexed in one
        // orientation only, and only when the rule is unconditional.
        val symmetric = nosideconds && (psi1.term1.xovp && psi1.term2.xovp || psi2.eqp && MtermFct.symmetric_eqrule(psi1,psi2))
        thesimplli = thesimplli.insert_eqant(destr,symmetric,if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,optpsi1,
                                             MtermFct.Predsimp(phi,condli,psi1,psi2,!full && !List(GlobalSig.true_op,GlobalSig.false_op).contains(psi2),cseq,extravars0,hasExtraVars),
                                             afcts,cfcts,nosideconds)
      }
      else {
        if(!psi1.oppredp) throw Basicfuns.fail
        thesimplli = thesimplli.insert_predant(destr,
                                               MtermFct.Predsimp(phi,condli,psi1,psi2,!full && !List(GlobalSig.true_op,GlobalSig.false_op).contains(psi2),cseq,extravars0,hasExtraVars),
                                               afcts,cfcts,nosideconds)
      }
    }
    if(full || seqf.features.contains("ss") || seqf.features.contains("lss")) {
      val feature = if(full) (if(local) "ls" else "s") else (if(local) "lss" else "ss")
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      if(psi1.eqp) {
        val optpsi1 = if(nosideconds) MtermFct.adjust_assoc_eqarg(psi1,psi2,afcts,cfcts) else (psi1,psi1)
        val symmetric = nosideconds && (psi1.term1.xovp && psi1.term2.xovp || psi2.eqp && MtermFct.symmetric_eqrule(psi1,psi2))
        thesimplli = thesimplli.insert_eqsuc(destr,symmetric,if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,optpsi1,
                                             MtermFct.Predsimp(phi,condli,psi1,psi2,!full && !List(GlobalSig.true_op,GlobalSig.false_op).contains(psi2),cseq,extravars0,hasExtraVars),
                                             afcts,cfcts,nosideconds)
      }
      else {
        if(!psi1.predp) throw Basicfuns.fail
        thesimplli = thesimplli.insert_predsuc(destr,
                                               MtermFct.Predsimp(phi,condli,psi1,psi2,!full && !List(GlobalSig.true_op,GlobalSig.false_op).contains(psi2),cseq,extravars0,hasExtraVars),
                                               afcts,cfcts,nosideconds)
      }
    }
    if(seqf.features.contains("ws") || seqf.features.contains("lws")) {
      val feature = if(seqf.features.contains("ws")) "ws" else "lws"
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      // Weak rules need a conjunction or disjunction as the result. A predicate or equation with
      // any other result fails.
      if(psi1.predp && psi2.conp)
        thesimplli = thesimplli.insert_con_pred(destr,MtermFct.Predsimp(phi,condli,psi1,psi2,true,cseq,extravars0,hasExtraVars),psi2,afcts,cfcts,nosideconds)
      else if(psi1.eqp && psi2.conp) {
        val simp = MtermFct.Predsimp(phi,condli,psi1,psi2,true,cseq,extravars0,hasExtraVars)
        thesimplli = thesimplli.insert_con_eq(destr,simp,if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,psi2,afcts,cfcts,nosideconds)
      }
      else if(psi1.predp && psi2.disp) {
        val simp = MtermFct.Predsimp(phi,condli,psi1,psi2,psi2.disp,cseq,extravars0,hasExtraVars)
        thesimplli = thesimplli.insert_dis_pred(destr,simp,psi2,afcts,cfcts,nosideconds)
      }
      else {
        if(!psi1.eqp || !psi2.disp) throw Basicfuns.fail
        val simp = MtermFct.Predsimp(phi,condli,psi1,psi2,true,cseq,extravars0,hasExtraVars)
        thesimplli = thesimplli.insert_dis_eq(destr,simp,if(psi1.app) psi1.fct.asInstanceOf[InstOp] else booleqop,psi2,afcts,cfcts,nosideconds)
      }
    }
    thesimplli
  }

  /**
   * First tries the trivial-equation table, which fails for anything but an unconditional rule
   * between two distinct operators. Otherwise the equation is indexed under its equality operator,
   * once for a symmetric rule. For a non-symmetric rule it is indexed twice, with the reversed
   * orientation inserted first and its complex formula flipped to t2 = t1, so either side of a
   * goal equation can be matched first.
   */
  def insert_eqant(destr:Boolean,symmetric:Boolean,eqop:InstOp,optpsi1:(Expr,Expr),simp:Predsimpl,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist =
    Basicfuns.orl(copy(triveqant = MtermFct.insert_triveq_fail(optpsi1._1.term1,optpsi1._1.term2,simp,triveqant)),
                  if(symmetric)
                    copy(predant = MtermFct.insertrew(destr,eqop,List(optpsi1._1.term1,optpsi1._1.term2),2,simp,predant,afcts,cfcts,nosideconds))
                  else {
                    val list = List(optpsi1._1.term1,optpsi1._1.term2)
                    val list1 = List(optpsi1._2.term2,optpsi1._2.term1)
                    val psi1 = simp.predcomplexfma
                    copy(predant = MtermFct.insertrew(destr,eqop,list,2,simp,
                                                      MtermFct.insertrew(destr,eqop,list1,2,simp.copy(predcomplexfma = Exprfuns.mkeq(psi1.term2,psi1.term1)),
                                                                         predant,afcts,cfcts,nosideconds),
                                                      afcts,cfcts,nosideconds))
                  })

  /**
   * Succedent counterpart of insert_eqant, using triveqsuc and predsuc in the same two-step order.
   */
  def insert_eqsuc(destr:Boolean,symmetric:Boolean,eqop:InstOp,optpsi1:(Expr,Expr),simp:Predsimpl,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist =
    Basicfuns.orl(copy(triveqsuc = MtermFct.insert_triveq_fail(optpsi1._1.term1,optpsi1._1.term2,simp,triveqsuc)),
                  if(symmetric)
                    copy(predsuc = MtermFct.insertrew(destr,eqop,List(optpsi1._1.term1,optpsi1._1.term2),2,simp,predsuc,afcts,cfcts,nosideconds))
                  else {
                    val list = List(optpsi1._1.term1,optpsi1._1.term2)
                    val list1 = List(optpsi1._2.term2,optpsi1._2.term1)
                    val psi1 = simp.predcomplexfma
                    copy(predsuc = MtermFct.insertrew(destr,eqop,list,2,simp,
                                                      MtermFct.insertrew(destr,eqop,list1,2,simp.copy(predcomplexfma = Exprfuns.mkeq(psi1.term2,psi1.term1)),
                                                                         predsuc,afcts,cfcts,nosideconds),
                                                      afcts,cfcts,nosideconds))
                  })

  /**
   * Indexes the rule's complex formula in the antecedent predicate map under its flattened head
   * and arguments.
   */
  def insert_predant(destr:Boolean,simpl:Predsimpl,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val (prd1,termli,n) = simpl.predcomplexfma.split_ap_flat
    copy(predant = MtermFct.insertrew(destr,prd1,termli,n,simpl,predant,afcts,cfcts,nosideconds))
  }

  def insert_predsuc(destr:Boolean,simpl:Predsimpl,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val (prd1,termli,n) = simpl.predcomplexfma.split_ap_flat
    copy(predsuc = MtermFct.insertrew(destr,prd1,termli,n,simpl,predsuc,afcts,cfcts,nosideconds))
  }

  /**
   * Follows function types to their final result. For example, a → (b → bool) gives bool.
   */
  def finaltargettype(ty:Type):Type =
    ty match {
      case Funtype(_,tty) => finaltargettype(tty)
      case _ => ty
    }

  /**
   * A term whose head finally yields bool can stand as a formula, so it is indexed for both
   * antecedent and succedent. Any other term goes into the term rewrite map.
   */
  def insert_rewrite(destr:Boolean,complexter:Expr,rewsim:Predsimpl,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val (prd1,termli,n) = complexter.split_ap_flat
    if(finaltargettype(prd1.rawop.typ) eq GlobalSig.bool_type)
      copy(predant = MtermFct.insertrew(destr,prd1,termli,n,rewsim,predant,afcts,cfcts,nosideconds),
           predsuc = MtermFct.insertrew(destr,prd1,termli,n,rewsim,predsuc,afcts,cfcts,nosideconds))
    else copy(rewrite = MtermFct.insertrew(destr,prd1,termli,n,rewsim,rewrite,afcts,cfcts,nosideconds))
  }

  /**
   * For p ↔ a ∨ b, stores the whole rule for the succedent. For each disjunct it also stores an
   * antecedent rule from p to that disjunct, conditioned on the other disjuncts being false: their
   * negations become antecedent conditions and their positive forms succedent conditions. Extra
   * variables are narrowed to those in the chosen disjunct, and a disjunct is skipped if some
   * other disjunct is not a predicate, an equation or a negation of one of these.
   */
  def insert_dis_pred(destr:Boolean,simp:Predsimpl,psi2:Expr,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val psi2s = psi2.split_disjunction
    psi2s.foldLeft(insert_predsuc(destr,simp,afcts,cfcts,nosideconds))((simplli,apsi2) => {
      val restpsi2s = Primitive.remove_equal_once(apsi2,psi2s)
      val (negli1,nonnegli1) = restpsi2s.partition(_.negp)
      val (eqli1,predli1) = nonnegli1.partition(_.equp)
      val (negeqli1,negpredli1) = negli1.map(_.fma).partition(_.equp)
      if(predli1.forall(_.predp) && negpredli1.forall(_.predp)) {
        val conds = simp.sideConds
        simplli.insert_predant(destr,
                               simp.copy(sideConds = conds ::: SideConds(negeqli1,negpredli1,eqli1,predli1),
                                         predsimplfma = apsi2,
                                         toponlyp = false,
                                         extravarlist = Primitive.detintersection_eq(simp.extravarlist,apsi2.free)),
                               afcts,cfcts,false)
      }
      else simplli
    })
  }

  /**
   * Equation counterpart of insert_dis_pred. The whole rule goes into the succedent, and each
   * disjunct gets an antecedent rule conditioned on the others being false. The adjusted
   * associative variant is only reused when the disjunction has a single member.
   */
  def insert_dis_eq(destr:Boolean,simp:Predsimpl,eqop:InstOp,psi2:Expr,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val psi1 = simp.predcomplexfma
    val psi2s = psi2.split_disjunction
    val optpsi1 = if(nosideconds) MtermFct.adjust_assoc_eqarg(psi1,psi2,afcts,cfcts) else (psi1,psi1)
    psi2s.foldLeft(insert_eqsuc(destr,false,eqop,optpsi1,simp,afcts,cfcts,nosideconds))((simplli,apsi2) => {
      val restpsi2s = Primitive.remove_equal_once(apsi2,psi2s)
      val (negli1,nonnegli1) = restpsi2s.partition(_.negp)
      val (eqli1,predli1) = nonnegli1.partition(_.equp)
      val (negeqli1,negpredli1) = negli1.map(_.fma).partition(_.equp)
      if(predli1.forall(_.predp) && negpredli1.forall(_.predp)) {
        val optpsi = if(restpsi2s.isEmpty) optpsi1 else (psi1,psi1)
        val conds = simp.sideConds
        simplli.insert_eqant(destr,false,eqop,optpsi,
                             simp.copy(sideConds = conds ::: SideConds(negeqli1,negpredli1,eqli1,predli1),
                                       predsimplfma = apsi2,
                                       toponlyp = false,
                                       extravarlist = Primitive.detintersection_eq(simp.extravarlist,apsi2.free)),
                             afcts,cfcts,nosideconds)
      }
      else simplli
    })
  }

  /**
   * For t1 = t2 ↔ a ∧ b, stores the whole rule for the antecedent, then for each conjunct a
   * succedent rule conditioned on the other conjuncts holding. When the conjunction is its single
   * member, the reduced formula predsimplfma is used instead of the raw conjunct.
   */
  def insert_con_eq(destr:Boolean,simp:Predsimpl,eqop:InstOp,psi2:Expr,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val psi2s = psi2.split_conjunction
    val psi1 = simp.predcomplexfma
    val psi2red = simp.predsimplfma
    val optpsi1 = if(nosideconds) MtermFct.adjust_assoc_eqarg(psi1,psi2,afcts,cfcts) else (psi1,psi1)
    val symmetric = nosideconds && (psi1.term1.xovp && psi1.term2.xovp || psi2red.eqp && MtermFct.symmetric_eqrule(psi1,psi2red))
    psi2s.foldLeft(insert_eqant(destr,false,eqop,optpsi1,simp,afcts,cfcts,nosideconds))((simplli,apsi2) => {
      val restpsi2s = Primitive.remove_equal_once(apsi2,psi2s)
      val (negli1,nonnegli1) = restpsi2s.partition(_.negp)
      val (eqli1,predli1) = nonnegli1.partition(_.equp)
      val (negeqli1,negpredli1) = negli1.map(_.fma).partition(_.equp)
      val apsi2red = if(apsi2 eq psi2) psi2red else apsi2
      if(predli1.forall(_.predp) && negpredli1.forall(_.predp)) {
        val optpsi = if(restpsi2s.isEmpty) optpsi1 else (psi1,psi1)
        val conds = simp.sideConds
        simplli.insert_eqsuc(destr,symmetric,eqop,optpsi,
                             simp.copy(sideConds = conds ::: SideConds(eqli1,predli1,negeqli1,negpredli1),
                                       predsimplfma = apsi2red,
                                       toponlyp = false,
                                       extravarlist = Primitive.detintersection_eq(simp.extravarlist,apsi2red.free)),
                             afcts,cfcts,nosideconds)
      }
      else simplli
    })
  }

  /**
   * Predicate counterpart of insert_con_eq: the whole rule goes into predant, and each conjunct
   * gives a predsuc rule conditioned on the remaining conjuncts.
   */
  def insert_con_pred(destr:Boolean,simp:Predsimpl,psi2:Expr,afcts:List[Op],cfcts:List[Op],nosideconds:Boolean):Simpllist = {
    val psi2s = psi2.split_conjunction
    psi2s.foldLeft(insert_predant(destr,simp,afcts,cfcts,nosideconds))((simplli,apsi2) => {
      val restpsi2s = Primitive.remove_equal_once(apsi2,psi2s)
      val (negli1,nonnegli1) = restpsi2s.partition(_.negp)
      val (eqli1,predli1) = nonnegli1.partition(_.equp)
      val (negeqli1,negpredli1) = negli1.map(_.fma).partition(_.equp)
      val apsi2red = if(apsi2 eq psi2) simp.predsimplfma else apsi2
      if(predli1.forall(_.predp) && negpredli1.forall(_.predp)) {
        val conds = simp.sideConds
        simplli.insert_predsuc(destr,
                               simp.copy(sideConds = conds ::: SideConds(eqli1,predli1,negeqli1,negpredli1),
                                         predsimplfma = apsi2red,
                                         toponlyp = false,
                                         extravarlist = Primitive.detintersection_eq(simp.extravarlist,apsi2red.free)),
                               afcts,cfcts,false)
      }
      else simplli
    })
  }

  /**
   * With simplep, the pair is removed from triveqant only if the stored rule equals csimpru, and
   * op1's map is dropped when it becomes empty; both heads having the same raw operator is
   * reported as a type error. Otherwise the equation is deleted from predant in both orientations,
   * the reversed one first, mirroring insert_eqant.
   */
  def delete_eqant(eqfma:Expr,csimpru:Csimprule,afcts:List[Op],simplep:Boolean):Simpllist = {
    if(simplep)
      Basicfuns.orl({val op1a = MtermFct.getop(eqfma.term1).rawop
                     val op2a = MtermFct.getop(eqfma.term2).rawop
                     val (op1,op2) =
                       if(op1a < op2a) (op1a,op2a)
                       else if(op2a < op1a) (op2a,op1a)
                       else throw Basicfuns.fail
                     val oldop1entry = triveqant.getOrElse(op1,Map[NumOp,Csimprule]())
                     val optcsimpru = oldop1entry.get(op2)
                     val newop1entry = if(optcsimpru.nonEmpty && csimpru == optcsimpru.get) oldop1entry - op2 else oldop1entry
                     val newtriveqant = if(newop1entry.isEmpty) triveqant - op1 else triveqant + ((op1,newop1entry))
                     copy(triveqant = newtriveqant)},
                    throw Typeerror(List("Unexpected error in delete_eqant")))
    else
      copy(predant = MtermFct.deleterew(eqfma,csimpru,
                                        if(eqfma.app) MtermFct.deleterew(Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),csimpru,predant,afcts)
                                        else predant,
                                        afcts))
  }

  /**
   * Succedent counterpart of delete_eqant, working on triveqsuc and predsuc.
   */
  def delete_eqsuc(eqfma:Expr,csimpru:Csimprule,afcts:List[Op],simplep:Boolean):Simpllist = {
    if(simplep)
      Basicfuns.orl({val op1a = MtermFct.getop(eqfma.term1).rawop
                     val op2a = MtermFct.getop(eqfma.term2).rawop
                     val (op1,op2) =
                       if(op1a < op2a) (op1a,op2a)
                       else if(op2a < op1a) (op2a,op1a)
                       else throw Basicfuns.fail
                     val oldop1entry = triveqsuc.getOrElse(op1,Map[NumOp,Csimprule]())
                     val optcsimpru = oldop1entry.get(op2)
                     val newop1entry = if(optcsimpru.nonEmpty && csimpru == optcsimpru.get) oldop1entry - op2 else oldop1entry
                     val newtriveqsuc = if(newop1entry.isEmpty) triveqsuc - op1 else triveqsuc + ((op1,newop1entry))
                     copy(triveqsuc = newtriveqsuc)},
                    throw Typeerror(List("Unexpected error in delete_eqsuc")))
    else
      copy(predsuc = MtermFct.deleterew(eqfma,csimpru,
                                        if(eqfma.app) MtermFct.deleterew(Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),csimpru,predsuc,afcts)
                                        else predsuc,
                                        afcts))
  }

  def delete_predant(predfma:Expr,csimpru:Csimprule,afcts:List[Op]):Simpllist =
    copy(predant = MtermFct.deleterew(predfma,csimpru,predant,afcts))

  def delete_predsuc(predfma:Expr,csimpru:Csimprule,afcts:List[Op]):Simpllist =
    copy(predsuc = MtermFct.deleterew(predfma,csimpru,predsuc,afcts))

  /**
   * Mirrors insert_rewrite: a boolean-valued head is deleted from both predicate maps, any other
   * head from the rewrite map.
   */
  def delete_rewrite(complexter:Expr,csimpru:Csimprule,afcts:List[Op]):Simpllist = {
    val prd1 = complexter.split_ap_flat._1
    if(finaltargettype(prd1.rawop.typ) eq GlobalSig.bool_type)
      copy(predant = MtermFct.deleterew(complexter,csimpru,predant,afcts),
           predsuc = MtermFct.deleterew(complexter,csimpru,predsuc,afcts))
    else copy(rewrite = MtermFct.deleterew(complexter,csimpru,rewrite,afcts))
  }

  /**
   * Mirror of insert_simplifierrule. simplep marks a rule without antecedent or premise, the only
   * shape insert_triveq_fail could have placed in a triveq table.
   */
  def delete_simplifierrule(seqf:SeqWithFeatures):Simpllist = {
    val seq = seqf.seq
    if(1 != seq.suc.length && seq.ant.forall(_.bxpp) && seq.suc.head.plfmap)
      throw Basicfuns.fail
    val phi = seq.suc.head
    val psi = if(phi.impp) phi.fma2 else phi
    val simplep = seq.ant.isEmpty && !phi.impp
    var thesimplli:Simpllist = this
    val afcts = Primitive.fsts(acilist.afcts)
    psi match {
      case FormulaPattern.Equiv(psi1,psi2) =>
        thesimplli = thesimplli.delete_equivrule(seqf,psi1,psi2,afcts,simplep)
      case FormulaPattern.Eq(term1,_) =>
        val feature =
          if(seqf.features.contains("ls")) "ls"
          else if(seqf.features.contains("s")) "s"
          else {System.err.println("Illegal simp features " + seqf.features + " for " + Prettyprint.xpp(seqf.seq))
                throw Basicfuns.fail}
        val cseq = new Csimpseqwithfeature(seq,feature)
        thesimplli = thesimplli.delete_rewrite(term1,cseq,afcts)
      case FormulaPattern.Neg(psi1 @ FormulaPattern.Eq(_,_)) =>
        thesimplli = thesimplli.delete_equivrule(seqf,psi1,GlobalSig.false_op,afcts,simplep)
      case FormulaPattern.Pred(_,_) =>
        thesimplli = thesimplli.delete_equivrule(seqf,psi,GlobalSig.true_op,afcts,simplep)
      case FormulaPattern.Neg(psi1 @ FormulaPattern.Pred(_,_)) =>
        thesimplli = thesimplli.delete_equivrule(seqf,psi1,GlobalSig.false_op,afcts,simplep)
      case _ => throw Basicfuns.fail
    }
    thesimplli
  }

  /**
   * Mirror of insert_equivrule with the same feature dispatch. The triveq tables are tried only
   * when psi2 is false and psi1 is an equation of the simpleeqp shape, matching the rules
   * istrivsimp accepts. Weak rules are removed from both antecedent and succedent.
   */
  def delete_equivrule(seqf:SeqWithFeatures,psi1:Expr,psi2:Expr,afcts:List[Op],simplep:Boolean):Simpllist = {
    val local = seqf.features.exists(x => SeqWithFeatures.localsimpfeatures.contains(x))
    var thesimplli:Simpllist = this
    val full = seqf.features.contains("s") || seqf.features.contains("ls")
    if(full || seqf.features.contains("as") || seqf.features.contains("las")) {
      val feature = if(full) (if(local) "ls" else "s") else (if(local) "las" else "as")
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      if(psi1.eqp) {
        val simplp = simplep && psi2 == GlobalSig.false_op && psi1.simpleeqp
        thesimplli = thesimplli.delete_eqant(psi1,cseq,afcts,simplp)
      }
      else {
        if(!psi1.predp) throw Basicfuns.fail
        thesimplli = thesimplli.delete_predant(psi1,cseq,afcts)
      }
    }
    if(full || seqf.features.contains("ss") || seqf.features.contains("lss")) {
      val feature = if(full) (if(local) "ls" else "s") else (if(local) "lss" else "ss")
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      if(psi1.eqp) {
        val simplp = simplep && psi2 == GlobalSig.false_op && psi1.simpleeqp
        thesimplli = thesimplli.delete_eqsuc(psi1,cseq,afcts,simplp)
      }
      else {
        if(!psi1.predp) throw Basicfuns.fail
        thesimplli = thesimplli.delete_predsuc(psi1,cseq,afcts)
      }
    }
    if(seqf.features.contains("ws") || seqf.features.contains("lws")) {
      val feature = if(seqf.features.contains("ws")) "ws" else "lws"
      val cseq = new Csimpseqwithfeature(seqf.seq,feature)
      if(psi1.predp && (psi2.conp || psi2.disp))
        thesimplli = thesimplli.delete_predant(psi1,cseq,afcts).delete_predsuc(psi1,cseq,afcts)
      else {
        if(!psi1.eqp || !psi2.conp && !psi2.disp) throw Basicfuns.fail
        thesimplli = thesimplli.delete_eqant(psi1,cseq,afcts,false).delete_eqsuc(psi1,cseq,afcts,false)
      }
    }
    thesimplli
  }

  /**
   * Inserts rules one by one, walking the list from its end. A rule that fails leaves the index as
   * it was before that rule and is collected as bogus. Because the walk is reversed and bogus
   * rules are prepended, the bogus list keeps the input order.
   */
  def generate_simplifierrules_h(destr:Boolean,seqf:List[SeqWithFeatures]):(Simpllist,List[SeqWithFeatures]) = {
    var simplli:Simpllist = this
    var bogus:List[SeqWithFeatures] = Nil
    var restseqfs = seqf.reverse
    while(restseqfs.nonEmpty) {
      val seqf1 = restseqfs.head
      restseqfs = restseqfs.tail
      try {
        simplli = simplli.insert_simplifierrule(destr,seqf1)
      } catch {
        // A plain failure means the rule does not fit any rule shape and is only logged; any other
        // throwable is shown as an internal-error warning with its stack trace.
        case Failure =>
          System.err.println("bogus simprule " + Prettyprint.xpp(seqf1.seq))
          bogus = seqf1 :: bogus
        case e: Throwable =>
          DialogFct.warn("Internal error: Illegal simplifier rule " + Prettyprint.xpp(seqf1.seq) + "\n" + e.getStackTrace.mkString("\n"))
          bogus = seqf1 :: bogus
      }
    }
    (simplli,bogus)
  }

  /**
   * Deletes rules from last to first by recursing on the tail before the head. A rule whose
   * deletion fails is kept in the bogus list and the index is left unchanged. Recursion depth
   * grows with the list length.
   */
  def degenerate_simplifierrules_h(seqf:List[SeqWithFeatures]):(Simpllist,List[SeqWithFeatures]) = {
    if(seqf.isEmpty) (this,Nil)
    else {
      val (simplli,bogus) = degenerate_simplifierrules_h(seqf.tail)
      Basicfuns.orl((simplli.delete_simplifierrule(seqf.head),bogus),
                    (simplli,seqf.head :: bogus))
    }
  }

  /**
   * Incremental update: when neither list adds or removes an associative rule, the ACI list is
   * patched first. Then the non-ACI deletions are applied, and then the additions,
   * non-destructively. The result holds the new index, the bogus additions and the bogus
   * deletions, and the full rebuild path has no bogus deletions.
   */
  def regenerate_simplifierrules(toAddSeqf:List[SeqWithFeatures],toDelSeqf:List[SeqWithFeatures],newsimpseqf:List[SeqWithFeatures]):(Simpllist,List[SeqWithFeatures],List[SeqWithFeatures]) = {
    val (toAddACI,toAddRest) = MtermFct.create_acilist(toAddSeqf)
    val (toDelACI,toDelRest) = MtermFct.create_acilist(toDelSeqf)
    if(toAddACI.afcts.isEmpty && toDelACI.afcts.isEmpty) {
      val comm_corrected_simplli = copy(acilist = toAddACI ::: acilist.difference(toDelACI))
      val (simpllidel,bogusdel) = comm_corrected_simplli.degenerate_simplifierrules_h(toDelRest)
      val (simplli,bogusadd) = simpllidel.generate_simplifierrules_h(false,toAddRest)
      (simplli,bogusadd,bogusdel)
    }
    else {
      // a change of the associative functions requires rebuilding all rules
      val (simplli,bogus) = SeqWithFeaturesList.toSeqWithFeaturesList(newsimpseqf).generate_simplifierrules
      (simplli,bogus,Nil)
    }
  }
}

trait MtermFctExpr { self: Expr =>

  /**
   * Peels curried applications from the outside in. For example, f(a)(b, c) gives (f, [[b, c],
   * [a]]), outermost argument list first.
   */
  def split_ap:(Expr,List[List[Expr]]) = {
    var fun: Expr = this
    val arglis = new ListBuffer[List[Expr]]
    while(fun.app) {
      arglis += fun.termlist
      fun = fun.fct
    }
    (fun,arglis.toList)
  }

  /**
   * Flattens curried arguments into one list and counts the argument lists plus one; the head is
   * expected to be an InstOp. For example, f(a)(b, c) gives (f, [a, b, c], 3), and a bare f gives
   * (f, Nil, 1).
   */
  def split_ap_flat:(InstOp,List[Expr],Int) =
    if(this.instopp) (this.asInstanceOf[InstOp],Nil,1)
    else {val (leadingop,allargs,succarglino) = fct.split_ap_flat
          (leadingop,allargs:::this.termlist,1+succarglino)}

  /**
   * True when the two sides of this equation have different head operators, each being a bare
   * operator or an operator applied only to variables, and no variable repeats across both sides.
   * Any failing check gives false, and the result is computed once.
   */
  lazy val simpleeqp: Boolean = {
    val bres = Basicfuns.orl(
      {
        val ter1 = term1
        val ter2 = term2
        val op1 = MtermFct.getop(ter1)
        val op2 = MtermFct.getop(ter2)
        if (op1 != op2) {} else throw Basicfuns.fail
        if (
          Primitive.get_duplicates_eq(MtermFct.getvarterms(ter1):::MtermFct.getvarterms(ter2)) == Nil
        ) {}
        else throw Basicfuns.fail
        true
      },
      false
    )
    bres
  }

}

trait MtermFctMterm { self:Mterm =>
  import MtermFct._

  /**
   * Treats the first term as the one to match now and the rest as the stack still to process; the
   * list must be non-empty.
   */
  def mdellist(termli:List[Expr],csimpru:Csimprule,mvrepl:(List[Xov],List[Xov]),tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op]):Mterm =
    this.mdel(termli.head,csimpru,termli.tail,mvrepl,tyvrepl,afcts)
  def mdelete(termli:List[Expr],csimpru:Csimprule,afcts:List[Op]):Mterm = mdellist(termli,csimpru,(Nil,Nil),(Nil,Nil),afcts)

  /**
   * Deletes a rule along the path given by ter and the stack, dispatching on ter's kind into the
   * operator, variable or application part. Operators carry their type instances only in function
   * position. Numeric expressions must be variables and use the numeric flag. Any failure on the
   * way leaves this index unchanged.
   */
  def mdel(ter:Expr,csimpru:Csimprule,termstack:List[Expr],mvrepl:(List[Xov],List[Xov]),
                    tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op],functposp:Boolean=false):Mterm =
    Basicfuns.orl(ter match {
      case op:InstOp => Mterm(MtermFct.mdelopp(op.rawop,if (functposp) op.inst._2 else Nil,csimpru,oppart,termstack,mvrepl,tyvrepl,afcts),varpart,appart)
      case xov:Xov => Mterm(oppart,mdelvp(xov,functposp,csimpru,varpart,termstack,mvrepl,tyvrepl,afcts,false),appart)
      case Numexpr(numexpr) =>
        if(!numexpr.xovp) { DialogFct.warn(Prettyprint.lformat("Nonvariable numexpr ~A in mdel",ter)); throw Basicfuns.fail}
        else Mterm(oppart,mdelvp(numexpr.asInstanceOf[Xov],functposp,csimpru,varpart,termstack,mvrepl,tyvrepl,afcts,true),appart)
      case ae:Ap => Mterm(oppart,varpart,mdelapp(ae,csimpru,appart,termstack,mvrepl,tyvrepl,afcts))
      case _ => { DialogFct.warn(Prettyprint.lformat("Unknown expression ~A in mdel-new",ter)); throw Basicfuns.fail}},
                    this)
}
trait MtermFctCont { self:Cont  =>

  /**
   * Finishes deletion at a node. With an empty stack, every stored entry whose rule equals csimpru
   * is removed. With terms left, deletion continues in the term index. A node kind that does not
   * fit the stack is warned about and fails, which mdel then absorbs.
   */
  def mdel_cont(termstack:List[Expr],csimpru:Csimprule,mvrepl:(List[Xov],List[Xov]),
                tyvrepl:(List[TyOv],List[TyOv]),afcts:List[Op]):Cont = {

    self match {
      case Simplcont(simpllist) if termstack == Nil =>
        Simplcont(simpllist.filterNot(csimpru == _.csimprule))

      case Mtermcont(mtermb) if termstack != Nil =>
        Mtermcont(mtermb.mdellist(termstack,csimpru,mvrepl,tyvrepl,afcts))

      case Bothcont(simpllist,mtermb) => {
        if(termstack == Nil)
          Bothcont(simpllist.filterNot(csimpru == _.csimprule),mtermb)
        else Bothcont(simpllist,mtermb.mdellist(termstack,csimpru,mvrepl,tyvrepl,afcts))}

      case _ => {
        if(self.isInstanceOf[Mtermcont]) { DialogFct.warn(Prettyprint.lformat("Unexpected empty termstack in mdel-cont-new, csimpru ~A", csimpru)); throw Basicfuns.fail}
        else if(termstack != Nil) { DialogFct.warn(Prettyprint.lformat("Expected an mtermcont, csimpru: ~A", csimpru)); throw Basicfuns.fail}
        else {DialogFct.warn(Prettyprint.lformat("neither mtermcont nor not-empty stack in mdel-cont-new, csimpru: ~A", csimpru)); throw Basicfuns.fail} }
    }
  }
}
