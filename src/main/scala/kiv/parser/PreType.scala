/*
 * Builds and inspects pre-types, the type terms used in parsing before full type checking. They
 * come in four forms: a constructor applied to arguments, a named type variable, a numbered system
 * type variable, and an open tuple whose remaining components are a system variable. Factory
 * objects build and match particular shapes of PreTyAp by constructor symbol and arity. A function
 * type stores its argument types followed by its result in one argument list. All fresh system
 * variables come from one mutable counter in the PreSysTyOv companion.
 */
package kiv.parser
import kiv.util._
import kiv.signature._
import kiv.printer.{Prepobj, Prepenv, Prettyprint}
import kiv.expr._

object PreType {
  val OldPreFunTyCo = PreTyCo('fun, 2)
  /**
   * Arity -1 and ZeroLocation are part of this value, and prefuntypep and PreFuntype.unapply
   * compare against it with case-class equality, so a function constructor with another arity or
   * location does not match them.
   */
  val PreFunTyCo = PreTyCo(GlobalSig.funtycosym, -1)
  val OldPreTupleTyCo = PreTyCo('tuple, -1)

  /**
   * Arity equals the component count, so for example n = 3 gives PreTyCo(tuptycosym, 3); n below 2
   * raises a Typeerror.
   */
  def mkpretuptyco(n : Int) : PreTyCo =
    if(n < 2) throw Typeerror(List("No pre-typeconstructor for tuples with "+ n + "arguments.")) else
      PreTyCo(GlobalSig.tuptycosym,n)

  /**
   * Uses the basic form for every element, so function-typed elements are parenthesised: a list
   * [a, b -> c] prints as "a, (b -> c)"; the list must be non-empty because head is taken.
   */
  def pp_pretypelist(tyli : List[PreType]) : String = {
    tyli.tail.foldLeft(tyli.head.pp_basicpretype)((res,ty) => res + ", " + ty.pp_basicpretype)
  }

  /**
   * Keeps the first occurrence of each type in input order, comparing with pretype_equals so
   * differing locations count as duplicates; [s, t, s] yields [s, t].
   */
  @annotation.tailrec
  def pretypelist_distinct(tyli : List[PreType], disttyli : List[PreType] = Nil) : List[PreType] =
    tyli match {
      case Nil => disttyli
      case ty :: tyli0 => if (disttyli exists (_.pretype_equals(ty))) pretypelist_distinct(tyli0, disttyli)
      else pretypelist_distinct(tyli0, disttyli :+ ty)
    }

  def mkprefuntype(pretypelist : List[PreType], pretype : PreType) : PreType =
    if(!pretypelist.isEmpty) PreFuntype(pretypelist,pretype) else
      throw Typeerror(List("dynamic type error in operation in mkprefuntype"))

  /**
   * A single-element list yields that element itself rather than a one-tuple; two or more elements
   * yield a tuple application whose arity equals the list length.
   */
  def mkpretupty(pretypelist : List[PreType]) : PreType =
    if(pretypelist.isEmpty) throw Typeerror(List("Empty tuplepretype not supported")) else
      if(pretypelist.tail.isEmpty) pretypelist.head else
        PreTyAp(mkpretuptyco(pretypelist.length), pretypelist)

}

import PreType._

/**
 * Constructor symbol with its source location plus arity; pretyco_equals compares symbol and arity
 * only, ignoring the location.
 */
case class PreTyCo(pretycosymloc : SymbolAndLocation, pretycoarity : Int) extends KivType {
  def pretycosym = pretycosymloc.sym
  def pretycoloc = pretycosymloc.loc
  def pretyco_equals(that : PreTyCo) = pretycosymloc.sym == that.pretycosymloc.sym && this.pretycoarity == that.pretycoarity
  override def prep(container:Any,pos:Int,pe:Prepenv) : Prepobj = pe.prep_pretyco(container,pos,this)
}

object PreTyCo {
  def apply(sym : Symbol, arity : Int) : PreTyCo = PreTyCo(SymbolAndLocation(sym, ZeroLocation),arity)
}

object PreSort {
  /**
   * A sort is a constructor of arity 0 applied to no arguments.
   */
  def apply(symloc: SymbolAndLocation) : PreType = PreTyAp(PreTyCo(symloc,0),Nil)
  def apply(sym : Symbol) : PreType = PreTyAp(PreTyCo(sym,0),Nil)
  def unapply(ty : PreType) : Option[SymbolAndLocation] = ty match {
      case PreTyAp(PreTyCo(symloc,0),Nil) => Some(symloc)
      case _ => None
    }
}
object PrePolySort {
  def apply(symloc: SymbolAndLocation, pretyovlist : List[PreTyOv]) : PreType = PreTyAp(PreTyCo(symloc,pretyovlist.length),pretyovlist)
  def apply(sym : Symbol, pretyovlist : List[PreTyOv]) : PreType = PreTyAp(PreTyCo(sym,pretyovlist.length),pretyovlist)
  def unapply(ty : PreType) : Option[(SymbolAndLocation,List[PreTyOv])] = ty match {
    // Matches only when every argument is a named type variable and the arity equals the argument
    // count, which is what justifies the cast.
    case PreTyAp(PreTyCo(symloc,arity),pretyovlist : List[_]) if (pretyovlist.forall(_.pretyovp) && arity == pretyovlist.length) =>
        Some(symloc,pretyovlist.asInstanceOf[List[PreTyOv]])
      case _ => None
    }
}

object PreFuntype {
  def apply(pretypelist : List[PreType], pretype : PreType) : PreType =
                     if(pretypelist.isEmpty) throw Typeerror(List("PreFuntype called with empty pretypelist")) else
                       PreTyAp(PreFunTyCo,pretypelist :+ pretype)
  def unapply(prety : PreType) : Option[(List[PreType],PreType)] = prety match {
    // The last argument is the result type and the preceding ones are the argument types,
    // mirroring how apply appends the result.
    case PreTyAp(PreFunTyCo,pretyli) => Some(pretyli.init, pretyli.last)
    case _ => None
    }
}

object PreTupletype {
  def apply(pretypelist : List[PreType]) : PreType =
    if(pretypelist.length <= 1)
        throw Typeerror(List("Raw constructor PreTupletype should be called with more than one argument"))
    else PreTyAp(mkpretuptyco(pretypelist.length),pretypelist)
  def unapply(prety : PreType) : Option[List[PreType]] = prety match {
    // Matches the tuple constructor symbol at any arity and location.
    case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym,loc),arity),pretyli) =>
        Some(pretyli)
    case _ => None
  }
}

