package kiv.rule

/**
 * The visible-part induction reads its arguments through Rulearg's own accessors (substlist,
 * theints), so this trait declares no members and mixing it in adds nothing.
 */
trait VDIndFctRulearg { this: Rulearg => }
