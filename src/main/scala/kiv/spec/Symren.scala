/*
 * Defines the kinds of symbol renaming (sorts, operations, extended operations, procedures,
 * variables and extended variables) as case classes over the sealed base Symren. Each case
 * overrides only the accessors it carries plus its one kind predicate. The base gives every other
 * accessor a default that throws Typeerror and every predicate false, so callers test the
 * predicate before reading fields. prep hands each case to its matching Prepenv method, and
 * isIdren tells whether a renaming maps a symbol to itself.
 */
package kiv.spec

import scala.collection.immutable.List
import kiv.signature._
import kiv.printer._
import kiv.prog.Proc
import kiv.util._
import kiv.expr._

// Renamings of sorts, operations, procedures and variables.

case class Sortren(override val polysort: Type, override val rentype: Type, override val rencomment: String)
                  extends Symren {
   override def sort = polysort.tyco
   override def typevars = polysort.polysortvars
   override def sortrenp = true
   override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_sortren(container,pos,this)
   override def isIdren = polysort == rentype
   /**
    * Builds a Sortmap from the polymorphic sort to a one-element list holding the target type,
    * with GlobalSig.true_op in both operation slots and the renaming's comment carried over.
    */
   def sortrentosortmap = 
     Sortmap(polysort, List(rentype), GlobalSig.true_op, GlobalSig.true_op, rencomment)
           }

case class Opren(override val op: Op, override val renop: NumOp, override val rencomment: String)
           extends Symren {
   override def oprenp = true
   override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_opren(container,pos,this)
   /**
    * Counts as identity when the two ops are equal, or when opp holds for both and their opsyms
    * match, so same-named ops that differ otherwise still count.
    */
   override def isIdren = op == renop || ((op.opp && renop.opp && op.opsym == renop.opsym))
                    }

case class Extopren(override val op: Op, override val renoplist: List[NumOp], override val rencomment: String)
                   extends Symren {
  override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_extopren(container,pos,this)
  override def extoprenp = true
  /**
   * Identity needs the list to be exactly List(op), or a single element for which opp holds and
   * whose opsym equals op's; an empty or longer list is never identity.
   */
  override def isIdren = List(op) == renoplist || (op.opp && renoplist.length==1 && 
                                             renoplist.head.opp &&
                                             op.opsym == renoplist.head.opsym)
                          }

case class Procren(override val proc: Proc, override val renproc: Proc, override val rencomment: String)
                  extends Symren {
   override def procrenp = true
   override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_procren(container,pos,this)
   /**
    * Compares only procsym, so two procedures with the same symbol count as identity whatever else
    * differs.
    */
   override def isIdren = proc.procsym == renproc.procsym
                           }

case class Varren(override val vari: Xov, override val renvar: Xov, override val rencomment: String = "")
                 extends Symren {
   override def varrenp = true
   override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_varren(container,pos,this)
   /**
    * Compares only xovsym of source and target.
    */
   override def isIdren = vari.xovsym == renvar.xovsym
                          }

case class Extvarren(override val vari: Xov, override val renvarlist: List[Xov], override val rencomment: String)
                    extends Symren {
   override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_extvarren(container,pos,this)
   override def extvarrenp = true
   /**
    * Needs exactly one target; with two targets this is false even when the first has the same
    * xovsym.
    */
   override def isIdren = renvarlist.length == 1 && vari.xovsym == renvarlist.head.xovsym
                             }

sealed abstract class Symren extends KivType with
                              kiv.latex.LatexSpecificationSymren with 
                              MappingConstrsSymren {
   /**
    * Returns renop cast to Op only for an Opren whose target satisfies partialopp; any other
    * Symren, or a non-partial target, throws Typeerror.
    */
   def renpop = if(oprenp) if(renop.partialopp) renop.asInstanceOf[Op] else 
                       throw Typeerror(List("renop is no POp in opren " + this)) 
     else throw Typeerror(List("renpop on non-opren undefined in " + this)) 
   def sortrenp = false
   def oprenp = false
   def procrenp = false
   def varrenp = false
   def extoprenp = false
   def extvarrenp = false

   /**
    * Each default throws Typeerror naming the concrete class, so reading a field that a case does
    * not carry fails at once instead of yielding a value.
    */
   def sort:TyCo = throw Typeerror(List(simpleClassName+".sort undefined"))
   def polysort:Type = throw Typeerror(List(simpleClassName+".polysort undefined"))
   def typevars:List[TyOv] = throw Typeerror(List(simpleClassName+".typevars undefined"))
   def rentype:Type = throw Typeerror(List(simpleClassName+".rensort undefined"))
   def renop:NumOp = throw Typeerror(List(simpleClassName+".renop undefined"))
   def proc:Proc = throw Typeerror(List(simpleClassName+".proc undefined"))
   def renproc:Proc = throw Typeerror(List(simpleClassName+".renproc undefined"))
   def renvar:Xov = throw Typeerror(List(simpleClassName+".renvar undefined"))
   def op:Op = throw Typeerror(List(simpleClassName+".op undefined"))
   def renoplist:List[NumOp] = throw Typeerror(List(simpleClassName+".renoplist undefined"))
   def vari:Xov = throw Typeerror(List(simpleClassName+".vari undefined"))
   def renvarlist:List[Xov] = throw Typeerror(List(simpleClassName+".renvarlist undefined"))
   def rencomment:String = throw Typeerror(List(simpleClassName+".rencomment undefined"))

   def isIdren:Boolean
                  }
