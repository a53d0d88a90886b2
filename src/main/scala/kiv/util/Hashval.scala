/*
 * Keeps a fixed set of named tag values, each one a Hashval that wraps a short text string for one
 * syntactic construct. The object Hashval holds the constants in groups: plain program constructs,
 * three copies of the program constructs whose strings start with "VL: ", "RGB: " or "RGD: ", and
 * a last group for formula operators and temporal connectives. The case class at the end is the
 * value type. It carries nothing but its string, so the string is the only thing that tells two
 * constants apart. Callers read these vals and never build new ones here.
 */
package kiv.util

import kiv.expr.LazyHashCode

/**
 * The vals of a Scala object are set up in declaration order the first time the object is touched.
 * Each one is an immutable case class instance, so no constant depends on another and the order of
 * the groups can change freely.
 */
object Hashval {

/**
 * Stands apart from the program groups below, and no prefixed copy of it exists in any family
 * here.
 */
val hashval_pap = Hashval("PAp")

val hashval_none = Hashval("")

  // Plain program constructs. The VL, RGB and RGD groups below repeat most of these strings behind
  // their own prefix, so a tag from one family never shares its text with the matching plain tag.
  val hashval_parasg = Hashval(":=")
  val hashval_comp = Hashval(";")
  val hashval_if = Hashval("if then else")
  val hashval_itlif = Hashval("if* then else")
  val hashval_while = Hashval("while do")
  val hashval_loop = Hashval("loop")
  val hashval_when = Hashval("when")
  val hashval_itlwhile = Hashval("while* do")
  val hashval_call = Hashval("#( ; )")
  val hashval_bcall = Hashval("#( ; ) bound")
  val hashval_let = Hashval("let in")
  val hashval_itllet = Hashval("let* in")
  val hashval_matchprog = Hashval("match")
  val hashval_choose = Hashval("choose with in")
  val hashval_itlchoose = Hashval("choose* with in")
  val hashval_fullchoose = Hashval("choose with in ifnone")
  val hashval_fullitlchoose = Hashval("choose* with in ifnone")

  // The three forall forms differ only in the "||" or "||nf" marker, which keeps the plain, the
  // "||" and the "||nf" variants distinct.
  val hashval_forall = Hashval("forall with do")
  val hashval_forall_fair = Hashval("forall|| with do")
  val hashval_forall_nfair = Hashval("forall||nf with do")

val hashval_skip = Hashval("skip")
val hashval_abort = Hashval("abort")
val hashval_pblocked = Hashval("pblocked")
  // Parallel operators. The "<" or ">" shows which side the marker is on, and "b" and "nf" are
  // extra suffixes. The ten strings are all different: for example "<||b" and "<||nfb" differ in
  // the "nf" part.
  val hashval_ipar = Hashval("||")
  val hashval_iparl = Hashval("<||")
  val hashval_iparr = Hashval("||>")
  val hashval_iparlb = Hashval("<||b")
  val hashval_iparrb = Hashval("||b>")
  val hashval_nfipar = Hashval("||nf")
  val hashval_nfiparl = Hashval("<||nf")
  val hashval_nfiparr = Hashval("||nf>")
  val hashval_nfiparlb = Hashval("<||nfb")
  val hashval_nfiparrb = Hashval("||nfb>")

  // Three further parallel forms are told apart by their last letter alone: "||s", "||a" and
  // "||r".
  val hashval_spar = Hashval("||s")
  val hashval_apar = Hashval("||a")
  val hashval_rpar = Hashval("||r")
  val hashval_await = Hashval("await")
  val hashval_por = Hashval("OR")
  val hashval_itlpor = Hashval("OR*")
val hashval_atomic = Hashval("atomic")
val hashval_return = Hashval("return")
val hashval_annotated = Hashval("annotated")
val hashval_labeled = Hashval("labeled")
val hashval_pstar = Hashval("pstar")

