/*
 * A hand-run driver that loads a specification's signature, declares extra variables, parses
 * sample rule programs and prints their con and rel formulas. Steps must run in order: the unit is
 * opened first so that readcurrentsig can parse, then argument variables are allocated for each
 * assigned function, and then separate ClashfreeRule instances build the two formulas.
 */
package kiv.prog

import kiv.expr.Xov
import kiv.expr.OpXovConstrs.mkxov
import kiv.fileio.file
import kiv.parser.Parse
import kiv.printer.Prettyprint._
import kiv.project.{Specname, WorkOnUnit}
import kiv.signature.GlobalSig
import kiv.util.Typeerror

object testclashfree {

   /**
    * Looks up the variable named like x with an appended prime, turning any failure into
    * Typeerror; rel's post-state names come from here, so primed versions must be declared
    * beforehand.
    */
   def mkprimedxov(x : Xov) = try {
                                  mkxov(Symbol(x.xovsym.name + "\'"))
                                  }
                                 catch {
                                    case _ => throw Typeerror(List("Cannot find primed variable for " + x.xovsym.name))
                                  }

   def main(args: Array[String]): Unit = {

   /**
    * Parsing uses the current signature and therefore only works after workonunit below.
    */
   def parse_prg(str : String) = Parse.parse_prog(str, List(), GlobalSig.readcurrentsig())

   file.cd("?/lib/basic")
   val devinfo = WorkOnUnit.workonunit(Specname("list-dup"),false)
   val sp = devinfo.rdvg.get_spec_dvg("list-dup")
   /**
    * Each declaration is parsed and cast to a variable list; together with the specification's
    * variables they form spvars, the names fresh variables must avoid.
    */
   val funvs = Parse.parse_any("variables f,g,h : list -> list;", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val Funvs = Parse.parse_any("variables F,G,H : list -> (list -> list);", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val funvs2 = Parse.parse_any("variables fn,gn,hn : nat -> nat;", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val funvs3 = Parse.parse_any("variables f',g',h' : list -> list;", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val funvs4 = Parse.parse_any("variables fn',gn',hn' : nat -> nat;", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val xprime = Parse.parse_any("variables x' : list;", List(), GlobalSig.readcurrentsig()).asInstanceOf[List[Xov]]
   val spvars = xprime:::funvs:::Funvs:::funvs2:::funvs3:::funvs4:::sp.specvars

val prog0 = parse_prg("f(y) := a + x")

val prog1 = parse_prg("f(y) := a + x \\||s h(z) := a + x")

val prog1a = parse_prg("f(y) := a + x \\||s f(z) := x")

val prog2 = parse_prg("f(y) := a + x; g(z) := y \\||s g(z) := a + x")

val prog3 = parse_prg("choose y with true in f(y) := a + x")

val prog4 = parse_prg("forall y with true do f(y) := a + x")
val prog5 = parse_prg("if x = y then x := y else {f(x) := a + x \\||s f(y) := x}")
val prog6a = parse_prg("{if x = y then x := y else f(x) := a + x} \\||s f(y) := x")
val prog6 = parse_prg("if x = y then x := y else f(x) := a + x")

val prog7 = parse_prg("{gn(m0) := m; fn(n) := n0} \\||s fn(n + 1) := m1")

val prog8 = parse_prg("{gn(m0) := m; fn(gn(n)) := n0} \\||s fn(n + 1) := m1")

/**
 * Only prog6a is run; the other programs are parsed but not processed.
 */
val progs = List(prog6a) 


progs.foreach(prog =>   {
  System.out.println("Program = " + pp(prog))

  val fs = prog.asgv
  // forbs starts with all of the program's variables and pats with its variables.
  var forbs = prog.allvars
  var pats = prog.vars
  val fs_fargs_map : scala.collection.mutable.HashMap[kiv.expr.Xov, List[kiv.expr.Xov]] = new scala.collection.mutable.HashMap
  fs.foreach( f => {
     // A function of sort type gets no argument variables, otherwise one fresh variable per
     // argument type, e.g. one list variable for f : list -> list; each batch joins forbs and pats
     // so later ones differ.
     val tys = if (f.typ.sortp) List() else f.typ.typelist
     val newvs : List[kiv.expr.Xov] = kiv.expr.Variables.get_new_vars_for_types(tys, tys.map( x => false), spvars, forbs, true)
     forbs = newvs:::forbs
     pats = newvs:::pats
     fs_fargs_map += (f -> newvs)
    }
  )

  // A separate instance for con and for rel keeps the names one allocates out of the other's
  // starting lists.
  val confma = new ClashfreeRule(pats, forbs, spvars, fs_fargs_map).con(prog, fs_fargs_map)
  System.out.println("con = " + pp(confma))
  System.out.println()

  // The post-state of each assigned function is named by its primed variable, e.g. f becomes f'.
  val relfma = new ClashfreeRule(pats, forbs, spvars, fs_fargs_map).rel(prog, fs, fs.map(mkprimedxov), fs_fargs_map)
  System.out.println("rel = " + pp(relfma))
  System.out.println()

}
)

}
}
