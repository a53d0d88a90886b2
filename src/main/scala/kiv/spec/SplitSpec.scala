/*
 * Splits a specification into pieces (SpecWithAllInfos), each holding a defined signature, the
 * signature its axioms need, recursive definitions and axioms. SplitspecSpec.splitspec picks the
 * strategy by spec kind. Data specs are cut by their generated axioms into constructor, selector,
 * update, test-predicate, less-predicate and size-function pieces. Other specs classify each top
 * axiom with get_defop_calledops_of_ax, which uses opargs, calledops_reccalls and
 * recursiveposses_reccalls to find the defined symbol, its recursive calls and the argument
 * positions that shrink. The call graph of defined symbols is then cut into strongly connected
 * components, one piece each. Recursive positions use List(0) for "no recursive call" and Nil for
 * "recursive, but no position decreases in every call".
 */
package kiv.spec

import scala.language.postfixOps

import kiv.expr.{Op, _}
import kiv.fileio.file
import kiv.lemmabase.{Lemmabase, Speclemmabase, SpeclemmabaseList}
import kiv.parser._
import kiv.printer.Prettyprint
import kiv.project.{DevgraphFct, WorkOnUnit}
import kiv.proof.Seq
import kiv.signature.{Currentsig, DefNewSig, GlobalSig, SigConstrs, Signature}
import kiv.simplifier.Csimpseq
import kiv.util.{Basicfuns, Failure, HashFct, KivType, ListFct, MoreStringFct, Primitive, Typeerror}
import kiv.util.ScalaExtensions._

import scala.collection.mutable.HashMap
import scala.annotation.tailrec

import Primitive._


/**
 * Command-line driver that loads a development graph from a fixed project directory and runs
 * splitspec, with residuum computation, on every specification in it, reporting each spec name on
 * stderr.
 */
object testsplitspec {
  def main(args : Array[String]) : Unit = {
    file.cd("?/lib/pbasic-V1/")
    val dvg = DevgraphFct.load_devgraph_til_ok()
    System.out.println("loaded devgraph")
    val spnames = dvg.get_specnames
    spnames.foreach(spna => {
      System.err.println("Testing "+spna)
      val devinfo = WorkOnUnit.workonunit(new kiv.project.Specname(spna), false)
      import devinfo._
      val sp = rdvg get_spec_dvg(spna)
      val gens = sp.specgens
      val constrs = gens.flatMap(x => x.genconstlist:::x.genfctlist).filterType[Op]
      val datasortdefs = sp.datasortdeflist ::: SpeclemmabaseList.toSpeclemmabaseList(rspb).all_datasortdefs_speclemmabases
      val constrrews0 = devinfo.rbas.constr_rewrites(constrs) ::: SpeclemmabaseList.toSpeclemmabaseList(rspb).constr_rewrites(constrs)
      // Two extra rewrite pairs are parsed against the current signature and prepended; if either
      // parse throws, the list from the lemma bases is used unchanged. The list is only printed,
      // since splitspec computes its own rewrites.
      val constrrews = try {val one = Parse.parse_expr("a '", Nil, GlobalSig.readcurrentsig)
        val onec = Parse.parse_expr("a + []", Nil, GlobalSig.readcurrentsig)
        (onec, one) :: constrrews0} catch {case _ : Throwable => constrrews0}

      System.err.println("constrews = " + constrrews)
      sp.splitspec(spna, rbas, rspb, true)})
    System.out.println("Done")}}


/**
 * One recursive call found inside a defining axiom: the call itself, the formulas assumed true on
 * the path to it as collected by calledops_reccalls, and the variables bound by enclosing
 * quantifiers or lambdas.
 */
case class RecCall(calledexpr : Expr, tests : List[Expr], blockedvars : List[Xov]) extends KivType with ApplyMappingRecCall {
  /**
   * Maps the call, every test and every bound variable through the same morphism, so the three
   * stay consistent with each other.
   */
  def apply_morphism(morph: Morphism) : RecCall = RecCall(calledexpr.apply_morphism(morph), tests.map(_.apply_morphism(morph)), blockedvars map (_ ap_morphism_xov morph))
}

/**
 * Definition data for one symbol of a piece. rank is the largest number of argument lists;
 * recposses holds the 1-based positions decreasing in every recursive call, or List(0) when
 * nonrecursive. axioms and calls are the defining axioms and their left-hand calls. reccalls
 * usually has one list per axiom, calledops lists the symbols used, and optresiduum is an optional
 * expression with Csimpseq list.
 */
case class SwaiRecDef(defop : AnyDefOp, rank : Int, recposses : List[Int], axioms : List[Seq],
                      calls : List[Expr], reccalls : List[List[RecCall]],  calledops : List[AnyDefOp], optresiduum : Option[(Expr, List[Csimpseq])]) extends KivType

/**
 * One piece of a split spec: its name, the signature the piece defines, the signature its axioms
 * need, its recursive definitions and its axioms.
 */
case class SpecWithAllInfos(swai_name  : String,
                            swai_topsig : Signature,
                            swai_axsig : Signature,
                            swai_recdefs : List[SwaiRecDef],
                            swai_axioms : List[Seq]) extends KivType {
  def pp : String =
    Prettyprint.xformat("SWAI(~A;~{~A~^,~};~{~A~^,~};~%~{~A~^,~}~%~{~A~%~})",
                        swai_name, swai_topsig.sortlist, swai_topsig.oplist:::swai_topsig.poplist, swai_recdefs)}


object SplitSpec {

  /**
   * When true, opargs reports every expression it rejects on stderr before failing.
   */
  var debugaxtodef = false

  /**
   * Result of analysing one defining axiom in get_defop_calledops_of_ax; recposses is List(0) for
   * an axiom without recursive calls. The entries of one symbol are later merged into a single
   * SwaiRecDef.
   */
  case class UnfoldAxiomEntry(defop : AnyDefOp, //Defined op
                               rank : Int, //number of argument lists of the call
                               call : Expr, //the call op(t1..tk)
                               reccalls : List[RecCall], //list of recursive calls
                               recposses : List[Int], //list of recursive positions
                               calledops : List[AnyDefOp]) //list of directly called ops
    extends KivType