/**
 * Shape predicates default to false and accessors raise Typeerror; each case class overrides only
 * what applies to its form.
 */
sealed abstract class PreType extends KivType with InstallSigPreType {
  def pretyapp : Boolean = false
  def pretyovp : Boolean = false
  def presystyovp : Boolean = false
  def pretupp : Boolean = false
  def presortp : Boolean = false
  def prepolysortp : Boolean = false
  def prefuntypep : Boolean = false
  def containspretup : Boolean = this match {
    case PreTyOv(_) => false
    case PreSysTyOv(_ ) => false
    case PreTyAp(typtyco,typeargs) => typeargs exists (_.containspretup)
    case PreTupTy(_, _) => true
  }

  def pretypelist : List[PreType] = throw Typeerror(List(this.simpleClassName + ".pretypelist undefined"))
  def id : Int = throw Typeerror(List(this.simpleClassName + ".id undefined"))
  def pretypeargs : List[PreType] = throw Typeerror(List(this.simpleClassName + ".pretypeargs undefined"))
  def pretype : PreType = throw Typeerror(List(this.simpleClassName + ".pretype undefined"))
  def pretyco : PreTyCo = throw Typeerror(List(this.simpleClassName + ".pretyco undefined"))
  def pretypevarsym : Symbol = throw Typeerror(List(this.simpleClassName + ".typevarsym undefined"))

  /**
   * Returns the constructor of any application, not only of a nullary one.
   */
  def toPreSort : PreTyCo  = if(pretyapp) pretyco else throw Typeerror(List("type " + Prettyprint.xpp(this) + " is no presort."))

