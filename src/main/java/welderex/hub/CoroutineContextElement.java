/*
 * Abstract base for a Kotlin coroutine context element whose key is fixed at construction and
 * returned by getKey. fold, get, minusKey and plus all defer to the standard Element.DefaultImpls
 * behaviour, which matches requested keys against that stored key.
 */
package welderex.hub;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Element.DefaultImpls;
import kotlin.coroutines.CoroutineContext.Key;

import kotlin.SinceKotlin;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base coroutine context element identified by a fixed key.
 */
@SinceKotlin(
   version = "1.3"
)
public abstract class CoroutineContextElement implements Element {
   @NotNull
   private final Key<?> key;

   @Override
   public <R> R fold(R initial, @NotNull Function2<? super R, ? super Element, ? extends R> operation) {
      return DefaultImpls.fold(this, initial, operation);
   }

   @Override
   @Nullable
   public <E extends Element> E get(@NotNull Key<E> key) {
      // Returns this element, cast to E, when key equals getKey(), and null otherwise.
      return DefaultImpls.get(this, key);
   }

   @Override
   @NotNull
   public Key<?> getKey() {
      return key;
   }

   @Override
   @NotNull
   public CoroutineContext minusKey(@NotNull Key<?> key) {
      // Yields EmptyCoroutineContext when key matches this element's key; otherwise it returns
      // this element unchanged.
      return DefaultImpls.minusKey(this, key);
   }

   @Override
   @NotNull
   public CoroutineContext plus(@NotNull CoroutineContext context) {
      return DefaultImpls.plus(this, context);
   }

   /**
    * Creates a context element for the specified [key].
    */
   public CoroutineContextElement(@NotNull Key<?> key) {
      // Rejects a null key with an exception before storing it, so getKey never returns null.
      Intrinsics.checkNotNullParameter(key, "key");
      this.key = key;
   }
}
