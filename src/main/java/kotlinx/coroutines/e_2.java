package kotlinx.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlinx.coroutines.intrinsics.CancellableKt;
import kotlinx.coroutines.intrinsics.UndispatchedKt;

/**
 * Each method passes its arguments unchanged to the coroutine builder in BuildersKt it stands for
 * (a: async, c: launch) and returns that result. The class adds no behaviour of its own.
 */
public final class e_2 {
   public static final <T> Deferred<T> a(CoroutineScope receiver, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
      return BuildersKt.async(receiver, context, start, block);
   }

   /**
    * The default-argument form of a: mask bit 1 stands for an omitted context and bit 2 for an
    * omitted start; the handler argument is never read.
    */
   public static Deferred b(CoroutineScope receiver, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object handler) {
      if ((mask & 1) != 0) context = EmptyCoroutineContext.INSTANCE;
      if ((mask & 2) != 0) start = CoroutineStart.DEFAULT;
      return BuildersKt.async(receiver, context, start, block);
   }

   public static final Job c(CoroutineScope receiver, CoroutineContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
      return BuildersKt.launch(receiver, context, start, block);
   }

   public static Job d(CoroutineScope receiver, CoroutineContext context, CoroutineStart start, Function2 block, int mask, Object handler) {
      if ((mask & 1) != 0) context = EmptyCoroutineContext.INSTANCE;
      if ((mask & 2) != 0) start = CoroutineStart.DEFAULT;
      return BuildersKt.launch(receiver, context, start, block);
   }

   /**
    * Starts block on receiver as the given start mode does: DEFAULT cancellable (onCancellation
    * runs if it is cancelled before dispatch), ATOMIC not cancellable, UNDISPATCHED in the current
    * thread, LAZY not at all.
    */
   public static final <T, R> void e(CoroutineStart start, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation, Function2<? super R, ? super Continuation<? super T>, ? extends Object> block) {
      switch (start) {
         case DEFAULT:
            CancellableKt.startCoroutineCancellable(block, receiver, completion, onCancellation);
            break;
         case ATOMIC:
            ContinuationKt.startCoroutine(block, receiver, completion);
            break;
         case UNDISPATCHED:
            UndispatchedKt.startCoroutineUndispatched(block, receiver, completion);
            break;
         case LAZY:
            break;
      }
   }
}
