/*
 * Keeps pattern-matching bindings from metavariable entries to the objects they stand for, in one
 * mutable hash map that is shared across a match. Each kind of metavariable has a getter that
 * looks up its binding and casts it to the expected type, and an add function that binds it. An
 * add keeps an existing binding only if the new object equals it and calls fail on a conflict, so
 * a metavariable seen twice in a pattern must match equal objects both times. Add functions mutate
 * the map and return that same map, so callers can thread it through successive matches.
 */
package kiv.mvmatch

import kiv.prog.{Parasg1, ExceptionHandler, Vdecl, Prog}
import kiv.expr.{ExceptionSpecification,Expr, Op, Xov}
import kiv.signature.MVentry
import kiv.util.Basicfuns._
import scala.collection.mutable.HashMap

object Mv {
  /**
   * Values are typed Any because one map holds bindings of every kind, and the getters recover the
   * type by casting, so each key should be bound only through its own add function.
   */
  type MVMatch = HashMap[MVentry, Any]
  //datatype defined in Kiv.mvmatch. Key is object of MVentry, value is corresponding object, i.e. Vlmv -> List[Xov].

  def newMVMatch(): MVMatch = new HashMap[MVentry,Any]

	/**
	 * getOrElse evaluates fail only when the metavariable has no binding, so reading an unbound
	 * metavariable goes through fail instead of yielding null.
	 */
	def getMatchingFl(matcher : MVMatch, flmv : Flmv): List[Expr] = matcher.getOrElse(flmv, fail).asInstanceOf[List[Expr]]

	/**
	 * Example: binding mv to [a, b] on an empty map stores it, a second call with [a, b] returns
	 * the map unchanged, and a call with [a, c] compares unequal and calls fail.
	 */
	def add_flmatch_to_patmatch(matcher : MVMatch, mv : Flmv, obj : List[Expr]): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingVl(matcher : MVMatch, vlmv : Vlmv) = matcher.getOrElse(vlmv, fail).asInstanceOf[List[Xov]]

	def add_vlmatch_to_patmatch(matcher : MVMatch, mv : Vlmv, obj : List[Xov]): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingProg(matcher : MVMatch, progmv : Progmv): Prog = matcher.getOrElse(progmv, fail).asInstanceOf[Prog]

	def add_progmatch_to_patmatch(matcher : MVMatch, mv : Progmv, obj : Prog): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

      def getMatchingParasg(matcher : MVMatch, parasgmv : Parasgmv): Parasg1 = matcher.getOrElse(parasgmv, fail).asInstanceOf[Parasg1]

	def add_parasgmatch_to_patmatch(matcher : MVMatch, mv : Parasgmv, obj : Parasg1): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingOp(matcher : MVMatch, opmv : Opmv): Op = matcher.getOrElse(opmv, fail).asInstanceOf[Op]

	def add_opmatch_to_patmatch(matcher : MVMatch, mv : Opmv, obj : Op): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingEhl(matcher : MVMatch, ehlmv : Ehlmv): List[ExceptionHandler] = matcher.getOrElse(ehlmv, fail).asInstanceOf[List[ExceptionHandler]]

	def add_ehlmatch_to_patmatch(matcher : MVMatch, mv : Ehlmv, obj : List[ExceptionHandler]): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingEsl(matcher : MVMatch, eslmv : Eslmv): List[ExceptionSpecification] = matcher.getOrElse(eslmv, fail).asInstanceOf[List[ExceptionSpecification]]

	def add_eslmatch_to_patmatch(matcher : MVMatch, mv : Eslmv, obj : List[ExceptionSpecification]): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingVdl(matcher : MVMatch, vdlmv : Vdlmv): List[Vdecl] = matcher.getOrElse(vdlmv, fail).asInstanceOf[List[Vdecl]]

	def add_vdlmatch_to_patmatch(matcher : MVMatch, mv : Vdlmv, obj : List[Vdecl]): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

	def getMatchingExpr(matcher : MVMatch, exprmv : Exprmv): Expr = {val res = matcher.getOrElse(exprmv, fail);if(!res.isInstanceOf[Expr]) {val zz = 1};matcher.getOrElse(exprmv, fail).asInstanceOf[Expr]}

	def getMatchingTerm(matcher : MVMatch, termmv : Termmv): Expr = matcher.getOrElse(termmv, fail).asInstanceOf[Expr]

  def getMatchingXov(matcher : MVMatch, xmv : Xmv): Xov = matcher.getOrElse(xmv, fail).asInstanceOf[Xov]

	def add_exprmatch_to_patmatch(matcher : MVMatch, mv : Exprmv, obj : Expr): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => if(!obj.isInstanceOf[Expr]) {val zz = 1}; matcher += (mv -> obj); matcher}

	/**
	 * The conflict test uses the equality of the stored Expr, so whether a repeated term
	 * metavariable matches depends on how Expr defines equals.
	 */
	def add_termmatch_to_patmatch(matcher : MVMatch, mv : Termmv, obj : Expr): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}

  def add_xovmatch_to_patmatch(matcher : MVMatch, mv : Xmv, obj : Xov): MVMatch =
	matcher.get(mv) match {
			case Some(x) => if(x != obj) fail else matcher
			case None => matcher += (mv -> obj); matcher}
}
