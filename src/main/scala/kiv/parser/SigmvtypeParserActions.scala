package kiv.parser
import kiv.expr._
import kiv.mvmatch.{Xmv, Termmv, Vdlmv, Exprmv, Flmv, Progmv, Vlmv, Parasgmv, Opmv, Ehlmv, Eslmv}

import kiv.prog.Proc
import kiv.signature._
import kiv.signature.GlobalSig.kept_mv_entries
import kiv.util._
import kiv.util.StringFct.{mksym, trim_final_digits}
import kiv.util.ScalaExtensions._

trait SigmvtypeParserActions{ this:Parse =>
  def sigtype(str: String): Int = {
    sigtype1(str)
  }

  def sigtype1(str: String): Int = {
    // Must precede every str(0) access, which would throw on an empty string.
    if (str == "") throw Parsererror(List("sigtype on empty string???"))
    val sym = mksym(str)
    val optabbrev = get_parser_abbreviation(sym)
    // This runs before the '$' test, so an abbreviation yields 7 or 30 even if it starts with '$'.
    if(optabbrev.isDefined) return if(str(0)=='.') 7 else 30
    if (str(0) == '$') 0
    else {
      // type 2: do not leave out the explanation, all the edge cases one should be aware of might get forgotten otherwise!
      // Explanation:
      // top: a, a[2], aa'[2], A[2], AA[2], A', AA', A3, a3 (recognized only `explicitly')
      // lower: a, a'', (a), a'''3, AA3_5, A3, aa (recognized arbitrarily after `explicitly')
      val entries_ext = parser_sig_entries_ext(sym) // can be length >1 only for sorts and ops (e.g. overloaded fixities)
      val entries = entries_ext map (_._1)
      val is_sort = entries exists (_.isInstanceOf[TyCo])
      val prefix = trim_final_digits(str) // with initial uppercase or 0-digits -- otherwise empty
      // the latter case can only arise if the former is also empty (i.e. no digits, empty string)
      val prefixentries_ext = parser_sig_entries_ext(Symbol(prefix))
      val is_direct_xov = if(Sigmvtype.onlytopvars){
        prefixentries_ext exists (pa => pa._2 && pa._1.isInstanceOf[Xov])
      }else{
        prefixentries_ext exists (_._1.isInstanceOf[Xov])
      }
      val downprefix = prefix.toLowerCase
      // The inequality is tested first, so an empty prefix never reaches prefix.last. Primed or
      // already lowercase prefixes skip the lowercase lookup.
      val downentries_ext = if (downprefix != prefix && prefix.last != '\'') parser_sig_entries_ext(Symbol(downprefix)) else Nil
      val downcase_is_xov = if(Sigmvtype.onlytopvars){
        downentries_ext exists (pa => pa._2 && pa._1.isInstanceOf[Xov])
      }else{
        downentries_ext exists (_._1.isInstanceOf[Xov])
      }
      val opentries = entries.filterType[Op]   /* overloaded fixities */

      // a function symbol always has precedence of an identifier (term)
      val is_xov = is_direct_xov || (opentries.isEmpty && downcase_is_xov)
      // Op entries win over procedure and sort entries for the same symbol.
      if (!opentries.isEmpty)
        sigtype_opentries(opentries, is_sort, is_xov)
      else if (entries exists (_.isInstanceOf[Proc]))
      // procedure symbol has separate mvar ...
      if (entries.length == 1) {
        // The reference comparison yields 4 only for the shared GlobalSig.unit_type instance.
        if (entries.head.asInstanceOf[Proc].resulttype eq GlobalSig.unit_type) 4 else 3
      } else
        throw Parsererror(List("Internal error: found overloaded procedure"))
      else if (is_sort)
	     if (is_xov) 6 else 1
      else
	     // This is reached only when the symbol has no Op entry. It yields 46 when the
	     // digit-trimmed prefix names an Op.
	     if (is_xov) 2 else if (prefixentries_ext exists (_._1.isInstanceOf[Op])) 46 else 0
    }
  }