  //auxiliary function for indices_of_reccalls: true if t1 is subterm of t2
  def opsubtermp(t1 : Expr, t2 : Expr, ops : List[Op]) : Boolean =
  // Returns true when t2 equals t1, or is reached from t1 by descending only through applications
  // of ops and following only arguments of t2's type. Example: t1 = f(a, x), t2 = x, f in ops and
  // x of the argument's type gives true; with f not in ops it gives false.
  if(t1 == t2) true else
    if(t1.app && t1.fct.opp && ops.contains(t1.fct.rawop))
      t1.termlist.filter(_.typ == t2.typ).exists(subt1 => opsubtermp(subt1, t2, ops))
    else false
  /* compute in how far recarg is an smaller version of arg
   * return its positions  */
  def indices_of_reccalls(args : List[Expr], recargs : List[Expr], extconstrs : List[Op], freesels : List[Op]) : List[Int] =
  // Runs over 1-based positions up to the shorter list. A position is kept when the arguments
  // differ and either the recursive argument sits inside the original under extconstrs, or the
  // original sits inside the recursive one under freesels. Example: args (c(a, x), y) and recargs
  // (x, y), with c in extconstrs, give List(1); position 2 is equal and dropped.
  FlatMap3((ix : Int,arg : Expr,recarg : Expr) =>
    if(arg == recarg) Nil else
    if(opsubtermp(arg, recarg, extconstrs) || opsubtermp(recarg, arg, freesels))
      List(ix)
    else Nil, 1.to(args.length min recargs.length).toList, args, recargs)

  /* We compute the intersection of all indixes where some recursive call of phi2list
     is performed
   */
  def recursiveposses_reccalls(phi1args : List[Expr], phi2list : List[RecCall], patvs : List[Xov], allvs : List[Xov],
                               extconstrs : List[Op], freesels : List[Op]) : List[Int] =
    // List(0) marks "no recursive call"; callers compare against it explicitly.
    if (phi2list.isEmpty) List(0)
    else {
      val recargsindixes_list = phi2list map
        (call => {
          val RecCall(phi2,_,bdvars) = call
          // Bound variables of the call that also occur in the axiom are renamed to fresh ones
          // first. This keeps a quantified variable from being compared as if it were the axiom
          // variable of the same name.
          val critvars = detintersection_eq(bdvars, allvs)
          val newvars = DefNewSig.new_xov_list(critvars, patvs, allvs, true)
          val rphi2 = phi2.replace(critvars, newvars, false)
          // Argument lists of a curried call are flattened, so positions count across all lists,
          // as in the flattened phi1args.
          val phi2args = opargs(rphi2)._2.flatten
          val posses = indices_of_reccalls(phi1args, phi2args, extconstrs, freesels)
          posses })
      // Only positions decreasing in every recursive call survive. The result can be Nil:
      // recursive, but with no common decreasing position.
      recargsindixes_list.tail.foldLeft(recargsindixes_list.head)((ixs1, ixs2) => detintersection(ixs1, ixs2))
      }

  /* analyze expression of the form
      op(x,y,z)= D...
      op
      op s
      op s == t
      Returns: the op and the arguments, as a list.
  */

  def opargs(phi:Expr) : (AnyDefOp,List[List[Expr]]) =  phi match {
    // Predefined ops cannot be defined and fail; any other constant yields its symbol with no
    // argument lists yet.
    case InstOp(op,_) => if(GlobalSig.is_predef_op(op)) throw Basicfuns.fail else (DefOp(op), Nil)
    case FormulaPattern.Eq(x,y) =>
                         // An equation is accepted only between two variables. It gives the
                         // equality of that type as the defined symbol, with both sides as its
                         // single argument list.
                         if(!x.xovp || !y.xovp)  //Maybe this is some eq = over operation; not an axiom candidate
                         { if(SplitSpec.debugaxtodef) System.err.println("Illegal expr in opargs:"+phi); throw Basicfuns.fail }
                         (DefEq(x.typ), List(phi.termlist))
    // Curried applications add one list per level, innermost first: f(a)(b) gives (DefOp(f),
    // List(List(a), List(b))).
    case Ap(f,args) => val (defop, argsli) = opargs(f)
                                (defop, argsli++List(args))
    case _ => if(SplitSpec.debugaxtodef) System.err.println("Illegal expr in opargs:"+phi)
              throw Basicfuns.fail}

  /*  returns the list of directly called ops and the list of recursive calls to op */
  def calledops_reccalls(es0 : List[Expr], tests : List[Expr], op : AnyDefOp) : (List[AnyDefOp],List[RecCall]) = {
    // Worklist of (expression, tests on the path, enclosing bound variables, whether a call here
    // counts as recursive). New items are pushed at the front, so the traversal is depth-first.
    var es : List[(Expr, List[Expr], List[Xov], Boolean)] = es0.map(x => (x, tests, Nil, true))
    var calledops : List[AnyDefOp] = Nil
    var reccalls : List[RecCall] = Nil
    while (!es.isEmpty) {
      val (e1,tests2,boundvs1,rec1) = es.head
      es = es.tail
      e1 match {
        case InstOp(op2 : Op, _) => {
          // Predefined ops are never recorded as called. Any other op is recorded, even as the
          // head of an application visited with the flag false.
          if (!GlobalSig.is_predef_op(op2)) calledops = adjoin(DefOp(op2), calledops)
          if (rec1 && DefOp(op2) == op) reccalls = RecCall(e1, tests2, boundvs1) ::reccalls; }
        case _ : Xov =>
        case InstOp(_ : Numint, _) =>
        case InstOp(_ : Numstring, _) =>
        // Every equation counts as a call of equality at its left side's type; both sides are then
        // analysed with the same tests.
        case FormulaPattern.Eq(t1,t2) =>  {
          val calledop = DefEq(t1.typ)
          calledops = adjoin(calledop,calledops)
          if (rec1 && calledop == op) reccalls = (RecCall(e1, tests2, boundvs1) :: reccalls);
          es = (t1,tests2,boundvs1,rec1)::(t2,tests2,boundvs1,rec1)::es; }
        case FormulaPattern.Imp(phi1,phi2) =>
          // In a -> b the premise is analysed under not b and the conclusion under a, so each
          // recursive call carries the condition that guards it.
          es = (phi1,FormulaFct.mk_t_f_neg(phi2)::tests2,boundvs1,rec1)::
               (phi2,phi1::tests2,boundvs1,rec1)::es
        // The condition gets no new test; the then-branch is guarded by it and the else-branch by
        // its negation.
        case FormulaPattern.Ite(phi1,t1,t2) =>
          es = (phi1,tests2,boundvs1,rec1)::
               (t1,phi1::tests2,boundvs1,rec1)::
               (t2,FormulaFct.mk_t_f_neg(phi1)::tests2,boundvs1,rec1)::es
        // Each side of a conjunction, and below of an equivalence, is guarded by the other side.
        case FormulaPattern.Con(phi1,phi2) =>
          es = (phi1,phi2::tests2,boundvs1,rec1)::(phi2,phi1::tests2,boundvs1,rec1)::es
        case FormulaPattern.Equiv(phi1,phi2) =>
          es = (phi1,phi2::tests2,boundvs1,rec1)::(phi2,phi1::tests2,boundvs1,rec1)::es
        case Ap(fct, args) => {
          // The whole application is checked as a recursive call via opargs. The orl wrapper with
          // a unit default lets an opargs failure, such as for a predefined head, pass without
          // recording anything.
          if (rec1) Basicfuns.orl({val (dop, arglist) = opargs(e1);
                         if (dop == op) reccalls = Primitive.adjoin(RecCall(e1, tests2, boundvs1), reccalls)}, ());
          // The head is pushed with the flag false so its operator is not recorded a second time
          // as a recursive call; arguments are analysed with the flag true.
          es = (fct,tests2,boundvs1,false)::(args.map((x:Expr) => (x, tests2, boundvs1,true))++es)}
        case All(_,_) | Ex(_,_) | Lambda(_,_) =>
          // Variables bound here are prepended to the bound list, so RecCalls inside know which of
          // their variables are bound.
          val varlist = e1.vl
          val fma = if(e1.lambdap) e1.lambdaexpr else e1.fma
          es = (fma,tests2,varlist++boundvs1,true)::es
        // programs in formulas are not analyzed
        case Boxe(_,_,_) | Diae(_,_,_) | Sdiae(_,_,_) => throw Basicfuns.fail
        case _ => System.err.println("unknown expr "+e1+" in calledops_reccalls")
        throw Basicfuns.fail
        }}
    (calledops,reccalls) }

