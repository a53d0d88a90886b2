/*
 * Implements the decompose rule of the temporal-logic sequent calculus. An antecedent formula and
 * a succedent formula, or a negated antecedent formula treated as a succedent one, that share
 * their outer operator are split into premises relating their matching parts. is_decomposable and
 * is_decomposable_prog decide which pairs qualify; the test functions and
 * get_decomposable_positions use them to find candidates, and decompose_rule hands one pair to
 * decompose_rule_arg. decompose_prems picks the premises for each operator and builds each one
 * with restrict_decomposed_seq, which rewrites every other formula with one of the restrict_phi
 * functions, turning formulas it cannot keep into true in the antecedent or false in the
 * succedent.
 */
package kiv.tl

 
import kiv.dataasm
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.{Con, Eq, Equal, Equiv}
import kiv.gui
import kiv.prog._
import kiv.printer
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.kivstate.Devinfo
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.util.{Basicfuns, Primitive, Typeerror}
import Basicfuns._;
import Primitive._;
import TLFct.{mk_t_f_alw, mk_t_f_ev};


object Decompose {

  /**
   * The succedent program's constructor selects the case, and the antecedent program must have the
   * same constructor; anything else, including an atomic program, is not decomposable.
   */
  def is_decomposable_prog(antprog: Prog, sucprog: Prog) : Boolean=
    sucprog match {
      case IntPar(_, _, _, _, fair, prec) =>
      // A fair succedent needs a fair antecedent, while an unfair one accepts either; the
      // precedences are compared by reference with eq and must be PrecSame, PrecLeft or PrecRight.
      antprog.intparp && (if(fair) antprog.fair else true) &&
      ((prec eq antprog.precedence) && (prec== PrecSame || prec== PrecLeft || prec== PrecRight))
      case Comp(_,_) => antprog.compp
      case Pstar(_) => antprog.pstarp
      // Both loop guards must be plain expressions, because decompose_prems_prog turns them into
      // an equivalence premise.
      case While(bxp,_) => bxp.exprp && antprog.whilep && antprog.bxp.exprp
      case Itlwhile(bxp, _) => bxp.exprp && antprog.itlwhilep && antprog.bxp.exprp
      case _ => false }

  /**
   * The succedent formula's shape selects the case and the antecedent formula must have the
   * matching shape; a few cases add conditions on programs, exceptions or subterms.
   */
  def is_decomposable(antfma: Expr, sucfma: Expr) : Boolean=
    sucfma match {
      case Alw(_) => antfma.alwp
      case Ev(_) => antfma.evp
      case Pall(_) => antfma.pallp
      case Pex(_) => antfma.pexp
      case Until(_,_) => antfma.untilp
      case Unless(_,_) => antfma.unlessp
      case Sustains(_,_) => antfma.sustainsp
      case Varprogexpr(_,sucprog) =>
        sucprog.progp && antfma.varprogexprp &&  antfma.prog.progp &&
          is_decomposable_prog(antfma.prog.asInstanceOf[Prog], sucprog.asInstanceOf[Prog])
      case Star(_) => antfma.starp
      // A box-style succedent also accepts a diamond-style antecedent, but the programs must agree
      // up to assertions and the exception lists must be equal.
      case Rgbox0(_,_,_,_,sucprog,_,excs)  =>
        (antfma.rgboxp || antfma.rgdiap) &&
          (antfma.prog equal_mod_assertions sucprog) && (antfma.exceptions==excs)
      case Rgdia0(_,_,_,_,_,sucprog,_,excs)  =>
        antfma.rgdiap && (antfma.prog equal_mod_assertions sucprog) && (antfma.exceptions==excs)
      case tlp: Tlprefix => antfma.tlprefixp && antfma.fma2==tlp.fma2
      //does not check priorities of ops properly for (1+2)+3 to sum
      case Ap(op,args)  if !(op.opp && GlobalSig.is_predef_op(op.rawop)) && args.length > 2 => antfma.app && antfma.fct==op
      // One side of the succedent equation must equal one side of the antecedent equation, and the
      // other succedent side must be an application of at least two arguments with the same
      // function as the remaining antecedent side. Example: a = f(x,y) against f(u,v) = a passes
      // through the third alternative.
      case Eq(ter1,ter2) if ter1.app || ter2.app=>
        antfma.eqp &&
          ((ter1 == antfma.term1 && ter2.app && ter2.termlist.length>1 && antfma.term2.app && ter2.fct == antfma.term2.fct)
            || (ter1 == antfma.term2 && ter2.app && ter2.termlist.length>1 && antfma.term1.app && ter2.fct == antfma.term1.fct)
            || (ter2 == antfma.term1 && ter1.app && ter1.termlist.length>1 && antfma.term2.app && ter1.fct == antfma.term2.fct)
            || (ter2 == antfma.term2 && ter1.app && ter1.termlist.length>1 && antfma.term1.app && ter1.fct == antfma.term1.fct))

      case _=> false }

