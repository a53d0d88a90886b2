/*
 * Defines the argument values that restarting proof rules carry, as one sealed family of case
 * classes under a common base. Each case class holds one fixed combination of positions, formulas,
 * names, goal infos, integers or flags, and exposes them by overriding accessors that the base
 * declares. Callers ask the matching predicate (for example fmarestargp) and only then call the
 * accessors that the class provides. Every other accessor throws a Typeerror. Because the base is
 * sealed, every subclass is listed in this file, so matches over it can be checked for
 * exhaustiveness.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.proof.{Goalinfo, Goaltypeinfo, Tree}
import kiv.instantiation
import kiv.util.{KivType, Typeerror}




// Arguments for restarting rules; accessors not provided by a subclass throw a Typeerror
sealed abstract class Rulerestarg extends KivType {
  /**
   * Every predicate defaults to false, and each subclass below overrides exactly one of them to
   * true. A predicate therefore identifies the concrete class, not a field: for example
   * fmaposrestargp is true only for Fmaposrestarg, although nine classes supply thefmaposrestarg.
   */
  def annotationrestargp = false
  def newinfosrestargp = false
  def emptyrestargp = false
  def fmaposrestargp = false
  def fmaposintintrestargp = false
  def fmaposfmarestargp = false
  def fmaposlistrestargp = false
  def fmarestargp = false
  def screstargp = false
  def fmalistrestargp = false
  def cntexrestargp = false
  def namerestargp = false
  def namesrestargp = false
  def namesspeclemrestargp = false
  def namesfmaposrestargp = false
  def ginfosrestargp = false
  def ginfosspeclemrestargp = false
  def ginfosfmaposrestargp = false
  def termlistrestargp = false
  def quantrestargp = false
  def exprrestargp = false
  def dlsimprestargp = false
  def asgrestargp = false
  def asgrenrestargp = false
  def callrestargp = false
  def execrestargp = false
  def contractrestargp= false
  def exlooprestargp = false
  def lemrestargp= false
  def prooflemrestargp = false
  def speclemrestargp= false
  def splitrestargp= false
  def switchrestargp= false
  def wkrestargp = false
  def casedrestargp = false
  def forwardinforestargp = false
  def extforwardinforestargp = false
  def simplifierrestargp = false
  def restarglistp = false
  def vdindrestargp = false
  def plunfoldrestargp = false

  /**
   * Each accessor throws unless a subclass overrides it with a constructor field. The message is
   * the class's simpleClassName followed by the accessor name, so calling thelemrest on a
   * Fmarestarg reports that Fmarestarg lacks thelemrest.
   */
  def newseq : Tree = throw Typeerror (List(simpleClassName + ".newseq undefined"))
  /**
   * Only Annotationrestarg overrides this, holding a nested restart argument inside another one.
   */
  def rulerestarg : Rulerestarg = throw Typeerror (List(simpleClassName + ".rulerestarg undefined"))
  def rulename : String = throw Typeerror (List(simpleClassName + ".rulename undefined"))
  def newrainfos : List[Goalinfo] = throw Typeerror (List(simpleClassName + ".newrainfos undefined"))
  /**
   * This and stepbelowrestarg are supplied only by Fmaposintintrestarg, which stores both integers
   * next to a position.
   */
  def plbelowrestarg : Int = throw Typeerror (List(simpleClassName + ".plbelowrestarg undefined"))
  def stepbelowrestarg : Int = throw Typeerror (List(simpleClassName + ".stepbelowrestarg undefined"))
  def thefmaposlistrestarg : List[Fmapos] = throw Typeerror (List(simpleClassName + ".thefmaposlistrestarg undefined"))
  def thefmarestarg : Expr = throw Typeerror (List(simpleClassName + ".thefmarestarg undefined"))
  def thefmalistrestarg : List[Expr] = throw Typeerror (List(simpleClassName + ".thefmalistrestarg undefined"))
  def thefmaboollistrestarg : List[(Expr, Boolean)] = throw Typeerror (List(simpleClassName + ".thefmaboollistrestarg undefined"))
  def thenamerestarg : String = throw Typeerror (List(simpleClassName + ".thenamerestarg undefined"))
  def thetermlistrestarg : List[Expr] = throw Typeerror (List(simpleClassName + ".thetermlistrestarg undefined"))
  def thequantrestarg : Quantinput = throw Typeerror (List(simpleClassName + ".thequantrestarg undefined"))
  def theexprrestarg : Expr = throw Typeerror (List(simpleClassName + ".theexprrestarg undefined"))
  def dlsimpinfos : List[Goalinfo] = throw Typeerror (List(simpleClassName + ".dlsimpinfos undefined"))
  def theasgrest : Boolean = throw Typeerror (List(simpleClassName + ".theasgrest undefined"))
  /**
   * Supplied by Annotationrestarg, Namesfmaposrestarg, Ginfosfmaposrestarg, Fmaposrestarg,
   * Fmaposintintrestarg, Fmaposfmarestarg, Quantrestarg, Asgrestarg and Asgrenrestarg.
   */
  def thefmaposrestarg : Fmapos = throw Typeerror (List(simpleClassName + ".thefmaposrestarg undefined"))
  /**
   * Two lists of variables, given only by Asgrenrestarg.
   */
  def theasgrestrenaming : (List[Xov],List[Xov]) = throw Typeerror (List(simpleClassName + ".theasgrestrenaming undefined"))
  def reccallrest : Boolean = throw Typeerror (List(simpleClassName + ".reccallrest undefined"))
  def valcallrest : List[Expr] = throw Typeerror (List(simpleClassName + ".valcallrest undefined"))
  def theexecrest : Boolean = throw Typeerror (List(simpleClassName + ".theexecrest undefined"))
  def thecontractrest : Int = throw Typeerror(List(simpleClassName + ".thecontractrest undefined"))
  def theexlooprest : Boolean = throw Typeerror (List(simpleClassName + ".theexlooprest undefined"))
  def thelemrest : String = throw Typeerror(List(simpleClassName + ".thelemrest undefined"))
  def thelempath : List[Int] = throw Typeerror (List(simpleClassName + ".thelempath undefined"))
  /**
   * Shared by Lemrestarg, which names its lemma by a string, and Prooflemrestarg, which locates it
   * by an integer path.
   */
  def thelemtermlist : List[Expr] = throw Typeerror (List(simpleClassName + ".thelemtermlist undefined"))
  def thespeclemrestarg : Goaltypeinfo = throw Typeerror(List(simpleClassName + ".thespeclemrestarg undefined"))
  def thesplitrest : Boolean = throw Typeerror(List(simpleClassName + ".thesplitrest undefined"))
  def theswitchrest : Int = throw Typeerror(List(simpleClassName + ".theswitchrest undefined"))
  /**
   * The three sc accessors belong only to Screstarg. They differ from reccallrest and valcallrest,
   * so a Screstarg throws on the Callrestarg accessors and the reverse also holds.
   */
  def scargpos : Fmapos = throw Typeerror(List(simpleClassName + ".scargpos undefined"))
  def scargrec : Boolean = throw Typeerror(List(simpleClassName + ".scargrec undefined"))
  def scargval : List[Expr] = throw Typeerror(List(simpleClassName + ".scargval undefined"))
  def thewkrest : List[Int] = throw Typeerror (List(simpleClassName + ".thewkrest undefined"))
  def casedrestpos : Fmapos = throw Typeerror(List(simpleClassName + ".casedrestpos undefined"))
  def casedrestints : List[Int] = throw Typeerror(List(simpleClassName + ".casedrestints undefined"))
  /**
   * Supplied by five classes: Namesrestarg, Forwardinforestarg, Extforwardinforestarg,
   * Namesspeclemrestarg and Namesfmaposrestarg.
   */
  def thenamesrestarg : List[String] = throw Typeerror(List(simpleClassName + ".thenamesrestarg undefined"))
  /**
   * Supplied by five classes: Ginfosrestarg, PLUnfoldrestarg, Simplifierrestarg,
   * Ginfosspeclemrestarg and Ginfosfmaposrestarg.
   */
  def theginfosrestarg : List[Goalinfo] = throw Typeerror(List(simpleClassName + ".theginfosrestarg undefined"))
  /**
   * Supplied by Forwardinforestarg, Extforwardinforestarg and Simplifierrestarg. Only the last two
   * also provide thegoalinfo.
   */
  def thefwdfmasrestarg : List[Expr] = throw Typeerror(List(simpleClassName + ".thefwdfmasrestarg undefined"))
  def thegoalinfo : Goalinfo = throw Typeerror(List(simpleClassName + ".thegoalinfo undefined"))
  /**
   * Restarglist's elements are again Rulerestarg values, so lists can nest to any depth.
   */
  def therestarglist : List[Rulerestarg] = throw Typeerror(List(simpleClassName + ".therestarglist undefined"))
  def therulerestarg : Anyrule = throw Typeerror(List(simpleClassName + ".therulerestarg undefined"))
  def thevdindrestpath : List[Int] = throw Typeerror(List(simpleClassName + ".thevdindrestpath undefined"))
  def thevdindrestindhyp : Expr = throw Typeerror(List(simpleClassName + ".thevdindrestindhyp undefined"))
  def thevdindsubstlist : instantiation.Substlist= throw Typeerror(List(simpleClassName + ".thevdindsubstlist undefined"))
  def unfoldedexpr : Expr = throw Typeerror(List(simpleClassName + ".unfoldedexpr undefined"))
  /**
   * Only Annotationrestarg stores a tree.
   */
  def ruletree : Tree = throw Typeerror (List(simpleClassName + ".ruletree undefined"))
}

