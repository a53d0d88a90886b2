/*
 * Helpers for applying a morphism. add_ignored_args walks a domain expression and an operation
 * type together until the type reaches the target function type. At each layer it reuses a
 * matching lambda's binders, or applies the domain to fresh variables. add_ignored_args_h then
 * wraps the boolean result in lambdas whose fresh parameters the body never uses. The fresh
 * variables of each level join the forbidden list, so deeper levels pick other names.
 */
package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.util.Typeerror

object ApplyMorphism {

       /**
        * Adds one Lambda per function layer of typ, each binding fresh variables that dom does not
        * mention; a non-function typ returns dom unchanged.
        */
       def add_ignored_args_h(opsym: Symbol, dom :Expr, typ : Type, actvars: List[Xov], forbs: List[Xov]) : Expr =
              	if(!typ.funtypep) dom
                else{
                    val argtys = typ.typelist
                    val vs = kiv.expr.Variables.get_new_vars_for_types(argtys, argtys map {_=> false}, actvars, forbs, true, false)
                    val extdom = add_ignored_args_h(opsym, dom,  typ.typ, actvars, vs:::forbs)
                    Lambda(vs, extdom)
                    }

       /**
        * Example: typ equals targettyp, say (nat, nat) -> bool, and dom is boolean; the helper
        * returns a lambda over two fresh variables around dom. If typ differs from targettyp, one
        * argument layer is peeled and the call recurses on typ.typ.
        */
       def add_ignored_args(opsym: Symbol, dom: Expr, typ: Type, targettyp: Type, actvars: List[Xov], forbs: List[Xov]): Expr =
         if(!typ.funtypep) throw Typeerror(List("Unexpected non-funtype in add_ignored_args"))
         else if (typ == targettyp) {
           if (dom.typ != GlobalSig.bool_type)
                throw Typeerror(List("Unexpected non-boolean domain in add_ignored_args"))
           else add_ignored_args_h(opsym, dom, typ, actvars, forbs)
         }
         else {
           val argtys = typ.typelist
           if(dom.lambdap){
              if(dom.vl.map({_.typ}) != argtys)
                 throw Typeerror(List("Unexpected argument types in add_ignored_args"))
              else Lambda(dom.vl, add_ignored_args(opsym, dom.lambdaexpr, typ.typ, targettyp, actvars, dom.vl:::forbs))
           }
           else {
             val vs = kiv.expr.Variables.get_new_vars_for_types(argtys, argtys map {_ => false}, actvars, forbs, false)
             val extdom = add_ignored_args(opsym, Ap(dom, vs), typ.typ, targettyp, actvars, vs:::forbs)
             Lambda(vs, extdom)
           }
         }
  
    /**
     * None passes through; for Some, the expression and the sequent inside each Csimpseq are
     * mapped separately and paired again.
     */
    def apply_morphism_optresiduum(optresiduum : Option[(Expr, List[kiv.simplifier.Csimpseq])], morph: Morphism)  : Option[(Expr, List[kiv.simplifier.Csimpseq])] = {
     if(!optresiduum.isEmpty){
		val mseq = optresiduum.get._1.apply_morphism(morph)
         	val msr = optresiduum.get._2.map({cs=> new kiv.simplifier.Csimpseq(cs.thecsimpseq.apply_morphism(morph))})
             	Some((mseq, msr))
         }
         else None
     }   

}
