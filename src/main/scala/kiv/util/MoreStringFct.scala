package kiv.util

import scala.io.Source

object MoreStringFct {
  def sym_name(sym : Symbol) : String = {
    string_to_asciistring(sym.name.toLowerCase)
  }


  def string_to_asciistring(str : String) : String = {
    if (str == "") return ""
    if (str == "+1") return "jsuc"
    if (str == "-1") return "jpre"
    if (str == "<=") return "jle"

    if (str == "CLAUSE") return "jclause"
    if (str == "PREDICATE") return "jpredicate"

    (str(0)) match {
      case ('0') => return "jzer" + str.substring(1).map((realchar : Char) =>
      				          char_to_asciistring(realchar)).mkString
      case ('1') => return "jone"
      case ('2') => return "jtwo"
      case ('3') => return "jthr"
      case ('4') => return "jfou"
      case ('5') => return "jfiv"
      case ('6') => return "jsix"
      case ('7') => return "jsev"
      case ('8') => return "jeig"
      case ('9') => return "jnin"
      case _ => return str.map((realchar : Char) =>
                                     char_to_asciistring(realchar)).mkString
    }
  }

  val no_backslash_list = List("and", "or", "not", "all", "ex",
				       "|-", "->", "<->", " \\< ", " \\> ")


  def opname_to_ascii(str : String) : String = {
    if (str == "") return ""
    if (str == "+1") return "succ"
    if (str == "-1") return "pred"
    if (str == "<=") return "leq"
    if (str == "[]") return "nil" 

    (str(0)) match {
      case ('0') => return "zero" + str.substring(1).map((realchar : Char) =>
                                                   opchar_to_asciistring(realchar)).mkString
      case ('1') => return "one"
      case ('2') => return "two"
      case ('3') => return "three"
      case ('4') => return "four"
      case ('5') => return "five"
      case ('6') => return "six"
      case ('7') => return "seven"
      case ('8') => return "eight"
      case ('9') => return "nine"
      case _ => return str.map((realchar : Char) =>
                                     opchar_to_asciistring(realchar)).mkString
    }
  }