  // Returns the top operation of a predicate application together with all its arguments
  def get_topop_args_of_pred(phi : Expr) : Option[(Op, List[Expr])] =
    // Descends through curried applications to the head, flattening the arguments in order:
    // p(a)(b) gives Some((p, List(a, b))). A head that is not a plain op, or any other expression,
    // gives None.
    if (phi.instopp) if(phi.rawop.opp) Some((phi.rawop.asInstanceOf[Op], Nil)) else None
    else
      if (phi.app) get_topop_args_of_pred(phi.fct) map (p => (p._1, p._2 ::: phi.termlist))
      else None

  // Finds the operation defined by phi (with remaining definition phi2) and its recursive positions
  def get_defined_op_of_ax0(phi:Expr, topsig:Signature, restanyops : List[Op], genpair : (List[NumOp],List[Op]),
                            phi2 : Expr, extconstrs : List[Op], freesels : List[Op]) : Option[(Op,List[Int])] = {
    // true if te is built from variables and the constants and functions of genpair
    def is_constrterm(te:Expr) : Boolean =
      // Example: with z in genpair._1 and c in genpair._2, c(z, x) qualifies; c(g(x)) qualifies
      // only if g is in genpair._2 too.
      if (te.xovp) true
      else if (te.instopp && genpair._1.contains(te.rawop)) true
           else if (!te.fcttermp || !te.fct.instopp || !genpair._2.contains(te.fct.rawop)) false
                else te.termlist.forall((t:Expr) => is_constrterm(t))

    // Three shapes are accepted: a predicate application, an equation f(t1..tn) = t only when phi2
    // is true, and a negated predicate application. The defined op must be in the top signature
    // and not among restanyops, the ops of a premise.
    if (phi.predp)
      get_topop_args_of_pred(phi).flatMap { case (topop, args) =>
        if (args.forall((t:Expr) => is_constrterm(t)) && topsig.prdlist.contains(topop) && !restanyops.contains(topop)) {
          // recursiveposses gives None when phi2 never mentions the op, mapped to List(0).
          // Some(Nil) means a call with no decreasing position, or an occurrence inside a
          // non-application, and rejects the axiom.
          val posses = (recursiveposses(phi, phi2, None, extconstrs, freesels)).getOrElse(List(0))
          if(posses == List(0) || (!posses.isEmpty &&  args.forall((t:Expr) => is_constrterm(t))))
          Some((phi.prd.rawop.asInstanceOf[Op], posses )) else None }
        else None }
    else if (phi.eqp)
         {
           // Here term2 plays the role of the definition body, and term1's arguments must be
           // constructor terms unless the axiom is nonrecursive.
           if(phi2.truep && phi.term1.fcttermp && phi.term1.fct.instopp && topsig.fctlist.contains(phi.term1.fct.rawop)
              && !restanyops.contains(phi.term1.fct.rawop))
           {
             val posses = recursiveposses(phi.term1, phi.term2, None, extconstrs, freesels).getOrElse(List(0))
             if(posses == List(0) || (!posses.isEmpty &&
                                      phi.term1.termlist.forall((t:Expr) => is_constrterm(t))))
             Some((phi.term1.fct.rawop.asInstanceOf[Op], posses)) else None
           } else None
         }
    else
      // Same as the predicate case, applied to the formula under the negation.
      if (phi.negp && phi.fma.predp)
        get_topop_args_of_pred(phi.fma).flatMap { case (topop, args) =>
          if (args.forall((t:Expr) => is_constrterm(t)) &&
              topsig.prdlist.contains(topop) && !restanyops.contains(topop))
          {
            val posses = recursiveposses(phi.fma, phi2, None, extconstrs, freesels).getOrElse(List(0))
            if(posses == List(0) || (!posses.isEmpty &&  args.forall((t:Expr) => is_constrterm(t))))
            Some((phi.fma.prd.rawop.asInstanceOf[Op], posses)) else None
          } else None }
      else None }

  def get_defined_op_of_axfma(phi : Expr, topsig : Signature, genpair : (List[NumOp],List[Op]),
                              extconstrs : List[Op], freesels : List[Op]) : Option[(Op,List[Int])] =
    // a <-> b defines from a with b as body. In premise -> (a <-> b) or premise -> a, ops of the
    // premise may not be the defined op. A bare formula defines with body true.
    if (phi.equivp) get_defined_op_of_ax0(phi.fma1, topsig, Nil, genpair, phi.fma2, extconstrs, freesels)
    else if (phi.impp)
         if (phi.fma2.equivp) {
           val ops = phi.fma1.ops_of_expr
           get_defined_op_of_ax0(phi.fma2.fma1, topsig, ops, genpair, phi.fma2.fma2, extconstrs, freesels)
         }
         else {val ops = phi.fma1.ops_of_expr
               get_defined_op_of_ax0(phi.fma2, topsig, ops, genpair, GlobalSig.true_op, extconstrs, freesels)}
    else get_defined_op_of_ax0(phi, topsig, Nil, genpair, GlobalSig.true_op, extconstrs, freesels)

  def get_defined_op_of_ax(phi:Seq, topsig:Signature, genpair:(List[NumOp],List[Op]), extconstrs : List[Op], freesels : List[Op]) : Option[(Op,List[Int])] =  {
    // Only sequents with exactly one succedent formula are considered; antecedent formulas play no
    // role in finding the defined op.
    if (1 == phi.suc.length) get_defined_op_of_axfma(phi.suc.head, topsig, genpair, extconstrs, freesels )
     else None  }


