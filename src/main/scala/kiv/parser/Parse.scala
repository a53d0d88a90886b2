/*
 * Turns KIV source text into typed parse results. The Parse class holds the state for one parse:
 * base types, abbreviations, the spec environment and a replaceable parser signature. It runs a
 * fresh Lexer and GeneratedParser over a string and rethrows failures as KIV errors that show the
 * line and column. The companion object builds a new Parse for each call through parse0 and uses a
 * ClassTag to check the result against the requested type. It offers one entry point per kind of
 * input, most of them deriving the parser signature from a Currentsig plus declared variables. It
 * also keeps global mutable state: the current parser string and file name, the abbreviation list
 * that parse hands to each new Parse, and two switches.
 */
package kiv.parser

import java.io._

import kiv.expr._
import kiv.mvmatch.{PatExpr, PatProg, PatSeq}
import kiv.prog._
import kiv.signature._
import kiv.spec.{Spec, Theorem}
import kiv.util.{KIVError, _}
import kiv.fileio
import kiv.compat.CollectionConverters._

import scala.reflect.ClassTag

import GeneratedParser.AltGoals._

/**
 * One instance is built per call by Parse.parse0, so the mutable fields below never carry over
 * between the companion object's entry points. Code that drives the same instance twice shares
 * parser_sig, convert2627 and postfixlocs.
 */
