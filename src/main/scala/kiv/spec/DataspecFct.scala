/*
 * Builds the parts of a data specification (selectors, pre-selectors, constructor definitions and
 * data sort definitions) and throws a Typeerror when an argument has the wrong shape.
 * mkconstructordef picks one of four builders, depending on whether the selector list is empty and
 * whether a constructor predicate is given. The constant builders accept only operations without a
 * function type, or numeral literals. mkdatasortdef runs CheckEnrGenDataspec.check_datasortdef
 * before it builds anything.
 */
package kiv.spec

import kiv.expr._
import kiv.util._
import kiv.parser._

//constructors for the parts of data specifications; some of them check
//their arguments and throw a Typeerror.

object DataspecFct{


def mkselector(selectorfct:Op,selectorcomment:String) : Selector =
 // The selector function must satisfy opp; any other NumOp is rejected.
 if(selectorfct.opp) Selector(selectorfct,selectorcomment)
 else throw Typeerror(List("dynamic type error in mkselector"))

def mkpreselector(selectorsymloc:SymbolAndLocation,pretype:PreType,prioint:Int,selectorcomment:String) =
  // Only the priorities -1, 0 and 1 pass, so 2 or -2 throws.
  if (-2 < prioint  && prioint < 2 ) 
    // The comment gets ZeroLocation because no source position is passed in.
    PreSelector(selectorsymloc,pretype,prioint,StringAndLocation(selectorcomment,ZeroLocation))  
  else throw Typeerror(List("dynamic type error in mkpreselector")) 

def mkconstrprddef(constructorfct:NumOp,selectorlist:List[Selector],constructorcomment:String,constructorprd:Op,constructorprdcomment:String) =
  Constructordef(constructorfct,selectorlist,constructorcomment,Some((constructorprd,constructorprdcomment)))

//only constants (no function types) or numeral literals
def mkcconstrprddef(constructorconst:NumOp,constructorcomment:String,constructorprd:Op,constructorprdcomment:String) = 
  // && binds tighter than ||, so integer or string numerals pass whatever their type, while an
  // operation passes only if its type is not a function type.
  if (constructorconst.opp && !constructorconst.typ.funtypep || constructorconst.numintp || constructorconst.numstringp)
    Constructordef(constructorconst,Nil,constructorcomment,Some((constructorprd,constructorprdcomment))) 
  else throw Typeerror(List("dynamic type error in mkconstrprddef"))

def mkconstructordef(constructorfct:NumOp,selectorlist:List[Selector],constructorcomment:String,optconstructorprd:Option[(Op,String)]) =
 // Empty selectors lead to the constant builders, which may still throw; non-empty selectors lead
 // to the unchecked constructor builders.
 if (selectorlist.isEmpty) 
   if (optconstructorprd.isEmpty) mkcconstrdef(constructorfct,constructorcomment)
   else mkcconstrprddef(constructorfct,constructorcomment,optconstructorprd.get._1,optconstructorprd.get._2)
 else if (optconstructorprd.isEmpty) mkconstrdef(constructorfct,selectorlist,constructorcomment)
 else mkconstrprddef(constructorfct,selectorlist,constructorcomment,optconstructorprd.get._1,optconstructorprd.get._2)

def mkconstrdef(constructorfct:NumOp,selectorlist:List[Selector],constructorcomment:String) =
  Constructordef(constructorfct,selectorlist,constructorcomment,None)  

//only constants (no function types) or numeral literals
def mkcconstrdef(constructorconst:NumOp,constructorcomment:String) =
  if (constructorconst.opp && !constructorconst.typ.funtypep || constructorconst.numintp || constructorconst.numstringp) 
    Constructordef(constructorconst,Nil,constructorcomment,None) 
  else throw Typeerror(List("dynamic type error in mkcconstrdef"))

def mkdatasortdef(dty:Type,constructordeflist:List[Constructordef],datasortcomment:String,with_setters : Boolean) : Datasortdef = {

 val msgs = CheckEnrGenDataspec.check_datasortdef(dty,constructordeflist)
 // The checker's messages follow a fixed header line in the thrown error.
 if (msgs.nonEmpty) throw Typeerror("Type error in mkdatasortdef"::msgs)

 if(with_setters)
 // Gives one setter list per constructor, in constructordeflist order.
 Datasortdef(dty,constructordeflist,datasortcomment,Some(constructordeflist.map(_.all_setops_constructordef)))
 else
 Datasortdef(dty,constructordeflist,datasortcomment,None)   
}

}
