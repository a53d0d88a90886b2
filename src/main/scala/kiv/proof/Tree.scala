package kiv.proof

import kiv.expr.Expr
import kiv.gui.{OutputFunctionsTree, PTTree}
import kiv.lemmabase.RenameLemmasTree
import kiv.simplifier.PLSimplifierTree
import kiv.util.{Basicfuns, KivType, Typeerror}

/**
 * A proof tree. A sequent is a tree of its own (a leaf, an open premise); an inner node has a
 * conclusion, the subtrees for the premises of the rule applied to it and a comment on how it was
 * made. The premises of a tree are the sequent leaves, numbered from 1 left to right; premno is
 * their number. The kinds of inner nodes differ in how the step is validated: a Vtree is valid by
 * construction, a Btree carries a test on conclusion and premises, a Ttree carries a whole
 * validation tree with the same conclusion whose premises are among the subtrees' conclusions.
 * Use the construction functions of TreeConstrs to build trees.
 */
abstract class Tree extends KivType with PTTree with OutputFunctionsTree with RenameLemmasTree with PLSimplifierTree with kiv.heuristic.PatternTree {
  override def concl : Seq
  def ant : List[Expr] = throw Typeerror(List(simpleClassName + ".ant undefined"))
  def suc : List[Expr] = throw Typeerror(List(simpleClassName + ".suc undefined"))
  def subtr : List[Tree]
  def comment : Comment = throw Typeerror(List(simpleClassName + ".comment undefined"))
  def premno : Int
  def seqp : Boolean = false
  def vtreep : Boolean = false
  def btreep : Boolean = false
  def valbtree : (Seq, List[Seq]) => Boolean = throw Typeerror(List(simpleClassName + ".valbtree undefined"))

  /**
   * Only a Ttree has a validation tree; every other kind gives null.
   */
  def valtree : Tree = null

  /** The conclusion, the sequent itself for a leaf. */
  def concl_2 : Seq = concl

  /** The same node with another comment. */
  def setComment(com : Comment) : Tree

  /** The same node over other subtrees; the number of premises follows them. */
  def setSubtr(trees : List[Tree]) : Tree

  def prem_tree(no : Int) : Seq =
    this match {
      case x : Seq => x
      case _ => TreeFct.prem_treelist(subtr, no)
    }

  def prem(no : Int) : Seq =
    if (0 < no && premno >= no) prem_tree(no) else throw Typeerror(List("prem: too few premises"))

  def prems : List[Seq] = if (seqp) List(this.asInstanceOf[Seq]) else subtr.flatMap(_.prems)

  /**
   * Replaces the premises numbered nos (counted from offset) by the trees, which must have these
   * premises as conclusions. Untouched parts stay shared.
   */
  def combine_trees(trees : List[Tree], nos : List[Int], offset : Int) : Tree =
    if (seqp) { if (nos.isEmpty) this else trees.head }
    else {
      val newsubtr = TreeFct.combine_treelist(subtr, trees, nos, offset)
      if (newsubtr eq subtr) this else setSubtr(newsubtr)
    }

  /**
   * Refines premise no by the tree, whose conclusion must be that premise; fails otherwise.
   */
  def combine(no : Int, tree : Tree) : Tree =
    if (prem(no) != tree.concl_2) Basicfuns.fail
    else combine_trees(List(tree), List(no), 1)

  /**
   * As combine_trees, but the subtree lists of this tree are overwritten in place.
   */
  def dcombine_trees(trees : List[Tree], nos : List[Int], offset : Int) : Tree =
    if (seqp) { if (nos.isEmpty) this else trees.head }
    else setSubtr(TreeFct.dcombine_treelist(subtr, trees, nos, offset))

  /** The number of steps (inner nodes). */
  def nodecount : Int = if (seqp) 0 else 1 + subtr.map(_.nodecount).sum

  /** The number of all nodes, the sequent leaves included. */
  def nodecount_plus : Int = if (seqp) 1 else 1 + subtr.map(_.nodecount_plus).sum