class Parse(val expr_types : List[Type], val parser_abbreviations : List[(Symbol, List[Expr])],
            val specs : Map[String, Spec],
            var parser_sig : Parsersig, val inferPoly: Option[Type] = None,
            val inittysubst: Option[Map[TyOv, Type]] = None, val expr_vars : List[Xov] = Nil)
            extends ParserActions with Isigmvtype {
  // expr_types          = the list of base types
  // specs               = the named environment in which this parse is done
  // parser_sig          = the current parsersig
  // inittysubst: if set, the initial type substitution to be used 
  // expr_vars           = the variables of the base types, which the instances x := t name
  // initial_environment = should be Map(), used by inference
  // parallel_prog       = should be true
  // ignore_toplevel     = if true, does not complain when the toplevel expressions is not a program
  // convert2627         = whether the parser operates in 2626->2627 conversion mode

  val initial_substitution = Map[PreSysTyOv, PreType]()
  /**
   * A one-element list holding the empty substitution; parse_exception_specification passes it,
   * together with initial_environment, to inferExceptionSpecification as the starting point.
   */
  val initial_substitutions = List(initial_substitution)
  val initial_environment = Map[Symbol, PreType]()
  var parallel_prog = true
  var ignore_toplevel = false
  var convert2627 = false
  /**
   * parseConvert empties this before parsing and afterwards reads each entry's position and length
   * as offsets into the input string.
   */
  var postfixlocs: List[Location] = List()

  /**
   * Finds sym among the abbreviation pairs through Primitive.assocsndbag and gives None when
   * nothing matches.
   */
  def get_parser_abbreviation(sym: Symbol) : Option[List[Expr]] = Primitive.assocsndbag(sym, parser_abbreviations)

  /** The lines of str, without their line ends. */
  def splitStringIntoLines(str : String) : Iterator[String] = str.linesIterator

  def nthline(line : Int, parserstring : String) : String = {
    val it = splitStringIntoLines(parserstring)
    var toskip = line
    while (it.hasNext && toskip > 1) {
      toskip -= 1
      it.next()
    }
    if (it.hasNext) it.next()
    else ""
  }

  /**
   * Runs an ordinary parse only for its side effect of filling postfixlocs, and discards the
   * result; a parse error propagates and no string is returned. The finally block clears
   * convert2627 even when parsing throws, so later parses on this instance run in normal mode.
   */
  def parseConvert(goaltype: Short, str : String): String = {
    try {
      convert2627 = true
      postfixlocs = List()
      parse(goaltype, str)
      var convertedstring = str
      postfixlocs.foreach(loc => {
        // The name is cut from the unmodified input, and only names starting with '.' are
        // rewritten.
        val origtyconame = str.substring(loc.position, loc.position+loc.length)
        if (origtyconame.charAt(0) == '.') {
          val newtyconame = fileio.convert2627.converttyconame(origtyconame)
          convertedstring = convertedstring.patch(loc.position, newtyconame, loc.length)
        }
      })
      convertedstring      
    }
    finally {
      convert2627 = false
    }
  }
  
  /**
   * Yields Any; the companion's parse0 checks the runtime class. Resetting the PreSysTyOv
   * generator first makes fresh type-variable numbering restart for every parse.
   */
  def parse(goaltype: Short, str : String) : Any = {
    val inp = new StringReader(str)
    val lexer = new Lexer(inp, this)
    val parser = new GeneratedParser(lexer, this)
    try {
      PreSysTyOv.resetPreSysTyOvGenerator()
      parser.parse(lexer, goaltype)
    }
    catch {
      case err: KIVError with SourceLocation =>
        // Falls back to the lexer's current position when the error carries no location of its
        // own.
        val location = err.location.getOrElse(lexer.location)
        val posstri = "Parser error at line " + (location.line+1) +
          ", column " + (location.column+1) + ":\n " +
          nthline(location.line + 1, str) + "\n" +
          " " * (location.column+1) + "^" + "-" * (location.length-1)
        // Each error is rebuilt as the same kind, carrying the location text and keeping the
        // original error as cause.
        val newerror = err match {
          case _: Typeerror => Typeerror(err.asInstanceOf[Typeerror].errors,
            posstri, err)
          case _: Parsererror => Parsererror(err.asInstanceOf[Parsererror].errorstringlist, Some(location),
            posstri, err)
          case _: Signatureerror => Signatureerror(err.asInstanceOf[Signatureerror].errorstringlist,
            Some(location), posstri, err)
          case _ => ???
        }
        throw newerror
        
      // Must stay after the located case: a KIVError without SourceLocation is rethrown unchanged,
      // with no position text.
      case kiv: KIVError => throw kiv

      // Looks at the wrapped cause: a Parsererror is rethrown as is, another KIVError keeps its
      // messages in a new Parsererror, a null cause becomes "internal error", and anything else
      // becomes an internal error with the cause's stack trace.
      case err: IllegalArgumentException =>
        err.getCause match {
          case null => throw new Parsererror(List("internal error"), cause = err)
          case p: Parsererror => throw err.getCause 
          case k: KIVError => throw Parsererror(k.errorstringlist, cause = err.getCause()) 
          case e: Throwable =>
            val stacktrace = e.getStackTrace.mkString("\n")
            throw new Parsererror(List("internal error: " + err.getCause().toString() + "\n" + stacktrace),
              cause = err.getCause())
        }

      // Any other failure becomes a Parsererror whose message includes the stack trace, so callers
      // only need to handle KIV errors.
      case e: Throwable =>
        val stacktrace = e.getStackTrace.mkString("\n")
        throw new Parsererror(List("internal error: " + e.toString() + "\n" + stacktrace), cause = e)
    }
    finally inp.close()
  }

  def readparsersig : Parsersig = parser_sig.clone

  def setparsersig(csig : Parsersig) : Unit = {
    parser_sig = csig
  }

  def reset_parsersignature : Unit = {
    parser_sig = GlobalSig.empty_parsersig
  }

  /**
   * Drops the toplevel flag that parser_sig_entries_ext keeps; a symbol with no entries gives an
   * empty list.
   */
  def parser_sig_entries(sym : Symbol) : List[Sigentry] =
    parser_sig.getOrDefault(sym, List()).map({ case (a,b) => a})

  def parser_sig_entries_ext(sym : Symbol) : List[(Sigentry,Boolean)]
  // return a list where each entry is a pair of (signature entry, whether it is a toplevel entry)
  = parser_sig.getOrDefault(sym, List())

  /**
   * Adds each spec's signature in list order through addparsersig, then recurses on the rest. The
   * result of addparsersig is discarded, so this returns true for every list, including an empty
   * one.
   */
  def addparserspeclistsig(speclist : List[Spec], toplevel : Boolean,
                           addvars : Boolean = false) : Boolean = {
    if (speclist.isEmpty)
      true
    else{
      val sig = speclist.head.specsignature
      addparsersig(sig, toplevel, addvars)
      addparserspeclistsig(speclist.tail, toplevel, addvars)
    }
  }

}

