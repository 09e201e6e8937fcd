package kotlinx.coroutines.c2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

/**
 * Methods a, b and c forward to FlowKt.buffer, d to FlowKt.callbackFlow and e to FlowKt.conflate.
 */
public final class d_2 {
   public static final <T> Flow<T> a(Flow<? extends T> receiver, int capacity) {
      return FlowKt.buffer(receiver, capacity, BufferOverflow.SUSPEND);
   }

   public static final <T> Flow<T> b(Flow<? extends T> receiver, int capacity, BufferOverflow onBufferOverflow) {
      return FlowKt.buffer(receiver, capacity, onBufferOverflow);
   }

   /**
    * The default-argument form of b: mask bit 1 stands for an omitted capacity (BUFFERED) and bit
    * 2 for an omitted onBufferOverflow (SUSPEND); the handler argument is never read.
    */
   public static Flow c(Flow receiver, int capacity, BufferOverflow onBufferOverflow, int mask, Object handler) {
      if ((mask & 1) != 0) capacity = Channel.BUFFERED;
      if ((mask & 2) != 0) onBufferOverflow = BufferOverflow.SUSPEND;
      return FlowKt.buffer(receiver, capacity, onBufferOverflow);
   }

   public static final <T> Flow<T> d(Function2<? super ProducerScope<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
      return FlowKt.callbackFlow(block);
   }

   public static final <T> Flow<T> e(Flow<? extends T> receiver) {
      return FlowKt.conflate(receiver);
   }
}
