package kiv.parser

import java.io.Reader

import kiv.expr.{Op, TyCo, Xov}
import kiv.mvmatch._
import kiv.prog.Proc
import kiv.signature.{GlobalSig, Sigentry}
import kiv.util.{Parsererror, StringFct}

import Terminals._

/**
 * The scanner of the parser: splits the text into tokens with the codes of Terminals, each a
 * Terminal whose value is the token's text with its Location (lines and columns from 0). A name
 * is classified through the parser signature of parse, so that one token tells the grammar whether
 * it stands for a sort, a variable, a function (by its fixity and priority) or a procedure; a name
 * that is no entry yet is a new symbol. A name is the longest one the signature or the keywords
 * know at this place, so operation names made of signs ("->", "+1", "≤") need no spaces.
 */
class Lexer(reader: Reader, parse: Parse) extends beaver.Scanner with WithSourceInfo {

  private val text: String = {
    val sb = new StringBuilder
    val buf = new Array[Char](4096)
    var n = reader.read(buf)
    while (n >= 0) { sb.appendAll(buf, 0, n); n = reader.read(buf) }
    sb.toString
  }

  private var pos = 0
  private var line = 0
  private var column = 0
  private var lasttext = ""
  private var lastloc: Location = ZeroLocation

  def location: Location = lastloc
  def yytext(): String = lasttext
  def yylength(): Int = lasttext.length

  /**
   * The names the signature knows, longest first, for the longest match at a place; made anew when
   * the parser signature has changed (a specification installs its signature while it is read).
   */
  private var signamesof: (AnyRef, Int) = (null, -1)
  private var signamescache: Array[String] = Array()
  private def signames: Array[String] = {
    val sig = parse.parser_sig
    if ((signamesof._1 ne sig) || signamesof._2 != sig.size) {
      val names = new scala.collection.mutable.HashSet[String]
      sig.keySet.forEach(sym => names += sym.name)
      signamescache = names.toArray.sortBy(- _.length)
      signamesof = (sig, sig.size)
    }
    signamescache
  }

  private def identchar(c: Char): Boolean = c.isLetterOrDigit || c == '_' || c == '?' || c == '!' || c == '#' || c == '$'

  private def advance(n: Int): Unit = {
    var i = 0
    while (i < n) {
      if (text.charAt(pos) == '\n') { line += 1; column = 0 } else column += 1
      pos += 1
      i += 1
    }
  }

  private def skipblanks(): Unit = {
    var go = true
    while (go && pos < text.length) {
      val c = text.charAt(pos)
      if (c.isWhitespace) advance(1)
      else if (text.startsWith("/*", pos) && !text.startsWith("/*@", pos)) {
        val end = text.indexOf("*/", pos + 2)
        if (end < 0) throw Parsererror(List("unterminated comment"), Location(line, column, pos, 2))
        advance(end + 2 - pos)
      }
      else if (text.startsWith("//", pos)) {
        while (pos < text.length && text.charAt(pos) != '\n') advance(1)
      }
      else go = false
    }
  }

  /** The length of the name s starting here, if it is a whole word here. */
  private def matchesat(s: String): Boolean =
    s.nonEmpty && text.startsWith(s, pos) &&
      (!identchar(s.last) || pos + s.length >= text.length || !identchar(text.charAt(pos + s.length)) ||
        !identchar(s.head))

  private def token(code: Short, len: Int, value: Any = null): beaver.Symbol = {
    val str = text.substring(pos, pos + len)
    val loc = Location(line, column, pos, len)
    val id = GeneratedParser.tableid(code)
    // a token the grammar has no place for
    if (id < 0) throw Parsererror(List("Syntax error: unexpected \"" + str + "\""), loc)
    val res = new Terminal(id, line, column, pos, len,
      if (value == null) StringAndLocation(str, loc) else value)
    lasttext = str
    lastloc = loc
    advance(len)
    res
  }

