package kiv.parser

import beaver.{Parser, Symbol}
import kiv.expr.Type
import kiv.util.{Parsererror, StringFct}

/**
 * The LALR parser of the grammar src/main/beaver/Kiv.grammar. Beaver's generator makes its tables
 * at build time (the resources GeneratedParser.spec and GeneratedParser.terminals, the codes the
 * tables give to the terminals and goals); the reduce action of each production is the action of
 * the same number below, building the pre-forms through the ParserActions of p.
 */
class GeneratedParser(lexer: Lexer, p: Parse) extends Parser(GeneratedParser.PARSING_TABLES) {

  /** The values of the right-hand side of a production, counted from 1. */
  private final class Vals(args: Array[Symbol], offset: Int) {
    def apply[T](i: Int): T = args(offset + i).value.asInstanceOf[T]
    def sl(i: Int): StringAndLocation = apply[StringAndLocation](i)
    def loc(i: Int): Location = sl(i).loc
  }

  private def act(f: Vals => Any): beaver.Action = new beaver.Action {
    def reduce(args: Array[Symbol], offset: Int): Symbol = new Symbol(f(new Vals(args, offset)).asInstanceOf[AnyRef])
  }

  /** The action of an alternative goal: its value follows the goal's marker. */
  private val RETURN2: beaver.Action = new beaver.Action {
    def reduce(args: Array[Symbol], offset: Int): Symbol = args(offset + 2)
  }

  /** What the actions do beyond a single call of ParserActions. */
  private object p_ {
    def op(sl: StringAndLocation, prio: Int): PreOp = p.mk_op(StringFct.mksym(sl.str), Some(sl.loc), Some(prio))

    def infix(v: Vals, prio: Int): PreExpr = p.mk_infixap(v[PreExpr](1), op(v.sl(2), prio), v[PreExpr](3))

    def tupletype(types: List[PreType]): PreType = PreType.mkpretupty(types)

    /** An expression on its own: typed (with the type asked for, if any), its expression in resexpr. */
    def topexpr(pe: PreExpr): PreExpr = {
      p.inferPoly match {
        case Some(ty) => p.tinfer_giventype(pe, ty)
        case None => p.tinfer_expr(pe)
      }
      pe
    }

    def toppatexpr(pe: PreExpr): PreExpr = {
      p.inferPoly match {
        case Some(ty) =>
          val (env, substList) = p.inferExprOfType(pe, ty)
          p.makePatExpr(env, substList, pe)
        case None => p.tinfer_patexpr(pe)
      }
      pe
    }

    def topsequent(seq: (List[PreExpr], List[PreExpr])): PreSeq = p.tinfersequent(seq._1, seq._2)

    def toppatsequent(seq: (List[PreExpr], List[PreExpr])): kiv.mvmatch.PatSeq =
      p.tinferpatsequent(new PreFl1(seq._1), new PreFl1(seq._2))

    def theorem(name: StringAndLocation, seq: (List[PreExpr], List[PreExpr]), usedfors: List[StringAndLocation],
                comment: Option[StringAndLocation]): PreTheorem =
      p.mk_preseqtheorem(name, topsequent(seq), usedfors, Nil,
        comment.getOrElse(StringAndLocation("", ZeroLocation)), Nil, Nil)

    def unsupported(what: String, loc: Location): Nothing =
      throw Parsererror(List("The parser does not read " + what + " yet"), loc)
  }

