package kiv.rule

import scala.language.postfixOps

import kiv.expr._
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._

/**
  * This is a container type that is used to store all the necessary information for the exception mapping that is used
  * to verify an execute-command rule application.
  * It is constructed from the exceptions of a procedure call and the goal's exceptions.
  *
  * @param exceptions_phi The exceptions of a procedure PHI.
  * @param exceptions_psi The exceptions of the goal sequent of a verifying-execute rule application.
  */
case class ExceptionsContractExecute(exceptions_phi: List[ExceptionSpecification], exceptions_psi: List[ExceptionSpecification]){
  val (default_exceptions_phi, op_exceptions_phi) = ExceptionMapping.splitExceptionTypes(exceptions_phi)
  val (default_exceptions_psi, op_exceptions_psi) = ExceptionMapping.splitExceptionTypes(exceptions_psi)

  //First we make sure that there is only one default specification per contract.
  assert(default_exceptions_phi.length == 1 && default_exceptions_psi.length == 1,
    "Exception specifications in ExceptionsContractExecute must contain exactly one DefaultExceptionSpecification.")
  //Save the fmas for default exceptions
  val default_fma_phi = default_exceptions_phi match {
    // This single-element pattern cannot fail once the assertion above holds. With assertions
    // disabled, zero or several defaults throw a MatchError here.
    case List(DefaultExceptionSpecification(one_fma)) => one_fma
  }
  val default_fma_psi = default_exceptions_psi match {
    case List(DefaultExceptionSpecification(one_fma)) => one_fma
  }

  /**
    * Operator specific exceptions of PHI and PSI of which the operator matches will be mapped to one another in order
    * construct the relevant implications for our Execute rule
    */
  val op_exceptions_phi_to_psi: List[(OpExceptionSpecification, OpExceptionSpecification)] = ExceptionMapping.mapOpExceptions(op_exceptions_phi, op_exceptions_psi)

  /**
    * Mapped means that the "Phi-exception" and the "Psi-exception" share the same operator.
    */
  val mapped_exceptions_phi: List[OpExceptionSpecification] = fsts(op_exceptions_phi_to_psi) //Mapped
  /**
   * These are the PHI op exceptions whose operator has no counterpart in PSI. At the default step
   * they become part of the premise for PSI's default.
   */
  val unmapped_exceptions_phi: List[OpExceptionSpecification] = detdifference(op_exceptions_phi, mapped_exceptions_phi) //Unmapped

  val mapped_exceptions_psi: List[OpExceptionSpecification] = snds(op_exceptions_phi_to_psi) //Mapped
  /**
   * PSI op exceptions without a PHI counterpart are thrown by PHI under its default, so the
   * unmapped step makes default_phi imply them.
   */
  val unmapped_exceptions_psi: List[OpExceptionSpecification] = detdifference(op_exceptions_psi, mapped_exceptions_psi) //Unmapped

  /**
    * Construct exception specifications for "PSI <= PHI" - which is a requirement in order to apply the execute rule.
    *
    * @return A list of exception specifications that represents "ExceptionSpecs PSI <= ExceptionSpecs PHI".
    */
  def exceptionSpecsExecute: List[ExceptionSpecification] = {
    // `:+` binds looser than `++`, so this is (mapped ++ unmapped) :+ default, and the single
    // default specification is always last.
    makeMappedOpExceptionSpecsExecute ++ makeUnmappedOpExceptionSpecsExecute  :+ makeDefaultExceptionSpecsExecute
  }

  private def makeMappedOpExceptionSpecsExecute: List[OpExceptionSpecification] = {
    //For each mapped expression make: e_phi ==> e_psi
    op_exceptions_phi_to_psi.map({
      case (exception_phi, exception_psi) =>
        // The op of exception_phi equals that of exception_psi by construction of the mapping.
        OpExceptionSpecification(exception_phi.op, FormulaFct.mk_t_f_imp(exception_phi.fma, exception_psi.fma))
    })
  }

  private def makeUnmappedOpExceptionSpecsExecute: List[OpExceptionSpecification] = {
    //For each unmapped expression in PSI make e_default_phi ==> e_psi.
    unmapped_exceptions_psi.map({
      case OpExceptionSpecification(op, fma) =>
        OpExceptionSpecification(op, FormulaFct.mk_t_f_imp(default_fma_phi, fma))
    })
  }

  private def makeDefaultExceptionSpecsExecute: DefaultExceptionSpecification = {
    //e_unmapped_phi1 | ... | e_unmapped_phin | e_default_phi ==> e_default_psi
    val unmapped_phi_exs = unmapped_exceptions_phi.map(_.fma)
    // Example: PHI has ops a, b and PSI has ops b, c. Then b maps to b, c gets default_phi ==>
    // e_c_psi, and a falls into PSI's default here: e_a_phi | default_phi ==> default_psi. The
    // list is never empty because default_fma_phi is always appended.
    val unmapped_phi_disj = FormulaFct.mk_t_f_disjunction(unmapped_phi_exs :+ default_fma_phi)
    val fma = FormulaFct.mk_t_f_imp(unmapped_phi_disj, default_fma_psi)
    DefaultExceptionSpecification(fma)
  }

  def matchingExceptionConditionPhi(op: Op): Expr = {
    matchingExceptionCondition(op, op_exceptions_phi, default_fma_phi)
  }

  def matchingExceptionConditionPsi(op: Op): Expr = {
    matchingExceptionCondition(op, op_exceptions_psi, default_fma_psi)
  }

  /**
   * find takes the first specification for op. An op with no specification in the list falls back
   * to the default formula.
   */
  private def matchingExceptionCondition(op: Op, opExcs: List[OpExceptionSpecification], defaultCond: Expr): Expr = {
    //Try to find an exception whose operator matches op, otherwise return the default expression.
    val op_exc_cond_opt = opExcs.find(_.op == op).map(ope => ope.fma)
    //If the exception did occur, return its formula. If it hasn't return the default formula
    op_exc_cond_opt.getOrElse(defaultCond)
  }
}

