/*
 * Benchmarks the run-time cost of effect annotations. main warms up, picks one of five variants of
 * the same workload by args(0), warms that variant up and times about a million runs of it. The
 * variants share one body of local classes, small Int helpers and a recursive list walk. They
 * differ only in how the calls are marked: not at all, by nested restrict(...) wrappers around
 * most, fewer or other calls, or by effect types alone. Each run builds its local definitions
 * afresh, so no state is carried from one call to the next.
 */
package colls

import scala.annotation.effects._

object Main {

  def fakePrint(s: String): String @simpleNoIO = s

  /**
   * Always yields 10; it stands in for an input read elsewhere in the file, as in A.rr and ppp.
   */
  def readM: Int @simpleNoIO = 10

  object A {
    def rr: Int @simpleInput = readM }

/**********************************************************************************************************************
 ************************************************ Main ****************************************************************
 **********************************************************************************************************************/

  def main(args: Array[String]): Unit = {

    // Both loops below use this count: the first warms up doit whatever mode is chosen, and the
    // second warms up the chosen mode.
    val warmup = 100000
    val reps = 1000000

    (1 to warmup).foreach(_ => doit()) // warmup

    // The match has no default, so any argument other than "0" to "4" throws MatchError, and an
    // empty args throws at args(0). The printed check counts are fixed multiples of reps written
    // here, not measured, and mode "4" prints nothing.
    val fun = args(0) match {
      case "0" =>
        println(20 * reps + " checks")
        () => doit()
      case "1" =>
        println(15 * reps + " checks")
        () => doit60()
      case "2" =>
        println(8 * reps + " checks")
        () => doit30()
      case "3" =>
        println("0 checks")
        () => doitFullAnnotated()
      case "4" =>
        () => doitNoEffects() // run test with no dynamic checks

     }

    (1 to warmup).foreach(_ => fun()) // warmup of the mode that is timed

    // 0 to reps is inclusive, so fun runs 1,000,001 times inside one timed block.
    time(((0) to reps).foreach(_ => fun()))

  }

  /**
   * block is by-name, so it is evaluated only between the two nanoTime reads, and its result is
   * passed back unchanged.
   */
  def time[R](block: => R): R @pure @simpleOutput = {
    val t0 = System.nanoTime()
    val result = block // call-by-name
    val t1 = System.nanoTime()
    // Prints the elapsed nanoseconds divided by 1e9; a 2,500,000,000 ns run prints 2.5.
    println("" + ((t1 - t0) / 1000000000.0) + "")
    result
  }

/**********************************************************************************************************************
 ************************************************ do it ****************************************************************
 **********************************************************************************************************************/

  /**
   * No effects in code
   */
  def doitNoEffects() = {

    fakePrint("hola")

    // B overrides ff with the same identity body, so a.ff(10) gives 10 whichever class a is.
    class A { def ff(x: Int) = x }
    class B extends A { override def ff(x: Int) = x }

    def invalid(x: Int) = x

    def doUInt(): Int = 10

    // Evaluates doUInt for nothing and returns doWW(10), which is 10.
    def guess() = {
      doUInt()
      doWW(10)
    }

    def doWW(x: Int): Int = {
      x
    }

    // Ignores x and returns doWW(1), so every call gives 1.
    def gWriteUnk(x: Int) = {
      doWW(1)
    }

    fakePrint("oa")

    gWriteUnk(10)

    def ppp() = {
      val p = readM;
      p
    }

    val oo = readM

    ppp()

    A.rr

    // Calls f(1) only for its effect, drops the value and always returns 1.
    def h(f: Int => Int): Int = {
      f(1)
      1
    }

    def gRead(x: Int): Int = {
      doUInt()
      2
    }

    h({ (x) => gRead(x) })
    h((x) => gRead(x))

    // Walks l head first, applying fh to each element and consing the result onto acc. The Nil
    // case returns Nil rather than acc, so every call's value is Nil and only the applications of
    // fh count.
    def myMap(l: List[Int], fh: Int => Int, acc: List[Int]): List[Int] = {
      l match {
        case Nil => Nil
        case hd :: tl => myMap(tl, fh, fh(hd) :: acc)
      }
    }

    // Traced: ten elements 1..10 give ten applications of x + 1, then the Nil case returns Nil.
    myMap(1.to(10).toList, x => x+1, List())

    myMap((1).to(10).toList, x => doWW(x), List())
    myMap((1).to(10).toList, x => gWriteUnk(x), List())
    // With an empty list fh is never applied, so gWriteUnk is never called.
    myMap(Nil, x => gWriteUnk(x), List())

    def gg1(f: Int => Int) = f(10)

    def gg2(f: (Int => Int)) = f(10)

    def bla = gg2 _

    def blip(a: A): Unit = {
      a.ff(10)
    }

    fakePrint("ok")

    val b = new B()
  }

