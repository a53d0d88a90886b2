package kiv.fileio

import java.io.{BufferedOutputStream, ByteArrayOutputStream, DataOutputStream, File, FileOutputStream, ObjectOutputStream}
import java.nio.file.{AtomicMoveNotSupportedException, Files, StandardCopyOption}
import java.util.zip.GZIPOutputStream

import scala.collection.{immutable, mutable}

import kiv.util.{Fileerror, GlobalOptions, KivType}

/**
 * Writes an object to an object file of a project (a devgraph, a lemma base, a proof ...). The file
 * starts with a header (magic, format version, sharing flag) followed by the object, written
 * depth first: each KIV object or case class as its class name and its fields (convertSave may
 * name other ones), lists, maps, sets and Java collections by their elements, other Java objects
 * by Java serialization. With share set, an object met a second time is written as a reference to
 * its first occurrence, so that Load gives back one object for it.
 */
object Save {

  /** The version written into new files. Load reads files from minimal_version up to this one. */
  var current_version: Int = if (GlobalOptions.kivv11) 27 else 26
  var minimal_version: Int = 26

  private[fileio] val magic = 0x4b49564f // "KIVO"

  // the tags that start each value
  private[fileio] final val NULL = 0
  private[fileio] final val REF = 1
  private[fileio] final val INT = 2
  private[fileio] final val LONG = 3
  private[fileio] final val DOUBLE = 4
  private[fileio] final val FLOAT = 5
  private[fileio] final val SHORT = 6
  private[fileio] final val BYTE = 7
  private[fileio] final val CHAR = 8
  private[fileio] final val BOOLEAN = 9
  private[fileio] final val UNIT = 10
  private[fileio] final val STRING = 11
  private[fileio] final val SYMBOL = 12
  private[fileio] final val BIGINT = 13
  private[fileio] final val MODULE = 14
  private[fileio] final val LIST = 15
  private[fileio] final val OBJECT = 16
  private[fileio] final val MAP = 17
  private[fileio] final val SET = 18
  private[fileio] final val VECTOR = 19
  private[fileio] final val ARRAY = 20
  private[fileio] final val MHASHMAP = 21
  private[fileio] final val MHASHSET = 22
  private[fileio] final val LISTBUFFER = 23
  private[fileio] final val JAVA = 24
  private[fileio] final val JAVAMAP = 25
  private[fileio] final val JAVACOLL = 26

