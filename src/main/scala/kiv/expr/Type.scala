package kiv.expr

import kiv.util._
import kiv.expr.Type.{mktyap, distincttypevarsp}
import kiv.printer.Prepobj
import kiv.printer.Prepenv
import kiv.signature._
import kiv.parser._
import kiv.parser.PreType._
import GlobalSig._
import scala.language.postfixOps


/******************
* Type            *
******************/


abstract class Type extends KivType with TypeSubstType with TypeFctType with kiv.spec.ApplyMappingType
  with kiv.latex.LatexSpecificationType
  with kiv.spec.ApplyMorphismType with kiv.spec.MorphismFctType with CurrentsigType with kiv.proofreuse.MakePolymorphicType with kiv.rewrite.NumfunType { 

// Printing

/**
  * Printing functions, numbered according to their precedences.
  * ppty is assumed to have precedence 0 and may include square brackets if necessary
  * ppty0 is assumed to have precedence 1 and omits square brackets on the outermost level
  **/

  def ppty: String

/**
  * auxiliary printing function ppty0 for types. Omits outermost square brackets.
  **/

  def ppty0: String

// Properties of types

  def tyovp: Boolean = false

  def tyapp: Boolean = false

  /**
   * Each subclass overrides only the queries that make sense for it. Any other query raises
   * Typeerror.
   */
  def sortp: Boolean = throw Typeerror(List(getClass.getSimpleName + ".sortp undefined"))

  def polysortp: Boolean = throw Typeerror(List(getClass.getSimpleName + ".polysortp undefined"))

  def polysortvars: List[TyOv] = throw Typeerror(List(getClass.getSimpleName + ".polysortvars undefined"))

  def funtypep: Boolean = throw Typeerror(List(getClass.getSimpleName + ".funtypep undefined"))

  def typelist: Types = throw Typeerror(List(getClass.getSimpleName + ".typelist undefined"))

  def typ: Type = throw Typeerror(List(getClass.getSimpleName + ".typ undefined"))

  def tupletypep: Boolean = throw Typeerror(List(getClass.getSimpleName + ".tupletypep undefined"))

  def pptyid: String

// Conversion

  def typetopretype: PreType = throw Typeerror(List("No conversion specified for " + getClass.getSimpleName))

  def typetopresystype(tyovmap: Map[TyOv, PreSysTyOv]): PreType

// Variables

  def typevars: List[TyOv]
}

/**
  * type variable, contains only symbol
 **/

@SerialVersionUID(123L)
case class TyOv(override val typevarsym : Symbol) extends Type with Sigentry {
  def entrysym = typevarsym

  def ppty: String =
    // A name that already starts with a quote is printed unchanged, so no second quote is added.
    if(typevarsym.name(0) != '\'') {"" + '\'' + typevarsym.name}
    else { System.err.println("Illegal typevarsym starting with quote"); typevarsym.name }

  def ppty0: String =
    if(typevarsym.name(0) != '\'') {"" + '\'' + typevarsym.name}
    else { System.err.println("Illegal typevarsym starting with quote"); typevarsym.name }

  def pptyid: String = typevarsym.name.toUpperCase
  override def tyovp: Boolean = true
  // the selector of a polymorphic data sort ('a) asks (PreSelector.domainforfuntype)
  override def funtypep: Boolean = false
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    {
      // Unlike ppty, this always prepends a quote, even after the warning.
      if(typevarsym.name(0) == '\'') { System.err.println("Illegal typevarsym starting with quote") }
      pe.prep_string_full("'" + typevarsym.name, 0);
    }
  override def typetopretype : PreType = PreTyOv(typevarsym)
  /**
   * Type variables missing from tyovmap stay plain PreTyOv.
   */
  def typetopresystype(tyovmap: Map[TyOv, PreSysTyOv]): PreType = tyovmap.getOrElse(this, PreTyOv(typevarsym))
  def typevars : List[TyOv] = List(this)
}

/**
  * functionality covers elementary types/sorts (tyco=so,l=List()) and functional types (arrow) (tyco=FunTyCo)
 **/