  /**
   * SideEffects to the maximim possible
   * Dynamic checks
   */
  def doit() = {

    // Here each call is wrapped in restrict with a Set of effect markers, and the whole expression
    // is ascribed @restrict; s takes the expression's String value.
    val s: String = restrict(Set(simpleOutput)) {("hola")} {fakePrint("hola")}: @restrict
    class A { def ff(x: Int) = x }
    class B extends A { override def ff(x: Int) = x }

    val s1: String =  restrict(Set(simpleOutput)) {("oa")} {fakePrint("oa")}: @restrict

    def invalid(x: Int) = x

    def doUInt(): Int = 10

    def guess() = {
      doUInt()
      doWW(10)
    }

    def doWW(x: Int): Int @unknown = {
      x
    }

    def gWriteUnk(x: Int) = {
      // gWriteUnk's body is a restrict block around doWW(1), so each call to it goes through one
      // restrict.
      restrict(Set(simpleInput)) {
        doWW(1)
      }
    }: @restrict

    gWriteUnk(10)

    def ppp() = {
      val p = restrict(Set(simpleInput)) {(readM)}: @restrict
      p
    }: @restrict

    val oo = readM

    ppp()

    A.rr

    // f(1) runs inside a restrict allowing simpleOutput and simpleInput; its value is dropped and
    // 1 is returned whatever f is.
    def h(f: Int => Int): Int @restrict = {
      restrict(Set(simpleOutput, simpleInput)) {(f(1))} : @restrict
      1
    }

    def gRead(x: Int): Int = {
      doUInt()
      2
    }

    h({ (x) => gRead(x) })
    h((x) => gRead(x))

    doUInt()

    def myMap(l: List[Int], fh: Int => Int, acc: List[Int]): List[Int] = {
      l match {
        case Nil => Nil
        case hd :: tl => myMap(tl, fh, fh(hd) :: acc)
      }
    }

    myMap(1.to(10).toList, x => x + 1, List())

    // The restrict sits inside the lambda, so each of the ten elements goes through its own
    // restrict call.
    myMap((1).to(10).toList, x => restrict(Set(simpleInput)) {(doWW(x))} : @restrict, List())

    // Each element passes an outer restrict and then the one inside gWriteUnk, two per element.
    myMap((1).to(10).toList, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())
    // With an empty list fh is never applied, so neither restrict in this lambda runs.
    myMap(Nil, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())

    // Only simpleOutput is in the restrict set, while the result type lists both simpleOutput and
    // simpleInput.
    def gg1(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def gg2(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
   }

    def bla = gg2 _

    def blip(a: A): Unit = {
      // The restrict set here holds only simpleNoIO, around the plain identity call a.ff(10).
      restrict(Set(simpleNoIO)) {(a.ff(10))}: @restrict
    }

    fakePrint("ok")

    val b = new B()
  }

  /**
   * Dynamic checks, except on the doWW calls
   */
  def doit60() = {

    val s: String = restrict(Set(simpleOutput)) {("hola")} {fakePrint("hola")}: @restrict
    class A { def ff(x: Int) = x }
    class B extends A { override def ff(x: Int) = x }

    val s1: String =  restrict(Set(simpleOutput)) {("oa")} {fakePrint("oa")}: @restrict

    def invalid(x: Int) = x

    def doUInt(): Int = 10

    def guess() = {
      doUInt()
      doWW(10)
    }

    // doWW is marked @unknown, as in doit.
    def doWW(x: Int): Int @unknown= {
       x
    }

    def gWriteUnk(x: Int) = {
      restrict(Set(simpleInput)) {
        doWW(1)
      }
    }: @restrict

    gWriteUnk(10)

    def ppp() = {
      val p = restrict(Set(simpleInput)) {(readM)}: @restrict
      p
    }: @restrict

    val oo = readM

    ppp()

    A.rr

    def h(f: Int => Int): Int @restrict = {
      restrict(Set(simpleOutput, simpleInput)) {(f(1))} : @restrict
       1
    }

    def gRead(x: Int): Int = {
       doUInt()
      2
    }

    h({ (x) => gRead(x) })
    h((x) => gRead(x))

    // fh's result is typed @unknown, which lets doWW be passed below with no wrapper.
    def myMap(l: List[Int], fh: Int => Int @unknown, acc: List[Int]): List[Int] = {
      l match {
        case Nil => Nil
        case hd :: tl => myMap(tl, fh, fh(hd) :: acc)
      }
    }

    myMap(1.to(10).toList, x => x + 1, List())

    // Unlike doit, doWW is called directly for each of the ten elements, with no restrict per
    // element.
    myMap((1).to(10).toList, x => doWW(x), List())
    myMap((1).to(10).toList, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())
    myMap(Nil, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())

    def gg1(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def gg2(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def bla = gg2 _

    def blip(a: A): Unit = {
      restrict(Set(simpleNoIO)) {(a.ff(10))}: @restrict
    }

    fakePrint("ok")

    val b = new B()
  }

  /**
   * Like doit60, with other list sizes
   */
  def doit30() = {

    val s: String = restrict(Set(simpleOutput)) {("hola")} {fakePrint("hola")}: @restrict
    class A { def ff(x: Int) = x }
    class B extends A { override def ff(x: Int) = x }

    val s1: String =  restrict(Set(simpleOutput)) {("oa")} {fakePrint("oa")}: @restrict

    def invalid(x: Int) = x

    // Unlike the other variants, doUInt carries @pure, @simpleNoIO and @noIO on its result.
    def doUInt(): Int @pure @simpleNoIO @noIO = 10

    def guess() = {
      doUInt()
      doWW(10)
    }

    def doWW(x: Int): Int @unknown = x

    def gWriteUnk(x: Int) = {
      restrict(Set(simpleInput)) {
        doWW(1)
      }
    }: @restrict

    gWriteUnk(10)

    def ppp() = {
      val p = restrict(Set(simpleInput)) {(readM)}: @restrict
      p
    }: @restrict

    val oo = readM

    ppp()

    A.rr

    def h(f: Int => Int): Int @restrict = {
      restrict(Set(simpleOutput, simpleInput)) {(f(1))} : @restrict
      1
    }

    def gRead(x: Int): Int = {
       doUInt()
      2
    }

    h({ (x) => gRead(x) })
    h((x) => gRead(x))

    def myMap(l: List[Int], fh: Int => Int @unknown, acc: List[Int]): List[Int] = {
      l match {
        case Nil => Nil
        case hd :: tl => myMap(tl, fh, fh(hd) :: acc)
      }
    }

    myMap(1.to(10).toList, x => x + 1, List())

    // Seventeen direct doWW calls, where doit60 makes ten.
    myMap((1).to(17).toList, x => doWW(x), List())

    // Only three elements, so the outer restrict and gWriteUnk's inner one run three times each,
    // against ten in doit60.
    myMap((1).to(3).toList, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())
    myMap(Nil, x => restrict(Set(simpleOutput, simpleInput)) {(gWriteUnk(x))} : @restrict, List())

    def gg1(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def gg2(f: Int => Int @unknown): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def bla = gg2 _

    def blip(a: A): Unit = {
      restrict(Set(simpleNoIO)) {(a.ff(10))}: @restrict
    }

    fakePrint("ok")

    val b = new B()
  }

  /**
   * Full annotated version with static effects
   */
  def doitFullAnnotated() = {
    // The effect is given by a type ascription only; no restrict wraps the call.
    val s = fakePrint("hola"): String @simpleOutput

    class A { def ff(x: Int) = x }
    class B extends A { override def ff(x: Int) = x }

    fakePrint("oa")

    def invalid(x: Int) = x

    def doUInt(): Int @pure = 10

    def guess() = {
      doUInt()
      doWW(10)
    }

    def doWW(x: Int): Int @unknown = {
      x
    }

    // Declared with both effects, and no restrict around its body.
    def gWriteUnk(x: Int): Int @simpleOutput @simpleInput = {
      doWW(1)
    }

    gWriteUnk(10)

    def ppp(): Int @simpleInput= {
      val p = readM : (Int @simpleInput)
      p
    }

    val oo = readM

    ppp()

    A.rr

    // f's effects are part of its type, so calling it needs no wrapper.
    def h(f: Int => Int @simpleOutput @simpleInput): Int @simpleOutput @simpleInput = {
      f(1)
      1
    }

    def gRead(x: Int): Int @simpleInput = {
      doUInt()
      2
    }

    h({ (x) => gRead(x) })
    h((x) => gRead(x))

    def myMap(l: List[Int], fh: Int => Int @simpleOutput @simpleInput, acc: List[Int]): List[Int] = {
      l match {
        case Nil => Nil
        case hd :: tl => myMap(tl, fh, fh(hd) :: acc)
      }
    }

    myMap(1.to(10).toList, x => x + 1, List())

    myMap((1).to(10).toList, x => doWW(x), List())
    myMap((1).to(10).toList, x => gWriteUnk(x), List())
    myMap(Nil, x => gWriteUnk(x), List())

    // Like doit, the body still wraps f(10) in a restrict allowing simpleOutput alone.
    def gg1(f: (Int => Int @simpleOutput @simpleInput)): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def gg2(f: (Int => Int @simpleOutput @simpleInput)): Int @simpleOutput @simpleInput = {
      restrict(Set(simpleOutput)) {(f(10))}: @restrict
    }

    def bla = gg2 _

    // A plain call with no restrict, as in doitNoEffects.
    def blip(a: A): Unit = {
      a.ff(10)
    }

    fakePrint("ok")

    val b = new B()
  }

}