  def char_to_asciistring(ch : Char) : String = {
    return ch match {
      case '!' => "jfac"
      case '#' => "jsiz"
      case '$' => "jdol"
      case '%' => "jper"
      case '&' => "jcon"
      case '\'' => "jquo"

      case '*' => "jmul" 
      case '+' => "jadd" 
      case '-' => "jsub" 
      case '.' => "jdot"
      case '/' => "jsla"

      case '<' => "jls" 
      case '=' => "jeq"
      case '>' => "jgr"
      case '?' => "jque"
      case '@' => "jemt"

      case '[' => "jbro"
      case '\\' => "jbsl"
      case ']' => "jbrc"
      case '^' => "jexp"
      case '_' => "jusc"
      case '`' => "jbqu"
      case 'j' => "jj" 
      case '{' => "jcbo"
      case '|' => "jdiv"
      case '}' => "jcbc"

      case '~' => "jneg"


      case '¬' => "jnot"
      case '×' => "jtim"
      case 'Γ' => "jbga"		// GREEK CAPITAL LETTER GAMMA   
      case 'Δ' => "jbde"		// GREEK CAPITAL LETTER DELTA   
      case 'Λ' => "jbla"		// GREEK CAPITAL LETTER LAMDA
      case 'Ξ' => "jbxi"		// GREEK CAPITAL LETTER XI
      case 'Π' => "jbpi"		// GREEK CAPITAL LETTER PI
      case 'Σ' => "jbsi"		// GREEK CAPITAL LETTER SIGMA
      case 'Φ' => "jbph"		// GREEK CAPITAL LETTER PHI
      case 'Ψ' => "jbps"		// GREEK CAPITAL LETTER PSI
      case 'Ω' => "jbom"		// GREEK CAPITAL LETTER OMEGA   
      case 'α' => "jalp"		// GREEK SMALL LETTER ALPHA     
      case 'β' => "jbet"		// GREEK SMALL LETTER BETA      
      case 'γ' => "jgam"		// GREEK SMALL LETTER GAMMA     
      case 'δ' => "jdel"		// GREEK SMALL LETTER DELTA     
      case 'ε' => "jeps"		// GREEK SMALL LETTER EPSILON   
      case 'ζ' => "jzet"		// GREEK SMALL LETTER ZETA      
      case 'η' => "jeta"		// GREEK SMALL LETTER ETA       
      case 'θ' => "jthe"		// GREEK SMALL LETTER THETA     
      case 'ι' => "jiot"		// GREEK SMALL LETTER IOTA      
      case 'κ' => "jkap"		// GREEK SMALL LETTER KAPPA     
      case 'λ' => "jlam"		// GREEK SMALL LETTER LAMDA     
      case 'μ' => "jmu"		// GREEK SMALL LETTER MU 
      case 'ν' => "jnu"		// GREEK SMALL LETTER NU
      case 'ξ' => "jxi"		// GREEK SMALL LETTER XI
      case 'π' => "jpi"		// GREEK SMALL LETTER PI  
      case 'ρ' => "jrho"		// GREEK SMALL LETTER RHO 
      case 'σ' => "jsig"		// GREEK SMALL LETTER SIGMA
      case 'τ' => "jtau"		// GREEK SMALL LETTER TAU
      case 'φ' => "jphi"		// GREEK SMALL LETTER PHI    
      case 'χ' => "jchi"		// GREEK SMALL LETTER CHI
      case 'ψ' => "jpsi"		// GREEK SMALL LETTER PSI    
      case 'ω' => "jome"		// GREEK SMALL LETTER OMEGA   

      case '←' => "jire"		// LEFTWARDS ARROW 
      case '↑' => "jupa"		// UPWARDS ARROW 
      case '→' => "jimp"		// RIGHTWARDS ARROW 
      case '↓' => "jdoa"		// DOWNWARDS ARROW 
      case '↔' => "jeqv"		// LEFT RIGHT ARROW 
      case '⇐' => "jdra"		// LEFT DOUBLE ARROW
      case '⇒' => "jdlr"		// RIGHT DOUBLE ARROW 
      case '⇔' => "jlra"		// LEFT RIGHT DOUBLE ARROW     

      case '∀' => "jal"		// for all
      case '∃' => "jex"		// for some
      case '∅' => "jemp"		// EMPTY SET
      case '∈' => "jin"		// ELEMENT OF
      case '∋' => "jni"		// CONTAINS AS MEMBER
      case '∞' => "jinf"		// INFINITY
      case '∥' => "jpar"		// PARALLEL TO
      case '∧' => "jand"		// LOGICAL AND
      case '∨' => "jor"		// LOGICAL OR
      case '∩' => "jis"		// INTERSECTION
      case '∪' => "jun"		// UNION
      case '∫' => "jint"		// INTEGRAL             

      case '≠' => "jneq"		// NOT EQUAL TO 
      case '≡' => "jcgr"		// IDENTICAL TO 
      case '≤' => "jle"		// LESS-THEN OR EQUAL TO
      case '≥' => "jge"		// GREATER-THEN OR EQUAL TO      
      case '≪' => "jmls"		// MUCH LESS-THAN 
      case '≫' => "jmgr"		// MUCH GREATER-THAN 
  
  
      case '⊂' => "jsub"		// SUBSET OF
      case '⊃' => "jsup"		// SUPERSET OF  
      case '⊆' => "jsbe"		// SUBSET OF OR EQUAL TO 
      case '⊇' => "jspe"		// SUPERSET OF OR EQUAL TO
      case '⊏' => "jsql"		// SQUARE IMAGE OF
      case '⊐' => "jsqg"		// SQUARE ORIGINAL OF
      case '⊑' => "jlow"		// SQUARE IMAGE OF OR EQUAL TO
      case '⊒' => "jhig"		// SQUARE ORIGINAL OF OR EQUAL TO
      case '⊓' => "jlub"		// SQUARE CAP
      case '⊔' => "jglb" 		// SQUARE CUP
      case '⊕' => "jopl"		// CIRCLED PLUS
      case '⊖' => "jomi"		// CIRCLED MINUS
      case '⊗' => "jomu"		// CIRCLED TIMES
      case '⊘' => "jodi"		// CIRCLED DIVISION SLASH
      case '⊙' => "jodo"		// CIRCLED DOT OPERATOR    
      case '⊤' => "jtop"		// DOWN TACK
      case '⊥' => "jbot"		// UP TACK
      case '⊦' => "jfol"		// ASSERTION SIGN
      case '⊧' => "jfos"		// MODELS
  
  
      case '⌈' => "jlce"		// left ceiling
      case '⌉' => "jrce"		// right ceiling
      case '⌊' => "jlfl"	        // left floor
      case '⌋' => "jrfl"		// right floor 
      case '⌜' => "jlqu"		// LEFT CORNER
      case '⌝' => "jrqu"		// RIGHT CORNER
  
      case '□' => "jbox"		// WHITE SQUARE
      case '△' => "jtri"		// WHITE TRIANGLE              
      case '◇' => "jdia"		// WHITE DIAMOND      
      case '○' => "jcir"		// WHITE CIRCLE                              
      case '●' => "jbul"		// BLACK CIRCLE                              
  
      case '⟦' => "jldb"		// MATHEMATICAL LEFT WHITE SQUARE BRACKET
      case '⟧' => "jrdb"		// MATHEMATICAL RIGHT WHITE SQUARE BRACKET
      case '⟨' => "jdo"		// MATHEMATICAL LEFT ANGLE BRACKET  
      case '⟩' => "jdc"		// MATHEMATICAL RIGHT ANGLE BRACKET

      case '⦉' => "jsdo"		// S-shaped bag delimiter opening
      case '⦊' => "jsdc"		// S-shaped bag delimiter closing



      case _ => ch.toString
    }
  }