  def nextToken(): beaver.Symbol = {
    skipblanks()
    if (pos >= text.length) {
      lasttext = ""
      lastloc = Location(line, column, pos, 0)
      return new Terminal(0, line, column, pos, 0, StringAndLocation("", lastloc))
    }
    if (text.startsWith(";;", pos)) {
      // a comment of a declaration or specification: its text up to the end of the line
      var end = text.indexOf('\n', pos)
      if (end < 0) end = text.length
      val loc = Location(line, column, pos, end - pos)
      return token(T_COMMENT, end - pos, StringAndLocation(text.substring(pos + 2, end).trim, loc))
    }
    // x := ? and x = ? (a random value), with or without a blank before the question mark
    for ((sign, code) <- List(":=" -> T_ASSIGN_RANDOM, "=" -> T_GLEICH_RANDOM) if text.startsWith(sign, pos)) {
      var q = pos + sign.length
      while (q < text.length && text.charAt(q) == ' ') q += 1
      if (q < text.length && text.charAt(q) == '?' && (q + 1 >= text.length || !identchar(text.charAt(q + 1))))
        return token(code, q + 1 - pos)
    }
    // the priority of an operation in a signature: prio n left/right, postfix, prefix, method
    val priomatch = Lexer.prio.findPrefixMatchOf(text.substring(pos, math.min(text.length, pos + 40)))
    if (priomatch.isDefined && (pos + priomatch.get.end >= text.length || !identchar(text.charAt(pos + priomatch.get.end)))) {
      val m = priomatch.get
      val len = m.end
      val loc = Location(line, column, pos, len)
      // the temporal "phi prefix psi": "prefix" that a formula follows, not ";", "," or the end
      val next = text.indexWhere(!_.isWhitespace, pos + len)
      if (m.group(3) == "prefix" && next >= 0 && !";,)".contains(text.charAt(next))) return token(T_TLPREFIX, len)
      val (code, n) =
        if (m.group(1) != null) {
          val n = BigInt(m.group(1))
          (if (n == 0) T_PRIO_0 else if (m.group(2) == "left") T_PRIO_N_LEFT else T_PRIO_N_RIGHT, n)
        }
        else m.group(3) match {
          case "postfix" => (T_PRIO_N_RIGHT, BigInt(1))
          case "prefix" => (T_PRIO_N_LEFT, BigInt(1))
          case _ => (T_PRIO_N_RIGHT, BigInt(16))
        }
      return token(code, len, IntAndLocation(n, loc))
    }
    // the selection and update of a component of a tuple: ._1, ._2:=
    val tupmatch = Lexer.tuple.findPrefixMatchOf(text.substring(pos, math.min(text.length, pos + 20)))
    if (tupmatch.isDefined) return token(if (tupmatch.get.group(1) == null) T_TUPLESEL else T_TUPLEUPD, tupmatch.get.end)
    val c = text.charAt(pos)
    // a character: 'a', '\'' (not a type variable 'a)
    val charmatch = if (c == '\'') Lexer.char.findPrefixMatchOf(text.substring(pos, math.min(text.length, pos + 4))) else None
    if (charmatch.isDefined) {
      val loc = Location(line, column, pos, charmatch.get.end)
      return token(T_NUMCHAR, charmatch.get.end, StringAndLocation(charmatch.get.group(1).takeRight(1), loc))
    }
    if (c == '"') {
      var end = pos + 1
      while (end < text.length && text.charAt(end) != '"') end += (if (text.charAt(end) == '\\') 2 else 1)
      if (end >= text.length) throw Parsererror(List("unterminated string"), Location(line, column, pos, 1))
      val loc = Location(line, column, pos, end + 1 - pos)
      return token(T_NUMSTRING, end + 1 - pos, StringAndLocation(text.substring(pos + 1, end), loc))
    }
    // a negative integer: a minus sign before digits, where no expression ends before it (x -1 subtracts)
    // and the signature has int but no name for the same signs (nat's -1)
    if (c == '-' && pos + 1 < text.length && text.charAt(pos + 1).isDigit &&
        parse.parser_sig_entries(GlobalSig.int_sort.sortsym).contains(GlobalSig.int_sort) &&
        (lasttext.isEmpty || !(identchar(lasttext.last) || ")]}'\"".contains(lasttext.last)))) {
      var end = pos + 1
      while (end < text.length && text.charAt(end).isDigit) end += 1
      if ((end >= text.length || !identchar(text.charAt(end))) && !signames.exists(n => n.length >= end - pos && matchesat(n)))
        return token(T_NUMINT, end - pos)
    }
    if (c.isDigit) {
      var end = pos
      while (end < text.length && text.charAt(end).isDigit) end += 1
      if (end >= text.length || !identchar(text.charAt(end)))
        return token(T_NUMNAT, end - pos)
    }
    // a sign that stands for an operation of another name (¬ for not)
    Lexer.aliases.find(a => text.startsWith(a._1, pos)) match {
      case Some((sign, name)) =>
        return token(classify(name)._2, sign.length, StringAndLocation(name, Location(line, column, pos, sign.length)))
      case None =>
    }
    // the longest keyword or signature name at this place
    // (a keyword whose terminal has no place in the grammar, such as "+", names no keyword: +1 is a name)
    val kw = Lexer.keywords.find(k => matchesat(k._1) && GeneratedParser.tableid(k._2) >= 0)
    val signame = signames.find(matchesat)
    // a word: letters, digits and _?!#$, also with inner hyphens (append-nil, INDHYP-nat)
    val wordlen = {
      var end = pos
      while (end < text.length && (identchar(text.charAt(end)) ||
             (text.charAt(end) == '-' && end > pos && end + 1 < text.length && text.charAt(end + 1).isLetterOrDigit)))
        end += 1
      end - pos
    }
    val kwlen = kw.map(_._1.length).getOrElse(0)
    val siglen = signame.map(_.length).getOrElse(0)
    var primes = 0
    while (primes < 2 && pos + wordlen + primes < text.length && text.charAt(pos + wordlen + primes) == '\'') primes += 1
    // (a primed word is read whole also where the signature knows a shorter primed name: x'' beside x')
    if (wordlen > 0 && wordlen >= kwlen && (wordlen >= siglen || wordlen + primes > siglen)) {
      // a word, possibly primed (x', x'') when it is a variable
      val word = text.substring(pos, pos + wordlen)
      if (kwlen == wordlen && Lexer.wordkeywords.contains(word)) return token(kw.get._2, kwlen)
      if (primes > 0 && classify(word)._2 == T_XOV) return token(T_PRIMEDXOV, wordlen + primes)
      if (primes > 0 && classify(word)._1.isEmpty) return token(T_PRIMED_XOV_SYM, wordlen + primes)
      return token(classify(word)._2, wordlen)
    }
    if (siglen > 0 && siglen >= kwlen) {
      val name = signame.get
      if (!(kwlen == siglen && Lexer.specialsigns.contains(name))) return token(classify(name)._2, siglen)
    }
    if (kwlen > 0) return token(kw.get._2, kwlen)
    // a closing bracket of outfix operations that the signature doesn't know yet
    if (Lexer.outfixclose.contains(c)) return token(classify(c.toString)._2, 1)
    // an unknown sign: a new symbol of one or more signs, possibly followed by letters or digits (+1)
    var end = pos + 1
    while (end < text.length && !identchar(text.charAt(end)) && !text.charAt(end).isWhitespace &&
           !"()[]{},;\"".contains(text.charAt(end))) end += 1
    while (end < text.length && identchar(text.charAt(end))) end += 1
    token(T_NON_XOV_SYM, end - pos)
  }