@SerialVersionUID(123L)
case class TyAp(override val tyco: TyCo, override val typeargs: List[Type]) extends Type {

  override def tyapp: Boolean = true

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    this match {
      case Sorttype(so) => pe.prep_sort(container, pos, so)
      case Funtype(_,_) => pe.prep_funtype(container, pos, this)
      case _ => pe.prep_tyap(container, pos, this)
    }

  def ppty0: String =
    if(tyco eq FunTyCo){
      val argtys = typeargs.init
      // The last type argument is the result and the rest are arguments, so at least two arguments
      // are needed. For example, [int, nat, bool] prints as "int,nat->bool".
      val ppargs = argtys.tail.foldLeft(argtys.head.ppty)((x,ty) => x +"," + ty.ppty)
      ppargs + "->" + typeargs.last.ppty
    }
    else
    // Tuples print as "(a,b)" and need at least one component, because head is taken.
    if(tyco.tycosym eq tuptycosym) "(" + typeargs.tail.foldLeft(typeargs.head.ppty)((x,ty) => x + "," + ty.ppty) + ")"
    else if(typeargs.isEmpty) tyco.tycosym.name
    else typeargs.tail.foldLeft(tyco.tycosym.name + "(" + typeargs.head.ppty0)((x,ty)=> x + "," + ty.ppty0) + ")"
  /**
   * Only function types get parentheses, so an arrow nested as an argument or result stays
   * unambiguous.
   */
  def ppty: String = if (tyco eq FunTyCo) "(" + ppty0 + ")" else ppty0

  override lazy val pptyid: String =
    // For example, a function from 'a to 'b gives "fn__A_B__", since type variables print upper
    // case. A constructor with arguments gets its name, then "__", the argument ids and a closing
    // "__".
    if(tyco eq FunTyCo) "fn__" + typeargs.map(_.pptyid).mkString("_") + "__"
    else
    if(typeargs.isEmpty) tyco.tycosym.name else tyco.tycosym.name + "__" + typeargs.map(_.pptyid).mkString("_") + "__"

  override def sortp: Boolean = typeargs eq Nil

  override lazy val polysortp: Boolean = !funtypep && !tupletypep && (distincttypevarsp(typeargs) isEmpty)

  /**
   * The cast depends on polysortp having held for this type.
   */
  override def polysortvars: List[TyOv] = if(polysortp) typeargs.asInstanceOf[List[TyOv]]
  else throw Typeerror("polysortvars not defined for " + ppty0)

  override def funtypep: Boolean = tyco eq FunTyCo

  override def tupletypep: Boolean = tyco.tycosym eq tuptycosym

  override lazy val typelist: List[Type] = if(funtypep) typeargs.init else throw Typeerror(List(simpleClassName + ".typelist undefined"))

  override lazy val typ: Type = if(funtypep) typeargs.last else throw Typeerror(List(simpleClassName + ".typ undefined"))

  override def typetopretype: PreType = PreTyAp(tyco.tycotopretyco, typeargs map { _ typetopretype })
  def typetopresystype(tyovmap: Map[TyOv, PreSysTyOv]): PreType =
    PreTyAp(tyco.tycotopretyco, typeargs map { ta => ta.typetopresystype(tyovmap) })

  lazy val typevars : List[TyOv] = Primitive.detunionmap_eq((_: Type).typevars,typeargs)
}

/**
  * the real data of a type constructor, with symbol and arity.
 **/
@SerialVersionUID(123L)
case class TyCo(tycosym : Symbol, tycoarity : Int) extends KivType with Sigentry {

  def entrysym = tycosym
  def sortsym : Symbol = tycosym
  def sortstring : String =  sortsym.name

  def tuptycop = tycosym eq tuptycosym
  /**
   * The function constructor is matched by identity, the tuple constructor by its symbol.
   */
  override def predeftycop = (this eq FunTyCo) || (tycosym eq tuptycosym)

  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_sort(container, pos, this)

  def toType: Type =
    if(tycoarity == 0) mktyap(this, List(), None)
    else throw Typeerror(List("Cannot form sort from type constructor " + tycosym))

  def toPolysort: Type =
    if(tycoarity == 0) mktyap(this, List())
    else if(tycoarity == 1) { val ov = typevara; mktyap(this, List(ov)) }
    else if(tycoarity == 2) { val ov = typevara; val ov1 = typevarb; mktyap(this, List(ov, ov1)) }
    else if(tycoarity == 3) { val ov = typevara; val ov1 = typevarb; val ov2 = typevarc; mktyap(this, List(ov, ov1, ov2)) }
    else if(tycoarity<26){
      // one type variable per argument, named 'a', 'b', ...
      val res1 = for (i <- 0 until tycoarity) yield real_tyov(TyOv(Symbol((i+97).toChar.toString)))
      mktyap(this, res1.toList)
    }
    else throw Typeerror(List("Cannot form polysort from type constructor " + tycosym))

  def tycotopretyco : PreTyCo = if(this eq FunTyCo) PreFunTyCo else PreTyCo(tycosym, tycoarity)
}

object Sorttype {
  def apply(so: TyCo): Type =
    if(so.tycoarity == 0) mktyap(so,List(),None)
    else throw Typeerror(List("Sorttype: " + so.tycosym.name + " is no type constructor with arity 0"))