  def opchar_to_asciistring(ch : Char) : String = {
    return ch match {
      case '!' => "fac"
      case '#' => "size"
      case '$' => "dollar"
      case '%' => "perc"
      case '&' => "con"
      case '\'' => "quo"

      case '*' => "mul" 
      case '+' => "add" 
      case '-' => "sub" 
      case '.' => "dot"
      case '/' => "sla"

      case ':' => "col"
      case '<' => "ls" 
      case '=' => "eq"
      case '>' => "gr"
      case '?' => "que"
      case '@' => "at"

      case '[' => "bro"
      case '\\' => "bsl"
      case ']' => "brc"
      case '^' => "exp"
      case '_' => "usc"
      case '`' => "bquo"
      case '{' => "cbo"
      case '|' => "div"
      case '}' => "cbc"

      case '~' => "neg"


      case '¬' => "not"
      case '×' => "tim"
      case 'Γ' => "bgamma"		// GREEK CAPITAL LETTER GAMMA   
      case 'Δ' => "bdelta"		// GREEK CAPITAL LETTER DELTA   
      case 'Λ' => "bla"		// GREEK CAPITAL LETTER LAMDA
      case 'Ξ' => "bxi"		// GREEK CAPITAL LETTER XI
      case 'Π' => "bpi"		// GREEK CAPITAL LETTER PI
      case 'Σ' => "bsi"		// GREEK CAPITAL LETTER SIGMA
      case 'Φ' => "bphi"		// GREEK CAPITAL LETTER PHI
      case 'Ψ' => "bps"		// GREEK CAPITAL LETTER PSI
      case 'Ω' => "bom"		// GREEK CAPITAL LETTER OMEGA   
      case 'α' => "alpha"		// GREEK SMALL LETTER ALPHA     
      case 'β' => "beta"		// GREEK SMALL LETTER BETA      
      case 'γ' => "gamma"		// GREEK SMALL LETTER GAMMA     
      case 'δ' => "delta"		// GREEK SMALL LETTER DELTA     
      case 'ε' => "epsilon"		// GREEK SMALL LETTER EPSILON   
      case 'ζ' => "zeta"		// GREEK SMALL LETTER ZETA      
      case 'η' => "eta"		// GREEK SMALL LETTER ETA       
      case 'θ' => "theta"		// GREEK SMALL LETTER THETA     
      case 'ι' => "iota"		// GREEK SMALL LETTER IOTA      
      case 'κ' => "kappa"		// GREEK SMALL LETTER KAPPA     
      case 'λ' => "lambda"		// GREEK SMALL LETTER LAMDA     
      case 'μ' => "mu"		// GREEK SMALL LETTER MU 
      case 'ν' => "nu"		// GREEK SMALL LETTER NU
      case 'ξ' => "xi"		// GREEK SMALL LETTER XI
      case 'π' => "pi"		// GREEK SMALL LETTER PI  
      case 'ρ' => "rho"		// GREEK SMALL LETTER RHO 
      case 'σ' => "sigma"		// GREEK SMALL LETTER SIGMA
      case 'τ' => "tau"		// GREEK SMALL LETTER TAU
      case 'φ' => "phi"		// GREEK SMALL LETTER PHI    
      case 'χ' => "chi"		// GREEK SMALL LETTER CHI
      case 'ψ' => "psi"		// GREEK SMALL LETTER PSI    
      case 'ω' => "omega"		// GREEK SMALL LETTER OMEGA   

      case '←' => "imprev"		// LEFTWARDS ARROW 
      case '↑' => "uparrow"		// UPWARDS ARROW 
      case '→' => "imp"		// RIGHTWARDS ARROW 
      case '↓' => "dnarrow"		// DOWNWARDS ARROW 
      case '↔' => "equiv"		// LEFT RIGHT ARROW 
      case '⇐' => "dra"		// LEFT DOUBLE ARROW
      case '⇒' => "dlr"		// RIGHT DOUBLE ARROW 
      case '⇔' => "lra"		// LEFT RIGHT DOUBLE ARROW     

      case '∀' => "all"		// for all
      case '∃' => "ex"		// for some
      case '∅' => "emptyset"		// EMPTY SET
      case '∈' => "in"		// ELEMENT OF
      case '∋' => "ni"		// CONTAINS AS MEMBER
      case '∞' => "infty"		// INFINITY
      case '∥' => "par"		// PARALLEL TO
      case '∧' => "and"		// LOGICAL AND
      case '∨' => "or"		// LOGICAL OR
      case '∩' => "is"		// INTERSECTION
      case '∪' => "un"		// UNION
      case '∫' => "integ"		// INTEGRAL             

      case '≠' => "neq"		// NOT EQUAL TO 
      case '≡' => "congr"		// IDENTICAL TO 
      case '≤' => "le"		// LESS-THEN OR EQUAL TO
      case '≥' => "ge"		// GREATER-THEN OR EQUAL TO      
      case '≪' => "mls"		// MUCH LESS-THAN 
      case '≫' => "mgr"		// MUCH GREATER-THAN 
  
  
      case '⊂' => "sub"		// SUBSET OF
      case '⊃' => "sup"		// SUPERSET OF  
      case '⊆' => "subeq"		// SUBSET OF OR EQUAL TO 
      case '⊇' => "supeq"		// SUPERSET OF OR EQUAL TO
      case '⊏' => "sql"		// SQUARE IMAGE OF
      case '⊐' => "sqg"		// SQUARE ORIGINAL OF
      case '⊑' => "low"		// SQUARE IMAGE OF OR EQUAL TO
      case '⊒' => "hig"		// SQUARE ORIGINAL OF OR EQUAL TO
      case '⊓' => "lub"		// SQUARE CAP
      case '⊔' => "glb" 		// SQUARE CUP
      case '⊕' => "opls"		// CIRCLED PLUS
      case '⊖' => "omin"		// CIRCLED MINUS
      case '⊗' => "omul"		// CIRCLED TIMES
      case '⊘' => "odib"		// CIRCLED DIVISION SLASH
      case '⊙' => "odot"		// CIRCLED DOT OPERATOR    
      case '⊤' => "top"		// DOWN TACK
      case '⊥' => "bot"		// UP TACK
      case '⊦' => "fol"		// ASSERTION SIGN
      case '⊧' => "fos"		// MODELS
  
  
      case '⌈' => "lceil"		// left ceiling
      case '⌉' => "rceil"		// right ceiling
      case '⌊' => "lfloor"	// left floor
      case '⌋' => "rfloor"		// right floor 
      case '⌜' => "lqui"		// LEFT CORNER
      case '⌝' => "rqui"		// RIGHT CORNER
  
      case '□' => "box"		// WHITE SQUARE
      case '△' => "tri"		// WHITE TRIANGLE              
      case '◇' => "dia"		// WHITE DIAMOND      
      case '○' => "circ"		// WHITE CIRCLE                              
      case '●' => "bul"		// BLACK CIRCLE                              
  
      case '⟦' => "lsem"		// MATHEMATICAL LEFT WHITE SQUARE BRACKET
      case '⟧' => "rsem"		// MATHEMATICAL RIGHT WHITE SQUARE BRACKET
      case '⟨' => "diao"		// MATHEMATICAL LEFT ANGLE BRACKET  
      case '⟩' => "diac"		// MATHEMATICAL RIGHT ANGLE BRACKET

      case '⦉' => "sdo"		// S-shaped bag delimiter opening
      case '⦊' => "sdiac"		// S-shaped bag delimiter closing
      case _ => ch.toString
    }
  }