  /**
   * The entries of a name and the terminal for it: the kinds it has in the signature decide, an
   * operation by its priority: 0 prefix function, 16 method, 1 and -1 unary postfix and prefix,
   * n > 0 right and n < 0 left infix of level |n|.
   */
  def classify(name: String): (List[Sigentry], Short) = {
    val sym = StringFct.mksym(name)
    val entries = parse.parser_sig_entries(sym)
    val sortp = entries.exists(_.isInstanceOf[TyCo])
    // a variable of the signature, also with digits after its name (x0, x1 for x)
    val xovp = entries.exists(_.isInstanceOf[Xov]) ||
      (entries.isEmpty && parse.mk_parser_xov(StringFct.trim_final_digits(name), sym).isDefined)
    val ops = entries.collect { case op: Op => op }
    val procp = entries.exists(_.isInstanceOf[Proc])
    def unary(op: Op) = op.typ.funtypep && op.typ.typelist.length == 1
    // a parser abbreviation is read as a function (mk_op gives its expressions)
    val fctp = ops.exists(op => op.prioint == 0) || parse.get_parser_abbreviation(sym).isDefined
    val postfixp = ops.exists(op => op.prioint == 1 && unary(op))
    val methodp = ops.exists(op => op.prioint == 16)
    val prefixop = ops.find(op => op.prioint == -1 && unary(op))
    val infixop = ops.find(op => op.prioint != 0 && op.prioint != 16 && !unary(op))
    // a closing bracket of outfix operations: by the priority of its operation (outfix 0, outprefix -1,
    // outinfix 1, outpostfix 2), not yet declared without one
    val outfix = name.headOption.flatMap(Lexer.outfixclose.get)
    val code: Short =
      if (outfix.isDefined) outfix.get(ops.headOption.map(op => List(0, -1, 1, 2).indexOf(op.prioint) + 1).getOrElse(0))
      else if (infixop.isDefined) Lexer.infixcode(infixop.get.prioint)
      else if (prefixop.isDefined)
        (if (prefixop.get.typ.typ == GlobalSig.bool_type) T_PRAEFIXPRD else T_PRAEFIXFCT)
      else if (sortp && xovp && methodp) T_SORT_XOV_METHODFCT
      else if (sortp && xovp && postfixp) T_SORT_XOV_POSTFIXFCT
      else if (sortp && fctp && methodp) T_SORT_FCT_METHODFCT
      else if (sortp && fctp && postfixp) T_SORT_FCT_POSTFIXFCT
      else if (xovp && methodp) T_XOV_METHODFCT
      else if (xovp && postfixp) T_XOV_POSTFIXFCT
      else if (sortp && methodp) T_SORT_METHODFCT
      else if (sortp && postfixp) T_SORT_POSTFIXFCT
      else if (fctp && methodp) T_FCT_METHODFCT
      else if (fctp && postfixp) T_FCT_POSTFIXFCT
      else if (sortp && xovp) T_SORT_XOV
      else if (postfixp) T_POSTFIXFCT
      else if (methodp) T_METHODFCT
      else if (xovp) T_XOV
      else if (fctp) T_FCT
      else if (sortp) T_SORT
      else if (procp) T_PROC
      else metavariable(sym).getOrElse(
        // a metavariable of a pattern that no entry types: its type is inferred
        if (name.startsWith("$")) T_TERMMV_SYM
        else if (name.nonEmpty && identchar(name.head)) T_XOV_SYM else T_NON_XOV_SYM)
    (entries, code)
  }

