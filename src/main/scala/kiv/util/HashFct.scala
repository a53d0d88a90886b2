package kiv.util

import kiv.printer.Prettyprint
import scala.collection.mutable.{HashSet, HashMap, Map => MMap}

/**
Uebersicht ueber einige interessanten Funktionen hier macht man sich noch mal klar,
dass bei mutable.Maps alles destruktiv arbeitet. Es dauert aus diesem Grund nach der
Erzeugung einer neuen Tabelle eine Zeit, bis die Eintraege drin stehen! (+=, ->)
Der Rueckgabeparameter ist auch hier eigentlich obsolet, weil Maps veraendert werden!
Destruktive Funktionen arbeiten ueber:
  def +=(key:A, value:B)
Nicht-destruktiv arbeiten die Funktionen von:
  trait MapLike[A,  B,  Repr <:  MapLike[A, B, Repr] with Map[A, B]] extends AnyRef with PartialFunction[A, B] {
    def +(, xs : (A, B)*) 
zum Beispiel:
  ht = new HashMap
  ht + (1->2)
  ht
  -> Map()  // bleibt leer!!
  ht + (1->2, 2->3)
  ht
  -> Map()  // bleibt leer!!

Und auch folgendes macht deutlich, dass getOrElse nichts adden kann:
var g = Map[Symbol, List[Int]]('a -> List(1))
g.getOrElse('b, Nil)  +=  9
g.getOrElse('a, Nil)  +=  9
g.+=('c, 9)
g.+('c, 9)
g
-> Map('a -> List(1))
 */

object HashFct { 

  
/* Eine Funktion fuer das Erzeugen von Tabellen mit cons. Der Rueckgabeparameter 
   ist eigentlich obsolet, weil sich ja die Tabelle veraendert */
def hashtablecons[A, B, M <: MMap[A, List[B]]](key:A, value:B, htable: M): M = {
  // A missing key counts as Nil, so the first value creates the list; += returns the table itself,
  // which is the result.
  val entries = htable.getOrElse(key, Nil)
  htable += (key -> (value :: entries))
}

// htable(key) = adjoin(value, htable(key))
def hashtableadjoin[A, B, M <: MMap[A, List[B]]](key:A, value:B, htable: M) : M =  {
  val entries = htable.getOrElse(key, Nil)
  if(entries.contains(value)) htable
  else htable += (key -> (value::entries))
}



def hashtableadjoin_eq[A <: Object, B <: Object, M <: MMap[A, List[B]]](key:A, value:B, htable: M) : M = {
  val entries = htable.getOrElse(key, Nil)
  if(Primitive.contains_eq(entries, value)) htable
  else htable += (key -> (value::entries))
}

def hashtableunion[A, B, M <: MMap[A, List[B]]](key : A, values : List[B], htable: M) =
  {val entries = htable.getOrElse(key, Nil); htable += (key -> Primitive.detunion(values, entries))}

 // Dieses Mal werden die Eintrage am Ende angehaengt 

  /* Das Eintragen in eine htable funktioniert. (htable ist eine kv-htable)
   Das Ergebnis ist eine gueltige htable, in welcher der Wert value 
   hinten angehaengt wird, wenn er nicht schon unter key eingetragen war. 
  */

def hashtablerevadjoin[A, B](key:A, value:B, htable: HashMap[A, List[B]]) : HashMap[A, List[B]] = 
  {val entries = htable.getOrElse(key, Nil);
   if(entries.contains(value)) htable else htable += (key -> (entries:+value))
  }

def hashtableconss[A, B, M <: MMap[A, List[B]]](keys: List[A], value: B, htable: M): M = 
   { for (key <- keys) hashtablecons(key, value, htable); htable }

  // haengt value hinten an die Eintragsliste von key an
def hashtableattach[A, B](key:A, value:B, htable: HashMap[A, List[B]]) : HashMap[A, List[B]] = {
  val entries = htable.getOrElse(key, Nil)
  htable += (key-> (entries:+value))
}

  //schmeisst value aus der Eintragsliste von key in der htable raus.

def hashtableremove_equal[A, B](key:A, value:B, htable: HashMap[A, List[B]]) : HashMap[A, List[B]] =  {
  val entries = htable.getOrElse(key, Nil)
  // An absent key still gets an entry, built from Nil.
  htable += (key -> Primitive.remove(value, entries))
}

def hashtableremove_equals[A, B](keys:List[A], value:B, htable: HashMap[A, List[B]]) : HashMap[A, List[B]] =
    // Every step returns the same mutated table.
    keys.foldLeft(htable)((ht, key) => hashtableremove_equal(key, value, ht))

  
  // zeigt die Eintraege der keys zeilenweise an
def hashtable_show_h[A, B](keys:List[A], htable:HashMap[A, B]) : String = (
  keys match {case Nil => ""
   // The default is by-name, so Basicfuns.fail is only evaluated for a key that has no entry.
   case a::r => Prettyprint.lformat("~A: ~A~%~A", a, htable.getOrElse(a, Basicfuns.fail), hashtable_show_h(r, htable))
 })

def hashtablemap[A, B, C](fun: (A, B) => C, ht: HashMap[A, B]) =  {
  val resht = new HashMap[A, C]()
  for((a, b) <- ht)
    resht += (a -> fun(a, b))
  
  resht
}

/**
 * HashMap gives no fixed key order.
 */
def hashtablekeys[A, B](ht: HashMap[A, B]) = ht.keys.toList

/**
 * A later pair with the same key overwrites an earlier one.
 */
def listtohashtable[A, B](li: List[(A, B)]) = {
  val resht = new HashMap[A, B]()
  var restli = li
  while (restli != Nil) {
    resht += (restli.head._1 -> restli.head._2)
    restli = restli.tail
  }
  
  resht
}



// Ab hier kommen die Funktionen fuer den Umgang mit der global-dependents-htable

// jede der Funktionen unten arbeitet destruktiv auf den dynvars...
// uses und usesfrom enthalten immer die transitive Huelle
// addedge aktualisiert uses und usesfrom

// die Arrays sind hier einfach von der Groesse her angelegt -- auf keinen Fall 
// performant in Hinblick auf Speicheraufwand!
var usesar = new Array[List[Int]](0)
var usedbyar = new Array[List[Int]](0)
var namear = new Array[String] (0)

