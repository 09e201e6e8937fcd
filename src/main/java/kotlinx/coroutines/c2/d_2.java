package kotlinx.coroutines.c2;

import kotlin.d0.c.p;
import kotlin.x;
import kotlinx.coroutines.channels.a;

/**
 * Methods a, b, c and e forward unchanged to f_2, and d forwards to e_2.a.
 */
public final class d_2 {
   public static final <T> c_2<T> a(c_2<? extends T> receiver, int capacity) {
      return f_2.a(receiver, capacity);
   }

   public static final <T> c_2<T> b(c_2<? extends T> receiver, int capacity, a onBufferOverflow) {
      return f_2.b(receiver, capacity, onBufferOverflow);
   }

   /**
    * The mask and handler arguments pass through untouched to f_2.c.
    */
   public static c_2 c(c_2 receiver, int capacity, a onBufferOverflow, int mask, Object handler) {
      return f_2.c(receiver, capacity, onBufferOverflow, mask, handler);
   }

   public static final <T> c_2<T> d(p<? super kotlinx.coroutines.channels.c_2<? super T>, ? super kotlin.b0.d_2<? super x>, ? extends Object> block) {
      return e_2.a(block);
   }

   public static final <T> c_2<T> e(c_2<? extends T> receiver) {
      return f_2.d(receiver);
   }
}
