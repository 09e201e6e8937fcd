package kotlinx.coroutines;

import kotlin.b0.d_2;
import kotlin.b0.g_2;
import kotlin.d0.c.l;
import kotlin.d0.c.p;
import kotlin.x;

/**
 * Each method passes its arguments unchanged to the method of the same letter in f_2 and returns
 * that result. The class adds no behaviour of its own.
 */
public final class e_2 {
   public static final <T> j0<T> a(c0 receiver, g_2 context, e0 start, p<? super c0, ? super d_2<? super T>, ? extends Object> block) {
      return f_2.a(receiver, context, start, block);
   }

   /**
    * The mask and handler arguments are passed through exactly as received. This class never reads
    * them.
    */
   public static j0 b(c0 receiver, g_2 context, e0 start, p block, int mask, Object handler) {
      return f_2.b(receiver, context, start, block, mask, handler);
   }

   public static final f1 c(c0 receiver, g_2 context, e0 start, p<? super c0, ? super d_2<? super x>, ? extends Object> block) {
      return f_2.c(receiver, context, start, block);
   }

   public static f1 d(c0 receiver, g_2 context, e0 start, p block, int mask, Object handler) {
      return f_2.d(receiver, context, start, block, mask, handler);
   }

   public static final <T, R> void e(e0 start, R receiver, d_2<? super T> completion, l<? super Throwable, x> onCancellation, p<? super R, ? super d_2<? super T>, ? extends Object> block) {
      f_2.e(start, receiver, completion, onCancellation, block);
   }
}