  /** Metavariables of patterns are entries of the global signature. */
  private def metavariable(sym: Symbol): Option[Short] =
    GlobalSig.kept_mv_entries(sym).headOption.map {
      case _: Termmv => T_TERMMV
      case _: Exprmv => T_EXPRMV
      case _: Xmv => T_XMV
      case _: Vlmv => T_VLMV
      case _: Flmv => T_FLMV
      case _: Opmv => T_OPMV
      case _: Progmv => T_PROGMV
      case _: Parasgmv => T_PARASGMV
      case _: Vdlmv => T_VDLMV
      case _: Ehlmv => T_EHLMV
      case _: Eslmv => T_ESLMV
      case _ => T_XOV_SYM
    }
}

object Lexer {
  private val leftinfix = Array(T_INFIXFCTL1, T_INFIXFCTL2, T_INFIXFCTL3, T_INFIXFCTL4, T_INFIXFCTL5, T_INFIXFCTL6,
    T_INFIXFCTL7, T_INFIXFCTL8, T_INFIXFCTL9, T_INFIXFCTL10, T_INFIXFCTL11, T_INFIXFCTL12, T_INFIXFCTL13,
    T_INFIXFCTL14, T_INFIXFCTL15)
  private val rightinfix = Array(T_INFIXFCTR1, T_INFIXFCTR2, T_INFIXFCTR3, T_INFIXFCTR4, T_INFIXFCTR5, T_INFIXFCTR6,
    T_INFIXFCTR7, T_INFIXFCTR8, T_INFIXFCTR9, T_INFIXFCTR10, T_INFIXFCTR11, T_INFIXFCTR12, T_INFIXFCTR13,
    T_INFIXFCTR14, T_INFIXFCTR15)