  def string_ends_with(str : String, ending : String) : Boolean = {
    val strl = str.length
    val endl = ending.length
    strl >= endl && StringFct.substring(str,1+(strl-endl),strl) == ending
  }

  def string_begins_with(str : String, beginning : String) : Boolean = {
    val strl = str.length
    val begl = beginning.length
    strl >= begl && StringFct.substring(str,1,begl) == beginning
  }

  def string_prefix(str : String, postfix : String) : String = {
    if (string_ends_with(str,postfix))
      StringFct.substring(str,1,str.length - postfix.length)
    else
      throw Basicfuns.fail
  }

  def string_postfix(str : String, prefix : String) : String = {
    if (string_begins_with(str,prefix))
      StringFct.substring(str,1+prefix.length,str.length)
    else
      throw Basicfuns.fail
  }

  def escape_dq(str : String) : String =
    str.replace("\"", "\u0080")

  def escape_lsgt_really(str : String) : String = {
    (((str.replace("&", "&amp;")
	 .replace("<", "&lt;"))
	 .replace(">", "&gt;"))
	 .replace("⦉", "⟪")
	 .replace("⦊", "⟫"))
	 .replace("#", "&#35;")
  }

  def escape_lsgt(str : String) : String = {
    if (str.indexOf("<") == -1 && str.indexOf(">") == -1 && str.indexOf("&") == -1 && 
        str.indexOf("⦉") == -1 && str.indexOf("⦊") == -1 && str.indexOf("#") == -1)
      return str
    escape_lsgt_really(str)
  }