/**
 * Case classes give structural equality and pattern matching. Two restart arguments of the same
 * class with equal fields compare equal.
 */
case class Contractrestarg(override val thecontractrest : Int) extends Rulerestarg {override def contractrestargp = true}
/**
 * The only class that overrides rulename, rulerestarg and ruletree. It bundles a rule name, an
 * inner argument, a position and a tree.
 */
case class Annotationrestarg(override val rulename : String, override val rulerestarg : Rulerestarg,
			     override val thefmaposrestarg : Fmapos, override val ruletree : Tree) extends Rulerestarg {override def annotationrestargp = true}
case class Namesrestarg(override val thenamesrestarg: List[String]) extends Rulerestarg {override def namesrestargp = true}
case class Ginfosrestarg(override val theginfosrestarg : List[Goalinfo]) extends Rulerestarg {override def ginfosrestargp = true}
/**
 * Pairs an expression with goal infos. It shares theginfosrestarg with Ginfosrestarg but answers
 * true only to plunfoldrestargp.
 */
case class PLUnfoldrestarg(override val unfoldedexpr : Expr, override val theginfosrestarg : List[Goalinfo]) extends Rulerestarg {override def plunfoldrestargp = true}
case class Forwardinforestarg(override val thenamesrestarg: List[String],
                              override val thefwdfmasrestarg : List[Expr]) extends Rulerestarg {override def forwardinforestargp = true}
