/*
 * Gathers the operations of a data sort definition by merging each constructor's lists with
 * detunionmap_eq and detunion_eq. For set definitions (datasortsetdefp), the function and
 * partial-function queries also add the setter operations; otherwise they use only the constructor
 * lists.
 */
package kiv.spec

import kiv.expr._
import kiv.util._
import Primitive._

trait DataspecfunsDatasortdef{ self : Datasortdef =>

///nur Funktionen:
def all_fcts_datasortsetdef : List[Op] = 
 { val fctinconstr = detunionmap_eq((_: Constructordef).all_fcts_constructordef,constructordeflist)
   // Each element is a List[Op]; the fold merges them into one union, starting from Nil.
   val setfctall = all_setfcts_datasortsetdef.foldLeft(Nil : List[Op])(detunion_eq(_,_))
   detunion_eq(fctinconstr,setfctall) }

///nur partielle Funktionen
def all_pops_datasortsetdef : List[Op] = 
 { val fctinconstr = detunionmap_eq((_: Constructordef).all_pops_constructordef,constructordeflist)
   val setpopsall = all_setpops_datasortsetdef.foldLeft(Nil : List[Op])(detunion_eq(_,_))
   detunion_eq(fctinconstr,setpopsall) }


////////////////////////Zusaetzliche nuetzliche definitionen////////////////////////
//all. konstanten aus den Konstruktoren:
def all_consts_alldatasortdef : List[Op] =
    detunionmap_eq((_: Constructordef).all_consts_constructordef,constructordeflist)

def all_fcts_alldatasortdef : List[Op] =
    // Only this branch and the one in all_pops_alldatasortdef add setters; the other branch uses
    // constructor lists alone.
    if(datasortsetdefp)all_fcts_datasortsetdef
    else detunionmap_eq((_: Constructordef).all_fcts_constructordef,constructordeflist)

def all_pops_alldatasortdef : List[Op] =
  if(datasortsetdefp) all_pops_datasortsetdef
  else detunionmap_eq((_: Constructordef).all_pops_constructordef,constructordeflist)

def all_prds_alldatasortdef : List[Op] =
    detunionmap_eq((_: Constructordef).all_prds_constructordef,constructordeflist)

}