  def sigstringless(x : String,y : String) : Boolean = {
    val len1 = x.length
    val len2 = y.length

    for (i <- 0 until (len1 min len2)) {
      if (sigcharless(x(i),y(i)))
        return true;
      if (sigcharless(y(i),x(i)))
        return false;
    }
    return (len1 < len2);
  }

  def sigalphacharp(c : Char) = ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
  def sigalphanumericp(c : Char) = digitcharp(c) || sigalphacharp(c);
  def digitcharp(c : Char) = ('0' <= c && c <= '9');

  def charless(x : Char, y : Char) = {
    x < y
  }

  def sigcharless(c1 : Char, c2 : Char) = 
    (sigalphanumericp(c2) && !sigalphanumericp(c1)) ||
    (sigalphacharp(c2) && !sigalphacharp(c1)) ||
    (((sigalphacharp(c1) && sigalphacharp(c2)) ||
      (digitcharp(c1) && digitcharp(c2)) ||
      (!sigalphanumericp(c1) && !sigalphanumericp(c2))) &&
     charless(c1,c2))

  // pos counts from 1 and walks backwards from the last hex digit
  def hexstring_To_inth(pos : Int, s : String, multi : Long) : Long = {
    if (0 == pos) 0L else multi*hexval2int(s.substring(pos-1,pos)) + 
      hexstring_To_inth(pos - 1, s, multi*16L);
  }

  def hexstring_To_int(s : String) : Int = {
    val len = s.length-2 ;
    if (len<=0 || (s(0) != '0' && (s(1) == 'x' || s(1) == 'X')))
      throw Basicfuns.fail;
    hexstring_To_inth(len, s.substring(2), 1L).toInt;
  }

