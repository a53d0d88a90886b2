/*
 * Turns parsed selector declarations of a data type into signature entries. PreSelector holds a
 * selector's symbol, parsed type, priority and comment, compares entries by symbol, type and
 * priority, and can wrap a list of conditions into a lambda domain, nested for function types. The
 * parser actions check that a selector's target type uses only type variables of its sort. They
 * also derive a selector and an optional setter by walking the constructor definitions with an
 * accumulating helper. The result is total definitions when every constructor has the selector,
 * otherwise partial ones whose domain comes from the collected conditions.
 */
package kiv.parser
import kiv.util._
import kiv.expr.{Xov, Expr, Type}
import kiv.expr.Type._
import kiv.spec._
import kiv.signature._
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import Primitive._
import StringFct._

case class PreSelector(selectorsymloc : SymbolAndLocation,pretype : PreType,prioint : Int,selectorcomment : StringAndLocation) extends KivType
{ 
 val selectorsym = selectorsymloc.sym
 /**
  * Prints a warning and a stack trace on every call, then compares by preselector_equals; anything
  * that is not a PreSelector is unequal.
  */
 override def equals(that : Any) =
  {System.err.println("Warning: Comparing two preselectors with equals. "+
                      "This should probably be replaced with preselector_equals to ignore different locations in PreTyCo's");
   System.err.println(printstacktrace);
   if (that.isInstanceOf[PreSelector]) this.preselector_equals(that.asInstanceOf[PreSelector])
   else false
 }

 /**
  * Location and comment are ignored, and the parsed types are compared with pretype_equals rather
  * than ==.
  */
 def preselector_equals(that : PreSelector) : Boolean = 
  this.selectorsym == that.selectorsym && this.pretype.pretype_equals(that.pretype) && this.prioint == that.prioint
 def memberOf(entries : List[PreSelector]) = 
  entries.exists(_.preselector_equals(this))

 /**
  * For a non-function typ the domain is dvars mapped to the disjunction or conjunction of
  * exprlist. For a function type it adds one lambda level, with fresh variables for typ.typelist
  * that avoid varlist and forbs, and recurses on the result type; the new variables join forbs so
  * deeper levels pick other names. Example: typ = nat -> bool gives Lambda(dvars, Lambda([n],
  * conjunction)).
  */
 def domainforfuntype(dvars : List[Xov],exprlist : List[Expr],typ : Type,varlist : List[Xov],mkdisjunctionp : Boolean,forbs : List[Xov]) : Lambda = 
 if (!(typ.funtypep))
  if (mkdisjunctionp) Lambda(dvars,FormulaFct.mkrawdisjunction(exprlist))
  else Lambda(dvars,FormulaFct.mkrawconjunction(exprlist))
 else
  { val argvars = Variables.get_new_vars_for_types(typ.typelist,for(i<-typ.typelist) yield false,varlist,forbs,true)
    Lambda(dvars,domainforfuntype(argvars,exprlist,typ.typ,varlist,mkdisjunctionp,forbs:::argvars)) }
}

/* This trait contains the actions for the Selector. */ 
trait PreselectorParserActions
{
 this: Parse =>

 def preselectortoselector(psel : PreSelector,so : Type) : Selector =
   { val targettype = pretypetotype(psel.pretype)
     // Type variables of the target that do not occur in the sort so would be unbound in the
     // operation so -> target, so any such variables are reported with the selector's location.
     val illegaltypevars = detdifference_eq(targettype.vars_of_type,so.vars_of_type)
     if (!illegaltypevars.isEmpty) { val illvars = illegaltypevars.mkString(",")
         throw Signatureerror(List("Selector " +psel.selectorsym.name + " has target type "+
           targettype.pp_type + " with illegal type variables " +illvars), Some(psel.selectorsymloc.loc)) }
     // The selector operation takes the sort as its only argument.
     val oporpop = makeparsedop(psel.selectorsym,mkfuntype(List(so),targettype))
     DataspecFct.mkselector(oporpop,psel.selectorcomment.str) }

  def preselectortopopdef(presel : PreSelector,preconstrdeflist : List[PreConstructorDef],dty : Type,varlist : List[Xov],
                          withsetter:Boolean) : (List[PreSigOp],List[PreSigOp]) = 
  // exprlist are the bodies, dvar the def variable.
  // We now consider preconstrdeflist, either there is a case without args causing a constant def set,
  // or we get an exists expresssion. In both cases we consider:
  // 1) Is there a preconstructor with an empty list and there is only such a constructor => constantlist
  // 2) Is there a preconstructor with a non-empty list and is the given selector in the list.
  // 3) Are all selectors of all preconstructor definitions part of the list
  { val optdvar = varlist.find(x => x.typ==dty && !(x.flexiblep))
    // The definitions need a non-flexible variable of sort dty as the defining variable. The
    // helper starts with no bodies or constants, istotal true, counter zero and Some(Nil).
    if (optdvar.isEmpty)
      throw Signatureerror(List("You must provide at least one (static) variable for the following sort: "
        + dty.pp_type))
    else preselectortopopdef_h(presel,preconstrdeflist,dty,varlist,Nil,optdvar.get,true,Nil,0,Some(Nil),withsetter) }

