/*
 * Helpers that turn lock and unlock procedure calls into label-ranged lock assertions. Procedure
 * names are matched against lock and unlock substrings, and the lock, key and thread-id arguments
 * are read out of each call's argument list (Apl). Lists of Openrange entries are then searched
 * for a matching or a conflicting open call. createTwoAssertions and createComplementaryAssertion
 * build LabelRangedAssertion values over LabelRange spans, whose bounds come from getNextLabel and
 * getLabelBefore over label sets sorted by labelless. The analyse...AuxiliaryVariables methods
 * produce a VariableMapping, and the createCorrect...Apl methods use it to rebuild an open range's
 * argument list for an auxiliary call; recursive walks gather a program's labels and the variables
 * it assigns.
 */
package kiv.dataasm.assertions

import kiv.expr._
import kiv.printer.Prettyprint.xformat
import kiv.prog._
import kiv.spec.{LabelRange, LabelRangedAssertions0}
import kiv.util.Primitive.indexOf_eq
import kiv.util.Primitive.disjoint_eq
import kiv.util.StringFct.labelless
import kiv.util.Typeerror

import scala.collection.SortedSet

object AssertionUtils {
  /**
   * Copies the set into an empty SortedSet built on the given ordering; with labelOrdering,
   * iteration, head and last then follow labelless order, which getNextLabel, getLabelBefore and
   * getFirst/LastLabelOfLabels rely on.
   */
  def sortSet[A](unsortedSet: Set[A])(implicit ordering: Ordering[A]): SortedSet[A] = SortedSet.empty[A](ordering) ++ unsortedSet

  /**
   * Orders assertions by the fromlabel of their first label range, so each assertion needs at
   * least one range or the index 0 access throws.
   */
  object assertionOrdering extends Ordering[LabelRangedAssertions0] {
    def compare(assertion1: LabelRangedAssertions0, assertion2: LabelRangedAssertions0): Int =
      // Returns -1 when labelless puts the first label before the second and 1 in every other
      // case, including equal labels.
      if (labelless(assertion1.labelrangelist(0).fromlabel, assertion2.labelrangelist(0).fromlabel)) -1 else 1
  }

  object labelOrdering extends Ordering[String] {
    /**
     * Same two-valued rule as assertionOrdering, applied directly to label strings.
     */
    def compare(label1: String, label2: String): Int = if(labelless(label1, label2)) -1 else 1
  }

  /**
   * True only for type applications whose constructor symbol name contains "store" or equals one
   * of the two listed names; non-application types give false before tyco is read.
   */
  def storetypep(ty: Type) = ty.tyapp && (ty.tyco.tycosym.name.contains("store") ||
    ty.tyco.tycosym.name == "ovolumes" || ty.tyco.tycosym.name == "volume-locks")

  /**
   * Same test for array-like types: the constructor name contains "array" or equals the one listed
   * name.
   */
  def arraytypep(ty: Type) = ty.tyapp && (ty.tyco.tycosym.name.contains("array") ||
    ty.tyco.tycosym.name == "opebs")

  /**
   * Entries are substrings, not full names: isOpenlockCall and isUnlockCall test them with
   * contains, so any procedure name that merely includes one of them counts.
   */
  val lockingCalls = Array[String]("mutex_lock#", "acquire", "rwlock_rlock#", "rwlock_wlock#")
  val unlockingCalls = Array[String]("mutex_unlock#", "release", "rwlock_runlock#", "rwlock_wunlock#")

