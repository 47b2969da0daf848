/*
 * Keeps at most one deferred action, tied to a Session. submit runs the action at once when the
 * session's canRunImmediately returns true; otherwise it stores the action with a new id. Only a
 * later takeAction or takeCancelAction given that same id removes and returns the action or its
 * cancel callback, and takeAction also calls the session's onActionTaken. cancel drops the pending
 * entry without running anything. close sets a flag after which submit stores nothing and both
 * take methods return null.
 */
package welderex.hub;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PendingActionHolder {
   /**
    * Set only by close and never cleared. While it is true, submit returns false and both take
    * methods return null.
    */
   private boolean cancelled;
   /**
    * Counter for Pending ids. submit pre-increments it, so the first id is 1, and ids keep rising
    * even after entries are taken or cancelled.
    */
   private long pendingId = 0L;
   @Nullable
   private PendingActionHolder.Pending pending;
   @NotNull
   private final Session session;

   @Nullable
   public final Function0<Unit> takeAction(@Nullable Long pendingId) {
      if (this.cancelled) {
         return null;
      }
      PendingActionHolder.Pending pending = this.pending;
      if (pending != null) {
         long currentId = pending.getId();
         // A null id, or any id other than the current entry's, leaves the entry in place and
         // yields null. For example, with pending id 3, takeAction(2L) returns null and the entry
         // stays.
         if (pendingId == null || currentId != pendingId.longValue()) {
            pending = null;
         }

         if (pending != null) {
            // The slot is cleared before onActionTaken runs and before the caller invokes the
            // returned action, so a submit made from either of them finds the slot empty.
            this.pending = null;
            this.session.onActionTaken();
            return pending.getAction();
         }
      }

      return null;
   }

   /**
    * Kotlin default-argument bridge: when bit 0 of mask is set, the caller omitted pendingId and
    * the current entry's id is used. That id always matches when an entry exists; with none, the
    * result is null.
    */
   public static Function0 takeAction$default(PendingActionHolder holder, Long pendingId, int mask, Object marker) {
      if ((mask & 1) != 0) {
         pendingId = holder.getPendingId();
      }

      return holder.takeAction(pendingId);
   }

   @Nullable
   public final Function0<Unit> takeCancelAction(@Nullable Long pendingId) {
      if (this.cancelled) {
         return null;
      }
      PendingActionHolder.Pending pending = this.pending;
      if (pending != null) {
         long currentId = pending.getId();
         if (pendingId == null || currentId != pendingId.longValue()) {
            pending = null;
         }

         if (pending != null) {
            this.pending = null;
            // Unlike takeAction, this path does not call onActionTaken. The returned callback can
            // be null even though the entry was removed, because onCancelled is optional.
            return pending.getOnCancelled();
         }
      }

      return null;
   }

   public static Function0 takeCancelAction$default(PendingActionHolder holder, Long pendingId, int mask, Object marker) {
      if ((mask & 1) != 0) {
         pendingId = holder.getPendingId();
      }

      return holder.takeCancelAction(pendingId);
   }

   /**
    * Returns true only when the action was stored. False means it either already ran or was
    * dropped because the holder is closed or another action is waiting, and the result cannot tell
    * those cases apart.
    */
   public final boolean submit(@NotNull Function0<Unit> action, @Nullable Function0<Unit> onCancelled) {
      Intrinsics.checkNotNullParameter(action, "action");
      if (!this.cancelled && this.pending == null) {
         // Run right away when the session allows it; otherwise keep the action pending.
         if (this.session.canRunImmediately()) {
            // The action runs synchronously inside submit, and onCancelled is dropped on this
            // path.
            action.invoke();
            return false;
         } else {
            // For example, starting from pendingId 0, the first stored action gets id 1 and the
            // next stored one gets id 2.
            this.pending = new PendingActionHolder.Pending(++this.pendingId, action, onCancelled);
            return true;
         }
      } else {
         return false;
      }
   }

   public PendingActionHolder(@NotNull Session session) {
      Intrinsics.checkNotNullParameter(session, "session");
      this.session = session;
   }

   /**
    * Same bridge as takeAction$default: with mask bit 0 set, the current id is passed, so any
    * pending entry is cleared.
    */
   public static void cancel$default(PendingActionHolder holder, Long pendingId, int mask, Object marker) {
      if ((mask & 1) != 0) {
         pendingId = holder.getPendingId();
      }

      holder.cancel(pendingId);
   }

   public final void cancel() {
      cancel$default(this, null, 1, null);
   }

   public final void cancel(@Nullable Long pendingId) {
      PendingActionHolder.Pending current = this.pending;
      // Clears the slot only when pendingId equals the current entry's id. A null pendingId with
      // an empty slot also compares equal, which is a no-op. The onCancelled callback is not run
      // here.
      if (Intrinsics.areEqual(current != null ? Long.valueOf(current.getId()) : null, pendingId)) {
         this.pending = null;
      }
   }

   public final void close() {
      // The flag is set before the entry is dropped, so any later submit returns false; the
      // dropped entry's onCancelled is not invoked.
      this.cancelled = true;
      cancel$default(this, null, 1, null);
   }

   public final boolean enqueue(@NotNull Function0<Unit> action) {
      Intrinsics.checkNotNullParameter(action, "action");
      return submit(action, null);
   }

   @Nullable
   public final Long getPendingId() {
      PendingActionHolder.Pending current = this.pending;
      // A null result means no action is waiting.
      return current != null ? Long.valueOf(current.getId()) : null;
   }

   @NotNull
   public final Session getSession() {
      return this.session;
   }

   /**
    * Immutable record of a stored action, its id and its optional cancel callback. equals and
    * hashCode cover all three fields, comparing the functions with their own equals.
    */
   private static final class Pending {
      private final long id;
      @NotNull
      private final Function0<Unit> action;
      @Nullable
      private final Function0<Unit> onCancelled;

      public Pending(long id, @NotNull Function0<Unit> action, @Nullable Function0<Unit> onCancelled) {
         Intrinsics.checkNotNullParameter(action, "action");
         this.id = id;
         this.action = action;
         this.onCancelled = onCancelled;
      }

      /**
       * Kotlin copy bridge: mask bits 1, 2 and 4 keep the existing id, action and onCancelled
       * respectively, in place of the passed values.
       */
      public static PendingActionHolder.Pending copy$default(PendingActionHolder.Pending pending, long id, Function0 action, Function0 onCancelled, int mask, Object marker) {
         return pending.copy((mask & 1) != 0 ? pending.id : id,
               (mask & 2) != 0 ? pending.action : action,
               (mask & 4) != 0 ? pending.onCancelled : onCancelled);
      }

      public final long component1() {
         return this.id;
      }

      @NotNull
      public final Function0<Unit> component2() {
         return this.action;
      }

      @Nullable
      public final Function0<Unit> component3() {
         return this.onCancelled;
      }

      @NotNull
      public final PendingActionHolder.Pending copy(long id, @NotNull Function0<Unit> action, @Nullable Function0<Unit> onCancelled) {
         Intrinsics.checkNotNullParameter(action, "action");
         return new PendingActionHolder.Pending(id, action, onCancelled);
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof PendingActionHolder.Pending)) {
            return false;
         }
         PendingActionHolder.Pending that = (PendingActionHolder.Pending) other;
         if (this.id != that.id) {
            return false;
         }
         if (!Intrinsics.areEqual(this.action, that.action)) {
            return false;
         }
         if (!Intrinsics.areEqual(this.onCancelled, that.onCancelled)) {
            return false;
         }
         return true;
      }

      @NotNull
      public final Function0<Unit> getAction() {
         return this.action;
      }

      public final long getId() {
         return this.id;
      }

      @Nullable
      public final Function0<Unit> getOnCancelled() {
         return this.onCancelled;
      }

      @Override
      public int hashCode() {
         // Combines the fields with multiplier 31 in the order id, action, onCancelled; a null
         // onCancelled contributes 0.
         int result = (Long.hashCode(this.id) * 31 + this.action.hashCode()) * 31;
         Function0<Unit> cancelAction = this.onCancelled;
         return result + (cancelAction == null ? 0 : cancelAction.hashCode());
      }

      @Override
      @NotNull
      public String toString() {
         return "Pending(id=" + this.id + ", action=" + this.action + ", onCancelled=" + this.onCancelled + ")";
      }
   }
}