  // The VL family opens with "an exprprog", and the plain group has no such entry; the plain
  // string "an exprprog" only appears later among the formula tags. Every string here starts with
  // "VL: ", so it cannot equal any plain or RGB/RGD string.
  val hashval_vl_exprprog = Hashval("VL: an exprprog")
  val hashval_vl_parasg = Hashval("VL: :=")
  val hashval_vl_comp = Hashval("VL: ;")
  val hashval_vl_if = Hashval("VL: if then else")
  val hashval_vl_itlif = Hashval("VL: if* then else")
  val hashval_vl_while = Hashval("VL: while do")
  val hashval_vl_itlwhile = Hashval("VL: while* do")
  val hashval_vl_call = Hashval("VL: #( ; )")
  val hashval_vl_bcall = Hashval("VL: #( ; ) bound")
  val hashval_vl_let = Hashval("VL: let in")
  val hashval_vl_itllet = Hashval("VL: let* in")
  val hashval_vl_choose = Hashval("VL: choose with in")
  val hashval_vl_itlchoose = Hashval("VL: choose* with in")
  val hashval_vl_fullchoose = Hashval("VL: choose with in ifnone")
  val hashval_vl_fullitlchoose = Hashval("VL: choose* with in ifnone")
val hashval_vl_skip = Hashval("VL: skip")
val hashval_vl_abort = Hashval("VL: abort")
val hashval_vl_pblocked = Hashval("VL: pblocked")
  val hashval_vl_ipar = Hashval("VL: ||")
  val hashval_vl_iparl = Hashval("VL: <||")
  val hashval_vl_iparr = Hashval("VL: ||>")
  val hashval_vl_iparlb = Hashval("VL: <||b")
  val hashval_vl_iparrb = Hashval("VL: ||b>")
  val hashval_vl_nfipar = Hashval("VL: ||nf")
  val hashval_vl_nfiparl = Hashval("VL: <||nf")
  val hashval_vl_nfiparr = Hashval("VL: ||nf>")
  val hashval_vl_nfiparlb = Hashval("VL: <||nfb")
  val hashval_vl_nfiparrb = Hashval("VL: ||nfb>")

  val hashval_vl_spar = Hashval("VL: ||s")
  val hashval_vl_apar = Hashval("VL: ||a")
  val hashval_vl_rpar = Hashval("VL: ||r")
  val hashval_vl_await = Hashval("VL: await")
  val hashval_vl_por = Hashval("VL: OR")
  val hashval_vl_itlpor = Hashval("VL: OR*")
val hashval_vl_atomic = Hashval("VL: atomic")
/**
 * The string here is "VL: :-", while the next-door val hashval_vl_labeled uses "VL: labeled".
 * These are two separate tags whose names differ only in spelling, so pick the one whose string
 * you need.
 */
val hashval_vl_labelled = Hashval("VL: :-")
val hashval_vl_pstar = Hashval("VL: pstar")
/**
 * Throw and try exist as prefixed program tags in the VL, RGB and RGD families. Their unprefixed
 * forms "throw" and "try catch" sit in the formula group further down.
 */
val hashval_vl_throw = Hashval("VL: throw")
val hashval_vl_try = Hashval("VL: try catch")

val hashval_vl_forall_fair = Hashval("VL: forall|| with do")
val hashval_vl_forall_nfair = Hashval("VL: forall||nf with do")

val hashval_vl_when = Hashval("VL: when")

val hashval_vl_return = Hashval("VL: return")

val hashval_vl_annotated = Hashval("VL: annotated")
val hashval_vl_labeled = Hashval("VL: labeled")