  /**
   * Collects in left-to-right order and keeps duplicates; for an open tuple the rest variable
   * comes first.
   */
  def systyovs : List[PreSysTyOv] = this match {
    case PreTyOv(_) => Nil
    case presystyov : PreSysTyOv  => List(presystyov)
    case PreTyAp(pretyco,pretypeargs) => Primitive.FlatMap((ty : PreType) => ty.systyovs)(pretypeargs)
    case PreTupTy(pretypeargs,pretypevar)  => pretypevar :: Primitive.FlatMap((ty : PreType) => ty.systyovs)(pretypeargs)
  }

  /**
   * An open tuple's rest variable is a system variable, so only its listed components are
   * searched.
   */
  def pretyovs : List[PreTyOv] = this match {
    case ty : PreTyOv => List(ty)
    case PreSysTyOv(id) => Nil
    case PreTyAp(pretyco,pretypeargs) => Primitive.FlatMap((ty : PreType) => ty.pretyovs)(pretypeargs)
    case PreTupTy(pretypeargs,pretypevar) => Primitive.FlatMap((ty : PreType) => ty.pretyovs)(pretypeargs)
  }

  /**
   * Tuple and function constructors are matched before the general application case. A top-level
   * function type prints without parentheses, e.g. PreFuntype([s, t], u) gives "s, t -> u", while
   * function-typed arguments are parenthesised through pp_basicpretype.
   */
  def pp_pretype : String = this match {
    case PreTyOv(pretypevarsym) => pretypevarsym.name
    case PreSysTyOv(id) => "?"+id.toString
    case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym,lo),_),pretypeargs) =>
      "("+PreType.pp_pretypelist(pretypeargs)+")"
    case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.funtycosym,lo),_),_) =>
      PreType.pp_pretypelist(pretypelist) + " -> " + pretype.pp_pretype
    case PreTupTy(pretypeargs,v) => "("+ PreType.pp_pretypelist(pretypeargs)+", ...)"
    case PreTyAp(_,pretypeargs) =>
      if(pretypeargs.isEmpty) pretyco.pretycosym.name else {
      pretyco.pretycosym.name+"("+ PreType.pp_pretypelist(pretypeargs) + ")"
      }
  }

  /**
   * Differs from pp_pretype only in wrapping function types in parentheses, so they can appear
   * inside lists.
   */
  def pp_basicpretype : String = this match {
    case PreTyOv(pretypevarsym) => pretypevarsym.name
    case PreSysTyOv(id) => "?"+id.toString
    case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.funtycosym,lo),_),_) =>
      "(" + PreType.pp_pretypelist(pretypelist) + " -> " + pretype.pp_pretype + ")"
    case PreTyAp(PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym,lo),_),pretypeargs) =>
      "("+ PreType.pp_pretypelist(pretypeargs)+")"
    case PreTupTy(pretypeargs,v) => "("+ PreType.pp_pretypelist(pretypeargs)+", ...)"
    case PreTyAp(_,pretypeargs) =>
      if(pretypeargs.isEmpty) pretyco.pretycosym.name else {
        pretyco.pretycosym.name+"("+ PreType.pp_pretypelist(pretypeargs) + ")"
      }
  }
  /**
   * Variables and open tuples contribute no constructors; PreTyAp overrides this with a preorder
   * walk.
   */
  def pretycos : List[PreTyCo] = Nil
  def pretycolocs : List[Location] = pretycos.map(_.pretycosymloc.loc)

  def pretype_equals(that : PreType) : Boolean
  def pretype_unequals(that : PreType) = !pretype_equals(that)
}

/**
 * An open tuple: the known leading components plus a system variable standing for the remaining
 * ones.
 */
case class PreTupTy(override val pretypeargs : List[PreType], pretypevar : PreSysTyOv) extends PreType {
  override def pretype_equals(that : PreType) : Boolean = that match {
    case PreTupTy(prety,prev) =>
      Primitive.Forall2((ty1 : PreType, ty2: PreType) => ty1.pretype_equals(ty2))(this.pretypeargs,prety) &&
      this.pretypevar.pretype_equals(prev)
    case _ => false
  }
}