  /**
   * Threads the accumulated positions through the list and stops as soon as they become Some(Nil),
   * since later intersections cannot enlarge Nil.
   */
  @tailrec def recursiveposses_list(phi1:Expr, phi2list : List[Expr], foundposses : Option[List[Int]], extconstrs:List[Op],  freesels : List[Op]) : Option[List[Int]] =
    if (phi2list.isEmpty) foundposses
    else {
      val headposses = recursiveposses(phi1, phi2list.head, foundposses, extconstrs, freesels)
      if (headposses == Some(Nil)) headposses
      else recursiveposses_list(phi1, phi2list.tail, headposses, extconstrs, freesels)
    }

  /* Computes the argument positions in which phi2 calls the predicate of phi1
   recursively, intersected with foundposses.
   Returns Some(Nil) if the operation of phi1 occurs in phi2 in some other way. */
   def recursiveposses(phi1:Expr, phi2:Expr, foundposses: Option[List[Int]], extconstrs:List[Op],  freesels : List[Op]) : Option[List[Int]] =
  { if (phi2.app) {
    // Same head as phi1 means a recursive call: its positions are intersected with earlier ones
    // and its arguments are not searched further. Otherwise its arguments are searched one by one.
    if (phi1.prd == phi2.prd)
    {val newposses = indices_of_reccalls(phi1.termlist, phi2.termlist, extconstrs, freesels)
     if(foundposses.isEmpty) Some(newposses)
     else  Some(detintersection(newposses, foundposses.get))}
    else
      recursiveposses_list(phi1, phi2.termlist, foundposses, extconstrs, freesels)}
  else if (phi2.opp || phi2.xovp) foundposses
  else
  // way to find that phi contains some funtion that contains phi1 (maybe inside of Exprs such as 'ex, 'box,...)
  {val ops = phi2.ops_of_expr
   if (get_topop_args_of_pred(phi1).exists(p => ops.contains(p._1))) Some(Nil)
   else foundposses} }

  // This enrichment is for the less predicate of the datatype soty
  def create_enrichments_lessprds(soty : Type, lessprdandaxsli : List[(Op,List[Seq])], constructorssig: Signature,
                                  recursive : Int, opconstrs : List[Op], spvars : List[Xov]) : List[SpecWithAllInfos] =
  // Only pairs whose predicate's first argument type equals soty yield a piece. Each of their
  // axioms must produce an unfold entry, since .get is applied to each.
  FlatMap((lessprdandaxs : (Op,List[Seq])) => if(soty != lessprdandaxs._1.argtypes.head) Nil
                           else {
                           val topsig = SigConstrs.mksignature(Nil,List(lessprdandaxs._1),Nil,Nil,Nil)
                           val unfoldentries = lessprdandaxs._2.map(x => get_defop_calledops_of_ax(x, spvars, opconstrs, Nil))
                           val rcalls =  unfoldentries.map(_.get.reccalls)
                           val calls = unfoldentries.map(_.get.call)
                           val calledops = detunionmap((x : Option[UnfoldAxiomEntry]) => x.get.calledops, unfoldentries)
                           val argty = lessprdandaxs._1.argtypes.head
                           // Two fresh variables of the argument type form the binary residuum
                           // lambda, which is constantly false.
                           val argvars = Variables.get_new_vars_for_types(List(argty, argty), List(false, false), spvars, Nil, true)
                           // recursive is 0 or 1, so recposses becomes List(0) for a nonrecursive
                           // sort and List(2), the second argument, otherwise.
                           List(SpecWithAllInfos(MoreStringFct.sym_name(lessprdandaxs._1.opsym),topsig,
                                                 topsig.signature_union(constructorssig),
                                                 List(SwaiRecDef(DefOp(lessprdandaxs._1),1, List(2*recursive), lessprdandaxs._2, calls,
                                                                 rcalls, calledops, Some(Lambda(argvars, GlobalSig.false_op), Nil))), lessprdandaxs._2))
                           }, lessprdandaxsli)

  // This enrichment is for the size function of a datatype
  def create_enrichments_sizefcts(sizefctandaxsli : List[(Op,List[Seq])], allconstructorssig: Signature,
                                  recursive : Int, opconstrs : List[Op], spvars : List[Xov]) : List[SpecWithAllInfos] =
    // One piece per size function; recposses is List(0) or List(1) depending on recursive. The
    // residuum is a constantly false lambda over the first spec variable of the argument sort,
    // which must exist.
    sizefctandaxsli.map(sizefctandaxs => {
                          val topsig = SigConstrs.mksignature(Nil,List(sizefctandaxs._1),Nil,Nil,Nil)
                          val unfoldentries = sizefctandaxs._2.map(x => get_defop_calledops_of_ax(x, spvars, opconstrs, Nil))
                          val rcalls =  unfoldentries.map(_.get.reccalls)
                          val calls = unfoldentries.map(_.get.call)
                          val calledops = detunionmap((x : Option[UnfoldAxiomEntry]) => x.get.calledops, unfoldentries)
                          val argvar = (spvars find (_.typ == sizefctandaxs._1.argtypes.head)).get
                          SpecWithAllInfos(MoreStringFct.sym_name(sizefctandaxs._1.opsym),topsig,
                                                 topsig.signature_union(allconstructorssig),List(SwaiRecDef(DefOp(sizefctandaxs._1),1, List(recursive), sizefctandaxs._2, calls, rcalls, calledops,
                                                                                                 Some(Lambda(List(argvar), GlobalSig.false_op), Nil))),sizefctandaxs._2)
                                     })


  // extconstrs = all nonbasicconstrs that can appear nested in auxconstrs or f.
  //Given x = D or [...] -> x = D, returns defined op, recursive positions and called ops
  def get_defop_calledops_of_ax(seq:Seq, specvars:List[Xov], extconstrs : List[Op], freesels : List[Op]) : Option[UnfoldAxiomEntry] =
    {val allvs = seq.allvars
     val patvs = seq.vars
     Basicfuns.orl(
     {val scheme = AxiomsToDefinition.seq_to_defscheme(seq, specvars)
      val expr = scheme.rhs
      val (calledops1, reccalls1) = calledops_reccalls(List(expr), scheme.conds, scheme.defop)
      // Left-hand arguments come from the scheme's original axiom via rw_left_seq.remnumexpr, so
      // calls nested in the arguments are also found.
      val lhs = scheme.origax.rw_left_seq.remnumexpr
      val lhsargs = if(!lhs.app) Nil else lhs.termlist
      val (calledops2, reccalls2) = calledops_reccalls(lhsargs++scheme.conds, Nil, scheme.defop)
      val calledops = detunion(calledops1, calledops2)
      val reccalls = detunion(reccalls1, reccalls2)
      val (dop, allargs) = opargs(scheme.lhs)
      // A recursive call to a different symbol than the left side's fails the analysis, which the
      // surrounding orl turns into None.
      if(reccalls.exists(x => dop != opargs(x.calledexpr)._1)) Basicfuns.print_error_fail(Prettyprint.xformat("lhs = ~A has illegal reccalls:~A", scheme.lhs, reccalls))
      // Positions are measured against the flattened left-side arguments; rank is the number of
      // parameter lists of the scheme.
      val opposses = recursiveposses_reccalls(allargs.flatten, reccalls, patvs, allvs, extconstrs, freesels)
(
      Some(UnfoldAxiomEntry(scheme.defop, scheme.params.length, scheme.lhs, reccalls, opposses, calledops))) },
     None)}