  // The RGB family mirrors the VL one with the prefix "RGB: ". Apart from "VL: :-", it has a
  // counterpart for every VL string.
  val hashval_rgb_exprprog = Hashval("RGB: an exprprog")
  val hashval_rgb_parasg = Hashval("RGB: :=")
  val hashval_rgb_comp = Hashval("RGB: ;")
  val hashval_rgb_if = Hashval("RGB: if then else")
  val hashval_rgb_itlif = Hashval("RGB: if* then else")
  val hashval_rgb_while = Hashval("RGB: while do")
  val hashval_rgb_itlwhile = Hashval("RGB: while* do")
  val hashval_rgb_call = Hashval("RGB: #( ; )")
  val hashval_rgb_bcall = Hashval("RGB: #( ; ) bound")
  val hashval_rgb_let = Hashval("RGB: let in")
  val hashval_rgb_itllet = Hashval("RGB: let* in")
  val hashval_rgb_choose = Hashval("RGB: choose with in")
  val hashval_rgb_itlchoose = Hashval("RGB: choose* with in")
  val hashval_rgb_fullchoose = Hashval("RGB: choose with in ifnone")
  val hashval_rgb_fullitlchoose = Hashval("RGB: choose* with in ifnone")
val hashval_rgb_skip = Hashval("RGB: skip")
val hashval_rgb_abort = Hashval("RGB: abort")
val hashval_rgb_pblocked = Hashval("RGB: pblocked")
  val hashval_rgb_ipar = Hashval("RGB: ||")
  val hashval_rgb_iparl = Hashval("RGB: <||")
  val hashval_rgb_iparr = Hashval("RGB: ||>")
  val hashval_rgb_iparlb = Hashval("RGB: <||b")
  val hashval_rgb_iparrb = Hashval("RGB: ||b>")
  val hashval_rgb_nfipar = Hashval("RGB: ||nf")
  val hashval_rgb_nfiparl = Hashval("RGB: <||nf")
  val hashval_rgb_nfiparr = Hashval("RGB: ||nf>")
  val hashval_rgb_nfiparlb = Hashval("RGB: <||nfb")
  val hashval_rgb_nfiparrb = Hashval("RGB: ||nfb>")

  val hashval_rgb_spar = Hashval("RGB: ||s")
  val hashval_rgb_apar = Hashval("RGB: ||a")
  val hashval_rgb_rpar = Hashval("RGB: ||r")
  val hashval_rgb_await = Hashval("RGB: await")
  val hashval_rgb_por = Hashval("RGB: OR")
  val hashval_rgb_itlpor = Hashval("RGB: OR*")
val hashval_rgb_atomic = Hashval("RGB: atomic")
val hashval_rgb_pstar = Hashval("RGB: pstar")
val hashval_rgb_throw = Hashval("RGB: throw")
val hashval_rgb_try = Hashval("RGB: try catch")

val hashval_rgb_forall_fair = Hashval("RGB: forall|| with do")
val hashval_rgb_forall_nfair = Hashval("RGB: forall||nf with do")

val hashval_rgb_when = Hashval("RGB: when")

val hashval_rgb_return = Hashval("RGB: return")



val hashval_rgb_annotated = Hashval("RGB: annotated")
val hashval_rgb_labeled = Hashval("RGB: labeled")


  // The RGD family has the same set of suffixes as the RGB family, each one behind "RGD: ".
  val hashval_rgd_exprprog = Hashval("RGD: an exprprog")
  val hashval_rgd_parasg = Hashval("RGD: :=")
  val hashval_rgd_comp = Hashval("RGD: ;")
  val hashval_rgd_if = Hashval("RGD: if then else")
  val hashval_rgd_itlif = Hashval("RGD: if* then else")
  val hashval_rgd_while = Hashval("RGD: while do")
  val hashval_rgd_itlwhile = Hashval("RGD: while* do")
  val hashval_rgd_call = Hashval("RGD: #( ; )")
  val hashval_rgd_bcall = Hashval("RGD: #( ; ) bound")
  val hashval_rgd_let = Hashval("RGD: let in")
  val hashval_rgd_itllet = Hashval("RGD: let* in")
  val hashval_rgd_choose = Hashval("RGD: choose with in")
  val hashval_rgd_itlchoose = Hashval("RGD: choose* with in")
  val hashval_rgd_fullchoose = Hashval("RGD: choose with in ifnone")
  val hashval_rgd_fullitlchoose = Hashval("RGD: choose* with in ifnone")

val hashval_rgd_skip = Hashval("RGD: skip")
val hashval_rgd_abort = Hashval("RGD: abort")
val hashval_rgd_pblocked = Hashval("RGD: pblocked")
  val hashval_rgd_ipar = Hashval("RGD: ||")
  val hashval_rgd_iparl = Hashval("RGD: <||")
  val hashval_rgd_iparr = Hashval("RGD: ||>")
  val hashval_rgd_iparlb = Hashval("RGD: <||b")
  val hashval_rgd_iparrb = Hashval("RGD: ||b>")
  val hashval_rgd_nfipar = Hashval("RGD: ||nf")
  val hashval_rgd_nfiparl = Hashval("RGD: <||nf")
  val hashval_rgd_nfiparr = Hashval("RGD: ||nf>")
  val hashval_rgd_nfiparlb = Hashval("RGD: <||nfb")
  val hashval_rgd_nfiparrb = Hashval("RGD: ||nfb>")