  /**
   * Nullary type built from the 'threadid constructor; getLockTyp compares a first argument's type
   * against it to decide whether the lock is the first or the second var argument.
   */
  val threadIdTyp: Type = Type.mktyap(Type.mktyco('threadid, 0), Nil)

  /**
   * Extracts the lock expression from the var arguments, throwing Typeerror when there are none;
   * the result is what every isMatching... method compares against the caller's lock.
   */
  def getLockTyp(apl: Apl) = {
    if(apl.avarparams.isEmpty) throw Typeerror("Cannot find the typ for the lock/owner")
    // A variable first argument is either the thread id or the lock itself, e.g. for var args (t,
    // m) with t of threadid type the lock is m; the thread-id case needs a second var argument or
    // the index 1 access fails.
    if(apl.avarparams(0).isInstanceOf[Xov]) {
      /* the lock follows the thread id if the first argument is a thread id */
      if(apl.avarparams(0).typ == threadIdTyp) apl.avarparams(1)
      else apl.avarparams(0)
    } else {
      // A non-variable first argument is an application: an InstOp named "]" yields its first
      // term, any other application yields its function, so for f(k) the lock is f.
      val complexExpr = apl.avarparams(0)
      /* case for store values: for V = store(s, k) the store s is returned and not V */
      if(complexExpr.fct.isInstanceOf[InstOp] && complexExpr.fct.rawop.opsym.name == "]") complexExpr.termlist(0)
      else complexExpr.fct
    }
  }

  /**
   * The thread id of an ordinary lock call is its first value argument, and it must be a variable
   * (Xov) or a Typeerror is raised.
   */
  def getThreadIdTyp(apl: Apl) = {
    if(apl.avalueparams.isEmpty) throw Typeerror("Cannot find the threadid typ")
    else if(! apl.avalueparams(0).isInstanceOf[Xov]) throw Typeerror("wrong instance for threadid typ")
    else apl.avalueparams(0).asInstanceOf[Xov]
  }

  /**
   * Owner-style calls carry the thread id as the first var argument instead; unlike getThreadIdTyp
   * there is no Xov check, so a non-variable argument fails on the cast.
   */
  def getOwnerThreadIdTyp(apl: Apl) =
    if(apl.avarparams.isEmpty) throw Typeerror("Cannot find the threadid typ")
    else apl.avarparams(0).asInstanceOf[Xov]

  /**
   * The first var argument must be an application with exactly two terms; the second term is the
   * key, matching the store shape that getLockTyp reduces to its first term.
   */
  def getStoreKeyTyp(apl: Apl) =
    if(apl.avarparams.isEmpty || apl.avarparams(0).termlist.length != 2)
      throw Typeerror("Cannot find the key for the store")
    else apl.avarparams(0).termlist(1)

  /**
   * The key of a function-style lock is the first term of the first var argument, which must have
   * at least one term.
   */
  def getFunKeyTyp(apl: Apl) =
    if(apl.avarparams.isEmpty || apl.avarparams(0).termlist.isEmpty)
      throw Typeerror("Cannot find the key for the  function")
    else apl.avarparams(0).termlist(0)

  /**
   * The owner-style key is the first value argument, read through avalueparamsAsExprs.
   */
  def getOwnerKeyTyp(apl: Apl) =
    if(apl.avalueparams.isEmpty) throw Typeerror("Cannot find the key for the store")
    else apl.avalueparamsAsExprs(0)

  /**
   * Matches when the procedure name contains any entry of lockingCalls.
   */
  def isOpenlockCall(proc: Proc) = lockingCalls.exists(proc.procsym.name.contains)

  /**
   * Matches when the procedure name contains any entry of unlockingCalls.
   */
  def isUnlockCall(proc: Proc) = unlockingCalls.exists(proc.procsym.name.contains)

  /**
   * Finds the first open range with an equal procedure and an equal argument list, i.e. the entry
   * recorded for the same call.
   */
  def findMatchingOpenrange(openrange: Openrange, openranges: List[Openrange]) =
    openranges.find(matchingOpenrange => matchingOpenrange.proc == openrange.proc && matchingOpenrange.apl == openrange.apl)

  def getMatchingOpenrange(lockTyp: Expr, threadIdTyp: Xov, matchingProcSymbolNames: List[String],
                           openranges: List[Openrange]) =
    // The name test comes first and && short-circuits, so getLockTyp and getThreadIdTyp, which can
    // throw, run only on open ranges of matching procedures.
    openranges.find(openrange => matchingProcSymbolNames.exists(openrange.proc.procsym.name.contains) &&
      isMatchingOpenrange(lockTyp, threadIdTyp, openrange))

  def isMatchingOpenrange(lockTyp: Expr, threadIdTyp: Xov, openrange: Openrange) =
    // True when both the lock from the var arguments and the thread id from the value arguments
    // equal the given ones.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getThreadIdTyp(openrange.apl)) true else false

  def getMatchingOwnerOpenrange(lockTyp: PExpr, threadIdTyp: Xov,
                                isMathingReaderOrWriterLockCall: Proc => Boolean, openranges: List[Openrange]) =
    // The caller-supplied predicate chooses which procedures count, in place of a list of name
    // substrings.
    openranges.find(openrange => isMathingReaderOrWriterLockCall(openrange.proc) &&
      isMatchingOwnerOpenrange(lockTyp, threadIdTyp, openrange))

  def isMatchingOwnerOpenrange(lockTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // Owner variant: the thread id is compared against the first var argument via
    // getOwnerThreadIdTyp.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getOwnerThreadIdTyp(openrange.apl)) true else false

  def getMatchingFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, matchingProcSymbolNames: List[String],
                              openranges: List[Openrange]) =
    // Like getMatchingOpenrange, but the key must match as well.
    openranges.find(openrange => matchingProcSymbolNames.exists(openrange.proc.procsym.name.contains) &&
      isMatchingFunOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, openrange: Openrange) =
    // Lock, thread id and key (first term of the first var argument) must all be equal.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getThreadIdTyp(openrange.apl) &&
      keyTyp == getFunKeyTyp(openrange.apl)) true else false

  def getMatchingOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov,
                                isMathingReaderOrWriterLockCall: Proc => Boolean, openranges: List[Openrange]) =
    // Overload that adds a key to the owner-style match.
    openranges.find(openrange => isMathingReaderOrWriterLockCall(openrange.proc) &&
      isMatchingOwnerOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // The key is compared against the first value argument via getOwnerKeyTyp.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getOwnerThreadIdTyp(openrange.apl) &&
      keyTyp == getOwnerKeyTyp(openrange.apl)) true else false