  def hexstring_To_boundedint(s : String) : Int = {
    val len = s.length-2 ;
    if (len<=0 || (s(0) != '0' && (s(1) == 'x' || s(1) == 'X')))
      throw Basicfuns.fail;
    val i = hexstring_To_inth(len, s.substring(2), 1L); 
    if (i<2147483648L) i.toInt else (i-4294967296L).toInt;
  }

  def number_of_lines(str : String) : Int = {
    var cnt = 1;
    for (i <- 0 until str.length)
      if (str(i) == '\n') cnt = cnt + 1;
    return cnt;
  }

  def junk_spaces(str : String) : String = {
    str.replace("  "," ");
  }

  def charcount(c : Char, str : String, pos : Int) : Int = {
    val len = str.length;
    var res = 0;
    for (i <- pos until len) {
      if (str(i) == c)
        res += 1;
    };
    return res;
  }

  def charposition2line(pos0 : Int,str : String) : (Int,Int,String) = {
    if (str == "" || pos0 < 0) return (0,0,"");
    else {
      val pos = if (str.length <= pos0) str.length-1 else pos0;

      val start = str.lastIndexOf(10,pos);
      val end = str.indexOf(10,pos);

      val lines = 1+charcount('\n',str.substring(0,pos),0);
      val offset = if (start != -1) pos-start else pos;
      
      val line = 
        if (start != -1)
          if (end != -1)
            str.substring(start,end);
          else str.substring(start);
        else
          if (end != -1)
            str.substring(0,end);
          else str;

      (lines,offset,line);
    }
  }

  def get_stringlines(first : Int, last : Int, str : String) : String = {
    val lines = charcount('\n',str,0);
    val s = if (first <= 0) 1 else first;
    val e = 1 + (if (0 != last && last <= lines) last else lines);
    var c = 1; var sp = if (s == 1) 0 else -1; var ep = -1;
    var p = str.indexOf(10)
    // p is the newline in front of line c
    while (p != -1) {
      c = c+1;
      if (c == s) {
        sp=1+p;
      };
      if (c == e) {
        ep=p;
        p = -1;
      } else
        p=str.indexOf(10,p+1);
    }
    return if (sp == -1)
        ""
      else
        if (ep != -1)
          str.substring(sp,ep)
        else str.substring(sp);
  }

  def string_position(str1 : String, str2 : String) : Int = {
    val len1 = str1.length;
    if (0 == len1)
      throw Typeerror(List("the characters to search for in string_position cannot be empty!"));
    else if (1 == len1)
      1 + str2.indexOf(str1);
    else {
      val len2 = str2.length;
      var i = 0;
      while (i < len2) {
        if (StringFct.charmember(str2(i), str1))
          return i + 1;
        i += 1;
      }
      0;
    }
  };

  def string_position_from_end(str1 : String, str2 : String) : Int = {
    val len1 = str1.length;
    if (0 == len1)
      throw Typeerror(List("the characters to search for in string_position_from_end cannot be empty!"));
    else if (1 == len1)
      1 + str2.lastIndexOf(str1);
    else {
      var i = str2.length;
      while (i > 0) {
        i -= 1;
        if (StringFct.charmember(str2(i), str1))
          return i + 1;
      }
      0;
    }
  };

  def split_string_at(str : String, where_as_str : String) : List[String] =
    if (where_as_str.length == 1) divide_string(str,where_as_str(0))
    else throw Typeerror(List("divide string in string_split_at must contain one character"));

  def divide_string(str : String,  c : Char) : List[String] = {
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli : List[String] = Nil
    while (nextpos != -1) {
      resli = str.substring(pos,nextpos) :: resli
      pos = nextpos
      nextpos = str.indexOf(c,pos + 1)
    }
    resli = str.substring(pos) :: resli
    resli.reverse
  }

  def split_string_omit_at(str : String, where_as_str : String) : List[String] =
    if (where_as_str.length == 1) divide_string_omit(str,where_as_str(0))
    else throw Typeerror(List("divide string in string_split_at must contain one character"));

