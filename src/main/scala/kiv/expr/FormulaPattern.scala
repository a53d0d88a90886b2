/*
 * Provides constructor and extractor objects so formulas can be built with apply and taken apart
 * in pattern matches. Four abstract classes hold a single InstOp each: apply wraps the arguments
 * around that operator, and unapply matches only that exact operator with the right number of
 * arguments. The concrete objects just choose an operator from GlobalSig. The other objects test a
 * predicate on Expr, Prog or Seq and then read fields, and some of them add list-based or
 * type-dependent constructors.
 */
package kiv.expr

import kiv.prog.{Apl, Call, Prog, Proc}
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.Typeerror


object FormulaPattern {
  //Create some abstract pattern matcher objects that can easily be
  //specialized to the many Operator Aps
  abstract class NullaryOperatorAp {
    /**
     * A nullary operator is itself the expression, so apply returns op rather than wrapping it in
     * an Ap with no arguments.
     */
    def apply(): InstOp = op;
    /**
     * This matches only a bare instantiated operator equal to op, so an Ap of op with an empty
     * argument list would not match.
     */
    def unapply(e : Expr): Boolean = e.instopp && e == op
    val op : InstOp;
  }

  abstract class UnaryOperatorAp {
    //this is op(arg)
    def apply(e : Expr): Ap = Ap(op, List(e))
    def unapply(e : Expr): Option[Expr] = e match {
      // The backticks compare against the field op instead of binding a new variable, and
      // List(arg) makes any arity other than one give None.
      case Ap(`op`, List(arg)) => Some(arg)
      case _ => None
    }
    val op : InstOp;
  }
  abstract class UnaryOperatorPAp {
    //this is op(arg)
    def apply(e : PExpr): PExpr = ExprConstrs.AnyAp(op, List(e))
    def unapply(e : PExpr): Option[PExpr] = e match {
      case Ap(`op`, List(arg)) => Some(arg)
      // The PAp case lets partial applications match as well, and the Ap case is tried first.
      case PAp(`op`, List(arg)) => Some(arg)
      case _ => None
    }
    val op : InstOp;
  }
  abstract class BinaryOperatorAp {
    def apply(e0 : Expr, e1: Expr): Ap = Ap(op, List(e0, e1))
    def unapply(e : Expr): Option[(Expr, Expr)] = e match {
      // For example, Con(a, b) builds Ap(and_op, List(a, b)), while an Ap of and_op with three
      // arguments gives None.
      case Ap(`op`, List(e1, e2)) => Some((e1, e2))
      case _ => None
    }
    val op : InstOp
  }
  abstract class BinaryOperatorPAp {
    def apply(e0 : PExpr, e1: PExpr): PExpr = ExprConstrs.AnyAp(op, List(e0, e1))
    def unapply(e : PExpr): Option[(PExpr, PExpr)] = e match {
      case Ap(`op`, List(e1, e2)) => Some((e1, e2))
      case PAp(`op`, List(e1, e2)) => Some((e1, e2))
      case _ => None
    }
    val op : InstOp
  }
  //Now the professional destructors

  object True extends NullaryOperatorAp {val op : InstOp = GlobalSig.true_op;}
  object False extends NullaryOperatorAp {val op : InstOp = GlobalSig.false_op;}

  object Con  extends BinaryOperatorAp{
    /**
     * This list overload delegates to FormulaFct.mkrawconjunction, whereas the inherited pair form
     * builds only one binary node.
     */
    def apply(es: List[Expr]): Expr = FormulaFct.mkrawconjunction(es)
    val op : InstOp = GlobalSig.and_op;}
  object AnyCon  extends BinaryOperatorPAp{
    def apply(es: List[Expr]): PExpr = FormulaFct.mkrawanyconjunction(es)
    val op : InstOp = GlobalSig.and_op;}
  object Dis  extends BinaryOperatorAp{
    def apply(es: List[Expr]): Expr = FormulaFct.mkrawdisjunction(es)
    val op : InstOp = GlobalSig.or_op;}
  /**
   * Unlike Con, AnyCon and Dis, this object has no list overload.
   */
  object AnyDis  extends BinaryOperatorPAp{val op : InstOp = GlobalSig.or_op;}