object Parse{


  /**
   * Removes a trailing '$' so singleton objects report their plain name, e.g. "Foo$" becomes
   * "Foo".
   */
  def classname(x : Any) : String = {
    val name = x.getClass.getSimpleName
    val len = name.length - 1
    if(name.charAt(len) == '$') name.substring(0, len) else name
  }

  /**
   * Same as parse0, but supplies the global parser_abbreviations.
   */
  def parse[A](goaltype: Short, what: String, str: String, sig: Parsersig, inferPoly: Option[Type],
            params: Map[String, Spec] = Map[String, Spec](), types: List[Type] = null,
               inittysubst: Option[Map[TyOv, Type]] = None, vars: List[Xov] = Nil)
              (implicit ev: ClassTag[A]) : (Parse, A) = {
    parse0(goaltype, what, str, sig, inferPoly, parser_abbreviations, params, types, inittysubst, vars)
  }

  /**
   * The ClassTag lets "case a: A" test the runtime class despite erasure. For a type such as
   * List[Expr], only List is checked, not the element type. what appears only in the error
   * message.
   */
  def parse0[A](goaltype: Short, what: String, str: String, sig: Parsersig, inferPoly: Option[Type],
            abbrevs : List[(Symbol, List[Expr])],
            params: Map[String, Spec] = Map[String, Spec](), types: List[Type] = null,
                inittysubst: Option[Map[TyOv, Type]] = None, vars: List[Xov] = Nil)
               (implicit ev: ClassTag[A]) : (Parse, A) = {
    val pa = new Parse(types, abbrevs, params, sig, inferPoly, inittysubst, vars)
    val res = pa.parse(goaltype, str)
    res match {
      case a: A => (pa, a) 
      case x => throw Parsererror(List("parse did not return " + what + " (return type = " +
        Parse.classname(x) + ")"))
    }
  }

  var currentparserstring = ""
  var currentparserfilename = ""
  var parser_abbreviations : List[(Symbol, List[Expr])] = List()

  def parse_prespec(str: String, specs: List[(String, Spec)]) =
    /* returns a function that can be applied to the specification name
     * in order to get the actual spec of type spec
     */
    parse[PreSpec](goal_specification_file, "a specification", str,
      GlobalSig.empty_parsersig, None, specs.toMap) match {
      // The returned function keeps the parser that read the text, so a spec can be converted
      // later, by name, with that parser's state.
      case (parser, prespec) => (prespec, (s: String) => parser.convertPreSpecToSpec(s, prespec))
    }

  def parse_spec(str : String, specName : String, specs: List[(String, Spec)]) =
    parse_prespec(str, specs)._2(specName)

  def parse_sig(str : String, specs: List[(String, Spec)]) : Csignature =
    parse[Csignature](goal_other, "a signature", str,
          GlobalSig.empty_parsersig, None, specs.toMap)._2

  def parse_prog(parserstring : String, defvars : List[Xov], csig : Currentsig) : Prog =
    parse[Prog](goal_other, "a prog", parserstring,
          csig.toParsersig(defvars), None)._2

  def parse_patprog(parserstring : String) : PatProg =
    // The parser sees the "pattern: " prefix as part of the text, so position messages echo the
    // prefixed line.
    parse[PatProg](goal_patprog, "patprog", "pattern: " + parserstring,
          GlobalSig.empty_parsersig, None)._2

  def parse_preseq(parserstring : String, defvars : List[Xov], csig : Currentsig): PreSeq =
    parse[PreSeq](goal_other, "a preseq", parserstring,
          csig.toParsersig(defvars), None)._2

  def parse_seq(parserstring : String, defvars : List[Xov], csig : Currentsig) : kiv.proof.Seq =
    // Parses a PreSeq and casts its resseq to a Seq.
    parse_preseq(parserstring, defvars, csig).resseq.asInstanceOf[kiv.proof.Seq]

  def parse_patseq(parserstring : String) : PatSeq =
    parse[PatSeq](goal_other, "patseq", "pattern: " + parserstring,
          GlobalSig.empty_parsersig, None)._2

  def parse_expr(str : String, defvars : List[Xov], csig : Currentsig) : Expr =
    parse_preexpr(str, defvars, csig).resexpr.asInstanceOf[Expr]

