package kiv.proof

import kiv.lemmabase.Lemmabase
import kiv.signature.Currentsig
import kiv.util.Signatureerror

trait TreeFctLemmabase {
  this: Lemmabase =>

  /**
   * Checks that the sequents of a loaded proof, and the specification lemmas that close its goals,
   * are over the signature csig (if one is given); throws a Signatureerror otherwise.
   */
  def check_tree_sig(tree : Tree, ginfos : List[Goalinfo], optcsig : Option[Currentsig]) : Unit =
    if (optcsig.isDefined) {
      val csig = optcsig.get
      val treeseqs = TreeFct.reducetree_h((seqs : List[Seq], tr : Tree) => tr.concl_2 :: seqs, List(tree), tree.prems)
      val lemseqs = ginfos.filter(_.goaltypeinfo.pllemmagoaltypeinfop()).map(_.goaltypeinfo.pllemmagtiseq)
      val badseqs = (treeseqs ::: lemseqs).distinct.filterNot(_.check_currentsig_seq(csig))
      if (badseqs.nonEmpty)
        throw Signatureerror("The proof uses symbols outside the signature in:" :: badseqs.map(_.toString))
    }
}