  // restricts the signature of the spec to the given sorts and operations
  def sorts_anyops_to_sig1(sos:List[TyCo], anyops:List[NumOp], specsig:Signature) : Signature = {
    // Total and partial ops are intersected separately with the spec's total and partial ops, so
    // anything not in the spec signature is dropped.
    val ops = anyops.filter(_.totalopp)
    val pops = anyops.filter(_.partialopp)
    val rsos = detintersection_eq(specsig.sortlist,sos)
                                 SigConstrs.mksignature(rsos, detintersection_eq(specsig.oplist, ops),
                                                        Nil, Nil, detintersection_eq(specsig.poplist, pops)) }

  /**
   * Fixpoint: adds every top symbol called by an axiom whose defined symbol is already
   * non-defined, and repeats until the set stops changing. The set only grows within topops, so
   * the iteration ends.
   */
  def compute_nondefops(nondefops: List[AnyDefOp], trs : List[(Seq,UnfoldAxiomEntry)],  topops:List[AnyDefOp]) : List[AnyDefOp] =
    {val nextnondefops = detintersection(topops,
                                         trs.foldLeft(nondefops)(
                                         (res,x) => if(!nondefops.contains(x._2.defop)) res
                                                    else detunion(res, x._2.calledops)))
     if(set_equal(nondefops,  nextnondefops)) nondefops else compute_nondefops(nextnondefops, trs, topops)}


  /**
   * For a binary function whose result type equals exactly one argument type, returns (other
   * argument type, result type): elem x list -> list gives (elem, list). Any other type fails.
   */
  def quoteplustype(op : NumOp) : (Type, Type)= {
    val ty = op.typ
    if(ty.funtypep && 2== ty.typelist.length)
    {val argtys = ty.typelist
     val rty = ty.typ
     if(argtys.head == rty && argtys(1) != rty) (argtys(1), rty)
     else if(argtys(1) == rty && argtys.head != rty) (argtys.head, rty)
     else throw Basicfuns.fail }
    else throw Basicfuns.fail}

  //Adds the numeral 1 to the constants and the quote and + operations of specops
  //whose types fit the operations of fcts
  def mkgenpair(consts : List[NumOp], fcts : List[Op], specops : List[Op]) : (List[NumOp],List[Op]) =
   {val quoteplustypes = mapremove(quoteplustype, fcts)
    // For each pair (a, r), spec ops of type a -> r, and those named + of type r x r -> r, join
    // the constructor functions; the numeral 1 of nat type joins the constants.
    val quotetypes = quoteplustypes.map(pa => Type.mkfuntype(List(pa._1), pa._2))
    val plustypes =  quoteplustypes.map(pa => Type.mkfuntype(List(pa._2, pa._2), pa._2))
    (ExprConstrs.mknumint(1,GlobalSig.nat_type)::consts, specops.filter(spop =>
      quotetypes.contains(spop.typ) ||  (spop.opsym.name == "+" && plustypes.contains(spop.typ)))++fcts)}

}

import SplitSpec._

trait SplitspecConstructordef { this : Constructordef =>
  /**
   * Builds the piece for a constructor's test predicate; each axiom's first succedent formula,
   * with a leading negation removed, is its call. There are no recursive calls and recposses is
   * List(0). Every constructor counts as called, and the residuum is false over the first spec
   * variable of the argument sort.
   */
  def create_enrichment_testprd(constructorssig : Signature, testprdaxs : List[Seq], spvars : List[Xov]) :
  SpecWithAllInfos =  {
      val prd = constructorprd
      val phis = testprdaxs.map(_.suc.head)
      // constructoraxs contain pos and neg test pred axioms: is(c,x) or -> is(c,x)
      val calls = phis.map(x => if(x.negp) x.fma else x)
      val topsig = SigConstrs.mksignature(Nil,List(prd),Nil, Nil, Nil)
    val argvar = (spvars find (_.typ == prd.argtypes.head)).get
      SpecWithAllInfos(MoreStringFct.sym_name(prd.opsym),topsig, topsig.signature_union(constructorssig),
                       List(SwaiRecDef(DefOp(prd),1, List(0), testprdaxs, calls,
                                       Nil, constructorssig.oplist.map(DefOp(_)), Some(Lambda(List(argvar), GlobalSig.false_op), Nil))), testprdaxs) }

}


trait SplitspecDatasortdef {this : Datasortdef =>
  /**
   * Selectors are collected across all constructors without duplicates, one piece each. A
   * selector's axioms are those whose first succedent equation has that selector heading its left
   * side.
   */
  def create_enrichments_selectors(allselaxs : List[Seq], arg : Xov, specvars : List[Xov]) : List[SpecWithAllInfos] = {
    val sels : List[Op] = constructordeflist.foldLeft(List[Op]())
                             {case (res, constructordef) => detunion_eq(res, constructordef.selectorlist.map(_ selectorfct))}
    sels.map(sel => {
        val constrsforsel = FlatMap((constructordef : Constructordef) =>
            if((constructordef.selectorlist.map(_ selectorfct)).contains(sel)) constructordef.constructoroplist else Nil, constructordeflist)
        // The lambda is the residuum. It is always false when every constructor has this selector.
        // For a partial selector it is the negated domain. Otherwise it is the test for the
        // constructors not carrying it.
        val testforsel = if(constrsforsel.length == constructordeflist.length)
          Lambda(List(arg), GlobalSig.false_op)
                         else if(sel.partialopp)
                           Lambda(List(arg), FormulaFct.mk_t_f_neg(sel.domain.mkquantifiednap(List(List(arg)))))
                         else Lambda(List(arg), get_tests_for_constrs(constrsforsel, arg, specvars)._2)
        val selaxs = allselaxs.filter(_.suc.head.term1.fct.rawop==sel)
        val calls = selaxs.map(_.suc.head.term1)
        // A partial selector goes into the partial-op slot of both signatures; the axiom signature
        // also holds the constructors carrying it.
        SpecWithAllInfos(MoreStringFct.sym_name(sel.opsym),
                         if(sel.partialopp) SigConstrs.mksignature(Nil,Nil,Nil, Nil, List(sel))
                         else SigConstrs.mksignature(Nil,List(sel),Nil, Nil, Nil),
                         if(sel.partialopp) SigConstrs.mksignature(Nil,constrsforsel,Nil,Nil,List(sel))
                         else SigConstrs.mksignature(Nil,sel::constrsforsel,Nil,Nil,Nil),
          List(SwaiRecDef(DefOp(sel),1, List(0), selaxs, calls,
                          Nil, constrsforsel.map(DefOp(_)), Some(testforsel, Nil))), selaxs)})}

