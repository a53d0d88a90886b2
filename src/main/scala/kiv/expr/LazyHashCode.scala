package kiv.expr

import scala.util.hashing.MurmurHash3

/**
 * For immutable case classes whose hash is costly: the structural hash is computed on first use
 * and then kept.
 */
trait LazyHashCode {
  self : Product =>
  @transient private lazy val lazyHashCode : Int = MurmurHash3.productHash(this)
  override def hashCode() : Int = lazyHashCode
}