  /** The subtree at the path; the numbers of the path count subtrees from 1. */
  def tree_select(path : Treepath) : Tree =
    path.thetreepath.foldLeft(this)((tree, no) =>
      if (tree.seqp || no < 1 || no > tree.subtr.length)
        throw Typeerror(List("Illegal tree path " + path.thetreepath.mkString("(", " ", ")") + " in tree-select."))
      else tree.subtr(no - 1))

  /**
   * The subtree at the path together with the goal infos of its premises; ginfos are the goal
   * infos of the premises of this tree.
   */
  def tree_select_plus(path : Treepath, ginfos : List[Goalinfo]) : (Tree, List[Goalinfo]) =
    path.thetreepath.foldLeft((this : Tree, ginfos))((treeinfos, no) => {
      val (tree, infos) = treeinfos
      if (tree.seqp || no < 1 || no > tree.subtr.length)
        throw Typeerror(List("Illegal tree path " + path.thetreepath.mkString("(", " ", ")") + " in tree-select."))
      else (tree.subtr(no - 1), TreeFct.divide_goalinfos(tree.subtr, infos)(no - 1))
    })

  /** The tree path of premise no. */
  def treepath_to_prem(no : Int) : Treepath =
    if (seqp) Treepath(Nil)
    else {
      val (subno, treeno) = TreeFct.next_subtr_to_prem(no, subtr)
      Treepath(treeno :: subtr(treeno - 1).treepath_to_prem(subno).thetreepath)
    }

  /** The first inner node (in preorder) that satisfies test; fails if there is none. */
  def findtree(test : Tree => Boolean) : Tree = TreeFct.findtree_h(test, List(this))

  /* statistics over the steps of the tree */

  private def histories : List[History] =
    TreeFct.reducetree_h((hists : List[History], tree : Tree) =>
      if (tree.comment.cosicommentp()) tree.comment.comhist :: hists else hists, List(this), Nil).reverse

  private def count_names(names : List[String]) : List[(String, Int)] =
    names.distinct.map(name => (name, names.count(_ == name)))

  /** How often each heuristic (or the user) chose a step. */
  def heuscount : List[(String, Int)] = count_names(histories.map(_.histheuname))

  /** How often each rule was applied. */
  def rulescount : List[(String, Int)] = count_names(histories.map(_.histrulename))

  def rulecount(rule_name : String) : Int = histories.count(_.histrulename == rule_name)

  /** The steps that apply the rule, in preorder. */
  def get_tree_rule(rule_name : String) : List[Tree] =
    TreeFct.reducetree_h((trees : List[Tree], tree : Tree) =>
      if (tree.comment.cosicommentp() && tree.comment.comhist.histrulename == rule_name) tree :: trees else trees,
      List(this), Nil).reverse
}

case class Vtree(override val concl : Seq,
                 override val subtr : List[Tree],
                 override val comment : Comment,
                 override val premno : Int) extends Tree {
  override def vtreep = true
  def setComment(com : Comment) : Tree = copy(comment = com)
  def setSubtr(trees : List[Tree]) : Tree = copy(subtr = trees, premno = trees.map(_.premno).sum)
}

case class Btree(override val concl : Seq,
                 override val subtr : List[Tree],
                 override val valbtree : (Seq, List[Seq]) => Boolean,
                 override val comment : Comment,
                 override val premno : Int) extends Tree {
  override def btreep = true
  def setComment(com : Comment) : Tree = copy(comment = com)
  def setSubtr(trees : List[Tree]) : Tree = copy(subtr = trees, premno = trees.map(_.premno).sum)
}

case class Ttree(override val concl : Seq,
                 override val subtr : List[Tree],
                 valttree : Tree,
                 override val comment : Comment,
                 override val premno : Int) extends Tree {
  override def valtree : Tree = valttree
  def setComment(com : Comment) : Tree = copy(comment = com)
  def setSubtr(trees : List[Tree]) : Tree = copy(subtr = trees, premno = trees.map(_.premno).sum)
}

object Tree {
  /** The tree standing for no tree at all. */
  val null_tree : Tree = Seq.null_seq
}