  private val actions: Array[beaver.Action] = Array(
    // [0] $goal = start
    beaver.RETURN,
    // [1] $goal = $goal_other goal_other
    RETURN2,
    // [2] $goal = $goal_exprlist goal_exprlist
    RETURN2,
    // [3] $goal = $goal_patprog goal_patprog
    RETURN2,
    // [4] $goal = $goal_exception_specification goal_exception_specification
    RETURN2,
    // [5] $goal = $goal_sequents_file goal_sequents_file
    RETURN2,
    // [6] $goal = $goal_prepatterns_file goal_prepatterns_file
    RETURN2,
    // [7] $goal = $goal_specification_file goal_specification_file
    RETURN2,
    // [8] start = goal_other
    beaver.RETURN,
    // [9] goal_other = expr
    act(v => p_.topexpr(v[PreExpr](1))),
    // [10] goal_other = sequent
    act(v => p_.topsequent(v[(List[PreExpr], List[PreExpr])](1))),
    // [11] goal_other = T_PATTERN T_DOPPELPUNKT expr
    act(v => p_.toppatexpr(v[PreExpr](3))),
    // [12] goal_other = T_PATTERN T_DOPPELPUNKT sequent
    act(v => p_.toppatsequent(v[(List[PreExpr], List[PreExpr])](3))),
    // [13] goal_other = progc
    act(v => p.tinfer_prog(v[PreProg](1))),
    // [14] goal_exprlist = exprs
    act(v => p.tinfertoplist(v[List[PreExpr]](1))),
    // [15] goal_patprog = T_PATTERN T_DOPPELPUNKT prog
    act(v => p.tinfer_patprog(v[PreProg](3))),
    // [16] goal_exception_specification = excspecs
    act(v => v[List[PreExceptionSpecification]](1)),
    // [17] goal_sequents_file = T_LEMMAS theorems
    act(v => PreTheoremList(v.sl(1), v[List[PreTheorem]](2))),
    // [18] goal_sequents_file = T_LEMMAS
    act(v => PreTheoremList(v.sl(1), Nil)),
    // [19] goal_prepatterns_file = T_PATTERNS
    act(v => p_.unsupported("pattern files", v.loc(1))),
    // [20] goal_specification_file = T_SPECIFICATION
    act(v => p_.unsupported("specifications", v.loc(1))),
    // [21] sequent = T_SEQUENT
    act(v => (Nil, Nil)),
    // [22] sequent = exprs T_SEQUENT
    act(v => (v[List[PreExpr]](1), Nil)),
    // [23] sequent = T_SEQUENT exprs
    act(v => (Nil, v[List[PreExpr]](2))),
    // [24] sequent = exprs T_SEQUENT exprs
    act(v => (v[List[PreExpr]](1), v[List[PreExpr]](3))),
    // [25] theorems = theorem
    act(v => List(v[PreTheorem](1))),
    // [26] theorems = theorems theorem
    act(v => v[List[PreTheorem]](1) :+ v[PreTheorem](2)),
    // [27] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT
    act(v => p_.theorem(v.sl(1), v[(List[PreExpr], List[PreExpr])](3), Nil, None)),
    // [28] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT T_COMMENT
    act(v => p_.theorem(v.sl(1), v[(List[PreExpr], List[PreExpr])](3), Nil, Some(v.sl(5)))),
    // [29] name = T_XOV
    beaver.RETURN,
    // [30] name = T_SORT_XOV
    beaver.RETURN,
    // [31] name = T_XOV_SYM
    beaver.RETURN,
    // [32] name = T_FCT
    beaver.RETURN,
    // [33] name = T_SORT
    beaver.RETURN,
    // [34] excspecs = excspec
    act(v => List(v[PreExceptionSpecification](1))),
    // [35] excspecs = excspecs T_KOMMA excspec
    act(v => v[List[PreExceptionSpecification]](1) :+ v[PreExceptionSpecification](3)),
    // [36] excspec = fcttok T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_op(v.sl(1)), v[PreExpr](3))),
    // [37] excspec = T_DEFAULT T_DOPPELPUNKT expr
    act(v => PreDefaultExceptionSpecification(v[PreExpr](3))),
    // [38] exprs = expr
    act(v => List(v[PreExpr](1))),
    // [39] exprs = exprs T_KOMMA expr
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [40] expr = T_ALL vl T_PUNKT expr
    act(v => PreAll(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [41] expr = T_EX vl T_PUNKT expr
    act(v => PreEx(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [42] expr = T_LAMBDA vl T_PUNKT expr
    act(v => PreLambda(v[PreVl](2), v[PreExpr](4))(v.loc(1))),
    // [43] expr = T_PRAEFIXPRD expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [44] expr = T_PRAEFIXFCT expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [45] expr = T_ALWAYS expr
    act(v => PreAlw(v.loc(1), v[PreExpr](2))),
    // [46] expr = T_EVENTUALLY expr
    act(v => PreEv(v.loc(1), v[PreExpr](2))),
    // [47] expr = T_SNX expr
    act(v => PreSnx(v.loc(1), v[PreExpr](2))),
    // [48] expr = T_WNX expr
    act(v => PreWnx(v.loc(1), v[PreExpr](2))),
    // [49] expr = T_PALL expr
    act(v => PrePall(v.loc(1), v[PreExpr](2))),
    // [50] expr = T_PEX expr
    act(v => PrePex(v.loc(1), v[PreExpr](2))),
    // [51] expr = expr T_UNTIL expr
    act(v => PreUntil(v[PreExpr](1), v[PreExpr](3))),
    // [52] expr = expr T_UNLESS expr
    act(v => PreUnless(v[PreExpr](1), v[PreExpr](3))),
    // [53] expr = expr T_SUSTAINS expr
    act(v => PreSustains(v[PreExpr](1), v[PreExpr](3))),
    // [54] expr = expr T_GLEICH expr
    act(v => p.mk_infixap(v[PreExpr](1), p.mk_op(v.sl(2)), v[PreExpr](3))),
    // [55] expr = expr T_INFIXFCTL1 expr
    act(v => p_.infix(v, -1)),
    // [56] expr = expr T_INFIXFCTR1 expr
    act(v => p_.infix(v, 1)),
    // [57] expr = expr T_INFIXFCTL2 expr
    act(v => p_.infix(v, -2)),
    // [58] expr = expr T_INFIXFCTR2 expr
    act(v => p_.infix(v, 2)),
    // [59] expr = expr T_INFIXFCTL3 expr
    act(v => p_.infix(v, -3)),
    // [60] expr = expr T_INFIXFCTR3 expr
    act(v => p_.infix(v, 3)),
    // [61] expr = expr T_INFIXFCTL4 expr
    act(v => p_.infix(v, -4)),
    // [62] expr = expr T_INFIXFCTR4 expr
    act(v => p_.infix(v, 4)),
    // [63] expr = expr T_INFIXFCTL5 expr
    act(v => p_.infix(v, -5)),
    // [64] expr = expr T_INFIXFCTR5 expr
    act(v => p_.infix(v, 5)),
    // [65] expr = expr T_INFIXFCTL6 expr
    act(v => p_.infix(v, -6)),
    // [66] expr = expr T_INFIXFCTR6 expr
    act(v => p_.infix(v, 6)),
    // [67] expr = expr T_INFIXFCTL7 expr
    act(v => p_.infix(v, -7)),
    // [68] expr = expr T_INFIXFCTR7 expr
    act(v => p_.infix(v, 7)),
    // [69] expr = expr T_INFIXFCTL8 expr
    act(v => p_.infix(v, -8)),
    // [70] expr = expr T_INFIXFCTR8 expr
    act(v => p_.infix(v, 8)),
    // [71] expr = expr T_INFIXFCTL9 expr
    act(v => p_.infix(v, -9)),
    // [72] expr = expr T_INFIXFCTR9 expr
    act(v => p_.infix(v, 9)),
    // [73] expr = expr T_INFIXFCTL10 expr
    act(v => p_.infix(v, -10)),
    // [74] expr = expr T_INFIXFCTR10 expr
    act(v => p_.infix(v, 10)),
    // [75] expr = expr T_INFIXFCTL11 expr
    act(v => p_.infix(v, -11)),
    // [76] expr = expr T_INFIXFCTR11 expr
    act(v => p_.infix(v, 11)),
    // [77] expr = expr T_INFIXFCTL12 expr
    act(v => p_.infix(v, -12)),
    // [78] expr = expr T_INFIXFCTR12 expr
    act(v => p_.infix(v, 12)),
    // [79] expr = expr T_INFIXFCTL13 expr
    act(v => p_.infix(v, -13)),
    // [80] expr = expr T_INFIXFCTR13 expr
    act(v => p_.infix(v, 13)),
    // [81] expr = expr T_INFIXFCTL14 expr
    act(v => p_.infix(v, -14)),
    // [82] expr = expr T_INFIXFCTR14 expr
    act(v => p_.infix(v, 14)),
    // [83] expr = expr T_INFIXFCTL15 expr
    act(v => p_.infix(v, -15)),
    // [84] expr = expr T_INFIXFCTR15 expr
    act(v => p_.infix(v, 15)),
    // [85] expr = expr postfixtok
    act(v => p.make_patap(p_.op(v.sl(2), 1), List(v[PreExpr](1)))),
    // [86] expr = expr T_PUNKT methodtok
    act(v => p.make_patap(p_.op(v.sl(3), 16), List(v[PreExpr](1)))),
    // [87] expr = expr T_PUNKT methodtok T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(p_.op(v.sl(3), 16), v[PreExpr](1) :: v[List[PreExpr]](5))),
    // [88] expr = atom
    beaver.RETURN,
    // [89] atom = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [90] atom = T_PRIMEDXOV
    act(v => p.mk_primedxov(v.sl(1))),
    // [91] atom = T_PRIMED_XOV_SYM
    act(v => p.mk_primedpolyxov(v.sl(1))),
    // [92] atom = fcttok
    act(v => p_.op(v.sl(1), 0)),
    // [93] atom = atom T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(v[PreExpr](1), v[List[PreExpr]](3))),
    // [94] atom = T_NUMNAT
    act(v => p.mk_numnat(BigInt(v.sl(1).str), None, v.loc(1))),
    // [95] atom = T_NUMSTRING
    act(v => p.mk_numstring(v.sl(1))),
    // [96] atom = T_LASTSTEP
    act(v => PreLaststep(v.loc(1))),
    // [97] atom = T_BLOCKED
    act(v => PreBlocked(v.loc(1))),
    // [98] atom = T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.mkpretup(v[List[PreExpr]](2))),
    // [99] atom = T_KLAMMER_AUF expr T_ITE expr T_STRICHPUNKT expr T_KLAMMER_ZU
    act(v => p.mk_ite(v[PreExpr](2), v[PreExpr](4), v[PreExpr](6))),
    // [100] atom = T_ECKIG_AUF prog T_ECKIG_ZU modfma
    act(v => PreBox(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [101] atom = T_DIA_AUF prog T_DIA_ZU modfma
    act(v => PreDia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [102] atom = T_SDIA_AUF prog T_SDIA_ZU modfma
    act(v => PreSdia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [103] modfma = atom
    act(v => (v[PreExpr](1), PreEsl1(Nil))),
    // [104] modfma = T_PRAEFIXPRD atom
    act(v => (p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2))), PreEsl1(Nil))),
    // [105] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEsl1(v[List[PreExceptionSpecification]](4)))),
    // [106] progc = prog1 T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [107] progc = prog1
    beaver.RETURN,
    // [108] prog = prog1
    beaver.RETURN,
    // [109] prog = prog1 T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [110] prog1 = T_SKIP
    act(v => PreSkip(v.sl(1))),
    // [111] prog1 = T_ABORT
    act(v => PreAbort(v.sl(1))),
    // [112] prog1 = asgs
    act(v => PreParasg1(v[List[PreAssign]](1))),
    // [113] prog1 = T_LGESCHW prog T_RGESCHW
    act(v => v[PreProg](2)),
    // [114] prog1 = T_IF expr T_THEN prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [115] prog1 = T_IF expr T_THEN prog1 T_ELSE prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [116] prog1 = T_WHILE expr T_DO prog1
    act(v => PreWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [117] prog1 = T_LOOP prog1 T_TIMES expr
    act(v => PreLoop(v.sl(1), v[PreProg](2), v.sl(3), v[PreExpr](4))),
    // [118] prog1 = T_LET vdecls T_IN prog1
    act(v => PreLet(v.sl(1), PreVdl1(v[List[PreVdecl]](2)), v.sl(3), v[PreProg](4))),
    // [119] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [120] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [121] prog1 = T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(1))), v[PreApl](3))),
    // [122] apl = 
    act(v => PreApl(Nil, Nil, Nil)),
    // [123] apl = exprs
    act(v => PreApl(v[List[PreExpr]](1), Nil, Nil)),
    // [124] apl = optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), Nil)),
    // [125] apl = optexprs T_STRICHPUNKT optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5))),
    // [126] optexprs = 
    act(v => Nil),
    // [127] optexprs = exprs
    beaver.RETURN,
    // [128] asgs = asg
    act(v => List(v[PreAssign](1))),
    // [129] asgs = asgs T_KOMMA asg
    act(v => v[List[PreAssign]](1) :+ v[PreAssign](3)),
    // [130] asg = expr T_ASSIGN expr
    act(v => PreAsg(v[PreExpr](1), v[PreExpr](3))),
    // [131] asg = expr T_ASSIGN_RANDOM
    act(v => PreRasg(v[PreExpr](1), v.loc(2))),
    // [132] vdecls = vdecl
    act(v => List(v[PreVdecl](1))),
    // [133] vdecls = vdecls T_KOMMA vdecl
    act(v => v[List[PreVdecl]](1) :+ v[PreVdecl](3)),
    // [134] vdecl = vlelem T_GLEICH expr
    act(v => PreVardecl(v[PreExpr](1), v[PreExpr](3))),
    // [135] vdecl = vlelem T_GLEICH_RANDOM
    act(v => PreRvardecl(v[PreExpr](1))),
    // [136] vl = vlelems
    act(v => PreVl1(v[List[PreExpr]](1))),
    // [137] vlelems = vlelem
    act(v => List(v[PreExpr](1))),
    // [138] vlelems = vlelems T_KOMMA vlelem
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [139] vlelem = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [140] vlelem = xovtok T_DOPPELPUNKT type
    act(v => p.mkparsedprexov(v.sl(1), Some(v[PreType](3)))),
    // [141] vlelem = T_XOV_SYM T_DOPPELPUNKT type
    act(v => p.newprexov(v.sl(1), Some(v[PreType](3)))),
    // [142] xovtok = T_XOV
    beaver.RETURN,
    // [143] xovtok = T_SORT_XOV
    beaver.RETURN,
    // [144] xovtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [145] xovtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [146] xovtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [147] xovtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [148] fcttok = T_FCT
    beaver.RETURN,
    // [149] fcttok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [150] fcttok = T_FCT_METHODFCT
    beaver.RETURN,
    // [151] fcttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [152] fcttok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [153] postfixtok = T_POSTFIXFCT
    beaver.RETURN,
    // [154] postfixtok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [155] postfixtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [156] postfixtok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [157] postfixtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [158] postfixtok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [159] methodtok = T_METHODFCT
    beaver.RETURN,
    // [160] methodtok = T_SORT_METHODFCT
    beaver.RETURN,
    // [161] methodtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [162] methodtok = T_FCT_METHODFCT
    beaver.RETURN,
    // [163] methodtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [164] methodtok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [165] type = prodtype
    act(v => p_.tupletype(v[List[PreType]](1))),
    // [166] type = prodtype T_IMPL type
    act(v => PreFuntype(v[List[PreType]](1), v[PreType](3))),
    // [167] prodtype = atype
    act(v => List(v[PreType](1))),
    // [168] prodtype = prodtype T_KREUZ atype
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [169] atype = sorttok
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [170] atype = sorttok T_KLAMMER_AUF types T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [171] atype = T_KLAMMER_AUF type T_KLAMMER_ZU
    act(v => v[PreType](2)),
    // [172] types = type
    act(v => List(v[PreType](1))),
    // [173] types = types T_KOMMA type
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [174] sorttok = T_SORT
    beaver.RETURN,
    // [175] sorttok = T_SORT_XOV
    beaver.RETURN,
    // [176] sorttok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [177] sorttok = T_SORT_METHODFCT
    beaver.RETURN,
    // [178] sorttok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [179] sorttok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [180] sorttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [181] sorttok = T_SORT_FCT_METHODFCT
    beaver.RETURN
  )

  // the actions must be those of the tables' productions, one each
  if (actions.length != ~accept_action_id)
    throw new IllegalStateException("GeneratedParser: " + actions.length + " actions for " + ~accept_action_id + " productions")

  report = new Parser.Events {
    override def syntaxError(token: Symbol): Unit = {
      val loc = token match {
        case t: Terminal => Location(t.getLine, t.getColumn, t.getPosition, t.getLength)
        case _ => lexer.location
      }
      val text = token.value match {
        case StringAndLocation(str, _) if str.nonEmpty => "\"" + str + "\""
        case _ => "end of input"
      }
      throw Parsererror(List("Syntax error: unexpected " + text), loc)
    }
  }

  protected def invokeReduceAction(rule_num: Int, offset: Int): Symbol = actions(rule_num).reduce(_symbols, offset)
}

object GeneratedParser {
  /**
   * Built once on first access of this object and shared thereafter.
   */
  val PARSING_TABLES = new _root_.beaver.ParsingTables(classOf[GeneratedParser])

  /** The codes the tables give to the terminals and goals, by name. */
  private val tablecodes: Map[String, Short] = {
    val props = new java.util.Properties
    val in = classOf[GeneratedParser].getResourceAsStream("GeneratedParser.terminals")
    if (in == null) throw new IllegalStateException("parser terminals not found")
    try props.load(in) finally in.close()
    props.stringPropertyNames.toArray(Array[String]()).map(n => n -> props.getProperty(n).trim.toShort).toMap
  }

  /** For each code of Terminals, the code of the same terminal in the tables (-1 if they have none). */
  private val tableids: Map[Short, Short] =
    Terminals.NAMES.toList.map(name =>
      Terminals.getClass.getMethod(name).invoke(Terminals).asInstanceOf[Short] -> tablecodes.getOrElse(name, (-1).toShort)).toMap

  def tableid(code: Short): Short = tableids.getOrElse(code, (-1).toShort)

  /** The goals to pass to parse, besides the main goal. */
  object AltGoals {
    val goal_other: Short = tablecodes("goal_other")
    val goal_exprlist: Short = tablecodes("goal_exprlist")
    val goal_patprog: Short = tablecodes("goal_patprog")
    val goal_exception_specification: Short = tablecodes("goal_exception_specification")
    val goal_sequents_file: Short = tablecodes("goal_sequents_file")
    val goal_prepatterns_file: Short = tablecodes("goal_prepatterns_file")
    val goal_specification_file: Short = tablecodes("goal_specification_file")
  }
}