/**
 * Same names and formulas as Forwardinforestarg plus one Goalinfo. A caller testing
 * forwardinforestargp gets false here, so both predicates must be checked where both forms are
 * accepted.
 */
case class Extforwardinforestarg(override val thenamesrestarg: List[String],
                              override val thefwdfmasrestarg : List[Expr],
                              override val thegoalinfo : Goalinfo) extends Rulerestarg {override def extforwardinforestargp = true}
/**
 * Same shape of formulas and goal info as Extforwardinforestarg, but goal infos replace the names
 * list.
 */
case class Simplifierrestarg(override val theginfosrestarg : List[Goalinfo],
                             override val thefwdfmasrestarg : List[Expr],
                              override val thegoalinfo : Goalinfo) extends Rulerestarg {override def simplifierrestargp = true}
case class Namesspeclemrestarg(override val thenamesrestarg: List[String],
			    override val thespeclemrestarg : Goaltypeinfo) extends Rulerestarg {override def namesspeclemrestargp = true}
case class Ginfosspeclemrestarg(override val theginfosrestarg : List[Goalinfo],
				override val thespeclemrestarg : Goaltypeinfo) extends Rulerestarg {override def ginfosspeclemrestargp = true}
case class Namesfmaposrestarg(override val thenamesrestarg: List[String],
			   override val thefmaposrestarg : Fmapos) extends Rulerestarg {override def namesfmaposrestargp = true}
case class Ginfosfmaposrestarg(override val theginfosrestarg : List[Goalinfo],
                               override val thefmaposrestarg : Fmapos) extends Rulerestarg {override def ginfosfmaposrestargp = true}
case class Fmarestarg(override val thefmarestarg : Expr) extends Rulerestarg {override def fmarestargp = true}
case class Fmalistrestarg(override val thefmalistrestarg : List[Expr]) extends Rulerestarg {override def fmalistrestargp = true}
/**
 * Each formula is paired with a Boolean in the original order. The list may be empty.
 */
case class Cntexrestarg(override val thefmaboollistrestarg : List[(Expr, Boolean)]) extends Rulerestarg {override def cntexrestargp = true}
case class Fmaposrestarg(override val thefmaposrestarg : Fmapos) extends Rulerestarg {override def fmaposrestargp = true}
/**
 * Unlike Fmaposrestarg, this also carries plbelowrestarg and stepbelowrestarg. Code that only
 * needs the position can read thefmaposrestarg from either class.
 */
