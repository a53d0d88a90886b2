package kiv.congruence

import kiv.expr.{Ap, Expr, InstOp, Op, Type, Xov}

/**
  * A special map for constants.
  */
final case class ConstantsMapEntry(ccConstant: InstOp, flatAp: Ap, term: Expr)
    extends DoublyIndexedValue[InstOp, Expr] {
  override def fetchK1(): InstOp = ccConstant
  override def fetchK2(): Expr   = flatAp
}

object ConstantsMap {
  def empty: ConstantsMap = ConstantsMap(DoublyIndexedMap.empty)
  /**
   * The "~CC " prefix must match the check in isCCConstant, or created constants would not be
   * recognised.
   */
  private def constName(id: Int) = s"~CC $id"
  private def initConst(id: Int, typ: Type): InstOp =
    InstOp(Op(Symbol(constName(id)), typ, 0, None), typ)
  def isCCConstant(expr: Expr): Boolean = {
    expr.opp && expr.rawop.opsym.name.startsWith("~CC ")
  }
}

/**
  * @param map
  *   ConstantsMap holds the association between congruence constants and terms they represent.
  *   It also knows how to create new constants, so it is the only "gateway" to create an entry.
  *   Each non-constant term has at most one congruence constant assigned.
  */
final case class ConstantsMap(private val map: DoublyIndexedMap[InstOp, Expr, ConstantsMapEntry])
    extends AnyVal {
  import ConstantsMap.{initConst, isCCConstant}

  private def createConst(flatAp: Ap): ConstantsMapEntry = {
    /*
     When creating a new constant we need to be careful about two things: types and
     translation back.
     Types: all constants need their proper type assigned at creation time.
     Translation back: the new entry is a mapping between a new constant and a term. In this term
     all existing CC constants have to be replaced with the terms they represent.

     CC constants may appear in the flat ap only as its direct arguments. The term, however,
     should not have any CC constants.
     The new constant represents a non-flat term, hence the "map_ap".
     */

    val newConst = initConst(map.size, flatAp.typ)
    // A flat ap holds CC constants only as direct arguments, so one level of lookup yields a term
    // free of CC constants. The .get throws if a constant is unknown to this map.
    var newTerm = Utils.mapAp(
      flatAp,
      it => {
        if (isCCConstant(it)) {
          map.byKey1(it.asInstanceOf[InstOp]).get.term
        } else it
      }
    )
    // Substituted arguments may themselves be applications of the same associative function, so
    // the term is re-expanded.
    if (FctProps.isAssociative(newTerm.fct)) {
      newTerm = Utils.expandAssocFct(newTerm)
    }
    val v = ConstantsMapEntry(newConst, flatAp, newTerm)
    // This changes the shared underlying map, so every ConstantsMap wrapping it sees the new
    // entry.
    map += v
    v
  }

  /**
    * @return
    *   For the given (constant-)flat ap new CC constant is returned (if it was not yet
    *   present in the map) or the existing CC constant is returned.
    */
  def entryForFlatAp(flatAp: Ap): ConstantsMapEntry = {
    CongruenceDevUtils.assertCC {
      !flatAp.fct.app && !flatAp.termlist
        .exists(_.app)
    }
    // Reusing the existing entry keeps each flat ap tied to one constant.
    map.byKey2(flatAp) match {
      case Some(v) => v
      case None =>
        val v = createConst(flatAp)
        CongruenceDevUtils.logCC(s"M: $flatAp -> ${v.ccConstant}")
        v
    }
  }

  def flatApByCCConst(expr: Expr): Ap = {
    map.byKey1(expr.asInstanceOf[InstOp]).get.flatAp
  }

  def isEmpty: Boolean = map.isEmpty

  def containsXov(xov: Xov, term: Expr): Boolean = {
    // Translating back first also counts variables hidden inside CC constants.
    ConstantsMap(map).translateBack(term).free.contains(xov)
  }

  def translateBack(expr: Expr): Expr = {
    if (!expr.app) {
      if (isCCConstant(expr)) {
        map.byKey1(expr.asInstanceOf[InstOp]).get.term
      } else expr
    } else {
      val canAp = Utils.mapAp(expr.asInstanceOf[Ap], translateBack)
      if (FctProps.isAssociative(canAp.fct)) {
        Utils.expandAssocFct(canAp)
      } else canAp
    }
  }

  def replaceIn(const: Expr, xov: Xov, replacementConst: Expr, replacementTerm: Expr): Expr = {
    CongruenceDevUtils.assertCC(!const.app)
    if (!isCCConstant(const)) {
      // The variable itself maps to the constant rather than the term, so the result stays a
      // non-application.
      if (const eq xov) return replacementConst
      val res = const.subst(List(xov), List(replacementTerm), false, false)
      CongruenceDevUtils.assertCC(!res.app)
      return res
    } else {
      val ap    = flatApByCCConst(const)
      val newAp = Utils.mapAp(ap, it => replaceIn(it, xov, replacementConst, replacementTerm))
      // The rebuilt flat ap goes through the lookup again, so an equal flat ap gets the same
      // constant back.
      entryForFlatAp(newAp).ccConstant
    }
  }

  def replaceIn(const: Expr, eliminatedXovs: Map[Xov, Expr]): Expr = {
    CongruenceDevUtils.assertCC(!const.app)
    if (eliminatedXovs.isEmpty) return const
    if (!isCCConstant(const)) {
      if (const.xovp)
        return eliminatedXovs.getOrElse(const.asInstanceOf[Xov], const)
      val (vars, repls) = eliminatedXovs.toList.unzip
      // Replacements may contain CC constants, and a plain term must not, so they are translated
      // back first.
      val replTerms     = repls.map(translateBack)
      return const.subst(vars, replTerms, false, false)
    } else {
      val v = map.byKey1(const.asInstanceOf[InstOp]).get

      /*
              This is an optimization: it avoids creating the substituted flat ap
              when none of the eliminated variables occurs free in the term.
       */
      if (v.term.free.forall(!eliminatedXovs.contains(_))) {
        return const
      }

      val newAp = Utils.mapAp(
        v.flatAp,
        it => {
          replaceIn(it, eliminatedXovs)
        }
      )
      entryForFlatAp(newAp).ccConstant
    }
  }
}
