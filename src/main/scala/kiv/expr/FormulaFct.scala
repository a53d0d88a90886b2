/*
 * Builds and simplifies formulas and works on lists of formulas. The mk_t_f_* constructors drop or
 * absorb true and false operands before they build a connective. The _simp variants also catch
 * duplicate, complementary or side-swapped equations, and they remove quantified variables that an
 * equation defines. Other helpers remove or find formulas by position, collect the input variables
 * of procedure-call formulas, and derive induction terms and while-loop bound terms from them.
 * Many helpers report "no result" through fail, and callers wrapped in orl turn that into a
 * default value.
 */
package kiv.expr

import scala.language.postfixOps

import scala.annotation.tailrec

import kiv.rule._
import kiv.proof._
import kiv.prog._
import kiv.signature._
import kiv.util._

import Basicfuns._
import Exprfuns._
import FormulaPattern.Neg
import FormulaPattern.Nat


object FormulaFct{

/**
 * Dynamically scoped Boolean flag whose default value is false.
 */
val leadingstmInTry = new KIVDynamicVariable[Boolean](false)

/**
 * Equivalence with constant operands folded away: a true side yields the other side, and a false
 * side yields the other side negated. For example, phi = false and psi = p gives mk_t_f_neg(p),
 * not Equiv(false, p).
 */
def mk_t_f_equiv(phi : Expr, psi : Expr) : Expr = 
  if(phi.truep) psi else{ if(psi.truep) phi else{ if(phi.falsep) mk_t_f_neg(psi)
  else{ if(psi.falsep) phi.negate else FormulaPattern.Equiv(phi,psi) }}}

/**
 * Implication with constants folded: false -> x and x -> true both give true, true -> psi gives
 * psi, and phi -> false gives the negation of phi.
 */
def mk_t_f_imp(phi : Expr, psi : Expr) : Expr = 
  if(phi.truep) psi else{ if(phi.falsep || psi.truep) GlobalSig.true_op
  else{ if(psi.falsep) phi.negate else FormulaPattern.Imp(phi,psi) }}

/**
 * Same folding as mk_t_f_imp for PExpr operands, with negation built by mk_t_f_anyneg and the
 * implication by AnyImp.
 */
def mk_t_f_anyimp(phi : PExpr, psi : PExpr) : PExpr = 
  if(phi.truep) psi else{ if(phi.falsep || psi.truep) GlobalSig.true_op
  else{ if(psi.falsep) mk_t_f_anyneg(phi) else FormulaPattern.AnyImp(phi,psi) }}

/**
 * A true operand disappears and a false operand is returned as it stands, so the result is then
 * the false constant.
 */
def  mk_t_f_con(phi : Expr,psi : Expr) : Expr = 
  if(phi.truep) psi else{ if(psi.truep) phi else{ if(phi.falsep) phi
  else{ if(psi.falsep) psi else FormulaPattern.Con(phi,psi) }}}

/**
 * PExpr version of mk_t_f_con; the conjunction is built as an AnyAp of and_op.
 */
def  mk_t_f_anycon(phi : PExpr,psi : PExpr) : PExpr = 
  if(phi.truep) psi else{ if(psi.truep) phi else{ if(phi.falsep) phi
  else{ if(psi.falsep) psi else ExprConstrs.AnyAp(GlobalSig.and_op, List(phi,psi)) }}}

/**
 * Besides the constant folding, this yields false for complementary operands and phi for equal
 * ones, also when an equation only matches after rotatedEq swaps its sides. Example: a = b and
 * not(b = a): rotatedEq gives b = a, mk_t_f_neg(not(b = a)) is b = a, so the result is false. Only
 * phi is rotated when phi is an equation; psi's rotation is tried only when phi is not an
 * equation.
 */
def mk_t_f_con_simp(phi : Expr, psi : Expr) : Expr = 
  if(phi.truep) psi else{ if(psi.truep) phi else{ if(phi.falsep) phi
  else{ if(psi.falsep) psi else{ if(phi == mk_t_f_neg(psi)) GlobalSig.false_op
  else if(phi == psi) phi
  else if(phi.eqp){
    val revphi = phi.rotatedEq
    if(revphi == mk_t_f_neg(psi)) GlobalSig.false_op else if(revphi == psi) psi
    else FormulaPattern.Con(phi,psi) }
  else if(psi.eqp){
    val revpsi = psi.rotatedEq
    if(revpsi == mk_t_f_neg(phi)) GlobalSig.false_op else if(revpsi == phi) phi
    else FormulaPattern.Con(phi,psi) }
  else FormulaPattern.Con(phi,psi) }}}}

/**
 * Dual of mk_t_f_con: a true operand is returned (so the result is true), and a false operand is
 * dropped.
 */
def mk_t_f_dis(phi : Expr,psi : Expr) : Expr = 
  if(phi.truep) phi else{ if(psi.truep) psi else{ if(phi.falsep) psi
  else{ if(psi.falsep) phi else FormulaPattern.Dis(phi,psi) }}}

/**
 * PExpr/Expr variant of mk_t_f_dis that builds AnyDis.
 */
def  mk_t_f_anydis(phi : PExpr,psi : Expr) : PExpr = 
  if(phi.truep) phi else{ if(psi.truep) psi else{ if(phi.falsep) psi
  else{ if(psi.falsep) phi else FormulaPattern.AnyDis(phi,psi) }}}

/**
 * Dual of mk_t_f_con_simp: complementary operands give true, also after rotatedEq. For example, a
 * = b or not(b = a) gives true. Equal operands collapse to one.
 */
def mk_t_f_dis_simp(phi : Expr, psi : Expr) : Expr = 
 if(phi.truep) phi else{ if(psi.truep) psi else{ if(phi.falsep) psi
  else{ if(psi.falsep) phi else{ if(phi == mk_t_f_neg(psi)) GlobalSig.true_op
  else{ if(phi == psi) phi else{
  if(phi.eqp){
    val revphi = phi.rotatedEq
    if(revphi == mk_t_f_neg(psi)) GlobalSig.true_op else{ if(revphi == psi) psi
    else FormulaPattern.Dis(phi,psi) }}
  else{ if(psi.eqp){
    val revpsi = psi.rotatedEq
    if(revpsi == mk_t_f_neg(phi)) GlobalSig.true_op else{ if(revpsi == phi) phi
    else FormulaPattern.Dis(phi,psi) }}
  else FormulaPattern.Dis(phi,psi) }}}}}}}

/**
 * No quantifier is built around a constant body or over an empty variable list.
 */
def mk_t_f_all(vl : List[Xov], phi : Expr) : Expr = 
  if(phi.truep || phi.falsep || vl==Nil) phi else ExprConstrs.mkall(vl,phi)

/**
 * Splits the body into disjuncts, with an implication's antecedent conjuncts negated first. Each
 * variable in vl is eliminated at most once, using the first disjunct that is a negated equation with
 * that very variable (reference eq) alone on one side and not free on the other. That disjunct is
 * dropped, and the other side is substituted for the variable in what remains. Variables that are
 * not eliminated stay quantified.
 */
def  mk_t_f_all_simp(vl : List[Xov], phi : Expr) : Expr = 
  if(phi.truep || phi.falsep) phi else{
    // An implication a1 & a2 -> c is read as not a1 | not a2 | (disjuncts of c), so a hypothesis x
    // = t shows up as the negated equation that can remove x.
    var dis  = (if(phi.impp) phi.fma1.split_conjunction.map(FormulaFct.mk_t_f_neg( _ ) ) ::: phi.fma2.split_disjunction
                else phi.split_disjunction)
    var elimvs : List[Xov] = Nil
    var elimts : List[Expr]= Nil
    for(v <- vl){
      var disrest = dis
      while(disrest != Nil) (disrest.head) match{
        // Example: all x. x = 3 -> p(x) gives dis = [not(x = 3), p(x)]. x is matched here, dis
        // becomes [p(x)], and the result is p(3). The free check stops x = f(x) from being used.
        case fma if fma.negp && fma.fma.eqp && (fma.fma.term1 eq v) && !Primitive.contains_eq(fma.fma.term2.free, v) =>
          dis = Primitive.remove(fma,dis)
          elimvs = v :: elimvs
          elimts = fma.fma.term2 :: elimts
          disrest = Nil
        case fma if fma.negp && fma.fma.eqp && (fma.fma.term2 eq v) && !Primitive.contains_eq(fma.fma.term1.free, v) =>
          elimvs = v :: elimvs
          elimts = fma.fma.term1 :: elimts
          dis = Primitive.remove(fma,dis)
          disrest = Nil
        case _ => disrest = disrest.tail }}
    // elimvs and elimts are built in step, so position i of one belongs to position i of the other
    // in the single substitution below.
    val restvs = Primitive.detdifference_eq(vl,elimvs)
    mk_t_f_all(restvs,(mk_disjunction(dis)).subst(elimvs,elimts,false,false) )}

/**
 * Conjunction of a list with true dropped and false absorbing. An element that also occurs later
 * in the list is skipped, so only its last copy is kept. An element whose negation occurs later
 * makes the result false. Equations are also checked with their sides swapped: [a = b, not(b = a)]
 * gives false, and a trivial t = t is dropped.
 */
def mk_t_f_conjunction_simp(flist : List[Expr]) : Expr = flist match{
  case Nil => GlobalSig.true_op
  case fma::rest if fma==GlobalSig.false_op => GlobalSig.false_op
  case fma::rest if fma != GlobalSig.true_op && !rest.contains(fma) =>
    // Only later elements are searched, so a contradiction is found at the earlier of the two
    // formulas.
    if(rest.contains(fma.negate)) GlobalSig.false_op
    else
    if(fma.eqp){
      val reveq = fma.rotatedEq
      if(fma.term1 == fma.term2 || rest.contains(reveq)) mk_t_f_conjunction_simp(rest)
      else if(rest.contains(Neg(reveq))) GlobalSig.false_op else
      mk_t_f_con(fma,mk_t_f_conjunction_simp(rest))}
    else if(fma.negp && fma.fma.eqp){
      if(fma.fma.term1 == fma.fma.term2)
        GlobalSig.false_op
      else{
      val reveq = fma.fma.rotatedEq
      if(rest.contains(reveq)) GlobalSig.false_op
      else mk_t_f_con(fma,mk_t_f_conjunction_simp(rest)) }}
    else mk_t_f_con(fma,mk_t_f_conjunction_simp(rest))
  // Reached for true and for formulas that occur again later in the list; both are dropped.
  case fma::rest => mk_t_f_conjunction_simp(rest) }

/**
 * Dual of mk_t_f_all_simp for existential quantifiers. Each variable in vl is removed at most
 * once, using the first conjunct that is a plain equation with that very variable (reference eq)
 * on one side and not free on the other. For example, ex x. x = f(y) & p(x) gives p(f(y)). The
 * substituted conjuncts are then simplified again with mk_t_f_conjunction_simp.
 */
def  mk_t_f_ex_simp(vl : List[Xov], phi : Expr) : Expr = 
  if(phi.truep || phi.falsep) phi else{
    var con  : List[Expr] = phi.split_conjunction
    var elimvs : List[Xov] = Nil
    var elimts : List[Expr]= Nil
    for(v <- vl){
    var conrest = con
    while(conrest != Nil) (conrest.head) match{
      case fma if fma.eqp && (fma.term1 eq v) && !Primitive.contains_eq(fma.term2.free, v) =>
        con = Primitive.remove(fma,con)
        elimvs = v :: elimvs
        elimts = fma.term2 :: elimts
        conrest = Nil
      case fma if fma.eqp && (fma.term2 eq v) && !Primitive.contains_eq(fma.term1.free, v) =>
        elimvs = v :: elimvs
        elimts = fma.term1 :: elimts
        con = Primitive.remove(fma,con)
        conrest = Nil
      case _ => conrest = conrest.tail }}
    val restvs = Primitive.detdifference_eq(vl,elimvs)
    val substcons = con.map(_.subst(elimvs,elimts,false,false))
    mk_t_f_ex(restvs,mk_t_f_conjunction_simp(substcons))}

/**
 * Like mk_t_f_all: a constant body or an empty variable list yields phi unchanged.
 */
def mk_t_f_ex(vl : List[Xov], phi : Expr) : Expr = 
  if(phi.truep || phi.falsep || vl==Nil) phi else ExprConstrs.mkex(vl,phi)

/**
 * Folds an if-then-else whose test or branches are constants into simpler connectives. For
 * example, ite(c, p, false) gives c & p, ite(c, false, q) gives not c & q, ite(c, true, q) gives c
 * | q, and ite(c, p, true) gives c -> p.
 */
def  mk_t_f_ite (singlefma : Expr, posside : Expr, negside : Expr) : Expr =
  if(singlefma == GlobalSig.true_op) posside else if(singlefma == GlobalSig.false_op) negside
  else if(negside == GlobalSig.false_op) mk_t_f_con_simp(singlefma,posside)
  else if(posside == GlobalSig.false_op) mk_t_f_con_simp(Neg(singlefma),negside)
  else if(posside == GlobalSig.true_op) mk_t_f_dis_simp(singlefma,negside)
  else if(negside == GlobalSig.true_op) mk_t_f_imp(singlefma,posside)
  else FormulaPattern.Ite(singlefma,posside,negside)

def negate_fmalist(fmalist : List[Expr]) = fmalist.map( _ negate )

/**
 * True when every formula of fmas1 has an almost equal formula in fmas2, which may hold more
 * formulas. An empty fmas1 always gives true.
 */
def   almost_equal_subset_fmalist(fmas1 : List[Expr], fmas2 : List[Expr]) : Boolean =
  fmas1.forall( _ almost_equal_member_fma fmas2 ) 

/**
 * Keeps the elements of fmali2, in fmali2's order, that have an almost equal formula in fmali1.
 */
def  almost_equal_intersection(fmali1 : List[Expr], fmali2 : List[Expr]) : List[Expr] = 
 fmali2.filter( _ almost_equal_member_fma fmali1 )

/**
 * no is the 1-based position of fmas.head; each element whose position is in gints is left out.
 */
def   remove_fmas_h[A](no : Int, fmas : List[A], gints : List[Int]) : List[A] =
  if(fmas.isEmpty) Nil
  else if(!gints.contains(no))
    (fmas.head :: remove_fmas_h(1+no,fmas.tail,gints))
  else remove_fmas_h(1+no,fmas.tail,gints)

/**
 * Only positions whose location equals aloc count. For example, posses with left 2 and right 1 and
 * aloc left removes just the second formula.
 */
def  remove_fmas[A](fmas : List[A], aloc : Fmaloc, posses : List[Fmapos]) : List[A] = {
  val gposses = posses.filter(aloc == _.theloc)
  val gints = gposses.map( _.thepos )
  remove_fmas_h(1,fmas,gints) }

/**
 * Checks that compfmas is a prefix of allfmas; the caller makes sure allfmas is at least as long.
 */
@tailrec
def  find_equal_fmas_h2[A](allfmas : List[A], compfmas : List[A]) : Boolean =
  if(compfmas.isEmpty) true else if(allfmas.head != compfmas.head) false
  else find_equal_fmas_h2(allfmas.tail,compfmas.tail)

/**
 * Slides over allfmas and returns the 1-based start of the first match and the position just after
 * it. For example, [a,b,c,d] and [b,c] give (2,4). No match gives (0,0).
 */
@tailrec
def  find_equal_fmas_h[A](pos : Int, allfmas : List[A], compfmas : List[A]) : (Int,Int) = 
  if(compfmas.length > allfmas.length) (0,0)
  else if(find_equal_fmas_h2(allfmas,compfmas)) (pos,(pos + compfmas.length))
  else find_equal_fmas_h(pos+1,allfmas.tail,compfmas)

/**
 * An empty compfmas gives (0,0), the same as no match.
 */
def  find_equal_fmas[A](allfmas : List[A], compfmas : List[A]) : (Int,Int) = 
  if(compfmas.isEmpty) (0,0) else find_equal_fmas_h(1,allfmas,compfmas)

@tailrec
def  find_ind_hyp_lazy_h(pos : Int, flist : List[Expr]) : Int =
  if(flist==Nil) 0
  else if(flist.head.is_ind_hyp_lazy) pos
  else find_ind_hyp_lazy_h(pos+1,flist.tail)

/**
 * 1-based position of the first lazy induction hypothesis in flist, or 0 if there is none.
 */
def  find_ind_hyp_lazy(flist : List[Expr]) : Int = find_ind_hyp_lazy_h(1,flist)

/**
 * Pairs the two lists into equations element by element and stops at the end of the shorter list.
 */
def   mk_equation(list1 : List[Expr], list2 : List[Expr]) : List[Expr] =
  if(list1.isEmpty) Nil
  else if(list2.isEmpty) Nil
  else (mkeq(list1.head, list2.head) :: mk_equation(list1.tail,list2.tail))

/**
 * Builds a right-nested conjunction with mkcon: [a,b,c] gives a & (b & c). Nil has no case, so
 * callers must go through mk_conjunction.
 */
def mk_conjunction_h(flist : List[Expr]) : Expr = flist match{
  case List(fma) => fma
  case fma::rest => mkcon(fma,mk_conjunction_h(rest)) }

def mk_conjunction(flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.true_op else mk_conjunction_h(flist)

/**
 * Dual of mk_conjunction: Nil gives false, and [a,b,c] gives a | (b | c).
 */
def mk_disjunction_h(flist : List[Expr]) : Expr = flist match{
  case List(fma) => fma
  case fma::rest => mkdis(fma,mk_disjunction_h(rest)) }

def mk_disjunction(flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.false_op else mk_disjunction_h(flist)

/**
 * Same nesting as mk_conjunction_h, but built directly with FormulaPattern.Con instead of mkcon;
 * the empty list gives true.
 */
def mkrawconjunction_h(phili:List[Expr]) : Expr = phili match{
  case List(fma) => fma
  case fma::rest => FormulaPattern.Con(fma,mkrawconjunction_h(rest)) }
def mkrawconjunction(phili:List[Expr]) : Expr = 
  if(phili.nonEmpty) mkrawconjunction_h(phili) else GlobalSig.true_op

/**
 * PExpr counterpart that builds AnyCon; the disjunction builders below mirror these two with
 * Dis/AnyDis and false for the empty list.
 */
def mkrawanyconjunction_h(phili:List[PExpr]) : PExpr = phili match{
  case List(fma) => fma
  case fma::rest => FormulaPattern.AnyCon(fma,mkrawanyconjunction_h(rest)) }
def mkrawanyconjunction(phili:List[PExpr]) : PExpr = 
  if(phili.nonEmpty) mkrawanyconjunction_h(phili) else GlobalSig.true_op

def mkrawdisjunction_h(phili:List[Expr]) : Expr = phili match{
  case List(fma) => fma
  case fma::rest => FormulaPattern.Dis(fma,mkrawdisjunction_h(rest))}
def mkrawdisjunction(phili:List[Expr]) : Expr = 
  if(phili.nonEmpty) mkrawdisjunction_h(phili) else GlobalSig.false_op

def mkrawanydisjunction_h(phili:List[PExpr]) : PExpr = phili match{
  case List(fma) => fma
  case fma::rest => FormulaPattern.AnyDis(fma,mkrawanydisjunction_h(rest))}
def mkrawanydisjunction(phili:List[PExpr]) : PExpr = 
  if(phili.nonEmpty) mkrawanydisjunction_h(phili) else GlobalSig.false_op

/**
 * Right fold that drops true elements and stops at the first false one without looking at the
 * rest. For example, [p, true, q] gives Con(p, q). A one-element list is returned as it stands,
 * even if it is true or false.
 */
def mk_t_f_conjunction_h(flist : List[Expr]) : Expr = flist match{
  case List(fma) => fma
  case fma::rest => if(fma.falsep) GlobalSig.false_op else if(fma.truep) mk_t_f_conjunction_h(rest) else {
    val res = mk_t_f_conjunction_h(rest)
    if(res.falsep) res else if(res.truep) fma else FormulaPattern.Con(fma,res) }}
/**
 * PExpr counterpart of mk_t_f_conjunction_h, building AnyCon.
 */
def mk_t_f_anyconjunction_h(flist : List[PExpr]) : PExpr = flist match{
  case List(fma) => fma
  case fma::rest => if(fma.falsep) GlobalSig.false_op else if(fma.truep) mk_t_f_anyconjunction_h(rest) else {
    val res = mk_t_f_anyconjunction_h(rest)
    if(res.falsep) res else if(res.truep) fma else FormulaPattern.AnyCon(fma,res) }}

// True instances are removed, False instances produce a False
def mk_t_f_conjunction (flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.true_op else mk_t_f_conjunction_h(flist)
def mk_t_f_anyconjunction (flist : List[PExpr]) : PExpr = 
  if(flist.isEmpty) GlobalSig.true_op else mk_t_f_anyconjunction_h(flist)

/**
 * Dual of mk_t_f_conjunction_h: stops at the first true element and drops false ones.
 */
def mk_t_f_disjunction_h(flist : List[Expr]) : Expr = flist match{
  case List(fma) => fma
  case fma::rest => if(fma.truep) GlobalSig.true_op else if(fma.falsep) mk_t_f_disjunction_h(rest) else {
    val res = mk_t_f_disjunction_h(rest)
    if(res.truep) res else if(res.falsep) fma else FormulaPattern.Dis(fma,res) }}
def mk_t_f_anydisjunction_h(flist : List[PExpr]) : PExpr = flist match{
  case List(fma) => fma
  case fma::rest => if(fma.truep) GlobalSig.true_op else if(fma.falsep) mk_t_f_anydisjunction_h(rest) else {
    val res = mk_t_f_anydisjunction_h(rest)
    if(res.truep) res else if(res.falsep) fma else FormulaPattern.AnyDis(fma,res) }}

def mk_t_f_disjunction(flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.false_op else mk_t_f_disjunction_h(flist)
def mk_t_f_anydisjunction(flist : List[PExpr]) : PExpr = 
  if(flist.isEmpty) GlobalSig.false_op else mk_t_f_anydisjunction_h(flist)

// True instances are removed, False instances produce a False, nested conj. are flattened
def mk_t_f_conjunction_flat_h (flist : List[Expr]) : Expr = flist match{
  // A lone conjunction is split and rebuilt, so [(a & b) & c] gives a & (b & c).
  case List(fma) => if(fma.conp) mk_t_f_conjunction_h(fma.split_conjunction) else fma
  case fma::rest => if(fma.falsep) GlobalSig.false_op else if(fma.truep) mk_t_f_conjunction_flat_h(rest)
	            else{ val res = mk_t_f_conjunction_flat_h(rest)
		          if(res.falsep) res
                          else if(res.truep){ if(fma.conp) mk_t_f_conjunction_h(fma.split_conjunction) else fma }
                          else if (fma.conp) mk_t_f_conjunction_h(fma.split_conjunction ::: List(res))
	                  else FormulaPattern.Con(fma,res) }}
def mk_t_f_conjunction_flat (flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.true_op else { mk_t_f_conjunction_flat_h(flist) }

// False instances are removed, True instances produce a True, nested disj. are flattened
def mk_t_f_disjunction_flat_h (flist : List[Expr]) : Expr = flist match{
  // Dual of the flat conjunction: a lone disjunction is split and rebuilt right-nested.
  case List(fma) => if(fma.disp) mk_t_f_disjunction_h(fma.split_disjunction) else fma
  case fma::rest => if(fma.truep) GlobalSig.true_op else if(fma.falsep) mk_t_f_disjunction_flat_h(rest) 
	            else{ val res = mk_t_f_disjunction_flat_h(rest)
    	 	 	  if(res.truep) res
    	 	 	  else if(res.falsep){ if(fma.disp) mk_t_f_disjunction_h(fma.split_disjunction) else fma }
    		      else if (fma.disp) mk_t_f_disjunction_h(fma.split_disjunction ::: List(res))
	                  else FormulaPattern.Dis(fma,res) }}
def mk_t_f_disjunction_flat (flist : List[Expr]) : Expr = 
  if(flist.isEmpty) GlobalSig.false_op else { mk_t_f_disjunction_flat_h(flist) }

/**
 * Keeps the formulas for which is_pl_fma holds, in their original order.
 */
def get_pl_fmas(flist : List[Expr]) : List[Expr] = flist match {
  case Nil => Nil
  case fma::rest => if(fma.is_pl_fma) fma :: get_pl_fmas(rest)
                    else get_pl_fmas(rest) }

/**
 * Negation with constants flipped and double negation removed: not(not p) gives p.
 */
def mk_t_f_neg(phi:Expr) = 
   if(phi.truep) GlobalSig.false_op else if(phi.falsep) GlobalSig.true_op else{
   if(phi.negp) phi.fma else FormulaPattern.Neg(phi) }

/**
 * PExpr negation; for an AnyNeg, the negated argument is the head of its ptermlist.
 */
def  mk_t_f_anyneg(phi:PExpr) = 
   if(phi.truep) GlobalSig.false_op else if(phi.falsep) GlobalSig.true_op else{
   if(phi.anynegp) phi.ptermlist.head else FormulaPattern.AnyNeg(phi) }

/**
 * Walks a conjunction left to right and fills the slot of each comp_vars variable from the first
 * equation x = t or t = x that defines it. t must contain none of the forbidden_vars or comp_vars,
 * and the slot must still be empty. orl tries the left side as the variable first, then the right
 * side. Example: comp_vars [x, y] and x = 1 & 2 = y give [Some 1, Some 2]. Any other formula, or
 * an equation that fills no slot, fails.
 */
def  get_values_for_vars_h(comp_vars : List[Xov], part_of_phi : Expr, forbidden_vars : List[Xov],
                             resultlist : List[Option[Expr]] ) : List[Option[Expr]] = 
  if(part_of_phi.truep) resultlist
  else if (part_of_phi.conp) {
    val resultlist0 = get_values_for_vars_h(comp_vars, part_of_phi.fma1, forbidden_vars, resultlist)
    get_values_for_vars_h(comp_vars, part_of_phi.fma2, forbidden_vars, resultlist0 ) }
  else if (part_of_phi.equp) {
    val (lterm,rterm) = (part_of_phi.term1,part_of_phi.term2)
  orl({ if(lterm.xovp){
          // indexOf_eq gives -1 for absent variables, so pos is the 1-based slot number, or 0 when
          // the variable is not in comp_vars.
          val pos = Primitive.indexOf_eq(comp_vars, lterm.asInstanceOf[Xov])+1
          val varsterm = rterm.vars
          if(pos!=0 && !resultlist(pos-1).isDefined && Primitive.disjoint_eq(varsterm,forbidden_vars)
             && Primitive.disjoint_eq(varsterm,comp_vars))
            set(pos, Some(rterm), resultlist)
          else fail }
        else fail },
      { if(rterm.xovp){
          val pos = Primitive.indexOf_eq(comp_vars, rterm.asInstanceOf[Xov])+1
          val varsterm = lterm.vars 
          if(pos!=0 && !resultlist(pos-1).isDefined && Primitive.disjoint_eq(varsterm,forbidden_vars)
             && Primitive.disjoint_eq(varsterm, comp_vars))
            set(pos,Some(lterm),resultlist)
          else fail }
        else fail })}
  else fail

/**
 * Returns the values in the order of comp_vars. It fails unless every variable received a value.
 */
def get_values_for_vars(comp_vars : List[Xov],phi :  Expr,forbidden_vars : List[Xov]) : List[Expr] = {
  val res = get_values_for_vars_h(comp_vars,phi,forbidden_vars,ListFct.mk_list(comp_vars.length,None))
  if(res.forall( _.isDefined )) res.map( _.get ) else fail }

/**
 * Keeps the call formulas whose leading statement's value parameters use only variables from vars.
 */
def  get_input_fmas_h(flist : List[Expr], vars : List[Xov]) : List[Expr] =
  if(flist==Nil) Nil
  else {
    val phi = flist.head
    if(phi.is_call && Primitive.detdifference_eq(Vars.vars_pexprlist(phi.prog.leading_stm.apl.avalueparams),
      vars) == Nil)
      phi :: get_input_fmas_h(flist.tail,vars)
    else get_input_fmas_h(flist.tail,vars) }

@tailrec
def get_input_vars_of_fma_h(phi : WPFma, ins : List[Xov], outs : List[Xov]) : (List[Xov],List[Expr]) = {
  val (prog,_,afma0) = split_leading_stm(phi)
  if(afma0.is_call){
    val params = afma0.leading_seq_stm_phi.apl
    val inoutvars = params.avarparams.map( _.top_fctvar )
    val invars = Primitive.detunion_eq(Vars.vars_pexprlist(params.avalueparams),inoutvars)
    val fma = afma0.asInstanceOf[WPFma]
    // A variable that an earlier call wrote is not an input. Outputs that this call reads again
    // leave outs, and its var parameters join it.
    get_input_vars_of_fma_h(fma, Primitive.detunion_eq(ins, Primitive.detdifference_eq(invars, outs)),
                            Primitive.detunion_eq(params.avarparams.map( _.top_fctvar ),Primitive.detdifference_eq(outs,invars)))}
  else {
    if(!afma0.is_con_eq) (ins,outs) else {
      val params = phi.prog.apl
      val vars_vals = Variables.divide_vars(params.avarparams.map( _.top_fctvar ),
                                            Variables.get_con_eq_vars(afma0))
      val vali = vars_vals._1._2
      (ins,vali) }}}

@tailrec
def get_input_vars_h(flist : List[Expr], invars : List[Xov], outvars : List[Expr]) : List[Xov] = {
  if(flist==Nil) invars else {
  val phi0 = flist.head
  if(!phi0.is_call) get_input_vars_h(flist.tail,invars,outvars)
  else {
  val phiprog = phi0.leading_seq_stm_phi
  val params = phiprog.apl
  val inoutvars = params.avarparams.map( _.top_fctvar )
  val (new_invars,new_outvars) = get_input_vars_of_fma_h(phi0.asInstanceOf[WPFma],
    Vars.vars_pexprlist(params.avalueparams) ::: inoutvars, inoutvars ::: params.aoutparams.map( _.top_fctvar ))
  get_input_vars_h(flist.tail,
    Primitive.detunion_eq(Primitive.detdifference_eq(invars,new_outvars),Primitive.detdifference_eq(new_invars,outvars)),
    Primitive.detunion_eq(outvars,new_outvars) )}}}

/**
 * Returns the input variables, together with the call formulas whose value parameters use only
 * those variables.
 */
def get_input_vars(flist : List[Expr]) : (List[Xov],List[Expr]) = {
  val invars = get_input_vars_h(flist,Nil,Nil)
  val infmas = get_input_fmas_h(flist,invars)
  (invars,infmas) }

// these functions determine the induction variables by taking the function variables
// of the specified recursive procedure

def  remove_posses[A](pos : Int,vals : List[A],posses : List[Int]) : List[A] =
  if(vals==Nil) Nil
  else if(!posses.contains(pos)) (vals.head :: remove_posses(pos+1,vals.tail,posses))
  else remove_posses(pos+1,vals.tail,posses)

// check for functional applications of that form where the form parameters do not occur
def get_ind_var_h(pos:Int,form_pl: List[Expr],vals:List[PExpr]):List[Int] = vals match {
  case Nil => Nil
  case Ap(_,args)::_ if args.tail.nonEmpty || form_pl.head != args.head
    => pos :: get_ind_var_h(pos+1,form_pl.tail,vals.tail)
  case Ap(_,_)::_ => get_ind_var_h(pos+1,form_pl.tail,vals.tail)
  case (Xov(_,_,_))::_ => pos :: get_ind_var_h(pos+1,form_pl.tail,vals.tail)
  case _::_ => get_ind_var_h(pos+1,form_pl.tail,vals.tail) }

@tailrec
def get_induction_var_h2(form_pl : List[Expr], calls : List[Prog], res : List[Int]) : List[Int] = 
  if(calls==Nil) res else{
    val c = calls.head
    val list = if(c.bcallp) c.cxp :: c.apl.avalueparams else c.apl.avalueparams
    val res1 = Primitive.detunion(res,get_ind_var_h(1,form_pl,list))
    get_induction_var_h2(form_pl,calls.tail,res1)}

/**
 * Finds the declaration of the procedure called by phi's leading statement and the calls to that
 * same procedure (by reference) in its body. It maps the positions from get_induction_var_h2 to
 * the actual value parameters of phi's call, and returns invars without those parameters. Any
 * failure on the way gives Nil through orl.
 */
def get_induction_var_h(phi : Expr, invars : List[Xov], declli : List[Procdecl]) : List[Xov] = {
  orl({
  val the_call = phi.prog.leading_stm
  val n = the_call.proc
  val pd = ProgFct.get_procdecl_for_name_h(declli,n)
  val body = pd.prog
  val calls = body.get_calls.filter( n eq _.proc )
  val f_pos = get_induction_var_h2(pd.fpl.fvalueparams,calls,Nil)
  val vals = the_call.apl.avalueparams
  val pos_vars = f_pos.map(x => vals(x - 1))
  Primitive.detdifference_eq(invars,pos_vars) },Nil)}

/**
 * For each expression and each size function whose first argument type matches the expression's
 * type, builds that function, instantiated to the match, applied to the expression. An expression
 * may get several size terms or none.
 */
def   get_size_terms(es : List[Expr], size_fcts : List[Op]) : List[Expr] = 
  es.flatMap( e => Primitive.filterMap(size_fcts,{(sf : Op) => {
        val optinst = sf.argtypes.head.match_type(e.typ)
        if(optinst.nonEmpty)
          Some(ExprConstrs.mkap(InstOp(sf,sf.typ.typesubst(optinst.get)),List(e)))
        else None}}))

// potential whilebounds are
// 1) there is additional information about the bound in the test

def good_test_bounds(bxp: Expr) : List[Expr] = bxp match {
  case Nat.Less(lhs,rhs) => List(Nat.Minus(rhs,lhs))
  case Nat.LessEq(lhs,rhs) => List(Nat.Minus(Nat.PlusOne(rhs),lhs))
  case Nat.Greater(lhs,rhs) => List(Nat.Minus(lhs,rhs))
  case Nat.GreaterEq(lhs,rhs) => List(Nat.Minus(Nat.PlusOne(lhs),rhs))
  case FormulaPattern.Int.Less(lhs,rhs) => List(FormulaPattern.Int.Minus(rhs,lhs))
  case FormulaPattern.Int.LessEq(lhs,rhs) => List(FormulaPattern.Int.Minus(FormulaPattern.Int.PlusOne(rhs),lhs))
  case FormulaPattern.Int.Greater(lhs,rhs) => List(FormulaPattern.Int.Minus(lhs,rhs))
  case FormulaPattern.Int.GreaterEq(lhs,rhs) => List(FormulaPattern.Int.Minus(FormulaPattern.Int.PlusOne(lhs),rhs))
  case _ => Nil }

// 2) there is no additional information about the bound apart from a subterm relation
// like in the length or size functions, we have find this first, so we have to check the whole state
//    for such functions (we also do not filter out any sorts that are not well founded and are not
//    bounded by any subterm property or have an obvious bound)

def get_good_whilebounds(test : PExpr, asgvs : List[Xov], vars : List[Xov],
    prd_sorts : List[Type], size_fcts : List[Op]) : List[Expr] = {
  import ScalaExtensions.ListExtensions
  // Only the conjuncts of the test that are Expr are used for test bounds.
  val tests = test.split_anyconjunction.filterType[Expr]
  // The bounds from the test come first in the result, and distinct then removes repeats.
  val goodTerms1 = tests.flatMap(good_test_bounds)
  val goodTerms2 = get_good_indterms(vars, prd_sorts, size_fcts)
  (goodTerms1 ::: goodTerms2).distinct
}

/**
 * Size terms of all vars come first, then the vars whose type is well-founded by wftypep.
 */
def   get_good_indterms(vars : List[Xov], prd_sorts : List[Type], size_fcts : List[Op]) : List[Expr] = {
  val good_vars = vars.filter( vari => wftypep( vari.typ,prd_sorts))
  val good_terms = get_size_terms(vars,size_fcts)
  good_terms ::: good_vars }

// has this term type a bounded subterm property
def   wftypep(ty : Type, wftypes : List[Type]) : Boolean =
   // A type qualifies if it matches one of wftypes, or if it is a tuple type whose components all
   // qualify.
   wftypes.exists( pty => pty.match_type(ty).nonEmpty ) || 
   (ty.tupletypep && ty.typeargs.forall( t => wftypep(t,wftypes)))

// the idea to determine the induction terms is to collect all the input variables of all 
// recursively defined procedures and then take the function variables of the procedure with
// that argument (and the terms generated from size functions)
def   get_induction_variables(flist : List[Expr],less_prds : List[Op], size_fcts : List[Op],
                              declli : List[Procdecl]) : List[Expr] = {
  val (invars,i_fmas) = get_input_vars(flist)
  // Restriction formulas never count. When no input variables were found, every non-restriction
  // call formula is used instead of the filtered input formulas.
  val infmas = if(invars!=Nil) i_fmas.filter(phi => !phi.is_restriction_fma)
  else flist.filter(phi => !phi.is_restriction_fma && phi.is_call)
  val res_vars = infmas.map(get_induction_var_h(_,invars,declli))
  // ListFct.mk_cut combines the per-formula variable lists into one list.
  val ind_vars = ListFct.mk_cut(res_vars)
  // The first argument type of each less-predicate is taken as a sort with a well-founded order.
  val prd_sorts = less_prds.map( a_prd => a_prd.argtypes.head )
  get_good_indterms(ind_vars,prd_sorts,size_fcts) }

@tailrec
def similar_fmas(fmas1 : List[Expr], fmas2 : List[Expr]) : Boolean = 
  if(fmas1 == Nil) true
  else if(fmas1.head.is_pl_fma) true
  else if(fmas1.head.is_call) fmas2!=Nil && fmas2.head.is_call &&
                              (fmas1.head.prog.proc eq fmas2.head.prog.proc)
  else if(fmas2==Nil) false else similar_fmas(fmas1.tail,fmas2.tail)

def  similar_seq(seq1 : Seq, seq2 : Seq) : Boolean =
 similar_fmas(seq1.ant,seq2.ant) && similar_fmas(seq1.suc,seq2.suc)

@tailrec
def  similar_seqs(seqlist : List[Seq]) : Boolean = {
  if(seqlist==Nil) true
  else if(seqlist.tail==Nil) true
  else if(!similar_seq(seqlist.head,seqlist(1))) false
  else similar_seqs(seqlist.tail) }

/**
 * For two negated conjunctions, factors out the common conjuncts: not(c & a) and not(c & b) give
 * not(c & (a | b)). divide_listsandcommons returns three lists: the middle one is conjoined
 * outside, and the outer two are disjoined. If either formula is not negated, fail sends orl to
 * the default, the conjunction of both formulas' conjuncts with duplicates removed.
 */
def mk_con_and_factor_out(tau1 : Expr, tau2 : Expr) : Expr =
  orl({ val tau1negp = tau1.negp
  val tau2negp = tau2.negp
  if(tau1negp && tau2negp){
    val ntau1 = tau1.fma
    val ntau2 = tau2.fma
    val tau1s = ntau1.split_conjunction
    val tau2s = ntau2.split_conjunction
    val split = ListFct.divide_listsandcommons(tau1s,tau2s)
    val phi = mk_t_f_conjunction(split._2)
    val (phi0,psi0) = (mk_t_f_conjunction(split._1),mk_t_f_conjunction(split._3))
    val res_neg = mk_t_f_con(phi,mk_t_f_dis(phi0,psi0))
    mk_t_f_neg(res_neg)
  } else fail},mk_t_f_conjunction((tau1.split_conjunction ::: tau2.split_conjunction).distinct))

/**
 * Returns the leading statement of phi, a fresh result variable when its type is not unit, and phi
 * with that statement replaced by repl_leading_stm_wpfma. The fresh variable avoids optforbs, or
 * all variables of phi when optforbs is None.
 */
def split_leading_stm(phi: WPFma, 
                      optforbs: Option[List[Xov]] = None): (PExpr, Option[Xov], Expr) = {
  val pro1 = phi.leading_seq_stm_phi
  val forbs = if(optforbs.nonEmpty) optforbs.get else phi.allvars
  val optresvar = if(pro1.typ != GlobalSig.unit_type)
                    Some(Variables.get_new_var_for_type(pro1.typ,false,forbs,forbs,true)) else None
  (pro1,optresvar, phi.repl_leading_stm_wpfma(optresvar)) }
}
