/*
 * Holds three parameter lists (value, var, out) and offers views on them: their types, one joined
 * list, or the lists as expressions or variables once every element has been checked to fit.
 */
package kiv.prog

import kiv.expr._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.dataasm.refinement.{DeterminizeApl, LinearizeApl}
import kiv.printer.{Prepenv,Prepobj}
import kiv.signature.CurrentsigApl
import kiv.spec.{ApplyMappingApl, ApplyMorphismApl}

/**
 * Every combined view below keeps the group order value, var, out.
 */
case class Apl(avalueparams : List[PExpr], avarparams : List[Expr], aoutparams : List[Expr]) extends KivType with VariablesApl with RemnumexprApl with EqualmodACApl with EqualmodRenApl with BoundApl with ACImatchApl with AllvarsApl with VarsApl with CurrentsigApl with AcmatchApl with ApplyMorphismApl with ApplyMappingApl 
with PrecalltocallApl  with LegalpApl with DLTLprogpApl with DefOpArgsApl with ReadVarsApl with DeterminizeApl with LinearizeApl {

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_apl(container, pos, this)

  /**
   * The exprp check on every value parameter comes before the cast, so a single non-expression
   * raises Typeerror instead of a bad cast.
   */
  def avalueparamsAsExprs : List[Expr] = {
    if(!(avalueparams forall {_.exprp}))
      throw Typeerror("valueparams which are not expressions not supported")

    avalueparams.asInstanceOf[List[Expr]]
  }
  
  /**
   * Types come back grouped, e.g. one value parameter of type T and no others gives (List(T), Nil,
   * Nil).
   */
  def procargtypes : (List[Type],List[Type],List[Type]) = 
    (avalueparams map {_.typ},avarparams map {_.typ},aoutparams  map {_.typ});
  def allparams : List[PExpr] = avalueparams ++ avarparams ++ aoutparams
  /**
   * Goes through avalueparamsAsExprs, so it raises the same Typeerror.
   */
  def allparamsAsExprs : List[Expr] = avalueparamsAsExprs ++ avarparams ++ aoutparams
  // the following fail unless every parameter of the group is a variable
  def  avaluexovs : List[Xov] = if (avalueparams forall {_.xovp}) avalueparams.asInstanceOf[List[Xov]] else fail
  def  avarxovs : List[Xov] = if (avarparams forall {_.xovp}) avarparams.asInstanceOf[List[Xov]] else fail
  def  aoutxovs : List[Xov] = if (aoutparams forall {_.xovp}) aoutparams.asInstanceOf[List[Xov]] else fail

  
}