  def create_enrichments_updates(allupdaxs : List[Seq], arg : Xov, specvars : List[Xov]) : List[SpecWithAllInfos] = {
    // Requires the set-operation definitions. Updates are paired with selectors by zipping the
    // flattened lists by position, with duplicate pairs removed.
    val allupds = all_setops_datasortsetdef.get
    val allsels : List[List[Op]]= constructordeflist.map(_.selectorlist.map(_.selectorfct))
    val updsels = (allupds.flatten zip allsels.flatten).distinct
    updsels.map(
        updsel => {
          val (upd, sel) = updsel
          // The update's second argument type is the new value's type; a spec variable of it is
          // renamed apart from arg to form the second lambda parameter.
          val ty = upd.typ.typelist(1)
          val v = specvars.find(_.typ ==ty).getOrElse(throw Typeerror(List("Cannot find variables of type "+Prettyprint.pp(ty))))
          val arg2 = DefNewSig.new_xov_list(List(v), List(arg), List(arg), true).head
          val constrsforupd = constructordeflist.filter(_.selectorlist.map(_.selectorfct).contains(sel)).flatMap(_.constructoroplist)
          // Unlike for selectors, partiality is checked before the case where every constructor
          // carries the selector.
          val testforupd = if(upd.partialopp)
               Lambda(List(arg, arg2), FormulaFct.mk_t_f_neg(sel.domain.mkquantifiednap(List(List(arg)))))
                          else if(constrsforupd.length == constructordeflist.length) Lambda(List(arg, arg2), GlobalSig.false_op)
                          else Lambda(List(arg, arg2),
                                      get_tests_for_constrs(constrsforupd, arg, specvars)._2)
          val updaxs = allupdaxs.filter(_.suc.head.term1.fct.rawop==upd)
          val calls = updaxs.map(_.suc.head.term1)
                             SpecWithAllInfos(MoreStringFct.sym_name(upd.opsym),
                                              if(upd.partialopp) SigConstrs.mksignature(Nil,Nil,Nil, Nil, List(upd))
                                              else SigConstrs.mksignature(Nil,List(upd),Nil, Nil, Nil),
                                              if(upd.partialopp) SigConstrs.mksignature(Nil,constrsforupd,Nil,Nil,List(upd))
                                              else SigConstrs.mksignature(Nil,upd::constrsforupd,Nil,Nil,Nil),
                                   List(SwaiRecDef(DefOp(upd), 1, List(0), updaxs, calls,
                                                   Nil, constrsforupd.map(DefOp(_)), Some(testforupd, Nil))), updaxs)})}


  /**
   * Signature of the datasort's sort plus every constructor op of every constructor definition.
   */
  def all_constructors_datasortdef(vs : List[Xov]) : Signature =
    constructordeflist.foldLeft(SigConstrs.mksignature(List(polysort.tyco),Nil,Nil, Nil, Nil))
    {case(res, constructordef) => res.signature_union(SigConstrs.mksignature(Nil,constructordef.constructoroplist,Nil,Nil,Nil))}

    // Like the above, but also adds every sort occurring in a selector's target type, so the axiom
    // signature covers the field sorts.
    def all_axconstructors_datasortdef(vs : List[Xov]) : Signature =
      constructordeflist.foldLeft(SigConstrs.mksignature(List(polysort.tyco),Nil,Nil, Nil, Nil))
      {case(res, constructordef) => {
          val sos = FlatMap((sel : Selector) => sel.selectorfct.targettype.sorts_of_type, constructordef.selectorlist).distinct
          res.signature_union(SigConstrs.mksignature(sos,constructordef.constructoroplist,Nil,Nil,Nil))}}
}


trait SplitspecSpec { this : Spec =>

  // Other specs: a single piece containing all top axioms
  def split_otherspec :
    List[SpecWithAllInfos] =
    {
      // A single piece named base. The top signature is the defined part, and the spec signature
      // restricted to the sorts and ops occurring in the top axioms is the axiom signature.
      val topsig = top_signature
      val topaxs = top_axioms
      val specsig = specsignature
      val specops = specsig.fctlist:::specsig.prdlist
      val varsig = specsig.varlist
      val sos_ops_li = topaxs.map(_.sorts_ops_of_seq)
      val sos = fsts(sos_ops_li).flatten
      val ops = snds(sos_ops_li).flatten
      List(SpecWithAllInfos("base", topsig,
                            sorts_anyops_to_sig1(sos, ops, specsig), Nil, topaxs))}