  def parse_preexpr(str : String, defvars : List[Xov], csig : Currentsig) : PreExpr =
    parse[PreExpr](goal_other, "an expression", str,
          csig.toParsersig(defvars), None)._2

  def parse_prepatexpr(str : String) : PreExpr =
    parse[PreExpr](goal_other, "patexpr", "pattern: " + str,
          GlobalSig.empty_parsersig, None)._2

  def parse_prepatexpr(str : String, defvars : List[Xov], csig : Currentsig) : PreExpr =
    parse[PreExpr](goal_other, "an expression", "pattern: " + str,
          csig.toParsersig(defvars), None)._2

  def parse_patexpr(str : String) : PatExpr = parse_prepatexpr(str).resexpr.asInstanceOf[PatExpr]

  def parse_patexpr(str : String, defvars : List[Xov], csig : Currentsig) : PatExpr =
    parse_prepatexpr(str, defvars, csig).resexpr.asInstanceOf[PatExpr]

  /**
   * These overloads take a Parsersig directly and pass the expected type as inferPoly.
   */
  def parse_preexpr(str : String, csig : Parsersig, ty : Type) : PreExpr =
    parse[PreExpr](goal_other, "a preexpression", str, csig, Some(ty))._2

  def parse_expr(str : String, csig : Parsersig, ty : Type) : Expr =
    parse_preexpr(str, csig, ty).resexpr.asInstanceOf[Expr]

  def parse_prepatexpr(str : String, csig : Parsersig, ty : Type) : PreExpr =
    parse[PreExpr](goal_other, "a patexpr", "pattern: " + str, csig, Some(ty))._2

  def parse_patexpr(str : String, csig : Parsersig, ty : Type) : PatExpr = parse_prepatexpr(str, csig, ty).resexpr.asInstanceOf[PatExpr]

  /**
   * Uses the same Parse for three steps: reading the text, then inference starting from its empty
   * environment and single empty substitution, then building the specifications from the inferred
   * environment and substitution.
   */
  def parse_exception_specification(str : String, defvars : List[Xov], csig : Currentsig) : List[ExceptionSpecification] = {
    val (parser, pre) = parse[List[PreExceptionSpecification]](
          goal_exception_specification, "a list of exception specification", str,
          csig.toParsersig(defvars), None)
    val (env, subst) = parser.inferExceptionSpecification(parser.initial_environment, parser.initial_substitutions, pre)
    parser.makeExceptionSpecification(env, subst, pre)
  }

  def parse_theoremlist(str : String, csig : Currentsig, specs: List[(String, Spec)] = List()) : List[Theorem] =
    parse_pretheoremlist(str, csig, specs).toTheoremList

  def parse_pretheoremlist(str : String, csig : Currentsig, specs: List[(String, Spec)] = List()) : PreTheoremList =
    parse[PreTheoremList](goal_sequents_file, "a list of theorems", str,
          csig.toParsersig(List()), None, specs.toMap)._2

  def parse_module(str : String, specs: List[(String, Spec)]) : kiv.module.Module =
    parse[PreModule](goal_other, "a module", str,
          GlobalSig.empty_parsersig, None, specs.toMap)._2.module

  /**
   * Replaces pre-objects by their results. For a list, only the head's class selects the
   * conversion, and every element is then cast to that class. An empty list gives List(); other
   * values are returned unchanged.
   */
  def parse_any(parserstring : String,
                defvars : List[Xov],
                csig : Currentsig = GlobalSig.empty_sig) : Any = {
    parse[Any](goal_other, "any", parserstring,
          csig.toParsersig(defvars), None)._2 match {
      case a : PreExpr => a.resexpr
      case a : PreSeq => a.resseq
      case a : List[Any] =>
        if (a.isEmpty) List()
        else
          a.head match {
            case _ : PreExpr => a.map(_.asInstanceOf[PreExpr].resexpr)
            case _ : PreSeq => a.map(_.asInstanceOf[PreSeq].resseq)
            case _ : PreSeqTheorem => a.map(_.asInstanceOf[PreSeqTheorem].toTheorem)
            // declared variables (variables x, y : nat;) join the current signature, so that
            // later parses know them
            case _ : Xov => a.foreach(x => GlobalSig.add_current_entry(x.asInstanceOf[Xov])); a
            case _ => a
          }
      case b => b
    }
  }