  // Keeps usesar and usedbyar transitively closed: "to" and everything it uses are added to "from"
  // and to every node that already uses "from"; usedbyar is updated the same way in reverse. Both
  // indices must lie inside the arrays built by graph_hierarchy.
  def addedge (from : Int, to : Int) {

    val touses = usesar(to)
    val fromusedby = usedbyar(from)
  
    // A node is not in its own list, so "to" is added here; otherwise the users of "from" would
    // gain what "to" uses but not "to" itself.
    val toandtouses = if(touses contains to) touses else to::touses // um sicherzugehen, dass man auch drin steht
    val fromandfromusedby = if(fromusedby contains from) fromusedby else from::fromusedby // um sicherzugehen, dass man auch drin steht

    usesar(from) = Primitive.detunion(toandtouses, usesar(from))
    for (x <- fromusedby) 
      usesar(x) = Primitive.detunion(toandtouses, usesar(x))

    usedbyar(to) = Primitive.detunion(fromandfromusedby, usedbyar(to))
    for (x <- touses) 
      usedbyar(x) = Primitive.detunion(fromandfromusedby, usedbyar(x))
  }

def graph_hierarchy(graph: List[(String, List[String])]) = {
  val len = graph.length
  val graphht = new HashMap[String, Int]
  
  // maprem rechnet die Eintragsliste in indizes um
  def maprem(x: String, li : List[String]) : List[Int] =
    li match {
      case Nil => Nil
      case h::t => 
        // Names missing from the graph are dropped with a warning instead of raising an error.
        if(graphht.isDefinedAt(h))
          graphht(h)::maprem(x, t)
      else {
        println()
        println("************************************************")
        println("Warning: "+x+" uses undefined "+h+" in graph-hierarchy")
        println("************************************************")
        println()
        maprem(x, t)
      }
  }

  // Replacing the global arrays drops any graph built by an earlier call.
  namear = new Array[String] (len)
  usesar = new Array[List[Int]](len)
  usedbyar = new Array[List[Int]](len)
  
  // Definiere die Arrays mit den indizes und fuelle graphht
  // graphht :: name -> int
  for ((entry,i) <- graph.zipWithIndex) {
      val str = entry._1
      // A new Array[List[Int]] holds null, so contains and detunion would fail without this.
      usesar(i) = Nil;  // muss explizit auf nil gesetzt werden
      usedbyar(i) = Nil; // dito!
      namear(i) = str;
      graphht += (str->i);
  }

  // Jetzt die Kanten eintragen
  for ((entry, i) <- graph.zipWithIndex) {
    val uses = maprem(entry._1, entry._2)
    val olduses = usesar(i);
    // Targets already reachable through earlier edges are skipped, since addedge would add nothing
    // for them.
    val newuses = uses.filterNot(olduses.contains)
    newuses.foreach (x=>addedge(i, x))
  }

  val usesht = new HashMap[String, List[String]]
  val usedbyht = new HashMap[String, List[String]]
  for(i <- 0 until len) {
    val intuses = usesar(i)
    val intusedby = usedbyar(i)
    val name = namear(i)
    val nameuses = intuses.map(namear(_))
    val nameusedby = intusedby.map(namear(_))
    usesht += (name -> nameuses)
    usedbyht += (name -> nameusedby)
  }
  (usesht, usedbyht)
}

def graphof[A] (edges: List[(A, List[A])])  = {
  val usesmap = new HashMap[A, HashSet[A]]
  def uses(x: A) = usesmap.getOrElseUpdate(x, new HashSet[A]())
  val usersofmap = new HashMap[A, HashSet[A]]
  def usersof(x : A) = usersofmap.getOrElseUpdate(x, new HashSet[A]())
  
  for(edge <- edges) {
    val source = edge._1
    for (target <- edge._2) {
      // Both sets are taken before this edge is added; they are the live mutable sets, not copies.
      val usersofsource = usersof(source)
      val usesoftarget = uses(target)
      
      // HashSet += returns the set itself, so this stores the same object again.
      usesmap(source) = uses(source) += target
      usersofmap(target) = usersof(target) += source
      // Example: with b already using c, the edge a->b also makes a use c and c used by a.
      for(y <- usesoftarget) { // transitive closure
        usesmap(source) = uses(source) += y
        usersofmap(y) = usersof(y) += source
      }
      for(x <- usersofsource) {
        usesmap(x) = uses(x)+= target
        usersofmap(target) = usersof(target) += x
        for(y <- usesoftarget) {
          usesmap(x) = uses(x)+= y
          usersofmap(y) = usersof(y) += x
        }
      }
    }
  }
  
  (usesmap, usersofmap)
}
}