  /** Writes to a temporary file in the same folder first, so that a failed save leaves the old file as it was. */
  def apply(obj: Any, filename: String, share: Boolean): Unit = {
    val target = new File(filename).getAbsoluteFile
    val tmp = File.createTempFile("." + target.getName + ".", ".tmp", target.getParentFile)
    try {
      val out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tmp))))
      try {
        out.writeInt(magic)
        out.writeInt(current_version)
        out.writeBoolean(share)
        new Writer(out, share).write(obj)
      } finally out.close()
      try Files.move(tmp.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      catch { case _: AtomicMoveNotSupportedException => Files.move(tmp.toPath, target.toPath, StandardCopyOption.REPLACE_EXISTING) }
    } catch { case e: Throwable => tmp.delete(); throw e }
  }

  private class Writer(out: DataOutputStream, share: Boolean) {
    // objects already written, numbered in the order in which they were completed
    private val written = new java.util.IdentityHashMap[AnyRef, Integer]()
    // objects being written, to stop on a cycle
    private val inprogress = new java.util.IdentityHashMap[AnyRef, AnyRef]()

    private def shared(x: AnyRef)(body: => Unit): Unit = {
      val no = written.get(x)
      if (no != null) { out.writeByte(REF); out.writeInt(no) }
      else {
        if (inprogress.containsKey(x))
          throw Fileerror(List("Cannot save a cyclic object of class " + x.getClass.getName))
        inprogress.put(x, x)
        body
        inprogress.remove(x)
        if (share) written.put(x, written.size)
      }
    }

    private def elems(tag: Int, xs: Iterable[Any]): Unit = {
      out.writeByte(tag); out.writeInt(xs.size); xs.foreach(write)
    }

    private def isModule(x: AnyRef): Boolean =
      x.getClass.getName.endsWith("$") && (try { x.getClass.getField("MODULE$").get(null) eq x } catch { case _: Exception => false })

    def write(x: Any): Unit = x match {
      case null => out.writeByte(NULL)
      case i: Int => out.writeByte(INT); out.writeInt(i)
      case l: Long => out.writeByte(LONG); out.writeLong(l)
      case d: Double => out.writeByte(DOUBLE); out.writeDouble(d)
      case f: Float => out.writeByte(FLOAT); out.writeFloat(f)
      case s: Short => out.writeByte(SHORT); out.writeShort(s)
      case b: Byte => out.writeByte(BYTE); out.writeByte(b)
      case c: Char => out.writeByte(CHAR); out.writeChar(c)
      case b: Boolean => out.writeByte(BOOLEAN); out.writeBoolean(b)
      case () => out.writeByte(UNIT)
      case s: Symbol => out.writeByte(SYMBOL); out.writeUTF(s.name)
      case s: String => shared(s) { writeString(STRING, s) }
      case b: BigInt => shared(b) { writeString(BIGINT, b.toString) }
      case l: List[_] => shared(l) { elems(LIST, l) }
      case k: KivType if k.convertSave != null =>
        val (classname, fields) = k.convertSave
        shared(k) { writeObject(classname, fields) }
      case k: KivType if !isModule(k) => shared(k) { writeObject(k.getClass.getName, k.factors) }
      case m: AnyRef if isModule(m) => out.writeByte(MODULE); out.writeUTF(m.getClass.getName)
      case m: immutable.Map[_, _] => shared(m) { elems(MAP, m.toList.flatMap(kv => List(kv._1, kv._2))) }
      case s: immutable.Set[_] => shared(s) { elems(SET, s) }
      case v: Vector[_] => shared(v) { elems(VECTOR, v) }
      case m: mutable.HashMap[_, _] => shared(m) { elems(MHASHMAP, m.toList.flatMap(kv => List(kv._1, kv._2))) }
      case s: mutable.HashSet[_] => shared(s) { elems(MHASHSET, s) }
      case b: mutable.ListBuffer[_] => shared(b) { elems(LISTBUFFER, b) }
      case p: Product => shared(p.asInstanceOf[AnyRef]) { writeObject(p.getClass.getName, p.productIterator.toList) }
      case a: Array[_] => shared(a) {
        out.writeByte(ARRAY); out.writeUTF(a.getClass.getComponentType.getName)
        out.writeInt(a.length); a.foreach(write)
      }
      case m: java.util.Map[_, _] => shared(m) {
        out.writeByte(JAVAMAP); out.writeUTF(m.getClass.getName); out.writeInt(m.size)
        m.forEach((k, v) => { write(k); write(v) })
      }
      case c: java.util.Collection[_] => shared(c) {
        out.writeByte(JAVACOLL); out.writeUTF(c.getClass.getName); out.writeInt(c.size)
        c.forEach(write(_))
      }
      case s: java.io.Serializable => shared(s.asInstanceOf[AnyRef]) {
        val bytes = new ByteArrayOutputStream()
        val oos = new ObjectOutputStream(bytes)
        try oos.writeObject(s)
        catch { case e: java.io.NotSerializableException =>
          throw Fileerror(List("Cannot save an object of class " + s.getClass.getName), e) }
        oos.close()
        out.writeByte(JAVA); out.writeInt(bytes.size); bytes.writeTo(out)
      }
      case o: AnyRef => throw Fileerror(List("Cannot save an object of class " + o.getClass.getName))
    }

    // writeUTF takes at most 65535 bytes, so strings go as chars
    private def writeString(tag: Int, s: String): Unit = {
      out.writeByte(tag); out.writeInt(s.length); out.writeChars(s)
    }

    private def writeObject(classname: String, fields: List[Any]): Unit = {
      out.writeByte(OBJECT); out.writeUTF(classname); out.writeInt(fields.length)
      fields.foreach(write)
    }
  }
}