case class Fmaposintintrestarg(override val thefmaposrestarg : Fmapos, override val plbelowrestarg : Int, override val stepbelowrestarg : Int) extends Rulerestarg {override def fmaposintintrestargp = true}
case class Fmaposfmarestarg(override val thefmaposrestarg : Fmapos, override val thefmarestarg : Expr) extends Rulerestarg {override def fmaposfmarestargp = true}
case class Fmaposlistrestarg(override val thefmaposlistrestarg : List[Fmapos]) extends Rulerestarg {override def fmaposlistrestargp = true}
case class Termlistrestarg(override val thetermlistrestarg : List[Expr]) extends Rulerestarg {override def termlistrestargp = true}

/**
 * The only class with the three vdind accessors: an integer path, a hypothesis expression and a
 * substitution list.
 */
case class Vdindrestarg(override val thevdindrestpath : List[Int],
		     override val thevdindrestindhyp : Expr,
		     override val thevdindsubstlist : instantiation.Substlist) extends Rulerestarg {override def vdindrestargp = true}
/**
 * Carries a position together with a Quantinput value.
 */
case class Quantrestarg(override val thefmaposrestarg : Fmapos, override val thequantrestarg : Quantinput) extends Rulerestarg {override def quantrestargp = true}
case class Exprrestarg(override val theexprrestarg : Expr) extends Rulerestarg {override def exprrestargp = true}
case class Casedrestarg(override val casedrestpos : Fmapos, override val casedrestints : List[Int]) extends Rulerestarg {override def casedrestargp = true}
/**
 * A position, a Boolean flag and a list of expressions, read through scargpos, scargrec and
 * scargval.
 */
case class Screstarg(override val scargpos : Fmapos, override val scargrec : Boolean, override val scargval : List[Expr]) extends Rulerestarg {override def screstargp = true}
case class Execrestarg(override val theexecrest : Boolean) extends Rulerestarg {override def execrestargp = true}
case class Wkrestarg(override val thewkrest : List[Int]) extends Rulerestarg {override def wkrestargp = true}
case class Switchrestarg(override val theswitchrest : Int) extends Rulerestarg {override def switchrestargp = true}
case class Splitrestarg(override val thesplitrest : Boolean) extends Rulerestarg {override def splitrestargp = true}
case class Lemrestarg(override val thelemrest : String, override val thelemtermlist : List[Expr]) extends Rulerestarg {override def lemrestargp = true}
case class Prooflemrestarg(override val thelempath: List[Int], override val thelemtermlist : List[Expr]) extends Rulerestarg {override def prooflemrestargp = true}
case class Speclemrestarg(override val thespeclemrestarg: Goaltypeinfo) extends Rulerestarg {override def speclemrestargp = true}
/**
 * Asgrestarg and Asgrenrestarg share the position but differ in their second field, a Boolean here
 * versus a renaming pair there. Only their predicates tell them apart.
 */
case class Asgrestarg(override val thefmaposrestarg : Fmapos, override val theasgrest : Boolean) extends Rulerestarg {override def asgrestargp = true}
case class Asgrenrestarg(override val thefmaposrestarg : Fmapos, override val theasgrestrenaming : (List[Xov],List[Xov])) extends Rulerestarg {override def asgrenrestargp = true}
/**
 * Carries the same kinds of values as Screstarg apart from the position, but through its own
 * accessors.
 */
case class Callrestarg (override val reccallrest : Boolean, override val valcallrest : List[Expr]) extends Rulerestarg {override def callrestargp = true}
case class Dlsimprestarg(override val dlsimpinfos: List[Goalinfo]) extends Rulerestarg {override def dlsimprestargp = true}
case class Newinfosrestarg(override val newrainfos : List[Goalinfo]) extends Rulerestarg {override def newinfosrestargp = true}
/**
 * A singleton with no fields. Every accessor on it throws, so emptyrestargp is the only
 * informative call.
 */
case object Emptyrestarg extends Rulerestarg {
  /**
   * Returns the object itself, so Emptyrestarg.Emptyrestarg and Emptyrestarg are the same value.
   */
  def Emptyrestarg = this
  override def emptyrestargp = true
}
case class Namerestarg(override val thenamerestarg : String) extends Rulerestarg {override def namerestargp = true}
/**
 * Groups several restart arguments, of any subclasses including further Restarglist values, in
 * order.
 */
case class Restarglist(override val therestarglist : List[Rulerestarg]) extends Rulerestarg {override def restarglistp = true}