  /**
   * Positive antecedent formulas are the candidates on the left; any decomposable pair makes the
   * rule applicable.
   */
  def decompose_test(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult= {
    val (negant,posant) = seq.ant.partition(_.negp)
    //not sure about this, it makes it work that if a<a is in antecedent and a>b in succedent, then decompose works,
    //even though it is only reversed to a<a, b<a, and a>b.
    val allsuc = seq.suc ::: negant.map(_.fma)
    if (allsuc.exists (sucfma => posant.exists (antfma =>
      is_decomposable(antfma,sucfma) )))
      Oktestres
    else Notestres
  }

  /**
   * Checks one explicitly given pair of positions instead of searching the sequent; malformed
   * arguments reach fail, and orl is given fail_res as the alternative result.
   */
  def decompose_test_arg(seq: Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult= {
    val ant=seq.ant
    val suc=seq.suc
    val fail_res = Notestres
    orl ( {val (fpos1, fpos2) =
      if (arg.intsargp && arg.theints.length==2) {
        val l=arg.theints
        (Fmapos(Leftloc,l.head), Fmapos(Rightloc,l.tail.head))}
      else if (arg.fmaposlistargp && arg.thefmaposlist.length==2) {
        val l=arg.thefmaposlist
        (l.head,l.tail.head)
        }
      else fail
    val phi1a = seq.select_fpos(fpos1)
    val phi2a = seq.select_fpos(fpos2)
    // A first position in the succedent is accepted only if that formula is a negation, and its
    // body is used.
    val phi1 = if (fpos1.theloc.rightlocp) {
      if (phi1a.negp) phi1a.fma else fail}
    else phi1a
    // A second position in the antecedent must hold a negation, whose body is then treated as the
    // succedent formula.
    val phi2 = if (fpos2.theloc.leftlocp) {
      if (phi2a.negp) phi2a.fma else fail}
    else phi2a
    if (is_decomposable(phi1,phi2)) Oktestres else fail_res
    }, fail_res )
  }   

  // formula positions

  def restrict_phi_init(phi: Expr, antp: Boolean) : Expr= {
    // Keeps formulas with tl_condp; a negation flips the side, an antecedent always-formula keeps
    // the restricted conjuncts of its body, a succedent eventually-formula the restricted
    // disjuncts. Example: alw(a ∧ b) in the antecedent, with only a a tl_cond formula, becomes a ∧
    // true.
    if(phi.tl_condp) { phi }
    else if(phi.negp) {
      // A negated formula on one side behaves like its body on the other, so the recursion runs
      // with antp inverted.
      mk_t_f_neg(restrict_phi_init(phi.fma, !antp)) }
    else if (antp) {
      if(phi.alwp)
        mk_t_f_conjunction(phi.fma.split_conjunction.map(restrict_phi_init(_,antp)))
      else GlobalSig.true_op }
    else {
      if(phi.evp)
        mk_t_f_disjunction(phi.fma.split_disjunction.map(restrict_phi_init(_,antp)))
      else GlobalSig.false_op }}

  def restrict_phi_postfixstep(phi: Expr, antp: Boolean) : Expr= {
    // Static formulas stay; otherwise only an antecedent always-formula or a succedent
    // eventually-formula survives, with its body cut down by restrict_phi_firststep.
    if(phi.tl_staticp) { phi }
    else if(antp) {
      if(phi.alwp) { restrict_phi_firststep(phi.fma, true) }
      else GlobalSig.true_op }
    else if (phi.evp) { restrict_phi_firststep(phi.fma, false) }
    else GlobalSig.false_op }

  def restrict_phi_firststep(phi: Expr, antp: Boolean) : Expr= {
    // Predicate-logic formulas stay unchanged; always and eventually are opened recursively
    // conjunct by conjunct or disjunct by disjunct, and anything else turns into true or false by
    // side.
    if(phi.plfmap) { phi }
    else if(antp) {
      if(phi.alwp)
        mk_t_f_conjunction(phi.fma.split_conjunction.map(restrict_phi_firststep(_,antp)))
      else GlobalSig.true_op }
    else {
      if(phi.evp)
        mk_t_f_disjunction(phi.fma.split_disjunction.map(restrict_phi_firststep(_,antp)))
      else GlobalSig.false_op }}

  /**
   * The guard ¬last ∧ ¬blocked that restrict_phi_subtrace puts before step formulas.
   */
  val notlast_and_notblocked = mkcon(mkneg(Laststep), mkneg(Blocked))
  def add_notlast_and_notblocked(phi: Expr) : Expr =
    mk_conjunction(adjoin(mkneg(Laststep), adjoin(mkneg(Blocked), phi.split_conjunction)))
  /**
   * Matches only this exact conjunction in this order, so a guard written as ¬blocked ∧ ¬last is
   * not recognised.
   */
  def notlast_and_notblockedp(phi: Expr) : Boolean =
    phi == mkcon(mkneg(Laststep), mkneg(Blocked))

  // TLmPhi, TLmPsi
  def restrict_phi_subtrace(phi: Expr, antp : Boolean) : Expr= {
    // Used for the subprograms of a fair interleaving. In the antecedent each conjunct of an
    // always-formula is kept if it is unprimed predicate logic, guarded as alw(¬last ∧ ¬blocked →
    // psi) if it is a step formula not already guarded, and dropped otherwise.
    if(phi.tl_staticp) { phi }
    else if (antp) {
      if(phi.alwp) {
        mk_conjunction(
          FlatMap((psi: Expr) =>
            if(psi.unprimedplfmap) List(mkalw(psi))
            else if (psi.tl_steptaup) {
              if(psi.impp && notlast_and_notblockedp(psi.fma1))
                List(mkalw(psi))
              else List(mkalw(mkimp(notlast_and_notblocked, psi)))}
            else List(), phi.fma.split_conjunction))}
      else GlobalSig.true_op
    }
    else {
      // In the succedent each step disjunct gets ¬last and ¬blocked added as conjuncts, so the
      // premise must show it at a step that is neither last nor blocked.
      if(phi.evp)
        mk_disjunction(
          FlatMap((psi: Expr) =>
            if(psi.unprimedplfmap) List(mkev(psi))
            else if (psi.tl_steptaup) {
              List(mkev(add_notlast_and_notblocked(psi)))}
            else  List(), phi.fma.split_disjunction))
      else GlobalSig.false_op }}

  /**
   * Keeps only static formulas; used for the premises of an unfair interleaving.
   */
  def restrict_phi_static(phi: Expr, antp: Boolean) : Expr=
    if (phi.tl_staticp) phi
    else if(antp) GlobalSig.true_op
    else GlobalSig.false_op

  val neglast = mkneg(Laststep)
  //TLmp
  def isReflexiveCon(phi: Expr) : Boolean = {
    // True when every conjunct equates or makes equivalent two predicate-logic expressions without
    // unprimed variables, where one side has no primed and the other no double-primed variables
    // and unprimeExpr of the first equals the second.
    phi.split_conjunction.forall(psi =>
      psi match {
        case Equal(e0, e1) if e0.plfmap && e1.plfmap &&
          e0.unprimedvars.isEmpty && e1.unprimedvars.isEmpty =>
          if(e0.primedvars.isEmpty && e1.dprimedvars.isEmpty)
            dataasm.PredLogicPOs.unprimeExpr(e0) == e1
          else if (e0.dprimedvars.isEmpty && e1.primedvars.isEmpty)
            dataasm.PredLogicPOs.unprimeExpr(e1)== e0
          else false
        case Equiv(e0, e1) if e0.plfmap && e1.plfmap &&
          e0.unprimedvars.isEmpty && e1.unprimedvars.isEmpty =>
          if(e0.primedvars.isEmpty && e1.dprimedvars.isEmpty)
            dataasm.PredLogicPOs.unprimeExpr(e0) ==e1
          else if (e0.dprimedvars.isEmpty && e1.primedvars.isEmpty)
            dataasm.PredLogicPOs.unprimeExpr(e1)==e0
          else false
        case _ => false})
  }

  def restrict_phi_prefix(phi: Expr, antp: Boolean) : Expr= {
    // Unprimed predicate-logic and static formulas stay as they are; step formulas get a ¬last
    // guard, always and eventually formulas are restricted conjunct by conjunct or disjunct by
    // disjunct, and everything else drops out.
    if (phi.unprimedplfmap || phi.tl_staticp) phi
    else if (phi.tl_wtaup) {
      if (antp) {
        // Skip guarding if the formula already has the form ¬last → … or has last as a disjunct.
        if((phi.impp  && phi.fma1==neglast) || (phi.split_disjunction.contains(Laststep))) phi
        else if(isReflexiveCon(phi)) phi
        else mkimp(neglast, phi)
      }
      else if(phi.split_conjunction.contains(neglast)) phi
      else Con(neglast, phi)}
    else if (antp && phi.alwp) 
      mk_t_f_conjunction(phi.fma.split_conjunction.map(psi => mk_t_f_alw(restrict_phi_prefix(psi, antp))))
    else if ((!antp) && phi.evp) 
      mk_t_f_disjunction(phi.fma.split_disjunction.map(psi => mk_t_f_ev(restrict_phi_prefix(psi,antp))))
    else if (antp && phi.unlessp && phi.fma1.unprimedplfmap) 
      Unless(phi.fma1, restrict_phi_prefix(phi.fma2, antp))
    else if (antp) GlobalSig.true_op
    else GlobalSig.false_op }

  def restrict_phi_infix(phi: Expr, antp: Boolean) : Expr =
    // No substitution is applied in this variant.
    restrict_phi_infix_gen(None)(phi,antp)

  def restrict_phi_infix_gen(subst : Option[(List[Xov],List[Expr])])(phi: Expr, antp: Boolean) : Expr= {
    // With a substitution, formulas other than always and eventually are substituted and kept only
    // if the result is static; always and eventually formulas skip the substitution and go to the
    // branches below.
    if (phi.tl_staticp) phi
    else if (subst.isDefined && !phi.alwp && !phi.evp) {
      val psi=phi.subst(subst.get._1, subst.get._2, false, true)
      if(psi.tl_staticp) psi
      else if (antp) GlobalSig.true_op
      else GlobalSig.false_op}
    else if (antp) {
      if(phi.alwp)
        mk_conjunction(
          FlatMap((psi: Expr) =>
            if (psi.unprimedplfmap) List(mkalw(psi))
            else if(psi.tl_wtaup) {
              // A step conjunct is kept under always when it is reflexive or already has the form
              // ¬last → …; otherwise it becomes alw(¬last → psi).
              if (isReflexiveCon(psi)) List(mkalw(psi))
              else if(psi.impp && psi.fma1 == mkneg(Laststep)) List(mkalw(psi))
              else List(mkalw(mkimp(mkneg(Laststep), psi)))}
            else Nil, phi.fma.split_conjunction))
      else GlobalSig.true_op }
    else {
      if(phi.evp)
        mk_disjunction(
          FlatMap((psi: Expr) =>
            if(psi.unprimedplfmap) List(mkev(psi))
            else if(psi.tl_wtaup)  List(mkev(mkcon(mkneg(Laststep), psi)))
            else Nil, phi.fma.split_disjunction))
      else GlobalSig.false_op }}

            
  def restrict_phi_postfix(phi: Expr, antp: Boolean) = restrict_phi_postfix_gen(None)(phi,antp)

  /**
   * Whole always-formulas stay in the antecedent and whole eventually-formulas in the succedent;
   * other formulas are kept only if static, after the optional substitution.
   */
  def restrict_phi_postfix_gen(subst : Option[(List[Xov],List[Expr])])(phi: Expr, antp: Boolean) : Expr= {
    if (phi.tl_staticp) phi
    else if (subst.isDefined && !phi.alwp && !phi.evp) {
      val psi=phi.subst(subst.get._1, subst.get._2, false, true)
      if(psi.tl_staticp) psi
      else if (antp) GlobalSig.true_op
      else GlobalSig.false_op}
    else if (antp) { if(phi.alwp) phi else GlobalSig.true_op}
    else if(phi.evp) phi else GlobalSig.false_op }

  // decomposable formula positions
  
  def get_decomposable_positions(seq: Seq) : List[(Fmapos,Fmapos)]= {
    // Antecedent formulas are split into negated and positive ones, each keeping its position from
    // enumerate.
    val (negenumant,posenumant) = enumerate(seq.ant).partition(_._2.negp)
    // Returns every decomposable pair, so one formula may occur in several pairs: first a positive
    // antecedent formula with a succedent formula, then a positive antecedent formula with a
    // negated antecedent formula. The first position is always in the antecedent.
    FlatMap((pos_sucfma : (Int,Expr)) =>
      FlatMap((pos_antfma: (Int,Expr)) =>
        if (is_decomposable(pos_antfma._2,pos_sucfma._2))
          List((Fmapos(Leftloc,pos_antfma._1),Fmapos(Rightloc,pos_sucfma._1)))
        else Nil, posenumant), enumerate(seq.suc)) :::
      FlatMap((neg_antfma: (Int,Expr)) =>
        FlatMap((pos_antfma: (Int,Expr)) =>
          if (is_decomposable(pos_antfma._2,neg_antfma._2.fma))
            List((Fmapos(Leftloc,pos_antfma._1),Fmapos(Leftloc,neg_antfma._1)))
          else Nil, posenumant), negenumant)}
  
  def restrict_decomposed_seq(antpos: Int, newantfma: Expr, fpos2: Fmapos, newfma2: Expr,
                              seq: Seq, indhyppos: Int, restrict_fma_fun : (Expr,Boolean) => Expr) : Seq=
    // Builds one premise from the goal: the decomposed antecedent formula becomes newantfma, and
    // the decomposed second formula becomes newfma2, negated again when it sits in the antecedent.
    // The induction hypothesis stays untouched, and every other formula passes through
    // restrict_fma_fun with its side. Positions start at one, so an indhyppos of 0 protects
    // nothing; the antpos check comes first and wins over the others.
    mkseq( enumerate(seq.ant).map( pos_antfma =>
             if(antpos == pos_antfma._1) newantfma
             else if(fpos2.theloc.leftlocp && fpos2.thepos == pos_antfma._1)
               mkneg(newfma2)
             else if(pos_antfma._1 == indhyppos) pos_antfma._2
             else restrict_fma_fun(pos_antfma._2, true)),
           if(fpos2.theloc.leftlocp) seq.suc.map(restrict_fma_fun(_, false))
           else enumerate(seq.suc).map( pos_sucfma =>
             if (fpos2.thepos == pos_sucfma._1) newfma2
             else restrict_fma_fun(pos_sucfma._2, false)))

  //to get rid of unnecessary varprogexpr, (v {a}) = a
  def makevarprogexpr(a_vl : List[Xov], a_prog : PExpr) : Expr =
    // A program that is just a formula is unwrapped, so no variable-program wrapper is built
    // around it.
    if(a_prog.exprprogp) a_prog.fma
    else mkvarprogexpr(a_vl, a_prog)
  
  def decompose_prems_prog(antvl: List[Xov], antprog: Prog, antpos: Int, sucvl: List[Xov], sucprog: Prog,
                           sucfpos: Fmapos, seq: Seq, indhyppos: Int) : List[Seq] = 
    // Sequential composition gives two premises: the first parts with the prefix restriction and
    // the second parts with the postfix restriction.
    if(antprog.compp && sucprog.compp)
      List(restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog1), sucfpos,
                                   makevarprogexpr(sucvl, sucprog.prog1), seq, indhyppos, restrict_phi_prefix), 
           restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog2), sucfpos,
                                   makevarprogexpr(sucvl, sucprog.prog2), seq, indhyppos, restrict_phi_postfix))
    else if(antprog.intparp && sucprog.intparp && antprog.fair && sucprog.fair &&
              ((antprog.precedence eq sucprog.precedence) &&
                 (antprog.precedence ==PrecSame || antprog.precedence==PrecLeft || antprog.precedence==PrecRight))) {
      // For each label pair this is true when the labels are equal and otherwise succedent label →
      // antecedent label; the pair is joined by conjunction.
      val lblimp = mk_t_f_con(
        if(sucprog.lbl1==antprog.lbl1) GlobalSig.true_op else mk_t_f_imp(sucprog.lbl1, antprog.lbl1),
        if(sucprog.lbl2==antprog.lbl2) GlobalSig.true_op	else mk_t_f_imp(sucprog.lbl2, antprog.lbl2))
      // A side premise is added only when lblimp is not true; it is the goal with the decomposed
      // formula replaced by alw(lblimp), negated when the formula is in the antecedent.
      val lblimpli = if(lblimp.truep) Nil 
                     else if(sucfpos.theloc.leftlocp) 
                       List(mkseq(set(sucfpos.thepos,  mkneg(mkalw(lblimp)), seq.ant), seq.suc))
                     else List(mkseq(seq.ant, set(sucfpos.thepos, mkalw(lblimp), seq.suc)))
      lblimpli ::: List(
        restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog1), sucfpos,
                                makevarprogexpr(sucvl, sucprog.prog1), seq, indhyppos, restrict_phi_subtrace), 
        restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog2), sucfpos,
                                makevarprogexpr(sucvl, sucprog.prog2), seq, indhyppos, restrict_phi_subtrace))}
    else if(antprog.intparp && sucprog.intparp && !sucprog.fair && ((antprog.precedence eq sucprog.precedence) &&
            (antprog.precedence ==PrecSame || antprog.precedence==PrecLeft || antprog.precedence==PrecRight))) {
      // An unfair succedent matches a fair or unfair antecedent; these premises keep only static
      // context formulas.
      val lblimp = mk_t_f_con(
        if(sucprog.lbl1==antprog.lbl1) GlobalSig.true_op else mk_t_f_imp(sucprog.lbl1, antprog.lbl1),
        if(sucprog.lbl2==antprog.lbl2) GlobalSig.true_op	else mk_t_f_imp(sucprog.lbl2, antprog.lbl2))
      val lblimpli = if(lblimp.truep) Nil 
                     else if(sucfpos.theloc.leftlocp) 
                       List(mkseq(set(sucfpos.thepos,  mkneg(mkalw(lblimp)), seq.ant), seq.suc))
                     else List(mkseq(seq.ant, set(sucfpos.thepos, mkalw(lblimp), seq.suc)))
      lblimpli ::: List(
        restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog1), sucfpos,
                                makevarprogexpr(sucvl, sucprog.prog1), seq, indhyppos, restrict_phi_static), 
        restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog2), sucfpos,
                                makevarprogexpr(sucvl, sucprog.prog2), seq, indhyppos, restrict_phi_static))}
    else if(antprog.pstarp && sucprog.pstarp)
      List(restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog), sucfpos, 
                                   makevarprogexpr(sucvl, sucprog.prog), seq, indhyppos, restrict_phi_infix))
    else if(antprog.whilep && sucprog.whilep) 
      // The first loop premise replaces the antecedent formula by true and asks that the two
      // guards be equivalent; the second relates the bodies.
      List(restrict_decomposed_seq(antpos, GlobalSig.true_op, sucfpos, 
                                   mkequiv(antprog.bxp.asInstanceOf[Expr], sucprog.bxp.asInstanceOf[Expr]),
                                   seq, indhyppos, restrict_phi_infix), 
           restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog), sucfpos, 
                                   makevarprogexpr(sucvl, sucprog.prog), seq, indhyppos, restrict_phi_infix))
    else if(antprog.itlwhilep && sucprog.itlwhilep) 
      // Same two premises as for while, but the guards are taken one level deeper through bxp.bxp.
      List(restrict_decomposed_seq(antpos, GlobalSig.true_op, sucfpos, 
                                   mkequiv(antprog.bxp.bxp.asInstanceOf[Expr], sucprog.bxp.bxp.asInstanceOf[Expr]), 
                                   seq, indhyppos, restrict_phi_infix), 
           restrict_decomposed_seq(antpos, makevarprogexpr(antvl, antprog.prog), sucfpos, 
                                   makevarprogexpr(sucvl, sucprog.prog), seq, indhyppos, restrict_phi_infix))
    else throw(print_error_anyfail(printer.Prettyprint.lformat("Internal error: Programs ~A and ~A not decomposable.", antprog, sucprog)))
  
  def decompose_prems(antfma: Expr, antpos: Int, sucfma: Expr, sucfpos: Fmapos, seq: Seq, indhyppos: Int) : List[Seq] = 
    // Chooses premises by the common outer operator and the restriction that fits it; the branch
    // order matters, since the general application case comes before the equation cases.
    if (antfma.alwp && sucfma.alwp) 
      List(restrict_decomposed_seq(antpos, antfma.fma, sucfpos, sucfma.fma, seq, indhyppos, restrict_phi_postfix))
    else if (antfma.evp && sucfma.evp) 
      List(restrict_decomposed_seq(antpos, antfma.fma, sucfpos, sucfma.fma, seq, indhyppos, restrict_phi_postfix))
    else if (antfma.starp && sucfma.starp) 
      List(restrict_decomposed_seq(antpos, antfma.fma, sucfpos, sucfma.fma, seq, indhyppos, restrict_phi_infix))
    else if ((antfma.pallp && sucfma.pallp)||(antfma.pexp && sucfma.pexp)) 
      // Both quantifier kinds use the same single premise on their bodies, with only tl_cond
      // context kept.
      List(restrict_decomposed_seq(antpos, antfma.fma, sucfpos, sucfma.fma, seq, indhyppos, restrict_phi_init))
    else if (antfma.untilp && sucfma.untilp) 
      List(restrict_decomposed_seq(antpos, antfma.fma1, sucfpos, sucfma.fma1, seq, indhyppos, restrict_phi_postfix), 
           restrict_decomposed_seq(antpos, antfma.fma2, sucfpos, sucfma.fma2, seq, indhyppos, restrict_phi_postfix))
    else if(antfma.tlprefixp && sucfma.tlprefixp && antfma.fma2==sucfma.fma2) 
      List(restrict_decomposed_seq(antpos, antfma.fma1, sucfpos, sucfma.fma1, seq, indhyppos, restrict_phi_init))
    else if (antfma.unlessp && sucfma.unlessp) 
      List(restrict_decomposed_seq(antpos, antfma.fma1, sucfpos, sucfma.fma1, seq, indhyppos,restrict_phi_postfix), 
           restrict_decomposed_seq(antpos, antfma.fma2, sucfpos, sucfma.fma2, seq, indhyppos,restrict_phi_postfix))
    else if (antfma.sustainsp && sucfma.sustainsp) 
      // For sustains the first arguments are compared negated, and the second arguments directly.
      List(restrict_decomposed_seq(antpos, mkneg(antfma.fma1), sucfpos, mkneg(sucfma.fma1), seq, indhyppos, restrict_phi_postfix), 
           restrict_decomposed_seq(antpos, antfma.fma2,sucfpos, sucfma.fma2, seq, indhyppos,restrict_phi_postfix))
    else if((sucfma.rgdiap && antfma.rgdiap && (antfma.prog equal_mod_assertions sucfma.prog))||
    ((sucfma.rgboxp && (antfma.rgboxp || antfma.rgdiap) && (antfma.prog equal_mod_assertions sucfma.prog))))
      // Three premises: the relies are swapped so the succedent rely must imply the antecedent
      // one, the guarantees go forward, and the antecedent body joined with last must imply the
      // succedent body.
      List(restrict_decomposed_seq(antpos, sucfma.fullrely, sucfpos,	antfma.fullrely, seq,	indhyppos, restrict_phi_postfix),
        restrict_decomposed_seq(antpos, antfma.fullguar, sucfpos, sucfma.fullguar, seq, indhyppos, restrict_phi_postfix),
        restrict_decomposed_seq(antpos, mkcon(antfma.fma, Laststep), sucfpos, sucfma.fma, seq, indhyppos, restrict_phi_postfix))
    else if (antfma.varprogexprp && sucfma.varprogexprp) 
      decompose_prems_prog(antfma.vl, antfma.prog.asInstanceOf[Prog], antpos, sucfma.vl, 
                           sucfma.prog.asInstanceOf[Prog], sucfpos, seq, indhyppos)
    //formulas of form f(r1,...,rn) = f(s1,...,sn), f can be defined or undefined.
    else if (antfma.app && sucfma.app && antfma.fct==sucfma.fct)  
      // The antecedent formula stays in the premise and the succedent becomes mk_t_f_con_equation
      // of the two argument lists. The identity restriction keeps all other formulas, since
      // nothing here concerns traces.
      List(restrict_decomposed_seq(antpos, antfma, sucfpos, 
                                   mk_t_f_con_equation(antfma.termlist,sucfma.termlist), seq, indhyppos, (x,b) => x))
    else if (antfma.eqp && sucfma.eqp && antfma.term1==sucfma.term1 && 
               antfma.term2.app &&  sucfma.term2.app && antfma.term2.fct==sucfma.term2.fct)  
      // The four equation branches cover each way a shared side can line up; the remaining
      // applications are compared through their argument lists.
      List(restrict_decomposed_seq(antpos, antfma, sucfpos, 
                                   mk_t_f_con_equation(antfma.term2.termlist,sucfma.term2.termlist), seq, indhyppos, (x,b) => x))
    else if (antfma.eqp && sucfma.eqp && antfma.term1==sucfma.term2 && 
               antfma.term2.app &&  sucfma.term1.app && antfma.term2.fct==sucfma.term1.fct)  
      List(restrict_decomposed_seq(antpos, antfma, sucfpos, 
                                   mk_t_f_con_equation(antfma.term2.termlist,sucfma.term1.termlist), seq, indhyppos, (x,b) => x))
    else if (antfma.eqp && sucfma.eqp && antfma.term2==sucfma.term1 && 
               antfma.term1.app &&  sucfma.term2.app && antfma.term1.fct==sucfma.term2.fct)  
      List(restrict_decomposed_seq(antpos, antfma, sucfpos, 
                                   mk_t_f_con_equation(antfma.term1.termlist,sucfma.term2.termlist), seq, indhyppos, (x,b) => x))
    else if (antfma.eqp && sucfma.eqp && antfma.term2==sucfma.term2 && 
               antfma.term1.app &&  sucfma.term1.app && antfma.term1.fct==sucfma.term1.fct)  
      List(restrict_decomposed_seq(antpos, antfma, sucfpos, 
                                   mk_t_f_con_equation(antfma.term1.termlist,sucfma.term1.termlist), seq, indhyppos, (x,b) => x))
    
            
    else throw(print_error_anyfail(printer.Prettyprint.lformat("Internal error: Formulas ~A and ~A not decomposable.", antfma, sucfma)))
  
  def decompose_rule_arg(seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // Reads the pair of positions. Integers give an antecedent position and a succedent position;
    // a formula position list must start in the antecedent, and anything else is a Typeerror.
    val (antpos,sucfpos)=
    if(arg.intsargp) {
      if (arg.theints.length != 2) throw(Typeerror(List("Illegal rule argument for decompose_rule_arg")))
      val is=arg.theints
      (is.head,Fmapos(Rightloc,is.tail.head))
    }
    else if (arg.fmaposlistargp && arg.thefmaposlist.length==2 && arg.thefmaposlist.head.theloc.leftlocp) {
      val fmaposes=arg.thefmaposlist
      (fmaposes.head.thepos,fmaposes.tail.head)
  }
    else throw(Typeerror(List("Illegal rule argument for decompose_rule_arg")))
  
  val antfmas=seq.ant
  val sucfmas=seq.suc
  /**
   * Positions start at one; an index past the list end makes List apply throw.
   */
  val antfma = antfmas(antpos-1)
  /**
   * A second position in the antecedent must hold a negation, and its body becomes the succedent
   * formula.
   */
  val sucfma = if(sucfpos.theloc.leftlocp) {
    val phi = antfmas(sucfpos.thepos-1)
    if (phi.negp) phi.fma
    else throw(Typeerror(List("Illegal rule argument for decompose_rule_arg")))}
  else sucfmas(sucfpos.thepos-1)
  /**
   * 0 stands for no induction hypothesis, which no position from one upward can equal.
   */
  val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
  val newseqs = decompose_prems(antfma, antpos, sucfma, sucfpos, seq, indhyppos)
  /**
   * The goal becomes the root of a tree with the new premises below it.
   */
  val tree1 = mkvtree(seq,newseqs,Text(""))
  Ruleresult("decompose",tree1,Refineredtype,arg,Emptyrestarg,testres)
  }

  def decompose_rule(seq: Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    // Candidate pairs come from a scan of the whole sequent.
    val all_posses = get_decomposable_positions(seq)
    if (all_posses.isEmpty) print_error_fail("Rule decompose not applicable.")
    val the_pos = 
      // A single candidate is used directly; with several, the user picks one through the GUI.
      if(all_posses.length==1) all_posses.head
      else gui.OutputFunctions.read_execute_fmas("decompose", seq, all_posses) 
    // The pair is passed as a formula position list; its first position is always in the
    // antecedent, so it passes the check in decompose_rule_arg.
    decompose_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1,the_pos._2)))}

}
