package kiv.util

import scala.collection.immutable
import scala.collection.mutable
import scala.reflect.{ClassTag, classTag}

import Basicfuns._

object ScalaExtensions {

	/**
	 * Only the runtime class is tested, so type arguments of a generic T are not checked.
	 */
	private def typePredicate[T: ClassTag] = (x: Any) => classTag[T].unapply(x).isDefined
	private def typeFilter[T: ClassTag]: PartialFunction[Any, T] = { case x: T => x }

	implicit class MapExtensions[A, B](x: scala.collection.immutable.Map[A, B]) {
		/**Like x.apply(a), but calls fail if a is not in x.*/
		def applyOrFail(a: A): B = x.applyOrElse(a, { (_:A) => fail })
	}

	implicit class ListExtensions[T](list: immutable.List[T]){
		/**
			* @return the first element of type T0 in the list, or None, if no element of this type exists
			*/
		def findType[T0 <: T : ClassTag](): Option[T0] = {
			list.find(typePredicate[T0]) match {
				// The cast matches the ClassTag test that find already applied to x.
				case Some(x) => Some(x.asInstanceOf[T0])
				case None => None
			}
		}

		def filterType[T0 <: T : ClassTag]: immutable.List[T0] = list.collect(typeFilter[T0])

		/**
			* @return a pair (s, r) where s is the longest prefix of the list, such that all elements in s
			* 	are of type T0, and r is the remaining list
			*/
		def splitFirstType[T0 <: T : ClassTag]: (immutable.List[T0], immutable.List[T]) = list match{
			case Nil => (Nil, Nil)
			// The recursion depth equals the length of the T0 prefix.
			case (hd: T0) :: rest => {
				val (t0s, other) = rest.splitFirstType[T0]
				(hd :: t0s, other)
			}
			// The first element that fails the T0 test ends the prefix; it and everything after it
			// are returned unchanged.
			case _ => (Nil, list)
		}

		/** Splits the list into its elements of type T0 and the other elements, keeping their order. */
		def partitionType[T0 <: T : ClassTag]: (immutable.List[T0], immutable.List[T]) = {
			val t0s = new mutable.ListBuffer[T0]
			val ts = new mutable.ListBuffer[T]
			val it = list.iterator

			while(it.hasNext){
				val hd = it.next
				hd match {
					case (hd0: T0) => t0s += hd0
					case _ => ts += hd
				}
			}
			(t0s.toList, ts.toList)
		}

		/** Assumes that all t0 : T0 satisfy `classTag.unapply(t0).isDefined`. */
		def partitionFirstType[T0 <: T : ClassTag]: (immutable.List[T0], immutable.List[T]) = {
			// This gives the index of the first element outside T0, or -1 if all elements pass the
			// test.
			val index = list.indexWhere(classTag[T0].unapply(_).isEmpty)
			// no element outside T0: the whole list is the prefix
			val (t0s,ts) = list.splitAt(if (index < 0) list.length else index)
			(t0s.map(_.asInstanceOf[T0]), ts)
		}
	}

	/**
	 * collectFirstFun calls f twice on the element it returns. Which element is found first
	 * depends on the set's iteration order.
	 */
	implicit class SetExtensions[T](set: immutable.Set[T]){
		def filterType[T0 <: T : ClassTag]: immutable.Set[T0] = set.collect(typeFilter[T0])

		/** Applies f to the elements of set until a result is defined, and returns that T0, if any.
			* Hence, may apply f to fewer elements than `set.map(f).find(_.isDefined).get`
			*/
		def collectFirstFun[T0](f: T => Option[T0]): Option[T0] = set.collectFirst{case x if f(x).isDefined => f(x).get}
	}

	implicit class MutableSetExtensions[T](set: mutable.Set[T]){
		def filterType[T0 <: T : ClassTag]: mutable.Set[T0] = set.collect(typeFilter[T0])
	}
}