  def split_string(str : String, where : String) : List[String] = {
    if (1 == where.length)
      split_string_at(str,where)
    else {
      val pos = string_position(where,str)
      if (pos == 0)
        List(str)
      else {
        val str1 = StringFct.substring(str,1,pos-1)
        val betstr = StringFct.substring(str,pos,pos)
        val reststr = StringFct.substring(str,1+pos,str.length)
        val res = split_string(reststr,where)
        val r = if (string_begins_with(res.head,where)) betstr::res
        else (betstr + res.head) :: res.tail
        if (str1 == "") r else str1 :: r
      }
    }
  }

  def split_string_omit(str : String, where : String) : List[String] = {
    if (1 == where.length)
      split_string_omit_at(str,where)
    else {
      val pos = string_position(where,str)
      if (pos == 0)
        List(str) 
      else StringFct.substring(str,1,pos-1) :: split_string_omit(StringFct.substring(str,1+pos,str.length),where)
    }
  }

  def split_string_into_lines(str : String) : List[String] = {
    split_string_omit_at(str,"\n");
  }

  def divide_string_omit(str : String,  c : Char) : List[String] = {
    var pos = 0
    var nextpos = str.indexOf(c)
    var resli : List[String] = Nil    
    while (nextpos != -1) {
      if(nextpos != pos)
        resli = str.substring(pos,nextpos) :: resli
      pos = nextpos + 1
      nextpos = str.indexOf(c,pos)
    }
    if(pos != str.length)
      resli = str.substring(pos) :: resli
    resli.reverse
  }

  def divide_string_into_lines(str : String) = {
    Source.fromString(str).getLines.toList;
  }

  def divide_line_into_tokens(str : String) : List[String] = {
    val res1 = divide_string_omit(str,' ');
    val res2 = Primitive.FlatMap((s : String) => {divide_string_omit(s,'\u0009')}, res1);
    return res2.filterNot((s : String) => {s.isEmpty})
  }

  def replace_stringx(str1 : String, str2 : String, str3 : String) : String = {
    str3.replace(str1,str2);
  }

  def int_To_char(n : Int) : String = n.toChar.toString;
  def char_To_int(c : String) : Int = c.charAt(0);
  def string_to_int(str : String) : Int = Integer.parseInt(str);

  def backslash_or_empty(entry : String, prevchar : Char, nextchar : Char) : String =
    if (entry == " \\< " || entry == " \\> ")
      ""
    else if (!(StringFct.charmember(prevchar, " ()\\,;[]")))
      ""
    else if (!(StringFct.charmember(nextchar, " ()\\,;[]")))
      ""
    else if (no_backslash_list.contains(entry))
      ""
  else
    "\\";

  // An item in the to-string list for the arity table
  // should start with a digit or with a + - . which is
  // then itself followed by a digit.
  def maybe_a_number(str : String) : Boolean = {
    val fchar = str(0);
    return ((StringFct.charmember(fchar, "0123456789")) ||
            (StringFct.charmember(fchar, "+-.") && str.length != 1 &&
             StringFct.charmember(str(1), "0123456789")));
  }

  def hexval2int(s : String) =
    Basicfuns.orl (Primitive.posfail(s, List("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f")) - 1,
                Primitive.posfail(s, List("A", "B", "C", "D", "E", "F")) + 9);

  // splits a string of space-separated, double-quoted strings
  // into the list of their contents

  def  stringsstring_to_stringlist(str0 : String) : List[String] = {
    var len = str0.length
    var str = str0
    var strlist : List[String] = Nil;
    while (str != "") {
      if (len < 2) return Nil;
      val startpos = str.lastIndexOf('\"',len-2)
      // here, len required to be at least 2 and str.lastIndexOf only looks up to the dq_position
      // given as second argument (couning from 0)
      if (startpos == -1 ||
          str(len-1) != '\"' ||
          startpos == 1 ||
          startpos + 1 >= len ||
          (startpos != 0 && str(startpos-1) != ' '))
        return Nil;
      strlist = str.substring(startpos+1,len-1)::strlist
      str = if (startpos == 0) "" else str.substring(0,startpos-1)
      len = startpos-1
    }
    return strlist
  }

}
