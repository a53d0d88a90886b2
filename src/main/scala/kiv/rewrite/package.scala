package kiv

package object rewrite {
  /**
   * The rules stored in the nets of forward rules and of rewrite rules are the same kind of
   * object: the forward functions take any rule of a net (Rewriter applies a forward rule as such).
   */
  type Forwardsimpl = Anysimpl
}
