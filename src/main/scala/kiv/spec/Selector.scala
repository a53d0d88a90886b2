/*
 * Pairs a record selector operation with its comment and derives the matching update operation
 * from the selector's name and type, raising a user error when no such operation can be made.
 */
package kiv.spec

import kiv.util._
import kiv.expr._
import kiv.printer.{Prettyprint,Prepenv,Prepobj}

import Basicfuns._
import kiv.latex.LatexSpecificationSelector

case class Selector(selectorfct:Op,selectorcomment:String) extends KivType with MorphismFctSelector with LatexSpecificationSelector
{
  override def prep(container:Any,pos:Int,pe:Prepenv): Prepobj = pe.prep_selector(container,pos,this)
  // the update op of selector "sel" is "sel:=" : (record, field) -> record
  def selectorsetfct : Op =  { val selop = selectorfct
                               val seltype = selop.typ
                               // For a selector typed R -> T, the first argument type is the
                               // record type R, so the update op is requested with type (R, T) ->
                               // R.
                               val updrestype = seltype.typelist.head
                               orl(OpXovConstrs.makeop(Symbol(selop.opsym.name + ":="), Type.mkfuntype(List(updrestype,seltype.typ),updrestype)),
                                   throw new Usererror(List(Prettyprint.lformat("get-selectorfct: No update op for ~A",selop)))) }

}