object ExceptionMapping {
  def splitExceptionTypes(exceptions: List[ExceptionSpecification]): (List[DefaultExceptionSpecification], List[OpExceptionSpecification]) = {
    val (defaults, rest) = exceptions.partitionType[DefaultExceptionSpecification]
    (defaults, rest.filterType[OpExceptionSpecification])
  }

  /**
   * Each exceptions0 entry is paired with the first exceptions1 entry of the same operator, and
   * entries without one are dropped. The result follows the order of exceptions0. If exceptions1
   * repeats an operator, only its first occurrence is ever paired.
   */
  def mapOpExceptions(exceptions0: List[OpExceptionSpecification], exceptions1: List[OpExceptionSpecification]): List[(OpExceptionSpecification, OpExceptionSpecification)] = {
    exceptions0.flatMap(exc0 =>
      exceptions1.find(_.op == exc0.op).map((exc0, _)))
  }

  /**
   * Every element of matching_exceptions must be an OpExceptionSpecification with at least one
   * goal entry of the same operator. A default throws ClassCastException, and a missing
   * counterpart makes head throw NoSuchElementException. Only the first fitting goal entry is
   * used.
   */
  def getMatchingImpExceptions(matching_exceptions: List[ExceptionSpecification], goal_exceptions: List[ExceptionSpecification]): List[ExceptionSpecification] = matching_exceptions map (lemma_exception => {
    val op_lemma = lemma_exception.asInstanceOf[OpExceptionSpecification].op
    val expr_lemma = lemma_exception.fma
    val fitting_goal_exceptions = goal_exceptions.filter({
      case OpExceptionSpecification(op, _) => op == op_lemma
      case DefaultExceptionSpecification(_) => false
    })
    OpExceptionSpecification(op_lemma, FormulaFct.mk_t_f_imp(expr_lemma, fitting_goal_exceptions.head.fma))
  })

  /**
   * This keeps every goal default and each goal op exception whose operator appears in no lemma op
   * exception. Lemma defaults never exclude anything.
   */
  def getRemainingExceptions(lemma_exceptions: List[ExceptionSpecification], goal_exceptions: List[ExceptionSpecification]): List[ExceptionSpecification] =
    goal_exceptions filter {
      case OpExceptionSpecification(op_goal, _) =>
        lemma_exceptions forall {
          case OpExceptionSpecification(op_lemma, _) => op_lemma != op_goal
          case DefaultExceptionSpecification(_) => true
        }
      case DefaultExceptionSpecification(_) => true
    }