  def getMatchingStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov,
                                matchingProcSymbolNames: List[String], openranges: List[Openrange]) =
    // Store variant; the candidate's first var argument must be a two-term application or
    // getStoreKeyTyp throws.
    openranges.find(openrange => matchingProcSymbolNames.exists(openrange.proc.procsym.name.contains) &&
      isMatchingStoreOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // The key is compared with the second term of the store application.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getThreadIdTyp(openrange.apl) &&
      keyTyp == getStoreKeyTyp(openrange.apl)) true else false

  def getMatchingSecondFunOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov,
                                    matchingProcSymbolNames: List[String], openranges: List[Openrange]) =
    // Finds another open range by the same thread on the same lock but with a different key, the
    // partner for a two-key assertion.
    openranges.find(openrange => matchingProcSymbolNames.exists(openrange.proc.procsym.name.contains) &&
      isMatchingSecondFunOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingSecondFunOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // Identical to isMatchingFunOpenrange except that the key test is inverted.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getThreadIdTyp(openrange.apl) &&
      keyTyp != getFunKeyTyp(openrange.apl)) true else false

  def getMatchingSecondOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openranges: List[Openrange]) =
    // There is no procedure filter here, so getLockTyp and getOwnerThreadIdTyp run on every open
    // range in the list and can throw on any of them.
    openranges.find(openrange => isMatchingSecondOwnerOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingSecondOwnerOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // Same lock and owner thread id, with a key different from the first value argument.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getOwnerThreadIdTyp(openrange.apl) &&
      keyTyp != getOwnerKeyTyp(openrange.apl)) true else false

  def getMatchingSecondStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov,
                                      matchingProcSymbolNames: List[String], openranges: List[Openrange]) =
    // Store counterpart of getMatchingSecondFunOpenrange.
    openranges.find(openrange => matchingProcSymbolNames.exists(openrange.proc.procsym.name.contains) &&
      isMatchingSecondStoreOpenrange(lockTyp, keyTyp, threadIdTyp, openrange))

  def isMatchingSecondStoreOpenrange(lockTyp: PExpr, keyTyp: PExpr, threadIdTyp: Xov, openrange: Openrange) =
    // Same lock and thread id, with a key different from the store application's second term.
    if(lockTyp == getLockTyp(openrange.apl) && threadIdTyp == getThreadIdTyp(openrange.apl) &&
      keyTyp != getStoreKeyTyp(openrange.apl)) true else false

  /**
   * Builds a two-key assertion ending at label and a one-key assertion covering the span where
   * only the earlier-opened range holds. It returns both assertions together with the open ranges
   * minus every entry equal to matchingOpenrange.
   */
  def createTwoAssertions(assertionLockTyp: LockTyp.Value, lockTyp: Expr, threadIdTyp: Xov, keyTyp1: Expr,
                          isWriterLock1: Boolean, keyTyp2: Expr, isWriterLock2: Boolean, matchingOpenrange: Openrange,
                          secondOpenrange: Openrange, label: String, labels: Set[String],
                          oneAssertion: (Expr, Expr, Boolean, Xov) => Expr,
                          twoAssertion: (Expr, Expr, Boolean, Expr, Boolean, Xov) => Expr, openranges: List[Openrange]) =
    // Case choice by which range opened first. With labels a < b < c < d < e, second at a,
    // matching at c and label e, this branch gives a two-key range from d to e and a one-key range
    // (key 2) from b to c.
    if(labelless(secondOpenrange.label, matchingOpenrange.label)) { /* swap first and second open range */
      val labelRangeTwo = new LabelRange(getNextLabel(matchingOpenrange.label, labels), label)

      val labelRangeOne = new LabelRange(getNextLabel(secondOpenrange.label, labels), matchingOpenrange.label)
      // The second range is kept in the list but now starts at label, so a later pairing measures
      // its spans from there.
      secondOpenrange.label = label // TODO: wenn das passiert, dann muessen wahrscheinlich auch alle zuvor erstellte assertions angepasst werden!

      val twoRWLockAssertion = new LabelRangedAssertion(assertionLockTyp, twoAssertion(lockTyp, keyTyp1, isWriterLock1,
        keyTyp2, isWriterLock2, threadIdTyp), labelRangeTwo)
      val oneRWLockAssertion = new LabelRangedAssertion(assertionLockTyp,
        oneAssertion(lockTyp, keyTyp2, isWriterLock2, threadIdTyp), labelRangeOne)

      (List[LabelRangedAssertion](twoRWLockAssertion, oneRWLockAssertion),
        openranges.filter(op => op != matchingOpenrange))
    } else {
      // Matching range opened first. With matching at a, second at c and label e, the two-key
      // range runs from d to e and the one-key range (key 1) from b to c.
      val labelRangeTwo = new LabelRange(getNextLabel(secondOpenrange.label, labels), label)

      // The one-key span ends at the second range's label, before that label is overwritten on the
      // next line.
      val labelRangeOne = new LabelRange(getNextLabel(matchingOpenrange.label, labels), secondOpenrange.label)
      secondOpenrange.label = label // TODO: wenn das passiert, dann muessen wahrscheinlich auch alle zuvor erstellte assertions angepasst werden!

      val twoRWLockAssertion = new LabelRangedAssertion(assertionLockTyp, twoAssertion(lockTyp, keyTyp1, isWriterLock1,
        keyTyp2, isWriterLock2, threadIdTyp), labelRangeTwo)
      val oneRWLockAssertion = new LabelRangedAssertion(assertionLockTyp,
        oneAssertion(lockTyp, keyTyp1, isWriterLock1, threadIdTyp), labelRangeOne)

      (List[LabelRangedAssertion](twoRWLockAssertion, oneRWLockAssertion),
        openranges.filter(op => op != matchingOpenrange))
    }

  /**
   * Compares against the group's first element, so an empty group throws. In every case term 0 and
   * the last term (index 3 for four terms, 5 for six) must be equal, grouping assertions by those
   * two terms whatever the number of keys.
   */
  def isSameAssertionGroup(assertion: LabelRangedAssertion,
                           assertionGroup: scala.collection.mutable.ListBuffer[LabelRangedAssertion]) = {
    assertionGroup(0).assertion.termlist match {
      case g if(g.length == 4 && assertion.assertion.termlist.length == 4) /* one locks */ =>
        g(0) == assertion.assertion.termlist(0) && g(3) == assertion.assertion.termlist(3)
      case g if(g.length == 4 && assertion.assertion.termlist.length == 6) /* first one locks, second 2 locks */ =>
        g(0) == assertion.assertion.termlist(0) && g(3) == assertion.assertion.termlist(5)
      case g if(g.length == 6 && assertion.assertion.termlist.length == 4) /* first 2 locks, second one locks */ =>
        g(0) == assertion.assertion.termlist(0) && g(5) == assertion.assertion.termlist(3)
      case g if(g.length == 6 && assertion.assertion.termlist.length == 6) /* 2 locks */ =>
        g(0) == assertion.assertion.termlist(0) && g(5) == assertion.assertion.termlist(5)
      // Any term count other than four or six never joins a group.
      case _ => false
    }
  }

  /**
   * Builds one LockTyp.NO assertion per given label range, all sharing the thread id and lock of
   * the group's first assertion; an empty labelRanges gives an empty list.
   */
  def createComplementaryAssertion(assertionGroup: scala.collection.mutable.ListBuffer[LabelRangedAssertion],
                                   labelRanges: List[LabelRange],
                                   createAssertion: (Expr, Xov) => Expr): List[LabelRangedAssertion] = {
    var lockTyp: Expr = null
    // Term 0 must be a variable, or the cast fails.
    val threadIdTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[Xov]
    // The lock is the last term: index 3 in a four-term assertion, otherwise index 5.
    if(assertionGroup(0).assertion.termlist.length == 4) lockTyp = assertionGroup(0).assertion.termlist(3)
    else lockTyp = assertionGroup(0).assertion.termlist(5)
    labelRanges.map(labelRange =>
      new LabelRangedAssertion(LockTyp.NO, createAssertion(lockTyp, threadIdTyp), labelRange))
  }

  /**
   * Returns the first label in labelless order that lies strictly after label, or label itself
   * when none does; with labels a < b < c, b gives c and c gives c.
   */
  def getNextLabel(label: String, labels: Set[String]): String = {
    // The set is sorted again on each call.
    for(label1 <- sortSet(labels)(labelOrdering))
      if(labelless(label, label1) && label != label1) return label1
    label
  }

  /**
   * Returns the last label strictly before label in labelless order; when none precedes it, the
   * initial value of predecending is returned.
   */
  def getLabelBefore(label: String, labels: Set[String]): String = {
    var predecending = ""
    for(label1 <- sortSet(labels)(labelOrdering))
      // Because iteration is sorted, the loop can return at the first label that is not before
      // label.
      if(labelless(label1, label)) predecending = label1
      else return predecending
    predecending
  }

  /**
   * Rebuilds the open range's argument list, replacing its single var argument with the auxiliary
   * call's actual argument at lockIndex. lockParameterType 0 reads out arguments, 1 value
   * arguments, and any other value var arguments; variables must be defined or get throws.
   */
  def createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val apl = if(auxiliary.variables.get.lockParameterType == 0)
      Apl(auxiliary.openrange.apl.avalueparams, List[Expr](auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex)), auxiliary.openrange.apl.aoutparams)
    else if(auxiliary.variables.get.lockParameterType == 1) {
      val lockValParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex)
      // Value arguments are not always expressions, so this check comes before toExpr.
      if(!lockValParam.exprp)
        throw Typeerror(xformat("Error in DataASM Assertions: Lock value param ~A is not an expression.", lockValParam))
      Apl(auxiliary.openrange.apl.avalueparams, List[Expr](lockValParam.toExpr), auxiliary.openrange.apl.aoutparams)
    }
    else
      Apl(auxiliary.openrange.apl.avalueparams, List[Expr](auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex)), auxiliary.openrange.apl.aoutparams)
    apl
  }

  /**
   * Rebuilds the store application fct(store, key) for an auxiliary call, taking fct from the open
   * range and choosing store and key independently from the call's out (0), value (1) or var (2)
   * arguments.
   */
  def createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val fct = auxiliary.openrange.apl.avarparams(0).fct
    val keyTyp = if(auxiliary.variables.get.keyParameterType == 0)
      auxiliaryCallApl.aoutparams(auxiliary.variables.get.keyIndex)
    else if (auxiliary.variables.get.keyParameterType == 1) {
      val keyValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.keyIndex)
      if(!keyValueParam.exprp)
        throw Typeerror(xformat("Error in DataASM Assertions: Store-Key value param ~A is not an expression.", keyValueParam))
      keyValueParam.toExpr
    }
    else if (auxiliary.variables.get.keyParameterType == 2)
      auxiliaryCallApl.avarparams(auxiliary.variables.get.keyIndex)
    else
      // Any other key type, such as the -1 that analyseAuxiliaryVariables leaves for a key it did
      // not map, falls back to the open range's own key term.
      auxiliary.openrange.apl.avarparams(0).termlist(1)

    val storeTyp = if(auxiliary.variables.get.lockParameterType == 0)
      auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex)
    else if (auxiliary.variables.get.lockParameterType == 1) {
      val storeValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex)
      if(!storeValueParam.exprp)
        throw Typeerror(xformat("Error in DataASM Assertions: Store value param ~A is not an expression.", storeValueParam))
      storeValueParam.toExpr
    }
    else if (auxiliary.variables.get.lockParameterType == 2)
      auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex)
    else
      // An unmapped store likewise keeps the open range's first term.
      auxiliary.openrange.apl.avarparams(0).termlist(0)

    // Value and out arguments are taken from the open range unchanged; only the single var
    // argument is rebuilt.
    Apl(auxiliary.openrange.apl.avalueparams, List[Expr](Ap(fct, List[Expr](storeTyp, keyTyp))),
      auxiliary.openrange.apl.aoutparams)
  }

  /**
   * Function counterpart: both the function and its key may be replaced by auxiliary-call
   * arguments, so the result is fct(key).
   */
  def createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val fct = if(auxiliary.variables.get.lockParameterType == 0)
      auxiliaryCallApl.aoutparams(auxiliary.variables.get.lockIndex)
    else if (auxiliary.variables.get.lockParameterType == 1) {
      val fctValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.lockIndex)
      if(!fctValueParam.exprp)
        throw Typeerror(xformat("Error in DataASM Assertions: Function value param ~A is not an expression.", fctValueParam))
      fctValueParam.toExpr
    }
    else if (auxiliary.variables.get.lockParameterType == 2)
      auxiliaryCallApl.avarparams(auxiliary.variables.get.lockIndex)
    else
      // An unmapped function keeps the open range's function.
      auxiliary.openrange.apl.avarparams(0).fct

    val keyTyp = if(auxiliary.variables.get.keyParameterType == 0)
      auxiliaryCallApl.aoutparams(auxiliary.variables.get.keyIndex)
    else if (auxiliary.variables.get.keyParameterType == 1) {
      val keyValueParam = auxiliaryCallApl.avalueparams(auxiliary.variables.get.keyIndex)
      if(!keyValueParam.exprp)
        throw Typeerror(xformat("Error in DataASM Assertions: Function-Key value param ~A is not an expression.", keyValueParam))
      keyValueParam.toExpr
    }
    else if (auxiliary.variables.get.keyParameterType == 2)
      auxiliaryCallApl.avarparams(auxiliary.variables.get.keyIndex)
    else
      // An unmapped key keeps the first term of the open range's application.
      auxiliary.openrange.apl.avarparams(0).termlist(0)

    Apl(auxiliary.openrange.apl.avalueparams, List[Expr](Ap(fct, List[Expr](keyTyp))),
      auxiliary.openrange.apl.aoutparams)
  }

  /**
   * Maps the lock to a formal parameter of the auxiliary procedure. None when the lock is one of
   * the state expressions or is no formal at all; otherwise out parameters are tried before value
   * and var parameters, coded 0, 1, 2, with key fields -1.
   */
  def analyseSingleAuxiliaryVariables(lockTyp: Expr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] =
    if(state.contains(lockTyp)) None
    else {
      val outIndex = indexOf_eq(fpl.foutparams, lockTyp)
      if(outIndex != -1) Some(new VariableMapping(0, outIndex, -1, -1))
      else {
        val valueIndex = indexOf_eq(fpl.fvalueparams, lockTyp)
        if(valueIndex != -1) Some(new VariableMapping(1, valueIndex, -1, -1))
        else {
          val varIndex = indexOf_eq(fpl.fvarparams, lockTyp)
          if(varIndex != -1) Some(new VariableMapping(2, varIndex, -1, -1))
          else None
        }
      }
    }

  /**
   * Like analyseSingleAuxiliaryVariables but for a lock and a key, and it always returns Some. A
   * part that is in state or not a formal keeps type and index -1, which makes the
   * createCorrect...Apl methods keep the open range's original term for that part.
   */
  def analyseAuxiliaryVariables(lockTyp: PExpr, keyTyp: PExpr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] = {
    var variableMapping = new VariableMapping(-1, -1, -1, -1)

    if(!state.contains(lockTyp)) {
      val outLockIndex = indexOf_eq(fpl.foutparams, lockTyp)
      val valueLockIndex = indexOf_eq(fpl.fvalueparams, lockTyp)
      val varLockIndex = indexOf_eq(fpl.fvarparams, lockTyp)

      // When the lock occurs in several parameter lists, out wins over value, and value over var.
      if(outLockIndex != -1) {
        variableMapping.lockParameterType = 0
        variableMapping.lockIndex = outLockIndex
      } else if(valueLockIndex != -1) {
        variableMapping.lockParameterType = 1
        variableMapping.lockIndex = valueLockIndex
      } else if(varLockIndex != -1){
        variableMapping.lockParameterType = 2
        variableMapping.lockIndex = varLockIndex
      }
    }

    if(!state.contains(keyTyp)) {
      val outKeyIndex = indexOf_eq(fpl.foutparams, keyTyp)
      val valueKeyIndex = indexOf_eq(fpl.fvalueparams, keyTyp)
      val varKeyIndex = indexOf_eq(fpl.fvarparams, keyTyp)

      // The key follows the same out, value, var precedence.
      if(outKeyIndex != -1) {
        variableMapping.keyParameterType = 0
        variableMapping.keyIndex = outKeyIndex
      } else if(valueKeyIndex != -1) {
        variableMapping.keyParameterType = 1
        variableMapping.keyIndex = valueKeyIndex
      } else if(varKeyIndex != -1){
        variableMapping.keyParameterType = 2
        variableMapping.keyIndex = varKeyIndex
      }
    }

    Some(variableMapping)
  }

  /**
   * Prog overloads use the one-argument getLabels and PExpr overloads the two-argument one; the
   * result is None when the program has no labels.
   */
  def getLastLabelOfProg(alpha: Prog): Option[String] =
    getLastLabelOfLabels(getLabels(alpha))
  def getLastLabelOfProg(alpha: PExpr): Option[String] =
    getLastLabelOfLabels(getLabels(alpha, Set[String]()))
  def getFirstLabelOfProg(alpha: Prog): Option[String] =
    getFirstLabelOfLabels(getLabels(alpha))
  def getFirstLabelOfProg(alpha: PExpr): Option[String] =
    getFirstLabelOfLabels(getLabels(alpha, Set[String]()))

  /**
   * Collects the labels of every Annotated and Labeled3 node in the program tree; labels carries
   * those of enclosing nodes into the recursion. A node kind not listed makes the match fail with
   * a MatchError.
   */
  def getLabels(alpha: PExpr): Set[String] = {
    def rec(alpha: PExpr, labels: Set[String]): Set[String] = alpha match {
      case Comp(prog1, prog2) => rec(prog1, labels) ++ rec(prog2, labels)

      // An annotation's label is added before descending, so the result holds both the outer and
      // the inner labels.
      case Annotated(optlabel, _, _, Some(alpha)) => optlabel match {
        case Some(label) => rec(alpha, Set(label) ++ labels)
        case _ => rec(alpha, labels)
      }
      case Annotated(optlabel, _, _, None) => optlabel match {
        case Some(label) => labels ++ Set[String](label)
        case _ => labels
      }

      case Atomic(_, _, alpha) => rec(alpha, labels)
      case Labeled3(label, _, _, _, Some(alpha)) => rec(alpha, Set(label) ++ labels)
      case Labeled3(label, _, _, _, None) => Set(label) ++ labels

      // Leaf statements and calls add no labels of their own and just return what was accumulated.
      case Throw0(_, _) | Pblocked | Exprprog(_) | Skip | Abort | Await(_) |
           Bcall(_, _, _) | Call(_, _) | Precall(_, _) | Parasg1(_) | ReturnProg(_, _) => labels

      case Rpar(prog1, prog2) => rec(prog1, labels) ++ rec(prog2, labels)

      case If(cond, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)
      case Itlchoose(_, _, prog, prog2) => rec(prog, labels) ++ rec(prog2, labels)

      case Apar(prog1, prog2) => rec(prog1, labels) ++ rec(prog2, labels)
      case Forall(_, _, prog, _) => rec(prog, labels)
      case IntPar(_, prog1, _, prog2, _, _) => rec(prog1, labels) ++ rec(prog2, labels)
      case Spar(prog1, prog2) => rec(prog1, labels) ++ rec(prog2, labels)
      case TryCatch(prog,_) => rec(prog, labels)
      case When(prog) => rec(prog, labels)

      case While(_, prog) => rec(prog, labels)
      case Loop(prog,_) => rec(prog, labels)
      case Pstar(prog) => rec(prog, labels)

      case Itlwhile(cond, prog) => rec(prog, labels)
      case Itlif(cond, alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)

      case Choose(_, _, prog, prog2) => rec(prog, labels) ++ rec(prog2, labels)

      case Itllet(_, alpha) => rec (alpha, labels)
      case Itlpor(alpha, beta) => rec(alpha, labels) ++ rec(beta, labels)

      case Let(vdl, prog) => rec(prog, labels)
      case Por(prog1, prog2) => rec(prog1, labels) ++ rec(prog2, labels)
    }
    rec(alpha, Set[String]())
  }

  def getLabels(pe: PExpr, labels: Set[String]): Set[String] = pe match {
    // Programs are handled by getLabelsProg.
    case alpha: Prog => getLabelsProg(alpha, labels)
    case _: Expr => ???
    case _: PExpr => ???
  }
  /**
   * Same walk as the local rec in getLabels, but whole families are covered through shared traits
   * (AnyIf, AnyChoose, BinaryProg, AnyWhile, UnaryProg, AnyLet). Specific cases come first and win
   * over the trait cases below them.
   */
  def getLabelsProg(alpha: Prog, labels: Set[String]): Set[String] = alpha match {
    case Annotated(optlabel, _, _, Some(alpha)) => optlabel match {
      case Some(label) => getLabels(alpha, Set(label) ++ labels)
      case _ => getLabels(alpha, labels)
    }
    case Annotated(optlabel, _, _, None) => optlabel match {
      case Some(label) => labels ++ Set(label)
      case _ => labels
    }

    case Atomic(_, _, alpha) => getLabels(alpha, labels)
    case Labeled3(label, _, _, _, Some(alpha)) => getLabels(alpha, Set(label) ++ labels)
    case Labeled3(label, _, _, _, None) => Set(label) ++ labels

    case Throw0(_, _) | Pblocked | Exprprog(_) | Skip | Abort | Await(_) |
         Bcall(_, _, _) | Call(_, _) | Precall(_, _) | Parasg1(_) | ReturnProg(_, _) => labels

    //If
    case ai: AnyIf => getLabels(ai.prog1, labels) ++ getLabels(ai.prog2, labels)

    //Choose
    case choose: AnyChoose => getLabels(choose.prog, labels) ++ getLabels(choose.prog2, labels)

    case binprog: BinaryProg => getLabels(binprog.prog1, labels) ++ getLabels(binprog.prog2, labels)

    //Forall
    case Forall(_, _, prog, _) => getLabels(prog, labels)

    case IntPar(_, prog1, _, prog2, _, _) => getLabels(prog1, labels) ++ getLabels(prog2, labels)

    case TryCatch(prog,_) => getLabels(prog, labels)
    // Each match case starts from the incoming labels, and the per-case sets are unioned.
    case MatchProg(_, matchcases) => matchcases.foldLeft(Set[String]())((labs: Set[String], matchcase: MatchCase) =>
      labs ++ getLabels(matchcase.prog, labels))
    case anywhile: AnyWhile => getLabels(anywhile.prog, labels)

    case Loop(prog, _) => getLabels(prog, labels)
    case unaryprog: UnaryProg => getLabels(unaryprog.prog, labels)

    case anylet: AnyLet => getLabels(anylet.prog, labels)
    // ReturnAsg is rejected with a Typeerror.
    case ReturnAsg(_, _) => throw Typeerror("Illegal program in getLabelsProg")
  }

  def getLastLabelOfLabels(labels: Set[String]): Option[String] =
    // Sorts by labelOrdering and takes the greatest label.
    if(labels.nonEmpty) Some(sortSet(labels)(labelOrdering).last) else None
  def getFirstLabelOfLabels(labels: Set[String]): Option[String] =
    // Sorts by labelOrdering and takes the least label.
    if(labels.nonEmpty) Some(sortSet(labels)(labelOrdering).head) else None

  /**
   * Only programs are accepted; a plain expression or a PAp raises Typeerror with the offending
   * term printed.
   */
  def getModifiedVariables(pe: PExpr): List[Expr] = pe match {
    case alpha: Prog => getModifiedVariablesInProg(alpha)
    case expr: Expr => throw Typeerror(xformat("Error in DataASM Assertions: 'getModifiedVariables' called with Expr ~A", expr))
    case expr: PAp => throw Typeerror(xformat("Error in DataASM Assertions: 'getModifiedVariables' called with PAp ~A", expr))
  }

  /**
   * Lists the expressions a program may write: out and var arguments of calls, variables of
   * assignment targets, and those of every nested branch. Variables bound by match patterns, lets
   * or chooses are removed, and duplicates are kept because results are concatenated.
   */
  def getModifiedVariablesInProg(alpha: Prog): List[Expr] = alpha match {
    case ai: AnyIf => getModifiedVariables(ai.prog1) ++ getModifiedVariables(ai.prog2)
    case Bcall(_, apl, _) => apl.aoutparams ++ apl.avarparams
    case Call(_, apl) => apl.aoutparams ++ apl.avarparams
    case anywhile: AnyWhile => getModifiedVariables(anywhile.prog)
    case MatchProg(_, matchcases) =>
      matchcases.flatMap((matchcase: MatchCase) => {
        val newVariables = getModifiedVariables(matchcase.prog)
        val patternVars = matchcase.matchPat.vars
        // An expression is dropped if it shares any variable with the case's pattern, because
        // those are local to the case.
        newVariables.filter(expr => disjoint_eq(expr.vars, patternVars))
      })
    case let: AnyLet =>
      val newVariables = getModifiedVariables(let.prog)
      val newLetLocalVariables = let.vdl.map(_.vari)
      // The same filtering applies to let-declared variables, keeping only writes that reach
      // outside the let.
      newVariables.filter(expr => disjoint_eq(expr.vars, newLetLocalVariables))
    case Parasg1(assignlist1) => assignlist1.flatMap({
      case Asg(vari, term) =>
        // The target is passed through shift_var_term_back together with the assigned term, and
        // every variable of the corrected target counts as modified.
        val (correctedVari, _) = vari.shift_var_term_back(term.asInstanceOf[Expr], true)
        correctedVari.vars
      case Casg(vari, chooseterm) =>
        val (correctedVari, _) = vari.shift_var_term_back(chooseterm, true)
        correctedVari.vars
      // A random assignment contributes its variable as is.
      case Rasg(vari) => List.apply(vari)
    })
    case choose: AnyChoose =>
      // Chosen variables are filtered out of the first branch only; the second branch's writes are
      // kept as they are.
      getModifiedVariables(choose.prog).filter(expr => disjoint_eq(expr.vars, choose.choosevl)) ++
        getModifiedVariables(choose.prog2)

    /* continue recursion */
    case TryCatch(prog,_) => getModifiedVariables(prog)
    // Wrapper nodes are transparent: their writes are those of the wrapped program.
    case Annotated(_, _, _, Some(alpha)) => getModifiedVariables(alpha)
    case Atomic(_, _, alpha) => getModifiedVariables(alpha)
    case Labeled3(_, _, _, _, Some(alpha)) => getModifiedVariables(alpha)
    case Loop(prog,_) => getModifiedVariables(prog)
    case unaryprog: UnaryProg => getModifiedVariables(unaryprog.prog)
    case Forall(vl, vdl2, prog, _) => getModifiedVariables(prog)

    /* binary prog */
    case binprog: BinaryProg => getModifiedVariables(binprog.prog1) ++ getModifiedVariables(binprog.prog2)
    case IntPar(_, alpha, _, beta, _, _) => getModifiedVariables(alpha) ++ getModifiedVariables(beta)

    /* end of recursion */
    case Annotated(_, _, _, None) => Nil
    case Labeled3(_, _, _, _, None) => Nil
    // Statements that assign nothing contribute an empty list.
    case Skip | Throw0(_, _) | Abort | Await(_) => Nil

    case Precall(_, _) | ReturnProg(_, _) | Pblocked | Exprprog(_) => Nil

    // ReturnAsg is rejected with a Typeerror, as in getLabelsProg.
    case ReturnAsg(_, _) => throw Typeerror("Illegal program in getModifiedVariablesInProg")
  }
}
