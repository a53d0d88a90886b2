/*
 * Models the kinds of specification property as a sealed family: partial and total contracts,
 * total contracts bounded by a well-founded or structural term, partial and total
 * rely-guarantee-invariant contracts, and temporal-logic properties. The base class answers every
 * kind predicate with false and every component accessor with a Typeerror. Each case class turns
 * on its own predicate and backs only the components it carries with constructor fields, so
 * callers should test the predicate before reading a component. Each kind's prep hands it to its
 * own Prepenv method.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.{KivType, Typeerror}

/**
 * Sealed, so matches over Property can be checked for exhaustiveness against the seven case
 * classes below.
 */
sealed abstract class Property extends KivType {
  /**
   * True for every subclass, since none overrides it; of the other predicates, each case class
   * overrides exactly one to true.
   */
  def propertyp = true
  def partialcontractp = false
  def totalcontractp = false
  def totalwfcontractp = false
  def totalstructcontractp = false
  def partialrgicontractp = false
  def totalrgicontractp = false
  def tlpropertyp = false
  /**
   * Accessors throw rather than return a default, so reading a component a kind lacks, such as
   * wfbound on a Partialcontract, fails with a message built from the class's simple name.
   */
  def wfbound: Expr = {throw Typeerror(List(this.simpleClassName + ".wfbound undefined"))}
  def structbound: Expr = {throw Typeerror(List(this.simpleClassName + ".structbound undefined"))}
  def precond: Expr = {throw Typeerror(List(this.simpleClassName + ".precond undefined"))}
  def rely: Expr = {throw Typeerror(List(this.simpleClassName + ".rely undefined"))}
  def guar: Expr = {throw Typeerror(List(this.simpleClassName + ".guar undefined"))}
  def inv: Expr = {throw Typeerror(List(this.simpleClassName + ".inv undefined"))}
  def postcond: Expr = {throw Typeerror(List(this.simpleClassName + ".postcond undefined"))}
  def name: String = {throw Typeerror(List(this.simpleClassName + ".name undefined"))}
  def tlprop: Expr = {throw Typeerror(List(this.simpleClassName + ".tlprop undefined"))}
}


/**
 * The constructor vals override the throwing accessors, so name, precond and postcond are readable
 * here while rely or wfbound still throw.
 */
case class Partialcontract(override val name: String, override val precond: Expr, override val postcond: Expr) extends Property {
  override def partialcontractp = true
  /**
   * Passing this to a kind-specific Prepenv method gives the printer the concrete type without a
   * match.
   */
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_partialcontract(container, pos, this)
}

case class Totalcontract(override val name: String, override val precond: Expr, override val postcond: Expr) extends Property {
  override def totalcontractp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_totalcontract(container, pos, this)
}

case class Totalwfcontract(override val name: String, override val precond: Expr, override val postcond: Expr, override val wfbound: Expr) extends Property {
  override def totalwfcontractp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_totalwfcontract(container, pos, this)
}

case class Totalstructcontract(override val name: String, override val precond: Expr, override val postcond: Expr, override val structbound: Expr) extends Property {
  override def totalstructcontractp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_totalstructcontract(container, pos, this)
}

/**
 * Totalrgicontract has the same five expressions and name and differs only in its predicate and
 * prep target.
 */
case class Partialrgicontract(override val name: String, override val precond: Expr, override val rely: Expr, override val guar: Expr, override val inv: Expr, override val postcond: Expr) extends Property {
  override def partialrgicontractp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_partialrgicontract(container, pos, this)
}

case class Totalrgicontract(override val name: String, override val precond: Expr, override val rely: Expr, override val guar: Expr, override val inv: Expr, override val postcond: Expr) extends Property {
  override def totalrgicontractp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_totalrgicontract(container, pos, this)
}

/**
 * Holds only a name and one formula; precond, postcond and the other contract accessors still
 * throw here.
 */
case class Tlproperty(override val name: String, override val tlprop:Expr) extends Property {
  override def tlpropertyp = true
  override def prep(container:Any, pos:Int, pe:Prepenv) : Prepobj = pe.prep_tlproperty(container, pos, this)
}