  object Equiv  extends BinaryOperatorAp{val op : InstOp = GlobalSig.equiv_op;}
  object AnyEquiv  extends BinaryOperatorPAp{val op : InstOp = GlobalSig.equiv_op;}
  object Imp  extends BinaryOperatorAp{val op : InstOp =  GlobalSig.imp_op ;}
  object ImpOrEquiv {
    def unapply(e : Expr) : Option[(Expr, Expr)] = e match {
      // Equivalence is tried before implication, and both give just the two sides, so a caller
      // cannot tell which operator matched.
      case Equiv(a1, a2) => Some(a1, a2)
      case Imp(a1, a2) => Some(a1, a2)
      case _ => None
    }
  }
  object AnyImp  extends BinaryOperatorPAp{val op : InstOp = GlobalSig.imp_op; }
  object Neg  extends UnaryOperatorAp{val op : InstOp =   GlobalSig.not_op ;}
  object AnyNeg extends UnaryOperatorPAp {val op : InstOp = GlobalSig.not_op}


  object Ite {
    def apply(fm1: Expr, fm2: Expr, fm3: Expr) =
    // fm1 is the condition, and the ite operator is instantiated at the type of the then-branch
    // fm2.
    Ap(GlobalSig.ite_op(fm2.typ), List(fm1,fm2,fm3))

    def unapply(e: Expr) =
      // The operator depends on the branch type, so this tests iteopp instead of comparing with
      // one fixed op, and then reads the first three arguments.
      if (!e.app || !e.fct.iteopp) None
      else Some((e.termlist(0), e.termlist(1), e.termlist(2)))
  }

  object AnyIte {
    def apply(fm1: PExpr, fm2: PExpr, fm3: PExpr): PExpr = {
      // A plain Ap is built only when all three parts are full expressions, and that test is what
      // guards the casts.
      if (fm1.exprp && fm2.exprp && fm3.exprp)
        Ap(GlobalSig.ite_op(fm2.typ), List(fm1.asInstanceOf[Expr],fm2.asInstanceOf[Expr],fm3.asInstanceOf[Expr]))
      else
        PAp(GlobalSig.ite_op(fm2.typ), List(fm1,fm2,fm3))
    }

    def unapply(e: Expr): Option[(PExpr, PExpr, PExpr)] =
      // anyapp and pfct make this match partial applications too, and the parts come back as
      // PExpr.
      if (!e.anyapp || !e.pfct.iteopp) None
      else Some((e.ptermlist(0), e.ptermlist(1), e.ptermlist(2)))
  }