  def preselectortopopdef_h(presel : PreSelector,preconstrdeflist : List[PreConstructorDef],
                            dty : Type,varlist : List[Xov],
                            exprlist : List[Expr],dvar : Xov,istotal : Boolean,
                            constlist : List[Expr],
                            noconstantcounter : Int,
			    otherpredlist : Option[List[Expr]],
                            withsetter:Boolean) : (List[PreSigOp],List[PreSigOp]) = 
  // Handles one constructor per call. exprlist collects conditions for constructors that have the
  // selector, and constlist collects negated equations for constant constructors. istotal stays
  // true only while every constructor seen has the selector, and noconstantcounter counts
  // constructors with arguments that lack it.
  if (!(preconstrdeflist.isEmpty))
   if (preconstrdeflist.head.preselectorlist.isEmpty)
    // One preconstructor has no args
    { val constr : NumOp = preconstrdeflist.head.constructorsym match {
        case SymbolAndLocation(sym, _) => makeparsedop(sym,dty)
        case IntAndLocation(bi, _) => mknumint(bi,dty)
        case StringAndLocation(str, _) => mknumstring(str,dty) }
      val ret = mkneg(mkeq(dvar,constr.toInstOp))
      preselectortopopdef_h(presel,preconstrdeflist.tail,dty,varlist,
			    exprlist,dvar,false,ret::constlist,noconstantcounter,otherpredlist,withsetter) }
   else
    { val constrtype = mkfuntype(for(p <- preconstrdeflist.head.preselectorlist) yield pretypetotype(p.pretype),dty)
      val preseltys = for(p <- preconstrdeflist.head.preselectorlist) yield pretypetotype(p.pretype)
      // Takes one static variable per argument type; a type without one raises Signatureerror.
      val vars = for(so <- preseltys) yield 
                  varlist.find(x=> x.typ==so && !(x.flexiblep)) 
		 match {case Some(x) => x 
			 case _ => throw Signatureerror(List("You must provide at least one (static) variable for the following type: "+ so.pp_type)) }
      val new_vars = DefNewSig.new_xov_list(vars,List(dvar),List(dvar),false)
      val new_exprlist = 
       // If the constructor has the selector, the condition is its test predicate applied to dvar
       // when one is declared, otherwise exists new_vars. dvar = constructor(new_vars).
       if (presel.memberOf(preconstrdeflist.head.preselectorlist))
        { val ret = if (!(preconstrdeflist.head.constructorprd.isEmpty)) 
                     OpAp(makeparsedop(preconstrdeflist.head.constructorprd.get._1.sym,
                                   mkfuntype(List(dty),GlobalSig.bool_type)),List(dvar))
                     else
                       mkex(new_vars,mkeq(dvar,OpAp(makeparsedop(preconstrdeflist.head.constructorsym.asInstanceOf[SymbolAndLocation].sym,constrtype),new_vars)))
           ret::exprlist }
       else exprlist
      preselectortopopdef_h(presel,preconstrdeflist.tail,dty,varlist,new_exprlist,dvar,
                            istotal && presel.memberOf(preconstrdeflist.head.preselectorlist),
			    constlist,
			    if (presel.memberOf(preconstrdeflist.head.preselectorlist)) noconstantcounter 
                            else noconstantcounter+1,
			    (if (!(otherpredlist.isEmpty) && !presel.memberOf(preconstrdeflist.head.preselectorlist)) 
                             if (!(preconstrdeflist.head.constructorprd.isEmpty)) 
			      Some(mkneg(OpAp(makeparsedop(preconstrdeflist.head.constructorprd.get._1.sym,mkfuntype(List(dty),GlobalSig.bool_type)),List(dvar)))::otherpredlist.get)
                             else None
                            else otherpredlist),
			    withsetter) }
  else
   { val dPreType = dty.typetopretype
     val selType = pretypetotype(presel.pretype) 
     val selOpType = mkfuntype(List(dty), selType)
     val selOpPreType = PreFuntype(List(dPreType), presel.pretype)
     val setOpType = mkfuntype(List(dty, selType), dty)
     val setOpPreType = PreFuntype(List(dPreType, presel.pretype), dPreType)
     // Example: constructors nil and cons(hd, tl) with selector hd give constlist [not(x = nil)],
     // exprlist [exists a, y. x = cons(a, y)] and counter 0. If no exprlist entry satisfies app,
     // the domain is lambda x. not(x = nil); otherwise it is the disjunction of exprlist.
     if (!istotal)
      { val domain = if (noconstantcounter<=0 && !(exprlist.exists(_.app))) presel.domainforfuntype(List(dvar),constlist,selType,varlist,false,List(dvar))
		     else presel.domainforfuntype(List(dvar),exprlist,selType,varlist,true,List(dvar))
	val selOp = SigdefConstrs.mkpopdef(presel.selectorsymloc,selOpType,selOpPreType,presel.prioint,domain,presel.selectorcomment)
	/**
	 * The setter is named by appending := to the selector name and has priority -12. Its domain
	 * adds a fresh value variable after the domain's parameters and keeps the same body.
	 */
	val setOp = if (!withsetter) Nil
                    else { val setvar = Variables.get_new_var_for_type(selType,false,varlist,List(dvar),true)
			   SigdefConstrs.mkpopdef(SymbolAndLocation(Symbol(presel.selectorsym.name+":="),presel.selectorsymloc.loc),
                                                  setOpType,setOpPreType,-12,Lambda(domain.vl:::List(setvar),domain.lambdaexpr),presel.selectorcomment)::Nil }
	(selOp::setOp,Nil) }
     else { val selOp = SigdefConstrs.mktopdef(presel.selectorsymloc,selOpType,selOpPreType,presel.prioint,presel.selectorcomment)
	    // A total selector needs no domain. Total definitions go in the second list of the result,
	    // partial ones in the first.
	    val setOp = if (!withsetter) Nil
                        else 
                         SigdefConstrs.mktopdef(SymbolAndLocation(Symbol(presel.selectorsym.name+":="),presel.selectorsymloc.loc),
                                                setOpType,setOpPreType,-12,presel.selectorcomment)::Nil
	    (Nil,selOp::setOp) } }
}
