package kotlinx.coroutines;

import kotlin.b0.g_2;

import java.util.concurrent.CancellationException;

public final class h1 {
   /**
    * Passes context and cause unchanged to i1.a. Nothing else happens here.
    */
   public static final void a(g_2 context, CancellationException cause) {
      i1.a(context, cause);
   }
}