  def parse_parserabbrevs(parserstring : String, csig : Currentsig) : List[(Symbol, Expr)] =
    // Passes "" as the description, so a type mismatch produces a message with an empty name.
    parse[List[(Symbol, Expr)]](goal_other, "", parserstring,
          csig.toParsersig(List()), None)._2

  def parse_patterns(parsestring : String, csig : Currentsig = GlobalSig.empty_sig) =
    new kiv.heuristic.PatternEntries(parse_prepatterns(parsestring, csig).toPatternList)

  def parse_prepatterns(parsestring : String, csig : Currentsig = GlobalSig.empty_sig) : PrePatternList =
    parse[PrePatternList](goal_prepatterns_file, "prepatterns", parsestring,
          csig.toParsersig(List()), None)._2

  /**
   * Gives List() unless the result is a non-empty list whose head is a PreSeqTheorem; only the
   * head is checked before every element is cast.
   */
  def parse_preformulas(str: String, csig: Currentsig, specs: List[(String, Spec)] = List()) : List[PreSeqTheorem] =
    parse_preany(str, csig, specs) match {
      case a : List[Any] =>
        if (a.isEmpty) List()
        else
          a.head match {
            case _ : PreSeqTheorem => a.map(_.asInstanceOf[PreSeqTheorem])
            case _ => List()
          }
      case _ => List()
    }

  def parse_preany(str: String, csig: Currentsig, specs: List[(String, Spec)] = List()) : Any =
    parse[Any](goal_other, "any", str,
          csig.toParsersig(List()), None, specs.toMap)._2

  /**
   * Unlike parse_typedexprlist, this one also passes an initial type substitution into the new
   * Parse.
   */
  def parse_insttypedexprlist(parsestring : String, exprtypes : List[Type],
                        optinittysubst: Option[Map[TyOv, Type]],
                        defvars : List[Xov],
                        csig : Currentsig = GlobalSig.empty_sig, exprvars : List[Xov] = Nil) : List[Expr] =
    parse[List[Expr]](goal_exprlist, "typedexprlist", parsestring,
          csig.toParsersig(defvars), None, types = exprtypes, inittysubst = optinittysubst, vars = exprvars)._2

  def parse_typedexprlist(parsestring : String, exprtypes : List[Type],
                        defvars : List[Xov],
                        csig : Currentsig = GlobalSig.empty_sig, exprvars : List[Xov] = Nil) : List[Expr] =
    parse[List[Expr]](goal_exprlist, "typedexprlist", parsestring,
          csig.toParsersig(defvars), None, types = exprtypes, vars = exprvars)._2

  def parse_exprlist(parsestring : String, defvars : List[Xov], csig : Currentsig) : List[Expr] =
    parse[List[Expr]](goal_exprlist , "a list of exprs", parsestring,
          csig.toParsersig(defvars), None)._2

  /**
   * Only stores the values for get_parserinfo and returns filename.
   */
  def set_parserinfo(parsestr : String, filename : String) = {
    currentparserstring = parsestr
    currentparserfilename = filename
    filename
  }

  def get_parserinfo = (currentparserstring, currentparserfilename)

  /**
   * Affects later calls that go through parse; parse0 callers pass their own list.
   */
  def set_parser_abbreviations(args : List[(Symbol, List[Expr])]) : List[(Symbol, List[Expr])] = {
    parser_abbreviations = args
    args
  }

  def get_parser_abbreviations : List[(Symbol, List[Expr])] = parser_abbreviations

  /**
   * Quick check: parses "true" against an empty signature with bool as the expected type and
   * prints the result.
   */
  def main(args : Array[String]){
    val psig = Signature.empty_signature.toCurrentsigWithKeep.toParsersig(List())
    val res = parse_expr("true", psig, GlobalSig.bool_type)
    println("parsed " + res)
  }

  var mono_ops = true   // switch between mono and polymorphic treatment of binary ops for parsing
  var scalaparse = false  // use this with the interactive scala parser
  val return_sym = 'return
}
