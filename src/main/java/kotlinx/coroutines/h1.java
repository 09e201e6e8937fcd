package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

public final class h1 {
   /**
    * Passes context and cause unchanged to JobKt.cancel (CoroutineContext.cancel). Nothing else
    * happens here.
    */
   public static final void a(CoroutineContext context, CancellationException cause) {
      JobKt.cancel(context, cause);
   }
}