  //Enriched spec, generic spec, basic spec, asmspec.
  // In all these cases, we split wrt. the operations in topsig that are recursively defined
  def split_enrspec(specname : String, base : Lemmabase, specbases : List[Speclemmabase], compute_residuum : Boolean)
  : List[SpecWithAllInfos] = {
    // A complex spec uses its whole signature as top signature.
    val topsig = if(complexspecp) signature else top_signature
    val topaxs = top_namedaxiomsgenaxioms._1.map(_.theoremseq)
    val specsig = specsignature
    val specops = specsig.oplist:::specsig.poplist
    val varsig = specsig.varlist
    val gens = specgens
    // Every total and partial top op, and the equality of every top sort, is a candidate for
    // definition.
    val topops = (topsig.oplist:::topsig.poplist).map(DefOp(_)) ::: topsig.sortlist.map(_.toPolysort).map(DefEq(_))
    val opconstrs = gens.flatMap(x=> x.genfctlist)
    val datasortdefs = datasortdeflist ::: SpeclemmabaseList.toSpeclemmabaseList(specbases).all_datasortdefs_speclemmabases

    val freesels = datasortdefs.flatMap(_.freeselectors_alldatasortdef)
    val constrrews = base.constr_rewrites(opconstrs) ::: SpeclemmabaseList.toSpeclemmabaseList(specbases).constr_rewrites(opconstrs)
    //Find all possibly hidden constructor, selectors... like extration, append listA listB => listA::listB
    val extconstrs0 = constrrews.flatMap({case ((lhs, rhs), _) => if(rhs.app && rhs.fct.opp) List(rhs.fct.rawop.asInstanceOf[Op]) else Nil})
    val extopconstrs = (opconstrs:::extconstrs0).filter(funop => funop.typ.typelist.contains(funop.typ.typ))

    // unfoldentriesperop collects defining axioms per symbol and defopgraph the call edges of each
    // defined symbol; both are filled as a side effect of the flatMap below.
    val unfoldentriesperop = new HashMap[AnyDefOp, List[(Seq,UnfoldAxiomEntry)]]()
    val defopgraph = new HashMap[AnyDefOp, List[AnyDefOp]]()
    var def_fpcs : List[AnyDefOp] = Nil
    var nondefaxs : List[Seq] = Nil

    val sequnfoldentry_list :
     List[(Seq, UnfoldAxiomEntry)] =
       // Each top axiom either yields an unfold entry or is set aside as a non-defining axiom.
       topaxs.flatMap(x => get_defop_calledops_of_ax(x, varsig, extopconstrs, freesels) match {
         case None => nondefaxs = x::nondefaxs
           Nil
         case Some(unfoldentry @ UnfoldAxiomEntry(anydefop, _, _, _, _, calledops)) =>
           HashFct.hashtableattach(anydefop, (x, unfoldentry), unfoldentriesperop)
           HashFct.hashtableunion(anydefop, calledops, defopgraph)
           def_fpcs = anydefop::def_fpcs
           List((x, unfoldentry))})
    val nondefops0 = detdifference(topops, def_fpcs)
    val nondefanyops = compute_nondefops(nondefops0, sequnfoldentry_list, topops)
    val nondefaddedops = detdifference(nondefanyops, nondefops0)

    // If no symbol is defined, the whole spec becomes one piece named irregular with all top
    // axioms.
    val defops = detdifference(topops, nondefanyops)
    if(defops.isEmpty) {val curaxsig = topaxs.foldLeft(Currentsig.empty_currentsig)
                          {case(ressig, topax) => ressig.cursig_union(topax.currentsig)}
                        List(SpecWithAllInfos("irregular", topsig.novars_signature,
                         curaxsig.cursig_To_signature_ext(varsig), Nil, topaxs))
                       }
    else {
     // Mutually recursive symbols share a strongly connected component of the call graph and end
     // up in the same piece.
     val strconnectedcomponents : List[List[AnyDefOp]] = ListFct.depthfirst_sccs_ht(defopgraph)
     //We need the base spec whith parts of the topsig that are axiomatic, and all axioms that only contain these ops.

     val nondefanyops0 = nondefanyops.filterType[DefOp].map(_.op)
     val nondefsorts : List[TyCo] =
       detintersection_eq(topsig.sortlist.map(_.toPolysort),
                       nondefanyops.filterType[DefEq].map(_.ty)).map(_.tyco)
    // The nondefops piece holds the sorts and ops without definitions and the non-defining axioms.
    // It also takes the defining axioms of symbols that compute_nondefops added.
    val basicswai : List[SpecWithAllInfos] =
      if(nondefanyops0.isEmpty && nondefsorts.isEmpty) Nil else
    {
     val nondeftopsig = sorts_anyops_to_sig1(nondefsorts, nondefanyops0 ,specsig)

     nondefaddedops.foreach(nondefop => if(unfoldentriesperop.isDefinedAt(nondefop))
         nondefaxs = detunion(unfoldentriesperop(nondefop).map(x => x._1), nondefaxs)
                      else System.err.println("Internal error: op"+nondefop+"has no axioms"))
     val nondefaxsig = nondefaxs.foldLeft(Currentsig.empty_currentsig){case(ressig, topax) =>
         ressig.cursig_union(topax.currentsig)}
     List(SpecWithAllInfos("nondefops", nondeftopsig, nondefaxsig.cursig_To_signature_ext(varsig), Nil, nondefaxs))}

      // The converter is built only when residua are wanted; otherwise it stays null and the
      // residuum step below is skipped.
      val axtodef = if(compute_residuum)
                     new AxiomsToDefinition(specname, datasortdefs, gens, specvars, constrrews) else null

     val defswais : List[SpecWithAllInfos] =
       strconnectedcomponents.map(defopli => {
         val ops = defopli.filterType[DefOp].map(_.op)
         val sos = defopli.filterType[DefEq].flatMap(_.ty.sorts_of_type)
         val topsig = sorts_anyops_to_sig1(sos, ops, specsig)
         // Each member of the component must have entries in unfoldentriesperop; the piece gets
         // the axioms of all members.
         val axs = defopli.flatMap(defsym => unfoldentriesperop(defsym).map(x=>x._1))
         val axsig = axs.foldLeft(Currentsig.empty_currentsig){case (usedcsig, ax) => usedcsig cursig_union ax.currentsig}
         val recdefs = defopli.map(defsym => {
           val seqsunfoldaxiomentries : List[(Seq, UnfoldAxiomEntry)] = unfoldentriesperop(defsym)
           val ranks = seqsunfoldaxiomentries.map(_._2.rank)
           val rank = Primitive.maxlist(ranks)
           val defposses = seqsunfoldaxiomentries.map(_._2.recposses)
           // Nonrecursive axioms, marked List(0), are ignored and the rest intersected: List(1, 2)
           // and List(1) give List(1). If every axiom is List(0), the symbol keeps List(0).
           val recposseslist = defposses.filterNot(_ == List(0))
           val reccalls = seqsunfoldaxiomentries.map(_._2.reccalls)
           val calls = seqsunfoldaxiomentries.map(_._2.call)
           val calledops = Primitive.detunionmap((x : (Seq, UnfoldAxiomEntry)) => x._2.calledops, seqsunfoldaxiomentries)
           val recposses = if(recposseslist.isEmpty) List(0) else recposseslist.tail.foldLeft(recposseslist.head)((ixs1, ixs2) => detintersection(ixs1, ixs2))
           // The residuum is computed from the axioms of the whole component, not only this
           // symbol's. Failure gives None; any other exception is printed with its stack trace and
           // also gives None.
           val residuum =  if(compute_residuum) try{Some(axtodef.nondefpredicate_of_axioms(axs))}
           catch {case Failure => None
             case e : Throwable => System.err.println("Error when computing residuum for " + defsym +"")
               System.err.println(e.getStackTrace().mkString("\n"));
               None}
           else None
           SwaiRecDef(defsym, rank, recposses, axs, calls, reccalls, calledops, residuum)
         })
         // The piece is named after the first member: the op's name, or =: followed by the type
         // for an equality.
         val name = defopli.head match {case DefOp(op) => op.opsym.name case DefEq(ty) => "=:"+ty.pp_type}
         SpecWithAllInfos(name, topsig, axsig.cursig_To_signature_ext(varsig), recdefs, axs)})

      // The nondefops piece, if any, precedes the component pieces.
      basicswai ::: defswais}}