  val hashval_rgd_spar = Hashval("RGD: ||s")
  val hashval_rgd_apar = Hashval("RGD: ||a")
  val hashval_rgd_rpar = Hashval("RGD: ||r")
  val hashval_rgd_await = Hashval("RGD: await")
  val hashval_rgd_por = Hashval("RGD: OR")
  val hashval_rgd_itlpor = Hashval("RGD: OR*")
val hashval_rgd_atomic = Hashval("RGD: atomic")
val hashval_rgd_pstar = Hashval("RGD: pstar")
val hashval_rgd_throw = Hashval("RGD: throw")
val hashval_rgd_try = Hashval("RGD: try catch")

val hashval_rgd_forall_fair = Hashval("RGD: forall|| with do")
val hashval_rgd_forall_nfair = Hashval("RGD: forall||nf with do")

val hashval_rgd_when = Hashval("RGD: when")

val hashval_rgd_return = Hashval("RGD: return")

val hashval_rgd_annotated = Hashval("RGD: annotated")

val hashval_rgd_labeled = Hashval("RGD: labeled")

/**
 * Formula and temporal tags. These strings have no prefix, so each must differ from every plain
 * program string above. For example, "last" and "lastexc" are distinct strings even though one is
 * the start of the other.
 */
val hashval_true = Hashval("true")
val hashval_false = Hashval("false")
val hashval_not = Hashval("not")
val hashval_con = Hashval("and")
/**
 * "or" here and "OR" (hashval_por) differ only in case. String comparison in Scala is
 * case-sensitive, so they are two distinct tags.
 */
val hashval_dis = Hashval("or")
val hashval_imp = Hashval("->")
val hashval_equiv = Hashval("<->")
val hashval_all = Hashval("all")
val hashval_ex = Hashval("ex")
val hashval_dia = Hashval("< >")
val hashval_box = Hashval("[ ]")
  val hashval_sdia = Hashval("<| |>")
val hashval_last = Hashval("last")
val hashval_lastexc = Hashval("lastexc")
/**
 * In Scala source, \' is the escape for a single quote. The stored string is therefore the four
 * characters [ ' ] and matches the double-quote form on hashval_dprime in shape.
 */
val hashval_prime = Hashval("[\']")

val hashval_dprime = Hashval("['']")
/**
 * "\\G" is a Scala escape that stores the two characters backslash and G. The same holds for \F,
 * \X, \W, \A and \E below.
 */
val hashval_alw = Hashval("\\G")
val hashval_ev = Hashval("\\F")
val hashval_until = Hashval("until")
val hashval_unless = Hashval("unless")
val hashval_sustains = Hashval("sustains") 
val hashval_snx = Hashval("\\X")
val hashval_wnx = Hashval("\\W")
val hashval_pall = Hashval("\\A")
val hashval_pex = Hashval("\\E")
/**
 * These tags add "RG" after the plain box and diamond strings "[ ]" and "< >", so they stay
 * separate from hashval_box and hashval_dia.
 */
val hashval_rgbox = Hashval("[ ]RG")
val hashval_rgdia = Hashval("< >RG")
val hashval_exx = Hashval("extl")
val hashval_tlprefix = Hashval("tlprefix")
val hashval_star = Hashval("star")
/**
 * This is the unprefixed "an exprprog" string. The VL, RGB and RGD versions carry their family
 * prefix in front of it.
 */
val hashval_exprprog = Hashval("an exprprog")
val hashval_try = Hashval("try catch")
val hashval_throw = Hashval("throw")
val hashval_blocked = Hashval("blocked")

val hashval_tldnf = Hashval("tl-dnf")
val hashval_tlcnf = Hashval("tl-cnf")

val hashval_bool = Hashval("bool")
/**
 * The string ":" is a prefix of ":=" (hashval_parasg), but the two strings are not equal, so the
 * tags stay apart.
 */
val hashval_ite = Hashval(":")

}

/**
 * Value type for all constants above. Its only field is the wrapped string. KivType and
 * LazyHashCode are mixed in as traits, and this class body adds no members of its own.
 */
case class Hashval(hashval_string : String) extends KivType with LazyHashCode