  //  a = b, a <-> b
  object Eq {
    def apply(fm1: Expr, fm2: Expr): Expr = {
      // Only the type of fm1 decides the operator: a bool fm1 gives Ap(equiv_op, List(fm1, fm2)),
      // and any other type gives eq_op at that type. The type check uses reference identity.
      Ap(if (fm1.typ eq GlobalSig.bool_type) 
           GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), 
         List(fm1,fm2))
    }
    def unapply(e: Expr) =
      // Eq and Eqterm build the same thing and differ only in the test here: eqp in Eq, eqtermp in
      // Eqterm.
      if (!e.eqp) None else Some((e.term1, e.term2))
  }

  //  a = b, a <-> b
  object Eqterm {
    def apply(fm1: Expr, fm2: Expr): Expr = {
      Ap(if (fm1.typ eq GlobalSig.bool_type) 
           GlobalSig.equiv_op else GlobalSig.eq_op(fm1.typ), 
         List(fm1,fm2))
    }
    def unapply(e: Expr) =
      if (!e.eqtermp) None else Some((e.term1, e.term2))
  }

  // equations built from the raw equality operator
  object Equal { 
    /**
     * Unlike Eq, this uses eq_op even for bool arguments.
     */
    def apply(e0:Expr, e1:Expr) = Ap(GlobalSig.eq_op(e0.typ), List(e0, e1))
    def unapply(e:Expr) = 
      e match {
        // The match is on the raw symbol eq_rop, so an equality at any type instance matches.
        case Ap(InstOp(GlobalSig.eq_rop, _), List(e0, e1)) => Some (e0, e1)
        case _ => None
      }
  }

  object FunctionModification {
    def apply(fun : Expr, args : List[Expr], value : Expr) = {
      // The function's type must be identical, by reference, to the function type from the
      // argument types to the value type.
      assert(fun.typ eq Type.mkfuntype(args.map(_.typ), value.typ))
      // The arguments are laid out as fun, then args, then value.
      Ap(GlobalSig.mkmodfun_op(fun.typ), (fun :: args) :+ value)      
    }
    def unapply(e : Expr): Option[(Expr, List[Expr], Expr)] = {
      e match {
        // Two or more arguments are required. The inner match takes the first as the function, the
        // last as the value and the rest as arguments, so Ap(modfun, List(f, x, y, v)) gives (f,
        // List(x, y), v), and List(f, v) gives (f, Nil, v).
        case Ap(InstOp(Op(GlobalSig.modfunsym, _, _, _), _), _ :: _ :: _) =>
          e match {
            case Ap(_, f :: list) => Some((f, list.init, list.last))
          }
        case _ =>
          None
      }
    }    
  }
  
  // DL Call
  object DLCall {
    def unapply(e: Expr): Option[(Proc, Apl)] = {
      e match {
        // Box, diamond and strong diamond all match, but only when the program is a Call, and the
        // formula and exceptions are dropped.
        case Boxe(Call(proc, apl), _, _) => Some((proc, apl))
        case Diae(Call(proc, apl), _, _) => Some((proc, apl))
        case Sdiae(Call(proc, apl), _, _) => Some((proc, apl))
        case _ => None
      }
    }
  }

  // DL Fma
  object DLFma {
    def unapply(e: Expr): Option[(PExpr, Expr, List[ExceptionSpecification])] = {
      e match {
        // Here any program matches, and the pattern variable e shadows the parameter.
        case Boxe(pr, fma, e) => Some((pr, fma, e))
        case Diae(pr, fma, e) => Some((pr, fma, e))
        case Sdiae(pr, fma, e) => Some((pr, fma, e))
        case _ => None
      }
    }
  }

  object WeakRewriteRule{
    def unapply(sequent : Seq) : Option[(List[Expr], Expr, Expr, Expr)] = {
      // Only a sequent with exactly one succedent formula can be read as a rule.
      if(sequent.suc.size != 1) return None
      // An implication's premise becomes the precondition, and otherwise true_op stands in as the
      // precondition.
      val sucprecond = sequent.suc.head match {
        case Imp(a, b) => a
        case _ => GlobalSig.true_op
      }
      val rewrite = sequent.suc.head match {
        case Imp(a, b) => b
        case x => x
      } 
      // Case order matters. The double negation case comes before the single one, so
      // Equiv(Neg(Neg(x)), y) gives (x, y) and not (Neg(x), y).
      val sides = rewrite match {
    	//Rewrite Rule modeled by Equal
    	case Equal(e0, e1) => Some((e0, e1))    	  
        //translation of nonfree equation
    	case Ap(InstOp(Op(kiv.smt.NonfreeDatatypeConverter.eqOpSymbol, typ, _, _), _), List(e0, e1))
    	  // The converter's equality symbol is accepted only when its type is a function type
    	  // whose result is bool.
    	  if typ.funtypep && (typ.typ eq GlobalSig.bool_type) =>
    	  Some((e0, e1))
    	//Rewrite Rule modeled by Equiv and two times not around the same thing
    	case Equiv(Neg(Neg(e0)), e1) => Some((e0, e1))
    	//Rewrite Rule modeled by Equiv with a not around the left side
    	case Equiv(Neg(e0), e1) => Some((e0, e1))
    	//Rewrite Rule modeled by Equiv
    	case Equiv(e0, e1) => Some((e0, e1))
    	//Rewrite Rule without the need of Equiv or Equal, a negated operator => False
    	case Neg(e0 @ Ap(InstOp(Op(_, _, _, _), _), _)) => Some((e0, GlobalSig.false_op))
      	//Rewrite Rule without the need of Equiv or Equal, one side is a operator => True
    	case (e0 @ Ap(InstOp(Op(_, _, _, _), _), _)) => Some((e0, GlobalSig.true_op))
    	//All other forms are not acceptable
    	case _ => None
      }
      // The antecedent list is returned unchanged, followed by the precondition and the two sides.
      if(sides.isEmpty) return None
      else return Some(sequent.ant, sucprecond, sides.get._1, sides.get._2)
    }
  }
  
  object Tl_Dnf {
    def apply(tau : Expr, blk : Expr, nxt: Expr): Expr =
      Ap(GlobalSig.tl_dnf_op, List(tau, blk, nxt))
      
      def unapply(e : Expr): Option[(Expr, Expr, Expr)] = e match {
      // The arguments are read in the order tau, blk, nxt, the same order apply uses.
      case Ap(GlobalSig.tl_dnf_op, List(tau, blk, nxt)) => Some((tau, blk, nxt))
      case _ => None
    }
  }
  
  object Tl_Cnf {
    def apply(tau : Expr, blk : Expr, nxt: Expr): Expr =
      Ap(GlobalSig.tl_cnf_op, List(tau, blk, nxt))
      
      def unapply(e : Expr): Option[(Expr, Expr, Expr)] = e match {
      case Ap(GlobalSig.tl_cnf_op, List(tau, blk, nxt)) => Some((tau, blk, nxt))
      case _ => None
    }
  }
  
  object AnyOp{
    /**
     * This is a Boolean extractor, so it is used as AnyOp() and binds nothing.
     */
    def unapply(expr : Expr) = expr.opp 
  }

  //  exists(vl, fma), all(vl, fma)
  object Quant {
    def unapply(e: Expr) = e match {
      case Ex(vl, fma) => Some((vl,fma))
      case All(vl, fma) => Some((vl,fma))
      case _ => None
    }
  }
  
  object Binding {
    /**
     * This is the same as Quant but also accepts Lambda.
     */
    def unapply(e: Expr) = e match {
      case Ex(vl, fma) => Some((vl,fma))
      case All(vl, fma) => Some((vl,fma))
      case Lambda(vl, fma) => Some((vl, fma))
      case _ => None
    }
  }

  object Progfma {
    def unapply(e: Expr): Option[(PExpr, Expr, List[ExceptionSpecification])] =
      // Membership is decided by the WPFmap predicate, and prog, fma and exceptions are then read
      // from the expression.
      if (!e.WPFmap) None else Some((e.prog, e.fma, e.exceptions))
  }

  object Rgfma {
    def unapply(e: Expr) = e match {
      // Box and diamond share one 8-tuple shape: the run slot is None for Rgbox0 and Some(run) for
      // Rgdia0.
      case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) => Some((vl, rely, guar, inv, None, prog, fma, exceptions))
      case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) => Some((vl, rely, guar, inv, Some(run), prog, fma, exceptions))
      case _ => None
    }
  }

  object Anycall {
    def unapply(p: Prog):Option[(Proc, Apl, Option[Expr])] = {
      // A plain call gives None as its third part, and a bcall gives Some of its cxp.
      if (p.callp) Some(p.proc, p.apl, None)
      else if (p.bcallp) Some(p.proc, p.apl, Some(p.cxp))
      else None
    }
  }

  //  fct(list)
  object Pred {
    def apply(fct: Expr, termlist: List[Expr]): Expr = Ap(fct, termlist)
    /**
     * When predp holds, a bare InstOp gives itself with Nil, and any other shape throws Typeerror.
     */
    def unapply(e: Expr) = 
      if (!e.predp) None 
      else e match {
        case Ap(_,_) => Some((e.fct, e.termlist))
        case InstOp(_,_) => Some((e, Nil))
        case _ => throw Typeerror(List("Unexpected argument in Pred.unapply."))
      }
  }

  //  fct(list)
  object Predterm {
    def apply(fct: Expr, termlist: List[Expr]): Expr = Ap(fct, termlist)
    def unapply(e: Expr) = 
      if (!e.predtermp) None 
      else e match {
        case Ap(_,_) => Some((e.fct, e.termlist))
        case InstOp(_,_) => Some((e, Nil))
        // This uses predtermp but raises the same message as Pred.
        case _ => throw Typeerror(List("Unexpected argument in Pred.unapply."))
      }
  }

  object Oppred {
    def unapply(e: Expr) = e.oppredp
  }

  object Oplit {
    def unapply(e: Expr) = e.oplitp
  }

  // equality expressions
  object Equ {
    /**
     * This builds through ExprConstrs.mkap and always uses eq_op, even for bool, yet unapply also
     * accepts equivalences.
     */
    def apply(fm1: Expr, fm2: Expr): Expr = ExprConstrs.mkap(GlobalSig.eq_op(fm1.typ), List(fm1, fm2))
    def unapply(e: Expr):Option[(Expr, Expr)] = 
      if (!e.app || (!e.fct.eqopp && !e.equivp)) None
      else Some((e.termlist(0), e.termlist(1)))
  }

  /**
   * The Nat and Int objects nest their extractors so that Nat.Less and Int.Less stay distinct.
   */
  object Nat{
    object Less extends BinaryOperatorAp{val op : InstOp = GlobalSig.nat_less_op; }
    object LessEq extends BinaryOperatorAp{val op : InstOp = GlobalSig.nat_lesseq_op; }
    object Greater extends BinaryOperatorAp{val op : InstOp =  GlobalSig.nat_greater_op; }
    object GreaterEq extends BinaryOperatorAp{val op : InstOp = GlobalSig.nat_greatereq_op; }
    object Plus extends BinaryOperatorAp{val op : InstOp =  GlobalSig.nat_add_op; }
    object PlusOne extends UnaryOperatorAp{val op : InstOp = GlobalSig.nat_succ_op; }
    object Minus extends BinaryOperatorAp{val op : InstOp = GlobalSig.nat_psub_op;}
    object MinusOne extends UnaryOperatorAp{val op : InstOp = GlobalSig.nat_ppred_op; }
    object Mult extends BinaryOperatorAp{val op : InstOp =  GlobalSig.nat_mult_op;}
    object Div extends BinaryOperatorAp{val op : InstOp =  GlobalSig.nat_pdiv_op ;}
    object Mod extends BinaryOperatorAp{val op : InstOp =  GlobalSig.nat_pmod_op ;}
  }
  object Int{
    object Less extends BinaryOperatorAp{val op : InstOp = GlobalSig.int_less_op;}
    object LessEq extends BinaryOperatorAp{val op : InstOp =  GlobalSig.int_lesseq_op;}
    object Greater extends BinaryOperatorAp{val op : InstOp =  GlobalSig.int_greater_op;}
    object GreaterEq extends BinaryOperatorAp{val op : InstOp = GlobalSig.int_greatereq_op;}
    object Plus extends BinaryOperatorAp{val op : InstOp =  GlobalSig.int_add_op;}
    object PlusOne extends UnaryOperatorAp {val op : InstOp = GlobalSig.int_succ_op;}
    object UnaryMinus extends UnaryOperatorAp {val op : InstOp = GlobalSig.int_unary_sub_op;}
    object Minus extends BinaryOperatorAp{val op : InstOp = GlobalSig.int_sub_op;}
    object MinusOne extends UnaryOperatorAp {val op : InstOp = GlobalSig.int_pred_op;}
    object Mult extends BinaryOperatorAp{val op : InstOp = GlobalSig.int_mult_op;}
    object Div extends BinaryOperatorAp{val op : InstOp =  GlobalSig.int_pdiv_op;}
    object Mod extends BinaryOperatorAp{val op : InstOp =  GlobalSig.int_pmod_op;}
    object Abs extends UnaryOperatorAp{val op : InstOp = GlobalSig.int_abs_op;}
  }
  object String{
    /**
     * The symbolic name allows patterns such as String.+(a, b).
     */
    object + extends BinaryOperatorAp{val op : InstOp =  GlobalSig.string_cons_op }
  }
}