  def outsigtype(str: String): Int = {
    outsigtype1(str)
  }

  def outsigtype1(str: String): Int = {
    if (str == "") throw Parsererror(List("outsigtype on empty string???"))
    if (str(0) == '$') 0
    else {
      // similar to sigtype only that no edge cases need to be considered since this is output.
      // however we have to check for prefix and postfix functions
      val entries = parser_sig_entries(mksym(str)) // can be length >1 only for sorts and ops (e.g. overloaded fixities)
      val opentryopt = entries find {_.isInstanceOf[Op]}
      if(opentryopt.isDefined){
        val fixity = opentryopt.get.asInstanceOf[Op].prioint
        // Only prioint values 0, 1, -1, 16 and -2 give a nonzero result. Any other value gives 0.
        if(fixity == 0) 1 // regular function
        else if(fixity == 1) 2 // postfix
        else if(fixity == -1) 3 // prefix
        else if(fixity == 16) 4 // method
      else if(fixity == -2) 4 // infix function fixities cannot be displayed with generated parser
        else 0
      }else 0
    }
  }

  def sigtype_opentries(ops: List[Op], is_sort: Boolean, is_xov: Boolean): Int = {
    // currently we only support overloading between
    // regular       f: int, int -> int and
    // method fixity f: int int -> int and
    // postfix       f: int -> int functions
    // no overloaded stuff is allowed involving types or variables!
    val ty = ops.head.typ
    // Only the head entry's type is checked. A non-function head returns 30 for all entries
    // without any overload checks.
    if(!ty.funtypep) return 30
    ty.typelist
    // Partition order matters. Prio 1 or -1 with an arity other than one falls through into infix.
    val (regular, rest1) = ops partition (_.prioint == 0)
    val (methodfix, rest2) = rest1 partition (_.prioint == 16)
    val (postfix, rest3) = rest2 partition (entry => entry.prioint==1 && (entry.typ.typelist.length==1))
    val (prefix, infix) = rest3 partition (entry => entry.prioint == -1 && (entry.typ.typelist.length == 1))
    val is_negation =
      // Negation is recognised only when the first prefix entry is 'not. Any other overload of it
      // is rejected.
      prefix.nonEmpty && prefix.head.opsym == 'not
    if (is_negation) {
      if (postfix.nonEmpty || methodfix.nonEmpty || infix.nonEmpty || regular.nonEmpty)
	     throw Parsererror("Found illegally overloaded negation (must be prefix)")
      else 10
    } else if (prefix.nonEmpty) {
      if (methodfix.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (method and prefix function)")
      else if (postfix.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (postfix and prefix function)")
      else if (regular.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (regular and prefix function)")
      else if (is_sort)
	     throw Parsererror("Found illegally overloaded symbol (type constructor and prefix function)")
      else if (is_xov)
	     throw Parsererror("Found illegally overloaded symbol (variable and prefix function)")
      else 8
    } else if (infix.nonEmpty) {
      if (regular.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (regular and infix function)")
      else if (methodfix.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (infix function and method)")
      else if (prefix.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (prefix and infix function)")
      else if (postfix.nonEmpty)
	     throw Parsererror("Found illegally overloaded symbol (postfix and infix function)")
      else if (is_sort)
	     throw Parsererror("Found illegally overloaded symbol (type constructor and infix function)")
      else if (is_xov)
	     throw Parsererror("Found illegally overloaded symbol (variable and infix function)")
      else {
        // Several entries with one shared prio are allowed. A single prio p yields p + 30, e.g.
        // prio 9 gives 39.
        val fixities = (infix map (_.prioint)).distinct
  // for now, overloading between different infix fixities is disallowed!
        if(fixities.length > 1)
          throw Parsererror("Found illegally overloaded symbol (infix function with prio = "+fixities.mkString(", ")+")")
        else fixities.head + 30
      }
    } else if(regular.nonEmpty){
      // if any regular t,..,t->t then this is the sigtype for all entries
      if(is_xov)
        // A variable reading of a regular function symbol is rejected here, so is_xov does not
        // affect the 60 to 63 results.
        throw Parsererror("Found illegally overloaded symbol (function and variable)")
      else if(methodfix.nonEmpty && postfix.nonEmpty)
        throw Parsererror("Found illegally overloaded symbol (method and postfix function)")
      // infix functions have been checked already
      else if(postfix.nonEmpty) /*since 'a,'b->'a*/ if(is_sort) 62 else 60
      else if(methodfix.nonEmpty) /*since 'a,int->'a*/ if(is_sort) 63 else 61
      else /*regular.nonEmpty*/ 30 // since we took care of all above cases 'a,..,'a->'a
    } else {
      // Only method and postfix entries can remain here. If neither is present, the list had no
      // classifiable entry.
      if(methodfix.nonEmpty && postfix.nonEmpty)
        throw Parsererror("Found illegally overloaded symbol (method and postfix function)")
      else if(methodfix.nonEmpty) if(is_xov) if(is_sort) 55 else 51 else if(is_sort) 53 else 11
      else if(postfix.nonEmpty) if(is_xov) if(is_sort) 56 else 52 else if(is_sort) 54 else 7
      else throw Parsererror("Internal error in sigmvtype for symbol "+ops.head.opsym.name)
    }
  }

  def sigtype_opentry(entry: Op, is_sort: Boolean, is_xov: Boolean): Int = {
    // the following types are supported only for individual entry; not for several entries!
    val ty = entry.typ
    // This matches sigtype_opentries, where a non-function type yields 30 regardless of fixity.
    if (!ty.funtypep) 30
    else {
      val soli = ty.typelist
      val fixity = entry.prioint
      if(fixity == 0) 30
      else if(fixity == 16){
        if(is_xov)
          if(is_sort) 55 else 51
        else
	       if(is_sort) 53 else 11
      }else {
        // For one argument, 'not yields 10 whatever its fixity. Prio 1 is postfix, and every other
        // prio yields 8.
        if(soli.length == 1)
          if(entry.opsym=='not) 10
          else if(fixity == 1)
	         if(is_xov)
	           if(is_sort) 56 else 52
	         else
	           if(is_sort) 54 else 7
          else 8 // sonst prefix
        else if(soli.length == 2)
          // A binary entry yields its prio plus 30, e.g. prio 5 gives 35.
          fixity + 30
        else
	       // Three or more arguments with a non-zero, non-16 prio are treated like a plain sort or
	       // variable.
	       if(is_sort)
	         if (is_xov) 6 else 1 //since we ignore 'a,...,'a->'a this is identical to types which are not functions at all!
	       else
	         if (is_xov) 2 else 30
      }
    }
  }

  def mvtype(str: String): Int = {
    mvtype1(str)
  }

  def mvtype1(str: String): Int = {
    if (str == "") throw Parsererror(List("mvtype on empty string???"))
    if (str(0) == '$') {
      // The first type in this order wins, so a name holding both Flmv and Termmv entries yields
      // 1.
      val entries = kept_mv_entries(mksym(str))
      if (entries exists (_.isInstanceOf[Flmv])) 1
      else if (entries exists (_.isInstanceOf[Exprmv])) 2
      else if (entries exists (_.isInstanceOf[Termmv])) 3
      else if (entries exists (_.isInstanceOf[Progmv])) 4
      else if (entries exists (_.isInstanceOf[Xmv])) 6
      else if (entries exists (_.isInstanceOf[Vdlmv])) 7
      else if (entries exists (_.isInstanceOf[Vlmv])) 8
      else if (entries exists (_.isInstanceOf[Parasgmv])) 10
      else if (entries exists (_.isInstanceOf[Opmv])) 11
      else if (entries exists (_.isInstanceOf[Ehlmv])) 12
      else if (entries exists (_.isInstanceOf[Eslmv])) 13
      else 0
    }
    else 0
  }

}
