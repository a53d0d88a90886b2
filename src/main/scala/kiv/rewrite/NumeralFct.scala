/*
 * Evaluates arithmetic, comparison and string operators on numeral constants by reading numint or
 * numstring and building a new numeral with mknumint or mknumstring and toInstOp, or returning
 * true_op or false_op for tests. Nat functions give nat_type results, while most int and string
 * functions reuse the first argument's type.
 */
package kiv.rewrite

import kiv.expr.Expr
import kiv.signature.GlobalSig.{true_op,false_op,nat_type,int_type,char_type}
import kiv.util.StringFct._
import kiv.expr.NumOp
import kiv.expr.ExprConstrs.{mknumint,mknumstring}

// Evaluation of operators on numeral arguments; null means that no result is computed.

object NumeralFct {

    def natsucc (x : NumOp) : Expr = mknumint (x.numint + 1, nat_type).toInstOp

    /**
     * Zero has no natural predecessor, so it yields null.
     */
    def natpred (y : NumOp) : Expr = {
		val x = y.numint
		if (x == 0) null else mknumint (x - 1, nat_type).toInstOp
	}

    def natplus (x : NumOp, y : NumOp) : Expr = mknumint (x.numint + y.numint, nat_type).toInstOp

    // A negative difference is not clipped to zero: 3 and 5 yield null.
    def natminus (x1 : NumOp, y1 : NumOp) : Expr = {
		val x = x1.numint
		val y = y1.numint
		if(x < y) null else mknumint (x - y, nat_type).toInstOp
	}

    def natmult (x : NumOp, y : NumOp) : Expr = mknumint (x.numint * y.numint, nat_type).toInstOp

    def natdiv (x : NumOp, y : NumOp) : Expr = {
		val m = x.numint
		val n = y.numint
		if (n == 0) null else mknumint (m/n, nat_type).toInstOp
	}

    // Remainder is i - (i/j)*j: 7 and 3 give d = 2, then 7 - 6 = 1.
    def natmod (x : NumOp, y : NumOp) : Expr = {
		val i = x.numint
		val j = y.numint
		if (j == 0) return null
		val d = i/j
		mknumint (i - d*j, nat_type).toInstOp
	}

    // Exponents of 65 or more yield null.
    def natpot (x : NumOp, y : NumOp) : Expr = {
		val i = x.numint
		val j = y.numint
		if (j<65) mknumint (i.pow(j.intValue), nat_type).toInstOp else null
	}

    def natintls (x : NumOp, y : NumOp) : Expr = if (x.numint < y.numint) true_op else false_op

    def natintgr (x : NumOp, y : NumOp) : Expr = if (y.numint < x.numint) true_op else false_op

    def natintle (x : NumOp, y : NumOp) : Expr = if (x.numint <= y.numint) true_op else false_op

    def natintge (x : NumOp, y : NumOp) : Expr = if (x.numint >= y.numint) true_op else false_op

    def natinteq (x : NumOp, y : NumOp) : Expr =
		(x.numint == y.numint) match {case true => true_op case false => false_op}

    def intsucc (x : NumOp) : Expr = mknumint (x.numint + 1, x.typ).toInstOp

    def intpred (x : NumOp) : Expr = mknumint (x.numint - 1, x.typ).toInstOp

    def intplus (x : NumOp, y : NumOp) : Expr = mknumint (x.numint + y.numint, x.typ).toInstOp

    def intminus (x : NumOp, y : NumOp) : Expr = mknumint (x.numint - y.numint, x.typ).toInstOp

    def intmult (x : NumOp, y : NumOp) : Expr = mknumint (x.numint * y.numint, x.typ).toInstOp 

    // Divides absolute values and negates when exactly one sign is negative, so the quotient
    // rounds toward zero: -7 and 2 give res = 3, then -3.
    def intintdiv (i : BigInt, j : BigInt) : BigInt = {
		val res = (i.abs/j.abs)
		if(i<0)
			if(j<0) res else 0 - res
		else if(j<0) 0 - res else res
	}

    def intdiv (x : NumOp, y : NumOp) : Expr = {
		val i = x.numint
		val j = y.numint
		if (j == 0) null else	mknumint (intintdiv(i, j), x.typ).toInstOp
	}

    // The truncating quotient makes the remainder follow the dividend's sign: -7 and 2 give d =
    // -3, then -7 - (-6) = -1.
    def intmod (x : NumOp, y : NumOp) : Expr = {
		val i = x.numint
		val j = y.numint
		if (j == 0) return null
		val d = intintdiv(i,j)
		mknumint (i - d*j, x.typ).toInstOp
	}

    // A negative exponent uses integer 1 / i^(-j), so 2 and -1 give 0 and only bases 1 and -1 stay
    // nonzero; base 0 then yields null, while exponent 0 gives 1.
    def intpot (x : NumOp, y : NumOp) : Expr = {
		val i = x.numint
		val j = y.numint
		if ( 0 == j) mknumint (1, x.typ).toInstOp
		else if ( 0 < j) (if(j < 65) mknumint (i.pow(j.intValue), x.typ).toInstOp else null)
		else if(i!=0) mknumint (1/i.pow(-j.intValue), x.typ).toInstOp else null
	}

    def intabs (x : NumOp) : Expr = mknumint (x.numint.abs, x.typ).toInstOp

    def intneg (x : NumOp) : Expr = mknumint (0 - x.numint, x.typ).toInstOp

    def nat2int (x : NumOp) : Expr = mknumint (x.numint, int_type).toInstOp

    // Negative values become their absolute value, so -5 gives 5.
    def int2nat (x : NumOp) : Expr = mknumint (x.numint.abs, nat_type).toInstOp

    def stringappend (x : NumOp, y : NumOp) : Expr = mknumstring (concat(List(x.numstring,y.numstring)), x.typ).toInstOp

    def rstring (x : NumOp) : Expr = {
		val str = x.numstring
		if(str == "") null
		else mknumstring (substring(str, 2, str.length), x.typ).toInstOp
	}

    // The empty string yields null; the result is typed char_type.
    def fchar (x : NumOp) : Expr = {
		val str = x.numstring
		if(str == "") null else mknumstring (substring(str, 1, 1), char_type).toInstOp
	}

    def stringeq (x : NumOp, y : NumOp) : Expr = if (x.numstring == y.numstring) true_op else false_op

    def stringless (x : NumOp, y : NumOp) : Expr = if (x.numstring < y.numstring) true_op else false_op

    // Compares whole expressions with ==, not numeric values.
    def numequal (x : Expr, y : Expr) : Expr = if (x == y) true_op else false_op
}
