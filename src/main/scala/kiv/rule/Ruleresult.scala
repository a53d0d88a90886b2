/*
 * Bundles one rule application's reduction tree, arguments and test result; was_identity_rule
 * fails when the only premise equals the conclusion.
 */
package kiv.rule

import kiv.expr.TestsFct.seq_equal
import kiv.proof.Tree
import kiv.util.{Basicfuns, KivType}

case class Ruleresult(rulename: String, redtree: Tree, ruleredtype: Redtype,
                      redrulearg: Rulearg, redrestarg: Rulerestarg, redtestresult : Testresult) extends KivType {

    def was_identity_rule {
      if (1==redtree.premno && seq_equal(redtree.concl_2, redtree.prem(1)))
        Basicfuns.fail
    }
}
