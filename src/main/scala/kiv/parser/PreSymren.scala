/*
 * Models parsed renaming entries that map one sort, operation, procedure or variable to new names,
 * including extended forms that map one operation or variable to several targets. The sealed base
 * defaults every kind predicate to false and every accessor to throwing a Typeerror. Each case
 * class overrides only the predicate and accessors it carries. Its prep method hands the object to
 * the matching Prepenv method. For the operation cases, op is read from the PreOp's inferred Op.
 */
package kiv.parser

import kiv.expr._
import kiv.util._
import kiv.prog.Proc
import kiv.printer.{Prettyprint, Prepobj, Prepenv}

sealed abstract class PreSymren extends KivType {
   def presortrenp = false
   def pretotaloprenp = false
   def prepartialoprenp = false
   def preprocrenp = false
   def prevarrenp = false
   def preexttotaloprenp = false
   def preextpartialoprenp = false
   def preextvarrenp = false
   /**
    * The Typeerror message holds the runtime class name, so asking a case for data it lacks fails
    * loudly; test the matching predicate first.
    */
   def polysort : Type = throw Typeerror(List(simpleClassName + ".polysort undefined")) 
   def prepolysort : PreType = throw Typeerror(List(simpleClassName + ".prepolysort undefined"))
   def renpretype : PreType = throw Typeerror(List(simpleClassName + ".renpretype undefined"))
   def op : Op = throw Typeerror(List(simpleClassName + ".op undefined")) 
   def preop : PreOp = throw Typeerror(List(simpleClassName + ".preop undefined")) 
   def prioint : Int = throw Typeerror(List(simpleClassName + ".prioint undefined")) 
   def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined")) 
   def renprocsym : Symbol = throw Typeerror(List(simpleClassName + ".renprocsym undefined")) 
   def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
   def prevari : PreXov = throw Typeerror(List(simpleClassName + ".prevari undefined")) 
   def renvar : PrePolyXov = throw Typeerror(List(simpleClassName + ".renvar undefined")) 
   def renvars : List[PrePolyXov] = throw Typeerror(List(simpleClassName + ".renvars undefined")) 
   /**
    * Abstract, unlike the other accessors, so every case class must supply a comment and location.
    */
   def rencomment : StringAndLocation
   def locoriginal : Location = throw Typeerror(List(simpleClassName + ".locoriginal undefined")) 
   def locrenamed : Location = throw Typeerror(List(simpleClassName + ".locrenamed undefined")) 
}

case class Presortren(override val polysort : Type, override val prepolysort : PreType, override val renpretype : PreType,
                      override val rencomment : StringAndLocation) extends PreSymren {
   /**
    * The original location is taken from the type constructor inside prepolysort, not stored
    * separately.
    */
   override def locoriginal = prepolysort.pretyco.pretycoloc
   override def presortrenp = true
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_presortren(container, pos, this)   
}

case class Preopren(override val preop : PreOp, renopsym : AnySymAndLocation, override val prioint : Int,
                    override val rencomment : StringAndLocation) extends PreSymren {
   /**
    * A null preop.op raises a Parsererror at the PreOp's location, and so does a numeral Op; any
    * other value is cast to Op.
    */
   override def op : Op = preop.op match {
     case null => throw Parsererror(Prettyprint.lformat("Inferred Op for renamed PreOp ~A in Preopren is missing.", preop.opsym),
                                    preop.location)
     case op if op.numeralp =>
                   throw Parsererror(Prettyprint.lformat("Inferred Op for renamed PreOp ~A in Preopren is a numeral.", preop.opsym),
                                     preop.location)
     case op => op.asInstanceOf[Op]}
   /**
    * A PreOp without a location reports ZeroLocation instead of failing.
    */
   override def locoriginal = preop.location.getOrElse(ZeroLocation)
   override def locrenamed = renopsym.loc
   /**
    * Total or partial is decided by whether optdomain is empty; both predicates call op, so either
    * can throw the Parsererror above.
    */
   override def pretotaloprenp = op.optdomain.isEmpty
   override def prepartialoprenp = op.optdomain.nonEmpty
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_preopren(container, pos, this)   
}

/**
 * Unlike Preopren, each target symbol carries its own Int, and locrenamed is not overridden, so
 * calling it throws.
 */
case class Preextopren(override val preop : PreOp, renops : List[(AnySymAndLocation,Int)],
                    override val rencomment : StringAndLocation) extends PreSymren {
   override def op : Op = preop.op match {
     case null => throw Parsererror(Prettyprint.lformat("Inferred Op for renamed PreOp ~A in Preextopren is missing.", preop.opsym),
                                    preop.location)
     case op if op.numeralp =>
       throw Parsererror(Prettyprint.lformat("Inferred Op for renamed PreOp ~A in Preopren is a numeral.", preop.opsym),
                         preop.location)
     case op => op.asInstanceOf[Op]}
   override def locoriginal = preop.location.getOrElse(ZeroLocation)
   /**
    * These predicates use the Op's own totalopp and partialopp tests rather than optdomain, and
    * also go through op and its checks.
    */
   override def preexttotaloprenp = op.totalopp
   override def preextpartialoprenp = op.partialopp
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_preextopren(container, pos, this)
}

/**
 * All data, including both locations, is passed in directly; nothing is derived.
 */
case class Preprocren(override val proc : Proc, override val locoriginal : Location,
                      override val renprocsym : Symbol, override val locrenamed : Location,
                      override val rencomment : StringAndLocation) extends PreSymren {
   override def preprocrenp = true
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_preprocren(container, pos, this)
}

case class Prevarren(override val prevari : PreXov, override val renvar : PrePolyXov,
                     override val rencomment : StringAndLocation) extends PreSymren {
   /**
    * vari is read from the PreXov on each call.
    */
   override def vari = prevari.xov
   override def locoriginal = prevari._loc
   override def locrenamed = renvar._loc
   override def prevarrenp = true
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_prevarren(container, pos, this)   
}

/**
 * One variable maps to a list of targets; there is no single locrenamed here, so that accessor
 * still throws.
 */
case class Preextvarren(override val prevari : PreXov, override val renvars : List[PrePolyXov],
                     override val rencomment : StringAndLocation) extends PreSymren {
   override def vari = prevari.xov
   override def locoriginal = prevari._loc
   override def preextvarrenp = true
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_preextvarren(container, pos, this)   
}