  /** The infix terminal of priority prio: right for prio > 0, left for prio < 0, levels 1 to 15. */
  def infixcode(prio: Int): Short = {
    val level = math.min(15, math.max(1, math.abs(prio)))
    if (prio > 0) rightinfix(level - 1) else leftinfix(level - 1)
  }

  /** The closing brackets of outfix operations: their terminals not yet declared, outfix, outprefix, outinfix, outpostfix. */
  val outfixclose: Map[Char, List[Short]] = Map(
    '⌉' -> List(T_RCEILSYM, T_RCEILOUTFCT, T_RCEILOUTPREFCT, T_RCEILOUTINFCT, T_RCEILOUTPOSTFCT),
    '⌋' -> List(T_RFLOORSYM, T_RFLOOROUTFCT, T_RFLOOROUTPREFCT, T_RFLOOROUTINFCT, T_RFLOOROUTPOSTFCT),
    '⟧' -> List(T_RSEMSYM, T_RSEMOUTFCT, T_RSEMOUTPREFCT, T_RSEMOUTINFCT, T_RSEMOUTPOSTFCT),
    '⌝' -> List(T_RQUINESYM, T_RQUINEOUTFCT, T_RQUINEOUTPREFCT, T_RQUINEOUTINFCT, T_RQUINEOUTPOSTFCT))

