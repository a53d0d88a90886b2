package kiv.smt

import kiv.expr._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.spec.{Datasortdef, Gen}
import kiv.util.ScalaExtensions._
import kiv.util.Typeerror

/* Built-in data types. We give the type instantiation and the generic operations on them. */

abstract class AnyDatatype
//datatypes.
trait Datatype extends AnyDatatype {
  def specname: String      //name of the specification to which this belongs
  def instname: String      //name of the instance (either specname or user-given)
  def sorts: List[TyCo]   //which type constructors are defined?
  def constructors: List[NumOp]   //which constructors are defined?
  def getOps: List[Op]    //which Ops appear in this datatype?
  def freely: Boolean     //is this a freely generated type?
}

case class DataDatatype(override val specname: String, override val instname: String, datasortdeflist: List[Datasortdef]) extends AnyDatatype with Datatype {
  /**
   * Only constructors that are Ops contribute, together with their free selectors; a non-Op
   * constructor adds neither itself nor its selectors.
   */
  override def getOps = datasortdeflist flatMap (ds => ds.constructordeflist flatMap (cd =>
    if (cd.constructorop.opp) { val op = cd.constructorop.asInstanceOf[Op]; op :: cd.freeselectors_constructordef }
      else Nil))
  override def sorts = datasortdeflist map (_.polysort.tyco)
  override def freely = true //let's assume  aldata is always freely generated.
  override def constructors = datasortdeflist flatMap (_.constructordeflist map (_.constructorop))
}

case class GenDatatype(override val specname: String, override val instname: String, gen: Gen, optExtensionalityAxioms: List[Option[(String, Seq)]]) extends AnyDatatype with Datatype {
  override def sorts = gen.gensortlist map (_.tyco)
  /**
   * Constants are filtered to Ops here, while constructors below keep every constant.
   */
  override def getOps = (gen.genconstlist.filterType[Op]):::gen.genfctlist
  override def constructors = gen.genconstlist:::gen.genfctlist
  override def freely = gen.freep

  /**
   * Only the first entry is consulted, so an empty list throws instead of giving None.
   */
  def extensionalityAxiom = optExtensionalityAxioms.head match {
    case None => None
    // Matches only a sequent with an empty antecedent whose single succedent formula is (x1 = x2)
    // <-> rhs, where '=' is an instance of the global equality op and both arguments are
    // variables; it yields (x1, x2, rhs, name).
    case Some((name, Seq(Nil, List(Ap(GlobalSig.equiv_op, List(Ap(ins: InstOp, List(x1: Xov, x2: Xov)), rhs)))))) if GlobalSig.eq_rop == ins.rawop =>
      Some((x1, x2, rhs, name))
    case _ => throw Typeerror("Found llegal extensionality axiom in Instlemmabase.")
  }
}

/*  Arrays. */
case class ArrayInstance(instname: String, sort: TyCo, elem: Type,
                         mkarray: Op, read: Op, write: Op, size: Op,
                         extensionalityAxiom: Option[(KIVLemmaName, Seq)]) extends AnyDatatype {
  def getOps = Set(mkarray, read, write, size)
}

case class UnconstrainedArrayInstance(sort: TyCo, index: TyCo, elem: Type,
                                      read: Op, write: Op, arrayInstance: Option[ArrayInstance]) extends AnyDatatype

/* Native lists (rather than aldata-style coded ones). */
case class ListInstance(instname: String, sort: TyCo, elem: Type,
                        empty: NumOp, prepend: Op,
                        first: Op, rest: Op, sequenceOps: Option[SequenceOps]) extends AnyDatatype
{
  /**
   * The empty list is included only when it is an Op; any other NumOp contributes nothing.
   */
  def getOps = Set(prepend, first, rest) ++ (empty match { case op: Op => Set(op) case _ => Set() }) ++
    (if (sequenceOps.isEmpty) Set() else sequenceOps.get.ops)
}

/* Native sets (rather than aldata-style coded ones). */
case class UnionOps(intersect: Op, difference: Op, minus: Op) {
  def ops = Set(intersect, difference, minus)
}


case class SequenceOps(oneop: Op,   //oneop: Type => sort''
                       appendop: Option[Op],  //++: sort'' => sort'' => sort''
                       lengthop: Op, //#: sort'' => integer
                       firstnop: Option[Op], //first-n: integer__sequence => sort''
                       restnop: Option[Op], //rest-n: integer__sequence => integer__sequence
                       lastnop: Option[Op], //last-n: integer__sequence => sort''
                       butlastnop: Option[Op],  //but-last-n: integer__sequence => integer__sequence
                       sublistop: Option[Op], //sublist: integer__sequence => integer =>  integer => integer__sequence
                       positionop: Option[Op],  //position: sort'' => integer__sequence => integer
                       getop: Option[Op], //@: sort'' => integer => sort''
                       memberop: Option[Op], //member: sort'' => integer__sequence => boolean
                       prefixop: Option[Op], //prefix: integer__sequence => integer__sequence => boolean
                       postfixop: Option[Op], //postfix: integer__sequence => integer__sequence => boolean
                       extractop: Op, //extract: (integer => sort'') => integer => integer => integer__sequence
                       indexofop: Op, //index-of: sort'' => (integer => sort'') => integer
                       atop: Op, //at: integer__sequence => integer => sort''
                       containsop: Op //#in: sort'' => integer__sequence => boolean
  ) {
  /**
   * The optional ops are flattened, so absent ones (None) are simply dropped; the mandatory ops
   * are always present.
   */
  def ops = Set(lengthop, oneop) ++ Set(appendop, firstnop, restnop, lastnop, butlastnop, positionop,
    getop, memberop, prefixop, postfixop, sublistop).flatMap(x => x)
}