  //Datatype spec: constructors, and enrichments for selectors, updates, test predicates,
  // less predicates and size functions
  def split_dataspec: List[SpecWithAllInfos] =
  {val gens = specgens
   val constrs = gens.flatMap(x => x.genconstlist:::x.genfctlist)
   val opconstrs = constrs.filterType[Op]
   val specvars =  fsts(varcommentlist)
   val datasortdefs = datasortdeflist
   val defsorts : List[Type] = datasortdefs.map(_.polysort)
   val allconstrdefs : List[Constructordef] = datasortdefs.flatMap(_.constructordeflist)
   val allconstructorssig = datasortdeflist.foldLeft(Signature.empty_signature)
   {case (res, datasortdef) => res signature_union datasortdef.all_constructors_datasortdef(specvars)}
   val allaxconstructorssig = datasortdeflist.foldLeft(Signature.empty_signature)
   {case (res, datasortdef) => res signature_union datasortdef.all_axconstructors_datasortdef(specvars)}
   val allconstrs = allconstrdefs.flatMap(_.constructoroplist)
   val allconstrprds = allconstrdefs.flatMap(x=> if(x.hasprd) List(x.constructorprd) else Nil)
   val allsels = detunionmap((x : Constructordef) => x.selectorlist, allconstrdefs)
   // recursive is 1 when some selector returns one of the spec's own data sorts, else 0. It feeds
   // recposses of the size functions and less predicates.
   val recursive = if(allsels.exists(x => defsorts.contains(x.selectorfct.typ.typ))) 1 else 0

   // The generated axioms come back as eleven lists in fixed order, and the pattern needs exactly
   // that count. They are vars because each group is consumed front to back with splitAt per
   // datasort, so datasort order must match the order within each list.
   var List(distinctiveaxs, selectoraxs, updateaxs, updselaxs,  testpredaxs, injaxs, casedaxs, sizefctaxs, lessprdaxs, existsaxs, elimaxs) =
     GenerateAxioms.split_generated_dataspecaxioms(datasortdeflist, genaxiomlist,
                                       fsts(lessprdcommentlist), fsts(sizefctcommentlist))


   val szsorts = sizefctcommentlist.map(_._1.argtypes.head)
   // Each datasort with a size function takes one axiom per constructor from sizefctaxs.
   val sizefctsandaxs = datasortdefs.flatMap(
     ddef => {val so = ddef.polysort
              val optszfct = sizefctcommentlist.find(_._1.argtypes.head == so)
              if(optszfct.isEmpty) List()
              else {val (szaxs, restszaxs) = sizefctaxs.splitAt(ddef.constructordeflist.length)
                    sizefctaxs = restszaxs
                    List((optszfct.get._1, szaxs))}})
   val lpsorts = lessprdcommentlist.map(_._1.argtypes.head)
   // Each datasort with a less predicate takes two more axioms than it has constructors. The first
   // two are dropped; with three constructors, five are taken and the last three kept.
   val lessprdsandaxs = datasortdefs.flatMap(
     ddef => {val soty = ddef.polysort
              val optlessprd = lessprdcommentlist.find(_._1.argtypes.head == soty)
              if(optlessprd.isEmpty) List()
              else {val (lpaxs, restlpaxs) = lessprdaxs.splitAt(2+ddef.constructordeflist.length)
                    lessprdaxs = restlpaxs
                    List((optlessprd.get._1, lpaxs.tail.tail))}})

   // The constructors piece holds the distinctness and injectivity axioms of all datasorts.
   val baseswai = SpecWithAllInfos("constructors", allconstructorssig, allaxconstructorssig, Nil,
               distinctiveaxs ::: injaxs)
   // FlatMap must run the datasorts in order, since each step consumes the next test, selector and
   // update axioms from the shared vars.
   val restswais : List[SpecWithAllInfos] = FlatMap(
       (datasortdef : Datasortdef) => {val constructorssig =
            datasortdef  all_constructors_datasortdef specvars
            val soty = datasortdef.polysort
            val specvar = (varcommentlist.map(_._1).find(_.typ == soty)).get
            val constrno = datasortdef.constructordeflist.length
            val constrwithprdno = datasortdef.constructordeflist.filter(_.hasprd).length
            // Each constructor with a predicate has one axiom per constructor of the sort: two
            // predicates over three constructors take six axioms, three per predicate.
            val (prdaxs, resttestprdaxs) = testpredaxs.splitAt(constrwithprdno*constrno)
            testpredaxs = resttestprdaxs
            var thisprdaxs = prdaxs

            // Selector axioms number one per selector summed over all constructors; update axioms
            // use the same count.
            val selaxno = datasortdef.constructordeflist.foldLeft(0)
            {case(len2, cdef) =>  len2+cdef.selectorlist.length}
            val (selaxs, restselaxs) = selectoraxs.splitAt(selaxno)
            selectoraxs = restselaxs

            val updenr = if(!datasortdef.datasortsetdefp) Nil else {
              val (updaxs, restupdaxs) = updateaxs.splitAt(selaxno) //updates and selectors have same number of axioms.
              updateaxs = restupdaxs
              datasortdef.create_enrichments_updates(updaxs, specvar, specvars)}
            val testprdenrs = FlatMap((constructordef : Constructordef) =>
              if(constructordef.hasprd) {val (cprdaxs,restthisprdaxs) = thisprdaxs.splitAt(constrno)
                                         thisprdaxs = restthisprdaxs
                                         List(constructordef.create_enrichment_testprd(constructorssig, cprdaxs, specvars))}
                else Nil, datasortdef.constructordeflist)
            val lessprdenrs = create_enrichments_lessprds(soty, lessprdsandaxs, constructorssig, recursive, opconstrs, specvars)
            val selenrs = datasortdef.create_enrichments_selectors(selaxs, specvar, specvars)
            // Per datasort the pieces come as selectors, updates, less predicates, then test
            // predicates.
            selenrs:::updenr:::lessprdenrs:::testprdenrs}, datasortdeflist)
   val sizefctswais = create_enrichments_sizefcts(sizefctsandaxs, allconstructorssig, recursive, opconstrs, specvars)
   // Final order: the constructors piece, the per-datasort pieces, then the size function pieces.
   baseswai::(restswais:::sizefctswais)
       }

    // Runs with the spec signature as current signature. Data specs are split by generated axioms;
    // enriched, generic, basic and asm specs by definitions; complex specs by both, concatenated;
    // all others into one base piece.
    def splitspec(specname : String, base : Lemmabase, specbases : List[Speclemmabase], compute_residuum : Boolean) = GlobalSig.withCurrentSig(specsignature) {
      if(basicdataspecp || gendataspecp) split_dataspec
      else if(enrichedspecp || genspecp || basicspecp || asmspecp) split_enrspec(specname, base, specbases, compute_residuum)
      else if(complexspecp) split_dataspec:::split_enrspec(specname, base, specbases, compute_residuum)
      else split_otherspec
    }

}