  /** Keywords and punctuation, the longest first. */
  val keywords: List[(String, Short)] = List(
    "∀" -> T_ALL, "all" -> T_ALL, "∃" -> T_EX, "ex" -> T_EX, "λ" -> T_LAMBDA, "lambda" -> T_LAMBDA,
    "(" -> T_KLAMMER_AUF, ")" -> T_KLAMMER_ZU, "," -> T_KOMMA, "." -> T_PUNKT, ":" -> T_DOPPELPUNKT,
    "::" -> T_ITE, ";" -> T_STRICHPUNKT, "⊦" -> T_SEQUENT, "|-" -> T_SEQUENT,
    "[" -> T_ECKIG_AUF, "]" -> T_ECKIG_ZU, "⟨" -> T_DIA_AUF, "⟩" -> T_DIA_ZU, "<" -> T_LESS,
    "⦉" -> T_SDIA_AUF, "⦊" -> T_SDIA_ZU, "\\<|" -> T_SDIA_AUF, "\\|>" -> T_SDIA_ZU, "{" -> T_LGESCHW, "}" -> T_RGESCHW, "⊃" -> T_ITE, "\\:" -> T_ITE,
    ":=" -> T_ASSIGN, "=" -> T_GLEICH, "≠" -> T_NOTGLEICH, "×" -> T_KREUZ, "→" -> T_IMPL, "->" -> T_IMPL,
    // "[]" names an operation (the empty list): a new symbol until the signature has it
    "[]" -> T_NON_XOV_SYM,
    "|" -> T_STRICH, "*" -> T_STERN, "+" -> T_PLUS, "_" -> T_UNDERSCORE,
    "if" -> T_IF, "then" -> T_THEN, "else" -> T_ELSE, "while" -> T_WHILE, "do" -> T_DO,
    "let" -> T_LET, "in" -> T_IN, "skip" -> T_SKIP, "abort" -> T_ABORT, "loop" -> T_LOOP,
    "times" -> T_TIMES, "choose" -> T_CHOOSE, "with" -> T_WITH, "ifnone" -> T_IFNONE,
    "pattern" -> T_PATTERN, "\\G" -> T_ALWAYS, "□" -> T_ALWAYS, "\\F" -> T_EVENTUALLY, "◇" -> T_EVENTUALLY,
    "\\X" -> T_SNX, "\\W" -> T_WNX, "star" -> T_STERN, "\\A" -> T_PALL, "\\E" -> T_PEX, "until" -> T_UNTIL, "unless" -> T_UNLESS,
    "-+->" -> T_SUSTAINS, "last" -> T_LASTSTEP, "blocked" -> T_BLOCKED,
    "default" -> T_DEFAULT, "lastexc" -> T_LASTEXC, "lemmas" -> T_LEMMAS, "patterns" -> T_PATTERNS,
    "specification" -> T_SPECIFICATION, "end specification" -> T_END_SPECIFICATION, "enrich" -> T_ENRICH,
    "end enrich" -> T_END_ENRICH, "sorts" -> T_SORTS, "constants" -> T_CONSTANTS, "functions" -> T_FUNCTIONS,
    "predicates" -> T_PREDICATES, "variables" -> T_VARIABLES, "axioms" -> T_AXIOMS, "theorems" -> T_THEOREMS,
    "used for" -> T_USEDFOR, "[PL" -> T_PL_AUF, "data specification" -> T_DATA_SPECIFICATION,
    "end data specification" -> T_END_DATA_SPECIFICATION, "using" -> T_USING, "parameter" -> T_PARAMETER, "::-" -> T_PARLABEL, "\\||" -> T_DSTRICH, "\\||nf" -> T_NFIPAR, "\\<||" -> T_IPARL,
    "\\<||nf" -> T_NFIPARL, "\\||>" -> T_IPARR, "\\||nf>" -> T_NFIPARR, "\\<||b" -> T_IPARLB, "\\<||nfb" -> T_NFIPARLB,
    "\\||b>" -> T_IPARRB, "\\||nfb>" -> T_NFIPARRB, "pblocked" -> T_PBLOCKED, "let*" -> T_ITLLET, "choose*" -> T_ITLCHOOSE,
    "while*" -> T_ITLWHILE, "if*" -> T_ITLIF, "await" -> T_AWAIT, "throw" -> T_THROW, "try" -> T_TRY, "catch" -> T_CATCH, "\\<" -> T_DIA_AUF, "\\>" -> T_DIA_ZU,
    "or*" -> T_ITLOR, "\\||s" -> T_SPAR, "\\||r" -> T_RPAR, "\\||a" -> T_APAR, "forall" -> T_FORALL,
    "forall_par" -> T_FORALL_PAR, "forall_par_nf" -> T_FORALL_PAR_NF, "forall\\||" -> T_FORALL_PAR, "forall\\||nf" -> T_FORALL_PAR_NF, "atomic" -> T_ATOMIC, "left mover" -> T_LEFT_MOVER,
    "right mover" -> T_RIGHT_MOVER, "both mover" -> T_BOTH_MOVER, "return" -> T_RETURN, "when" -> T_WHEN,
    "match" -> T_MATCH, "case" -> T_CASE, "=>" -> T_NON_XOV_SYM, ":∈" -> T_CHOOSE_ASSIGN,
    "/*@" -> T_BEGIN_ANNOTATION, "@*/" -> T_END_ANNOTATION, "assert" -> T_ASSERT,
    "generic specification" -> T_GENERIC_SPECIFICATION, "target" -> T_TARGET, "end generic specification" -> T_END_GENERIC,
    "actualize" -> T_ACTUALIZE, "by morphism" -> T_BY_MORPHISM, "end actualize" -> T_END_ACTUALIZE, "rename" -> T_RENAME,
    "end rename" -> T_END_RENAME, "size functions" -> T_SIZE_FUNCTIONS, "order predicates" -> T_ORDER_PREDICATES,
    "signature" -> T_SIGNATURE, "end signature" -> T_END_SIGNATURE,
    "forbidden" -> T_FORBIDDEN, "apply rule" -> T_APPLYRULE_ALWAYS, "apply rule once" -> T_APPLYRULE_ONCE,
    "apply rule unique" -> T_APPLYRULE_UNIQUE, "instantiate" -> T_INSTANTIATE, "by mapping" -> T_BY_MAPPING, "by" -> T_BY_MAPPING,
    "end instantiate" -> T_END_INSTANTIATE, "restricted by" -> T_RESTRICTION, "identified by" -> T_EQUALITY,
    "procedures" -> T_PROCEDURES, "declarations" -> T_DECLARATIONS, "nondeterministic" -> T_NONDETERMINISTIC,
    "asm specification" -> T_ASM_SPECIFICATION, "end asm specification" -> T_END_ASM_SPECIFICATION,
    "input variables" -> T_INPUT_VARIABLES, "state variables" -> T_STATE_VARIABLES, "initial state" -> T_INITIAL_STATE,
    "final state" -> T_FINAL_STATE, "asm rule" -> T_ASM_RULE,
    "automaton proofs for" -> T_AUTOMATON_PROOFS, "end automaton proofs" -> T_END_AUTOMATON_PROOFS, "^old" -> T_OLDXOV,
    "use contract" -> T_USE_CONTRACT, "from specification" -> T_FROM_SPECIFICATION, "assertions" -> T_ASSERTIONS,
    // data ASM specifications
    "data asm specification" -> T_DATA_ASM_SPECIFICATION, "end data asm specification" -> T_END_DATA_ASM_SPECIFICATION,
    "submachines" -> T_SUBMACHINE, "data asm options" -> T_DATAASM_OPTIONS, "complete state" -> T_DATAASM_OPTION_COMPLETE_STATE,
    "guaranteed termination" -> T_DATAASM_OPTION_GUARANTEED_TERMINATION, "ghost free declarations" -> T_DATAASM_OPTION_GHOST_FREE_DECLS,
    "strong invariant theorems" -> T_DATAASM_OPTION_STRONG_INVARIANTS, "rely guarantee invariant" -> T_DATAASM_OPTION_RELYGUARINV,
    "simple guarantee" -> T_DATAASM_OPTION_SIMPLEGUARANTEE, "atomic declarations" -> T_DATAASM_OPTION_ATOMIC_DECLS,
    "ghost state movers" -> T_DATAASM_OPTION_GHOST_STATE_MOVERS, "local state variables" -> T_LOCAL_STATE_VARIABLES,
    "ghost state variables" -> T_GHOST_STATE_VARIABLES, "thread id" -> T_THREAD_ID, "sequential" -> T_SEQUENTIAL,
    "concurrent" -> T_CONCURRENT, "final concurrent" -> T_FINAL_CONCURRENT, "invariants" -> T_INVARIANTS,
    "rely condition" -> T_RELY_CONDITION, "idle predicate" -> T_IDLE_PREDICATE, "deadlock freedom" -> T_DEADLOCK_FREEDOM,
    "lock freedom" -> T_LOCK_FREEDOM, "atomic guards" -> T_ATOMIC_GUARDS, "crash predicate" -> T_CRASH_PREDICATE,
    "with crash neutrality" -> T_WITH_CRASH_NEUTRALITY, "sync predicate" -> T_SYNC_PREDICATE,
    "introducing sync predicate" -> T_INTRODUCING_SYNC_PREDICATE, "crash restriction" -> T_CRASH_RESTRICTION,
    "initialization" -> T_INITIALIZATION, "recovery" -> T_RECOVERY, "internal" -> T_INTERNAL, "runs when" -> T_RUNS_WHEN,
    "auxiliary" -> T_AUXILIARY, "with invariants" -> T_WITH_INVARIANTS, "without invariants" -> T_WITHOUT_INVARIANTS,
    "data asm reduction" -> T_ASM_REDUCTION, "end data asm reduction" -> T_END_ASM_REDUCTION, "inline calls" -> T_INLINE_CALLS,
    "build extended atoms" -> T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS, "reduced data asm" -> T_REDUCED_DATA_ASM,
    "end reduced data asm" -> T_END_REDUCED_DATA_ASM, "keep labels" -> T_DATAASM_REDUCTION_OPTION_KEEP_LABELS,
    "sophisticated reductions" -> T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS, "contracts" -> T_CONTRACTS,
    "data asm refinement" -> T_ASM_REFINEMENT, "end data asm refinement" -> T_END_ASM_REFINEMENT, "refined by" -> T_BY_MAPPING,
    "procedure mapping" -> T_ACTION_MAPPING, "abstraction relation" -> T_ABSTRACTION_RELATION,
    "internal equivalence" -> T_INTERNAL_EQUIVALENCE,
    "ownership fields" -> T_OWNERSHIP_FIELDS, "ownership hierarchy" -> T_OWNERSHIP_HIERARCHY,
    "asm ownership hierarchy" -> T_ASM_OWNERSHIP_HIERARCHY, "owned by" -> T_OWNED_BY, "invariant expressions" -> T_INVARIANT_EXPRESSIONS,
    // automaton specifications
    "automaton specification" -> T_AUTOMATON_SPECIFICATION, "end automaton specification" -> T_END_AUTOMATON_SPECIFICATION,
    "external labels" -> T_EXTERNAL_LABELS, "global" -> T_GLOBAL, "special actions" -> T_SPECIAL_ACTIONS,
    // modules
    "module" -> T_MODULE, "export" -> T_EXPORT, "import" -> T_IMPORT, "end module" -> T_END_MODULE,
    // automaton refinements
    "automaton refinement" -> T_AUTOMATON_REFINEMENT, "end automaton refinement" -> T_END_AUTOMATON_REFINEMENT,
    "local abstraction relation" -> T_LOCAL_ABSTRACTION_RELATION, "action mapping" -> T_ACTION_MAPPING,
    // specification syntax
    "induction" -> T_INDUCTION, "generated by" -> T_GENERATED_BY, "freely generated by" -> T_FREELY_GENERATED_BY,
    "rule specification" -> T_RULE_SPECIFICATION, "rule operations" -> T_RULE_OPS, "rules" -> T_RULES,
    "end rule specification" -> T_END_RULE_SPEC, "partial functions" -> T_PARTIAL_FUNCTIONS,
    "partial predicates" -> T_PARTIAL_PREDICATES, "parser abbreviations" -> T_PARSER_ABBREVIATIONS,
    "generic data specification" -> T_GENERIC_DATA_SPECIFICATION, "end generic data specification" -> T_END_GENERIC_DATA_SPECIFICATION,
    // the opening brackets of outfix operations
    "⌈" -> T_LCEIL, "⌊" -> T_LFLOOR, "⟦" -> T_LSEM, "⌜" -> T_LQUINE
  ).sortBy(- _._1.length)

  /** A priority: prio n, prio n left, prio n right, or one of postfix, prefix, method. */
  val prio: scala.util.matching.Regex = """(?:prio\s+(\d+)(?:\s+(left|right))?|(postfix|prefix|method))""".r

  /** A character in quotes, a quote or backslash after a backslash. */
  val char: scala.util.matching.Regex = """'(\\.|[^'\\])'""".r

  /** The selector (._n) or update (._n:=) of the n-th component of a tuple. */
  val tuple: scala.util.matching.Regex = """\._\d+(:=)?""".r

  /** Signs for the propositional operations, read as the operations of the signature. */
  val aliases: List[(String, String)] = List("¬" -> "not", "∧" -> "and", "∨" -> "or", "↔" -> "<->")

  /** Keywords that are words: a name of the signature with the same letters is the keyword. */
  val wordkeywords: Set[String] = keywords.map(_._1).filter(_.forall(c => c.isLetter || c == '_')).toSet

  /** Signs that stay punctuation where the signature also has them as names. */
  val specialsigns: Set[String] = Set("(", ")", ",", ";", "[", "]", "{", "}", "=", "|", ":", ".", "→", "->", "×", ":=", "⊦", "⊃")
}