  def getRemainingExceptionsExprs(lemma_exceptions: List[ExceptionSpecification], goal_exceptions: List[ExceptionSpecification]): List[Expr] =
    getRemainingExceptions(lemma_exceptions, goal_exceptions) map (_.fma)

  /**
    * This method partitions a list of Expression from the first parameter according to whether their operator specifiers
    * occur in the list of expressions of the second parameter.
    *
    * @param to_be_partitioned The list of expressions that will be partitioned according to their occurrences in the second parameter.
    * @param matching_goal The list of expressions that is used to decide, wich elements of the first list are non-matching.
    * @return The paritioned list of expressions of to_be_paritioned. The first list contains matching, the second non-matching elements
    */
  def partitionMatchingExceptions(to_be_partitioned: List[ExceptionSpecification], matching_goal: List[ExceptionSpecification]):
  (List[ExceptionSpecification],List[ExceptionSpecification]) = {
    // Default specifications never count as matching, so each input's default always ends up in
    // the second list. Callers either rely on that or filter it out.
    to_be_partitioned.partition({
      case OpExceptionSpecification(op, _) =>
        //Occurs the same operator in any OpExceptionSpecification in matching_goal?
      matching_goal.exists({
        case OpExceptionSpecification(opif, _) =>
          opif == op
        case DefaultExceptionSpecification(_) => false
      })
      case DefaultExceptionSpecification(_) => false
    })
  }
  /**
    * This method builds the individual parts that are necessary to show the equality of 2 "exceptions-contracts". Thereby
    * corresponding implications and equivalences are created for matching operator exceptions and rest exceptions respectively.
    * @param ex0 The first group of exceptions that represents an "exception-contract"
    * @param ex1 The second group of exceptions that represents an "exception-contract"
    * @return A list of expressions whose conjunction implies the equality of the given "contracts"
    */
  def equalExceptionsContractCall(ex0: List[ExceptionSpecification], ex1: List[ExceptionSpecification]): List[Expr] = {

    //Partition ex0 into the exceptions whose operators also occur in ex1 and the remaining ones
    //e.g. ex0 contains op: a, b, c and ex1 following ops: b, c then the partitioning is (b, c), (a)
    val match_ex0_to_ex1 = ExceptionMapping.partitionMatchingExceptions(ex0, ex1)
    //Same now with swapped roles of ex0 and ex1
    val match_ex1_to_ex0 = ExceptionMapping.partitionMatchingExceptions(ex1, ex0)

    //For matching ones between ex0 and ex1 we need equivalences to state that e_op_ex0 <==> e_op_ex1
    val matchingequivalences = match_ex0_to_ex1._1.foldLeft(List():List[Expr])((equivs, exception_ex0) => {
      val op_ex0 = exception_ex0.asInstanceOf[OpExceptionSpecification].op
      val expr_ex0 = exception_ex0.fma
      val fitting_ex1_exceptions = ex1.filter({
        case OpExceptionSpecification(op_ex1, _) => op_ex0 == op_ex1
        case DefaultExceptionSpecification(_) => false
      })

      // Prepending in foldLeft yields the equivalences in reverse order of match_ex0_to_ex1._1.
      // head cannot fail here because the partition put this entry in the matching list only when
      // ex1 has the same operator.
      FormulaFct.mk_t_f_con(
        FormulaFct.mk_t_f_imp(expr_ex0, fitting_ex1_exceptions.head.fma), //e_op_ex0 ==> e_op_ex1
        FormulaFct.mk_t_f_imp(fitting_ex1_exceptions.head.fma, expr_ex0)) :: equivs //e_op_ex1 ==> e_op_ex0
      })

    //Now - the implications between the defaults and the ops that do only occur inside ex0 and ex1 respectively
    //As defaults only occur once we can make some assumptions that keep it simple:
    val default_expr_ex0 = (ex0.filter(exception => exception match {
      // head throws NoSuchElementException when ex0 has no default, and if there are several only
      // the first is used.
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    val default_expr_ex1 = (ex1.filter(exception => exception match {
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    //Iterate through non-matching ones and create expression: e_op ==> e_default
    val imps_ex0_default = match_ex1_to_ex0._2.foldLeft(List():List[Expr])((imps, exception_ex1) => {
      // match_ex1_to_ex0._2 also holds ex1's default, so this yields default_ex1 ==> default_ex0,
      // and the loop below gives the converse. Together they state the equivalence of the defaults
      // without a separate step.
      FormulaFct.mk_t_f_imp(exception_ex1.fma, default_expr_ex0) :: imps  //e_op ==> e_default
    })
    val imps_ex1_default = match_ex0_to_ex1._2.foldLeft(List():List[Expr])((imps, exception_ex0) => {
      FormulaFct.mk_t_f_imp(exception_ex0.fma, default_expr_ex1) :: imps  //e_op ==> e_default
    })

    // The conjuncts come as matching equivalences, then ex0-only ops, then ex1-only ops. The
    // defaults arrive through the two implication lists.
    matchingequivalences ::: imps_ex1_default ::: imps_ex0_default
  }

  /**
    * Construction of a contract of the form ex0 <= ex0 con ex1.
    * @param ex0 The first group of exceptions that represents an "exception-contract"
    * @param ex1 The second group of exceptions that represents an "exception-contract"
    * @return A list of specifications that reperesents the contract ex0 <= ex0 con ex1
    */
  def conExceptionsContractCall(ex0: List[ExceptionSpecification], ex1: List[ExceptionSpecification]): List[ExceptionSpecification] = {
    //Partition ex0 into the exceptions whose operators also occur in ex1 and the remaining ones
    //e.g. ex0 contains op: a, b, c and ex1 following ops: b, c then the partitioning is (b, c), (a)
    val match_ex0_to_ex1 = ExceptionMapping.partitionMatchingExceptions(ex0, ex1)
    //Same now with swapped roles of ex0 and ex1
    val match_ex1_to_ex0 = ExceptionMapping.partitionMatchingExceptions(ex1, ex0)

    //For matching ones between ex0 and ex1 we "conjunct" their according expressions: e_op_ex0 con e_op_ex1
    val matchingcons = match_ex0_to_ex1._1.foldLeft(List():List[ExceptionSpecification])((cons, exception_ex0) => {
      val op_ex0 = exception_ex0.asInstanceOf[OpExceptionSpecification].op
      val expr_ex0 = exception_ex0 fma
      val fitting_ex1_exceptions = ex1.filter({
        case OpExceptionSpecification(op_ex1, _) => op_ex0 == op_ex1
        case DefaultExceptionSpecification(_) => false
      })
      // The ex1 formula comes first in the conjunction, and the entry keeps ex0's operator.
      OpExceptionSpecification(op_ex0, FormulaFct.mk_t_f_con(fitting_ex1_exceptions.head.fma, expr_ex0))::cons
    })

    //Now - the conjunctions between the defaults and the ops that do only occur inside ex0 and ex1 respectively
    //As defaults only occur once we can make some assumptions that keep it simple:
    val default_expr_ex0 = (ex0.filter(exception => exception match {
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    val default_expr_ex1 = (ex1.filter(exception => exception match {
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    //Iterate through non-matching ones and create expression: e_op con e_default
    val cons_ex0_default = match_ex1_to_ex0._2.filter(exception => exception match {
      case OpExceptionSpecification(_, _) => true
      case _ => false
    }).foldLeft(List():List[ExceptionSpecification])((cons, exception_ex1) => {
      OpExceptionSpecification(
        exception_ex1.asInstanceOf[OpExceptionSpecification].op,
        FormulaFct.mk_t_f_con(exception_ex1 fma, default_expr_ex0)
      ) ::cons  //e_op con e_default
    })
    // The filter drops ex0's default for the same reason.
    val cons_ex1_default = match_ex0_to_ex1._2.filter(exception => exception match {
      case OpExceptionSpecification(_, _) => true
      case _ => false
    }).foldLeft(List():List[ExceptionSpecification])((cons, exception_ex0) => {
      OpExceptionSpecification(
        exception_ex0.asInstanceOf[OpExceptionSpecification].op,
        FormulaFct.mk_t_f_con(exception_ex0 fma, default_expr_ex1)
      ) ::cons  //e_op con e_default
    })

    //Construct the exception contract that subsumes over the cons of all the matching and nonmatching case expressions of either side
    matchingcons:::cons_ex1_default:::cons_ex0_default:::DefaultExceptionSpecification(FormulaFct.mk_t_f_con(default_expr_ex0, default_expr_ex1))::Nil
  }

  /**
    * Construction of a contract of the form ex0 <= ex0 dis ex1.
    * @param ex0 The first group of exceptions that represents an "exception-contract"
    * @param ex1 The second group of exceptions that represents an "exception-contract"
    * @return A list of specifications that reperesents the contract ex0 <= ex0 dis ex1
    */
  def disExceptionsContractCall(ex0: List[ExceptionSpecification], ex1: List[ExceptionSpecification]): List[ExceptionSpecification] = {
    //Partition ex0 into the exceptions whose operators also occur in ex1 and the remaining ones
    //e.g. ex0 contains op: a, b, c and ex1 following ops: b, c then the partitioning is (b, c), (a)
    val match_ex0_to_ex1 = ExceptionMapping.partitionMatchingExceptions(ex0, ex1)
    //Same now with swapped roles of ex0 and ex1
    val match_ex1_to_ex0 = ExceptionMapping.partitionMatchingExceptions(ex1, ex0)

    //For matching ones between ex0 and ex1 we "disjunct" their according expressions: e_op_ex0 dis e_op_ex1
    val matchingcons = match_ex0_to_ex1._1.foldLeft(List():List[ExceptionSpecification])((cons, exception_ex0) => {
      val op_ex0 = exception_ex0.asInstanceOf[OpExceptionSpecification].op
      val expr_ex0 = exception_ex0 fma
      val fitting_ex1_exceptions = ex1.filter({
        case OpExceptionSpecification(op_ex1, _) => op_ex0 == op_ex1
        case DefaultExceptionSpecification(_) => false
      })
      // The ex1 formula comes first in the disjunction, and the entry keeps ex0's operator.
      OpExceptionSpecification(op_ex0, FormulaFct.mk_t_f_dis(fitting_ex1_exceptions.head.fma, expr_ex0))::cons
    })

    //Now - the disjunctions between the defaults and the ops that do only occur inside ex0 and ex1 respectively
    //As defaults only occur once we can make some assumptions that keep it simple:
    val default_expr_ex0 = (ex0.filter(exception => exception match {
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    val default_expr_ex1 = (ex1.filter(exception => exception match {
      case DefaultExceptionSpecification(_) => true
      case _ => false
    }).head) fma
    //Iterate through non-matching ones and create expression: e_op dis e_default
    val cons_ex0_default = match_ex1_to_ex0._2.filter(exception => exception match {
      case OpExceptionSpecification(_, _) => true
      case _ => false
    }).foldLeft(List():List[ExceptionSpecification])((cons, exception_ex1) => {
      OpExceptionSpecification(
        exception_ex1.asInstanceOf[OpExceptionSpecification].op,
        FormulaFct.mk_t_f_dis(exception_ex1 fma, default_expr_ex0)
      ) ::cons  //e_op dis e_default
    })
    val cons_ex1_default = match_ex0_to_ex1._2.filter(exception => exception match {
      case OpExceptionSpecification(_, _) => true
      case _ => false
    }).foldLeft(List():List[ExceptionSpecification])((cons, exception_ex0) => {
      OpExceptionSpecification(
        exception_ex0.asInstanceOf[OpExceptionSpecification].op,
        FormulaFct.mk_t_f_dis(exception_ex0 fma, default_expr_ex1)
      ) ::cons  //e_op dis e_default
    })

    //Construct the exception contract that subsumes over the dis of all the matching and nonmatching case expressions of either side
    matchingcons:::cons_ex1_default:::cons_ex0_default:::DefaultExceptionSpecification(FormulaFct.mk_t_f_dis(default_expr_ex0, default_expr_ex1))::Nil
  }
}
