package kiv.instantiation

import kiv.expr.{Ap, Expr, InstOp, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.simplifier.Datasimpstuff
import kiv.util.Primitive

/**
 * Clauses of formulas and sequents, and the search for substitutions of a formula's variables in
 * a sequent. A clause list of fma_to_cl is a conjunction of literals, one of negfma_to_cl a
 * disjunction; the clauses of fma_to_clauses are the disjuncts (conjunctions) of a formula, those
 * of negfma_to_clauses its conjuncts (disjunctions).
 */
object Substitutions {

  /** Whether an equivalence is kept as one literal (like an equation) instead of being split. */
  val considerEquivalencesAsEquations : Boolean = false

  def negate_cl(cl : List[Expr]) : List[Expr] = cl.map(_.negate)

  def negate_clauses(cls : List[List[Expr]]) : List[List[Expr]] = cls.map(negate_cl)

  /**
   * Comparisons of natural numbers and integers in one form: a > b becomes b < a, a ≥ b becomes
   * b ≤ a, ¬ a < b becomes b ≤ a and ¬ a ≤ b becomes b < a. Other literals stay.
   */
  def natint_normalize(lit : Expr) : Expr = {
    def swap(fct : Expr, t1 : Expr, t2 : Expr) : Expr = Ap(fct, List(t2, t1))
    val nat = (GlobalSig.nat_less_op, GlobalSig.nat_lesseq_op, GlobalSig.nat_greater_op, GlobalSig.nat_greatereq_op)
    val int = (GlobalSig.int_less_op, GlobalSig.int_lesseq_op, GlobalSig.int_greater_op, GlobalSig.int_greatereq_op)
    def norm(ops : (InstOp, InstOp, InstOp, InstOp)) : Option[Expr] = {
      val (less, lesseq, greater, greatereq) = ops
      lit match {
        case Ap(f, List(t1, t2)) if f == greater => Some(swap(less, t1, t2))
        case Ap(f, List(t1, t2)) if f == greatereq => Some(swap(lesseq, t1, t2))
        case _ if lit.negp => lit.fma match {
          case Ap(f, List(t1, t2)) if f == less => Some(swap(lesseq, t1, t2))
          case Ap(f, List(t1, t2)) if f == lesseq => Some(swap(less, t1, t2))
          case Ap(f, List(t1, t2)) if f == greater => Some(Ap(lesseq, List(t1, t2)))
          case Ap(f, List(t1, t2)) if f == greatereq => Some(Ap(less, List(t1, t2)))
          case _ => None
        }
        case _ => None
      }
    }
    norm(nat).orElse(norm(int)).getOrElse(lit)
  }

  /**
   * The clauses (disjuncts) of the sequent ant ⊦ suc, from the antecedent formula at index antno
   * and the succedent formula at index sucno on: those of the negated antecedent formulas, then
   * those of the succedent formulas.
   */
  def clausify_antsuc(ant : List[Expr], suc : List[Expr], antno : Int, sucno : Int) : List[List[Expr]] =
    if (antno < ant.length) negate_clauses(ant(antno).negfma_to_clauses) ::: clausify_antsuc(ant, suc, antno + 1, sucno)
    else if (sucno < suc.length) suc(sucno).fma_to_clauses ::: clausify_antsuc(ant, suc, antno, sucno + 1)
    else Nil

  /**
   * The literals of a succedent formula (the parts of its disjunction), each with whether it stands
   * alone, that is, is the whole formula at the top (depth 0).
   */
  def fma_to_clfmas(fma : Expr, depth : Int) : List[(Expr, Boolean)] = {
    val lits = fma.negfma_to_cl
    lits.map(lit => (lit, depth == 0 && lits.length == 1))
  }

  /** The literals of an antecedent formula, negated (so that they stand as in the succedent). */
  def negfma_to_clfmas(fma : Expr, depth : Int) : List[(Expr, Boolean)] = {
    val lits = negate_cl(fma.fma_to_cl)
    lits.map(lit => (lit, depth == 0 && lits.length == 1))
  }

  /**
   * The substitutions for vars under which the literals of the clauses (with the value of the
   * equivalences) match the formulas tocompare, starting from the given result if there is one.
   */
  def find_substs_plus(vars : List[Xov], substclauses : (List[List[Expr]], Int), tocompare : List[(Expr, Boolean)],
                       opt_initial_substres : Option[Substres], simpstuff : Datasimpstuff, options : Options,
                       easyrules : (List[Expr], List[(Expr, Boolean)]), heuristictyp : Heutype, quantp : Boolean) : List[Substres] = {
    val valuedclauses = FindInstsBasic.make_valued_clauses(substclauses._1, heuristictyp)
    val sorted = FindInstsBasic.distinct_fmalists(tocompare)
    val border = FindInstsBasic.calc_border(valuedclauses, sorted.fsdias.isEmpty, heuristictyp,
      Seq(Nil, Primitive.fsts(tocompare)), sorted, substclauses._2)
    val initsubsts = opt_initial_substres.toList match {
      case Nil => List(Substres(Nil, Substlist(Nil, Nil), true, false))
      case init => init
    }
    val res0 = sorted.find_substitutions_h(vars, valuedclauses, simpstuff, options, easyrules, border, heuristictyp, initsubsts)
    sorted.select_substitutions(vars, res0, easyrules, simpstuff, options, border)
  }

  def find_substs(vars : List[Xov], substclauses : (List[List[Expr]], Int), tocompare : List[(Expr, Boolean)],
                  simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]),
                  heuristictyp : Heutype, quantp : Boolean) : List[Substres] =
    find_substs_plus(vars, substclauses, tocompare, None, simpstuff, options, easyrules, heuristictyp, quantp)
}