  def unapply(ty: Type): Option[TyCo] = ty match {
    // Only matches a constructor of arity 0 applied to no arguments.
    case TyAp(so @ TyCo(_, 0), Nil) => Some(so)
    case _ => None
  }
}

object Funtype {
  def unapply(ty:Type): Option[(List[Type],Type)] = ty match {
    // Splits off the last argument as the result. For example, [int, int, bool] becomes ([int,
    // int], bool).
    case TyAp(FunTyCo, typelist) => Some((typelist.init,typelist.last))
    case _ => None
  }
}

object Tupletype {
  def unapply(ty:Type): Option[List[Type]] = ty match {
    // The backquotes compare against the existing tuptycosym instead of binding a new name, so any
    // arity matches.
    case TyAp(TyCo(`tuptycosym`,_), typelist) => Some(typelist)
    case _ => None
  }
}

object Type {

  private val tyap_cache = new java.util.HashMap[TyAp, TyAp]()

  /**
   * The type constructor tyco applied to typeargs. Equal types are one object (the arguments are
   * such types already), so types can be compared with eq.
   */
  def mktyap(tyco : TyCo, typeargs : List[Type]) : Type = tyap_cache.synchronized {
    val ty = TyAp(tyco, typeargs)
    val old = tyap_cache.get(ty)
    if (old != null) old
    else { tyap_cache.put(ty, ty); ty }
  }

  /** with a signature, the type constructors are taken from it */
  def mktyap(tyco : TyCo, typeargs : List[Type], optcsig : Option[Currentsig]) : Type =
    if (optcsig.isEmpty) mktyap(tyco, typeargs)
    else GlobalSig.real_type_rec(mktyap(tyco, typeargs), optcsig)

  def mkfuntype(argtypes : List[Type], restype : Type) : Type = mktyap(FunTyCo, argtypes :+ restype)

  /** a tuple type; a single component is its own type */
  def mktupty(types : List[Type]) : Type =
    if (types.lengthCompare(1) == 0) types.head
    else mktyap(mktuptyco(types.length), types)

  /** the type constructor sym of the given arity, without a look-up in the signature */
  def mkrawtyco(sym : Symbol, arity : Int) : TyCo = add_cached_entry(TyCo(sym, arity))

  /** the type constructor sym of the given arity of the current signature, else a new one */
  def mktyco(sym : Symbol, arity : Int) : TyCo = {
    val entries = current_sig_entries(sym).collect { case co : TyCo if co.tycoarity == arity => co }
    if (entries.isEmpty) mkrawtyco(sym, arity) else entries.head
  }

  /** the sort sym of the current signature */
  def mksort(sym : Symbol) : TyCo = {
    val entries = current_sig_entries(sym).collect { case co : TyCo if co.tycoarity == 0 => co }
    if (entries.isEmpty) throw Typeerror(List("Sort " + sym.name + " not declared in the signature"))
    else entries.head
  }

  def mktyov(sym : Symbol) : TyOv = real_tyov(TyOv(sym))

  /**
   * The entries of typelist that keep it from being a list of distinct type variables: the ones
   * that are no type variable or repeat an earlier one. Empty for a list of distinct variables.
   */
  def distincttypevarsp(typelist : List[Type]) : List[Type] = {
    def h(tys : List[Type], seen : List[Type]) : List[Type] = tys match {
      case Nil => Nil
      case ty :: rest =>
        if (!ty.tyovp || Primitive.contains_eq(seen, ty)) ty :: h(rest, seen)
        else h(rest, ty :: seen)
    }
    h(typelist, Nil)
  }

  /**
   * Unifies the pairs of types, extending the substitution sub of type variables; None if they
   * have no common instance.
   */
  def unify_types(pairs : List[(Type, Type)], sub : Map[TyOv, Type]) : Option[Map[TyOv, Type]] = pairs match {
    case Nil => Some(sub)
    case (ty1, ty2) :: rest =>
      val t1 = ty1.tysubst(sub)
      val t2 = ty2.tysubst(sub)
      if (t1 eq t2) unify_types(rest, sub)
      else (t1, t2) match {
        case (tv : TyOv, _) =>
          if (t2.typevars.exists(_ eq tv)) None
          else unify_types(rest, sub.map { case (v, t) => (v, t.tysubst(Map(tv -> t2))) } + (tv -> t2))
        case (_, tv : TyOv) => unify_types((tv, t1) :: rest, sub)
        case (TyAp(co1, args1), TyAp(co2, args2)) =>
          if ((co1 eq co2) && args1.lengthCompare(args2.length) == 0) unify_types(args1.zip(args2) ::: rest, sub)
          else None
      }
  }
}