/* pretyap with pretyco nullary and pretypeargs nil can be sort or type variable */
case class PreTyAp(override val pretyco : PreTyCo, override val pretypeargs : List[PreType]) extends PreType {
  override def prefuntypep = pretyco == PreFunTyCo
  /**
   * True for any application without arguments, which includes sorts.
   */
  override def presortp = pretypeargs == Nil
  /**
   * Also holds when there are no arguments at all.
   */
  override def prepolysortp = pretypeargs.forall(_.pretyovp)
  override def pretyapp = true
  override def pretypelist =  if(this.prefuntypep) pretypeargs.init else throw Typeerror(List(this.simpleClassName + ".pretypelist undefined"))
  override def pretype =  if(this.prefuntypep) pretypeargs.last else throw Typeerror(List(this.simpleClassName + ".pretype undefined"))

  override def pretycos : List[PreTyCo] = pretyco :: (pretypeargs flatMap (_.pretycos))

  /* This ignores the location fields */
  override def pretype_equals(that : PreType) : Boolean =
    // Checking that.pretyapp first keeps that.pretyco from being called on a non-application,
    // where it would raise Typeerror.
    that.pretyapp && pretyco.pretyco_equals(that.pretyco) &&
    Primitive.Forall2((ty1 : PreType, ty2 : PreType) => ty1.pretype_equals(ty2))(this.pretypeargs,that.pretypeargs)
}

case class PreTyOv(override val pretypevarsym : Symbol) extends PreType {
  override def pretyovp = true
  override def pretype_equals(that : PreType) = this == that
}

case class PreSysTyOv(override val id : Int) extends PreType {
  override def presystyovp = true;
  override def pretype_equals(that : PreType) = this == that
}

object PreSysTyOv {
  /**
   * Shared by every generator below; getCount and setCount allow saving and restoring the
   * numbering.
   */
  private var count = 0;
  def getCount = count;
  def setCount(oldcount : Int) = { count = oldcount }
  /**
   * Returns the value before the increment, so the first variable after a reset is ?0.
   */
  def generateNextPreSysTyOv() : PreSysTyOv = {
    count = count + 1;
    PreSysTyOv(count - 1);
  }

  /**
   * Requires argno of at least 1, because li.last is read. Variables are prepended, so li.last is
   * the first one generated. With the counter at 0 and argno 2, li is [?1, ?0], the rest variable
   * is ?2, and the result is (?1, ?0, ...) -> ?0.
   */
  def preseltype(argno : Int) : PreType = {
    var li : List[PreSysTyOv]  = Nil;
    for (_ <- 1 to argno) {
      val ov = generateNextPreSysTyOv;
      li = ov :: li;
    }
    val resttyv = generateNextPreSysTyOv;
    val ty = PreTupTy(li,resttyv);
    PreFuntype(List(ty),li.last);
  }

  /**
   * With the counter at 0 and argno 2, this yields (?1, ?0, ...), ?0 -> (?1, ?0, ...): update a
   * tuple at a component and return the same open tuple.
   */
  def preupdtype(argno : Int) : PreType = {
    var li : List[PreSysTyOv]  = Nil;
    for (_ <- 1 to argno) {
      val ov1 = generateNextPreSysTyOv;
      li = ov1 :: li;
    }
    val rtupty = PreTupTy(li,generateNextPreSysTyOv);
    val ov = li.last;
    PreFuntype(List(rtupty,ov), rtupty);
  }

  /**
   * Each distinct TyOv gets one fresh system variable on its first occurrence, and the map reuses
   * it for later occurrences, so a type mentioning a twice gets the same ?n both times.
   */
  def instance(ty : Type): PreType = {
    var map : Map[TyOv,PreType] = Map();
    def instance2(ty : Type): PreType = ty match {
      case ov : TyOv => if (!(map contains ov)) {
        val presystyov = generateNextPreSysTyOv;
        map = map + (ov -> presystyov);
        presystyov
      } else {
        map(ov)
      };
      case TyAp(tyco,typeargs) => PreTyAp(tyco.tycotopretyco, typeargs map instance2);
    }
    instance2(ty);
  }

  /**
   * Restarts numbering at 0; variables made earlier can then share ids with new ones.
   */
  def resetPreSysTyOvGenerator() {
    count = 0
  }

}
